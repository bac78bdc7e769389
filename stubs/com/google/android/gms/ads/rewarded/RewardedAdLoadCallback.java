// Stand-in for the Google Mobile Ads SDK (not the real SDK): rewarded ad load callbacks, empty by default.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {

    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
