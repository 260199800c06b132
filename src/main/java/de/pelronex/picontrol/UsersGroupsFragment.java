/*
 * Loads the users list from the server, shows it in a ListView and opens a detail dialog when a
 * user is tapped. AsyncTaskUserGroupsInfos runs the request in the background. Then, on the UI
 * thread, it builds a fresh adapter over the "users" array and a click listener bound to that same
 * list. A swipe, the refresh menu item, or onServerResponseHandlerRetry with the "usersGroups" tag
 * each start a new task. The loading screen shown in onCreateView is hidden once a load returns
 * data.
 */
package de.pelronex.picontrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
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
import de.pelronex.picontrol.Classes.CustomArrayAdapterDetailedOverviewAllUsers;
import de.pelronex.picontrol.Classes.ListViewHelper;
import de.pelronex.picontrol.Classes.ServerResponseHandler;
import de.pelronex.picontrol.Classes.Session.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersGroupsFragment extends Fragment implements ServerResponseHandler.OnServerResponseHandlerRetry {
    View rootView;
    SwipeRefreshLayout swipeRefreshUsersGroups;
    SessionManager sessionManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_users_groups, container, false);
        sessionManager = new SessionManager(MainActivity.getInstance());
        // The loading screen stays visible until a load returns data; onPostExecute then hides it.
        rootView.findViewById(R.id.LoadingScreen).setVisibility(View.VISIBLE);
        ((TextView)rootView.findViewById(R.id.TextViewLoadingScreen)).setText(getResources().getString(R.string.users_groups));
        swipeRefreshUsersGroups = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshUsersGroups);
        swipeRefreshUsersGroups.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe shows the indicator by itself; onPostExecute clears it.
                new AsyncTaskUserGroupsInfos().execute();
            }
        });
        new AsyncTaskUserGroupsInfos().execute();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // onOptionsItemSelected acts on the menu_refresh item of this menu.
        inflater.inflate(R.menu.overview, menu);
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
                // The indicator is set by hand because no swipe started this refresh.
                swipeRefreshUsersGroups.setRefreshing(true);
                new AsyncTaskUserGroupsInfos().execute();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onServerResponseHandlerRetry(Object object) {
        // Restarts the whole load for the tag passed in doInBackground; any other tag is ignored.
        if (object instanceof String && object.equals("usersGroups")) {
            swipeRefreshUsersGroups.setRefreshing(true);
            new AsyncTaskUserGroupsInfos().execute();
        }
    }

    private class AsyncTaskUserGroupsInfos extends AsyncTask<String, Integer, String> {
        ServerResponseHandler serverResponseHandler;

        boolean error = false;
        JSONObject data = null;

        @Override
        protected String doInBackground(String... params) {
            // Kept in a field because onPostExecute reads its result after doInBackground returns.
            serverResponseHandler = new ServerResponseHandler(MainActivity.getInstance());
            serverResponseHandler.setRetryListener(UsersGroupsFragment.this, "usersGroups");
            serverResponseHandler.execute("v1/users_groups.php");
            return "success";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                data = serverResponseHandler.getResult();
                // With no result, the list keeps its previous adapter and the loading screen is
                // left as it is; only the indicator stops.
                if (data == null) {
                    swipeRefreshUsersGroups.setRefreshing(false);
                    return;
                }
                /**** AllUsers start ****/
                List<JSONObject> jsonObjectListAllUsers = new ArrayList<JSONObject>();
                // Copies the "users" array into a fresh list on every load. The click listener
                // below reads from this list, so tapped positions match the adapter built from it.
                for (int j = 0; j < data.getJSONArray("users").length(); j++) {
                    jsonObjectListAllUsers.add(data.getJSONArray("users").getJSONObject(j));
                }
                final ListView listViewAllUsers = (ListView) rootView.findViewById(R.id.ListViewDetailedOverviewAllUsers);
                CustomArrayAdapterDetailedOverviewAllUsers customArrayAdapterDetailedOverviewAllUsers = new CustomArrayAdapterDetailedOverviewAllUsers(MainActivity.getInstance().getApplicationContext(), R.layout.listview_item_detailed_overview_all_users, R.id.TextView, jsonObjectListAllUsers);
                listViewAllUsers.setAdapter(customArrayAdapterDetailedOverviewAllUsers);
                ListViewHelper listViewHelperAllUsers = new ListViewHelper();
                listViewHelperAllUsers.getListViewSize(listViewAllUsers);
                listViewAllUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, View view, final int position, final long id) {
                        try {
                            View viewDialogDetailAllUsers = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.dialog_detailed_overview_all_users_info, null);
                            AlertDialog.Builder dialogAllUsersDetailedOverviewDetail = new AlertDialog.Builder(MainActivity.getInstance());
                            // For a logged-in user, the section gets one line per "loggedIn"
                            // entry. When isLoggedIn is false, the section is hidden instead.
                            if (jsonObjectListAllUsers.get(position).getBoolean("isLoggedIn")) {
                                List<String> loggedInList = new ArrayList<>();
                                for (int k = 0; k < jsonObjectListAllUsers.get(position).getJSONArray("loggedIn").length(); k++) {
                                    JSONObject jsonObjectLoggedIn = jsonObjectListAllUsers.get(position).getJSONArray("loggedIn").getJSONObject(k);
                                    String loggedIn1 = getResources().getString(R.string.all_users_logged_in_1);
                                    String userPortLoggedIn = jsonObjectLoggedIn.getString("port");
                                    String loggedIn2 = getResources().getString(R.string.all_users_logged_in_2);
                                    // Date and time come from the user's lastLogin, not from the
                                    // entry, so they are the same on every line; only the port and
                                    // address vary per entry.
                                    String date = new ConverterManager().Date(jsonObjectListAllUsers.get(position).getInt("lastLogin"));
                                    String loggedIn3 = getResources().getString(R.string.all_users_logged_in_3);
                                    String time = new ConverterManager().CustomTime(jsonObjectListAllUsers.get(position).getInt("lastLogin"), "HH:mm");
                                    String loggedIn4 = getResources().getString(R.string.all_users_logged_in_4);
                                    String userIPv4Address = jsonObjectLoggedIn.getString("lastLoginAddress");
                                    // Joins the parts with single spaces in this order: text 1,
                                    // port, text 2, date, text 3, time, text 4, address.
                                    loggedInList.add(loggedIn1 + " " + userPortLoggedIn + " " + loggedIn2 + " " + date + " " + loggedIn3 + " " + time + " " + loggedIn4 + " " + userIPv4Address);
                                }
                                ((TextView)viewDialogDetailAllUsers.findViewById(R.id.textViewLoggedIn)).setText(TextUtils.join("\n", loggedInList));
                            } else {
                                viewDialogDetailAllUsers.findViewById(R.id.LinearLayoutLoggedIn).setVisibility(View.GONE);
                            }
                            ((TextView)viewDialogDetailAllUsers.findViewById(R.id.textViewUserId)).setText(jsonObjectListAllUsers.get(position).getString("userId"));
                            ((TextView)viewDialogDetailAllUsers.findViewById(R.id.textViewGroupId)).setText(jsonObjectListAllUsers.get(position).getString("groupId"));
                            // An empty port or a lastLogin of 0 counts as never logged in. Port
                            // and address then show "-", and last login shows the never_logged_in
                            // text.
                            if (jsonObjectListAllUsers.get(position).getString("port").isEmpty() || jsonObjectListAllUsers.get(position).getInt("lastLogin") == 0) {
                                ((TextView)viewDialogDetailAllUsers.findViewById(R.id.textViewPort)).setText("-");
                                ((TextView)viewDialogDetailAllUsers.findViewById(R.id.textViewLastLogin)).setText(getResources().getString(R.string.never_logged_in));
                                ((TextView)viewDialogDetailAllUsers.findViewById(R.id.textViewLastLoginAddress)).setText("-");
                            } else {
                                ((TextView)viewDialogDetailAllUsers.findViewById(R.id.textViewPort)).setText(jsonObjectListAllUsers.get(position).getString("port"));
                                ((TextView)viewDialogDetailAllUsers.findViewById(R.id.textViewLastLogin)).setText(new ConverterManager().DateTime(jsonObjectListAllUsers.get(position).getInt("lastLogin")));
                                ((TextView)viewDialogDetailAllUsers.findViewById(R.id.textViewLastLoginAddress)).setText(jsonObjectListAllUsers.get(position).getString("lastLoginAddress"));
                            }
                            dialogAllUsersDetailedOverviewDetail.setTitle(jsonObjectListAllUsers.get(position).getString("username"));
                            dialogAllUsersDetailedOverviewDetail.setView(viewDialogDetailAllUsers);
                            dialogAllUsersDetailedOverviewDetail.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialogInterface, int which) {
                                    dialogInterface.dismiss();
                                }
                            });
                            // show() is the last step in the try, so a missing or mistyped key in
                            // the user object means no dialog appears and only a stack trace is
                            // printed.
                            dialogAllUsersDetailedOverviewDetail.show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                /**** AllUsers end ****/
            } catch (JSONException e) {
                // A JSON error while copying users leaves the previous adapter in place. The
                // indicator and loading screen are still cleared below.
                e.printStackTrace();
            }
            swipeRefreshUsersGroups.setRefreshing(false);
            rootView.findViewById(R.id.LoadingScreen).setVisibility(View.GONE);
        }
    }
}
