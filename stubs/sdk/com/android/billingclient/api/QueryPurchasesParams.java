/* Play Billing stand-in: see BillingClient. */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    String productType;

    public static QueryPurchasesParams newBuilder() {
        return new QueryPurchasesParams();
    }

    public QueryPurchasesParams setProductType(String type) {
        productType = type;
        return this;
    }

    /**
     * Play Billing's build requires a product type; this one checks nothing.
     */
    public QueryPurchasesParams build() {
        return this;
    }
}
