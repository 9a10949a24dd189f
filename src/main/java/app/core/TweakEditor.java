/*
 * Edit dialog for one entry of the JSON array kept in the "Network" ConfigStore. show() parses the
 * whole array, fills four fields from the chosen object, and on save writes the edited values into
 * that same object before serializing the whole array back to the store. Read errors surface as
 * JSONException to the caller, while save errors only show a toast.
 */
package app.core;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.storage.ConfigStore;
import michael.code.dev.sshsslopenvpn.MainActivity;

import com.vpn.render.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that edits a custom network of the "Network" store. Mode 1 (the only one used) edits the
 * network at the given position.
 */
public class TweakEditor {

    private final Activity activity;
    /**
     * Index into the stored network array; it is checked only when show() runs.
     */
    private final int position;

    public TweakEditor(Activity activity, int position, int mode) {
        this.activity = activity;
        this.position = position;
    }

    /**
     * Throws JSONException when the store is empty ("" is not a JSON array) or when the position
     * is outside the array.
     */
    public void show() throws JSONException {
        final ConfigStore store = new ConfigStore(activity, "Network");
        final JSONArray networks = new JSONArray(store.read());
        // This object is the one held inside networks, so edits to it reach networks.toString() in
        // the save handler.
        final JSONObject network = networks.getJSONObject(position);

        View view = activity.getLayoutInflater().inflate(R.layout.tweak_editor, null);
        final EditText name = view.findViewById(R.id.tweak_name);
        final EditText payload = view.findViewById(R.id.tweak_payload);
        final EditText proxyHost = view.findViewById(R.id.tweak_proxy_host);
        final EditText proxyPort = view.findViewById(R.id.tweak_proxy_port);
        // Missing keys fill the fields with "" rather than failing.
        name.setText(network.optString("Name", ""));
        payload.setText(network.optString("Payload", ""));
        proxyHost.setText(network.optString("ProxyHost", ""));
        proxyPort.setText(network.optString("ProxyPort", ""));

        new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setTitle(network.optString("Name", ""))
                .setView(view)
                .setPositiveButton("บันทึก", (dialog, which) -> {
                    try {
                        // put overwrites the keys in place and leaves the object's other keys as
                        // they were.
                        network.put("Name", name.getText().toString());
                        network.put("Payload", payload.getText().toString());
                        network.put("ProxyHost", proxyHost.getText().toString());
                        network.put("ProxyPort", proxyPort.getText().toString());
                        // The whole array is rewritten, so every other network is saved unchanged
                        // along with the edited one.
                        store.update(networks.toString());
                        // Runs only after the store write, so a refresh reads the new text.
                        MainActivity.refreshNetworks();
                    } catch (JSONException e) {
                        Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("ยกเลิก", null)
                .create().show();
    }
}
