/*
 * Process-wide setup that runs once when the app starts. It sets up crash reporting, the emoji set
 * used by emoji views, the mobile ads SDK with the app id from resources, and analytics.
 */
package com.zenvatia.whatsfake;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.zenvatia.whatsfake.helpers.Analytics;
import com.vanniktech.emoji.EmojiManager;

import io.fabric.sdk.android.Fabric;

public class WhatsFakeApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        EmojiManager.install(new com.vanniktech.emoji.one.EmojiOneProvider());
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        Analytics.init(getApplicationContext());
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can be
        // loaded when the libraries above start.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

}
