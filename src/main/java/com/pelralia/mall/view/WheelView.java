/*
 * Picks one string by scrolling rows that all share one height, itemHeight, taken from the first
 * row built. setItems pads the list and rebuilds the rows, and setSeletion changes the index; both
 * only set scrollPending, and onLayout makes the scroll once the rows are laid out. While the
 * wheel scrolls, colorRows marks the row between the lines. After the finger lifts, settleCheck
 * polls until scrolling stops, then settle snaps to the nearest real item and reports it.
 */
package com.pelralia.mall.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelralia.mall.R;
import com.pelralia.mall.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker: the rows scroll and snap so that one row sits in the middle, between two
 * lines. setOffset(n) shows n rows above and below it; the list is padded with n empty rows at each
 * end, so the index given to OnWheelViewListener.onSelected counts those rows (with offset 1, the
 * first item is index 1). setSeletion takes the index in the list given to setItems.
 */
public class WheelView extends ScrollView {

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    /** How long the scroll position must stay put before the wheel snaps. */
    private static final int SETTLE_CHECK_MS = 50;

    private LinearLayout rows;
    /** The items with offset empty rows before and after. */
    private final List<String> items = new ArrayList<>();
    private int offset = 1;
    /**
     * An index into items, so it counts the leading empty rows; a value equal to offset selects
     * the first real item.
     */
    private int selectedIndex = 1;
    /**
     * Stays 0 until the first row is built, and measuring, layout, colouring and drawing all wait
     * on it.
     */
    private int itemHeight;
    /**
     * Set when a wanted scroll cannot be applied yet. onLayout applies it once and clears the
     * flag.
     */
    private boolean scrollPending;
    /**
     * The scroll position seen at the previous settle check; two equal readings 50ms apart mean
     * the wheel has stopped.
     */
    private int lastY;
    private OnWheelViewListener listener;
    private int selectedColor;
    private int otherColor;

    private final Runnable settleCheck = new Runnable() {
        @Override
        public void run() {
            // The check keeps reposting itself until two readings match, so a long fling is
            // followed to its end before the wheel settles.
            if (lastY == getScrollY()) {
                settle();
            } else {
                lastY = getScrollY();
                postDelayed(this, SETTLE_CHECK_MS);
            }
        }
    };

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        // A ScrollView holds only one child, so every row goes into this vertical layout.
        addView(rows);
        selectedColor = ContextCompat.getColor(context, R.color.text_dark);
        otherColor = ContextCompat.getColor(context, R.color.text_middle);
        // The line width is at least one pixel, even where 1dp rounds down to 0.
        setBackground(new SelectionLines(ContextCompat.getColor(context, R.color.colorPrimary),
                Math.max(1, DensityUtils.dp2px(context, 1f))));
    }

    /** Rows shown above and below the selected one; call before setItems. */
    public void setOffset(int offset) {
        // Measuring, drawing and the index maths read the new value at once, but the padding rows
        // change only at the next setItems, which is why the order of calls matters.
        this.offset = offset;
    }

    public void setItems(List<String> list) {
        items.clear();
        // With offset 2 and the list [a, b, c], items becomes ["", "", a, b, c, "", ""], and
        // selectedIndex 2 selects a.
        for (int i = 0; i < offset; i++) {
            items.add("");
        }
        items.addAll(list);
        for (int i = 0; i < offset; i++) {
            items.add("");
        }
        rows.removeAllViews();
        for (String item : items) {
            rows.addView(createRow(item));
        }
        selectedIndex = offset;
        scrollPending = true;
        // requestLayout leads to onLayout, where the scroll to the selection happens once the new
        // rows have a height.
        requestLayout();
    }

    /** Selects the item at position of the list given to setItems, without telling the listener. */
    public void setSeletion(int position) {
        // With offset 1, position 2 gives selectedIndex 3, and onLayout later scrolls to (3 - 1) *
        // itemHeight.
        selectedIndex = position + offset;
        scrollPending = true;
        requestLayout();
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        this.listener = listener;
    }

    private TextView createRow(String item) {
        TextView row = new TextView(getContext());
        int pad = DensityUtils.dp2px(getContext(), 12f);
        row.setSingleLine(true);
        row.setTextSize(17f);
        row.setText(item);
        row.setGravity(Gravity.CENTER);
        row.setPadding(pad, pad, pad, pad);
        // Only the first row ever built is measured, with no limits, and its height is kept for
        // every later row and every later setItems.
        if (itemHeight == 0) {
            row.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            itemHeight = row.getMeasuredHeight();
        }
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
        return row;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (itemHeight > 0) {
            // With offset 1 and itemHeight 48, the view is exactly 144px tall. Before any row
            // exists, the parent's spec is used.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (scrollPending) {
            scrollPending = false;
            // The scroll happens here rather than in setItems because ScrollView clamps scrollTo
            // to its child's height, which is known only after layout.
            scrollTo(0, (selectedIndex - offset) * itemHeight);
            colorRows(getScrollY());
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Rows are recoloured on every scroll step, the smooth scroll from settle included, so the
        // highlight follows the row between the lines.
        colorRows(t);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // A fling goes on after the finger lifts: wait until the position stops changing.
            lastY = getScrollY();
            // Any pending check is dropped first, so only one poll runs per lift of the finger.
            removeCallbacks(settleCheck);
            postDelayed(settleCheck, SETTLE_CHECK_MS);
        }
        return super.onTouchEvent(ev);
    }

    /** Snaps to the nearest row and reports it. */
    private void settle() {
        if (itemHeight == 0 || items.isEmpty()) {
            return;
        }
        int y = getScrollY();
        // With itemHeight 48 and y 70, 70 / 48 is about 1.46, which rounds to row 1; the wheel
        // scrolls to 48 and selectedIndex becomes 1 + offset.
        int row = Math.round((float) y / itemHeight);
        // The highest allowed row is the last real item. With 3 items and offset 1, items.size()
        // is 5, so row is clamped to the range 0 to 2.
        row = Math.max(0, Math.min(row, items.size() - offset * 2 - 1));
        if (row * itemHeight != y) {
            smoothScrollTo(0, row * itemHeight);
        }
        selectedIndex = row + offset;
        // The listener is told at once, before the smooth scroll ends, and with the index that
        // counts padding rows.
        if (listener != null) {
            listener.onSelected(selectedIndex, items.get(selectedIndex));
        }
    }

    private void colorRows(int y) {
        if (itemHeight == 0) {
            return;
        }
        // Adding offset works because child i of rows holds items[i], and the middle slot sits
        // offset rows below the top of the visible area.
        int middle = Math.round((float) y / itemHeight) + offset;
        for (int i = 0; i < rows.getChildCount(); i++) {
            ((TextView) rows.getChildAt(i)).setTextColor(i == middle ? selectedColor : otherColor);
        }
    }

    /** The two lines around the middle row; a background stays put while the rows scroll. */
    private class SelectionLines extends Drawable {
        private final Paint paint = new Paint();

        SelectionLines(int color, int width) {
            paint.setColor(color);
            paint.setStrokeWidth(width);
        }

        @Override
        public void draw(Canvas canvas) {
            if (itemHeight == 0) {
                return;
            }
            int width = getBounds().width();
            // The two lines sit offset rows down from the top, so they bracket the middle row, and
            // each spans the central two thirds of the width.
            float top = getBounds().top + itemHeight * offset;
            canvas.drawLine(width / 6f, top, width * 5 / 6f, top, paint);
            canvas.drawLine(width / 6f, top + itemHeight, width * 5 / 6f, top + itemHeight, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT because only two lines are painted and the rest of the bounds stays
            // clear.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
