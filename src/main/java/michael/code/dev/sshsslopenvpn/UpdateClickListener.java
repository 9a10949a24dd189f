package michael.code.dev.sshsslopenvpn;

import app.ads.InterstitialAdManager;

import android.content.DialogInterface;

/**
 * resn holds the whole decrypted config response, not the release notes text.
 */
class UpdateClickListener implements DialogInterface.OnClickListener {
    final UpdateCheckCallback this$0;
    final String val$resn;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // An interstitial load is started and consentRequired set before the decrypted config is
        // applied.
        InterstitialAdManager ads = new InterstitialAdManager(this.this$0.activity);
        ads.loadAd(Boolean.FALSE);
        this.this$0.activity.consentRequired = Boolean.TRUE;
        this.this$0.activity.applyConfigUpdate(this.val$resn, this.this$0.silent);
    }

    UpdateClickListener(UpdateCheckCallback this$0, String resn) {
        this.this$0 = this$0;
        this.val$resn = resn;
    }
}
