/*
 * Renders per-interface traffic rows from JSON objects: the interface name plus the sent and
 * received amounts, formatted through ConverterManager.Byte. Odd rows get the plain blue
 * background drawable instead of the ripple variant used by the other list adapters; even rows get
 * none.
 */
package de.pelronex.picontrol.Classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.pelronex.picontrol.Classes.Converter.ConverterManager;
import de.pelronex.picontrol.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomArrayAdapterNetworkTraffic extends ArrayAdapter<JSONObject> {

    public CustomArrayAdapterNetworkTraffic(Context context, int resource, List<JSONObject> objects) {
        super(context, resource, objects);
    }

    public CustomArrayAdapterNetworkTraffic(Context context, int resource, int textViewResourceId, List<JSONObject> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass creates or reuses the row and sets a default text from the item; all
        // three text views are then overwritten.
        View v = super.getView(position, convertView, parent);

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.listview_item_network_traffic, null);
        }

        if(position%2!=0){
            v.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.listview_background_blue));
        } else {
            v.setBackgroundDrawable(null);
        }

        // "sent" and "receive" are read whole (as double, like the memory dialog's bytes), since
        // traffic counters pass 2 GiB. A missing key throws and leaves the row partly filled.
        try {
            JSONObject data = getItem(position);

            // A new ConverterManager is built for each formatted value, so each getView builds
            // two.
            if(data!=null){
                ((TextView) v.findViewById(R.id.TextView)).setText(data.getString("interface"));
                ((TextView) v.findViewById(R.id.TextView2)).setText(new ConverterManager().Byte(data.getDouble("sent"), true));
                ((TextView) v.findViewById(R.id.TextView3)).setText(new ConverterManager().Byte(data.getDouble("receive"), true));
            }
        } catch (JSONException e) {
            // After a JSON failure, a reused row keeps the previous item's values in the fields
            // not yet set.
            e.printStackTrace();
        }

        return v;
    }
}
