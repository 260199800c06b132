/*
 * Binds search results on the login screen through SimpleAdapter and adds an info button to each
 * row whose entry has SSL. The button opens an alert dialog listing the entry's address and
 * certificate fields. These are read from the same map list the adapter was built with. The dialog
 * is created from the activity returned by LoginActivity.getInstance(), while string resources
 * come from the stored context.
 */
package de.pelronex.picontrol.Classes;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import de.pelronex.picontrol.LoginActivity;
import de.pelronex.picontrol.R;

import java.util.List;
import java.util.Map;

public class CustomSimpleAdapterLoginSearchPiControl extends SimpleAdapter {

    /**
     * This is the list given to the superclass, kept so the "ssl" flag and certificate values can
     * be read by position.
     */
    List<? extends Map<String, ?>> data;
    Context context;

    public CustomSimpleAdapterLoginSearchPiControl(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);

        this.data = data;
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        final ImageButton ib = (ImageButton) v.findViewById(R.id.imageButton);

        // Selecting a TextView is what lets marquee ellipsizing scroll its text.
        v.findViewById(R.id.textView).setSelected(true);
        v.findViewById(R.id.textView2).setSelected(true);

        // Only the exact string "false" hides the button. Any other value shows it, including a
        // Boolean false, and a missing "ssl" key throws.
        if (data.get(position).get("ssl").equals("false")) {
            ib.setVisibility(View.GONE);
        } else{
            ib.setVisibility(View.VISIBLE);
            // A focusable button inside a list row takes focus and stops the row's own item
            // clicks, so the button is made non-focusable.
            ib.setFocusable(false);

            // A new listener is set on every bind and replaces the one left from the row this view
            // showed before; it captures the final position.
            ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "address" and every ssl_* value are converted with toString(), so each must
                    // be present when the button is tapped.
                    View dialog_layout = LoginActivity.getInstance().getLayoutInflater().inflate(R.layout.dialog_login_search_picontrol_ssl, null);

                    ((TextView) dialog_layout.findViewById(R.id.textView)).setText(data.get(position).get("address").toString());
                    ((TextView) dialog_layout.findViewById(R.id.textView2)).setText(data.get(position).get("ssl_version").toString());
                    ((TextView) dialog_layout.findViewById(R.id.textView3)).setText(data.get(position).get("ssl_encryption").toString());
                    ((TextView) dialog_layout.findViewById(R.id.textView4)).setText(data.get(position).get("ssl_issuer").toString());
                    ((TextView) dialog_layout.findViewById(R.id.textView5)).setText(data.get(position).get("ssl_start").toString());
                    ((TextView) dialog_layout.findViewById(R.id.textView6)).setText(data.get(position).get("ssl_end").toString());
                    ((TextView) dialog_layout.findViewById(R.id.textView7)).setText(data.get(position).get("ssl_applicant").toString());

                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.getInstance());
                    builder.setTitle(context.getResources().getString(R.string.certificate_information));
                    builder.setView(dialog_layout);

                    builder.setPositiveButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    Dialog dialog = builder.create();
                    dialog.show();
                }
            });
        }

        return v;
    }
}
