/*
 * Lists the processes running on the remote machine and shows the details of one on tap.
 * AsyncTaskProcessesInfo executes the request in the background. Then, on the UI thread, it turns
 * the "processes" array into a list backed by CustomArrayAdapterProcessesProcesses. The task
 * starts on creation, on pull-to-refresh, on the refresh menu item and on the retry callback
 * tagged "processes". rootView and swipeRefreshProcesses are set in onCreateView and used by the
 * task afterwards.
 */
package de.pelronex.picontrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.pelronex.picontrol.Classes.Converter.ConverterManager;
import de.pelronex.picontrol.Classes.CustomArrayAdapterProcessesProcesses;
import de.pelronex.picontrol.Classes.ListViewHelper;
import de.pelronex.picontrol.Classes.ServerResponseHandler;
import de.pelronex.picontrol.Classes.Session.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessesFragment extends Fragment implements ServerResponseHandler.OnServerResponseHandlerRetry{
    View rootView;
    SessionManager sessionManager;
    SwipeRefreshLayout swipeRefreshProcesses;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_processes, container, false);

        sessionManager = new SessionManager(MainActivity.getInstance());

        //LoadingScreen
        rootView.findViewById(R.id.LoadingScreen).setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.TextViewLoadingScreen)).setText(getResources().getString(R.string.processes));

        swipeRefreshProcesses = rootView.findViewById(R.id.swipeRefreshProcesses);
        swipeRefreshProcesses.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each refresh needs a new task object, since an AsyncTask instance can be
                // executed only once; the gesture shows the spinner itself.
                new AsyncTaskProcessesInfo().execute();
            }
        });

        // Initial load. The loading screen made visible above is hidden at the end of
        // onPostExecute once a non-null result arrives.
        new AsyncTaskProcessesInfo().execute();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.detailed_overview, menu);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for the options menu callbacks below to be invoked for this fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // The spinner is turned on by hand here because only the swipe gesture shows it
                // automatically.
                swipeRefreshProcesses.setRefreshing(true);
                new AsyncTaskProcessesInfo().execute();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private class AsyncTaskProcessesInfo extends AsyncTask<String, Integer, String> {
        ServerResponseHandler serverResponseHandler;
        boolean error = false;
        JSONObject data = null;
        @Override
        protected String doInBackground(String... params) {
            serverResponseHandler = new ServerResponseHandler(MainActivity.getInstance());
            // The "processes" tag is matched in onServerResponseHandlerRetry to start another
            // load. Unlike the overview request, no "data" field is added before executing.
            serverResponseHandler.setRetryListener(ProcessesFragment.this, "processes");
            serverResponseHandler.execute("v1/processes.php");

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
                // Without a result only the spinner stops; the loading screen stays as it was.
                if (data == null) {
                    swipeRefreshProcesses.setRefreshing(false);
                    return;
                }

                List<JSONObject> jsonObjectListProcesses = new ArrayList<>();
                // Copies each object of the "processes" array into a list, so the adapter and the
                // click handler share the same order and positions.
                for (int i = 0; i < data.getJSONArray("processes").length(); i++) {
                    JSONObject jsonObject = data.getJSONArray("processes").getJSONObject(i);
                    jsonObjectListProcesses.add(jsonObject);
                }
                ListView listViewProcesses = rootView.findViewById(R.id.ListViewProcessesProcesses);
                CustomArrayAdapterProcessesProcesses adapterProcessesProcesses = new CustomArrayAdapterProcessesProcesses(MainActivity.getInstance().getApplicationContext(), R.layout.listview_item_processes_processes, R.id.TextView, jsonObjectListProcesses);
                listViewProcesses.setAdapter(adapterProcessesProcesses);

                ListViewHelper listViewHelper = new ListViewHelper();
                listViewHelper.getListViewSize(listViewProcesses);

                // Position i indexes jsonObjectListProcesses, matching the row order the adapter
                // was given.
                listViewProcesses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // A missing key in one process object skips only this dialog; the list
                        // itself stays usable.
                        try {
                            View dialogView = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.dialog_processes_processes_info, null);
                            // The sixth field is the start time, found as current epoch seconds
                            // minus elapsedTime. With a clock of 1,000,000 s and an elapsedTime of
                            // 3,600, the value passed to ConverterManager.DateTime is 996,400.
                            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.getInstance());
                            ((TextView) dialogView.findViewById(R.id.TextView)).setText(jsonObjectListProcesses.get(i).getString("ppid"));
                            ((TextView) dialogView.findViewById(R.id.TextView2)).setText(jsonObjectListProcesses.get(i).getString("user"));
                            ((TextView) dialogView.findViewById(R.id.TextView3)).setText(ConverterManager.ProcessStatus(jsonObjectListProcesses.get(i).getString("status")));
                            ((TextView) dialogView.findViewById(R.id.TextView4)).setText(ConverterManager.DotComma(jsonObjectListProcesses.get(i).getDouble("cpu")) + "%");
                            ((TextView) dialogView.findViewById(R.id.TextView5)).setText(ConverterManager.DotComma(jsonObjectListProcesses.get(i).getDouble("ram")) + "%");
                            ((TextView) dialogView.findViewById(R.id.TextView6)).setText(ConverterManager.DateTime((int) (System.currentTimeMillis() / 1000L) - jsonObjectListProcesses.get(i).getInt("elapsedTime")));
                            ((TextView) dialogView.findViewById(R.id.TextView7)).setText(jsonObjectListProcesses.get(i).getString("runtime"));
                            ((TextView) dialogView.findViewById(R.id.TextView8)).setText(jsonObjectListProcesses.get(i).getString("command"));
                            // The title shows the pid. ppid, user, status, cpu, ram, start time,
                            // runtime and command fill the eight text views of the inflated
                            // layout.
                            dialog.setTitle(getResources().getString(R.string.pid) + " " + jsonObjectListProcesses.get(i).getString("pid"));
                            dialog.setView(dialogView);
                            dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                // A parse error in the loop or during list setup still falls through to stopping
                // the spinner and hiding the loading screen.
                e.printStackTrace();
            }

            swipeRefreshProcesses.setRefreshing(false);
            rootView.findViewById(R.id.LoadingScreen).setVisibility(View.GONE);
        }
    }

    @Override
    public void onServerResponseHandlerRetry(Object object) {
        // Only the tag set in doInBackground restarts loading; the spinner is turned on by hand,
        // as in the menu path.
        if (object instanceof String)
            if (object.equals("processes"))  {
                swipeRefreshProcesses.setRefreshing(true);
                new AsyncTaskProcessesInfo().execute();
            }
    }
}
