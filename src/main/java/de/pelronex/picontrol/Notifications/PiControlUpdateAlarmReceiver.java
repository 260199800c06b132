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

import de.pelronex.picontrol.Classes.Network.HTTPManager;
import de.pelronex.picontrol.Classes.Session.SessionManager;
import de.pelronex.picontrol.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * On each broadcast, fetches the update feed and notifies about the latest version if its date is
 * newer than the last stored notification time.
 */
public class PiControlUpdateAlarmReceiver extends BroadcastReceiver {

    Context context;
    SharedPreferences sharedPref;
    SessionManager sessionManager;
    PendingResult pendingResult;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        sessionManager = new SessionManager(context);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // The request runs on the AsyncTask worker thread; onReceive returns before it completes,
        // and the broadcast is kept alive until onPostExecute finishes it.
        pendingResult = goAsync();
        new AsyncTaskPiControlUpdate().execute();
    }

    private class AsyncTaskPiControlUpdate extends AsyncTask<String, Integer, String> {

        HTTPManager httpManager;

        JSONObject data = null;

        @Override
        protected String doInBackground(String... params) {

            httpManager = new HTTPManager();
            httpManager.setURL("https://updates.example/service/v1/update/");
            httpManager.execute();

            return "success";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A missing or malformed response or key throws JSONException, which is caught
                // below and leaves the stored time as it was, so the next check looks again.
                data = new JSONObject(httpManager.getOutput());

                /* no data received */
                if(data == null)
                    return;

                /* Loop through all data received */
                int latestVersionCode = data.getJSONObject("latest").getInt("versioncode");
                // Only entries whose versioncode equals the one under "latest" can notify; if
                // several match, each posts under the same id.
                for(int i=0; i < data.getJSONArray("versions").length(); i++) {
                    JSONObject version = data.getJSONArray("versions").getJSONObject(i);

                    // "date" and the stored time are both in seconds; 1451602800 is used only when
                    // no time has been stored yet.
                    if(version.getInt("versioncode") == latestVersionCode) {

                        /* Only notify if update was not yet notified */
                        if(version.getInt("date") <= sharedPref.getInt("notificationPiControlUpdateTime",1451602800))
                            continue;

                        NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(context);
                        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                        mBuilder.setContentTitle(context.getResources().getString(R.string.update_available))
                                .setContentText(context.getResources().getString(R.string.notification_pi_control_version_is_available_1) + " " + version.getString("version") + " " +
                                        context.getResources().getString(R.string.notification_pi_control_version_is_available_2))
                                .setSmallIcon(R.drawable.favicon)
                                .setColor(context.getResources().getColor(R.color.baseAccentColor))
                                .setSound(alarmSound)
                                .setVisibility(Notification.VISIBILITY_PUBLIC);
                        Notification n = mBuilder.build();

                        NotificationManager notificationManager =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        // A fixed id makes a newer update notification replace the previous one
                        // instead of stacking; the temperature notification uses id 0.
                        int notificationId = 1;
                        notificationManager.notify(notificationId, n);
                    }
                }

                /* Save last time notification update was notified */
                long tsLong = System.currentTimeMillis()/1000;
                // This runs only after a complete check, so a version dated at or before this
                // moment never notifies later.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("notificationPiControlUpdateTime", (int)tsLong);
                editor.apply();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                pendingResult.finish();
            }

        }
    }
}
