/*
 * Tests BillingClientLifecycle against a BillingClient that the test fills with products and
 * purchases, using an RSA key pair made once per run to sign purchases. setUp clears the lifecycle
 * and PurchaseDatabase singletons and the store to act as a fresh process, then waits for
 * purchase.db to open. Helpers build the Skus JSON the lifecycle is configured with, put products
 * on sale, launch a purchase flow and run a restore query; each idles the main looper because
 * billing results are delivered there. Purchases are checked against the public key, then consumed
 * or acknowledged according to their flag and written to the local database.
 */
package com.common.android.iap.billing;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.common.android.base.BaseInternalManager;
import com.common.android.iap.IabResult;
import com.common.android.iap_googleplay.PurchaseDatabase;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class BillingClientLifecycleTest {
    /**
     * Generated once and kept static because 2048-bit RSA key generation is slow; every purchase
     * in the tests is signed with its private key.
     */
    private static KeyPair sKeys;
    private Application app;
    private BillingClientLifecycle billing;
    /**
     * Last result given to the setup-finished listener; null until setup completes.
     */
    private IabResult setup;

    @Before
    public void setUp() throws Exception {
        if (sKeys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            sKeys = generator.generateKeyPair();
        }
        // A fresh process: no singletons, an empty store.
        clearStatic(BillingClientLifecycle.class, "INSTANCE");
        clearStatic(PurchaseDatabase.class, "instance");
        // Empties the store's products and purchases so nothing carries over from the previous
        // test.
        BillingClient.clear();
        app = RuntimeEnvironment.getApplication();
        billing = BillingClientLifecycle.getInstance(app);
        billing.setOnIabSetupFinishedListener(result -> setup = result);
        // After create(), setUp polls up to 500 × 10 ms = 5 s until a query on purchase.db returns
        // a cursor.
        billing.create();
        // purchase.db opens in the background when the lifecycle is made
        for (int i = 0; i < 500 && !dbOpen(); i++) {
            Thread.sleep(10);
        }
    }

    @After
    public void tearDown() {
        // Closes what setUp opened, so the next test's new singletons start from scratch.
        billing.destroy();
        PurchaseDatabase.getInstance(app).close();
    }

    @Test
    public void setupAndProductDetailsFromLocalSkuFile() throws Exception {
        BillingClient.addProduct(product("coins", ProductType.INAPP));
        // vip has two offers: base at 2,990,000 micros, and intro starting at 990,000 micros
        // before 2,990,000.
        BillingClient.addProduct("{\"productId\":\"vip\",\"type\":\"subs\",\"subscriptionOfferDetails\":["
                + "{\"offerToken\":\"base\",\"pricingPhases\":[{\"priceAmountMicros\":2990000}]},"
                + "{\"offerToken\":\"intro\",\"pricingPhases\":[{\"priceAmountMicros\":990000},{\"priceAmountMicros\":2990000}]}]}");
        // The SKU list comes from iap.txt in the app's external files directory.
        Files.write(new File(app.getExternalFilesDir(null), "iap.txt").toPath(), skus(sku("coins", ProductType.INAPP, "consume"), sku("vip", ProductType.SUBS, "")).getBytes(UTF_8));

        billing.loadSkusFromLocalFile();
        idle();

        assertEquals(BillingResponseCode.OK, setup.getResponse());
        assertEquals("coins", billing.getProductDetails("coins").getProductId());
        // Expects intro, whose phases start at 990,000 micros against base's single phase of
        // 2,990,000.
        assertEquals("intro", billing.leastPricedOfferToken(billing.subsProductWithDetails.getValue().get("vip").getSubscriptionOfferDetails()));
    }

    @Test
    public void verifiedPurchasesAreConsumedOrAcknowledgedAndSavedLocally() throws Exception {
        // The checks below assume AppUtils reports a release build.
        assertFalse(AppUtils.isDebug());
        billing.setPublicKey(publicKey());
        // coins is flagged consume and noads has no flag, which decides whether each purchase is
        // consumed or acknowledged.
        offer(skus(sku("coins", ProductType.INAPP, "consume"), sku("noads", ProductType.INAPP, "")), "coins", "noads");
        Purchase coins = signed("coins", "t1");
        BillingClient.addPurchase(ProductType.INAPP, coins);
        BillingClient.addPurchase(ProductType.INAPP, signed("noads", "t2"));

        assertEquals(BillingResponseCode.OK, buy("coins"));
        // Only the purchase just bought is delivered, though two are queued in the store.
        assertEquals(Collections.singletonList(coins), billing.purchases.getValue().getPurchases());
        buy("noads");

        // The consumed coins purchase is still recorded locally with its token, and noads is
        // stored as acknowledged.
        assertEquals("t1", billing.getPurchasedItemFromLocalDB("coins").getPurchaseToken());
        assertTrue(billing.getPurchasedItemFromLocalDB("noads").isAcknowledged());
        // Restore returns only noads, since coins was consumed and is no longer owned.
        List<Purchase> owned = restore();
        assertEquals(1, owned.size());
        assertEquals("noads", owned.get(0).getProducts().get(0));
    }

    @Test
    public void purchaseWithoutTheKeyOrTamperedIsDropped() throws Exception {
        offer(skus(sku("coins", ProductType.INAPP, "consume"), sku("gems", ProductType.INAPP, "consume")), "coins", "gems");
        Purchase coins = signed("coins", "t3");
        BillingClient.addPurchase(ProductType.INAPP, coins);
        // Carries the coins signature over JSON in which coins is replaced by gems, so the
        // signature does not match.
        BillingClient.addPurchase(ProductType.INAPP, new Purchase(coins.getOriginalJson().replace("coins", "gems"), coins.getSignature()));

        // With no public key set yet, even a correctly signed purchase is dropped.
        buy("coins");
        assertTrue(billing.purchases.getValue().getPurchases().isEmpty());
        billing.setPublicKey(publicKey());
        // With the key set, the altered gems purchase fails verification and is dropped too.
        buy("gems");
        assertTrue(billing.purchases.getValue().getPurchases().isEmpty());

        assertNull(billing.getPurchasedItemFromLocalDB("coins"));
        assertNull(billing.getPurchasedItemFromLocalDB("gems"));
    }

    @Test
    public void withNothingBoughtTheUserStaysUnpaid() throws Exception {
        // "club" is a subscription not on sale: its empty answer must not wipe the InApp details
        offer(skus(sku("gems", ProductType.INAPP, ""), sku("club", ProductType.SUBS, "")), "gems");

        // The launch itself returns OK, but with no purchase queued for gems the purchase result
        // is USER_CANCELED.
        assertEquals(BillingResponseCode.OK, buy("gems"));

        assertEquals(BillingResponseCode.USER_CANCELED, billing.purchases.getValue().getCode());
        assertNull(billing.getPurchasedItemFromLocalDB("gems"));
        assertTrue(restore().isEmpty());
    }

    @Test
    public void ownedPurchasesAreQueriedVerifiedAndConsumedForTest() throws Exception {
        billing.setPublicKey(publicKey());
        Purchase noads = signed("noads", "t5");
        BillingClient.addPurchase(ProductType.INAPP, noads);
        // A copy with the token changed from t5 to t6 but the original signature; only the genuine
        // purchase survives the query.
        BillingClient.addPurchase(ProductType.INAPP, new Purchase(noads.getOriginalJson().replace("t5", "t6"), noads.getSignature()));

        billing.queryPurchasesAsync(ProductType.INAPP);
        idle();
        assertEquals(Collections.singletonList(noads), billing.queriedPurchases.getValue().getPurchases());
        assertTrue(billing.getPurchasedItemFromLocalDB("noads").isAcknowledged());

        // After this consuming query, a restore finds nothing, not even the acknowledged noads.
        billing.queryPurchasesAsyncForConsume();
        idle();
        assertTrue(restore().isEmpty());
    }

    @Test
    public void purchasesRestoredAtStartAreSavedWhilePurchaseDbStillOpens() throws Exception {
        // A new process, as a game starts; the pool is busy, so purchase.db is still opening when the answers come.
        clearStatic(BillingClientLifecycle.class, "INSTANCE");
        // Drops the singletons made in setUp so the lines below act as a new process.
        clearStatic(PurchaseDatabase.class, "instance");
        BillingClient.addPurchase(ProductType.INAPP, signed("coins_100", "t7"));
        BillingClient.addPurchase(ProductType.INAPP, signed("remove_ads", "t8"));
        BillingClient.addPurchase(ProductType.SUBS, signed("vip_month", "t9"));
        // Holds as many pool tasks on the latch as there are processors, keeping the pool busy so
        // purchase.db is still opening when the query answers come.
        CountDownLatch busy = new CountDownLatch(1);
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            BaseInternalManager.getInstance().runOnNewSubThread(() -> {
                try {
                    busy.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        CustomActivityManager.getInstance().setMainActivity(Robolectric.buildActivity(Activity.class).setup().get());
        billing = BillingClientLifecycle.getInstance(app);
        billing.setPublicKey(publicKey());
        // Once setup finishes, the listener configures the three SKUs and queries InApp and Subs
        // purchases, as a game does at start.
        billing.setOnIabSetupFinishedListener(result -> {
            billing.configProductIds(skus(sku("coins_100", ProductType.INAPP, "consume"), sku("remove_ads", ProductType.INAPP, ""), sku("vip_month", ProductType.SUBS, "")));
            billing.queryPurchasesAsync(ProductType.INAPP);
            billing.queryPurchasesAsync(ProductType.SUBS);
        });
        billing.create();
        idle();
        // The latch is released only after idle() has delivered the query answers, so those
        // purchases arrived before the database could open.
        busy.countDown();

        List<String> rows = new ArrayList<>();
        // Polls up to 500 × 10 ms = 5 s for all three rows, re-reading the whole table each round.
        for (int i = 0; i < 500 && rows.size() < 3; i++) {
            Thread.sleep(10);
            rows.clear();
            Cursor cursor = PurchaseDatabase.getInstance(app).queryAllPurchasedItems();
            while (cursor != null && cursor.moveToNext()) {
                rows.add(cursor.getString(cursor.getColumnIndex("_id")) + "|" + cursor.getInt(cursor.getColumnIndex("platform")));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        Collections.sort(rows);
        // Rows are "<_id>|platform": all three purchases, the Subs one included, are saved with
        // platform 32.
        assertEquals(Arrays.asList("coins_100|32", "remove_ads|32", "vip_month|32"), rows);
    }

    /**
     * Sets a static field to null by reflection, discarding a singleton.
     */
    private static void clearStatic(Class<?> c, String name) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * purchase.db counts as open once queryAllPurchasedItems returns a non-null cursor.
     */
    private boolean dbOpen() {
        Cursor cursor = PurchaseDatabase.getInstance(app).queryAllPurchasedItems();
        if (cursor != null) {
            cursor.close();
        }
        return cursor != null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String product(String id, String type) {
        return "{\"productId\":\"" + id + "\",\"type\":\"" + type + "\"}";
    }

    /**
     * Wraps entries into {"skus":[...]}, the JSON the lifecycle is configured with.
     */
    private static String skus(String... skus) {
        return "{\"skus\":[" + String.join(",", skus) + "]}";
    }

    /**
     * flag "consume" marks a consumable product; an empty flag marks one that is acknowledged and
     * kept.
     */
    private static String sku(String id, String type, String flag) {
        return "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"flag\":\"" + flag + "\"}";
    }

    /** Puts the InApp products on sale and configures the lifecycle with the Skus JSON. */
    private void offer(String skusJson, String... inappIds) {
        for (String id : inappIds) {
            BillingClient.addProduct(product(id, ProductType.INAPP));
        }
        billing.configProductIds(skusJson);
        // Idles so product details are fetched before buy() looks them up.
        idle();
    }

    private int buy(String productId) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(billing.getProductDetails(productId)).build())).build();
        // Uses the ProductDetails cached by the lifecycle and idles so the purchase result is
        // delivered before the launch code is returned.
        int code = billing.launchBillingFlow(Robolectric.buildActivity(Activity.class).get(), params);
        idle();
        return code;
    }

    private List<Purchase> restore() {
        List<Purchase> found = new ArrayList<>();
        // Collects what the restore query reports; the list stays empty if the callback has not
        // run by the time idle() returns.
        billing.queryPurchasesAsyncForRestore((code, purchases) -> found.addAll(purchases));
        idle();
        return found;
    }

    private static String publicKey() {
        // Base64 of the X.509-encoded RSA public key, the form setPublicKey is given here.
        return Base64.getEncoder().encodeToString(sKeys.getPublic().getEncoded());
    }

    private static Purchase signed(String productId, String token) throws Exception {
        String json = "{\"orderId\":\"GPA.0000-" + token + "\",\"packageName\":\"com.common.android\",\"productId\":\"" + productId
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}";
        // Signs the UTF-8 bytes of the purchase JSON with SHA1withRSA and Base64-encodes the
        // signature into the Purchase.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(sKeys.getPrivate());
        signature.update(json.getBytes(UTF_8));
        return new Purchase(json, Base64.getEncoder().encodeToString(signature.sign()));
    }
}
