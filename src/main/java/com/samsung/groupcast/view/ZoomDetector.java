/*
 * Turns raw touch events into pan and pinch-zoom calls on a delegate, which owns the view's
 * matrix. onTouch feeds every event to the platform ScaleGestureDetector first, whose callbacks
 * pan the view by the pinch focus drift. It then handles each action itself for finger-drag
 * panning. A scale lock makes a pinch start as pan-only until the finger span changes by more than
 * the unlock fraction, and re-locks after a large focus drift. Begin and end callbacks are paired
 * per gesture through mGestureBegan.
 */
package com.samsung.groupcast.view;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.samsung.groupcast.utility.Verify;

/**
 * An gesture recognition class that interprets touch events as a zoom and pan
 * gesture. The gestures can be communicated to a {@link ZoomerDelegate zoomer delegate}. In
 * most cases, the {@link ZoomerDelegate zoomer delegate} will translate the gestures into an
 * transformation matrix that will be interpreted by the view.
 */
public class ZoomDetector implements ScaleGestureDetector.OnScaleGestureListener {
	public interface ZoomerDelegate {
		public boolean isTwoFingerPanMode();

		public boolean isPanable();

		public void onPan(ZoomDetector detector, float offsetX, float offsetY);

		public void onZoomGestureBegin(ZoomDetector detector);

		public void onZoomGestureEnd(ZoomDetector detector);

		public Matrix onGetMatrix(ZoomDetector detector);

		public Matrix onScale(ZoomDetector detector, float scaleFactor);
	}

	/**
	 * Focus drift, in touch coordinates, that re-locks scaling once exceeded; kept squared below
	 * so the check avoids a square root.
	 */
	private static final float DEFAULT_SCALE_LOCK_THRESHOLD = 80f;
	/**
	 * Fractional span change that unlocks scaling: with 0.2, the span must leave the range 0.8 to
	 * 1.2 times the reference span.
	 */
	private static final float DEFAULT_SCALE_UNLOCK_THRESHOLD = 0.2f;
	private float mScaleUnlockThreshold = DEFAULT_SCALE_UNLOCK_THRESHOLD;
	private float mScaleLockThreshold = DEFAULT_SCALE_LOCK_THRESHOLD;
	private float mScaleLockThresholdSquared = DEFAULT_SCALE_LOCK_THRESHOLD
			* DEFAULT_SCALE_LOCK_THRESHOLD;

	private final ScaleGestureDetector mScaleDetector;
	private final ZoomerDelegate mDelegate;

	// Touch Details
	private int mTrackedPointerId = -1;
	/**
	 * Position of the tracked pointer at the previous event, used to turn each move into a delta.
	 */
	private float mLastTouchX;
	private float mLastTouchY;

	// Scale Details
	private boolean mScaleLockEnabled;
	/**
	 * Finger span when the lock was last enabled; the unlock test divides by it.
	 */
	private float mReferenceScaleSpan;
	private float mLastScaleFocusX;
	private float mLastScaleFocusY;
	/**
	 * Focus drift summed while unlocked, compared with the lock threshold.
	 */
	private float mAccumFocusDx;
	private float mAccumFocusDy;

	private boolean mEnabled;
	private boolean mGestureBegan;

	public ZoomDetector(Context context, ZoomerDelegate delegate) {
		Verify.notNull("context", context);
		Verify.notNull("delegate", delegate);

		mDelegate = delegate;

		// Create detectors
		mScaleDetector = new ScaleGestureDetector(context, this);
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public float getScaleUnlockThreshold() {
		return mScaleUnlockThreshold;
	}

	public void setScaleUnlockThreshold(float scaleUnlockThreshold) {
		mScaleUnlockThreshold = Math.abs(scaleUnlockThreshold);
	}

	public float getScaleLockThreshold() {
		return mScaleLockThreshold;
	}

	/**
	 * Takes the plain threshold and stores its square for the distance test, so a value of 80
	 * gives 6400.
	 */
	public void setScaleLockThresholdSquared(float threshold) {
		mScaleLockThreshold = threshold;
		mScaleLockThresholdSquared = mScaleLockThreshold * mScaleLockThreshold;
	}

	/**
	 * Returns false for every event while disabled; for moves the result reflects only the drag
	 * handling, not the scale detector's return value.
	 */
	public boolean onTouch(MotionEvent event) {
		boolean result = false;
		if (mEnabled) {
			// Fed first so onScale has already run and isInProgress is current when the move is
			// handled.
			result = mScaleDetector.onTouchEvent(event);

			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				onDownEvent(event);
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				onPointerDownEvent(event);
				break;

			case MotionEvent.ACTION_MOVE:
				result = onMoveEvent(event);
				break;

			case MotionEvent.ACTION_POINTER_UP:
				onPointerUpEvent(event);
				break;

			case MotionEvent.ACTION_UP:
				onUpEvent(event);
				break;

			case MotionEvent.ACTION_CANCEL:
				onCancelEvent(event);
				break;
			}
		}
		return result;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		startGestureIfNeeded();

		// Initialize to detect drift drag
		mLastScaleFocusX = detector.getFocusX();
		mLastScaleFocusY = detector.getFocusY();
		// Every pinch starts locked, so small span jitter only pans until the span really changes.
		enableScaleLock(detector.getCurrentSpan());
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float scaleFactor = detector.getScaleFactor();

		float focusX = detector.getFocusX();
		float focusY = detector.getFocusY();
		float focusDx = (focusX - mLastScaleFocusX);
		float focusDy = (focusY - mLastScaleFocusY);
		float scaleSpan = detector.getCurrentSpan();

		updateScaleLock(focusDx, focusDy, scaleSpan);
		if (!mScaleLockEnabled) {
			// Read before onScale so the old matrix can map the focus back to content coordinates.
			Matrix currentMatrix = mDelegate.onGetMatrix(this);
			Matrix invertedMatrix = new Matrix();

			Matrix newMatrix = mDelegate.onScale(this, scaleFactor);

			// Inverse of the old matrix takes the focus into content space; the new matrix then
			// shows where that content point now sits on screen.
			currentMatrix.invert(invertedMatrix);

			// Map the focus point through the old and new matrices to keep it fixed on screen
			float points[] = { focusX, focusY };
			invertedMatrix.mapPoints(points);
			newMatrix.mapPoints(points);

			// Offset that pulls the focus point back under the fingers; e.g. identity to scale 2
			// about the origin with focus (100,50) maps to (200,100), giving (-100,-50).
			float deltaX = focusX - points[0];
			float deltaY = focusY - points[1];

			focusDx = focusDx + deltaX;
			focusDy = focusDy + deltaY;
		}
		// Pans even while locked, so a locked pinch still follows the focus drift.
		mDelegate.onPan(this, focusDx, focusDy);

		// Store focus for drift drag
		mLastScaleFocusX = focusX;
		mLastScaleFocusY = focusY;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	private void onDownEvent(MotionEvent event) {
		mLastTouchX = event.getX();
		mLastTouchY = event.getY();
		mTrackedPointerId = event.getPointerId(event.getActionIndex());
	}

	private boolean onMoveEvent(MotionEvent event) {
		boolean consumed = true;

		// If the tracked pointer is gone, findPointerIndex gives -1 and the last position is
		// reused, so the delta is zero.
		int trackedIndex = event.findPointerIndex(mTrackedPointerId);
		float touchX = trackedIndex == -1 ? mLastTouchX : event
				.getX(trackedIndex);
		float touchY = trackedIndex == -1 ? mLastTouchY : event
				.getY(trackedIndex);

		boolean usePanOnDrag;
		if (mDelegate != null && (mDelegate.isTwoFingerPanMode())) {
			usePanOnDrag = true;
		} else {
			usePanOnDrag = false;
		}
		// One-finger mode pans only with exactly one pointer and two-finger mode only with exactly
		// two; any other count is left unconsumed.
		if ((event.getPointerCount() == 1 && !usePanOnDrag)
				|| (event.getPointerCount() == 2 && usePanOnDrag)) {
			float dx = touchX - mLastTouchX;
			float dy = touchY - mLastTouchY;
			startGestureIfNeeded();
			if (mDelegate != null) {
				if (mDelegate.isPanable()) {
					// While scaling, onScale already pans by the focus movement.
					if (!mScaleDetector.isInProgress()) {
						mDelegate.onPan(this, dx, dy);
					}
				} else {
					consumed = false;
				}
			}
		} else {
			consumed = false;
		}
		// Updated even when not panning, so a later pan does not jump by the distance moved
		// meanwhile.
		mLastTouchX = touchX;
		mLastTouchY = touchY;

		return consumed;
	}

	private void onPointerUpEvent(MotionEvent event) {
		int index = event.getActionIndex();
		int pointerId = event.getPointerId(index);
		if (pointerId == mTrackedPointerId) {
			// Hands tracking to the other of the first two pointers and resets the last position
			// to it, avoiding a jump on the next move.
			int newIndex = index == 0 ? 1 : 0;
			mLastTouchX = event.getX(newIndex);
			mLastTouchY = event.getY(newIndex);
			mTrackedPointerId = event.getPointerId(newIndex);
		}
	}

	private void onPointerDownEvent(MotionEvent event) {
	}

	/**
	 * Ends the gesture and clears the reference span so the next pinch starts from onScaleBegin.
	 */
	private void onUpEvent(MotionEvent event) {
		mTrackedPointerId = -1;
		stopGestureIfNeeded();
		mReferenceScaleSpan = 0;
	}

	private void onCancelEvent(MotionEvent event) {
		mTrackedPointerId = -1;
		stopGestureIfNeeded();
		mReferenceScaleSpan = 0;
	}

	private void enableScaleLock(float scaleSpan) {
		mScaleLockEnabled = true;
		mReferenceScaleSpan = scaleSpan;
		mAccumFocusDx = 0;
		mAccumFocusDy = 0;
	}

	private void disableScaleLock() {
		mScaleLockEnabled = false;
		mAccumFocusDx = 0;
		mAccumFocusDx = 0;
	}

	private void updateScaleLock(float dx, float dy, float scaleSpan) {
		if (mScaleLockEnabled) {
			if (scaleSpan > 0) {
				// Worked case: reference 200 and current 250 give 1.25, above 1.2, so scaling
				// unlocks.
				final float absoluteScaleness = (scaleSpan / mReferenceScaleSpan);
				final float upperScaleLockThreshold = 1f
						+ mScaleUnlockThreshold;
				final float lowerScaleLockThreshold = 1f
						- mScaleUnlockThreshold;
				if (absoluteScaleness > upperScaleLockThreshold
						|| absoluteScaleness < lowerScaleLockThreshold) {
					disableScaleLock();
				}
			}
		} else {
			// While unlocked, drift accumulates; e.g. 60 by 60 gives 7200, above 6400, which
			// re-locks with the current span as the new reference.
			mAccumFocusDx += dx;
			mAccumFocusDy += dy;
			final float dragDistanceSquared = mAccumFocusDx * mAccumFocusDx
					+ mAccumFocusDy * mAccumFocusDy;
			if (dragDistanceSquared > mScaleLockThresholdSquared) {
				enableScaleLock(scaleSpan);
			}
		}
	}

	/**
	 * Ensures onZoomGestureBegin fires once per gesture, whether it starts from a drag or a pinch.
	 */
	private void startGestureIfNeeded() {
		if (mDelegate != null && !mGestureBegan) {
			mDelegate.onZoomGestureBegin(this);
			mGestureBegan = true;
		}
	}

	/**
	 * End is reported only after a begin, and the flag is always cleared so the next gesture
	 * begins afresh.
	 */
	private void stopGestureIfNeeded() {
		if (mDelegate != null && mGestureBegan) {
			mDelegate.onZoomGestureEnd(this);
		}
		mGestureBegan = false;
	}

}
