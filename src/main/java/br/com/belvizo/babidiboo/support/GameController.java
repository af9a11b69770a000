/*
 * Runs HTML games from the app's assets in a WebView and drives a timer that moves the activity on
 * to the next item. loadGame loads a page and marks pageLoading, and the first onPageFinished
 * after that starts a 16-second timeout, the timer animation and music, but only while the
 * director's first video has type "game". The page signals events by changing its URL, which
 * doUpdateVisitedHistory turns into sounds, confetti and a 2-second timeout on success. When a
 * timeout fires on an unfinished game, the playlist is reset and activity.onClickNext(null)
 * advances.
 */
package br.com.belvizo.babidiboo.support;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.belvizo.babidiboo.R;
import br.com.belvizo.babidiboo.activities.MainActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;

public class GameController {

  private WebView webView;
  private MainActivity activity;
  private String gameName;
  private Handler handler;
  private Runnable timeoutRunnable;
  /**
   * Once true, URL events are ignored and a pending timeout no longer advances; only resumeTimer
   * clears it.
   */
  private boolean gameFinished;
  /**
   * Set after loadUrl in loadGame and cleared by the first qualifying onPageFinished, so the timer
   * starts once per load and not for later finishes such as the about:blank page from clearGame.
   */
  private boolean pageLoading;
  private SoundManager soundManager = SoundManager.getInstance();

  public GameController(MainActivity mainActivity) {
    activity = mainActivity;
    setupWebView();
  }

  private void cancelTimeout() {
    try {
      // handler is null until the first startTimeout, so this call can throw NullPointerException;
      // the empty catch turns cancelling into a no-op in that case.
      handler.removeCallbacks(timeoutRunnable);
    } catch (Exception err) {
    }
  }

  public static String[] getGameNames() {
    return new String[] {
      "matchingpairs",
      "puzzle",
    };
  }

  /**
   * After this, soundManager and webView are null, so the controller can't be used again.
   */
  public void release() {
    cancelTimeout();
    this.soundManager.resetPlaylist();
    this.webView = null;
    this.soundManager = null;
  }

  public void finishGame() {
    cancelTimeout();
    this.soundManager.resetPlaylist();
    // Only the flag changes; the page stays loaded until clearGame blanks it.
    this.gameFinished = true;
  }

  public void resumeTimer() {
    // Restarts a full 16-second timeout rather than the remaining time; gameFinished is cleared
    // even when the first video is not a game.
    if (this.activity.director.getFirstVideo().getType().equals("game")) {
      startTimeout(16 * 1000);
      this.soundManager.playNextTrack(this.activity);
      LottieAnimationView tmr = this.activity.gameOverlay.findViewById(R.id.timerGame);
      tmr.setSpeed(1.0f);
      tmr.playAnimation();
    }
    this.gameFinished = false;
  }

  @SuppressLint("RestrictedApi")
  public void setupWebView() {

    // Forces the gameNext animation's button/circle/Fill 1 layer to black and icon/icon/Fill 1 to
    // white on every frame.
    final LottieAnimationView gameNext = this.activity.findViewById(R.id.gameNext);
    gameNext.addValueCallback(
        new com.airbnb.lottie.model.KeyPath("button", "circle", "Fill 1"),
        LottieProperty.COLOR,
        new com.airbnb.lottie.value.LottieValueCallback<Integer>() {
          @Override
          public Integer getValue(com.airbnb.lottie.value.LottieFrameInfo<Integer> frameInfo) {
            return Color.BLACK;
          }
        });

    gameNext.addValueCallback(
        new com.airbnb.lottie.model.KeyPath("icon", "icon", "Fill 1"),
        LottieProperty.COLOR,
        new com.airbnb.lottie.value.LottieValueCallback<Integer>() {
          @Override
          public Integer getValue(com.airbnb.lottie.value.LottieFrameInfo<Integer> frameInfo) {
            return Color.WHITE;
          }
        });

    this.webView = this.activity.findViewById(R.id.gameView);
    WebSettings webSettings = this.webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    this.webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    webSettings.setDomStorageEnabled(true);
    webSettings.setDatabaseEnabled(true);

    webSettings.setPluginState(WebSettings.PluginState.ON);

    webSettings.setAllowFileAccess(true);
    webSettings.setAllowContentAccess(true);

    webSettings.setAllowFileAccessFromFileURLs(true);
    webSettings.setAllowUniversalAccessFromFileURLs(true);

    webSettings.setUseWideViewPort(true);

    this.webView.setInitialScale(1);
    this.webView.setWebViewClient(
        new WebViewClient() {

          // The game pages report their events by changing the URL.
          @Override
          public void doUpdateVisitedHistory(
              final WebView view, final String url, final boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);

            // Checks use contains and the first match wins, so a URL holding both onGameSuccess
            // and onWrongOption counts only as success.
            if (GameController.this.gameFinished == false) {
              if (url.contains("onGameSuccess")) {
                GameController.this.cancelTimeout();
                // Replaces the running timeout with a 2-second one, leaving time for confetti and
                // the sound before advancing.
                GameController.this.startTimeout(2000);
                GameController.this.activity.playConfetti();
                // Removing every '#' lets text after the fragment mark be read as a query, e.g.
                // index.html#onGameSuccess?name=abc yields name = abc, which is played.
                Uri uri = Uri.parse(url.replace("#", ""));
                GameController.this.soundManager.playSound(uri.getQueryParameter("name"));
              } else if (url.contains("onWrongOption")) {
                // Picks the wrong-answer sound by game name; puzzle and unlisted names play
                // nothing.
                switch (GameController.this.gameName) {
                  case "matchingpairs":
                    GameController.this.soundManager.playSound("ga_combine_os_pares_wrong");
                    break;
                  case "shape":
                    GameController.this.soundManager.playSound("ga_forma_wrong");
                    break;
                  case "color":
                    GameController.this.soundManager.playSound("ga_diferente_wrong");
                    break;
                  case "size":
                    GameController.this.soundManager.playSound("ga_forma_wrong");
                    break;
                  case "height":
                    GameController.this.soundManager.playSound("ga_diferente_wrong");
                    break;
                  case "differences":
                    GameController.this.soundManager.playSound("ga_diferente_wrong");
                    break;
                  case "directions":
                    GameController.this.soundManager.playSound("ga_diferente_wrong");
                    break;
                  case "speed":
                    GameController.this.soundManager.playSound("ga_diferente_wrong");
                    break;
                  case "letters":
                    GameController.this.soundManager.playSound("ga_diferente_wrong");
                    break;
                  case "numbers":
                    GameController.this.soundManager.playSound("ga_diferente_wrong");
                    break;
                  case "puzzle":
                    break;
                }
              } else if (url.contains("playsound")) {
                Uri uri = Uri.parse(url.replace("#", ""));
                soundManager.playSound(uri.getQueryParameter("name"));
              } else if (url.contains("onCorrectOption")) {
                soundManager.playSound("ga_combine_os_pares_pair");
              } else if (url.contains("onOptionSelected")) {
                soundManager.playSound("ga_combine_os_pares_chosen");
              }
            }
          }

          @Override
          public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Music starts only if the game has not already been finished, but the timer and
            // animation start regardless.
            if (GameController.this.activity.director.getFirstVideo().getType().equals("game")
                && GameController.this.pageLoading) {
              GameController.this.pageLoading = false;
              GameController.this.startTimeout(16 * 1000);
              LottieAnimationView tmr =
                  GameController.this.activity.gameOverlay.findViewById(R.id.timerGame);
              tmr.setSpeed(1.0f);
              tmr.playAnimation();
              if (!GameController.this.gameFinished) {
                soundManager.playNextTrack(GameController.this.activity);
              }
            }
          }
        });
  }

  public void loadGame(String game) {
    this.gameName = game;
    if (webView != null) {
      webView.setVisibility(View.VISIBLE);
      // pageLoading is set once loadUrl has been called, so the following onPageFinished can start
      // the timer.
      this.webView.post(
          new Runnable() {
            @Override
            public void run() {
              try {
                GameController.this.webView.loadUrl(
                    "file:///android_asset/games/" + GameController.this.gameName + "/index.html");
                GameController.this.pageLoading = true;
              } catch (Exception ex) {
                ex.printStackTrace();
              }
            }
          });
    }
  }

  public void clearGame() {
    if (webView != null) {
      this.webView.loadUrl("about:blank");
      this.webView.setVisibility(View.GONE);
    }
  }

  private void startTimeout(int millis) {

    cancelTimeout();
    timeoutRunnable =
        new Runnable() {
          @Override
          public void run() {
            // Rechecked when the timeout fires, because the current item or finished state may
            // have changed while waiting.
            if (GameController.this.activity.director.getFirstVideo().getType().equals("game")
                && !GameController.this.gameFinished) {
              GameController.this.soundManager.resetPlaylist();
              GameController.this.activity.onClickNext(null);
            }
          }
        };

    // A no-argument Handler binds to the calling thread's Looper, so startTimeout must run on a
    // thread that has one, such as the UI thread.
    handler = new Handler();
    handler.postDelayed(timeoutRunnable, millis);
  }
}
