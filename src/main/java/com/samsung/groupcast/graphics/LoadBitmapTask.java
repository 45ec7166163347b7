/*
 * Decodes one image file at a target size on an AsyncTask background thread, producing a
 * BitmapLoadResult or null.
 */
package com.samsung.groupcast.graphics;

import android.os.AsyncTask;

import com.samsung.groupcast.application.Logger;

public class LoadBitmapTask extends AsyncTask<Void, Void, BitmapLoadResult> {

    private final String mPath;
    private final int mTargetWidth;
    private final int mTargetHeight;

    public LoadBitmapTask(String path, int targetWidth, int targetHeight) {
        mPath = path;
        mTargetWidth = targetWidth;
        mTargetHeight = targetHeight;
    }

    @Override
    protected BitmapLoadResult doInBackground(Void... params) {
        // Cancellation is checked only before decoding starts; a decode already under way runs to
        // completion.
        if (isCancelled()) {
            Logger.dx(getClass(), "doInBackground", "task cancelled, returning null", "path", mPath);
            return null;
        }
        BitmapLoadResult loadResult = null;
        try {
            loadResult = BitmapTools.decodeBitmapFromPath(mPath, mTargetWidth, mTargetHeight);
        } catch(OutOfMemoryError e) {
            // BitmapTools catches out-of-memory only around the decode itself; this catch covers
            // the rest of the call, and the task then yields null.
            Logger.wx(getClass(), "doInBackground", "out of memory while decoding, returning null", "path", mPath);
        }
        return loadResult;
    }

}
