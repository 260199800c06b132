package de.pelronex.picontrol.Classes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import de.pelronex.picontrol.R;

import java.util.List;
import java.util.Map;

/**
 * List of the devices connected to the Raspberry Pi on the overview; odd rows are striped like
 * the other lists.
 */
public class CustomSimpleAdapterOverviewDevices extends SimpleAdapter {

    public CustomSimpleAdapterOverviewDevices(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        if (position % 2 != 0) {
            v.setBackgroundDrawable(v.getContext().getResources().getDrawable(R.drawable.listview_background_blue_ripple));
        } else {
            v.setBackgroundDrawable(null);
        }
        return v;
    }
}
