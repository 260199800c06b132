/*
 * Renders memory rows from JSON objects: each row shows a name, a progress bar and a percent
 * label, on the same alternating background as the other list adapters. An object without "device"
 * is shown as the total row. That row is labelled with the total string and given a fixed
 * light-blue color.
 */
package de.pelronex.picontrol.Classes;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.pelronex.picontrol.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomArrayAdapterDetailedOverviewMemory extends ArrayAdapter<JSONObject> {

    public CustomArrayAdapterDetailedOverviewMemory(Context context, int resource, List<JSONObject> objects) {
        super(context, resource, objects);
    }

    public CustomArrayAdapterDetailedOverviewMemory(Context context, int resource, int textViewResourceId, List<JSONObject> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the row and sets the item's default text, which the
        // code below replaces.
        View v = super.getView(position, convertView, parent);

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.listview_item_detailed_overview_memory, null);
        }

        if(position%2!=0){
            v.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.listview_background_blue_ripple));
        } else {
            v.setBackgroundDrawable(null);
        }

        try {
            JSONObject data = getItem(position);

            // "percent" is read twice: getInt truncates a decimal for the bar and getString keeps
            // it for the label, so 42.7 draws 42 but shows "42.7%".
            if(data!=null){
                if(data.has("device")){
                    ((TextView) v.findViewById(R.id.TextView)).setText(data.getString("device"));
                } else{
                    ((TextView) v.findViewById(R.id.TextView)).setText(getContext().getResources().getString(R.string.total));
                    // setBackgroundColor replaces the drawable set above, so the total row gets
                    // this color whatever its position.
                    v.setBackgroundColor(Color.parseColor("#90CAF9"));
                }

                ((ProgressBar) v.findViewById(R.id.ProgressBar)).setProgress(data.getInt("percent"));
                ((TextView) v.findViewById(R.id.TextViewProgressBar)).setText(data.getString("percent") + "%");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return v;
    }
}
