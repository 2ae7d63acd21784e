/*
 * Drives MainActivity's profile screen under Robolectric against StubService, whose stored users
 * and pictures the tests read back. Small helpers read the active user id from the SessionManager
 * singleton, open the options menu through a RoboMenu, press the action_edit item, and answer the
 * change-photo chooser with a PNG written to the cache directory. Each test starts MainActivity
 * and signs in, then edits, restarts, signs out or leaves the screen. Several tests stop the
 * Volley RequestQueue from RequestManager so that answers arrive only after the screen is gone,
 * then start it again. The Facebook tests clear Session's static fields before and after, because
 * that state outlives a single test.
 */
package com.renlerex.toki.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.facebook.Session;
import com.renlerex.toki.R;
import com.renlerex.toki.TokiTestCase;
import com.renlerex.toki.datamodel.TokiUserSession;
import com.renlerex.toki.stubservice.StubService;
import com.renlerex.toki.utils.RequestManager;
import com.renlerex.toki.utils.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Sign-in (Google+, Facebook), profile, Edit Profile, restart, sign-out and revoke; and their branches. */
public class ProfileJobsTest extends TokiTestCase {

    /**
     * Reads the id from the shared session on every call rather than caching it, so after the
     * restart replaces userSession the value comes from the new session.
     */
    private String me() {
        return SessionManager.getInstance().userSession.getActiveUserId();
    }

    private TextView text(int id) {
        return (TextView) activity.findViewById(id);
    }

    private Bitmap photo() {
        ImageView photo = (ImageView) activity.findViewById(R.id.userProfileImage);
        // Until the picture loads, the drawable may be null or not a BitmapDrawable; the cast on
        // the next line relies on this condition having held.
        waitFor("the photo shown", () -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null);
        return ((BitmapDrawable) photo.getDrawable()).getBitmap();
    }

    private Menu menu() {
        // A fresh RoboMenu on each call, filled and then prepared as the framework does before
        // showing the options panel, so item visibility and titles reflect the activity's current
        // state.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Edit Profile / Done, as the action bar hands it to the fragments. */
    private void pressEdit() {
        // The same item serves as Edit Profile and Done, so two calls enter edit mode and then
        // save; idle() runs before returning so callers see the result.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(R.id.action_edit));
        idle();
    }

    /** Change photo; the host answers the chooser with a PNG file from the device. Returns the file's bytes. */
    private byte[] pickPhoto() throws Exception {
        activity.findViewById(R.id.changePhotoButton).performClick();
        // The click must have started a chooser for result; its intent is reused below so
        // receiveResult can match the answer to that request.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        File png = new File(activity.getCacheDir(), "picked.png");
        // A 64x64 solid red ARGB_8888 bitmap; the file's bytes, not the bitmap, are what the
        // upload is later compared with.
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
        // Read after the result has been handled; the test later expects the service to hold
        // exactly these bytes, so the app must upload the file unchanged.
        return Files.readAllBytes(png.toPath());
    }

    @Test
    public void googleSignInShowsTheUserWhoEditsTheProfileAndSurvivesARestart() throws Exception {
        startMain();
        List<String> urls = new ArrayList<>();
        // Registered before sign-in, so every URL the queue finishes during registration is
        // recorded.
        RequestManager.getInstance(activity).getRequestQueue().addRequestFinishedListener(r -> urls.add(r.getUrl()));
        signInWithGoogle();
        String me = me();
        // get() throws if no CreateNewUser URL was recorded, which fails the test when
        // registration did not go through this queue.
        String registration = urls.stream().filter(u -> u.contains("CreateNewUser")).findFirst().get();
        // The URL itself is the assertion message; it must use HTTPS and must not carry that fixed
        // password parameter.
        assertTrue(registration, registration.startsWith("https://") && !registration.contains("Password=123456"));
        assertEquals(me, StubService.userId("Sanne de Vries"));
        assertEquals("sanne.devries@gmail.com", SessionManager.getInstance().userSession.getActiveUserEmail());
        assertEquals("Sanne de Vries", text(R.id.nameText).getText().toString());
        // No picture on the service yet: the account's picture is shown and uploaded.
        waitFor("the account picture uploaded", () -> StubService.profilePicture(me) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.userProfileImage).getVisibility());
        photo();
        assertTrue(menu().findItem(R.id.action_edit).isVisible());
        assertEquals("Edit Profile", menu().findItem(R.id.action_edit).getTitle());

        // The first press shows the name field; the second, after the new photo and name, saves
        // both.
        pressEdit();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nameEditText).getVisibility());
        byte[] picked = pickPhoto();
        ((EditText) activity.findViewById(R.id.nameEditText)).setText("Sanne V");
        pressEdit();
        waitFor("the new name on the service", () -> "Sanne V".equals(StubService.userName(me)));
        waitFor("the new photo uploaded", () -> java.util.Arrays.equals(picked, StubService.profilePicture(me)));
        // the app's toast follows once the service's answer reaches it
        waitFor("the upload's toast", () -> "Your new profile picture was uploaded successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Sanne V", text(R.id.nameText).getText().toString());
        // Edit again uploads nothing, and Cancel keeps the photo
        Bitmap uploaded = photo();
        pressEdit();
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(R.id.action_cancel));
        idle();
        assertSame(uploaded, photo());

        // A restart: a new MainActivity and a session read back from the preferences.
        controller.pause().stop().destroy();
        SessionManager.getInstance().userSession = new TokiUserSession();
        startMain();
        assertEquals(me, me());
        // Drawer entry 1 is the NewUserFragment section, as StartJobsTest checks.
        chooseDrawerEntry(1);
        waitFor("the profile", () -> text(R.id.nameText).getVisibility() == View.VISIBLE);
        assertEquals("Sanne V", text(R.id.nameText).getText().toString());
    }

    /**
     * Stops the queue, leaves with Back and restarts the queue three times, so late answers reach
     * a fragment that is no longer shown; beyond no exception, only the final upload toast is
     * asserted.
     */
    @Test
    public void answersThatComeAfterTheUserLeftTheProfile() throws Exception {
        startMain();
        RequestQueue queue = RequestManager.getInstance(activity).getRequestQueue();
        signInWithGoogle();
        // the account's picture asked for, and away before it comes
        queue.stop();
        settle();
        activity.onBackPressed();
        idle();
        queue.start();
        waitFor("the account picture uploaded", () -> StubService.profilePicture(me()) != null);
        // back to the profile, which finds the user on the service again, and away before it answers
        queue.stop();
        chooseDrawerEntry(1);
        activity.onBackPressed();
        idle();
        queue.start();
        settle();
        // a new photo saved, and away before the service answers
        chooseDrawerEntry(1);
        pressEdit();
        pickPhoto();
        // Stopped after picking but before Done, so the save that Done sends waits until the
        // screen has been left.
        queue.stop();
        pressEdit();
        activity.onBackPressed();
        idle();
        queue.start();
        waitFor("the upload's toast", () -> "Your new profile picture was uploaded successfully.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The stand-in's login and the screens it tells live in static memory: none from other tests. */
    private static void forgetFacebook() throws Exception {
        // _activeSession and _callbacks are private statics of Session, so they are reached by
        // reflection; nulling one and emptying the other starts with no open session and no
        // listeners from an earlier activity.
        Field active = Session.class.getDeclaredField("_activeSession");
        active.setAccessible(true);
        active.set(null, null);
        Field callbacks = Session.class.getDeclaredField("_callbacks");
        callbacks.setAccessible(true);
        ((java.util.List<?>) callbacks.get(null)).clear();
    }

    @Test
    public void facebookLoginRegistersAndShowsTheUser() throws Exception {
        forgetFacebook();
        startMain();
        chooseDrawerEntry(1);
        // Clearing again in finally keeps a failed run from leaving Session state for the next
        // test.
        try {
            activity.findViewById(R.id.authButton).performClick();
            // hasUser() turning true means the app has registered the user from the session's
            // answer.
            waitFor("the Facebook user", () -> SessionManager.getInstance().userSession.hasUser());
            String me = me();
            assertEquals(me, StubService.userId("Daan Visser"));
            assertEquals("daan.visser@example.com", SessionManager.getInstance().userSession.getActiveUserEmail());
            assertEquals("Daan Visser", text(R.id.nameText).getText().toString());
            waitFor("the Facebook picture uploaded", () -> StubService.profilePicture(me) != null);
            photo();
            assertTrue(menu().findItem(R.id.action_edit).isVisible());
        } finally {
            forgetFacebook();
        }
    }

    @Test
    public void facebookAnswerAfterTheUserLeftTheProfile() throws Exception {
        forgetFacebook();
        startMain();
        chooseDrawerEntry(1);
        RequestQueue queue = RequestManager.getInstance(activity).getRequestQueue();
        queue.stop(); // Facebook's answer about the user comes after the user has left
        try {
            activity.findViewById(R.id.authButton).performClick();
            // Passing here only requires that the late answer, delivered after Back, throws
            // nothing.
            idle();
            activity.onBackPressed();
            idle();
            queue.start();
            settle();
        } finally {
            forgetFacebook();
        }
    }

    @Test
    public void signingInAgainFindsTheSameUserAndSignOutAndRevokeEndTheSession() {
        startMain();
        signInWithGoogle();
        String me = me();
        waitFor("the account picture uploaded", () -> StubService.profilePicture(me) != null);
        byte[] picture = StubService.profilePicture(me);

        // Sign-out must clear the session and show the sign-in button again.
        activity.findViewById(R.id.sign_out_button).performClick();
        idle();
        assertFalse(SessionManager.getInstance().userSession.hasUser());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());

        // Signing in again must resolve to the same id rather than register a new user.
        signInWithGoogle();
        assertEquals(me, me());
        waitFor("the service's picture", () -> activity.findViewById(R.id.userProfileImage).getVisibility() == View.VISIBLE);
        settle();
        // assertSame on the byte array: the service must still hold the very array from before, so
        // no second upload replaced it.
        assertSame("the service's picture is not uploaded again", picture, StubService.profilePicture(me));

        // Revoke clears the user like sign-out and also hides its own button.
        activity.findViewById(R.id.revoke_button).performClick();
        idle();
        assertFalse(SessionManager.getInstance().userSession.hasUser());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.revoke_button).getVisibility());
    }

    @Test
    public void failedPhotoUploadRestoresTheOldPhoto() throws Exception {
        startMain();
        signInWithGoogle();
        String me = me();
        waitFor("the account picture uploaded", () -> StubService.profilePicture(me) != null);
        Bitmap before = photo();
        pressEdit();
        pickPhoto();
        // Picking replaces the shown Bitmap before anything is saved.
        assertNotSame(before, photo());
        // With the service stopped the save fails, and the failure toast and the original Bitmap
        // object must both come back; start() in finally keeps the service running for later
        // tests.
        StubService.stop();
        try {
            pressEdit();
            waitFor("the upload failed", () -> "Could not complete upload, please try again.".equals(ShadowToast.getTextOfLatestToast()));
            assertSame(before, photo());
        } finally {
            StubService.start();
        }
    }
}
