/*
 * A VideoView that, whatever the parent's measure specs, sizes itself to the full default display.
 */
package com.samsung.groupcast.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.VideoView;

public class ExVideoView extends VideoView {
	//Constructors
	public ExVideoView(Context context) {
		super(context);
	}
	public ExVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ExVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The superclass measure still runs, but its result is replaced below.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Display dis = wm.getDefaultDisplay();
		
		// Display width and height in pixels become this view's measured size.
		setMeasuredDimension(dis.getWidth(), dis.getHeight());
	}
}
