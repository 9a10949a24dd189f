package michael.code.dev.sshsslopenvpn;

import app.ads.InterstitialAdManager;

import android.content.DialogInterface;

/**
 * Applies the whole decrypted config response it was given.
 */
class UpdateClickListener implements DialogInterface.OnClickListener {
    final UpdateCheckCallback callback;
    final String config;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // An interstitial load is started and fetchIdle set before the decrypted config is
        // applied.
        InterstitialAdManager ads = new InterstitialAdManager(this.callback.activity);
        ads.loadAd(Boolean.FALSE);
        this.callback.activity.fetchIdle = Boolean.TRUE;
        this.callback.activity.applyConfigUpdate(this.config, this.callback.silent);
    }

    UpdateClickListener(UpdateCheckCallback callback, String config) {
        this.callback = callback;
        this.config = config;
    }
}
