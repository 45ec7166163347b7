/*
 * Pairs a decoded bitmap with the EXIF orientation data read for it, so a loader can return both
 * from one call.
 */
package com.samsung.groupcast.graphics;

import android.graphics.Bitmap;

public class BitmapLoadResult {

    private final Bitmap mBitmap;
    private final ExifData mExifData;

    public BitmapLoadResult(Bitmap bitmap, ExifData exifData) {
        mBitmap = bitmap;
        mExifData = exifData;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public ExifData getExifData() {
        return mExifData;
    }

}
