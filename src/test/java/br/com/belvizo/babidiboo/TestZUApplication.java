/*
 * Prepares each test's process before the real application starts. It matches the UI mode service
 * to a television configuration, installs the Bouncy Castle provider, gives every media source a
 * fixed duration and makes Lottie run its tasks on the calling thread. It then resets static
 * singletons and flags of the app and of the stubbed libraries by reflection. Only after all of
 * that does super.onCreate() run, and the channel list is reset last.
 */
package br.com.belvizo.babidiboo;

import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.res.Configuration;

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
import com.facebook.AccessToken;
import com.facebook.login.DeviceLoginManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.Map;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part under Robolectric (robolectric.properties names this class): a "television"
 * qualifier makes the UI mode service report a TV, the platform's AES/PKCS7 cipher is there, the
 * media framework knows each clip (1 s), Lottie files load inline, and each test starts a fresh process, so the
 * process-wide singletons of the app and the stand-ins, which Robolectric keeps between tests, are
 * cleared first.
 */
public class TestZUApplication extends ZUApplication {

    @Override
    public void onCreate() {
        // The qualifier only sets the configuration's uiMode bits. UiModeManager keeps its own
        // mode type, so it is set to match here for code that asks the service instead of the
        // configuration.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
            shadowOf((UiModeManager) getSystemService(UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        }
        // This runs in every test's onCreate. Security.addProvider returns -1 and changes nothing
        // when a provider with the same name is already installed, so repeats are harmless.
        Security.addProvider(new BouncyCastleProvider());
        // MediaInfo(1000, 0) means a 1000 ms duration and a 0 ms preparation delay, whatever the
        // source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Lottie's loading tasks now run inline on the thread that submits them, so compositions
        // are ready without waiting on another thread.
        LottieTask.EXECUTOR = Runnable::run;
        try {
            for (Class<?> type : new Class<?>[] {SubscriptionManager.class, SubscriptionStore.class, SubscriptionSync.class,
                    FirebaseAuth.class, FirebaseDatabase.class, FirebaseRemoteConfig.class, CastContext.class,
                    LoginManager.class, DeviceLoginManager.class}) {
                set(type, null, "instance", null);
            }
            set(SoundManager.class, null, "soundManager", null);
            set(MobileAds.class, null, "requestConfiguration", new RequestConfiguration.Builder().build());
            // The static issued map is cleared in place, so the same map object stays in use with
            // no entries.
            Field issued = AccessToken.class.getDeclaredField("issued");
            issued.setAccessible(true);
            ((Map<?, ?>) issued.get(null)).clear();
            RemoteMediaClient.setReceiverStreamDuration(60000);
            set(BillingManager.class, BillingManager.getInstance(), "service", null);
            set(BillingManager.class, BillingManager.getInstance(), "initialSyncDone", false);
            // The declared constructor is opened by reflection so that INSTANCE gets a new object,
            // rather than the null the other singletons receive.
            Constructor<CastSessionManager> cast = CastSessionManager.class.getDeclaredConstructor();
            cast.setAccessible(true);
            set(CastSessionManager.class, null, "INSTANCE", cast.newInstance());
            set(DownloadQueue.class, DownloadQueue.getInstance(), "queue", new LinkedList<>());
            set(DownloadQueue.class, DownloadQueue.getInstance(), "isDownloading", false);
        } catch (ReflectiveOperationException e) {
            // Any missing field or constructor stops startup, so a renamed member shows up as an
            // error instead of leaving state over from the previous test.
            throw new IllegalStateException(e);
        }
        MainActivity.isCasting = false;
        MainActivity.lockHeld = false;
        TV2Activity.isTouchHeld = false;
        TV2Activity.controlsMode = 0;
        // The parent onCreate runs only after every static above has been reset, so it starts from
        // cleared singletons and flags.
        super.onCreate();
        // This reset comes after super.onCreate(), so the channel list ends in its reset state
        // whatever the parent did to it.
        ChannelList.getInstance().reset();
    }

    /**
     * A null target writes a static field. getDeclaredField finds only fields declared on the
     * given type itself, never inherited ones, and throws NoSuchFieldException otherwise.
     */
    static void set(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
