package com.renlerex.toki.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renlerex.toki.R;
import com.renlerex.toki.Fragments.ChatFragment;
import com.renlerex.toki.Fragments.NearbyFragment;
import com.renlerex.toki.Fragments.NewUserFragment;
import com.renlerex.toki.activities.MainActivity;
import com.renlerex.toki.stubservice.StubService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The branches the chat jobs rest on: signed out, no location, service errors, a recreated activity. */
public class ChatsBranchesTest extends ChatsTestCase {

    @Test
    public void signedOutAChatCanBeReadButSendOpensTheSignInScreen() {
        startMain();
        ChatFragment chat = tapChat(nearbyList(), "Vondelpark Runners");
        assertEquals(3, chat.getListView().getCount());
        ((TextView) chat.getView().findViewById(R.id.messageEditText)).setText("Hello");
        chat.getView().findViewById(R.id.messageSendButton).performClick();
        idle();
        assertTrue(shownFragment() instanceof NewUserFragment);
        settle();
        assertEquals(3, StubService.messages("2").size());
    }

    @Test
    public void withoutALocationNearbySaysSoAndRefreshesWhenOneArrives() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        startMain();
        assertEquals("Location services are disabled. We can't play if I don't know your location.", ShadowToast.getTextOfLatestToast());
        NearbyFragment nearby = tab(NearbyFragment.class);
        assertEquals(0, nearby.getListAdapter().getCount());

        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LON);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
        waitFor("the chats around the new location", () -> nearby.getListAdapter().getCount() == 4);
    }

    @Test
    public void aServiceErrorKeepsWhatIsShownAndTheTypedMessage() throws Exception {
        startMain();
        ListView list = nearbyList();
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
        waitFor("the failed send", send::isEnabled);
        assertEquals("Hello runners", text.getText().toString());
        assertEquals(3, chat.getListView().getCount());
        StubService.start();

        send.performClick(); // sent again once the service answers
        waitFor("the sent message", () -> chat.getListView().getCount() == 4);
        assertEquals(ME + ": Hello runners", StubService.messages("2").get(3));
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
        controller.pause().stop().saveInstanceState(saved).destroy();
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        controller = Robolectric.buildActivity(MainActivity.class).setup(parcel.readBundle(getClass().getClassLoader()));
        activity = controller.get();
        idle();
        assertEquals(4, tab(NearbyFragment.class).getListAdapter().getCount());
        StubService.start();
        tapChat(nearbyList(), "Dam Square Meetup");
        assertEquals("Dam Square Meetup", activity.getTitle().toString());
    }
}
