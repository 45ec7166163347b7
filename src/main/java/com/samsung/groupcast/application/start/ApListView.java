package com.samsung.groupcast.application.start;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List of the groups found nearby. After each layout and scroll it tells its delegate whether
 * more rows lie before (left arrow) or after (right arrow) the visible ones, and how many rows
 * there are.
 */
public class ApListView extends ListView {

	public interface Delegate {
		public void showArrow(boolean left, boolean right, int count);
	}

	private Delegate mDelegate;

	public ApListView(Context context) {
		super(context);
	}

	public ApListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		updateArrows();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		updateArrows();
	}

	private void updateArrows() {
		if (mDelegate != null) {
			mDelegate.showArrow(canScrollList(-1), canScrollList(1), getCount());
		}
	}
}
