package com.renlerex.toki.jobs;

import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renlerex.toki.R;
import com.renlerex.toki.TokiTestCase;
import com.renlerex.toki.Fragments.ChatFragment;
import com.renlerex.toki.Fragments.MyChatsFragment;
import com.renlerex.toki.Fragments.NearbyFragment;
import com.renlerex.toki.datamodel.ChatDescription;
import com.renlerex.toki.stubservice.StubService;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;

/** The steps the chat tests share: signing in, the chat lists, a chat's rows, the pull gesture, a picked picture. */
abstract class ChatsTestCase extends TokiTestCase {

    static final String ME = "5"; // the stand-in Google account, registered after the seed's users 1-4

    /** Signs in with Google and waits until the sign-in screen is done (its photo uploaded). */
    void signIn() {
        signInWithGoogle();
        waitFor("the profile photo upload", () -> StubService.profilePicture(ME) != null);
        settle();
    }

    void back() {
        activity.onBackPressed();
        idle();
    }

    static void follow(String... chatIds) throws Exception {
        for (String id : chatIds) callService("JoinChat?ChatID=" + id + "&UserID=" + ME + "&IsFollowing=true&PushEnabled=true");
    }

    ListView nearbyList() {
        waitFor("Nearby's chats", () -> tab(NearbyFragment.class) != null && tab(NearbyFragment.class).getListAdapter().getCount() > 0);
        return tab(NearbyFragment.class).getListView();
    }

    ListView myChatsList(int count) {
        waitFor("My Chats' chats", () -> tab(MyChatsFragment.class) != null && tab(MyChatsFragment.class).getListAdapter().getCount() == count);
        return tab(MyChatsFragment.class).getListView();
    }

    static int position(ListView list, String chatName) {
        for (int i = 0; i < list.getCount(); i++) if (((ChatDescription) list.getItemAtPosition(i)).Name.equals(chatName)) return i;
        throw new AssertionError(chatName + " not listed");
    }

    /** A list row as the app's adapter draws it. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        TextView t = row.findViewById(id);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    void tapRow(ListView list, String chatName) {
        int p = position(list, chatName);
        list.performItemClick(row(list, p), p, p);
        idle();
    }

    ChatFragment tapChat(ListView list, String chatName) {
        tapRow(list, chatName);
        ChatFragment chat = (ChatFragment) shownFragment();
        waitFor("the chat's messages", () -> chat.getView().findViewById(R.id.chat_progressBar).getVisibility() != View.VISIBLE);
        return chat;
    }

    /** A message row's text: "me: <text>" in the layout of the user's own messages, else the text. */
    static String messageText(ListView list, int position) {
        View r = row(list, position);
        TextView mine = r.findViewById(R.id.messageText_right);
        return mine != null ? "me: " + mine.getText() : ((TextView) r.findViewById(R.id.messageText)).getText().toString();
    }

    /**
     * The pull-down gesture on Nearby's list. SwipeRefreshLayout tells its listener when its spinner's animation
     * ends, which Robolectric does not run: the listener is then called as the layout would.
     */
    void pullNearby() {
        NearbyFragment nearby = tab(NearbyFragment.class);
        SwipeRefreshLayout swipe = nearby.getView().findViewById(R.id.swipe_container);
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 600; y += 20) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(swipe.isRefreshing());
        nearby.onRefresh();
        waitFor("the refresh", () -> !swipe.isRefreshing());
    }

    static File pngFile(String name) throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        return png;
    }

    static boolean pictureLoaded(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 40;
    }
}
