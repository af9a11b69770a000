package br.com.belvizo.babidiboo.support;

import android.util.Log;

import br.com.belvizo.babidiboo.R;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Only logs each token passed to onNewToken, tagged with the app name; the token is not stored here.
 */
public class ZUFirebaseInstance extends FirebaseMessagingService {

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    Log.d(getResources().getString(R.string.app_name), "Refreshed token: " + token);
  }
}
