package com.samsung.allshare.presenter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.samsung.groupcast.R;
import com.samsung.groupcast.utility.LogTag;

/**
 * Displays a grid of available drawing colors.
 */
public class ColorPickerView extends View {

    /**
     * Callback interface for color change events.
     */
    public interface ColorChangedListener {
        /**
         * The selected color has changed. Respond appropriately.
         * @param newColor the new color that is now active
         */
        void onColorChanged(int newColor);
    }

    /**
     * Callback interface for select action events.
     */
    public interface SelectListener {

    }

    /**
     * Callback interface for leaving the palette with the keys.
     */
    public interface EdgeListener {
        /**
         * Called to indicate the user has left the palette through a given exit.
         * @param exit the key code with which the user left the palette
         */
        void onEdgeReached(final int exit);
    }

    /**
     * The view width
     */
    private int viewWidth;

    /**
     * The view height
     */
    private int viewHeight;

    /**
     * The array of colors displayed in the palette
     */
    public final int[] colors = {
            Color.rgb(255, 255, 255), Color.rgb(253, 255, 45), Color.rgb(255, 131, 93), Color.rgb(255, 59, 91),
            Color.rgb(255, 73, 201), Color.rgb(203, 133, 255), Color.rgb(56, 168, 255), Color.rgb(61, 103, 253),
            Color.rgb(22, 204, 121), Color.rgb(1, 148, 46), Color.rgb(4, 103, 46), Color.rgb(166, 165, 165),
            Color.rgb(115, 114, 114), Color.rgb(48, 48, 48), Color.rgb(19, 19, 19), Color.rgb(255, 255, 255)
    };

    /**
     * The tag to distinguish logs.
     */
    private final String tag = LogTag.forClass(ColorPickerView.class);

    /** Vertical gap between chip rows */
    private final int chipGap = 7;

    /**
     * Chip sizes come from the shadow drawable's intrinsic size once the first layout has run.
     */
    private int chipWidth;
    private int chipHeight;
    private int chipInnerWidth;
    private int chipInnerHeight;

    /** Offset of the first chip and spacing between chip columns */
    private final int chipMargin = 5;

    /**
     * The minimum color palette index
     */
    private final int minIndex = 0;

    /**
     * The maximum color palette index
     */
    private final int maxIndex = 4;

    /**
     * The color changed listener
     */
    private ColorChangedListener colorChangedListener;

    /**
     * The selection listener
     */
    private SelectListener selectListener;

    /**
     * The edge listener
     */
    private EdgeListener edgeListener;

    private final boolean trackFocus = false;

    private Bitmap gradientBitmap;
    private Drawable selectBox;
    private Drawable focusBox;

    // Shadow drawn over every chip.
    private Drawable chipShadow;

    /** The index of the selected color in the array */
    private int selectedIndex = 14;

    /** The index of the previously selected color */
    private int previousIndex = 0;

    /**
     * Indicates whether the "custom color" entry is active
     */
    public boolean customMode = false;

    /** The index in the color array of the "custom color" entry */
    public int customIndex = colors.length - 1;

    /**
     * Indicates whether selecting a palette color keeps the custom mode
     */
    private boolean keepSelection = false;

    /** The index of the entry that has key focus. */
    private int focusIndex = 0;

    /**
     * Constructs the instance.
     *
     * @param context the application context
     */
    public ColorPickerView(final Context context) {
        super(context);
    }

    /**
     * Constructs the instance.
     *
     * @param context the application context
     * @param attrs the attribute set to be used
     */
    public ColorPickerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructs the instance.
     *
     * @param context the application context
     * @param attrs the attribute set to be used
     * @param defStyle the default style
     */
    public ColorPickerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adjusts visibility. If we're being hidden and we have "hidden" colors active, move
     * back to the previously selected color.
     * @param vis the desired new visibility
     */
    @Override
    public void setVisibility(final int vis) {
        super.setVisibility(vis);

        if (vis == View.GONE) {
            // A custom entry that was selected but never became the active custom mode is dropped
            // in favour of the previous selection when the view is hidden.
            if (this.selectedIndex == this.customIndex && !this.customMode) {
                this.selectedIndex = this.previousIndex;
            }
        }
    }

    /**
     * Selects the custom color
     * @param color the color to select
     */
    private void setCustomColor(final int color) {
        if (customMode) {
            selectedIndex = customIndex;
        }

        this.colors[this.customIndex] = color;

        invalidate();
    }

    /**
     * Selects the palette entry at the given pixel in the display.
     * @param x the x-coodinate of the pixel
     * @param y the y-coordinate of the pixel
     * @param notify whether the select listener may be involved
     */
    private void selectAt(final float x, final float y, final boolean notify) {
        // Right edge of the first chip, gap included
        final int x0 = (getWidth() - viewWidth) / 2 + (chipWidth + chipGap);
        final int y0 = getHeight() / 2;

        int colX = 0;
        int xTemp = x0;
        // Walks column edges left to right and stops at the first one beyond x; a touch right of
        // every edge ends on column 7.
        for (int i = 1; i < 9; i++) {
            colX = i - 1;

            if (xTemp > x) {
                break;
            } else {
                xTemp += chipWidth + chipMargin;
            }
        }

        // Touches in the top half of the view map to row 0 and all others to row 1, so the result
        // is always between 0 and 15.
        final int colY = y < y0 ? 0 : 1;

        select(colX + colY * 8, notify);
    }

    /**
     * Selects the color at the given palette index.
     * @param colorIndex the index of the color in the palette
     */
    private void select(final int colorIndex, final boolean notify) {
        final int oldColorIndex = this.selectedIndex;
        this.selectedIndex = colorIndex;
        this.focusIndex = colorIndex;
        this.showFocus = false;

        invalidate();

        // Custom mode is switched on only for a notifying select with a select listener attached;
        // dragging over the custom chip does not enable it.
        if (colorIndex == this.customIndex) {
            if (!this.customMode && notify && this.selectListener != null) {
                this.customMode = true;

                // customMode was just set to true, so this condition is never true and the old
                // index is never restored.
                if (this.keepSelection && !this.customMode) {
                    this.selectedIndex = oldColorIndex;
                }
            }
        } else if (!this.keepSelection) {
            // A regular color was selected, so leave the custom mode.
            this.customMode = false;
        }

        if (this.colorChangedListener != null) {
            // The listener always gets the selected color, including the custom slot's current
            // value.
            this.colorChangedListener.onColorChanged(this.colors[this.selectedIndex]);
        }
    }

    /**
     * Sets the current color to the drawing color. If the color is not in the palette, the palette jumps
     * to the set color.
     * @param searchColor the color to select
     */
    public final void setColor(final int searchColor) {
        boolean found = false;

        // The custom slot is left out of the search, so a color held only there counts as not
        // found.
        for (int i = 0; i < this.colors.length - 1; ++i) {
            if (this.colors[i] == searchColor) {
                this.selectedIndex = i;
                found = true;
                break;
            }
        }

        // Colors that are not in the palette become the custom color; customSelected records
        // whether this call switched to custom mode itself.
        if (!found) {
            if (this.customMode) {
                this.customSelected = false;
            } else {
                this.customSelected = true;
                this.selectedIndex = this.customIndex;
                this.customMode = true;
            }

            this.setCustomColor(searchColor);
        } else if (!this.keepSelection) {
            this.customMode = false;
            // Once a palette color is matched, the custom slot is cleared to transparent unless
            // the selection is locked.
            this.setCustomColor(Color.TRANSPARENT);
        }

        invalidate();
    }

    /**
     * Returns the currently selected color.
     * @return the currently selected color
     */
    public final int getColor() {
        return this.colors[this.selectedIndex];
    }

    /**
     * Sets the listener for color change events.
     * @param listener the listener to be attached
     */
    public final void setColorChangedListener(final ColorChangedListener listener) {
        this.colorChangedListener = listener;
    }

    /**
     * Sets the listener for color select events.
     * @param listener the listener to be attached
     */
    public final void setSelectListener(final SelectListener listener) {
        this.selectListener = listener;
    }

    /**
     * Sets the listener for edge events.
     * @param listener the listener to be attached
     */
    public final void setEdgeListener(final EdgeListener listener) {
        this.edgeListener = listener;
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            this.viewWidth = right - left;
            this.viewHeight = bottom - top;

            if (this.chipShadow == null) {
                this.chipShadow = getResources().getDrawable(R.drawable.snote_colorchip_shadow);
                this.chipWidth = this.chipShadow.getIntrinsicWidth();
                this.chipHeight = this.chipShadow.getIntrinsicHeight();
                // Inner size leaves a one-pixel border on each side.
                this.chipInnerWidth = this.chipWidth - 2;
                this.chipInnerHeight = this.chipHeight - 2;
                this.chipShadow.setBounds(new Rect(0, 0, this.chipWidth, this.chipHeight));
            }

            // This overwrites the one-pixel inset set above, so chips are filled with the full
            // shadow size on every changed layout.
            this.chipInnerWidth = this.chipShadow.getIntrinsicWidth();
            this.chipInnerHeight = this.chipShadow.getIntrinsicHeight();

            if (this.selectBox == null) {
                this.selectBox = getResources().getDrawable(R.drawable.snote_color_select_box);
            }

            if (this.focusBox == null) {
                this.focusBox = getResources().getDrawable(R.drawable.snote_color_select_box);
            }

            // Same hue gradient as in GradientColorPicker
            final int[] colors = new int[] { -65536, 0xffffff00, -16711936, -16711681, -16776961, -65281 };
            final float[] positions = new float[] { 0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f };

            // Built once and kept across layouts; recycleBitmap releases it and the next changed
            // layout builds it again.
            if (this.gradientBitmap == null) {
                // Cache the gradient chip shown for the custom color entry.
                this.gradientBitmap = Bitmap.createBitmap(this.chipWidth, this.chipHeight, Bitmap.Config.RGB_565);
                final Canvas canvas = new Canvas(this.gradientBitmap);
                final int chipRight = 0 + this.chipWidth;
                final LinearGradient linearGradient = new LinearGradient(0, 0f, chipRight, 0f, colors, positions, Shader.TileMode.CLAMP);
                final Paint paint = new Paint();
                paint.setShader(linearGradient);
                paint.setStyle(Paint.Style.FILL);
                paint.setDither(true);

                final Rect rect = new Rect(0, 0, this.chipInnerWidth, this.chipInnerHeight);
                canvas.drawRect(rect, paint);
                this.chipShadow.draw(canvas);
            }

        }
    }

    /**
     * Set when setColor switched to the custom entry on its own
     */
    private boolean customSelected = false;

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final Rect chipBounds = new Rect();
        final Rect selectRect = new Rect();
        final Rect focusRect = new Rect();

        // Draw chips: 8 columns, 2 rows.
        int y = this.chipMargin;
        for (int row = 0; row < 2; ++row) {
            int x = this.chipMargin;
            for (int col = 0; col < 8; ++col) {
                // Chip height is taken from chipWidth here, while rows advance by chipHeight plus
                // chipGap.
                chipBounds.set(x, y, x + this.chipWidth, y + this.chipWidth);

                final int index = row * 8 + col;
                final int chipColor = this.colors[row * 8 + col];

                // The custom chip shows the hue gradient while custom mode is off, or when
                // setColor turned it on; otherwise it shows the custom color itself.
                if (col == 7 && row == 1 && (!this.customMode || this.customSelected)) {
                    // custom color entry: use the cool custom gradient
                    canvas.drawBitmap(this.gradientBitmap, chipBounds.left, chipBounds.top, null);
                } else {

                    final Paint paint = new Paint();
                    paint.setColor(chipColor);
                    paint.setStyle(Paint.Style.FILL);

                    canvas.save();

                    canvas.translate(chipBounds.left, chipBounds.top);

                    // Fill with the chip color, then overlay the shadow.
                    canvas.drawRect(0, 0, this.chipInnerWidth, this.chipInnerHeight, paint);
                    this.chipShadow.draw(canvas);

                    canvas.restore();
                }

                if (index == this.selectedIndex) {
                    selectRect.set(chipBounds);
                }
                if (this.showFocus && index == this.focusIndex) {
                    focusRect.set(chipBounds);
                }

                x += this.chipWidth + this.chipMargin;
            }

            y += this.chipHeight + this.chipGap;
        }

        // Grow the selection box around the selected chip
        selectRect.left -= 4;
        selectRect.right += 4;
        selectRect.top -= 4;
        selectRect.bottom += 4;

        if (this.showSelectBox) {
            this.selectBox.setBounds(selectRect);
            this.selectBox.draw(canvas);
        }

        if (this.showFocus) {
            this.focusBox.setBounds(focusRect);
            this.focusBox.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:

            break;
        case MotionEvent.ACTION_MOVE:
            // Dragging updates the selection without notifying, so custom mode only changes on
            // release.
            this.selectAt(x, y, false);

            break;
        case MotionEvent.ACTION_UP:
            this.playSoundEffect(SoundEffectConstants.CLICK);
            this.selectAt(x, y, true);
            break;
        }
        return true;
    }

    /**
     * Trackball events are passed on unchanged.
     */
    @Override
    public boolean dispatchTrackballEvent(final MotionEvent event)
    {
        event.getAction();
        return super.dispatchTrackballEvent(event);
    }

    /** Recycles the cached gradient bitmap.
     */
    public final void recycleBitmap() {
        if (this.gradientBitmap != null) {
            this.gradientBitmap.recycle();
            this.gradientBitmap = null;
        }
    }

    /**
     * Lock the user's palette selection.
     */
    public final void lockSelection() {
        this.keepSelection = true;
    }

    /** Whether the focus box should be shown */
    private boolean showFocus = false;
    private boolean showSelectBox = true;

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Indices 0 to 7 form the top row; moving up from there leaves the palette through the
            // edge listener.
            if (this.focusIndex < 8) {
                this.showFocus = false;

                if (this.edgeListener != null) {
                    this.edgeListener.onEdgeReached(keyCode);
                }
            } else {
                this.showFocus = true;
                this.focusIndex -= 8;

                this.postInvalidate();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (this.focusIndex >= 8) {
                this.showFocus = false;

                View next = this.focusSearch(View.FOCUS_DOWN);
                result = next != null && next.requestFocus(View.FOCUS_DOWN);
            } else {
                this.showFocus = true;
                this.focusIndex += 8;

                this.postInvalidate();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (this.focusIndex == 0) {
                this.showFocus = false;

                View next = this.focusSearch(View.FOCUS_LEFT);
                result = next != null && next.requestFocus(View.FOCUS_LEFT);
            } else {
                this.showFocus = true;
                this.focusIndex -= 1;
                this.postInvalidate();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (this.focusIndex == 15) {
                this.showFocus = false;

                View next = this.focusSearch(View.FOCUS_RIGHT);
                result = next != null && next.requestFocus(View.FOCUS_RIGHT);
            } else {
                this.showFocus = true;
                this.focusIndex += 1;
                this.postInvalidate();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // previousIndex is saved before select runs so that setVisibility can go back to it
            // after a custom choice is hidden.
            final int oldAtIndex = this.focusIndex;
            this.previousIndex = this.selectedIndex;
            this.selectedIndex = oldAtIndex;
            this.focusIndex = oldAtIndex;
            this.showFocus = false;
            this.postInvalidate();

            this.select(oldAtIndex, true);
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        boolean result = true;

        // DPAD_CENTER is not included, so its key-up still goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_ENTER) {
            // Handled this event ourselves.
        } else {
            result = super.onKeyUp(keyCode, event);
        }

        return result;
    }

    /** Indicates whether the user has focused on this item yet.
     * Used to avoid displaying the focus box upon startup.
     */
    private boolean focusedOnce = false;

    @Override
    protected void onFocusChanged(final boolean gainFocus, final int direction, final Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        // The first downward focus gain is skipped so the focus box is not shown at startup.
        if (gainFocus && direction == View.FOCUS_DOWN) {
            if (this.focusedOnce) {
                this.showFocus = true;
                this.postInvalidate();
            } else {
                this.focusedOnce = true;
            }
        }
    }
}
