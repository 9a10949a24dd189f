/*
 * Handles the result of a remote config fetch for MainActivity. On success it decrypts and parses
 * the response, passes its "App" and "Notify" objects to the activity, and stores the optional
 * listIP, AutoUser and install-date values, skipping any that are missing. When "UpdateOnline" is
 * true it stores the "Online" object and rebuilds the server spinner. Otherwise it offers the
 * update in a dialog, or in silent mode applies it directly. Silent mode suppresses
 * progress-dialog handling, dialogs and toasts. Every path sets the activity's fetchIdle to TRUE,
 * except the shown update dialog, which leaves that to its buttons.
 */
package michael.code.dev.sshsslopenvpn;

import app.ads.AppLinks;
import app.update.ConfigFetcher;
import app.file.ResponseCipher;
import app.spinner.ServerSpinnerAdapter;
import app.storage.ConfigStore;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.vpn.render.R;

import org.json.JSONObject;

class UpdateCheckCallback implements ConfigFetcher.FetchCallback {
    /**
     * silent is a boxed Boolean and is unboxed at each check.
     */
    final MainActivity activity;
    final Boolean silent;

    @Override
    public void onSuccess(String result) {
        // The progress dialog is touched only in non-silent mode.
        if (!this.silent && this.activity.progressDialog.isShowing()) {
            this.activity.progressDialog.dismiss();
        }
        try {
            // The response is decrypted with the app's signing certificate fingerprint. Any
            // failure from here on falls to the outer catch, which sets fetchIdle.
            String decryptConf = ResponseCipher.decrypt(result, AppLinks.getCertFingerprint(this.activity));
            JSONObject jsonObject = new JSONObject(decryptConf);
            // "App" and "Notify" are required: if either is missing, a JSONException goes to the
            // outer catch and the rest is skipped.
            this.activity.applyRemoteConfig(jsonObject.getJSONObject("App"));
            this.activity.showAnnouncement(jsonObject.getJSONObject("Notify"));
            // Each optional section has its own try, so a missing one does not abort processing.
            try {
                this.activity.saveListIp(jsonObject.getJSONObject("listIP").toString());
            } catch (Exception e) {
            }
            try {
                String auth = jsonObject.getJSONObject("AutoUser").toString();
                MainActivity.prefs.edit().putString("AutoUser", auth).apply();
            } catch (Exception e) {
            }
            try {
                String date = jsonObject.getString("date");
                ConfigStore iStore = new ConfigStore(MainActivity.appContext, "install");
                // The install date is written only once; an existing entry under key "1" is never
                // overwritten.
                if (!iStore.exists("1")) {
                    iStore.save(date);
                }
            } catch (Exception e) {
            }
            String resn;
            // A missing "UpdateOnline" throws and lands in the outer catch.
            if (jsonObject.getBoolean("UpdateOnline")) {

                this.activity.fetchIdle = Boolean.TRUE;
                if (!this.silent) {

                    resn = jsonObject.getString("ReleaseNotes");
                    // Because resn is also the default, both branches end up the same: the stored
                    // "ReleaseNotes" is shown when present, otherwise the server's notes.
                    if (MainActivity.prefs.getString("ReleaseNotes", resn).equals(resn)) {
                        this.activity.showUpdateDialog("เวอร์ชั่นล่าสุดอยู่แล้ว", resn);
                    } else {
                        resn = MainActivity.prefs.getString("ReleaseNotes", resn);
                        this.activity.showUpdateDialog("เวอร์ชั่นล่าสุดอยู่แล้ว", resn);
                    }
                }
                // From here on, jsonObject is only the "Online" sub-object.
                jsonObject = jsonObject.getJSONObject("Online");
                ConfigStore onStore;

                // Whether an entry exists under key "1" decides between update and save.
                if (new ConfigStore(this.activity, "Online").exists("1")) {

                    onStore = new ConfigStore(this.activity, "Online");
                    onStore.update(jsonObject.toString());
                } else {
                    onStore = new ConfigStore(this.activity, "Online");
                    onStore.save(jsonObject.toString());
                }

                this.activity.serverAdapter = new ServerSpinnerAdapter(this.activity, this.activity.serverList);
                this.activity.serverSpinner.setAdapter(this.activity.serverAdapter);
                // A saved index of 0 selects position 0; any other saved index, such as 3, instead
                // selects by looking up the saved "ServerName".
                if (MainActivity.prefs.getInt("ServerSpin", 0) == 0) {
                    this.activity.serverSpinner.setSelection(MainActivity.prefs.getInt("ServerSpin", 0));
                } else {
                    this.activity.serverSpinner.setSelection(this.activity.findServerIndex(MainActivity.prefs.getString("ServerName", "")));
                }
            } else {

                // The dialog is built in both modes, though it is only shown when not silent.
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                LayoutInflater inflater = this.activity.getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.update_dialog, null);
                builder.setView(dialogView);
                builder.setCancelable(false);
                builder.setNegativeButton("ภายหลัง", new LaterClickListener(this));
                // The positive button receives the whole decrypted response, not just one
                // sub-object.
                builder.setPositiveButton("อัพเดต", new UpdateClickListener(this, decryptConf));
                TextView title = dialogView.findViewById(R.id.title);
                TextView resnView = dialogView.findViewById(R.id.message);
                title.setText("พบไฟล์เวอร์ชั่นใหม่");
                resnView.setText(jsonObject.getString("ReleaseNotes"));

                // The created dialog is discarded; show() below builds its own.
                builder.create();

                // In silent mode the update is applied without asking
                if (this.silent) {
                    // Here fetchIdle is set after applying, while the click listener sets it
                    // before.
                    this.activity.applyConfigUpdate(decryptConf, this.silent);
                    this.activity.fetchIdle = Boolean.TRUE;
                } else {
                    // fetchIdle stays unset until a button is pressed, and since the dialog cannot
                    // be cancelled, one of the two buttons must close it.
                    builder.show();
                }

            }

        } catch (Exception e) {
            // Every failure path, including onError, ends with fetchIdle set to TRUE.
            this.activity.fetchIdle = Boolean.TRUE;
            if (!this.silent) {
                System.out.println(e);
                Toast.makeText(this.activity, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onError(String error) {
        // fetchIdle is set in both modes, before any UI work.
        this.activity.fetchIdle = Boolean.TRUE;
        if (!this.silent) {
            if (this.activity.progressDialog.isShowing()) this.activity.progressDialog.dismiss();
            MainActivity.showToast("error: " + error);
        }
    }

    UpdateCheckCallback(MainActivity activity, Boolean silent) {
        this.activity = activity;
        this.silent = silent;
    }
}
