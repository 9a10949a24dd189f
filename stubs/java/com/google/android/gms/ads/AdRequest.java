// Stand-in for the Google Mobile Ads SDK class of the same name (no registry serves the SDK): called members only.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
