/*
 * Assertion helpers that throw a RuntimeException, or a ClassCastException for instanceOf, when a
 * condition fails. Two further helpers test whether a touch event's coordinates fall inside a
 * rectangle or a view's screen area.
 */
package com.samsung.groupcast.utility;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public class Verify
{
	public static void notNull(final String name, final Object object)
	{
		notNull(name, object, null);
	}

	public static void notNull(final String name, final Object object, final String message)
	{
		String msg = message;
		if (object == null)
		{
			// Without a message, the text comes from the name: "mPath" gives "mPath must be
			// non-null", and a null name gives "object must be non-null".
			if (msg == null)
			{
				String nameStr = (name != null) ? name : "object";
				msg = nameStr + " must be non-null";
			}
			throw new RuntimeException(msg);
		}
	}
	
	public static void isNull(final String name, final Object object)
	{
		isNull(name, object, null);
	}
	
	public static void isNull(final String name, final Object object, final String message)
	{
		String msg = message;
		if (object != null)
		{
			if (msg == null)
			{
				String nameStr = (name != null) ? name : "object";
				msg = nameStr + " must be null";
			}
			throw new RuntimeException(msg);
		}
	}

	public static void instanceOf(final Object object, final Class<?> clazz)
	{
		// isInstance is false for null, so a null object always fails with "null must be an
		// instance of ...".
		if (!clazz.isInstance(object))
		{
			throw new ClassCastException(object + " must be an instance of " + clazz);
		}
	}

	public static void same(String name, Object object, Object expectedObject)
	{
		// All three arguments must be non-null before equals runs, and such a failure names
		// "value" or "other" rather than the caller's name.
		Verify.notNull("name", name);
		Verify.notNull("value", object);
		Verify.notNull("other", expectedObject);
		if (!object.equals(expectedObject))
		{
			throw new RuntimeException(name + "(" + object + ") must be same as " + expectedObject);
		}
	}
	
	public static void different(String name, Object object, Object expectedObject)
	{
		Verify.notNull("name", name);
		Verify.notNull("value", object);
		Verify.notNull("other", expectedObject);
		if (object.equals(expectedObject))
		{
			throw new RuntimeException(name + " must be different from " + expectedObject);
		}
	}
	
	public static void isTrue(final boolean value, final String message)
	{
		if (!value)
		{
			throw new RuntimeException(message);
		}
	}
	
	public static void isFalse(final boolean value, final String message)
	{
		if (value)
		{
			throw new RuntimeException(message);
		}
	}
	
	//Check whether the touch point lies inside the given rect
	public static boolean isViewAreaTouch(MotionEvent motionEvent, Rect viewRect)
	{
		// Bounds are inclusive on all four sides, so a touch exactly on the right or bottom edge
		// counts as inside; the rect must share the coordinate space of getX and getY.
		return (motionEvent.getX() >= viewRect.left && motionEvent.getX() <= viewRect.right
				&& motionEvent.getY() >= viewRect.top && motionEvent.getY() <= viewRect.bottom);
	}

	//Check whether the touch point lies inside the view's on-screen area
	public static boolean isViewAreaTouch(MotionEvent motionEvent, View view)
	{
		// getLocationOnScreen fills the array with the view's top-left x and y on screen, and
		// adding width and height gives the right and bottom edges.
		int[] viewLoc = new int[2];
		view.getLocationOnScreen(viewLoc);

		return (motionEvent.getX() >= viewLoc[0] && motionEvent.getX() <= viewLoc[0] + view.getWidth()
				&& motionEvent.getY() >= viewLoc[1] && motionEvent.getY() <= viewLoc[1] + view.getHeight());
	}
}
