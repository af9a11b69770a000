/*
 * Holds one subscription's product id from the configuration JSON together with its payment state,
 * which SubscriptionManager fills from preferences and writes back to them. The next payment date
 * is derived lazily from the last payment time and a period code such as P1M.
 */
package br.com.belvizo.babidiboo.session;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Subscription {

    private boolean active;
    private String subscriptionId, period;
    private long lastPaymentDate;
    private Date nextPaymentDate;

    public Subscription(JSONObject jsonConfig){
        try {
            // title and order are read only so that a missing key raises JSONException. The id is
            // assigned only if title is present; otherwise it stays null.
            jsonConfig.getString("title");
            subscriptionId = jsonConfig.getString("subscriptionID");
            jsonConfig.getInt("order");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void computeNextPaymentDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getLastPaymentDate());
        // The period must be set first, because switching on a null String throws
        // NullPointerException. An unmatched code, such as the empty default, leaves the date
        // equal to the last payment.
        switch(getSubscriptionPeriod()) {

            case "P1W" :
                calendar.add(Calendar.WEEK_OF_YEAR, 1);
                break;

            case "P1M" :
                // Calendar.MONDAY has the same value as Calendar.MONTH, so these cases add 1, 3
                // and 6 months.
                calendar.add(Calendar.MONDAY, 1);
                break;

            case "P3M" :
                calendar.add(Calendar.MONDAY, 3);
                break;

            case "P6M" :
                calendar.add(Calendar.MONDAY, 6);
                break;

            case "P1Y" :
                calendar.add(Calendar.YEAR, 1);
                break;
        }

        nextPaymentDate = calendar.getTime();
    }

    public long getLastPaymentDate() {
        return lastPaymentDate;
    }

    public Date getNextPaymentDate() {
        if (nextPaymentDate == null) {
            computeNextPaymentDate();
        }
        return nextPaymentDate;
    }

    public String getSubscriptionId() {
        return this.subscriptionId;
    }

    public String getSubscriptionPeriod() {
        return this.period;
    }

    public boolean isActive() {
        return active;
    }

    public void setLastPaymentDate(long lastPaymentDate) {
        this.lastPaymentDate = lastPaymentDate;
    }
    public void setNextPaymentDate(long nextPaymentDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nextPaymentDate);
        this.nextPaymentDate = calendar.getTime();
    }

    public void setSubscriptionPeriod(String subscriptionPeriod) {
        this.period = subscriptionPeriod;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
