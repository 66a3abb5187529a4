/*
 * Wraps one Google Mobile Ads rewarded video and one interstitial in a lazily created singleton.
 * init must run first: it reads the no-ads flag, the video unit id and builds the interstitial
 * listener, then starts loading both ads. showAd and showInterstitial each count their own calls
 * and show only when their counter and the other counter pass thresholds, so the two formats pace
 * each other. A shown ad resets its own counter. Listeners reload an ad after it closes, fails or
 * leaves the app, and the lifecycle methods forward to the rewarded instance.
 */
package com.zenvatia.whatsfake.helpers;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.util.Logger;

public class AdManager implements RewardedVideoAdListener {

    /**
     * showInterstitial calls must exceed this, so the 10th call after a reset is the first that
     * can show.
     */
    private static final int TAKE_NEW_COUNT_INTERSTETIAL = 9;
    /**
     * The same rule for unrequested videos in showAd: the 17th non-support call after a reset is
     * the first eligible one.
     */
    private static final int TAKE_NEW_COUNT_VIDEO = 16;

    private static AdManager instance;
    private RewardedVideoAd rewardAd;
    private InterstitialAd interstitialAd;

    /**
     * Counts non-support showAd calls since the last video shown or reward granted;
     * showInterstitial also needs it above 4.
     */
    private int videoAttempts = 0;
    /**
     * Counts showInterstitial calls since the last interstitial shown or reward granted; an
     * unrequested video also needs it above 4.
     */
    private int interstitialAttempts = 0;

    private AdManager() {
    }

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    private boolean noAdsUnlocked = false;

    private String videoAdId;
    private AdListener interstitialListener;

    /**
     * Order matters: videoAdId and interstitialListener must be set before the load calls below,
     * because createInterstitial attaches the listener and loadRewardVideo passes the id.
     */
    public void init(Context context) {
        noAdsUnlocked = PreferenceStore.getInstance(context).isNoAdsUnlocked();
        videoAdId = context.getString(R.string.video_support_ad_id);
        interstitialListener = new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Closing or leaving the app uses up the interstitial, so a new request keeps one
                // ready for the next eligible call.
                reloadInterstitial();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                reloadInterstitial();
            }
        };
        loadRewardVideo(context);
        createInterstitial(context);
    }

    private void reloadInterstitial() {
        try {
            if (interstitialAd != null) {
                interstitialAd.loadAd(new AdRequest.Builder().build());
                Logger.logError("InterstitialAd onAdClosed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when a video is already loaded; otherwise it starts a load and returns
     * false, so the first call after creation never shows. A null instance, after destroy or
     * restart, is recreated and this class is registered as its listener again.
     */
    private boolean loadRewardVideo(Context context) {
        try {
            if (rewardAd == null) {
                rewardAd = MobileAds.getRewardedVideoAdInstance(context);
                setRewardListener(this);
            }
            if (!rewardAd.isLoaded()) {
                rewardAd.loadAd(videoAdId, new AdRequest.Builder().build());
            } else {
                return true;
            }
        } catch (Exception e) {e.printStackTrace();}
        return false;
    }

    public void setRewardListener(RewardedVideoAdListener rewardListener) {
        if (rewardAd != null) {
            rewardAd.setRewardedVideoAdListener(rewardListener);
        }
    }

    /**
     * With isSupport the user asked for a video, so it shows whenever one is ready. Otherwise the
     * counter rises first. For example, with interstitialAttempts at 5, calls 1 to 16 return
     * false, and call 17 checks readiness and shows if a video is loaded. Because of the && order,
     * call 17 also triggers a load even when interstitialAttempts is 4 or less.
     */
    public boolean showAd(Context context, boolean isSupport) {
        try {
            if (isSupport) {
                if (loadRewardVideo(context)) {
                    rewardAd.show();
                    videoAttempts = 0;
                    return true;
                }
            } else {
                // Unrequested videos only appear after enough calls and interstitial attempts
                videoAttempts++;
                if (videoAttempts > TAKE_NEW_COUNT_VIDEO && loadRewardVideo(context) && interstitialAttempts > 4) {
                    rewardAd.show();
                    videoAttempts = 0;
                    return true;
                }
            }
        } catch (Throwable t) {t.printStackTrace();}
        return false;
    }

    /**
     * Creates the interstitial if needed and returns true only if it is loaded; a request is sent
     * only when none is in flight, so repeated calls do not stack loads.
     */
    private boolean ensureInterstitialLoaded(Context context) {
        try {
            if (interstitialAd == null) {
                createInterstitial(context);
            }
            if (interstitialAd != null) {
                if (!interstitialAd.isLoaded()) {
                    if (!interstitialAd.isLoading()) {
                        interstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                } else return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean showInterstitial(Context context) {
        try {
            interstitialAttempts++;
            if (interstitialAttempts > TAKE_NEW_COUNT_INTERSTETIAL) {
                // Past the threshold, every later call retries until an ad is ready, because the
                // counter resets only on show.
                if (ensureInterstitialLoaded(context) && videoAttempts > 4) {
                    interstitialAd.show();
                    interstitialAttempts = 0;
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void createInterstitial(Context context) {
        try {
            if (interstitialAd == null) {
                interstitialAd = new InterstitialAd(context);
                interstitialAd.setAdUnitId(context.getString(R.string.interstitial_ad));
                interstitialAd.setAdListener(interstitialListener);
            }
            interstitialAd.loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resume(Context context) {
        if (rewardAd != null) {
            rewardAd.resume(context);
        }
    }

    public void pause(Context context) {
        if (rewardAd != null) {
            rewardAd.pause(context);
        }
    }

    /**
     * Clearing the field lets loadRewardVideo build a fresh instance later.
     */
    public void destroy(Context context) {
        if (rewardAd != null) {
            rewardAd.destroy(context);
            rewardAd = null;
        }
    }

    private void reloadRewardVideo() {
        try {
            if (rewardAd != null) {
                rewardAd.loadAd(videoAdId, new AdRequest.Builder().build());
                Logger.logError("videoAd forceLoadVideoAd");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        Logger.logError("onRewardedVideoAdLoaded");
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Logger.logError("onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoStarted() {
        Logger.logError("onRewardedVideoStarted");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Logger.logError("onRewardedVideoAdClosed");
        // Reloads so a video is ready for the next showAd call.
        reloadRewardVideo();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        Logger.logError("onRewarded");
        // A completed reward resets both counters, which delays both unrequested formats.
        videoAttempts = 0;
        interstitialAttempts = 0;
        Analytics.logSupportVideo("RewardVideo", Analytics.UserAction.VIEW);
        reloadRewardVideo();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Logger.logError("onRewardedVideoAdLeftApplication");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        Logger.logError("onRewardedVideoAdFailedToLoad");
        // Retries at once on every failure.
        reloadRewardVideo();
    }

    public boolean isNoAdsUnlocked() {
        return noAdsUnlocked;
    }

    public void setNoAdsUnlocked(boolean noAdsUnlocked) {
        this.noAdsUnlocked = noAdsUnlocked;
    }

    /**
     * Unlike destroy, this pauses first and catches exceptions; the interstitial is kept.
     */
    public void restart(Context context) {
        try {
            if (rewardAd != null) {
                rewardAd.pause(context);
                rewardAd.destroy(context);
                rewardAd = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
