package michael.code.dev.sshsslopenvpn;

import android.content.DialogInterface;

/**
 * Dialog button handler whose only effect is setting the activity's consentRequired flag to TRUE.
 */
class LaterClickListener implements DialogInterface.OnClickListener {
    final UpdateCheckCallback this$0;

    LaterClickListener(UpdateCheckCallback this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.this$0.activity.consentRequired = Boolean.TRUE;
    }
}
