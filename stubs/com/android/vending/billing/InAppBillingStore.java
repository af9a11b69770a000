// Stand-in for the Play Store's billing service: a catalogue the run fills and purchases only a test's own call records.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingStore extends IInAppBillingService.Stub {

    private final Context context;
    private final Map<String, String> catalogue = new LinkedHashMap<>();
    private final Map<String, String> purchases = new LinkedHashMap<>();

    public InAppBillingStore(Context context) {
        this.context = context;
    }

    /** Adds a SKU to the catalogue, with its details as the store lists them. */
    public void addSku(String sku, String price, long priceAmountMicros, String currencyCode,
                       String subscriptionPeriod, String freeTrialPeriod) throws JSONException {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("price", price)
                .put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode)
                .put("subscriptionPeriod", subscriptionPeriod).put("freeTrialPeriod", freeTrialPeriod).toString());
    }

    /** Records a purchase and returns the result the store's purchase screen hands back. */
    public Intent purchase(String sku, String developerPayload) throws JSONException {
        String data = new JSONObject().put("productId", sku).put("purchaseState", 0)
                .put("purchaseTime", System.currentTimeMillis()).put("developerPayload", developerPayload).toString();
        purchases.put(sku, data);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        // The type is ignored, so in-app and subscription SKUs come back alike; the Play service
        // answers only SKUs of the requested type.
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) {
                details.add(catalogue.get(sku));
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (purchases.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", 7);
        } else if (!catalogue.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", 6);
        } else {
            // The store's purchase screen; the app cannot resolve it, the run only records it.
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                    .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        // Only the data list, holding every purchase whatever the type; the Play service also
        // returns item and signature lists and, past a page, a continuation token.
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases.values()));
        return result;
    }
}
