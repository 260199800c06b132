/*
 * Renders process rows from JSON objects, over alternating blue ripple backgrounds. Each row shows
 * the "pid", the "status" passed through ConverterManager.ProcessStatus, and the "command".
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

public class CustomArrayAdapterProcessesProcesses extends ArrayAdapter<JSONObject> {

    public CustomArrayAdapterProcessesProcesses(Context context, int resource, List<JSONObject> objects) {
        super(context, resource, objects);
    }

    public CustomArrayAdapterProcessesProcesses(Context context, int resource, int textViewResourceId, List<JSONObject> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the row and sets the item's default text, which the
        // lines below overwrite.
        View v = super.getView(position, convertView, parent);

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.listview_item_processes_processes, null);
        }

        if(position%2!=0){
            v.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.listview_background_blue_ripple));
        } else {
            v.setBackgroundDrawable(null);
        }

        try {
            JSONObject data = getItem(position);

            // Fields are filled in the order pid, status, command; getString throws on the first
            // missing key and leaves the later fields as the reused view had them.
            if(data!=null){
                ((TextView) v.findViewById(R.id.TextView)).setText(data.getString("pid"));
                ((TextView) v.findViewById(R.id.TextView2)).setText(ConverterManager.ProcessStatus(data.getString("status")));
                ((TextView) v.findViewById(R.id.TextView3)).setText(data.getString("command"));
            }
        } catch (JSONException e) {
            // The exception is only printed; the row is still returned and shown.
            e.printStackTrace();
        }

        return v;
    }
}
