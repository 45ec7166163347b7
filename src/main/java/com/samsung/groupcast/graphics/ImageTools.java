/*
 * Computes Android Matrix transforms for showing an image in a view: undoing EXIF rotation,
 * choosing a fit scale, and centering. Each method returns a ComputeResult with the matrix plus a
 * size and scale that a caller can pass on, such as feeding the scale from computeScaleToFitMatrix
 * into computeCenterImageMatrix.
 */
package com.samsung.groupcast.graphics;

import android.graphics.Matrix;
import android.media.ExifInterface;

public class ImageTools {

    /**
     * Rotation swaps the reported width and height; the other steps return the input size
     * unchanged. The scale fields hold the scale the matrix applies, or 1 when it applies none.
     */
    public static class ComputeResult {

        private final float mWidth;
        private final float mHeight;
        private final Matrix mMatrix;
        private final float mScaleX;
        private final float mScaleY;

        public ComputeResult(Matrix matrix, float width, float height, float scaleX, float scaleY) {
            mWidth = width;
            mHeight = height;
            mMatrix = matrix;
            mScaleX = scaleX;
            mScaleY = scaleY;
        }

        public Matrix getMatrix() {
            return mMatrix;
        }

        public float getWidth() {
            return mWidth;
        }

        public float getHeight() {
            return mHeight;
        }

        public float getScaleX() {
            return mScaleX;
        }

        public float getScaleY() {
            return mScaleY;
        }

    }

    public static ComputeResult computeRotateToNaturalOrientationMatrix(float imageW, float imageH, int orientation) {
        Matrix matrix = new Matrix();
        float w = imageW;
        float h = imageH;

        // Only the three pure rotations change the matrix; flips and transposes keep identity.
        // Rotating about the origin moves the image out of the positive quadrant, so each case
        // shifts it back. Example for 90: (x, y) becomes (-y, x), putting a W by H image at x from
        // -H to 0, so a shift of H restores it; 270 puts y from -W to 0, hence the W shift.
        switch (orientation) {
            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_TRANSVERSE:
            default:
                // don't change anything
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                matrix.postTranslate(imageW, imageH);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                matrix.postTranslate(imageH, 0);
                w = imageH;
                h = imageW;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                matrix.postTranslate(0, imageW);
                w = imageH;
                h = imageW;
                break;
        }

        return new ComputeResult(matrix, w, h, 1, 1);
    }

    /**
     * Ratios are image size over view size. With a 1000x1000 view, threshold 0.7 and desired 0.5:
     * 2000x1000 gives maxRatio 2 and scale 0.5; 800x400 gives 0.8 and scale 1.25; 300x200 gives
     * 0.3 and scale about 1.67; 600x200 gives 0.6 and scale 1. The returned size is the unscaled
     * input.
     */
    public static ComputeResult computeScaleToFitMatrix(float imageW, float imageH, float viewW, float viewH,
            float shouldFillThreshold, float desiredFillRatio) {
        float xRatio = imageW / viewW;
        float yRatio = imageH / viewH;
        float maxRatio = Math.max(xRatio, yRatio);
        float scale;

        if (xRatio > 1 || yRatio > 1) {
            // if we are too big in X or Y, scale to fit
            scale = 1 / maxRatio;
        } else {
            // now we're not too big in X or Y

            if (maxRatio >= shouldFillThreshold) {
                // We're not too small.
                // Scale to the max ratio so we don't grow.
                scale = 1 / maxRatio;
            } else if (maxRatio < desiredFillRatio) {
                // scale the image up to the desired fill ratio
                scale = desiredFillRatio / maxRatio;
            } else {
                // we're small enough in both but not below the scale threshold (accept small borders)
                scale = 1;
            }
        }

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return new ComputeResult(matrix, imageW, imageH, scale, scale);
    }

    /**
     * Offsets are half the leftover space and turn negative when the scaled image exceeds the
     * view. Example: 400x300 at scale 2 in 1000x1000 becomes 800x600 with offsets (100, 200).
     */
    public static ComputeResult computeCenterImageMatrix(float imageW, float imageH, float imageScaleX, float imageScaleY, float viewW, float viewH) {
        float scaledW = imageW * imageScaleX;
        float scaledH = imageH * imageScaleY;

        float offsetX = (viewW - scaledW) * 0.5f;
        float offsetY = (viewH - scaledH) * 0.5f;

        Matrix matrix = new Matrix();
        matrix.postTranslate(offsetX, offsetY);
        return new ComputeResult(matrix, imageW, imageH, 1, 1);
    }

}
