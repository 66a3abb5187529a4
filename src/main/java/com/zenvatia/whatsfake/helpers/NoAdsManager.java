/*
 * Keeps two toggles in a ToggleSettings object stored as JSON in PreferenceStore, plus a cached
 * app name and a first-install check. loadConfig parses the JSON once and caches the object.
 * Getters read the cached copy, and setters change it and write the whole object back, so JSON
 * changed elsewhere after the first load is not seen.
 */
package com.zenvatia.whatsfake.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zenvatia.whatsfake.model.ToggleSettings;
import com.zenvatia.whatsfake.util.AppPreferences;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;

public class NoAdsManager {

    private static final NoAdsManager instance = new NoAdsManager();

    public static NoAdsManager getInstance() {
        return instance;
    }

    private NoAdsManager() {
    }

    /**
     * Returns the enabled field of the settings.
     */
    public boolean isAdFree(Context context) {
        ToggleSettings settings = loadConfig(context);
        return settings.getEnabled();
    }

    /**
     * Returns the visible field of the settings.
     */
    public boolean isNoAdsPurchased(Context context) {
        ToggleSettings settings = loadConfig(context);
        return settings.getVisible();
    }

    public void setAdFree(Context context, boolean free) {
        ToggleSettings settings = loadConfig(context);
        settings.setEnabled(free);
        saveConfig(context);
    }

    public void setNoAdsPurchased(Context context, boolean purchased) {
        ToggleSettings settings = loadConfig(context);
        settings.setVisible(purchased);
        saveConfig(context);
    }

    /**
     * Cached copy of the name in AppPreferences; while it is empty, getStoredValue reads the
     * preferences again.
     */
    private String storedValue;
    private ToggleSettings toggleSettings;

    /**
     * Returns true only on the run that finds a stored version of 0. Example: stored 0, installed
     * 12 writes 12 and returns true; the next call sees 12 and returns false; an update to 13
     * writes 13 and still returns false.
     */
    public boolean checkVersionUpgrade(Context context) {
        boolean newInstall = false;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int newVersion = pInfo.versionCode;
            int currentVersion = PreferenceStore.getInstance(context).getVersionCode();
            boolean versionUpgraded = (newVersion != currentVersion);
            if (versionUpgraded) {
                PreferenceStore.getInstance(context).setVersionCode(newVersion);
                if (currentVersion == 0) {
                    // this is the first install...
                    newInstall = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return newInstall;
    }

    private ToggleSettings loadConfig(Context context) {
        if (toggleSettings != null) {
            return toggleSettings;
        }
        String settingsJson = PreferenceStore.getInstance(context).loadSettings();
        // Missing JSON and a parse error both fall back to defaults, which stay in memory only
        // until a setter saves them.
        if (settingsJson == null) {
            toggleSettings = ToggleSettings.createDefault();
        } else {
            try {
                JsonAdapter<ToggleSettings> jsonAdapter = new Moshi.Builder().build().adapter(ToggleSettings.class);
                toggleSettings = jsonAdapter.fromJson(settingsJson);
            } catch (IOException e) {
                e.printStackTrace();
                toggleSettings = ToggleSettings.createDefault();
            }
        }
        return toggleSettings;
    }

    private void saveConfig(Context context) {
        try {
            JsonAdapter<ToggleSettings> jsonAdapter = new Moshi.Builder().build().adapter(ToggleSettings.class);
            // Serialises the cached object, so a change must be made on the object from loadConfig
            // first, as the setters do.
            ToggleSettings settings = loadConfig(context);
            String settingsJson = jsonAdapter.toJson(settings);
            PreferenceStore.getInstance(context).saveSettings(settingsJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void storeValue(Context context, String value) {
        storedValue = value;
        AppPreferences.setAppName(context, storedValue);
    }

    public String getStoredValue(Context context) {
        if (TextUtils.isEmpty(storedValue)) {
            storedValue = AppPreferences.getAppName(context);
        }
        return storedValue;
    }

}
