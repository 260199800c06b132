/*
 * Tests the app's settings screens and the two alarm receivers, temperature and update, by
 * scheduling alarms through the preference screens and firing them through their PendingIntents.
 * appSettings() and temperatureSettings() reach each settings screen the way a user would,
 * following the intent the previous activity started. After an alarm fires, a test either waits
 * for a notification or, to prove none comes, calls settle() and checks that the notification list
 * is still empty; cancelAll() between firings keeps earlier notifications from satisfying the next
 * wait. Preferences are written directly to steer the receivers between firings.
 */
package de.pelronex.picontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import de.pelronex.picontrol.Classes.Session.SessionManager;
import de.pelronex.picontrol.Notifications.PiControlUpdateAlarmReceiver;
import de.pelronex.picontrol.Notifications.TemperatureAlarmReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Extends PanelTest; tests that call storeSession() need startServer() first, since the session
 * stores the server's base URL and a token from its login.
 */
public class NotificationsTest extends PanelTest {

    /**
     * The Robolectric application context, shared by the system-service and preference helpers
     * below.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowAlarmManager alarms() {
        // Scheduled alarms can be inspected here without any of them firing by themselves.
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Clears posted notifications so that the next waitForNotification() only sees what the
     * following firing posts.
     */
    private static void cancelAll() {
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    private static SharedPreferences preferences() {
        // The same default shared preferences the settings screens write, so tests can read and
        // set notification settings directly.
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static PreferenceFragment fragment(android.app.Activity activity) {
        // Both settings activities are expected to place their PreferenceFragment in
        // content_frame.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Goes from the main menu to the intent it started and builds AppSettingsActivity from that
     * intent, so the activity sees the same extras as in the app.
     */
    private static PreferenceFragment appSettings() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_app_settings);
        return fragment(Robolectric.buildActivity(AppSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get());
    }

    private static PreferenceFragment temperatureSettings(PreferenceFragment appSettings) {
        // Clicking the screen preference starts a new activity; the helper builds it from that
        // started intent and returns its fragment.
        appSettings.findPreference("notificationTemperatureScreen").performClick(appSettings.getPreferenceScreen());
        Intent intent = shadowOf(appSettings.getActivity()).getNextStartedActivity();
        return fragment(Robolectric.buildActivity(AppSettingsNotificationTemperatureActivity.class, intent).setup().get());
    }

    /** Fires the alarm the way AlarmManager does, by sending its PendingIntent. */
    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Idling afterwards delivers the broadcast to the receiver on the main looper; the
        // receiver's network work may still run in the background.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the receivers' background work finish when nothing is to be seen. */
    private static void settle() throws InterruptedException {
        // 50 rounds of idle plus 20 ms sleep give roughly one second for background work and its
        // main-thread callbacks to finish.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static Notification waitForNotification() {
        // Returns the first notification posted; with cancelAll() called before each firing that
        // is the one from the latest alarm.
        waitUntil(() -> !notifications().getAllNotifications().isEmpty());
        return notifications().getAllNotifications().get(0);
    }

    @Test
    public void appSettingsShowTemperatureStateAndSetTheUpdateAlarm() throws Exception {
        startServer();
        storeSession();
        PreferenceFragment settings = appSettings();
        // notificationTemperature is not set yet, so the summary of the temperature screen entry
        // reads disabled.
        assertEquals(string(R.string.disabled), settings.findPreference("notificationTemperatureScreen").getSummary());
        preferences().edit().putBoolean("notificationTemperature", true).commit();
        // Calling onResume after writing the preference makes the fragment read the flag again and
        // show enabled.
        settings.onResume();
        assertEquals(string(R.string.enabled), settings.findPreference("notificationTemperatureScreen").getSummary());
        assertTrue(temperatureSettings(settings) != null);

        Preference update = settings.findPreference("notificationPiControlUpdate");
        // The first click schedules a repeating daily alarm aimed at the update receiver; the
        // second click below cancels it.
        update.performClick(settings.getPreferenceScreen());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(PiControlUpdateAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        update.performClick(settings.getPreferenceScreen());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        settings.findPreference("privacySendLog").performClick(settings.getPreferenceScreen());
        // The send-log preference starts a chooser; the mail intent is the one wrapped in its
        // EXTRA_INTENT.
        Intent mail = shadowOf(settings.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
    }

    @Test
    public void temperatureScreenSetsAlarmAndShowsMaximum() throws Exception {
        startServer();
        storeSession();
        PreferenceFragment screen = temperatureSettings(appSettings());
        EditTextPreference max = (EditTextPreference) screen.findPreference("notificationTemperatureMax");
        // No maximum stored yet, and the summary shows 60 °C.
        assertEquals("60 °C", max.getSummary());
        Preference enabled = screen.findPreference("notificationTemperature");
        // Enabling schedules the temperature receiver every fifteen minutes.
        enabled.performClick(screen.getPreferenceScreen());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
        assertEquals(TemperatureAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        max.performClick(screen.getPreferenceScreen());
        max.getEditText().setText("70");
        // Confirming the edit dialog stores the text as a string preference and updates the
        // summary to the new value.
        click(max.getDialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("70 °C", max.getSummary());
        assertEquals("70", preferences().getString("notificationTemperatureMax", ""));

        // A second click disables the notification and removes the alarm.
        enabled.performClick(screen.getPreferenceScreen());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // the screen comes back after its process died
        screen = fragment(restoredInNewProcess(AppSettingsNotificationTemperatureActivity.class, screen.getActivity().getIntent()));
        // After state restore in a cleared process the summary still shows the stored 70, and
        // enabling again schedules the alarm anew.
        assertEquals("70 °C", screen.findPreference("notificationTemperatureMax").getSummary());
        screen.findPreference("notificationTemperature").performClick(screen.getPreferenceScreen());
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarms().getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void temperatureAlarmNotifiesAboveTheMaximum() throws Exception {
        writeMachine();
        startServer();
        storeSession();
        PreferenceFragment screen = temperatureSettings(appSettings());
        screen.findPreference("notificationTemperature").performClick(screen.getPreferenceScreen());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // A comma as decimal separator: 45,5 is read as 45.5, below the fixture's 48.3 °C.
        preferences().edit().putString("notificationTemperatureMax", "45,5").commit();

        fire(alarm);
        Notification n = waitForNotification();
        assertEquals(string(R.string.temperature_exceeded), n.extras.getString(Notification.EXTRA_TITLE));
        // The text starts with the hostname from etc/hostname, then the notifies string and the
        // temperature.
        assertEquals("raspberrypi " + string(R.string.notifies) + " 48.3 °C", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the label is fetched again only on the 96th alarm
        write("etc/hostname", "pi-kitchen\n");
        write("sys/class/thermal/thermal_zone0/temp", "51000\n");
        cancelAll();
        fire(alarm);
        // Hostname and temperature have changed, yet the label is still the earlier raspberrypi.
        assertTrue(waitForNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("raspberrypi "));
        // Setting the label counter to 95 makes the next firing the 96th, so the hostname is read
        // again and pi-kitchen shows with 51000 millidegrees as 51.0 °C.
        preferences().edit().putInt("notificationTemperatureLabelLoad", 95).commit();
        cancelAll();
        fire(alarm);
        assertEquals("pi-kitchen " + string(R.string.notifies) + " 51.0 °C", waitForNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // at the maximum: none
        preferences().edit().putString("notificationTemperatureMax", "51").commit();
        cancelAll();
        fire(alarm);
        settle();
        assertTrue(notifications().getAllNotifications().isEmpty());

        // no maximum: none
        preferences().edit().putString("notificationTemperatureMax", "").commit();
        // No cancelAll needed: the list is already empty after the previous check.
        fire(alarm);
        settle();
        assertTrue(notifications().getAllNotifications().isEmpty());

        // logged out: nothing
        preferences().edit().putString("notificationTemperatureMax", "45").commit();
        // Logging out removes the session; the alarm still fires but posts nothing.
        new SessionManager(app()).logoutUser(false);
        fire(alarm);
        settle();
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void updateAlarmNotifiesANewVersionOnce() throws Exception {
        File keystore = keystore("updates.example");
        // The keystore made for updates.example is loaded as the set of trusted certificates for
        // HTTPS clients.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            trusted.load(in, "secret".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Every HttpsURLConnection made afterwards trusts only the self-signed certificate; the
        // finally block puts the earlier default back so later tests are unaffected.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        try {
            // Adds an HTTPS listener on port 443 using the generated keystore alongside the
            // per-test HTTP port.
            startServer("--https-port", "443", "--keystore", keystore.getPath(), "--keystore-password", "secret");
            storeSession();
            PreferenceFragment settings = appSettings();
            settings.findPreference("notificationPiControlUpdate").performClick(settings.getPreferenceScreen());
            ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
            // Enabling the update alarm stores a time; the fixture places 2.0 a day before it and
            // 2.1 one second after it.
            long stored = preferences().getInt("notificationPiControlUpdateTime", 0);
            // Each versions line is build, version name and timestamp, separated by tabs.
            write("pi-panel/versions", "20\t2.0\t" + (stored - 86400) + "\n21\t2.1\t" + (stored + 1) + "\n");
            while (System.currentTimeMillis() / 1000 <= stored + 1) Thread.sleep(100);

            // The loop above waited until the wall clock passed 2.1's timestamp, so 2.1 counts as
            // released and is announced.
            fire(alarm);
            Notification n = waitForNotification();
            assertEquals(string(R.string.update_available), n.extras.getString(Notification.EXTRA_TITLE));
            assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(" 2.1 "));

            cancelAll();
            // The same feed fired again posts nothing: 2.1 is announced only once.
            fire(alarm);
            settle();
            assertTrue(notifications().getAllNotifications().isEmpty());

            // a newer version, but the feed can't be fetched: nothing until it can
            long date = System.currentTimeMillis() / 1000 + 1;
            // 2.2 is dated one second ahead, and the loop waits for that second to pass before
            // firing.
            write("pi-panel/versions", "22\t2.2\t" + date + "\n");
            while (System.currentTimeMillis() / 1000 <= date) Thread.sleep(100);
            // With the server stopped the feed cannot be fetched and nothing is posted; once it
            // runs again, the next firing announces 2.2.
            server.stop();
            fire(alarm);
            settle();
            assertTrue(notifications().getAllNotifications().isEmpty());
            server.start();
            fire(alarm);
            assertTrue(waitForNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(" 2.2 "));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(platform);
        }
    }
}
