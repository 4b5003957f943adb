/*
 * Stand-in for the Google Play Billing Library 1.x API, which no reachable registry serves:
 * one SKU of the stand-in store's catalogue, with its display price.
 */
package com.android.billingclient.api;

/** Catalogue details of one SKU. */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    SkuDetails(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    /** The SKU's id. */
    public String getSku() {
        return mSku;
    }

    /** The formatted display price, currency sign included. */
    public String getPrice() {
        return mPrice;
    }

    @Override
    public String toString() {
        return "SkuDetails: {sku=" + mSku + ", price=" + mPrice + "}";
    }
}
