/*
 * Lets a grid be frozen in place. After setScrollEnabled(false), both scroll checks answer false;
 * true hands the decision back to GridLayoutManager and its orientation.
 */
package com.pelralia.mall.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * A GridLayoutManager whose scrolling can be switched off, e.g. for a grid inside a scrolling page.
 */
public class ScrollGridLayoutManager extends GridLayoutManager {

    private boolean scrollEnabled = true;

    public ScrollGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public boolean canScrollVertically() {
        // Both the flag and the orientation must allow scrolling, so enabling never adds
        // horizontal scrolling to a vertical grid.
        return scrollEnabled && super.canScrollVertically();
    }

    @Override
    public boolean canScrollHorizontally() {
        return scrollEnabled && super.canScrollHorizontally();
    }
}
