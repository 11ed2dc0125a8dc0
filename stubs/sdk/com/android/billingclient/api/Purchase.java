/* Play Billing stand-in: see BillingClient. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * A purchase as the store signs it: its JSON holds productId and purchaseToken.
 */
public final class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject parsed;

    public Purchase(String originalJson, String signature) throws org.json.JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.parsed = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public List<String> getProducts() {
        return Collections.singletonList(parsed.optString("productId"));
    }

    public String getPurchaseToken() {
        return parsed.optString("purchaseToken");
    }
}
