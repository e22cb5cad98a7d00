/*
 * Robolectric tests that drive GooglePlayBillingService's static API against an
 * InAppBillingService, which Robolectric creates fresh for each test. The Engine shadow replaces
 * the engine callbacks, and each callback appends a space-joined line to told, so every assertion
 * compares the exact order of reports. launchWithStore registers that service as the Play Store's
 * billing service and binds the game to it. It binds through a Binder whose proxy forwards every
 * call and also records the size of each getSkuDetails id list in batches. after() moves the main
 * looper clock forward and then drains the GL queue, which is how the delayed purchase reports are
 * timed.
 */
package com.gallador.cocoskit.services.billing;

import static com.gallador.cocoskit.services.billing.GooglePlayBillingService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.gallador.testing.GameLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GooglePlayBillingServiceTest.Engine.class)
public class GooglePlayBillingServiceTest {
    /**
     * A Vector, so appends from the GL thread and reads from the test thread go through
     * synchronized methods; setUp empties it before each test.
     */
    static final List<String> told = new Vector<>();
    /**
     * The same action goes into the intent filter and the bind intent, so the game's bind request
     * resolves to the registered component.
     */
    static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * The purchase JSON for order o1 and product gem; the expected purchase reports embed it
     * verbatim.
     */
    static final String DATA = "{\"orderId\":\"o1\",\"productId\":\"gem\",\"purchaseToken\":\"t1\"}";

    @Implements(GooglePlayBillingService.class)
    public static class Engine {
        @Implementation
        public static void productInfoRequestComplete() {
            told.add("complete");
        }

        @Implementation
        public static void populateProduct(String id, String description, String name, float price, String currency) {
            // Price is a float, so it prints with a decimal part, such as 10.0; a null argument
            // would print as "null".
            told.add(id + " " + description + " " + name + " " + price + " " + currency);
        }

        @Implementation
        public static void reportPurchaseState(int state, String id, String order, String data, String signature) {
            told.add(state + " " + id + " " + order + " " + data + " " + signature);
        }
    }

    /**
     * Holds the products and owned purchases that each test adds through addProduct and
     * addPurchase.
     */
    InAppBillingService store;
    /**
     * One entry per getSkuDetails call, holding the number of ids sent in that call, in call
     * order.
     */
    List<Integer> batches = new Vector<>();
    Activity game;

    @Before
    public void setUp() {
        told.clear();
        store = Robolectric.setupService(InAppBillingService.class);
    }

    @After
    public void tearDown() {
        GameLauncher.finish();
    }

    /** Installs the Play Store, as a device has it, then starts the game. */
    void launchWithStore() throws Exception {
        // The store's own interface; the proxy below hands every call on to it unchanged.
        IInAppBillingService play = IInAppBillingService.Stub.asInterface(store.onBind(null));
        Binder binder = new Binder();
        binder.attachInterface((IInAppBillingService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IInAppBillingService.class}, (p, m, a) -> {
                    if (m.getName().equals("getSkuDetails")) {
                        // The fourth argument is the request Bundle; only the length of its
                        // ITEM_ID_LIST is recorded.
                        batches.add(((Bundle) a[3]).getStringArrayList("ITEM_ID_LIST").size());
                    }
                    return m.invoke(play, a);
                }), IInAppBillingService.class.getName());
        ComponentName name = new ComponentName("com.android.vending", InAppBillingService.class.getName());
        ShadowPackageManager pm = shadowOf(store.getPackageManager());
        // Registering the component under com.android.vending with the BIND filter lets the game's
        // explicit bind intent resolve.
        pm.addServiceIfNotPresent(name);
        pm.addIntentFilterForService(name, new IntentFilter(BIND));
        // Makes bindService for that exact intent return the proxy binder instead of the store's
        // own.
        shadowOf(store.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage("com.android.vending").setComponent(name), name, binder);
        game = GameLauncher.launch();
        // Runs the queued service-connection callback, so canMakePurchases already reflects the
        // binding when the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void after(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        GameLauncher.awaitGL();
    }

    @Test
    public void billingNeedsTheBoundStore() throws Exception {
        GameLauncher.launch();
        // With no store bound, purchases are refused: the report is state 1 with four empty
        // strings, which gives "1" followed by four spaces.
        assertFalse(canMakePurchases());
        makePurchase("gem");
        assertEquals(Arrays.asList("1    "), told);
        GameLauncher.finish();

        launchWithStore();
        assertTrue(canMakePurchases());
        GameLauncher.finish();
        // Finishing the game drops the binding, so purchases are refused again.
        assertFalse(canMakePurchases());
    }

    @Test
    public void productsAreAskedInBatchesOfTen() throws Exception {
        launchWithStore();
        String[] skus = new String[12];
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            skus[i] = "sku" + i;
            // The price is given in micros: for i = 3 it is 3,010,000, and the expected line is
            // "sku3 €3 sku3 3010.0 EUR", with the name equal to the id.
            store.addProduct(skus[i], "€" + i, "EUR", i * 1000000L + 10000);
            expected.add(skus[i] + " €" + i + " " + skus[i] + " " + (i * 1000 + 10) + ".0 EUR");
        }
        productInfoRequest(skus, new boolean[12]);
        GameLauncher.awaitGL();
        expected.add("complete");
        assertEquals(expected, told);
        // Twelve ids go to the store as one call of ten and a second call of two, and "complete"
        // comes once, after all products.
        assertEquals(Arrays.asList(10, 2), batches);
    }

    @Test
    public void purchaseOutcomes() throws Exception {
        launchWithStore();
        makePurchase("gem");
        // The purchase screen is started through an intent sender with request code 1001, and
        // results come back under that code.
        assertEquals(1001, shadowOf(game).getLastIntentSenderRequest().requestCode);
        shadowOf(game).callOnActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        // A cancel with RESPONSE_CODE 1 is held back: nothing is reported at 499 ms, and state 2
        // is reported once the clock reaches 500 ms.
        after(499);
        assertTrue(told.isEmpty());
        after(1);
        assertEquals(Arrays.asList("2    "), told);

        told.clear();
        shadowOf(game).callOnActivityResult(1001, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", DATA).putExtra("INAPP_DATA_SIGNATURE", "sig"));
        // A successful result with data and signature is reported as state 0 after the same 500
        // ms.
        after(500);
        store.addPurchase("o1", "gem", "t1", "sig");
        makePurchase("gem");
        // Once the store lists o1 as owned, buying gem again reports state 3 for that order; this
        // is asserted without waiting on the GL thread.
        assertEquals(Arrays.asList("0 gem o1 " + DATA + " sig", "3 gem o1 " + DATA + " sig"), told);
    }

    @Test
    public void ownedPurchasesAreRestoredOrFinalised() throws Exception {
        launchWithStore();
        // gem is flagged true and pack false; the flags decide which state each owned purchase is
        // restored with.
        productInfoRequest(new String[] {"gem", "pack"}, new boolean[] {true, false});
        store.addPurchase("o1", "gem", "t1", "s1");
        store.addPurchase("o2", "pack", "t2", "s2");
        // Lets the product callbacks land before told is cleared, so only restore reports remain.
        GameLauncher.awaitGL();
        told.clear();
        restorePurchases();
        assertTrue(hasIncompletePurchases());
        processIncompletePurchases();
        // pack comes back as state 3 and gem as state 0, in that order, each with JSON built from
        // its order, product and token.
        assertEquals(Arrays.asList("3 pack o2 {\"orderId\":\"o2\",\"productId\":\"pack\",\"purchaseToken\":\"t2\"} s2",
                "0 gem o1 " + DATA + " s1"), told);

        // Finalising o1 succeeds and leaves nothing incomplete.
        assertTrue(finalisePurchase("o1"));
        assertFalse(hasIncompletePurchases());
        // The store lists the finalised order again: it is consumed, not reported.
        store.addPurchase("o1", "gem", "t3", "s1");
        assertFalse(hasIncompletePurchases());
        // The re-listed o1 adds no incomplete purchase, and getPurchases holds a single purchase.
        assertEquals(1, getPurchases().size());
    }
}
