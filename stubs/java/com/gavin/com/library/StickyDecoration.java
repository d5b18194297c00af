// Stand-in for a sticky-header RecyclerView item decoration library, which no registry serves:
// draws a header with the group name above the first row of each run of rows in the same group;
// the header of the top group stays pinned and is pushed up by the next one.
// Built through Builder: init(listener).setGroupHeight(height).setGroupTextSize(textSize)
// .setTextSideMargin(margin).build(), sizes in pixels.
package com.gavin.com.library;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gavin.com.library.listener.GroupListener;

public class StickyDecoration extends RecyclerView.ItemDecoration {

    private final GroupListener listener;
    private final int height;
    private final int padding;
    private final Paint background = new Paint();
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    private StickyDecoration(Builder builder) {
        listener = builder.listener;
        height = builder.height;
        padding = builder.padding;
        // The colors are fixed here; the library's Builder also lets the caller set the header
        // background and text color.
        background.setColor(Color.parseColor("#EEEEEE"));
        text.setColor(Color.parseColor("#555555"));
        text.setTextSize(builder.textSize);
    }

    private boolean isGroupStart(int position) {
        String name = listener.getGroupName(position);
        return name != null && (position == 0 || !name.equals(listener.getGroupName(position - 1)));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && isGroupStart(position)) {
            outRect.top = height;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int top = parent.getPaddingTop();
        int itemCount = state.getItemCount();
        String previous = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            String name = listener.getGroupName(position);
            if (name == null || name.equals(previous)) {
                continue;
            }
            previous = name;
            // The top group's header stays at the top; any other sits in the row's offset.
            int bottom = Math.max(top + height, child.getTop());
            // The last row of a group pushes its header up as it leaves.
            if (position + 1 < itemCount && !name.equals(listener.getGroupName(position + 1))) {
                bottom = Math.min(bottom, child.getBottom());
            }
            c.drawRect(left, bottom - height, right, bottom, background);
            Paint.FontMetrics metrics = text.getFontMetrics();
            float baseline = bottom - height / 2f - (metrics.ascent + metrics.descent) / 2f;
            c.drawText(name, left + padding, baseline, text);
        }
    }

    public static class Builder {

        private final GroupListener listener;
        private int height;
        private int textSize;
        private int padding;

        private Builder(GroupListener listener) {
            this.listener = listener;
        }

        public static Builder init(GroupListener listener) {
            return new Builder(listener);
        }

        public Builder setGroupHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setGroupTextSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder setTextSideMargin(int padding) {
            this.padding = padding;
            return this;
        }

        public StickyDecoration build() {
            return new StickyDecoration(this);
        }
    }
}
