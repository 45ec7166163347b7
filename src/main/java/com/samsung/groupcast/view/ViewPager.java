package com.samsung.groupcast.view;

import android.content.Context;
import android.support.v4.view.FixedViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose paging can be disabled.
 * 
 */
public class ViewPager extends FixedViewPager {

    private boolean mPagingEnabled = true;
    
    public ViewPager (Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewPager (Context context) {
		this(context, null);
	}
    
    /**
     * Returns whether this ViewPager is paging enabled or not.
     * 
     * @return Flag value for enabled or not.
     */
    public boolean isPagingEnabled() {
    	return mPagingEnabled;
    }
    
    public void setPagingEnabled(boolean pagingEnabled) {
    	mPagingEnabled = pagingEnabled;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	boolean retVal = false;
    	
    	// exceptions thrown by the pager are swallowed
    	if (mPagingEnabled && (getAdapter() != null && getAdapter().getCount() > 1)) {
    		try {				
    			retVal = super.onInterceptTouchEvent(event);
    		} catch (Exception e) {
    			retVal = false;
    		}
    	}
    	return retVal;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	boolean retVal = false;
    	
    	// exceptions thrown by the pager are swallowed
    	if (mPagingEnabled && (getAdapter() != null && getAdapter().getCount() > 1)) {
    		try {
    			retVal = super.onTouchEvent(event);
    		} catch (Exception e) {
    			retVal = false;
    		}
    	}
    	return retVal;
    }
}
