/*
 * Stand-in for the legacy Google AdMob SDK (com.google.ads), which no reachable registry
 * serves: a banner that fetches nothing and shows a plain placeholder of the banner's size,
 * a light grey box labelled "Ad".
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

/** Placeholder banner view. */
public class AdView extends View {
    private final AdSize mAdSize;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Creates a banner of the given size for an ad unit; nothing is fetched. */
    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        mAdSize = adSize;
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        setContentDescription("Ad");
    }

    /** Takes the request; the placeholder needs only to be drawn. */
    public void loadAd(AdRequest request) {
        // Sends no request. The SDK's view fetches an ad over the network here.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(
                resolveSize(Math.round(mAdSize.getWidth() * density), widthMeasureSpec),
                resolveSize(Math.round(mAdSize.getHeight() * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        mPaint.setColor(Color.DKGRAY);
        float baseline = getHeight() / 2f - (mPaint.descent() + mPaint.ascent()) / 2f;
        canvas.drawText("Ad", getWidth() / 2f, baseline, mPaint);
    }
}
