/*
 * Decodes one image file off the UI thread via AsyncTask, downsampled toward a target size through
 * BitmapTools. It yields null when cancelled before starting or when decoding fails.
 */
package com.samsung.groupcast.misc.graphics;

import android.os.AsyncTask;

import com.samsung.groupcast.application.Logger;

public class LoadBitmapTask extends AsyncTask<Void, Void, BitmapLoadResult>
{
	private final String mPath;
	private final int mTargetWidth;
	private final int mTargetHeight;

	public LoadBitmapTask(String path, int width, int height)
	{
        mPath = path;
		mTargetWidth = width;
		mTargetHeight = height;
	}

	@Override
	protected BitmapLoadResult doInBackground(Void... params)
	{
        // Naming the worker thread after the path shows in thread dumps which file is being
        // decoded.
        Thread.currentThread().setName("bitmapLoad:" + mPath);

        BitmapLoadResult result = null;
        // Cancellation is checked only once, so a cancel after decoding has started does not stop
        // it.
        if (isCancelled())
        {
            Logger.dx(this.getClass(), "doInBackground", "task cancelled, returning null", "path", mPath);
        }
        else {
            try
            {
                result = BitmapTools.decodeBitmapFromPath(mPath, mTargetWidth, mTargetHeight);
            }
            catch (OutOfMemoryError e)
            {
                Logger.wx(this.getClass(), "doInBackground", "out of memory while decoding, returning null", "path", mPath);
            }
        }

        return result;
	}
}
