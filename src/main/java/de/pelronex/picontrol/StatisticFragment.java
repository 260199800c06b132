/*
 * Shows statistics from the server as a stack of line charts, one card per statistic, with a
 * spinner that sets how far every loaded chart is zoomed horizontally. Loading runs in two stages.
 * AsyncTaskStatisticInfos fetches the list of statistics, removes the cards from the last load and
 * starts one AsyncTaskStatisticChart per new card. Each of those fetches one statistic's rows by
 * id and fills the chart inside its card. Finished charts are collected in lineChartList, which
 * the spinner listener walks to re-zoom them. onServerResponseHandlerRetry receives the tag each
 * task gave its ServerResponseHandler and restarts the matching stage.
 */
package de.pelronex.picontrol;

import android.graphics.Color;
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
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import de.pelronex.picontrol.Classes.Other;
import de.pelronex.picontrol.Classes.ServerResponseHandler;
import de.pelronex.picontrol.Classes.Statistic.XAxisDateFormatter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticFragment extends Fragment implements ServerResponseHandler.OnServerResponseHandlerRetry {
    View rootView;
    SwipeRefreshLayout swipeRefreshStatistic;
    /**
     * Holds only charts whose data has arrived. It is cleared together with viewIncludes at each
     * reload of the statistic list, so the spinner re-zooms the current charts.
     */
    List<LineChart> lineChartList;
    /**
     * Holds the card views added to LinearLayoutOuterStatistic by the last reload, so the next
     * reload can detach them before adding new ones.
     */
    List<View> viewIncludes;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_statistic, container, false);
        // The loading screen stays visible until the statistic list arrives;
        // AsyncTaskStatisticInfos.onPostExecute hides it.
        rootView.findViewById(R.id.LoadingScreen).setVisibility(View.VISIBLE);
        ((TextView)rootView.findViewById(R.id.TextViewLoadingScreen)).setText(getResources().getString(R.string.statistic));
        lineChartList = new ArrayList<>();
        viewIncludes = new ArrayList<>();
        swipeRefreshStatistic = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshStatistic);
        swipeRefreshStatistic.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe gesture shows the refresh indicator by itself; onPostExecute turns it
                // off.
                new AsyncTaskStatisticInfos().execute();
            }
        });
        new AsyncTaskStatisticInfos().execute();

        Spinner spinner = (Spinner) rootView.findViewById(R.id.SpinnerStatistic);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(MainActivity.getInstance(),
                R.array.statistic_dropdown_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Position 6 maps to factor 7.0, the same factor each chart gets when it is first filled,
        // so the initial spinner choice matches the charts.
        spinner.setSelection(6);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Horizontal zoom factor for the selected time range
                float scaleX = 0;
                // Each factor is 7 divided by (7 − position). Position 0 gives 7/7 = 1.0 (no
                // zoom), position 4 gives 7/3 ≈ 2.33 and position 6 gives 7/1 = 7.0, so higher
                // positions show a narrower slice of the x range.
                switch (position) {
                    case 0:
                        scaleX = 1.0f;
                        break;
                    case 1:
                        scaleX = 1.16f;
                        break;
                    case 2:
                        scaleX = 1.4f;
                        break;
                    case 3:
                        scaleX = 1.75f;
                        break;
                    case 4:
                        scaleX = 2.33f;
                        break;
                    case 5:
                        scaleX = 3.5f;
                        break;
                    case 6:
                        scaleX = 7.0f;
                        break;
                }

                for (LineChart lineChart : lineChartList) {
                    // zoom multiplies the current scale, so fitScreen first resets it. Without the
                    // reset, choosing 2.33 after 7.0 would end at about 16.3 instead of 2.33.
                    lineChart.fitScreen();
                    // Only the x scale changes while the y scale stays at 1; 2016 and 0 are the
                    // screen point the zoom is centred on.
                    lineChart.zoom(scaleX,1, 2016, 0);
                    lineChart.invalidate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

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
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // The indicator is set by hand here because no swipe started this refresh.
                swipeRefreshStatistic.setRefreshing(true);
                new AsyncTaskStatisticInfos().execute();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onServerResponseHandlerRetry(Object object) {
        // The "statisticInfo" tag comes from AsyncTaskStatisticInfos and restarts the whole list
        // load.
        if (object instanceof String && object.equals("statisticInfo")) {
            swipeRefreshStatistic.setRefreshing(true);
            new AsyncTaskStatisticInfos().execute();
        } else if (object instanceof Object[]) {
            // Element order is tag, statistic descriptor, target view, as built in
            // AsyncTaskStatisticChart.doInBackground.
            Object[] items = (Object[]) object;
            if (items[0] instanceof String && items[0].equals("statisticChart")) {
                // Rebuilds the chart task for the same descriptor and card view, so the result
                // fills the card the first request was made for.
                new AsyncTaskStatisticChart((JSONObject)items[1], (View)items[2]).execute();
            }
        }
    }

    /**
     * Fetches the statistic list and rebuilds the cards. The request runs in doInBackground, and
     * its result is read on the UI thread in onPostExecute.
     */
    private class AsyncTaskStatisticInfos extends AsyncTask<String, Integer, String> {
        ServerResponseHandler serverResponseHandler;

        boolean error = false;
        JSONObject data = null;

        @Override
        protected String doInBackground(String... params) {
            // Kept in a field because onPostExecute reads its result after doInBackground returns.
            serverResponseHandler = new ServerResponseHandler(MainActivity.getInstance());
            serverResponseHandler.setRetryListener(StatisticFragment.this, "statisticInfo");
            serverResponseHandler.execute("v1/statistic.php");
            return "success";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            List<JSONObject> jsonObjectListStatistic = new ArrayList<>();
            try {
                data = serverResponseHandler.getResult();
                // With no result, the old cards stay and the loading screen keeps its current
                // state; only the refresh indicator is stopped.
                if (data == null) {
                    swipeRefreshStatistic.setRefreshing(false);
                    return;
                }
                // Old cards are detached before new ones are built so a reload does not stack
                // duplicates. Their charts are dropped from lineChartList on the next line.
                for (View view : viewIncludes) {
                    ((ViewGroup)view.getParent()).removeView(view);
                }
                lineChartList.clear();
                viewIncludes.clear();

                LinearLayout linearLayoutOuterStatistic= (LinearLayout)rootView.findViewById(R.id.LinearLayoutOuterStatistic);
                for (int j = 0; j < data.getJSONArray("statistics").length(); j++) {
                    JSONObject statistic = data.getJSONArray("statistics").getJSONObject(j);
                    // Only entries whose array.prefix is exactly "statistic/" get a card; all
                    // other entries are skipped.
                    if (statistic.getJSONObject("array").getString("prefix").equals("statistic/")) {
                        View viewStatistic = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.include_linear_layout_statistic_statistic, null);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // The bottom margin spaces the cards apart; its size comes from Other.toDp
                        // for 16.
                        params.setMargins(0, 0, 0, new Other().toDp(MainActivity.getInstance(), 16));
                        viewStatistic.setLayoutParams(params);
                        ((TextView)viewStatistic.findViewById(R.id.TextViewStatisticName)).setText(statistic.getJSONObject("array").getString("title"));
                        linearLayoutOuterStatistic.addView(viewStatistic);
                        viewIncludes.add(viewStatistic);
                        // Each card loads its chart separately. The chart task later swaps the
                        // card's ProgressBarStatistic for its LineChartStatistic.
                        new AsyncTaskStatisticChart(statistic.getJSONObject("array"), viewStatistic).execute();
                    }
                }
            } catch (JSONException e) {
                // A JSON error stops further cards from being built, but cards already added stay.
                // The lines below still stop the indicator and hide the loading screen.
                e.printStackTrace();
            }
            swipeRefreshStatistic.setRefreshing(false);
            rootView.findViewById(R.id.LoadingScreen).setVisibility(View.GONE);
        }
    }

    /**
     * Loads the rows of one statistic, by its "id", into the chart inside one card view.
     * dataStatistic is the statistic's "array" object, which holds id, label and columns.
     */
    private class AsyncTaskStatisticChart extends AsyncTask<String, Integer, String> {
        ServerResponseHandler serverResponseHandler;
        JSONObject dataStatistic;
        View view;

        public AsyncTaskStatisticChart(JSONObject dataStatistic, View view) {
            this.dataStatistic = dataStatistic;
            this.view = view;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                serverResponseHandler = new ServerResponseHandler(MainActivity.getInstance());
                serverResponseHandler.addData("id", dataStatistic.getString("id"));
                // This tag array is what onServerResponseHandlerRetry unpacks to restart this task
                // for the same card.
                serverResponseHandler.setRetryListener(StatisticFragment.this,  new Object[] {"statisticChart", dataStatistic, view});
                serverResponseHandler.execute("v1/statistic.php");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "success";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            JSONObject data;
            try {
                data = serverResponseHandler.getResult();
                // Without a result, the progress bar stays, the chart stays hidden and nothing is
                // added to lineChartList.
                if (data != null) {
                    view.findViewById(R.id.ProgressBarStatistic).setVisibility(View.GONE);
                    view.findViewById(R.id.LineChartStatistic).setVisibility(View.VISIBLE);

                    LineChart lineChart = (LineChart) view.findViewById(R.id.LineChartStatistic);
                    lineChart.setDescription(dataStatistic.getString("label"));

                    YAxis rightAxis = lineChart.getAxisRight();
                    rightAxis.setEnabled(false);

                    YAxis leftAxis = lineChart.getAxisLeft();
                    leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
                    leftAxis.setDrawAxisLine(false);
                    // The y range is fixed to the min and max sent in the response rather than
                    // fitted to the plotted values.
                    leftAxis.setAxisMaxValue(data.getJSONObject("statistic").getLong("max"));
                    leftAxis.setAxisMinValue(data.getJSONObject("statistic").getLong("min"));
                    leftAxis.setLabelCount(5);
                    leftAxis.setDrawGridLines(false);

                    XAxis xAxis = lineChart.getXAxis();
                    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                    xAxis.setDrawAxisLine(false);
                    xAxis.setDrawGridLines(false);
                    xAxis.setLabelCount(4);
                    xAxis.setValueFormatter(new XAxisDateFormatter(lineChart));

                    ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                    // Column 0 is the x value, row element 0 read as a long date; columns 1 to n−1
                    // each become one line.
                    int columnsLength = dataStatistic.getJSONArray("columns").length();
                    List<List<Entry>> dataList = new ArrayList<List<Entry>>();

                    // Creates one entry list per data column, so a columns length of 3 gives 2
                    // lists.
                    for (int i = 1; i < columnsLength; i++) {
                        dataList.add(new ArrayList<Entry>());
                    }

                    for (int i = 0; i < data.getJSONObject("statistic").getJSONArray("rows").length(); i++) {
                        JSONArray row = data.getJSONObject("statistic").getJSONArray("rows").getJSONArray(i);
                        long date = row.getLong(0);
                        for (int j = 1; j < columnsLength; j++) {
                            // With columns length 3 and a row [t, a, b], Entry(t, a) goes to list
                            // 0 and Entry(t, b) to list 1. Values are read with getInt.
                            dataList.get(j - 1).add(new Entry(date, row.getInt(j)));
                        }
                    }
                    for (int i = 1; i < columnsLength; i++) {
                        LineDataSet lineDataSet = new LineDataSet(dataList.get(i - 1), "Label" + (i - 1));

                        lineDataSet.setLineWidth(2f);
                        lineDataSet.setDrawCircles(false);
                        lineDataSet.setDrawValues(false);
                        lineDataSet.setDrawFilled(true);
                        // The first two lines get fixed colours with a translucent fill (alpha 4C
                        // in front of the same RGB). Lines from the third on keep the chart
                        // library's default colour unless a style sets one.
                        if (i == 1) {
                            lineDataSet.setFillColor(Color.parseColor("#4C3366CC"));
                            lineDataSet.setColor(Color.parseColor("#3366CC"));
                        } else if (i == 2) {
                            lineDataSet.setFillColor(Color.parseColor("#4CDC3912"));
                            lineDataSet.setColor(Color.parseColor("#DC3912"));
                        }
                        // A style object on the column overrides the defaults. Each nested check
                        // skips a key that is missing or of the wrong type instead of throwing.
                        if (dataStatistic.getJSONArray("columns").getJSONObject(i).has("style")) {
                            if (dataStatistic.getJSONArray("columns").getJSONObject(i).get("style") instanceof JSONObject) {
                                if (dataStatistic.getJSONArray("columns").getJSONObject(i).getJSONObject("style").has("color")) {
                                    if (dataStatistic.getJSONArray("columns").getJSONObject(i).getJSONObject("style").get("color") instanceof String) {
                                        String colorHex = dataStatistic.getJSONArray("columns").getJSONObject(i).getJSONObject("style").getString("color");
                                        // The fill reuses the line colour with alpha 4C put in
                                        // front, so "#00FF00" becomes "#4C00FF00" for the fill.
                                        lineDataSet.setFillColor(Color.parseColor("#4C" + colorHex.replace("#", "")));
                                        lineDataSet.setColor(Color.parseColor(colorHex));
                                    }
                                }
                                if (dataStatistic.getJSONArray("columns").getJSONObject(i).getJSONObject("style").has("lineDashStyle")) {
                                    if (dataStatistic.getJSONArray("columns").getJSONObject(i).getJSONObject("style").get("lineDashStyle") instanceof Integer) {
                                        int lineDashStyle =  dataStatistic.getJSONArray("columns").getJSONObject(i).getJSONObject("style").getInt("lineDashStyle");
                                        // The integer is used for both the dash length and the
                                        // gap, with a phase of 0.
                                        lineDataSet.enableDashedLine(lineDashStyle, lineDashStyle, 0f);
                                    }
                                }
                            }
                        }

                        dataSets.add(lineDataSet);
                    }

                    LineData lineData = new LineData(dataSets);
                    lineChart.setData(lineData);


                    // Uses the same starting zoom as spinner position 6, the spinner's initial
                    // selection.
                    float scaleX = 7.0f;
                    lineChart.zoom(scaleX,1, 2016, 0);
                    lineChart.invalidate();
                    // Charts enter the list only here, after their data is set, so the spinner
                    // never re-zooms a chart that has no data.
                    lineChartList.add(lineChart);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
