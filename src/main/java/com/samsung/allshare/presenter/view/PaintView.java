/*
 * Keeps a bitmap the size of the view that paint strokes are drawn into, and shows it clipped to
 * the content area. setContentMatrices stores the inverse of the old view matrix in
 * m_canonicalMatrix before it builds the new one, so it must run before a layout change that
 * should carry the old drawing over. onLayout then makes a new bitmap and, if strokes exist,
 * redraws the old pixels through that inverse followed by the current view matrix.
 * addPointToPaintPath sends each point, the view matrix and the backing canvas to the stroke with
 * the matching id, then invalidates the area the stroke returns.
 */
package com.samsung.allshare.presenter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.samsung.groupcast.utility.AppLog;
import com.samsung.groupcast.utility.LogTag;

import java.util.ArrayList;

public class PaintView extends View {

    public static final String TAG = LogTag.of(PaintView.class);

    private Bitmap m_pBitmap;
    private float m_clipLeft;
    private float m_clipTop;
    private float m_clipRight;
    private float m_clipBottom;

    private final Matrix m_contentMatrix = new Matrix();
    private final Matrix m_viewMatrix = new Matrix();

    private final ArrayList<PaintStroke> m_strokes = new ArrayList<PaintStroke>();

    private Canvas m_pCanvas;

    private final Matrix m_canonicalMatrix = new Matrix();

    private Paint m_paint = new Paint();

    public PaintView(Context context) {
        this(context, null);
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_paint.setAntiAlias(true);
        m_paint.setFilterBitmap(true);
    }

    public final void cleanup() {
        AppLog.log(TAG, "[cleanup]");
        m_strokes.clear();
        m_paint = null;
        m_pCanvas = null;
        m_pBitmap = null;
    }

    public final void setContentMatrices(final float scaleWidthFactor, final float scaleHeightFactor,
            final Matrix contentMatrix) {
        AppLog.log(TAG, "[setContentMatrices]");
        // Must come before the reset below: it captures the inverse of the matrix still in use,
        // which onLayout needs to map old pixels back out of view space. While the matrix is still
        // the starting identity, this gives identity; if the old matrix cannot be inverted,
        // Matrix.invert leaves the target unchanged.
        m_viewMatrix.invert(m_canonicalMatrix);
        m_contentMatrix.set(contentMatrix);
        m_viewMatrix.reset();
        // The scale is applied first, then the content matrix. With factors 2 and 3, content scale
        // 0.5 and translation (10, 20), the point (1, 1) becomes (2, 3) and then (11, 21.5).
        m_viewMatrix.postScale(scaleWidthFactor, scaleHeightFactor);
        m_viewMatrix.postConcat(contentMatrix);
        final float[] matrixVals = MatrixUtils.getValues(m_contentMatrix);
        // Clip rectangle is the content translation plus the content scale times the factors. With
        // translation (10, 20), scale 0.5 and factors 800 by 600, it spans (10, 20) to (410, 320).
        m_clipLeft = matrixVals[Matrix.MTRANS_X];
        m_clipTop = matrixVals[Matrix.MTRANS_Y];
        m_clipRight = m_clipLeft + matrixVals[Matrix.MSCALE_X] * scaleWidthFactor;
        m_clipBottom = m_clipTop + matrixVals[Matrix.MSCALE_Y] * scaleHeightFactor;
        invalidate();
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        AppLog.log(TAG, "[onLayout] changed:" + changed);
        super.onLayout(changed, left, top, right, bottom);
        if (changed && getWidth() > 0 && getHeight() > 0) {
            AppLog.log(TAG, "[generateBackingBitmap]");
            final Bitmap oldBitmap = m_pBitmap;
            // A changed layout with a non-zero width and height gets a fresh bitmap the size of
            // the view.
            m_pBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            m_pCanvas = new Canvas(m_pBitmap);

            // Nothing is copied on the first layout, where there is no old bitmap, or after
            // clearCanvas has emptied the stroke list.
            if (!m_strokes.isEmpty() && oldBitmap != null) {
                AppLog.log(TAG, "[generateBackingBitmap] previous view to canonical matrix:" + m_canonicalMatrix);
                // Old pixels go through the inverse of the previous view matrix and then the
                // current one, so the drawing lands where the new matrices place the same content.
                final Matrix viewMatrix = new Matrix(m_canonicalMatrix);
                viewMatrix.postConcat(m_viewMatrix);
                m_pCanvas.drawBitmap(oldBitmap, viewMatrix, m_paint);
            }

            invalidate();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (m_pBitmap != null) {
            canvas.clipRect(m_clipLeft, m_clipTop, m_clipRight, m_clipBottom);
            // The bitmap is the size of the view, so it is drawn with an identity matrix; only the
            // clipRect above limits it to the content area.
            canvas.drawBitmap(m_pBitmap, new Matrix(), m_paint);
        }
    }

    public final void clearCanvas() {
        AppLog.log(TAG, "[clear]");
        // Emptying the list also stops the next layout change from copying the cleared bitmap
        // across.
        m_strokes.clear();
        if (m_pBitmap != null) {
            // CLEAR mode sets every pixel to transparent rather than painting over them. m_pCanvas
            // is set together with m_pBitmap in onLayout, so the check on the bitmap covers both.
            m_pCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            invalidate();
        }
    }

    /**
     * A null strokeId is ignored. Color, width fraction and erase only take effect on the first
     * point of a new id; later points reuse the settings of the stroke that already exists.
     */
    public final void addPointToPaintPath(final String strokeId, final int color, final float widthFraction,
            final boolean erase, final float contentX, final float contentY) {
        AppLog.log(TAG, "[addPointToPaintPath]");
        if (strokeId != null) {
            PaintStroke stroke = null;
            // Linear search by id, so the cost grows with the number of strokes since the last
            // clear.
            for (final PaintStroke existingStroke : m_strokes) {
                if (existingStroke.getId().equals(strokeId)) {
                    stroke = existingStroke;
                    break;
                }
            }
            if (stroke == null) {
                stroke = new PaintStroke(strokeId, color, widthFraction, erase);
                m_strokes.add(stroke);
            }
            final RectF updateRectF = stroke.addPoint(contentX, contentY, m_viewMatrix, m_pCanvas);
            if (updateRectF != null) {
                // The returned bounds are cast to int, which drops the fractional part of each
                // edge.
                invalidate((int)updateRectF.left, (int)updateRectF.top, (int)updateRectF.right,
                        (int)updateRectF.bottom);
                final float templateX = getTranslationX();
                setTranslationX(templateX + 42F);
                setTranslationX(templateX);
            }
        }
    }

}
