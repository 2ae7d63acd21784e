// Stand-in for Google Play services' GoogleCloudMessaging: hands out a registration id for this device, made of
// the sender ids and a random device id kept in the app's SharedPreferences (the same on every call on this device).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context _context;

    private GoogleCloudMessaging(Context context) {
        _context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        SharedPreferences prefs = _context.getSharedPreferences("stub_gcm", Context.MODE_PRIVATE);
        String device = prefs.getString("device", null);
        if (device == null) {
            device = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device", device).commit();
        }
        return TextUtils.join("_", senderIds) + "." + device;
    }
}
