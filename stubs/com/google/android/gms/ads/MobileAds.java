/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no reachable
 * registry serves: the ad service is not rebuilt, so no real ad is ever fetched or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/** Entry point of the ad SDK. */
public class MobileAds {
    private static final String TAG = "MobileAds";

    private MobileAds() {
    }

    /** Initialises the SDK for an app id; the stand-in has nothing to set up. */
    public static void initialize(Context context, String applicationCode) {
        Log.i(TAG, "Stand-in ad SDK initialised; no ads are served.");
    }
}
