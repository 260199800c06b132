package de.pelronex.picontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;


import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class SshTest extends PanelTest {

    private void open(String... settings) throws Exception {
        writeMachine();
        startServer(settings);
        main = startMain();
        waitLoaded();
    }

    /** Taps restart or shutdown on the overview and confirms it. */
    private void confirm(int button, int question) {
        screen().findViewById(button).performClick();
        click(waitForDialog(string(question)), DialogInterface.BUTTON_POSITIVE);
    }

    private static Dialog sshDialog() {
        return waitForDialog(string(R.string.ssh_login));
    }

    private static void fill(Dialog dialog, String port, String user, String password) {
        ((EditText) dialog.findViewById(R.id.TextInputEditText)).setText(port);
        ((EditText) dialog.findViewById(R.id.TextInputEditText2)).setText(user);
        ((EditText) dialog.findViewById(R.id.TextInputEditText4)).setText(password);
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void restartAndShutdownLogInOverSshThenGoToTheLogin() throws Exception {
        open();
        confirm(R.id.ButtonShutdown, R.string.do_you_really_want_shutdown_your_raspberry_pi);
        Dialog ssh = sshDialog();
        assertEquals("22", ((EditText) ssh.findViewById(R.id.TextInputEditText)).getText().toString());
        assertEquals("pi", ((EditText) ssh.findViewById(R.id.TextInputEditText2)).getText().toString());
        fill(ssh, "22", "pi", "raspberry");
        waitForDialog(string(R.string.the_shutdown_of_your_raspberry_pi_will_take_you_to_the_login));
        assertEquals(Collections.singletonList("shutdown"), server.commands());
        assertTrue(session().getUserDetails().get("cookies").contains("ssh="));

        // with live SSH cookies the command goes without the SSH dialog, in any device language
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        Dialog done;
        try {
            confirm(R.id.ButtonRestart, R.string.do_you_really_want_restart_your_raspberry_pi);
            done = waitForDialog(string(R.string.the_restart_of_your_raspberry_pi_will_take_you_to_the_login));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(Arrays.asList("shutdown", "restart"), server.commands());
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.TextViewHint) != null).count());
        click(done, DialogInterface.BUTTON_POSITIVE);
        assertFalse(session().isLoggedIn());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void sshDialogChecksItsFields() throws Exception {
        open();
        confirm(R.id.ButtonRestart, R.string.do_you_really_want_restart_your_raspberry_pi);
        Dialog ssh = sshDialog();
        String[][] inputs = {{"port", "pi", "x"}, {"70000", "pi", "x"}, {"22", "", "x"}, {"22", "pi", ""}};
        int[] toasts = {R.string.the_port_is_not_a_valid_number, R.string.invalid_port_the_port_must_to_be_between_and,
                R.string.the_username_cannot_be_empty, R.string.the_password_cannot_be_empty};
        for (int i = 0; i < inputs.length; i++) {
            fill(ssh, inputs[i][0], inputs[i][1], inputs[i][2]);
            assertEquals(string(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertTrue(ssh.isShowing());
        }
        fill(ssh, "22", "pi", "wrong");
        waitUntil(() -> !ssh.isShowing());
        Dialog again = sshDialog();
        assertTrue(again != ssh);
        assertTrue(server.commands().isEmpty());
    }

    private static void key(Dialog dialog, String path) {
        dialog.findViewById(R.id.TextViewHint).performClick();
        ((EditText) dialog.findViewById(R.id.TextInputEditText3)).setText(path);
        fill(dialog, "22", "pi", "");
    }

    @Test
    public void privateKeyLogsInWithoutPassword() throws Exception {
        open();
        write("home/pi/.ssh/id_rsa", "-----BEGIN OPENSSH PRIVATE KEY-----\nb3BlbnNzaC1rZXktdjEAAAAA\n-----END OPENSSH PRIVATE KEY-----\n");
        write("home/pi/.ssh/id_rsa.pub", "ssh-rsa AAAAB3NzaC1yc2E pi@pi\n");
        confirm(R.id.ButtonRestart, R.string.do_you_really_want_restart_your_raspberry_pi);
        Dialog ssh = sshDialog();
        key(ssh, "/home/pi/.ssh/id_rsa.pub");
        waitUntil(() -> !ssh.isShowing());
        Dialog again = sshDialog();
        assertTrue(again != ssh);
        assertTrue(server.commands().isEmpty());
        key(again, "/home/pi/.ssh/id_rsa");
        waitForDialog(string(R.string.the_restart_of_your_raspberry_pi_will_take_you_to_the_login));
        assertEquals(Collections.singletonList("restart"), server.commands());
    }

    @Test
    public void wlanButtonSwitchesWlanOnAndReloads() throws Exception {
        open("--wlan", "off");
        menu(R.id.menu_network);
        View block = ((LinearLayout) screen().findViewById(R.id.LinearLayoutOuterNetwork)).getChildAt(1);
        assertEquals(0, ((ListView) block.findViewById(R.id.ListViewNetworkWlans)).getAdapter().getCount());
        block.findViewById(R.id.Button).performClick();
        fill(sshDialog(), "22", "pi", "raspberry");
        waitUntil(() -> {
            View b = ((LinearLayout) screen().findViewById(R.id.LinearLayoutOuterNetwork)).getChildAt(1);
            return ((ListView) b.findViewById(R.id.ListViewNetworkWlans)).getAdapter().getCount() == 2;
        });
        assertEquals(Collections.singletonList("wlan"), server.commands());
    }

    @Test
    public void sshLogoutInAppSettingsClearsTheCookies() throws Exception {
        open();
        shadowOf(main).clickMenuItem(R.id.menu_app_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        PreferenceFragment fragment = (PreferenceFragment) Robolectric.buildActivity(AppSettingsActivity.class, intent).setup().get()
                .getFragmentManager().findFragmentById(R.id.content_frame);
        assertFalse(fragment.findPreference("sshLogout").isEnabled());

        HttpURLConnection c = (HttpURLConnection) new URL(base() + "api/v1/ssh.php").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(("token=" + session().getUserDetails().get("token") + "&login=dummy&type=password&port=22&username=pi&password=raspberry")
                .getBytes(StandardCharsets.UTF_8));
        session().setCookies(new JSONArray(Collections.singletonList(c.getHeaderField("Set-Cookie"))).toString());
        fragment = (PreferenceFragment) Robolectric.buildActivity(AppSettingsActivity.class, intent).setup().get()
                .getFragmentManager().findFragmentById(R.id.content_frame);
        Preference logout = fragment.findPreference("sshLogout");
        assertTrue(logout.isEnabled());
        logout.performClick(fragment.getPreferenceScreen());
        assertEquals("", session().getUserDetails().get("cookies"));
        assertFalse(logout.isEnabled());

        confirm(R.id.ButtonRestart, R.string.do_you_really_want_restart_your_raspberry_pi);
        sshDialog();
        assertTrue(server.commands().isEmpty());
    }

    @Test
    public void expiredSshCookieAsksForTheLoginAgain() throws Exception {
        open();
        session().setCookies(new JSONArray(Collections.singletonList("ssh=0; expires=Mon, 01-Jan-2024 00:00:00 GMT; path=/")).toString());
        confirm(R.id.ButtonRestart, R.string.do_you_really_want_restart_your_raspberry_pi);
        sshDialog();
        assertTrue(server.commands().isEmpty());
    }
}
