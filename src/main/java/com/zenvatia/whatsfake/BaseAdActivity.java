/*
 * Base activity for screens that show ads and offer a paid ad removal. Every lifecycle hook first
 * asks AdManager whether no-ads is unlocked and skips ad work if it is, while the banner is found
 * and loaded inside setContentView. The removal flow runs from promptRemoveAds to a confirmation
 * dialog, then a billing service bind, then onServiceReady starting the upgrade, then one of the
 * BillingManager callbacks, and finally onActivityResult when a purchase screen returns. A static
 * counter shared by all subclasses lets AdManager be destroyed only when the last such activity
 * goes away.
 */
package com.zenvatia.whatsfake;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zenvatia.whatsfake.helpers.AdManager;
import com.zenvatia.whatsfake.helpers.Analytics;
import com.zenvatia.whatsfake.helpers.BillingManager;
import com.zenvatia.whatsfake.util.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseAdActivity extends AppCompatActivity implements BillingManager.ServiceReadyCallback, BillingManager.UpgradeListener {

    private AdView adView;
    /**
     * Set when the billing bind is requested so onDestroy knows to unbind; the billing callbacks
     * unbind without clearing it.
     */
    private boolean billingBound = false;
    /**
     * True between onPause and onResume, so subclasses can check whether the screen is in the
     * foreground.
     */
    protected boolean paused;
    /**
     * Counts instances created but not yet destroyed, across every subclass. For example, two open
     * screens give 2, and destroying one of them leaves AdManager alive.
     */
    private static AtomicInteger activeCount = new AtomicInteger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (!AdManager.getInstance().isNoAdsUnlocked()) {
            // AdManager is only initialised while ads are still shown; after an upgrade it is not
            // set up here.
            AdManager.getInstance().init(BaseAdActivity.this);
        }
        activeCount.incrementAndGet();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // Layouts without a view with id adView get no banner handling, because findViewById
        // returns null and the rest is skipped.
        adView = (AdView) findViewById(R.id.adView);

        if (adView != null) {
            if (!AdManager.getInstance().isNoAdsUnlocked()) {
                loadAd();
            } else {
                View addDivider = findViewById(R.id.addDivider);
                if (addDivider != null) {
                    addDivider.setVisibility(View.GONE);
                }
                adView.setVisibility(View.GONE);
            }
        }

        Logger.logDebug("here");
    }


    /**
     * Exceptions from building or loading the request are printed and swallowed, so a failed
     * banner load does not break the screen.
     */
    private void loadAd() {
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing once ads are removed, so subclasses can call it without showing a hidden banner
     * again.
     */
    protected void setAdVisible(boolean visible) {
        if (!AdManager.getInstance().isNoAdsUnlocked()) {
            if (adView != null) {
                adView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

        }
    }

    @Override
    protected void onResume() {
        // AdManager is resumed before the framework's onResume and paused before its onPause,
        // which brackets the time the activity is visible.
        if (!AdManager.getInstance().isNoAdsUnlocked()) {
            AdManager.getInstance().resume(BaseAdActivity.this);
        }

        super.onResume();
        paused = false;

        if (!AdManager.getInstance().isNoAdsUnlocked()) {
            // An interstitial is tried first; showAd is called only when showInterstitial reports
            // false.
            if (!AdManager.getInstance().showInterstitial(BaseAdActivity.this)) {
                AdManager.getInstance().showAd(BaseAdActivity.this, false);
            }
            try {
                // Reloads the banner only when it is not on screen and no request is in flight, so
                // resumes do not stack overlapping loads.
                if (adView != null && !adView.isShown() && !adView.isLoading()) {
                    loadAd();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        if (!AdManager.getInstance().isNoAdsUnlocked()) {
            AdManager.getInstance().pause(BaseAdActivity.this);
        }
        super.onPause();
        paused = true;
    }

    @Override
    protected void onDestroy() {

        // The count drops on every destroy, but AdManager is torn down only when it reaches zero,
        // that is, when the last ad-bearing screen closes.
        if (activeCount.decrementAndGet() == 0) {
            if (!AdManager.getInstance().isNoAdsUnlocked()) {
                AdManager.getInstance().destroy(BaseAdActivity.this);
            }
        }

        if (billingBound) {
            unbindBilling();
            billingBound = false;
        }
        super.onDestroy();
    }

    protected void showSupportVideo() {
        try {
            AdManager.getInstance().showAd(this, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry point of the removal flow. It only shows the confirmation dialog; nothing is
     * bound until the user accepts.
     */
    public void promptRemoveAds() {
        onDismissed();
    }


    private void startPurchase() {
        try {
            // The callback is registered before binding because the connection reports readiness
            // through onServiceReady.
            BillingManager.getInstance().setServiceReadyCallback(this);

            Intent serviceIntent =
                    new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            // The bind is asynchronous; BillingManager's shared serviceConnection receives the
            // service and then calls back.
            bindService(serviceIntent, BillingManager.getInstance().serviceConnection, Context.BIND_AUTO_CREATE);
            billingBound = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only when handleActivityResult returns true, meaning it accepted the result as a
        // completed purchase, does the screen hide the banner, restart AdManager, confirm and log;
        // other results pass through untouched.
        if (BillingManager.getInstance().handleActivityResult(getApplicationContext(), requestCode, resultCode, data)) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }

            AdManager.getInstance().restart(getApplicationContext());

            showAdsRemovedDialog();
            Analytics.logNoAdsUpgrade(Analytics.UserAction.PURCHASED);
        }
    }

    /**
     * Shows the remove-ads confirmation. Only the positive button starts the purchase; dismissing
     * the dialog does nothing further.
     */
    private void onDismissed() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.remove_ads)
                    .setMessage(R.string.proceed_remove_ads)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    startPurchase();
                                    Analytics.logNoAdsUpgrade(Analytics.UserAction.CLICK);
                                }
                            }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirmation only: the OK handler is empty and just lets the dialog close.
     */
    private void showAdsRemovedDialog() {
        try {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.ads_are_removed)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                }
                            }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when billing finds the upgrade already owned. The service is released, and the banner
     * is hidden through post, which queues the change on the view's UI thread.
     */
    @Override
    public void onAlreadyUnlocked() {

        unbindBilling();
        if (adView != null) {

            adView.post(new Runnable() {
                @Override
                public void run() {
                    if (adView != null) {
                        adView.setVisibility(View.GONE);
                    }
                }
            });

        }
        com.zenvatia.whatsfake.helpers.AdManager.getInstance().restart(getApplicationContext());
    }

    /**
     * A non-null bundle starts the purchase screen, whose outcome arrives in onActivityResult; the
     * service is unbound in both cases.
     */
    @Override
    public void onPurchased(Bundle ownedItems) {
        if (ownedItems != null) {
            try {
                BillingManager.getInstance().launchPurchaseFlow(this, ownedItems);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
        unbindBilling();
    }

    @Override
    public void onError(String message) {
        unbindBilling();
    }

    /**
     * The two steps are guarded separately, so an unbind failure, such as the connection not being
     * registered, still clears billingService.
     */
    private void unbindBilling() {
        try {
            unbindService(BillingManager.getInstance().serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            BillingManager.getInstance().billingService = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once the bind connects and passes this activity to startUpgrade as the listener for the
     * outcome.
     */
    @Override
    public void onServiceReady() {
        BillingManager.getInstance().startUpgrade(getApplicationContext(), BaseAdActivity.this);
    }
}
