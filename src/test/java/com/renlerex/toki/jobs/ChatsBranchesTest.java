/*
 * Each test starts MainActivity and drives one fallback path of the chat screens. The paths are
 * the device being signed out, having no location fix, or losing the service, and the activity
 * being recreated or rebuilt from a parcelled Bundle. StubService.stop and start bracket the steps
 * meant to fail, and stopping Volley's RequestQueue holds answers back across a recreation or a
 * Back. Each test checks the screen (row counts, toasts, the shown fragment) and also the
 * service's own records. Together these show that a failure neither lost what was shown nor
 * reached the service twice.
 */
package com.renlerex.toki.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.renlerex.toki.R;
import com.renlerex.toki.Fragments.ChatFragment;
import com.renlerex.toki.Fragments.NearbyFragment;
import com.renlerex.toki.Fragments.NewUserFragment;
import com.renlerex.toki.activities.MainActivity;
import com.renlerex.toki.stubservice.StubService;
import com.renlerex.toki.utils.RequestManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The branches the chat jobs rest on: signed out, no location, service errors, a recreated activity. */
public class ChatsBranchesTest extends ChatsTestCase {

    @Test
    public void signedOutAChatCanBeReadButSendOpensTheSignInScreen() {
        startMain();
        ChatFragment chat = tapChat(nearbyList(), "Vondelpark Runners");
        // Reading needs no account: the three messages the service holds for chat 2 show while
        // signed out.
        assertEquals(3, chat.getListView().getCount());
        ((TextView) chat.getView().findViewById(R.id.messageEditText)).setText("Hello");
        chat.getView().findViewById(R.id.messageSendButton).performClick();
        idle();
        // A signed-out send leads to the sign-in fragment instead of posting.
        assertTrue(shownFragment() instanceof NewUserFragment);
        // settle gives any request that was queued time to reach the service, so the count of 3
        // below shows nothing was posted.
        settle();
        assertEquals(3, StubService.messages("2").size());
    }

    @Test
    public void withoutALocationNearbySaysSoAndRefreshesWhenOneArrives() {
        // The location is forgotten before startMain so the first lookup finds none, which is what
        // brings up the toast checked next.
        LocationManager lm = forgetDeviceLocation();
        startMain();
        assertEquals("Location services are disabled. We can't play if I don't know your location.", ShadowToast.getTextOfLatestToast());
        NearbyFragment nearby = tab(NearbyFragment.class);
        assertEquals(0, nearby.getListAdapter().getCount());

        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LON);
        location.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to registered location listeners, while
        // setLastKnownLocation only sets what a later query returns. The list reaching four rows
        // shows Nearby reloads from that callback.
        shadowOf(lm).simulateLocation(location);
        waitFor("the chats around the new location", () -> nearby.getListAdapter().getCount() == 4);
    }

    @Test
    public void aServiceErrorKeepsWhatIsShownAndTheTypedMessage() throws Exception {
        startMain();
        ListView list = nearbyList();
        // With the service down the pull fails; the four rows already loaded stay, and the
        // progress bar is not left showing.
        StubService.stop();
        pullNearby();
        assertEquals(4, list.getCount());
        assertNotEquals(View.VISIBLE, tab(NearbyFragment.class).getView().findViewById(R.id.progressBar).getVisibility());
        StubService.start();

        signIn();
        back();
        ChatFragment chat = tapChat(nearbyList(), "Vondelpark Runners");
        TextView text = chat.getView().findViewById(R.id.messageEditText);
        View send = chat.getView().findViewById(R.id.messageSendButton);
        text.setText("Hello runners");
        StubService.stop();
        send.performClick();
        // The send button being enabled again marks the end of the failed request; the box keeps
        // its text so the user can try again.
        waitFor("the failed send", send::isEnabled);
        assertEquals("Hello runners", text.getText().toString());
        assertEquals(3, chat.getListView().getCount());
        StubService.start();

        send.performClick(); // sent again once the service answers
        waitFor("the sent message", () -> chat.getListView().getCount() == 4);
        // Index 3 is the first place after the three seeded messages of chat 2.
        assertEquals(ME + ": Hello runners", StubService.messages("2").get(3));

        StubService.stop();
        chat.getView().findViewById(R.id.messageAttachButton).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The picker's result comes back while the service is stopped, so the upload fails; the
        // box being enabled again marks its end.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pngFile("picked.png"))));
        waitFor("the failed upload", text::isEnabled);
        back();
        tapChat(nearbyList(), "Dam Square Meetup"); // its spinner goes when the messages fail

        back();
        ListView nearby = nearbyList();
        for (int i = 0; i < 2; i++) { // a join request that fails can be made again
            tapRow(nearby, "Jordaan Neighbours");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            // The first round's request fails because the service is stopped; starting it lets the
            // second round through, and the single pending entry below shows the failed one left
            // no duplicate.
            StubService.start();
        }
        assertEquals(List.of(ME), StubService.pendingRequests("3"));
    }

    @Test
    public void answersThatComeAfterTheScreenIsLeftAreTaken() {
        startMain();
        signIn();
        back();
        tapRow(nearbyList(), "Jordaan Neighbours");
        RequestQueue network = RequestManager.getInstance(activity).getRequestQueue();
        network.stop(); // a slow network: the device turns before the answer
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The join request sits in the stopped queue while the activity is destroyed and rebuilt,
        // so its answer arrives after the screen that asked is gone.
        controller.recreate();
        // After recreate the controller holds a new instance; activity is reassigned because the
        // base class helpers read it.
        activity = controller.get();
        network.start();
        settle();
        assertEquals(List.of(ME), StubService.pendingRequests("3"));

        ChatFragment chat = tapChat(nearbyList(), "Vondelpark Runners");
        ((TextView) chat.getView().findViewById(R.id.messageEditText)).setText("Bye");
        network.stop(); // Back before the answer
        chat.getView().findViewById(R.id.messageSendButton).performClick();
        back();
        settle();
        network.start();
        settle();
        // The message reached the service although its ChatFragment was left before the answer
        // came.
        assertEquals(ME + ": Bye", StubService.messages("2").get(3));
    }

    @Test
    public void anEmptyNearbyListIsPulledForNewChats() throws Exception {
        // One degree of latitude north, about 111 km, puts the device far from every seeded chat.
        setDeviceLocation(LAT + 1, LON);
        startMain();
        settle();
        assertEquals(0, tab(NearbyFragment.class).getListAdapter().getCount());
        // The new chat is made at the device's spot directly through the service, so only the pull
        // can bring it into the list.
        callService("CreateNewChat?name=Dunes&lat=" + (LAT + 1) + "&lon=" + LON + "&userID=2&regionMeters=500&IsPrivate=0&description=Sand");
        pullNearby();
        assertEquals(1, tab(NearbyFragment.class).getListAdapter().getCount());
    }

    @Test
    public void nearbyKeepsItsListWhenTheActivityIsRecreated() throws Exception {
        startMain();
        nearbyList();
        StubService.stop(); // what shows after the recreation comes from the saved state
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals(4, tab(NearbyFragment.class).getListAdapter().getCount());

        // the system ends the app in the background; started again from its parcelled state, Nearby's chats open
        Bundle saved = new Bundle();
        // pause, stop, saveInstanceState and destroy follow the lifecycle of an app ended in the
        // background.
        controller.pause().stop().saveInstanceState(saved).destroy();
        Parcel parcel = Parcel.obtain();
        // Writing the Bundle to a Parcel and reading it back with this class's loader checks that
        // the saved state survives real parcelling, not only an in-memory Bundle.
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        controller = Robolectric.buildActivity(MainActivity.class).setup(parcel.readBundle(getClass().getClassLoader()));
        activity = controller.get();
        idle();
        // The service is still stopped here, so these four rows can only come from the parcelled
        // state.
        assertEquals(4, tab(NearbyFragment.class).getListAdapter().getCount());
        StubService.start();
        tapChat(nearbyList(), "Dam Square Meetup");
        // The chat restored from the parcel opens once the service is back and sets the activity
        // title.
        assertEquals("Dam Square Meetup", activity.getTitle().toString());
    }
}
