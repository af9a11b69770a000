package br.com.belvizo.babidiboo.support;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import br.com.belvizo.babidiboo.R;
import br.com.belvizo.babidiboo.activities.MainActivity;
import br.com.belvizo.babidiboo.model.ChannelList;
import br.com.belvizo.babidiboo.model.Video;
import br.com.belvizo.babidiboo.model.VideoCache;
import br.com.belvizo.babidiboo.session.SubscriptionManager;
import br.com.belvizo.babidiboo.tv.TV2Activity;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import d.a.b.b.i1.f0;
import d.a.b.b.k1.k;
import d.a.b.b.l1.j;
import d.a.b.b.l1.m;
import d.a.b.b.l1.q;
import d.a.b.b.l1.s;
import d.a.b.b.m0;
import d.a.b.b.m1.k0;
import d.a.b.b.p0;
import d.a.b.b.u;
import d.a.b.b.w;
import d.a.b.b.x;
import d.a.b.b.x0;
import d.a.b.b.z;

import java.util.HashMap;

/**
 * Drives playback for MainActivity and TV2Activity: picks the source for each video, tracks the
 * play state and advances when a video ends.
 */
public class VideoPlayerController {

  private LottieAnimationView playButton;
  private Activity activity;
  public boolean advanceAllowed = true;
  private boolean playing;
  private d.a.b.b.l1.d0.t dataSourceFactory;
  private boolean playbackReady = true;
  private long lastSwitchMillis = 0;
  public int displayMode = 1;
  public int lastDisplayMode = 0;
  private Handler handler;
  public SimpleExoPlayerView playerView;
  private x0 player;
  /**
   * Acts only while player.x() is above zero; if the loading layout is not found yet, it retries
   * every 100 ms.
   */
  private Runnable hideLoadingTask =
      new Runnable() {

        @Override
        public void run() {
          if (player != null && player.x() > 0) {
            View v = activity.findViewById(R.id.loadVideoLayout);
            if (v != null) {
              v.setVisibility(View.GONE);
            } else {
              handler.postDelayed(this, 100);
            }
          }
        }
      };

  private p0.a_2 playerListener;

  /**
   * attachActivity must run before any other method, since activity, player and playerView are set
   * there.
   */
  public VideoPlayerController(LottieAnimationView playButton) {
    this.playButton = playButton;
  }

  public void showLoading() {
    activity.findViewById(R.id.loadVideoLayout).setVisibility(View.VISIBLE);
    playing = false;
    player.c(false);
  }

  /**
   * Source order: a raw resource (only on the babidibootv channel), then a downloaded .mp4 in the
   * files dir, then the remote HLS stream.
   */
  public void playVideo(Video video) {
    activity.findViewById(R.id.loadVideoLayout).setVisibility(View.VISIBLE);
    setMuted(false);
    if (!tryPlayRaw(video)) {
      if (FileUtils.fileExists(FileUtils.getFilesDirPath() + "/" + video.getAsset() + ".mp4")) {
        playLocalFile(video);
      } else {
        playRemoteHls(video);
      }
    }

    p0.a_2 l = playerListener;
    if (l != null) {
      player.b(l);
    }
    player.a(playerListener);
  }

  public void resume() {
    if (playing) {
      playButton.setSpeed(1f);
      playButton.e();
      playButton.setSelected(true);
    }
    player.c(playing);
  }

  public void pause() {
    playing = false;
    player.c(false);
    playButton.setSelected(false);
    playButton.setSpeed(-1f);
    playButton.e();
  }

  public void play() {
    playerView.setVisibility(View.VISIBLE);
    playing = true;
    player.c(true);
    playButton.setSelected(true);
    playButton.setSpeed(1f);
    playButton.e();
  }

  public void release() {
    try {
      player.B();
      player.D();
      player.C();
    } catch (Exception err) {
      err.printStackTrace();
    }
  }

  public boolean isPlaying() {
    return playing;
  }

  /**
   * Play-start analytics are sent only with an active subscription; the video parameter is "artist
   * - name".
   */
  public void onVideoStarted(Video v) {

    if (this.activity instanceof MainActivity) {
      MainActivity ma = (MainActivity) this.activity;
      ma.loadAdIfNotPremium();
    }

    if (SubscriptionManager.getInstance().hasActiveSubscription()) {
      HashMap<String, String> params = new HashMap<>();
      params.put("video", v.getArtist() + " - " + v.getName());
      AnalyticsEvents.logVideoEvent(AnalyticsEvents.eventPlayStart, params);
    }
  }

  public void attachActivity(final Activity hostActivity) {
    playerView = hostActivity.findViewById(R.id.video_view);
    this.activity = hostActivity;

    player = z.a(this.activity, new w(this.activity), new d.a.b.b.k1.d_2(), new u());
    playerView.setPlayer(player);
    player.c(true);

    activity.findViewById(R.id.pause).setSelected(true);

    playerListener =
        new p0.a_2() {
          @Override
          public void a(
              f0 trackGroups,
              k trackSelections) {}

          @Override
          public void a(m0 playbackParameters) {}

          @Override
          public void g(int state) {}

          @Override
          public void a(boolean playWhenReady, int state) {
            Log.i("PlayerListener", state + "");
            switch (state) {
              case 4: // playback ended
                // An end is acted on only if more than 2 s passed since the last switch, playback
                // was wanted and a ready state was seen since, so a repeated end state can't
                // advance twice.
                if (System.currentTimeMillis() - lastSwitchMillis > 2000
                    && playing
                    && playWhenReady
                    && playbackReady) {
                  if (hostActivity instanceof MainActivity) {
                    MainActivity act = (MainActivity) hostActivity;
                    onVideoEnded(act.director.getCurrentVideo());
                  } else if (hostActivity instanceof TV2Activity) {
                    TV2Activity act = (TV2Activity) hostActivity;
                    onVideoEnded(act.director.getCurrentVideo());
                  }

                  playing = false;
                  player.c(false);
                  // Stamping the time and clearing playbackReady blocks another end until the next
                  // source reports ready with playWhenReady.
                  lastSwitchMillis = System.currentTimeMillis();
                  playbackReady = false;
                }

                break;
              case 3: // ready to play
                // Created lazily on the thread that delivers the player callbacks.
                if (handler == null) {
                  handler = new Handler();
                }
                handler.postDelayed(hideLoadingTask, 100);

                if (playWhenReady) {
                  playbackReady = true;
                }

                break;
            }
          }

          @Override
          public void a(boolean isLoading) {}

          @Override
          public void a(x error) {}
        };
  }

  private void playLocalFile(Video v) {

    // Must match the path checked in playVideo.
    String filePath = FileUtils.getFilesDirPath() + "/" + v.getAsset() + ".mp4";

    Uri videoUrl = Uri.parse(filePath);
    m dataSource = new m(videoUrl);

    final s fileDataSource = new s();
    try {
      fileDataSource.a(dataSource);
    } catch (s.a_2 e) {
      e.printStackTrace();
    }

    j.a_2 factory =
        new j.a_2() {
          @Override
          public j a() {
            return fileDataSource;
          }
        };

    d.a.b.b.i1.s mediaSource =
        new d.a.b.b.i1.s(
            fileDataSource.V(), factory, new d.a.b.b.e1.e_2(), null, null);

    player.a(mediaSource);
  }

  private boolean tryPlayRaw(Video v) {
    // A missing raw resource (id 0) falls through to the file or the stream.
    if (ChannelList.getInstance().getCurrentChannel().getId().equals("babidibootv")) {
      int resId =
          activity.getResources().getIdentifier(v.getEmbedded(), "raw", activity.getPackageName());

      if (resId == 0) {
        return false;
      } else {
        return playRawResource(resId);
      }
    }

    return false;
  }

  private void playRemoteHls(Video v) {
    // %s is replaced by the video's asset name.
    String url = "https://videos.example/output/%s/master.m3u8";
    url = String.format(url, v.getAsset());

    dataSourceFactory = VideoCache.getInstance().getCache(this.activity);

    final String userAgent =
        k0.a(activity, activity.getString(R.string.app_name));

    d.a.b.b.l1.v.a_2 df = new q(userAgent);
    // Every request sends a Basic Authorization header; NO_WRAP keeps the Base64 value on one
    // line, as a header requires.
    df.a(
        "Authorization",
        "Basic "
            + Base64.encodeToString(
                "YOUR_USERNAME:YOUR_PASSWORD".getBytes(),
                Base64.NO_WRAP));

    new d.a.b.b.l1.d0.f_2(dataSourceFactory, df, 0);

    Uri streamUri = Uri.parse(url);

    HlsMediaSource mediaSource =
        new HlsMediaSource.Factory(df).createMediaSource(streamUri);

    player.a(mediaSource, true, false);
    player.A();
  }

  /**
   * Stores player.e() in playing so resume can restore it.
   */
  public void pauseAndRemember() {
    playing = player.e();
    player.c(false);
  }

  /**
   * Shows loading on MainActivity before advancing; play-end analytics are sent only with an
   * active subscription.
   */
  public void onVideoEnded(Video v) {

    if (this.activity instanceof MainActivity) {
      MainActivity main = (MainActivity) this.activity;
      main.showLoadingVideo();
    }
    advanceAllowed = true;
    if (this.activity instanceof MainActivity) {
      MainActivity act =
          (MainActivity) VideoPlayerController.this.activity;
      act.onClickNext(null);
    } else if (this.activity instanceof TV2Activity) {
      TV2Activity act = (TV2Activity) VideoPlayerController.this.activity;
      act.onClickNext(null);
    }

    if (SubscriptionManager.getInstance().hasActiveSubscription()) {
      HashMap<String, String> params = new HashMap<String, String>();
      params.put("video", v.getArtist() + " - " + v.getName());
      AnalyticsEvents.logVideoEvent(AnalyticsEvents.eventPlayEnd, params);
    }
  }

  public long getPosition() {
    return player.x();
  }

  public void seekTo(long pos) {
    player.a(pos);
  }

  public void setVolumeLowered(boolean isLowered) {
    if (isLowered) player.a(0.4f);
    else player.a(1.0f);
  }

  /**
   * isMuted is unboxed, so null throws.
   */
  public void setMuted(Boolean isMuted) {
    if (isMuted) player.a(0.0f);
    else player.a(1.0f);
  }

  /**
   * Returns false if the raw resource can't be opened, so playVideo tries the file or the stream.
   */
  private boolean playRawResource(int id) {

    Uri videoUrl = d.a.b.b.l1.z.b(id);
    m dataSource = new m(videoUrl);

    // The factory always returns this one instance.
    final d.a.b.b.l1.z rawDataSource = new d.a.b.b.l1.z(activity);
    try {
      rawDataSource.a(dataSource);
      j.a_2 factory =
          new j.a_2() {
            @Override
            public j a() {
              return rawDataSource;
            }
          };

      d.a.b.b.i1.s mediaSource =
          new d.a.b.b.i1.s(
              rawDataSource.V(), factory, new d.a.b.b.e1.e_2(), null, null);

      player.a(mediaSource);
    } catch (d.a.b.b.l1.z.a_2 e) {
      e.printStackTrace();
      return false;
    }

    return true;
  }
}
