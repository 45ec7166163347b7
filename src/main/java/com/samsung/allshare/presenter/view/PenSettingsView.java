/*
 * Builds a vertical pen-settings panel: an inflated title bar over a column that holds a preview,
 * a size slider, a color palette and a gradient picker. The column is wrapped in a ScrollView only
 * if its measured height plus the title bar's is greater than the display height. The panel
 * listens to all of its child widgets and keeps them in step. A gradient pick sets the palette,
 * slider and preview. A palette change moves the gradient selection and updates the slider and
 * preview. A size change updates the preview, and reaching the palette's up edge with the D-pad
 * moves focus back to the size slider.
 */
package com.samsung.allshare.presenter.view;

import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.utility.AppLog;
import com.samsung.groupcast.utility.LogTag;

public class PenSettingsView extends LinearLayout implements ColorPickerView.ColorChangedListener,
        ColorPickerView.EdgeListener, ColorPickerView.SelectListener, GradientColorPicker.ColorPickedListener,
        SizeSlider.SizeListener {

    private static final String TAG = LogTag.of(PenSettingsView.class);

    private final RelativeLayout titleBar;
    private final PenPreviewView opacitySlider;
    private final SizeSlider sizeSlider;
    private final ColorPickerView colorPicker;
    private final GradientColorPicker gradientPicker;

    private final int baseWidth;
    private final int gradientHeight;
    private final int gradientWidth;
    private final int colorPickerHeight;
    private final int totalWidth;
    private final float density;

    public PenSettingsView(final Context context) {
        super(context);

        final float density = context.getResources().getDisplayMetrics().density;
        AppLog.log(TAG, "ColorPicker() => density:" + density);
        this.density = density;

        baseWidth = getResources().getDimensionPixelSize(R.dimen.tag_pen_dialog_allwidget_base_width);
        colorPickerHeight = getResources().getDimensionPixelSize(R.dimen.tag_pen_dialog_colorpicker_base_height);
        // The gradient picker is given the same width as the palette so the two line up.
        gradientWidth = baseWidth;
        gradientHeight = getResources().getDimensionPixelSize(R.dimen.tag_pen_dialog_gradient_base_height);

        setOrientation(LinearLayout.VERTICAL);

        // Two density-independent pixels, cast down to whole pixels; at density 1.5 this gives 3.
        final int margin = ((int)(2 * density));

        // The base width plus four margins on each side. With a base width of 300 and a margin of
        // 3, this gives 324.
        totalWidth = baseWidth + margin * 4 * 2;

        final LayoutInflater inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        titleBar = (RelativeLayout)inflater.inflate(R.layout.tag_pen_dialog_titlebar, null, false);

        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                (int)getResources().getDimension(R.dimen.tag_pen_settings_close_icon_size));
        layoutParam.setMargins(0, 0, 0, 0);
        addView(titleBar, layoutParam);

        // Used only when the settings do not fit on the screen
        final ScrollView view = new ScrollView(context);

        final LinearLayout mainLayout = new LinearLayout(context);

        mainLayout.setOrientation(LinearLayout.VERTICAL);

        opacitySlider = new PenPreviewView(context);
        // Starts from the layout params the preview set on itself, so the preview must have layout
        // params once its constructor returns.
        layoutParam = new LinearLayout.LayoutParams(opacitySlider.getLayoutParams());
        layoutParam.setMargins(margin, margin * 3, margin, margin);
        layoutParam.gravity = Gravity.CENTER_HORIZONTAL;

        mainLayout.addView(opacitySlider, layoutParam);

        sizeSlider = new SizeSlider(context);
        layoutParam = new LinearLayout.LayoutParams(sizeSlider.getLayoutParams());
        layoutParam.gravity = Gravity.CENTER_HORIZONTAL;
        mainLayout.addView(sizeSlider, layoutParam);

        colorPicker = new ColorPickerView(context);
        colorPicker.setFocusableInTouchMode(true);
        colorPicker.lockSelection();

        layoutParam = new LinearLayout.LayoutParams(baseWidth, colorPickerHeight);
        layoutParam.setMargins(margin, margin, margin, margin);
        layoutParam.gravity = Gravity.CENTER;
        colorPicker.setBackgroundResource(R.drawable.snote_palette_background);

        mainLayout.addView(colorPicker, layoutParam);

        gradientPicker = new GradientColorPicker(context);

        layoutParam = new LinearLayout.LayoutParams(gradientWidth, gradientHeight);
        layoutParam.setMargins(margin, margin, margin, margin * 4);
        layoutParam.gravity = Gravity.CENTER_HORIZONTAL;

        mainLayout.addView(gradientPicker, layoutParam);

        // Starts with the size slider focused; onEdgeReached also sends focus back to it.
        sizeSlider.requestFocus();

        final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        final Display display = windowManager.getDefaultDisplay();

        // A measure spec of 0 means UNSPECIFIED, so both views report their natural heights for
        // the comparison below.
        mainLayout.measure(0, 0);
        titleBar.measure(0, 0);
        final int viewHeight = display.getHeight();

        // Example: a column of 700 px and a title bar of 60 px on a display 720 px high gives 760
        // > 720, so the column goes inside the ScrollView.
        if ((mainLayout.getMeasuredHeight() + titleBar.getMeasuredHeight()) > viewHeight) {
            addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            view.addView(mainLayout);
        } else {
            addView(mainLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        gradientPicker.setColorPickedListener(this);
        colorPicker.setSelectListener((ColorPickerView.SelectListener)this);
        colorPicker.setColorChangedListener((ColorPickerView.ColorChangedListener)this);
        colorPicker.setEdgeListener((ColorPickerView.EdgeListener)this);

        sizeSlider.setSizeListener(this);
    }

    /**
     * Sets the palette, slider and preview directly; the gradient picker is not told about the new
     * color.
     */
    public final void setColor(final int color) {
        colorPicker.setColor(color);
        sizeSlider.setColor(color);
        opacitySlider.setColor(color);
    }

    /**
     * The palette is the source of truth for the color, and the size slider for the size.
     */
    public final int getColor() {
        return colorPicker.getColor();
    }

    public final void setSize(final float size) {
        sizeSlider.setSize(size);
        opacitySlider.setSize(size);
    }

    public final float getSize() {
        return sizeSlider.getSize();
    }

    public final int getTotalWidth() {
        return totalWidth;
    }

    /**
     * Both lookups find views inflated from the title bar layout, since findViewById searches all
     * child views.
     */
    public final ImageButton getOkButton() {
        return (ImageButton)findViewById(R.id.tag_pen_dialog_ok_btn);
    }

    public final void setTitle(final String title) {
        ((TextView)findViewById(R.id.tag_pen_dialog_title)).setText(title);
    }

    public final void reset() {
        colorPicker.recycleBitmap();
    }

    /**
     * A gradient pick updates the palette without moving the gradient selection, which already
     * shows the picked color.
     */
    @Override
    public final void onColorPicked(final int color) {
        colorPicker.setColor(color);
        sizeSlider.setColor(color);
        opacitySlider.setColor(color);
    }

    /**
     * The reverse path: a palette change moves the gradient selection and does not set the palette
     * again.
     */
    @Override
    public final void onColorChanged(final int color) {
        gradientPicker.selectColor(color);
        sizeSlider.setColor(color);
        opacitySlider.setColor(color);
    }

    @Override
    public final void onSizeChanged(final float position) {
        // The slider position is sent to the preview as a size unchanged.
        opacitySlider.setSize(position);
    }

    @Override
    public final void onEdgeReached(final int keyCode) {
        // Only D-pad up is handled; every other key code leaves focus where it is.
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
            sizeSlider.requestFocus();
            break;
        default:
            break;
        }

    }

}
