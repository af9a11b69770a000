/*
 * Wraps an ExoPlayer instance for a host activity. attachActivity builds the player and its
 * listener and must run before any other call that touches the player or activity. playVideo shows
 * the loading layout and picks a source in order: a raw resource on the babidibootv channel, then
 * a downloaded mp4 in the files directory, then a cached HLS stream from the CDN. The listener
 * hides the loading layout once playback is ready and, when a video ends under the guard
 * conditions, calls onVideoEnded, which asks the host to advance.
 */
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
import com.google.android.exoplayer2.ui.PlayerView;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.HashMap;

public class VideoPlayerController {

  private LottieAnimationView playButton;
  private Activity activity;
  /**
   * Set back to true by onVideoEnded before the host is asked to advance.
   */
  public boolean advanceAllowed = true;
  /**
   * The intended play state, apart from the player's playWhenReady: pause, play and showLoading
   * write it, pauseAndRemember copies it from the player, and resume restores it.
   */
  private boolean playing;
  private com.google.android.exoplayer2.upstream.cache.SimpleCache cache;
  /**
   * True after a ready state with playWhenReady, false after an end is handled, so each end must
   * follow a fresh ready state before it can advance.
   */
  private boolean playbackReady = true;
  private long lastSwitchMillis = 0;
  public int displayMode = 1;
  public int lastDisplayMode = 0;
  private Handler handler;
  public PlayerView playerView;
  private SimpleExoPlayer player;
  /**
   * Acts only while player.getCurrentPosition() is above zero; if the loading layout is not found
   * yet, it retries every 100 ms.
   */
  private Runnable hideLoadingTask =
      new Runnable() {

        @Override
        public void run() {
          // While the position is still zero the task ends without rescheduling; it reposts itself
          // only when the loading layout is not found.
          if (player != null && player.getCurrentPosition() > 0) {
            View v = activity.findViewById(R.id.loadVideoLayout);
            if (v != null) {
              v.setVisibility(View.GONE);
            } else {
              handler.postDelayed(this, 100);
            }
          }
        }
      };

  private Player.EventListener playerListener;

  public VideoPlayerController(LottieAnimationView playButton) {
    this.playButton = playButton;
  }

  public void showLoading() {
    activity.findViewById(R.id.loadVideoLayout).setVisibility(View.VISIBLE);
    playing = false;
    player.setPlayWhenReady(false);
  }

  public void playVideo(Video video) {
    activity.findViewById(R.id.loadVideoLayout).setVisibility(View.VISIBLE);
    // Also undoes setVolumeLowered(true), since both set the volume directly.
    setMuted(false);
    // For example, asset abc looks for abc.mp4 in the files directory before falling back to the
    // HLS stream.
    if (!tryPlayRaw(video)) {
      if (FileUtils.fileExists(FileUtils.getFilesDirPath() + "/" + video.getAsset() + ".mp4")) {
        playLocalFile(video);
      } else {
        playRemoteHls(video);
      }
    }

    // Removing before adding keeps the listener from being registered twice across repeated
    // playVideo calls.
    if (playerListener != null) {
      player.removeListener(playerListener);
    }
    player.addListener(playerListener);
  }

  public void resume() {
    if (playing) {
      playButton.setSpeed(1f);
      playButton.playAnimation();
      playButton.setSelected(true);
    }
    // After pauseAndRemember the player resumes only if it was playing before; the button animates
    // forward only in that case.
    player.setPlayWhenReady(playing);
  }

  public void pause() {
    playing = false;
    player.setPlayWhenReady(false);
    playButton.setSelected(false);
    playButton.setSpeed(-1f);
    playButton.playAnimation();
  }

  public void play() {
    playerView.setVisibility(View.VISIBLE);
    playing = true;
    player.setPlayWhenReady(true);
    playButton.setSelected(true);
    playButton.setSpeed(1f);
    playButton.playAnimation();
  }

  public void release() {
    try {
      player.stop();
      player.release();
      player.clearVideoSurface();
    } catch (Exception err) {
      err.printStackTrace();
    }
  }

  public boolean isPlaying() {
    return playing;
  }

  public void onVideoStarted(Video v) {

    // Ads are requested only from MainActivity; the start event is logged only for active
    // subscribers, labelled like "Artist - Name".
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

    // Each call builds a new player bound to this activity, with default renderers, track selector
    // and load control.
    player = new SimpleExoPlayer.Builder(this.activity, new DefaultRenderersFactory(this.activity)).setTrackSelector(new com.google.android.exoplayer2.trackselection.DefaultTrackSelector()).setLoadControl(new DefaultLoadControl()).build();
    playerView.setPlayer(player);
    player.setPlayWhenReady(true);

    activity.findViewById(R.id.pause).setSelected(true);

    playerListener =
        new Player.EventListener() {
          @Override
          public void onTracksChanged(
              TrackGroupArray trackGroups,
              TrackSelectionArray trackSelections) {}

          @Override
          public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

          @Override
          public void onRepeatModeChanged(int state) {}

          @Override
          public void onPlayerStateChanged(boolean playWhenReady, int state) {
            Log.i("PlayerListener", state + "");
            switch (state) {
              case Player.STATE_ENDED:
                // Acts only when more than 2000 ms have passed since the last handled end, both
                // playing and playWhenReady are true, and a ready state was seen since; an end
                // reported 1500 ms after the previous switch is dropped, so repeated end reports
                // advance only once.
                if (System.currentTimeMillis() - lastSwitchMillis > 2000
                    && playing
                    && playWhenReady
                    && playbackReady) {
                  if (hostActivity instanceof MainActivity) {
                    MainActivity act = (MainActivity) hostActivity;
                    onVideoEnded(act.director.getFirstVideo());
                  } else if (hostActivity instanceof TV2Activity) {
                    TV2Activity act = (TV2Activity) hostActivity;
                    onVideoEnded(act.director.getFirstVideo());
                  }

                  // These resets run after onVideoEnded, closing the guard until a new ready state
                  // arrives and 2 seconds pass.
                  playing = false;
                  player.setPlayWhenReady(false);
                  lastSwitchMillis = System.currentTimeMillis();
                  playbackReady = false;
                }

                break;
              case Player.STATE_READY:
                if (handler == null) {
                  handler = new Handler();
                }
                // hideLoadingTask runs 100 ms after each ready state.
                handler.postDelayed(hideLoadingTask, 100);

                if (playWhenReady) {
                  playbackReady = true;
                }

                break;
            }
          }

          @Override
          public void onLoadingChanged(boolean isLoading) {}

          @Override
          public void onPlayerError(ExoPlaybackException error) {}
        };
  }

  private void playLocalFile(Video v) {

    String filePath = FileUtils.getFilesDirPath() + "/" + v.getAsset() + ".mp4";

    Uri videoUrl = Uri.parse(filePath);
    DataSpec dataSpec = new DataSpec(videoUrl);

    final FileDataSource fileDataSource = new FileDataSource();
    try {
      // Opened only to check the file; the player opens it again.
      fileDataSource.open(dataSpec);
      fileDataSource.close();
    } catch (FileDataSource.FileDataSourceException e) {
      e.printStackTrace();
    }

    DataSource.Factory factory =
        new DataSource.Factory() {
          @Override
          public DataSource createDataSource() {
            return fileDataSource;
          }
        };

    com.google.android.exoplayer2.source.ProgressiveMediaSource mediaSource =
        new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(
            factory, new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory()).createMediaSource(videoUrl);

    player.prepare(mediaSource);
  }

  private boolean tryPlayRaw(Video v) {
    // Raw playback is tried only on the babidibootv channel; the video's embedded field names the
    // raw resource, and getIdentifier returns 0 when none exists, e.g. embedded intro maps to
    // R.raw.intro if present.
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
    // The CDN override is applied to the template before the asset fills %s, so the stored base
    // replaces only scheme and host.
    String url = FileUtils.cdnUrl("https://videos.example/output/%s/master.m3u8");
    url = String.format(url, v.getAsset());

    // Segments are read through the shared VideoCache, falling back to HTTP with the user agent
    // and Authorization header below; flag 0 keeps default cache behaviour.
    cache = VideoCache.getInstance().getCache(this.activity);

    final String userAgent =
        Util.getUserAgent(activity, activity.getString(R.string.app_name));

    com.google.android.exoplayer2.upstream.HttpDataSource.BaseFactory df = new DefaultHttpDataSourceFactory(userAgent);
    // NO_WRAP keeps the Base64 credential on one line, as an HTTP header value requires.
    df.getDefaultRequestProperties().set(
        "Authorization",
        "Basic "
            + Base64.encodeToString(
                "YOUR_USERNAME:YOUR_PASSWORD".getBytes(),
                Base64.NO_WRAP));

    DataSource.Factory cacheFactory =
        new com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory(cache, df, 0);

    Uri streamUri = Uri.parse(url);

    HlsMediaSource mediaSource =
        new HlsMediaSource.Factory(cacheFactory).createMediaSource(streamUri);

    // resetPosition true and resetState false start the stream from its beginning; play() sets
    // playWhenReady but leaves the playing flag unchanged.
    player.prepare(mediaSource, true, false);
    player.play();
  }

  /**
   * Stores player.getPlayWhenReady() in playing so resume can restore it.
   */
  public void pauseAndRemember() {
    playing = player.getPlayWhenReady();
    player.setPlayWhenReady(false);
  }

  /**
   * Shows the loading layout on MainActivity, re-allows advancing, asks the host for the next
   * item, then logs the end event for subscribers.
   */
  public void onVideoEnded(Video v) {

    if (this.activity instanceof MainActivity) {
      MainActivity main = (MainActivity) this.activity;
      main.showLoadingVideo();
    }
    advanceAllowed = true;
    if (this.activity instanceof MainActivity) {
      MainActivity act =
          (MainActivity) this.activity;
      act.onClickNext(null);
    } else if (this.activity instanceof TV2Activity) {
      TV2Activity act = (TV2Activity) this.activity;
      act.onClickNext(null);
    }

    if (SubscriptionManager.getInstance().hasActiveSubscription()) {
      HashMap<String, String> params = new HashMap<String, String>();
      params.put("video", v.getArtist() + " - " + v.getName());
      AnalyticsEvents.logVideoEvent(AnalyticsEvents.eventPlayEnd, params);
    }
  }

  public long getPosition() {
    return player.getCurrentPosition();
  }

  public void seekTo(long pos) {
    player.seekTo(pos);
  }

  public void setVolumeLowered(boolean isLowered) {
    // 0.4 lowers, 0.0 mutes and 1.0 is full volume in both methods, so whichever is called last
    // wins.
    if (isLowered) player.setVolume(0.4f);
    else player.setVolume(1.0f);
  }

  public void setMuted(Boolean isMuted) {
    if (isMuted) player.setVolume(0.0f);
    else player.setVolume(1.0f);
  }

  private boolean playRawResource(int id) {

    Uri videoUrl = com.google.android.exoplayer2.upstream.RawResourceDataSource.buildRawResourceUri(id);
    DataSpec dataSpec = new DataSpec(videoUrl);

    final com.google.android.exoplayer2.upstream.RawResourceDataSource rawDataSource = new com.google.android.exoplayer2.upstream.RawResourceDataSource(activity);
    try {
      // Opened only to check the resource; the player opens it again.
      rawDataSource.open(dataSpec);
      rawDataSource.close();
      DataSource.Factory factory =
          new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
              return rawDataSource;
            }
          };

      com.google.android.exoplayer2.source.ProgressiveMediaSource mediaSource =
          new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(
              factory, new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory()).createMediaSource(videoUrl);

      player.prepare(mediaSource);
    } catch (com.google.android.exoplayer2.upstream.RawResourceDataSource.RawResourceDataSourceException e) {
      e.printStackTrace();
      // Nothing has been prepared yet, and false makes playVideo fall back to the local mp4 or the
      // HLS stream.
      return false;
    }

    return true;
  }
}
