/*
 * Drives each screen of MainActivity against a live panel server fed by the fixture machine
 * folder, then checks the values the screens show against that fixture. Each test calls open() or
 * sets up its own session, uses the inherited menu(), tap() and waitLoaded() helpers to move
 * between screens, and reads views through screen(), which always looks at the fragment currently
 * in MainActivity's container. Some tests change fixture files or stop the server mid-test and
 * refresh, so they depend on the app fetching data again instead of keeping earlier results. The
 * inherited main field is set by open() and must be set before screen() or click helpers that use
 * it.
 */
package de.pelronex.picontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;

import de.pelronex.picontrol.Classes.Converter.ConverterManager;
import de.pelronex.picontrol.Classes.ServerResponseHandler;
import de.pelronex.picontrol.Classes.Session.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Extends PanelTest for the per-test server, the temporary machine folder and the wait helpers;
 * every test here starts from an empty folder and a fresh server.
 */
public class MainScreensTest extends PanelTest {

    /**
     * Order matters: the fixture files must exist before the server starts, and startMain() logs
     * in against that server before MainActivity is built, so the first load already sees the
     * machine.
     */
    private MainActivity open() throws Exception {
        writeMachine();
        startServer();
        main = startMain();
        return main;
    }

    /**
     * Returns the resource id the drawable was inflated from, so icons can be compared with
     * R.drawable constants instead of by pixels.
     */
    private static int drawableId(View image) {
        Drawable d = ((ImageView) image).getDrawable();
        return shadowOf(d).getCreatedFromResId();
    }

    /**
     * Builds the row view straight from the adapter, so rows can be checked even when the ListView
     * has not laid them out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The row view is passed as the clicked view and the position doubles as the id; idling the
     * main looper afterwards runs the item-click listener and shows any dialog it opens.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void overviewShowsTheMachineAndReloads() throws Exception {
        open();
        waitLoaded();
        View v = screen();
        // The fixture's uptime of 93784.12 s is 86400 + 7200 + 180 + 4.12 s, so the shown text
        // drops the seconds and keeps 1 day, 2 hours, 3 minutes.
        assertEquals("1 day, 2 hours, 3 minutes", text(v, R.id.TextViewRuntime));
        assertEquals("1200 MHz", text(v, R.id.TextViewCpuclock));
        // The aggregate cpu line in proc/stat has 160 busy and 240 idle ticks, giving 160 / 400 =
        // 40%.
        assertEquals("40%", text(v, R.id.TextViewCpuload));
        // thermal_zone0 holds 48312 millidegrees, shown with one decimal as 48.3.
        assertEquals("48.3 °C", text(v, R.id.TextViewCputemp));
        assertEquals("75%", text(v, R.id.TextViewRampercent));
        // With MemTotal 1000000 kB and MemAvailable 250000 kB, 750000 / 1024 = 732.42 MB used,
        // 250000 / 1024 = 244.14 MB free and 1000000 / 1024 = 976.56 MB total, matching the 75%
        // above.
        assertEquals("732.42 MB", text(v, R.id.TextViewMemoryused));
        assertEquals("244.14 MB", text(v, R.id.TextViewMemoryfree));
        assertEquals("976.56 MB", text(v, R.id.TextViewMemorytotal));
        assertFalse(text(v, R.id.TextViewLaststart).isEmpty());
        ListView devices = (ListView) v.findViewById(R.id.listViewDevices);
        // One row per line of the fixture's devices file, so tapping row 1 opens the dialog for
        // its second entry.
        assertEquals(2, devices.getAdapter().getCount());
        tap(devices, 1);
        waitForDialog("Webcam");

        // Changing uptime to 60 s before refreshing shows the screen reads the file again; the
        // wait expects the shorter form without days.
        write("proc/uptime", "60.0 60.0\n");
        menu(R.id.menu_refresh);
        waitUntil(() -> text(screen(), R.id.TextViewRuntime).equals("0 hours, 1 minute"));
    }

    @Test
    public void detailedOverviewShowsBoardCoresAndDisks() throws Exception {
        open();
        waitLoaded();
        screen().findViewById(R.id.ButtonDetailedOverview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The detailed overview replaces the fragment, so the loading wait is repeated once its
        // processor table exists.
        waitUntil(() -> screen().findViewById(R.id.TableLayoutProcessor) != null);
        waitLoaded();
        View v = screen();
        assertEquals("Raspberry Pi 3B", text(v, R.id.TextViewRevisionModel));
        assertEquals("Sony UK", text(v, R.id.TextViewRevisionManufacturer));
        assertEquals("a02082", text(v, R.id.TextViewRevisionRevision));
        assertEquals("1.2", text(v, R.id.TextViewRevisionPcb));
        assertEquals("1024 MB", text(v, R.id.TextViewRevisionMemory));
        assertEquals("00000000abcdef12", text(v, R.id.TextViewSerial));
        assertEquals("Raspbian GNU/Linux 11 (bullseye)", text(v, R.id.TextViewDistribution));
        assertEquals("Linux 6.1.21-v7+", text(v, R.id.TextViewKernel));
        // Only packages a and b are marked "install ok installed"; c is deinstalled, so the count
        // is 2.
        assertEquals("2", text(v, R.id.TextViewInstalledPackagesCount));
        // cpuinfo_max_freq holds kHz: 1400000 / 1000 = 1400 MHz.
        assertEquals("1400 MHz", text(v, R.id.TextViewCpuMaxClock));
        assertEquals("BCM2835", text(v, R.id.TextViewCpuType));

        TableLayout table = (TableLayout) v.findViewById(R.id.TableLayoutProcessor);
        // Ten rows: the cores sit at indexes 3 to 6, the CPU type row at 7, the rest around them.
        assertEquals(10, table.getChildCount());
        String[] cores = {"cpu0", "cpu1", "cpu2", "cpu3"};
        String[] loads = {"20%", "60%", "30%", "50%"};
        for (int i = 0; i < 4; i++) {
            // Per-core load uses each core's own busy and idle ticks, e.g. cpu1 has 60 busy of
            // 100, so 60%.
            assertEquals(cores[i], text(table.getChildAt(3 + i), R.id.TextView));
            assertEquals(loads[i], text(table.getChildAt(3 + i), R.id.TextViewProgressBar));
        }
        assertEquals("BCM2835", text(table.getChildAt(7), R.id.TextViewCpuType));
        // Rows with an odd index, 3, 5, 7 and 9, carry a background; even ones have none.
        for (int i = 3; i < 10; i++) {
            // stripes alternate through the cores and carry on after them
            assertEquals("row " + i, i % 2 == 1, table.getChildAt(i).getBackground() != null);
        }

        ListView disks = (ListView) v.findViewById(R.id.ListViewDetailedOverviewMemory);
        // proc/mounts lists /dev/root and proc, yet two rows are expected, the second being the
        // total row checked next.
        assertEquals(2, disks.getAdapter().getCount());
        assertEquals(string(R.string.total), text(row(disks, 1), R.id.TextView));
        tap(disks, 0);
        Dialog dialog = waitForDialog("/dev/root");
        assertEquals("/", text(dialog.getWindow().getDecorView(), R.id.textView));
        // The size in the disk dialog is expected to equal the total space of the host's own root
        // file system, so the assertion follows whatever machine runs the test.
        long total = new File("/").getTotalSpace();
        assertEquals(ConverterManager.Byte(total, true), text(dialog.getWindow().getDecorView(), R.id.textView4));
    }

    @Test
    public void processesShowStatusInWordsAndDetails() throws Exception {
        open();
        menu(R.id.menu_processes);
        ListView list = (ListView) screen().findViewById(R.id.ListViewProcessesProcesses);
        // The fixture writes processes 100 and 200, so the list has exactly two rows in that
        // order.
        assertEquals(2, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("100", text(first, R.id.TextView));
        assertEquals(string(R.string.sleep), text(first, R.id.TextView2));
        assertEquals("/usr/sbin/sshd -D", text(first, R.id.TextView3));
        // Process 200 has state Z in its stat line, shown in words as zombie, as state S of 100 is
        // shown as sleep.
        assertEquals(string(R.string.zombie), text(row(list, 1), R.id.TextView2));
        // The dialog title combines the pid label and the pid; its fields show the parent pid from
        // stat and the user name for uid 1000 from passwd.
        tap(list, 0);
        View d = waitForDialog(string(R.string.pid) + " 100").getWindow().getDecorView();
        assertEquals("1", text(d, R.id.TextView));
        assertEquals("pi", text(d, R.id.TextView2));
        assertEquals("19:26:40", text(d, R.id.TextView7));
    }

    @Test
    public void networkShowsLinksTrafficWlanAndHostname() throws Exception {
        open();
        menu(R.id.menu_network);
        View v = screen();
        String wired = wiredInterface();
        // The expected address is the first IPv4 address the host reports for the same interface
        // whose name the fixture used, so the test holds on any machine with such an interface.
        String ip = Collections.list(NetworkInterface.getByName(wired).getInetAddresses()).stream()
                .filter(a -> a instanceof java.net.Inet4Address).findFirst().get().getHostAddress();
        ListView links = (ListView) v.findViewById(R.id.ListViewNetworkNetworks);
        // Three links: the wired interface, wlan9 and nolink9; lo from proc/net/dev is not among
        // them.
        assertEquals(3, links.getAdapter().getCount());
        assertEquals(ip, text(row(links, 0), R.id.TextView2));
        assertEquals(R.drawable.ic_network_signal_wire, drawableId(row(links, 0).findViewById(R.id.ImageView)));
        // wlan9 is connected with signal 80 in wlan-connected, and its row shows the full-strength
        // icon.
        assertEquals(R.drawable.ic_network_signal_100, drawableId(row(links, 1).findViewById(R.id.ImageView)));
        assertEquals(string(R.string.not_connected), text(row(links, 2), R.id.TextView2));
        assertEquals(R.drawable.ic_network_signal_disabled, drawableId(row(links, 2).findViewById(R.id.ImageView)));

        // The wired receive counter of 3000000000 bytes exceeds the largest int, 2147483647, so
        // the expected text only matches if the value is not truncated to 32 bits.
        ListView traffic = (ListView) v.findViewById(R.id.ListViewNetworkTraffic);
        // a counter past 2 GiB, read whole
        assertEquals(ConverterManager.Byte(3000000000d, true), text(row(traffic, 0), R.id.TextView3));

        LinearLayout outer = (LinearLayout) v.findViewById(R.id.LinearLayoutOuterNetwork);
        // Child 1 of the outer layout is the WLAN block for wlan9; its list holds both scanned
        // networks from the wlan file.
        View block = outer.getChildAt(1);
        assertEquals("wlan9", text(block, R.id.TextViewNetworkWlanSsid));
        ListView wlans = (ListView) block.findViewById(R.id.ListViewNetworkWlans);
        assertEquals(2, wlans.getAdapter().getCount());
        // Row 1 is the Cafe network with signal 30, which maps to the half-strength icon; its
        // dialog is titled by its BSSID and shows WPA.
        assertEquals(R.drawable.ic_network_signal_50, drawableId(row(wlans, 1).findViewById(R.id.ImageView)));
        tap(wlans, 1);
        assertEquals("WPA", text(waitForDialog("11:22:33:44:55:66").getWindow().getDecorView(), R.id.TextView2));
        assertTrue(text(v, R.id.TextViewNetworkHostname).endsWith(": raspberrypi"));

        tap(links, 0);
        Dialog dialog = waitForDialog(ip);
        // The neutral button of a link's dialog opens the address in a browser via an http URL.
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals("http://" + ip, browser.getDataString());
    }

    @Test
    public void networkLoadEndingAfterTheScreenWasLeftIsDropped() throws Exception {
        open();
        waitLoaded();
        // Background tasks queue on this paused executor and do not run until runAll(), so the
        // network load can be made to finish after the processes screen was opened.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        shadowOf(main).clickMenuItem(R.id.menu_network);
        shadowOf(Looper.getMainLooper()).idle();
        // Switching to processes while the network task is still queued; when that task completes
        // later, its result must not replace or break the processes screen.
        shadowOf(main).clickMenuItem(R.id.menu_processes);
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        waitLoaded();
        // Still on processes after the late network result was delivered.
        assertNotNull(screen().findViewById(R.id.ListViewProcessesProcesses));
    }

    @Test
    public void usersShowLoginsOrNeverLoggedIn() throws Exception {
        open();
        menu(R.id.menu_users_groups);
        ListView users = (ListView) screen().findViewById(R.id.ListViewDetailedOverviewAllUsers);
        // passwd has three entries but two users are expected.
        assertEquals(2, users.getAdapter().getCount());
        // The first user has no login record and shows no icon; the second, pi, has two logins in
        // the fixture.
        assertEquals(View.GONE, row(users, 0).findViewById(R.id.ImageView).getVisibility());
        assertEquals(View.VISIBLE, row(users, 1).findViewById(R.id.ImageView).getVisibility());
        tap(users, 1);
        View d = waitForDialog("192.168.1.21").getWindow().getDecorView();
        // The two pi logins, on pts/0 and pts/1, give two lines; the group id comes from the
        // fourth passwd field, 1001.
        assertEquals(2, text(d, R.id.textViewLoggedIn).split("\n").length);
        assertEquals("1001", text(d, R.id.textViewGroupId));
        assertEquals("pts/0", text(d, R.id.textViewPort));
        // The last login shown is the pts/0 record with the later timestamp 1700000000, not the
        // pts/1 one at 1600000000.
        assertEquals(ConverterManager.DateTime(1700000000), text(d, R.id.textViewLastLogin));
        tap(users, 0);
        // The dialog for a user without logins shows the never-logged-in text and hides the
        // logged-in section.
        View root = waitForDialog(string(R.string.never_logged_in)).getWindow().getDecorView();
        assertEquals(View.GONE, root.findViewById(R.id.LinearLayoutLoggedIn).getVisibility());
    }

    @Test
    public void statisticChartsFollowTheServerAndTheRange() throws Exception {
        open();
        menu(R.id.menu_statistic);
        LinearLayout outer = (LinearLayout) screen().findViewById(R.id.LinearLayoutOuterStatistic);
        // The fixture defines two statistic files, cpu and other, yet only one chart block is
        // expected.
        assertEquals(1, outer.getChildCount());
        LineChart chart = (LineChart) outer.getChildAt(0).findViewById(R.id.LineChartStatistic);
        waitUntil(() -> chart.getVisibility() == View.VISIBLE);
        assertEquals("Load in %", chart.getDescription());
        LineDataSet load = (LineDataSet) chart.getData().getDataSets().get(0);
        LineDataSet temperature = (LineDataSet) chart.getData().getDataSets().get(1);
        // The column colours #00AA00 and #AA00AA gain a full alpha byte: 0xFF00AA00 and
        // 0xFFAA00AA.
        assertEquals(0xFF00AA00, load.getColor());
        // Only the temperature column has a third field, 4, and only that data set is dashed.
        assertNull(load.getDashPathEffect());
        assertEquals(0xFFAA00AA, temperature.getColor());
        assertNotNull(temperature.getDashPathEffect());
        // Eight data lines in the cpu file, one per hour from 1700000000 to 1700025200.
        assertEquals(8, load.getEntries().size());
        // seven days' zoom at first: the newest seventh of the range
        assertEquals(1700025200f - 25200f / 7, chart.getLowestVisibleX(), 1f);
        assertEquals(1700025200f, chart.getHighestVisibleX(), 1f);

        Spinner spinner = (Spinner) screen().findViewById(R.id.SpinnerStatistic);
        // Spinner item 0 widens the view to the whole range: 1700000000 to 1700025200, as against
        // the initial window of 25200 / 7 = 3600 s at the newest end.
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1700000000f, chart.getLowestVisibleX(), 1f);
        assertEquals(1700025200f, chart.getHighestVisibleX(), 1f);
    }

    @Test
    public void serverGoneThenBackIsRetried() throws Exception {
        open();
        waitLoaded();
        // Stopping the server makes the refresh fail; uptime is changed meanwhile so the retry can
        // be told apart from old data.
        server.stop();
        write("proc/uptime", "120.0 60.0\n");
        menu(R.id.menu_refresh);
        Dialog gone = waitForDialog(string(R.string.server_response_handler_pi_control_not_reached));
        server.start();
        // The neutral button of the not-reached dialog retries the request, which succeeds now
        // that the server runs again.
        click(gone, DialogInterface.BUTTON_NEUTRAL);
        waitUntil(() -> text(screen(), R.id.TextViewRuntime).equals("0 hours, 2 minutes"));
    }

    @Test
    public void refusedTokenLeadsBackToTheLogin() throws Exception {
        writeMachine();
        startServer();
        // Stores a session with the token "stale", which the server did not issue, so the first
        // request is refused as not logged in.
        new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession(true, base(), "admin", "secret", "stale");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = waitForDialog(string(R.string.server_response_handler_not_logged_in));
        // The negative button of the not-logged-in dialog ends the session and starts
        // LoginActivity.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverErrorMessageIsShown() throws Exception {
        open();
        waitLoaded();
        ServerResponseHandler handler = new ServerResponseHandler(main);
        handler.addData("id", "unknown");
        // Asks for a statistic id the fixture has no file for; getResult() is null and the
        // server's error text appears in a dialog.
        handler.execute("v1/statistic.php");
        JSONObject result = handler.getResult();
        assertNull(result);
        waitForDialog("Unknown statistic unknown.");

        // an error the caller expects is handed to it without a dialog
        Dialog shown = ShadowDialog.getLatestDialog();
        // A second handler with the same request, but the message is registered through
        // setException beforehand.
        ServerResponseHandler expected = new ServerResponseHandler(main);
        expected.addData("id", "unknown");
        expected.setException(new String[]{"Unknown statistic unknown."});
        expected.execute("v1/statistic.php");
        assertNull(expected.getResult());
        assertEquals("Unknown statistic unknown.", expected.getException());
        // The latest dialog is still the first one, so the expected error produced no new dialog
        // and is read back through getException().
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void logOutClearsTheSession() throws Exception {
        open();
        // Logging out through the menu clears the stored session at once and starts LoginActivity.
        shadowOf(main).clickMenuItem(R.id.menu_logout);
        assertFalse(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
