/*
 * Provides the shared setup for the app's Robolectric tests: a temporary machine folder, a panel
 * server process started per test against it, and helpers that log in, open screens and wait for
 * results. The server reads the files the test writes under machine, so tests change what the app
 * sees by calling write() before or between requests. The wait helpers repeatedly idle the main
 * looper while the app's tasks run on other threads, which is what lets results posted back to the
 * main thread arrive. Subclasses fill the inherited main field before using screen(), menu() or
 * waitLoaded().
 */
package de.pelronex.picontrol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import de.pelronex.picontrol.Classes.Config.ConfigManager;
import de.pelronex.picontrol.Classes.Session.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import server.PiServer;

/**
 * Runs the app under Robolectric against the stand-in panel server, started for each test on a
 * free port with a machine folder written by the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PanelTest {
    /**
     * JUnit creates and deletes this folder around each test, so machine files and keystores never
     * outlive a test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Root of the files the server serves as the machine; created new in skipIntro before every
     * test.
     */
    protected File machine;
    /**
     * Set by startServer; null when a test never starts one, which stopServer checks.
     */
    protected PiServer server;
    /**
     * Set by the subclass tests; screen() reads its fragment container.
     */
    protected MainActivity main;

    @Before
    public void skipIntro() throws IOException {
        // Marks the intro as already seen so MainActivity opens straight to its screens.
        new ConfigManager(RuntimeEnvironment.getApplication()).setFirstAppStartIntro(true);
        machine = tmp.newFolder("machine");
    }

    @After
    public void stopServer() {
        // Stops the server after each test so its port and threads do not leak into the next.
        if (server != null) server.stop();
    }

    protected void startServer(String... settings) throws Exception {
        // Port 0 lets the server choose a free port, read back by base(); the extra settings are
        // appended after the fixed arguments.
        List<String> args = new ArrayList<>(Arrays.asList("--port", "0", "--machine", machine.getPath(), "--user", "admin:secret", "--ssh", "pi:raspberry"));
        args.addAll(Arrays.asList(settings));
        server = new PiServer(args.toArray(new String[0]));
        server.start();
    }

    protected String base() {
        // Always the loopback HTTP port of the running server; the session stores this as the
        // panel address.
        return "http://127.0.0.1:" + server.port() + "/";
    }

    protected void write(String path, String text) throws IOException {
        File file = new File(machine, path);
        // Creates missing parent folders, so nested paths like proc/100/stat work on first write;
        // an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Name of an interface of this machine with an IPv4 address (the fixture's wired link). */
    protected static String wiredInterface() throws IOException {
        // The first up, non-loopback interface with an IPv4 address wins; its name is written into
        // the fixture so the server reports that interface with the host's real address.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (ni.isLoopback() || !ni.isUp()) continue;
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a instanceof Inet4Address) return ni.getName();
            }
        }
        // Without such an interface the network fixture cannot be built, so the test fails here.
        throw new AssertionError("no interface with an IPv4 address");
    }

    /** A small Raspberry Pi 3 B: four cores, a wired link, a WLAN link and a link without address. */
    protected void writeMachine() throws IOException {
        String wired = wiredInterface();
        // Uptime 93784.12 s is 1 day, 2 hours, 3 minutes, 4.12 seconds.
        write("proc/uptime", "93784.12 300000.00\n");
        // The aggregate line is the sum of the four cores: 20+60+30+50 = 160 busy, 80+40+70+50 =
        // 240 idle.
        write("proc/stat", "cpu  160 0 0 240 0 0 0 0 0 0\ncpu0 20 0 0 80 0 0 0 0 0 0\ncpu1 60 0 0 40 0 0 0 0 0 0\n"
                + "cpu2 30 0 0 70 0 0 0 0 0 0\ncpu3 50 0 0 50 0 0 0 0 0 0\nintr 1 2 3\n");
        write("proc/cpuinfo", "processor\t: 0\nmodel name\t: ARMv7 Processor rev 4 (v7l)\n\nHardware\t: BCM2835\n"
                + "Revision\t: a02082\nSerial\t\t: 00000000abcdef12\n");
        write("sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", "1200000\n");
        write("sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "1400000\n");
        write("sys/class/thermal/thermal_zone0/temp", "48312\n");
        write("proc/meminfo", "MemTotal:        1000000 kB\nMemFree:          100000 kB\nMemAvailable:     250000 kB\n");
        // Process 100 sleeps (S) with parent 1, uid 1000 and a NUL-separated command line; process
        // 200 is a zombie (Z) with an empty command line.
        write("proc/100/stat", "100 (sshd) S 1 100 100 0 -1 4194560 0 0 0 0 3000 1000 0 0 20 0 1 0 2378412 0 0\n");
        write("proc/100/status", "Name:\tsshd\nUid:\t1000\t1000\t1000\t1000\nVmRSS:\t   10000 kB\n");
        write("proc/100/cmdline", "/usr/sbin/sshd\0-D\0");
        write("proc/200/stat", "200 (kworker) Z 2 0 0 0 -1 0 0 0 0 0 0 0 0 0 20 0 1 0 500 0 0\n");
        write("proc/200/status", "Name:\tkworker\nUid:\t0\t0\t0\t0\n");
        write("proc/200/cmdline", "");
        // The wired counters are on the host interface's name; nolink9 gets no address, so it
        // shows as not connected.
        write("proc/net/dev", "Inter-|   Receive\n face |bytes    packets\n    lo: 100 1 0 0 0 0 0 0 100 1 0 0 0 0 0 0\n"
                + "  " + wired + ": 3000000000 10 0 0 0 0 0 0 1500 5 0 0 0 0 0 0\n"
                + "wlan9: 2048 3 0 0 0 0 0 0 1024 2 0 0 0 0 0 0\n"
                + "nolink9: 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0\n");
        write("sys/class/net/" + wired + "/address", "b8:27:eb:00:00:01\n");
        write("sys/class/net/wlan9/address", "b8:27:eb:00:00:02\n");
        write("sys/class/net/nolink9/address", "b8:27:eb:00:00:03\n");
        // pi has uid 1000 and gid 1001, matching the ids the users screen expects.
        write("etc/passwd", "root:x:0:0:root:/root:/bin/bash\ndaemon:x:1:1:daemon:/usr/sbin:/usr/sbin/nologin\n"
                + "pi:x:1000:1001:,,,:/home/pi:/bin/bash\n");
        write("etc/hostname", "raspberrypi\n");
        write("etc/timezone", "Europe/Berlin\n");
        write("etc/os-release", "NAME=\"Raspbian GNU/Linux\"\nPRETTY_NAME=\"Raspbian GNU/Linux 11 (bullseye)\"\n");
        write("proc/version", "Linux version 6.1.21-v7+ (dom@buildbot) #1642 SMP\n");
        write("proc/mounts", "/dev/root / ext4 rw 0 0\nproc /proc proc rw 0 0\n");
        write("var/lib/dpkg/status", "Package: a\nStatus: install ok installed\n\nPackage: b\nStatus: install ok installed\n\n"
                + "Package: c\nStatus: deinstall ok config-files\n");
        write("pi-panel/devices", "USB Keyboard\nWebcam\n");
        // Tab-separated login records; both are for pi, on two terminals.
        write("pi-panel/logins", "pi\tpts/0\t192.168.1.20\t1700000000\t1\npi\tpts/1\t192.168.1.21\t1600000000\t1\n");
        // Two networks scanned on wlan9; HomeNet is the one listed as connected.
        write("pi-panel/wlan", "wlan9\tHomeNet\t80\taa:bb:cc:dd:ee:ff\tWPA2\t6\nwlan9\tCafe\t30\t11:22:33:44:55:66\tWPA\t11\n");
        write("pi-panel/wlan-connected", "wlan9\tHomeNet\t80\n");
        // A statistic file is header lines followed by one line per sample: a timestamp and one
        // value per declared column; the optional third column field sets a dash.
        write("pi-panel/statistics/cpu", "title=CPU\nlabel=Load in %\ncolumn=Load,#00AA00\ncolumn=Temperature,#AA00AA,4\n"
                + "1700000000,10,40\n1700003600,30,45\n1700007200,20,50\n1700010800,25,42\n1700014400,15,41\n"
                + "1700018000,35,44\n1700021600,40,47\n1700025200,12,43\n");
        write("pi-panel/statistics/other", "title=Other\nprefix=other/\ncolumn=Value,#000000,0\n1700000000,1\n");
    }

    /** Logs in to the stand-in over HTTP and stores the session as the login screen does. */
    protected void storeSession() throws IOException {
        // Posts the same credentials the server was started with.
        HttpURLConnection c = (HttpURLConnection) new URL(base() + "api/v1/login.php").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write("username=admin&password=secret".getBytes(StandardCharsets.UTF_8));
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Pulls the hex token out of the JSON body; if the pattern does not match, replaceAll
        // leaves the whole body as the token.
        String token = body.replaceAll(".*\"token\":\"([0-9a-f]+)\".*", "$1");
        // The first argument is true; the base URL ties the session to this test's server port.
        new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession(true, base(), "admin", "secret", token);
    }

    protected MainActivity startMain() throws IOException {
        // MainActivity reads the session on start, so it must be stored before the activity is
        // built.
        storeSession();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static SessionManager session() {
        // Each call creates a new manager on the application context.
        return new SessionManager(RuntimeEnvironment.getApplication());
    }

    /** The view of the fragment that MainActivity shows. */
    protected View screen() {
        // The fragment currently in the container, so the result follows every screen switch.
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.container);
        return fragment.getView();
    }

    protected void waitLoaded() {
        // Done when the current fragment has a view and its LoadingScreen is gone; a screen
        // without that view would make findViewById return null.
        waitUntil(() -> screen() != null && screen().findViewById(R.id.LoadingScreen).getVisibility() == View.GONE);
    }

    /** Opens a screen from MainActivity's menu and waits until it has loaded. */
    protected void menu(int id) {
        // Clicking a menu item replaces the fragment; idling lets that transaction run before
        // loading is awaited.
        shadowOf(main).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
        waitLoaded();
    }

    /** Runs the main looper until the condition holds, while the app's tasks work in the background. */
    protected static void waitUntil(BooleanSupplier condition) {
        // A fixed 20-second deadline for every wait.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling first delivers results the background threads posted since the last round,
            // and the condition is checked right after.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Reached only when the condition never held within the deadline.
        fail("timed out");
    }

    /** Waits for a new dialog showing the given text and returns it. */
    protected static Dialog waitForDialog(String text) {
        // One-element array so the lambda can hand the found dialog back to the caller.
        Dialog[] found = new Dialog[1];
        waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only the latest dialog is checked, it must still be showing, and a shown TextView
            // needs only to contain the text, not equal it.
            if (d != null && d.isShowing() && hasText(d.getWindow().getDecorView(), text)) {
                found[0] = d;
                return true;
            }
            return false;
        });
        return found[0];
    }

    /** The first view of the given type at or below view, depth first, that matches, or null. */
    protected static <T extends View> T find(View view, Class<T> type, Predicate<T> match) {
        // The view itself is tested before its children, so a matching parent wins over matching
        // descendants.
        if (type.isInstance(view) && match.test(type.cast(view))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static boolean hasText(View view, String text) {
        // Hidden TextViews are skipped, so text in a gone section does not count as shown.
        return find(view, TextView.class, t -> t.isShown() && t.getText().toString().contains(text)) != null;
    }

    /** Clicks a button of an AlertDialog, of the platform or the support library, and runs its listener. */
    protected static void click(Dialog dialog, int which) {
        // Any other dialog type fails with a ClassCastException in the else branch.
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        }
        // Idling runs whatever the button's listener posted, such as a retry request or a new
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(View root, int id) {
        // Fails with a NullPointerException if the id is not under root, and with a
        // ClassCastException if it is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A keystore with a new self-signed certificate for the given host name, made by keytool. */
    protected File keystore(String host) throws Exception {
        File file = new File(tmp.getRoot(), host + ".p12");
        // Uses the keytool of the running JDK; the certificate is valid for two days and names the
        // host both as CN and as DNS subject alternative name.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", file.getPath(),
                "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret", "-alias", "server", "-keyalg", "RSA",
                "-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-validity", "2").inheritIO().start();
        // A nonzero exit code fails the test before a missing or broken keystore is used.
        if (p.waitFor() != 0) fail("keytool failed");
        return file;
    }

    /** Forgets the activities that getInstance hands out, as in a new process where none was created yet. */
    protected static void newProcess() {
        for (Class<?> type : new Class<?>[]{MainActivity.class, LoginActivity.class, LoginSettingsActivity.class,
                AppSettingsActivity.class, AppSettingsNotificationTemperatureActivity.class}) {
            // Sets the static field named instance to null in each of these five activity classes.
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
    }

    /** Creates the activity again from its saved state in a new process, as Android does after the process died. */
    protected static <T extends Activity> T restoredInNewProcess(Class<T> type, Intent intent) {
        Bundle state = new Bundle();
        // The first activity is built and its state saved; the statics are then cleared, as a new
        // process would start without them.
        Robolectric.buildActivity(type, intent).setup().saveInstanceState(state);
        newProcess();
        // The second activity gets the same intent and is set up from the saved bundle, as after
        // process death.
        return Robolectric.buildActivity(type, intent).setup(state).get();
    }

    protected static String string(int id) {
        // Resolves against the application's resources, so expected texts follow the active
        // locale.
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
