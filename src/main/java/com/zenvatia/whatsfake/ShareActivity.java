/*
 * Shows one saved screenshot file and lets the user share or delete it. Callers open it through
 * start, which passes the file path and a screen name as extras. The WhatsApp, Facebook and
 * Hangouts buttons send an ACTION_SEND with the image as EXTRA_STREAM to one fixed app package.
 * The mail button sends to a chooser built from the apps that handle mailto. Each share attempt is
 * logged to Analytics with the screen name. Delete removes the file after confirmation and closes
 * the screen.
 */
package com.zenvatia.whatsfake;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.zenvatia.whatsfake.helpers.Analytics;
import com.zenvatia.whatsfake.util.Logger;
import com.zenvatia.whatsfake.util.MediaCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Must come from the SHARE_IMAGE_PATH extra: setupViews and getImageUri both build a File from
     * it, and new File(null) throws NullPointerException.
     */
    private String imagePath;
    private ImageView screenShotView;
    private View progressView;
    /**
     * From the SHARE_SCREEN extra; used only as the label passed to Analytics with each share.
     */
    private String screenName;

    /**
     * The extra keys written here must match the ones onCreate reads.
     */
    public static void start(Activity activity, String path, String screenName) {
        Intent intent = new Intent(activity, ShareActivity.class);
        intent.putExtra("SHARE_IMAGE_PATH", path);
        intent.putExtra("SHARE_SCREEN", screenName);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("SHARE_IMAGE_PATH")) {
                this.imagePath = intent.getStringExtra("SHARE_IMAGE_PATH");
            }
            if (intent.hasExtra("SHARE_SCREEN")) {
                this.screenName = intent.getStringExtra("SHARE_SCREEN");
            }
        }
        setupViews();
    }

    private void setupViews() {
        screenShotView = (ImageView) findViewById(R.id.ivScreenShot);
        progressView = findViewById(R.id.progress);
        findViewById(R.id.btFBShare).setOnClickListener(this);
        findViewById(R.id.btWhatsAppShare).setOnClickListener(this);
        findViewById(R.id.btMailShare).setOnClickListener(this);
        findViewById(R.id.btHangoutShare).setOnClickListener(this);
        findViewById(R.id.ibBack).setOnClickListener(this);
        findViewById(R.id.ibDelete).setOnClickListener(this);

        // NO_CACHE skips Picasso's memory-cache lookup, so a file rewritten at the same path is
        // decoded again instead of reusing an earlier bitmap.
        Picasso.with(this)
                .load(new File(imagePath))
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(screenShotView);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibBack: {
                finish();
                break;
            }
            case R.id.ibDelete: {
                try {
                    // Cancelable, so back or an outside tap dismisses it; the null negative
                    // listener also just dismisses.
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.delete_screenshot))
                            .setMessage(getString(R.string.are_you_sure))
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    MediaCache.deleteFile(imagePath);
                                    Logger.showToast(getApplicationContext(), getString(R.string.screenshot_deleted));
                                    // Closes the screen after deletion, since there is no image
                                    // left to show or share.
                                    finish();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), null).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            case R.id.btMailShare: {
                try {
                    // The mailto query is used only to find mail apps; each match is then sent an
                    // ACTION_SEND that carries the image as EXTRA_STREAM.
                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
                    mailIntent.setData(Uri.parse("mailto:"));
                    PackageManager pm = getPackageManager();
                    List<ResolveInfo> resInfos = pm.queryIntentActivities(mailIntent, 0);
                    if (resInfos != null) {
                        // When no app handles mailto, nothing opens and no message is shown, but
                        // the share is still logged below.
                        if (resInfos.size() != 0) {
                            List<Intent> targetedShareIntents = new ArrayList<>();
                            for (ResolveInfo resolveInfo : resInfos) {
                                Intent targetedShareIntent = new Intent();
                                targetedShareIntent.setAction(Intent.ACTION_SEND);
                                // Each intent names one mail activity explicitly, so it starts
                                // that activity directly.
                                targetedShareIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                                targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, "");
                                targetedShareIntent.putExtra(Intent.EXTRA_STREAM, getImageUri());
                                targetedShareIntents.add(targetedShareIntent);
                            }

                            // The chooser wraps an empty Intent, so its entries are just the
                            // EXTRA_INITIAL_INTENTS targets; with two mail apps found, it lists
                            // those two.
                            Intent chooseIntent = Intent.createChooser(new Intent(), "Select");
                            chooseIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
                            startActivity(chooseIntent);
                        }
                    }
                    Analytics.logShareScreen(screenName, Analytics.SharePlatform.GMAIL);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            case R.id.btWhatsAppShare: {
                try {
                    Intent shareIntent = createShareIntent();
                    shareIntent.setPackage("com.whatsapp");
                    if (shareIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(shareIntent);
                    } else {
                        Logger.showToast(getApplicationContext(), "WhatsApp " + getString(R.string.is_not_installed));
                    }
                    Analytics.logShareScreen(screenName, Analytics.SharePlatform.WHATSAPP);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            case R.id.btFBShare: {
                try {
                    Intent shareIntent = createShareIntent();
                    // Same pattern as WhatsApp, limited to the Facebook package.
                    shareIntent.setPackage("com.facebook.katana");
                    if (shareIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(shareIntent);
                    } else {
                        Logger.showToast(getApplicationContext(), "Facebook " + getString(R.string.is_not_installed));
                    }
                    Analytics.logShareScreen(screenName, Analytics.SharePlatform.FACEBOOK);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            case R.id.btHangoutShare: {
                try {
                    Intent shareIntent = createShareIntent();
                    // Same pattern, limited to the Hangouts package.
                    shareIntent.setPackage("com.google.android.talk");
                    if (shareIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(shareIntent);
                    } else {
                        Logger.showToast(getApplicationContext(), "Hangouts " + getString(R.string.is_not_installed));
                    }
                    Analytics.logShareScreen(screenName, Analytics.SharePlatform.HANGOUTS);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }

        }
    }

    /**
     * Untargeted image share with the screenshot attached; each caller sets the package it wants.
     */
    private Intent createShareIntent() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, getImageUri());
        return shareIntent;
    }

    private Uri getImageUri() {
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(this, "com.zenvatia.whatsfake.provider", new File(imagePath));
        } else {
            imageUri = Uri.fromFile(new File(imagePath));
        }
        return imageUri;
    }
}
