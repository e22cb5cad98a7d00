/*
 * Connects native code to the Google Play In-app Billing version 3 service. onStart binds to the
 * Play Store's billing service and keeps the binder in a static field. Static methods then query
 * product details, start purchases, consume, restore and recover purchases, and send every result
 * back through the native populateProduct, productInfoRequestComplete and reportPurchaseState
 * methods. A purchase runs from makePurchase, which launches the buy intent with request code
 * 1001, to onActivityResult, which posts the result to the GL thread for reportPurchaseResult.
 * init must run first, because every billing call passes mPackageName. The consumable flags
 * recorded by productInfoRequest decide how finalise, incomplete and restore handle each SKU.
 */
package com.gallador.cocoskit.services.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.Service;
import com.gallador.ogk.ThreadHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All billing state is static, so every instance shares one binder, one consumable map and one
 * finalised list. The instance methods only handle lifecycle events and activity results.
 */
public class GooglePlayBillingService extends Service {
    public static final String LOG_TAG = "GooglePlayBillingService_java";
    /**
     * These values are passed as the state argument of the native reportPurchaseState.
     */
    static final int PURCHASE_OUTCOME_SUCCESS = 0;
    static final int PURCHASE_OUTCOME_FAILED = 1;
    static final int PURCHASE_OUTCOME_CANCELLED = 2;
    static final int PURCHASE_OUTCOME_RESTORED = 3;
    /**
     * The most SKUs sent in one getSkuDetails call; productInfoRequest splits longer lists into
     * batches of this size.
     */
    static final int MAX_PRODUCTS = 10;

    /**
     * Null until onServiceConnected runs, and null again after a disconnect or onDestroy.
     * canMakePurchases checks it before the remote calls.
     */
    static IInAppBillingService mBillingService;
    /**
     * Filled by productInfoRequest. A SKU that was never listed there counts as non-consumable.
     */
    static HashMap<String, Boolean> productIdToConsumable = new HashMap<>();
    /**
     * Order ids that finalisePurchase consumed. The incomplete-purchase walks consume these again
     * if they are still owned, instead of reporting them. The list is never cleared.
     */
    static ArrayList<String> finalisedOrders = new ArrayList<>();
    static String mPackageName = "";

    @Override
    public void init(){
        mPackageName = ActivityLocator.getAppContext().getPackageName();
    };

    @Override
    public void onStart() {
        // Binding happens only while no binder is held. bindService is asynchronous, so
        // mBillingService stays null, and canMakePurchases returns false, until onServiceConnected
        // fires.
        if (mBillingService == null){
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            Context c = ActivityLocator.getAppContext();

            // Resolving the service makes the intent explicit. If the Play Store service can't be
            // resolved, nothing is bound and mBillingService stays null.
            ResolveInfo ri = c.getPackageManager().resolveService(serviceIntent, 0);
            if (ri != null) {
                ServiceInfo si = ri.serviceInfo;
                if (si != null) {
                    ComponentName name = new ComponentName(si.applicationInfo.packageName, si.name);
                    serviceIntent.setComponent(name);
                    c.bindService(serviceIntent, mServiceConn, android.content.Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mBillingService != null) {
            final Context ctx = ActivityLocator.getAppContext();
            ctx.unbindService(mServiceConn);
            // Cleared here because onServiceDisconnected is not called for a deliberate unbind.
            mBillingService = null;
        }
    }

    /**
     * True only when isBillingSupported returns response code 0. False when no binder is held or
     * the remote call throws.
     */
    public static boolean canMakePurchases(){
        boolean canMakePurchases = false;
        try {
            if (mBillingService != null) {
                int response = mBillingService.isBillingSupported(3, mPackageName, "inapp");
                canMakePurchases = (response == 0);
            }
        }
        catch (RemoteException e)
        {
            Log.e(LOG_TAG, "Error calling isBillingSupported, error: " + e.toString() + " responseCode: " + 0);
        }
        return canMakePurchases;
    }

    /**
     * Returns the DETAILS_LIST JSON strings for one batch, or an empty list when the response code
     * is non-zero or the list is missing. If the remote call throws, skuDetails stays the empty
     * Bundle: its missing RESPONSE_CODE reads as 0 and its missing list becomes an empty list.
     */
    private static ArrayList<String> sendPaginatedProductInfoRequest(ArrayList<String> inProducts){
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", inProducts);

        Bundle skuDetails = new Bundle();
        try {
            skuDetails = mBillingService.getSkuDetails(3, mPackageName, "inapp", querySkus);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Error getting skuDetails: " + e.toString());
        }
        int response = skuDetails.getInt("RESPONSE_CODE");
        ArrayList<String> responseList = null;
        if (response != 0) {
            Log.e(LOG_TAG, "skuDetails returned an error, response code: " + response);
        }else
            responseList = skuDetails.getStringArrayList("DETAILS_LIST");
        if(responseList==null){
            responseList=new ArrayList<String>();
        }

        return responseList;
    }

    /**
     * The two arrays are paired by index. When billing is unavailable the method returns before
     * recording flags and never calls productInfoRequestComplete.
     */
    public static void productInfoRequest(String[] inProducts, boolean[] inProductsConsumable){
        if (!canMakePurchases()){
            return;
        }

        for(int i=0; i<inProducts.length; i++){
            productIdToConsumable.put(inProducts[i], inProductsConsumable[i]);
        }

        final ArrayList<String> productList = new ArrayList<>(Arrays.asList(inProducts));
        ArrayList<String> responseList = new ArrayList<>();
        // Example: 23 SKUs go out as batches of 10, 10 and 3. Each pass copies the first
        // tempMaxSize entries and then removes them from the front.
        while (productList.size() > 0) {
            ArrayList<String> arrayToSend = new ArrayList<>();
            int tempMaxSize = Math.min(productList.size(), MAX_PRODUCTS);
            arrayToSend.addAll(productList.subList(0, tempMaxSize));
            //This can be done much nicer.
            for (int i = tempMaxSize; i > 0; i--) {
                productList.remove(i - 1);
            }
            responseList.addAll(sendPaginatedProductInfoRequest(arrayToSend));
        }

        for (String thisResponse : responseList) {
            JSONObject object;
            try {
                object = new JSONObject(thisResponse);

                final String sku = object.getString("productId");
                final String price = object.getString("price");
                final String currencyCode = object.getString("price_currency_code");
                // The micros value is divided by 1000, so 1990000 becomes 1990.0.
                final float numericPrice = (float) object.getDouble("price_amount_micros") / 1000;

                // The formatted price string is passed as the description, and the SKU as both
                // identifier and name.
                populateProduct(sku, price, sku, numericPrice, currencyCode);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Completion is signalled once, after all batches and even if some entries failed to
        // parse.
        ThreadHelper.callOnGLThread(new Runnable() { @Override public void run() {
            productInfoRequestComplete();
        }});
    }

    /**
     * When billing is unavailable, FAILED is reported at once with empty fields. Response 0 opens
     * the purchase screen, whose result arrives in onActivityResult.
     */
    public static void makePurchase(String inPurchaseId){
        if (!canMakePurchases()){
            reportPurchaseState(PURCHASE_OUTCOME_FAILED, null);
            return;
        }else{
            Bundle buyIntentBundle = new Bundle();
            // The current time in milliseconds is sent as the developer payload; this class never
            // reads it back.
            String developerPayload = String.valueOf(System.currentTimeMillis());
            try {
                buyIntentBundle = mBillingService.getBuyIntent(3, mPackageName, inPurchaseId, "inapp", developerPayload);
                Log.e(LOG_TAG, "makePurchase, canMakePurchases, buyIntentBundle:  " + buyIntentBundle.toString());
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Error calling getBuyIntent, error: " + e.toString() + " responseCode: " + buyIntentBundle.getInt("RESPONSE_CODE"));
            }

            int response = buyIntentBundle.getInt("RESPONSE_CODE");

            switch (response) {
                case 0:
                    Log.d(LOG_TAG, "starting flow");
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    try{
                        Activity currentActivity = ActivityLocator.getActivity();
                        // Request code 1001 is the value onActivityResult matches to pick out this
                        // flow's result.
                        currentActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001,new Intent(), 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        Log.e(LOG_TAG, "Error calling startIntentSenderForResult, error: ");
                    }

                    break;
                // Instead of starting a new flow, the owned purchases are fetched and each one
                // with this SKU is reported as RESTORED.
                case 7://ITEM_ALREADY_OWNED
                    List<Purchase> purchases = getPurchases();
                    for(Purchase p : purchases){
                        if(p.sku.equals(inPurchaseId)){
                            reportPurchaseState(PURCHASE_OUTCOME_RESTORED, p);
                        }
                    }
                    break;
                // Other codes are only logged; no purchase state reaches native code.
                default:
                    Log.e(LOG_TAG, String.format("Error with response %d", response));
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.e(LOG_TAG, "onActivityResult" + Integer.toString(resultCode));
        // Results with any other request code are ignored.
        if(requestCode == 1001){
            // Without result data the purchase is treated as failed (response code 3)
            int responseCode = data != null ? data.getIntExtra("RESPONSE_CODE", 0) : 3;
            String purchaseData = data != null ? data.getStringExtra("INAPP_PURCHASE_DATA") : "";
            String dataSignature = data != null ? data.getStringExtra("INAPP_DATA_SIGNATURE") : "";

            // The result is handed to ThreadHelper with a delay argument of 500, so
            // reportPurchaseResult and the native callback run on the GL thread and not here.
            ThreadHelper.postDelayedOnGLThread(new Runnable() {
                @Override
                public void run() {
                    GooglePlayBillingService.reportPurchaseResult(responseCode, purchaseData, dataSignature);
                }
            }, 500);
        }
    }

    /**
     * Maps response 0 to SUCCESS and 1 to CANCELLED; every other code keeps FAILED, so code 6 ends
     * as FAILED. If the purchase JSON doesn't parse, p is null and the outcome goes out with empty
     * strings.
     */
    static void reportPurchaseResult(int response, String data, String signature){
        Purchase p = createPurchase(data, signature);

        int outcome = PURCHASE_OUTCOME_FAILED;
        switch (response) {
            case 0:
                outcome = PURCHASE_OUTCOME_SUCCESS;
                Log.d(LOG_TAG, "Purchase Success");
                break;
            case 1:
                outcome = PURCHASE_OUTCOME_CANCELLED;
                break;
            case 3:
                outcome = PURCHASE_OUTCOME_FAILED;
            default:
                break;
        }
        reportPurchaseState(outcome, p);
    }

    /**
     * Unpacks the Purchase into the native overload; a null purchase sends four empty strings.
     */
    static void reportPurchaseState(int outcome, Purchase p){
        if(p!=null) {
            reportPurchaseState(outcome, p.sku, p.orderId, p.data, p.dataSignature);
        }else{
            reportPurchaseState(outcome, "", "", "", "");
        }
    }

    /**
     * Any exception, including unparsable or null data or a missing productId or purchaseToken,
     * leads to a null return.
     */
    static Purchase createPurchase(String data, String dataSignature){
        Purchase p = null;
        try {
            JSONObject jsonData = new JSONObject(data);
            p = new Purchase();
            // Without an orderId in the JSON, a fixed string is used. Such purchases all share
            // that value when finalisePurchase and finalisedOrders match by order id.
            if (jsonData.has("orderId")) {
                p.orderId = jsonData.getString("orderId");
            }else{
                p.orderId = "xxxxxxxxxxxxxxxx";
            }
            p.sku = jsonData.getString("productId");
            p.purchaseToken = jsonData.getString("purchaseToken");
            p.data = data;
            p.dataSignature = dataSignature;
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("Exception creating purchase object=%s %s", data, dataSignature));
            p = null;
        }
        return p;
    }

    /**
     * Consumes each owned purchase whose orderId matches and whose SKU is consumable. Because
     * response starts at 0, the method also returns true when nothing matched or the SKU is
     * non-consumable.
     */
    public static boolean finalisePurchase(String inOrderId){
        Log.d(LOG_TAG, "Finalising");

        List<Purchase> purchases = getPurchases();
        int response = 0;
        for(Purchase p : purchases){
            if(inOrderId.equals(p.orderId)) {
                if(isConsumable(p.sku)) {
                    try {
                        response = mBillingService.consumePurchase(3, mPackageName, p.purchaseToken);

                        // Recorded whatever code consumePurchase returns; skipped only if the call
                        // throws.
                        finalisedOrders.add(inOrderId);
                    } catch (RemoteException e) {
                        Log.e(LOG_TAG, "Error calling consumePurchase, error: " + e.toString() + " responseCode: " + response);
                    }
                }
            }
        }
        return response==0;
    }

    /**
     * Empty when billing is unavailable, the response is non-zero or either list is missing. The
     * null continuation token fetches only the first page of owned items.
     */
    public static List<Purchase> getPurchases() {
        List<Purchase> purchases = new LinkedList<>();
        if (canMakePurchases()){
            try {
                Bundle ownedItems = mBillingService.getPurchases(3, mPackageName, "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");

                if (response == 0) {
                    ArrayList<String> responseList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                    if(responseList!=null && signatureList!=null) {
                        // Data and signature lists are paired by index; entries whose JSON won't
                        // parse are dropped.
                        for (int i = 0; i < responseList.size(); ++i) {
                            String data = responseList.get(i);
                            String dataSignature = signatureList.get(i);

                            Purchase p = createPurchase(data, dataSignature);

                            if(p!=null){
                                purchases.add(p);
                            }
                        }
                    }
                }
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Error: " + e.toString());
            }
        }
        return purchases;
    }

    /**
     * Returns true at the first owned consumable that is not in finalisedOrders. Finalised
     * consumables found before it are consumed again along the way, so the check has side effects,
     * and any finalised ones after the break wait for a later call.
     */
    public static boolean hasIncompletePurchases() {
        List<Purchase> purchases = getPurchases();
        boolean hasIncompletePurchases = false;
        for(Purchase p : purchases){
            if(isConsumable(p.sku)) {
                if (finalisedOrders.contains(p.orderId)) {
                    try {
                        mBillingService.consumePurchase(3, mPackageName, p.purchaseToken);
                    } catch (RemoteException e) {
                        Log.e(LOG_TAG, "Error calling consumePurchase, error: " + e.toString() + " responseCode: "+0);
                    }
                } else {
                    hasIncompletePurchases = true;
                    break;
                }
            }
        }
        return hasIncompletePurchases;
    }

    /**
     * Walks the list the same way as hasIncompletePurchases, but reports every unfinalised
     * consumable to native code as SUCCESS instead of stopping. Non-consumables are skipped here;
     * restorePurchases handles them.
     */
    public static void processIncompletePurchases(){
        List<Purchase> purchases = getPurchases();
        for(Purchase p : purchases){
            if(isConsumable(p.sku)) {
                if (finalisedOrders.contains(p.orderId)) {
                    try {
                        mBillingService.consumePurchase(3, mPackageName, p.purchaseToken);
                    } catch (RemoteException e) {
                        Log.e(LOG_TAG, "Error calling consumePurchase, error: " + e.toString() + " responseCode: "+0);
                    }
                } else {
                    reportPurchaseState(PURCHASE_OUTCOME_SUCCESS, p);
                }
            }
        }
    }

    /**
     * Reports as RESTORED every owned purchase whose SKU is not known to be consumable, including
     * SKUs never passed to productInfoRequest.
     */
    public static void restorePurchases(){
        List<Purchase> purchases = getPurchases();
        for(Purchase p : purchases){
            if(!isConsumable(p.sku)) {
                reportPurchaseState(PURCHASE_OUTCOME_RESTORED, p);
            }
        }
    }

    /**
     * A null from the map, meaning the SKU was never registered, counts as non-consumable.
     */
    static boolean isConsumable(String sku){
        Boolean isConsumable = productIdToConsumable.get(sku);
        return isConsumable!=null ? isConsumable: false;
    }

    /* native methods */
    public static native void productInfoRequestComplete();
    public static native void populateProduct(String productIdentifier, String description, String name, float price, String currencyCode);
    /**
     * The state argument carries one of the PURCHASE_OUTCOME values.
     */
    public static native void reportPurchaseState(final int state, final String productId, final String orderId, final String data, final String signature);

    /**
     * Holds one purchase; data and dataSignature keep the raw JSON and the signature as the
     * service returned them.
     */
    static class Purchase{
        public String orderId;
        public String sku;
        public String purchaseToken;
        public String data;
        public String dataSignature;
    }

    /**
     * Sets and clears the shared static binder. onStart binds with this connection and onDestroy
     * unbinds it.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBillingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // From this point canMakePurchases can reach the service and may return true.
            mBillingService = IInAppBillingService.Stub.asInterface(service);
        }
    };
}
