/*
 * Runs a shell command on the Pi through the server's v1/ssh.php endpoint, asking for SSH
 * credentials first when the server reports no SSH session. Each execute call stores its inputs in
 * fields and starts AsyncTaskStatus, which posts a status request with the stored cookies. A
 * "logged in" answer leads straight to AsyncTaskExecute; anything else opens the login dialog,
 * prefilled from the server's ssh data. That dialog starts AsyncTaskLogin, which on success saves
 * the returned cookies and runs AsyncTaskExecute, or otherwise reopens the dialog. All three tasks
 * read the shared fields, so the silent flag and custom data belong before the execute call.
 */
package de.pelronex.picontrol.Classes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import de.pelronex.picontrol.Classes.Session.SessionManager;
import de.pelronex.picontrol.MainActivity;
import de.pelronex.picontrol.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSHLogin {
    /**
     * Optional listener called after the command request ends; the overloads without a listener
     * leave it unchanged, so a value from an earlier call on the same instance stays.
     */
    private OnSSHLoginTaskCompleted activityContext = null;
    private String command;
    private Context context;
    /**
     * Recreated on every execute call; readCookies and saveCookies use it to keep the SSH session
     * cookies as one JSON array string.
     */
    private SessionManager sessionManager;
    /**
     * When true, AsyncTaskExecute skips getResult, so no error dialog appears and the listener is
     * called whatever the server answered.
     */
    private boolean silentExecute = false;
    /**
     * Relative API path used instead of v1/ssh.php for the execute request; null selects the
     * default endpoint.
     */
    private String ceScript;
    /**
     * Extra POST fields that are only sent with a custom script; they are read when
     * AsyncTaskExecute runs, so they are added before executeCustomCommand is called.
     */
    private HashMap<String, String> ceDataList = new HashMap<>();

    // Öffnet den Login-Dialog, wenn der Nutzer noch nicht eingeloggt war
    // Führt den Befehl danach selbstständig aus
    public void executeCommand(String command) {
        this.command = command;
        sessionManager = new SessionManager(MainActivity.getInstance());
        context = MainActivity.getInstance();

        // Every path begins with a status check; the command itself is only sent once
        // AsyncTaskStatus or AsyncTaskLogin confirms a session.
        new AsyncTaskStatus().execute();
    }

    // Wie obere aber mit nachträglicher Ausführung
    public void executeCommand(String command, OnSSHLoginTaskCompleted activityContext) {
        this.command = command;
        this.activityContext = activityContext;
        sessionManager = new SessionManager(MainActivity.getInstance());
        context = MainActivity.getInstance();

        new AsyncTaskStatus().execute();
    }

    // Wie executeCommand, nur mit einem custom api endpunkt
    public void executeCustomCommand(String command, String script) {
        this.command = command;
        // A non-null ceScript makes AsyncTaskExecute post to this path with the ceDataList fields
        // instead of to v1/ssh.php.
        this.ceScript = script;
        sessionManager = new SessionManager(MainActivity.getInstance());
        context = MainActivity.getInstance();

        new AsyncTaskStatus().execute();
    }

    // Wie executeCustomCommand nur mit nachträglicher ausführung
    public void executeCustomCommand(String command, String script, OnSSHLoginTaskCompleted activityContext) {
        this.command = command;
        this.ceScript = script;
        this.activityContext = activityContext;
        sessionManager = new SessionManager(MainActivity.getInstance());
        context = MainActivity.getInstance();

        new AsyncTaskStatus().execute();
    }

    /**
     * A repeated key replaces the earlier value.
     */
    public void addCustomData(String key, String value) {
        ceDataList.put(key, value);
    }

    public void setSilentExecute(boolean silentExecute) {
        this.silentExecute = silentExecute;
    }

    /**
     * Shows the SSH credential dialog; sshdata, when given, supplies the port and username to
     * prefill, and null leaves the fields empty, as after a rejected login.
     */
    public void openDialog(JSONObject sshdata) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.getInstance());
        LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_ssh_login, null);
        ((TextInputEditText) dialogView.findViewById(R.id.TextInputEditText)).setTransformationMethod(new NumericKeyBoardTransformationMethod());
        if (sshdata != null) {
            try {
                ((TextInputEditText) dialogView.findViewById(R.id.TextInputEditText)).setText(sshdata.getString("port"));
                ((TextInputEditText) dialogView.findViewById(R.id.TextInputEditText2)).setText(sshdata.getString("username"));
            } catch (JSONException e) {
                // A missing port or username key only stops the prefill; the dialog still opens.
                e.printStackTrace();
            }
        }
        // Auf Click reagieren um herauszufinden ob der Nutzer den Pfad zu dem privaten schlüssel
        // verwenden oder nicht
        dialogView.findViewById(R.id.TextViewHint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passende Textfelder weg und sichtbar machen
                dialogView.findViewById(R.id.TextInputLayoutPrivateKey).setVisibility(View.VISIBLE);
                v.setVisibility(View.GONE);
                ((TextInputLayout) dialogView.findViewById(R.id.TextInputLayoutPasswordy)).setHint(context.getResources().getString(R.string.password_if_required));
            }
        });
        dialog.setTitle(context.getResources().getString(R.string.ssh_login));
        dialog.setView(dialogView);

        // No listener here on purpose; the real handler is attached after show() so that failed
        // validation can return without the dialog closing.
        dialog.setPositiveButton(context.getResources().getString(R.string.log_in), null);
        dialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog finalDialog = dialog.create();
        finalDialog.show();
        // Replacing the button's listener after show() bypasses the automatic dismiss, so the
        // dialog stays open until AsyncTaskLogin gets a result.
        finalDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String portSt = ((TextInputEditText) dialogView.findViewById(R.id.TextInputEditText)).getText().toString();
                String username = ((TextInputEditText) dialogView.findViewById(R.id.TextInputEditText2)).getText().toString();
                String password = ((TextInputEditText) dialogView.findViewById(R.id.TextInputEditText4)).getText().toString();
                String privatekey = ((TextInputEditText) dialogView.findViewById(R.id.TextInputEditText3)).getText().toString();
                // An entry such as "abc" ends at the parse with a toast; "70000" parses but is
                // stopped by the 1 to 65535 range check below.
                int port = 0;
                try {
                    port = Integer.parseInt(portSt);
                } catch (NumberFormatException e) {
                    Toast.makeText(MainActivity.getInstance(), context.getResources().getString(R.string.the_port_is_not_a_valid_number), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!(port >= 1 && port <= 65535)) {
                    Toast.makeText(MainActivity.getInstance(), context.getResources().getString(R.string.invalid_port_the_port_must_to_be_between_and), Toast.LENGTH_LONG).show();
                    return;
                }

                if (username.isEmpty()) {
                    Toast.makeText(MainActivity.getInstance(), context.getResources().getString(R.string.the_username_cannot_be_empty), Toast.LENGTH_LONG).show();
                    return;
                }

                // A non-empty key path selects public-key login, and the password is passed along
                // even if empty; only password login requires a password.
                if (!privatekey.isEmpty()) {
                    new AsyncTaskLogin(finalDialog, port, username, password, privatekey).execute();
                    return;
                }

                if (password.isEmpty()) {
                    Toast.makeText(MainActivity.getInstance(), context.getResources().getString(R.string.the_password_cannot_be_empty), Toast.LENGTH_LONG).show();
                    return;
                }

                new AsyncTaskLogin(finalDialog, port, username, password).execute();
            }
        });
    }

    /**
     * Saves the cookies as a JSON array string in the session, replacing any earlier set.
     */
    private void saveCookies(List<String> cookies) {
        List<String> tmpList = new ArrayList<>();
        for (String cookie : cookies) {
            tmpList.add(cookie);
        }
        sessionManager.setCookies((new JSONArray(tmpList)).toString());
    }

    /**
     * Returns the stored cookies in order, or null as soon as one is expired or has no parsable
     * expires attribute, so one stale cookie drops the whole set; a JSON error returns the cookies
     * read so far.
     */
    private List<String> readCookies() {
        List<String> cookieList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(sessionManager.getUserDetails().get("cookies"));

            for (int i = 0; i < jsonArray.length(); i++) {
                if (isCookieValid(jsonArray.getString(i))) {
                    cookieList.add(jsonArray.getString(i));
                } else {
                    return null;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cookieList;
    }

    private boolean isCookieValid(String cookie) {
        // The greedy match runs from expires= to the last semicolon in the cookie string.
        Pattern p = Pattern.compile("expires=.*;");
        Matcher m = p.matcher(cookie);
        if (m.find()) {
            // Removing the prefix and every semicolon leaves the date text; substring(5) drops a
            // leading weekday and comma such as "Wed, " so the parse starts at the dd-MMM-yyyy
            // part.
            String datum = m.group(0).replace("expires=", "").replace(";", "").substring(5);
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss zzz", Locale.ENGLISH);
            Date curDate = new Date();
            try {
                Date date = formatter.parse(datum);
                // Only an expiry later than now counts as valid; unparsable dates and cookies
                // without expires fall through to false.
                if (date.getTime() > curDate.getTime()) {
                    // Diese Cookie ist gültig
                    return true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Posts login or logout to v1/ssh.php; the two login constructors differ in type, password for
     * the four-argument form and publickey when a key path is given.
     */
    private class AsyncTaskLogin extends AsyncTask<String, Integer, String> {
        private AlertDialog dialog;
        private ServerResponseHandler serverResponseHandler;
        private String loginLogout, type, username, password, privatekey;
        private int port;

        public AsyncTaskLogin(AlertDialog dialog, int port, String username, String password) {
            this.dialog = dialog;
            this.loginLogout = "login";
            this.type = "password";
            this.port = port;
            this.username = username;
            this.password = password;
        }

        public AsyncTaskLogin(AlertDialog dialog, int port, String username, String password, String privatekey) {
            this.dialog = dialog;
            this.loginLogout = "login";
            this.type = "publickey";
            this.port = port;
            this.username = username;
            this.password = password;
            this.privatekey = privatekey;
        }

        /**
         * The logout form sets no credentials and no dialog, so doInBackground sends only the
         * logout field; the flag's value is never read.
         */
        public AsyncTaskLogin(boolean logout) {
            this.loginLogout = "logout";
        }

        @Override
        protected String doInBackground(String... strings) {
            // Neuen ServerResponseHandler erzeugen
            serverResponseHandler = new ServerResponseHandler(MainActivity.getInstance());
            // The action is sent as a field name with a placeholder value, so the request carries
            // either login or logout.
            serverResponseHandler.addData(loginLogout, "dummy");

            if (loginLogout.equals("login")) {
                serverResponseHandler.addData("type", type);
                serverResponseHandler.addData("port", port + "");
                serverResponseHandler.addData("username", username);
                serverResponseHandler.addData("password", password);
                // For password login privatekey stays null and the field is left out.
                if (privatekey != null)
                    serverResponseHandler.addData("privatekey", privatekey); // Wenn der Schlüssel gefüllt ist, diesen hinzufügen
            }
            serverResponseHandler.execute("v1/ssh.php");

            return "success";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Tue irgendetwas (in diesem Fall nichts)
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // Registers "login" as an expected error message, so a rejected login makes
                // getResult return null quietly instead of showing the connection-failed dialog.
                serverResponseHandler.setException(new String[]{"login"});
                JSONObject result = serverResponseHandler.getResult();
                String exception = serverResponseHandler.getException();

                // Without a result the method returns here, and the login dialog stays open for
                // another try.
                if (result == null && exception == null || result == null && !exception.isEmpty()) {
                    return;
                }

                // Null for the logout form, which is started without a dialog.
                if (dialog != null)
                    dialog.dismiss();

                // Any success value other than login reopens an empty login dialog.
                if (result.getString("success").equals("login")) {
                    // Cookies are saved before AsyncTaskExecute starts, because its readCookies
                    // takes them from the session.
                    saveCookies(serverResponseHandler.getCookies());
                    new AsyncTaskExecute().execute();
                } else {
                    openDialog(null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the stored command with the session cookies, either to v1/ssh.php or to the custom
     * script with the extra fields, behind a non-cancelable progress dialog.
     */
    private class AsyncTaskExecute extends AsyncTask<String, Integer, String>{
        ProgressDialog dialog;
        ServerResponseHandler serverResponseHandler;

        @Override
        protected String doInBackground(String... strings) {
            serverResponseHandler = new ServerResponseHandler(MainActivity.getInstance());
            serverResponseHandler.addData("execute", command);

            // Null means a stored cookie had expired, and the request then goes out without any
            // cookies.
            List<String> cookieList = readCookies();

            if (cookieList != null) {
                for (String cookie : cookieList) {
                    // The text before the first "=" is sent as the name and the text up to the
                    // next "=" as the value.
                    String[] splitCookie = cookie.split("=");
                    serverResponseHandler.addCookie(splitCookie[0], splitCookie[1]);
                }
            }
            if (ceScript == null) { // Wenn kein Script angegeben wurde das std Script ausführen
                serverResponseHandler.execute("v1/ssh.php");
            } else {
                for (String key : ceDataList.keySet()) {
                    serverResponseHandler.addData(key, ceDataList.get(key));
                }
                serverResponseHandler.execute(ceScript);
            }

            return "success";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(MainActivity.getInstance());
            dialog.setMessage(context.getResources().getString(R.string.is_running));
            // Non-cancelable so the user cannot leave while the request runs; onPostExecute
            // dismisses it before anything else.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                dialog.dismiss();
                // In silent mode the listener runs even after a failed request; otherwise
                // getResult shows any error dialog and a null result skips the listener.
                if (silentExecute) {
                    if (activityContext != null)
                        activityContext.onSSHLoginTaskCompleted(command);
                } else {
                    JSONObject result = serverResponseHandler.getResult();
                    if (result == null)
                        return;

                    if (activityContext != null)
                        activityContext.onSSHLoginTaskCompleted(command);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks v1/ssh.php for the SSH session state with the stored cookies and chooses between
     * running the command at once and showing the login dialog.
     */
    private class AsyncTaskStatus extends AsyncTask<String, Integer, String> {
        ServerResponseHandler serverResponseHandler;

        @Override
        protected String doInBackground(String... strings) {
            serverResponseHandler = new ServerResponseHandler(MainActivity.getInstance());
            serverResponseHandler.addData("status", "dummy");

            List<String> cookieList = readCookies();

            if (cookieList != null) {
                for (String cookie : cookieList) {
                    String[] splitCookie = cookie.split("=");
                    serverResponseHandler.addCookie(splitCookie[0], splitCookie[1]);
                }
            }
            serverResponseHandler.execute("v1/ssh.php");

            return "success";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Tu irgendetwas (in diesem Fall nichts)
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                JSONObject result = serverResponseHandler.getResult();
                // A null result means getResult already showed an error dialog, so neither the
                // command nor the login dialog follows.
                if (result == null)
                    return;

                if (result.getString("status").equals("logged in")) {
                    // Eingeloggt => Kommando ausführen
                    new AsyncTaskExecute().execute();
                } else {
                    // Nicht eingeloggt => Login Pop-Up
                    openDialog(result.getJSONObject("ssh"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Implemented by callers that want to know when the command request has finished; it receives
     * the command string that was sent.
     */
    public interface OnSSHLoginTaskCompleted {
        void onSSHLoginTaskCompleted(String command);
    }

    /**
     * Keeps the PasswordTransformationMethod type but returns the text unchanged, so the field's
     * content is never masked.
     */
    private static class NumericKeyBoardTransformationMethod extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return source;
        }
    }
}
