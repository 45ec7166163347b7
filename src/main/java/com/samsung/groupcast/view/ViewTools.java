/*
 * Static helpers that hide or show the soft keyboard for an activity and decide whether an editor
 * action or key event means submit.
 */
package com.samsung.groupcast.view;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class ViewTools {
	public static void hideSoftKeyboard(Activity activity) {
		hideSoftKeyboard(activity, null);		
	}
	
	public static void hideSoftKeyboard(Activity activity, View view) {
		View currentFocus = null;
		
		if (activity != null) {
			if (view != null) {
				// An explicit view takes priority over the activity's current focus; if neither
				// exists, only the window's soft-input mode is changed.
				currentFocus = view;
			} else {
				currentFocus = activity.getCurrentFocus();
			}
			
			if (currentFocus != null) {			
				InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (!currentFocus.isFocused()) {
					currentFocus.requestFocus();
				}
				
			    inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
			    currentFocus.clearFocus();
			}
			
			// Set even when no view was found, so the keyboard stays hidden when this window next
			// gains focus.
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}		
	}
	
	public static void showSowftKeyboard(Activity activity, EditText editText) {
		if (activity != null && editText != null) {
			editText.requestFocus();
			InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_IMPLICIT marks the request as not made explicitly by the user.
			inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static boolean isEditorActionForSubmitting(int actionId, KeyEvent event) {
		boolean handled = false;
		
		// GO or DONE count as submit regardless of the event; otherwise only the key-down of ENTER
		// or DPAD_CENTER does, so the key-up of the same press returns false.
		if(actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
			handled = true;
		}
		else if(event != null && event.getAction() == KeyEvent.ACTION_DOWN){
			if((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {
				handled = true;
			}
		}
		
		return handled;
	}
}
