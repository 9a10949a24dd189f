package michael.code.dev.sshsslopenvpn;

import android.content.DialogInterface;

/**
 * Dialog button handler whose only effect is setting the activity's fetchIdle flag to TRUE.
 */
class LaterClickListener implements DialogInterface.OnClickListener {
    final UpdateCheckCallback callback;

    LaterClickListener(UpdateCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.callback.activity.fetchIdle = Boolean.TRUE;
    }
}
