/*
 * An ImageButton that shows volume on or off. While on, which is the initial state, the app's
 * state_volume_on attribute is added to its drawable state. setVolumeOn refreshes that state and
 * switches the content description between the on and off texts.
 */
package com.samsung.groupcast.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.samsung.groupcast.R;

public class VolumeButton extends ImageButton {

	private static final int[] VOLUME_STATE = new int[] { R.attr.state_volume_on };
	/**
	 * Starts true, so the on drawable shows before setVolumeOn is first called; nothing in this
	 * class changes it on a click.
	 */
	private boolean mIsVolumeOn = true;
	
	private CharSequence mTextOn = "";
	private CharSequence mTextOff = "";

	public VolumeButton(Context context) {
		super(context);
	}

	public VolumeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextOn(CharSequence textOn) {
		mTextOn = textOn;
	}
	
	public CharSequence getTextOn() {
		return mTextOn;
	}
	
	public void setTextOff(CharSequence textOff) {
		mTextOff = textOff;
	}
	
	public CharSequence getTextOff() {
		return mTextOff;
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		final int[] drawableState;

		if (mIsVolumeOn) {
			// need to add 1 since were adding a state.
			drawableState = super.onCreateDrawableState(extraSpace + 1);
			mergeDrawableStates(drawableState, VOLUME_STATE);
		} else {
			drawableState = super.onCreateDrawableState(extraSpace);
		}

		return drawableState;
	}

	public void setVolumeOn(boolean state) {
		mIsVolumeOn = state;
		refreshDrawableState();
		
		if (mIsVolumeOn) {
			setContentDescription(mTextOn);
		}
		else {
			setContentDescription(mTextOff);
		}
	}

	public boolean getVolumeOn() {
		return mIsVolumeOn;
	}
}
