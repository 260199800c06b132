/*
 * Keeps the logged-in screens in one activity. onCreate checks the session before anything is laid
 * out, and shows the overview first. The menu then swaps fragments in R.id.container, opens the
 * app settings or logs out. Every screen change goes through showFragment, which replaces whatever
 * fragment the container holds. Logging out ends the session before the activity finishes.
 */
package de.pelronex.picontrol;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import de.pelronex.picontrol.Classes.Session.SessionManager;

/*
    MainActivity
        Shown after the login. Holds the screens (fragments) in R.id.container, starting with the
        overview, and opens the others, the app settings and the logout from its menu.
 */
public class MainActivity extends ActionBarActivity {

    // Instanz die auf die Objekte verweist
    private static MainActivity instance = null;

    // Session des eingeloggten Users
    private SessionManager sessionManager;


    /* --------------------------------------------------------------------------------------------
     * Instanz der Klasse erzeugen, falls diese noch nicht existiert
     * --------------------------------------------------------------------------------------------
     */
    public static synchronized MainActivity getInstance() {
        // Returns the activity that onCreate last stored in instance. A new instance is built only
        // while no activity has stored itself.
        if(instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }


    /* --------------------------------------------------------------------------------------------
     * onCreate
     * --------------------------------------------------------------------------------------------
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MainActivity Instanz laden
        instance = this;

        // Ohne Session zurueck zum Login
        sessionManager = new SessionManager(this);
        // The early return is needed: without it, a finishing activity would still inflate its
        // layout and commit a fragment transaction.
        if (!sessionManager.checkLogin()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        // Die Uebersicht als erstes Fragment anzeigen
        if (savedInstanceState == null) {
            // After a recreation, such as a rotation, savedInstanceState is non-null and the
            // fragment manager restores the previous fragment itself. Adding the overview again
            // would replace that restored screen.
            showFragment(new OverviewFragment());
        }
    }


    /* --------------------------------------------------------------------------------------------
     * onCreateOptionsMenu
     * --------------------------------------------------------------------------------------------
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The menu is inflated before super is called, and super's result decides whether the menu
        // is shown.
        return super.onCreateOptionsMenu(menu);
    }


    /* --------------------------------------------------------------------------------------------
     * onOptionsItemSelected
     * --------------------------------------------------------------------------------------------
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each screen item builds a new fragment, so any state of the fragment on show is
        // discarded. App settings runs as its own activity on top of this one. Logout clears the
        // session through logoutUser before finish closes the screens.
        switch (item.getItemId()) {
            case R.id.menu_overview:
                showFragment(new OverviewFragment());
                return true;
            case R.id.menu_processes:
                showFragment(new ProcessesFragment());
                return true;
            case R.id.menu_network:
                showFragment(new NetworkFragment());
                return true;
            case R.id.menu_users_groups:
                showFragment(new UsersGroupsFragment());
                return true;
            case R.id.menu_statistic:
                showFragment(new StatisticFragment());
                return true;
            case R.id.menu_app_settings:
                startActivity(new Intent(this, AppSettingsActivity.class));
                return true;
            case R.id.menu_logout:
                sessionManager.logoutUser();
                finish();
                return true;
        }
        // Ids not handled above, such as the home button, go to the base class.
        return super.onOptionsItemSelected(item);
    }


    /* --------------------------------------------------------------------------------------------
     * showFragment
     * --------------------------------------------------------------------------------------------
     */
    private void showFragment(Fragment fragment) {
        // replace removes any fragment in the container. No back stack entry is added, so Back
        // leaves the activity instead of returning to the previous screen. commit runs the change
        // asynchronously.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
