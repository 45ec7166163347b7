/*
 * Shows a popup for choosing an eraser size with a seek bar and a round preview, and reports
 * choices to an EraserDelegate. The bar's progress starts at zero, and each size equals the
 * progress plus the rounded BrushSizePicker.MIN_BRUSH_SIZE; getEraserSize and setEraserSize
 * convert between the two. Each progress change notifies the delegate and redraws the preview into
 * a fresh bitmap, and the constructor draws the first preview the same way. Neither the clear-all
 * button nor the OK button dismisses the popup itself; both only forward to the delegate.
 */
package com.samsung.groupcast.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.StatLog;
import com.samsung.groupcast.view.BrushSizePicker;

public class EraserDialogFragment extends PopupWindow {

    /**
     * Receives all callbacks. While it is null, clicks are ignored, and moving the bar neither
     * reports the size nor redraws the preview.
     */
    private EraserDelegate mDelegate = null;

    /**
     * Callbacks the popup makes; the sizes passed already include the minimum offset, so they are
     * not raw bar progress.
     */
    public interface EraserDelegate {
        void onEraserDialogFragmentClearAll();
        void onEraserDialogFragmentOk(int eraserSize);
        void onEraserDialogFragmentEraserSizeChanged(int newValue);
        void onEraserDialogFragmentDismissed(int newValue);
    }

    private Button mClearAll = null;
    private ImageButton mOk = null;
    private ImageView mPreview = null;
    private SeekBar mEraserSeeker = null;
    /**
     * Holds the size only while no seek bar exists; getEraserSize unboxes it in that case, so it
     * must have been set first.
     */
    private Integer  mEraserSize = null;

    public EraserDialogFragment(Activity activity) {
        super();
        final Resources res = activity.getResources();

        // Outside touches plus focus let a tap elsewhere or the back key close the popup.
        // PopupWindow needs the background drawable to handle those, and making it transparent
        // leaves only the inflated layout visible.
        this.setOutsideTouchable(true);
        this.setFocusable(true);
        this.setBackgroundDrawable(res.getDrawable(android.R.color.transparent));

        this.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout view = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.eraser_settings, null);
        mClearAll = (Button) view.findViewById(R.id.clear_all_button);
        mClearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                StatLog.getInstance().countMenu(StatLog.Menu.ERASE_ALL);
                if (mDelegate != null) {
                    mDelegate.onEraserDialogFragmentClearAll();
                }

            }
        });

        mPreview = (ImageView) view.findViewById(R.id.eraser_settings_img_max);
        mEraserSeeker = (SeekBar) view.findViewById(R.id.eraser_settings_seeker);
        // The bar covers only the span between the two brush limits. With, say, a minimum of 2 and
        // a maximum of 40, it runs from 0 to 38, and progress 10 means size 12.
        mEraserSeeker.setMax(Math.round(BrushSizePicker.MAX_BRUSH_SIZE - BrushSizePicker.MIN_BRUSH_SIZE));
        mEraserSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Nothing to do
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Nothing to do
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mDelegate != null) {
                    final Paint paintBackground = new Paint();
                    paintBackground.setAntiAlias(true);
                    paintBackground.setColor((App.getInstance()).getResources().getColor(R.color.indicator_circle));
                    final Paint paintBackgroundShadow = new Paint();
                    paintBackgroundShadow.setAntiAlias(true);
                    paintBackgroundShadow.setColor((App.getInstance()).getResources().getColor(R.color.indicator_circle_shadow));

                    // A new bitmap of the preview dimension is made on every change and set on the
                    // ImageView. The view is then drawn onto that bitmap's canvas before the
                    // circles are added.
                    final int previewSize = Math.round(res.getDimensionPixelSize(R.dimen.eraser_preview_size));
                    final Bitmap background = Bitmap.createBitmap(previewSize, previewSize, Bitmap.Config.ARGB_8888);
                    final Canvas canvas = new Canvas(background);
                    mPreview.setImageBitmap(background);
                    mPreview.draw(canvas);

                    final Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setColor(Color.WHITE);

                    // The delegate hears the new size before the preview is redrawn; the value
                    // equals what getEraserSize returns for the same progress.
                    mDelegate.onEraserDialogFragmentEraserSizeChanged(Math.round(BrushSizePicker.MIN_BRUSH_SIZE) + progress);
                    // Three centred circles are drawn: a shadow one pixel wider than the largest
                    // size, a filled disc for the largest size, and a white disc whose diameter is
                    // the chosen size, so the white part shows that size against the maximum.
                    canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2,
                            BrushSizePicker.MAX_BRUSH_SIZE / 2 + 1, paintBackgroundShadow);
                    canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, BrushSizePicker.MAX_BRUSH_SIZE / 2, paintBackground);

                    canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, getEraserSize() / 2, paint);

                }
            }
        });

        if (mEraserSize != null) {
            mEraserSeeker.setProgress(mEraserSize - Math.round(BrushSizePicker.MIN_BRUSH_SIZE));
            mEraserSize = null;
        }

        mOk = (ImageButton) view.findViewById(R.id.eraser_dialog_ok_btn);
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mDelegate != null) {
                    mDelegate.onEraserDialogFragmentOk(getEraserSize());
                }
            }
        });

        // Draws the initial preview at construction, before any bar change. Unlike the listener,
        // its outer circles grow by the rounded minimum, and the filled disc is shifted one pixel
        // down and right.
        final Paint paintBackground = new Paint();
        paintBackground.setAntiAlias(true);
        paintBackground.setColor((App.getInstance()).getResources().getColor(R.color.indicator_circle));
        final Paint paintBackgroundShadow = new Paint();
        paintBackgroundShadow.setAntiAlias(true);
        paintBackgroundShadow.setColor((App.getInstance()).getResources().getColor(R.color.indicator_circle_shadow));

        final int previewSize = Math.round(res.getDimensionPixelSize(R.dimen.eraser_preview_size));
        final Bitmap background = Bitmap.createBitmap(previewSize, previewSize, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(background);
        mPreview.setImageBitmap(background);
        mPreview.draw(canvas);

        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2,
                BrushSizePicker.MAX_BRUSH_SIZE / 2 + Math.round(BrushSizePicker.MIN_BRUSH_SIZE), paintBackgroundShadow);
        canvas.drawCircle(canvas.getWidth() / 2 + 1, canvas.getHeight() / 2 + 1,
                BrushSizePicker.MAX_BRUSH_SIZE / 2 + Math.round(BrushSizePicker.MIN_BRUSH_SIZE) - 1, paintBackground);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, getEraserSize() / 2, paint);

        setContentView(view);
    }

    /**
     * Converts a density-independent size to pixels with rounding. At density 1.5, 10 gives
     * 10*1.5+0.5=15.5, which is truncated to 15.
     */
    @SuppressWarnings("unused")
    public int recalculateSize(final int expectedSize) {

        final float scale = App.getInstance().getApplicationContext().getResources().getDisplayMetrics().density;

        return (int) (expectedSize * scale + 0.5f);
    }

    /**
     * Reads the size from the bar whenever the bar exists, adding back the minimum; only before
     * the bar is assigned does it fall back to mEraserSize.
     */
    public int getEraserSize() {
        return  mEraserSeeker == null ? mEraserSize : mEraserSeeker.getProgress() + Math.round(BrushSizePicker.MIN_BRUSH_SIZE);
    }

    /**
     * With a bar present, the size becomes progress once the minimum is subtracted. SeekBar clamps
     * it to 0..max and, if the value changes, fires onProgressChanged, which notifies the delegate
     * and redraws the preview.
     */
    public void setEraserSize(final int eraserSize) {
        if (mEraserSeeker == null) {
            mEraserSize = eraserSize;
        } else {
            mEraserSeeker.setProgress(eraserSize - Math.round(BrushSizePicker.MIN_BRUSH_SIZE));
        }
    }

    public void setDelegate(final EraserDelegate delegate) {
        mDelegate = delegate;
    }
}
