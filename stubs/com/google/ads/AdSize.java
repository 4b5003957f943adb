/*
 * Stand-in for the legacy Google AdMob SDK (com.google.ads), which no reachable registry
 * serves: the size of a banner, in dp.
 */
package com.google.ads;

/** A banner size in density-independent pixels. */
public class AdSize {
    /** The standard 320 x 50 dp banner. */
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int mWidth;
    private final int mHeight;

    private AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /** Width in dp. */
    public int getWidth() {
        return mWidth;
    }

    /** Height in dp. */
    public int getHeight() {
        return mHeight;
    }
}
