/*
 * On each broadcast for a logged-in session, reads the CPU temperature from the server and posts a
 * notification when it is above the user's limit. A counter in shared preferences decides whether
 * the device label is fetched first. The label task then starts the temperature task from its
 * finally block, so both paths end in the temperature task. goAsync keeps the broadcast alive, and
 * only the temperature task finishes it. The context, preferences and session set in onReceive are
 * shared by both inner tasks.
 */
package de.pelronex.picontrol.Notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import de.pelronex.picontrol.Classes.ServerResponseHandler;
import de.pelronex.picontrol.Classes.Session.SessionManager;
import de.pelronex.picontrol.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TemperatureAlarmReceiver extends BroadcastReceiver {

    Context context;
    SharedPreferences sharedPref;
    SessionManager sessionManager;
    /**
     * Set only in the logged-in branch; each broadcast that sets it starts exactly one temperature
     * task, which finishes it.
     */
    PendingResult pendingResult;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        sessionManager = new SessionManager(context);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Without a session nothing is fetched and goAsync is never called, so the broadcast ends
        // when onReceive returns.
        if(sessionManager.isLoggedIn()) {
            // The broadcast is kept alive until the temperature task finishes it.
            pendingResult = goAsync();
            int labelLoad = sharedPref.getInt("notificationTemperatureLabelLoad", 0);
            labelLoad++;
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("notificationTemperatureLabelLoad", labelLoad);
            editor.apply();

            // Counter trace: a stored 95 becomes 96, the label is fetched and 1 is stored; later
            // calls store 2 through 95 and fetch only the temperature. So the label is refreshed
            // every 95th broadcast, on the very first one (0 becomes 1), and whenever it is empty.
            if(sessionManager.getUserDetails().get("label").isEmpty() || labelLoad == 1 || labelLoad >= 96) {
                if(labelLoad >= 96) {
                    editor = sharedPref.edit();
                    editor.putInt("notificationTemperatureLabelLoad", 1);
                    editor.apply();
                }

                new AsyncTaskLabel().execute();
            } else {
                new AsyncTaskTemperature().execute();
            }
        }
    }

    /**
     * Fetches v1/main.php and stores a non-empty label in the session; whatever the outcome, it
     * hands over to the temperature task.
     */
    private class AsyncTaskLabel extends AsyncTask<String, Integer, String> {
        ServerResponseHandler serverResponseHandler;
        boolean error = false;

        JSONObject data = null;

        @Override
        protected String doInBackground(String... params) {

            serverResponseHandler = new ServerResponseHandler(context);
            serverResponseHandler.execute("v1/main.php");

            return "success";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            // The early returns below still run the finally block, so a missing or error response
            // skips the label update but not the temperature check.
            try {
                /* Get data */
                JSONObject data = serverResponseHandler.getNonDialogResult();

                /* no data received */
                if(data == null)
                    return;

                /* ResponseCode set: Some Error occured */
                if(data.has("responseCode"))
                    return;

                if(data.has("label") && !data.getString("label").isEmpty()) {
                    sessionManager.setLabel(data.getString("label"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                new AsyncTaskTemperature().execute();
            }
        }
    }

    /**
     * Runs either after the label task or directly from onReceive, and compares the reading with
     * the stored limit.
     */
    private class AsyncTaskTemperature extends AsyncTask<String, Integer, String> {

        ServerResponseHandler serverResponseHandler;
        boolean error = false;

        JSONObject data = null;

        @Override
        protected String doInBackground(String... params) {

            serverResponseHandler = new ServerResponseHandler(context);
            // Asks only for the cpuTemp field of the overview.
            serverResponseHandler.addData("data", "cpuTemp");
            serverResponseHandler.execute("v1/overview.php");

            return "success";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                /* Get data */
                JSONObject data = serverResponseHandler.getNonDialogResult();

                /* no data received */
                if(data == null)
                    return;

                /* ResponseCode set: Some Error occured */
                if (data.has("responseCode"))
                    return;

                /* Check if max temperature exceeded */
                String maxTemperature = sharedPref.getString("notificationTemperatureMax","60").replace(",", ".");
                // The comma is swapped in both so a decimal comma such as "61,5" parses as 61.5; a
                // limit that is no number, such as an empty one, notifies nothing. The comparison
                // is strict, so a reading equal to the limit (default "60") does not notify.
                if(Double.parseDouble(maxTemperature) < Double.parseDouble(data.getString("cpuTemp").replace(",", "."))) {
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(context);
                    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    mBuilder.setContentTitle(context.getResources().getString(R.string.temperature_exceeded))
                            .setContentText(sessionManager.getUserDetails().get("label") + " " + context.getResources().getString(R.string.notifies) + " " + data.getString("cpuTemp") + " °C")
                            .setSmallIcon(R.drawable.favicon)
                            .setColor(context.getResources().getColor(R.color.baseAccentColor))
                            .setSound(alarmSound)
                            .setVisibility(Notification.VISIBILITY_PUBLIC);
                    Notification n = mBuilder.build();

                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // A fixed id replaces any earlier temperature alert instead of stacking them.
                    int notificationId = 0;
                    notificationManager.notify(notificationId, n);
                }

            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            } finally {
                // Finishing in finally ends the broadcast on every path, including the early
                // returns and parse failures above.
                pendingResult.finish();
            }
        }
    }
}
