package br.com.belvizo.babidiboo;

import static android.net.NetworkInfo.State.CONNECTED;
import static android.net.NetworkInfo.State.DISCONNECTED;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.belvizo.babidiboo.fragments.OptionsContainerFragment;
import br.com.belvizo.babidiboo.fragments.OptionsMainFragment;
import br.com.belvizo.babidiboo.fragments.ShopFragment;
import br.com.belvizo.babidiboo.model.ChannelList;
import br.com.belvizo.babidiboo.tv.TV2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Issue 14: the TV screen, TV search and TV deep links. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvScreenTest {

    /**
     * Sends a full press, down then up, as a remote would. No settle follows, so callers see only
     * the immediate reaction or settle themselves.
     */
    private static void key(TV2Activity tv, int code) {
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static void click(TV2Activity tv, int id) {
        tv.findViewById(id).performClick();
        Host.settle(250);
    }

    /**
     * Holds a touch at (1,1) for ms milliseconds before lifting it, so the duration alone
     * separates a short press from a long one.
     */
    private static void press(View v, long ms) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Host.settle(ms);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.settle(250);
    }

    /**
     * Replaces the active Wi-Fi network info with the given state, then broadcasts
     * CONNECTIVITY_ACTION, because receivers learn of the change only through that broadcast.
     */
    private static void network(NetworkInfo.State state) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.settle(250);
    }

    /**
     * The segment is a channel id, optionally followed by an underscore and a video id, as in
     * formas_fo2 for channel formas and video fo2.
     */
    private static Intent link(String segment) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("kidstv://video/" + segment));
    }

    private static String first(TV2Activity tv) {
        return tv.director.getFirstVideo().getId();
    }

    private static String channel() {
        return ChannelList.getInstance().getCurrentChannel().getId();
    }

    private static Fragment frag(TV2Activity tv, String tag) {
        return tv.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void launchPlaysTheFirstVideoWithoutGamesAndTracksTheConnection() {
        TV2Activity tv = Host.startHome(TV2Activity.class).get();
        // The default passed is true, so false proves the launch stored useGames as false.
        assertFalse(Host.prefs().getBoolean("useGames", true));
        assertEquals("babidibootv", channel());
        assertEquals(3, ((RecyclerView) tv.findViewById(R.id.channelList)).getAdapter().getItemCount());
        assertTrue(tv.playbackController.playerView.getPlayer().getPlayWhenReady());
        // Focus starts on the catchPlayerClick view over the player, not on any control.
        assertTrue(tv.findViewById(R.id.catchPlayerClick).isFocused());
        View banner = tv.findViewById(R.id.offlineMessage);
        assertEquals(View.GONE, banner.getVisibility());
        // The offline banner follows each broadcast: it shows on disconnect and hides again on
        // reconnect.
        network(DISCONNECTED);
        assertEquals(View.VISIBLE, banner.getVisibility());
        network(CONNECTED);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void mediaKeysTogglePlaybackAndNextPlaysTheNextItemThenAnAdBreak() {
        TV2Activity tv = Host.startHome(TV2Activity.class).get();
        // Play/pause while playing pauses, switches to menu mode and puts focus on the pause
        // button.
        key(tv, KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(tv.playbackController.isPlaying());
        assertEquals(TV2Activity.MODE_MENU, TV2Activity.controlsMode);
        assertTrue(tv.findViewById(R.id.pause).isFocused());
        key(tv, KEYCODE_MEDIA_PLAY);
        assertTrue(tv.playbackController.isPlaying());
        key(tv, KEYCODE_BACK);
        key(tv, KEYCODE_MEDIA_PAUSE);
        assertFalse(tv.playbackController.isPlaying());
        assertEquals(View.VISIBLE, tv.primaryControls.getVisibility());
        // Next at count 0 plays item 1, at count 1 a non-subscriber gets the ad break
        String next = tv.director.getVideos().get(1).getId();
        key(tv, KEYCODE_MEDIA_NEXT);
        assertEquals(next, first(tv));
        key(tv, KEYCODE_MEDIA_NEXT);
        // The 500 ms settle gives the ad break time to attach before it is looked up, and the
        // first video stays on item 1.
        Host.settle(500);
        assertEquals(next, first(tv));
        assertNotNull(frag(tv, "adBreak"));
    }

    @Test
    public void backHidesTheMenuClosesThePanelPopsFragmentsAndLeaves() throws Exception {
        Host.bindStore();
        TV2Activity tv = Host.startHome(TV2Activity.class).get();
        key(tv, KEYCODE_MEDIA_PAUSE);
        click(tv, R.id.moreContent);
        ((RecyclerView) tv.findViewById(R.id.channelList)).getChildAt(0).performClick();
        Host.settle(500);
        assertTrue(frag(tv, "shop") instanceof ShopFragment);
        key(tv, KEYCODE_BACK);
        Host.settle(250);
        // BACK removes the shop fragment and returns focus to the channel list.
        assertNull(frag(tv, "shop"));
        assertTrue(tv.findViewById(R.id.channelList).hasFocus());
        click(tv, R.id.config);
        OptionsContainerFragment options = (OptionsContainerFragment) frag(tv, "options");
        // The options pager holds a single page, and that page is the main options fragment.
        assertEquals(1, options.pager.getAdapter().getCount());
        assertTrue(options.getChildFragmentManager().getFragments().get(0) instanceof OptionsMainFragment);
        // Two BACKs are needed here: the first pops the options fragment, the second closes the
        // expanded panel, leaving menu mode.
        key(tv, KEYCODE_BACK);
        Host.settle(250);
        key(tv, KEYCODE_BACK);
        Host.settle(250);
        assertEquals(View.GONE, tv.expandedControls.getVisibility());
        assertEquals(TV2Activity.MODE_MENU, TV2Activity.controlsMode);
        // With the panel closed, one BACK hides the primary controls and only the next BACK
        // finishes the activity.
        key(tv, KEYCODE_BACK);
        assertEquals(View.GONE, tv.primaryControls.getVisibility());
        assertFalse(tv.isFinishing());
        key(tv, KEYCODE_BACK);
        assertTrue(tv.isFinishing());
    }

    @Test
    public void controlsHideLockSwitchChannelAndPlayQueueItems() {
        // Subscribing before launch is what later lets two nexts pass without an ad break.
        Host.subscribe();
        TV2Activity tv = Host.startHome(TV2Activity.class).get();
        key(tv, KEYCODE_MEDIA_PAUSE);
        // After 3250 ms without input, the primary controls are hidden and focus is back on
        // catchPlayerClick.
        Host.settle(3250);
        assertEquals(View.GONE, tv.primaryControls.getVisibility());
        assertTrue(tv.findViewById(R.id.catchPlayerClick).isFocused());
        click(tv, R.id.catchPlayerClick);
        View lock = tv.findViewById(R.id.lock);
        // A 250 ms press on the lock leaves next hidden, and a 1750 ms press shows it again, so
        // the hold length decides the outcome.
        press(lock, 250);
        assertEquals(View.GONE, tv.findViewById(R.id.next).getVisibility());
        press(lock, 1750);
        assertEquals(View.VISIBLE, tv.findViewById(R.id.next).getVisibility());
        click(tv, R.id.moreContent);
        RecyclerView channels = tv.findViewById(R.id.channelList);
        channels.getChildAt(0).performClick();
        // The channel-change view shows at once, but the channel itself changes only after the
        // 1500 ms settle.
        assertEquals(View.VISIBLE, tv.findViewById(R.id.channelChangeView).getVisibility());
        Host.settle(1500);
        assertEquals("animais", channel());
        assertEquals(3, channels.getAdapter().getItemCount());
        // Switching channel makes that channel's first video, an1, the director's first video.
        assertEquals("an1", first(tv));
        click(tv, R.id.catchPlayerClick);
        click(tv, R.id.moreContent);
        ((RecyclerView) tv.findViewById(R.id.contentList)).getChildAt(1).performClick();
        // Choosing the second content item shows the transition view at once, and an3 becomes
        // first only after 500 ms.
        assertEquals(View.VISIBLE, tv.findViewById(R.id.tvTransition).getVisibility());
        Host.settle(500);
        assertEquals("an3", first(tv));
        // For this subscriber, two nexts from an3 bring an2 to the front with no adBreak fragment,
        // unlike the non-subscriber in the media-key test.
        key(tv, KEYCODE_MEDIA_NEXT);
        key(tv, KEYCODE_MEDIA_NEXT);
        Host.settle(500);
        assertNull(frag(tv, "adBreak"));
        assertEquals("an2", first(tv));
    }

    @Test
    public void deepLinkOpensTheShopWithoutSubscriptionAndPlaysFromTheVideoForASubscriber() throws Exception {
        Host.bindStore();
        assertEquals(TV2Activity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link("formas_fo2"), 0).activityInfo.name);
        ActivityController<TV2Activity> home = Host.startHome(TV2Activity.class);
        TV2Activity tv = home.get();
        // newIntent delivers the link to the activity already running rather than starting a new
        // one.
        home.newIntent(link("formas_fo2"));
        Host.settle(500);
        // Without a subscription the link opens the shop, leaves playback paused and keeps the
        // current channel.
        assertTrue(frag(tv, "shop") instanceof ShopFragment);
        assertFalse(tv.playbackController.isPlaying());
        assertEquals("babidibootv", channel());
        key(tv, KEYCODE_BACK);
        // After BACK closes the shop, subscribing makes the same link switch both the channel and
        // the video.
        Host.subscribe();
        home.newIntent(link("formas_fo2"));
        Host.settle(250);
        assertEquals("formas", channel());
        assertEquals("fo2", first(tv));
        assertTrue(tv.playbackController.isPlaying());
        // An unknown video id falls back to the named channel's first video, mu1.
        home.newIntent(link("musicas_unknown"));
        Host.settle(250);
        assertEquals("musicas", channel());
        assertEquals("mu1", first(tv));
        // A link naming only a channel plays that channel from its first video, an1.
        home.newIntent(link("animais"));
        Host.settle(250);
        assertEquals("animais", channel());
        assertEquals("an1", first(tv));
        // A link with no segment changes nothing, so the channel stays animais.
        home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kidstv://video")));
        Host.settle(250);
        assertEquals("animais", channel());
    }

    @Test
    public void searchListsTheVideosOfMatchingChannelsAndTheManifestPointsTvSearchAtIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://br.com.belvizo.babidiboo.search/search_suggest_query");
        // The search term comes from selectionArgs. "MÚS" matches the Músicas channel despite the
        // different case, and the result lists that channel's two videos.
        Cursor rows = app.getContentResolver().query(uri, null, " ?", new String[] {"MÚS"}, null);
        assertEquals(2, rows.getCount());
        rows.moveToLast();
        // The last row's fifth column, musicas_mu2, has the same channel_video form that link()
        // builds.
        assertEquals("Canção da chuva|Músicas|https://thumbs-cdn.example/thumbs/musicas/ep2/thumb.png|application/octet-stream|musicas_mu2|2018",
                String.join("|", rows.getString(0), rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4), rows.getString(5)));
        // A term matching no channel gives an empty cursor, not null.
        assertEquals(0, app.getContentResolver().query(uri, null, " ?", new String[] {"TV"}, null).getCount());
        // The searchable XML is found through the android.app.searchable meta-data that the
        // manifest attaches to TV2Activity.
        XmlResourceParser searchable = app.getResources().getXml(app.getPackageManager().getActivityInfo(
                new ComponentName(app, TV2Activity.class), PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable"));
        // Advances past the document start to the root element, so the attribute is read from the
        // searchable tag itself.
        while (searchable.next() != XmlResourceParser.START_TAG) { }
        assertEquals("br.com.belvizo.babidiboo.search", searchable.getAttributeValue("http://schemas.android.com/apk/res/android", "searchSuggestAuthority"));
    }
}
