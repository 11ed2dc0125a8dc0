/* Play Billing stand-in: see BillingClient. */
package com.android.billingclient.api;

public final class ConsumeParams {
    String purchaseToken;

    public static ConsumeParams newBuilder() {
        return new ConsumeParams();
    }

    public ConsumeParams setPurchaseToken(String token) {
        purchaseToken = token;
        return this;
    }

    /**
     * Play Billing's build requires a purchase token; this one checks nothing.
     */
    public ConsumeParams build() {
        return this;
    }
}
