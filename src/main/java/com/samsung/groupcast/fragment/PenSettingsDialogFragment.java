/*
 * A popup window that lets the user choose a pen color and brush size, built in code from an
 * inflated title bar holding a preview, a brush-size picker, a palette and a gradient spectrum
 * stacked vertically. Listener callbacks pass each pick on to the other views so the preview and
 * brush picker keep showing the current color. A delegate supplies the starting settings when it
 * is set, and receives the final color, size, custom-color flag and gradient color when the window
 * is dismissed. The close button only asks the delegate to dismiss; the report back happens in
 * dismiss itself.
 */
package com.samsung.groupcast.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.utility.PenSettings;
import com.samsung.groupcast.view.BrushSizePicker;
import com.samsung.groupcast.view.ColorPalette;
import com.samsung.groupcast.view.ColorPickerView;
import com.samsung.groupcast.view.GradientColorPicker;
import com.samsung.groupcast.view.PenPickerPreview;

public class PenSettingsDialogFragment extends PopupWindow implements GradientColorPicker.OnSpectrumColorChangedListener,
		ColorPickerView.OnSelectCustomColorListener,
		ColorPickerView.OnColorChangedListener,
		BrushSizePicker.OnBrushSizeSelectedListener,
		ColorPickerView.OnFocusChangedListener {
	/**
	 * Display density of the host, used only to turn BASE_PADDING into pixels.
	 */
	private final float mDensity;
	/**
	 * Padding unit in dp; at density 2.0 the scaled padding becomes 4 px, and margins below use
	 * multiples of it.
	 */
	static private final int BASE_PADDING = 2;

	private final LinearLayout mTitleBar;
	private final View mCloseButton;
	private final PenPickerPreview mPenPickerPreview;
	private final BrushSizePicker mBrushSizePicker;
	private final ColorPickerView mColorPickerView;
	private final GradientColorPicker mGradientColorPicker;


	private final int colorPickerWidth;
	private final int colorPickerHeight;
	private final int gradientWidth;
	private final int gradientHeight;

	/**
	 * Palette width plus eight scaled paddings, e.g. a 300 px palette at density 2.0 gives 300 + 8
	 * * 4 = 332.
	 */
	private final int mLayoutWidth;


    /**
     * Converts dp to px with the application context's density, rounding to nearest by adding 0.5
     * before truncating, e.g. 7 at density 1.5 gives 10.5 + 0.5 = 11.
     */
    public int recalculateSize(int expectedSize) {
        float p = App.getInstance().getApplicationContext().getResources().getDisplayMetrics().density;
        return (int) (expectedSize * p + 0.5f);   // +0.5f for constant round effect
    }

	/**
	 * Implemented by the owner of the popup, which shows and dismisses it and stores the chosen
	 * settings.
	 */
	public interface PenSettingsDelegate {
		void dismissPenSettings();
		PenSettings getCurrentSettings();
		void updatePenSettings(int color, float brushSize, boolean isCustomColor, int gradientColor);
	}
	
	/**
	 * May be null; every use below checks it first.
	 */
	private PenSettingsDelegate mDelagate;

	@SuppressWarnings("deprecation")
	public PenSettingsDialogFragment(Activity host) {
		super();
		
		Resources res = host.getResources();
		
		// Outside touches and focus let taps outside and key events reach the popup; a background
		// drawable is set so that outside touches can dismiss it.
		this.setOutsideTouchable(true);
		this.setFocusable(true);
		this.setBackgroundDrawable(res.getDrawable(android.R.color.transparent));
		this.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		mDensity = host.getResources().getDisplayMetrics().density;
		
		colorPickerWidth = host.getResources().getDimensionPixelSize(R.dimen.tag_pen_dialog_allwidget_base_width);
		colorPickerHeight = (int)host.getResources().getDimensionPixelSize(R.dimen.tag_pen_dialog_colorpicker_base_height);
		
		gradientWidth = host.getResources().getDimensionPixelSize(R.dimen.tag_pen_dialog_gradient_base_width);
		gradientHeight = host.getResources().getDimensionPixelSize(R.dimen.tag_pen_dialog_gradient_base_height);
		
		
        // Truncated, so density 1.5 gives 3 px rather than rounding.
        int scaledPadding = (int) (BASE_PADDING * mDensity);

		mLayoutWidth = colorPickerWidth + (scaledPadding * 8);
		
		// The inflated title bar is the popup's root view; the widgets below are added in order to
		// its inner container.
		mTitleBar = (LinearLayout)host.getLayoutInflater().inflate(R.layout.tag_pen_dialog_titlebar, null, false);
		mCloseButton = mTitleBar.findViewById(R.id.tag_pen_dialog_ok_btn);
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mDelagate != null) {
					mDelagate.dismissPenSettings();
				}
			}
		}); 
		
		LinearLayout scrollViewContainer = (LinearLayout) mTitleBar.findViewById(R.id.tag_pen_dialog_layout);
		mPenPickerPreview = new PenPickerPreview(host);
		LinearLayout.LayoutParams params;

		// Copies the preview's own layout params so its size is kept, adding only margins and
		// centering.
		params = new LinearLayout.LayoutParams(mPenPickerPreview.getLayoutParams());
		params.setMargins(scaledPadding, scaledPadding * 3, scaledPadding, scaledPadding);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		scrollViewContainer.addView(mPenPickerPreview, params);

		mBrushSizePicker = new BrushSizePicker(host);
		params = new LinearLayout.LayoutParams(mBrushSizePicker.getLayoutParams());
		params.setMargins(0, scaledPadding, 0, scaledPadding);
		params.gravity = Gravity.CENTER_HORIZONTAL;		
		scrollViewContainer.addView(mBrushSizePicker, params);
				
		
		// Groups the palette and the gradient picker over one shared background.
		LinearLayout colorLayoutWrapper = new LinearLayout(host);
		colorLayoutWrapper.setOrientation(LinearLayout.VERTICAL);
		colorLayoutWrapper.setBackgroundResource(R.drawable.snote_palette_background);
		
		
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, scaledPadding, 0, scaledPadding * 4);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		scrollViewContainer.addView(colorLayoutWrapper, params);
		
		mColorPickerView = new ColorPickerView(host);
		mColorPickerView.setFocusableInTouchMode(true);
		mColorPickerView.setKeepCustomColor(true);


		 params = new LinearLayout.LayoutParams(colorPickerWidth, colorPickerHeight);
		 params.gravity = Gravity.CENTER;
		 mColorPickerView.setContentDescription(App.getInstance().getApplicationContext().getResources().getString(R.string.color_palette));
		 colorLayoutWrapper.addView(mColorPickerView, params);

		 mGradientColorPicker = new GradientColorPicker(host);               
		 mGradientColorPicker.setFocusableInTouchMode(true);
		 mGradientColorPicker.setContentDescription(App.getInstance().getApplicationContext().getResources().getString(R.string.color_palette));

		 params = new LinearLayout.LayoutParams(gradientWidth, gradientHeight);
		 params.setMargins(0, 0, 0, scaledPadding * 4);
		 params.gravity = Gravity.CENTER_HORIZONTAL;
		 colorLayoutWrapper.addView(mGradientColorPicker, params); 

		//highlight the brush size picker
		mBrushSizePicker.requestFocus();
		
		// Listeners are registered only after every view exists, since the callbacks touch all of
		// them.
		mGradientColorPicker.setOnColorChangedListener(this);
		mColorPickerView.setOnSelectCustomColorListener(this);
		mColorPickerView.setOnColorChangedListener(this);
		mColorPickerView.setOnFocusChangedListener(this);
		mBrushSizePicker.setOnBrushSizeSelectedListener(this);

		this.setContentView(mTitleBar);

	}

	/**
	 * Seeds the pickers from the delegate's current settings; the custom color is given to the
	 * palette before setColor so the palette already holds it when the selected color is applied.
	 * The gradient selector is then shown only if the palette's selected color is the custom one.
	 */
	public void setDelegate(PenSettingsDelegate psd) {
		mDelagate = psd;
		if (mDelagate != null) {
			PenSettings ps = mDelagate.getCurrentSettings();
			setUseCustomColor(ps.isCustomColorValid());
			if (ps.isCustomColorValid()) {
				setGradientColor(ps.getCustomColor());
				setCustomColor(ps.getCustomColor());
			}
			setColor(ps.getColor());
			setBrushSize(ps.getSize());
			if (this.mColorPickerView.isSelectedColorCustomColor() == true) {
				mGradientColorPicker.setSelectorTransparentAndInvalidate(false);
			} else {
				mGradientColorPicker.setSelectorTransparentAndInvalidate(true);
			}
		}
	}

	/**
	 * Rebuilds the color from its RGB parts, dropping alpha, so 0x80FF0000 becomes opaque
	 * 0xFFFF0000, then pushes it to the palette, brush picker and preview.
	 */
	public void setColor(int color) {
		int newColor = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
		mColorPickerView.setColor(newColor);
		mBrushSizePicker.setColor(newColor);
		mPenPickerPreview.setColor(newColor);
	}

	public void setUseCustomColor(boolean use) {
		mColorPickerView.setUseCustomColor(use);
	}

	public void setCustomColor(int customColor) {
		mColorPickerView.setCustomColor(customColor);
	}

	public void setGradientColor(int color) {
		mGradientColorPicker.setColor(color);
	}

	/**
	 * Only the preview needs the new size; the brush picker already holds it.
	 */
	public void onBrushSizeSelected(float brushSize) {
		mPenPickerPreview.setBrushSize(brushSize);
	}
	/**
	 * Keeps the gradient selector visible only while the custom color is selected. A custom
	 * selection arriving with color -1 gets a random gradient color, routed through
	 * onSpectrumColorChanged so all three views update; any other color goes to the brush picker
	 * and preview.
	 */
	@Override
	public void onColorChanged(int color) {
		if (mColorPickerView.isSelectedColorCustomColor() == true) {
			mGradientColorPicker.setSelectorTransparentAndInvalidate(false);
		} else {
			mGradientColorPicker.setSelectorTransparentAndInvalidate(true);
		}

		if(mColorPickerView.isSelectedColorCustomColor() == true && color == -1)  // if user select custom color without using gradient color palette,
		{
			int gradientColor = ColorPalette.getRandomGradientColor(); // Spectrum predefines default color for multi-pen
			mGradientColorPicker.setColor(gradientColor);
			onSpectrumColorChanged(gradientColor);
		}
		else
		{
			mBrushSizePicker.setColor(color);
			mPenPickerPreview.setColor(color);
		}
		
	}

	/**
	 * Always accepts the custom-color selection.
	 */
	@Override
	public boolean onSelectCustomColor() {
		return true;
	}

	/**
	 * A spectrum pick switches the palette into custom-color mode and pushes the color to the
	 * palette, brush picker and preview.
	 */
	@Override
	public void onSpectrumColorChanged(int color) {

		mColorPickerView.setUseCustomColor(true);

		mColorPickerView.setColor(color);
        mBrushSizePicker.setColor(color);
        mPenPickerPreview.setColor(color);
	}

	public int getColor() {
		return mColorPickerView.getColor();
	}

	public int getGradientColor() {
		return mGradientColorPicker.getColor();
	}


	public void setBrushSize(float size) {
		mBrushSizePicker.setBrushSize(size);
		mPenPickerPreview.setBrushSize(size);
	}

	public float getBrushSize() {
		return mBrushSizePicker.getBrushSize();
	}

	public boolean isCustomColor() {
		return mColorPickerView.useCustomColor();
	}

	public int getLayoutWidth() {
		return mLayoutWidth;
	}


	/**
	 * The window is closed first, then the delegate receives the values read back from the
	 * pickers; this runs for every dismissal that goes through this method, not only the close
	 * button.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		
		if (mDelagate != null) {
			mDelagate.updatePenSettings(getColor(), getBrushSize(), isCustomColor(), getGradientColor());
		}

	}

	/**
	 * Only D-pad up is handled, moving focus back to the brush picker; other key codes are
	 * ignored.
	 */
	@Override
    public void onRequestColorPicker(int keyCode, int colorFrom) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            	mBrushSizePicker.requestFocus();
            	break;
        }
    }
	@Override
    public void onUnRequestColorPicker() {
       
    }	
	

	/**
	 * Same seeding as setDelegate, but it leaves the gradient selector's visibility and the
	 * delegate untouched.
	 */
	public void setSettings(PenSettings ps) {
		setUseCustomColor(ps.isCustomColorValid());
		if (ps.isCustomColorValid()) {
			setGradientColor(ps.getCustomColor());
			setCustomColor(ps.getCustomColor());
		}
		setColor(ps.getColor());
		setBrushSize(ps.getSize());
	}

}
