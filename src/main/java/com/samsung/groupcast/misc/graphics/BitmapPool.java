/*
 * Hands out and takes back bitmaps sized to the current display, tracking them in two lists:
 * bitmaps lent out and free bitmaps waiting for reuse. acquireFullScreenBitmap first drops free
 * bitmaps whose size no longer matches the display, then reuses a free one or allocates a new
 * ARGB_8888 bitmap. releaseFullScreenBitmap returns a bitmap to the free list only if it was
 * acquired here, still matches the display and pooling is on, and recycles it otherwise. Because
 * IsPooling returns false, every acquire currently allocates and every release recycles.
 */
package com.samsung.groupcast.misc.graphics;

import android.graphics.Bitmap;

import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.misc.utility.Verify;

import java.util.ArrayList;

public class BitmapPool {
    /**
     * Single shared pool; the private constructor makes getInstance the only way in.
     */
    private static final BitmapPool INSTANCE = new BitmapPool();

    // Pooling is currently disabled; large displays are only logged
    public static boolean IsPooling(){
        int dW = Environment.getDisplayWidth();
        int dH = Environment.getDisplayHeight();
        // True only when the longer side exceeds 1920, e.g. 2560x1600 in landscape or 1600x2560 in
        // portrait; a square display matches neither test.
        if (dW > dH && dW > 1920 || dW < dH && dH > 1920) {
            Logger.logCallerInfo("pooling false width:" + dW + ",height:" + dH);
        }
		return false;
    }

    /**
     * Released and cleared bitmaps, ready to be handed out again.
     */
    private final ArrayList<Bitmap> mFreeFullScreenBitmaps = new ArrayList<Bitmap>();
    /**
     * Bitmaps currently lent out; release only accepts bitmaps found here.
     */
    private final ArrayList<Bitmap> mAcquiredFullScreenBitmaps = new ArrayList<Bitmap>();

    private BitmapPool() { }

    public static BitmapPool getInstance() {
        return BitmapPool.INSTANCE;
    }

    public Bitmap acquireFullScreenBitmap() {
        validateFullScreenBitmaps();

        Bitmap bitmap;
        // With IsPooling returning false this branch is always taken, so the free list is never
        // drawn from.
        if (mFreeFullScreenBitmaps.isEmpty() || !IsPooling()) {
            int width = Environment.getDisplayWidth();
            int height = Environment.getDisplayHeight();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            mAcquiredFullScreenBitmaps.add(bitmap);
            Logger.dx(this.getClass(), "acquireFullScreenBitmap", "created bitmap", "bitmapWidth", bitmap.getWidth(), "bitmapHeight", bitmap.getHeight(), "acquired", mAcquiredFullScreenBitmaps.size(), "free", mFreeFullScreenBitmaps.size());
        } else {
            bitmap = mFreeFullScreenBitmaps.remove(0);

            mAcquiredFullScreenBitmaps.add(bitmap);
            Logger.dx(this.getClass(), "acquireFullScreenBitmap", "obtained bitmap from pool", "bitmapWidth", bitmap.getWidth(), "bitmapHeight", bitmap.getHeight(), "acquired", mAcquiredFullScreenBitmaps.size(), "free", mFreeFullScreenBitmaps.size());
        }

        return bitmap;
    }

    public void clearBitmap(Bitmap bitmap)
    {
        if (bitmap != null && !bitmap.isRecycled()) {
            // Fills every pixel with 0, which is fully transparent in ARGB, so a reused bitmap
            // starts blank.
            bitmap.eraseColor(0);
        }
    }

    public void releaseFullScreenBitmap(Bitmap bitmap) {
        Verify.notNull("bitmap", bitmap);
        // A bitmap not in the acquired list is only logged and left untouched, neither pooled nor
        // recycled.
        if (!mAcquiredFullScreenBitmaps.remove(bitmap)) {
            Logger.logCallerInfo("bitmap was not acquired from pool");
        } else {
            // A display size change since acquisition rules the bitmap out for reuse, so it falls
            // through to recycling.
            if (isFullScreenBitmap(bitmap) && IsPooling()) {
                clearBitmap(bitmap);
                mFreeFullScreenBitmaps.add(bitmap);
                Logger.dx(this.getClass(), "releaseFullScreenBitmap", null, "bitmapWidth", bitmap.getWidth(), "bitmapHeight", bitmap.getHeight(), "acquired", mAcquiredFullScreenBitmaps.size(), "free", mFreeFullScreenBitmaps.size());
            }
            else {
                // The check keeps a bitmap already recycled elsewhere from being recycled a second
                // time.
                if (!bitmap.isRecycled())
                {
                    bitmap.recycle();
                }
                Logger.dx(this.getClass(), "releaseFullScreenBitmap", "bitmap is no longer valid full screen bitmap, not reusing", "bitmapWidth", bitmap.getWidth(), "bitmapHeight", bitmap.getHeight(), "acquired", mAcquiredFullScreenBitmaps.size(), "free", mFreeFullScreenBitmaps.size());
            }
        }
    }

    /**
     * Runs before every acquire so a display size change cannot hand out a bitmap of the old size.
     * Mismatched bitmaps are collected first and removed afterwards, because removing inside the
     * for-each loop would throw ConcurrentModificationException.
     */
    private void validateFullScreenBitmaps() {
        int width = Environment.getDisplayWidth();
        int height = Environment.getDisplayHeight();

        ArrayList<Bitmap> invalidFullScreenBitmaps = new ArrayList<Bitmap>();
        for (Bitmap bitmap : mFreeFullScreenBitmaps) {
            if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                invalidFullScreenBitmaps.add(bitmap);
            }
        }

        if (!invalidFullScreenBitmaps.isEmpty()) {
            mFreeFullScreenBitmaps.removeAll(invalidFullScreenBitmaps);
            Logger.dx(this.getClass(), "validateFullScreenBitmaps", "purging " + invalidFullScreenBitmaps.size() + " invalid bitmaps", "acquired", mAcquiredFullScreenBitmaps.size(), "free", mFreeFullScreenBitmaps.size());
        }
    }

    private boolean isFullScreenBitmap(Bitmap bitmap) {
        int width = Environment.getDisplayWidth();
        int height = Environment.getDisplayHeight();
        return bitmap.getWidth() == width && bitmap.getHeight() == height;
    }
}
