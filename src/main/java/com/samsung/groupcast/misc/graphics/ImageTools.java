/*
 * Builds Android Matrix transforms for showing an image in a view. One matrix rotates by EXIF
 * orientation, one picks a uniform fit scale, and one centers the scaled image. Each returns a
 * ComputeResult with the matrix, an image size and scale factors. The matrices are separate, so a
 * caller concatenates them, feeding the scale from the fit step into the centering step.
 */
package com.samsung.groupcast.misc.graphics;

import android.graphics.Matrix;
import android.media.ExifInterface;

public class ImageTools {

    public static ComputeResult computeRotateToNaturalOrientationMatrix(float imageWidth, float imageHeight, int orientation) {
        float rotatedImageWidth = imageWidth;
        float rotatedImageHeight = imageHeight;

        Matrix matrix = new Matrix();
        // Rotation is about the origin, so each case translates the result back into the positive
        // quadrant. For 90, (x,y) maps to (-y,x), which places a w x h image at x in [-h,0]; hence
        // the shift by imageHeight.
        switch (orientation) {
        case ExifInterface.ORIENTATION_NORMAL:
            break;
        case ExifInterface.ORIENTATION_ROTATE_90:
            matrix.postRotate(90);
            matrix.postTranslate(imageHeight, 0);
            rotatedImageWidth = imageHeight;
            rotatedImageHeight = imageWidth;
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            matrix.postRotate(180);
            matrix.postTranslate(imageWidth, imageHeight);
            break;
        // For 270, (x,y) maps to (y,-x), so y spans [-w,0] and is shifted by imageWidth; width and
        // height swap as they do for 90.
        case ExifInterface.ORIENTATION_ROTATE_270:
            matrix.postRotate(270);
            matrix.postTranslate(0, imageWidth);
            rotatedImageWidth = imageHeight;
            rotatedImageHeight = imageWidth;
            break;
        // Flip, transpose and undefined orientations fall through unchanged, giving the identity
        // matrix and the original size.
        default:
            break;
        }

        return new ComputeResult(matrix,
                rotatedImageWidth, rotatedImageHeight,
                1, 1);
    }

    public static ComputeResult computeScaleToFitMatrix(float imageWidth, float imageHeight, float viewWidth, float viewHeight, float maxViewFill, float minViewFill) {
        // A ratio above 1 means the image is larger than the view on that side.
        float ratioWidth = imageWidth / viewWidth;
        float ratioHeight = imageHeight / viewHeight;
        float maxRatio = Math.max(ratioWidth, ratioHeight);
        float scaleFactor;

        // Any overflowing side shrinks the image by the larger ratio so it fits. For example,
        // 2000x500 in 1000x1000 gives ratio 2 and scale 0.5.
        if (ratioWidth > 1 || ratioHeight > 1) {
            scaleFactor = 1.0f / maxRatio;
        } else {
            // A small image already near full is enlarged until its larger side touches the view.
            // One below minViewFill is enlarged until its larger side covers that fraction:
            // 200x100 in 1000x1000 with minViewFill 0.5 gives maxRatio 0.2 and scale 2.5. Between
            // the two thresholds the scale stays 1.
            if (maxRatio >= maxViewFill) {
                scaleFactor = 1.0f / maxRatio;
            } else {
                if (maxRatio < minViewFill) {
                    scaleFactor = minViewFill / maxRatio;
                } else {
                    scaleFactor = 1.0f;
                }
            }
        }

        Matrix matrix = new Matrix();
        matrix.postScale(scaleFactor, scaleFactor);

        // The reported size stays unscaled; the scale travels in scaleX and scaleY.
        return new ComputeResult(matrix,
                imageWidth, imageHeight,
                scaleFactor, scaleFactor);
    }

    public static ComputeResult computeCenterImageMatrix(float imageWidth, float imageHeight, float scaleX, float scaleY, float viewWidth, float viewHeight)
    {
        float scaledImageWidth = imageWidth * scaleX;
        float scaledImageHeight = imageHeight * scaleY;
        // Half the leftover space goes on each side, so a view of 1000 and a scaled image of 500
        // give 250. The offset is negative when the scaled image is larger than the view.
        float translateX = (viewWidth - scaledImageWidth) * 0.5f;
        float translateY = (viewHeight - scaledImageHeight) * 0.5f;

        // Only translation is built here; scaleX and scaleY size the offset but this matrix does
        // not apply them.
        Matrix matrix = new Matrix();
        matrix.postTranslate(translateX, translateY);

        return new ComputeResult(matrix,
                imageWidth, imageHeight,
                1, 1);
    }

    /**
     * Carries one computed matrix plus the width, height and scale the caller needs for the next
     * step.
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

        public Matrix getMatrix()   {
            return mMatrix;
        }
        public float getWidth()     {
            return mWidth;
        }
        public float getHeight()    {
            return mHeight;
        }
        public float getScaleX()    {
            return mScaleX;
        }
        public float getScaleY()    {
            return mScaleY;
        }
    }
}
