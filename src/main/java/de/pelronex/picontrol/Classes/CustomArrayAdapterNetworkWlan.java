/*
 * Renders scanned wireless networks from JSON objects, over alternating backgrounds. Each row
 * shows the "ssid" as its title, a signal icon that getDrawableFromSignal picks from "signal", and
 * the "mac" as a second line. Values are read in that order, so a missing or wrongly typed key
 * stops filling the row at that point.
 */
package de.pelronex.picontrol.Classes;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelronex.picontrol.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomArrayAdapterNetworkWlan extends ArrayAdapter<JSONObject> {

    public CustomArrayAdapterNetworkWlan(Context context, int resource, List<JSONObject> objects) {
        super(context, resource, objects);
    }

    public CustomArrayAdapterNetworkWlan(Context context, int resource, int textViewResourceId, List<JSONObject> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.listview_item_network_wlan, null);
        }

        if(position%2!=0){
            v.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.listview_background_blue_ripple));
        } else {
            v.setBackgroundDrawable(null);
        }

        try {
            JSONObject data = getItem(position);

            if(data!=null){
                ((TextView) v.findViewById(R.id.TextView)).setText(data.getString("ssid"));

                // Theme-aware getDrawable(id, theme) is available only from API 21; below that the
                // one-argument overload is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ((ImageView) v.findViewById(R.id.ImageView)).setImageDrawable(getContext().getResources().getDrawable(getDrawableFromSignal(data.getInt("signal")), getContext().getTheme()));
                } else{
                    ((ImageView) v.findViewById(R.id.ImageView)).setImageDrawable(getContext().getResources().getDrawable(getDrawableFromSignal(data.getInt("signal"))));
                }

                ((TextView) v.findViewById(R.id.TextView2)).setText(data.getString("mac"));
            }
        } catch (JSONException e) {
            // After an exception, fields not yet set keep the content of the reused convertView,
            // so a row can show another network's icon or mac.
            e.printStackTrace();
        }

        return v;
    }

    /**
     * Uses the same five inclusive bands as the copy in CustomArrayAdapterNetworkNetworks, so both
     * must be changed together to keep the icons consistent. A value of 75 gives the 75 icon, 76
     * gives the 100 icon, and 10 or below gives the 0 icon.
     */
    private int getDrawableFromSignal(int signal){
        if(signal<=10)
            return R.drawable.ic_network_signal_0;
        else if (signal<=25)
            return R.drawable.ic_network_signal_25;
        else if(signal<=50)
            return R.drawable.ic_network_signal_50;
        else if(signal<=75)
            return R.drawable.ic_network_signal_75;
        else
            return R.drawable.ic_network_signal_100;
    }
}
