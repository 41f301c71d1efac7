/*
 * Thin static wrappers over the app's default SharedPreferences that get and set boolean, int,
 * long and string values under keys the caller supplies, plus removal of a key.
 */
package com.mivavan.enhancedcalls.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class PrefUtils {
    /**
     * Get boolean preference
     */
    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        // With a null context the getters return the given default without touching storage; a key
        // stored under a different type makes SharedPreferences throw ClassCastException.
        return context != null ? PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue) : defaultValue;
    }

    /**
     * Set boolean preference
     */
    public static void setBooleanPreference(Context context, String key, boolean newValue) {
        if (context != null) {
            // commit writes synchronously and its success result is ignored; with a null context
            // the write is skipped silently.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, newValue).commit();
        }
    }

    public static int getIntPreference(Context context, String key, int defaultValue) {
        return context != null ? PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue) : defaultValue;
    }

    public static void setIntPreference(Context context, String key, int newValue) {
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, newValue).commit();
        }
    }

    public static long getLongPreference(Context context, String key, long defaultValue) {
        return context != null ? PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue) : defaultValue;
    }

    public static void setLongPreference(Context context, String key, long value) {
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).commit();
        }
    }

    public static String getStringPreference(Context context, String key, String defaultValue) {
        return context != null ? PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue) : defaultValue;
    }

    public static void setStringPreference(Context context, String key, String newValue) {
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, newValue).commit();
        }
    }

    public static void clearPref(Context context, String key) {
        // Context must be non-null here, since it is used without a check; once the key is
        // removed, the getters return their default value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).commit();
    }
}
