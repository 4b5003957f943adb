/*
 * Stand-in for the Google Play Billing Library 1.x API, which no reachable registry serves:
 * what a purchase flow is to buy.
 */
package com.android.billingclient.api;

/** The SKU and type of a purchase flow. */
public class BillingFlowParams {
    private final String mSku;
    private final String mSkuType;

    private BillingFlowParams(String sku, String skuType) {
        mSku = sku;
        mSkuType = skuType;
    }

    /** Starts building the parameters. */
    public static Builder newBuilder() {
        return new Builder();
    }

    /** The SKU to buy. */
    public String getSku() {
        return mSku;
    }

    /** The SKU's type, a BillingClient.SkuType value. */
    public String getSkuType() {
        return mSkuType;
    }

    /** Builder of BillingFlowParams. */
    public static final class Builder {
        private String mSku;
        private String mSkuType;

        private Builder() {
        }

        /** Sets the SKU to buy. */
        public Builder setSku(String sku) {
            mSku = sku;
            return this;
        }

        /** Sets the SKU's type. */
        public Builder setType(String type) {
            mSkuType = type;
            return this;
        }

        /** Builds the parameters. */
        public BillingFlowParams build() {
            return new BillingFlowParams(mSku, mSkuType);
        }
    }
}
