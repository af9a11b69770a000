/*
 * Builds a singleton map from subscription id to SubscriptionRecord using the subscriptions.json
 * asset and restores each expiry from preferences. The user counts as subscribed while any expiry
 * lies in the future. Records come from the same asset as SubscriptionManager but keep only an
 * expiry time.
 */
package br.com.belvizo.babidiboo.session;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.belvizo.babidiboo.ZUApplication;
import br.com.belvizo.babidiboo.support.FileUtils;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionStore {

    private HashMap<String, SubscriptionRecord> subscriptions;
    private static SubscriptionStore instance;

    private SubscriptionStore(){ loadSubscriptions(); }

    public static SubscriptionStore getInstance() {
        if (instance == null) {
            instance = new SubscriptionStore();
        }
        return instance;
    }

    private void loadSubscriptions() {

        subscriptions = new HashMap<>();

        try {
            JSONArray jsonSubscriptions = new JSONArray(FileUtils.readAssetText("subscriptions.json"));

            for(int i = 0; i < jsonSubscriptions.length(); i++) {
                JSONObject jsonConfig = jsonSubscriptions.getJSONObject(i);
                SubscriptionRecord record = new SubscriptionRecord(jsonConfig);
                // Keyed by id, so a repeated id keeps only the last record.
                subscriptions.put(record.getSubscriptionId(), record);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (SubscriptionRecord sub : subscriptions.values()) {
            SharedPreferences prefs = ZUApplication.getAppContext()
                    .getSharedPreferences(sub.getSubscriptionId(), Context.MODE_PRIVATE);
            // setExpiresDate writes back the value just read, so loading commits each file once; a
            // missing value defaults to 0.
            sub.setExpiresDate(prefs.getLong("expiresDate", 0));
        }
    }


    public boolean hasActiveSubscription() {

        for (SubscriptionRecord subscriptionRecord : subscriptions.values()) {
            // The expiry must be strictly later than now, so the default 0 never counts as active.
            if (subscriptionRecord.getExpiresDate() > Calendar.getInstance().getTimeInMillis()) {
                return true;
            }
        }

        return false;
    }
}
