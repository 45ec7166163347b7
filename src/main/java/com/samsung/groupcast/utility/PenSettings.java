/*
 * Holds a drawing tool's color and two stroke sizes, one for the pen and one for the eraser, and
 * the eraser-mode flag chooses which size getSize, getSizeDp and setSize act on. As a Parcelable,
 * writeToParcel writes six fields and CREATOR reads them back in the same order through the
 * private six-argument constructor. The screen density is never parceled; every constructor reads
 * it again from the application's display metrics, so an App instance must exist before any
 * PenSettings is built.
 */
package com.samsung.groupcast.utility;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.groupcast.application.App;
import com.samsung.groupcast.view.BrushSizePicker;
import com.samsung.groupcast.view.ColorPalette;

public class PenSettings implements Parcelable
{
	public static final Parcelable.Creator<PenSettings> CREATOR = new Parcelable.Creator<PenSettings>()
	{
		@Override
		public PenSettings createFromParcel(Parcel source)
		{
			// Reads must follow the order writeToParcel writes (color, pen size, eraser size,
			// eraser flag, custom-color flag, custom color); reordering either side silently swaps
			// values.
			int color = source.readInt();
			float penSize = source.readFloat();
			float eraserSize = source.readFloat();
			boolean eraserMode = (source.readInt() != 0) ? true : false;
			boolean customColorValid = (source.readInt() != 0) ? true : false;
			int customColor = source.readInt();
			
			PenSettings value = new PenSettings(color, penSize, eraserSize, eraserMode, customColorValid, customColor);
			return value;
		}

		@Override
		public PenSettings[] newArray(int size)
		{
			return new PenSettings[size];
		}
	};

	private int mColor;
	private float mPenSize;
	private float mEraserSize;
	private boolean mEraserMode = false;
	
	private boolean mCustomColorValid = false;
	private int mCustomColor;
	
	private float mScreenDensity = 0.0f;

	public PenSettings()
	{
		// The random color also seeds the custom color, but mCustomColorValid stays false until
		// setCustomColor is called.
		mColor = mCustomColor = ColorPalette.getRandomColor();
		// The pen default is 15% and the eraser default 80% of the brush picker's min-plus-max
		// sum; a sum of 40 gives 6 and 32.
		mPenSize = (float) ((BrushSizePicker.MIN_BRUSH_SIZE + BrushSizePicker.MAX_BRUSH_SIZE) * 0.15);
		mEraserSize = (float) ((BrushSizePicker.MIN_BRUSH_SIZE + BrushSizePicker.MAX_BRUSH_SIZE) * 0.8);
		mScreenDensity = App.getInstance().getResources().getDisplayMetrics().density;
	}

	public PenSettings(int color, float size)
	{
		mColor = mCustomColor = color;
		mPenSize = mEraserSize = size;
		mScreenDensity = App.getInstance().getResources().getDisplayMetrics().density;
	}
	
	private PenSettings(int color, float penSize, float eraserSize, boolean eraserMode, boolean customColorValid, int customColor)
	{
		mColor = color;
		mPenSize = penSize;
		mEraserSize = eraserSize;
		mEraserMode = eraserMode;
		mCustomColorValid = customColorValid;
		mCustomColor = customColor;
		mScreenDensity = App.getInstance().getResources().getDisplayMetrics().density;
	}

	private PenSettings(int color, float size, boolean eraserMode, boolean customColorValid, int customColor)
	{
		mColor = color;
		mPenSize = mEraserSize = size;
		mEraserMode = eraserMode;
		mCustomColorValid = customColorValid;
		mCustomColor = customColor;
		mScreenDensity = App.getInstance().getResources().getDisplayMetrics().density;
	}

	public int getColor()
	{
		return mColor;
	}

	public void setColor(int color)
	{
		mColor = color;
	}

	public float getSizeDp()
	{
		// Converts the active size from pixels to dp by dividing by density; a size of 30 at
		// density 2.0 gives 15.
		return (mEraserMode)?mEraserSize/mScreenDensity:mPenSize/mScreenDensity;
	}

	public float getSize()
	{
		return (mEraserMode)?mEraserSize:mPenSize;
	}

	public void setSize(float size)
	{
		// Only the active tool's size changes; the other keeps its value until the mode flips
		// back.
		if(mEraserMode)
		{
			mEraserSize = size;
		}
		else
		{
			mPenSize = size;
		}
	}
	
	public void setPenSize(float size)
	{
		mPenSize = size;
	}
	
	public void setEraserSize(float size)
	{
		mEraserSize = size;
	}
	
	public float getPenSize() { return mPenSize; }
	
	public float getEraserSize() { return mEraserSize; }
	
	public void setEraserMode(boolean enable)
	{
		mEraserMode = enable;
	}
	
	public boolean getEraserMode()
	{
		return mEraserMode;
	}
	
	public void setCustomColor(int customColor)
	{
		mCustomColor = customColor;
		mCustomColorValid = true;
	}
	
	public int getCustomColor()
	{
		return mCustomColor;
	}
	
	public boolean isCustomColorValid()
	{
		return mCustomColorValid;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mColor);
		dest.writeFloat(mPenSize);
		dest.writeFloat(mEraserSize);
		// Booleans travel as ints 1 or 0, and the reader treats any non-zero value as true.
		dest.writeInt((mEraserMode)?1:0);
		dest.writeInt((mCustomColorValid)?1:0);
		dest.writeInt(mCustomColor);
	}
}
