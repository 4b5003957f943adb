/*
 * Stand-in for the Google Play Billing Library 1.x API, which no reachable registry serves:
 * the listener that hears the outcome of purchase flows.
 */
package com.android.billingclient.api;

import java.util.List;

/** Hears purchases made or changed by a purchase flow. */
public interface PurchasesUpdatedListener {
    /** Called with a BillingResponse code and, on OK, the purchases (otherwise null). */
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
