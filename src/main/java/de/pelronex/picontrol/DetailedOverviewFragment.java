/*
 * Fetches a detailed system report from the server and shows it: revision, serial, times, software
 * versions, CPU clock, load and temperature, RAM, and a list of storage entries. onCreateView, the
 * swipe gesture, the refresh menu item and the server handler's retry callback each start a new
 * AsyncTaskDetailedOverviewInfos. Its background step asks ServerResponseHandler for a fixed set
 * of fields, and its post step reads the handler's result and fills the views. Each run inflates
 * one table row per CPU core and tracks it in viewIncludes, so the next run can remove those rows
 * first. The loading screen is shown on creation and hidden only once a result that is not null
 * has been handled.
 */
package de.pelronex.picontrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import de.pelronex.picontrol.Classes.Converter.ConverterManager;
import de.pelronex.picontrol.Classes.CustomArrayAdapterDetailedOverviewMemory;
import de.pelronex.picontrol.Classes.ListViewHelper;
import de.pelronex.picontrol.Classes.ServerResponseHandler;
import de.pelronex.picontrol.Classes.Session.SessionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the retry callback so the server handler can restart the fetch; the tag passed to
 * setRetryListener must match the one checked in onServerResponseHandlerRetry.
 */
public class DetailedOverviewFragment extends Fragment implements ServerResponseHandler.OnServerResponseHandlerRetry
{
    /**
     * Inflated layout; every view lookup in the async task goes through it, so it must be set
     * before any task starts, which onCreateView does.
     */
    View rootView;
    SessionManager sessionManager;
    SwipeRefreshLayout swipeRefreshDetailedOverview;
    /**
     * Per-core table rows added by the last run; they are detached and the list cleared at the
     * start of each post step that has data, so rows do not pile up across refreshes.
     */
    List<View> viewIncludes;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_detailed_overview, container, false);
        sessionManager = new SessionManager(MainActivity.getInstance());
        // The loading overlay stays visible until the first result that is not null has been
        // processed; a null result leaves it in place.
        rootView.findViewById(R.id.LoadingScreen).setVisibility(View.VISIBLE);
        ((TextView)rootView.findViewById(R.id.TextViewLoadingScreen)).setText(getResources().getString(R.string.detailed_overview));
        viewIncludes = new ArrayList<View>();


        //Swiperefresh initialisieren
        swipeRefreshDetailedOverview = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshDetailedOverview);
        // Pulling down starts a new fetch; the layout shows its own spinner, which the post step
        // turns off.
        swipeRefreshDetailedOverview.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                new AsyncTaskDetailedOverviewInfos().execute();
            }
        });


        // Initial load starts right away; every trigger creates a new task because an AsyncTask
        // instance can only be executed once.
        new AsyncTaskDetailedOverviewInfos().execute();
        return rootView;
    }


    //Menü Item im Options Menü
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.detailed_overview, menu);
    }


    //Options Menü aktivieren
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for the fragment and the refresh item
        // does not appear.
        setHasOptionsMenu(true);
    }


    //Bei klick auf MenuOption
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_refresh:
                // The spinner is turned on by hand because a menu refresh, unlike a swipe, does
                // not show it; onPostExecute turns it off whether or not data arrived.
                swipeRefreshDetailedOverview.setRefreshing(true);
                new AsyncTaskDetailedOverviewInfos().execute();
                break;
        }

        // Returns whatever the superclass reports, even after the refresh has been handled here.
        return super.onOptionsItemSelected(item);
    }


    //AsyncTask um alle Infos abzufragen, zu verarbeiten und anzuzeigen
    private class AsyncTaskDetailedOverviewInfos extends AsyncTask<String, Integer, String>
    {
        /**
         * Created in doInBackground and read in onPostExecute, so it carries the server result
         * from the worker thread to the UI thread.
         */
        ServerResponseHandler serverResponseHandler;
        boolean error = false;
        JSONObject data = null;


        protected String doInBackground(String... params)
        {
            serverResponseHandler = new ServerResponseHandler(MainActivity.getInstance());
            // Semicolon-separated list of fields the server should return; every key read in
            // onPostExecute comes from this list, so a new display needs its key added here too.
            serverResponseHandler.addData("data", "time;timezone;runtime;startTime;serial;revision;distribution;kernel;webserver;php;whoami;cpuClock;cpuClockMax;cpuLoad;cpuLoads;cpuType;cpuModel;cpuTemp;ramPercentage;memory;memoryCount;runningTasksCount;installedPackagesCount");
            // The tag "detailedOverview" comes back through onServerResponseHandlerRetry, which
            // restarts the task only for that exact string.
            serverResponseHandler.setRetryListener(DetailedOverviewFragment.this, "detailedOverview");
            serverResponseHandler.execute("v1/detailed_overview.php");
            // Fixed return value; onPostExecute ignores it and decides by whether getResult() is
            // null.
            return "success";

        }


        protected void onPreExecute()
        {
            super.onPreExecute();
        }


        protected void onPostExecute(String result)
        {
            try
            {
                // A null result means there is no data to show: the else branch only stops the
                // spinner and returns, leaving the old values and the loading screen as they were.
                data = serverResponseHandler.getResult();
                if (data!=null)
                {
                    //Alte Includes Löschen
                    for (View view : viewIncludes)
                    {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    // The rows detached above were inserted by the previous run; emptying the list
                    // returns the processor table to its static rows, which the index arithmetic
                    // below relies on.
                    viewIncludes.clear();


                    //Revision Model
                    TextView textViewRevisionModel = (TextView) rootView.findViewById(R.id.TextViewRevisionModel);
                    // getJSONObject and getString throw JSONException when a key is missing. The
                    // catch at the end then skips all remaining fields but still hides the spinner
                    // and loading screen, so views filled before the failure show new values and
                    // the rest keep old ones.
                    textViewRevisionModel.setText(data.getJSONObject("revision").getString("model"));

                    //Revision Manufacturer
                    TextView textViewRevisionManufacturer = (TextView) rootView.findViewById(R.id.TextViewRevisionManufacturer);
                    textViewRevisionManufacturer.setText(data.getJSONObject("revision").getString("manufacturer"));

                    //Revision Revision
                    TextView textViewRevisionRevision = (TextView) rootView.findViewById(R.id.TextViewRevisionRevision);
                    textViewRevisionRevision.setText(data.getJSONObject("revision").getString("revision"));

                    //Revision Pcb
                    TextView textViewRevisionPcb = (TextView) rootView.findViewById(R.id.TextViewRevisionPcb);
                    textViewRevisionPcb.setText(data.getJSONObject("revision").getString("pcb"));

                    //Serial
                    TextView textViewSerial = (TextView) rootView.findViewById(R.id.TextViewSerial);
                    textViewSerial.setText(data.getString("serial"));

                    //Zeit
                    TextView textViewTime = (TextView) rootView.findViewById(R.id.TextViewTime);
                    textViewTime.setText(data.getString("time"));

                    //Timezone
                    TextView textViewTimezone = (TextView) rootView.findViewById(R.id.TextViewTimezone);
                    textViewTimezone.setText(data.getString("timezone"));

                    //Runtime
                    TextView textViewRuntime = (TextView) rootView.findViewById(R.id.TextViewRuntime);
                    textViewRuntime.setText(data.getString("runtime"));

                    //Starttime
                    TextView textViewStarttime = (TextView) rootView.findViewById(R.id.TextViewStarttime);
                    textViewStarttime.setText(data.getString("startTime"));

                    //Distrubtion
                    TextView textViewDistrubtion = (TextView) rootView.findViewById(R.id.TextViewDistribution);
                    textViewDistrubtion.setText(data.getString("distribution"));

                    //Kernel
                    TextView textViewKernel = (TextView) rootView.findViewById(R.id.TextViewKernel);
                    textViewKernel.setText(data.getString("kernel"));

                    //Running Tasks Count
                    TextView textViewRunningTasksCount = (TextView) rootView.findViewById(R.id.TextViewRunningTasksCount);
                    textViewRunningTasksCount.setText(data.getString("runningTasksCount"));

                    //Installed Packages Count
                    TextView textViewInstalledPackagesCount = (TextView) rootView.findViewById(R.id.TextViewInstalledPackagesCount);
                    textViewInstalledPackagesCount.setText(data.getString("installedPackagesCount"));

                    //Webserver
                    TextView textViewWebserver = (TextView) rootView.findViewById(R.id.TextViewWebserver);
                    textViewWebserver.setText(data.getString("webserver"));

                    //PHP
                    TextView textViewPhp = (TextView) rootView.findViewById(R.id.TextViewPhp);
                    textViewPhp.setText(data.getString("php"));

                    //Whoami
                    TextView textViewWhoami = (TextView) rootView.findViewById(R.id.TextViewWhoami);
                    textViewWhoami.setText(data.getString("whoami"));


                    //CpuClock
                    TextView textViewCpuClock = (TextView) rootView.findViewById(R.id.TextViewCpuClock);
                    // Server values are shown as delivered with a unit appended; no conversion
                    // happens here.
                    textViewCpuClock.setText(data.getString("cpuClock") + " MHz");

                    //CpuClockMax
                    TextView textViewCpuClockMax = (TextView) rootView.findViewById(R.id.TextViewCpuMaxClock);
                    textViewCpuClockMax.setText(data.getString("cpuClockMax") + " MHz");

                    //CpuLoad
                    ProgressBar progressBarCpuLoad = (ProgressBar) rootView.findViewById(R.id.ProgressBarCpuLoadTotal);
                    // The same "cpuLoad" value drives the progress bar, read as an int, and the
                    // label, read as a string.
                    progressBarCpuLoad.setProgress(data.getInt("cpuLoad"));
                    TextView textViewCpuLoad = (TextView) rootView.findViewById(R.id.TextViewCpuLoadTotal);
                    textViewCpuLoad.setText(data.getString("cpuLoad") + "%");

                    //CpuType
                    TextView textViewCpuType = (TextView) rootView.findViewById(R.id.TextViewCpuType);
                    textViewCpuType.setText(data.getString("cpuType"));

                    //CpuModel
                    TextView textViewCpuModel = (TextView) rootView.findViewById(R.id.TextViewCpuModel);
                    textViewCpuModel.setText(data.getString("cpuModel"));

                    //CpuTemp
                    TextView textViewCpuTemp = (TextView) rootView.findViewById(R.id.TextViewCpuTemp);
                    textViewCpuTemp.setText(data.getString("cpuTemp") + "°C");


                    //Ram Menge
                    TextView textViewRamCapacity = (TextView) rootView.findViewById(R.id.TextViewRevisionMemory);
                    // Installed RAM comes from the nested revision object, not from the "memory"
                    // array used for the list below.
                    textViewRamCapacity.setText(data.getJSONObject("revision").getString("memory") + " MB");

                    //Ram Prozent
                    ProgressBar progressBarRamPercent = (ProgressBar) rootView.findViewById(R.id.ProgressBarRamPercent);
                    progressBarRamPercent.setProgress(data.getInt("ramPercentage"));
                    TextView textViewRamPercent = (TextView) rootView.findViewById(R.id.TextViewRamPercent);
                    textViewRamPercent.setText(data.getString("ramPercentage") + "%");


                    //Eine Zeile je CPU-Kern einfügen, jede zweite ohne Hintergrund
                    Iterator<String> iterator = data.getJSONObject("cpuLoads").keys();
                    int count = 0;
                    while(iterator.hasNext())
                    {
                        String key = iterator.next();
                        // Inflated without a parent, so the row is attached only by
                        // tableLayout.addView below.
                        View v = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.include_tablerow_detailed_overview, null);

                        // Odd counts, that is the second, fourth and later cores, lose their
                        // background, which gives alternating row shading.
                        if (count%2 != 0)
                        {
                            // setBackground exists only from API 16 (Jelly Bean); older devices
                            // use the deprecated setBackgroundDrawable.
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                            {
                                v.setBackgroundDrawable(null);
                            }
                            else
                            {
                                v.setBackground(null);
                            }
                        }

                        TextView textView = (TextView)v.findViewById(R.id.TextView);
                        textView.setText(key);

                        ProgressBar progressBarProgressBar = (ProgressBar)v.findViewById(R.id.ProgressBar);
                        progressBarProgressBar.setProgress(data.getJSONObject("cpuLoads").getInt(key));

                        TextView textViewProgressBar = (TextView)v.findViewById(R.id.TextViewProgressBar);
                        textViewProgressBar.setText(data.getJSONObject("cpuLoads").getString(key) + "%");

                        TableLayout tableLayout = (TableLayout) rootView.findViewById(R.id.TableLayoutProcessor);
                        // Core rows go in after the table's first three children; with four cores
                        // they land at indices 3, 4, 5 and 6.
                        tableLayout.addView(v, count + 3);
                        viewIncludes.add(v);
                        count++;
                    }

                    //Hintergrund der folgenden Zeilen passend zur Anzahl der Kerne setzen
                    if (count%2 == 0)
                    {
                        // With count core rows inserted at 3 and up, the static rows after them
                        // start at index count + 3. For an even count such as 4, only the row at
                        // index 8 (count + 4) has its background cleared.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        {
                            ((TableLayout) rootView.findViewById(R.id.TableLayoutProcessor)).getChildAt(count + 4).setBackgroundDrawable(null);
                        }
                        else
                        {
                            ((TableLayout) rootView.findViewById(R.id.TableLayoutProcessor)).getChildAt(count + 4).setBackground(null);
                        }
                    }
                    else
                    {
                        // For an odd count such as 3, the core rows fill indices 3 to 5, and the
                        // rows at 6 and 8 (count + 3 and count + 5) are cleared instead, so which
                        // rows are cleared shifts with the parity of the core count.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        {
                            ((TableLayout) rootView.findViewById(R.id.TableLayoutProcessor)).getChildAt(count + 3).setBackgroundDrawable(null);
                            ((TableLayout) rootView.findViewById(R.id.TableLayoutProcessor)).getChildAt(count + 5).setBackgroundDrawable(null);
                        }
                        else
                        {
                            ((TableLayout) rootView.findViewById(R.id.TableLayoutProcessor)).getChildAt(count + 3).setBackground(null);
                            ((TableLayout) rootView.findViewById(R.id.TableLayoutProcessor)).getChildAt(count + 5).setBackgroundDrawable(null);
                        }
                    }



                    //Array Liste erstellen
                    final List<JSONObject> jsonObjectListMemory = new ArrayList<>();
                    // Copies each object of the "memory" array into a final list so the click
                    // listener below can look entries up by position.
                    for (int i = 0; i < data.getJSONArray("memory").length(); i++)
                    {
                        jsonObjectListMemory.add(data.getJSONArray("memory").getJSONObject(i));
                    }



                    //ListView mit der Arraylist befüllen
                    ListView listViewMemory = (ListView) rootView.findViewById(R.id.ListViewDetailedOverviewMemory);
                    // A new adapter and a new click listener are attached on every run, so the
                    // list and its dialogs reflect the latest result.
                    CustomArrayAdapterDetailedOverviewMemory adapterMemory = new CustomArrayAdapterDetailedOverviewMemory(MainActivity.getInstance().getApplicationContext(), R.layout.listview_item_detailed_overview_memory, R.id.TextView, jsonObjectListMemory);
                    listViewMemory.setAdapter(adapterMemory);


                    //ListViewhöhe dynamisch einstellen
                    new ListViewHelper().getListViewSize(listViewMemory);


                    //Listener anlegen der das klicken auf einen eintrag in der Liste handelt
                    listViewMemory.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            try
                            {
                                View v = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.dialog_detailed_overview_memory_info, null);
                                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.getInstance());


                                // Entries with a "device" key show the device as the title and
                                // their mount point in the body. An entry without it is shown as
                                // the total, with the mount label and value hidden.
                                if (jsonObjectListMemory.get(position).has("device"))
                                {
                                    dialog.setTitle(jsonObjectListMemory.get(position).getString("device"));
                                    TextView textView = (TextView) v.findViewById(R.id.textView);
                                    textView.setText(jsonObjectListMemory.get(position).getString("mountpoint"));
                                }
                                else
                                {
                                    dialog.setTitle("Gesamt");
                                    v.findViewById(R.id.textViewMount).setVisibility(View.GONE);
                                    v.findViewById(R.id.textView).setVisibility(View.GONE);
                                }


                                TextView textView2 = (TextView) v.findViewById(R.id.textView2);
                                // Used, free and total are read as doubles and formatted by
                                // ConverterManager.Byte; if a key is missing, the exception is
                                // caught below and no dialog is shown for that entry.
                                textView2.setText(new ConverterManager().Byte(jsonObjectListMemory.get(position).getDouble("used"), true));

                                TextView textView3 = (TextView) v.findViewById(R.id.textView3);
                                textView3.setText(new ConverterManager().Byte(jsonObjectListMemory.get(position).getDouble("free"), true));

                                TextView textView4 = (TextView) v.findViewById(R.id.textView4);
                                textView4.setText(new ConverterManager().Byte(jsonObjectListMemory.get(position).getDouble("total"), true));


                                dialog.setView(v);
                                dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        dialog.dismiss();
                                    }
                                });

                                dialog.show();
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                else
                {
                    // Only the spinner is stopped; the loading screen stays visible, so a failed
                    // first load keeps the overlay up.
                    swipeRefreshDetailedOverview.setRefreshing(false);
                    return;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }


            // Reached after a full render or after a JSONException, so the spinner and loading
            // screen are cleared in both cases.
            swipeRefreshDetailedOverview.setRefreshing(false);
            rootView.findViewById(R.id.LoadingScreen).setVisibility(View.GONE);
        }
    }

    @Override
    public void onServerResponseHandlerRetry(Object object)
    {
        // Only the tag this fragment registered triggers a reload; any other object is ignored.
        if (object instanceof String && object.equals("detailedOverview"))
        {
            swipeRefreshDetailedOverview.setRefreshing(true);
            new AsyncTaskDetailedOverviewInfos().execute();
        }
    }
}
