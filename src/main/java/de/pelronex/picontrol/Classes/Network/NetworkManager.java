package de.pelronex.picontrol.Classes.Network;

import android.content.Context;
import android.net.ConnectivityManager;

import de.pelronex.picontrol.LoginActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides general information about the current link status of the used network device.
 */

public class NetworkManager {

    private ConnectivityManager conMgr = /*Object of ConnectivityManager to access the network connection status*/
            (ConnectivityManager) LoginActivity.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

    /**
     * Constructor for NetworkManager
     */
    public NetworkManager() {

    }

    /**
     * Checks if there is an active network connection.
     *
     * @return Boolean if there is an active network connection
     */
    public boolean isConnected() {
        return conMgr != null && conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo()
                .isConnectedOrConnecting();
    }

    /**
     * Gets the name of the network type
     *
     * @return String of the network type name
     */
    public String getTypeName() {
        return conMgr != null && conMgr.getActiveNetworkInfo() != null ? conMgr.getActiveNetworkInfo().getTypeName() : "";
    }

    /**
     * Gets the name of the network type
     *
     * @param prettyPrint If true, also performs simple operations on the output to return human readable output
     * @return String of the network type name
     */
    public String getTypeName(boolean prettyPrint) {
        String type = "";

        if (!prettyPrint) {
            type = this.getTypeName();
        } else {

            // If pretty print is wanted, modify the network type name with custom strings
            Map<String, String> types = new HashMap<>();
            types.put("WIFI", "Wifi");
            types.put("MOBILE", "Mobile");

            if (conMgr != null && conMgr.getActiveNetworkInfo() != null) {
                type = conMgr.getActiveNetworkInfo().getTypeName();
                if (types.containsKey(type)) {
                    type = types.get(conMgr.getActiveNetworkInfo().getTypeName());
                }
            }
        }

        return type;
    }

    /**
     * Gets the name of the network subtype (only for mobile networks)
     *
     * @return String of the network subtype name
     */
    public String getSubTypeName() {
        return conMgr != null && conMgr.getActiveNetworkInfo() != null ? (conMgr.getActiveNetworkInfo()
                .getType() == ConnectivityManager.TYPE_MOBILE ? conMgr.getActiveNetworkInfo()
                .getSubtypeName() : "") : "";
    }
}
