/*
 * Lets the user pick a color from a rectangular spectrum. Hue runs left to right from red to
 * magenta, and each column fades from white at the top, through the full hue at mid-height, to
 * black at the bottom. onLayout builds the spectrum bitmap at the view's size, and the chosen
 * point (mX, mY) is read back as a pixel of that bitmap. Touch, D-pad keys and setColor move the
 * point; touch and keys report the new color to the color listener, while Enter or Escape fires
 * the submit listener. A color set before the spectrum exists is saved and applied at the next
 * layout.
 */
package com.samsung.groupcast.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.groupcast.R;

public class GradientColorPicker extends View {

	public static interface OnSpectrumColorChangedListener {

		void onSpectrumColorChanged(int color);

	}

	public static interface OnCustomColorSubmitListener {

		void onCustomColorSubmit();

	}

	/**
	 * Selected point in view pixels. A touch stores its raw position first; setXY, getColor and
	 * the touch and key handlers later clamp it into [0, width-1] x [0, height-1].
	 */
	private int mX = 0;

	private int mY = 0;

	private Bitmap mSpectrum;

	private Bitmap mSelector;

	private OnSpectrumColorChangedListener mOnColorChangedListener;

	private boolean mTransparentSelector;

	private int mWidth, mHeight;

	private OnCustomColorSubmitListener mOnCustomColorSubmitListener;

	/**
	 * Set when setColor runs before the spectrum exists, so onLayout can replay mSavedColor.
	 */
	private boolean mTriedAndFailed = false;

	private int mSavedColor;

	public GradientColorPicker(Context context) {
		super(context);
	}

	public GradientColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GradientColorPicker(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Converts HSV to HSL and keeps the hue. For pure red (0, 1, 1): l = 1*(2-1) = 1, s = 1
	 * divided by 2-1 = 1, then l = 0.5, giving (0, 1, 0.5).
	 */
	private float[] hsv2hsl(float[] hsv) {
		float[] hsl = new float[3];
		float h = hsv[0];
		float sv = hsv[1];
		float v = hsv[2];

		hsl[0] = h;
		float l = v * (2 - sv);
		float s = v * sv;
		s /= (l < 1) ? l : 2 - l;
		l /= 2;
		hsl[1] = s;
		hsl[2] = l;

		return hsl;
	}

	/**
	 * Places the selector from the color's hue and HSL lightness rather than by searching pixels,
	 * so saturation plays no part in the chosen point.
	 */
	public void setColor(int c) {
		if (mSpectrum == null) {
			mTriedAndFailed = true;
			mSavedColor = c;
		} else {
			float[] hsv = new float[3];
			Color.colorToHSV(c, hsv);
			float[] hsl = hsv2hsl(hsv);

			mTriedAndFailed = false;
			// Magenta, the last gradient stop, has hue 300, so hue maps linearly onto the width.
			// Hue 120 (green) on a 300 px view gives x = 120, which is the 0.4 stop.
			mX = (int) ((hsv[0] * mWidth) / 300.0);
			// Lightness 1 lands on the white top, 0.5 on the pure hue at mid-height and 0 on the
			// black bottom; with height 200 and l = 0.5, y = 100.
			mY = (int) (mHeight - (mHeight * hsl[2]));
			setXY(mX, mY);
			invalidate();
		}
	}

	public boolean setSelectorTransparent(boolean value) {
		return mTransparentSelector = value;
	}

	public void setSelectorTransparentAndInvalidate(boolean value) {
		setSelectorTransparent(value);
		invalidate();
	}

	/**
	 * A null paint draws the selector normally; the zero-alpha paint hides it but keeps its
	 * position.
	 */
	private Paint getSelectorPaint() {
		Paint paint = null;
		if (mTransparentSelector) {
			paint = new Paint();
			paint.setAlpha(0);
		}
		return paint;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Size, selector and spectrum are set up only when the bounds change; the spectrum is
		// rebuilt whenever the size no longer matches it.
		if (changed) {
			mWidth = right - left;
			mHeight = bottom - top;

			if (mSelector == null) {
				mSelector = BitmapFactory.decodeResource(getResources(),
						R.drawable.pen_color_focus_02);
			}

			if (mSpectrum == null || (mWidth > 0 && mHeight > 0
					&& (mSpectrum.getWidth() != mWidth || mSpectrum.getHeight() != mHeight))) {
				// The old bitmap is recycled only after makeSpectrum has replaced mSpectrum, so
				// the field never points at a recycled bitmap.
				Bitmap oldSpectrum = mSpectrum;
				makeSpectrum();
				if (oldSpectrum != null) {
					oldSpectrum.recycle();
				}
			}

			// Replays a color that arrived before the spectrum existed, now that width and height
			// are known.
			if (mTriedAndFailed == true) {
				setColor(mSavedColor);
			}
		}
	}

	public boolean getAvailableColor() {
		return (mSpectrum != null);
	}

	/**
	 * Clamps and stores the position first because getPixel rejects out-of-range coordinates. The
	 * alpha OR below always makes the returned color opaque.
	 */
	public int getColor() {
		if (mX < 0) {
			mX = 0;
		}

		if (mY < 0) {
			mY = 0;
		}

		if (mX >= mWidth) {
			mX = mWidth - 1;
		}

		if (mY >= mHeight) {
			mY = mHeight - 1;
		}

		int color;
		try {
			color = (mSpectrum != null) ? mSpectrum.getPixel(mX, mY) : 1;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// Falls back to opaque black when getPixel still throws, for example when a zero width
			// leaves mX at -1.
			color = -16777216;
		}

		return color | 0xFF000000;
	}

	public void setOnColorChangedListener(OnSpectrumColorChangedListener l) {
		mOnColorChangedListener = l;
	}

	public void setOnCustomColorSubmitListener(OnCustomColorSubmitListener l) {
		mOnCustomColorSubmitListener = l;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(mSpectrum, 0, 0, null);
		canvas.save();
		// Shifts the selector bitmap up and left by 7.5 px so it sits around the chosen point
		// instead of starting at it.
		canvas.translate(mX - 7.5f, mY - 7.5f);
		canvas.drawBitmap(mSelector, 0, 0, getSelectorPaint());
		canvas.restore();
	}

	/**
	 * Samples the horizontal hue gradient once into a throwaway row, then paints each column of
	 * mSpectrum as its own vertical white-hue-black gradient. Needs positive mWidth and mHeight,
	 * because Bitmap.createBitmap rejects zero sizes.
	 */
	private void makeSpectrum() {
		int[] mColors = { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
				Color.BLUE, Color.MAGENTA };

		float[] mPos = { 0f, 0.2f, 0.4f, 0.6f, 0.8f, 1f };
		float[] mPos1 = { 0f, 0.5f, 1f };

		Bitmap spec = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
		Canvas specCanvas = new Canvas(spec);

		Shader mShader = new LinearGradient(0, 0, mWidth, 0, mColors, mPos,
				Shader.TileMode.CLAMP);

		Paint mOvalHueSat = new Paint(Paint.ANTI_ALIAS_FLAG);
		mOvalHueSat.setShader(mShader);
		mOvalHueSat.setStyle(Paint.Style.FILL);
		mOvalHueSat.setDither(true);

		// Only the first row is drawn, because only row 0 is read back below.
		specCanvas.drawRect(new Rect(0, 0, mWidth, 1), mOvalHueSat);

		int[][] colors = new int[mWidth][3];

		for (int x = 0; x < mWidth; x++) {
			colors[x][0] = Color.WHITE;
			colors[x][1] = spec.getPixel(x, 0);
			colors[x][2] = Color.BLACK;
		}

		spec.recycle();

		mSpectrum = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		Canvas satu = new Canvas(mSpectrum);

		Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setDither(true);

		for (int x = 0; x < mWidth; x++) {
			Shader sss = new LinearGradient(0, 0, 0, mHeight, colors[x], mPos1,
					Shader.TileMode.CLAMP);
			mPaint.setShader(sss);
			satu.drawLine(x, 0, x, mHeight, mPaint);
		}
	}

	/**
	 * Clamps into the view bounds and stores the point; callers must invalidate to redraw the
	 * selector.
	 */
	public void setXY(int x, int y) {
		if (x < 0) {
			x = 0;
		}

		if (y < 0) {
			y = 0;
		}

		if (x >= mWidth) {
			x = mWidth - 1;
		}

		if (y >= mHeight) {
			y = mHeight - 1;
		}

		mX = x;
		mY = y;
	}

	public int[] getXY() {
		int[] val = { mX, mY };
		return val;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		// A cancel keeps the last position and matches no case below, so it changes nothing.
		if (action != MotionEvent.ACTION_CANCEL) {
			mX = (int) event.getX();
			mY = (int) event.getY();
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Not clamped here, because getColor clamps the position while computing the color it
			// reports.
			notifyColorChange();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mX < 0) {
				mX = 0;
			}

			if (mY < 0) {
				mY = 0;
			}
			if (mY >= mHeight) {
				mY = mHeight - 1;
			}

			if (mX >= mWidth) {
				mX = mWidth - 1;
			}

			notifyColorChange();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if (mX < 0) {
				mX = 0;
			}

			if (mY < 0) {
				mY = 0;
			}

			if (mY >= mHeight) {
				mY = mHeight - 1;
			}

			if (mX >= mWidth) {
				mX = mWidth - 1;
			}

			notifyColorChange();
			invalidate();
			break;
		}

		// Always consumed, so the view keeps receiving the rest of the gesture.
		return true;
	}

	/**
	 * Reports the color through getColor, which may also clamp mX and mY, then makes the selector
	 * visible again. Callers invalidate afterwards.
	 */
	private void notifyColorChange() {
		if (mOnColorChangedListener != null) {
			mOnColorChangedListener.onSpectrumColorChanged(getColor());
		}

		setSelectorTransparent(false);
	}

	/**
	 * Recycles and clears both bitmaps; onLayout recreates them on the next bounds change.
	 */
	public void cleanUp() {
		if (mSelector != null) {
			mSelector.recycle();
			mSelector = null;
		}

		if (mSpectrum != null) {
			mSpectrum.recycle();
			mSpectrum = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Each D-pad press moves the point 3 px and clamps only the axis it moved.
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			mY -= 3;
			if (mY < 0) {
				mY = 0;
			}
			notifyColorChange();
			invalidate();
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			mY += 3;
			if (mY >= mHeight) {
				mY = mHeight - 1;
			}
			notifyColorChange();
			invalidate();
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			mX -= 3;
			if (mX < 0) {
				mX = 0;
			}
			notifyColorChange();
			invalidate();
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			mX += 3;
			if (mX >= mWidth) {
				mX = mWidth - 1;
			}
			notifyColorChange();
			invalidate();
		} else if (keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_ESCAPE) {
			if (mOnCustomColorSubmitListener != null)
				mOnCustomColorSubmitListener.onCustomColorSubmit();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}
}
