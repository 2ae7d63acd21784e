package com.renlerex.toki;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.google.android.gms.common.AccountPickerActivity;
import com.renlerex.toki.activities.MainActivity;
import com.renlerex.toki.communication.TokiNotificationManager;
import com.renlerex.toki.datamodel.TokiUserSession;
import com.renlerex.toki.stubservice.StubService;
import com.renlerex.toki.utils.MetricsUtil;
import com.renlerex.toki.utils.SessionManager;
import com.renlerex.toki.utils.TokiPreferences;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Shared set-up of the job tests: the stand-in service in this JVM with its seed state, the device at the seed's
 * place, fresh app state, and the host's part of starting MainActivity and waiting for the service's answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TokiTestCase {

    protected static final double LAT = 52.3702, LON = 4.8952;

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpToki() throws Exception {
        StubService.start();
        StubService.reset();
        // The app keeps these for its process' lifetime; each test is a fresh start.
        Field startTimes = MetricsUtil.class.getDeclaredField("_startTimes");
        startTimes.setAccessible(true);
        ((Map<?, ?>) startTimes.get(null)).clear();
        // Fragments of earlier tests' activities would still take pushed messages.
        Field observers = TokiNotificationManager.class.getDeclaredField("_messageObservers");
        observers.setAccessible(true);
        observers.set(null, null);
        TokiPreferences.init(RuntimeEnvironment.getApplication());
        SessionManager.getInstance().userSession = new TokiUserSession();
        Field personalChats = SessionManager.class.getDeclaredField("_privateChats");
        personalChats.setAccessible(true);
        ((Map<?, ?>) personalChats.get(SessionManager.getInstance())).clear();
        setDeviceLocation(LAT, LON);
    }

    protected void setDeviceLocation(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setTime(System.currentTimeMillis());
            shadowOf(lm).setLastKnownLocation(provider, location);
        }
    }

    /** The device with no last known location, as with location services off; its LocationManager. */
    protected LocationManager forgetDeviceLocation() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        return lm;
    }

    protected MainActivity startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Runs the main looper (Volley delivers there, images 100 ms late) for a moment. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    /** Runs the main looper until the condition holds, as the service answers arrive; fails after 15 s. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets requests that have no visible answer reach the service. */
    protected void settle() {
        for (int i = 0; i < 10; i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected Fragment shownFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** A tab's fragment (Nearby, My Chats, People) inside the section 1 pager. */
    protected <T extends Fragment> T tab(Class<T> type) {
        for (Fragment f : shownFragment().getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** Picks a drawer entry as the user would. */
    protected void chooseDrawerEntry(int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        idle();
    }

    /**
     * Signs in through the app's own sign-in screen (drawer section 2) with the stand-in Google account: the host
     * plays the account picker the app starts, then brings the app back to the front.
     */
    protected void signInWithGoogle() {
        chooseDrawerEntry(1);
        activity.findViewById(R.id.sign_in_button).performClick();
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Robolectric.buildActivity(AccountPickerActivity.class, picker.intent).setup();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, null);
        controller.pause().resume();
        waitFor("the signed-in user", () -> SessionManager.getInstance().userSession.hasUser());
    }

    /** A Service.svc call as another device would make it, e.g. "CreateNewMessage?ChatID=1&UserID=2&ChatMessage=hi". */
    protected static String callService(String methodAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://chat-service.example/Service.svc/" + methodAndQuery).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
