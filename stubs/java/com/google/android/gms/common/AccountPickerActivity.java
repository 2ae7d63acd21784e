// Stand-in for the Google account picker that Play services opens to resolve a sign-in. The device has one
// Google account (stub-accounts.properties); opening this screen signs it in, as choosing it in the real picker
// would, and returns RESULT_OK. The signed-in state lives in the app's SharedPreferences, so it outlasts a restart.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class AccountPickerActivity extends Activity {

    private static final String PREFS = "stub_google_account";
    private static final String SIGNED_IN = "signed_in";

    public static boolean isSignedIn(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(SIGNED_IN, false);
    }

    public static void setSignedIn(Context context, boolean signedIn) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(SIGNED_IN, signedIn).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSignedIn(this, true);
        setResult(RESULT_OK);
        finish();
    }
}
