/*
 * Pager that never intercepts or consumes touches, so drags go to the page content and pages
 * change only in code.
 */
package com.samsung.groupcast.view;

import android.content.Context;
import android.support.v4.view.FixedViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager that ignores swipes; its pages change only through setCurrentItem.
 */
public class NoSwipableViewPager extends FixedViewPager {

	public NoSwipableViewPager(Context context) {
		super(context);
	}

	public NoSwipableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
