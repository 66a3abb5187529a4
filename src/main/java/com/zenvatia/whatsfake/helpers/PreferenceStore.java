/*
 * Wraps one private SharedPreferences file that holds the settings JSON, the last seen version
 * code and the no-ads flag. The singleton keeps the preferences from the first context passed and
 * ignores later contexts. Every write uses commit, which writes synchronously, and exceptions are
 * printed rather than thrown.
 */
package com.zenvatia.whatsfake.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    private static final String IS_NO_ADS = "NO_ADS_UNLOCKED";

    private SharedPreferences preferences;

    private static PreferenceStore instance;
    private PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("general_preference", Context.MODE_PRIVATE);
    }

    public static PreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore(context);
        }
        return instance;
    }

    public void saveSettings(String settings) {putString(settings, "SETTINGS");}

    public String loadSettings() {return getString("SETTINGS");}

    private void putString(String value, String key) {
        try {
            preferences.edit().putString(key, value).commit();
        } catch (Exception e) {e.printStackTrace();}
    }

    private String getString(String key) {
        // Returns null when the key is absent, which NoAdsManager treats as a signal to use
        // defaults.
        return preferences.getString(key, null);
    }

    private void putInt(int value, String key) {
        try {
            preferences.edit().putInt(key, value).commit();
        } catch (Exception e) {e.printStackTrace();}
    }

    private int getInt(String key) {
        // An absent key reads as 0, which NoAdsManager treats as a first install.
        return preferences.getInt(key, 0);
    }

    public int getVersionCode() {return getInt("VERSION");}

    public void setVersionCode(int versionCode) {putInt(versionCode, "VERSION");}

    public boolean isNoAdsUnlocked() {
        boolean selection = false;
        try {
            selection = preferences.getBoolean(IS_NO_ADS, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selection;
    }

    public void setNoAdsUnlocked(boolean unlocked) {
        try {
            preferences.edit().putBoolean(IS_NO_ADS, unlocked).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells a never-written flag apart from one stored as false, which isNoAdsUnlocked cannot do.
     */
    public boolean hasNoAdsEntry() {
        boolean hasEntry = false;
        try {
            hasEntry = preferences.contains(IS_NO_ADS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasEntry;
    }

}
