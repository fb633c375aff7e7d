/*
 * The app's settings file (language index, tokens); init must run first, from App.onCreate.
 */
package com.obbetia.ApartmentLock.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static wrapper over one private "config" preferences file.
 */
public class PreferenceUtils {
    /**
     * Stays null until init runs, so every other method throws NullPointerException if called
     * earlier.
     */
    private static SharedPreferences sPrefs;

    public static void init(Context context) {
        sPrefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static void commitInt(String key, int value) {
        // commit writes to disk synchronously and blocks the caller; its success flag is not
        // returned.
        sPrefs.edit().putInt(key, value).commit();
    }

    public static int getInt(String key, int defValue) {
        return sPrefs.getInt(key, defValue);
    }

    public static void commitString(String key, String value) {
        sPrefs.edit().putString(key, value).commit();
    }

    public static String getString(String key, String defValue) {
        return sPrefs.getString(key, defValue);
    }
}
