/*
 * Robolectric tests of casting from MainActivity. The first drives a whole session: only "video"
 * items are sent to the receiver as HLS URLs, the pause button toggles the receiver, the list
 * advances when the receiver's item ends, and ending the session restores local playback with
 * games. The second checks that a paused screen ignores sessions and that a new session after
 * resume casts again. start() stores the controller and session manager that both tests use.
 */
package br.com.belvizo.babidiboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.mediarouter.app.MediaRouteButton;

import br.com.belvizo.babidiboo.activities.MainActivity;
import br.com.belvizo.babidiboo.model.Video;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Issue 13: casting the playlist to a receiver the user picks. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

    /**
     * Kept so the second test can pause and resume the same screen.
     */
    private ActivityController<MainActivity> screen;
    private SessionManager sessions;

    @Test
    public void castingPlaysTheVideosOnTheReceiverAndReturnsToLocalPlayback() {
        // Every receiver item lasts 5000 ms, which the settle(5000) further down depends on.
        RemoteMediaClient.setReceiverStreamDuration(5000);
        MainActivity main = start();
        // A non-empty selector means the cast button is set up to discover receivers.
        assertFalse(((MediaRouteButton) main.findViewById(R.id.media_route_button)).getRouteSelector().isEmpty());
        List<Video> videos = new ArrayList<>();
        // Only items of type "video" are expected while casting; games are dropped.
        for (Video video : main.director.getVideos()) if (video.getType().equals("video")) videos.add(video);

        // There is no receiver picker in a test, so the session is started directly.
        sessions.startSession(new Intent());
        Host.settle(250);
        assertTrue(MainActivity.isCasting);
        assertEquals(View.VISIBLE, main.findViewById(R.id.castBg).getVisibility());
        assertFalse(main.playbackController.isPlaying());
        // While casting, the director's list holds only the videos.
        assertEquals(videos, main.director.getVideos());
        RemoteMediaClient receiver = sessions.getCurrentCastSession().getRemoteMediaClient();
        MediaInfo media = receiver.getMediaStatus().getMediaInfo();
        // Each item is cast as the asset's master HLS playlist on the CDN.
        assertEquals("https://media-cdn.example/output/" + videos.get(0).getAsset() + "/master.m3u8", media.getContentId());
        assertEquals("application/x-mpegURL", media.getContentType());
        View pause = main.findViewById(R.id.pause);
        // Selected means the receiver is playing, so the first click pauses.
        assertTrue(pause.isSelected());
        pause.performClick();
        Host.settle(250);
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, receiver.getPlayerState());
        assertFalse(pause.isSelected());
        pause.performClick();
        Host.settle(250);
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, receiver.getPlayerState());

        // Lets the first 5000 ms item end on the receiver; the director then moves to the second
        // video, which is sent next.
        Host.settle(5000);
        assertEquals(videos.get(1), main.director.getFirstVideo());
        assertTrue(receiver.getMediaStatus().getMediaInfo().getContentId().contains("/" + videos.get(1).getAsset() + "/"));

        // true stops casting on the receiver as well.
        sessions.endCurrentSession(true);
        Host.settle(250);
        assertFalse(MainActivity.isCasting);
        assertEquals(View.GONE, main.findViewById(R.id.castBg).getVisibility());
        // Local playback resumes and the full list returns, with the game at index 1.
        assertTrue(main.playbackController.isPlaying());
        assertEquals("game", main.director.getVideos().get(1).getType());
    }

    @Test
    public void onlyTheResumedScreenHearsSessionsAndAResumedSessionCastsAgain() {
        MainActivity main = start();
        // While paused, the screen must not react to sessions starting or ending.
        screen.pause();
        sessions.startSession(new Intent());
        assertFalse(MainActivity.isCasting);
        sessions.endCurrentSession(true);
        screen.resume();
        sessions.startSession(new Intent());
        // Ending with false leaves the receiver playing, but the screen still stops casting.
        sessions.endCurrentSession(false);
        assertFalse(MainActivity.isCasting);
        // A session started after resume is picked up again and starts playing.
        sessions.startSession(new Intent());
        Host.settle(250);
        assertTrue(MainActivity.isCasting);
        assertEquals(View.VISIBLE, main.findViewById(R.id.castBg).getVisibility());
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, sessions.getCurrentCastSession().getRemoteMediaClient().getPlayerState());
        Video first = main.director.getFirstVideo();
        Host.settle(1000); // the receiver learns the item's length only after the first progress update
        // The first item has not ended after 1 s, so the director must not have advanced.
        assertEquals(first, main.director.getFirstVideo());
    }

    /**
     * The session manager comes from the shared CastContext of the started screen.
     */
    private MainActivity start() {
        Host.prefs().edit().putBoolean("didShowedTutorial", true).commit();
        screen = Host.startHome(MainActivity.class);
        sessions = CastContext.getSharedInstance(screen.get()).getSessionManager();
        return screen.get();
    }
}
