/*
 * Stand-in for the Google Play Billing Library 1.x API, which no reachable registry serves:
 * which SKUs a catalogue query asks for.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** The SKUs and type of a catalogue query. */
public class SkuDetailsParams {
    private final List<String> mSkus;
    private final String mSkuType;

    private SkuDetailsParams(List<String> skus, String skuType) {
        mSkus = skus;
        mSkuType = skuType;
    }

    /** Starts building the parameters. */
    public static Builder newBuilder() {
        return new Builder();
    }

    /** The SKUs asked for. */
    public List<String> getSkusList() {
        return mSkus;
    }

    /** The SKUs' type, a BillingClient.SkuType value. */
    public String getSkuType() {
        return mSkuType;
    }

    /** Builder of SkuDetailsParams. */
    public static final class Builder {
        private List<String> mSkus;
        private String mSkuType;

        private Builder() {
        }

        /** Sets the SKUs to ask for. */
        public Builder setSkusList(List<String> skus) {
            mSkus = skus == null ? null : new ArrayList<>(skus);
            return this;
        }

        /** Sets the SKUs' type. */
        public Builder setType(String type) {
            mSkuType = type;
            return this;
        }

        /** Builds the parameters. */
        public SkuDetailsParams build() {
            return new SkuDetailsParams(mSkus, mSkuType);
        }
    }
}
