/*
 * A one-row, sideways-scrolling AdapterView. Each measure pass rebuilds every child from the
 * adapter. Layout then places the children end to end, shifted by the centering offset minus the
 * scroll offset. A GestureDetector turns touches into scrolling, taps and long presses. Taps and
 * long presses find their item by hit-testing child bounds. The child index is used as the adapter
 * position, because children are added one per item in adapter order.
 */
package com.samsung.groupcast.utility;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list that lays its items out in one row and scrolls sideways. A tap selects an item and reports it to
 * the OnItemSelectedListener and OnItemClickListener; a long press goes to the OnItemLongClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Holds INVALID_POSITION when nothing is selected; taps and setSelection store the value as
     * given, without checking it against the item count.
     */
    private int mSelectedPosition = INVALID_POSITION;
    /**
     * Scroll offset in pixels; scrollToX keeps it between 0 and content width minus view width.
     */
    private int mScrollX;
    /**
     * Left inset used only while the row is narrower than the view; it is 0 otherwise.
     */
    private int mCenterOffset;
    private final GestureDetector mGestureDetector;

    /**
     * Any adapter change triggers a relayout, whose measure pass rebuilds all children from the
     * adapter.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown makes the detector keep tracking the gesture, so that
                // scroll, tap and long-press callbacks follow.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is positive when the finger moves left, so adding it scrolls the
                // content left; mScrollX 100 with distanceX 20 asks for 120.
                scrollToX(mScrollX + (int) distanceX);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int position = pointToPosition((int) e.getX(), (int) e.getY());
                if (position != INVALID_POSITION) {
                    // The child index equals the adapter position, because onMeasure adds one
                    // child per item, in order.
                    View child = getChildAt(position);
                    setSelection(position);
                    if (getOnItemSelectedListener() != null) {
                        getOnItemSelectedListener().onItemSelected(HorizontalListView.this, child, position, mAdapter.getItemId(position));
                    }
                    performItemClick(child, position, mAdapter.getItemId(position));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int position = pointToPosition((int) e.getX(), (int) e.getY());
                if (position != INVALID_POSITION && getOnItemLongClickListener() != null) {
                    getOnItemLongClickListener().onItemLongClick(HorizontalListView.this, getChildAt(position), position, mAdapter.getItemId(position));
                }
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The view stops observing the old adapter, so its changes no longer relayout this view,
        // and the scroll starts again at 0.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        mScrollX = 0;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return mSelectedPosition == INVALID_POSITION ? null : getChildAt(mSelectedPosition);
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    @Override
    public void setSelection(int position) {
        mSelectedPosition = position;
        requestLayout();
    }

    @Override
    public int getCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    /** Scrolls so that the item at the position is fully shown. */
    public void scrollToPosition(int position) {
        // Every item is assumed to be as wide as the first child. With items 100 wide, a view 250
        // wide, scroll 0 and position 3: left is 300, and 400 is past 250, so the view scrolls to
        // 150.
        int itemWidth = getChildCount() > 0 ? getChildAt(0).getMeasuredWidth() : 0;
        int left = position * itemWidth;
        if (left < mScrollX) {
            scrollToX(left);
        } else if (left + itemWidth > mScrollX + getWidth()) {
            scrollToX(left + itemWidth - getWidth());
        }
    }

    /** Centers the row in the view when it is narrower than the view, given the view's new right edge. */
    public void centerInParentIfNeeded(int right, boolean animate) {
        // A row 200 wide in a view 500 wide gets offset (500-200)/2 = 150; a row at least as wide
        // as the view gets 0.
        int width = right - getLeft();
        int contentWidth = getContentWidth();
        int offset = contentWidth < width ? (width - contentWidth) / 2 : 0;
        if (offset != mCenterOffset) {
            mCenterOffset = offset;
            requestLayout();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        // The detector sees every event even when a child would receive it; returning true on
        // ACTION_MOVE takes the drag away from the child.
        return event.getAction() == MotionEvent.ACTION_MOVE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Views are rebuilt on every measure, with no convertView passed to the adapter.
        removeAllViewsInLayout();
        // Children take their natural width and at most the list's height.
        int childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);
        for (int i = 0; i < getCount(); i++) {
            View child = mAdapter.getView(i, null, this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(child, i, params, true);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = mCenterOffset - mScrollX;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    /**
     * Returns the index of the first child whose bounds contain the point, in this view's
     * coordinates, or INVALID_POSITION when no child does.
     */
    private int pointToPosition(int x, int y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    private int getContentWidth() {
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            width += getChildAt(i).getMeasuredWidth();
        }
        return width;
    }

    private void scrollToX(int x) {
        // With content 800 wide and a view 300 wide, x 600 is clamped to 500. When the content is
        // narrower than the view, the upper bound is negative and max makes the offset 0.
        mScrollX = Math.max(0, Math.min(x, getContentWidth() - getWidth()));
        requestLayout();
    }
}
