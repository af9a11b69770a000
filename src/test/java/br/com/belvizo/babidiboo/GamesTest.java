/*
 * Robolectric tests of the games channel in MainActivity. Each test starts a returning user
 * through Host and opens the channel from the panel. It then drives the game WebView by calling
 * the installed WebViewClient's callbacks directly: onPageFinished marks a game page as loaded,
 * and doUpdateVisitedHistory carries in-page events as URL fragments. Host.settle advances the
 * main looper so the app's timers fire. Queue order is read from main.director, and SoundManager's
 * private players are read by reflection to check music and effects.
 */
package br.com.belvizo.babidiboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import br.com.belvizo.babidiboo.activities.MainActivity;
import br.com.belvizo.babidiboo.model.Video;
import br.com.belvizo.babidiboo.support.SoundManager;

import com.airbnb.lottie.LottieAnimationView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    /**
     * Each game's page sits under the app assets at games/<name>/index.html; formatting with
     * "puzzle" gives the puzzle's page.
     */
    private static final String PAGE = "file:///android_asset/games/%s/index.html";

    /**
     * Set by openGamesChannel, or by startHome directly, before any helper reads them; JUnit makes
     * a new instance for each test, so nothing carries over between tests.
     */
    private MainActivity main;
    private WebView web;

    /** A returning user opens the channel panel and taps the games channel (the first other channel). */
    private WebViewClient openGamesChannel() {
        main = Host.startHome(MainActivity.class).get();
        // moreContent opens the channel panel; the 500 ms settle lets the list lay out so a view
        // holder exists at adapter position 0.
        main.findViewById(R.id.moreContent).performClick();
        Host.settle(500);
        ((RecyclerView) main.findViewById(R.id.channelList)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // 1000 ms lets the channel change finish before the game WebView is looked up.
        Host.settle(1000);
        web = main.findViewById(R.id.gameView);
        // This is the client the app installed on the WebView, so calling it mimics the WebView's
        // own callbacks.
        return shadowOf(web).getWebViewClient();
    }

    /**
     * Name of the item at the head of the director's queue.
     */
    private String first() {
        return main.director.getFirstVideo().getName();
    }

    @Test
    public void gamesChannelPlaysEachGameForItsTimeThenTheNext() throws Exception {
        WebViewClient client = openGamesChannel();
        String[] games = {"matchingpairs", "puzzle"};
        // The games channel holds exactly these two games in this order; each has type "game" and
        // a thumbnail asset of "th_" plus its name, e.g. th_puzzle.
        assertEquals(games.length, main.director.getVideos().size());
        for (int i = 0; i < games.length; i++) {
            Video game = main.director.getVideos().get(i);
            assertEquals("game", game.getType());
            assertEquals(games[i], game.getName());
            assertEquals("th_" + games[i], game.getAsset());
        }
        assertEquals(View.VISIBLE, main.gameOverlay.getVisibility());
        assertEquals(String.format(PAGE, "matchingpairs"), shadowOf(web).getLastLoadedUrl());
        // Opening the asset throws IOException if the page is missing, so this proves the loaded
        // URL points at a real file.
        main.getAssets().open("games/matchingpairs/index.html").close();

        // Read by reflection; renaming playlistPlayer in SoundManager makes this fail with
        // NoSuchFieldException.
        MediaPlayer music = field(SoundManager.getInstance(), "playlistPlayer");
        // With no onPageFinished yet, 17 s pass with no advance and no music: the game's clock and
        // the music wait for the page.
        Host.settle(17000);
        assertEquals("matchingpairs", first());
        assertFalse(music.isPlaying());

        // Once the page reports finished, music starts within 250 ms, and 250 + 16750 = 17000 ms
        // after that the queue has moved to puzzle and its page is loaded.
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        Host.settle(250);
        assertTrue(music.isPlaying());
        Host.settle(16750);
        assertEquals("puzzle", first());
        assertEquals(String.format(PAGE, "puzzle"), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageEventsPlayTheirSoundsSuccessMovesOnAndFinishedGamesIgnoreThem() throws Exception {
        WebViewClient client = openGamesChannel();
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // sfxPool is wrapped in its shadow so the raw resource ids it played can be checked.
        ShadowSoundPool sounds = shadowOf(this.<SoundPool>field(SoundManager.getInstance(), "sfxPool"));
        // Events arrive as the URL fragment after '#': a command followed by query parameters such
        // as name and n.
        String url = String.format(PAGE, "matchingpairs") + "#";
        // Events and sounds are paired by index: playsound plays the sound given by name, and the
        // three option events play the matching-pairs game's own sounds.
        String[] events = {"playsound?name=ga_combine_os_pares&n=1", "onOptionSelected?n=2", "onCorrectOption?n=3", "onWrongOption?n=4"};
        int[] played = {R.raw.ga_combine_os_pares, R.raw.game_memory_choosed, R.raw.game_memory_choosed_pair, R.raw.game_memory_wrong};
        for (int i = 0; i < events.length; i++) {
            client.doUpdateVisitedHistory(web, url + events[i], false);
            assertTrue(events[i], sounds.wasResourcePlayed(played[i]));
        }
        // onGameSuccess plays its named congratulation and starts the confetti; 3000 ms later the
        // queue has moved on to puzzle.
        client.doUpdateVisitedHistory(web, url + "onGameSuccess?name=ga_congrats_1&n=5", false);
        assertTrue(sounds.wasResourcePlayed(R.raw.ga_congrats_1));
        assertTrue(((LottieAnimationView) main.findViewById(R.id.gameConfetti)).isAnimating());
        Host.settle(3000);
        assertEquals("puzzle", first());

        // the puzzle has no wrong sound; with the options open the game is finished
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // Clearing the record makes the final check see only sounds played from here on.
        sounds.clearPlayed();
        client.doUpdateVisitedHistory(web, String.format(PAGE, "puzzle") + "#onWrongOption?n=1", false);
        // The options open between the wrong-option event and the last two events; the 500 ms
        // settle lets the panel show first.
        main.findViewById(R.id.config).performClick();
        Host.settle(500);
        client.doUpdateVisitedHistory(web, String.format(PAGE, "puzzle") + "#playsound?name=ga_encaixe_as_pecas&n=2", false);
        client.doUpdateVisitedHistory(web, String.format(PAGE, "puzzle") + "#onGameSuccess?name=ga_congrats_1&n=3", false);
        // 17000 ms is a game's full time from the first test, yet the head stays puzzle while the
        // options are open.
        Host.settle(17000);
        assertFalse(sounds.wasResourcePlayed(R.raw.game_memory_wrong) || sounds.wasResourcePlayed(R.raw.game_shapes_wrong)
                || sounds.wasResourcePlayed(R.raw.game_different_wrong) || sounds.wasResourcePlayed(R.raw.ga_encaixe_as_pecas)
                || sounds.wasResourcePlayed(R.raw.ga_congrats_1));
        assertEquals("puzzle", first());
    }

    @Test
    public void gamesSwitchTakesGamesOutOfTheQueueAndBackAndIsKept() {
        main = Host.startHome(MainActivity.class).get();
        // With games on, the default queue alternates video and game, starting and ending with a
        // video.
        assertEquals("[video, game, video, game, video]", types());
        Switch games = openOptions();
        assertTrue(games.isChecked());
        // Clicking the opGame row flips the switch and drops both games at once, leaving three
        // videos.
        main.findViewById(R.id.opGame).performClick();
        assertEquals("[video, video, video]", types());
        // Closing and starting home again builds a new MainActivity, so the unchanged queue and
        // unchecked switch show the choice was stored.
        main.findViewById(R.id.close).performClick();
        Host.settle(500);

        main = Host.startHome(MainActivity.class).get();
        assertEquals("[video, video, video]", types());
        games = openOptions();
        assertFalse(games.isChecked());
        // Clicking the switch itself also works and puts the games back in their old places.
        games.performClick();
        assertEquals("[video, game, video, game, video]", types());
    }

    private Switch openOptions() {
        main.findViewById(R.id.config).performClick();
        Host.settle(500);
        return main.findViewById(R.id.gameSwitch);
    }

    private String types() {
        StringBuilder types = new StringBuilder();
        // Produces the same text as List.toString over the types, e.g. "[video, game]"; for an
        // empty queue it returns only "]".
        for (Video v : main.director.getVideos()) types.append(types.length() == 0 ? "[" : ", ").append(v.getType());
        return types.append("]").toString();
    }

    @SuppressWarnings("unchecked")
    private <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the runtime class, not its superclasses, so the field
        // must be declared there.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // The cast is unchecked: a wrong T fails only where the caller uses the value.
        return (T) f.get(owner);
    }
}
