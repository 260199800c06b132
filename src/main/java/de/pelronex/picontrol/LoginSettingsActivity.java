package de.pelronex.picontrol;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

/*
    LoginSettingsActivity
        Displays the settings for the app.
 */

@SuppressWarnings("ALL")
public class LoginSettingsActivity extends ActionBarActivity {

    // Instanz die Objekt beinhaltet
    private static LoginSettingsActivity instance = null;


    /* -------------------------------------------------------------------------
     * onCreate
     * -------------------------------------------------------------------------
     */
    public void onCreate(Bundle savedInstanceState) {

        // Speichere die Instanz, before super.onCreate restores the fragment after a rotation or
        // after the process died
        instance = this;

        // Super onCreate
        super.onCreate(savedInstanceState);

        // Lade das Layout mit der Toolbar
        setContentView(R.layout.activity_login_settings_toolbar);

        // Enable the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Create an instance of LoginSettingsFragment
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // PreferenceFragment exists only from API 11. Below that the content frame stays
            // empty. This runs after instance is set, which the fragment's getInstance calls rely
            // on.
            getFragmentManager().beginTransaction().replace(R.id.content_frame, new LoginSettingsFragment()).commit();
        }
    }


    /* -------------------------------------------------------------------------
     * onOptionsItemSelected
     * -------------------------------------------------------------------------
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        // If the Home button is clicked, finish. Easy!
        if (item.getItemId() == android.R.id.home) {
            // Home only finishes this activity. False is returned for every item, so the click is
            // not reported as consumed.
            finish();
        }

        // Eigene Override Funktion
        return false;
    }


    /* -------------------------------------------------------------------------
     * getInstance
     * -------------------------------------------------------------------------
     */
    public static synchronized LoginSettingsActivity getInstance() {
        // This returns the activity stored by onCreate. LoginSettingsFragment reads it during its
        // own creation, which happens after that assignment.
        if(instance == null) {
            instance = new LoginSettingsActivity();
        }
        return instance;
    }

}
