/*
 * Static get and set helpers for SharedPreferences, where each call names the preferences file,
 * the key and the value or default.
 */
package com.obronia.gcceo.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * <p>本地存储：文件名、键、值
 */
public class PreferencesUtils {

    private static SharedPreferences get(Context context, String name) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getStringPreference(Context context, String name, String key, String defValue) {
        // The default comes back when the key is missing.
        return get(context, name).getString(key, defValue);
    }

    /**
     * apply updates memory at once and writes to disk in the background, so no write result is
     * returned.
     */
    public static void setStringPreferences(Context context, String name, String key, String value) {
        get(context, name).edit().putString(key, value).apply();
    }

    public static int getIntPreference(Context context, String name, String key, int defValue) {
        // A key stored with a different type makes this throw ClassCastException.
        return get(context, name).getInt(key, defValue);
    }

    public static void setIntPreferences(Context context, String name, String key, int value) {
        get(context, name).edit().putInt(key, value).apply();
    }

    public static boolean getBooleanPreference(Context context, String name, String key, boolean defValue) {
        return get(context, name).getBoolean(key, defValue);
    }

    public static void setBooleanPreferences(Context context, String name, String key, boolean value) {
        get(context, name).edit().putBoolean(key, value).apply();
    }
}
