package com.zenvatia.whatsfake.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvatia.whatsfake.R;

/**
 * Flags (tutorials already shown, usually keyed by class simple name), the first-run state and
 * the custom app title. Flags get their own key prefix, so a flag called "AppName" never meets
 * the stored title.
 */
public class AppPreferences {

    private static final String PREFS_NAME = "app_preferences";
    private static final String FLAG_PREFIX = "flag_";
    private static final String INTRO_COMPLETE = "intro_complete";
    private static final String APP_NAME = "app_name";

    private static SharedPreferences getPreferences(Context context) {
        // All keys live in one private file. apply() writes to disk asynchronously, but a read
        // right after it already sees the new value.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getFlag(Context context, String key) {
        // For key "Intro" the stored key is "flag_Intro". A flag never set reads false.
        return getPreferences(context).getBoolean(FLAG_PREFIX + key, false);
    }

    public static void setFlag(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(FLAG_PREFIX + key, value).apply();
    }

    public static boolean isIntroComplete(Context context) {
        return getPreferences(context).getBoolean(INTRO_COMPLETE, false);
    }

    public static void setIntroComplete(Context context, boolean complete) {
        getPreferences(context).edit().putBoolean(INTRO_COMPLETE, complete).apply();
    }

    /**
     * The app's own name (R.string.Whatsfake) when no title was stored.
     */
    public static String getAppName(Context context) {
        // The default applies only while no title is stored.
        return getPreferences(context).getString(APP_NAME, context.getString(R.string.Whatsfake));
    }

    public static void setAppName(Context context, String appName) {
        // With SharedPreferences, putString with null removes the key, so setAppName(null) brings
        // the default name back.
        getPreferences(context).edit().putString(APP_NAME, appName).apply();
    }
}
