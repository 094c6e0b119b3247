/*
 * Wraps a Google Play BillingClient in a process-wide singleton whose connection follows a
 * lifecycle: ON_CREATE builds a client and connects, and ON_DESTROY ends the connection. Product
 * IDs are registered through initProductIds/initConsumeProductIds or a JSON list in
 * configProductIds, and product-detail queries post their results into the InApp or subscription
 * LiveData maps. Purchases from the billing flow or from purchase queries pass through
 * processPurchases. There each completed purchase with a valid signature is consumed if its first
 * product ID is in the consumable list, and acknowledged otherwise. A successful consume or
 * acknowledge writes the purchase into a local PurchaseDatabase, and filtered results are posted
 * to SingleLiveEvent fields. Every query, consume, acknowledge or launch call goes through
 * billingClient, so create must have run first.
 */
package com.common.android.iap.billing;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.common.android.base.application.BaseApplication;
import com.common.android.iap.IabResult;
import com.common.android.iap.OnCustomIabSetupFinishedListener;
import com.common.android.iap.QueryInventoryFinishedListener;
import com.common.android.iap.billing.beans.ObserveData;
import com.common.android.iap.billing.beans.Sku;
import com.common.android.iap.billing.beans.Skus;
import com.common.android.iap_googleplay.PurchaseDatabase;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.didiglobal.booster.instrument.ShadowToast;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.drakeet.support.toast.ToastCompat;

/**
 * A `LifecycleObserver` wrapping a `BillingClient`: the connection is started on ON_CREATE and
 * ended on ON_DESTROY.
 * <p/>
 * It also listens to purchase updates, verifies, consumes or acknowledges purchases, and
 * queries product details, publishing the results through LiveData fields.
 */
public class BillingClientLifecycle implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener {
    private static final String TAG = "SSCIAPHelper-Billing";
    /**
     * Volatile, so that the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile BillingClientLifecycle INSTANCE = null;
    private BillingClient billingClient;
    private OnCustomIabSetupFinishedListener mOnCustomIabSetupFinishedListener;
    /**
     * The InApp and subscription ID lists only ever grow. initProductIds appends without removing
     * duplicates, so registering the same IDs twice lists them twice.
     */
    private List<String> inappProductIds = new ArrayList<>();

    private List<String> subsProductIds = new ArrayList<>();

    /**
     * Purchases whose first product ID is in this list are consumed by processPurchases. Every
     * other completed InApp or subscription purchase is acknowledged instead.
     */
    private List<String> consumeProductIds = new ArrayList<>();

    /**
     * 用来校验购买结果的公钥
     */
    private String publicKey = null;

    private Application app;
    /**
     * In-memory cache of verified completed purchases, with at most one entry per first product
     * ID. It is filled by processPurchases and read by getOldPurchase. It is never cleared, so it
     * lasts as long as the singleton.
     */
    private List<Purchase> mPurchaseList = new ArrayList<>();


    /**
     * Purchase results: updates from the billing flow and the results of purchase queries.
     */
    public SingleLiveEvent<List<Purchase>> purchaseUpdateEvent = new SingleLiveEvent<>();
    /**
     * Posted by onPurchasesUpdated after every billing-flow result, whatever the response code.
     * The list keeps pending purchases and verified completed ones.
     */
    public SingleLiveEvent<ObserveData> purchases = new SingleLiveEvent<>();
    /**
     * Posted after an InApp purchase query and a subscription purchase query respectively. The
     * code is always OK, whatever the query itself returned.
     */
    public SingleLiveEvent<ObserveData> queriedPurchases = new SingleLiveEvent<>();
    public SingleLiveEvent<ObserveData> queriedSubscriptions = new SingleLiveEvent<>();


    /**
     * Product ID to details, posted by onProductDetailsResponse. Each successful non-empty
     * response replaces the whole map for its product type.
     */
    public MutableLiveData<Map<String, ProductDetails>> inappProductWithDetails = new MutableLiveData<>();
    public MutableLiveData<Map<String, ProductDetails>> subsProductWithDetails = new MutableLiveData<>();
    private PurchaseDatabase mPurchaseDatabase;

    /**
     * Opens the PurchaseDatabase from the application context, so the database handle lives as
     * long as the singleton.
     */
    private BillingClientLifecycle(Application app) {
        this.app = app;
        this.mPurchaseDatabase = PurchaseDatabase.getInstance(this.app.getApplicationContext());
    }


    /**
     * Only the first call's Application is used. Later calls return the existing instance and
     * ignore their argument.
     */
    public static BillingClientLifecycle getInstance(Application app) {
        if (INSTANCE == null) {
            synchronized (BillingClientLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingClientLifecycle(app);
                }
            }
        }
        return INSTANCE;
    }

    public void setOnIabSetupFinishedListener(OnCustomIabSetupFinishedListener onIabSetupFinishedListener) {
        this.mOnCustomIabSetupFinishedListener = onIabSetupFinishedListener;
    }


    /**
     * 配置公钥
     *
     * @param s
     */
    public void setPublicKey(String s) {
        this.publicKey = s;
    }

    public String getPublicKey() {
        return this.publicKey;
    }

    /**
     * Add InApp product IDs to query for product details.
     *
     * @param productType subs or inapp
     * @param productIds  inapp  product id list
     */
    public void initProductIds(final String productType, final List<String> productIds) {
        // A null or empty list changes nothing. Any productType other than INAPP or SUBS is also
        // silently ignored.
        if (productIds == null || productIds.isEmpty()) {
            return;
        }
        if (BillingClient.ProductType.INAPP.equals(productType)) {
            this.inappProductIds.addAll(productIds);
        }
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            this.subsProductIds.addAll(productIds);
        }

    }

    /**
     * Add consume InApp product IDs.
     *
     * @param consumeProductIdList product id list
     */
    public void initConsumeProductIds(final List<String> consumeProductIdList) {
        if (consumeProductIdList == null || consumeProductIdList.isEmpty()) {
            return;
        }
        this.consumeProductIds.addAll(consumeProductIdList);

    }

    /**
     * Parses a JSON list of SKUs with Gson and splits it by type. SUBS entries go to the
     * subscription list, and every other type counts as InApp, with FLAG_CONSUME entries also
     * marked consumable. It then queries details for both types using the full accumulated lists,
     * not just the new IDs. An empty string, a null parse result or an empty SKU list does
     * nothing.
     */
    public void configProductIds(String productListJson) {
        if (!TextUtils.isEmpty(productListJson)) {
            TLog.d(TAG, "product ids json: " + productListJson);
            Gson gson = new Gson();
            Skus skus = gson.fromJson(productListJson, Skus.class);
            if (skus != null && !skus.getSkus().isEmpty()) {
                List<String> inappIds = new ArrayList<>();
                List<String> subsIds = new ArrayList<>();
                List<String> consumeIds = new ArrayList<>();
                for (Sku s : skus.getSkus()) {
                    // The type and flag are compared by calling equals on the SKU's own values, so
                    // each entry must carry both. Otherwise this throws a NullPointerException.
                    if (s.getType().equals(Sku.TYPE_SUBS)) {
                        subsIds.add(s.getId());
                    } else {
                        inappIds.add(s.getId());
                        // Example: {id:"coins", type:"inapp", flag:FLAG_CONSUME} adds "coins" to
                        // both inappIds and consumeIds, while a subs entry's flag is never read.
                        if (s.getFlag().equals(Sku.FLAG_CONSUME)) {
                            consumeIds.add(s.getId());
                        }
                    }
                }
                initProductIds(BillingClient.ProductType.SUBS, subsIds);
                initProductIds(BillingClient.ProductType.INAPP, inappIds);
                initConsumeProductIds(consumeIds);
                // Query details for InApp and subscription products
                queryProductDetailsAsync(BillingClient.ProductType.INAPP
                        , getInappProductIds());
                queryProductDetailsAsync(BillingClient.ProductType.SUBS
                        , getSubsProductIds());
            }
        }
    }

    @Deprecated
    public void loadSkusFromLocalFile() {
        // Looks for iap.txt in the app-specific external files directory and feeds its JSON to
        // configProductIds. A missing file is skipped quietly. Any exception, including a null
        // directory from getExternalFilesDir, is caught and only printed.
        if (this.app != null) {
            try {
                String path = this.app.getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
                File file = new File(path + File.separator + "iap.txt");
                if (file.exists()) {
                    TLog.d(TAG, "IAP txt path:" + file.getAbsolutePath());
                    String productIdsJson = Utils.readJsonFile(file.getAbsolutePath());
                    configProductIds(productIdsJson);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public List<String> getInappProductIds() {
        return this.inappProductIds;
    }

    public List<String> getSubsProductIds() {
        return this.subsProductIds;
    }

    /**
     * Creates a new BillingClient and starts the connection if it is not ready.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        Log.d(TAG, "ON_CREATE");

        // A new client is built on every ON_CREATE and replaces any earlier one. This instance
        // receives purchase updates through onPurchasesUpdated, and pending purchases are enabled
        // so PENDING states can arrive.
        billingClient = BillingClient.newBuilder(this.app)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            // Connection is asynchronous. The result arrives later in onBillingSetupFinished, and
            // until then isReady stays false.
            billingClient.startConnection(this);
        }

    }

    /**
     * Ends the BillingClient connection if it is ready.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        Log.d(TAG, "ON_DESTROY");
        // If the client never finished connecting, nothing is ended here. The client object is
        // left in the field, and the next ON_CREATE replaces it.
        if (billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            // BillingClient can only be used once.
            // After calling endConnection(), we must create a new BillingClient.
            billingClient.endConnection();
        }
    }

    /**
     * In order to make purchases, you need the billing client to first connect to the Google Play
     * app.
     * `BillingClientStateListener` receives a callback when the setup process is complete.
     */
    @Override
    public void onBillingSetupFinished(final BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " "
                + billingResult.getDebugMessage());
        // Only OK counts as success. Every other code, including a retryable one, becomes a "Setup
        // failed." result that carries the original response code.
        IabResult mResult = new IabResult(responseCode, "Setup successfully.");
        if (responseCode != BillingClient.BillingResponseCode.OK) {

            mResult = new IabResult(responseCode, "Setup failed.");
        }
        // The listener is optional and is called once per setup result. With no listener set, the
        // outcome is only logged.
        if (null != this.mOnCustomIabSetupFinishedListener) {
            this.mOnCustomIabSetupFinishedListener.onIabSetupFinished(mResult);
        }

    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only logs the event. This method makes no reconnection attempt, so billingClient stays
        // disconnected until another startConnection is called.
        Log.d(TAG, "onBillingServiceDisconnected");
    }


    /**
     * take the leastPriced offer token from a subscription:
     *
     * @param offerDetails
     * @return
     */
    public String leastPricedOfferToken(List<ProductDetails.SubscriptionOfferDetails> offerDetails) {
        String leastOfferToken = "";
        // Starts at Integer.MAX_VALUE as the sentinel. A phase priced at 2,147,483,647 micros or
        // more therefore never wins, and if every phase does, the method returns an empty string.
        long lowestPrice = Integer.MAX_VALUE;
        if (offerDetails == null || offerDetails.isEmpty()) {
            return leastOfferToken;
        }
        TLog.d(TAG, "leastPricedOfferToken:offerDetails size = " + offerDetails.size());

        // Scans every pricing phase of every offer and keeps the offer owning the single cheapest
        // phase. Example: offer A with phases [0, 9,990,000] beats offer B with [4,990,000],
        // because A's free phase at 0 is lowest.
        for (ProductDetails.SubscriptionOfferDetails offerDetail : offerDetails) {
            ProductDetails.PricingPhases pricingPhases = offerDetail.getPricingPhases();
            final List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();
            TLog.d(TAG, "leastPricedOfferToken:pricingPhaseList size = " + pricingPhaseList.size());

            for (ProductDetails.PricingPhase phase : pricingPhaseList) {
                final long price = phase.getPriceAmountMicros();
                // The comparison is strict, so on a tie the offer seen first keeps the token.
                if (price < lowestPrice) {
                    lowestPrice = price;
                    leastOfferToken = offerDetail.getOfferToken();
                }
            }
        }

        return leastOfferToken;
    }


    /**
     * Looks in the InApp map first and falls back to the subscription map. It returns null if
     * details have not arrived yet or the ID was never queried.
     */
    public ProductDetails getProductDetails(String productId) {
        ProductDetails productDetails = null;
        if (this.inappProductWithDetails.getValue() != null) {
            productDetails = this.inappProductWithDetails.getValue().get(productId);
        }
        if (productDetails == null) {
            if (this.subsProductWithDetails.getValue() != null) {
                productDetails = this.subsProductWithDetails.getValue().get(productId);
            }
        }
        return productDetails;
    }

    /**
     * Query purchased items from local DB.
     *
     * @param listener callback after db query success
     */
    public void queryPurchasedItemFromLocalDB(PurchaseDatabase.SQLiteQueryListener listener) {
        this.mPurchaseDatabase.queryAllPurchasedItems(listener);
    }

    /**
     * 获得已购item
     *
     * @param productId
     * @return
     */
    public Purchase getPurchasedItemFromLocalDB(String productId) {
        // Scans every stored purchase row, reads the "json" column, rebuilds a Purchase with Gson,
        // and returns the first whose product list contains productId. Returns null if the
        // database returns no cursor or no row matches.
        Cursor cursor = this.mPurchaseDatabase.queryAllPurchasedItems();
        if (cursor == null) {
            return null;
        }
        Purchase result = null;

        while (cursor.moveToNext()) {
            // 取出记录中的内容
            String json = cursor.getString(cursor.getColumnIndex("json"));
            Gson gson = new Gson();
            // Rows with empty JSON or JSON that Gson turns into null are skipped rather than
            // ending the scan.
            if (TextUtils.isEmpty(json)) {
                continue;
            }
            Purchase purchase = gson.fromJson(json, Purchase.class);
            if (purchase == null) {
                continue;
            }
            List<String> products = purchase.getProducts();
            if (products.contains(productId)) {
                result = purchase;
                break;
            }

        }
        // The cursor is closed on both the match and no-match paths, because break only leaves the
        // loop.
        cursor.close();
        return result;
    }


    /**
     * 处理购买的回调结果
     *
     * @param billingResult
     * @param purchases
     */
    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> purchases) {

        // Without a BillingResult there is no response code to publish, so nothing is posted to
        // purchases in this case.
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }

        final int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onPurchasesUpdated: " + responseCode + "," + debugMessage);
        // Only OK triggers consumption or acknowledgement. The other listed codes, and any
        // unlisted code, are only logged before falling through to the post below.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onPurchasesUpdated: purchase OK");
                // 成功购买
                processPurchases(purchases);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                //当结果为：已经购买过了
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
        }
        // Always posted, even for cancels and errors, so observers see every flow outcome. A null
        // purchase list stays null after filtering.
        this.purchases.postValue(new ObserveData(responseCode, withVerifiedSignatures(purchases)));

    }

    /**
     * Drops completed purchases whose signature does not verify; other purchases are kept.
     *
     * @param purchases purchase list, may be null
     * @return filtered list, or null if the input is null
     */
    private List<Purchase> withVerifiedSignatures(List<Purchase> purchases) {
        // Pending and other non-completed purchases pass through unchecked. Only PURCHASED entries
        // must pass isSignatureValid. Example: [pending P1, purchased P2 with a bad signature]
        // becomes [P1].
        if (purchases == null) {
            return null;
        }
        List<Purchase> result = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || isSignatureValid(purchase)) {
                result.add(purchase);
            }
        }
        return result;
    }

    /**
     * check the purchase list already has the data
     *
     * @param purchase
     * @return
     */
    private boolean isCachedInPurchaseList(Purchase purchase) {
        // Purchases are matched by their first product ID only, so a newer purchase of the same
        // product does not replace the cached one.
        for (int i = 0; i < mPurchaseList.size(); i++) {
            Purchase mPurchase = mPurchaseList.get(i);
            if (null != mPurchase) {
                String newpurchaseId = purchase.getProducts().get(0);
                String oldpurchaseId = mPurchase.getProducts().get(0);
                if (oldpurchaseId.equals(newpurchaseId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Add to cache purchase for check status before next purchase.
     *
     * @param purchase purchase data
     */
    private void cacheToPurchaseList(Purchase purchase) {
        // Keeps the first purchase seen for each first product ID. Later ones with the same ID are
        // dropped.
        if (!isCachedInPurchaseList(purchase)) {
            mPurchaseList.add(purchase);
        }
    }

    /**
     * 处理购买的结果
     *
     * @param purchases
     */
    private void processPurchases(List<Purchase> purchases) {
        if (null != purchases) {
            Log.d(TAG, "processPurchases: " + purchases.size() + " purchase(s)");
        } else {
            Log.d(TAG, "processPurchases: with no purchases");
        }
        // A null list, as onPurchasesUpdated can pass, does nothing beyond the log above.
        if (null != purchases) {
            List<Purchase> validPurchases = new ArrayList<>();
            List<Purchase> nonConsumablePurchases = new ArrayList<>();


            for (Purchase purchase : purchases) {
                // 如果购买完成
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                    // 1.校验签名
                    if (isSignatureValid(purchase)) {
                        // Only the first product ID decides the path. A purchase with several
                        // products is consumed or acknowledged as a whole based on that one ID.
                        if (this.consumeProductIds.contains(purchase.getProducts().get(0))) {
                            validPurchases.add(purchase);
                        } else {
                            nonConsumablePurchases.add(purchase);
                        }
                        // Only verified completed purchases are cached. Pending ones are logged
                        // below but neither cached, consumed nor acknowledged.
                        cacheToPurchaseList(purchase);
                    }
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    TLog.d(TAG, "Received a pending purchase of SKU:" + purchase.getProducts().get(0));
                }
            }


            // Consume the consumable purchases and acknowledge the others
            handleConsumablePurchasesAsync(validPurchases);
            // Acknowledgement is requested for every non-consumable completed purchase, whether or
            // not isAcknowledged already reports it as acknowledged.
            acknowledgeNonConsumablePurchasesAsync(nonConsumablePurchases);
        }

    }

    /**
     * Looks up the cached purchase for a product by its first product ID. Returns null until
     * processPurchases has cached a verified completed purchase with that ID.
     */
    public Purchase getOldPurchase(String oldSkuId) {
        for (int i = 0; i < mPurchaseList.size(); i++) {
            Purchase mPurchase = mPurchaseList.get(i);
            if (null != mPurchase) {
                String currentSkuId = mPurchase.getProducts().get(0);
                if (currentSkuId.equals(oldSkuId)) {
                    return mPurchase;
                }
            }
        }
        return null;
    }

    /**
     * Handle consume purchases.
     *
     * @param validPurchases
     */
    private void handleConsumablePurchasesAsync(List<Purchase> validPurchases) {

        // One consumeAsync call is issued per purchase, and the calls are not waited on. Each
        // result comes back separately in its own listener.
        if (validPurchases == null || validPurchases.isEmpty()) {
            return;
        }

        for (Purchase purchase : validPurchases) {

            final ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();


            // Consumption is keyed by purchase token. The local database is updated only after
            // Play reports OK; a failure is just logged, and the purchase is not retried here.
            billingClient.consumeAsync(consumeParams,
                    new ConsumeResponseListener() {


                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String s) {
                            TLog.d(TAG, "handleConsumablePurchasesAsync:" + billingResult.getDebugMessage());
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                updateCachedPurchaseDB(purchase);
                            } else {
                                TLog.d(TAG, "handleConsumablePurchasesAsync2:" + billingResult.getDebugMessage());

                            }
                        }
                    });
        }
    }

    /**
     * Handle subscriptions purchases confirm.
     *
     * @param nonConsumables subscriptions
     */
    private void acknowledgeNonConsumablePurchasesAsync(List<Purchase> nonConsumables) {
        // Same pattern as consumption: one acknowledge request per purchase token, and the
        // database is written only on an OK response.
        if (nonConsumables == null || nonConsumables.isEmpty()) {
            return;
        }

        for (Purchase purchase : nonConsumables) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        updateCachedPurchaseDB(purchase);
                    } else {
                        TLog.d(TAG, "acknowledgeNonConsumablePurchasesAsync:" + billingResult.getDebugMessage());
                    }
                }
            });
        }
    }

    /**
     * 校验Google Play 列表（Google Play Console >管理创收 > 应用内商品设置)，获取Licensing、and In-app Billing 公钥
     *
     * @param purchase purchase item
     * @return boolean return true if purchase valid
     */
    private boolean isSignatureValid(Purchase purchase) {
        // In debug builds every signature check passes without verifying.
        if (AppUtils.isDebug()) {
            // 测试模式下
            return true;
        }
        // Verification uses the configured public key against the purchase's original JSON and
        // signature. The key must be set through setPublicKey before release-build purchases can
        // pass.
        return Security.verifyPurchase(getPublicKey(), purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * Counts acknowledged versus unacknowledged purchases for logging only. The list must not be
     * null.
     */
    private void logAcknowledgementStatus(List<Purchase> purchases) {
        int ack_yes = 0;
        int ack_no = 0;
        for (Purchase purchase : purchases) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + ack_yes +
                " unacknowledged=" + ack_no);
    }

    private boolean isUnchangedPurchaseList(List<Purchase> purchaseList) {
        return purchases.getValue() == purchaseList;
    }


    /**
     * Query Google Play Billing for existing purchases.
     * <p>
     * New purchases will be provided to the PurchasesUpdatedListener.
     * You still need to check the Google Play Billing API to know when purchase tokens are removed.
     * </p>
     */
    public void queryPurchasesAsyncForRestore(QueryInventoryFinishedListener mListener) {

        // 1.查询InApp项目
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (billingResult, list) -> {
            // Collects only completed purchases with valid signatures, so pending purchases are
            // left out here, unlike withVerifiedSignatures.
            List<Purchase> allPurchases = new ArrayList<>();

            for (Purchase purchase : list) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && isSignatureValid(purchase)) {
                    allPurchases.add(purchase);
                }
            }

            // The subscription query runs inside the InApp callback, so both result sets end up in
            // allPurchases before the listener is called exactly once.
            if (isSubscriptionSupported())
                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (billingResult1, list1) -> {

                    for (Purchase purchase : list1) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && isSignatureValid(purchase)) {
                            allPurchases.add(purchase);
                        }
                    }
                    if (null != mListener) {
                        // When subscriptions are queried, the listener gets the subscription
                        // query's response code, not the InApp one. An InApp failure is therefore
                        // not visible in the reported code.
                        mListener.onQueryInventoryFinished(billingResult1.getResponseCode(), allPurchases);
                    }

                });
            else {
                if (null != mListener) {
                    // Without subscription support, only InApp purchases are reported, with the
                    // InApp query's response code.
                    mListener.onQueryInventoryFinished(billingResult
                            .getResponseCode(), allPurchases);
                }
            }
        });

    }

    /**
     * For testing: consume all purchased InApp items
     */
    public void queryPurchasesAsyncForConsume() {
        TLog.i(TAG, "queryPurchasesAsyncForConsume called");

        // Consumes every completed, verified InApp purchase, whether or not its ID is in
        // consumeProductIds. Pending ones are only logged.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (mBillingResult, purchases) -> {
            Log.d(TAG, "For test, 消耗所有购买：processPurchases: " + purchases.size() + " purchase(s)");
            List<Purchase> consumablePurchases = new ArrayList<>();
            for (Purchase purchase : purchases) {
                // 如果购买完成
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                    // 1.校验签名
                    if (isSignatureValid(purchase)) {
                        consumablePurchases.add(purchase);
                    }
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    TLog.d(TAG, "Received a pending purchase of SKU:" + purchase.getProducts().get(0));
                }
            }
            // The toast is shown right after the consume requests are sent, so it does not wait
            // for Play to confirm them.
            handleConsumablePurchasesAsync(consumablePurchases);
            // Toast calls must run on the main thread, while this callback may not be on it, so
            // the toast is posted through BaseApplication.runOnUiThread.
            BaseApplication.runOnUiThread(() -> ShadowToast.show(ToastCompat.makeText(CustomActivityManager.getInstance().getApplicationContext(), "【测试】：已成功强制消耗IAP", Toast.LENGTH_SHORT)));

        });
    }

    /**
     * 查询已经购买的数据
     *
     * @param iapType iap or subscription
     */
    public void queryPurchasesAsync(final String iapType) {
        TLog.i(TAG, "queryPurchasesAsync called");
        // Query one time Product purchases
        if (BillingClient.ProductType.INAPP.equals(iapType)) {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (mBillingResult, purchases) -> {
                // processPurchases runs first, so queried purchases are also consumed or
                // acknowledged. Then the filtered list is posted with a fixed OK code.
                processPurchases(purchases);
                ObserveData data = new ObserveData(BillingClient.BillingResponseCode.OK, withVerifiedSignatures(purchases));

                queriedPurchases.postValue(data);
            });
        }
        // Query subscription purchases
        if (BillingClient.ProductType.SUBS.equals(iapType) && isSubscriptionSupported()) {
            // Subscriptions are queried only when the feature check passes. If not, nothing is
            // posted to queriedSubscriptions and observers get no event.
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (mBillingResult, purchases) -> {
                processPurchases(purchases);
                ObserveData data = new ObserveData(BillingClient.BillingResponseCode.OK, withVerifiedSignatures(purchases));

                queriedSubscriptions.postValue(data);

            });
        }


    }

    //This method check subscriptions are supported for current client or not
    private boolean isSubscriptionSupported() {
        // Asks the client directly each time. A disconnected client reports SERVICE_DISCONNECTED,
        // which counts as unsupported without a warning.
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode = billingResult.getResponseCode();
        boolean isSupported = false;
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                isSupported = true;
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                break;
            default:
                TLog.w(TAG, "isSubscriptionSupported() error:" + billingResult.getDebugMessage());
        }
        return isSupported;
    }


    /**
     * 获取产品信息
     *
     * @param productType subs or inapp
     * @param productIds  商品ID
     */
    public void queryProductDetailsAsync(final String productType, final List<String> productIds) {


        // Only INAPP or SUBS types are queried. Any other type, or an empty ID list, sends no
        // request and no response arrives.
        if (BillingClient.ProductType.INAPP.equals(productType) || BillingClient.ProductType.SUBS.equals(productType)) {

            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String skuID : productIds) {
                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(skuID).setProductType(productType).build());
            }
            if (!productList.isEmpty()) {
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();
                // The result is delivered to onProductDetailsResponse on this same instance. That
                // callback infers the product type from the returned details, so each request must
                // contain a single type.
                billingClient.queryProductDetailsAsync(queryProductDetailsParams, BillingClientLifecycle.this);
            }
        }
    }


    /**
     * 购买流程
     *
     * @param activity activity
     * @param params   BillingFlowParams 构造参数
     * @return BillingResult getResponseCode
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The readiness check only logs. The flow is still launched, and the client's response
        // code, including any error, is returned to the caller.
        if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        return responseCode;
    }

    /**
     * 确认购买信息
     *
     * @param purchaseToken 购买的 token
     */
    public void acknowledgePurchase(String purchaseToken) {
        Log.d(TAG, "acknowledgePurchase");
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        // Unlike the acknowledgements from processPurchases, this public path only logs the result
        // and does not update the local purchase database.
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(final BillingResult billingResult) {
                Log.d(TAG, "acknowledgePurchase: " + billingResult.getResponseCode()
                        + " " + billingResult.getDebugMessage());
            }
        });
    }


    private void updateCachedPurchaseDB(Purchase purchase) {
        // The record is keyed by the store code and the first product ID, and stores the purchase
        // serialized to JSON by Gson.
        this.mPurchaseDatabase.updatePurchasedItem(AppUtils.getStoreCode(this.app), purchase.getProducts().get(0), new Gson().toJson(purchase), null);
    }

    /**
     * 处理查询获取的产品详情
     *
     * @param billingResult
     * @param productDetailsList
     */
    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        final int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onProductDetailsResponse1: OK ");
                if (productDetailsList.isEmpty()) break; // no type to tell InApp from subs: keep the details already found
                // Details are keyed by product ID, so a duplicate ID in the response keeps the
                // last entry.
                Map<String, ProductDetails> newProducts = new HashMap<>();
                String type = BillingClient.ProductType.INAPP;
                for (ProductDetails productDetail : productDetailsList) {
                    newProducts.put(productDetail.getProductId(), productDetail);
                    // The type comes from the last entry in the list. This works because each
                    // query holds only INAPP or only SUBS IDs. Example: a response of two
                    // subscriptions sets type to SUBS, and the whole map goes to
                    // subsProductWithDetails.
                    type = productDetail.getProductType();
                    TLog.d(TAG, "product id =" + productDetail.getProductId() + ", type=" + type);
                    TLog.d(TAG, "ProductDetails =" + productDetail.toString());
                }
                // postValue replaces the map for that type instead of merging, so a later query
                // for fewer IDs leaves out details found earlier.
                if (type.equals(BillingClient.ProductType.INAPP)) {
                    this.inappProductWithDetails.postValue(newProducts);
                } else {
                    this.subsProductWithDetails.postValue(newProducts);
                }
                Log.i(TAG, "onProductDetailsResponse2: products count " + newProducts.size());
                break;

            case BillingClient.BillingResponseCode.ERROR:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                Log.e(TAG, "onProductDetailsResponse3: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onProductDetailsResponse4: " + responseCode + " " + debugMessage);
                break;
            default:
                Log.wtf(TAG, "onProductDetailsResponse5: " + responseCode + " " + debugMessage);

        }
    }

}
