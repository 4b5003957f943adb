/*
 * Attaching to a window looks up a pager and registers two listeners, and detaching removes them
 * again, so the view keeps no listener on a pager it has left. Measuring re-reads the page count
 * and current page and sizes the view to fit the row of dots. A page selection only redraws, while
 * an adapter swap asks for a new layout so that the count is read again. Drawing uses only the
 * stored count and page, and draws nothing while the count is zero or less.
 */
package dk.torrodex.android.babymonitor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Page indicator for a ViewPager: one dot per page, the current page's dot drawn solid in the
 * theme's accent colour and the others faded. It needs no wiring: it finds the nearest ViewPager
 * in its own view hierarchy, takes the page count from that pager's adapter whenever it is
 * measured (so requestLayout refreshes it) and follows page changes.
 */
public class PageControl extends View {

    /**
     * Both sizes are turned into pixels once in init using the display density: at density 2 this
     * gives an 8 px radius and a 16 px gap.
     */
    private static final float DOT_RADIUS_DP = 4f;
    private static final float DOT_GAP_DP = 8f;
    /**
     * Alpha given to inactive dots, 85 of 255; the active dot keeps whatever alpha the resolved
     * colour carries.
     */
    private static final int INACTIVE_ALPHA = 0x55;

    private final Paint mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mDotRadius;
    private float mDotGap;

    /**
     * Written by syncWithViewPager during measuring, and mCurrentPage also by the page listener;
     * onDraw only reads them.
     */
    private int mPageCount;
    private int mCurrentPage;

    /**
     * Set only between a successful lookup and detaching. While it is null, each measure tries the
     * lookup again, so a pager added to the tree later is found on the next layout.
     */
    private ViewPager mViewPager;

    /**
     * Only selections are followed, not scroll offsets, so the active dot jumps at once rather
     * than sliding.
     */
    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            mCurrentPage = position;
            invalidate();
        }
    };

    /**
     * A new adapter may bring a different page count, which is only read in onMeasure, so a layout
     * is requested and not just a redraw.
     */
    private final ViewPager.OnAdapterChangeListener mAdapterChangeListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
            requestLayout();
            invalidate();
        }
    };

    public PageControl(Context context) {
        super(context);
        init(context);
    }

    public PageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        mDotRadius = DOT_RADIUS_DP * density;
        mDotGap = DOT_GAP_DP * density;

        int color = resolveAccentColor(context);
        mActivePaint.setStyle(Paint.Style.FILL);
        mActivePaint.setColor(color);
        mInactivePaint.setStyle(Paint.Style.FILL);
        // Keeps the accent's red, green and blue but replaces its alpha with INACTIVE_ALPHA.
        mInactivePaint.setColor(Color.argb(INACTIVE_ALPHA, Color.red(color), Color.green(color), Color.blue(color)));
    }

    /**
     * The theme's accent colour, or dark grey when the theme has none.
     */
    private static int resolveAccentColor(Context context) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed; the type range check turns down
        // anything that is not a plain colour int, and dark grey is used instead.
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return Color.DKGRAY;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachToViewPager();
    }

    @Override
    protected void onDetachedFromWindow() {
        detachFromViewPager();
        super.onDetachedFromWindow();
    }

    private void attachToViewPager() {
        // Already attached, so the listeners are not registered a second time.
        if (mViewPager != null) {
            return;
        }
        ViewPager viewPager = findViewPager();
        if (viewPager != null) {
            mViewPager = viewPager;
            mViewPager.addOnPageChangeListener(mPageChangeListener);
            mViewPager.addOnAdapterChangeListener(mAdapterChangeListener);
        }
    }

    private void detachFromViewPager() {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
            mViewPager.removeOnAdapterChangeListener(mAdapterChangeListener);
            mViewPager = null;
        }
    }

    /**
     * Searches each ancestor in turn, nearest first, for a ViewPager among its descendants.
     */
    private ViewPager findViewPager() {
        // Climbs until the parent is no longer a ViewGroup. At each level that ancestor's whole
        // subtree is searched, so a pager near this view is found before one higher up.
        for (ViewParent parent = getParent(); parent instanceof ViewGroup; parent = parent.getParent()) {
            if (parent instanceof ViewPager) {
                return (ViewPager) parent;
            }
            ViewPager found = findViewPagerIn((ViewGroup) parent);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Depth-first in child order: the first pager met is returned, and a pager's own children are
     * never searched.
     */
    private static ViewPager findViewPagerIn(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewPager) {
                return (ViewPager) child;
            }
            if (child instanceof ViewGroup) {
                ViewPager found = findViewPagerIn((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Takes the page count and current page from the pager, if one was found.
     */
    private void syncWithViewPager() {
        if (mViewPager == null) {
            // The lookup in onAttachedToWindow may find nothing if the pager is not in the tree
            // yet; each measure retries it.
            attachToViewPager();
        }
        if (mViewPager != null) {
            PagerAdapter adapter = mViewPager.getAdapter();
            // With no adapter the count is 0, so onMeasure gives no content width and onDraw
            // returns early.
            mPageCount = adapter != null ? adapter.getCount() : 0;
            mCurrentPage = mViewPager.getCurrentItem();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        syncWithViewPager();

        int dotsWidth = 0;
        if (mPageCount > 0) {
            // n dots and n-1 gaps: 3 pages with an 8 px radius and a 16 px gap give 3*16 + 2*16 =
            // 80 px.
            dotsWidth = Math.round(mPageCount * 2 * mDotRadius + (mPageCount - 1) * mDotGap);
        }
        int desiredWidth = dotsWidth + getPaddingLeft() + getPaddingRight();
        // The height is one dot's diameter plus padding, whatever the page count.
        int desiredHeight = Math.round(2 * mDotRadius) + getPaddingTop() + getPaddingBottom();

        // resolveSize obeys EXACTLY and AT_MOST specs, so the view can end up narrower than the
        // row; the centring in onDraw then lets the row spill out equally on both sides.
        setMeasuredDimension(resolveSize(Math.max(desiredWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(desiredHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPageCount <= 0) {
            return;
        }

        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float dotsWidth = mPageCount * 2 * mDotRadius + (mPageCount - 1) * mDotGap;

        // The row of dots is centred in the content area
        float x = getPaddingLeft() + (contentWidth - dotsWidth) / 2f + mDotRadius;
        float y = getPaddingTop() + contentHeight / 2f;
        for (int i = 0; i < mPageCount; i++) {
            // A current page outside 0 to count-1 leaves every dot inactive.
            canvas.drawCircle(x, y, mDotRadius, i == mCurrentPage ? mActivePaint : mInactivePaint);
            x += 2 * mDotRadius + mDotGap;
        }
    }
}
