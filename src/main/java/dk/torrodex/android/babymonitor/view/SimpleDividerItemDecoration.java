/*
 * getItemOffsets reserves one pixel under each row that is not the last in the adapter, and onDraw
 * fills that strip for each child laid out. Both use hasDividerBelow, so space and line stay in
 * step. The colour is resolved once in the constructor and shared by every line.
 */
package dk.torrodex.android.babymonitor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a 1 px horizontal line between the items of a vertical RecyclerView (not after the last
 * one), across the list's width inside its padding, in the theme's foreground colour at low
 * opacity.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int DIVIDER_HEIGHT_PX = 1;
    private static final int DIVIDER_ALPHA = 0x1F;

    private final Paint mPaint = new Paint();

    public SimpleDividerItemDecoration(Context context) {
        // Black is used when the theme has no plain colour for colorForeground.
        int color = Color.BLACK;
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorForeground, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            color = value.data;
        }
        // Alpha 31 of 255 replaces any alpha the foreground colour had.
        mPaint.setColor(Color.argb(DIVIDER_ALPHA, Color.red(color), Color.green(color), Color.blue(color)));
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The extra bottom space pushes the next row down so that the line does not cover it; the
        // last row gets none.
        if (hasDividerBelow(parent.getChildAdapterPosition(view), state)) {
            outRect.set(0, 0, 0, DIVIDER_HEIGHT_PX);
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        // The line stops at the list's padding, not at the item's margins.
        int right = parent.getWidth() - parent.getPaddingRight();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDividerBelow(parent.getChildAdapterPosition(child), state)) {
                continue;
            }
            // The line starts under the child's bottom margin.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Follows the row while it is animated or dragged
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            canvas.drawRect(left, top, right, top + DIVIDER_HEIGHT_PX, mPaint);
        }
    }

    private static boolean hasDividerBelow(int position, RecyclerView.State state) {
        // NO_POSITION covers views that have no adapter position, such as ones being removed. The
        // count comes from the layout state of the current pass, so with 5 items positions 0 to 3
        // get a line and 4 does not.
        return position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1;
    }
}
