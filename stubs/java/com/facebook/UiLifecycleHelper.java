// Stand-in for the Facebook SDK 3 UiLifecycleHelper: registers the screen's Session.StatusCallback while the
// screen lives (onCreate/onResume until onDestroy), so the stand-in LoginButton's login reaches it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Session.StatusCallback _callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        _callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session.addCallback(_callback);
    }

    public void onResume() {
        Session.addCallback(_callback);
    }

    public void onPause() {
    }

    public void onDestroy() {
        Session.removeCallback(_callback);
    }

    // The stand-in session lives in memory only, so there is nothing to save
    public void onSaveInstanceState(Bundle outState) {
    }

    // The stand-in login happens in place, with no login screen to return from
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
