package com.samsung.groupcast.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.Iterator;

public class PaintViewPath {

	private static final int CURVE_STEPS = 20;

	private static final float MIN_KNOT_SPACING = 6;

	private static final int DRAWING_WIDTH = 1200;

	private static final int DRAWING_HEIGHT = 1600;

	/*
	 * Style
	 */
	private int mColor;

	private float mStrokeWidth;

	/*
	 * Line
	 */

	private final String mPathId;

	/* List of canonical points */
	private final ArrayList<PointF> mPoints = new ArrayList<PointF>();

	/* List of 4 knot points used for generating curve by cubic spline method */
	private final PointF[] mKnots = new PointF[4];

	/* Width of the curve to be drawn. */
	private float mCurveWidth;

	/*
	 * Bounds of the recently redrawn area, kept for the sake of proper use of
	 * invalidate(int, int, int, int) method.
	 */
	private float mMinX, mMinY, mMaxX, mMaxY;

	/* Selected paint component */
	private Paint mPaint;

	private final boolean mEraserModeEnabled;

	public PaintViewPath(Context context, String aPathId, int aColor, float aStrokeWidth,
			boolean aEraserModeEnabled) {
		mPathId = aPathId;
		mColor = aColor;
		mStrokeWidth = aStrokeWidth;
		mPaint = initializePathStyle(aColor, aStrokeWidth, aEraserModeEnabled);
		mEraserModeEnabled = aEraserModeEnabled;
	}

	public Paint initializePathStyle(int color, float strokeWidth, boolean aEraserModeEnabled) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);

		if (!aEraserModeEnabled) {
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(strokeWidth);
			paint.setStyle(Paint.Style.STROKE);
		} else {
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(strokeWidth);
			paint.setStyle(Paint.Style.STROKE);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}

		return paint;
	}

	public String getPathId() {
		return mPathId;
	}

	//
	// Style
	//

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
		// Rebuilding the style keeps the eraser mode given by mEraserModeEnabled.
		mPaint = initializePathStyle(color, mStrokeWidth, mEraserModeEnabled);
	}

	public float getStrokeWidth() {
		return mStrokeWidth;
	}

	public void setStrokeWidth(float strokeWidth) {
		mStrokeWidth = strokeWidth;
		mPaint = initializePathStyle(mColor, strokeWidth, mEraserModeEnabled);
	}

	/**
	 * Appends the point unless it equals the last one. The return value is true whenever a point
	 * is added, not only for the first.
	 */
	public boolean addPoint(float canonicalX, float canonicalY) {
		boolean isFirstPoint = false;

		/* check against the previous point */
		PointF prevPoint = null;
		int numPoints = mPoints.size();

		if (numPoints > 0) {
			prevPoint = (PointF) mPoints.get(numPoints - 1);
		}

		if ((prevPoint == null || prevPoint.x != canonicalX || prevPoint.y != canonicalY)) {
			PointF newPoint = new PointF(canonicalX, canonicalY);
			mPoints.add(newPoint);
			isFirstPoint = true;
		}

		return isFirstPoint;
	}

	public void removeAllPoints() {
		mPoints.clear();
	}

	/*
	 * This method adds a point (which must be expressed in canonical coordinates) to the list of
	 * knots. Since rendering follows a relatively complex algorithm, it adds a curve only in case
	 * at least four knots are available. Otherwise it only adds the knot to the knot list, shifting
	 * the rest of the knots. As long as at least 4 knots are available, this method uses positions
	 * from knot #1 through #4 to compute a cubic spline approximation, then adds the resulting
	 * curve to the bitmap using the specified line 'width', 'color' and 'style'.
	 *
	 * @param canonicalX & canonicalY The most recently added (x, y) pair of the knot point.
	 *
	 * @param A Matrix to perform mapping between coordinates and bitmap abstract.
	 *
	 * @param canvas The device context use to render the curve.
	 *
	 * @param RectF It's a rectangle drawn recently, to help invalidating the region.
	 */
	public RectF addPoint(float canonicalX, float canonicalY,
			Matrix canonicalToRasterMatrix, Canvas canvas, boolean aDrawExtra) {

		RectF rRet = null;

		float[] point2 = { canonicalX, canonicalY };
		canonicalToRasterMatrix.mapPoints(point2);

		if (mPoints.size() < 1) {
			/*
			 * the first knot: open the curve with it
			 */
			mPoints.add(new PointF(canonicalX, canonicalY));
			PointF pt1 = new PointF(point2[0], point2[1]);
			openCurve(pt1);
		} else {
			/*
			 * most recent point entered by user: check whether it has enough spacing to the
			 * previous knot. If the knot goes too near the previous knot, it should be ignored
			 * entirely, not only in rendering, but also as in not being entered into the
			 * internal list of knots
			 */
			PointF pt1 = new PointF(point2[0], point2[1]);

			// mKnots[3] holds the last accepted knot in raster pixels, so spacing is measured on
			// screen. aDrawExtra forces even close points to be accepted.
			if ((distance(pt1, mKnots[3])) > MIN_KNOT_SPACING || aDrawExtra) {
				/* OK, this knot besides entering to the list, too, shall be rendered */
				mPoints.add(new PointF(canonicalX, canonicalY));

				addKnot(pt1);

				/* When at least 4 vertices were collected, draw the curve... */
				if (mPoints.size() > 3 || aDrawExtra) {
					plotCurve(canvas, aDrawExtra);
					rRet = new RectF(mMinX, mMinY, mMaxX, mMaxY);
				}
			}
		}

		return rRet;
	}

	/**
	 * Replays stored points. Interior points use the same spacing filter as live input. The last
	 * point is added three times so the spline reaches it, because a B-spline segment ends near
	 * the middle knots, not at the last one.
	 */
	public void drawAllLineSegments(Matrix canonicalToRasterMatrix, Canvas canvas) {
		if (mPoints.isEmpty()) {
			return;
		}

		int numPoints = mPoints.size();

		{
			PointF pt0 = mPoints.get(0);
			float[] point0 = { pt0.x, pt0.y };
			canonicalToRasterMatrix.mapPoints(point0);
			openCurve(new PointF(point0[0], point0[1]));
		}

		for (int i = 1; i < numPoints - 1; i++) {
			PointF pt1 = mPoints.get(i);
			float[] point1 = { pt1.x, pt1.y };
			canonicalToRasterMatrix.mapPoints(point1);
			PointF pt2 = new PointF(point1[0], point1[1]);
			if (distance(pt2, mKnots[3]) > MIN_KNOT_SPACING) {
				addKnot(pt2);
				plotCurve(canvas, false);
			}
		}

		{
			PointF pt3 = mPoints.get(numPoints - 1);
			float[] point3 = { pt3.x, pt3.y };
			canonicalToRasterMatrix.mapPoints(point3);
			PointF pt4 = new PointF(point3[0], point3[1]);

			addKnot(pt4);
			plotCurve(canvas, true);

			addKnot(pt4);
			plotCurve(canvas, true);

			addKnot(pt4);
			plotCurve(canvas, true);
		}
	}

	/*
	 * Open the curve by repeating the very starting knot. Because the points (P0, P1) are also
	 * exactly identical, the first drawn curve remains a straight line.
	 */
	private void openCurve(PointF knot0) {
		// mKnots[0] is not set here; it still holds the previous stroke's value, or null for a new
		// path, until the first addKnot shifts a duplicate into it.
		mKnots[1] = knot0;
		mKnots[2] = knot0;
		mKnots[3] = knot0;

		/* Initialize the curve width. */
		mCurveWidth = 2;
	}

	private void plotCurve(Canvas canvas, boolean aDrawExtra) {
		float ax, ay, bx, by, cx, cy, dx, dy, xt, yt;
		float lastX = -1, lastY = -1;

		float cr0x, cr0y, cr1x, cr1y, cr2x, cr2y, cr3x, cr3y;
		// Uniform cubic B-spline coefficients for the segment between knots 1 and 2. At t = 0 the
		// point is (k0 + 4*k1 + k2)/6; for k0 = 0, k1 = 6, k2 = 12 that gives 6.
		cr0x = (mKnots[0].x + (4 * mKnots[1].x) + mKnots[2].x) / 6;
		cr0y = (mKnots[0].y + (4 * mKnots[1].y) + mKnots[2].y) / 6;
		cr1x = (mKnots[2].x - mKnots[0].x) / 2;
		cr1y = (mKnots[2].y - mKnots[0].y) / 2;
		cr2x = (mKnots[0].x - (2 * mKnots[1].x) + mKnots[2].x) / 2;
		cr2y = (mKnots[0].y - (2 * mKnots[1].y) + mKnots[2].y) / 2;
		cr3x = (mKnots[3].x - mKnots[0].x + (3 * (mKnots[1].x - mKnots[2].x))) / 6;
		cr3y = (mKnots[3].y - mKnots[0].y + (3 * (mKnots[1].y - mKnots[2].y))) / 6;
		ax = cr3x;
		ay = cr3y;
		bx = cr2x;
		by = cr2y;
		cx = cr1x;
		cy = cr1y;
		dx = cr0x;
		dy = cr0y;

		mMinX = DRAWING_WIDTH;
		mMaxX = -1;
		mMinY = DRAWING_HEIGHT;
		mMaxY = -1;

		boolean alreadySetShaderMatrix = false;
		Shader shader = mPaint.getShader();

		// Samples 21 points, giving 20 line pieces per segment, evaluated in Horner form.
		for (int i = 0; i <= CURVE_STEPS; i++) {

			float previousX, previousY;
			previousX = lastX;
			previousY = lastY;

			/* Compute next stage. */
			float fractionOfCurve = i / (float) CURVE_STEPS;
			xt = ((ax * fractionOfCurve + bx) * fractionOfCurve + cx) * fractionOfCurve + dx;
			yt = ((ay * fractionOfCurve + by) * fractionOfCurve + cy) * fractionOfCurve + dy;

			lastX = xt;
			lastY = yt;

			if (previousX != -1) {
				double distFromLastLine = Math.sqrt((lastX - previousX) * (lastX - previousX)
						+ (lastY - previousY) * (lastY - previousY));

				if (distFromLastLine > 0.0 || aDrawExtra) {
					mCurveWidth = mStrokeWidth;

					if (shader != null && alreadySetShaderMatrix == false) {
						Matrix localShaderMatrix = new Matrix();
						localShaderMatrix.setTranslate(lastX, lastY);
						shader.setLocalMatrix(localShaderMatrix);
						mPaint.setShader(shader);
						alreadySetShaderMatrix = true;
					}

					mPaint.setStrokeWidth(mCurveWidth);

					/* Add a line to the stroke. */
					if (previousX == lastX && previousY == lastY) {
						canvas.drawPoint(previousX, previousY, mPaint);
					} else {
						canvas.drawLine(previousX, previousY, lastX, lastY, mPaint);
					}
				}
			}
		}

		// This is the area of concerns that has recently changed
		Path scrap = new Path();
		// The bounds come from a Bezier built on the knots. That hull contains the drawn spline,
		// and the stroke width is added as margin for the invalidate rectangle.
		scrap.moveTo(mKnots[0].x, mKnots[0].y);
		scrap.cubicTo(mKnots[1].x, mKnots[1].y, mKnots[2].x, mKnots[2].y, mKnots[3].x, mKnots[3].y);
		RectF aRect = new RectF();
		scrap.computeBounds(aRect, false);

		mMinX = aRect.left - mCurveWidth;
		mMaxX = aRect.right + mCurveWidth;
		mMinY = aRect.top - mCurveWidth;
		mMaxY = aRect.bottom + mCurveWidth;
	}

	/*
	 * distance() method applies to Pythagorean theorem to compute the length between two points
	 * lying on a Cartesian plane.
	 */
	private float distance(PointF pt1, PointF pt2) {
		return (float) Math.sqrt((pt2.x - pt1.x) * (pt2.x - pt1.x) + (pt2.y - pt1.y)
				* (pt2.y - pt1.y));
	}

	/*
	 * This method adds provided point to the set of 4 knots used for generating cubic spline. In
	 * order to do so, it drops the oldest, 0th, knot point from the knot list, shifting the rest of
	 * the knot appropriately
	 */
	private void addKnot(PointF knot4) {
		mKnots[0] = mKnots[1];
		mKnots[1] = mKnots[2];
		mKnots[2] = mKnots[3];
		mKnots[3] = knot4;
	}

	public boolean getEraserMode() {
		return mEraserModeEnabled;
	}

	/**
	 * True when at least one path is a non-eraser stroke; false for null or empty lists.
	 */
	public static boolean HasPenDrawing(ArrayList<PaintViewPath> drawingPath) {
		boolean bResult = false;
		if (drawingPath != null && drawingPath.size() > 0) {
			Iterator<PaintViewPath> iter = drawingPath.iterator();
			while (iter.hasNext()) {
				PaintViewPath p = iter.next();
				if (!p.getEraserMode()) {
					bResult = true;
					break;
				}
			}
		}
		return bResult;
	}
}
