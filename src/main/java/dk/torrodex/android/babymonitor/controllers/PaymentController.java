/*
 * Wraps the Google Play BillingClient for one-time in-app products and reports results through a
 * BillingUpdatesListener. initPaymentController must run first, because it creates the client,
 * stores the listener and starts the connection, and every other method uses both. Each request is
 * wrapped in a Runnable and goes through executeServiceRequest. That method runs the request at
 * once when connected; otherwise it reconnects and runs the request after a successful setup.
 * Purchase results from the purchase flow and from queryPurchases both pass through
 * onPurchasesUpdated. It keeps only signature-checked purchases in a shared list and hands that
 * list to the listener.
 */
package dk.torrodex.android.babymonitor.controllers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import dk.torrodex.android.babymonitor.services.DbHandler;
import dk.torrodex.android.babymonitor.services.Security;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Payment controller to connect to google billing
 */
public class PaymentController implements PurchasesUpdatedListener {

    /**
     * Sentinel held in mBillingClientResponseCode until the first setup callback stores a real
     * response code.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;
    public static final String SKU_PREMIUM = "premium";
    private static final String BASE_64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkjxyJe9QEIUctPiTSeWnDDUmll1dzfrpx/raKJEHJr1/RKbetTjxWp7Yw9sTXifsR3eGvyza3a37uHMpr5kcoclLd0z00wX8v60x/2i9gMQ/Q37mgnc9fkcU4jqrajbN+GcBVFoSPL3DQL1EZ8vL+J4ZAg/oBiaXpaTeTEvujrSRvT1sWGOuTh+f9Falq1DSvrT11pGlVfqmi6caiuQSq5AZlwpM9hQIV++t61bVg2vNtCqpqGr3LxNjdJQXY5DHl7fx/IYz59ZHu/+wNvhPz/7eN5nKBTHaBP8nYGODBn72zegRuu42zaVb8bkBlSXfzCcKfAcOfIu3N/GIfYNQnQIDAQAB";
    private static final String TAG = PaymentController.class.getSimpleName();
    /**
     * Grows across onPurchasesUpdated calls and is cleared only by queryPurchases; the listener
     * receives this same list object each time.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
    /**
     * Set true only by a successful setup and false on disconnect. It decides whether
     * executeServiceRequest runs a request directly or reconnects first.
     */
    private boolean mIsServiceConnected;
    private BillingUpdatesListener mBillingUpdatesListener;
    private BillingClient mBillingClient;
    private boolean mMonthlySubscription = false;
    /**
     * Created on the first consumeAsync call. Tokens are only ever added, so each token is sent
     * for consumption at most once per controller, even if that attempt fails.
     */
    private Set<String> mTokensToBeConsumed;
    private boolean mPremium = false;
    private DbHandler mDbHandler;

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
        Log.e(TAG, "BM OnPurchaseUpdated");
        if (resultCode == BillingClient.BillingResponse.OK) {
            // The listener gets the whole accumulated list, so purchases reported by earlier
            // callbacks appear again alongside the new ones.
            for (Purchase purchase : purchases) {
                // A purchase is kept only if its JSON and signature pass Security.verifyPurchase
                // with the embedded key. A failed check or an IOException during the check both
                // drop the purchase.
                if (verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                    Log.d(TAG, "Got a verified purchase: " + purchase);
                    mPurchases.add(purchase);
                } else {
                    Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
                }
            }
            mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
        } else if (resultCode == BillingClient.BillingResponse.USER_CANCELED) {
            Log.e(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.e(TAG, "onPurchasesUpdated() got unknown resultCode: " + resultCode);
        }
    }

    public void initPaymentController(Context context, BillingUpdatesListener billingUpdatesListener) {
        mBillingUpdatesListener = billingUpdatesListener;
        // Passing this as the listener routes every purchase update from the library to
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(context).setListener(this).build();
        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // Notifying the listener that billing client is ready
                mBillingUpdatesListener.onBillingClientSetupFinished();
                Log.e(TAG, "PC: Setup successful. Ready to query for purchases.");
            }
        });
        mDbHandler = new DbHandler(context);
    }

    /**
     * Start a purchase flow
     */
    public void initiatePurchaseFlow(final String skuId, final Activity activity) {
        // The launch waits until the connection is up, and its outcome arrives later through
        // onPurchasesUpdated, not here.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams purchaseParams =
                        BillingFlowParams.newBuilder()
                                .setSku(skuId)
                                .setType(BillingClient.SkuType.INAPP)
                                .build();
                mBillingClient.launchBillingFlow(activity, purchaseParams);
            }
        });
    }

    public void queryPurchases() {
        // Query for purchases.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                // Unlike the other requests, this call returns its result directly inside the
                // Runnable, so the elapsed time is logged around it.
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Log.e(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms");
                if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
                    Log.e(TAG, "Got purchases");
                }
                if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponse.OK) {
                    Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode()
                            + ") was bad - quitting");
                    return;
                }
                Log.d(TAG, "Query inventory was successful.");
                // Update the UI and purchases inventory with new list of purchases
                mPurchases.clear();
                // The list is cleared just before this call, so the listener sees exactly the
                // queried purchases rather than those appended to earlier ones. Passing OK reuses
                // the same signature check.
                onPurchasesUpdated(BillingClient.BillingResponse.OK, result.getPurchasesList());
            }
        });
    }

    /**
     * Query for SKU details
     */
    public void querySkuDetailsAsync(final List<String> skuList) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Query the purchase async
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                                // A non-OK code is only logged. An OK response with a null or
                                // empty list is ignored, so the listener is called only when there
                                // is at least one item.
                                if (responseCode != BillingClient.BillingResponse.OK) {
                                    Log.e(TAG, "Unsuccessful query for type: " + BillingClient.SkuType.INAPP
                                            + ". Error code: " + responseCode);
                                } else if (skuDetailsList != null
                                        && skuDetailsList.size() > 0) {
                                    mBillingUpdatesListener.onSkuDetails(skuDetailsList);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Each call registers a new state listener. The pending Runnable runs only on an OK setup, but
     * the response code is recorded for every outcome.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                Log.d(TAG, "Setup finished. Response code: " + billingResponseCode);

                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                mBillingClientResponseCode = billingResponseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next request start a new connection instead of
                // running against a disconnected client.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     * <p>Note: It's strongly recommended to perform such check on your backend since hackers can
     * replace this method with "constant true" if they decompile/rebuild your app.
     * </p>
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            return Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * If the reconnect's setup does not return OK, the Runnable is dropped and the caller gets no
     * callback.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    /**
     * Example: calling twice with the same token consumes it once, because the second call returns
     * at the contains check. The first call always passes, since the set is new or lacks the
     * token.
     */
    public void consumeAsync(final String purchaseToken) {
        // If we've already scheduled to consume this token - no action is needed
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokensToBeConsumed.add(purchaseToken);

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                // This token comes from the library's callback and shadows the outer parameter of
                // the same name.
                mBillingUpdatesListener.onConsumeFinished(purchaseToken, responseCode);
            }
        };
        // Creating a runnable from the request to use it inside our connection retry policy below
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Consume the purchase async
                mBillingClient.consumeAsync(purchaseToken, onConsumeListener);
            }
        });
    }

    /**
     * Each method matches one outcome above: setup success, verified purchases, a consume result
     * and non-empty SKU details.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onPurchasesUpdated(List<Purchase> purchases);

        void onConsumeFinished(String token, int result);

        void onSkuDetails(List<SkuDetails> skuDetailsListList);
    }
}
