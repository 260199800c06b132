/*
 * Wraps one POST request to the Pi Control API and turns its JSON reply into either the data
 * object or a user-facing error dialog. The constructor prepares an HTTPManager with the session
 * token and the certificate preference. Callers then add fields and cookies, call execute with an
 * API path, and read getResult or getNonDialogResult afterwards; getResult builds dialogs, so it
 * belongs on the main thread. For an expected error message to come back as a quiet null,
 * setException must run before getResult, and getException then reports which message arrived.
 */
package de.pelronex.picontrol.Classes;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import de.pelronex.picontrol.Classes.Network.HTTPManager;
import de.pelronex.picontrol.Classes.Session.SessionManager;
import de.pelronex.picontrol.MainActivity;
import de.pelronex.picontrol.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponseHandler {
    private Context context;
    private HTTPManager httpManager;
    /**
     * Parsed reply; it stays null until execute receives a non-empty body that parses as JSON.
     */
    private JSONObject jsonObject;
    /**
     * When set, error dialogs get a Try again button that hands retryObject back to this listener.
     */
    private OnServerResponseHandlerRetry activityContext;
    private Object retryObject;
    /**
     * exceptions lists error messages that getResult returns as null without a dialog; cookieList
     * holds the cookies from the last execute and is null before it.
     */
    private List<String> exceptions, cookieList;
    SessionManager sessionManager;
    private HashMap<String, String> smUserDetails;
    /**
     * Set by getResult to the matched expected error message and left null for every other
     * outcome.
     */
    private String exception;

    public ServerResponseHandler(Context context) {
        this.context = context;
        sessionManager = new SessionManager(context);
        smUserDetails = sessionManager.getUserDetails();

        // If the trusted-certificate login preference is on, the HTTPManager accepts all
        // certificates; the preference defaults to false.
        boolean trustAllCerts = PreferenceManager
                .getDefaultSharedPreferences(context).getBoolean("pref_key_login_trusted_certificate", false);
        httpManager = new HTTPManager();
        if (trustAllCerts)
            httpManager.setSSLAllTrusted();
        httpManager.setRequestMethod("POST");
        // Every request carries the session token as a POST field, added before any caller data.
        httpManager.addPostParameter("token", smUserDetails.get("token"));
        jsonObject = null;
        exceptions = new ArrayList<>();
    }

    public void setRetryListener(OnServerResponseHandlerRetry activityContext) {
        this.activityContext = activityContext;
    }

    public void setRetryListener(OnServerResponseHandlerRetry activityContext, Object retryObject) {
        this.activityContext = activityContext;
        this.retryObject = retryObject;
    }

    public void addData(String key, String value) {
        httpManager.addPostParameter(key, value);
    }

    public void addCookie(String key, String value) {
        httpManager.addCookie(key, value);
    }

    public void execute(String directory) {
        // The path follows the stored address and "api/" with no separator added; with an address
        // ending in a slash, directory v1/ssh.php becomes .../api/v1/ssh.php.
        httpManager.setURL(smUserDetails.get("address") + "api/" + directory);
        // HTTP authentication is only set when the stored value is non-empty.
        if (!smUserDetails.get("httpauth").isEmpty())
            httpManager.setHTTPAuthentication(smUserDetails.get("httpauth"));

        httpManager.execute();

        cookieList = httpManager.getCookies();

        // An empty body or invalid JSON leaves jsonObject null, and getResult then decides by the
        // response code alone.
        if (httpManager.getOutput().length() > 0) {
            try {
                jsonObject = new JSONObject(httpManager.getOutput());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A reply with status 200 yields its data object. Otherwise an error message listed in
     * exceptions is stored and returns null without a dialog. Any other case shows a
     * non-cancelable dialog, chosen in this order: server error, HTTP 403, -1, 404 or 500, then
     * any other code. That path also returns null.
     */
    public JSONObject getResult() throws JSONException {
        if (jsonObject != null && jsonObject.has("status") && jsonObject.getInt("status") == 200) {
            return jsonObject.getJSONObject("data");
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.getInstance());
            if (jsonObject != null && jsonObject.has("error") && exceptions.contains(jsonObject.getJSONObject("error").getString("message"))) {
                exception = jsonObject.getJSONObject("error").getString("message");
                return null;
            } else if (jsonObject != null && jsonObject.has("error")) {
                alertDialog.setTitle(context.getResources().getString(R.string.connection_failed));
                alertDialog.setMessage(context.getResources().getString(R.string.no_response_from_pi_control) + " " + jsonObject.getJSONObject("error").getString("message"));
                alertDialog.setCancelable(false);
                alertDialog.setNegativeButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Try again appears only with a retry listener; it passes back retryObject, which
                // is null if the one-argument setter was used.
                if (activityContext != null) {
                    alertDialog.setNeutralButton(context.getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            activityContext.onServerResponseHandlerRetry(retryObject);
                        }
                    });
                }
            } else if (httpManager.getResponseCode() == 403) {
                alertDialog.setTitle(context.getResources().getString(R.string.connection_failed));
                alertDialog.setMessage(context.getResources().getString(R.string.server_response_handler_not_logged_in));
                alertDialog.setCancelable(false);
                alertDialog.setNegativeButton(context.getResources().getString(R.string.to_the_login), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        sessionManager.logoutUser(true);
                    }
                });
            } else if (httpManager.getResponseCode() == -1 || httpManager.getResponseCode() == 404 || httpManager.getResponseCode() == 500) {
                if (httpManager.getResponseCode() == -1) {
                    alertDialog.setTitle(context.getResources().getString(R.string.connection_failed));
                    alertDialog.setMessage(context.getResources().getString(R.string.server_response_handler_pi_control_not_reached));
                } else if (httpManager.getResponseCode() == 404) {
                    alertDialog.setTitle(context.getResources().getString(R.string.connection_failed));
                    alertDialog.setMessage(context.getResources().getString(R.string.server_response_handler_site_not_found));
                } else if (httpManager.getResponseCode() == 500) {
                    alertDialog.setTitle(context.getResources().getString(R.string.connection_failed));
                    alertDialog.setMessage(context.getResources().getString(R.string.server_response_handler_site_error));
                }
                alertDialog.setCancelable(false);
                alertDialog.setNegativeButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                if (activityContext != null) {
                    alertDialog.setNeutralButton(context.getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            activityContext.onServerResponseHandlerRetry(retryObject);
                        }
                    });
                }
            } else {
                alertDialog.setTitle(context.getResources().getString(R.string.connection_failed));
                // The raw response code is appended to the message, for example 502 for a code not
                // listed above.
                alertDialog.setMessage(context.getResources().getString(R.string.server_response_handler_unexpected_error) + " " + httpManager.getResponseCode());
                alertDialog.setCancelable(false);
                alertDialog.setNegativeButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                if (activityContext != null) {
                    alertDialog.setNeutralButton(context.getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            activityContext.onServerResponseHandlerRetry(retryObject);
                        }
                    });
                }
            }

            alertDialog.show();
            return null;
        }
    }

    /**
     * The same success test without any UI; on failure it returns the response code plus the
     * parsed reply under jsonData, a key org.json leaves out when the reply is null.
     */
    public JSONObject getNonDialogResult() throws JSONException {
        if (jsonObject != null && jsonObject.has("status") && jsonObject.getInt("status") == 200) {
            return jsonObject.getJSONObject("data");
        } else {
            return new JSONObject().put("responseCode", httpManager.getResponseCode()).put("jsonData", jsonObject);
        }
    }

    /**
     * Cookies from the last execute; null if execute has not run.
     */
    public List<String> getCookies() {
        return cookieList;
    }

    /**
     * Appends to the list, so repeated calls add up; only getResult consults these messages.
     */
    public void setException(String[] exceptions) {
        for (String exception : exceptions) {
            this.exceptions.add(exception);
        }
    }

    public String getException() {
        return exception;
    }

    /**
     * Implemented by screens that can resend their request; retryObject is whatever was given to
     * setRetryListener.
     */
    public interface OnServerResponseHandlerRetry {
        void onServerResponseHandlerRetry(Object retryObject);
    }
}
