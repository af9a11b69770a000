/*
 * Keeps the singleton list of subscriptions defined in the subscriptions.json asset. Each one is
 * restored from a SharedPreferences file named after its id, holding last payment, period and
 * active flag. activate and deactivate write the flag back with a synchronous commit and update
 * the in-memory object. recordPayment, refresh and deactivateExpired choose which of the two to
 * call from the payment dates. hasActiveSubscription is the check ChannelList makes before adding
 * subscriber-only videos.
 */
package br.com.belvizo.babidiboo.session;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.belvizo.babidiboo.ZUApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionManager {

    private ArrayList<Subscription> subscriptions;
    private static SubscriptionManager instance;

    private SubscriptionManager(){ loadSubscriptions(); }

    public static SubscriptionManager getInstance() {
        if (instance == null) {
            instance = new SubscriptionManager();
        }
        return instance;
    }

    private void loadSubscriptions() {

        subscriptions = new ArrayList<Subscription>();

        try {
            // readAsset returns null on an I/O error, and only JSONException is caught here.
            // Entries parsed before a failure are kept.
            JSONArray jsonSubscriptions = new JSONArray(readAsset("subscriptions.json"));

            for(int i = 0; i < jsonSubscriptions.length(); i++) {
                JSONObject jsonConfig = jsonSubscriptions.getJSONObject(i);
                Subscription subscription = new Subscription(jsonConfig);
                subscriptions.add(subscription);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // nextPaymentDate is not read back, so it is recomputed from lastPaymentDate and the
        // period when first needed. A file that was never written gives 0, an empty period and
        // inactive.
        for (Subscription sub : subscriptions) {
            SharedPreferences prefs = ZUApplication.getAppContext()
                    .getSharedPreferences(sub.getSubscriptionId(), Context.MODE_PRIVATE);
            sub.setLastPaymentDate(prefs.getLong("lastPaymentDate", 0));
            sub.setSubscriptionPeriod(prefs.getString("subscriptionPeriod", ""));
            sub.setActive(prefs.getBoolean("isActive", false));
        }
    }

    public void recordPayment(String subscriptionId, long lastPaymentDate) {

        for (Subscription subscription : subscriptions) {
            // Order matters: the next date is computed before activate, which writes it. The
            // period used is whatever was set earlier, through setSubscriptionPeriod or the stored
            // value.
            if (subscription.getSubscriptionId().equals(subscriptionId)) {
                subscription.setLastPaymentDate(lastPaymentDate);
                subscription.computeNextPaymentDate();
                activate(subscription);
                break;
            }
        }
    }

    public boolean hasActiveSubscription() {

        for (Subscription subscription : subscriptions) {
            if (subscription.isActive()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes isActive=false to each id's preferences, then replaces the shared instance, which
     * loads that state.
     */
    public void reset() {
        for (Subscription subscription : subscriptions) deactivate(subscription);
        instance = null;
        instance = new SubscriptionManager();
    }

    public void deactivateExpired() {

        for (Subscription subscription : subscriptions) {
            // A last payment of 0 means no payment was recorded; those are skipped here, though
            // refresh still handles them.
            if (subscription.isActive() && subscription.getLastPaymentDate() > 0) {
                if (Calendar.getInstance().getTime().after(subscription.getNextPaymentDate())) {
                    deactivate(subscription);
                }
            }
        }
    }

    public void refresh() {
        for (Subscription subscription : subscriptions) {
            // Example: a never-paid subscription has last payment 0 and an empty period. Its next
            // date is therefore the epoch, now is after it, and it is deactivated.
            if (subscription.getNextPaymentDate() != null && Calendar.getInstance().getTime().before(subscription.getNextPaymentDate())) {
                activate(subscription);
            } else {
                deactivate(subscription);
            }
        }
    }

    public void deactivate(String subscriptionId) {
        for (Subscription subscription : subscriptions) {
            if (subscription.getSubscriptionId().equals(subscriptionId)) {
                deactivate(subscription);
                break;
            }
        }
    }

    public void activate(String subscriptionId) {
        for (Subscription subscription : subscriptions) {
            if (subscription.getSubscriptionId().equals(subscriptionId)) {
                activate(subscription);
                break;
            }
        }
    }

    public Subscription getSubscription(String subscriptionId) {
        for (Subscription subscription : subscriptions) {
            if (subscription.getSubscriptionId().equals(subscriptionId)) {
                return subscription;
            }
        }
        // Unknown ids fall back to the first configured subscription; with none configured, get(0)
        // throws.
        return subscriptions.get(0);
    }

    public void deactivate(Subscription subscription) {
        // Writes only the flag. The stored dates and period stay in place for a later activate or
        // refresh.
        ZUApplication.getAppContext()
                .getSharedPreferences(subscription.getSubscriptionId(), Context.MODE_PRIVATE).edit()
                .putBoolean("isActive", false)
                .commit();
        subscription.setActive(false);
    }

    private String readAsset(String name) {

        try {
            InputStream is = ZUApplication.getAppContext().getAssets().open(name);

            // Sizes the buffer from available() and reads once; returns null on IOException.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            return new String(buffer, "UTF-8");

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void activate(Subscription subscription) {
        // Persists the next date along with the last date, period and flag. getNextPaymentDate
        // computes the next date first if needed, so the period must already be set.
        ZUApplication.getAppContext()
                .getSharedPreferences(subscription.getSubscriptionId(), Context.MODE_PRIVATE).edit()
                .putLong("nextPaymentDate", subscription.getNextPaymentDate().getTime())
                .putLong("lastPaymentDate", subscription.getLastPaymentDate())
                .putString("subscriptionPeriod", subscription.getSubscriptionPeriod())
                .putBoolean("isActive", true)
                .commit();
        subscription.setActive(true);
    }

    public void setSubscriptionPeriod(String subscriptionId, String subscriptionPeriod) {

        for (Subscription subscription : subscriptions) {
            if (subscription.getSubscriptionId().equals(subscriptionId)) {
                subscription.setSubscriptionPeriod(subscriptionPeriod);
                break;
            }
        }
    }

    public ArrayList<Subscription> getSubscriptions() {
        // The live list; changes made through it affect the singleton.
        return subscriptions;
    }
}
