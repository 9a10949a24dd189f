// Stand-in for the UMP consent SDK class of the same name (no registry serves the SDK): called members only.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
