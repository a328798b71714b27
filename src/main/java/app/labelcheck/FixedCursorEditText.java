/*
 * Hides the platform cursor and draws a solid bar at the cursor after the text. The bar's paint
 * follows the text color, and selection or focus changes force a redraw. The bar appears only
 * while focused with no range selected.
 */
package app.labelcheck;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.widget.EditText;

/** A text box that hides the system cursor and draws its own bar-shaped cursor in the text color. */
public class FixedCursorEditText extends EditText {

    private final Paint bar = new Paint();

    public FixedCursorEditText(Context c) {
        super(c);
        setCursorVisible(false);
        bar.setColor(getCurrentTextColor());
    }

    @Override public void setTextColor(int color) {
        super.setTextColor(color);
        bar.setColor(color);
    }

    @Override protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Without this redraw, the bar stays at the old offset until something else redraws the
        // view.
        invalidate();
    }

    @Override protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout layout = getLayout();
        int sel = getSelectionStart();
        // The layout is null before the first layout pass; a selected range gets no bar.
        if (layout == null || !isFocused() || sel < 0 || sel != getSelectionEnd()) return;
        int line = layout.getLineForOffset(sel);
        float x = layout.getPrimaryHorizontal(sel) + getCompoundPaddingLeft();
        // Layout coordinates start at the text area, so the top padding shifts the bar into view
        // coordinates.
        float top = layout.getLineTop(line) + getExtendedPaddingTop();
        float bottom = layout.getLineBottom(line) + getExtendedPaddingTop();
        // Two density-independent pixels, but never less than two device pixels.
        float width = Math.max(2f, 2f * getResources().getDisplayMetrics().density);
        canvas.drawRect(x, top, x + width, bottom, bar);
    }
}
