/*
 * Renders network interface rows from JSON objects: the name, an icon for the kind of link, and
 * the address text. If the "option" value is a JSON object, the icon is a signal-strength icon
 * that getDrawableFromSignal picks from its "signal" value. Otherwise an ip other than "0" gets
 * the wired icon and an ip of "0" gets the disabled one. The address line shows the not-connected
 * string for "0" and the ip otherwise.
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

public class CustomArrayAdapterNetworkNetworks extends ArrayAdapter<JSONObject> {

    public CustomArrayAdapterNetworkNetworks(Context context, int resource, List<JSONObject> objects) {
        super(context, resource, objects);
    }

    public CustomArrayAdapterNetworkNetworks(Context context, int resource, int textViewResourceId, List<JSONObject> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.listview_item_network_networks, null);
        }

        if(position%2!=0){
            v.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.listview_background_blue_ripple));
        } else {
            v.setBackgroundDrawable(null);
        }

        try {
            JSONObject data = getItem(position);

            if(data!=null){
                ((TextView) v.findViewById(R.id.TextView)).setText(data.getString("interface"));

                // data.get throws when "option" is absent, so every item needs that key, even a
                // wired interface; the catch then leaves the icon and address unset.
                if(data.get("option") instanceof JSONObject) {
                    // Resources.getDrawable(id, theme) exists only from API 21; older devices take
                    // the one-argument overload, which resolves the drawable without a theme.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ((ImageView) v.findViewById(R.id.ImageView)).setImageDrawable(getContext().getResources().getDrawable(getDrawableFromSignal(data.getJSONObject("option").getInt("signal")), getContext().getTheme()));
                    } else{
                        ((ImageView) v.findViewById(R.id.ImageView)).setImageDrawable(getContext().getResources().getDrawable(getDrawableFromSignal(data.getJSONObject("option").getInt("signal"))));
                    }
                } else if(!data.getString("ip").equals("0")){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ((ImageView) v.findViewById(R.id.ImageView)).setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_network_signal_wire, getContext().getTheme()));
                    } else{
                        ((ImageView) v.findViewById(R.id.ImageView)).setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_network_signal_wire));
                    }
                } else{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ((ImageView) v.findViewById(R.id.ImageView)).setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_network_signal_disabled, getContext().getTheme()));
                    } else{
                        ((ImageView) v.findViewById(R.id.ImageView)).setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_network_signal_disabled));
                    }
                }

                // This check runs apart from the icon choice, so a wireless interface with ip "0"
                // shows a signal icon together with the not-connected text.
                if(data.getString("ip").equals("0")) {
                    ((TextView) v.findViewById(R.id.TextView2)).setText(getContext().getResources().getString(R.string.not_connected));
                } else{
                    ((TextView) v.findViewById(R.id.TextView2)).setText(data.getString("ip"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return v;
    }

    /**
     * Maps a signal value to one of five icons using inclusive upper bounds: 10 or less gives the
     * 0 icon, 11 to 25 the 25 icon, up to 50 the 50 icon, up to 75 the 75 icon, and anything above
     * that the 100 icon. For example 30 gives the 50 icon, and negative values fall into the first
     * band.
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
