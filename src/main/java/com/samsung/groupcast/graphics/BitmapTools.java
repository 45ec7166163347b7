/*
 * Decodes images into bitmaps, either from a file, downsampled toward a requested size and paired
 * with its EXIF orientation, or by rescaling an existing bitmap. Each outcome is wrapped in a
 * BitmapLoadResult, and null means decoding failed.
 */
package com.samsung.groupcast.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.samsung.groupcast.application.Logger;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class BitmapTools {

    public static BitmapLoadResult decodeBitmapFromPath(String path, int w, int h) {
        BitmapLoadResult result = null;

        FileInputStream inputStream = null;
        Bitmap bitmap = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight without allocating
        // pixels, so the sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;

        try {
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = calculateInSampleSize(options, w, h);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            inputStream = new FileInputStream(path);
            FileDescriptor fileDescriptor = inputStream.getFD();

            // The decoder may return null; retry any failures with
            // increasingly larger sample sizes.
            for (int i = 0; i < 4; ++i, options.inSampleSize *= 2) {
                // Each failed attempt doubles inSampleSize, so a starting size of 2 tries 2, 4, 8
                // and 16; after four failures bitmap stays null.
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                if (bitmap != null) {
                    break;
                }
            }
        } catch (OutOfMemoryError e) {
            // Out-of-memory and I/O failures both return null, and the finally block still closes
            // the stream on these early returns.
            e.printStackTrace();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (bitmap == null) {
            Logger.wx(BitmapTools.class, "decodeBitmapFromPath", "decoding failed", "path", path);
        } else {
            // EXIF is read only after a successful decode; getExifData returns null when it can't
            // read the file, so a result may carry null ExifData.
            ExifData exifData = getExifData(path);
            result = new BitmapLoadResult(bitmap, exifData);
        }

        return result;
    }

    public static BitmapLoadResult decodeBitmapFromBitmap(Bitmap sourceBitmap, int w, int h) {
        BitmapLoadResult result = null;

        // Scales to exactly w by h with filtering, so the aspect ratio changes unless the caller
        // passes matching proportions.
        Bitmap bitmap = Bitmap.createScaledBitmap(sourceBitmap, w, h, true);

        if (bitmap == null) {
            Logger.wx(BitmapTools.class, "decodeBitmapFromBitmap", "decoding failed", "bitmap", sourceBitmap);
        } else {
            // An in-memory bitmap has no file EXIF, so it is tagged as normal orientation.
            ExifData exifData = new ExifData(ExifInterface.ORIENTATION_NORMAL);
            result = new BitmapLoadResult(bitmap, exifData);
        }

        return result;
    }

    /**
     * The factor comes from the longer side only. Example: 4000x3000 for 1000x1000 gives
     * round(4.0) = 4. The max guards against rounding to zero: 400x300 for 1000x200 exceeds only
     * in height, but the wider side gives round(0.4) = 0, so 1 is returned.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            } else {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            }
        }

        return Math.max(1, inSampleSize);
    }

    private static ExifData getExifData(String path) {
        ExifInterface exif;

        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            Logger.wx(BitmapTools.class, "getImageFileRotation", "exception while getting EXIF data", "path", path);
            return null;
        }

        // A missing orientation tag defaults to normal.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        return new ExifData(orientation);
    }
}
