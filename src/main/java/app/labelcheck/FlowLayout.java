/*
 * A ViewGroup that places its children in rows and wraps when the next child would overflow the
 * width. onMeasure and onLayout run the same wrapping walk over the children that are not GONE, so
 * the sizes and positions they produce agree. The gap separates children within a row and rows
 * from each other.
 */
package app.labelcheck;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Lays its children out left to right and wraps them into a new row when the width is used up. */
public class FlowLayout extends ViewGroup {

    /** The space between two children in a row, and between two rows, in px. */
    private final int gap;

    public FlowLayout(Context c, int gapPx) {
        super(c);
        gap = gapPx;
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // The usable width inside the left and right padding.
        int max = MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
        // With no width given (UNSPECIFIED) everything stays in one row.
        boolean bounded = MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED;
        int x = 0, y = 0, rowH = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v.getVisibility() == GONE) continue;
            measureChild(v, MeasureSpec.makeMeasureSpec(Math.max(0, max), bounded ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = v.getMeasuredWidth(), h = v.getMeasuredHeight();
            // A child that does not fit starts a new row, unless it is the first in its row.
            if (bounded && x > 0 && x + w > max) { x = 0; y += rowH + gap; rowH = 0; }
            // Example: with max 100, gap 10 and widths 40, 40, 40, x becomes 50 and then 100; the
            // third child fails 100 + 40 > 100 and wraps to a second row.
            x += w + gap;
            rowH = Math.max(rowH, h);
            // x - gap drops the trailing gap, so in that example widest is 90, not 100.
            widest = Math.max(widest, x - gap);
        }
        int height = y + rowH + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthSpec),
                resolveSize(height, heightSpec));
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int max = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), rowH = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v.getVisibility() == GONE) continue;
            int w = v.getMeasuredWidth(), h = v.getMeasuredHeight();
            // x starts at the left padding here, so this is the same wrap test as in onMeasure,
            // shifted by that padding.
            if (x > getPaddingLeft() && x + w > max) { x = getPaddingLeft(); y += rowH + gap; rowH = 0; }
            v.layout(x, y, x + w, y + h);
            x += w + gap;
            rowH = Math.max(rowH, h);
        }
    }
}
