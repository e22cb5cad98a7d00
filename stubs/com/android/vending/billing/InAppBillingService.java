/*
 * Stand-in for the Play Store's in-app billing service (not served to this build): binds to an
 * IInAppBillingService that takes no payment. Its catalogue and the user's owned purchases are
 * empty until a test fills them; nothing here turns a purchase into an owned one.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends Service {
    /** Details JSON by sku. */
    private final Map<String, String> catalogue = new HashMap<>();
    /** Owned purchases by token: {sku, purchase data JSON, signature}. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    public void addProduct(String sku, String price, String currencyCode, long priceAmountMicros) {
        Map<String, Object> details = new HashMap<>();
        details.put("productId", sku);
        details.put("price", price);
        details.put("price_currency_code", currencyCode);
        details.put("price_amount_micros", priceAmountMicros);
        catalogue.put(sku, new JSONObject(details).toString());
    }

    /** The signature is the one Google Play's servers gave the purchase. */
    public void addPurchase(String orderId, String sku, String purchaseToken, String signature) {
        // The purchase JSON holds only these three fields. Google Play's also carries packageName,
        // purchaseTime, purchaseState and the developerPayload given to getBuyIntent, which this
        // stub ignores.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("orderId", orderId);
        data.put("productId", sku);
        data.put("purchaseToken", purchaseToken);
        owned.put(purchaseToken, new String[] {sku, new JSONObject(data).toString(), signature});
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // 3: BILLING_UNAVAILABLE
            return "inapp".equals(type) ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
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
            for (String[] purchase : owned.values()) {
                if (purchase[0].equals(sku)) {
                    // ITEM_ALREADY_OWNED
                    result.putInt("RESPONSE_CODE", 7);
                    return result;
                }
            }
            Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return result;
        }

        // Ignores type and continuationToken and leaves out INAPP_PURCHASE_ITEM_LIST, which Google
        // Play returns alongside these two lists.
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            for (String[] purchase : owned.values()) {
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // 8: ITEM_NOT_OWNED
            return owned.remove(purchaseToken) != null ? 0 : 8;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
