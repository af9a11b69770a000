/*
 * Robolectric tests of the ad break shown when Next is pressed. On the phone they check the
 * child-directed ad settings, the ad over the paused player, and that the next item starts only
 * after the ad. They also check that a subscriber gets no ad. On TV they check AdBreakFragment in
 * adBreakContainer with the player GONE, both when the ad runs out and when the shop opened from
 * the break is closed. Waits use bounded polling loops of Host.settle.
 */
package br.com.belvizo.babidiboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import br.com.belvizo.babidiboo.activities.MainActivity;
import br.com.belvizo.babidiboo.fragments.AdBreakFragment;
import br.com.belvizo.babidiboo.model.Video;
import br.com.belvizo.babidiboo.tv.TV2Activity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.instream.InstreamAdView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class AdBreakTest {

    /**
     * Marking the tutorial as shown lets the home screen open straight onto the player.
     */
    private static MainActivity startPhone() {
        Host.prefs().edit().putBoolean("didShowedTutorial", true).commit();
        return Host.startHome(MainActivity.class).get();
    }

    @Before
    public void displayTicksInRealTime() {
        ShadowChoreographer.setPaused(true);
    }

    /** The child shows the controls, pauses the video and taps Next. */
    private static Video pauseAndNext(MainActivity main) {
        // Read before pressing Next, while index 1 is still the item that comes next.
        Video next = main.director.getVideos().get(1);
        // The controls appear only after the tap on the catch area, so pause and next have to be
        // clicked after it.
        main.findViewById(R.id.catchPlayerClick).performClick();
        main.findViewById(R.id.pause).performClick();
        main.findViewById(R.id.next).performClick();
        Host.settle(1000);
        return next;
    }

    @Test
    public void phoneNextShowsTheAdOverThePausedPlayerThenPlaysTheNextItem() {
        MainActivity main = startPhone();
        // 1 is the Mobile Ads value for treating requests as child-directed; "G" caps the content
        // rating for ads.
        assertEquals(1, MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());
        assertEquals("G", MobileAds.getRequestConfiguration().getMaxAdContentRating());
        Video current = main.director.getFirstVideo();
        Video next = pauseAndNext(main);

        ViewGroup ads = main.findViewById(R.id.adBreakContainer);
        // The break shows exactly one child, the InstreamAdView.
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof InstreamAdView);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.logo).getVisibility());
        assertFalse(main.playbackController.isPlaying());
        // The current item must not change while the ad runs.
        assertSame(current, main.director.getFirstVideo());

        // Polls for at most 24 × 250 ms = 6 s for the ad to end and empty the container.
        for (int i = 0; i < 24 && ads.getChildCount() > 0; i++) Host.settle(250);
        assertEquals(0, ads.getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.logo).getVisibility());
        // After the break, the item read before Next is at the head of the list.
        assertSame(next, main.director.getFirstVideo());
    }

    @Test
    public void subscriberGetsNoAd() throws Exception {
        Host.subscribe();
        MainActivity main = startPhone();
        Video next = pauseAndNext(main);
        // No ad view is added for a subscriber, and Next still advances at once.
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.adBreakContainer)).getChildCount());
        assertSame(next, main.director.getFirstVideo());
        // adLoaded is private, so the test reads it by reflection to show that no ad was even
        // requested.
        Field loaded = MainActivity.class.getDeclaredField("adLoaded");
        loaded.setAccessible(true);
        assertFalse(loaded.getBoolean(main));
    }

    /**
     * The first video ends and the next one starts (the counter's first advance); then Next on the
     * remote. Returns the item the break leads to.
     */
    private static Video tvAdBreak(TV2Activity tv) {
        // Polls up to 80 × 250 ms = 20 s for lastDisplayMode to leave 0; the extra 1250 ms lets
        // the next item start.
        for (int i = 0; i < 80 && tv.playbackController.lastDisplayMode == 0; i++) Host.settle(250);
        Host.settle(1250);
        // The remote's Next key, not a button click, starts the break on TV.
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        Host.settle(1000);
        Fragment adBreak = tv.getSupportFragmentManager().findFragmentByTag("adBreak");
        assertTrue(adBreak instanceof AdBreakFragment);
        // The break must sit in adBreakContainer, above the player.
        assertEquals(R.id.adBreakContainer, ((View) adBreak.getView().getParent()).getId());
        assertEquals(View.GONE, tv.playbackController.playerView.getVisibility());
        // Index 1 is where the break leads once it ends.
        return tv.director.getVideos().get(1);
    }

    private static void assertNextPlaysAfterTheBreak(TV2Activity tv, Video next) {
        // The break is gone, the player is visible again, and the item read earlier is now first.
        assertNull(tv.getSupportFragmentManager().findFragmentByTag("adBreak"));
        assertEquals(View.VISIBLE, tv.playbackController.playerView.getVisibility());
        assertSame(next, tv.director.getFirstVideo());
    }

    @Test
    @Config(qualifiers = "television")
    public void tvShowsTheAdBreakThenTheNextItem() {
        TV2Activity tv = Host.startHome(TV2Activity.class).get();
        Video next = tvAdBreak(tv);
        // The same 6 s bound as on the phone, this time waiting for the fragment tagged "adBreak"
        // to go away.
        for (int i = 0; i < 24 && tv.getSupportFragmentManager().findFragmentByTag("adBreak") != null; i++) Host.settle(250);
        assertNextPlaysAfterTheBreak(tv, next);
    }

    @Test
    @Config(qualifiers = "television")
    public void tvShopOpenedFromTheAdBreakEndsItWhenClosed() throws Exception {
        // The store must be bound, or opening the shop would have no billing service behind it.
        Host.bindStore();
        TV2Activity tv = Host.startHome(TV2Activity.class).get();
        Video next = tvAdBreak(tv);
        // OK on the remote reaches the focused view: the break's shop button
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // A full press, down then up, is needed for the click to fire.
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        Host.settle(500);
        // Confirms that the shop came from the break, since that flag is what makes closing it end
        // the break.
        assertTrue(tv.getSupportFragmentManager().findFragmentByTag("shop").getArguments().getBoolean("isFromAdBreak"));
        // Back closes the shop, and with it the break.
        tv.onBackPressed();
        Host.settle(1000);
        assertNextPlaysAfterTheBreak(tv, next);
    }
}
