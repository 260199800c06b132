package de.pelronex.picontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import de.pelronex.picontrol.Classes.Database.AddressDataSource;
import de.pelronex.picontrol.Classes.Network.HTTPManager;
import de.pelronex.picontrol.Classes.Session.SessionManager;
import de.pelronex.picontrol.Notifications.PiControlUpdateAlarmReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class LoginTest extends PanelTest {

    /**
     * setup runs create, start and resume, so onCreate's redirect and list loading have happened
     * before the test looks.
     */
    private LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Sets the address field and presses the floating button. An empty field sets an error on the
     * field and starts nothing.
     */
    private void connect(LoginActivity activity, String address) {
        ((EditText) activity.findViewById(R.id.editText)).setText(address);
        activity.findViewById(R.id.floatingActionButton).performClick();
    }

    /** Fills in and sends the login dialog. */
    private static void logIn(String user, String password, boolean rememberMe) {
        // Finds the login dialog by its remember-me text and fills its user field, password field
        // and checkbox. The positive button sends it.
        Dialog dialog = waitForDialog(string(R.string.remember_me));
        ((EditText) dialog.findViewById(R.id.editText)).setText(user);
        ((EditText) dialog.findViewById(R.id.editText2)).setText(password);
        ((CheckBox) dialog.findViewById(R.id.CheckBoxRememberMe)).setChecked(rememberMe);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Each call opens a new data source on the app's database, so it sees what the activity wrote.
     */
    private static AddressDataSource addresses() {
        AddressDataSource source = new AddressDataSource(RuntimeEnvironment.getApplication());
        source.open();
        return source;
    }

    /**
     * Takes the next started intent off the shadow, so it must come before any other read of
     * started activities.
     */
    private static void assertStartedMain(LoginActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void typedAddressIsSavedAndLogsIn() throws Exception {
        startServer();
        LoginActivity activity = login();
        connect(activity, "");
        assertEquals(string(R.string.please_enter_address_or_ip), ((EditText) activity.findViewById(R.id.editText)).getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        connect(activity, "http://127.0.0.1:" + server.port());
        assertEquals(base(), ((EditText) activity.findViewById(R.id.editText)).getText().toString());
        // Accepting the save dialog adds the address both to the visible list and to the database.
        click(waitForDialog(string(R.string.do_you_want_to_save_the_entry_for_later)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals(base(), addresses().getAllAddresses().get(0).getAddress());

        logIn("admin", "secret", true);
        // The login finishes asynchronously, so the test waits for the session instead of checking
        // it once.
        waitUntil(() -> session().isLoggedIn());
        assertEquals(base(), session().getUserDetails().get(SessionManager.KEY_ADDRESS));
        assertStartedMain(activity);
    }

    @Test
    public void wrongPasswordsFailThenBlock() throws Exception {
        // The server blocks for 30 seconds. The first two wrong passwords show login_failed_text,
        // and the third shows the block message with the server's 30 between its two texts.
        // Dismissing it leads to login_disabled_text_1, and the session stays logged out.
        startServer("--block-seconds", "30");
        LoginActivity activity = login();
        connect(activity, "http://127.0.0.1:" + server.port() + "/");
        click(waitForDialog(string(R.string.do_you_want_to_save_the_entry_for_later)), DialogInterface.BUTTON_NEGATIVE);
        // Declining the save dialog stores nothing, yet the login dialog still follows.
        assertTrue(addresses().getAllAddresses().isEmpty());

        logIn("admin", "wrong", false);
        click(waitForDialog(string(R.string.login_failed_text)), DialogInterface.BUTTON_POSITIVE);
        logIn("admin", "wrong", false);
        click(waitForDialog(string(R.string.login_failed_text)), DialogInterface.BUTTON_POSITIVE);
        logIn("admin", "wrong", false);
        Dialog blocked = waitForDialog(string(R.string.login_failed_text_1) + " 30 " + string(R.string.login_failed_text_2));
        click(blocked, DialogInterface.BUTTON_POSITIVE);
        waitForDialog(string(R.string.login_disabled_text_1));
        assertFalse(session().isLoggedIn());
    }

    @Test
    public void addressWhereNothingListensIsNotFound() {
        LoginActivity activity = login();
        // Nothing listens on port 80 here, so the not-found dialog appears and offers try_again.
        connect(activity, "127.0.0.1");
        assertEquals("http://127.0.0.1/", ((EditText) activity.findViewById(R.id.editText)).getText().toString());
        click(waitForDialog(string(R.string.do_you_want_to_save_the_entry_for_later)), DialogInterface.BUTTON_NEGATIVE);
        Dialog notFound = waitForDialog(string(R.string.not_found_text));
        assertEquals(string(R.string.try_again), ((AlertDialog) notFound).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void basicAuthIsAskedCheckedAndUsed() throws Exception {
        // The server wants basic auth web:pass. The wrong password shows a toast and the same
        // dialog again, and the right one lets the login go ahead. The session then keeps
        // "web:pass" under KEY_HTTPAUTH.
        startServer("--basic-auth", "web:pass");
        LoginActivity activity = login();
        connect(activity, "http://127.0.0.1:" + server.port() + "/");
        click(waitForDialog(string(R.string.do_you_want_to_save_the_entry_for_later)), DialogInterface.BUTTON_NEGATIVE);

        Dialog denied = waitForDialog(string(R.string.unauthorized_text));
        ((EditText) denied.findViewById(R.id.editText)).setText("web");
        ((EditText) denied.findViewById(R.id.editText2)).setText("nope");
        click(denied, DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> string(R.string.authentication_failed_username_password).equals(ShadowToast.getTextOfLatestToast()));
        denied = waitForDialog(string(R.string.unauthorized_text));
        ((EditText) denied.findViewById(R.id.editText)).setText("web");
        ((EditText) denied.findViewById(R.id.editText2)).setText("pass");
        click(denied, DialogInterface.BUTTON_POSITIVE);

        logIn("admin", "secret", false);
        waitUntil(() -> session().isLoggedIn());
        assertEquals("web:pass", session().getUserDetails().get(SessionManager.KEY_HTTPAUTH));
        assertStartedMain(activity);
    }

    @Test
    public void otherCompLevelsAndMissingUserGiveTheirDialogs() throws Exception {
        // Level 26 gives old_app_version_text, level 24 gives old_pi_control_version_text, and
        // level 25 with an empty user gives not_installed_text. Only the first dialog's positive
        // button is pressed, and it opens a market intent.
        String[][] cases = {{"26", "admin:secret"}, {"24", "admin:secret"}, {"25", ""}};
        int[] texts = {R.string.old_app_version_text, R.string.old_pi_control_version_text, R.string.not_installed_text};
        for (int i = 0; i < cases.length; i++) {
            startServer("--comp-level", cases[i][0], "--user", cases[i][1]);
            // logging in, the app has no main screen yet
            newProcess();
            LoginActivity activity = login();
            connect(activity, base());
            click(waitForDialog(string(R.string.do_you_want_to_save_the_entry_for_later)), DialogInterface.BUTTON_NEGATIVE);
            Dialog dialog = waitForDialog(string(texts[i]));
            if (i == 0) {
                click(dialog, DialogInterface.BUTTON_POSITIVE);
                assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
            }
            // Each case stops its server before the next one starts its own.
            server.stop();
        }
    }

    @Test
    public void refusalWithoutSecondsShowsItsMessage() throws Exception {
        // Port 0 lets the system pick a free port. main.php reports level 25 and installed, and
        // every other path answers with an error message that carries no seconds. The app answers
        // this with local_network_text.
        HttpServer panel = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        panel.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().endsWith("main.php")
                    ? "{\"status\":200,\"data\":{\"version\":{\"androidCompLevel\":25},\"installed\":true}}"
                    : "{\"status\":200,\"data\":{\"error\":{\"msg\":\"Local network.\"}}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        panel.start();
        try {
            connect(login(), "http://127.0.0.1:" + panel.getAddress().getPort() + "/");
            click(waitForDialog(string(R.string.do_you_want_to_save_the_entry_for_later)), DialogInterface.BUTTON_NEGATIVE);
            waitForDialog(string(R.string.local_network_text));
        } finally {
            // stop(0) closes the server at once, even when the test fails.
            panel.stop(0);
        }
    }

    @Test
    public void savedAddressesAreListedConnectedAndDeleted() throws Exception {
        startServer();
        AddressDataSource source = addresses();
        // Two saved rows: one at port 1 and one at base(). Tapping position 1 connects to base()
        // and goes straight to the login dialog, with no save question.
        source.createAddress("http://127.0.0.1:1/", 80, false, false, "", "", 0, 0, false);
        source.createAddress(base(), 80, false, false, "", "", 0, 0, false);
        LoginActivity activity = login();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(null, 1, 0);
        logIn("admin", "secret", false);
        waitUntil(() -> session().isLoggedIn());

        // A long press on position 0 asks before deleting. Afterwards only base() is left, in the
        // list and in the database.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        click(waitForDialog(string(R.string.do_you_really_want_to_delete_the_entry)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, addresses().getAllAddresses().size());
        assertEquals(base(), addresses().getAllAddresses().get(0).getAddress());
    }

    @Test
    public void loggedInGoesStraightToMain() throws Exception {
        startServer();
        // With a stored session, the login screen starts MainActivity and finishes without showing
        // its own screen.
        storeSession();
        LoginActivity activity = login();
        assertStartedMain(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoAndImprintDialogs() {
        LoginActivity activity = login();
        // The info dialog's negative button opens a market intent and its neutral button opens an
        // http link. The positive button only closes the dialog.
        shadowOf(activity).clickMenuItem(R.id.menu_info);
        Dialog info = waitForDialog(string(R.string.menu_info_text));
        click(info, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        shadowOf(activity).clickMenuItem(R.id.menu_info);
        click(waitForDialog(string(R.string.menu_info_text)), DialogInterface.BUTTON_NEUTRAL);
        Intent blog = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, blog.getAction());
        assertEquals("http", blog.getData().getScheme());
        shadowOf(activity).clickMenuItem(R.id.menu_info);
        Dialog again = waitForDialog(string(R.string.menu_info_text));
        click(again, DialogInterface.BUTTON_POSITIVE);
        assertFalse(again.isShowing());

        shadowOf(activity).clickMenuItem(R.id.menu_imprint);
        waitForDialog(string(R.string.imprint_total));
    }

    /**
     * Opens the login settings through the menu and builds them from the recorded intent. The
     * preference fragment sits in content_frame.
     */
    private PreferenceFragment loginSettings(LoginActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginSettingsActivity.class.getName(), intent.getComponent().getClassName());
        LoginSettingsActivity settings = Robolectric.buildActivity(LoginSettingsActivity.class, intent).setup().get();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void trustedCertificateSettingReachesSelfSignedServer() throws Exception {
        // Both defaults are JVM-wide, so they are saved here and restored in finally for the tests
        // that follow.
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        try {
            startServer("--https-port", "0", "--keystore", keystore("other.example").getPath(), "--keystore-password", "secret");
            String address = "https://127.0.0.1:" + server.httpsPort() + "/";
            LoginActivity activity = login();
            connect(activity, address);
            click(waitForDialog(string(R.string.do_you_want_to_save_the_entry_for_later)), DialogInterface.BUTTON_NEGATIVE);
            click(waitForDialog(string(R.string.unknown_text)), DialogInterface.BUTTON_NEGATIVE);

            PreferenceFragment fragment = loginSettings(activity);
            Preference trusted = fragment.findPreference("pref_key_login_trusted_certificate");
            trusted.performClick(fragment.getPreferenceScreen());
            connect(login(), address);
            click(waitForDialog(string(R.string.do_you_want_to_save_the_entry_for_later)), DialogInterface.BUTTON_NEGATIVE);
            logIn("admin", "secret", false);
            waitUntil(() -> session().isLoggedIn());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
            HttpsURLConnection.setDefaultHostnameVerifier(verifier);
        }
    }

    @Test
    public void updateCheckboxSetsAndCancelsDailyAlarm() {
        PreferenceFragment fragment = loginSettings(login());
        Preference update = fragment.findPreference("notificationPiControlUpdate");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // Switching the setting on schedules an alarm that repeats daily for
        // PiControlUpdateAlarmReceiver. Switching it off again cancels it. The settings screen,
        // restored in a new process, can still schedule it.
        update.performClick(fragment.getPreferenceScreen());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(PiControlUpdateAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        update.performClick(fragment.getPreferenceScreen());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // the screen comes back after its process died
        LoginActivity activity = login();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        fragment = (PreferenceFragment) restoredInNewProcess(LoginSettingsActivity.class, shadowOf(activity).getNextStartedActivity())
                .getFragmentManager().findFragmentById(R.id.content_frame);
        fragment.findPreference("notificationPiControlUpdate").performClick(fragment.getPreferenceScreen());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void sendLogMailsTheErrorLog() {
        // The request to port 1 fails and writes an error under HTTPManager. The sent log includes
        // that error but not the debug marker, so debug lines are left out.
        HTTPManager unreachable = new HTTPManager();
        unreachable.setURL("http://127.0.0.1:1/");
        unreachable.execute();
        Log.d("LoginTest", "debug-marker");
        PreferenceFragment fragment = loginSettings(login());
        fragment.findPreference("privacySendLog").performClick(fragment.getPreferenceScreen());
        Intent chooser = shadowOf(fragment.getActivity()).getNextStartedActivity();
        // The chooser carries the mail intent in EXTRA_INTENT. Text and subject are read from that
        // mail intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("E/HTTPManager"));
        assertFalse(mail.getStringExtra(Intent.EXTRA_TEXT).contains("debug-marker"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("v1.0"));
    }
}
