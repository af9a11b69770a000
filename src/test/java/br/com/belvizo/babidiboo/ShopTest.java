/*
 * Exercises the purchase flow against an InAppBillingStore bound in place of the platform billing
 * service. Opening a locked channel shows the "shop" fragment; a buy tap sends an IntentSender
 * request, the store's screen is started from it, and the store's result is fed back through
 * onActivityResult. Outcomes are read from SubscriptionManager and from the Firebase database
 * under subs/ plus the user id. The store must be bound before the activity starts so the app can
 * connect on start; without one the shop closes. TV tests use the television qualifier and
 * TV2Activity, where privacy and restore sit behind the parental challenge.
 */
package br.com.belvizo.babidiboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import br.com.belvizo.babidiboo.activities.MainActivity;
import br.com.belvizo.babidiboo.fragments.ShopFragment2;
import br.com.belvizo.babidiboo.model.ChannelList;
import br.com.belvizo.babidiboo.session.SubscriptionManager;
import br.com.belvizo.babidiboo.tv.TV2Activity;

import com.android.vending.billing.InAppBillingStore;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowDialog;

/** Issue 10: the shops, purchases, subscriptions and restore. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /**
     * Product ids are this prefix plus the suffix each test sells or buys.
     */
    private static final String SUB = "br.com.belvizo.babidiboo.sub.";

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void phoneShopSellsTheChosenPlanAndResumesTheVideo() throws Exception {
        signIn();
        InAppBillingStore store = Host.bindStore();
        MainActivity main = Host.startHome(MainActivity.class).get();
        View shop = openLockedChannel(main);
        // The first video is recorded so the end check can tell whether playback moved on to
        // another video.
        Object paused = main.director.getFirstVideo();
        assertEquals("R$ 12,90/mês", text(shop, R.id.shop1));
        assertEquals("R$ 9.98/mês", text(shop, R.id.text2_1));
        assertEquals("1 meses grátis", text(shop, R.id.freeTrial));
        ((ViewPager) shop.findViewById(R.id.viewpager)).setCurrentItem(1);
        Host.settle(500);
        // Turning the pager to page 1 makes its indicator fully opaque.
        assertEquals(1f, shop.findViewById(R.id.indicator2).getAlpha(), 0f);
        // Choosing the second plan decides the product the store screen must show.
        shop.findViewById(R.id.shop2).performClick();
        tapOnScreen(shop.findViewById(R.id.btnShop));
        long paid = storeScreenBuys(main, store, SUB + "180.1");
        assertNull(shop(main));
        // A paid purchase closes the shop and resumes playback; the video may also have ended and
        // been replaced by the time the check runs.
        assertTrue("plays on, or ended and moved on", main.playbackController.isPlaying() || main.director.getFirstVideo() != paused);
        assertTrue(subscribed());
        String uid = "subs/" + FirebaseAuth.getInstance().getUid();
        assertEquals(SUB + "180.1", db(uid + "/product_id"));
        // Expiry is six calendar months after the store's purchaseTime, computed the same way
        // through monthsAfter.
        assertEquals(monthsAfter(paid, 6), db(uid + "/expires_date"));
    }

    @Test
    public void storeAnswersErrorOtherStateAndOwned() throws Exception {
        InAppBillingStore store = new InAppBillingStore(RuntimeEnvironment.getApplication());
        // This store sells only one product: a price of 12900000 micros with a one-month period
        // and a two-week trial.
        store.addSku(SUB + "30.2", "R$ 12,90", 12900000, "BRL", "P1M", "P2W");
        bind(store);
        MainActivity main = Host.startHome(MainActivity.class).get();
        View shop = openLockedChannel(main);
        // Two weeks are shown as 14 days.
        assertEquals("14 dias grátis", ((ShopFragment2) shop(main)).formatFreeTrial("P2W"));
        // The plan selected at first is missing from this store, so the buy fails and the store's
        // error name is shown.
        shop.findViewById(R.id.btnShop).performClick(); // annual: not in this store
        assertEquals("BILLING_RESPONSE_RESULT_ERROR", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        shop.findViewById(R.id.shop1).performClick();
        shop.findViewById(R.id.btnShop).performClick();
        IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
        request.send();
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The subscription is turned on before the result arrives, so the false check below shows
        // that the result turns it off again.
        Host.subscribe();
        // The purchase data echoes the screen's developerPayload but carries a purchase state
        // other than 0.
        String refused = new JSONObject().put("productId", SUB + "30.2").put("purchaseState", 1).put("purchaseTime", 0)
                .put("developerPayload", screen.getStringExtra("developerPayload")).toString();
        shadowOf(main).callOnActivityResult(request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", refused));
        Host.settle(500);
        assertFalse(subscribed());
        // A purchase recorded in the store outside the app makes the next buy report it as owned;
        // the app then activates it and closes the shop.
        store.purchase(SUB + "30.2", "bought elsewhere");
        shop = openLockedChannel(main);
        shop.findViewById(R.id.shop1).performClick();
        shop.findViewById(R.id.btnShop).performClick(); // owned
        Host.settle(500);
        assertTrue(subscribed());
        assertNull(shop(main));
    }

    @Test
    public void withoutPurchaseChannelsStayLockedAndTheStoreHasTheLastWord() throws Exception {
        Host.bindStore();
        MainActivity main = Host.startHome(MainActivity.class).get();
        // btnCanais on the shop opens the channel grid.
        openLockedChannel(main).findViewById(R.id.btnCanais).performClick();
        Host.settle(500);
        Fragment channels = main.getSupportFragmentManager().findFragmentByTag("channels");
        RecyclerView grid = laidOut(channels.getView().findViewById(R.id.channelGrid));
        // Every channel is laid out as a child, so index 2 below is a real cell.
        assertEquals(ChannelList.getInstance().getChannels().size(), grid.getChildCount());
        grid.getChildAt(2).performClick(); // locked
        Host.settle(1500);
        // Tapping a locked channel opens the shop while the grid fragment is being removed, and
        // the current channel stays the free one.
        assertTrue(shop(main) != null && channels.isRemoving());
        assertEquals("babidibootv", ChannelList.getInstance().getCurrentChannel().getId());
        assertFalse(subscribed());
        Host.subscribe();
        // The subscription is forced on and then the store's update broadcast is sent; the store
        // holds no purchase, so the app turns it off again.
        main.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        Host.settle(250);
        assertFalse(subscribed());
    }

    @Test
    public void shopClosesWithoutTheStore() {
        MainActivity main = Host.startHome(MainActivity.class).get();
        // With no store bound the shop closes by itself, so no shop view is left after the settle.
        assertNull(openLockedChannel(main));
    }

    @Test
    @Config(qualifiers = "television")
    public void tvShopSellsTheRemoteConfigSkuBehindParentalLinks() throws Exception {
        signIn();
        // Defaults are set before the screen starts, so the button text and the product sold come
        // from remote config.
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults);
        InAppBillingStore store = Host.bindStore();
        TV2Activity tv = startTv();
        View shop = openLockedChannel(tv);
        assertEquals("Assine por apenas R$ 9,90/mês", text(shop, R.id.sh_button));
        ImageSwitcher slides = shop.findViewById(R.id.sh_thumb);
        View first = slides.getCurrentView();
        // The slides advance by themselves within two seconds.
        Host.settle(2000);
        assertNotSame(first, slides.getCurrentView());
        shop.findViewById(R.id.shPrivacy).performClick();
        // The privacy link opens only after a right answer to the challenge.
        answerParental(tv);
        assertEquals("http://www.kidstv.example/politica-de-privacidade/",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        shop.findViewById(R.id.sh_button).performClick();
        long paid = storeScreenBuys(tv, store, SUB + "30.1");
        assertTrue(subscribed());
        // The product sold here runs one month, so expiry is one month after purchaseTime.
        assertEquals(monthsAfter(paid, 1), db("subs/" + FirebaseAuth.getInstance().getUid() + "/expires_date"));
        assertNull(shop(tv));
    }

    @Test
    @Config(qualifiers = "television")
    public void tvShopRestoresTheStorePurchase() throws Exception {
        signIn();
        InAppBillingStore store = Host.bindStore();
        TV2Activity tv = startTv();
        View shop = openLockedChannel(tv);
        // The purchase is made after the shop is open, so only the restore can find it.
        store.purchase(SUB + "30.2", "bought on the phone");
        shop.findViewById(R.id.shRestore).performClick();
        answerParental(tv);
        assertEquals("Sua assinatura foi restaurada", dialogTitle());
        assertTrue(subscribed());
        assertNull(shop(tv));
    }

    @Test
    public void optionsRestoreReadsTheAccountDatabase() throws Exception {
        signIn();
        Host.bindStore();
        MainActivity main = Host.startHome(MainActivity.class).get();
        // The config handler is called directly, and the longer settle lets the options fragment
        // and its pages attach.
        main.onClickConfig(main.findViewById(R.id.config));
        Host.settle(1000);
        View options = main.getSupportFragmentManager().findFragmentByTag("options").getChildFragmentManager().getFragments().get(0).getView();
        options.findViewById(R.id.opRestore).performClick();
        answerParental(main);
        // With nothing in the account database, the restore reports that there is nothing to
        // restore and stays unsubscribed.
        assertEquals("Nenhum item para ser restaurado", dialogTitle());
        assertFalse(subscribed());
        String uid = "subs/" + FirebaseAuth.getInstance().getUid();
        FirebaseDatabase.getInstance().getReference(uid + "/product_id").setValue(SUB + "180.1");
        // Expiry is set 86400000 ms, one day, ahead, so the restored product is active.
        FirebaseDatabase.getInstance().getReference(uid + "/expires_date").setValue(System.currentTimeMillis() + 86400000L);
        options.findViewById(R.id.opRestore).performClick();
        answerParental(main);
        assertEquals("Sua assinatura foi restaurada", dialogTitle());
        assertTrue(SubscriptionManager.getInstance().getSubscription(SUB + "180.1").isActive());
    }

    @Test
    public void paymentDatesDecideWhatStaysActive() {
        SubscriptionManager subs = SubscriptionManager.getInstance();
        // The period must be set before payments are recorded, because activity depends on payment
        // date plus period.
        subs.setSubscriptionPeriod(SUB + "30.2", "P1M");
        // Paid two months ago on a one-month period, so refresh leaves it inactive.
        subs.recordPayment(SUB + "30.2", monthsAfter(System.currentTimeMillis(), -2));
        subs.refresh();
        assertFalse(subs.hasActiveSubscription());
        // A payment made now keeps it active until a month from now, so deactivateExpired leaves
        // it alone.
        subs.recordPayment(SUB + "30.2", System.currentTimeMillis());
        subs.refresh();
        subs.deactivateExpired();
        assertTrue(subs.hasActiveSubscription());
        // Recording an old payment again makes it expired, and deactivateExpired turns it off.
        subs.recordPayment(SUB + "30.2", monthsAfter(System.currentTimeMillis(), -2));
        subs.deactivateExpired();
        assertFalse(subs.hasActiveSubscription());
        Host.subscribe();
        // reset clears even a subscription that Host.subscribe turned on.
        subs.reset();
        assertFalse(subscribed());
    }

    @Test
    public void storePurchasesActivateOnConnection() throws Exception {
        signIn();
        // The purchase exists before the app starts, so only its connection to the store on start
        // can activate it.
        Host.bindStore().purchase(SUB + "360.1", "bought before");
        Host.startHome(MainActivity.class);
        Host.settle(500);
        assertTrue(SubscriptionManager.getInstance().getSubscription(SUB + "360.1").isActive());
    }

    /** The store's purchase screen: the user buys what it shows. */
    private static long storeScreenBuys(Activity activity, InAppBillingStore store, String sku) throws Exception {
        IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // Sending the request starts the store's screen, whose intent carries the product id and
        // the developerPayload.
        request.send();
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(sku, screen.getStringExtra("sku"));
        // The store builds the result with the same payload, so the app's payload check on the
        // result passes.
        Intent result = store.purchase(sku, screen.getStringExtra("developerPayload"));
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, result);
        // Idling the main looper runs the app's posted handling of the result before the test
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
        // The purchaseTime is returned so callers can compute the expected expiry.
        return new JSONObject(result.getStringExtra("INAPP_PURCHASE_DATA")).getLong("purchaseTime");
    }

    private static void bind(InAppBillingStore store) {
        // Any bind to this action in that package is answered with the store as the service
        // binder.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    private static TV2Activity startTv() {
        TV2Activity tv = Host.startHome(TV2Activity.class).get();
        Host.settle(500);
        return tv;
    }

    private static View openLockedChannel(FragmentActivity activity) {
        // The second channel in the list is locked; after the settle the shop view is returned, or
        // null when the shop has already closed.
        laidOut(activity.findViewById(R.id.channelList)).getChildAt(1).performClick();
        Host.settle(1000);
        return shop(activity) == null ? null : shop(activity).getView();
    }

    /** Scrolls the view into the window, as a finger would, then taps it once it is all on screen. */
    private static void tapOnScreen(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        // Passing true as the immediate flag asks scrolling parents to move at once, without
        // animation.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        Rect shown = new Rect();
        // The button must be shown and its whole height visible before it is tapped.
        assertTrue(view.isShown() && view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight());
        view.performClick();
    }

    private static void signIn() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("mae@example.com", "segredo");
    }

    private static boolean subscribed() {
        return SubscriptionManager.getInstance().hasActiveSubscription();
    }

    private static Fragment shop(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("shop");
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // A 0 spec measures without a size limit, and the large 2000 by 2000 layout gives the
        // RecyclerView room to bind a child for every channel.
        list.measure(0, 0);
        list.layout(0, 0, 2000, 2000);
        return list;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A parent taps the three numbers shown. */
    private static void answerParental(Activity activity) {
        // Always answers right, tapping the buttons whose index in parental_numbers matches each
        // shown label.
        Host.settle(300);
        View dialog = activity.getFragmentManager().findFragmentByTag("parentalControl").getView();
        List<String> numbers = Arrays.asList(activity.getResources().getStringArray(R.array.parental_numbers));
        ViewGroup grid = dialog.findViewById(R.id.parentalButtons);
        for (int id : new int[] {R.id.firstNumber, R.id.secondNumber, R.id.thirdNumber}) {
            grid.getChildAt(numbers.indexOf(text(dialog, id))).performClick();
        }
        Host.settle(500);
    }

    private static String dialogTitle() {
        // String.valueOf turns a missing title into the text "null" instead of throwing.
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    private static long monthsAfter(long time, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Calendar keeps the date in range: the 31st plus one month gives the last day of the next
        // month, and negative counts go back.
        calendar.add(Calendar.MONTH, months);
        return calendar.getTimeInMillis();
    }

    private static Object db(String path) {
        // One-slot array so the anonymous listener can hand the value back.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            public void onCancelled(DatabaseError error) {}
        });
        // The settle lets the single-value callback run; if it never ran, or the path is empty,
        // the result is null.
        Host.settle(250);
        return value[0];
    }
}
