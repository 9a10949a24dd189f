/*
 * Builds the rows of a spinner of server entries held as JSONObjects, with both spinner views
 * built by buildServerItemView. Each call inflates a new row showing the server Name, a status
 * line and a flag image. The status line is looked up by server name in the stored "Online"
 * configuration, and the flag is loaded from the assets path flag/<Flag>.png, with main_icon as
 * the fallback.
 */
package app.spinner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vpn.render.R;

import app.storage.ConfigStore;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerSpinnerAdapter extends ArrayAdapter<JSONObject> {

    public ServerSpinnerAdapter(Context context, ArrayList< JSONObject > data) {
        super(context, R.layout.layout_spinner_servers, data);
    }

    @Override
    public JSONObject getItem(int iPosition) {
        return super.getItem(iPosition);
    }

    @Override    
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildServerItemView(position, convertView, parent);
    }

    @Override    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return buildServerItemView(position, convertView, parent);
    }

    /**
     * iConvertView is ignored, so a new row is inflated on every call.
     */
    public View buildServerItemView(int iPosition, View iConvertView, ViewGroup iParent) {
        View vServerItem = LayoutInflater.from(getContext()).inflate(R.layout.layout_spinner_servers, iParent, false);
        TextView vServerName = vServerItem.findViewById(R.id.serverName);
        TextView vServerType = vServerItem.findViewById(R.id.serverType);
        ImageView vServerImage = vServerItem.findViewById(R.id.serverImage);

        JSONObject vCurrentItem = getItem(iPosition);
        try {
            String vName = vCurrentItem.getString("Name");
            String vFlag = vCurrentItem.getString("Flag");
            // The value is discarded; the call only makes a missing ServerType throw, which sends
            // control to the outer catch and leaves the row unfilled.
            vCurrentItem.getString("ServerType");
            // Default HTML status shown when no stored online text exists for this server.
            String vMessage = "<font color=#3399FF>\u0e23\u0e2d\u0e2d\u0e31\u0e1b\u0e40\u0e14\u0e15...</font>";

            /* online status text for this server, if present */
            try {
                // The stored text is parsed as a JSONObject keyed by server name. Example:
                // {"SG1":{"text":"Online"}} gives "Online" for Name "SG1". A missing entry or a
                // missing "text" key throws a JSONException and keeps the default message.
                ConfigStore vConfig = new ConfigStore(getContext(), "Online");
                JSONObject vServerList = new JSONObject(vConfig.read()).getJSONObject(vName);
                vMessage = vServerList.getString("text");
            } catch (JSONException e) {}

            // fromHtml turns the font colour markup into styled text.
            vServerType.setText(Html.fromHtml(vMessage));
            vServerName.setText(vName);

            try {
                StringBuffer vFlagPath = new StringBuffer();
                // Example: Flag "th" gives "flag/th.png".
                vFlagPath.append("flag/").append(vFlag).append(".png");

                InputStream vFlagStream = getContext().getAssets().open(vFlagPath.toString());
                vServerImage.setImageDrawable(Drawable.createFromStream(vFlagStream, null));
                // The stream is closed only after a successful decode; if open or decode throws,
                // control goes to the catch and the stream is not closed here.
                if (vFlagStream != null) vFlagStream.close();

            } catch (Exception e) {
                vServerImage.setImageResource(R.drawable.main_icon);
            }
        } catch (Exception e) {e.printStackTrace();} 
        /* this catches for creation errors if this server item does not exist */
        return vServerItem;
    }
}
