/*
 * Keeps one app-wide SharedPreferences handle in a static field that init sets and every accessor
 * checks. A missing key reads as null for strings and 0 for numbers, which is the same answer
 * given before init, so callers cannot tell an unset key from an unready store.
 */
package com.zaltavik.analysis.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences. Reads before init answer the defaults and writes are dropped.
 */
public class PreferenceUtils {

    private static final String PREFS_NAME = "analysis_sdk_prefs";

    /**
     * SdkTestBase resets this to null before each test, which puts the class back into its
     * pre-init state.
     */
    private static SharedPreferences sPrefs;

    public static synchronized void init(Context context) {
        // Using the application context keeps the handle from holding onto an activity. Calling
        // init again replaces the handle with one for the same file.
        sPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isInitialized() {
        return sPrefs != null;
    }

    public static String getString(String key) {
        return sPrefs == null ? null : sPrefs.getString(key, null);
    }

    public static void putString(String key, String value) {
        if (sPrefs != null) {
            // apply writes to disk in the background, so a read right after it sees the new value
            // from memory even while the file lags behind.
            sPrefs.edit().putString(key, value).apply();
        }
    }

    public static int getInt(String key) {
        return sPrefs == null ? 0 : sPrefs.getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        if (sPrefs != null) {
            sPrefs.edit().putInt(key, value).apply();
        }
    }

    public static long getLong(String key) {
        return sPrefs == null ? 0L : sPrefs.getLong(key, 0L);
    }

    public static void putLong(String key, long value) {
        if (sPrefs != null) {
            sPrefs.edit().putLong(key, value).apply();
        }
    }
}
