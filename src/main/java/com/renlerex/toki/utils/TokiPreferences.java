package com.renlerex.toki.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and signed-in user, kept in one SharedPreferences file so they survive a
 * restart. init must run before any other call.
 */
public class TokiPreferences {

    private static final String PREFERENCES_NAME = "toki_prefs";
    private static SharedPreferences _preferences;

    public static void init(Context context) {
        _preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null when the key was never saved.
     */
    public static String get(String key) {
        return _preferences.getString(key, null);
    }

    public static void save(String key, String value) {
        _preferences.edit().putString(key, value).apply();
    }

    public static void save(String key, int value) {
        _preferences.edit().putInt(key, value).apply();
    }

    /**
     * 0 when the key was never saved.
     */
    public static int getInt(String key) {
        return _preferences.getInt(key, 0);
    }
}
