/*
 * Keeps the subscription state in SubscriptionManager in step with Google Play's in-app billing
 * service and, for a signed-in user, with the Firebase record handled by SubscriptionSync. The
 * single shared instance binds to the billing service through bind. On the first connection it
 * loads the remote subscription, refreshes local state and, if nothing is active, queries Play
 * purchases. A receiver added through registerReceiver reruns that query whenever Play broadcasts
 * a purchase update. Callers pair bind with unbind and registerReceiver with unregisterReceiver,
 * and queryPurchases needs the service to be connected first.
 */
package br.com.belvizo.babidiboo.support.purchase;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import br.com.belvizo.babidiboo.ZUApplication;
import br.com.belvizo.babidiboo.session.SubscriptionManager;

import com.android.vending.billing.IInAppBillingService;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

public class BillingManager {

    private static final BillingManager INSTANCE = new BillingManager();
    /**
     * Runs a purchase query with no callbacks on each PURCHASES_UPDATED broadcast; while service
     * is null, queryPurchases catches the resulting exception and only prints it.
     */
    private BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            queryPurchases(null, null);
        }
    };
    /**
     * Set when the connection is made and cleared when it drops; null until the first connection.
     */
    public IInAppBillingService service;
    private ServiceConnection serviceConnection = createServiceConnection();
    /**
     * Set only after a post-load check finds no active subscription, so each reconnect repeats the
     * load as long as a subscription remains active.
     */
    private boolean initialSyncDone = false;

    private BillingManager() {
    }

    private ServiceConnection createServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);

                if (!initialSyncDone) {
                    // Runs after the remote expiry has been applied; Play is queried only when the
                    // refreshed state shows no active subscription.
                    Runnable callback = new Runnable() {
                        @Override
                        public void run() {
                            SubscriptionManager.getInstance().refresh();

                            if (!SubscriptionManager.getInstance().hasActiveSubscription()) {
                                queryPurchases(null, null);
                                initialSyncDone = true;
                            }
                        }
                    };
                    // With no signed-in user, loadSubscriptions adds no listener, so this callback
                    // never runs and no initial Play query happens here.
                    SubscriptionSync.getInstance().loadSubscriptions(callback);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
    }

    public void registerReceiver(AppCompatActivity activity) {
        IntentFilter filterStatus = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        activity.registerReceiver(purchaseReceiver, filterStatus);

    }

    public void unbind(AppCompatActivity activity) {
        if (serviceConnection != null) {
            activity.unbindService(serviceConnection);
        }
    }

    public void unregisterReceiver(AppCompatActivity activity) {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which is caught here.
        try {
            activity.unregisterReceiver(purchaseReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static BillingManager getInstance() {
        return INSTANCE;
    }

    public void bind(AppCompatActivity activity) {
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package makes the intent explicit, which bindService requires from Android
        // 5.0 on.
        serviceIntent.setPackage("com.android.vending");
        activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void queryPurchases(final Runnable callback, final Runnable errorCallback) {
        try {
            // Billing API version 3, item type subs and a null continuation token: only the first
            // page of owned subscriptions is read.
            Bundle ownedItems = service.getPurchases(3, ZUApplication.getAppContext().getPackageName(), "subs", null);

            int response = ownedItems.getInt("RESPONSE_CODE");
            // A code of 0 means success; any other code runs errorCallback and then deactivates
            // expired subscriptions.
            if (response == 0) {
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                // No owned subscriptions: every known subscription is deactivated before
                // errorCallback runs.
                if (purchaseDataList.isEmpty()) {
                    for (br.com.belvizo.babidiboo.session.Subscription s : SubscriptionManager.getInstance().getSubscriptions()) {
                        SubscriptionManager.getInstance().deactivate(s);
                    }

                    if (errorCallback != null) {
                        errorCallback.run();
                    }
                } else {
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        // Each record has its own try, so a malformed JSON entry or an unknown SKU
                        // is printed and skipped without stopping the rest.
                        try {
                            String purchaseData = purchaseDataList.get(i);
                            JSONObject o = new JSONObject(purchaseData);
                            String sku = o.getString("productId");
                            int state = o.getInt("purchaseState");
                            long purchaseTime = o.getLong("purchaseTime");

                            br.com.belvizo.babidiboo.session.Subscription sub =
                                    SubscriptionManager.getInstance().getSubscription(sku);

                            // Prefers the instance in getSubscriptions whose ID equals the SKU; if
                            // none matches, the getSubscription result is kept.
                            for (br.com.belvizo.babidiboo.session.Subscription s : SubscriptionManager.getInstance().getSubscriptions()) {
                                if (s.getSubscriptionId().equals(sku)) {
                                    sub = s;
                                    break;
                                }
                            }

                            // Play reports purchaseTime in milliseconds since the epoch.
                            sub.setLastPaymentDate(purchaseTime);
                            sub.computeNextPaymentDate();

                            // A purchase state of 0 means purchased
                            if (state == 0) {
                                SubscriptionManager.getInstance().activate(sub);

                                // Firebase is written only for a signed-in user, because
                                // saveSubscription keys the record by the current user ID.
                                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                    SubscriptionSync.getInstance().saveSubscription(sub);
                                }
                            } else {
                                SubscriptionManager.getInstance().deactivate(sub);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Runs once after all records, even if some of them failed.
                    if (callback != null) {
                        callback.run();
                    }
                }
            } else {
                if (errorCallback != null) {
                    errorCallback.run();
                }
                SubscriptionManager.getInstance().deactivateExpired();
            }

        } catch (Exception e) {
            // Any exception outside the per-record try, including a null service or a missing data
            // list, ends here and runs errorCallback.
            if (errorCallback != null) {
                errorCallback.run();
            }
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh generator on each call and returns length characters drawn from digits and
     * lowercase letters; a length below 1 throws IllegalArgumentException.
     */
    public String randomString(int length) {
        String dataString;
        RandomStringGenerator generator = new RandomStringGenerator(length);
        dataString = generator.generate();
        return dataString;
    }

    private class RandomStringGenerator {
        /**
         * Holds '0' to '9' at indexes 0 to 9 and 'a' to 'z' at 10 to 35.
         */
        private final char[] alphabet = new char[36];

        private final Random random = new Random();

        /**
         * Each generate call overwrites every slot and copies the buffer into a new String.
         */
        private final char[] buffer;

        public RandomStringGenerator(int length) {
            for (int i = 0; i < 10; ++i) alphabet[i] = (char) ('0' + i);
            for (int i = 10; i < 36; ++i) alphabet[i] = (char) ('a' + i - 10);
            if (length < 1) throw new IllegalArgumentException("length < 1: " + length);
            buffer = new char[length];
        }

        public String generate() {
            for (int idx = 0; idx < buffer.length; ++idx)
                buffer[idx] = alphabet[random.nextInt(alphabet.length)];
            return new String(buffer);
        }
    }
}
