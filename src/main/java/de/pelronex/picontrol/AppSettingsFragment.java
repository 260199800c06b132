/*
 * Builds the app settings screen from a preference XML and wires up its entries. One entry opens
 * the temperature notification screen, a switch schedules or cancels a daily update-check alarm, a
 * logout entry clears stored session cookies, and another entry mails the error-level log. Every
 * context comes from AppSettingsActivity.getInstance(), so that activity's onCreate must have run
 * before this fragment's onCreate. onResume refreshes the temperature summary each time the screen
 * is shown again.
 */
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

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressWarnings("deprecation")
public class AppSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    private SharedPreferences sharedPref;
    private SessionManager sessionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_activity_app);

        // Default shared preferences are the file these XML preferences persist to, so the keys
        // read here match the preference keys.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(AppSettingsActivity.getInstance());
        sessionManager = new SessionManager(AppSettingsActivity.getInstance());

        // Opening a separate activity keeps the temperature settings on their own screen; onResume
        // updates this entry's summary when the user returns.
        Preference notificationTemperatureScreen = findPreference("notificationTemperatureScreen");
        notificationTemperatureScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(AppSettingsActivity.getInstance(), AppSettingsNotificationTemperatureActivity.class);
                startActivity(intent);

                return true;
            }
        });

        Preference notificationPiControlUpdate = findPreference("notificationPiControlUpdate");

        // The PendingIntent is built once and captured by the listener. cancel matches an alarm by
        // an equal intent and request code, so switching off also removes an alarm scheduled
        // during an earlier visit.
        final Intent alarmIntent = new Intent(AppSettingsActivity.getInstance(), PiControlUpdateAlarmReceiver.class);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(AppSettingsActivity.getInstance(), 1, alarmIntent, 0);

        notificationPiControlUpdate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the switch's new state, and the unboxing cast expects a Boolean from
                // a two-state preference.
                boolean enabled = (boolean) newValue;

                if (enabled) {
                    // Stores seconds rather than milliseconds so the value fits the int cast; for
                    // example, 90,500 ms becomes 90.
                    long currentTime = System.currentTimeMillis() / 1000;
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("notificationPiControlUpdateTime", (int) currentTime);
                    editor.apply();

                    AlarmManager alarmManager = (AlarmManager) AppSettingsActivity.getInstance().getSystemService(Context.ALARM_SERVICE);
                    // The first alarm fires 15 min from now. After that it repeats inexactly
                    // about every 24 h.
                    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_DAY, pendingIntent);
                } else {
                    AlarmManager alarmManager = (AlarmManager) AppSettingsActivity.getInstance().getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(pendingIntent);
                }

                // Returning true accepts the change, so the preference saves the new on or off
                // state.
                return true;
            }
        });

        Preference sshLogout = findPreference("sshLogout");

        // An empty cookies entry in the session details means no stored login, so the logout entry
        // starts disabled and retitled.
        if (sessionManager.getUserDetails().get("cookies").isEmpty()) {
            sshLogout.setEnabled(false);
            sshLogout.setTitle(getResources().getString(R.string.not_logged_in));
        }

        sshLogout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                SessionManager sessionManager = new SessionManager(MainActivity.getInstance());
                // After the cookies are cleared, the entry is put into the same disabled,
                // not-logged-in state that onCreate shows when no cookies exist, so the screen
                // matches what the next load will show.
                sessionManager.clearCookies();

                preference.setEnabled(false);
                preference.setTitle(getResources().getString(R.string.not_logged_in));

                return true;
            }
        });

        Preference privacySendLog = findPreference("privacySendLog");
        privacySendLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // The -d flag dumps the current log buffer and exits, and the *:E filter keeps
                    // only error-level messages, so the read loop ends once the process closes its
                    // output.
                    Process process = Runtime.getRuntime().exec("logcat -d *:E");
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                    StringBuilder log = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // readLine strips line endings, so each line gets its newline back.
                        log.append(line + "\n");
                    }
                    bufferedReader.close();
                    process.destroy();

                    // The app's version name from the package manager goes into the mail subject.
                    PackageInfo pInfo = MainActivity.getInstance().getPackageManager().getPackageInfo(MainActivity.getInstance().getPackageName(), 0);
                    String version = pInfo.versionName;

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type makes the chooser offer email apps.
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Crashreport Pi Control v" + version);
                    intent.putExtra(Intent.EXTRA_TEXT, log.toString());

                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_email)));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getResources().getString(R.string.unknown_error_occured), Toast.LENGTH_LONG).show();
                }


                // Returning false leaves the click reported as not handled.
                return false;
            }
        });
    }

    /**
     * Rejects every change it receives by returning false; the preferences in onCreate use their
     * own anonymous listeners instead.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        Preference notificationTemperatureScreen = findPreference("notificationTemperatureScreen");
        // Reads the state that the switch on the temperature screen saved under its key,
        // defaulting to disabled when nothing is stored.
        boolean enabled = sharedPref.getBoolean("notificationTemperature", false);

        if (enabled) {
            notificationTemperatureScreen.setSummary(getResources().getString(R.string.enabled));
        } else {
            notificationTemperatureScreen.setSummary(getResources().getString(R.string.disabled));
        }
    }
}
