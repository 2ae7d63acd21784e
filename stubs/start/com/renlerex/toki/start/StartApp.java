/*
 * The start example: runs the app in its host, Robolectric, against the stand-in service (stubs/service). It does the
 * host's part and no more: starts StubService, gives the device a location (GPS and network providers; system
 * properties toki.lat / toki.lon, default 52.3702, 4.8952), starts MainActivity - or, with toki.invite=<invite link>,
 * InvitedToChatActivity with ACTION_VIEW and that link - runs the main looper until the service's answers have arrived
 * (at most ~10 s), with toki.chat=<chat name> taps that chat in Nearby and lets it open, prints the texts on screen and
 * writes a screenshot PNG to toki.screenshot (default target/screenshot.png). Compiled and run only by the Maven profile
 * "start":
 *   mvn -Pstart test [-Dtoki.lat=.. -Dtoki.lon=..] [-Dtoki.invite=http://toki.example/invite?i=B] [-Dtoki.chat=..]
 *                    [-Dtoki.screenshot=..]
 */
package com.renlerex.toki.start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.renlerex.toki.R;
import com.renlerex.toki.activities.InvitedToChatActivity;
import com.renlerex.toki.activities.MainActivity;
import com.renlerex.toki.stubservice.StubService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubService.start();

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            Location location = new Location(provider);
            location.setLatitude(Double.parseDouble(property("toki.lat", "52.3702")));
            location.setLongitude(Double.parseDouble(property("toki.lon", "4.8952")));
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            shadowOf(locationManager).setProviderEnabled(provider, true);
            shadowOf(locationManager).simulateLocation(location);
        }

        String invite = property("toki.invite", "");
        Activity activity;
        if (invite.isEmpty()) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(invite)).setClass(app, InvitedToChatActivity.class);
            activity = Robolectric.buildActivity(InvitedToChatActivity.class, intent).setup().get();
        }
        View decor = activity.getWindow().getDecorView();

        // Run the main looper until the answers are on screen (chats listed, or the invitation's title), then a
        // little longer for pictures and members.
        boolean arrived = false;
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            if (!arrived && (invite.isEmpty() ? hasListItems(decor) : hasText(decor.findViewById(R.id.invitation_title)))) {
                arrived = true;
                end = Math.min(end, System.nanoTime() + Duration.ofSeconds(2).toNanos());
            }
        }

        String chat = property("toki.chat", "");
        if (!chat.isEmpty()) {
            assertTrue("no chat \"" + chat + "\" in Nearby", tapRow(decor, chat));
            for (int i = 0; i < 60; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
        }

        System.out.println("---- " + activity.getClass().getSimpleName() + ": texts on screen ----");
        printTexts(decor);

        File png = new File(property("toki.screenshot", "target/screenshot.png"));
        clearDisappearingChildren(decor); // the host keeps drawing a fragment that left with an animation
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screenshot: " + png.getAbsolutePath() + " ----");
        StubService.stop();
        assertTrue("no answer from the service was shown", arrived);
    }

    private static String property(String name, String otherwise) {
        String value = System.getProperty(name);
        return value == null || value.trim().isEmpty() ? otherwise : value.trim();
    }

    private static boolean hasText(View view) {
        return view instanceof TextView && ((TextView) view).getText().length() > 0;
    }

    private static boolean hasListItems(View view) {
        return find(view, v -> v instanceof AbsListView && v.isShown() && ((AbsListView) v).getCount() > 0) != null;
    }

    /** The first view of the tree, depth first, that matches; or null. */
    private static View find(View view, Predicate<View> matches) {
        if (matches.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), matches);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the row of the shown list that has the text, as a finger does. */
    private static boolean tapRow(View view, String text) {
        View row = find(view, v -> v.getParent() instanceof AbsListView && ((View) v.getParent()).isShown()
                && find(v, t -> t instanceof TextView && text.contentEquals(((TextView) t).getText())) != null);
        if (row == null) return false;
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        return list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static void clearDisappearingChildren(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            group.clearDisappearingChildren();
            for (int i = 0; i < group.getChildCount(); i++) clearDisappearingChildren(group.getChildAt(i));
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (hasText(view)) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
