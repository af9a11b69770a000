/*
 * Sends named app events to both Firebase Analytics and the Facebook App Events logger. Each call
 * fetches both clients from ZUApplication.getAppContext(), so that context must be ready before
 * any method runs. Plain events carry no parameters. Video events carry a "video" label and are
 * sent to Facebook a second time as the standard content-view event keyed by the same label.
 */
package br.com.belvizo.babidiboo.support;

import android.os.Bundle;
import android.util.Log;

import br.com.belvizo.babidiboo.ZUApplication;
import br.com.belvizo.babidiboo.support.purchase.MicrosValue;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

public class AnalyticsEvents {

  /**
   * Event names passed to the log methods; the same string goes unchanged to both analytics back
   * ends.
   */
  public static String eventWelcome = "OB_WELCOME";
  public static String eventNotificationsOn = "OB_NOTIFICATIONS_ON";
  public static String eventNotificationsNotNow = "OB_NOTIFICATIONS_NOTNOW";
  public static String eventFacebookLogin = "OB_ACCOUNT_LOGIN_FACEBOOK";
  public static String eventCreateEmail = "OB_ACCOUNT_CREATE_EMAIL";
  public static String eventAccountLogin = "OB_ACCOUNT_LOGIN";
  public static String eventForgotPassword = "OB_ACCOUNT_FORGOT_PASSWORD";
  public static String eventTrialStart = "OB_TRIAL_START";
  public static String eventTrialNotNow = "OB_TRIAL_NOTNOW";
  public static String eventRestore = "OP_RESTORE";
  public static String eventLogout = "OP_LOGOUT";
  public static String eventGamesOn = "OP_GAMES_ON";
  public static String eventGamesOff = "OP_GAMES_OFF";
  public static String eventShare = "OP_SHARE";
  public static String eventRate = "OP_RATE";
  public static String eventHelp = "OP_HELP";
  public static String eventPlayStart = "PLAY_START";
  public static String eventPlayEnd = "PLAY_END";

  public static void logEvent(final String eventName) {
    FirebaseAnalytics mFirebaseAnalytics =
        FirebaseAnalytics.getInstance(ZUApplication.getAppContext());
    // A null Bundle sends the event with no parameters.
    mFirebaseAnalytics.logEvent(eventName, null);

    AppEventsLogger logger = AppEventsLogger.newLogger(ZUApplication.getAppContext());
    logger.logEvent(eventName);
  }

  public static void logEventWithCallback(
      final String eventName, final MicrosValue microsValue) {
    // Currently does nothing.
  }

  /**
   * params must hold a "video" entry. VideoPlayerController builds it as artist, " - ", name, so
   * artist A and name B give "A - B", which becomes the parameter on all three logged events.
   */
  public static void logVideoEvent(final String eventName, HashMap<String, String> params) {

    // Here we will use the video as id for Facebook analytics
    Log.v("vgc", params.get("video"));
    Bundle bundle = new Bundle();
    bundle.putString("video", params.get("video"));

    FirebaseAnalytics mFirebaseAnalytics =
        FirebaseAnalytics.getInstance(ZUApplication.getAppContext());
    mFirebaseAnalytics.logEvent(eventName, bundle);

    AppEventsLogger logger = AppEventsLogger.newLogger(ZUApplication.getAppContext());
    logger.logEvent(eventName, bundle);

    // Now logging view event

    Bundle newbundle = new Bundle();
    // The content-view event reuses the Facebook logger but gets its own Bundle, so fb_content_id
    // is not added to the events logged above.
    newbundle.putString("fb_content_id", params.get("video"));
    logger.logEvent("fb_mobile_content_view", newbundle);
  }
}
