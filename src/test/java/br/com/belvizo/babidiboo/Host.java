/*
 * Test helpers that play the device around the app. settle drives time, launch, startNext and
 * startHome play the launcher and the system starting activities, and bindStore and subscribe set
 * up billing. startHome chains the others: it marks onboarding as seen, launches OnboardActivity,
 * then starts whatever activity that one asked for, which must be the requested type. Every helper
 * works on the single Robolectric application, so preferences, started intents and bound services
 * are shared with the calling test.
 */
package br.com.belvizo.babidiboo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import br.com.belvizo.babidiboo.activities.OnboardActivity;
import br.com.belvizo.babidiboo.session.SubscriptionManager;

import com.android.vending.billing.InAppBillingStore;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the device does around the app in the tests: clocks, the launcher, the store app. */
public final class Host {

    private Host() {}

    /** Runs the main looper for about ms of app time, giving the real threads (player, images, tasks) time too. */
    public static void settle(long ms) {
        // Time moves in 250 ms steps, so requests round up: settle(100) runs one step, settle(500)
        // two, and zero or less runs none.
        for (long t = 0; t < ms; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                // Each step also sleeps 15 ms of real time, so settle(17000) runs 68 steps and
                // blocks for about one second of wall clock.
                Thread.sleep(15);
            } catch (InterruptedException e) {
                // Interruption becomes an unchecked failure so callers need not declare it.
                throw new IllegalStateException(e);
            }
        }
    }

    public static SharedPreferences prefs() {
        // Mode 0 is private mode; this is the file holding the app's flags such as seenOnboard, so
        // tests can seed or read them.
        return RuntimeEnvironment.getApplication().getSharedPreferences("br.com.belvizo.babidiboo", 0);
    }

    /** Taps the launcher icon: OnboardActivity starts. */
    public static ActivityController<OnboardActivity> launch() {
        // setup() takes the activity through create, start and resume, so any activity it starts
        // is already queued when this returns.
        return Robolectric.buildActivity(OnboardActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /** Starts the activity the app asked for last, as the system would. */
    public static <T extends Activity> ActivityController<T> startNext(Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each start can be consumed only
        // once; a second call for the same start fails.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
        }
        // The app's own intent is reused, so its extras and flags reach the new activity.
        return Robolectric.buildActivity(type, next).setup();
    }

    /** A returning user taps the launcher icon; the launcher opens the home screen of the given type. */
    public static <T extends Activity> ActivityController<T> startHome(Class<T> type) {
        // commit() writes synchronously, so OnboardActivity already sees seenOnboard when it
        // starts and hands over to the home screen.
        prefs().edit().putBoolean("seenOnboard", true).commit();
        launch();
        return startNext(type);
    }

    /** The Play Store app answers the billing BIND intent with the stand-in store and this catalogue. */
    public static InAppBillingStore bindStore() throws Exception {
        InAppBillingStore store = new InAppBillingStore(RuntimeEnvironment.getApplication());
        // Amounts are the shown price times 1,000,000 (R$ 9,90 gives 9900000); the last two
        // arguments are ISO 8601 periods such as P1M.
        store.addSku("br.com.belvizo.babidiboo.sub.30.1", "R$ 9,90", 9900000, "BRL", "P1M", "P7D");
        store.addSku("br.com.belvizo.babidiboo.sub.30.2", "R$ 12,90", 12900000, "BRL", "P1M", "P7D");
        store.addSku("br.com.belvizo.babidiboo.sub.180.1", "R$ 59,90", 59900000, "BRL", "P6M", "P1M");
        store.addSku("br.com.belvizo.babidiboo.sub.360.1", "R$ 99,90", 99900000, "BRL", "P1Y", "P1M");
        // The store is handed to bind calls whose intent matches this action and package.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /** The test's own purchase: a monthly subscription paid now. */
    public static void subscribe() {
        // Sets the period first, then records a payment dated now on the same SKU as bindStore's
        // second product.
        SubscriptionManager.getInstance().setSubscriptionPeriod("br.com.belvizo.babidiboo.sub.30.2", "P1M");
        SubscriptionManager.getInstance().recordPayment("br.com.belvizo.babidiboo.sub.30.2", System.currentTimeMillis());
    }
}
