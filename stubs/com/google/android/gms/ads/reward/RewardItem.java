// Stand-in for Google Mobile Ads' RewardItem (not served by any public registry): the reward handed to
// RewardedVideoAdListener.onRewarded; the app reads nothing from it.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
