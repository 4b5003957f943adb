/*
 * Stand-in for the Google Play Billing Library 1.x API, which no reachable registry serves:
 * the listener of a BillingClient's connection.
 */
package com.android.billingclient.api;

/** Hears how connecting to the store went. */
public interface BillingClientStateListener {
    /** Called with the setup's BillingResponse code. */
    void onBillingSetupFinished(int billingResponseCode);

    /** Called when the connection to the store is lost. */
    void onBillingServiceDisconnected();
}
