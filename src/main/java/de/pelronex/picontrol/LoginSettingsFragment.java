package de.pelronex.picontrol;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import de.pelronex.picontrol.Classes.Session.SessionManager;
import de.pelronex.picontrol.Notifications.PiControlUpdateAlarmReceiver;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * This matches the API 11 check in LoginSettingsActivity, the only place that adds this fragment.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LoginSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    // SharedPreferencen to get the settings of the user
    private SharedPreferences sharedPref;

    // SessionManager
    private SessionManager sessionManager;


    /* --------------------------------------------------------------------------------------------
     * onCreate
     * --------------------------------------------------------------------------------------------
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The alarm PendingIntent built below uses request code 1 and flags 0 in both branches of
        // the listener. Because of that, cancel() in the disable branch matches the alarm set by
        // the enable branch.
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings_activity_main);

        // Lade SharedPreferences Service
        sharedPref = PreferenceManager.getDefaultSharedPreferences(LoginSettingsActivity.getInstance());

        // SessionManager
        sessionManager = new SessionManager(LoginSettingsActivity.getInstance());


        // ----------------------------------------------------------------------------------------
        // Notifications Services -----------------------------------------------------------------
        // ----------------------------------------------------------------------------------------

            // PiControlUpdate
            Preference notificationPiControlUpdate = findPreference("notificationPiControlUpdate");

            // PiControlUpdate (Try to create an alarm)
            Intent myIntent = new Intent(LoginSettingsActivity.getInstance(), PiControlUpdateAlarmReceiver.class);

            // PiControlUpdate (Try to create an alarm)
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(LoginSettingsActivity.getInstance(), 1, myIntent, 0);

            // PiControlUpdate
            notificationPiControlUpdate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                // PiControlUpdate
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // PiControlUpdate
                    if ((boolean) newValue) {

                        // get the current time in seconds
                        long time = System.currentTimeMillis() / 1000L;

                        // edit the SharedPreferences
                        SharedPreferences.Editor edit = sharedPref.edit();

                        // putInt
                        edit.putInt("notificationPiControlUpdateTime", (int) time);

                        // SharePref Apply
                        edit.apply();

                        // PiControlUpdate (Set an alarm with the ALARM MANAGER)
                        AlarmManager alarmManager = (AlarmManager) LoginSettingsActivity.getInstance().getSystemService(Context.ALARM_SERVICE);

                        // Alarm (Every 24 hours, the first one in 15 minutes)
                        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_DAY, pendingIntent);

                    }

                    // Shutdown
                    else {

                        // PiControlUpdate (Set an alarm with the ALARM MANAGER)
                        AlarmManager alarmManager = (AlarmManager) LoginSettingsActivity.getInstance().getSystemService(Context.ALARM_SERVICE);

                        // Cancel alarm
                        alarmManager.cancel(pendingIntent);
                    }

                    // Return true
                    return true;
                }
            });


        // ----------------------------------------------------------------------------------------
        // Privacy Services ------------------------------------------------------------------------
        // ----------------------------------------------------------------------------------------

            // PrivacySendLog
            Preference privacySendLog = findPreference("privacySendLog");

            // PrivacySendLog
            privacySendLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                // "logcat -d" dumps the current buffer and exits, so the read loop ends at end of
                // stream. "*:E" keeps only error level and above, for all tags. Returning false
                // leaves the click to the default preference handling.
                public boolean onPreferenceClick(Preference preference) {

                    // Any failure here ends in the catch below, which prints it to the log and tells
                    // the user. That covers running logcat, reading its output, looking up the
                    // package and starting the chooser.
                    try {

                        // Starte das Programm als CatLogcat mit dem speziellen Befehl
                        Process process = Runtime.getRuntime().exec("logcat -d *:E");

                        // bufferedReader
                        BufferedReader bufferedReader = new BufferedReader(
                                new InputStreamReader(process.getInputStream()));

                        // stringBuilder
                        StringBuilder log=new StringBuilder();

                        // Aktuelle Zeile
                        String line;

                        // PrivacySendLog
                        while ((line = bufferedReader.readLine()) != null) {

                            // append
                            log.append(line + "\n");
                        }
                        bufferedReader.close();
                        process.destroy();

                        // packageManager
                        PackageInfo pInfo = LoginSettingsActivity.getInstance().getPackageManager().getPackageInfo(LoginSettingsActivity.getInstance().getPackageName(), 0);

                        // versionName
                        String version = pInfo.versionName;

                        // send log cat report to developer
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                        // message/rfc822 narrows the chooser to apps that handle email.
                        intent.setType("message/rfc822");
                        // EXTRA_EMAIL expects a String array; a single String would not be used as
                        // the recipient.
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});

                        // The subject carries the versionName.
                        intent.putExtra(Intent.EXTRA_SUBJECT,"Crashreport Pi Control v" + version);
                        intent.putExtra(Intent.EXTRA_TEXT, log.toString());
                        // createChooser shows the app picker every time, titled with the
                        // send_email string.
                        startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_email)));

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), getResources().getString(R.string.unknown_error_occured), Toast.LENGTH_LONG).show();
                    }

                    // Send Log
                    return false;
                }
            });
    }




    /* --------------------------------------------------------------------------------------------
     * onPreferenceChange
     * --------------------------------------------------------------------------------------------
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false rejects any change routed to this class-level listener. The notification
        // preference uses its own listener registered in onCreate.
        return false;
    }

}
