/*
 * Stand-in for the Google Play Billing Library 1.x API, which no reachable registry serves:
 * the store is not rebuilt, so this client connects at once and answers unpaid. It holds no
 * purchases, lists every requested SKU at a fixed catalogue price, and a purchase flow ends as
 * cancelled by the user. Only a test can put purchases in place, through setTestPurchases.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Client for the (absent) store; listeners are called back on the main looper.
 */
public class BillingClient {

    /** Display price of every SKU in the stand-in catalogue. */
    private static final String CATALOGUE_PRICE = "\u20ac2.99";

    /** Purchases a test has put in place; empty outside tests. */
    private static final List<Purchase> sTestPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** Response codes, as the 1.x API declares them. */
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    /** SKU types, as the 1.x API declares them. */
    public @interface SkuType {
        String INAPP = "inapp";
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /** Starts building a client for the given context. */
    public static Builder newBuilder(Context context) {
        // The context is ignored here. The library's client uses it to bind to the Play Store
        // service.
        return new Builder();
    }

    /**
     * Test hook: the purchases that queryPurchases returns and that a purchase flow for their
     * SKU reports. Null or an empty list restores the unpaid state. Nothing here checks or
     * makes a signature; the app verifies each purchase itself.
     */
    public static void setTestPurchases(List<Purchase> purchases) {
        synchronized (sTestPurchases) {
            sTestPurchases.clear();
            if (purchases != null) {
                sTestPurchases.addAll(purchases);
            }
        }
    }

    private static List<Purchase> testPurchases() {
        synchronized (sTestPurchases) {
            return new ArrayList<>(sTestPurchases);
        }
    }

    /** Connects; the listener hears OK on the main looper. */
    public void startConnection(final BillingClientStateListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Always OK in this stub, and onBillingServiceDisconnected is never called. The
                // library reports an error code, such as BILLING_UNAVAILABLE, when it cannot
                // connect.
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    /** Answers with the requested in-app SKUs at the catalogue price. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        if (SkuType.INAPP.equals(params.getSkuType()) && params.getSkusList() != null) {
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(sku, CATALOGUE_PRICE));
            }
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    /**
     * Launches a purchase flow. No purchase is ever made: the listener hears USER_CANCELED,
     * unless a test has put purchases for this SKU in place, which are then reported with OK.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> matching = new ArrayList<>();
        for (Purchase purchase : queryPurchases(params.getSkuType()).getPurchasesList()) {
            if (purchase.getSku().equals(params.getSku())) {
                matching.add(purchase);
            }
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (matching.isEmpty()) {
                    mListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                } else {
                    mListener.onPurchasesUpdated(BillingResponse.OK, matching);
                }
            }
        });
        // Returns OK without showing any purchase screen, and the activity is unused. The library
        // opens the Play purchase UI over that activity.
        return BillingResponse.OK;
    }

    /** Returns the owned purchases of the type: OK with none, unless a test put some in place. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = SkuType.INAPP.equals(skuType)
                ? testPurchases() : Collections.<Purchase>emptyList();
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    /** Consumes the purchase with this token: answers OK and drops it from the test purchases. */
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        synchronized (sTestPurchases) {
            for (int i = sTestPurchases.size() - 1; i >= 0; i--) {
                if (purchaseToken != null && purchaseToken.equals(sTestPurchases.get(i).getPurchaseToken())) {
                    sTestPurchases.remove(i);
                }
            }
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(BillingResponse.OK, purchaseToken);
            }
        });
    }

    /** Builder of a BillingClient. */
    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        private Builder() {
        }

        /** Sets the listener that hears the outcome of purchase flows. */
        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /** Builds the client; a listener is required. */
        public BillingClient build() {
            if (mListener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(mListener);
        }
    }
}
