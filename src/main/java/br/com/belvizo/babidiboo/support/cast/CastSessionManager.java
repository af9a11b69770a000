/*
 * A single shared instance links the Cast framework to MainActivity. attachActivity must run
 * first, because it stores the session manager, any current session and the activity that every
 * later call reports to. loadMediaQueue turns the director's videos into a remote queue and sends
 * it to the receiver. It also installs listeners that pass play and pause state, and each advance
 * at an item's end, back to the activity. A session listener tracks sessions as they start,
 * resume, fail and end, and queueItems and queueIndex mirror the remote queue so the activity can
 * be given its position again later.
 */
package br.com.belvizo.babidiboo.support.cast;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import androidx.mediarouter.app.MediaRouteButton;

import br.com.belvizo.babidiboo.R;
import br.com.belvizo.babidiboo.ZUApplication;
import br.com.belvizo.babidiboo.activities.MainActivity;
import br.com.belvizo.babidiboo.model.Video;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;

public class CastSessionManager {
    /**
     * This instance is created when the class loads, and the private constructor keeps it the only
     * one.
     */
    private static CastSessionManager INSTANCE = new CastSessionManager();

    /**
     * This field is static and set by attachActivity. The callbacks below dereference it, so an
     * activity must be attached before any session event or queue load.
     */
    static MainActivity mainActivity;

    /**
     * This is a copy of the videos last loaded onto the receiver. It stays null until
     * loadMediaQueue runs, and while it is null sendQueueToActivity sends nothing.
     */
    private ArrayList<Video> queueItems;
    /**
     * This is the position in queueItems that the receiver is taken to be at. It is reset to 0 on
     * each load and raised by one each time the progress listener fires.
     */
    private int queueIndex;

    /**
     * Calls act on this session. It is set by attachActivity and by the session listener, and it
     * is cleared only when the session that ends is this same one.
     */
    private CastSession castSession;
    private SessionManager sessionManager;
    private SessionManagerListener sessionListener;
    private RemoteMediaClient.ProgressListener progressListener;
    private RemoteMediaClient.Listener statusListener;
    MediaRouteButton mediaRouteButton;

    private CastSessionManager() {}

    public static CastSessionManager getInstance() {
        return INSTANCE;
    }

    /**
     * This unregisters the listener most recently created by addSessionListener.
     */
    public void removeSessionListener() {
        sessionManager.removeSessionManagerListener(sessionListener);
    }

    /**
     * Each call creates and registers a new listener object. removeSessionListener can then remove
     * only the newest one.
     */
    public void addSessionListener() {
        sessionListener = new CastSessionListener();
        sessionManager.addSessionManagerListener(sessionListener);
        // When a session is already live, the activity is given the stored queue and position
        // again. Any exception from doing so is swallowed, and the listener stays registered.
        if (castSession != null) {
            try {
                sendQueueToActivity();
            } catch (Exception e) {}
        }
    }

    public void registerProgressListener() {
        // This needs castSession to be non-null. The previous listener is removed first so that
        // only one is attached, which keeps a single item end from advancing queueIndex twice.
        if (progressListener != null) {
            castSession.getRemoteMediaClient().removeProgressListener(progressListener);
        }

        // advances the queue once playback is within a second of the item's end
        progressListener = new RemoteMediaClient.ProgressListener() {
            // The triggered flag latches once per item. It is set by the first update inside the
            // last-second window and cleared by the next update outside it, so queueIndex advances
            // once even when several updates fall in the window.
            boolean triggered = false;

            @Override
            public void onProgressUpdated(long progressMs, long durationMs) {
                // The window is the last second of the item. Example: with a duration of 60000,
                // progress 59100 gives 60100 >= 60000 and triggers. A duration not yet known (0 or
                // less), as when an item starts, never triggers.
                if (durationMs > 0 && progressMs + 1000 >= durationMs) {
                    if (!triggered) {
                        triggered = true;
                        queueIndex++;
                        try {
                            mainActivity.showNextContent();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {triggered = false;}
            }
        };
        // Updates arrive every 900 ms. That is shorter than the 1000 ms window, so at least one
        // regular update falls inside the window before an item ends.
        castSession.getRemoteMediaClient().addProgressListener(progressListener, 900);
    }

    /**
     * This reads the receiver's media status for the log line, so it needs a session.
     */
    public void sendQueueToActivity() {
        if (queueItems != null) {
            Log.i("indexQueuePosition   ",  castSession.getRemoteMediaClient().getMediaStatus().getCurrentItemId() +  " "   + castSession.getRemoteMediaClient().getMediaStatus().getMediaInfo().getContentId() + " index: " +  queueIndex);
            mainActivity.setQueue(queueItems, queueIndex);
        }
    }

    public void updateCastState(boolean playing) {
        mainActivity.setPlayingState(playing);
    }

    /**
     * This loads every video from the activity's director onto the receiver as one autoplaying
     * queue, starting at the first item. It returns without changing anything when the framework
     * reports no current session.
     */
    public void loadMediaQueue() {

        CastSession currentSession = CastContext.getSharedInstance(mainActivity).getSessionManager().getCurrentCastSession();
        if (currentSession == null) {
            return;
        }

        ArrayList<Video> videos = mainActivity.director.getVideos();
        // The list is copied, so later changes to the director's list do not alter the mirrored
        // queue.
        queueItems = new ArrayList<>(videos);
        queueIndex = 0;
        // The array holds one queue item per video, filled in list order by i.
        MediaQueueItem[] mediaItems = new MediaQueueItem[videos.size()];
        int i = 0;

        for (Video video : videos) {
            // The asset path names a master playlist on the CDN. For example, asset "a/b" gives
            // .../output/a/b/master.m3u8.
            String url = String.format("https://media-cdn.example/output/%s/master.m3u8", video.getAsset());
            MediaMetadata movieMetaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            movieMetaData.putString("com.google.android.gms.cast.metadata.TITLE", video.getName());
            movieMetaData.putString("com.google.android.gms.cast.metadata.SUBTITLE", video.getArtist());
            // Every item uses the app's logo drawable as its image, addressed by its resource id.
            movieMetaData.addImage(new WebImage(Uri.parse("android.resource://br.com.belvizo.babidiboo/" + R.drawable.btv_logo)));

            MediaInfo.Builder builder = new MediaInfo.Builder(url);
            builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
            builder.setContentType("application/x-mpegURL");
            builder.setMetadata(movieMetaData);
            MediaInfo mediaInfo = builder.build();

            MediaQueueItem.Builder queueBuilder = new MediaQueueItem.Builder(mediaInfo);
            queueBuilder.setAutoplay(true);
            // With autoplay, the receiver moves on to the next item by itself, and it starts
            // loading that item 20 seconds before the current one ends.
            queueBuilder.setPreloadTime(20.0);
            mediaItems[i] = queueBuilder.build();
            i++;
        }
        // The progress listener is re-attached so that counting starts over from the new queue,
        // since queueIndex was just reset to 0.
        registerProgressListener();
        final RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        // Only onStatusUpdated acts: playing and paused are passed to the activity, while buffering and idle
        // leave its state unchanged. It replaces the listener of an earlier call.
        if (statusListener != null) {
            remoteMediaClient.removeListener(statusListener);
        }
        statusListener = new RemoteMediaClient.Listener() {
            @Override
            public void onPreloadStatusUpdated() {}

            @Override
            public void onStatusUpdated() {
                switch (castSession.getRemoteMediaClient().getPlayerState()) {
                    case MediaStatus.PLAYER_STATE_PLAYING:
                        updateCastState(true);
                        break;
                    case MediaStatus.PLAYER_STATE_PAUSED:
                        updateCastState(false);
                        break;
                    case MediaStatus.PLAYER_STATE_BUFFERING:
                        break;
                    case MediaStatus.PLAYER_STATE_IDLE:
                    default:
                }
            }

            @Override
            public void onMetadataUpdated() {}

            @Override
            public void onAdBreakStatusUpdated() {}

            @Override
            public void onSendingRemoteMediaRequest() {}

            @Override
            public void onQueueStatusUpdated() {}
        };
        remoteMediaClient.addListener(statusListener);
        // The queue starts at index 0, at position 0, with no custom data. The result is only
        // logged, so a failed load is never reported to the activity.
        remoteMediaClient.queueLoad(mediaItems, 0, 0, null).setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
            @Override
            public void onResult(RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                Log.i("CAST", mediaChannelResult.toString());
            }
        });
    }

    /**
     * togglePlayback flips the state rather than setting it, so it is called only when the
     * requested state differs. For example, playing=true while paused resumes playback, and
     * playing=true while already playing does nothing.
     */
    public void syncPlayback(boolean playing) {
        if (playing != castSession.getRemoteMediaClient().isPlaying()) {
            castSession.getRemoteMediaClient().togglePlayback();
        }
    }

    /**
     * The first getSharedInstance call initializes the Cast context. castSession is null when
     * nothing is casting, and a non-MainActivity argument throws ClassCastException at the cast.
     */
    public void attachActivity(Activity activity) {
        CastContext.getSharedInstance(activity);
        sessionManager = CastContext.getSharedInstance(activity).getSessionManager();
        castSession = sessionManager.getCurrentCastSession();
        mainActivity = (MainActivity) activity;
    }

    /**
     * The button is wired to the Cast route picker using the application context, and it is kept
     * in a field.
     */
    public void attachMediaRouteButton(MediaRouteButton mainMediaRouteButton) {
        CastButtonFactory.setUpMediaRouteButton(ZUApplication.getAppContext(), mainMediaRouteButton);
        mediaRouteButton = mainMediaRouteButton;
    }

    /**
     * Session events move MainActivity in and out of cast mode and set its static isCasting flag.
     */
    private class CastSessionListener implements SessionManagerListener<CastSession> {
        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            // The new session is adopted and its progress is listened to before the activity
            // enters cast mode.
            castSession = session;
            MainActivity.isCasting = true;
            registerProgressListener();
            mainActivity.enterCastMode();
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int i) {}

        @Override
        public void onSessionStarting(CastSession session) {}

        @Override
        public void onSessionResuming(CastSession session, String s) {}

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            // A resumed session is handled exactly like a started one.
            castSession = session;
            MainActivity.isCasting = true;
            registerProgressListener();
            mainActivity.enterCastMode();
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionStartFailed(CastSession session, int i) {
            // A failed start leaves cast mode and shows the background instead.
            MainActivity.isCasting = false;
            mainActivity.showCastBackground();
        }

        @Override
        public void onSessionSuspended(CastSession session, int i) {
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // The field is cleared only when the ending session is the tracked one, so an end
            // event for another session leaves the current session in place.
            if (session == castSession) {
                castSession = null;
            }

            MainActivity.isCasting = false;
            // With games on, puts back the games enterCastMode removed.
            if (ZUApplication.isGamesEnabled()) {
                mainActivity.director.addGameVideos();
            }
            mainActivity.showCastBackground();
        }
    }
}
