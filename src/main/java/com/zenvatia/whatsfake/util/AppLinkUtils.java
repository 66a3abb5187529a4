package com.zenvatia.whatsfake.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Screenshots of the app's own screen, and the store and share links of the app.
 */
public class AppLinkUtils {

    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Draws the activity's window into a PNG in the app's pictures folder. Returns the file's
     * path, or null when saving failed.
     */
    public static String saveScreenshot(Activity activity) {
        try {
            View view = activity.getWindow().getDecorView().getRootView();
            // createBitmap throws on a zero width or height, for example before the view is laid
            // out. The catch below then returns null.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // Null when shared storage is unavailable, hence the fallback to the internal files
            // folder.
            File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir == null) {
                dir = activity.getFilesDir();
            }
            dir.mkdirs();
            // Named by the current millisecond, for example Screenshot_1700000000000.png.
            File file = new File(dir, "Screenshot_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens the app's page in the store app, or in the browser when there is no store app.
     */
    public static void rateApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // Needed because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no app handles the web link either, ActivityNotFoundException reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Offers the app's store link to any app that takes shared text.
     */
    public static void shareApp(Context context) {
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        intent.putExtra(Intent.EXTRA_TEXT, appName + ": " + STORE_URL + context.getPackageName());
        // The chooser is titled with the app name. FLAG_ACTIVITY_NEW_TASK lets a non-activity
        // context start it.
        context.startActivity(Intent.createChooser(intent, appName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
