/*
 * Robolectric tests that drive the chat management screens against the stub service: creating a
 * chat from the action bar, chat settings, answering join requests, share-link invitations and
 * deleting chats. Each test starts the main activity through the base class, and most sign in
 * first. They then click menu items and views, wait for the asynchronous answers with waitFor or
 * settle, and check both the screens and the stub service's stored state. Several tests stop the
 * Volley request queue to hold answers back while an activity is paused, stopped or destroyed,
 * then restart it to check that late answers are applied on return or dropped. Private helpers
 * fill in the new-chat form, find the settings dialog by its fragment tag, confirm deletions, and
 * read member rows and map markers.
 */
package com.renlerex.toki.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.renlerex.toki.R;
import com.renlerex.toki.TokiTestCase;
import com.renlerex.toki.Fragments.ChatFragment;
import com.renlerex.toki.Fragments.MyChatsFragment;
import com.renlerex.toki.Fragments.NearbyFragment;
import com.renlerex.toki.Fragments.NewChatFragment;
import com.renlerex.toki.Fragments.NewUserFragment;
import com.renlerex.toki.activities.InvitedToChatActivity;
import com.renlerex.toki.activities.MainActivity;
import com.renlerex.toki.datamodel.ChatDescription;
import com.renlerex.toki.stubservice.StubService;
import com.renlerex.toki.utils.RequestManager;
import com.renlerex.toki.utils.SessionManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Approve or reject, create a chat, chat settings and invitations, and their branches. */
public class ManageJobsTest extends TokiTestCase {

    /** The device's geocoder: the app makes its own Geocoder, so the host answers for every one. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "Dam 1");
            address.setAddressLine(1, "1012 JS Amsterdam");
            address.setLocality("Amsterdam");
            address.setCountryName("Netherlands");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void createChatThenItsOwnerDeletesIt() throws Exception {
        startMain();
        signInWithGoogle();
        shadowOf(activity).clickMenuItem(R.id.action_add_chat);
        idle();
        NewChatFragment newChat = (NewChatFragment) shownFragment();
        TextView address = (TextView) newChat.getView().findViewById(R.id.addressText);
        // The address field starts empty and is filled only after the geocoder answers, so the
        // test waits for any text before comparing.
        waitFor("the address", () -> address.getText().length() > 0);
        assertEquals("Dam 1, Amsterdam, Netherlands", address.getText().toString());
        // The new-chat map's first marker must sit at the base class's LAT/LON, within the
        // tolerance that assertMarker uses.
        assertMarker(newChat.getChildFragmentManager().findFragmentById(R.id.map), LAT, LON);

        String chatId = createChat("Canal Walk", "Walks along the canals", false);
        // GetChatInfo wraps the chat as a JSON string under "d", so the answer is parsed twice.
        JSONObject info = new JSONObject(new JSONObject(callService("GetChatInfo?ChatID=" + chatId)).getString("d"));
        // Lat and Lon are read with getString, so the comparison is on their text form, not on
        // numbers.
        assertEquals(Arrays.asList("52.3702", "4.8952", false), Arrays.asList(info.getString("Lat"), info.getString("Lon"), info.getBoolean("IsPrivate")));
        // Once the chat is created it opens, and the activity title becomes the chat's title.
        assertEquals("Canal Walk", activity.getTitle().toString());

        // the new chat's settings: what NewChatFragment handed on, with the creator as member and owner
        View settings = openSettings();
        assertEquals("Canal Walk", text(settings, R.id.chat_settings_title));
        assertEquals("Walks along the canals", text(settings, R.id.chat_settings_description_text));
        // The map lives in the settings DialogFragment's child fragment manager, not the
        // activity's.
        assertMarker(settingsDialog().getChildFragmentManager().findFragmentById(R.id.map), LAT, LON);
        // Members load asynchronously, and the only member is expected to be the creator.
        waitFor("the members", () -> members(settings).size() == 1);
        // A member row reads "name time", so a prefix match that ends in a space ignores the time
        // part.
        assertTrue(members(settings).get(0).startsWith("Sanne de Vries "));
        deleteAfterConfirming(settings, "Delete the chat \"Canal Walk\"?");
        // A null from chatIsPrivate is taken here to mean that the stub service no longer holds
        // the chat.
        assertNull(StubService.chatIsPrivate(chatId));
    }

    @Test
    public void settingsOfANearbyChatSaveFollowingAndNotifications() {
        startMain();
        signInWithGoogle();
        chooseDrawerEntry(0);
        openNearbyChat("Dam Square Meetup");
        View settings = openSettings();
        assertEquals("Dam Square Meetup", text(settings, R.id.chat_settings_title));
        assertEquals("Meet people around the Dam", text(settings, R.id.chat_settings_description_text));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.map).getVisibility());
        // The marker must match this chat's own stored coordinates, not the device location.
        assertMarker(settingsDialog().getChildFragmentManager().findFragmentById(R.id.map), 52.3731, 4.8926);
        waitFor("the members", () -> members(settings).size() == 3);
        // Each row must be one of the three seeded names followed by either a clock time such as
        // "14:05" or a count and a word such as "2 hours".
        for (String member : members(settings)) assertTrue(member, member.matches("(Emma de Boer|Lucas Janssen|Sophie Bakker) (\\d\\d:\\d\\d|\\d+ \\w+)"));
        // not the owner: no delete
        assertEquals(View.GONE, settings.findViewById(R.id.chat_settings_delete_button).getVisibility());

        // The save is expected to leave push enabled for chat 1, the ID that this nearby chat has
        // in the stub service, so each click here must turn its switch on.
        settings.findViewById(R.id.chat_settings_following_switch).performClick();
        settings.findViewById(R.id.chat_settings_notifications_switch).performClick();
        settings.findViewById(R.id.chat_settings_save_button).performClick();
        // The Google sign-in registers a new user whose ID the stub service assigns, so the ID is
        // read from the session.
        String me = SessionManager.getInstance().userSession.getActiveUserId();
        waitFor("the follower", () -> Boolean.TRUE.equals(StubService.pushEnabled("1", me)));
        assertEquals("Chat settings updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownerApprovesOneJoinRequestAndRejectsAnother() throws Exception {
        startMain();
        signInWithGoogle();
        shadowOf(activity).clickMenuItem(R.id.action_add_chat);
        idle();
        // The chat is made private so that the messages below from users 2 and 3 are held as join
        // requests, as the next assertion checks.
        String chatId = createChat("Canal Walk", "", true);
        assertTrue(StubService.chatIsPrivate(chatId));
        callService("CreateNewMessage?ChatID=" + chatId + "&UserID=2&ChatMessage=Let%20me%20in&MessageType=1");
        callService("CreateNewMessage?ChatID=" + chatId + "&UserID=3&ChatMessage=Me%20too&MessageType=1");
        // The pending requests keep their arrival order.
        assertEquals(Arrays.asList("2", "3"), StubService.pendingRequests(chatId));

        ListView messages = ((ChatFragment) shownFragment()).getListView();
        // One message row is expected for each request.
        waitFor("the requests", () -> messages.getChildCount() == 2);
        // The positive button approves a request and the negative button rejects it; each answer
        // shows its own toast.
        answerRequest(messages, "Let me in", DialogInterface.BUTTON_POSITIVE, "Lucas Janssen can now join this chat.");
        answerRequest(messages, "Me too", DialogInterface.BUTTON_NEGATIVE, "Sophie Bakker was not let into this chat.");
        waitFor("the answers", () -> StubService.pendingRequests(chatId).isEmpty());
        // Only the approved user is added to the followers, after the creator.
        assertEquals(Arrays.asList(SessionManager.getInstance().userSession.getActiveUserId(), "2"), StubService.followers(chatId));

        // the requester's chat list now holds the chat as followed: the app shows it authorized
        assertTrue(followedChat("2", chatId).getBoolean("isFollowing"));
        // The rejected user's chat list must not hold the chat at all, so followedChat finds
        // nothing.
        assertNull(followedChat("3", chatId));
    }

    @Test
    public void invitationFromTheShareLinkJoinsOrGoesBack() {
        startMain();
        openNearbyChat("Dam Square Meetup");
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // The share action starts a chooser, and the actual share intent is wrapped in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("Join my chat on Toki: http://toki.example/invite?i=B", text);

        // The invitation link is the part of the shared text from "http" to the end.
        InvitedToChatActivity invited = invitation(text.substring(text.indexOf("http")));
        assertEquals("Dam Square Meetup", text(invited.getWindow().getDecorView(), R.id.invitation_title));
        assertEquals("Meet people around the Dam", text(invited.getWindow().getDecorView(), R.id.invitation_description_text));
        assertMarker(invited.getSupportFragmentManager().findFragmentById(R.id.invitation_map), 52.3731, 4.8926);

        invited.findViewById(R.id.invitation_save_button).performClick();
        Intent join = shadowOf(invited).getNextStartedActivity();
        // Save starts MainActivity with the invited chat's ID as an extra.
        assertEquals("1", join.getStringExtra(MainActivity.PUSH_CHAT_ID));
        // This controller and the next are built from copies of the intent but not yet started;
        // they are used below to leave before the chat's info arrives.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class, new Intent(join));
        ActivityController<MainActivity> gone = Robolectric.buildActivity(MainActivity.class, new Intent(join));
        // The third activity gets the original intent and is set up at once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, join).setup().get();
        waitFor("the chat", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChatFragment);
        assertEquals("Dam Square Meetup", main.getTitle().toString());
        // left (Home) or gone (recreated) before the chat's info came: the chat shows on return, or nothing happens
        RequestQueue network = RequestManager.getInstance(activity).getRequestQueue();
        // Stopping the queue holds back every answer until start is called.
        network.stop(); // a slow network
        // This activity goes to the background with its request pending, while the next one is
        // destroyed.
        left.setup().pause().stop();
        gone.setup().pause().stop().destroy();
        network.start();
        settle();
        // The answer that arrived while the activity was stopped must still open the chat once it
        // resumes, and the destroyed activity must not fail.
        assertTrue(left.start().resume().get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChatFragment);

        invited.findViewById(R.id.invitation_cancel_button).performClick();
        // Cancel finishes the invitation screen.
        assertTrue(invited.isFinishing());

        // left (Home) or gone (Back) before the chat's info came: the map shows on return, or nothing happens
        network.stop();
        // This invitation stays stopped, and the next one is destroyed before its answer arrives.
        ActivityController<InvitedToChatActivity> later = invitationLeft(text.substring(text.indexOf("http")));
        invitationLeft(text.substring(text.indexOf("http"))).destroy();
        network.start();
        settle();
        // The late answer must have placed the map marker by the time the stopped invitation
        // resumes.
        assertMarker(later.start().resume().get().getSupportFragmentManager().findFragmentById(R.id.invitation_map), 52.3731, 4.8926);
    }

    @Test
    public void personalChatHasNoMapAndTheOtherPartyDeletesIt() throws Exception {
        startMain();
        signInWithGoogle();
        // User 2 opens a personal chat with the signed-in user, as if from another device.
        callService("CreateNewPersonalChat?invitedName=Sanne&userID=2&invitedUserID="
                + SessionManager.getInstance().userSession.getActiveUserId() + "&isPrivate=1&desctiption=");
        chooseDrawerEntry(0);
        // The session learns the private chat ID for user 2 only after My Chats has loaded, so the
        // ID is read after this wait.
        waitFor("my chats", () -> tab(MyChatsFragment.class) != null && tab(MyChatsFragment.class).getListView().getChildCount() > 0);
        String chatId = SessionManager.getInstance().getPrivateChatIdForUser("2");
        ListView list = tab(MyChatsFragment.class).getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        View settings = openSettings();
        // A personal chat's title is the other party's name, not the name it was created with.
        assertEquals("Lucas Janssen", text(settings, R.id.chat_settings_title));
        // A chat without a location hides both the map and the location header.
        assertEquals(View.GONE, settings.findViewById(R.id.map).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.chat_settings_location_header).getVisibility());
        deleteAfterConfirming(settings, "Delete the chat \"Lucas Janssen\"?");
        assertNull(StubService.chatIsPrivate(chatId));
        // Deleting the chat also clears the session's mapping from user 2 to it.
        assertNull(SessionManager.getInstance().getPrivateChatIdForUser("2"));

        // an invitation to a chat without a location shows no map
        InvitedToChatActivity invited = invitation("http://toki.example/invite?i=F");
        assertEquals("Lucas Janssen", text(invited.getWindow().getDecorView(), R.id.invitation_title));
        assertEquals(View.GONE, invited.findViewById(R.id.invitation_map).getVisibility());
    }

    @Test
    public void emptyTitleGoesBackAndServiceErrorsLeaveTheScreens() throws Exception {
        startMain();
        signInWithGoogle();
        shadowOf(activity).clickMenuItem(R.id.action_add_chat);
        idle();
        // Done with an empty title creates nothing and goes back to the previous screen, which
        // after sign-in is expected to be the new-user screen.
        shadowOf(activity).clickMenuItem(R.id.action_done);
        idle();
        assertTrue(shownFragment() instanceof NewUserFragment);

        shadowOf(activity).clickMenuItem(R.id.action_add_chat);
        idle();
        ((TextView) shownFragment().getView().findViewById(R.id.newChat_titleText)).setText("Canal Walk");
        // While the stub service is stopped every request fails; the finally block starts it again
        // even when an assertion fails.
        StubService.stop();
        try {
            shadowOf(activity).clickMenuItem(R.id.action_done);
            InvitedToChatActivity invited = Robolectric.buildActivity(InvitedToChatActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("http://toki.example/invite?i=B"))).setup().get();
            settle();
            // After the failed create the form stays shown, and the invitation keeps an empty
            // title and a visible progress bar.
            assertTrue(shownFragment() instanceof NewChatFragment);
            assertEquals("", text(invited.getWindow().getDecorView(), R.id.invitation_title));
            assertEquals(View.VISIBLE, invited.findViewById(R.id.invitation_progressBar).getVisibility());
        } finally {
            StubService.start();
        }
    }

    @Test
    public void newChatNeedsALocationAndTakesItsAnswerAfterBackOrHome() {
        // With no device location, Done must show the location toast instead of creating the chat.
        forgetDeviceLocation();
        startMain();
        signInWithGoogle();
        shadowOf(activity).clickMenuItem(R.id.action_add_chat);
        idle();
        ((TextView) shownFragment().getView().findViewById(R.id.newChat_titleText)).setText("Canal Walk");
        // After the reset, the latest toast can only be one shown by this Done.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.action_done);
        assertEquals("Location services are disabled. We can't play if I don't know your location.", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        idle();

        setDeviceLocation(LAT, LON);
        shadowOf(activity).clickMenuItem(R.id.action_add_chat);
        idle();
        ((TextView) shownFragment().getView().findViewById(R.id.newChat_titleText)).setText("Canal Walk");
        RequestQueue network = RequestManager.getInstance(activity).getRequestQueue();
        // Back is pressed while the create request is held: the chat is still created on the
        // service but must not be opened.
        network.stop(); // a slow network: Back before the answer
        shadowOf(activity).clickMenuItem(R.id.action_done);
        activity.onBackPressed();
        settle();
        network.start();
        settle();
        assertNotNull(StubService.chatId("Canal Walk"));
        assertFalse(shownFragment() instanceof ChatFragment);

        shadowOf(activity).clickMenuItem(R.id.action_add_chat);
        idle();
        ((TextView) shownFragment().getView().findViewById(R.id.newChat_titleText)).setText("Dunes");
        network.stop(); // Home before the answer
        shadowOf(activity).clickMenuItem(R.id.action_done);
        // Home: the activity is paused, stopped and its state saved before the answer arrives; on
        // restart the new chat is open.
        controller.pause().stop().saveInstanceState(new Bundle());
        network.start();
        settle();
        controller.restart().resume(); // back in the app, the new chat is open
        assertEquals("Dunes", activity.getTitle().toString());
    }

    @Test
    public void aDeviceInArabicListsTheChatsAndCreatesOneAtItsPlace() throws Exception {
        // The default locale is switched to Arabic and restored in finally, so that
        // locale-dependent number formatting would show up in the listing and in the stored
        // Lat/Lon text.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ar"));
        try {
            startMain();
            // All four nearby chats must still be listed under this locale.
            waitFor("nearby chats", () -> tab(NearbyFragment.class).getListAdapter().getCount() == 4);
            signInWithGoogle();
            shadowOf(activity).clickMenuItem(R.id.action_add_chat);
            idle();
            String chatId = createChat("Canal Walk", "", false);
            JSONObject info = new JSONObject(new JSONObject(callService("GetChatInfo?ChatID=" + chatId)).getString("d"));
            assertEquals(Arrays.asList("52.3702", "4.8952"), Arrays.asList(info.getString("Lat"), info.getString("Lon")));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** On the new-chat screen: fills it in, Done, and waits for the created chat to open. */
    private String createChat(String title, String description, boolean isPrivate) {
        View form = shownFragment().getView();
        ((TextView) form.findViewById(R.id.newChat_titleText)).setText(title);
        ((TextView) form.findViewById(R.id.newChat_descriptionText)).setText(description);
        // The checkbox is only clicked for a private chat, which takes it to start unchecked.
        if (isPrivate) form.findViewById(R.id.newChat_isPrivateCheckBox).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_done);
        waitFor("the new chat", () -> shownFragment() instanceof ChatFragment);
        // The ID is looked up by title in the stub service.
        return StubService.chatId(title);
    }

    private void openNearbyChat(String name) {
        waitFor("nearby chats", () -> tab(NearbyFragment.class) != null && tab(NearbyFragment.class).getListView().getChildCount() > 0);
        ListView list = tab(NearbyFragment.class).getListView();
        // Only laid-out rows are searched, so the chat must be on screen; every matching row is
        // clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((ChatDescription) list.getItemAtPosition(i)).Name.equals(name)) list.performItemClick(list.getChildAt(i), i, i);
        }
        idle();
        assertEquals(name, activity.getTitle().toString());
    }

    private android.support.v4.app.DialogFragment settingsDialog() {
        // Null when the settings dialog is not shown, which deleteAfterConfirming relies on.
        return (android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ChatSettingsDialogFragment");
    }

    private View openSettings() {
        shadowOf(activity).clickMenuItem(R.id.action_chat_settings);
        idle();
        return settingsDialog().getView();
    }

    private void deleteAfterConfirming(View settings, String question) {
        settings.findViewById(R.id.chat_settings_delete_button).performClick();
        idle();
        // The latest dialog is the confirmation opened by the delete button.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(question, shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming the delete must also dismiss the settings dialog.
        assertNull(settingsDialog());
    }

    /** The member row texts "name time" of the settings' HorizontalListView. */
    private static List<String> members(View settings) {
        // The members view's first child is the group whose children are the member rows.
        ViewGroup rows = (ViewGroup) ((ViewGroup) settings.findViewById(R.id.chat_settings_members)).getChildAt(0);
        String[] members = new String[rows.getChildCount()];
        for (int i = 0; i < members.length; i++) {
            // Each entry joins the name and the last-message time with one space, for example a
            // name followed by "14:05".
            members[i] = text(rows.getChildAt(i), R.id.nameText) + " " + text(rows.getChildAt(i), R.id.lastMessageTimeText);
        }
        return Arrays.asList(members);
    }

    private void answerRequest(ListView messages, String text, int button, String toast) {
        for (int i = 0; i < messages.getChildCount(); i++) {
            TextView message = (TextView) messages.getChildAt(i).findViewById(R.id.messageText);
            // Clicking the matching request's text opens the approve/reject dialog.
            if (message.getText().toString().equals(text)) message.performClick();
        }
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static JSONObject followedChat(String userId, String chatId) throws Exception {
        // The chat list comes as a JSON array string under "d"; null is returned when the chat is
        // not in it.
        JSONArray chats = new JSONArray(new JSONObject(callService("GetChatsByUserID?UserID=" + userId)).getString("d"));
        for (int i = 0; i < chats.length(); i++) {
            if (chats.getJSONObject(i).getString("ChatID").equals(chatId)) return chats.getJSONObject(i);
        }
        return null;
    }

    private InvitedToChatActivity invitation(String link) {
        InvitedToChatActivity invited = Robolectric.buildActivity(InvitedToChatActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // the progress bar goes once the members are loaded
        waitFor("the invitation", () -> invited.findViewById(R.id.invitation_progressBar).getVisibility() != View.VISIBLE);
        return invited;
    }

    private static ActivityController<InvitedToChatActivity> invitationLeft(String link) {
        // The invitation is set up, then paused and stopped, so its requests may still be pending
        // in the background.
        return Robolectric.buildActivity(InvitedToChatActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().pause().stop();
    }

    private static void assertMarker(android.support.v4.app.Fragment map, double lat, double lon) {
        // Only the map's first marker is checked.
        LatLng marker = ((SupportMapFragment) map).getMap().getMarkers().get(0).getPosition();
        // Coordinates are compared within 1e-4 degrees.
        assertEquals(lat, marker.latitude, 1e-4);
        assertEquals(lon, marker.longitude, 1e-4);
    }

    private static String text(View parent, int id) {
        // Returns the text whatever the view's visibility.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
