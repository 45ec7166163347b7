/*
 * Keeps one shared pool of display-sized ARGB_8888 bitmaps so full-screen images can reuse pixel
 * buffers instead of allocating new ones. Callers take a bitmap with acquireFullScreenBitmap and
 * hand it back with releaseFullScreenBitmap, and the pool tracks each one in either the free list
 * or the acquired list. Display size is read from Environment on every call, so after it changes,
 * stale free bitmaps are dropped on the next acquire and stale returned bitmaps are recycled
 * instead of pooled.
 */
package com.samsung.groupcast.graphics;

import android.graphics.Bitmap;

import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.utility.Verify;

import java.util.ArrayList;

public class BitmapPool {

    private static final BitmapPool INSTANCE = new BitmapPool();
    /**
     * Bitmaps ready for reuse; each matched the display size when released, but may not match it
     * now.
     */
    private final ArrayList<Bitmap> mFreeFullScreenBitmaps;
    /**
     * Bitmaps handed out and not yet released; release only pools bitmaps found here.
     */
    private final ArrayList<Bitmap> mAcquiredFullScreenBitmaps;

    private BitmapPool() {
        mFreeFullScreenBitmaps = new ArrayList<>();
        mAcquiredFullScreenBitmaps = new ArrayList<>();
    }

    public static BitmapPool getInstance() {
        return INSTANCE;
    }

    /**
     * Stale free bitmaps are purged first, so a reused bitmap has the current display size; a new
     * one is allocated only when none is left. Either way the bitmap is recorded as acquired
     * before it is returned.
     */
    public Bitmap acquireFullScreenBitmap() {
        validateFullScreenBitmaps();
        Bitmap bitmap;
        if (!mFreeFullScreenBitmaps.isEmpty()) {
            bitmap = mFreeFullScreenBitmaps.remove(0);
            mAcquiredFullScreenBitmaps.add(bitmap);
            Logger.dx(getClass(), "acquireFullScreenBitmap", "obtained bitmap from pool",
                "bitmapWidth", bitmap.getWidth(), "bitmapHeight", bitmap.getHeight(),
                "acquired", mAcquiredFullScreenBitmaps.size(), "free", mFreeFullScreenBitmaps.size());
        } else {
            int width = Environment.getDisplayWidth();
            int height = Environment.getDisplayHeight();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mAcquiredFullScreenBitmaps.add(bitmap);
            Logger.dx(getClass(), "acquireFullScreenBitmap", "created bitmap",
                "bitmapWidth", bitmap.getWidth(), "bitmapHeight", bitmap.getHeight(),
                "acquired", mAcquiredFullScreenBitmaps.size(), "free", mFreeFullScreenBitmaps.size());
        }
        return bitmap;
    }

    public void clearBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            // In order to clear the bitmap, we just erase all the pixel color info.
            bitmap.eraseColor(0);
        }
    }

    public void releaseFullScreenBitmap(Bitmap bitmap) {
        Verify.notNull("bitmap", bitmap);
        // Removing from the acquired list checks ownership and ends tracking in one step; a bitmap
        // released twice takes this branch the second time.
        if (!mAcquiredFullScreenBitmaps.remove(bitmap)) {
            // Bitmap was not acquired from this pool.
            Logger.logCallerInfo("bitmap was not acquired from pool");
        } else if (isFullScreenBitmap(bitmap)) {
            // Erased before joining the free list so the next caller does not see old pixels.
            clearBitmap(bitmap);
            mFreeFullScreenBitmaps.add(bitmap);
            Logger.dx(getClass(), "releaseFullScreenBitmap", null,
                "bitmapWidth", bitmap.getWidth(), "bitmapHeight", bitmap.getHeight(),
                "acquired", mAcquiredFullScreenBitmaps.size(), "free", mFreeFullScreenBitmaps.size());
        } else {
            // A bitmap whose size no longer matches the display can't be reused, so its pixel
            // memory is freed here.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            Logger.dx(getClass(), "releaseFullScreenBitmap", "bitmap is no longer valid full screen bitmap, not reusing",
                "bitmapWidth", bitmap.getWidth(), "bitmapHeight", bitmap.getHeight(),
                "acquired", mAcquiredFullScreenBitmaps.size(), "free", mFreeFullScreenBitmaps.size());
        }
    }

    /**
     * Mismatches are collected first and removed afterwards, because removing while the for-each
     * loop runs would throw ConcurrentModificationException. Example: a free 1920x1080 bitmap
     * while the display reports 1080x1920 differs in width, so it is purged.
     */
    private void validateFullScreenBitmaps() {
        int width = Environment.getDisplayWidth();
        int height = Environment.getDisplayHeight();
        ArrayList<Bitmap> invalidFullScreenBitmaps = new ArrayList<>();
        for (Bitmap bitmap : mFreeFullScreenBitmaps) {
            if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                invalidFullScreenBitmaps.add(bitmap);
            }
        }
        if (!invalidFullScreenBitmaps.isEmpty()) {
            mFreeFullScreenBitmaps.removeAll(invalidFullScreenBitmaps);
            Logger.dx(getClass(), "validateFullScreenBitmaps", "purging " +
                    invalidFullScreenBitmaps.size() + " invalid bitmaps",
                "acquired", mAcquiredFullScreenBitmaps.size(), "free", mFreeFullScreenBitmaps.size());
        }
    }


    private boolean isFullScreenBitmap(Bitmap bitmap) {
        int width = Environment.getDisplayWidth();
        int height = Environment.getDisplayHeight();
        return bitmap.getWidth() == width && bitmap.getHeight() == height;
    }

}
