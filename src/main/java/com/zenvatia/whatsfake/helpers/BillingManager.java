/*
 * Runs the in-app purchase that removes ads, through the Play billing service interface held in
 * billingService once serviceConnection is bound. startUpgrade checks the stored flag and the
 * network, then requests a buy intent on a worker thread. The reply is posted to ResponseHandler,
 * which calls handlePurchaseResult and then the single UpgradeListener. The bundle from
 * onPurchased goes to launchPurchaseFlow, and the activity result must reach handleActivityResult,
 * which sets the unlock flag in PreferenceStore and AdManager. context and listener are shared
 * state for the pending request.
 */
package com.zenvatia.whatsfake.helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.android.vending.billing.IInAppBillingService;
import com.zenvatia.whatsfake.util.AppUtils;
import com.zenvatia.whatsfake.util.Logger;

import org.json.JSONObject;

public class BillingManager {

    private static BillingManager instance;
    /**
     * Holds the context from the latest startUpgrade; handlePurchaseResult uses it to write the
     * flag.
     */
    private Context context;

    public static BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    public boolean isNoAdsUnlocked(Context context) {
        return PreferenceStore.getInstance(context).isNoAdsUnlocked();
    }

    public void setNoAdsUnlocked(Context context, boolean status) {
        PreferenceStore.getInstance(context).setNoAdsUnlocked(status);
    }

    public interface UpgradeListener {
        void onPurchased(Bundle buyIntentBundle);
        void onError(String error);
        void onAlreadyUnlocked();
    }

    public IInAppBillingService billingService = null;
    /**
     * On connect it fills billingService and fires a pending ServiceReadyCallback once. On
     * disconnect it nulls the field, and later startUpgrade calls then end in onError("Unlock
     * failed...").
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            if (serviceReadyCallback != null) {
                serviceReadyCallback.onServiceReady();
                serviceReadyCallback = null;
            }
            Logger.logError("onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.logError("onServiceDisconnected");
            billingService = null;
        }
    };

    /**
     * Built with the no-argument Handler constructor, so replies run on the looper of the thread
     * that first creates this singleton.
     */
    private Handler responseHandler = new ResponseHandler();
    private UpgradeListener listener;

    private static class PurchaseQueryThread extends Thread {

        private String productId;
        private String payload;
        private String packageName;
        private IInAppBillingService billingService;
        private Handler replyHandler;

        public PurchaseQueryThread(String productId, String packageName, String payload,
                                   IInAppBillingService billingService, Handler handler) {
            this.productId = productId;
            this.packageName = packageName;
            this.payload = payload;
            this.billingService = billingService;
            this.replyHandler = handler;
        }

        @Override
        public void run() {
            super.run();

            Bundle buyIntentBundle = null;
            try {
                // The first argument is the billing API version. If billingService is null, the
                // NullPointerException is caught here and the message below carries no data.
                buyIntentBundle = billingService.getBuyIntent(3, packageName,
                        productId, "inapp", payload);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Message message = Message.obtain();
                // Message.getData lazily creates an empty Bundle, so after a failed query
                // handlePurchaseResult gets an empty bundle rather than null and reports "Unlock
                // failed...".
                if (buyIntentBundle != null) {
                    message.setData(buyIntentBundle);
                }
                if (replyHandler != null) {
                    replyHandler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class ResponseHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle bundle = msg.getData();
            handlePurchaseResult(bundle);
        }
    }

    /**
     * A listener is kept only when a request is actually sent. A second call before the reply
     * replaces the first listener, which then gets no callback.
     */
    public void startUpgrade(Context context, UpgradeListener listener) {
        this.context = context;
        if (isNoAdsUnlocked(context)) {
            if (listener != null) {
                listener.onAlreadyUnlocked();
            }
        } else {
            if(!AppUtils.isNetworkAvailable(context)) {
                if (listener != null) {
                    listener.onError("No Internet");
                }
                return;
            }

            this.listener = listener;
            new PurchaseQueryThread("ad_free_upgrade",
                    context.getPackageName(), "payload",
                    billingService, responseHandler).start();
        }
    }

    private void handlePurchaseResult(Bundle bundle) {
        if (bundle == null) {
            if (listener != null) {
                listener.onError("Data is null...");
            }
            return;
        }

        // 7: item already owned, 0: buy intent obtained
        if (bundle.getInt("RESPONSE_CODE", 0) == 7) {
            setNoAdsUnlocked(context, true);
            AdManager.getInstance().setNoAdsUnlocked(true);
            if (listener != null) {
                listener.onAlreadyUnlocked();
            }
        } else if (bundle.getInt("RESPONSE_CODE", -1) == 0) {
            // Writing false still creates the stored entry that hasPurchaseRecord tests; the real
            // unlock waits for handleActivityResult.
            setNoAdsUnlocked(context, false);
            if (listener != null) {
                listener.onPurchased(bundle);
            }
        } else {
            if (listener != null) {
                listener.onError("Unlock failed...");
            }
        }

        // Each listener gets one reply; it is cleared so a later stray message reports to no one.
        listener = null;
    }

    public void launchPurchaseFlow(Activity activity, Bundle bundle) throws IntentSender.SendIntentException {
        final String PURCHASE_KEY = "BUY_INTENT";
        // Must equal the request code checked in handleActivityResult.
        final int PURCHASE_REQUEST = 1001;
        PendingIntent pendingIntent = bundle.getParcelable(PURCHASE_KEY);
        // Without a PendingIntent under BUY_INTENT, nothing is launched and no exception is
        // thrown.
        if (pendingIntent != null && pendingIntent.getIntentSender() != null) {
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    PURCHASE_REQUEST, new Intent(), 0, 0, 0);
        }
    }

    public boolean hasPurchaseRecord(Context context) {
        return PreferenceStore.getInstance(context).hasNoAdsEntry();
    }

    /**
     * Returns true only for request 1001 with RESULT_OK and purchase JSON whose productId is
     * ad_free_upgrade. A cancelled flow, another product or malformed JSON returns false and
     * leaves the flag unchanged.
     */
    public boolean handleActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                if (purchaseData != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(purchaseData);
                        String productId = jsonObject.getString("productId");
                        boolean success = "ad_free_upgrade".equals(productId);
                        if (success) {
                            setNoAdsUnlocked(context, true);
                            AdManager.getInstance().setNoAdsUnlocked(true);
                        }
                        return success;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    private ServiceReadyCallback serviceReadyCallback;

    /**
     * The callback fires only on the next onServiceConnected; setting it while already connected
     * does not trigger it.
     */
    public void setServiceReadyCallback(ServiceReadyCallback serviceReadyCallback) {
        this.serviceReadyCallback = serviceReadyCallback;
    }

    public interface ServiceReadyCallback {
        void onServiceReady();
    }
}
