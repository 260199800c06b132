/*
 * Shows a device's network details, fetched from "v1/network.php" through ServerResponseHandler,
 * as lists of connections and traffic, one block per WLAN key, and the hostname. Every refresh
 * path (the swipe gesture, the refresh menu item, a finished SSH command and the handler's retry
 * callback) starts a new AsyncTaskNetworkInfos, and its onPostExecute rebuilds the screen from the
 * returned JSON. The WLAN blocks are inflated at runtime and kept in viewIncludes, so each rebuild
 * can remove the previous ones before adding new ones. Tapping a connection or WLAN row opens a
 * dialog built from that row's JSON object.
 */
package de.pelronex.picontrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.pelronex.picontrol.Classes.CustomArrayAdapterNetworkNetworks;
import de.pelronex.picontrol.Classes.CustomArrayAdapterNetworkTraffic;
import de.pelronex.picontrol.Classes.CustomArrayAdapterNetworkWlan;
import de.pelronex.picontrol.Classes.ListViewHelper;
import de.pelronex.picontrol.Classes.Other;
import de.pelronex.picontrol.Classes.SSHLogin;
import de.pelronex.picontrol.Classes.ServerResponseHandler;
import de.pelronex.picontrol.Classes.Session.SessionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkFragment extends Fragment implements
        SSHLogin.OnSSHLoginTaskCompleted,
        ServerResponseHandler.OnServerResponseHandlerRetry {
    View rootView;
    SessionManager sessionManager;
    /**
     * Holds only the WLAN blocks added by onPostExecute, so the next result can detach exactly
     * those views and leave the layout's own children in place.
     */
    List<View> viewIncludes;
    /**
     * Shared by every refresh path; onPostExecute always sets it back to not refreshing, whether
     * or not data arrived.
     */
    SwipeRefreshLayout swipeRefreshNetwork;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_network, container, false);
        sessionManager = new SessionManager(MainActivity.getInstance());

        // The loading screen stays up until the first onPostExecute that gets a non-null result
        // reaches its final step and hides it.
        rootView.findViewById(R.id.LoadingScreen).setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.TextViewLoadingScreen)).setText(getResources().getString(R.string.network));

        viewIncludes = new ArrayList<View>();

        swipeRefreshNetwork = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshNetwork);
        swipeRefreshNetwork.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A new task object is needed on each refresh, because an AsyncTask instance can
                // be executed only once.
                new AsyncTaskNetworkInfos().execute();
            }
        });

        new AsyncTaskNetworkInfos().execute();

        return rootView;
    }

    /**
     * The String result of the background step is only a marker; onPostExecute ignores it and
     * reads the parsed JSON from serverResponseHandler instead.
     */
    private class AsyncTaskNetworkInfos extends AsyncTask<String, Integer, String> {
        ServerResponseHandler serverResponseHandler;
        boolean error = false;
        JSONObject data = null;

        @Override
        protected String doInBackground(String... params) {
            serverResponseHandler = new ServerResponseHandler(MainActivity.getInstance());
            // The "network" tag comes back through onServerResponseHandlerRetry, which starts a
            // fresh fetch only when it sees this exact string.
            serverResponseHandler.setRetryListener(NetworkFragment.this, "network");
            serverResponseHandler.execute("v1/network.php");

            // The return value carries no data; the response is read later through getResult on
            // the same handler instance.
            return "success";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // A null result means nothing usable arrived, so the spinner is stopped and every
                // existing view, including the loading screen, is left as it was.
                JSONObject data = serverResponseHandler.getResult();
                if (data == null) {
                    swipeRefreshNetwork.setRefreshing(false);
                    return;
                }

                // Without this removal each refresh would stack another copy of every WLAN block.
                // For example, two keys add two blocks, and the next refresh detaches both before
                // inserting the new ones.
                for (View view : viewIncludes) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                viewIncludes.clear();

                /**
                 * Networks BEGIN
                 */
                    List<JSONObject> jsonObjectListNetwork = new ArrayList<>();
                    // Copies the "networkConnections" array into a List for the adapter. A missing
                    // key or non-object entry throws JSONException, which jumps to the outer catch
                    // and skips all later sections, while the spinner and loading screen are still
                    // reset afterwards.
                    for (int i = 0; i < data.getJSONArray("networkConnections").length(); i++) {
                        JSONObject jsonObject = data.getJSONArray("networkConnections").getJSONObject(i);
                        jsonObjectListNetwork.add(jsonObject);
                    }

                    ListView listViewNetworks = (ListView) rootView.findViewById(R.id.ListViewNetworkNetworks);
                    CustomArrayAdapterNetworkNetworks adapterNetwork = new CustomArrayAdapterNetworkNetworks(MainActivity.getInstance().getApplicationContext(), R.layout.listview_item_network_networks, R.id.TextView, jsonObjectListNetwork);
                    listViewNetworks.setAdapter(adapterNetwork);

                    ListViewHelper listViewHelper = new ListViewHelper();
                    // Runs after setAdapter, so the helper works on the list with its items
                    // already attached.
                    listViewHelper.getListViewSize(listViewNetworks, 40);

                    listViewNetworks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                            try {
                                View dialogView = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.dialog_network_networks_info, null);
                                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.getInstance());

                                // The "option" value is only shown when it is a JSON object
                                // holding "ssid" and "signal"; any other value hides the whole
                                // connected row.
                                if (jsonObjectListNetwork.get(position).get("option") instanceof JSONObject) {
                                    ((TextView) dialogView.findViewById(R.id.TextViewConnected)).setText(jsonObjectListNetwork.get(position).getJSONObject("option").getString("ssid") + " (" + getResources().getString(R.string.signal_strength) + ": " + jsonObjectListNetwork.get(position).getJSONObject("option").getInt("signal") + "%)");
                                } else {
                                    dialogView.findViewById(R.id.LinearLayoutConnected).setVisibility(View.GONE);
                                }

                                ((TextView) dialogView.findViewById(R.id.TextView)).setText(jsonObjectListNetwork.get(position).getString("ip"));
                                ((TextView) dialogView.findViewById(R.id.TextView2)).setText(jsonObjectListNetwork.get(position).getString("mac"));

                                // The interface name becomes the dialog title, and "ip" and "mac"
                                // fill the two text fields, so a row missing any of these keys
                                // throws and no dialog is shown.
                                dialog.setTitle(jsonObjectListNetwork.get(position).getString("interface"));
                                dialog.setView(dialogView);

                                dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                dialog.setNeutralButton(getResources().getString(R.string.open_ip_address), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse("http://" + jsonObjectListNetwork.get(position).getString("ip")));
                                            startActivity(intent);
                                        } catch (JSONException JSONEx) {
                                            JSONEx.printStackTrace();
                                        }
                                    }
                                });

                                dialog.show();
                            } catch (JSONException JSONEx) {
                                JSONEx.printStackTrace();
                            }
                        }
                    });
                /**
                 * Networks END
                 */

                /**
                 * Traffic BEGIN
                 */
                    ListView listViewTraffic = (ListView) rootView.findViewById(R.id.ListViewNetworkTraffic);
                    // The traffic list reuses the same connection objects as the networks list, so
                    // both lists show one row per entry of "networkConnections".
                    CustomArrayAdapterNetworkTraffic adapterTraffic = new CustomArrayAdapterNetworkTraffic(MainActivity.getInstance().getApplicationContext(), R.layout.listview_item_network_traffic, R.id.TextView, jsonObjectListNetwork);
                    listViewTraffic.setAdapter(adapterTraffic);

                    listViewHelper = new ListViewHelper();
                    listViewHelper.getListViewSize(listViewTraffic, 40);
                /**
                 * Traffic END
                 */

                /**
                 * WLAN BEGIN
                 */
                    Iterator<String> keys = data.getJSONObject("wlan").keys();
                    // Counts the WLAN keys handled so far and sets each block's insert position in
                    // the outer layout.
                    int i = 0;
                    while (keys.hasNext()) {
                        final String key = keys.next();
                        // A new list per key matters because the item click listener below
                        // captures it, so each block's dialog reads its own key's entries.
                        List<JSONObject> jsonObjectListWlan = new ArrayList<>();
                        for (int j = 0; j < data.getJSONObject("wlan").getJSONArray(key).length(); j++) {
                            JSONObject jsonObject = data.getJSONObject("wlan").getJSONArray(key).getJSONObject(j);
                            jsonObjectListWlan.add(jsonObject);
                        }

                        View viewWlan = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.include_linear_layout_network_wlan, null);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // The bottom margin is the value 16 passed through Other.toDp and
                        // separates consecutive WLAN blocks.
                        layoutParams.setMargins(0,0,0,new Other().toDp(MainActivity.getInstance(), 16));
                        viewWlan.setLayoutParams(layoutParams);

                        ((TextView) viewWlan.findViewById(R.id.TextViewNetworkWlanSsid)).setText(key);

                        ListView listViewWlan = (ListView) viewWlan.findViewById(R.id.ListViewNetworkWlans);
                        CustomArrayAdapterNetworkWlan adapterWlan = new CustomArrayAdapterNetworkWlan(MainActivity.getInstance().getApplicationContext(), R.layout.listview_item_network_wlan, R.id.TextView, jsonObjectListWlan);

                        View emptyView = viewWlan.findViewById(R.id.ListViewEmptyViewNetworkWlans);
                        View buttonEnableWlan = emptyView.findViewById(R.id.Button);
                        buttonEnableWlan.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Sends the "wlan" custom command through SSHLogin with this
                                // fragment as listener; its completion callback,
                                // onSSHLoginTaskCompleted, starts a new fetch so the block
                                // reflects the change.
                                new SSHLogin().executeCustomCommand("wlan", "v1/network.php", NetworkFragment.this);
                            }
                        });
                        // The empty view, with its enable button, is what the user sees for a key
                        // whose array has no entries, since a ListView shows its empty view while
                        // the adapter is empty.
                        listViewWlan.setEmptyView(emptyView);

                        listViewWlan.setAdapter(adapterWlan);

                        listViewHelper = new ListViewHelper();
                        listViewHelper.getListViewSize(listViewWlan, 40);

                        listViewWlan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                try {
                                    View dialogView = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.dialog_network_wlan_info, null);
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.getInstance());

                                    ((TextView) dialogView.findViewById(R.id.TextView)).setText(jsonObjectListWlan.get(position).getString("mac"));
                                    ((TextView) dialogView.findViewById(R.id.TextView2)).setText(jsonObjectListWlan.get(position).getString("encryption"));
                                    ((TextView) dialogView.findViewById(R.id.TextView3)).setText(jsonObjectListWlan.get(position).getString("signal") + "%");
                                    ((TextView) dialogView.findViewById(R.id.TextView4)).setText(jsonObjectListWlan.get(position).getString("channel"));

                                    dialog.setTitle(jsonObjectListWlan.get(position).getString("ssid"));
                                    dialog.setView(dialogView);

                                    dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                                    dialog.show();
                                } catch (JSONException JSONEx) {
                                    JSONEx.printStackTrace();
                                }
                            }
                        });

                        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.LinearLayoutOuterNetwork);
                        // Inserting at i + 1 keeps the layout's first child on top and places
                        // blocks in key order beneath it, for example keys at indices 1 and 2 for
                        // two keys.
                        linearLayout.addView(viewWlan, i + 1);

                        viewIncludes.add(viewWlan);

                        i++;
                    }
                /**
                 * WLAN END
                 */

                /**
                 * Hostname BEGIN
                 */
                    TextView textViewNetworkHostname = (TextView) rootView.findViewById(R.id.TextViewNetworkHostname);
                    // Html.fromHtml renders the hostname in bold after the localized label; the
                    // hostname text itself is inserted into the markup unescaped.
                    textViewNetworkHostname.setText(Html.fromHtml(rootView.getResources().getString(R.string.your_raspberry_pi_will_be_shown_on_the_network_under_the_following_name) + ": <strong>" + data.getString("hostname") + "</strong>"));
                /**
                 * Hostname END
                 */
            } catch (JSONException JSONEx) {
                JSONEx.printStackTrace();
            }

            swipeRefreshNetwork.setRefreshing(false);

            // Reached after both a successful parse and a caught JSONException, so a malformed
            // response still removes the loading screen.
            rootView.findViewById(R.id.LoadingScreen).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.detailed_overview, menu);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the system would not invoke onCreateOptionsMenu, and the refresh item
        // would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // The menu path bypasses the swipe gesture, so the spinner is turned on by hand to
                // match the swipe refresh.
                swipeRefreshNetwork.setRefreshing(true);
                new AsyncTaskNetworkInfos().execute();
                break;
        }
        // The superclass result is returned even after handling the refresh item, so this item is
        // never reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSSHLoginTaskCompleted(String command) {
        // Called after the WLAN enable command finishes; the command string is not checked, so
        // every SSH completion triggers a full reload.
        swipeRefreshNetwork.setRefreshing(true);
        new AsyncTaskNetworkInfos().execute();
    }

    @Override
    public void onServerResponseHandlerRetry(Object object) {
        // Only the String tag registered in doInBackground starts a retry; any other object, or a
        // different string, is ignored.
        if (object instanceof String) {
            if (object.equals("network")) {
                swipeRefreshNetwork.setRefreshing(true);
                new AsyncTaskNetworkInfos().execute();
            }
        }
    }
}
