/*
 * Static checks that throw RuntimeException, or ClassCastException for instanceOf, when a
 * precondition fails, plus two hit tests of a touch event against a rectangle. The null checks
 * build a default message from the name only when no message is given, falling back to the word
 * object. So notNull(null, x) with a null x reports "object must be non-null".
 */
package com.samsung.groupcast.misc.utility;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public class Verify {

	public static void notNull(String name, Object object) {
		notNull(name, object, null);
	}

	public static void notNull(String name, Object object, String message) {
		if (object == null) {
			if (message == null) {
				if (name == null)
					name = "object";
				message = name + " must be non-null";
			}
			throw new RuntimeException(message);
		}
	}

	public static void isNull(String name, Object object) {
		isNull(name, object, null);
	}

	public static void isNull(String name, Object object, String message) {
		if (object != null) {
			if (message == null) {
				if (name == null)
					name = "object";
				message = name + " must be null";
			}
			throw new RuntimeException(message);
		}
	}

	public static void instanceOf(Object o, Class<?> instanceClass) {
		if (instanceClass.isInstance(o) == false) {
			String message = o + " must be an instance of " + instanceClass;
			throw new ClassCastException(message);
		}
	}

	public static void same(String name, Object o1, Object o2) {
		// Because of these fixed names, a null argument is reported as, for example, "value must
		// be non-null". Equality is tested with equals, not identity.
		notNull("name", name);
		notNull("value", o1);
		notNull("other", o2);
		
		if (o1.equals(o2) == false) {
			String message = name + "(" + o1 + ") must be same as " + o2;
			throw new RuntimeException(message);
		}		
	}

	public static void different(String name, Object o1, Object o2) {
		notNull("name", name);
		notNull("value", o1);
		notNull("other", o2);
		
		if (o1.equals(o2))
			throw new RuntimeException(name + " must be different from " + o2);
	}

	public static void isTrue(boolean value, String message) {
		if (value == false)
			throw new RuntimeException(message);
	}

	public static void isFalse(boolean value, String message) {
		if (value == true)
			throw new RuntimeException(message);
	}
	
	public static boolean isViewAreaTouch(MotionEvent event, Rect rect){
		
		// Bounds are inclusive on all four edges, so a point exactly on rect.right or rect.bottom
		// counts as inside.
		if(event.getX() >= rect.left && event.getX() <= rect.right
			&& event.getY() >= rect.top && event.getY() <= rect.bottom){
			return true;
		}
		
		return false;
	}
	
	public static boolean isViewAreaTouch(MotionEvent event, View view){
		int[] location = new int[2];
		// Compares the event coordinates against the view's on-screen box from
		// getLocationOnScreen, including the right and bottom edges at location plus width or
		// height.
		view.getLocationOnScreen(location);
		
		if(event.getX() >= location[0] && event.getX() <= location[0] + view.getWidth()
			&& event.getY() >= location[1] && event.getY() <= location[1] + view.getHeight()){
			return true;
		}
		
		return false;
	}
}
