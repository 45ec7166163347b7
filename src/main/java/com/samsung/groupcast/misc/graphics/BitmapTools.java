/*
 * Decodes image files or existing bitmaps into BitmapLoadResult objects sized near a target.
 * decodeBitmapFromPath reads only the image bounds, derives a subsampling factor with
 * calculateInSampleSize, decodes through the file descriptor with retries, and attaches the
 * orientation from getExifData. decodeBitmapFromBitmap scales an in-memory bitmap to exact
 * dimensions and reports normal orientation. Failures come back as null rather than as exceptions.
 */
package com.samsung.groupcast.misc.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.samsung.groupcast.application.Logger;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class BitmapTools {

    public static BitmapLoadResult decodeBitmapFromPath(String path, int width, int height) {
        FileInputStream inputStream = null;
        // decode image bounds, this only allocates a very small amount of memory
        Bitmap originalBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and returns no
        // pixels.
        options.inJustDecodeBounds = true;

        // calculate downscaling factor
        try {
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // retry with a doubled sample size while decoding fails
            inputStream = new FileInputStream(path);
            FileDescriptor descriptor = inputStream.getFD();
            int tries = 0;
            // At most four attempts, with sample sizes s, 2s, 4s and 8s. After a fourth failure
            // the size is doubled once more, so the log below shows 16s.
            while (tries++ < 4) {
                originalBitmap = BitmapFactory.decodeFileDescriptor(descriptor, null, options);
                if (originalBitmap != null) {
                    break;
                }
                options.inSampleSize *= 2;
            }

        } catch (OutOfMemoryError e) {
            // Running out of memory during decoding yields null instead of propagating.
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Logger.wx(BitmapTools.class, "decodeBitmapFromPath",
                "decoding end",
                "path", path,
                "options.inSampleSize", options.inSampleSize,
                "height", height,
                "width", width
                );

        // Reached when every decode attempt returned null.
        if (originalBitmap == null) {
            Logger.wx(BitmapTools.class, "decodeBitmapFromPath", "decoding failed", "path", path);
            return null;
        }

        // The EXIF data may come back null; the result is still returned with the bitmap.
        ExifData exifData = getExifData(path);
        return new BitmapLoadResult(originalBitmap, exifData);
    }

    public static BitmapLoadResult decodeBitmapFromBitmap(Bitmap bitmap, int width, int height) {
        // Scales to exactly width x height, so the aspect ratio changes unless the caller's target
        // keeps it.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

        if (scaledBitmap == null) {
            Logger.wx(BitmapTools.class, "decodeBitmapFromBitmap", "decoding failed", "bitmap", bitmap);
            return null;
        }

        // A bitmap in memory carries no EXIF data, so the orientation is reported as normal.
        return new BitmapLoadResult(scaledBitmap, new ExifData(ExifInterface.ORIENTATION_NORMAL));
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
        // Raw height and width of image
        int inSampleSize = 1;
        int rawHeight = options.outHeight;
        int rawWidth = options.outWidth;

        // The longer raw side is divided by its matching target and the result rounded. For
        // example, 4000x3000 to 1000x800 gives round(4.0)=4, and 3000x4000 gives
        // round(4000/800)=5.
        if (rawHeight > height || rawWidth > width) {
            if (rawWidth > rawHeight) {
                inSampleSize = Math.round((float)rawWidth / (float)width);
            } else {
                inSampleSize = Math.round((float)rawHeight / (float)height);
            }
        }
        // Rounding can give 0. For raw 900x800 and target 2000x700, the height exceeds its target,
        // the width wins the branch, and round(0.45)=0; max keeps the result at 1.
        return Math.max(1, inSampleSize);
    }

    private static ExifData getExifData(String path) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {

            Logger.wx(BitmapTools.class,
                    "getImageFileRotation",
                    "exception while getting EXIF data",
                    "path", path);
            // Null here means unknown orientation, and callers then get a BitmapLoadResult whose
            // getExifData is null.
            return null;
        }

        // A missing orientation tag defaults to ORIENTATION_NORMAL.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        return new ExifData(orientation);
    }
}
