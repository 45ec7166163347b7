/*
 * Draws a fixed-size preview of a pen stroke: a sine-wave path built once from the widget's pixel
 * dimensions and painted in the current color and brush size. setColor and setBrushSize store each
 * value, pass it to the shared PaintViewPath and invalidate. The next draw then takes a fresh
 * Paint from that object and recolors it with a color filter.
 */
package com.samsung.groupcast.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.View;
import android.widget.FrameLayout;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.Logger;

/**
 * プレビューを表示するためのView
 */ 
public class PenPickerPreview extends FrameLayout {

	private static final String TAG = Logger.getTag(PenPickerPreview.class);

	/** 点の数 */ 
	private static final int PREVIEW_LINE_STEPS = 31;

	
	/** プレビュー領域の幅 */ 
	private final int widgetWidth;
	
	/** プレビュー領域の高さ */ 
	private final int widgetHeight;

	/** サンプルキャンバスエリアの描画に使う共通のペイントパス */ 
	private final PaintViewPath mPreviewCurve;
	
	/** gesturePathを作るためのPath */ 
	private final Path mPreviewPath;
	
	/** 現在の色 */ 
	private int mColor;
	
	/** 描画したい線のサイズ */ 
	private float mBrushSize;

	public PenPickerPreview(Context context) {
		super(context);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		float density = context.getResources().getDisplayMetrics().density;
		Logger.d(TAG, "ColorPicker() => density:" + density);
		
		widgetWidth = getResources()
				.getDimensionPixelSize(R.dimen.tag_pen_dialog_allwidget_base_width);
		widgetHeight = getResources().getDimensionPixelSize(R.dimen.tag_brushsize_preview_base_height);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widgetWidth, widgetHeight);
		setLayoutParams(params);
		
		setBackgroundResource(R.drawable.snote_preview_background);

		mPreviewPath = generatePreviewPath();
		// mColor and mBrushSize are still zero here, so the curve is built with those values until
		// the setters run.
		mPreviewCurve = generatePreviewCurve();
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		Paint paint = mPreviewCurve.initializePathStyle(mColor, mBrushSize, false);

		// The matrix drops the source RGB and writes the channels of mColor as constants. Alpha
		// becomes eight times the source alpha, clamped to 255, so any source alpha of 32 or more
		// turns fully opaque.
		final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(
			new float[] {
						0, 0, 0, 0, Color.red(mColor), 
						0, 0, 0, 0, Color.green(mColor), 
						0, 0, 0, 0, Color.blue(mColor), 
						0, 0, 0, 8, 0
						} );

		paint.setColorFilter(filter);

		// Draws the wave from generatePreviewPath; here mPreviewCurve only supplies the paint
		// style, not its points.
		canvas.drawPath(mPreviewPath, paint);
	}	

	public void setColor(int color) {
		mColor = color;
		mPreviewCurve.setColor(color);
		
		invalidate();
	}
	
	public void setBrushSize(float brushSize) {
		mBrushSize = brushSize;
		mPreviewCurve.setStrokeWidth(brushSize);
		invalidate();
	}
	
	/**
	 * gesturePathを作成するメソッド。
	 */
	private Path generatePreviewPath() {
		float a = .4f;
		float b = 1;
		int nTime;
		float cx = (int) (widgetWidth * .11f);
		float cy = (int) (widgetHeight * .5f);
		Path tempPreviewPath = new Path();
		tempPreviewPath.moveTo(cx, cy);
		PointF[] ptF = new PointF[2];
		int height = (int) (widgetHeight * .4f);
		int step = (int) (widgetWidth * .872f / PREVIEW_LINE_STEPS);
		for (nTime = 2; nTime < PREVIEW_LINE_STEPS; nTime++) {
			// nTime/31 scaled by 2π/3 and tripled inside the sine gives one full period over the
			// 31 steps; the peak offset is 0.4 times height, which is 0.16 of widgetHeight.
			float w2 = (float) ((double) nTime / PREVIEW_LINE_STEPS * Math.PI * 2 / 3);
			float x = (float) (b * w2);
			float y = (float) (a * Math.sin(x * 3));
			x = step * nTime + cx;
			y = -y * height + cy;
			// Even indexes fill slot 0 and odd ones slot 1, and each odd index closes a quadratic
			// segment with the even point as its control. For example, nTime 2 and 3 form the
			// first segment, starting from (cx, cy).
			ptF[nTime % 2] = new PointF(x, y);
			if (nTime % 2 == 1) {
				tempPreviewPath.quadTo(ptF[0].x, ptF[0].y, ptF[1].x, ptF[1].y);
			}
		}
		return tempPreviewPath;
	}
	
	/**
	 * 下のプレビューの波線を作るメソッド。
	 */ 
	private PaintViewPath generatePreviewCurve() {
		PaintViewPath previewCurve = new PaintViewPath(getContext(), "preview_curve", mColor, mBrushSize, false);
		
		float a = .4f;
		float b = 1;
		int nTime;
		int t_count = 300;
		float cx = (int) (widgetWidth * .11f);
		float cy = (int) (widgetHeight * .5f);
		Path tempPreviewPath = new Path();
		tempPreviewPath.moveTo(cx, cy);
		PointF[] ptF = new PointF[t_count];
		for (nTime = 0; nTime < t_count; nTime++) {
			float w2 = (float) ((double) nTime / (t_count - 1) * Math.PI * 2 / 3);
			float x = (float) (b * w2);
			float y = (float) (a * Math.sin(x * 3));
			ptF[nTime] = new PointF(x, y);
		}
		int height = (int) (widgetHeight * .4f);
		int step = (int) (widgetWidth * .872f / (t_count - 1));
		// Traced through the increments below, points are added at indexes 0, 10, 20 and then
		// every 20 up to 280. At 280, nTime becomes 290, the end check adds sample 299, and the
		// loop exits at 300.
		for (nTime = 0; nTime < t_count; nTime += 10) {
			float x = step * nTime + cx;
			float y = -ptF[nTime].y * height + cy;
			previewCurve.addPoint(x, y);
			if(nTime >10)
				nTime += 10;
			else if(nTime >30)
				nTime += 15;
			else if(nTime >60)
				nTime += 20;
			else if(nTime >90)
				nTime += 30;
			else if(nTime >140)
				nTime += 40;
			else if(nTime >200)
				nTime += 55;
			// Once the next index would pass the last sample, the final point is added explicitly
			// so the curve always reaches the right end of the wave.
			if (nTime + 10 >= t_count) {
				x = step * (t_count - 1) + cx;
				y = -ptF[t_count - 1].y * height + cy;
				previewCurve.addPoint(x, y);
			}
		}
		return previewCurve;
	}
}
