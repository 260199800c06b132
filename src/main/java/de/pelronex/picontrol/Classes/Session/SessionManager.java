package de.pelronex.picontrol.Classes.Session;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import de.pelronex.picontrol.LoginActivity;

import java.util.HashMap;

/**
 * Manages all the functions to be able to login as a valid user.
 * This class stores session values like the ones from the get token response.
 */
public class SessionManager {
    // Shared Preferences file name
    private static final String PREF_NAME = "de.pelronex.picontrol.SessionManager.Login";
    // Shared Preferences isLogin flag
    private static final String ISLOGIN = "islogin";

    // Shared Preferences for HTTP Auth
    public static final String KEY_IFAUTH = "ifauth"; /*Used boolean for the KEY_HTTPAUTH*/
    public static final String KEY_HTTPAUTH = "httpauth"; /*Shared Preferences for HTTP Auth*/

    // Shared Preferences for the login credentials
    public static final String KEY_ADDRESS = "address"; /*Shared Preferences for storing the address (hostname)*/
    public static final String KEY_NAME = "name"; /*Shared Preferences for storing the username*/
    public static final String KEY_PASSWD = "passwd"; /*Shared Preferences for storing the password*/
    public static final String KEY_TOKEN = "token"; /*Shared Preferences for storing the token*/
    public static final String KEY_COOKIES = "cookies"; /*Shared Preferences for storing the cookies*/

    public static final String KEY_LABEL = "label"; /*Shared Preferences for storing a label*/

    // Context
    Context context; /*App Context*/

    // Shared Pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Shared Preferences
    SharedPreferences pref; /*Preferences for saving the user-session data*/

    // Editor for Shared preferences
    SharedPreferences.Editor editor; /*Preferences editor for saving the user-session data*/

    /**
     * Constructor for SessionManager
     *
     * @param context App context
     */
    public SessionManager(Context context) {
        this.context = context;
        pref = this.context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * Saves the session data to the shared preferences.
     *
     * @param ifAuth
     * @param address
     * @param name
     * @param passwd
     * @param token
     */
    public void createLoginSession(boolean ifAuth, String address, String name, String passwd, String token) {

        // Change flag value to 'true'
        editor.putBoolean(ISLOGIN, true);

        // Save the user credentials
        editor.putBoolean(KEY_IFAUTH, ifAuth);
        editor.putString(KEY_ADDRESS, address);
        editor.putString(KEY_NAME, name);
        editor.putString(KEY_PASSWD, passwd);
        editor.putString(KEY_TOKEN, token);

        // Save an empty initial value for the cookies.
        editor.putString(KEY_COOKIES, "");

        // Save an empty initial value for the label of the user.
        editor.putString(KEY_LABEL, "");

        // Save an empty initial value for the HTTP Auth
        editor.putString(KEY_HTTPAUTH, "");

        // Commit changes
        editor.commit();
    }

    /**
     * Checks if a user is logged in.
     * If the user did not login, send the user to the login screen
     *
     * @return true if the user is still logged in, false if the user has to log in.
     */
    public boolean checkLogin() {

        if (!this.isLoggedIn()) {
            Intent i = new Intent(context, LoginActivity.class);

            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(i);

            return false;
        }

        return true;
    }

    /**
     * Gets the user details from the session.
     *
     * @return the stored user credentials from the session
     */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();

        user.put(KEY_IFAUTH, "" + pref.getBoolean(KEY_IFAUTH, false));
        user.put(KEY_ADDRESS, pref.getString(KEY_ADDRESS, null));
        user.put(KEY_NAME, pref.getString(KEY_NAME, null));
        user.put(KEY_PASSWD, pref.getString(KEY_PASSWD, null));
        user.put(KEY_TOKEN, pref.getString(KEY_TOKEN, null));
        user.put(KEY_COOKIES, pref.getString(KEY_COOKIES, null));
        user.put(KEY_LABEL, pref.getString(KEY_LABEL, null));
        user.put(KEY_HTTPAUTH, pref.getString(KEY_HTTPAUTH, null));

        return user;
    }

    /**
     * Performs the logout of the user.
     * All data will be cleared.
     */
    public void logoutUser() {

        // Clear all data
        editor.clear();
        editor.commit();

        // Redirect to the login activity
        Intent i = new Intent(context, LoginActivity.class);

        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Performs the logout of the user.
     * All data will be cleared.
     */
    public void logoutUser(boolean redirectToLoginActivity) {

        // Clear all data
        editor.clear();
        editor.commit();

        // Redirect to the login activity
        if (redirectToLoginActivity) {
            Intent i = new Intent(context, LoginActivity.class);

            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    /**
     * Gets the login state.
     *
     * @return true if the current the user is logged in, false if not
     */
    public boolean isLoggedIn() {
        return pref.getBoolean(ISLOGIN, false);
    }

    /**
     * Overwrite the toString function, to print all the sessions details.
     *
     * @return The String representation of the object
     */
    @Override
    public String toString() {
        return "[ ISLOGIN=" + pref.getBoolean(ISLOGIN, false) +
                ", IFAUTH=" + pref.getBoolean(KEY_IFAUTH, false) +
                ", ADDRESS=" + pref.getString(KEY_ADDRESS, null) +
                ", NAME=" + pref.getString(KEY_NAME, null) +
                ", PASSWD=" + pref.getString(KEY_PASSWD, null) +
                ", TOKEN=" + pref.getString(KEY_TOKEN, null) +
                ", COOKIES=" + pref.getString(KEY_COOKIES, null) +
                ", LABEL=" + pref.getString(KEY_LABEL, null) +
                ", HTTPAUTH=" + pref.getString(KEY_HTTPAUTH, null) + " ]";
    }

    /**
     * Sets the cookies in the session.
     *
     * @param cookies String containing cookies like name=value;name2=value2
     */
    public void setCookies(String cookies) {
        editor.putString(KEY_COOKIES, cookies);
        editor.commit();
    }

    /**
     * Clears the cookies in the session (sets them to an empty string)
     */
    public void clearCookies() {
        editor.putString(KEY_COOKIES, "");
        editor.commit();
    }

    /**
     * Sets the label in the session.
     *
     * @param label String containing the label
     */
    public void setLabel(String label) {
        editor.putString(KEY_LABEL, label);
        editor.commit();
    }

    /**
     * Saves the http auth credentials in the session.
     *
     * @param usernamePasswordPair A String containing the username and password, separated by ':' (Username:Password)
     */
    public void setHTTPAuth(String usernamePasswordPair) {
        editor.putString(KEY_HTTPAUTH, usernamePasswordPair);
        editor.commit();
    }
}
