// Stand-in for the Facebook SDK 3 AppEventsLogger: only logs.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    /**
     * Sends no activation event to Facebook; it only logs the package name.
     */
    public static void activateApp(Context context) {
        Log.i("AppEventsLogger", "activateApp " + context.getPackageName());
    }

    public static void deactivateApp(Context context) {
        Log.i("AppEventsLogger", "deactivateApp " + context.getPackageName());
    }
}
