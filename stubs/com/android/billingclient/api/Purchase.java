/*
 * Stand-in for the Google Play Billing Library 1.x API, which no reachable registry serves:
 * one purchase as the store reports it, its JSON and that JSON's signature. The stand-in store
 * makes none; a test builds one to check how the app verifies it. Nothing here checks the
 * signature.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** A purchase: the signed purchase JSON and its base64 signature. */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mParsedJson;

    /**
     * Makes a purchase from its JSON (with "productId" and "purchaseToken") and signature.
     *
     * @throws JSONException if originalJson is not a JSON object
     */
    public Purchase(String originalJson, String signature) throws JSONException {
        mOriginalJson = originalJson;
        mSignature = signature;
        mParsedJson = new JSONObject(originalJson);
    }

    /** The purchased SKU's id. */
    public String getSku() {
        return mParsedJson.optString("productId");
    }

    /** The token that identifies this purchase. */
    public String getPurchaseToken() {
        return mParsedJson.optString("token", mParsedJson.optString("purchaseToken"));
    }

    /** The purchase JSON exactly as signed. */
    public String getOriginalJson() {
        return mOriginalJson;
    }

    /** The base64 signature of the original JSON. */
    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + mOriginalJson;
    }

    /** The answer of BillingClient.queryPurchases. */
    public static class PurchasesResult {
        private final int mResponseCode;
        private final List<Purchase> mPurchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            mResponseCode = responseCode;
            mPurchases = purchases;
        }

        /** The query's BillingResponse code. */
        public int getResponseCode() {
            return mResponseCode;
        }

        /** The purchases owned. */
        public List<Purchase> getPurchasesList() {
            return mPurchases;
        }
    }
}
