/*
 * Builds the temperature notification settings screen. A switch starts or cancels a repeating
 * TemperatureAlarmReceiver broadcast, and a maximum-temperature entry shows the stored limit in
 * degrees Celsius as its summary. Every context comes from
 * AppSettingsNotificationTemperatureActivity.getInstance(), which that activity sets in its
 * onCreate before it creates this fragment.
 */
package de.pelronex.picontrol;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import de.pelronex.picontrol.Classes.Session.SessionManager;
import de.pelronex.picontrol.Notifications.TemperatureAlarmReceiver;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressWarnings("deprecation")
public class AppSettingsNotificationTemperatureFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    private SessionManager sessionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_activity_app_notification_temperature);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppSettingsNotificationTemperatureActivity.getInstance());
        sessionManager = new SessionManager(AppSettingsNotificationTemperatureActivity.getInstance());

        // Uses request code 0 with an intent that is equal each time, so cancel finds an alarm
        // scheduled from an earlier visit to this screen.
        final Intent alarmIntent = new Intent(AppSettingsNotificationTemperatureActivity.getInstance(), TemperatureAlarmReceiver.class);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(AppSettingsNotificationTemperatureActivity.getInstance(), 0, alarmIntent, 0);

        Preference temperature = findPreference("notificationTemperature");
        temperature.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the switch's new state, and the unboxing cast expects a Boolean.
                boolean enabled = (boolean) newValue;

                if (enabled) {
                    AlarmManager alarmManager = (AlarmManager) AppSettingsNotificationTemperatureActivity.getInstance().getSystemService(Context.ALARM_SERVICE);
                    // Repeats about every 15 min. The trigger time is absolute, so 15 min after
                    // the epoch is long past and the first check fires immediately.
                    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
                } else {
                    AlarmManager alarmManager = (AlarmManager) AppSettingsNotificationTemperatureActivity.getInstance().getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(pendingIntent);
                }

                // Returning true lets the preference save the new state, which the main settings
                // screen reads to show enabled or disabled.
                return true;
            }
        });

        Preference temperatureMax = findPreference("notificationTemperatureMax");
        // Falls back to "60" when no limit is stored; a stored "70" shows as "70 °C".
        temperatureMax.setSummary(sharedPref.getString("notificationTemperatureMax", "60") + " °C");

        temperatureMax.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Uses newValue because the stored value is written only after this listener
                // returns true.
                preference.setSummary(newValue + " °C");

                return true;
            }
        });
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        // Rejects every change it receives by returning false; the two preferences above use their
        // own listeners instead.
        return false;
    }
}
