/*
 * Robolectric tests of channel downloads for offline play and of streaming. cdn() writes HLS
 * assets to a temporary folder and serves them through StandInCdn at the URL stored as
 * "cdnBaseUrl". The tests switch a channel row on in the options' downloads tab and run the
 * DownloadService that the list started. They then compare the stored mp4 files with the decrypted
 * segments and check the channel's boolean preference. They cover variant choice, the shop for
 * non-subscribers, deletion, playback from a file, errors in keys, segments, storage and address,
 * and keeping files after a lapsed subscription.
 */
package br.com.belvizo.babidiboo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.belvizo.babidiboo.activities.MainActivity;
import br.com.belvizo.babidiboo.model.Channel;
import br.com.belvizo.babidiboo.model.ChannelList;
import br.com.belvizo.babidiboo.support.download.DownloadQueue;
import br.com.belvizo.babidiboo.support.download.DownloadService;

import cdn.StandInCdn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Issue 11: downloads for offline play from the stand-in CDN, and streaming from it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * 16 bytes, so an AES-128 key. The same bytes are served as the key file and used by encrypt,
     * so decrypted downloads must equal the plain resources.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();
    /**
     * Hex IV written into the playlists; cdn() turns it into bytes for encryption.
     */
    private static final String IV = "0102030405060708090a0b0c0d0e0f10";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private StandInCdn cdn;
    /**
     * The CDN's folder, set by cdn(); it is null until cdn() runs.
     */
    private File root;
    /**
     * Downloads land here as channel/video.mp4, for example "animais/ep1.mp4".
     */
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    @After
    public void stopCdn() {
        // Every test calls cdn() first, so cdn is set here.
        cdn.stop();
    }

    @Test
    public void subscriberDownloadsAChannelFromTheBestVariant() throws Exception {
        cdn("animais/ep1", "animais/ep2", "animais/ep3");
        storageMb(400);
        Host.subscribe();
        RecyclerView list = downloads(Host.startHome(MainActivity.class).get());
        // Three channel rows; row 0 is the "animais" channel and row 1 is "Músicas".
        assertEquals(3, list.getChildCount());
        assertEquals("Músicas", ((TextView) list.getChildAt(1).findViewById(R.id.downloadChannel)).getText());
        assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.downloadThumb)).getDrawable());
        View row = list.getChildAt(0);
        Switch toggle = row.findViewById(R.id.downloadSwitch);
        assertFalse(toggle.isChecked());
        toggle.setChecked(true);
        // The switch is hidden while downloading, and the progress text takes its place.
        assertEquals(View.GONE, toggle.getVisibility());
        assertEquals("Baixando 1 de 3", ((TextView) row.findViewById(R.id.downloadProgress)).getText());
        // Row 0 must be the row the started service was asked to download.
        runDownloadService(0);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        boolean progressShown = false;
        // Polls up to 80 × 250 ms = 20 s for the channel's preference to turn true. Meanwhile it
        // records whether progress notification 1009 ever appeared.
        for (int i = 0; i < 80 && !Host.prefs().getBoolean("animais", false); i++) {
            Host.settle(250);
            progressShown |= shadowOf(notifications).getNotification(1009) != null;
        }
        Host.settle(250);
        assertTrue(Host.prefs().getBoolean("animais", false));
        assertTrue(progressShown);
        // The progress notification is removed when the channel finishes.
        assertNull(shadowOf(notifications).getNotification(1009));
        for (String video : new String[] {"ep1", "ep2", "ep3"}) {
            // Only the hi variant's segments decrypt to seg0 then seg1, so this proves the
            // higher-bandwidth variant was downloaded.
            assertArrayEquals(plain("seg0.ts", "seg1.ts"), Files.readAllBytes(new File(files, "animais/" + video + ".mp4").toPath()));
        }
        row = laidOut(list).getChildAt(0);
        // After a new layout, the row reports all three videos done.
        assertEquals("Baixando 3 de 3", ((TextView) row.findViewById(R.id.downloadProgress)).getText());
    }

    @Test
    public void withoutSubscriptionTheSwitchOpensTheShop() throws Exception {
        cdn();
        Host.bindStore();
        MainActivity main = Host.startHome(MainActivity.class).get();
        Switch toggle = downloads(main).getChildAt(0).findViewById(R.id.downloadSwitch);
        toggle.setChecked(true);
        Host.settle(500);
        // Without a subscription, the switch flips back and opens the shop, and nothing is marked
        // as downloaded.
        assertFalse(toggle.isChecked());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("shop"));
        assertFalse(Host.prefs().getBoolean("animais", false));
    }

    @Test
    public void switchingADownloadedChannelOffDeletesItsVideos() throws Exception {
        cdn();
        Host.subscribe();
        Host.prefs().edit().putBoolean("musicas", true).commit();
        // The file contents are arbitrary; only their existence matters here.
        for (String video : new String[] {"ep1", "ep2"}) write(new File(files, "musicas/" + video + ".mp4"), KEY);
        Switch toggle = downloads(Host.startHome(MainActivity.class).get()).getChildAt(1).findViewById(R.id.downloadSwitch);
        assertTrue(toggle.isChecked());
        toggle.setChecked(false);
        Host.settle(250);
        // Both files must be gone and the preference cleared.
        assertFalse(new File(files, "musicas/ep1.mp4").exists() || new File(files, "musicas/ep2.mp4").exists());
        assertFalse(Host.prefs().getBoolean("musicas", false));
    }

    @Test
    public void downloadedVideoPlaysFromItsFileOtherStreamsFromTheCdn() throws Exception {
        cdn("animais/ep2", "animais/ep3");
        write(new File(files, "animais/ep1.mp4"), plain("seg0.ts", "seg1.ts"));
        // Turning games off keeps only videos in the list, so the ids played are an1, an2 and an3
        // in a row.
        Host.prefs().edit().putBoolean("useGames", false).commit();
        ((ZUApplication) RuntimeEnvironment.getApplication()).loadGamesPreference();
        Host.subscribe();
        MainActivity main = Host.startHome(MainActivity.class).get();
        main.findViewById(R.id.pause).performClick();
        // Row 1 of the channel list is Animais; the laidOut call creates the rows before the
        // click.
        laidOut(main.findViewById(R.id.channelList)).getChildAt(1).performClick(); // Animais
        String played = "";
        // Polls up to 200 × 250 ms = 50 s, appending each new id while Animais is the current
        // channel. ep1 exists only as a file, because cdn() publishes only ep2 and ep3.
        for (int i = 0; i < 200 && !played.endsWith("an3"); i++) {
            Host.settle(250);
            String now = main.director.getFirstVideo().getId();
            if (ChannelList.getInstance().getCurrentChannel().getId().equals("animais") && !played.endsWith(now)) {
                played += " " + now;
                // The player takes an end for real only 2 s of wall time after the last one, and
                // the host's clock runs faster than the wall's.
                Thread.sleep(2100);
            }
        }
        assertEquals("ep1 ended from its file, ep2 from the stream", " an1 an2 an3", played);
    }

    @Test
    public void errorPathsKeyWithoutIvMissingVideoAndLowStorage() throws Exception {
        cdn("formas/ep3", "musicas/ep1", "musicas/ep2");
        // A key tag with a relative URI and no IV, so the downloader must derive the IV the way
        // HLS does for a tag without one, from the segment's media sequence number.
        write(new File(root, "output/formas/ep1/master.m3u8"), ("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k\"\n"
                + "#EXTINF:1.0,\ns.ts\n#EXT-X-ENDLIST\n").getBytes());
        write(new File(root, "output/formas/ep1/k"), KEY);
        // Encrypted with the IV that rule gives the first segment, so only that derivation yields
        // seg0.
        write(new File(root, "output/formas/ep1/s.ts"), encrypt(resource("seg0.ts"), new byte[16]));
        storageMb(400);
        Host.subscribe();
        MainActivity main = Host.startHome(MainActivity.class).get();
        RecyclerView list = downloads(main);
        ((Switch) list.getChildAt(2).findViewById(R.id.downloadSwitch)).setChecked(true);
        runDownloadService(2);
        for (int i = 0; i < 80 && !Host.prefs().getBoolean("formas", false); i++) Host.settle(250);
        assertArrayEquals(resource("seg0.ts"), Files.readAllBytes(new File(files, "formas/ep1.mp4").toPath()));
        // ep2 has no files on the CDN, so it leaves no file, and the queue must still go on to
        // ep3.
        assertFalse(new File(files, "formas/ep2.mp4").exists());
        assertTrue("the queue went on after ep2", new File(files, "formas/ep3.mp4").exists());

        // 50 MiB free, below what the downloader is meant to need.
        storageMb(50);
        ((Switch) laidOut(list).getChildAt(1).findViewById(R.id.downloadSwitch)).setChecked(true);
        runDownloadService(1);
        for (int i = 0; i < 80 && !new File(files, "musicas/ep1.mp4").exists(); i++) Host.settle(250);
        // A further 10 s gives ep2 time to start if the queue had not been cleared.
        for (int i = 0; i < 40; i++) Host.settle(250);
        assertFalse("the queue was cleared", new File(files, "musicas/ep2.mp4").exists());
        storageMb(400);
        main.onClickClose(null);
        Host.settle(500);
        list = downloads(main); // opened again
        Switch again = list.getChildAt(1).findViewById(R.id.downloadSwitch);
        // After reopening, the row shows its switch again instead of staying in a downloading
        // state.
        assertEquals(View.VISIBLE, again.getVisibility());
        again.setChecked(true);
        runDownloadService(1);
        for (int i = 0; i < 80 && !Host.prefs().getBoolean("musicas", false); i++) Host.settle(250);
        assertTrue("a later download starts", new File(files, "musicas/ep2.mp4").exists());
        // Exactly one copy of seg0 and seg1 means the file was rewritten, not appended to.
        assertArrayEquals("a new download starts from an empty file", plain("seg0.ts", "seg1.ts"),
                Files.readAllBytes(new File(files, "musicas/ep1.mp4").toPath()));
    }

    @Test
    public void failedSegmentOrKeyLeavesNoFileKeysChangeInOrderAndABadAddressStopsNoQueue() throws Exception {
        cdn("musicas/ep1", "musicas/ep2");
        // An absolute key URL, to check that URIs are not always resolved against the playlist.
        String key = cdn.getBaseUrl() + "/output/k";
        write(new File(root, "output/k"), KEY);
        byte[] iv2 = new byte[16];
        // IV=0x02 has to be read as the 16-byte big-endian value 2, which is what iv2 holds.
        iv2[15] = 2;
        // Two key tags in one playlist, with a different IV per segment; the file equals seg0 then
        // seg1 only if each tag applies from its own position on.
        write(new File(root, "output/animais/ep1/master.m3u8"), ("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + key + "\",IV=0x" + IV
                + "\n#EXTINF:1.0,\ns0.ts\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + key + "\",IV=0x02\n#EXTINF:1.0,\ns1.ts\n#EXT-X-ENDLIST\n").getBytes());
        write(new File(root, "output/animais/ep1/s0.ts"), encrypt(resource("seg0.ts"), new java.math.BigInteger(IV, 16).toByteArray()));
        write(new File(root, "output/animais/ep1/s1.ts"), encrypt(resource("seg1.ts"), iv2));
        write(new File(root, "output/animais/ep2/master.m3u8"), "#EXTM3U\n#EXTINF:1.0,\ns0.ts\n#EXTINF:1.0,\ns1.ts\n#EXT-X-ENDLIST\n".getBytes());
        write(new File(root, "output/animais/ep2/s0.ts"), resource("seg0.ts")); // s1.ts is missing
        // The key at "none" is never written, so fetching it fails and ep3 must leave no file.
        write(new File(root, "output/animais/ep3/master.m3u8"), "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"none\"\n#EXTINF:1.0,\ns0.ts\n#EXT-X-ENDLIST\n".getBytes());
        write(new File(root, "output/animais/ep3/s0.ts"), encrypt(resource("seg0.ts"), new byte[16]));
        storageMb(400);
        Host.subscribe();
        MainActivity main = Host.startHome(MainActivity.class).get();
        RecyclerView list = downloads(main);
        ((Switch) list.getChildAt(0).findViewById(R.id.downloadSwitch)).setChecked(true);
        runDownloadService(0);
        // Index 2 of the ChannelList, whose order differs from the rows of the downloads list.
        Channel animais = ChannelList.getInstance().getChannels().get(2);
        for (int i = 0; i < 80 && !DownloadQueue.getInstance().isChannelQueued(animais); i++) Host.settle(250);
        long longestWait = 0;
        // Times each settle while the channel stays queued; a key fetch on the main thread would
        // stretch one past 1.5 s.
        for (int i = 0; i < 80 && DownloadQueue.getInstance().isChannelQueued(animais); i++) {
            long start = System.currentTimeMillis();
            Host.settle(250);
            longestWait = Math.max(longestWait, System.currentTimeMillis() - start);
        }
        assertTrue("the main thread waits for no key: " + longestWait + " ms", longestWait < 1500);
        assertArrayEquals(plain("seg0.ts", "seg1.ts"), Files.readAllBytes(new File(files, "animais/ep1.mp4").toPath()));
        assertFalse("a segment is missing", new File(files, "animais/ep2.mp4").exists());
        assertFalse("the key is missing", new File(files, "animais/ep3.mp4").exists());
        // A channel with failed videos is not marked as downloaded.
        assertFalse(Host.prefs().getBoolean("animais", false));

        // Only the scheme is changed, from "http" to "htp", so no request can be made.
        Host.prefs().edit().putString("cdnBaseUrl", "htp" + cdn.getBaseUrl().substring(4)).commit(); // mistyped
        ((Switch) laidOut(list).getChildAt(1).findViewById(R.id.downloadSwitch)).setChecked(true);
        runDownloadService(1);
        main.onClickClose(null);
        Host.settle(500);
        Switch again = downloads(main).getChildAt(1).findViewById(R.id.downloadSwitch);
        // The failed start must not leave the row stuck; its switch is usable again.
        assertEquals(View.VISIBLE, again.getVisibility());
        Host.prefs().edit().putString("cdnBaseUrl", cdn.getBaseUrl()).commit();
        again.setChecked(true);
        runDownloadService(1);
        for (int i = 0; i < 80 && !Host.prefs().getBoolean("musicas", false); i++) Host.settle(250);
        assertTrue(new File(files, "musicas/ep2.mp4").exists());
    }

    /** The CDN's folder: each asset's master playlist names two variants; the better one has the video. */
    private void cdn(String... assets) throws Exception {
        root = tmp.newFolder("cdn");
        // Each variant's playlist: one AES-128 key at "key" relative to the variant folder, the
        // shared IV, and two 1 s segments.
        String media = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-KEY:METHOD=AES-128,URI=\"key\",IV=0x" + IV + "\n"
                + "#EXTINF:1.0,\ns0.ts\n#EXTINF:1.0,\ns1.ts\n#EXT-X-ENDLIST\n";
        // The IV's first byte is nonzero and below 0x80, so toByteArray returns exactly 16 bytes,
        // with no sign byte and no dropped leading zero.
        byte[] iv = new java.math.BigInteger(IV, 16).toByteArray();
        for (String asset : assets) {
            File dir = new File(root, "output/" + asset);
            // The hi variant at 800000 must win over lo at 200000. The I-frame entry at 900000 has
            // a higher bandwidth but must be ignored.
            write(new File(dir, "master.m3u8"), ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nhi/m.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=200000\nlo/m.m3u8\n"
                    + "#EXT-X-I-FRAME-STREAM-INF:BANDWIDTH=900000,URI=\"hi/i.m3u8\"\n").getBytes());
            for (String variant : new String[] {"hi", "lo"}) {
                write(new File(dir, variant + "/m.m3u8"), media.getBytes());
                write(new File(dir, variant + "/key"), KEY);
                // lo's s0 holds seg1, so a download from lo gives seg1 twice and fails the
                // comparison.
                write(new File(dir, variant + "/s0.ts"), encrypt(resource(variant.equals("hi") ? "seg0.ts" : "seg1.ts"), iv));
                write(new File(dir, variant + "/s1.ts"), encrypt(resource("seg1.ts"), iv));
            }
        }
        cdn = new StandInCdn(root, "CDN_USERNAME:CDN_PASSWORD", "YOUR_USERNAME:YOUR_PASSWORD");
        // The app reads the CDN address from this preference, which is why the mistyped-address
        // test can change it.
        Host.prefs().edit().putString("cdnBaseUrl", cdn.getBaseUrl()).commit();
    }

    private static void storageMb(int mb) {
        // ShadowStatFs counts 4096-byte blocks, so mb × 256 blocks is mb MiB; for example, 400
        // gives 102400 blocks. The total of 1 << 20 blocks is 4 GiB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, mb * 256, mb * 256);
    }

    /** Options, then the downloads tab. */
    private static RecyclerView downloads(MainActivity main) {
        // Opens the options, switches to the downloads tab, and returns its list laid out.
        main.onClickConfig(main.findViewById(R.id.config));
        Host.settle(1000);
        Fragment options = main.getSupportFragmentManager().findFragmentByTag("options");
        // The options' first child fragment holds the tabs, and the second holds the list once the
        // tab is open.
        options.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.opDownloaded).performClick();
        Host.settle(500);
        return laidOut(options.getChildFragmentManager().getFragments().get(1).getView().findViewById(R.id.downloadList));
    }

    /** The system runs the service the list started. */
    private static void runDownloadService(int row) {
        Intent started;
        do {
            // Skips services started by other parts of the app until it reaches a DownloadService
            // start.
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!DownloadService.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName()));
        // The "content" extra carries the row index, and -1 if it is missing.
        assertEquals(row, started.getIntExtra("content", -1));
        // Runs the service as the system would, with flags 0 and start id 1.
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // measure(0, 0) gives an unspecified size, and layout at 2000 × 2000 makes the
        // RecyclerView create rows for the test to read.
        list.measure(0, 0);
        list.layout(0, 0, 2000, 2000);
        return list;
    }

    private static byte[] resource(String name) throws Exception {
        // Reads the segment from the test resources under /hls.
        return DownloadsTest.class.getResourceAsStream("/hls/" + name).readAllBytes();
    }

    /**
     * The expected file content: the plain segments joined in order.
     */
    private static byte[] plain(String... segments) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String segment : segments) out.write(resource(segment));
        return out.toByteArray();
    }

    private static byte[] encrypt(byte[] plain, byte[] iv) throws Exception {
        // HLS AES-128 uses CBC with PKCS#7 padding, which Java names PKCS5Padding for AES.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(plain);
    }

    private static void write(File file, byte[] bytes) throws Exception {
        // Creates folders such as output/asset/hi before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    @Test
    public void aChannelStillStoredAsDownloadedAfterTheSubscriptionLapsedKeepsItsVideosWhenListed() throws Exception {
        cdn();
        // Marked as downloaded without Host.subscribe, as when a subscription has lapsed.
        Host.prefs().edit().putBoolean("musicas", true).commit();
        write(new File(files, "musicas/ep1.mp4"), KEY);
        MainActivity main = Host.startHome(MainActivity.class).get();
        Switch toggle = downloads(main).getChildAt(1).findViewById(R.id.downloadSwitch);
        assertTrue(toggle.isChecked());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("shop"));
        // Listing must neither open the shop nor delete the channel's files or its flag.
        assertTrue(new File(files, "musicas/ep1.mp4").exists() && Host.prefs().getBoolean("musicas", false));
    }
}
