package de.pelronex.picontrol.Classes.Config;

import android.content.Context;
import android.content.SharedPreferences;

import de.pelronex.picontrol.MainActivity;

/**
 * ConfigManager
 *
 * Management of System data from Shared Preferences
 */
public class ConfigManager {
    /**
     * Both constructors open this same private preferences file, so every instance reads and
     * writes the same flags.
     */
    private final String SP = "de.pelronex.picontrol.config";
    private final String SP_FIRST_APP_START_INTRO = "firstAppStartIntro";
    private final String SP_FIRST_APP_START_HTTPS = "firstAppStartHttps";
    private SharedPreferences sharedPreferences;

    /**
     * Uses MainActivity.getInstance() as the context; the other constructor accepts any Context.
     */
    public ConfigManager(){
        this.sharedPreferences = MainActivity.getInstance().getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    public ConfigManager(Context context){
        this.sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    /**
     * gets firstAppStartIntro from shared preferences
     * @return
     */
    public boolean getFirstAppStartIntro() {
        // A key that was never written reads as false.
        return sharedPreferences.getBoolean(SP_FIRST_APP_START_INTRO, false);
    }

    /**
     * sets firstAppStartIntro in shared preferences
     * @param status
     */
    public void setFirstAppStartIntro(boolean status) {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // following get already sees the new status.
        sharedPreferences.edit().putBoolean(SP_FIRST_APP_START_INTRO, status).apply();
    }

    /**
     * gets firstAppStartHttps from shared preferences
     * @return
     */
    public boolean getFirstAppStartHttps() {
        return sharedPreferences.getBoolean(SP_FIRST_APP_START_HTTPS, false);
    }

    /**
     * sets firstAppStartHttps in shared preferences
     * @param status
     */
    public void setFirstAppStartHttps(boolean status) {
        sharedPreferences.edit().putBoolean(SP_FIRST_APP_START_HTTPS, status).apply();
    }
}
