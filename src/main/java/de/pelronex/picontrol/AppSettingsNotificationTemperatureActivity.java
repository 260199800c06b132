package de.pelronex.picontrol;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

@SuppressWarnings({"deprecation"})
public class AppSettingsNotificationTemperatureActivity extends ActionBarActivity {

    public AppSettingsNotificationTemperatureActivity() {
        super();
    }

    private static AppSettingsNotificationTemperatureActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored so the temperature fragment can build its alarm intents from this activity, also
        // the fragment that super.onCreate restores after the process died.
        instance = this;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_settings_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // As on the main settings screen, the fragment is only added from API 11 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Display the fragment as the main content.
            getFragmentManager().beginTransaction().replace(R.id.content_frame, new AppSettingsNotificationTemperatureFragment()).commit();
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

    // Returns the instance stored by onCreate, or a new one if none exists yet.
    public static synchronized AppSettingsNotificationTemperatureActivity getInstance() {
        if (instance == null) {
            instance = new AppSettingsNotificationTemperatureActivity();
        }

        return instance;
    }
}
