/*
 * Each test starts MainActivity against the service's seeded state and plays one user job through
 * the views. The jobs are pulling Nearby, asking to join a private chat, opening My Chats, reading
 * a chat and its older pages, sending text and a picture, receiving pushed lines, and sharing an
 * invite. What other devices do goes straight to the service through callService, postPicture and
 * StubService's own methods. Each test then checks both the rows on screen and what the service
 * recorded. The helpers reach the chat buttons through their parent frame, where the button and
 * the word over it are siblings.
 */
package com.renlerex.toki.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renlerex.toki.R;
import com.renlerex.toki.Fragments.AttachmentFragment;
import com.renlerex.toki.Fragments.ChatFragment;
import com.renlerex.toki.Fragments.MyChatsFragment;
import com.renlerex.toki.Fragments.NewUserFragment;
import com.renlerex.toki.activities.InvitedToChatActivity;
import com.renlerex.toki.communication.TokiNotificationManager;
import com.renlerex.toki.datamodel.ChatMessage;
import com.renlerex.toki.stubservice.StubService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The chats (Nearby, joining, My Chats, reading, sending, pushed messages, sharing), from MainActivity's start against the stand-in service. */
public class ChatsJobsTest extends ChatsTestCase {

    @Test
    public void nearbyListsTheChatsAroundTheDeviceAndRefreshesOnPull() throws Exception {
        startMain();
        ListView list = nearbyList();
        assertEquals(4, list.getCount()); // Utrecht is too far, personal chats are not listed
        View dam = row(list, 0);
        // Rows are read by view id. Dam Square is row 0, the nearest at 368m, and row 3 is 2.3km
        // away, so the list is ordered by distance.
        assertEquals(Arrays.asList("Dam Square Meetup", "368m", "Emma de Boer", "See you there!"), Arrays.asList(
                text(dam, R.id.groupTitleText), text(dam, R.id.distanceText), text(dam, R.id.messageAuthorText), text(dam, R.id.messageText)));
        assertFalse(text(dam, R.id.messageDate).isEmpty());
        // Open chats hide the lock with INVISIBLE; the private Jordaan row shows it.
        assertEquals(View.INVISIBLE, dam.findViewById(R.id.lockImage).getVisibility());
        View jordaan = row(list, position(list, "Jordaan Neighbours"));
        assertEquals(View.VISIBLE, jordaan.findViewById(R.id.lockImage).getVisibility());
        assertEquals("Ask to join this chat by tapping.", text(jordaan, R.id.messageText));
        assertEquals("2.3km", text(row(list, 3), R.id.distanceText));

        // The new chat lies 0.0003 degrees north (about 33 m) and 0.0002 degrees west (about 14 m
        // at this latitude) of the device, about 36 m in all. It therefore becomes the nearest and
        // takes row 0.
        callService("CreateNewChat?name=Nine%20Streets&lat=52.3705&lon=4.8950&userID=2&regionMeters=500&IsPrivate=0&description=Shops");
        pullNearby();
        assertEquals(5, list.getCount());
        assertEquals("Nine Streets", text(row(list, 0), R.id.groupTitleText));
        assertEquals("36m", text(row(list, 0), R.id.distanceText));
    }

    @Test
    public void tappingAPrivateChatSendsOneJoinRequest() throws Exception {
        startMain();
        signIn();
        back();
        ListView list = nearbyList();
        int p = position(list, "Jordaan Neighbours");
        list.performItemClick(row(list, p), p, p);
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("\"Jordaan Neighbours\" is a private chat. Ask to join it?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The answer comes back asynchronously, so the toast is polled instead of read at once.
        waitFor("the answer", () -> "Your request to join was sent.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of(ME), StubService.pendingRequests("3"));
        List<String> messages = StubService.messages("3");
        // The request also posts a message in chat 3, found as its last one.
        assertEquals(ME + ": I would like to join this chat.", messages.get(messages.size() - 1));
        assertEquals("Request pending", text(row(list, p), R.id.pendingAuthText));
        assertEquals(View.VISIBLE, row(list, p).findViewById(R.id.lockImage).getVisibility());

        // A second tap on the same row must not ask again: the latest dialog is still the first
        // one and there is still one pending request.
        list.performItemClick(row(list, p), p, p);
        idle();
        assertEquals("You've already requested access to this chat.", ShadowToast.getTextOfLatestToast());
        assertSame(ask, ShadowDialog.getLatestDialog());
        assertEquals(List.of(ME), StubService.pendingRequests("3"));
    }

    @Test
    public void myChatsListsTheUsersChatsOnceSignedIn() throws Exception {
        startMain();
        // Before sign-in My Chats shows its empty layout, whose second child is the log-in button.
        View empty = tab(MyChatsFragment.class).getView().findViewById(R.id.empty_layout);
        assertEquals(View.VISIBLE, empty.getVisibility());
        ((ViewGroup) empty).getChildAt(1).performClick(); // its log-in button
        idle();
        assertTrue(shownFragment() instanceof NewUserFragment);
        back();

        signIn();
        follow("2", "1"); // joined from another device
        back();
        ListView list = myChatsList(2);
        assertEquals(View.GONE, tab(MyChatsFragment.class).getView().findViewById(R.id.empty_layout).getVisibility());
        View first = row(list, 0);
        assertEquals("Dam Square Meetup", text(first, R.id.groupTitleText)); // newest activity first
        // My Chats rows show no distance.
        assertNull(text(first, R.id.distanceText));
        assertEquals("Vondelpark Runners", text(row(list, 1), R.id.groupTitleText));
    }

    @Test
    public void aChatShowsItsMessagesOlderPagesAndPictures() throws Exception {
        startMain();
        signIn();
        callService("CreateNewMessage?ChatID=1&UserID=" + ME + "&ChatMessage=Hi%20all"); // from another device of the user
        back();
        // User 2 posts the picture before the chat is opened, so it is the chat's newest message
        // and its bottom row.
        postPicture("UploadAttachment?ChatID=1&UserID=2&userName=Lucas%20Janssen", pngFile("dam.png"));
        ChatFragment chat = tapChat(nearbyList(), "Dam Square Meetup");
        ListView messages = chat.getListView();
        int n = messages.getCount();
        assertEquals(n - 1, messages.getLastVisiblePosition()); // it opens at its newest message
        View picture = row(messages, n - 1); // newest at the bottom
        assertEquals(View.VISIBLE, picture.findViewById(R.id.attachment).getVisibility());
        // The user's own message shows with "me" in place of the id.
        assertEquals("me: Hi all", messageText(messages, n - 2));
        assertTrue(((TextView) row(messages, n - 3).findViewById(R.id.timestampText)).getText().toString().startsWith("Emma de Boer \u2022 "));

        // Scrolling up to the top loads the older pages until the service has no more: the whole chat, in order, once.
        List<String> all = new ArrayList<>();
        for (String m : StubService.messages("1")) {
            // Each record reads as the author's one-character id, ": " and the text, so
            // substring(3) leaves the text. The user's own records get "me: " in front and
            // attachments are expected as empty text.
            all.add(m.startsWith(ME + ": ") ? "me: " + m.substring(3) : m.contains(": [attachment ") ? "" : m.substring(3));
        }
        int step = messages.getChildAt(0).getHeight() / 3; // as a finger scrolls: row by row, none skipped
        for (int i = 0; i < 4; i++) { // the last rounds go past the oldest page
            // At most 300 steps a round, so a list that stops loading can't loop forever; the
            // inner loop ends once the top row shows.
            for (int j = 0; j < 300 && messages.getFirstVisiblePosition() > 0; j++) {
                messages.scrollListBy(-step);
                idle();
            }
            settle(); // the older page arrives; the list keeps the row it showed
        }
        // Comparing with the whole list checks the order as well as that no page was added twice.
        assertEquals(all, shownMessages(messages));

        // The last row is the picture posted earlier, and tapping it opens AttachmentFragment.
        messages.performItemClick(row(messages, all.size() - 1), all.size() - 1, 0);
        idle();
        assertTrue(shownFragment() instanceof AttachmentFragment);
        ImageView shown = shownFragment().getView().findViewById(R.id.attachmentNetworkView);
        waitFor("the picture", () -> pictureLoaded(shown));

        StubService.sendMessage("1", "4", "Back in five minutes"); // written while the picture is open
        back(); // the chat asks for its newest page again: the ids it already shows are not added twice
        settle();
        // Back returns to the same ChatFragment instance, not a new one.
        assertSame(chat, shownFragment());
        all.add("Back in five minutes"); // the new message at the bottom
        assertEquals(all, shownMessages(chat.getListView()));
    }

    static List<String> shownMessages(ListView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) shown.add(messageText(list, i));
        return shown;
    }

    /**
     * Sends the file's bytes as the raw request body of the given service call, as another device
     * would, and fails the test unless the answer is 200.
     */
    static void postPicture(String methodAndQuery, java.io.File png) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://chat-service.example/Service.svc/" + methodAndQuery).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(Files.readAllBytes(png.toPath()));
        }
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void sendingPostsTheMessageAndAPickedPicture() throws Exception {
        startMain();
        signIn();
        back();
        ChatFragment chat = tapChat(nearbyList(), "Vondelpark Runners");
        View send = chat.getView().findViewById(R.id.messageSendButton);
        View attach = chat.getView().findViewById(R.id.messageAttachButton);
        assertEquals("Send", wordOver(send));
        assertEquals("Attach", wordOver(attach));
        // Send stays disabled while the box is empty; typing enables it.
        assertFalse(send.isEnabled());
        ((TextView) chat.getView().findViewById(R.id.messageEditText)).setText("Hello runners");
        assertTrue(send.isEnabled());
        assertNull(wordOver(attach)); // hidden with its button while there is text
        // The touch goes to the button's parent frame, so the frame's dispatch must pass a tap on
        // the word through to the button.
        tapOnWord(send);
        ListView messages = chat.getListView();
        waitFor("the sent message", () -> messages.getCount() == 4);
        assertEquals("me: Hello runners", messageText(messages, 3));
        // Index 3 is the first place after the three seeded messages of chat 2.
        assertEquals(ME + ": Hello runners", StubService.messages("2").get(3));

        // The word shows again, as the box no longer holds text.
        assertEquals("Attach", wordOver(attach));
        tapOnWord(attach);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The app starts a chooser, and the GET_CONTENT intent for images it offers sits in its
        // EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pngFile("picked.png"))));
        waitFor("the uploaded picture", () -> messages.getCount() == 5);
        assertTrue(StubService.messages("2").get(4).startsWith(ME + ": [attachment "));
        // setSelection brings the new fifth row into view so its ImageView exists; the last child
        // on screen is then that row.
        messages.setSelection(4);
        idle();
        ImageView image = messages.getChildAt(messages.getChildCount() - 1).findViewById(R.id.attachment_right);
        waitFor("the picture from the service", () -> pictureLoaded(image));
    }

    /** The word laid over a chat button, when it shows. */
    static String wordOver(View button) {
        // The button is child 0 of its frame and the word is child 1; a word that is not VISIBLE
        // reads as null.
        ViewGroup frame = (ViewGroup) button.getParent();
        View word = frame.getChildAt(1);
        return word.getVisibility() == View.VISIBLE ? ((TextView) word).getText().toString() : null;
    }

    /** A finger's tap on the middle of the button, where its word lies. */
    void tapOnWord(View button) {
        ViewGroup frame = (ViewGroup) button.getParent();
        long t = SystemClock.uptimeMillis();
        // Down and up go to the frame's centre 50 ms apart, so the frame's own touch dispatch
        // picks the child under that point.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, frame.getWidth() / 2f, frame.getHeight() / 2f, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, frame.getWidth() / 2f, frame.getHeight() / 2f, 0));
        idle();
    }

    @Test
    public void pushedMessagesReachMyChatsTheTabsAndTheOpenChat() throws Exception {
        startMain();
        signIn();
        follow("1", "2");
        back();
        ListView mine = myChatsList(2);

        StubService.pushLine(ME, ""); // lines that are no message are skipped
        StubService.pushLine(ME, "ping");
        StubService.sendMessage("1", "2", "Coffee at 3?");
        // The chat's row gets an unread counter of 1 and its latest text, while the other row gets
        // no counter.
        waitFor("the counter", () -> "1".equals(text(row(mine, 0), R.id.notificationText)));
        assertEquals("Coffee at 3?", text(row(mine, 0), R.id.messageText));
        assertNull(text(row(mine, 1), R.id.notificationText));

        follow("4"); // not yet in My Chats' list: a toast on the tabs tells of it
        StubService.sendMessage("4", "4", "Records are half price");
        waitFor("the toast", () -> "Noah Mulder: Records are half price".equals(ShadowToast.getTextOfLatestToast()));

        ChatFragment chat = tapChat(mine, "Dam Square Meetup");
        int n = chat.getListView().getCount();
        // Resetting the toast record makes the count below cover only the two messages sent while
        // the chat is open.
        ShadowToast.reset();
        StubService.sendMessage("2", "1", "Run tonight?"); // another chat's: not shown here
        StubService.sendMessage("1", "3", "On my way");
        waitFor("the message in the open chat", () -> chat.getListView().getCount() == n + 1);
        // After the wanted message arrives, settle gives chat 2's message time to arrive too, so
        // the unchanged count shows it was not added here.
        settle();
        assertEquals(n + 1, chat.getListView().getCount());
        assertEquals("On my way", messageText(chat.getListView(), n));
        assertEquals(0, ShadowToast.shownToastCount()); // no toast of the tabs over the chat

        ChatMessage late = new ChatMessage(); // the stream brings late a message that the chat's page had
        late.ChatID = "1";
        // The MessageID of a row already shown; handling it must leave the row count as it was.
        late.MessageID = ((ChatMessage) chat.getListAdapter().getItem(1)).MessageID;
        TokiNotificationManager.handlePushedMessage(late);
        assertEquals(n + 1, chat.getListView().getCount());
    }

    @Test
    public void shareOffersTheInviteLinkOfTheChat() throws Exception {
        startMain();
        callService("CreateNewChat?name=Canal%20Walk&lat=52.3702&lon=4.8952&userID=2&regionMeters=500&IsPrivate=0&description=Walks");
        pullNearby();
        // The service gives the new chat the id 7, the id the invite link is built from.
        assertEquals("7", StubService.chatId("Canal Walk"));
        ChatFragment chat = tapChat(nearbyList(), "Canal Walk");
        // The share action is fired by calling onOptionsItemSelected with a RoboMenuItem, with no
        // options menu shown.
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("Join my chat on Toki: http://toki.example/invite?i=H", text); // 7 disguised
        // The link after "http" is resolved through the package manager to check that the manifest
        // routes it to InvitedToChatActivity.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(text.substring(text.indexOf("http"))));
        assertEquals(InvitedToChatActivity.class.getName(),
                activity.getPackageManager().resolveActivity(open, 0).activityInfo.name);
    }
}
