package de.pelronex.picontrol;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

@SuppressWarnings({"deprecation"})
public class AppSettingsActivity extends ActionBarActivity {

    public AppSettingsActivity() {
        super();
    }

    private static AppSettingsActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stores the running activity so the settings fragment can reach it through getInstance,
        // also the fragment that super.onCreate restores after the process died.
        instance = this;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_settings_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // PreferenceFragment needs the framework fragment manager, which exists from API 11 on.
        // Below that, no settings content is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Display the fragment as the main content.
            getFragmentManager().beginTransaction().replace(R.id.content_frame, new AppSettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return false;
    }

    // Returns the activity stored by onCreate. If none has been created yet, a new instance is
    // made here.
    public static synchronized AppSettingsActivity getInstance() {
        if (instance == null) {
            instance = new AppSettingsActivity();
        }

        return instance;
    }
}
