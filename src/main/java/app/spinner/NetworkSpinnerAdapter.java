/*
 * Builds the rows of a spinner of network profiles held as JSONObjects. The closed view and the
 * drop-down view both call buildNetworkItemView, which inflates a new row each time. It reads
 * Name, Info, VPNTunMod and VPNMod from the item, builds a tunnel/payload label from the two
 * numeric modes, and picks an icon by searching the name for substrings. Any JSON error is caught
 * and printed, and the row is returned with whatever was filled in before the error.
 */
package app.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vpn.render.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Each item is one network profile object; the list passed to the constructor backs the adapter,
 * so adapter positions match list indices.
 */
public class NetworkSpinnerAdapter extends ArrayAdapter<JSONObject> {

    public NetworkSpinnerAdapter(Context context, ArrayList< JSONObject > data) {
        super(context, R.layout.layout_spinner_networks, data);
    }

    /**
     * Returns the item already typed as JSONObject, so callers need no cast.
     */
    @Override
    public JSONObject getItem(int iPosition) {
        return super.getItem(iPosition);
    }

    /**
     * The closed spinner shows the same row layout as the drop-down entries.
     */
    @Override    public View getView(int position, View convertView, ViewGroup parent) {
        return buildNetworkItemView(position, convertView, parent);
    }

    @Override    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return buildNetworkItemView(position, convertView, parent);
    }

    /**
     * iConvertView is never reused, so each call inflates a fresh row; passing false for
     * attachToRoot leaves adding the view to the spinner.
     */
    public View buildNetworkItemView(int iPosition, View iConvertView, ViewGroup iParent) {
        View vNetworkItem = LayoutInflater.from(getContext()).inflate(R.layout.layout_spinner_networks, iParent, false);
        TextView vNetworkName = vNetworkItem.findViewById(R.id.networkName);
        TextView vNetworkInfo = vNetworkItem.findViewById(R.id.networkInfo);
        TextView vTunType = vNetworkItem.findViewById(R.id.networkTunType);
        ImageView vNetworkImage = vNetworkItem.findViewById(R.id.networkImage);

        JSONObject vCurrentItem = getItem(iPosition);
        try {
            StringBuffer vNetTypeString = new StringBuffer();
            // getInt throws a JSONException if the key is missing or not numeric, which jumps to
            // the catch before any text is set, so the row keeps the layout's defaults.
            int vTunnelMode = vCurrentItem.getInt("VPNTunMod");
            int vPayloadMode = vCurrentItem.getInt("VPNMod");

            String vName = vCurrentItem.getString("Name");
            String vInfo = vCurrentItem.getString("Info");

            // Example: VPNTunMod 1 with VPNMod 1 gives "SSH/SSL". Values outside 0–1 or 0–2 add
            // nothing for that part, so tunnel 3 with payload 2 gives just "DIRECT".
            if(vTunnelMode == 0) vNetTypeString.append("OVPN/");
            else if (vTunnelMode == 1) vNetTypeString.append("SSH/");

            if(vPayloadMode == 0) vNetTypeString.append("INJECT");
            else if(vPayloadMode == 1) vNetTypeString.append("SSL");
            else if(vPayloadMode == 2) vNetTypeString.append("DIRECT");

            vNetworkName.setText(vName);
            vNetworkInfo.setText(vInfo);
            vTunType.setText(vNetTypeString);

            // The info text was already set above; this step only forces the view visible when
            // there is text, so an empty Info keeps the visibility given in the layout.
            if(!vInfo.isEmpty()){
                vNetworkInfo.setVisibility(View.VISIBLE);
                vNetworkInfo.setText(vInfo);
            }
           // Checks are case-sensitive substring tests taken in order, and the first match wins.
           // Order matters: "gtm" must come before "tm" because "gtm" contains "tm", and a short
           // key such as "du" catches any name containing those letters. Example: "gtm promo" gets
           // ic_gtm, while "Dtac" in lower case as "dtac" matches none of the capitalised keys.
           if(vName.contains("data")){
                setIconResource(vNetworkImage, R.drawable.ic_data);

            }
            else if(vName.contains("Ais")){
                setIconResource(vNetworkImage, R.drawable.ais);

            }
            else if(vName.contains("True")){
                setIconResource(vNetworkImage, R.drawable.ic_true);

            }
            else if(vName.contains("Dtac")){
                setIconResource(vNetworkImage, R.drawable.dtac);

            }
            else if(vName.contains("wifi")){
                setIconResource(vNetworkImage, R.drawable.ic_data);

            }
            else if(vName.contains("etisalat")){
                setIconResource(vNetworkImage, R.drawable.ic_etisalat);

            }
            else if(vName.contains("du")){
                setIconResource(vNetworkImage, R.drawable.ic_du);

            }
            else if(vName.contains("zain")){
                setIconResource(vNetworkImage, R.drawable.ic_zain);

            }
            else if(vName.contains("stc")){
                setIconResource(vNetworkImage, R.drawable.ic_stc);

            }
            else if(vName.contains("mobily")){
                setIconResource(vNetworkImage, R.drawable.ic_mobily);

            }
            else if(vName.contains("vivobee")){
                setIconResource(vNetworkImage, R.drawable.ic_vivobee);

            }

            else if(vName.contains("vivobe")){
                setIconResource(vNetworkImage, R.drawable.ic_vivobee);

            }
            else if(vName.contains("vodafone")){
                setIconResource(vNetworkImage, R.drawable.ic_vodafone);

            }
            else if(vName.contains("ooredoo")){
                setIconResource(vNetworkImage, R.drawable.ic_ooredoo);

            }
            else if(vName.contains("dhiraagu")){
                setIconResource(vNetworkImage, R.drawable.ic_dhiraagu);

            }
            else if(vName.contains("lebera")){
                setIconResource(vNetworkImage, R.drawable.ic_lebera);

            }
            else if(vName.contains("jio")){
                setIconResource(vNetworkImage, R.drawable.ic_jio);

            }
            else if(vName.contains("airtel")){
                setIconResource(vNetworkImage, R.drawable.ic_airtel);

            }
            else if(vName.contains("digi")){
                setIconResource(vNetworkImage, R.drawable.ic_digi);

            }
            else if(vName.contains("starhub")){
                setIconResource(vNetworkImage, R.drawable.ic_starhub);

            }
            else if(vName.contains("imagin")) {
               setIconResource(vNetworkImage, R.drawable.ic_imagin);

            }
            else if(vName.contains("whatsapp")){
                setIconResource(vNetworkImage, R.drawable.ic_whatsapp);

            }
            else if(vName.contains("facebook")){
                setIconResource(vNetworkImage, R.drawable.ic_facebook);

            }
            else if(vName.contains("twitter")){
                setIconResource(vNetworkImage, R.drawable.ic_twitter);

            }
            else if(vName.contains("youtube")){
                setIconResource(vNetworkImage, R.drawable.ic_youtube);

            }
            else if(vName.contains("wechat")){
                setIconResource(vNetworkImage, R.drawable.ic_wechat);

            }
            else if(vName.contains("netflix")){
                setIconResource(vNetworkImage, R.drawable.ic_netflix);

            }
            else if(vName.contains("tiktok")){
                setIconResource(vNetworkImage, R.drawable.ic_tiktok);

            }
            else if(vName.contains("gtm")){
                setIconResource(vNetworkImage, R.drawable.ic_gtm);

            }
            else if(vName.contains("globe")){
                setIconResource(vNetworkImage, R.drawable.ic_globe);

            }

            else if(vName.contains("tm")){
                setIconResource(vNetworkImage, R.drawable.ic_tm);

            }
            else if(vName.contains("smart")){
                setIconResource(vNetworkImage, R.drawable.ic_smart);

            }
            else if(vName.contains("tnt")){
                setIconResource(vNetworkImage, R.drawable.ic_tnt);

            }
            else if(vName.contains("sun")){
                setIconResource(vNetworkImage, R.drawable.ic_sun);

            }
            else if(!vName.contains("gomo") && !vName.contains("dito")){
                setIconResource(vNetworkImage, R.drawable.main_icon);
            }

        } catch (Exception e) {e.printStackTrace();} /* this catches for creation errors if this network item does not exist */
        return vNetworkItem;
    }

    /**
     * Thin wrapper that every icon choice above goes through when setting a drawable resource.
     */
    public void setIconResource(ImageView img, int resDrawable){
        img.setImageResource(resDrawable);
    }
}
