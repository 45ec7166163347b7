/*
 * An ImageButton that keeps its own checked flag and adds android's state_checked to its drawable
 * state while the flag is set. Whenever the flag changes through setChecked or a click, it also
 * switches the content description between the on and off texts.
 */
package com.samsung.groupcast.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ToggleImageButton extends ImageButton {

	private static final int[] checkedState = new int[] { android.R.attr.state_checked };
	/**
	 * Toggled by performClick and setChecked; it drives both the drawable state and the content
	 * description.
	 */
	private boolean pressedState = false;
	
	private CharSequence mTextOn = "";
	private CharSequence mTextOff = "";

	public ToggleImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToggleImageButton(Context context) {
		super(context);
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

		if (pressedState) {
			// need to add 1 since were adding a state.
			drawableState = super.onCreateDrawableState(extraSpace + 1);
			mergeDrawableStates(drawableState, checkedState);
		} else {
			drawableState = super.onCreateDrawableState(extraSpace);
		}

		return drawableState;
	}

	public void setChecked(boolean state) {
		pressedState = state;
		refreshDrawableState();
		
		if (pressedState) {
			setContentDescription(mTextOn);
		}
		else {
			setContentDescription(mTextOff);
		}
	}

	public boolean getState() {
		return pressedState;
	}
	
	@Override
	public boolean performClick() {
		// The flag flips before super.performClick, so click listeners already see the new value
		// through getState.
		pressedState = !pressedState;
		refreshDrawableState();

		if (pressedState) {
			setContentDescription(mTextOn);
		}
		else {
			setContentDescription(mTextOff);
		}
		
		return super.performClick();
	}
}
