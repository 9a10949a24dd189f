/*
 * Loads and shows one AdMob interstitial for an activity, keeping at most one loaded ad in
 * interstitialAd. showAd displays the held ad, or, if none is held, requests one that shows itself
 * once loaded. After an ad is shown the field is cleared, and closing the ad loads the next one
 * without showing it.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.vpn.render.R;

import michael.code.dev.sshsslopenvpn.MainApplication;

public class InterstitialAdManager{
    private InterstitialAd interstitialAd;
    /**
     * Static, so every instance shares it, and it is never reset here: only the first showAd made
     * without a loaded ad triggers an auto-show load.
     */
    private static boolean loadRequested = false;
    private Activity activity;
    private Context context;
    private SharedPreferences prefs;

    public InterstitialAdManager(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.prefs = MainApplication.getDataPrefs();
    }

    public void loadAd(Boolean autoShow) {
        // A load is skipped while an ad is held; autoShow is unboxed, so it must not be null.
        if (interstitialAd == null) {

            // The ad unit id comes from the preferences key "Inter", falling back to the
            // admobInter string resource.
            InterstitialAd.load(context, prefs.getString("Inter", activity.getString(R.string.admobInter)), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            interstitialAd = null;
                            Log.d("mInterstitialAd", "inter: " + loadAdError.getCode());
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            interstitialAd = ad;
                            if(autoShow) showAd();
                            Log.d("mInterstitialAd", "inter: onAdLoaded");
                        }
                    });
        }
    }



    public void showAd() {
        if (interstitialAd == null ){
            if (!loadRequested){
                loadAd(true);
                loadRequested = true;
            }
            return;
        }
        interstitialAd.show(activity);
        // Clearing the field on show lets the reload on dismiss pass the null check in loadAd. A
        // failed show leaves the ad held for a later call.
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                loadAd(false);
                // Load the next ad once this one is closed
            }

            @Override
            public void onAdShowedFullScreenContent() {
                interstitialAd = null; // Set the ad to null after the ad is shown
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
            }
        });
    }
    public InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }
    public void setInterstitialAd(InterstitialAd interstitialAd) {
        this.interstitialAd = interstitialAd;
    }
}
