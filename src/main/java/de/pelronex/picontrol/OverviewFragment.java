/*
 * Shows a status summary of the remote machine and lets the user restart or shut it down.
 * AsyncTaskOverviewInfos does each load: it sends the request in the background, then fills text
 * views, progress bars and a device list on the UI thread. The task starts on creation, on the
 * pull-to-refresh gesture, on the refresh menu item and on the retry callback tagged "overview".
 * Restart and shutdown first ask for confirmation, then send a command through SSHLogin. Its
 * completion callback shows a dialog that can only end in logging the user out. rootView,
 * sessionManager and swipeRefreshOverview are set in onCreateView and read later by the task and
 * callbacks, so those must not run before it.
 */
package de.pelronex.picontrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.pelronex.picontrol.Classes.CustomSimpleAdapterOverviewDevices;
import de.pelronex.picontrol.Classes.ListViewHelper;
import de.pelronex.picontrol.Classes.SSHLogin;
import de.pelronex.picontrol.Classes.ServerResponseHandler;
import de.pelronex.picontrol.Classes.Session.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both callbacks so that SSH command completion and server retry requests come back to
 * this fragment, which passes itself as the listener in each case.
 */
public class OverviewFragment extends Fragment implements SSHLogin.OnSSHLoginTaskCompleted, ServerResponseHandler.OnServerResponseHandlerRetry {
    View rootView;
    SessionManager sessionManager;
    SwipeRefreshLayout swipeRefreshOverview;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing container still lets the layout's root parameters resolve.
        this.rootView = inflater.inflate(R.layout.fragment_overview, container, false);

        // Read only by the logout that follows a confirmed restart or shutdown.
        sessionManager = new SessionManager(MainActivity.getInstance());

        //LoadingScreen
        rootView.findViewById(R.id.LoadingScreen).setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.TextViewLoadingScreen)).setText(getResources().getString(R.string.overview));

        swipeRefreshOverview = rootView.findViewById(R.id.swipeRefreshOverview);
        swipeRefreshOverview.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe gesture shows the spinner by itself, so no setRefreshing(true) is
                // needed here. Each refresh builds a new task because an AsyncTask instance can be
                // executed only once.
                new AsyncTaskOverviewInfos().execute();
            }
        });

        // Initial load. The loading screen made visible above is hidden only when a task's
        // onPostExecute gets a non-null result, whether or not parsing then succeeds.
        new AsyncTaskOverviewInfos().execute();

        rootView.findViewById(R.id.ButtonDetailedOverview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = MainActivity.getInstance().getSupportFragmentManager().beginTransaction();
                // The four animations are enter, exit, pop-enter and pop-exit, so the fade plays
                // both on opening the detail view and on going back.
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
                // addToBackStack lets the back button return to this overview instead of leaving
                // the activity.
                fragmentTransaction.replace(R.id.container, new DetailedOverviewFragment()).addToBackStack(null).commit();
            }
        });

        rootView.findViewById(R.id.ButtonRestart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.getInstance());
                dialog.setTitle(getResources().getString(R.string.restart));
                dialog.setMessage(getResources().getString(R.string.do_you_really_want_restart_your_raspberry_pi));
                dialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        SSHLogin sshLogin = new SSHLogin();
                        sshLogin.setSilentExecute(true);
                        // Runs silently with this fragment as listener. Restart and shutdown pass
                        // the same script path and differ only in this command string, which is
                        // what onSSHLoginTaskCompleted branches on.
                        sshLogin.executeCustomCommand("restart", "v1/shutdown.php", OverviewFragment.this);
                    }
                });
                dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        rootView.findViewById(R.id.ButtonShutdown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.getInstance());
                dialog.setTitle(getResources().getString(R.string.shutdown));
                dialog.setMessage(getResources().getString(R.string.do_you_really_want_shutdown_your_raspberry_pi));
                dialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        SSHLogin sshLogin = new SSHLogin();
                        sshLogin.setSilentExecute(true);
                        // Same call as restart but with "shutdown", which selects the other branch
                        // of onSSHLoginTaskCompleted.
                        sshLogin.executeCustomCommand("shutdown", "v1/shutdown.php", OverviewFragment.this);
                    }
                });
                dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.overview, menu);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the framework never calls onCreateOptionsMenu or onOptionsItemSelected for
        // this fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A programmatic refresh does not show the spinner by itself, so it is switched on
                // before the task starts; onPostExecute switches it off.
                swipeRefreshOverview.setRefreshing(true);
                new AsyncTaskOverviewInfos().execute();
                break;
        }
        // Returns the superclass result even after the refresh item was handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * One-shot loader. doInBackground builds and executes the request off the UI thread.
     * onPostExecute reads the handler's result and updates the views, which must happen on the UI
     * thread.
     */
    private class AsyncTaskOverviewInfos extends AsyncTask<String, Integer, String> {
        ServerResponseHandler serverResponseHandler;
        boolean error = false;
        JSONObject data = null;
        @Override
        protected String doInBackground(String... params) {
            serverResponseHandler = new ServerResponseHandler(MainActivity.getInstance());
            // Semicolon-separated list of fields, sent under the key "data". Each name matches a
            // key read in onPostExecute, so adding a displayed value means adding its name here
            // too.
            serverResponseHandler.addData("data", "startTime;runtime;cpuClock;cpuLoad;cpuTemp;ramPercentage;memoryUsed;memoryFree;memoryTotal;devices");
            // The tag "overview" is the value onServerResponseHandlerRetry checks before starting
            // another load.
            serverResponseHandler.setRetryListener(OverviewFragment.this, "overview");
            serverResponseHandler.execute("v1/overview.php");

            // onPostExecute ignores this return value and reads the result from
            // serverResponseHandler instead.
            return "success";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                JSONObject data = serverResponseHandler.getResult();
                // With no result only the spinner is stopped. The loading screen keeps its current
                // visibility, so on the first load it stays shown.
                if (data == null) {
                    swipeRefreshOverview.setRefreshing(false);
                    return;
                }

                ((TextView) rootView.findViewById(R.id.TextViewRuntime)).setText(data.getString("runtime"));
                ((TextView) rootView.findViewById(R.id.TextViewLaststart)).setText(data.getString("startTime"));

                ((TextView) rootView.findViewById(R.id.TextViewCpuclock)).setText(data.getInt("cpuClock") + " MHz");
                ((ProgressBar) rootView.findViewById(R.id.ProgressBarCpuload)).setProgress(data.getInt("cpuLoad"));
                ((TextView) rootView.findViewById(R.id.TextViewCpuload)).setText(data.getInt("cpuLoad") + "%");
                ((TextView) rootView.findViewById(R.id.TextViewCputemp)).setText(data.getString("cpuTemp") + " °C");

                ((ProgressBar) rootView.findViewById(R.id.ProgressBarRampercent)).setProgress(data.getInt("ramPercentage"));
                ((TextView) rootView.findViewById(R.id.TextViewRampercent)).setText(data.getInt("ramPercentage")+ "%");
                ((TextView) rootView.findViewById(R.id.TextViewMemoryused)).setText(data.getString("memoryUsed"));
                ((TextView) rootView.findViewById(R.id.TextViewMemoryfree)).setText(data.getString("memoryFree"));
                ((TextView) rootView.findViewById(R.id.TextViewMemorytotal)).setText(data.getString("memoryTotal"));

                //ListView
                List<Map<String, String>> mapArrayList = new ArrayList<Map<String, String>>();
                Map<String, String> map = new HashMap<>();
                // Each string in the "devices" array becomes one row map under the key "label",
                // which the adapter binds to R.id.textView. For ["a","b"] the list holds two maps
                // and the view shows two rows.
                for (int i = 0; i < data.getJSONArray("devices").length(); i++) {
                    map = new HashMap<>();
                    map.put("label", data.getJSONArray("devices").getString(i));
                    mapArrayList.add(map);
                }

                ListView listViewDevices = rootView.findViewById(R.id.listViewDevices);
                CustomSimpleAdapterOverviewDevices adapter = new CustomSimpleAdapterOverviewDevices(MainActivity.getInstance().getApplicationContext(), mapArrayList,
                        R.layout.listview_item_overview_devices, new String[]{"label"}, new int[]{R.id.textView});
                listViewDevices.setAdapter(adapter);

                ListViewHelper listViewHelper = new ListViewHelper();
                listViewHelper.getListViewSize(listViewDevices);

                // Row position i indexes mapArrayList directly, which holds because the adapter
                // was built from that same list in the same order.
                listViewDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.getInstance());
                        dialog.setTitle(getResources().getString(R.string.connected_device));
                        dialog.setMessage(mapArrayList.get(i).get("label"));
                        dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });
            } catch (JSONException e) {
                // A missing or mistyped key stops the remaining view updates at that point, but
                // execution still reaches the two lines below.
                e.printStackTrace();
            }
            // Runs after a parse error too, so the spinner stops and the loading screen is hidden
            // whenever a result was received.
            swipeRefreshOverview.setRefreshing(false);
            rootView.findViewById(R.id.LoadingScreen).setVisibility(View.GONE);
        }
    }

    @Override
    public void onSSHLoginTaskCompleted(String command) {
        if (command.equals("restart")) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.getInstance());
            // Not cancelable, so back or a tap outside cannot dismiss it. The only way out is OK,
            // which logs the user out.
            dialog.setCancelable(false);
            dialog.setTitle(getResources().getString(R.string.restart));
            dialog.setMessage(getResources().getString(R.string.the_restart_of_your_raspberry_pi_will_take_you_to_the_login));
            dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    sessionManager.logoutUser();
                }
            });
            dialog.show();
        }
        else if (command.equals("shutdown")) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.getInstance());
            dialog.setCancelable(false);
            dialog.setTitle(getResources().getString(R.string.shutdown));
            dialog.setMessage(getResources().getString(R.string.the_shutdown_of_your_raspberry_pi_will_take_you_to_the_login));
            dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    sessionManager.logoutUser();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onServerResponseHandlerRetry(Object object) {
        // Only the "overview" tag set in doInBackground triggers a reload, and other objects are
        // ignored. The spinner is switched on by hand, as in the menu refresh.
        if (object instanceof String)
            if (object.equals("overview"))  {
                swipeRefreshOverview.setRefreshing(true);
                new AsyncTaskOverviewInfos().execute();
            }
    }
}
