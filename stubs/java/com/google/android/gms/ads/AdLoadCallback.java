// Stand-in for the Google Mobile Ads SDK class of the same name (no registry serves the SDK): called members only.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
