/*
 * Gives the phone and TV activities two helpers. enableImmersiveMode sets full-screen flags on a
 * decor view and installs a listener that sets them again whenever the system clears them.
 * checkPlayServices asks GoogleApiAvailability for the device's state and returns true only on
 * ConnectionResult.SUCCESS. On false it has already either shown a dialog or called finish(), so a
 * caller should stop its own setup.
 */
package br.com.belvizo.babidiboo.activities;

import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Base of the phone and TV screens: immersive mode and the Play Services check.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Enables Immersive mode, in which the user doesn't see the notification bar
     *
     * @param decorView The View that represents the Decor view
     */
    public void enableImmersiveMode(final View decorView) {
        // The LAYOUT_* flags lay the content out behind the bars, HIDE_NAVIGATION and FULLSCREEN
        // hide both bars, and IMMERSIVE_STICKY lets a swipe show them only for a while.
        // LOW_PROFILE dims whatever stays visible.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE
        );
        // A view keeps one such listener, so calling this method again replaces the earlier one.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // When the system bars reappear, the fullscreen bit is cleared and the immersive
                // flags are set again.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    // Keep this set equal to the one above; otherwise the screen comes back in a
                    // different mode after the bars have been shown.
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
            }
        });
    }

    /**
     * Returns true only when the result is SUCCESS. OnboardActivity exposes it as isReady.
     */
    protected boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Both failure branches return false. One shows the Play Services error dialog with
        // request code 9000, and the other ends the activity.
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // If the user picks a fix in this dialog, its result arrives in onActivityResult
                // with request code 9000. OnboardActivity's override reacts to every request code,
                // including this one.
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
            } else {
                Log.i("babidiboo", "This device is not supported.");
                // finish() does not stop the caller's code; the caller still gets false and must
                // return on its own.
                finish();
            }
            return false;
        }
        return true;
    }
}
