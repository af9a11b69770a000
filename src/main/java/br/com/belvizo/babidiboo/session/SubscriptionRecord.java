/*
 * Holds one configured subscription id with an expiry time in milliseconds, and saves that expiry
 * to the preferences file named by the id whenever it is set.
 */
package br.com.belvizo.babidiboo.session;

import android.content.Context;

import br.com.belvizo.babidiboo.ZUApplication;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionRecord implements Serializable {

    private String subscriptionId;
    private long expiresDate;

    public SubscriptionRecord(JSONObject jsonConfig){
        try {
            // title and order are read only so that a missing key raises JSONException; the id
            // stays null if title is absent.
            jsonConfig.getString("title");
            subscriptionId = jsonConfig.getString("subscriptionID");
            jsonConfig.getInt("order");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public long getExpiresDate() {
        return expiresDate;
    }

    public String getSubscriptionId() {
        return this.subscriptionId;
    }

    public void setExpiresDate(long expiresDate) {
        this.expiresDate = expiresDate;
        // commit writes synchronously on every call, including when SubscriptionStore loads the
        // stored value.
        ZUApplication.getAppContext()
                .getSharedPreferences(subscriptionId, Context.MODE_PRIVATE).edit()
                .putLong("expiresDate", expiresDate)
                .commit();
    }
}
