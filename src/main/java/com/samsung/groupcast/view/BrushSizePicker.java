/*
 * A FrameLayout widget for picking a brush size with a SeekBar, which also draws a colored fill
 * bar and a circle that previews the chosen size. The SeekBar's progress is an offset from
 * MIN_BRUSH_SIZE. setBrushSize subtracts the rounded minimum, while getBrushSize and the listener
 * add it back. setColor only stores the color. On every pass, draw reads that color, the progress
 * and the enabled flag to paint the fill and the preview. The constructor reads every layout
 * dimension once from resources.
 */
package com.samsung.groupcast.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;

public class BrushSizePicker extends FrameLayout {

    private final String TAG = Logger.getTag(BrushSizePicker.class);

    public static interface OnBrushSizeSelectedListener {
        public void onBrushSizeSelected(float size);
    }

    /**
     * Multiplied by display density in the constructor to get the corner radius in pixels.
     */
    private static final float ROUND_RECT_BASE_RADIUS = 6;
    private static final int BASE_PADDING = 4;

    /**
     * Both limits scale with density. At density 2, the minimum is 4 px and the maximum is 82 px.
     */
    public static final float MIN_BRUSH_SIZE = App.getInstance().getResources().getDisplayMetrics().density * 2;
    public static final float MAX_BRUSH_SIZE = App.getInstance().getResources().getDisplayMetrics().density * 41;

    /**
     * Holds the SeekBar progress, which is an offset above the rounded minimum, not the brush size
     * itself.
     */
    protected float mBrushSize;

    protected int mSelectedColor;
    protected boolean mBrushPickerEnabled = true;

    private final ShapeDrawable mSeekIndicator;
    private final SeekBar mSeekBar;
    private OnBrushSizeSelectedListener mOnBrushSizeSelectedListener;

    private final float mDensity;

    private final int widgetWidth;
    private final int widgetHeight;
    private final int widgetPaddingLeft;
    private final int widgetPaddingRight;
    private final int widgetPaddingTop;
    private final int seekbarWidth;
    private final int seekbarHeight;
    private final int seekIndicatorLeft;
    private final int seekIndicatorTop;
    private final int seekIndicatorBottom;
    private final float seekbarCircleX;
    private final float seekbarCircleY;

    public BrushSizePicker(Context context) {
        super(context);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        Logger.d(TAG, "ColorPicker() => density:"+density);

        mDensity = density;

        widgetWidth = getResources().getDimensionPixelSize(R.dimen.tag_pen_dialog_allwidget_base_width);
        widgetHeight = getResources().getDimensionPixelSize(R.dimen.tag_pen_dialog_brushsize_base_height);
        widgetPaddingLeft = getResources().getDimensionPixelSize(R.dimen.tag_pen_dialog_brushsize_padding_left);
        widgetPaddingRight = getResources().getDimensionPixelSize(R.dimen.tag_pen_dialog_brushsize_padding_right);
        widgetPaddingTop = getResources().getDimensionPixelSize(R.dimen.tag_pen_dialog_brushsize_padding_top);
        seekbarWidth = getResources().getDimensionPixelSize(R.dimen.tag_pen_dialog_brushsize_seekbar_width);
        seekbarHeight = getResources().getDimensionPixelSize(R.dimen.tag_pen_dialog_brushsize_seekbar_height);
        seekIndicatorLeft = getResources().getDimensionPixelSize(R.dimen.tag_pen_dialog_brushsize_seekindicator_left);
        seekIndicatorTop = getResources().getDimensionPixelSize(R.dimen.tag_pen_dialog_brushsize_seekindicator_top);
        // The indicator bottom is derived from the top plus the seekbar height, so the fill
        // matches the track's height.
        seekIndicatorBottom = seekIndicatorTop + seekbarHeight;

        // getDimension keeps the fractional value for the circle center, unlike the integer pixel
        // sizes above.
        seekbarCircleX = getResources().getDimension(R.dimen.tag_pen_dialog_brushsize_seekbar_circle_x);
        seekbarCircleY = getResources().getDimension(R.dimen.tag_pen_dialog_brushsize_seekbar_circle_y);

        LayoutParams layoutParams = new LayoutParams(widgetWidth, widgetHeight);
        setLayoutParams(layoutParams);

        setBackgroundResource(R.drawable.spen_brushsize_slider);

        mSeekBar = new SeekBar(context);
        mSeekBar.setPadding(widgetPaddingLeft, widgetPaddingTop, widgetPaddingRight, 0);
        mSeekBar.setThumb(context.getResources().getDrawable(R.drawable.eraser_progress_thumb));
        // The range spans max minus min. At density 1.5 that is 61.5 - 3 = 58.5, which rounds to a
        // maximum of 59.
        mSeekBar.setMax(Math.round(MAX_BRUSH_SIZE - MIN_BRUSH_SIZE));
        mSeekBar.setProgressDrawable(null);
        mSeekBar.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch before the SeekBar sees it. Only touches right
                // of the track's end plus 4 dp are swallowed, so drags on the track still work.
                return event.getX() > (widgetWidth - widgetPaddingRight + (4 * mDensity));
            }
        });

        LayoutParams seekBarLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
        addView(mSeekBar, seekBarLayoutParams);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so a progress change made by setBrushSize also notifies the
                // listener. At density 2, progress 10 is reported as 10 + 4 = 14.
                mBrushSize = (int)progress;
                if( mOnBrushSizeSelectedListener != null ) {
                    mOnBrushSizeSelectedListener.onBrushSizeSelected(mBrushSize + Math.round(MIN_BRUSH_SIZE));
                }
            }
        });

        float roundRadius;

        roundRadius = mDensity * ROUND_RECT_BASE_RADIUS;
        // The radii are x/y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners. Only the left corners are rounded, so the fill's right edge stays square
        // against the thumb.
        float[] radiousArray = new float[] { roundRadius, roundRadius, 0, 0, 0, 0, roundRadius, roundRadius };
        RoundRectShape roundRectShape = new RoundRectShape(radiousArray, null, null);
        roundRectShape.resize(seekbarWidth, seekbarHeight);

        mSeekIndicator = new ShapeDrawable(roundRectShape);
    }

    public void setOnBrushSizeSelectedListener(OnBrushSizeSelectedListener listener) {
        this.mOnBrushSizeSelectedListener = listener;
    }

    public void setColor(int color) {
        this.mSelectedColor = color;
    }

    public void setBrushSize(float brushSize) {
        // The SeekBar keeps progress within 0..max, so sizes outside MIN..MAX end up at the ends
        // of the bar.
        this.mBrushSize = brushSize - Math.round(MIN_BRUSH_SIZE);
        this.mSeekBar.setProgress(Math.round(mBrushSize));
    }

    public float getBrushSize() {
        // Adds the same rounded minimum the listener uses, so both report the same size.
        return mBrushSize + Math.round(MIN_BRUSH_SIZE);
    }

    @Override
    public void setEnabled(boolean enable) {
        this.mBrushPickerEnabled = enable;

        mSeekBar.setEnabled(enable);
        // INVISIBLE keeps the SeekBar's layout space, so the background slider stays in place.
        mSeekBar.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        mSeekIndicator.setVisible(enable, false);
        invalidate();
    }

    public boolean getEnabled() {
        return this.mBrushPickerEnabled;
    }

    @SuppressLint("NewApi")
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int currentPosition = mSeekBar.getProgress();
        // The fill width scales with progress over the unrounded range. For example, a width of
        // 300 with progress 39 out of 78 gives 150.
        int progressWidth = (int)(seekbarWidth * currentPosition / (MAX_BRUSH_SIZE - MIN_BRUSH_SIZE));

        if( Build.VERSION.SDK_INT > 15 ) {
            // getThumb needs API 16, hence the version check and the SuppressLint. Capping the
            // width at the thumb's left edge keeps the fill from reaching past the thumb.
            int tmpProgressWidth = mSeekBar.getThumb().getBounds().left;

            if( progressWidth > tmpProgressWidth ) progressWidth = tmpProgressWidth;
        }

        // This value is the brush size and is used as a diameter: the preview circle below gets
        // radius / 2. For example, progress 10 at density 2 gives 14, which draws a circle of
        // radius 7.
        float radius = currentPosition + Math.round(MIN_BRUSH_SIZE);
        if( radius < 1f ) radius = 1f;

        // draw seekindicator
        mSeekIndicator.setBounds(seekIndicatorLeft, Math.round(seekIndicatorTop + mDensity),
                                 seekIndicatorLeft + progressWidth, Math.round(seekIndicatorBottom - mDensity));
        // The fill is inset by one density pixel top and bottom. The preview circle reuses this
        // paint, so it also turns transparent when the picker is disabled.
        mSeekIndicator.getPaint().setColor(mBrushPickerEnabled ? mSelectedColor : Color.TRANSPARENT);
        mSeekIndicator.draw(canvas);

        // Drawn again after the fill so the thumb appears on top of it.
        mSeekBar.draw(canvas);
        invalidate();
        mSeekIndicator.invalidateSelf();

        // draw preview circle
        Paint paintBackground = new Paint();
        paintBackground.setAntiAlias(true);
        paintBackground.setColor(App.getInstance().getResources().getColor(R.color.indicator_circle));

        Paint paintBackgroundShadow = new Paint();
        paintBackgroundShadow.setAntiAlias(true);
        paintBackgroundShadow.setColor(App.getInstance().getResources().getColor(R.color.indicator_circle_shadow));

        // The background circle's radius is half of MAX_BRUSH_SIZE, so the largest preview exactly
        // covers it. The shadow is one pixel wider and is drawn first.
        canvas.drawCircle(seekbarCircleX,
                          seekbarCircleY,
                          (float) (((float) MAX_BRUSH_SIZE / 2) + 1),
                          paintBackgroundShadow );
        canvas.drawCircle(seekbarCircleX,
                          seekbarCircleY,
                          ((float) MAX_BRUSH_SIZE / 2),
                          paintBackground );

        canvas.drawCircle(seekbarCircleX,
                          seekbarCircleY,
                          radius / 2,
                          mSeekIndicator.getPaint());
    }

}
