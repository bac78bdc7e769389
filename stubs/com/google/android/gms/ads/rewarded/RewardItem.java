// Stand-in for the Google Mobile Ads SDK (not the real SDK): the reward handed to
// RewardedAdCallback.onUserEarnedReward; the project reads nothing from it.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
