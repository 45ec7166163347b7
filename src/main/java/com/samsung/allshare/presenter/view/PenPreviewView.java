/*
 * Draws one horizontal preview line whose color and thickness follow setColor and setSize, each of
 * which triggers a redraw.
 */
package com.samsung.allshare.presenter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows a line in the pen's color and size; size is a fraction of the view's height.
 */
public class PenPreviewView extends View {

    private final Paint paint = new Paint();
    private float size;

    public PenPreviewView(final Context context) {
        super(context);
        final float density = context.getResources().getDisplayMetrics().density;
        // Fixed at 200 by 40 dp, converted to pixels with the screen density.
        setLayoutParams(new ViewGroup.LayoutParams((int)(200 * density), (int)(40 * density)));
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public final void setColor(final int color) {
        paint.setColor(color);
        invalidate();
    }

    public final void setSize(final float size) {
        this.size = size;
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final float height = getHeight();
        // Width is the size fraction times the height, at least one pixel: size 0.25 in a
        // 40-pixel-high view gives 10.
        paint.setStrokeWidth(Math.max(1, size * height));
        // Each end is inset by half the height so the round caps, at most half the height in
        // radius for sizes up to 1, stay inside the view.
        canvas.drawLine(height / 2, height / 2, getWidth() - height / 2, height / 2, paint);
    }
}
