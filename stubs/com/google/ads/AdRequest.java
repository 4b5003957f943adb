/*
 * Stand-in for the legacy Google AdMob SDK (com.google.ads), which no reachable registry
 * serves: a banner request, which the stand-in never sends anywhere.
 */
package com.google.ads;

/** A request for a banner ad. */
public class AdRequest {
    /** Creates an empty request. */
    public AdRequest() {
    }
}
