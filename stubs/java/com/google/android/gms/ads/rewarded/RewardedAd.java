// Stand-in for the Google Mobile Ads SDK class of the same name (no registry serves the SDK): called members only.
// The reward is the ad unit's setting: 12 hours unless a test sets another amount with setRewardAmount.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd {
    private static int rewardAmount = 12;
    private final RewardItem reward = new RewardItem(rewardAmount, "hours");

    private RewardedAd() {
    }

    // Stand-in only: the ad unit's reward amount for ads loaded afterwards.
    public static void setRewardAmount(int amount) {
        rewardAmount = amount;
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        deliver(adUnitId, callback, new RewardedAd());
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        present(() -> listener.onUserEarnedReward(reward));
    }
}
