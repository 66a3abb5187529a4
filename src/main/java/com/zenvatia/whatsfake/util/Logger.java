package com.zenvatia.whatsfake.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Log output under one tag, and short toasts.
 */
public class Logger {

    private static final String TAG = "WhatsFake";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void showToast(Context context, String message) {
        // Toast needs a thread with a Looper, usually the main thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs the message and shows it to the user.
     */
    public static void echo(Context context, String message) {
        // Logged at debug level. Like showToast, this must run on a thread with a Looper.
        logDebug(message);
        showToast(context, message);
    }
}
