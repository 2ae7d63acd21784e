/*
 * Stand-in for the data of the Toki chat service (the "Service.svc" methods the app calls): users, chats, followers,
 * join requests, messages, pictures, presence, push registrations and reports, all in memory. StubService serves it
 * over HTTP; this class answers each method from this state. Seeded from stubs/service/seed.json.
 */
package com.renlerex.toki.stubservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Holds the users, chats, follows, join requests, messages, pictures, reports and per-user stream
 * queues in plain maps, and answers service methods through call, which reads the lower-cased
 * query map and returns a {"d": ...} body or null for a 404. load builds the seed state, leaving
 * the id counters after the highest seeded numeric ids. createnewmessage and uploadattachment go
 * through addMessage, which appends to the chat and offers the message's JSON line to the queues
 * of the other members, where StubService's Listen stream takes them. call, queue and endStreams
 * lock the instance, and StubService locks the same instance when it reads the maps.
 */
final class ServiceState {

    /** Put into a stream's queue to end that stream (after a reset). */
    static final String END = new String("END");

    static final class User {
        /**
         * Text fields other than id and name start empty; seeded users fill only email among them,
         * created users fill them from the query.
         */
        String id, name, email = "", facebookId = "", googleId = "", deviceId = "", phone = "", locale = "",
                gender = "", age = "", city = "", birthday = "";
        /**
         * Stays true unless the seed, createnewuser with nearbyallow=false or setnearbyallow turns
         * it off.
         */
        boolean nearbyAllow = true;
        /**
         * Boxed so null means no known position; getusersnearby skips such users, and chat lists
         * then measure from the chat itself.
         */
        Double lat, lon;
        /**
         * PNG drawn for seeded users flagged with picture, or the uploaded body; null leads
         * StubService to a 404 for the profile picture.
         */
        byte[] picture;
        /**
         * null until the user logs in or leaves the app, then true or false.
         */
        Boolean present;
        String regId;
        long created;
    }

    static final class Follow {
        /**
         * push is whether the follower wants notifications; since is the follow time, reported by
         * getchatmembers when the follower has written nothing there.
         */
        boolean push;
        long since;
        Follow(boolean push, long since) { this.push = push; this.since = since; }
    }

    static final class Message {
        String id, chatId, userId, userName, text, attachmentId = "", pictureText = "";
        /**
         * 0 for a plain message or attachment; createnewmessage with type 1 also records a join
         * request.
         */
        int type;
        long time;
    }

    static final class Chat {
        /**
         * secondaryId is the other party of a personal chat and stays empty otherwise; personal
         * chats keep lat and lon at 0.
         */
        String id, name, description = "", ownerId, secondaryId = "";
        double lat, lon;
        boolean isPrivate, isPersonal;
        long created;
        /**
         * Insertion-ordered, so getchatmembers lists followers in the order they joined.
         */
        final Map<String, Follow> followers = new LinkedHashMap<>();
        /**
         * A repeated request by the same user keeps one entry.
         */
        final Set<String> requests = new LinkedHashSet<>();
        /**
         * Oldest first; ids rise along the list because every message takes the next value of one
         * shared counter, which messagesinchat relies on when paging by id.
         */
        final List<Message> messages = new ArrayList<>();
        final Map<String, byte[]> pictures = new HashMap<>();
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Chat> chats = new LinkedHashMap<>();
    /**
     * One queue per user id, made on first use and kept across reconnects, so lines offered while
     * no stream is open wait there.
     */
    final Map<String, LinkedBlockingQueue<String>> queues = new HashMap<>();
    /**
     * Each entry is {reporterId, reportedUserId} as sent, unknown ids included.
     */
    final List<String[]> reports = new ArrayList<>();
    /**
     * Last id handed out per kind; load raises the user and chat counters to the highest seeded id
     * and counts seeded messages, so new ids follow on.
     */
    private int _nextUser, _nextChat, _nextMessage, _nextAttachment;

    /**
     * An unreadable file throws IllegalStateException; a missing required key or non-numeric id
     * throws from the lookup or parse. Users are read first because seeded messages look up their
     * senders' names.
     */
    static ServiceState load(String seedFile) {
        JsonObject root;
        try {
            root = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the service seed " + Paths.get(seedFile).toAbsolutePath(), e);
        }
        ServiceState s = new ServiceState();
        long now = System.currentTimeMillis();
        for (JsonElement e : root.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = o.get("id").getAsString();
            u.name = o.get("name").getAsString();
            u.email = str(o, "email");
            u.lat = o.get("lat").getAsDouble();
            u.lon = o.get("lon").getAsDouble();
            u.nearbyAllow = o.get("nearbyAllow").getAsBoolean();
            // Seeded users count as created 30 days before load, the fallback last-message time in
            // getusersnearby.
            u.created = now - 30L * 24 * 3600 * 1000;
            // Only a picture value of true draws one, 200 pixels square from the name.
            if (o.has("picture") && o.get("picture").getAsBoolean()) {
                u.picture = Pictures.png(u.name, 200);
            }
            s.users.put(u.id, u);
            // Ids must parse as int; seed ids 1, 5 and 3 make the next created user 6.
            s._nextUser = Math.max(s._nextUser, Integer.parseInt(u.id));
        }
        for (JsonElement e : root.getAsJsonArray("chats")) {
            JsonObject o = e.getAsJsonObject();
            Chat c = new Chat();
            c.id = o.get("id").getAsString();
            c.name = str(o, "name");
            c.description = str(o, "description");
            c.ownerId = o.get("owner").getAsString();
            c.isPersonal = o.has("personal") && o.get("personal").getAsBoolean();
            // A personal chat is always private, whatever its private key says.
            c.isPrivate = c.isPersonal || (o.has("private") && o.get("private").getAsBoolean());
            if (c.isPersonal) {
                // Personal chats take the other party from secondary and never read lat or lon.
                c.secondaryId = o.get("secondary").getAsString();
            } else {
                c.lat = o.get("lat").getAsDouble();
                c.lon = o.get("lon").getAsDouble();
            }
            // Chats count as created 7 days before load; seeded followers take that as their since
            // time.
            c.created = now - 7L * 24 * 3600 * 1000;
            for (JsonElement f : o.getAsJsonArray("followers")) {
                c.followers.put(f.getAsString(), new Follow(true, c.created));
            }
            // Messages: "fillerMessages" numbered ones first (oldest), then the listed ones; the newest is
            // "minutesAgo" old and each earlier one 4 minutes older.
            int filler = o.has("fillerMessages") ? o.get("fillerMessages").getAsInt() : 0;
            // A chat with neither messages nor fillerMessages has total 0 and starts empty.
            JsonArray listed = o.has("messages") ? o.getAsJsonArray("messages") : new JsonArray();
            int total = filler + listed.size();
            // minutesAgo defaults to 10.
            long newest = now - (o.has("minutesAgo") ? o.get("minutesAgo").getAsLong() : 10) * 60000;
            List<String> followers = new ArrayList<>(c.followers.keySet());
            // Example: fillerMessages 2, one listed message and minutesAgo 10 give total 3, at 18,
            // 14 and 10 minutes ago.
            for (int i = 0; i < total; i++) {
                Message m = new Message();
                m.id = String.valueOf(++s._nextMessage);
                m.chatId = c.id;
                if (i < filler) {
                    // Filler senders cycle through the followers in seed order, so a chat with
                    // filler needs at least one follower, as i % 0 throws ArithmeticException.
                    m.userId = followers.get(i % followers.size());
                    m.text = "Message " + (i + 1) + " of the early days";
                } else {
                    // Listed messages come after the fillers, so i - filler walks them from the
                    // first.
                    JsonObject lm = listed.get(i - filler).getAsJsonObject();
                    m.userId = lm.get("user").getAsString();
                    m.text = lm.get("text").getAsString();
                }
                // Each sender must be a seeded user, else this throws NullPointerException.
                m.userName = s.users.get(m.userId).name;
                m.time = newest - (total - 1 - i) * 4L * 60000;
                c.messages.add(m);
            }
            s.chats.put(c.id, c);
            s._nextChat = Math.max(s._nextChat, Integer.parseInt(c.id));
        }
        return s;
    }

    private static String str(JsonObject o, String key) {
        // Absent optional keys read as an empty string, not null.
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    /** Ends the open streams of this (replaced) state. */
    synchronized void endStreams() {
        // Clearing first drops undelivered lines; END, compared by identity in StubService's
        // stream loop, wakes a waiting listener so its stream closes.
        for (LinkedBlockingQueue<String> q : queues.values()) {
            q.clear();
            q.offer(END);
        }
    }

    synchronized LinkedBlockingQueue<String> queue(String userId) {
        // The stream, addMessage and StubService.pushLine all share this one queue per user id;
        // any id, even unknown or empty, gets one.
        return queues.computeIfAbsent(userId, k -> new LinkedBlockingQueue<>());
    }

    /**
     * Answers one Service.svc method (name case-insensitive, parameter names lower-cased). Returns the response body,
     * or null when the method or its object is unknown (404).
     */
    synchronized String call(String method, Map<String, String> q, byte[] body) {
        long now = System.currentTimeMillis();
        // Looked up once for all cases; each is null when the parameter is missing or names
        // nothing, and each case then chooses a 404, false or an empty list.
        Chat chat = chats.get(q.get("chatid"));
        User user = users.get(q.get("userid"));
        // Matched in lower case, so GetChatInfo and getchatinfo reach the same case.
        switch (method.toLowerCase()) {
            case "getchatsbylocation": {
                // A missing lat or lon throws NullPointerException in num, which StubService
                // answers with a 500.
                double lat = num(q.get("lat")), lon = num(q.get("lon"));
                // Radius in metres, 20 km by default.
                double r = q.containsKey("r") ? num(q.get("r")) : 20000;
                // The caller's position is stored so later chat lists and nearby searches measure
                // from it.
                remember(user, lat, lon);
                List<Chat> near = new ArrayList<>();
                for (Chat c : chats.values()) {
                    // Personal chats have no place and never show up here.
                    if (!c.isPersonal && distance(lat, lon, c.lat, c.lon) <= r) near.add(c);
                }
                near.sort(Comparator.comparingDouble(c -> distance(lat, lon, c.lat, c.lon)));
                JsonArray a = new JsonArray();
                for (Chat c : near) a.add(chatJson(c, q.get("userid"), lat, lon));
                return d(a.toString());
            }
            case "getchatsbyuserid": {
                List<Chat> mine = new ArrayList<>();
                for (Chat c : chats.values()) {
                    // Includes personal chats where the user is a party even after leaving the
                    // follower map.
                    if (member(c, q.get("userid"))) mine.add(c);
                }
                // Most recently active first: last message time, else creation time.
                mine.sort(Comparator.comparingLong(ServiceState::lastUpdated).reversed());
                JsonArray a = new JsonArray();
                for (Chat c : mine) {
                    // Distance from the user's stored position when known, else from the chat
                    // itself, which gives 0.
                    a.add(user != null && user.lat != null ? chatJson(c, user.id, user.lat, user.lon) : chatJson(c, q.get("userid"), c.lat, c.lon));
                }
                return d(a.toString());
            }
            case "getchatinfo":
                // Unknown chat gives null, answered with 404.
                if (chat == null) return null;
                return d((user != null && user.lat != null ? chatJson(chat, user.id, user.lat, user.lon) : chatJson(chat, q.get("userid"), chat.lat, chat.lon)).toString());
            case "messagesinchat": {
                JsonArray a = new JsonArray();
                if (chat != null) {
                    // firstmessageid is exclusive; at most 20, newest first. Example: ids 1 to 30
                    // give 30 down to 11 without it and 14 down to 1 with firstmessageid 15.
                    long before = q.containsKey("firstmessageid") ? Long.parseLong(q.get("firstmessageid")) : Long.MAX_VALUE;
                    for (int i = chat.messages.size() - 1; i >= 0 && a.size() < 20; i--) {
                        Message m = chat.messages.get(i);
                        if (Long.parseLong(m.id) < before) a.add(messageJson(m));
                    }
                }
                return d(a.toString());
            }
            case "createnewmessage": {
                if (chat == null || user == null) return null;
                // Type defaults to 0; type 1 also puts the sender in the chat's join requests.
                int type = q.containsKey("messagetype") ? Integer.parseInt(q.get("messagetype")) : 0;
                if (type == 1) chat.requests.add(user.id);
                // Answers with the new message id.
                return d(addMessage(chat, user, q.get("username"), q.getOrDefault("chatmessage", ""), type, "").id);
            }
            case "uploadattachment": {
                if (chat == null || user == null) return null;
                // Attachment ids come from one counter across all chats.
                String attachmentId = String.valueOf(++_nextAttachment);
                chat.pictures.put(attachmentId, body);
                // The picture becomes a message with empty text that carries the attachment id.
                Message m = addMessage(chat, user, q.get("username"), "", 0, attachmentId);
                JsonObject o = new JsonObject();
                o.addProperty("MessageID", m.id);
                o.addProperty("AttachmentID", attachmentId);
                // Answered as a bare JSON object, not wrapped in d like the other methods.
                return o.toString();
            }
            case "uploadprofilepicture":
                if (user == null) return null;
                user.picture = body;
                return d("true");
            case "createnewuser": {
                // A user with the same non-empty Facebook or Google id is answered with its full
                // record, while a new user is answered with its id only.
                String fb = q.getOrDefault("facebookid", ""), google = q.getOrDefault("googleid", "");
                for (User u : users.values()) {
                    if ((!fb.isEmpty() && fb.equals(u.facebookId)) || (!google.isEmpty() && google.equals(u.googleId))) {
                        return d(userJson(u).toString());
                    }
                }
                User u = new User();
                u.id = String.valueOf(++_nextUser);
                u.name = q.getOrDefault("name", "");
                u.email = q.getOrDefault("email", "");
                u.facebookId = fb;
                u.googleId = google;
                u.deviceId = q.getOrDefault("deviceid", "");
                u.phone = q.getOrDefault("phone", "");
                u.locale = q.getOrDefault("locale", "");
                u.gender = q.getOrDefault("gender", "");
                u.age = q.getOrDefault("age", "");
                u.city = q.getOrDefault("city", "");
                u.birthday = q.getOrDefault("birthday", "");
                // Only the exact text false turns nearby visibility off; a missing parameter
                // leaves it on.
                u.nearbyAllow = !"false".equals(q.get("nearbyallow"));
                u.created = now;
                users.put(u.id, u);
                return d(u.id);
            }
            case "updateusername":
                // An unknown user gives false, not a 404.
                if (user == null) return d("false");
                // Without newname the name stays as it was.
                user.name = q.getOrDefault("newname", user.name);
                return d("true");
            case "getusersnearby": {
                double lat = num(q.get("lat")), lon = num(q.get("lon"));
                double r = q.containsKey("r") ? num(q.get("r")) : 20000;
                remember(user, lat, lon);
                List<User> near = new ArrayList<>();
                for (User u : users.values()) {
                    // Skips the caller (by identity, so an unknown caller skips nobody), users
                    // hidden from nearby and users with no position.
                    if (u != user && u.nearbyAllow && u.lat != null && distance(lat, lon, u.lat, u.lon) <= r) near.add(u);
                }
                near.sort(Comparator.comparingDouble(u -> distance(lat, lon, u.lat, u.lon)));
                JsonArray a = new JsonArray();
                // Distance rounded to whole metres; LastMessage is the user's latest message in
                // any chat, else their creation time.
                for (User u : near) a.add(personJson(u, (int) Math.round(distance(lat, lon, u.lat, u.lon)), lastMessageTime(u.id, null, u.created)));
                return d(a.toString());
            }
            case "createnewchat": {
                if (user == null) return null;
                Chat c = new Chat();
                c.id = String.valueOf(++_nextChat);
                c.name = q.getOrDefault("name", "");
                c.description = q.getOrDefault("description", "");
                // A missing lat or lon throws in num after the id was taken but before the chat is
                // stored.
                c.lat = num(q.get("lat"));
                c.lon = num(q.get("lon"));
                c.isPrivate = flag(q.get("isprivate"));
                c.ownerId = user.id;
                c.created = now;
                // The creator follows the new chat with notifications on.
                c.followers.put(user.id, new Follow(true, now));
                chats.put(c.id, c);
                return d(c.id);
            }
            case "createnewpersonalchat": {
                String other = q.get("inviteduserid");
                // A missing caller or unknown invited user gives 404.
                if (user == null || !users.containsKey(other)) return null;
                for (Chat c : chats.values()) {
                    // An existing personal chat between the two, started by either, is answered
                    // instead of a duplicate.
                    if (c.isPersonal && ((c.ownerId.equals(user.id) && c.secondaryId.equals(other))
                            || (c.ownerId.equals(other) && c.secondaryId.equals(user.id)))) {
                        // 0,0 serves as the point because personal chats report distance 0 anyway.
                        return d(chatJson(c, user.id, 0, 0).toString());
                    }
                }
                Chat c = new Chat();
                c.id = String.valueOf(++_nextChat);
                // Takes desctiption when sent, else description, else an empty string.
                c.description = first(q.get("desctiption"), q.get("description"));
                c.isPersonal = true;
                c.isPrivate = true;
                c.ownerId = user.id;
                c.secondaryId = other;
                c.created = now;
                c.followers.put(user.id, new Follow(true, now));
                // Both parties follow from the start, so both list the chat and both get its
                // messages.
                c.followers.put(other, new Follow(true, now));
                chats.put(c.id, c);
                return d(chatJson(c, user.id, 0, 0).toString());
            }
            case "getchatmembers": {
                JsonArray a = new JsonArray();
                if (chat != null) {
                    for (Map.Entry<String, Follow> f : chat.followers.entrySet()) {
                        User u = users.get(f.getKey());
                        // Members get distance 0 and their latest message time in this chat, else
                        // their follow time; followers with no user record are left out.
                        if (u != null) a.add(personJson(u, 0, lastMessageTime(u.id, chat, f.getValue().since)));
                    }
                }
                return d(a.toString());
            }
            case "userloggedin":
            case "userleftapp":
                if (user == null) return d("false");
                // True for UserLoggedIn, false for UserLeftApp, compared without case.
                user.present = method.equalsIgnoreCase("UserLoggedIn");
                return d("true");
            case "registerfornotifications":
                if (user == null) return d("false");
                user.regId = q.get("regid");
                return d("true");
            case "authorizeuserintochat": {
                // Only the owner, named by approverid, may decide; otherwise, and for an unknown
                // chat or user, the answer is false.
                if (chat == null || user == null || !chat.ownerId.equals(q.get("approverid"))) return d("false");
                // The request is dropped whether granted or rejected, even when there was none.
                chat.requests.remove(user.id);
                // Granting adds a follow with notifications on; an existing follow keeps its
                // settings.
                if (!flag(q.get("reject"))) chat.followers.putIfAbsent(user.id, new Follow(true, now));
                return d("true");
            }
            case "setnearbyallow":
                if (user == null) return d("false");
                // Only true or 1 allow; a missing value hides the user.
                user.nearbyAllow = flag(q.get("nearbyallow"));
                return d("true");
            case "updatechat":
                // Only the owner may change the chat; parameters left out keep their values.
                if (chat == null || !chat.ownerId.equals(q.get("userid"))) return d("false");
                if (q.containsKey("name")) chat.name = q.get("name");
                if (q.containsKey("description")) chat.description = q.get("description");
                return d("true");
            case "joinchat":
                if (chat == null || user == null) return d("false");
                // isfollowing false unfollows; true updates the push flag of an existing follower,
                // adds a follower to a public chat, and answers false for a private chat the user
                // does not follow.
                if (!flag(q.get("isfollowing"))) {
                    chat.followers.remove(user.id);
                } else if (chat.followers.containsKey(user.id)) {
                    chat.followers.get(user.id).push = flag(q.get("pushenabled"));
                } else if (!chat.isPrivate) {
                    chat.followers.put(user.id, new Follow(flag(q.get("pushenabled")), now));
                } else {
                    return d("false");
                }
                return d("true");
            case "deletechat":
                // The owner may delete any chat; the other party may delete only a personal one.
                if (chat == null || !(chat.ownerId.equals(q.get("userid")) || (chat.isPersonal && chat.secondaryId.equals(q.get("userid"))))) {
                    return d("false");
                }
                chats.remove(chat.id);
                return d("true");
            case "reportuser":
                // Recorded as sent, even for unknown or missing ids, and always answered true.
                reports.add(new String[] { q.get("userid"), q.get("reporteduserid") });
                return d("true");
            default:
                // Unknown methods give null, which StubService answers with a 404.
                return null;
        }
    }

    private Message addMessage(Chat chat, User user, String userName, String text, int type, String attachmentId) {
        Message m = new Message();
        m.id = String.valueOf(++_nextMessage);
        m.chatId = chat.id;
        m.userId = user.id;
        // A missing or empty userName falls back to the user's stored name.
        m.userName = userName == null || userName.isEmpty() ? user.name : userName;
        m.text = text;
        m.type = type;
        m.attachmentId = attachmentId;
        // Each message gets the current time, so a chat's last message is also its newest.
        m.time = System.currentTimeMillis();
        chat.messages.add(m);
        // Writing in a public chat makes the writer follow it.
        if (type == 0 && !chat.isPrivate) chat.followers.putIfAbsent(user.id, new Follow(true, m.time));
        // Pushed to the streams of the chat's followers and of both parties of a personal chat, not to the sender.
        String line = messageJson(m).toString();
        // Walks the user map, so only known users receive lines; with two members besides the
        // sender, two queues get it.
        for (String u : users.keySet()) {
            if (!u.equals(user.id) && member(chat, u)) queue(u).offer(line);
        }
        return m;
    }

    private static boolean member(Chat c, String userId) {
        // A user belongs by following, or, for a personal chat, by being either party even after
        // unfollowing.
        return c.followers.containsKey(userId) || (c.isPersonal && (c.ownerId.equals(userId) || c.secondaryId.equals(userId)));
    }

    private void remember(User user, double lat, double lon) {
        // An unknown caller's position is not stored.
        if (user != null) {
            user.lat = lat;
            user.lon = lon;
        }
    }

    private static long lastUpdated(Chat c) {
        // Creation time for a chat with no messages, else the time of the last appended one.
        return c.messages.isEmpty() ? c.created : c.messages.get(c.messages.size() - 1).time;
    }

    /** Time of the user's last message (in that chat, or anywhere when chat is null), else otherwise. */
    private long lastMessageTime(String userId, Chat chat, long otherwise) {
        // -1 marks no message found, as message times are positive milliseconds.
        long t = -1;
        for (Chat c : chat == null ? chats.values() : List.of(chat)) {
            for (Message m : c.messages) {
                if (m.userId.equals(userId)) t = Math.max(t, m.time);
            }
        }
        return t < 0 ? otherwise : t;
    }

    private String nameOf(String userId) {
        User u = users.get(userId);
        // An unknown id gives an empty name rather than null.
        return u == null ? "" : u.name;
    }

    JsonObject chatJson(Chat c, String userId, double fromLat, double fromLon) {
        Message last = c.messages.isEmpty() ? null : c.messages.get(c.messages.size() - 1);
        // Follow state is the caller's; a null caller counts as not following.
        Follow f = userId == null ? null : c.followers.get(userId);
        JsonObject o = new JsonObject();
        o.addProperty("ChatID", c.id);
        // A personal chat is named after its starter; SecondaryUserName is the other party.
        o.addProperty("Name", c.isPersonal ? nameOf(c.ownerId) : c.name);
        o.addProperty("Description", c.description);
        // A message with empty text shows its picture text; a chat with no messages gives empty
        // strings in every LastMessage field.
        o.addProperty("LastMessage", last == null ? "" : last.text.isEmpty() ? last.pictureText : last.text);
        o.addProperty("LastMessageID", last == null ? "" : last.id);
        o.addProperty("LastMessageUserID", last == null ? "" : last.userId);
        o.addProperty("LastMessageUserName", last == null ? "" : last.userName);
        o.addProperty("UserID", c.ownerId);
        o.addProperty("SecondaryID", c.secondaryId);
        o.addProperty("SecondaryUserName", c.isPersonal ? nameOf(c.secondaryId) : "");
        // Lat and Lon are sent as strings, 0 for personal chats.
        o.addProperty("Lat", c.isPersonal ? "0" : String.valueOf(c.lat));
        o.addProperty("Lon", c.isPersonal ? "0" : String.valueOf(c.lon));
        // Whole metres from the given point, always 0 for personal chats.
        o.addProperty("Distance", c.isPersonal ? 0 : (int) Math.round(distance(fromLat, fromLon, c.lat, c.lon)));
        o.addProperty("LastUpdated", date(lastUpdated(c)));
        o.addProperty("IsPrivate", c.isPrivate);
        o.addProperty("IsPersonal", c.isPersonal);
        // True only for users in the follower map, not for a party who unfollowed a personal chat.
        o.addProperty("isFollowing", f != null);
        o.addProperty("pushEnabled", f != null && f.push);
        // Counts are sent as strings; UsersCount counts followers only.
        o.addProperty("MessageCount", String.valueOf(c.messages.size()));
        o.addProperty("UsersCount", String.valueOf(c.followers.size()));
        return o;
    }

    static JsonObject messageJson(Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("MessageID", m.id);
        o.addProperty("ChatID", m.chatId);
        o.addProperty("UserID", m.userId);
        o.addProperty("UserName", m.userName);
        o.addProperty("ChatMessage", m.text);
        o.addProperty("TimeStamp", date(m.time));
        o.addProperty("AttachmentID", m.attachmentId);
        o.addProperty("PictureText", m.pictureText);
        o.addProperty("MessageType", m.type);
        return o;
    }

    /**
     * Distance and LastMessage are passed in because getusersnearby and getchatmembers work them
     * out differently.
     */
    private static JsonObject personJson(User u, int distance, long lastMessage) {
        JsonObject o = new JsonObject();
        o.addProperty("UserID", u.id);
        o.addProperty("Name", u.name);
        o.addProperty("Distance", distance);
        o.addProperty("LastMessage", date(lastMessage));
        return o;
    }

    /**
     * Sent when createnewuser finds an existing account; TwitterID and LinkedinID are always
     * empty, IsActive true and IsManager false.
     */
    private static JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("UserID", u.id);
        o.addProperty("Name", u.name);
        o.addProperty("Email", u.email);
        o.addProperty("FacebookID", u.facebookId);
        o.addProperty("GoogleID", u.googleId);
        o.addProperty("TwitterID", "");
        o.addProperty("LinkedinID", "");
        o.addProperty("DeviceID", u.deviceId);
        o.addProperty("Phone", u.phone);
        o.addProperty("Locale", u.locale);
        o.addProperty("Gender", u.gender);
        o.addProperty("Age", u.age);
        o.addProperty("City", u.city);
        o.addProperty("Birthday", u.birthday);
        o.addProperty("IsActive", true);
        o.addProperty("IsManager", false);
        o.addProperty("NearbyAllow", u.nearbyAllow);
        return o;
    }

    /** {"d": value} — value is JSON text or a plain string. */
    private static String d(String value) {
        // The value goes in as a JSON string, so JSON text is escaped inside it: d("[1]") gives
        // {"d":"[1]"}.
        JsonObject o = new JsonObject();
        o.addProperty("d", value);
        return o.toString();
    }

    static String date(long ms) {
        // Example: 60000 ms gives /Date(60000)/.
        return "/Date(" + ms + ")/";
    }

    private static String first(String a, String b) {
        // Takes the first non-null of the two, else an empty string.
        return a != null ? a : b != null ? b : "";
    }

    /** "true"/"1" are true. */
    private static boolean flag(String s) {
        // Example: TRUE and 1 are true; yes, 0 and null are false.
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    /** A number as the app formats it (%f may use a decimal comma). */
    private static double num(String s) {
        // Example: 51,5 and 51.5 both give 51.5; null throws NullPointerException.
        return Double.parseDouble(s.trim().replace(',', '.'));
    }

    /** Great-circle distance in metres (haversine). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        // Earth radius 6371000 m; one degree of latitude comes to about 111195 m.
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
