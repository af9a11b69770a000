/*
 * Robolectric tests of MainActivity on a landscape 1000×400 dp screen. Each test starts a
 * returning user through Host, then taps views, sends intents and touch events, and settles the
 * looper to check the queue, the player and the panels. Queue order is read from a.director, the
 * playing URI from the ExoPlayer behind playbackController, and the current channel from the
 * ChannelList singleton. The ActivityController c is kept so tests can deliver new intents, pause,
 * resume or recreate the activity; after a recreate, a must be fetched again from c.
 */
package br.com.belvizo.babidiboo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.belvizo.babidiboo.activities.MainActivity;
import br.com.belvizo.babidiboo.model.Channel;
import br.com.belvizo.babidiboo.model.ChannelList;
import br.com.belvizo.babidiboo.model.Video;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Issue 7: the phone main screen. The TV clip lasts 1 s: tests that must not advance pause it first. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h400dp-land")
public class MainScreenTest {

    /**
     * start sets both fields and recreate replaces a; every helper reads views through a, so a
     * stale a would read the old activity.
     */
    private ActivityController<MainActivity> c;
    private MainActivity a;

    private void start(boolean tutorialSeen) {
        // Written before launch: false makes the tutorial fragment appear, true skips it.
        Host.prefs().edit().putBoolean("didShowedTutorial", tutorialSeen).commit();
        c = Host.startHome(MainActivity.class);
        a = c.get();
    }

    private View v(int id) { return a.findViewById(id); }
    private void tap(int id) { v(id).performClick(); }
    private SimpleExoPlayer player() { return (SimpleExoPlayer) a.playbackController.playerView.getPlayer(); }
    /**
     * The URI the player holds now: a raw resource URI, a local file path or a stream URL.
     */
    private String uri() { return player().getCurrentMediaItem().playbackProperties.uri.toString(); }
    private String channel() { return ChannelList.getInstance().getCurrentChannel().getId(); }
    /**
     * Reports which drawable resource an ImageView was given; it throws ClassCastException for a
     * view that is not an ImageView.
     */
    private int res(View img) { return shadowOf(((ImageView) img).getDrawable()).getCreatedFromResId(); }
    private RecyclerView list(int id) { return (RecyclerView) v(id); }
    private Fragment frag(String tag) { return a.getSupportFragmentManager().findFragmentByTag(tag); }
    /**
     * True while a video heads the queue; the loops below poll it to wait for the clip to end.
     */
    private boolean videoFirst() { return a.director.getFirstVideo().getType().equals("video"); }

    private String vis(int... ids) { // V visible, G gone
        StringBuilder b = new StringBuilder();
        // VISIBLE, INVISIBLE and GONE are 0, 4 and 8, so dividing by 4 picks 'V', 'I' or 'G'; GONE
        // gives 8 / 4 = 2, which is 'G'.
        for (int id : ids) b.append("VIG".charAt(v(id).getVisibility() / 4));
        return b.toString();
    }

    private List<String> playlist() {
        List<String> out = new ArrayList<>();
        // Entries read like "video:O gato" or "game:puzzle".
        for (Video x : a.director.getVideos()) out.add(x.getType() + ":" + x.getName());
        return out;
    }

    private void more() {
        // moreContent toggles the panel; 250 ms lets it change.
        tap(R.id.moreContent);
        Host.settle(250);
    }

    private void openPanel() {
        // Shows the controls first, as a user would, before opening the panel.
        tap(R.id.catchPlayerClick);
        more();
    }

    /**
     * Positions are child indices, so only items already laid out can be picked.
     */
    private void pick(int listId, int position) { list(listId).getChildAt(position).performClick(); }

    private void deepLink(String id) {
        // Delivered to the running activity as a new intent, as a second link would be.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kidstv://channel/" + id)));
        Host.settle(500);
    }

    private void recreate() {
        // recreate() destroys the activity and builds a new one, so a is fetched again.
        c.recreate();
        a = c.get();
    }

    /** A finger on the lock: the touches reach the window at the lock's place on screen. */
    private void lock(int... actions) {
        // Idling first runs pending layout, so the lock's window position is its real one.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        v(R.id.lock).getLocationInWindow(at);
        for (int action : actions) {
            // Every event has times of 0 and lands 20 px inside the lock's top-left corner;
            // dispatching on the decor view lets normal touch routing find the lock.
            a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 20, at[1] + 20, 0));
        }
    }

    @Test
    public void launchListsChannelsAndQueueAndPlaysTheTvClipIntoTheNextItemWhichDismissesTheTutorial() {
        // false: the tutorial shows, so this also checks that advancing dismisses it.
        start(false);
        assertEquals(R.drawable.ch_babidibootv, res(v(R.id.currentChannel)));
        List<String> p = playlist();
        // The first five entries alternate video, game, video, game, video.
        for (int i = 0; i < 5; i++) assertTrue(p.get(i).startsWith(i % 2 == 0 ? "video:" : "game:"));
        assertEquals(4, list(R.id.contentList).getAdapter().getItemCount());
        assertEquals(RawResourceDataSource.buildRawResourceUri(R.raw.tv_clip).toString(), uri());

        // Polls up to 80 × 250 ms = 20 s for the 1 s TV clip to leave the head.
        for (int i = 0; i < 80 && videoFirst(); i++) Host.settle(250);
        Host.settle(500);
        // The queue rotates: the old second item is now first and the finished video moved to the
        // end, index 4.
        assertEquals(p.get(1), playlist().get(0));
        assertEquals(p.get(0), playlist().get(4));
        // A game at the head shows the game overlay.
        assertEquals("V", vis(R.id.gameOverlay));
        assertNull(frag("tutorial"));

        openPanel();
        RecyclerView ch = list(R.id.channelList);
        int[] thumbs = {R.drawable.ch_babidiboogames, R.drawable.ch_animais, R.drawable.ch_musicas, R.drawable.ch_formas};
        assertEquals(4, ch.getChildCount());
        for (int i = 0; i < 4; i++) {
            View item = ch.getChildAt(i);
            assertEquals(thumbs[i], res(item.findViewById(R.id.channelThumb)));
            // Only the last channel, index 3, shows the new-channel badge; the others keep it
            // INVISIBLE, not GONE.
            assertEquals(i == 3 ? View.VISIBLE : View.INVISIBLE, item.findViewById(R.id.newChannel).getVisibility());
        }
    }

    @Test
    public void aDownloadedFilePlaysBeforeTheStreamAndItsEndCountsAndAdvances() throws Exception {
        // Games are turned off and the preference reloaded, so the queue holds only videos and the
        // item after ep1 is another video.
        Host.prefs().edit().putBoolean("useGames", false).commit();
        ((ZUApplication) RuntimeEnvironment.getApplication()).loadGamesPreference();
        // Subscribing lets the deep link switch to the locked animais channel instead of opening
        // the shop.
        Host.subscribe();
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "animais/ep1.mp4");
        f.getParentFile().mkdirs();
        // A file at filesDir/animais/ep1.mp4 makes the player use it instead of the stream.
        Files.copy(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.tv_clip), f.toPath());
        start(true);
        tap(R.id.pause);
        deepLink("animais");
        assertEquals(f.getAbsolutePath(), uri());
        // Waits up to 20 s for lastDisplayMode to leave 0, then expects 1, the next video at the
        // head and its stream URI.
        for (int i = 0; i < 80 && a.playbackController.lastDisplayMode == 0; i++) Host.settle(250);
        Host.settle(500);
        assertEquals("video:O cachorro", playlist().get(0));
        assertEquals(1, a.playbackController.lastDisplayMode);
        assertEquals("https://videos.example/output/animais/ep2/master.m3u8", uri());
    }

    @Test
    public void controlsShowHideIdlePlayPauseAndLock() {
        start(true);
        tap(R.id.pause);
        // Paused means the button is unselected and the player will not play when ready.
        assertFalse(v(R.id.pause).isSelected() || player().getPlayWhenReady());
        tap(R.id.catchPlayerClick);
        Host.settle(250);
        // A tap shows the controls with the logo at full alpha; the next tap hides them at once.
        assertEquals("VV", vis(R.id.primary_controls, R.id.moreContent));
        assertEquals(1f, v(R.id.logo).getAlpha(), 0.01);
        tap(R.id.catchPlayerClick);
        assertEquals("GG", vis(R.id.primary_controls, R.id.moreContent));
        tap(R.id.catchPlayerClick);
        // Shown controls hide on their own: still visible at 2500 ms, gone by 3250 ms.
        Host.settle(2500);
        assertEquals("VV", vis(R.id.primary_controls, R.id.moreContent));
        Host.settle(750);
        assertEquals("GG", vis(R.id.primary_controls, R.id.moreContent));

        tap(R.id.catchPlayerClick);
        // A tap on the lock hides pause, the panel button and next, and the hint stays gone.
        lock(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals("GGGG", vis(R.id.pause, R.id.moreContent, R.id.next, R.id.lockText));
        // A tap while locked only shows the hint.
        lock(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals("V", vis(R.id.lockText));
        // Holding the lock for 1750 ms before release unlocks: the controls come back and the hint
        // goes.
        lock(MotionEvent.ACTION_DOWN);
        Host.settle(1750);
        lock(MotionEvent.ACTION_UP);
        assertEquals("VVVG", vis(R.id.pause, R.id.moreContent, R.id.next, R.id.lockText));

        tap(R.id.pause);
        assertTrue(v(R.id.pause).isSelected() && player().getPlayWhenReady());
    }

    @Test
    public void panelSwitchesFreeChannelsShopsLockedOnesAndPlaysAQueueItemOnce() throws Exception {
        Host.bindStore();
        start(true);
        tap(R.id.pause);
        openPanel();
        // Opening the panel swaps the primary controls for the expanded ones; more() again swaps
        // them back.
        assertEquals("VG", vis(R.id.expanded_controls, R.id.primary_controls));
        more();
        assertEquals("GV", vis(R.id.expanded_controls, R.id.primary_controls));
        openPanel();
        tap(R.id.pause);
        pick(R.id.channelList, 1); // animais, no subscription
        Host.settle(250);
        // Without a subscription a locked channel opens the shop, pauses the player and keeps the
        // current channel.
        assertNotNull(frag("shop"));
        assertFalse(player().getPlayWhenReady());
        assertEquals("babidibootv", channel());
        a.getSupportFragmentManager().popBackStack();
        Host.settle(250);

        pick(R.id.channelList, 0); // games, free
        // A free channel shows tvTransition and switches within 500 ms; the games channel's queue
        // holds only its two games.
        assertEquals("V", vis(R.id.tvTransition));
        Host.settle(500);
        assertEquals("babidiboogames", channel());
        assertEquals(R.drawable.ch_babidiboogames, res(v(R.id.currentChannel)));
        assertEquals("[game:matchingpairs, game:puzzle]", playlist().toString());

        Host.subscribe();
        more();
        pick(R.id.channelList, 1); // animais
        // A subscribed channel shows channelChangeView instead and needs up to 1250 ms to switch.
        assertEquals("V", vis(R.id.channelChangeView));
        Host.settle(1250);
        assertEquals("animais", channel());
        assertEquals(R.drawable.ch_animais, res(v(R.id.currentChannel)));

        List<String> before = playlist();
        more();
        // Two picks in a row, yet only one takes effect: before[2] ends at the head and before[0]
        // at index 3.
        pick(R.id.contentList, 1);
        pick(R.id.contentList, 0);
        Host.settle(500);
        assertEquals(before.get(2), playlist().get(0));
        assertEquals(before.get(0), playlist().get(3));
    }

    @Test
    public void backOnTheTvChannelItsOwnFirstVideoShowsItsOwnTransition() {
        // an1, mu1 and fo1 are the TV channel's own: no other channel holds them
        for (Channel ch : ChannelList.getInstance().getOtherChannels()) ch.getVideos().removeIf(x -> x.getId().endsWith("1"));
        start(true);
        tap(R.id.pause);
        openPanel();
        pick(R.id.channelList, 0); // games
        Host.settle(500);
        more();
        pick(R.id.channelList, 0); // TV
        // Going back to TV shows its own name and transition image while the 1250 ms change runs.
        assertEquals("TV", ((TextView) v(R.id.channelName)).getText().toString());
        assertEquals(R.drawable.ch_transition_babidibootv, res(v(R.id.channelImage)));
        Host.settle(1250);
        assertEquals("babidibootv", channel());
    }

    @Test
    public void aSubscriberGoingBackToTheTvChannelGetsItsOwnVideosAndOnePickPerChannel() {
        Host.subscribe();
        start(true);
        tap(R.id.pause);
        for (int i = 0; i < 2; i++) {
            more();
            pick(R.id.channelList, 0); // games
            Host.settle(500);
            more();
            pick(R.id.channelList, 0); // TV
            Host.settle(1250);
            // The TV channel's size is checked on both passes, so a second round trip must not add
            // to it.
            assertEquals(3 + 3, ChannelList.getInstance().getCurrentChannel().getVideos().size());
        }
    }

    @Test
    public void tutorialStepsWithSoundsAndLoweredVolumeThenStoresAndLeaves() throws Exception {
        start(false);
        tap(R.id.pause);
        Fragment t = frag("tutorial");
        // The tutorial fragment's private soundPool is read by reflection to see which voice lines
        // played.
        Field f = t.getClass().getDeclaredField("soundPool");
        f.setAccessible(true);
        SoundPool pool = (SoundPool) f.get(t);
        Host.settle(500);
        // While the tutorial runs, the player is at volume 0.4.
        assertEquals(0.4f, player().getVolume(), 0.01);
        // Six steps: each must have played its voice, with the flag still unset, before the tap
        // that moves on.
        for (int sound : new int[] {R.raw.tu_bemvindo_audio1, R.raw.tu_menu_de_canais_audio1, R.raw.tu_vendo_agora_canal_audio1,
                R.raw.tu_trocar_canal_audio1, R.raw.tu_vendo_agora_video_audio1, R.raw.tu_avancar_audio1}) {
            assertTrue(shadowOf(pool).wasResourcePlayed(sound));
            assertFalse(Host.prefs().getBoolean("didShowedTutorial", false));
            t.getView().findViewById(R.id.tutoLayout).performClick();
        }
        Host.settle(250);
        // After the last step the flag is stored, the fragment removed and the volume back to 1.
        assertTrue(Host.prefs().getBoolean("didShowedTutorial", false));
        assertNull(frag("tutorial"));
        assertEquals(1f, player().getVolume(), 0.01);
    }

    @Test
    public void deepLinkShopsOrSwitchesByIdIgnoringCase() throws Exception {
        Host.bindStore();
        start(true);
        // Ids match ignoring case, so ANIMAIS finds animais; without a subscription it opens the
        // shop and pauses.
        deepLink("ANIMAIS");
        assertNotNull(frag("shop"));
        assertFalse(player().getPlayWhenReady());
        assertEquals("babidibootv", channel());
        a.getSupportFragmentManager().popBackStack();
        Host.subscribe();
        deepLink("ANIMAIS");
        assertEquals("animais", channel());
        assertEquals("video:O gato", playlist().get(0));
        // An unknown id changes nothing: the same channel and the very same director object.
        Object director = a.director;
        deepLink("nada");
        assertEquals("animais", channel());
        assertSame(director, a.director);
        // A games link puts the first game at the head with its overlay and thumbnail, and leaves
        // the player paused.
        deepLink("babidiboogames");
        assertEquals("game:matchingpairs", playlist().get(0));
        assertEquals("V", vis(R.id.gameOverlay));
        assertEquals(R.drawable.th_matchingpairs, res(v(R.id.currentContent)));
        assertFalse(player().getPlayWhenReady());
    }

    @Test
    public void offlineMessageFollowsConnectivity() {
        start(true);
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Kept so the loop can restore connectivity after the null case.
        NetworkInfo online = cm.getActiveNetworkInfo();
        assertEquals("G", vis(R.id.offlineMessage));
        // A null network shows the message; restoring the saved network hides it again.
        for (NetworkInfo net : new NetworkInfo[] {null, online}) {
            shadowOf(cm).setActiveNetworkInfo(net);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Host.settle(250);
            assertEquals(net == null ? "V" : "G", vis(R.id.offlineMessage));
        }
        // A change made while paused, with no broadcast, is still picked up on resume.
        c.pause();
        shadowOf(cm).setActiveNetworkInfo(null);
        c.resume();
        assertEquals("V", vis(R.id.offlineMessage));
    }

    @Test
    public void recreationKeepsPlaylistPositionAndPlayState() {
        start(true);
        // A fresh start is playing, and recreation keeps it playing.
        recreate();
        assertTrue(v(R.id.pause).isSelected() && player().getPlayWhenReady());
        tap(R.id.pause);
        // The paused position and the paused state both survive recreation.
        long pos = a.playbackController.getPosition();
        recreate();
        Host.settle(250);
        assertEquals(pos, a.playbackController.getPosition());
        assertFalse(v(R.id.pause).isSelected() || player().getPlayWhenReady());

        tap(R.id.pause);
        // Waits until a game heads the queue; recreation then keeps the same order and shows the
        // overlay.
        for (int i = 0; i < 80 && videoFirst(); i++) Host.settle(250);
        List<String> p = playlist();
        assertFalse(videoFirst());
        recreate();
        assertEquals(p, playlist());
        assertEquals("V", vis(R.id.gameOverlay));
    }
}
