/*
 * Sends app events to Firebase Analytics through static methods backed by the one instance stored
 * by init. Each log method returns silently while isEnabled is false. Otherwise it builds a Bundle
 * of string parameters from enum values or screen names, logs one named event and echoes it to the
 * debug log. Any exception, including the NullPointerException from a null enum argument, is
 * caught and printed, so logging never passes an error to the caller. The enums fix the lowercase
 * strings sent as parameter values.
 */
package com.zenvatia.whatsfake.helpers;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvatia.whatsfake.util.Logger;

public class Analytics {

    /**
     * Lowercase values sent as the platform parameter of the follow event.
     */
    public enum SocialPlatform {
        TWITTER("twitter"), FACEBOOK("facebook");

        private final String value;

        SocialPlatform(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Sent as the action parameter; AdManager logs VIEW when a reward is granted.
     */
    public enum UserAction {
        CLICK("click"), VIEW("view"), PURCHASED("purchased");

        private final String value;

        UserAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum ScreenSource {
        CONTACTS("contacts"), CONVERSATION("conversation"), CALL_LOG("call_log"), STATUS("status");

        private final String value;

        ScreenSource(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Lowercase values sent as the platform parameter of both share events.
     */
    public enum SharePlatform {
        WHATSAPP("whatsapp"), GMAIL("gmail"), HANGOUTS("hangouts"), FACEBOOK("facebook"), 
        SHARE_INTENT("share_intent");

        private final String value;

        SharePlatform(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private FirebaseAnalytics firebase;
    private static Analytics instance;

    /**
     * The constructor is public, so other instances can exist, but the static log methods use only
     * the one stored by init.
     */
    public Analytics(Context context) {
        firebase = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Each call replaces the stored instance; synchronized guards only this assignment.
     */
    public static synchronized void init(Context context) {
        instance = new Analytics(context);
    }

    public static void logShareApp(SharePlatform platform) {
        try {
            if (!isEnabled()) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("platform", platform.getValue());
            instance.firebase.logEvent("event_share_app", bundle);
            Logger.logDebug("sendAppShareAnalytics() called with: platform = [" + platform + "]");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logShareScreen(String screen, SharePlatform platform) {
        try {
            if (!isEnabled()) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("platform", platform.getValue());
            // A null or empty screen is sent as "N/A", and the log line repeats the same
            // substitution.
            bundle.putString("screen", !TextUtils.isEmpty(screen) ? screen : "N/A");
            instance.firebase.logEvent("event_share_screen", bundle);
            Logger.logDebug("sendScreenShareAnalytics() called with: screen = [" + (!TextUtils.isEmpty(screen) ? screen : "N/A") + "], platform = [" + platform + "]");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logSupportVideo(String screen, UserAction action) {
        try {
            if (!isEnabled()) {
                return;
            }
            Bundle bundle = new Bundle();
            // Unlike logShareScreen, screen is passed through as given, so null or empty is not
            // replaced.
            bundle.putString("screen", screen);
            bundle.putString("action", action.getValue());
            instance.firebase.logEvent("event_support_video", bundle);
            Logger.logDebug("sendSupportVideoAnalytics() called with: screen = [" + screen + "], action = [" + action + "]");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logNoAdsUpgrade(UserAction action) {
        try {
            if (!isEnabled()) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("action", action.getValue());
            instance.firebase.logEvent("event_no_ads_upgrade", bundle);
            Logger.logDebug("sendNoAdsUpgradeAnalytics() called with: action = [" + action + "]");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logFollow(SocialPlatform socialPlatform) {
        try {
            if (!isEnabled()) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("platform", socialPlatform.getValue());
            instance.firebase.logEvent("event_follow", bundle);
            Logger.logDebug("sendFollowOnSocialMediaAnalytics() called with: socialMediaPlatform = [" + socialPlatform + "]");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logRate(String screen) {
        try {
            if (!isEnabled()) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("screen", screen);
            instance.firebase.logEvent("event_rate", bundle);
            Logger.logDebug("sendRateAnalytics() called with: screen = [" + screen + "]");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logFirstContact(boolean isGroup) {
        try {
            if (!isEnabled()) {
                return;
            }
            Bundle bundle = new Bundle();
            // The boolean is sent as one of two words rather than as true or false.
            bundle.putString("contact", isGroup ? "group" : "contact");
            instance.firebase.logEvent("event_first_contact", bundle);
            Logger.logDebug("sendCreateFirstContactAnalytics() called with: isGroup = [" + isGroup + "]");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False until init has run and FirebaseAnalytics has returned an instance; every log method
     * checks this first.
     */
    public static boolean isEnabled() {
        if (instance == null || instance.firebase == null) {
            return false;
        }
        return true;
    }

}
