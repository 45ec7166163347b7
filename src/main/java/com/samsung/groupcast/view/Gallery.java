/*
 * Extends the platform Gallery to reverse the order its children are drawn in, and wakes the
 * scrollbars whenever the view scrolls.
 */
package com.samsung.groupcast.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class Gallery extends android.widget.Gallery {

    /**
     * Enabling a custom drawing order makes the framework call getChildDrawingOrder.
     */
    public Gallery(Context context) {
        super(context);
        setChildrenDrawingOrderEnabled(true);
    }

    public Gallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChildrenDrawingOrderEnabled(true);
    }

    public Gallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setChildrenDrawingOrderEnabled(true);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        awakenScrollBars();
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        awakenScrollBars();
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Draws children last to first, so the first child ends up on top. With 5 children, step 0
     * draws child 4 and step 4 draws child 0.
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        return (childCount == 0) ? 0 : (childCount - i - 1);
    }
}
