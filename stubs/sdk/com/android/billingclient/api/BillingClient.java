/*
 * Stand-in for Google Play Billing's client (com.android.billingclient, not served here; the Play
 * Store's billing service is not rebuilt). It answers unpaid: the connection succeeds, the store
 * owns no purchase and knows no product, and a billing flow is canceled, until a test's own call
 * fills products, owned or nextFlowPurchase. Listeners are answered at once, on the caller's thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    /** The store's products: id to formatted price. */
    public static final Map<String, String> products = new ConcurrentHashMap<>();
    public static final List<Purchase> owned = new CopyOnWriteArrayList<>();
    /** The purchase the next billing flow pays for; null cancels it. */
    public static volatile Purchase nextFlowPurchase;

    private PurchasesUpdatedListener listener;
    private volatile boolean connected;

    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases() {
        return this;
    }

    /**
     * Play Billing's build rejects a missing purchases listener; this one returns itself without
     * that check.
     */
    public BillingClient build() {
        return this;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    /**
     * Play Billing's closed client cannot be reused, while here a later startConnection connects
     * again.
     */
    public void endConnection() {
        connected = false;
    }

    private BillingResult state() {
        return new BillingResult(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /**
     * Ignores the product type and returns every owned purchase, where Play Billing filters by
     * that type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(state(), connected ? new ArrayList<>(owned) : new ArrayList<Purchase>());
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        if (connected) {
            for (QueryProductDetailsParams.Product product : params.products) {
                String price = products.get(product.productId);
                if (price != null) found.add(new ProductDetails(product.productId, price));
            }
        }
        responseListener.onProductDetailsResponse(state(), found);
    }

    /**
     * Pays nextFlowPurchase whatever product params ask for, and answers the listener before
     * returning, where Play Billing answers only after its own purchase screen.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase = nextFlowPurchase;
        nextFlowPurchase = null;
        BillingResult result = state();
        if (!connected) return result;
        if (purchase == null) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        } else {
            owned.add(purchase);
            listener.onPurchasesUpdated(result, Collections.singletonList(purchase));
        }
        return result;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        if (!connected) {
            responseListener.onConsumeResponse(state(), params.purchaseToken);
            return;
        }
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                owned.remove(purchase);
                responseListener.onConsumeResponse(state(), params.purchaseToken);
                return;
            }
        }
        responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }
}
