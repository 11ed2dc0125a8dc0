/*
 * Runs one session through IAP against a BillingClient whose products and purchases the test sets.
 * It checks the ordered haxeOnIAP calls the game receives. As the calls here pair them, the first
 * argument is 0 for a purchase, 1 for a consume and 3 for product info, and the second is true
 * when the third is an error message.
 */
package com.dorrovan.digiplay;

import static org.junit.Assert.*;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.Arrays;

import org.junit.Test;

public class IAPTest extends GameHarness {
    static final String OWNED = "{\"productId\":\"silver\",\"purchaseToken\":\"t1\"}";
    static final String BOUGHT = "{\"productId\":\"gold\",\"purchaseToken\":\"t2\"}";

    @Test
    public void purchasesRunThroughTheStore() throws Exception {
        // IAP keeps static state, so the client, connection flag and cached product details are
        // reset first.
        IAP.billingClient = null;
        IAP.isConnected = false;
        IAP.productDetailsHashMap.clear();
        BillingClient.products.clear();
        BillingClient.products.put("gold", "$1.99");
        BillingClient.owned.clear();
        BillingClient.owned.add(new Purchase(OWNED, "sig1"));

        // Before initializeIAP every call reports Not Connected.
        IAP.getProductInfo("gold", "");
        IAP.makePurchase("gold", "");
        IAP.consumePurchase("gold");
        frame();
        assertEquals(Arrays.asList("haxeOnIAP(3, true, Not Connected)", "haxeOnIAP(0, true, Not Connected)", "haxeOnIAP(1, true, Not Connected)"), received("haxeOnIAP"));

        // After connecting, the owned silver purchase is expected to reach the game. Buying gold
        // before any product info then fails with Product List is empty.
        IAP.initializeIAP("");
        IAP.makePurchase("gold", "");
        IAP.getProductInfo("gold,silver", "");
        // With details loaded but no flow purchase set, the purchase reports Canceled.
        IAP.makePurchase("gold", "");
        // Now the flow returns BOUGHT, reported with its data JSON-escaped and its signature.
        BillingClient.nextFlowPurchase = new Purchase(BOUGHT, "sig2");
        IAP.makePurchase("gold", "");
        // The first consume succeeds with an empty message; the second is expected to report
        // Failed.
        IAP.consumePurchase("gold");
        IAP.consumePurchase("gold");
        // After the service is destroyed, product info returns an empty object, not Not Connected.
        IAP.destroyService(activity);
        IAP.getProductInfo("gold", "");
        frame();
        assertEquals(Arrays.asList("haxeOnIAP(3, true, Not Connected)", "haxeOnIAP(0, true, Not Connected)", "haxeOnIAP(1, true, Not Connected)",
                "haxeOnIAP(0, false, {\"data\":\"" + OWNED.replace("\"", "\\\"") + "\",\"signature\":\"sig1\"})",
                "haxeOnIAP(0, true, Product List is empty)",
                "haxeOnIAP(3, false, {\"gold\":\"$1.99\"})",
                "haxeOnIAP(0, true, Canceled)",
                "haxeOnIAP(0, false, {\"data\":\"" + BOUGHT.replace("\"", "\\\"") + "\",\"signature\":\"sig2\"})",
                "haxeOnIAP(1, false, )",
                "haxeOnIAP(1, true, Failed)",
                "haxeOnIAP(3, false, {})"), received("haxeOnIAP"));
    }
}
