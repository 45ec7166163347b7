package com.samsung.groupcast.misc.graphics;

import android.graphics.Matrix;

/**
 * Helpers working on 9-element arrays indexed by the android.graphics.Matrix component constants,
 * so callers can reuse preallocated arrays.
 */
public class MatrixMath
{
    /** Constrains the matrix to fit a specified bounds considering a maximum scale as well as where the scale was
     *  initiated (used as the center of scaling to make the gestures more natural). */
    public static void getFitToBoundsImageMatrix(float[] resultMatrixComponents,
                                                 float[] imageMatrixComponents,
                                                 float viewWidth, float viewHeight,
                                                 float imageWidth, float imageHeight,
                                                 float scaleFocusX, float scaleFocusY,
                                                 float maxScale,
                                                 float fitToViewRatioThreshold)
    {
        // making sure we do not modify the input matrix in place
        if (resultMatrixComponents == imageMatrixComponents)
        {
            // Without this copy, scaleMatrixAroundPoint would read the matrix it is writing and
            // the scaling would compound.
            float[] temp = createMatrixComponents();
            copyMatrixComponents(temp, imageMatrixComponents);
            imageMatrixComponents = temp;
        }

        // we start by copying the input matrix into the result matrix
        copyMatrixComponents(resultMatrixComponents, imageMatrixComponents);

        // we compute the drawn image scale applying the needed restrains

        // we start by getting the drawn width and height considering the current matrix
        float currentXScale = getXScale(resultMatrixComponents);
        float currentYScale = getYScale(resultMatrixComponents);
        // Only the diagonal scale entries are read, so skew and rotation in the matrix are ignored
        // when measuring the drawn size.
        float drawnImageWidth = imageWidth * currentXScale;
        float drawnImageHeight = imageHeight * currentYScale;

        // in case the image intrinsically fits in the view
        if (imageWidth <= viewWidth && imageHeight <= viewHeight)
        {
            // when the drawn image is not larger than its intrinsic bounds, we scale it either to its intrinsic
            // size or to the view bounds depending on how much of the view the image covers
            if (drawnImageWidth <= imageWidth && drawnImageHeight <= imageHeight)
            {
                float scale;
                float imageXRatio = imageWidth / viewWidth;
                float imageYRatio = imageHeight / viewHeight;
                // Example: a 600x300 image in a 1000x1000 view gives ratios 0.6 and 0.3; with a
                // threshold of 0.5 the image is stretched to fit, with 0.7 it returns to its
                // intrinsic size.
                if (imageXRatio >= fitToViewRatioThreshold || imageYRatio >= fitToViewRatioThreshold)
                {
                    // the image covers enough of the view, so we upscale it to fit the view
                    float scaleToFitViewWidth = viewWidth / drawnImageWidth;
                    float scaleToFitViewHeight = viewHeight / drawnImageHeight;
                    // The smaller factor keeps both sides inside the view; a drawn width or height
                    // of zero divides to infinity here.
                    scale = Math.min(scaleToFitViewWidth, scaleToFitViewHeight);
                }
                else
                {
                    // we restore the image intrinsic size
                    float scaleToFitIntrinsicWidth = imageWidth / drawnImageWidth;
                    float scaleToFitIntrinsicHeight = imageHeight / drawnImageHeight;
                    scale = Math.min(scaleToFitIntrinsicWidth, scaleToFitIntrinsicHeight);
                }

                // performing scaling
                scaleMatrixAroundPoint(resultMatrixComponents, imageMatrixComponents, scaleFocusX, scaleFocusY, scale);
            }

            // else we restrict scale to maxScale if applicable
            else if (currentXScale > maxScale || currentYScale > maxScale)
            {
                // Only the X scale is used to derive the factor, so both axes end at maxScale only
                // while the scales are uniform.
                float scale = maxScale / currentXScale;
                scaleMatrixAroundPoint(resultMatrixComponents, imageMatrixComponents, scaleFocusX, scaleFocusY, scale);
            }
        }

        // else in case the drawn image fits in the view, we upscale it to fit the view
        else if (drawnImageWidth <= viewWidth && drawnImageHeight <= viewHeight)
        {
            float scaleToFitViewWidth = viewWidth / drawnImageWidth;
            float scaleToFitViewHeight = viewHeight / drawnImageHeight;
            float scale = Math.min(scaleToFitViewWidth, scaleToFitViewHeight);
            scaleMatrixAroundPoint(resultMatrixComponents, imageMatrixComponents, scaleFocusX, scaleFocusY, scale);
        }

        // else we restrict scale to maxScale if applicable
        else if (currentXScale > maxScale || currentYScale > maxScale)
        {
            float scale = maxScale / currentXScale;
            scaleMatrixAroundPoint(resultMatrixComponents, imageMatrixComponents, scaleFocusX, scaleFocusY, scale);
        }

        // we compute the translation needed to fit the image to its bound and performing that translation

        // again we refresh the drawn image size after the potential scaling
        currentXScale = getXScale(resultMatrixComponents);
        currentYScale = getYScale(resultMatrixComponents);
        drawnImageWidth = imageWidth * currentXScale;
        drawnImageHeight = imageHeight * currentYScale;
        float currentXTranslate = getXTranslate(resultMatrixComponents);
        float currentYTranslate = getYTranslate(resultMatrixComponents);

        // in case the bounds are larger than the drawable area on the axis we center
        float x;
        if (drawnImageWidth <= viewWidth)
            x = 0.5f * (viewWidth - drawnImageWidth);

            // else in case the translation would push the drawable off a border we add the needed translation
        else if (currentXTranslate > 0.0f)
            x = 0;
        else if (currentXTranslate + drawnImageWidth < viewWidth)
            x = viewWidth - drawnImageWidth;

            // else we leave as is
        else
            x = currentXTranslate;

        // same for Y
        float y;
        if (drawnImageHeight <= viewHeight)
            y = 0.5f * (viewHeight - drawnImageHeight);
        else if (currentYTranslate > 0.0f)
            y = 0;
        else if (currentYTranslate + drawnImageHeight < viewHeight)
            y = viewHeight - drawnImageHeight;
        else
            y = currentYTranslate;

        // setting translation
        setTranslate(resultMatrixComponents, x, y);
    }

    /**
     * Writes into the result a uniform scale and translation that center the image in the view; a
     * zero dimension yields identity.
     */
    public static void computeCenterFitImageMatrix(float[] resultMatrixComponents,
                                                   float viewWidth, float viewHeight,
                                                   float imageWidth, float imageHeight,
                                                   boolean centerFitUpscale)
    {
        if (viewWidth == 0 || viewHeight == 0 || imageWidth == 0 || imageHeight == 0)
        {
            setIdentity(resultMatrixComponents);
            return;
        }

        // we compute the scale needed to fit a side of the view
        float uniformScaleToApply;
        // Images smaller than the view on both axes keep their size unless upscaling is requested.
        if (imageWidth < viewWidth && imageHeight < viewHeight && !centerFitUpscale)
            uniformScaleToApply = 1;
        else
        {
            // we compute each possible scale and use the smallest
            float scaleToFitViewWidth = viewWidth / imageWidth;
            float scaleToFitViewHeight = viewHeight / imageHeight;
            uniformScaleToApply = Math.min(scaleToFitViewWidth, scaleToFitViewHeight);
        }

        // according to the scale applied to fit the image to the view, we can now compute the size of the image once
        // scaled and do the math to find out how much we have to translate to center the scaled image in the view
        float imageScaledWidth = uniformScaleToApply * imageWidth;
        float imageScaledHeight = uniformScaleToApply * imageHeight;
        // Example: a 1000x500 view and a 200x200 image with upscale gives scale 2.5, scaled size
        // 500x500 and translation (250, 0).
        float xTranslation = 0.5f * (viewWidth - imageScaledWidth);
        float yTranslation = 0.5f * (viewHeight - imageScaledHeight);

        // we now modify the pre allocated result matrix with those computed values
        setIdentity(resultMatrixComponents);
        setTranslate(resultMatrixComponents, xTranslation, yTranslation);
        setScale(resultMatrixComponents, uniformScaleToApply, uniformScaleToApply);
    }

    /**
     * Scales about (x, y) so that point stays fixed on screen; reading and writing the same array
     * is allowed because the values go through a Matrix.
     */
    public static void scaleMatrixAroundPoint(float[] resultMatrixComponents,
                                              float[] matrixComponents, float x, float y, float scale)
    {
        Matrix matrix = createMatrix(matrixComponents);
        matrix.postTranslate(-x, -y);
        matrix.postScale(scale, scale);
        matrix.postTranslate(x, y);
        matrix.getValues(resultMatrixComponents);
    }


    public static float[] createMatrixComponents()
    {
        return new float[9];
    }

    public static float[] createMatrixComponents(Matrix mat)
    {
        float[] matComp = new float[9];
        mat.getValues(matComp);
        return matComp;
    }

    public static void copyMatrixComponents(float[] target, float[] source)
    {
        // Copying onto itself is skipped since it would change nothing.
        if (target != source)
        {
            target[Matrix.MSCALE_X] = source[Matrix.MSCALE_X];
            target[Matrix.MSKEW_X] = source[Matrix.MSKEW_X];
            target[Matrix.MTRANS_X] = source[Matrix.MTRANS_X];
            target[Matrix.MSKEW_Y] = source[Matrix.MSKEW_Y];
            target[Matrix.MSCALE_Y] = source[Matrix.MSCALE_Y];
            target[Matrix.MTRANS_Y] = source[Matrix.MTRANS_Y];
            target[Matrix.MPERSP_0] = source[Matrix.MPERSP_0];
            target[Matrix.MPERSP_1] = source[Matrix.MPERSP_1];
            target[Matrix.MPERSP_2] = source[Matrix.MPERSP_2];
        }
    }

    public static Matrix createMatrix(float[] matrixComponents)
    {
        Matrix result = new Matrix();
        result.setValues(matrixComponents);
        return result;
    }


    public static void setIdentity(float[] matrixComponents)
    {
        matrixComponents[Matrix.MSCALE_X] = 1;
        matrixComponents[Matrix.MSKEW_X] = 0;
        matrixComponents[Matrix.MTRANS_X] = 0;

        matrixComponents[Matrix.MSKEW_Y] = 0;
        matrixComponents[Matrix.MSCALE_Y] = 1;
        matrixComponents[Matrix.MTRANS_Y] = 0;

        matrixComponents[Matrix.MPERSP_0] = 0;
        matrixComponents[Matrix.MPERSP_1] = 0;
        matrixComponents[Matrix.MPERSP_2] = 1;
    }

    public static float getXTranslate(float[] matrixComponents)
    {
        return matrixComponents[Matrix.MTRANS_X];
    }

    public static void setXTranslate(float[] matrixComponents, float xTranslate)
    {
        matrixComponents[Matrix.MTRANS_X] = xTranslate;
    }

    public static float getYTranslate(float[] matrixComponents)
    {
        return matrixComponents[Matrix.MTRANS_Y];
    }

    public static void setYTranslate(float[] matrixComponents, float yTranslate)
    {
        matrixComponents[Matrix.MTRANS_Y] = yTranslate;
    }

    public static void setTranslate(float[] matrixComponents, float xTranslate, float yTranslate)
    {
        matrixComponents[Matrix.MTRANS_X] = xTranslate;
        matrixComponents[Matrix.MTRANS_Y] = yTranslate;
    }

    public static void translate(float[] matrixComponents, float xTranslate, float yTranslate)
    {
        matrixComponents[Matrix.MTRANS_X] += xTranslate;
        matrixComponents[Matrix.MTRANS_Y] += yTranslate;
    }

    public static float getXScale(float[] matrixComponents)
    {
        return matrixComponents[Matrix.MSCALE_X];
    }

    public static void setXScale(float[] matrixComponents, float xScale)
    {
        matrixComponents[Matrix.MSCALE_X] = xScale;
    }

    public static float getYScale(float[] matrixComponents)
    {
        return matrixComponents[Matrix.MSCALE_Y];
    }

    public static void setYScale(float[] matrixComponents, float yScale)
    {
        matrixComponents[Matrix.MSCALE_Y] = yScale;
    }

    public static void setScale(float[] matrixComponents, float xScale, float yScale)
    {
        matrixComponents[Matrix.MSCALE_X] = xScale;
        matrixComponents[Matrix.MSCALE_Y] = yScale;
    }
}
