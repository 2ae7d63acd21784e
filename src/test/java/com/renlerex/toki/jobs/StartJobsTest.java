/*
 * Checks MainActivity's frame under Robolectric: the action bar title, the five-entry drawer, the
 * three pager tabs, and how drawer entries and Back move between fragments. Other tests open the
 * settings dialog and pull the Nearby list to check that a new radius reaches the service, send
 * feedback through a mail chooser, read the About text, and follow presence and push registration
 * on StubService across pause and resume. pullToRefresh is static and package-visible, so it can
 * be called without an instance of this test.
 */
package com.renlerex.toki.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renlerex.toki.R;
import com.renlerex.toki.TokiTestCase;
import com.renlerex.toki.Fragments.AboutFragment;
import com.renlerex.toki.Fragments.FeedbackFragment;
import com.renlerex.toki.Fragments.NearbyFragment;
import com.renlerex.toki.Fragments.NewUserFragment;
import com.renlerex.toki.activities.MainActivity;
import com.renlerex.toki.datamodel.ChatDescription;
import com.renlerex.toki.stubservice.StubService;
import com.renlerex.toki.utils.SessionManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Start, drawer and Back; the settings radius; Feedback and About; push registration and presence. */
public class StartJobsTest extends TokiTestCase {

    @Test
    public void startShowsDrawerTabsAndEachSection() {
        startMain();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals("Chats", activity.getSupportActionBar().getTitle());
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        // Five entries; the item at position 3 is title_section4, so the string numbers run one
        // ahead of list positions.
        assertEquals(5, drawer.getAdapter().getCount());
        assertEquals(activity.getString(R.string.title_section4), drawer.getAdapter().getItem(3));
        assertTrue(shownFragment() instanceof MainActivity.PlaceholderFragment);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals("Nearby My Chats People", pager.getAdapter().getPageTitle(0) + " " + pager.getAdapter().getPageTitle(1)
                + " " + pager.getAdapter().getPageTitle(2));

        // The expected fragment for drawer entry i sits at index i-1; entry 4 shows a
        // PlaceholderFragment, the same type as the first screen.
        Class<?>[] sections = { NewUserFragment.class, FeedbackFragment.class, AboutFragment.class, MainActivity.PlaceholderFragment.class };
        // Each entry must show its fragment and set the action bar title to the drawer item,
        // leaving four sections stacked above the first screen.
        for (int i = 1; i < 5; i++) {
            chooseDrawerEntry(i);
            assertTrue(sections[i - 1].isInstance(shownFragment()));
            assertEquals(drawer.getAdapter().getItem(i), activity.getSupportActionBar().getTitle());
        }
        // Back pops one section at a time down to the first, then goes to the home screen.
        for (int i = 3; i > 0; i--) {
            activity.onBackPressed();
            idle();
            assertTrue(sections[i - 1].isInstance(shownFragment()));
        }
        activity.onBackPressed();
        idle();
        assertTrue(shownFragment() instanceof MainActivity.PlaceholderFragment);
        // That Back returned to the first screen without starting any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        // The next Back starts an intent with the home category instead of finishing the activity.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void radiusChosenInSettingsIsAskedForOnTheNextPull() throws Exception {
        startMain();
        NearbyFragment nearby = tab(NearbyFragment.class);
        waitFor("nearby chats", () -> nearby.getListAdapter().getCount() > 0);
        assertEquals(4, nearby.getListAdapter().getCount()); // the service's 20 km

        activity.findViewById(R.id.settings_button).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner radius = (Spinner) dialog.findViewById(R.id.radius_spinner);
        // The spinner starts on 20, compared as an Integer; the later count of five expects
        // position 3 to be the 50 km choice.
        assertEquals(20, radius.getSelectedItem());
        radius.setSelection(3);
        // The positive button closes the dialog; the new radius is checked only on the next pull.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());

        pullToRefresh(nearby.getView().findViewById(R.id.swipe_container));
        // Within 50 km the service also has the Utrecht chat (about 35 km away).
        waitFor("the chats within 50 km", () -> nearby.getListAdapter().getCount() == 5);
        // The added chat is expected at index 4, after the four already listed.
        assertEquals("Utrecht Centraal Commuters", ((ChatDescription) nearby.getListAdapter().getItem(4)).Name);
    }

    /** Pulls the list down as a finger would; Robolectric draws no frames, so the end of the spinner's animation
     *  (which calls the layout's OnRefreshListener) is played by calling that listener. */
    static void pullToRefresh(View swipe) throws Exception {
        // Every event shares the down time t; moves run from y=20 to y=780 in steps of 40, which
        // is 20 events, then the finger lifts at 800.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y < 800; y += 40) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 100, 800, 0));
        // If the layout did not take the gesture, the test fails here instead of calling the
        // listener anyway.
        assertTrue("the layout took the pull", ((SwipeRefreshLayout) swipe).isRefreshing());
        // mListener is a private field of SwipeRefreshLayout, so it is read by reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void feedbackSendsTheTextByMailAndAboutShowsTheVersion() {
        startMain();
        chooseDrawerEntry(2);
        ((EditText) activity.findViewById(R.id.feedback_text)).setText("Love the map");
        activity.findViewById(R.id.feedback_send_button).performClick();
        // The send click must start a chooser wrapping an ACTION_SENDTO intent with a mailto
        // address that carries the typed text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Love the map", mail.getStringExtra(Intent.EXTRA_TEXT));

        chooseDrawerEntry(3);
        // Drawer entry 3 is About; its text must be exactly the app name and version.
        assertEquals("Toki 1.0", ((TextView) activity.findViewById(R.id.about_text)).getText().toString());
    }

    @Test
    public void resumeRegistersForPushAndTellsPresence() throws Exception {
        startMain();
        signInWithGoogle();
        String me = SessionManager.getInstance().userSession.getActiveUserId();
        // Presence must turn true after sign-in, false on pause and true again on resume.
        waitFor("presence", () -> Boolean.TRUE.equals(StubService.presence(me)));
        controller.pause();
        waitFor("user left", () -> Boolean.FALSE.equals(StubService.presence(me)));
        controller.resume();
        waitFor("user in again", () -> Boolean.TRUE.equals(StubService.presence(me)));
        waitFor("registration", () -> StubService.registration(me) != null);
        // The registration id must equal what GoogleCloudMessaging returns for that sender id
        // here; the test calls register itself to get the expected value.
        assertEquals(GoogleCloudMessaging.getInstance(activity).register("YOUR_GCM_SENDER_ID"), StubService.registration(me));
    }
}
