// Stand-in for the Google Mobile Ads SDK class of the same name (no registry serves the SDK): called members only.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    final int width;
    final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    // Width and height in dp; the stand-in serves the standard 50 dp banner height.
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }
}
