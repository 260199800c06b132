/*
 * Fills the rows of a user list from JSON objects. Each row shows the "username" value and shows
 * an image only when "isLoggedIn" is true, with a blue ripple background on odd rows. The
 * superclass first builds or reuses the row view, and getView then overwrites its text, image
 * visibility and background.
 */
package de.pelronex.picontrol.Classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.pelronex.picontrol.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomArrayAdapterDetailedOverviewAllUsers extends ArrayAdapter<JSONObject> {

    public CustomArrayAdapterDetailedOverviewAllUsers(Context context, int resource, List<JSONObject> objects) {
        super(context, resource, objects);
    }

    public CustomArrayAdapterDetailedOverviewAllUsers(Context context, int resource, int textViewResourceId, List<JSONObject> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView builds the row from the layout given to the constructor, or reuses
        // convertView, and already sets a text from the item; the lines below overwrite that text.
        View v = super.getView(position, convertView, parent);

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.listview_item_detailed_overview_all_users, null);
        }

        // Odd positions get the blue ripple background, which gives alternating rows; even ones
        // none, also in a reused row view.
        if(position%2!=0){
            v.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.listview_background_blue_ripple));
        } else {
            v.setBackgroundDrawable(null);
        }

        try {
            JSONObject data = getItem(position);

            if(data!=null){
                if(data.getBoolean("isLoggedIn")){
                    v.findViewById(R.id.ImageView).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.ImageView).setVisibility(View.GONE);
                }

                ((TextView) v.findViewById(R.id.TextView)).setText(data.getString("username"));
            }
        } catch (JSONException e) {
            // If a key is missing or has the wrong type, the row keeps whatever the superclass or
            // a reused view left in it, and the rest of the list still renders.
            e.printStackTrace();
        }

        return v;
    }
}
