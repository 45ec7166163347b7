/*
 * Converts touch events into single-pointer stroke callbacks in normalized content coordinates.
 * onTouch holds back an ACTION_DOWN and the events after it while a 100 ms AsyncTask runs. If a
 * second pointer goes down meanwhile, the queue is dropped and the task cancelled; otherwise the
 * task replays the queue through onRealTouch. onRealTouch sends down, move and end actions to the
 * delegate's begin, move and end callbacks, and the delegate also supplies the matrices and
 * content size used for mapping.
 */
package com.samsung.groupcast.view;

import android.graphics.Matrix;
import android.os.AsyncTask;
import android.view.MotionEvent;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.utility.Verify;

import java.util.Vector;

public class StrokeDetector {
	public interface StrokeDetectorDelegate {
		public Matrix onGetContentMatrix(final StrokeDetector strokeDetector);
		public float onGetContentWidth(final StrokeDetector strokeDetector);
		public float onGetContentHeight(final StrokeDetector strokeDetector);
		public Matrix onGetMatrix(final StrokeDetector strokeDetector);
		public void onStrokeGestureBegin(final StrokeDetector strokeDetector, float x, float y);
		public void onStrokeMove(final StrokeDetector strokeDetector, float x, float y);
		public void onStrokeGestureEnd(final StrokeDetector strokeDetector, float x, float y);
	}
	
	private final StrokeDetectorDelegate mDelegate;
	/**
	 * -1 means no pointer is tracked, in which case getCanonicalPoint reads the event's first
	 * pointer.
	 */
	private int mTrackedPointerId = -1;
	private float mContentWidth;
	private float mContentHeight;
	
	/**
	 * Inverse of the delegate's content matrix, cached together with the content size when a
	 * gesture begins and reused for each point of that stroke.
	 */
	private final Matrix mInverseContentMatrix = new Matrix();
	private final Matrix mWorkMatrix = new Matrix();
	
	private boolean mEnabled;
	private boolean mGestureBegan;
	private AsyncTask<Void, Void, Void> mDelayedStokeEventTask = null;
	/**
	 * Holds copies of events that arrive while the delay task runs; every access synchronizes on
	 * the queue itself.
	 */
	private Vector<MotionEvent> mStrokeEventQueue = new Vector<MotionEvent>();
	
	public StrokeDetector(final StrokeDetectorDelegate delegate) {
		Verify.notNull("delegate", delegate);
		mDelegate = delegate;
	}
	
	public boolean isEnabled() {
		return mEnabled;
	}
	
	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}
	
	private void onDelayedStrokeEvent() {
		synchronized (mStrokeEventQueue) {
			while (mStrokeEventQueue.size() > 0) {
			onRealTouch(mStrokeEventQueue.remove(0));
			}
		}
	}
	
	public void onClearStrokeEvent() {
		synchronized (mStrokeEventQueue) {
		mStrokeEventQueue.clear();
		}
	}

	private void onAddStrokeEvent(MotionEvent event) {
		synchronized (mStrokeEventQueue) {
			mStrokeEventQueue.add(event);
		}
	}
	
	public boolean onTouch(final MotionEvent event) {
		if (!mEnabled) {
			return false;
		}
		
		if (event.getActionMasked()==MotionEvent.ACTION_DOWN) {
			// A copy is queued because the framework may recycle the original event once dispatch
			// returns.
			onAddStrokeEvent(MotionEvent.obtain(event));
			
			// queued events are replayed after a short delay unless a second pointer arrives first
			mDelayedStokeEventTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						// This 100 ms wait is the window in which an ACTION_POINTER_DOWN can still
						// discard the queued stroke.
						Thread.sleep(100);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					finally {
						if (isCancelled()) {
							Logger.logCallerInfo("canceled");
						}
						else {
							Logger.logCallerInfo("waitdone");
						}
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					// Cleared before replaying so that later events in onTouch go straight to
					// onRealTouch rather than into the queue.
					mDelayedStokeEventTask = null;
					onDelayedStrokeEvent();
					
					Logger.logCallerInfo("mDelayedStokeEventTask set to null");
				}
			};
			mDelayedStokeEventTask.execute();
		}
		else if (event.getActionMasked()==MotionEvent.ACTION_POINTER_DOWN) {
			onClearStrokeEvent();
			if (mDelayedStokeEventTask != null) {
				Logger.logCallerInfo("canceling prev");
				// cancel(false) does not interrupt the sleep, but a cancelled AsyncTask skips
				// onPostExecute, so nothing is replayed.
				mDelayedStokeEventTask.cancel(false);;
				mDelayedStokeEventTask = null;
			}
		}
		else {
			// With no pending task, anything still queued is flushed first to keep order, then
			// this event is handled and its result returned.
			if (mDelayedStokeEventTask == null) {
				onDelayedStrokeEvent();
				return onRealTouch(event);
			}
			else {
				onAddStrokeEvent(MotionEvent.obtain(event));
			}
		}
		
		return true;
	}
	
	public boolean onRealTouch(final MotionEvent event) {
		if (!mEnabled) {
			return false;
		}
		
		// Any event reporting two or more pointers returns false before it reaches the handlers
		// below.
		switch (event.getPointerCount()) {
		case 0:
		case 1:
			break;
		default:
			return false;
		}
		
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onDownEvent(event);
			break;
		case MotionEvent.ACTION_UP:
			onUpEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			onMoveEvent(event);
			break;
		case MotionEvent.ACTION_CANCEL:
			onCancelEvent(event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			onPointerDownEvent(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			onPointerUpEvent(event);
			break;
		}
		
		return true;
	}
	
	private void onDownEvent(final MotionEvent event) {
		mTrackedPointerId = event.getPointerId(event.getActionIndex());
		beginGestureIfNeeded(event);
	}

	private void onMoveEvent(final MotionEvent event) {
		continueGestureIfNeeded(event);		
	}
	
	private void onPointerUpEvent(final MotionEvent event) {
		endGestureIfNeeded(event);
		mTrackedPointerId = -1;
	}
	
	private void onPointerDownEvent(final MotionEvent event) {
		endGestureIfNeeded(event);
		mTrackedPointerId = -1;		
	}

	private void onUpEvent(final MotionEvent event) {
		endGestureIfNeeded(event);
		mTrackedPointerId = -1;		
	}
	
	private void onCancelEvent(final MotionEvent event) {
		endGestureIfNeeded(event);
		mTrackedPointerId = -1;		
	}
	
	private void beginGestureIfNeeded(final MotionEvent event) {
		// mGestureBegan blocks a second begin until an end handler resets it.
		if (null == mDelegate || mGestureBegan) {
			return;
		}
		
		mContentWidth = mDelegate.onGetContentWidth(this);
		mContentHeight = mDelegate.onGetContentHeight(this);
		final Matrix contentMatrix = mDelegate.onGetContentMatrix(this);
		// Content size and the inverse content matrix are fixed for the stroke here, so later
		// delegate changes don't reach its points.
		contentMatrix.invert(mInverseContentMatrix);
		final float[] point = getCanonicalPoint(event);
		mDelegate.onStrokeGestureBegin(this, point[0], point[1]);
		mGestureBegan = true;
	}

	
	private void continueGestureIfNeeded(final MotionEvent event) {
		if (null == mDelegate) {
			return;
		}
		
		if (!mGestureBegan) {
			return;
		}
		
		if (event.getPointerCount() != 1) {
			return;
		}
		
		final float[] point = getCanonicalPoint(event);
		mDelegate.onStrokeMove(this, point[0], point[1]);
	}
	
	private void endGestureIfNeeded(final MotionEvent event) {
		if (null != mDelegate && mGestureBegan) {
			final float[] point = getCanonicalPoint(event);
			mDelegate.onStrokeGestureEnd(this, point[0], point[1]);			
		}
		
		// Reset even if no gesture began, so any end action leaves the detector ready for the next
		// down.
		mGestureBegan = false;
	}
	
	private float[] getCanonicalPoint(final MotionEvent event) {
		// If the tracked id is -1 or absent from this event, index is -1 and the first pointer's
		// coordinates are used.
		final int index = event.findPointerIndex(mTrackedPointerId);
		final float[] point = new float[]{
			(-1 == index) ? event.getX() : event.getX(index),
			(-1 == index) ? event.getY() : event.getY(index),
		};
		
		final Matrix matrix = mDelegate.onGetMatrix(this);
		// The point goes through the inverse of the delegate's view matrix, then the inverse
		// content matrix, then is divided by the content size. For example, content point (150,
		// 100) with size 300×200 becomes (0.5, 0.5); if either size is not positive, the point
		// stays in content units.
		matrix.invert(mWorkMatrix);
		mWorkMatrix.mapPoints(point);
		mInverseContentMatrix.mapPoints(point);

		if (0 < mContentWidth && 0 < mContentHeight) {
			point[0] /= mContentWidth;
			point[1] /= mContentHeight;
		}
		
		return point;
	}

	public float[] getCanonicalPoint(float x, float y) {
		final float[] point = new float[]{
			x,
			y
		};
		
		if (null == mDelegate) {
			return point;
		}
		
		// During a gesture the input comes back unmapped, and the cached size and matrix of the
		// active stroke are left untouched.
		if (mGestureBegan) {
			return point;
		}
		
		mContentWidth = mDelegate.onGetContentWidth(this);
		mContentHeight = mDelegate.onGetContentHeight(this);
		final Matrix contentMatrix = mDelegate.onGetContentMatrix(this);
		contentMatrix.invert(mInverseContentMatrix);
		
		final Matrix matrix = mDelegate.onGetMatrix(this);
		matrix.invert(mWorkMatrix);
		mWorkMatrix.mapPoints(point);
		mInverseContentMatrix.mapPoints(point);

		if (0 < mContentWidth && 0 < mContentHeight) {
			point[0] /= mContentWidth;
			point[1] /= mContentHeight;
		}
		
		return point;
	}

}
