/*
 * Full-screen splash that may check purchase state with the Play billing service before moving on.
 * With no stored purchase record, it binds the billing service. BillingManager then calls
 * onServiceReady, which starts the upgrade flow, and each of its three outcomes unbinds and
 * schedules navigation. With a record, navigation is scheduled at once. After 1 second for
 * returning users or 3 seconds on first run, the splash finishes and opens MainActivity. On first
 * run it first marks the intro complete and, with storage permission, clears the media folders.
 */
package com.zenvatia.whatsfake;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.zenvatia.whatsfake.helpers.BillingManager;
import com.zenvatia.whatsfake.helpers.PermissionHelper;
import com.zenvatia.whatsfake.room.dao2.AppRepository;
import com.zenvatia.whatsfake.util.AppPreferences;
import com.zenvatia.whatsfake.util.MediaCache;

public class SplashScreenActivity extends AppCompatActivity implements BillingManager.ServiceReadyCallback, BillingManager.UpgradeListener {
    /**
     * First-run wait in milliseconds; the 1000 ms wait for returning users is written inline in
     * scheduleNavigation.
     */
    private static final long delayMillis = 3000;
    /**
     * Held as a field so scheduleNavigation posts this same instance.
     */
    private Runnable navigateRunnable = new Runnable() {
        @Override
        public void run() {
            navigateNext();
        }
    };
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Lets the window extend over the whole screen, including the system bar areas; any
            // failure is printed and ignored.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        try {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
            // Throwable is caught, so a failure here, such as getActionBar() returning null, only
            // skips the rest of this block.
            getActionBar().hide();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // Once a purchase record exists, billing is never bound again and the splash only waits.
        if (!BillingManager.getInstance().hasPurchaseRecord(getApplicationContext())) {
            bindBillingService();
        } else {
            scheduleNavigation();
        }

    }

    /**
     * The ready callback is registered before bindService, so it is in place when BillingManager's
     * connection reports the service.
     */
    private void bindBillingService() {
        try {
            BillingManager.getInstance().setServiceReadyCallback(this);
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // An explicit package is set because bindService requires an explicit intent from
            // Android 5.0.
            serviceIntent.setPackage("com.android.vending");
            // Every billing callback unbinds and then schedules navigation. If binding throws or
            // finds no billing service, navigation is scheduled at once so the splash never hangs.
            if (!bindService(serviceIntent, BillingManager.getInstance().serviceConnection, Context.BIND_AUTO_CREATE)) {
                scheduleNavigation();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            scheduleNavigation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Makes sure the user's own status record exists, then posts navigateRunnable on a new Handler
     * bound to the calling thread's looper. The delay is 1000 ms if the intro is complete, else
     * delayMillis.
     */
    private void scheduleNavigation() {
        AppRepository.ProfileRepository.ensureMyStatus(getApplicationContext());
        if (AppPreferences.isIntroComplete(getApplicationContext())) {
            handler = new Handler();
            handler.postDelayed(navigateRunnable, 1000);
        } else {
            handler = new Handler();
            handler.postDelayed(navigateRunnable, delayMillis);
        }
    }

    /**
     * Finishes first so the splash is not left in the back stack, then branches on the same intro
     * flag that scheduleNavigation read.
     */
    private void navigateNext() {
        if (AppPreferences.isIntroComplete(getApplicationContext())) {
            finish();
            openMainActivity();
        } else {
            finish();
            completeFirstRunAndOpenMain();
        }
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * Media folders are cleared only when both storage permissions are held, but the intro flag is
     * set either way, so later launches take the short path and never clear again.
     */
    private void completeFirstRunAndOpenMain() {
        if (PermissionHelper.getInstance().hasReadStoragePermission(getApplicationContext()) && PermissionHelper.getInstance().hasWriteStoragePermission(getApplicationContext())) {
            MediaCache.clearFoldersInBackground(true);
        }
        AppPreferences.setIntroComplete(getApplicationContext(), true);
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public void onServiceReady() {
        // Passes this as the UpgradeListener; its three outcomes below all end in navigation.
        BillingManager.getInstance().startUpgrade(getApplicationContext(), this);
    }

    @Override
    public void onAlreadyUnlocked() {
        unbindBillingService();
        scheduleNavigation();
    }

    @Override
    public void onPurchased(Bundle result) {
        unbindBillingService();
        scheduleNavigation();
    }

    @Override
    public void onError(String errorMessage) {
        unbindBillingService();
        scheduleNavigation();
    }

    /**
     * Each step has its own try, so billingService is still cleared even when unbindService
     * throws, for example IllegalArgumentException when the connection was never bound.
     */
    private void unbindBillingService() {
        try {
            unbindService(BillingManager.getInstance().serviceConnection);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            BillingManager.getInstance().billingService = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
