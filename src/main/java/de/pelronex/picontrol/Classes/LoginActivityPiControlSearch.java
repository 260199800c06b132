/*
 * Finds PiControl servers on the local Wi-Fi subnet and hands the address the user picks back
 * through a CallbackListener. display starts a chain of three background tasks.
 * AsyncTaskGetIPAddress stores the device's IPv4 address and prefix length in ipAddress and
 * subnetmaskPrefix. AsyncTaskScanNetwork probes every host of the subnet, then reads /proc/net/arp
 * into listARP, and AsyncTaskSearchPiControl sends HEAD requests to fixed paths on each of those
 * hosts, collecting servers that answer in listPiControl. Each task starts the next only on
 * "success"; any other outcome ends with mListener.onEvent() and no argument, and the last two
 * tasks share the progress dialog the scan creates.
 */
package de.pelronex.picontrol.Classes;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.pelronex.picontrol.Classes.Network.NetworkManager;
import de.pelronex.picontrol.LoginActivity;
import de.pelronex.picontrol.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * LoginActivityPiControlSearch
 *
 * Search for local raspberrypi devices with the picontrol tool.
 * Can search only in small network ranges.
 */
public class LoginActivityPiControlSearch {
    /**
     * Set by display from LoginActivity; every onPostExecute and the scan's onPreExecute resolve
     * their strings through it, so display must run before any task.
     */
    private Context context;
    /**
     * Inflated in AsyncTaskScanNetwork.onPreExecute and updated by both the scan and the search
     * task; null until the scan starts.
     */
    View layout_dialog;
    /**
     * Progress dialog for the scan and search phases; cancelled on any scan result other than
     * success, otherwise dismissed by the search task.
     */
    AlertDialog dialog;
    /**
     * Kept in a field so the dialog's cancel button can reach the running scan; assigned just
     * before execute in AsyncTaskGetIPAddress.onPostExecute.
     */
    AsyncTaskScanNetwork asyncTaskScanNetwork;                                          // search in network
    /**
     * Receives onEvent(address) when the user picks a server and onEvent() on every other ending:
     * error, cancel, nothing found or list dismissed.
     */
    CallbackListener mListener;                                                         // callback listener

    // network devices with raspberrypi mac-adress
    List<HashMap<String, String>> listARP = new ArrayList<>();
    // found picontrol server
    List<HashMap<String, String>> listPiControl = new ArrayList<>();

    /**
     * Last non-loopback IPv4 address seen on any interface; stays empty when there is none, which
     * yields "no_address".
     */
    String ipAddress = "";

    int subnetmaskPrefix = 0;

    /**
     * Perform the search
     *
     * @param listener
     */
    public void display(CallbackListener listener) {
        this.mListener = listener;

        this.context = LoginActivity.getInstance();

        // Only the address lookup starts here; the scan and search follow from each task's
        // onPostExecute, so this method returns at once.
        new AsyncTaskGetIPAddress().execute();
    }

    /**
     * Read the ARP table and collect the devices with a raspberrypi mac-address
     *
     * @return List<HashMap<String, String>> listARP
     * @throws IOException
     */
    public List<HashMap<String, String>> createArpMap() throws IOException {
        // Cleared so a repeated scan rebuilds the list from the current ARP table.
        listARP.clear();

        String line;
        BufferedReader localBufferdReader = new BufferedReader(new FileReader(new File("/proc/net/arp")));

        // While the file yields no first line, it is closed, reopened a second later and read
        // again; afterwards line holds the first line, which the do-while below handles before
        // reading on.
        while (!((line = localBufferdReader.readLine()) != null)) {
            localBufferdReader.close();

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            localBufferdReader = new BufferedReader(new FileReader(new File("/proc/net/arp")));
        }

        do {
            // Columns of /proc/net/arp are whitespace-separated (IP address, HW type, Flags, HW
            // address, Mask, Device), so index 0 is the IP and index 3 the MAC.
            String[] ipmac = line.split("[ ]+");

            // Skips the header row, whose first column is "IP" from "IP address".
            if (!ipmac[0].matches("IP")) {
                String ip = ipmac[0];
                String mac = ipmac[3];

                HashMap dummy = new HashMap();
                dummy.put("address", ip);
                // a listed address is found by its own entry, which also holds the hostname
                for (HashMap<String, String> known : listARP) {
                    if (known.get("address").equals(ip)) dummy = known;
                }

                // Adds a row only if its IP is not listed yet and the first eight characters of
                // its MAC, upper-cased, are B8:27:EB; e.g. "b8:27:eb:12:34:56" passes,
                // "00:11:22:33:44:55" does not.
                if (!listARP.contains(dummy) && mac.toUpperCase().substring(0, 8).equals("B8:27:EB")) {
                    // Reverse lookup of the address; getHostName gives back the address text when
                    // no name resolves.
                    InetAddress hostname = InetAddress.getByName(ip);

                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("address", ip);
                    hashMap.put("hostname", hostname.getHostName());

                    listARP.add(hashMap);
                }
            }
        } while ((line = localBufferdReader.readLine()) != null);
        localBufferdReader.close();

        return listARP;
    }

    /**
     * Check if the device has a picontrol server running
     */
    private class AsyncTaskSearchPiControl extends AsyncTask<String, Integer, String> {
        String[] paths = {"/", "/pic/", "/picontrol/", "/control/", "/rasp/", "/PiControl/", "/pcc/", "/rcc/"};
        String[] protocols = {"http://", "https://"};

        /**
         * Computed when the task is constructed, from listARP as the scan left it; e.g. 3 devices
         * give 8 * 2 * 3 = 48 probes, one progress step each.
         */
        int maxProgress = paths.length * protocols.length * listARP.size();

        /**
         * Walks every device, path and scheme and records each base URL whose ping endpoint
         * answers HTTP 200; the returned string is not used.
         */
        protected String doInBackground(String... params) {

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(LoginActivity.getInstance());
            // Read once per search; the hostname verifier below returns this value.
            final boolean trustedCert = sharedPref.getBoolean("pref_key_login_trusted_certificate", false);

            // Create a trust manager that does not validate certificate chains
            TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) {}
                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) {}
            }};

            // Socket factory with the all-trusting trust manager, used only for the device probes
            SSLSocketFactory probeSocketFactory = null;
            // If building the context throws, probeSocketFactory stays null and HTTPS probes keep
            // the connection's default socket factory.
            try {
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, trustAllCerts, new SecureRandom());
                probeSocketFactory = sc.getSocketFactory();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Host verifier controlled by the trusted certificate preference, used only for the device probes
            HostnameVerifier probeHostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // Returns the preference as read, so hostname checks for the probes pass only
                    // when pref_key_login_trusted_certificate is on.
                    return trustedCert;
                }
            };

            int i = 0;
            // Works on a copy of the shared list; this local hides the field for the rest of the
            // method.
            List<HashMap<String, String>> listARP = new ArrayList<HashMap<String, String>>(LoginActivityPiControlSearch.this.listARP);

            for (HashMap<String, String> data : listARP) {

                for (String path : paths) {

                    for (String protocol : protocols) {

                        // i counts probes across all three loops, so it ends at maxProgress.
                        i++;

                        publishProgress(i);

                        // Any exception in a probe, such as a refused connection or a failed
                        // handshake, falls into the empty catch, so that combination counts as not
                        // found and the loops go on.
                        try {
                            if (protocol.equals("http://")) {
                                // setFollowRedirects is static and applies to all
                                // HttpURLConnections; with it off a 301 or 302 is not followed,
                                // and only a direct 200 counts.
                                HttpURLConnection.setFollowRedirects(false);
                                HttpURLConnection con = (HttpURLConnection) new URL(protocol + data.get("address") + path + "/api/v1/ping.php").openConnection();
                                // HEAD asks only for status and headers; the body is not needed.
                                con.setRequestMethod("HEAD");

                                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {

                                    HashMap<String, String> hashMap = new HashMap<>();
                                    hashMap.put("address", protocol + data.get("address") + path);
                                    hashMap.put("hostname", data.get("hostname"));
                                    hashMap.put("ssl", "false");

                                    LoginActivityPiControlSearch.this.listPiControl.add(hashMap);
                                }
                            } else {
                                HttpsURLConnection.setFollowRedirects(false);
                                HttpsURLConnection con = (HttpsURLConnection) new URL(protocol + data.get("address") + path + "/api/v1/ping.php").openConnection();
                                if (probeSocketFactory != null) {
                                    con.setSSLSocketFactory(probeSocketFactory);
                                }
                                // Factory and verifier are set on this connection only, unlike the
                                // static redirect setting.
                                con.setHostnameVerifier(probeHostnameVerifier);
                                con.setRequestMethod("HEAD");

                                if (con.getResponseCode() == HttpsURLConnection.HTTP_OK) {

                                    // Pattern gives full weekday and month names in the default
                                    // locale, then day, year and time of day.
                                    DateFormat df = new SimpleDateFormat("EEEE, dd. MMMM yyyy HH:mm:ss");
                                    // The first certificate of the server chain is the server's
                                    // own; its details go into the entry for display.
                                    X509Certificate cert = ((X509Certificate) con.getServerCertificates()[0]);

                                    HashMap<String, String> hashMap = new HashMap<>();
                                    hashMap.put("address", protocol + data.get("address") + path);
                                    hashMap.put("hostname", data.get("hostname"));
                                    hashMap.put("ssl", "true");

                                    hashMap.put("ssl_encryption", cert.getSigAlgName());
                                    hashMap.put("ssl_version", cert.getVersion() + "");
                                    hashMap.put("ssl_issuer", cert.getIssuerDN().getName());
                                    hashMap.put("ssl_applicant", cert.getSubjectDN().getName());
                                    hashMap.put("ssl_start", df.format(cert.getNotBefore()));
                                    hashMap.put("ssl_end", df.format(cert.getNotAfter()));

                                    // Added to the outer object's list, which onPostExecute reads
                                    // once this method has returned.
                                    LoginActivityPiControlSearch.this.listPiControl.add(hashMap);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }

            return "";
        }

        // After load listener
        protected void onPostExecute(String result) {

            // The scan task left this dialog open when it chained here, so it is closed before the
            // results appear.
            dialog.dismiss();

            // Copies each hit, taking the ssl_* fields only when ssl is "true", because HTTP
            // entries have none.
            final List<HashMap<String, String>> dataList = new ArrayList<>();

            for (HashMap<String, String> data : listPiControl) {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("address", data.get("address"));
                hashMap.put("hostname", data.get("hostname"));
                hashMap.put("ssl", data.get("ssl"));
                if (data.get("ssl").equals("true")) {
                    hashMap.put("ssl_encryption", data.get("ssl_encryption"));
                    hashMap.put("ssl_version", data.get("ssl_version"));
                    hashMap.put("ssl_issuer", data.get("ssl_issuer"));
                    hashMap.put("ssl_applicant", data.get("ssl_applicant"));
                    hashMap.put("ssl_start", data.get("ssl_start"));
                    hashMap.put("ssl_end", data.get("ssl_end"));
                }
                dataList.add(hashMap);
            }

            if (dataList.size() > 0) {
                // Each row shows address and hostname in two text views; the adapter gets the full
                // maps, including ssl fields.
                CustomSimpleAdapterLoginSearchPiControl adapter = new CustomSimpleAdapterLoginSearchPiControl(LoginActivity.getInstance(), dataList, R.layout.listview_item_login_search_picontrol, new String[]{"address", "hostname"}, new int[]{R.id.textView, R.id.textView2});

                final AlertDialog dialogList;
                ListView list = new ListView(LoginActivity.getInstance());
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LoginActivity.getInstance());
                // Singular title for exactly one server, plural otherwise.
                dialogBuilder.setTitle(dataList.size() == 1 ? context.getResources().getString(R.string.found_pi_control) : context.getResources().getString(R.string.found_pi_controls));
                dialogBuilder.setView(list);
                // Leaving the list by back or an outside touch counts as no choice and reports
                // onEvent() without an address.
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        mListener.onEvent();
                    }
                });

                dialogList = dialogBuilder.create();
                // dialogList exists before the click listener is set, so the listener can close
                // it; picking row n returns that row's "address" base URL.
                list.setAdapter(adapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dialogList.dismiss();
                        mListener.onEvent(dataList.get(position).get("address"));
                    }
                });

                dialogList.show();

            } else {
                // No server answered on any device: a toast and an empty callback.
                Toast.makeText(LoginActivity.getInstance(), context.getResources().getString(R.string.no_pi_control_found_text), Toast.LENGTH_LONG).show();
                mListener.onEvent();
            }
        }

        /**
         * With maxProgress 48, probe 12 shows Math.round(100 / 48 * 12) = 25%.
         */
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate();

            ((TextView) layout_dialog.findViewById(R.id.textView4)).setText(Math.round((100.0F / this.maxProgress) * progress[0]) + "%");
        }

        @Override
        protected void onPreExecute() {
            // The second progress bar marks the search phase inside the view the scan inflated.
            layout_dialog.findViewById(R.id.progressBar2).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Probe every address of the local subnet, then read the ARP table
     */
    private class AsyncTaskScanNetwork extends AsyncTask<String, Integer, String> {
        /**
         * Host addresses minus network and broadcast, e.g. prefix 24 gives 2^8 - 2 = 254, prefix
         * 28 gives 14; read at construction, after the address task has set subnetmaskPrefix.
         */
        int maxProgress = (int) Math.pow(2, 32 - subnetmaskPrefix) - 2;

        protected String doInBackground(String... params) {
            // Below 24 the hosts would span more than the last byte, which the loop changes alone,
            // so the scan returns "too_much".
            if (subnetmaskPrefix < 24) {
                return "too_much";
            } else {

                try {
                    InetAddress localhost = InetAddress.getByName(ipAddress); //Local ip address.
                    byte[] ip = localhost.getAddress();

                    for (int i = 1; i <= (int) Math.pow(2, 32 - subnetmaskPrefix) - 2; i++) {

                        publishProgress(i);

                        // host i of the subnet: the network's bits of the last byte stay
                        ip[3] = (byte) ((ip[3] & (0xFF << (32 - subnetmaskPrefix))) | i);
                        InetAddress address = InetAddress.getByAddress(ip);
                        // probing the address fills the ARP table
                        if (address.isReachable(10) || address.getHostAddress().equals(address.getHostName())) {
                        }

                        // Checked after each probe, so a cancel takes effect once the current
                        // address is done.
                        if (isCancelled()) {
                            return "canceled";
                        }
                    }

                    // Read once, after every address has been probed.
                    createArpMap();

                    return "success";

                } catch (IOException e) {
                    e.printStackTrace();
                    // An IOException from the address calls or from reading /proc/net/arp ends the
                    // scan as "unknown".
                    return "unknown";
                }
            }
        }

        //-------------------- action executed -------------------------------------------------//

        protected void onPostExecute(String result) {

            // hide the progress bar, show the image
            layout_dialog.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            // Runs for every result, including "success", where the dialog stays open for the
            // search phase.
            layout_dialog.findViewById(R.id.imageView).setVisibility(View.VISIBLE);

            switch (result) {
                case "no_connection":
                    dialog.cancel();

                    Toast.makeText(LoginActivity.getInstance(), context.getResources().getString(R.string.network_search_no_connection), Toast.LENGTH_LONG).show();
                    mListener.onEvent();
                    break;
                case "canceled":
                    dialog.cancel();
                    mListener.onEvent();
                    break;
                case "too_much":
                    dialog.cancel();

                    Toast.makeText(LoginActivity.getInstance(), context.getResources().getString(R.string.network_search_too_large), Toast.LENGTH_LONG).show();
                    mListener.onEvent();
                    break;
                case "success":
                    // The dialog stays up; the search task dismisses it when done.
                    new AsyncTaskSearchPiControl().execute();
                    break;
                case "unknown":
                default:
                    dialog.cancel();

                    Toast.makeText(LoginActivity.getInstance(), context.getResources().getString(R.string.unknown_error_occured), Toast.LENGTH_LONG).show();
                    mListener.onEvent();
                    break;
            }
        }

        // A cancelled scan ends here instead of in onPostExecute; it ends the same way.
        @Override
        protected void onCancelled(String result) {
            // Routed through "canceled" so the dialog is cancelled and onEvent() is called.
            onPostExecute("canceled");
        }

        /**
         * For a /24 scan maxProgress is 254, so host 127 shows Math.round(100 / 254 * 127) = 50%.
         */
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate();

            ((TextView) layout_dialog.findViewById(R.id.textView2)).setText(Math.round((100.0F / this.maxProgress) * progress[0]) + "%");
        }

        protected void onPreExecute() {
            // Inflated here on the UI thread and kept in the field, since the search task later
            // updates textView4 and progressBar2 in this same view.
            layout_dialog = LoginActivity.getInstance().getLayoutInflater().inflate(R.layout.dialog_login_search_picontrol, null);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LoginActivity.getInstance());
            dialogBuilder.setTitle(context.getResources().getString(R.string.explore_the_network));
            dialogBuilder.setView(layout_dialog);
            // Back and outside touches are ignored; the negative button is the only way out, and
            // it cancels the task rather than only closing the dialog.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // true interrupts the worker thread; the scan then ends through onCancelled.
                    asyncTaskScanNetwork.cancel(true);
                }
            });
            dialog = dialogBuilder.show();
        }
    }

    /**
     * Get the local IPv4 address and its subnet prefix length
     */
    private class AsyncTaskGetIPAddress extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... params) {

            // check network
            NetworkManager networkManager = new NetworkManager();

            // NetworkManager makes the connection and type checks; only a type name of "WIFI" goes
            // on to the address lookup.
            if (!networkManager.isConnected()) {
                return "no_connection";

                // check typ of network
            } else if (!networkManager.getTypeName().equals("WIFI")) {
                return "no_wifi";

                // get host address
            } else {
                try {
                    // Each IPv4 address found overwrites ipAddress, so the last non-loopback IPv4
                    // address in enumeration order wins.
                    for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                        for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                            if (!addr.isLoopbackAddress()) {
                                String sAddr = addr.getHostAddress();
                                // An address without ':' in its text form is taken as IPv4.
                                boolean isIPv4 = sAddr.indexOf(':') < 0;

                                if (isIPv4) {
                                    ipAddress = sAddr;
                                }
                            }
                        }
                    }

                    if (!ipAddress.equals("")) {
                        InetAddress localHost = InetAddress.getByName(ipAddress);
                        NetworkInterface networkInterface = NetworkInterface.getByInetAddress(localHost);
                        // Takes the prefix of the first address on that interface without ':'; if
                        // none matches, "success" is still returned with subnetmaskPrefix
                        // unchanged (0 at first), and the scan then reports "too_much".
                        for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                            // InetAddress text reads "hostname/address" or "/address" and contains
                            // ':' only for IPv6.
                            if (String.valueOf(address.getAddress()).indexOf(':') < 0) {
                                subnetmaskPrefix = address.getNetworkPrefixLength();
                                return "success";
                            }
                        }
                        return "success";
                    } else {
                        return "no_address";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return "unknown";
                }
            }
        }

        //-------------------- action executed -------------------------------------------------//
        protected void onPostExecute(String result) {

            // Only "success" starts the scan; every other result shows a toast and ends with
            // onEvent(), and "no_wifi" reuses the no-connection message.
            switch (result) {
                case "success":
                    asyncTaskScanNetwork = new AsyncTaskScanNetwork();
                    asyncTaskScanNetwork.execute();
                    break;
                case "no_connection":
                    Toast.makeText(LoginActivity.getInstance(), context.getResources().getString(R.string.network_search_no_connection), Toast.LENGTH_LONG).show();
                    mListener.onEvent();
                    break;
                case "no_wifi":
                    Toast.makeText(LoginActivity.getInstance(), context.getResources().getString(R.string.network_search_no_connection), Toast.LENGTH_LONG).show();
                    mListener.onEvent();
                    break;
                case "no_address":
                    Toast.makeText(LoginActivity.getInstance(), context.getResources().getString(R.string.network_search_no_address), Toast.LENGTH_LONG).show();
                    mListener.onEvent();
                    break;
                case "unknown":
                    Toast.makeText(LoginActivity.getInstance(), context.getResources().getString(R.string.network_search_unknown), Toast.LENGTH_LONG).show();
                    mListener.onEvent();
                    break;
                default:
                    Toast.makeText(LoginActivity.getInstance(), context.getResources().getString(R.string.network_search_default), Toast.LENGTH_LONG).show();
                    mListener.onEvent();
                    break;
            }
        }

        /**
         * Nothing to prepare; the progress dialog is built by the scan task.
         */
        @Override
        protected void onPreExecute() {
        }
    }
}
