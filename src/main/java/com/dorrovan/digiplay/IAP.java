/*
 * Wraps the Play Billing client for one-time in-app products and reports each outcome to the game
 * as an (event, error, data) triple through sendCallback, which posts it to GameActivity's async
 * event queue. initializeIAP builds one shared BillingClient and connects; when setup succeeds,
 * isConnected is set and owned products are reported again as purchase events. getProductInfo must
 * succeed before makePurchase, because a purchase flow can only start for a product whose
 * ProductDetails that query cached in productDetailsHashMap. consumePurchase finds the owned
 * purchase by product id and consumes its token.
 */
package com.dorrovan.digiplay;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class IAP {
    /**
     * Counts connection attempts, including the first, and is only ever incremented: attempt 1
     * sets it to 1, and disconnects at 1, 2 and 3 each schedule a retry (1, 2, 3 <= MAX_RETRIES),
     * so at most four attempts are made before retries stop.
     */
    static int retryNumber;
    static final int MAX_RETRIES = 3;
    static final int RETRY_WAIT_TIME = 3;

    /**
     * Passed as the first argument of haxeOnIAP so the game can tell which request a result
     * answers; purchases restored at connection time arrive as PURCHASE_EVENT too.
     */
    static final int PURCHASE_EVENT = 0;
    static final int CONSUME_EVENT = 1;
    static final int GETPURCHASE_EVENT = 2;
    static final int GETPRODUCTINFO_EVENT = 3;

	static BillingClient billingClient;
    /**
     * Set on successful setup and cleared on disconnect; every public request checks it first and
     * fails with "Not Connected" while it is false.
     */
    static boolean isConnected;
	/**
	 * Keyed by product id; getProductInfo adds or replaces entries and makePurchase only reads
	 * them.
	 */
	static HashMap<String, ProductDetails> productDetailsHashMap = new HashMap<>();

    // Implementing PurchasesUpdatedListener that handles purchases flow
    private static PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener () {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // On success the purchase's original JSON and signature are packed into one string of
            // the form {"data": ..., "signature": ...}.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    JSONObject gpResponse = new JSONObject();
                    try {
                        gpResponse.put("data", purchase.getOriginalJson());
                        gpResponse.put("signature", purchase.getSignature());
                    } catch (JSONException e) {
                        sendCallback(PURCHASE_EVENT, true, "Data or Signature is null");
                        return;
                    }
                    sendCallback(PURCHASE_EVENT, false, gpResponse.toString());
                    // Only the first purchase in an update is reported.
                    break;
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                sendCallback(PURCHASE_EVENT, true, "Canceled");
            } else {
                // Handle any other error codes.
                sendCallback(PURCHASE_EVENT, true, billingResult.getResponseCode() + "");
            }
        }
    };

    public static void initializeIAP(String apiKey) {
		// A repeated call keeps the first client and does not reconnect.
		if (billingClient != null) return; //already initialized
        billingClient = BillingClient.newBuilder(GameActivity.getInstance())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        startConnection();
    }

    private static void startConnection() {
        retryNumber++;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    isConnected = true;
                    // Owned, unconsumed INAPP purchases are queried right after setup so products
                    // bought earlier reach the game again through the same purchase callback.
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build(),
                            new PurchasesResponseListener() {
                                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                    // check billingResult
                                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                        sendCallback(GETPURCHASE_EVENT, true, "Service is not ready");
                                    }

                                    // Unlike onPurchasesUpdated, this loop reports every owned
                                    // purchase, not only the first.
                                    for (Purchase purchase : purchases) {
                                        JSONObject gpResponse = new JSONObject();
                                        try {
                                            gpResponse.put("data", purchase.getOriginalJson());
                                            gpResponse.put("signature", purchase.getSignature());
                                        } catch (JSONException e) {
                                            sendCallback(PURCHASE_EVENT, true, "Data or Signature is null");
                                            return;
                                        }
                                        sendCallback(PURCHASE_EVENT, false, gpResponse.toString());
                                    }
                                }
                            }
                    );
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Retry the connection after a short wait, up to MAX_RETRIES times.
                isConnected = false;

                if (retryNumber <= MAX_RETRIES) {
                    // Each retry gets its own one-thread scheduler that runs startConnection once
                    // after RETRY_WAIT_TIME seconds.
                    ScheduledThreadPoolExecutor scheduler
                            = new ScheduledThreadPoolExecutor(1);

                    scheduler.schedule(new Runnable() {
                        public void run() { startConnection(); }
                    }, RETRY_WAIT_TIME, TimeUnit.SECONDS);
                }
            }
        });
    }

    /**
     * Results are queued via postAsyncEvent instead of calling haxeOnIAP directly, so they reach
     * the game on the thread that drains GameActivity's queue rather than the thread the billing
     * callback arrived on.
     */
    static void sendCallback(final int event, final boolean error, final String data) {
        GameActivity.I.postAsyncEvent(new AsyncEvent() {
            public void handleAsync() {
                GameActivity.haxeOnIAP(event, error, data);
            }
        });
    }

	public static void getProductInfo(String skuStr, String apiKey) {
        if (isConnected == false) {
            sendCallback(GETPRODUCTINFO_EVENT, true, "Not Connected");
            return;
        }

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // Ids are split on commas without trimming: "a,b" gives two products, while "a, b" gives a
        // second id " b" with a leading space.
        String[] skuList = skuStr.split(",");
        for (String sku : skuList) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {

                    public void onProductDetailsResponse(BillingResult billingResult,
                                                          List<ProductDetails> productDetailsList) {
                        JSONObject iapDetails = new JSONObject();
                        // The reply maps each returned product id to its formatted price; ids Play
                        // does not return are left out, and an empty result still reports success
                        // with "{}".
                        for (ProductDetails item : productDetailsList) {
                            // Process the result.
                            try {
                                iapDetails.put(item.getProductId(), item.getOneTimePurchaseOfferDetails().getFormattedPrice());
                                productDetailsHashMap.put(item.getProductId(), item);
                            } catch (JSONException e) {}
                        }

                        sendCallback(GETPRODUCTINFO_EVENT, false, iapDetails.toString());
                    }
                }
        );
	}

    public static void destroyService(Context context) {
        // Ends the connection but leaves billingClient set, so a later initializeIAP returns
        // early.
        if (billingClient != null) billingClient.endConnection();
    }

	public static void makePurchase(String iapSKU, String apiKey) {
        if (isConnected == false) {
            sendCallback(PURCHASE_EVENT, true, "Not Connected");
            return;
        }

		// This message is sent whenever this id has not been cached, even if other products have.
		if (!productDetailsHashMap.containsKey(iapSKU)) {
            sendCallback(PURCHASE_EVENT, true, "Product List is empty");
            return;
        }

        final String sku = iapSKU;
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
        new ArrayList<BillingFlowParams.ProductDetailsParams>() {{
            add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetailsHashMap.get(sku))
                                .build());
        }};

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        // The flow's outcome arrives later through purchasesUpdatedListener, not here.
        billingClient.launchBillingFlow(GameActivity.getInstance(), billingFlowParams);
	}

    public static void consumePurchase(final String productId) {
        if (isConnected == false) {
            sendCallback(CONSUME_EVENT, true, "Not Connected");
            return;
        }

        // Owned purchases are queried fresh, so the token consumed is the one Play currently holds
        // for the product.
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build(),
            new PurchasesResponseListener() {
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        sendCallback(CONSUME_EVENT, true, "Failed");
                        return;
                    }

                    boolean isProductFound = false;
                    for (Purchase purchase : purchases) {
                        // A purchase matches if any of its product ids equals productId; only the
                        // first match is consumed because of the break below.
                        if (purchase.getProducts().contains(productId)) {
                            isProductFound = true;

                            // Purchase retrieved from BillingClient#queryPurchasesAsync.
                            ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                            ConsumeResponseListener listener = new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(BillingResult billingResult, String outToken) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        // Success carries an empty data string.
                                        sendCallback(CONSUME_EVENT, false, "");
                                    } else {
                                        sendCallback(CONSUME_EVENT, true, "Failed");
                                    }
                                }
                            };

                            billingClient.consumeAsync(consumeParams, listener);
                            break;
                        }
                    }

                    // A product that is not owned reports the same "Failed" as a failed query or
                    // consume, so the game cannot tell these apart.
                    if (isProductFound == false) {
                        sendCallback(CONSUME_EVENT, true, "Failed");
                    }
                }
            }
        );
    }
}
