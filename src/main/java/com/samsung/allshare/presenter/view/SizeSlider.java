/*
 * Maps the SeekBar's integer progress from 0 to 100 to a pen size fraction from 0 to 1 and reports
 * every progress change to the size listener.
 */
package com.samsung.allshare.presenter.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.ViewGroup;
import android.widget.SeekBar;

/**
 * Slider for the pen size, a fraction from 0 to 1, drawn in the pen's color.
 */
public class SizeSlider extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface SizeListener {
        void onSizeChanged(float size);
    }

    /**
     * Resolution of the slider: sizes are kept to steps of 0.01.
     */
    private static final int STEPS = 100;

    private SizeListener sizeListener;

    public SizeSlider(final Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams((int)(200 * context.getResources().getDisplayMetrics().density),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setMax(STEPS);
        setOnSeekBarChangeListener(this);
    }

    public final void setColor(final int color) {
        setProgressTintList(ColorStateList.valueOf(color));
        setThumbTintList(ColorStateList.valueOf(color));
    }

    public final void setSize(final float size) {
        // Rounds to the nearest step, so 0.126 becomes progress 13 and reads back as 0.13.
        setProgress(Math.round(size * STEPS));
    }

    public final float getSize() {
        return (float) getProgress() / STEPS;
    }

    public final void setSizeListener(final SizeListener listener) {
        sizeListener = listener;
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Fires for changes made in code too, including those made by setSize, not only for user
        // drags.
        if (sizeListener != null) {
            sizeListener.onSizeChanged(getSize());
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
