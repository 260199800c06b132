/*
 * Before the scan runs, routes every https URL through DeviceHttpsConnection and checks the
 * machine's IPv4 addresses. It then starts the search from the login menu. The test checks the
 * found dialog's two rows, the certificate dialog behind the https row, and that picking the http
 * row fills the address field. Declining to save that address leads on to the login dialog.
 */
package de.pelronex.picontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import de.pelronex.picontrol.Classes.Config.ConfigManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.Collections;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The network search, run only inside the test network that run-tests makes: this side at
 * 10.213.0.1/24, a "Pi" at 10.213.0.2 (MAC b8:27:eb:00:00:02) with the stand-in server on ports 80
 * and 443. It fails anywhere else, so that the scan never reaches a real network.
 */
public class LoginSearchNetworkTest extends PanelTest {

    /**
     * Android's HttpsURLConnection keeps the handshake's certificates after a response without a
     * body; the JDK's, which Robolectric runs the app on, drops them. This connection gives the
     * search's probe (a HEAD request, then getServerCertificates) the device's behaviour, over the
     * JDK's connection and the probe's own socket factory and host name check.
     */
    static class DeviceHttpsConnection extends HttpsURLConnection {
        /**
         * Receives the JDK's request work: method, host name check, connect and response code.
         */
        private final HttpsURLConnection jdk;
        /**
         * Last SSLSocket the wrapped factory created. It stays null until setSSLSocketFactory has
         * been called and a connection made, so getServerCertificates and getCipherSuite need that
         * order.
         */
        private SSLSocket socket;

        /**
         * Only the URL goes to the superclass. Everything else the probe reads comes from jdk or
         * socket.
         */
        DeviceHttpsConnection(URL url, HttpsURLConnection jdk) {
            super(url);
            this.jdk = jdk;
        }

        /**
         * Keeps SSL sockets and passes every socket back unchanged. A plain socket leaves socket
         * as it was.
         */
        private Socket keep(Socket s) {
            if (s instanceof SSLSocket) socket = (SSLSocket) s;
            return s;
        }

        @Override
        public void setSSLSocketFactory(SSLSocketFactory factory) {
            // Wraps the given factory, so that all six createSocket overloads record their socket
            // through keep. Whichever overload the JDK connection uses, the handshake's socket is
            // kept. The cipher suite lists pass straight through.
            jdk.setSSLSocketFactory(new SSLSocketFactory() {
                public String[] getDefaultCipherSuites() { return factory.getDefaultCipherSuites(); }
                public String[] getSupportedCipherSuites() { return factory.getSupportedCipherSuites(); }
                public Socket createSocket() throws IOException { return keep(factory.createSocket()); }
                public Socket createSocket(Socket s, String host, int port, boolean close) throws IOException { return keep(factory.createSocket(s, host, port, close)); }
                public Socket createSocket(String host, int port) throws IOException { return keep(factory.createSocket(host, port)); }
                public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException { return keep(factory.createSocket(host, port, local, localPort)); }
                public Socket createSocket(InetAddress host, int port) throws IOException { return keep(factory.createSocket(host, port)); }
                public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException { return keep(factory.createSocket(host, port, local, localPort)); }
            });
        }

        @Override public void setHostnameVerifier(HostnameVerifier verifier) { jdk.setHostnameVerifier(verifier); }
        @Override public void setRequestMethod(String method) throws ProtocolException { jdk.setRequestMethod(method); }
        @Override public int getResponseCode() throws IOException { return jdk.getResponseCode(); }
        /**
         * Reads the peer certificates from the kept socket's session, not from jdk. The session
         * still holds them after a HEAD response without a body.
         */
        @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return socket.getSession().getPeerCertificates(); }
        @Override public String getCipherSuite() { return socket.getSession().getCipherSuite(); }
        /**
         * Reports no local certificates.
         */
        @Override public Certificate[] getLocalCertificates() { return null; }
        /**
         * Methods not overridden here act on this wrapper's own URLConnection state, not on jdk.
         */
        @Override public void connect() throws IOException { jdk.connect(); }
        @Override public void disconnect() { jdk.disconnect(); }
        @Override public boolean usingProxy() { return jdk.usingProxy(); }
    }

    @Test
    public void searchFindsThePiAndConnectsToIt() throws Exception {
        // Built before the factory is set, so this URL keeps the JDK's own https handler. new
        // URL(jdkHttps, spec) with the same protocol takes the context's handler. The inner
        // connection is therefore a JDK one and does not loop back into the factory.
        URL jdkHttps = new URL("https://localhost/");
        // The JVM accepts this factory only once, and a second call throws. Returning null for
        // other protocols leaves their default handlers in place.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new DeviceHttpsConnection(url, (HttpsURLConnection) new URL(jdkHttps, url.toString()).openConnection());
            }
        });
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.getHostAddress().equals("10.213.0.1")) {
                    fail("outside the test network (" + a.getHostAddress() + "): run it through run-tests");
                }
            }
        }
        SearchTest.activeNetwork(ConnectivityManager.TYPE_WIFI);
        // The preference is written and committed before the activity is built, so the login
        // screen and the search start with it set.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_login_trusted_certificate", true).commit();
        new ConfigManager(RuntimeEnvironment.getApplication()).setFirstAppStartHttps(true);

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        Dialog found = waitForDialog("10.213.0.2");
        ListView rows = find(found.getWindow().getDecorView(), ListView.class, l -> true);
        // The Pi answers on both ports, which gives one row each: http at position 0 and https at
        // position 1.
        assertEquals(2, rows.getAdapter().getCount());
        View http = rows.getAdapter().getView(0, null, rows);
        View https = rows.getAdapter().getView(1, null, rows);
        assertEquals("http://10.213.0.2/", text(http, R.id.textView));
        assertEquals(View.GONE, http.findViewById(R.id.imageButton).getVisibility());
        assertEquals("https://10.213.0.2/", text(https, R.id.textView));
        https.findViewById(R.id.imageButton).performClick();
        Dialog certificate = waitForDialog(string(R.string.certificate_information));
        assertTrue(text(certificate.getWindow().getDecorView(), R.id.textView7).contains("CN=pi.example"));
        click(certificate, DialogInterface.BUTTON_POSITIVE);

        // Idling the main looper runs the work the click posted before the address field is read.
        rows.performItemClick(http, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://10.213.0.2/", ((EditText) activity.findViewById(R.id.editText)).getText().toString());
        // Declining to save still continues the login, which ends at the login dialog found by its
        // remember-me text.
        click(waitForDialog(string(R.string.do_you_want_to_save_the_entry_for_later)), DialogInterface.BUTTON_NEGATIVE);
        waitForDialog(string(R.string.remember_me));
    }
}
