/*
 * Stand-in for the Google Play Billing Library 1.x API, which no reachable registry serves:
 * the listener of BillingClient.querySkuDetailsAsync.
 */
package com.android.billingclient.api;

import java.util.List;

/** Hears the catalogue details of the requested SKUs. */
public interface SkuDetailsResponseListener {
    /** Called with a BillingResponse code and the details found. */
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
