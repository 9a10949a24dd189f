// Stand-in for the Google Mobile Ads SDK class of the same name (no registry serves the SDK): called members only.
// A plain FrameLayout that takes the banner's height once a load is asked for.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
        if (adUnitId == null || adSize == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        int height = Math.round(adSize.height * getResources().getDisplayMetrics().density);
        new Handler(Looper.getMainLooper()).post(() -> setMinimumHeight(height));
    }
}
