/*
 * Stand-in for the Google Play Billing Library 1.x API, which no reachable registry serves:
 * the listener of BillingClient.consumeAsync.
 */
package com.android.billingclient.api;

/** Hears the outcome of consuming a purchase. */
public interface ConsumeResponseListener {
    /** Called with a BillingResponse code and the consumed purchase's token. */
    void onConsumeResponse(int responseCode, String purchaseToken);
}
