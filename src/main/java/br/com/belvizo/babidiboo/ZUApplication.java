/*
 * Application subclass that records at startup whether the device is in television UI mode and
 * whether games are enabled. It exposes both, plus the application context, through static
 * accessors. onCreate stores the context, sets the TV flag and then reads the games preference.
 * The preference read depends on the TV flag, so that order matters. Last, it calls
 * SoundManager.getInstance() so the sound singleton is obtained at startup.
 */
package br.com.belvizo.babidiboo;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import androidx.multidex.MultiDex;

import br.com.belvizo.babidiboo.support.SoundManager;
import br.com.belvizo.babidiboo.support.ui.ConnectionHelper;

public class ZUApplication extends Application {

    public static boolean isTelevision;
    private static Context appContext;
    private static boolean gamesEnabled;

    public static Context getAppContext() {
        return appContext;
    }

    public static boolean isGamesEnabled() {
        return gamesEnabled;
    }

    /**
     * Writes ConnectionHelper's static field, so the listener is shared process-wide and replaces
     * any earlier one.
     */
    public void setConnectionListener(ConnectionHelper.ConnectionListener connectionListener) {
        ConnectionHelper.connectionListener = connectionListener;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs right after the base context is attached, before onCreate and
        // anything else that loads classes.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;

        UiModeManager uiManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        if (uiManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            isTelevision = true;
        } else {
            isTelevision = false;
        }

        // Must come after isTelevision is set, because loadGamesPreference reads it.
        loadGamesPreference();

        SoundManager.getInstance();
    }

    public void loadGamesPreference() {
        // On a television games are off whatever is stored. Otherwise the useGames flag in the
        // package-named preferences is read, and it defaults to true when absent.
        if (isTelevision) {
            gamesEnabled = false;
        } else {
            gamesEnabled = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getBoolean("useGames", true);
        }
    }
}
