/*
 * Robolectric tests of the first-run flow in OnboardActivity. The three pager pages are driven by
 * clicking buttons inside the adapter's cached fragments. Outcomes are read from preferences,
 * started intents and services, the two analytics log tags and SoundManager's private players.
 * Purchases go through Host.bindStore: tapShop starts the store's purchase screen and deliver
 * feeds a result back through onActivityResult, where only a result carrying the sent payload is
 * recorded. The last tests reach onboarding from the other side, by signing out of MainActivity or
 * as a returning user on a television device.
 */
package br.com.belvizo.babidiboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.widget.TextView;

import br.com.belvizo.babidiboo.activities.MainActivity;
import br.com.belvizo.babidiboo.activities.OnboardActivity;
import br.com.belvizo.babidiboo.adapters.SectionsPagerAdapter;
import br.com.belvizo.babidiboo.session.SubscriptionManager;
import br.com.belvizo.babidiboo.support.SoundManager;
import br.com.belvizo.babidiboo.support.ZUFirebaseInstance;
import br.com.belvizo.babidiboo.tv.TV2Activity;

import com.android.vending.billing.InAppBillingStore;
import com.google.firebase.auth.FirebaseAuth;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * Both SKUs are among the products that Host.bindStore registers.
     */
    private static final String SUB_30_1 = "br.com.belvizo.babidiboo.sub.30.1";
    private static final String SUB_30_2 = "br.com.belvizo.babidiboo.sub.30.2";


    @Test
    @Config(qualifiers = "sw600dp")
    public void freshInstallWalksOnboardingWithNotificationsAndSkipsToMainScreen() throws Exception {
        // launch() starts onboarding directly, as on a fresh install with seenOnboard unset.
        OnboardActivity onboard = Host.launch().get();
        Host.settle(250);
        assertEquals(0, onboard.pager.getCurrentItem());
        // The first page starts the background music and its own voice line.
        assertTrue(soundManagerField("musicPlayer", MediaPlayer.class).isPlaying());
        assertTrue(voices().wasResourcePlayed(R.raw.on_assista_1));

        tap(onboard, 0, R.id.onBtn);
        assertEquals(1, onboard.pager.getCurrentItem());
        assertNotEquals(2, (int) get(TransitionDrawable.class, "mTransitionState",
                onboard.findViewById(R.id.onContainer).getBackground()));
        assertTrue(voices().wasResourcePlayed(R.raw.on_notificacoes_audio1));

        // Accepting notifications stores useFirebase, starts ZUFirebaseInstance, logs to both
        // analytics tags and moves to the shop page.
        tap(onboard, 1, R.id.onNotification);
        assertEquals(2, onboard.pager.getCurrentItem());
        assertTrue(Host.prefs().getBoolean("useFirebase", false));
        assertTrue(startedService(ZUFirebaseInstance.class));
        assertTrue(logged("OB_NOTIFICATIONS_ON"));
        assertTrue(voices().wasResourcePlayed(R.raw.on_assine_1));

        // onBtn on the last page is the "not now" choice: it marks onboarding as seen and starts
        // MainActivity as a new task.
        tap(onboard, 2, R.id.onBtn);
        assertTrue(Host.prefs().getBoolean("seenOnboard", false));
        assertTrue(logged("OB_TRIAL_NOTNOW"));
        // peek leaves the intent queued so startNext can still consume it.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Host.startNext(MainActivity.class);
    }

    @Test
    public void notNowKeepsNotificationsOffAndShopWithoutStoreChangesNothing() throws Exception {
        OnboardActivity onboard = Host.launch().get();
        tap(onboard, 0, R.id.onBtn);
        tap(onboard, 1, R.id.onBtn);
        assertEquals(2, onboard.pager.getCurrentItem());
        // Declining leaves useFirebase absent rather than false.
        assertFalse(Host.prefs().contains("useFirebase"));
        assertFalse(startedService(ZUFirebaseInstance.class));
        assertTrue(logged("OB_NOTIFICATIONS_NOTNOW"));

        // With no store bound, shop launches no purchase, stays on the page and stores nothing.
        tap(onboard, 2, R.id.onShop);
        assertEquals(2, onboard.pager.getCurrentItem());
        assertNull(shadowOf(onboard).getLastIntentSenderRequest());
        assertFalse(Host.prefs().contains("seenOnboard"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void shopRecordsOnlyTheStoreResultWithItsOwnPayload() throws Exception {
        InAppBillingStore store = Host.bindStore();
        OnboardActivity onboard = Host.launch().get();
        tap(onboard, 0, R.id.onBtn);
        tap(onboard, 1, R.id.onBtn);

        // Remote Config holds no value before the main screen has run: the secondary product;
        // a result made for another payload changes nothing
        tapShop(onboard, SUB_30_2);
        // A result from a separate store instance with another payload is ignored: no subscription
        // and no exit from onboarding.
        deliver(onboard, new InAppBillingStore(RuntimeEnvironment.getApplication()).purchase(SUB_30_2, "another payload"));
        assertFalse(SubscriptionManager.getInstance().hasActiveSubscription());
        assertFalse(Host.prefs().contains("seenOnboard"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Intent buy = tapShop(onboard, SUB_30_2);
        // Echoing the sku and developerPayload from the purchase intent makes the result one the
        // app accepts.
        deliver(onboard, store.purchase(buy.getStringExtra("sku"), buy.getStringExtra("developerPayload")));
        assertTrue(SubscriptionManager.getInstance().hasActiveSubscription());
        // The next payment is the last payment plus one calendar month, the P1M period.
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(SubscriptionManager.getInstance().getSubscription(SUB_30_2).getLastPaymentDate());
        next.add(Calendar.MONTH, 1);
        assertEquals(next.getTime(), SubscriptionManager.getInstance().getSubscription(SUB_30_2).getNextPaymentDate());
        assertTrue(Host.prefs().getBoolean("seenOnboard", false));

        MainActivity main = Host.startNext(MainActivity.class).get();
        main.findViewById(R.id.config).performClick();
        Host.settle(1000);
        // The options screen shows that date in the default locale's short date format.
        assertEquals(main.getString(R.string.validoate, DateFormat.getDateInstance(DateFormat.SHORT).format(next.getTime())),
                ((TextView) main.findViewById(R.id.subStatus)).getText().toString());
    }

    @Test
    public void signingOutOpensOnboardingAtTheShopPageWithTheRemoteConfigProduct() throws Exception {
        // Creating the account leaves a user signed in for the options to sign out.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("parent@mail.example", "secret1");
        Host.bindStore();
        MainActivity main = Host.startHome(MainActivity.class).get();
        main.findViewById(R.id.config).performClick();
        Host.settle(1000);
        main.findViewById(R.id.opSair).performClick();
        assertTrue(logged("OP_LOGOUT"));

        OnboardActivity onboard = Host.startNext(OnboardActivity.class).get();
        // After sign-out, onboarding opens straight on the shop page, index 2.
        assertEquals(2, onboard.pager.getCurrentItem());
        // the main screen loaded the Remote Config defaults: the monthly product
        tapShop(onboard, SUB_30_1);
    }

    @Test
    @Config(qualifiers = "television")
    public void returningUserOnTvOpensTvScreen() {
        // startHome's own check is the assertion: it fails unless onboarding starts TV2Activity.
        Host.startHome(TV2Activity.class);
    }

    private static void tap(OnboardActivity onboard, int page, int button) {
        ((SectionsPagerAdapter) onboard.pager.getAdapter()).getCachedFragment(page).getView().findViewById(button).performClick();
        Host.settle(500);
    }

    /** Taps "shop" and returns the store's purchase screen it started for result. */
    private static Intent tapShop(OnboardActivity onboard, String sku) {
        tap(onboard, 2, R.id.onShop);
        // The recorded intent sender request shows the purchase was launched for a result; the
        // started activity carries the chosen sku.
        assertNotNull(shadowOf(onboard).getLastIntentSenderRequest());
        Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(sku, buy.getStringExtra("sku"));
        return buy;
    }

    /** The store's purchase screen finishes with this result. */
    private static void deliver(OnboardActivity onboard, Intent result) {
        ShadowActivity shadow = shadowOf(onboard);
        // The result goes to the last purchase's request code, so deliver must follow a tapShop.
        shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, result);
        Host.settle(250);
    }

    private static boolean startedService(Class<?> type) {
        // getNextStartedService removes each intent it returns, so this drains the queue: a second
        // check for the same service returns false.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return true;
        }
        return false;
    }

    private static boolean logged(String event) {
        // Both loggers must show the event: the FirebaseAnalytics line starts with the event and a
        // space, and the AppEventsLogger line equals it.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith(event + " "))
                && ShadowLog.getLogsForTag("AppEventsLogger").stream().anyMatch(l -> l.msg.equals(event));
    }

    private static ShadowSoundPool voices() throws Exception {
        return shadowOf(soundManagerField("voicePool", SoundPool.class));
    }

    private static <T> T soundManagerField(String name, Class<T> type) throws Exception {
        // Reads a private field of the SoundManager singleton; a wrong type fails with
        // ClassCastException.
        return type.cast(get(SoundManager.class, name, SoundManager.getInstance()));
    }

    private static Object get(Class<?> owner, String name, Object target) throws Exception {
        // getDeclaredField searches only owner itself, so the field must be declared on that
        // class, not inherited.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
