/*
 * Stand-in for the Toki chat service (the "Service.svc" methods, pictures under /userPic and /chatPic, the message
 * stream /Service.svc/Listen) that the app reaches as chat-service.example, chatapp.example, service-host.example,
 * service.example and chat-server.example, and for the Facebook Graph requests of the stand-in Facebook login
 * (graph.facebook.com: /me, /me/picture, /<id>/picture.png) and the stand-in Google account picture
 * (/google/<id>/photo.png?sz=N). Runs in the test JVM: HTTP on 127.0.0.1:80, HTTPS on 127.0.0.1:443 (key from the
 * PKCS12 file in system property stub.keystore, default target/stub-service.p12, password changeit); the host names
 * reach it through the hosts file stubs/hosts (-Djdk.net.hosts.file). State in memory (ServiceState), seeded from
 * stubs/service/seed.json (system property stub.seed).
 */
package com.renlerex.toki.stubservice;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubService {

    /** System property holding the running servers, so a copy of this class in another class loader can take over. */
    private static final String RUNNING = "toki.stubservice.running";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static HttpServer _http;
    private static HttpsServer _https;
    private static ExecutorService _executor;
    private static volatile ServiceState _state;
    private static Properties _accounts;

    private StubService() {}

    /** Starts the service on 127.0.0.1:80 and :443 with the seed state; does nothing when it is running. */
    public static synchronized void start() throws Exception {
        Object[] running = (Object[]) System.getProperties().get(RUNNING);
        if (running != null && running[0] == _http) return;
        if (running != null) {
            // started by this class in another (Robolectric) class loader: stop it and serve from here
            ((HttpServer) running[0]).stop(0);
            ((HttpServer) running[1]).stop(0);
            ((ExecutorService) running[2]).shutdownNow();
        }
        if (_state == null) reset();
        _accounts = new Properties();
        try (InputStream in = StubService.class.getClassLoader().getResourceAsStream("stub-accounts.properties")) {
            if (in != null) _accounts.load(in);
        }
        _executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-service");
            t.setDaemon(true);
            return t;
        });
        _http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        _https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        _https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[] { _http, _https }) {
            server.createContext("/", StubService::handle);
            server.setExecutor(_executor);
            server.start();
        }
        System.getProperties().put(RUNNING, new Object[] { _http, _https, _executor });
    }

    /** Goes back to the seed state; open message streams end and queued messages are dropped. */
    public static synchronized void reset() {
        ServiceState old = _state;
        _state = ServiceState.load(System.getProperty("stub.seed", "stubs/service/seed.json"));
        if (old != null) old.endStreams();
    }

    public static synchronized void stop() {
        Object[] running = (Object[]) System.getProperties().get(RUNNING);
        if (running == null || running[0] != _http) return;
        _state.endStreams();
        _http.stop(0);
        _https.stop(0);
        _executor.shutdownNow();
        System.getProperties().remove(RUNNING);
        _http = null;
        _https = null;
    }

    private static SSLContext sslContext() throws Exception {
        String file = System.getProperty("stub.keystore", "target/stub-service.p12");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---- accessors for tests: the recorded state ----

    /** Id of the (first) user with that name, or null. */
    public static String userId(String name) {
        ServiceState s = _state;
        synchronized (s) {
            for (ServiceState.User u : s.users.values()) if (u.name.equals(name)) return u.id;
        }
        return null;
    }

    /** Current name of a user, or null. */
    public static String userName(String userId) {
        ServiceState s = _state;
        synchronized (s) {
            ServiceState.User u = s.users.get(userId);
            return u == null ? null : u.name;
        }
    }

    /** Id of the (first) chat with that name, or null (also once deleted). */
    public static String chatId(String name) {
        ServiceState s = _state;
        synchronized (s) {
            for (ServiceState.Chat c : s.chats.values()) if (name.equals(c.name)) return c.id;
        }
        return null;
    }

    /** Description of a chat, or null. */
    public static String chatDescription(String chatId) {
        ServiceState s = _state;
        synchronized (s) {
            ServiceState.Chat c = s.chats.get(chatId);
            return c == null ? null : c.description;
        }
    }

    /** Whether the chat is private, or null when there is no such chat. */
    public static Boolean chatIsPrivate(String chatId) {
        ServiceState s = _state;
        synchronized (s) {
            ServiceState.Chat c = s.chats.get(chatId);
            return c == null ? null : c.isPrivate;
        }
    }

    /** Ids of the users who follow the chat. */
    public static List<String> followers(String chatId) {
        ServiceState s = _state;
        synchronized (s) {
            ServiceState.Chat c = s.chats.get(chatId);
            return c == null ? new ArrayList<>() : new ArrayList<>(c.followers.keySet());
        }
    }

    /** Whether a follower wants notifications of the chat, or null when not following. */
    public static Boolean pushEnabled(String chatId, String userId) {
        ServiceState s = _state;
        synchronized (s) {
            ServiceState.Chat c = s.chats.get(chatId);
            ServiceState.Follow f = c == null ? null : c.followers.get(userId);
            return f == null ? null : f.push;
        }
    }

    /** Ids of the users whose join request for the chat waits for the owner. */
    public static List<String> pendingRequests(String chatId) {
        ServiceState s = _state;
        synchronized (s) {
            ServiceState.Chat c = s.chats.get(chatId);
            return c == null ? new ArrayList<>() : new ArrayList<>(c.requests);
        }
    }

    /** The messages of a chat as "userId: text" (attachments as "userId: [attachment id]"), oldest first. */
    public static List<String> messages(String chatId) {
        ServiceState s = _state;
        synchronized (s) {
            List<String> list = new ArrayList<>();
            ServiceState.Chat c = s.chats.get(chatId);
            if (c != null) {
                for (ServiceState.Message m : c.messages) {
                    list.add(m.userId + ": " + (m.attachmentId.isEmpty() ? m.text : "[attachment " + m.attachmentId + "]"));
                }
            }
            return list;
        }
    }

    /** Sends a message as that user, as CreateNewMessage does (pushed to the other followers). Returns its id. */
    public static String sendMessage(String chatId, String userId, String text) {
        Map<String, String> q = new HashMap<>();
        q.put("chatid", chatId);
        q.put("userid", userId);
        q.put("chatmessage", text);
        ServiceState s = _state;
        String body = s.call("CreateNewMessage", q, new byte[0]);
        return body == null ? null : JsonParser.parseString(body).getAsJsonObject().get("d").getAsString();
    }

    /** Writes a line as it is into the user's message stream, e.g. one that is no message. */
    public static void pushLine(String userId, String line) {
        _state.queue(userId).offer(line);
    }

    /** The last report as {reporterId, reportedUserId}, or null. */
    public static String[] lastReport() {
        ServiceState s = _state;
        synchronized (s) {
            return s.reports.isEmpty() ? null : s.reports.get(s.reports.size() - 1).clone();
        }
    }

    /** true after UserLoggedIn, false after UserLeftApp, null before either. */
    public static Boolean presence(String userId) {
        ServiceState s = _state;
        synchronized (s) {
            ServiceState.User u = s.users.get(userId);
            return u == null ? null : u.present;
        }
    }

    /** The push registration id sent for the user, or null. */
    public static String registration(String userId) {
        ServiceState s = _state;
        synchronized (s) {
            ServiceState.User u = s.users.get(userId);
            return u == null ? null : u.regId;
        }
    }

    /** Whether the user may be seen nearby, or null when there is no such user. */
    public static Boolean nearbyAllow(String userId) {
        ServiceState s = _state;
        synchronized (s) {
            ServiceState.User u = s.users.get(userId);
            return u == null ? null : u.nearbyAllow;
        }
    }

    /** The user's profile picture as uploaded (PNG/JPEG bytes), or null. */
    public static byte[] profilePicture(String userId) {
        ServiceState s = _state;
        synchronized (s) {
            ServiceState.User u = s.users.get(userId);
            return u == null ? null : u.picture;
        }
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String[] p = path.split("/");
            ServiceState s = _state;
            if (p.length == 3 && p[1].equalsIgnoreCase("Service.svc") && p[2].equalsIgnoreCase("Listen")) {
                listen(ex, s.queue(q.getOrDefault("userid", "")));
            } else if (p.length == 3 && p[1].equalsIgnoreCase("Service.svc")) {
                String out = s.call(p[2], q, body);
                send(ex, out == null ? 404 : 200, "application/json; charset=utf-8",
                        (out == null ? "{\"d\":null}" : out).getBytes(StandardCharsets.UTF_8));
            } else if (p.length == 4 && p[1].equals("userPic") && p[3].equals("profile.png")) {
                sendPicture(ex, profilePicture(p[2]));
            } else if (p.length == 4 && p[1].equals("chatPic") && p[3].endsWith(".png")) {
                byte[] picture;
                synchronized (s) {
                    ServiceState.Chat c = s.chats.get(p[2]);
                    picture = c == null ? null : c.pictures.get(p[3].substring(0, p[3].length() - 4));
                }
                sendPicture(ex, picture);
            } else if (p.length == 4 && p[1].equals("google") && p[3].equals("photo.png")) {
                String name = p[2].equals(_accounts.getProperty("google.id")) ? _accounts.getProperty("google.name") : p[2];
                int size = Math.min(1024, Math.max(16, Integer.parseInt(q.getOrDefault("sz", "50"))));
                sendPicture(ex, Pictures.png(name, size));
            } else if (path.equals("/me") || path.equals("/me/picture")) {
                graph(ex, path, q.get("access_token"));
            } else if (p.length == 3 && p[2].equals("picture.png")) {
                String name = p[1].equals(_accounts.getProperty("facebook.id")) ? _accounts.getProperty("facebook.name") : p[1];
                sendPicture(ex, Pictures.png(name, 320));
            } else {
                send(ex, 404, "text/plain", ("no such resource: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (ex.getResponseCode() == -1) send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The stand-in Facebook account, for its token "<facebook.id>:<uuid>" only. */
    private static void graph(HttpExchange ex, String path, String token) throws IOException {
        String id = _accounts.getProperty("facebook.id");
        if (id == null || token == null || !token.startsWith(id + ":") || token.length() == id.length() + 1) {
            send(ex, 400, "application/json; charset=utf-8",
                    "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject o = new JsonObject();
        if (path.equals("/me/picture")) {
            JsonObject data = new JsonObject();
            data.addProperty("url", "https://graph.facebook.com/" + id + "/picture.png");
            data.addProperty("is_silhouette", false);
            o.add("data", data);
        } else {
            String name = _accounts.getProperty("facebook.name", "");
            String location = _accounts.getProperty("facebook.location", "");
            o.addProperty("id", id);
            o.addProperty("name", name);
            o.addProperty("email", _accounts.getProperty("facebook.email", ""));
            o.addProperty("gender", _accounts.getProperty("facebook.gender", ""));
            o.addProperty("locale", _accounts.getProperty("facebook.locale", ""));
            o.addProperty("birthday", _accounts.getProperty("facebook.birthday", ""));
            o.addProperty("first_name", name.contains(" ") ? name.substring(0, name.indexOf(' ')) : name);
            o.addProperty("last_name", name.contains(" ") ? name.substring(name.indexOf(' ') + 1) : "");
            JsonObject loc = new JsonObject();
            loc.addProperty("id", String.valueOf(Math.abs((long) location.hashCode())));
            loc.addProperty("name", location);
            o.add("location", loc);
        }
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Chunked stream of the user's messages, one JSON ChatMessage a line; ends after 60 s without one. */
    private static void listen(HttpExchange ex, LinkedBlockingQueue<String> queue) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        try {
            for (String line; (line = queue.poll(60, TimeUnit.SECONDS)) != null && line != ServiceState.END; ) {
                try {
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException e) {
                    queue.offer(line); // the listener went away: keep it for the next connect
                    return;
                }
            }
            out.close();
        } catch (InterruptedException e) {
            // the service stops
        }
    }

    private static void sendPicture(HttpExchange ex, byte[] picture) throws IOException {
        if (picture == null) {
            send(ex, 404, "text/plain", "no picture".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "image/png", picture);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query parameters, names lower-cased (WCF matches them without case), values URL-decoded (UTF-8). */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // a stray '%': keep the text as sent
            }
            q.put(name.toLowerCase(), value);
        }
        return q;
    }
}
