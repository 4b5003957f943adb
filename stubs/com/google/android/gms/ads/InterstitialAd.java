/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no reachable
 * registry serves: a full-screen ad that loads at once without any network and, when shown,
 * shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/** A full-screen ad; loadAd makes it loaded, show() uses it up. */
public class InterstitialAd {
    private static final String TAG = "InterstitialAd";

    private String mAdUnitId;
    private boolean mLoaded;

    /** Creates an ad for the context. */
    public InterstitialAd(Context context) {
    }

    /** Sets the ad unit the ad would come from. */
    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    /** "Loads" the ad: nothing is fetched, it is simply ready. */
    public void loadAd(AdRequest request) {
        // Ready at once, where the SDK first loads over the network.
        mLoaded = true;
    }

    /** Whether an ad is loaded and not yet shown. */
    public boolean isLoaded() {
        return mLoaded;
    }

    /** Shows nothing; records the showing by using the loaded ad up, as a real one would. */
    public void show() {
        if (mLoaded) {
            mLoaded = false;
            Log.i(TAG, "Stand-in interstitial shown (nothing displayed) for " + mAdUnitId);
        }
    }
}
