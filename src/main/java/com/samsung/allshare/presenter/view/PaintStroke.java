package com.samsung.allshare.presenter.view;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * One stroke of PaintView: its points arrive in content coordinates and are drawn, joined, in view
 * coordinates; an erasing stroke clears what it passes over.
 */
public class PaintStroke {

    private final String id;
    private final float widthFraction;
    private final Paint paint = new Paint();
    private float[] lastPoint;

    public PaintStroke(final String id, final int color, final float widthFraction, final boolean erase) {
        this.id = id;
        this.widthFraction = widthFraction;
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (erase) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
    }

    public final String getId() {
        return id;
    }

    /**
     * Draws from the previous point to this one and returns the view area that changed, or null
     * when there is no canvas to draw on.
     */
    public final RectF addPoint(final float contentX, final float contentY, final Matrix viewMatrix, final Canvas canvas) {
        final float[] point = new float[] { contentX, contentY };
        viewMatrix.mapPoints(point);
        final float[] from = lastPoint != null ? lastPoint : point;
        lastPoint = point;
        if (canvas == null) {
            return null;
        }
        final float width = viewMatrix.mapRadius(widthFraction);
        paint.setStrokeWidth(width);
        canvas.drawLine(from[0], from[1], point[0], point[1], paint);
        final RectF dirty = new RectF(Math.min(from[0], point[0]), Math.min(from[1], point[1]),
                Math.max(from[0], point[0]), Math.max(from[1], point[1]));
        dirty.inset(-width, -width);
        return dirty;
    }
}
