/*
 * Loads and shows AdMob rewarded ads, reporting each stage to a RewardCallback. onLoadStart comes
 * before a request, then onAdLoaded or onLoadFailed, and onRewardEarned when the user earns the
 * reward. At most one loaded ad is kept in rewardedAd, and showing it clears the field, so the
 * next show needs a fresh load.
 */
package app.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.vpn.render.R;

import michael.code.dev.sshsslopenvpn.MainApplication;

public class RewardAdManager extends  RewardedAdLoadCallback{
    private final String tag = "RewardAdAPI";
    RewardedAd rewardedAd;
    final SharedPreferences prefs;

    public RewardAdManager() {
        this.prefs = MainApplication.getDataPrefs();
    }

    public void loadAd(Activity activity, Boolean isShow, RewardCallback callback) {
        // A null activity or callback makes the call do nothing, and no callback fires.
        if (callback == null || activity == null) return;
        if (rewardedAd == null) {
            callback.onLoadStart();
            // The ad unit id comes from the preferences key "Reward", falling back to the
            // admobReward string resource.
            RewardedAd.load(activity, prefs.getString("Reward", activity.getString(R.string.admobReward)), new AdRequest.Builder().build(),
                    new RewardedAdLoadCallback(){
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Handle the error.
                            rewardedAd = null;
                            callback.onLoadFailed(loadAdError.getMessage());
                            Log.d(tag, "add_game: " + loadAdError.getMessage());
                        }

                        @Override
                        public void onAdLoaded(RewardedAd incentive) {
                            rewardedAd = incentive;
                            callback.onAdLoaded();
                            // isShow is unboxed here, so it must not be null.
                            if(isShow) showAd(activity, callback);
                            Log.d(tag, "add_game: onAdLoaded");
                        }
                    });
        }
    }

    public Boolean isRewardReady(){
        return rewardedAd != null;
    }

    /**
     * Expects a loaded ad, since rewardedAd is dereferenced without a null check; call
     * isRewardReady first.
     */
    public void showAd(Activity activity, RewardCallback callback) {
        if (callback == null || activity == null) return;
        rewardedAd.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                // Handle the reward.
                int rewardAmount = rewardItem.getAmount();
                rewardItem.getType();
                // Stores the latest amount under "reward", replacing any earlier value, before
                // notifying the callback.
                prefs.edit().putInt("reward", rewardAmount).apply();
                callback.onRewardEarned(rewardAmount);
                Log.d(tag, "The user earned the reward." + rewardAmount);
            }
        });
        // Cleared as soon as show() returns rather than when the reward arrives, so each loaded ad
        // is shown once.
        rewardedAd = null;
    }


    public interface RewardCallback{
        void onRewardEarned(int reward);
        void onLoadStart();
        void onLoadFailed(String error);
        void onAdLoaded();
    }

}
