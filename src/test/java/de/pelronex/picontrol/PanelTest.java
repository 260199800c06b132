package de.pelronex.picontrol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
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

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.PiServer;

/**
 * Runs the app under Robolectric against the stand-in panel server, started for each test on a
 * free port with a machine folder written by the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PanelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected File machine;
    protected PiServer server;

    @Before
    public void skipIntro() throws IOException {
        new ConfigManager(RuntimeEnvironment.getApplication()).setFirstAppStartIntro(true);
        machine = tmp.newFolder("machine");
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    protected void startServer(String... settings) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("--port", "0", "--machine", machine.getPath(), "--user", "admin:secret", "--ssh", "pi:raspberry"));
        args.addAll(Arrays.asList(settings));
        server = new PiServer(args.toArray(new String[0]));
        server.start();
    }

    protected String base() {
        return "http://127.0.0.1:" + server.port() + "/";
    }

    protected void write(String path, String text) throws IOException {
        File file = new File(machine, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Logs in to the stand-in over HTTP and stores the session as the login screen does. */
    protected void storeSession() throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base() + "api/v1/login.php").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write("username=admin&password=secret".getBytes(StandardCharsets.UTF_8));
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String token = body.replaceAll(".*\"token\":\"([0-9a-f]+)\".*", "$1");
        new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession(true, base(), "admin", "secret", token);
    }

    protected MainActivity startMain() throws IOException {
        storeSession();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, while the app's tasks work in the background. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Waits for a new dialog showing the given text and returns it. */
    protected static Dialog waitForDialog(String text) {
        Dialog[] found = new Dialog[1];
        waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && hasText(d.getWindow().getDecorView(), text)) {
                found[0] = d;
                return true;
            }
            return false;
        });
        return found[0];
    }

    protected static boolean hasText(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A keystore with a new self-signed certificate for the given host name, made by keytool. */
    protected File keystore(String host) throws Exception {
        File file = new File(tmp.getRoot(), host + ".p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", file.getPath(),
                "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret", "-alias", "server", "-keyalg", "RSA",
                "-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-validity", "2").inheritIO().start();
        if (p.waitFor() != 0) fail("keytool failed");
        return file;
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
