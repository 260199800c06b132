/*
 * Runs the login flow for a remote server from the login screen, using three AsyncTasks that each
 * do their network work in doInBackground and show dialogs in onPostExecute. connect stores the
 * server base address and a waiting dialog, then starts AsyncTaskLoginToPiControl. That task
 * probes api/v1/main.php for compatibility and install state, then api/v1/login.php for a block or
 * restriction, and on success shows a username and password form. The form starts
 * AsyncTaskConnectToPiControl, which posts the credentials to login.php and, when a token comes
 * back, saves a session and opens MainActivity. An unauthorized probe leads to
 * AsyncTaskHTTPAuthentication, which checks HTTP credentials and, if they are accepted, stores
 * them in shared fields that every later request attaches, then repeats the probe.
 */
package de.pelronex.picontrol.Classes;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import de.pelronex.picontrol.Classes.Network.HTTPManager;
import de.pelronex.picontrol.Classes.Session.SessionManager;
import de.pelronex.picontrol.LoginActivity;
import de.pelronex.picontrol.MainActivity;
import de.pelronex.picontrol.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields keep their values across retries within one instance, so a later try reuses the
 * address, the waiting dialog and any HTTP credentials that were accepted.
 */
public class LoginActivityConnectToPiControl {
    /**
     * Set from LoginActivity.getInstance() in connect and used only to look up string resources
     * for dialogs and toasts, so connect must run before any task reaches onPostExecute.
     */
    private Context context;
    /**
     * The waiting dialog passed to connect. It stays open through every retry and is cancelled
     * only by a Close button or by a successful login.
     */
    private Dialog dialogWait;

    /**
     * address is joined directly with 'api/v1/...', so it must end in a slash: a base 'x/' yields
     * 'x/api/v1/login.php', while 'x' yields 'xapi/v1/login.php'. The two HTTP credentials stay
     * null until AsyncTaskHTTPAuthentication gets a 200 with them. From then on every request
     * built here sends them, and they are saved into the session on success.
     */
    private String address = null, httpAuthUsername, httpAuthPassword;

    // Setzt die gegebenen Daten.
    public void connect(Dialog dialog, String address){
        // address must not be null. An empty string does nothing: no field is set, no task starts
        // and the given dialog is left as it is.
        if (!address.equals("")) {
            this.address = address;
            dialogWait = dialog;

            // Captured before the task starts, because every onPostExecute in this class reads its
            // strings through context.
            context = LoginActivity.getInstance();

            // Verbindung herstellen.
            new AsyncTaskLoginToPiControl().execute();
        }
    }

    /**
     * Posts the user's login form to login.php and turns the JSON reply into a short status word,
     * which onPostExecute turns into either a dialog or a saved session. A new instance is built
     * for each press of Log in, since an AsyncTask instance can be executed only once.
     */
    private class AsyncTaskConnectToPiControl extends AsyncTask<String, Integer, String> {
        // Username und Passwort.
        String username, password;

        // Wenn Anmelden gespeichert werden soll, ist hier rememberMe = checked.
        String rememberMe;

        // Die Daten von Pi-Control.
        JSONObject mData;

        /**
         * Set true at the top of doInBackground and back to false only when a token arrives.
         * onPostExecute chooses between an error dialog and session creation by this flag, not by
         * the returned word.
         */
        boolean error = false;

        /**
         * rememberMe is copied only when the key is present. The login form adds it with the value
         * 'checked' only when the box is ticked, so an unticked box sends no rememberMe parameter
         * at all.
         */
        public AsyncTaskConnectToPiControl(HashMap<String, String> params) {
            username = params.get("username");
            password = params.get("password");
            if (params.get("rememberMe") != null) {
                rememberMe = params.get("rememberMe");
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // The attempt counts as failed until a token is found, so a JSON failure or any other
            // early result leaves the error path chosen.
            error = true;

            // Read from the default shared preferences, with false as the default. When it is
            // true, the HTTPManager is put into its all-trusted SSL mode before the URL is set.
            boolean trustedCert = PreferenceManager.getDefaultSharedPreferences(LoginActivity.getInstance()).
                    getBoolean("pref_key_login_trusted_certificate", false);

            HTTPManager httpManager = new HTTPManager();
            if (trustedCert) {
                httpManager.setSSLAllTrusted();
            }
            // This task goes straight to login.php and does not repeat the version or install
            // checks the probe already made.
            httpManager.setURL(address + "api/v1/login.php");
            httpManager.setRequestMethod("POST");

            // HTTP credentials are attached only when both are set, which happens only after
            // AsyncTaskHTTPAuthentication succeeded earlier in this instance.
            if (httpAuthUsername != null && httpAuthPassword != null) {
                httpManager.setHTTPAuthentication(httpAuthUsername, httpAuthPassword);
            }

            httpManager.addPostParameter("username", username);
            httpManager.addPostParameter("password", password);
            if (rememberMe != null) {
                httpManager.addPostParameter("rememberMe", rememberMe);
            }

            httpManager.execute();

            String err_status;

            try {
                // 200 with a token and no error gives 'success' and keeps data in mData. 200 with
                // an error gives 'error' and also keeps data, so onPostExecute can read the
                // message. 200 with neither gives 'no_token'. Any other status is returned as
                // text, so 403 becomes '403'. Unparseable output or a missing status or data key
                // gives 'unknown'.
                JSONObject jsonmData = new JSONObject(httpManager.getOutput());
                if (jsonmData.getInt("status") == 200) {
                    if (!jsonmData.getJSONObject("data").has("error")) {
                        if (jsonmData.getJSONObject("data").has("token")) {
                            error = false;
                            err_status = "success";
                            mData = jsonmData.getJSONObject("data");
                        } else {
                            // A 200 reply with neither error nor token is shown by onPostExecute
                            // as the server not being installed at this address.
                            err_status = "no_token";
                        }
                    } else {
                        err_status = "error";
                        mData = jsonmData.getJSONObject("data");
                    }
                } else {
                    err_status = jsonmData.getString("status");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                err_status = "unknown";
            }

            return err_status;
        }

        @Override
        protected void onPostExecute(String data) {
            try {
                // error is true for every word except 'success'. Each such word builds one
                // AlertDialog below, which is shown once at the end.
                if (error) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(LoginActivity.getInstance());
                    if (data.equals("error")) {
                        String msg;
                        // The error value may be an object carrying msg or a plain value:
                        // {'error':{'msg':'Login failed.'}} and {'error':'Login failed.'} both
                        // give the msg 'Login failed.'. mData is set here because 'error' is
                        // returned only after mData was assigned.
                        if (mData.get("error") instanceof JSONObject && mData.getJSONObject("error").has("msg")) {
                            msg = mData.getJSONObject("error").getString("msg");
                        } else {
                            msg = mData.getString("error");
                        }
                        // Only three exact server messages get a title and text. The match is
                        // exact, so 'Login failed' without the dot matches none of them.
                        if (msg.equals("Local network.")) {
                            dialog.setTitle(context.getResources().getString(R.string.login_not_possible));
                            dialog.setMessage(context.getResources().getString(R.string.local_network_text));
                        } else if (msg.equals("Login disabled.")) {
                            dialog.setTitle(context.getResources().getString(R.string.login_blocked));
                            // Here seconds is read from the data object beside error, not from
                            // inside error as AsyncTaskLoginToPiControl does. With seconds 30, the
                            // message reads login_disabled_text_1, then ' 30 ', then
                            // login_disabled_text_2.
                            dialog.setMessage(context.getResources().getString(R.string.login_disabled_text_1) + " " + mData.getInt("seconds") + " " +
                                    context.getResources().getString(R.string.login_disabled_text_2));
                        } else if (msg.equals("Login failed.")) {
                            dialog.setTitle(context.getResources().getString(R.string.login_failed));
                            // seconds is optional for a failed login. With seconds 5, the text
                            // reads login_failed_text_1 ' 5 ' login_failed_text_2. Without it, the
                            // plain failed text is used.
                            if (mData.has("seconds")) {
                                dialog.setMessage(context.getResources().getString(R.string.login_failed_text_1) + " " + mData.getInt("seconds") + " " +
                                               context.getResources().getString(R.string.login_failed_text_2));
                            } else {
                                dialog.setMessage(context.getResources().getString(R.string.login_failed_text));
                            }
                        }
                        // Not cancelable, so the user must pick a button. Close also cancels the
                        // waiting dialog and ends the attempt.
                        dialog.setCancelable(false);
                        dialog.setNegativeButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                dialogWait.cancel();
                            }
                        });
                        // Try again restarts the whole probe from main.php rather than this login
                        // request, so the version and install checks run again before the form can
                        // reappear. The waiting dialog stays open meanwhile.
                        dialog.setPositiveButton(context.getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Erneute Verbindung.
                                new AsyncTaskLoginToPiControl().execute();
                                dialog.cancel();
                            }
                        });
                    } else if (data.equals("no_token")) {
                        // These are the same texts as the probe's not_installed case. Here they
                        // mark a 200 reply that carried no token.
                        dialog.setTitle(context.getResources().getString(R.string.pi_control_not_installed));
                        dialog.setMessage(context.getResources().getString(R.string.not_installed_text));
                        dialog.setCancelable(false);
                        dialog.setNegativeButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                dialogWait.cancel();
                            }
                        });
                        dialog.setNeutralButton(context.getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Erneute Verbindung.
                                new AsyncTaskLoginToPiControl().execute();
                                dialog.cancel();
                            }
                        });
                        // Opens the server base address in whatever app handles ACTION_VIEW for
                        // that URI. The waiting dialog is not cancelled.
                        dialog.setPositiveButton(context.getResources().getString(R.string.to_pi_control), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Uri uri = Uri.parse(address);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                LoginActivity.getInstance().startActivity(intent);
                                dialog.cancel();
                            }
                        });
                    } else if (data.equals("unknown")) {
                        dialog.setTitle(context.getResources().getString(R.string.an_unexpected_error_occurred));
                        dialog.setMessage(context.getResources().getString(R.string.unknown_text));
                        dialog.setCancelable(false);
                        dialog.setNegativeButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                dialogWait.cancel();
                            }
                        });
                        dialog.setPositiveButton(context.getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Erneute Verbindung.
                                new AsyncTaskLoginToPiControl().execute();
                                dialog.cancel();
                            }
                        });
                    } else {
                        // Fallback for a non-200 status: the status text is appended to the
                        // message, so status 500 shows undefined_error_text followed by ' 500'.
                        dialog.setTitle(context.getResources().getString(R.string.connection_error));
                        dialog.setMessage(context.getResources().getString(R.string.undefined_error_text) + " " + data);
                        dialog.setCancelable(false);
                        dialog.setNegativeButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                dialogWait.cancel();
                            }
                        });
                        dialog.setPositiveButton(context.getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Erneute Verbindung.
                                new AsyncTaskLoginToPiControl().execute();
                                dialog.cancel();
                            }
                        });
                    }
                    dialog.show();
                } else {
                    // Success path: the waiting dialog closes first, then the session is stored
                    // and the login screen is replaced.
                    dialogWait.cancel();
                    SessionManager sessionManager = new SessionManager(LoginActivity.getInstance());
                    // Stores the address, the typed credentials and the token from the reply's
                    // data. mData was assigned together with error=false, so this reads the token
                    // that doInBackground found.
                    sessionManager.createLoginSession(true, address, username, password, mData.getString("token"));
                    // HTTP credentials are saved as one 'user:pass' string, and only when both
                    // were accepted earlier. For example, 'pi' and 'secret' become 'pi:secret'.
                    if (httpAuthUsername != null && httpAuthPassword != null) {
                        sessionManager.setHTTPAuth(httpAuthUsername + ":" + httpAuthPassword);
                    }

                    // Starte MainActivity.
                    Intent intent = new Intent(LoginActivity.getInstance(), MainActivity.class);
                    // NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task and
                    // finishes the existing one, so Back does not return to the login screen.
                    // NO_ANIMATION and overridePendingTransition(0,0) below suppress the switch
                    // animation.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    LoginActivity.getInstance().startActivity(intent);
                    LoginActivity.getInstance().overridePendingTransition(0,0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries the HTTP credentials typed into the access-denied dialog against main.php. It looks
     * only at the HTTP response code, not the body, and on acceptance stores the credentials in
     * the outer fields and repeats the probe.
     */
    private class AsyncTaskHTTPAuthentication extends AsyncTask<String, Integer, String> {
        String username, password;
        JSONObject data;

        public AsyncTaskHTTPAuthentication(HashMap<String, String> params) {
            username = params.get("username");
            password = params.get("password");
        }

        @Override
        protected String doInBackground(String... params) {
            boolean trustedCert = PreferenceManager.getDefaultSharedPreferences(LoginActivity.getInstance()).
                    getBoolean("pref_key_login_trusted_certificate", false);

            HTTPManager httpManager = new HTTPManager();
            if (trustedCert) {
                httpManager.setSSLAllTrusted();
            }
            httpManager.setURL(address + "api/v1/main.php");
            httpManager.setRequestMethod("POST");

            // Credentials are always attached here, and they come from the dialog rather than from
            // the outer fields, which may still be unset.
            httpManager.setHTTPAuthentication(username, password);

            httpManager.execute();

            String err_status;

            // 200 means accepted and 401 means rejected. Any other code, such as 403 or 500, is
            // reported as unknown.
            if (httpManager.getResponseCode() == 200) {
                err_status = "success";
            } else if (httpManager.getResponseCode() == 401) {
                err_status = "unauthorized";
            } else {
                err_status = "unknown";
            }

            return err_status;
        }

        @Override
        protected void onPostExecute(String data) {
            // Wenn Anmeldung erfolgreich war.
            if (data.equals("success")) {
                // Stored only now, after the server accepted them, so every later request built in
                // this class attaches them.
                httpAuthUsername = username;
                httpAuthPassword = password;
                new AsyncTaskLoginToPiControl().execute();
            } else {
                // A rejected pair shows a toast and reruns the probe, which leads back to the
                // credential dialog if the server again answers unauthorized.
                if (data.equals("unauthorized")) {
                    Toast.makeText(LoginActivity.getInstance(), context.getResources().getString(R.string.authentication_failed_username_password), Toast.LENGTH_LONG).show();
                    new AsyncTaskLoginToPiControl().execute();
                } else {
                    // Any other code shows a toast and starts no new task, so the waiting dialog
                    // stays open without a dialog of its own on top.
                    Toast.makeText(LoginActivity.getInstance(), context.getResources().getString(R.string.unknown_error_occured), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // AsyncTask um auf dem Pi-Control zu verbinden.
    private class AsyncTaskLoginToPiControl extends AsyncTask<String, Integer, String> {
        /**
         * Plays the same role as in AsyncTaskConnectToPiControl: it is true from the start of
         * doInBackground until the very last step, so every early return shows an error dialog.
         */
        boolean error = false;
        /**
         * Wait time taken from a block reply through optInt, so a missing seconds gives 0. Only
         * the 'Login disabled.' dialog reads it.
         */
        int blocked = 0;

        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs two requests in order and returns at the first problem. main.php checks
         * compatibility and installation. login.php, sent without user credentials, then reports
         * whether logging in is currently blocked or restricted. Only when both pass is error
         * cleared and 'success' returned.
         */
        @Override
        protected String doInBackground(String... params) {
            error = true;

            boolean trustedCert = PreferenceManager.getDefaultSharedPreferences(LoginActivity.getInstance()).
                    getBoolean("pref_key_login_trusted_certificate", false);

            HTTPManager httpManager = new HTTPManager();

            if (trustedCert) {
                httpManager.setSSLAllTrusted();
            }
            // Only the optional HTTP credentials go with this request; no user login data is sent
            // yet.
            httpManager.setURL(address + "api/v1/main.php");
            httpManager.setRequestMethod("POST");

            if (httpAuthUsername != null && httpAuthPassword != null) {
                httpManager.setHTTPAuthentication(httpAuthUsername, httpAuthPassword);
            }

            httpManager.execute();

            try {
                JSONObject mData = new JSONObject(httpManager.getOutput());
                if (mData.getInt("status") == 200) {
                    // The server's androidCompLevel must be exactly 25: 24 returns
                    // old_pi_control_version, 26 returns old_app_version, and 25 goes on to the
                    // installed check.
                    int androidCompLevel = mData.getJSONObject("data").getJSONObject("version").getInt("androidCompLevel");
                    // Version inkompatibel (Pi-Control zu alt?).
                    if (androidCompLevel < 25) {
                        return "old_pi_control_version";
                    }

                    // Version inkompatibel (App zu alt?).
                    if (androidCompLevel > 25) {
                        return "old_app_version";
                    }

                    // installed false gives not_installed. It is checked only after the version
                    // matched.
                    if (!mData.getJSONObject("data").getBoolean("installed")) {
                        return "not_installed";
                    }
                } else {
                    // A non-200 JSON status is returned as text, so 403 becomes '403', and it ends
                    // in the fallback dialog.
                    return mData.getString("status");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Reached when the body is not the expected JSON or lacks a key, and the HTTP code
                // then decides the word. 401 gives unauthorized, which opens the credential
                // dialog. 404 or -1 both give not_found. Anything else gives unknown.
                if (httpManager.getResponseCode() == 401) {
                    return "unauthorized";
                } else if (httpManager.getResponseCode() == 404 || httpManager.getResponseCode() == -1) {
                    return "not_found";
                } else {
                    return "unknown";
                }
            }

            // A fresh HTTPManager is built for the second request and set up the same way as the
            // first.
            httpManager = new HTTPManager();

            if (trustedCert) {
                httpManager.setSSLAllTrusted();
            }
            httpManager.setURL(address + "api/v1/login.php");
            httpManager.setRequestMethod("POST");

            if (httpAuthUsername != null && httpAuthPassword != null) {
                httpManager.setHTTPAuthentication(httpAuthUsername, httpAuthPassword);
            }

            httpManager.execute();

            try {
                JSONObject mData = new JSONObject(httpManager.getOutput());
                if (mData.getInt("status") == 200) {
                    // Only a data object that contains error is inspected. A 200 reply without
                    // data, or without error, falls through to success.
                    if (mData.has("data") && mData.get("data") instanceof JSONObject && mData.getJSONObject("data").has("error")){
                        if (mData.getJSONObject("data").get("error") instanceof JSONObject && mData.getJSONObject("data").getJSONObject("error").has("msg")) {
                            // An object error yields its msg. For example, 'Login disabled.' with
                            // seconds 60 sets blocked to 60 and returns that msg, which
                            // onPostExecute matches by exact text.
                            blocked = mData.getJSONObject("data").getJSONObject("error").optInt("seconds");
                            return mData.getJSONObject("data").getJSONObject("error").getString("msg");
                        }
                        else if (mData.getJSONObject("data").get("error") instanceof String){
                            // A plain-string error is returned as it stands, for example 'Local
                            // network.'. An error of any other type is not matched, and the method
                            // continues to success.
                            return mData.getJSONObject("data").getString("error");
                        }
                    }
                } else {
                    return mData.getString("status");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (httpManager.getResponseCode() == 401) {
                    return "unauthorized";
                } else if (httpManager.getResponseCode() == 404 || httpManager.getResponseCode() == -1) {
                    return "not_found";
                } else {
                    return "unknown";
                }
            }

            // Reached only when both replies passed every check above.
            error = false;

            // Verbindung hergestellt.
            return "success";
        }

        @Override
        protected void onPostExecute(String data) {
            // Each known word gets its own dialog. Server error texts that match no case, and
            // numeric statuses, reach the last branch, which shows the word itself after the
            // generic text.
            if (error) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(LoginActivity.getInstance());
                // Here Try again is the neutral button and the store link the positive one, so
                // three buttons appear.
                if(data.equals("old_app_version")){
                    dialog.setTitle(context.getResources().getString(R.string.old_app_version));
                    dialog.setMessage(context.getResources().getString(R.string.old_app_version_text));
                    dialog.setCancelable(false);
                    dialog.setNegativeButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            dialogWait.cancel();
                        }
                    });
                    dialog.setNeutralButton(context.getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Erneute Verbindung.
                            new AsyncTaskLoginToPiControl().execute();
                            dialog.cancel();
                        }
                    });
                    dialog.setPositiveButton(context.getResources().getString(R.string.to_play_store), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Opens the app's store listing through a market: URI in whichever app
                            // handles that scheme. The waiting dialog stays open.
                            Uri uri = Uri.parse("market://details?id=de.willytech.picontrol");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            LoginActivity.getInstance().startActivity(intent);
                            dialog.cancel();
                        }
                    });
                } else if(data.equals("old_pi_control_version")){
                    // Only Close and Try again are offered here; no button leads outside the app.
                    dialog.setTitle(context.getResources().getString(R.string.old_pi_control_version));
                    dialog.setMessage(context.getResources().getString(R.string.old_pi_control_version_text));
                    dialog.setCancelable(false);
                    dialog.setNegativeButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            dialogWait.cancel();
                        }
                    });
                    dialog.setNeutralButton(context.getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Erneute Verbindung.
                            new AsyncTaskLoginToPiControl().execute();
                            dialog.cancel();
                        }
                    });
                }  else if (data.equals("not_installed")) {
                    dialog.setTitle(context.getResources().getString(R.string.pi_control_not_installed));
                    dialog.setMessage(context.getResources().getString(R.string.not_installed_text));
                    dialog.setCancelable(false);
                    dialog.setNegativeButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            dialogWait.cancel();
                        }
                    });
                    dialog.setNeutralButton(context.getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Erneute Verbindung.
                            new AsyncTaskLoginToPiControl().execute();
                            dialog.cancel();
                        }
                    });
                    dialog.setPositiveButton(context.getResources().getString(R.string.to_pi_control), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Opens the base address in an app that handles ACTION_VIEW for it,
                            // without cancelling the waiting dialog.
                            Uri uri = Uri.parse(address);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            LoginActivity.getInstance().startActivity(intent);
                            dialog.cancel();
                        }
                    });
                } else if(data.equals("Local network.")){
                    // Same title and text as the 'Local network.' case in
                    // AsyncTaskConnectToPiControl, so both requests report this restriction alike.
                    dialog.setTitle(context.getResources().getString(R.string.login_not_possible));
                    dialog.setMessage(context.getResources().getString(R.string.local_network_text));
                    dialog.setCancelable(false);
                    dialog.setNegativeButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            dialogWait.cancel();
                        }
                    });
                    dialog.setPositiveButton(context.getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Erneute Verbindung.
                            new AsyncTaskLoginToPiControl().execute();
                            dialog.cancel();
                        }
                    });
                } else if(data.equals("Login disabled.")){
                    dialog.setTitle(context.getResources().getString(R.string.login_blocked));
                    // blocked comes from the error object's seconds. With 120, the message reads
                    // login_disabled_text_1 ' 120 ' login_disabled_text_2, and with no seconds it
                    // shows 0.
                    dialog.setMessage(context.getResources().getString(R.string.login_disabled_text_1) + " " + blocked + " " +
                            context.getResources().getString(R.string.login_disabled_text_2));
                    dialog.setCancelable(false);
                    dialog.setNegativeButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            dialogWait.cancel();
                        }
                    });
                    dialog.setPositiveButton(context.getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Erneute Verbindung.
                            new AsyncTaskLoginToPiControl().execute();
                            dialog.cancel();
                        }
                    });
                } else if (data.equals("not_found")) {
                    // not_found comes only from a non-JSON reply whose response code was 404 or
                    // -1.
                    dialog.setTitle(context.getResources().getString(R.string.pi_control_not_found));
                    dialog.setMessage(context.getResources().getString(R.string.not_found_text));
                    dialog.setCancelable(false);
                    dialog.setNegativeButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            dialogWait.cancel();
                        }
                    });
                    dialog.setPositiveButton(context.getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Erneute Verbindung.
                            new AsyncTaskLoginToPiControl().execute();
                            dialog.cancel();
                        }
                    });
                } else if(data.equals("unauthorized")){
                    // The credential layout is inflated without a parent and set as the dialog's
                    // view, so its two text fields can be read later in the Log in handler.
                    final View layout_dialog = LoginActivity.getInstance().getLayoutInflater().
                            inflate(R.layout.dialog_login_authentication, null);

                    dialog.setTitle(context.getResources().getString(R.string.access_denied));
                    dialog.setView(layout_dialog);
                    dialog.setMessage(context.getResources().getString(R.string.unauthorized_text));
                    dialog.setCancelable(false);
                    // Log in reads editText as the user and editText2 as the password and hands
                    // them to AsyncTaskHTTPAuthentication, while the waiting dialog stays open.
                    // Unlike the other dialogs, this one has no Try again button.
                    dialog.setPositiveButton(context.getResources().getString(R.string.log_in), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            HashMap<String, String> logindata = new HashMap<>();
                            logindata.put("username", ((TextInputEditText) layout_dialog.findViewById(R.id.editText)).getText().toString());
                            logindata.put("password", ((TextInputEditText) layout_dialog.findViewById(R.id.editText2)).getText().toString());
                            new AsyncTaskHTTPAuthentication(logindata).execute();
                        }
                    });
                    dialog.setNegativeButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            dialogWait.cancel();
                        }
                    });
                } else if(data.equals("unknown")){
                    dialog.setTitle(context.getResources().getString(R.string.an_unexpected_error_occurred));
                    dialog.setMessage(context.getResources().getString(R.string.unknown_text));
                    dialog.setCancelable(false);
                    dialog.setNegativeButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            dialogWait.cancel();
                        }
                    });
                    dialog.setPositiveButton(context.getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Erneute Verbindung.
                            new AsyncTaskLoginToPiControl().execute();
                            dialog.cancel();
                        }
                    });
                } else {
                    dialog.setTitle(context.getResources().getString(R.string.connection_error));
                    dialog.setMessage(context.getResources().getString(R.string.undefined_error_text) + " " + data);
                    dialog.setCancelable(false);
                    dialog.setNegativeButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            dialogWait.cancel();
                        }
                    });
                    dialog.setPositiveButton(context.getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Erneute Verbindung.
                            new AsyncTaskLoginToPiControl().execute();
                            dialog.cancel();
                        }
                    });
                }
                dialog.show();
            } else {
                // A successful probe leads to the user login form, built from
                // dialog_login_picontrol.
                final View layout_dialog = LoginActivity.getInstance().getLayoutInflater().
                        inflate(R.layout.dialog_login_picontrol, null);

                // While HTTP credentials are in use, the remember-me box is disabled, so the user
                // cannot change its state.
                if (httpAuthUsername != null && httpAuthPassword != null) {
                    layout_dialog.findViewById(R.id.CheckBoxRememberMe).setEnabled(false);
                }

                AlertDialog.Builder dialog = new AlertDialog.Builder(LoginActivity.getInstance());
                dialog.setTitle(context.getResources().getString(R.string.log_in_to_pi_control));
                dialog.setView(layout_dialog);
                dialog.setCancelable(false);
                dialog.setPositiveButton(context.getResources().getString(R.string.log_in), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // The checkbox is read even when it is disabled. A ticked box adds
                        // rememberMe 'checked'; an unticked one leaves the key out.
                        boolean rememberMe = ((CheckBox) layout_dialog.findViewById(R.id.CheckBoxRememberMe)).isChecked();
                        HashMap<String, String> logindata = new HashMap<>();
                        logindata.put("username", ((TextInputEditText) layout_dialog.findViewById(R.id.editText)).getText().toString());
                        logindata.put("password", ((TextInputEditText) layout_dialog.findViewById(R.id.editText2)).getText().toString());

                        if (rememberMe) {
                            logindata.put("rememberMe", "checked");
                        }

                        // A new AsyncTaskConnectToPiControl carries the form data. The address and
                        // HTTP credentials come from the outer fields.
                        new AsyncTaskConnectToPiControl(logindata).execute();
                    }
                });
                // Close on the form ends the attempt by also cancelling the waiting dialog.
                dialog.setNegativeButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        dialogWait.cancel();
                    }
                });

                dialog.show();
            }
        }
    }
}
