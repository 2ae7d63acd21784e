/*
 * Robolectric tests for the People tab and a person's screen: the grid of nearby people, pull to
 * refresh, the nearby-visibility setting, reporting, and messaging a person through a new or an
 * existing personal chat. Most tests begin with signInAndOpenPeople, which signs in with Google,
 * waits for the profile photo upload, goes back to the tabs, taps the third tab, and keeps the new
 * user's ID in me for checks against StubService. Other users' visibility is changed directly with
 * callService before a pull to refresh, and the Volley queue or the stub service is stopped to
 * test answers that come late or never.
 */
package com.renlerex.toki.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.renlerex.toki.R;
import com.renlerex.toki.TokiTestCase;
import com.renlerex.toki.Fragments.ChatFragment;
import com.renlerex.toki.Fragments.NewUserFragment;
import com.renlerex.toki.Fragments.PeopleFragment;
import com.renlerex.toki.Fragments.PersonFragment;
import com.renlerex.toki.datamodel.Person;
import com.renlerex.toki.stubservice.StubService;
import com.renlerex.toki.utils.RequestManager;
import com.renlerex.toki.utils.SessionManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** People nearby and a person, and their branches. */
public class PeopleJobsTest extends TokiTestCase {

    /**
     * Set by signInAndOpenPeople and by the existing-chat test; the other tests leave it null.
     */
    private String me;

    private void openPeopleTab() {
        // The tab strip's first child holds the tab views, and index 2 is the People tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.titles)).getChildAt(0);
        tabs.getChildAt(2).performClick();
        idle();
    }

    /** Signs in, goes back to the tabs and opens People. */
    private PeopleFragment signInAndOpenPeople() {
        startMain();
        signInWithGoogle();
        me = SessionManager.getInstance().userSession.getActiveUserId();
        waitFor("the profile photo", () -> StubService.profilePicture(me) != null);
        // Back leaves the screen shown after sign-in and returns to the tabs.
        activity.onBackPressed();
        idle();
        openPeopleTab();
        return tab(PeopleFragment.class);
    }

    private void waitForPeople(PeopleFragment people, int count) {
        // Counts adapter items, not laid-out cells.
        waitFor(count + " people", () -> people.getGridAdapter().getCount() == count);
    }

    /**
     * Returns the view itself rather than its text, so callers read the text or other properties.
     */
    private TextView text(View parent, int id) {
        return (TextView) parent.findViewById(id);
    }

    private void tapPerson(PeopleFragment people, int position) {
        GridView grid = people.getGridView();
        // The child index matches the adapter position only while the grid is not scrolled.
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
    }

    @Test
    public void peopleGridShowsThePeopleNearAndItsSettingsSendTheNearbySwitch() throws Exception {
        PeopleFragment people = signInAndOpenPeople();
        // Users 1-3 allow being seen; Noah (4) does not, and the user is not listed.
        waitForPeople(people, 3);
        GridView grid = people.getGridView();
        waitFor("the grid laid out", () -> grid.getChildCount() == 3);
        View first = grid.getChildAt(0);
        assertEquals("Emma de Boer", text(first, R.id.nameText).getText().toString());
        // Distances under a kilometre show in whole metres, longer ones in kilometres with one
        // decimal.
        assertEquals("381m", text(first, R.id.distanceText).getText().toString());
        assertEquals("1.3km", text(grid.getChildAt(2), R.id.distanceText).getText().toString());
        // Cells are square, as wide as a grid column.
        assertEquals(grid.getColumnWidth(), first.getWidth());
        assertEquals(first.getWidth(), first.getHeight());
        waitFor("the pictures", () -> ((ImageView) first.findViewById(R.id.personImage)).getDrawable() != null);

        // User 4 becomes visible on the service; only a refresh brings that user into the grid, as
        // the fourth item.
        callService("SetNearbyAllow?UserID=4&NearbyAllow=true");
        StartJobsTest.pullToRefresh(people.getView().findViewById(R.id.swipe_container));
        waitForPeople(people, 4);
        assertEquals("Noah Mulder", ((Person) people.getGridAdapter().getItem(3)).Name);

        // The people settings are opened through the options-panel menu path.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.action_people_settings));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SwitchCompat nearby = (SwitchCompat) dialog.findViewById(R.id.people_settings_nearby_switch);
        // The new user starts out visible, so the switch is checked; one click turns it off.
        assertTrue(nearby.isChecked());
        nearby.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the service records false, reopening the dialog must show the switch unchecked.
        waitFor("the switch on the service", () -> Boolean.FALSE.equals(StubService.nearbyAllow(me)));
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.action_people_settings));
        idle();
        assertFalse(((SwitchCompat) ShadowDialog.getLatestDialog().findViewById(R.id.people_settings_nearby_switch)).isChecked());
    }

    @Test
    public void anEmptyGridIsPulledToRefresh() throws Exception {
        // All three visible users are hidden before sign-in, so the grid loads empty.
        for (String id : new String[] { "1", "2", "3" }) callService("SetNearbyAllow?UserID=" + id + "&NearbyAllow=false");
        PeopleFragment people = signInAndOpenPeople();
        // Settling lets the load finish, so a count of zero is final and not just early.
        settle();
        assertEquals(0, people.getGridAdapter().getCount());
        callService("SetNearbyAllow?UserID=1&NearbyAllow=true");
        StartJobsTest.pullToRefresh(people.getView().findViewById(R.id.swipe_container));
        waitForPeople(people, 1);
    }

    @Test
    public void leavingAPersonBeforeTheServiceAnswers() {
        PeopleFragment people = signInAndOpenPeople();
        waitForPeople(people, 3);
        RequestQueue queue = RequestManager.getInstance(activity).getRequestQueue();
        // With the queue stopped, the person's picture and the personal chat only arrive after
        // Back; they must not bring the person screen back.
        queue.stop(); // the picture and the personal chat arrive after the user has left
        tapPerson(people, 1);
        activity.findViewById(R.id.messageUserButton).performClick();
        activity.onBackPressed();
        idle();
        queue.start();
        settle();
        assertFalse(shownFragment() instanceof PersonFragment);
    }

    @Test
    public void aPersonShowsDetailsIsReportedAndMessagedInANewPersonalChat() {
        PeopleFragment people = signInAndOpenPeople();
        waitForPeople(people, 3);
        tapPerson(people, 1);
        assertTrue(shownFragment() instanceof PersonFragment);
        assertEquals("Sophie Bakker", text(activity.getWindow().getDecorView(), R.id.personNameText).getText().toString());
        // Position 1 in the grid is user 3, whose distance shows with "away" appended.
        assertEquals("942m away", text(activity.getWindow().getDecorView(), R.id.personDistanceText).getText().toString());
        ImageView picture = (ImageView) activity.findViewById(R.id.personProfileImage);
        waitFor("the picture", () -> picture.getVisibility() == View.VISIBLE && picture.getDrawable() != null);
        waitFor("the blurred background", () -> ((ImageView) activity.findViewById(R.id.personBlurredBackground)).getDrawable() != null);

        TextView report = (TextView) activity.findViewById(R.id.reportUserButton);
        report.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Report Sophie Bakker for inappropriate behaviour?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The report is recorded as the reporter's ID followed by the reported user's ID.
        waitFor("the report", () -> Arrays.equals(new String[] { me, "3" }, StubService.lastReport()));
        // After reporting, the button shows a thank-you text and is disabled, so the user cannot
        // report twice.
        assertEquals("Thank you. We'll review your report.", report.getText().toString());
        assertFalse(report.isEnabled());

        activity.findViewById(R.id.messageUserButton).performClick();
        waitFor("the personal chat", () -> shownFragment() instanceof ChatFragment);
        // The personal chat's ID is read from the chat fragment's arguments.
        String chatId = shownFragment().getArguments().getString("CHAT_SETTINGS_CHAT_ID");
        assertTrue(StubService.followers(chatId).containsAll(Arrays.asList(me, "3")));
    }

    @Test
    public void messageOpensThePersonalChatTheUserHasAlready() throws Exception {
        startMain();
        signInWithGoogle();
        me = SessionManager.getInstance().userSession.getActiveUserId();
        // Emma (1) started a personal chat with the user on another device.
        String held = new org.json.JSONObject(new org.json.JSONObject(callService("CreateNewPersonalChat?invitedName=Sanne&userID=1&invitedUserID="
                + me + "&isPrivate=1&desctiption=")).getString("d")).getString("ChatID");
        waitFor("the profile photo", () -> StubService.profilePicture(me) != null);
        activity.onBackPressed(); // My Chats lists it
        // Loading My Chats maps user 1 to that chat in the session.
        waitFor("the personal chat known", () -> held.equals(SessionManager.getInstance().getPrivateChatIdForUser("1")));
        openPeopleTab();
        PeopleFragment people = tab(PeopleFragment.class);
        waitForPeople(people, 3);
        tapPerson(people, 0);
        activity.findViewById(R.id.messageUserButton).performClick();
        waitFor("the chat", () -> shownFragment() instanceof ChatFragment);
        // Message must reuse the existing personal chat rather than create another.
        assertEquals(held, shownFragment().getArguments().getString("CHAT_SETTINGS_CHAT_ID"));
    }

    @Test
    public void signedOutTheAddChatActionAndPeoplesLogInButtonOpenSignIn() {
        startMain();
        // Signed out, the add-chat action leads to the new-user screen.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_chat));
        idle();
        assertTrue(shownFragment() instanceof NewUserFragment);
        activity.onBackPressed();
        idle();
        openPeopleTab();
        View empty = tab(PeopleFragment.class).getView().findViewById(R.id.empty_people_layout);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(0, tab(PeopleFragment.class).getGridAdapter().getCount());
        ((ViewGroup) empty).getChildAt(1).performClick();
        idle();
        assertTrue(shownFragment() instanceof NewUserFragment);
    }

    @Test
    public void withoutALocationPeopleSaysSoAndListsOnceOneArrives() {
        // The LocationManager returned here is kept to deliver a location later.
        LocationManager lm = forgetDeviceLocation();
        startMain();
        signInWithGoogle();
        waitFor("the profile photo", () -> StubService.profilePicture(SessionManager.getInstance().userSession.getActiveUserId()) != null);
        activity.onBackPressed();
        idle();
        ShadowToast.reset();
        openPeopleTab();
        PeopleFragment people = tab(PeopleFragment.class);
        // Opening People without a location shows the location toast and lists nobody.
        assertEquals("Location services are disabled. We can't play if I don't know your location.", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(0, people.getGridAdapter().getCount());

        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LON);
        here.setTime(System.currentTimeMillis());
        // A network fix at the base class's LAT/LON is delivered through the shadow
        // LocationManager, after which the three visible users are listed.
        shadowOf(lm).simulateLocation(here);
        waitForPeople(people, 3);
    }

    @Test
    public void messageWhileTheServiceIsDownStaysOnThePerson() throws Exception {
        PeopleFragment people = signInAndOpenPeople();
        waitForPeople(people, 3);
        tapPerson(people, 2);
        Fragment person = shownFragment();
        // With the service stopped, Message shows its progress bar, hides it when the request
        // fails, and stays on the same person fragment; finally starts the service again.
        StubService.stop();
        try {
            activity.findViewById(R.id.messageUserButton).performClick();
            View progress = activity.findViewById(R.id.personMessageProgress);
            assertEquals(View.VISIBLE, progress.getVisibility());
            waitFor("the failure", () -> progress.getVisibility() == View.INVISIBLE);
            assertSame(person, shownFragment());
        } finally {
            StubService.start();
        }
    }
}
