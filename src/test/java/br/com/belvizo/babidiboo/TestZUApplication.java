package br.com.belvizo.babidiboo;

import br.com.belvizo.babidiboo.activities.MainActivity;
import br.com.belvizo.babidiboo.model.ChannelList;
import br.com.belvizo.babidiboo.session.SubscriptionManager;
import br.com.belvizo.babidiboo.session.SubscriptionStore;
import br.com.belvizo.babidiboo.support.SoundManager;
import br.com.belvizo.babidiboo.support.cast.CastSessionManager;
import br.com.belvizo.babidiboo.support.download.DownloadQueue;
import br.com.belvizo.babidiboo.support.purchase.BillingManager;
import br.com.belvizo.babidiboo.support.purchase.SubscriptionSync;
import br.com.belvizo.babidiboo.tv.TV2Activity;

import com.airbnb.lottie.LottieTask;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.LinkedList;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part under Robolectric (robolectric.properties names this class): the media framework
 * knows each clip (1 s), Lottie files load inline, and each test starts a fresh process, so the
 * app's process-wide singletons, which Robolectric keeps between tests, are cleared first.
 */
public class TestZUApplication extends ZUApplication {

    @Override
    public void onCreate() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        LottieTask.EXECUTOR = Runnable::run;
        try {
            set(SubscriptionManager.class, null, "instance", null);
            set(SubscriptionStore.class, null, "instance", null);
            set(SubscriptionSync.class, null, "instance", null);
            set(SoundManager.class, null, "soundManager", null);
            set(BillingManager.class, BillingManager.getInstance(), "service", null);
            set(BillingManager.class, BillingManager.getInstance(), "initialSyncDone", false);
            Constructor<CastSessionManager> cast = CastSessionManager.class.getDeclaredConstructor();
            cast.setAccessible(true);
            set(CastSessionManager.class, null, "INSTANCE", cast.newInstance());
            set(DownloadQueue.class, DownloadQueue.getInstance(), "queue", new LinkedList<>());
            set(DownloadQueue.class, DownloadQueue.getInstance(), "isDownloading", false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        MainActivity.isCasting = false;
        MainActivity.lockHeld = false;
        TV2Activity.isTouchHeld = false;
        TV2Activity.controlsMode = 0;
        super.onCreate();
        ChannelList.getInstance().reset();
    }

    static void set(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
