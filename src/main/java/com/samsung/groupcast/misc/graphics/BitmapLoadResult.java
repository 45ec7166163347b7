/*
 * Pairs a decoded Bitmap with the ExifData read alongside it; BitmapTools builds it, and the EXIF
 * part may be null when EXIF reading failed.
 */
package com.samsung.groupcast.misc.graphics;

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
