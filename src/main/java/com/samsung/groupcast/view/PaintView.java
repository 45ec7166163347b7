/*
 * Shows strokes drawn into a caller-supplied backing bitmap, clipped to the content rectangle.
 * Points arrive in canonical coordinates. setContentGeometry builds the matrix that scales them by
 * the content size and then applies the content matrix, and addPointToPaintPath finds or creates a
 * path by id and draws the new segment straight into the bitmap. redrawPaths replays every path
 * into the bitmap on a background thread, and onDraw draws nothing while that runs. The path list
 * is shared by reference, every access to it locks on the list itself, and setPaths must be called
 * before points are added or the list is cleared.
 */
package com.samsung.groupcast.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.samsung.groupcast.application.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class PaintView extends View {

	private Bitmap mBackingBitmap;

	private Canvas mCanvas;

	private ArrayList<PaintViewPath> mPaths;

	private final Matrix mContentMatrix = new Matrix();

	private final Matrix mCanonicalToBitmapMatrix = new Matrix();

	private final Matrix mDrawMatrix = new Matrix();

	private final Paint mPaint;

	private float mContentWidth;

	private float mContentHeight;

	private RectF mClipRect = new RectF();

	/**
	 * Read by the replay thread before each path; set only while a running replay is being
	 * stopped.
	 */
	private volatile boolean cancelRedraw = false;

	/**
	 * True while the replay thread is drawing; onDraw returns early then, so a half-replayed
	 * bitmap is not shown.
	 */
	private boolean notUpdateView = false;

	private Thread thread = null;

	public PaintView(Context context) {
		this(context, null);
	}

	public PaintView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
	}

	public void setBackingBitmap(Bitmap bmp) {
		mBackingBitmap = bmp;
		if (mBackingBitmap == null || mBackingBitmap.isRecycled()) {
			mCanvas = null;
		} else {
			mCanvas = new Canvas(mBackingBitmap);
		}

		invalidate();
	}

	/**
	 * Blocks until the current replay ends, then clears the thread state. Does nothing when no
	 * replay is running.
	 */
	public void watiForRedrawDone() {
		if (thread != null) {
			try {
				thread.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
			notUpdateView = false;
			thread = null;
		}
	}

	/**
	 * Any running replay is stopped and joined first, so at most one replay thread draws into the
	 * canvas at a time.
	 */
	public void redrawPaths() {
		synchronized (this) {
			if (mPaths != null && mPaths.size() != 0) {
				cancelRedrawPathsProper();
				thread = new Thread() {
					@Override
					public void run() {
						try {
							notUpdateView = true;
							// Each path is read and drawn under the list lock, so paths added
							// meanwhile are also replayed and the canvas is drawn by one thread at a time.
							ArrayList<PaintViewPath> paths = mPaths;
							for (int i = 0; !cancelRedraw; i++) {
								synchronized (paths) {
									if (i >= paths.size()) {
										break;
									}
									paths.get(i).drawAllLineSegments(mCanonicalToBitmapMatrix, mCanvas);
								}
							}
							notUpdateView = false;
							postInvalidate();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							notUpdateView = false;
						}
					}
				};
				thread.start();
			}
		}
	}

	/**
	 * Called only inside synchronized(this). It flags, interrupts and joins the running replay,
	 * then clears the flag so the next replay is not cancelled at once.
	 */
	private void cancelRedrawPathsProper() {
		if (thread != null) {
			try {
				cancelRedraw = true;
				thread.interrupt();
				if (thread != null) {
					thread.join();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			notUpdateView = false;
			thread = null;
		}
		cancelRedraw = false;
	}

	public void cancelRedrawPaths() {
		synchronized (this) {
			cancelRedrawPathsProper();
		}
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later changes made by either side are seen by
	 * the other.
	 */
	public void setPaths(Object obj) {
		mPaths = (ArrayList<PaintViewPath>) obj;
	}

	public void setContentGeometry(float width, float height, Matrix contentMatrix) {
		mContentWidth = width;
		mContentHeight = height;

		mContentMatrix.set(contentMatrix);

		mCanonicalToBitmapMatrix.reset();
		// With width 1200 and height 1600, canonical (0.5, 0.5) scales to (600, 800) before the
		// content matrix is applied.
		mCanonicalToBitmapMatrix.postScale(width, height);
		mCanonicalToBitmapMatrix.postConcat(contentMatrix);

		invalidate();
	}

	public void addPointToPaintPath(String pathId, int color, float width, boolean aUseEraser, float canonicalX,
			float canonicalY, boolean aDrawExtra) {
		// Without a bitmap there is nothing to draw into, so the point is dropped and no path is
		// created.
		if (mBackingBitmap == null || pathId == null) {
			return;
		}

		PaintViewPath p = null;
		RectF rect;
		synchronized (mPaths) {
			p = findPath(pathId);

			if (p == null) {
				/* Not found... OK. we make a new path. */
				p = new PaintViewPath(getContext(), pathId, color, width, aUseEraser);
				/* ... and add it... */
				mPaths.add(p);
			}

			// Returns bounds only when a curve segment was drawn. A path's first point is stored
			// without drawing, and a point too close to the last knot is dropped unless aDrawExtra
			// is set.
			rect = p.addPoint(canonicalX, canonicalY, mCanonicalToBitmapMatrix, mCanvas, aDrawExtra);
		}

		/* means a new knot was added => curve is drawn */
		if (rect != null) {
			int left = (int) rect.left;
			int top = (int) rect.top;
			int right = (int) rect.right;
			int bottom = (int) rect.bottom;
			invalidate(left, top, right, bottom);

			float posOrgX = this.getTranslationX();
			this.setTranslationX(posOrgX + 42.f);
			this.setTranslationX(posOrgX);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mBackingBitmap == null) {
			Logger.logCallerInfo("mBackingBitmap is null");
			return;
		}

		if (mBackingBitmap.isRecycled()) {
			Logger.logCallerInfo("mBackingBitmap is recycled.");
			return;
		}
		if (thread != null && notUpdateView) {
			return;
		}
		// Clips to the content rectangle mapped into view space; content of 1200 x 1600 under an
		// identity matrix clips to (0, 0, 1200, 1600).
		mClipRect.set(0.f, 0.f, mContentWidth, mContentHeight);
		mContentMatrix.mapRect(mClipRect);
		canvas.clipRect(mClipRect);

		canvas.drawBitmap(mBackingBitmap, mDrawMatrix, mPaint);
	}

	/**
	 * Linear search that returns the first path with an equal id, or null if none matches; callers
	 * hold the list lock.
	 */
	private PaintViewPath findPath(String aPathId) {
		PaintViewPath rRet = null;
		Iterator<PaintViewPath> iter = mPaths.iterator();
		while (iter.hasNext()) {
			PaintViewPath p = iter.next();
			if (p.getPathId().equals(aPathId)) {
				rRet = p;
				break;
			}
		}
		return rRet;
	}

	/**
	 * Empties the list only; strokes already drawn stay in the backing bitmap.
	 */
	public void clearAllPaths() {
		synchronized (mPaths) {
			mPaths.clear();
		}
	}
}
