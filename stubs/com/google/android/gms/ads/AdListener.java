// Stand-in for Google Mobile Ads' AdListener (not served by any public registry): the callbacks the
// InterstitialAd stand-in reports; each does nothing unless overridden.
package com.google.android.gms.ads;

/**
 * This stub lacks the library's onAdFailedToLoad callback.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
