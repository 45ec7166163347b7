/*
 * Works on 9-float arrays in the row-major layout of android.graphics.Matrix.getValues, where
 * slots 0 and 4 hold X and Y scale and slots 2 and 5 hold X and Y translation.
 * getFitToBoundsImageMatrix clamps a zoomed and panned image matrix so the image neither ends
 * smaller than fit nor zooms past a limit, and it closes edge gaps. computeCenterFitImageMatrix
 * builds a starting matrix. Scale is read from slots 0 and 4 only, which hold the scale only when
 * there is no rotation or skew.
 */
package com.samsung.groupcast.graphics;

import android.graphics.Matrix;

public class MatrixMath {

    public static void getFitToBoundsImageMatrix(float[] resultMatrixComponents,
                                                 float[] imageMatrixComponents,
                                                 float borderWidth,
                                                 float borderHeight,
                                                 float intrinsicImageWidth,
                                                 float intrinsicImageHeight,
                                                 float scaleFocusX,
                                                 float scaleFocusY,
                                                 float maxAllowedMagnification,
                                                 float shouldFillThreshold) {

        // When both arguments are the same array, a copy keeps the original values apart from the
        // result written below.
        if (resultMatrixComponents == imageMatrixComponents) {
            float[] temp = MatrixMath.createMatrixComponents();
            MatrixMath.copyMatrixComponents(temp, imageMatrixComponents);
            imageMatrixComponents = temp;
        }

        MatrixMath.copyMatrixComponents(resultMatrixComponents, imageMatrixComponents);
        float scaleX = MatrixMath.getXScale(resultMatrixComponents);
        float scaleY = MatrixMath.getYScale(resultMatrixComponents);
        float w = intrinsicImageWidth * scaleX;
        float h = intrinsicImageHeight * scaleY;

        // Case one: the image fits the border at its intrinsic size. If the zoom is at or below 1
        // in both axes, it snaps to fill the border or back to intrinsic size. Example: intrinsic
        // 800x600, border 1000x1000, zoom 0.5 (400x300): with threshold 0.75, ratioX 0.8 qualifies
        // and scale min(2.5, 3.33) = 2.5 gives a final zoom of 1.25; with threshold 0.9, scale 2
        // restores 1.0.
        if (intrinsicImageWidth <= borderWidth && intrinsicImageHeight <= borderHeight) {
            if ((w <= intrinsicImageWidth) && (h <= intrinsicImageHeight)) {
                float ratioX = intrinsicImageWidth / borderWidth;
                float ratioY = intrinsicImageHeight / borderHeight;
                float scale;

                // Fill the view only when the image's size relative to the view reaches
                // the fill threshold; otherwise scale back to the intrinsic size.
                if (ratioX >= shouldFillThreshold || ratioY >= shouldFillThreshold) {
                    float rx = borderWidth / w;
                    float ry = borderHeight / h;
                    scale = Math.min(rx, ry);
                } else {
                    float rx = intrinsicImageWidth / w;
                    float ry = intrinsicImageHeight / h;
                    scale = Math.min(rx, ry);
                }

                MatrixMath.scaleMatrixAroundPoint(resultMatrixComponents,
                        imageMatrixComponents, scaleFocusX, scaleFocusY, scale);
            } else if (scaleX > maxAllowedMagnification || scaleY > maxAllowedMagnification) {
                // Scaling by limit over scaleX makes the X scale exactly the limit; for example,
                // scaleX 6 with limit 4 gives a factor of about 0.667.
                float scale = maxAllowedMagnification / scaleX;

                MatrixMath.scaleMatrixAroundPoint(resultMatrixComponents,
                        imageMatrixComponents, scaleFocusX, scaleFocusY, scale);
            }
        } else if ((w <= borderWidth) && (h <= borderHeight)) {

            // Case two: the image is larger than the border intrinsically but has been zoomed out
            // to sit inside it, so it is scaled up until it fits the border on the tighter axis.
            float rx = borderWidth / w;
            float ry = borderHeight / h;
            float scale = Math.min(rx, ry);

            MatrixMath.scaleMatrixAroundPoint(resultMatrixComponents,
                    imageMatrixComponents, scaleFocusX, scaleFocusY, scale);

        } else if (scaleX > maxAllowedMagnification || scaleY > maxAllowedMagnification) {

            float scale = maxAllowedMagnification / scaleX;

            MatrixMath.scaleMatrixAroundPoint(resultMatrixComponents,
                    imageMatrixComponents, scaleFocusX, scaleFocusY, scale);

        }
        // Scale is re-read because the branches above may have changed it, and the edge checks
        // need the final size.
        scaleX = MatrixMath.getXScale(resultMatrixComponents);
        scaleY = MatrixMath.getYScale(resultMatrixComponents);
        w = intrinsicImageWidth * scaleX;
        h = intrinsicImageHeight * scaleY;

        // compute the X translation adjusted to show screen filled image
        float l = MatrixMath.getXTranslate(resultMatrixComponents);
        float r = l + w;
        float nl = l;

        // A narrower image is centered; a wider one has a gap at the left closed by snapping to 0,
        // or a gap at the right closed by aligning its right edge. Example: w 1500, border 1000, l
        // -600 gives r 900, so nl becomes -500.
        if (w <= borderWidth) {
            nl = (borderWidth - w) * 0.5f;
        } else if (l > 0) {
            nl = 0;
        } else if (r < borderWidth) {
            nl = borderWidth - w;
        }

        // compute the Y translation adjusted to show screen filled image
        float t = MatrixMath.getYTranslate(resultMatrixComponents);
        float b = t + h;
        float nt = t;
        if (h <= borderHeight) {
            nt = (borderHeight - h) * 0.5f;
        } else if (t > 0) {
            nt = 0;
        } else if (b < borderHeight) {
            nt = borderHeight - h;
        }

        MatrixMath.setTranslate(resultMatrixComponents, nl, nt);

    }

    public static void computeCenterFitImageMatrix(
            float[] resultMatrixComponents,
            float borderWidth,
            float borderHeight,
            float intrinsicImageWidth,
            float intrinsicImageHeight,
            boolean performUpscaling) {

        // A zero image size would divide by zero and a zero border would give scale 0, so identity
        // is returned instead.
        if ((borderWidth == 0) || (borderHeight == 0) || (intrinsicImageWidth == 0) || (intrinsicImageHeight == 0)) {
            MatrixMath.setIdentity(resultMatrixComponents);
            return;
        }

        float scale;
        // Downscales whenever the image reaches the border in either axis; smaller images stay at
        // scale 1 unless upscaling is requested. Example: 2000x1000 in 1000x1000 gives scale 0.5,
        // size 1000x500 and margins (0, 250); 400x300 without upscaling keeps scale 1 with margins
        // (300, 350).
        if ((intrinsicImageWidth >= borderWidth) || (intrinsicImageHeight >= borderHeight) || (performUpscaling)) {
            float rx = borderWidth / intrinsicImageWidth;
            float ry = borderHeight / intrinsicImageHeight;
            scale = Math.min(rx, ry);
        } else {
            scale = 1;
        }

        float scaledWidth = intrinsicImageWidth * scale;
        float scaledHeight = intrinsicImageHeight * scale;

        float xMargin = (borderWidth - scaledWidth) * 0.5f;
        float yMargin = (borderHeight - scaledHeight) * 0.5f;

        // The margins go straight into the translation slots, so they are screen offsets and are
        // not multiplied by the scale.
        MatrixMath.setIdentity(resultMatrixComponents);
        MatrixMath.setTranslate(resultMatrixComponents, xMargin, yMargin);
        MatrixMath.setScale(resultMatrixComponents, scale, scale);

    }


    /**
     * Moving the focus point to the origin, scaling, and moving back keeps that point fixed.
     * Example: focus (500, 500) with scale 2 leaves 500 in place and moves 600 to 700.
     */
    public static void scaleMatrixAroundPoint(float[] outComponents, float[] matrixComponents, float px, float py, float scale) {
        Matrix m = MatrixMath.createMatrix(matrixComponents);
        m.postTranslate(-px, -py);
        m.postScale(scale, scale);
        m.postTranslate(px, py);
        m.getValues(outComponents);
    }

    /**
     * All nine values start at zero, which is not the identity matrix.
     */
    public static float[] createMatrixComponents() {
        return new float[9];
    }

    public static float[] createMatrixComponents(Matrix matrix) {
        float[] components = new float[9];
        matrix.getValues(components);
        return components;
    }

    public static void copyMatrixComponents(float[] matrixComponentsOut, float[] matrixComponentsIn) {
        // Copying an array onto itself is skipped; both arrays need at least nine entries.
        if (matrixComponentsOut != matrixComponentsIn) {
            matrixComponentsOut[0] = matrixComponentsIn[0];
            matrixComponentsOut[1] = matrixComponentsIn[1];
            matrixComponentsOut[2] = matrixComponentsIn[2];
            matrixComponentsOut[3] = matrixComponentsIn[3];
            matrixComponentsOut[4] = matrixComponentsIn[4];
            matrixComponentsOut[5] = matrixComponentsIn[5];
            matrixComponentsOut[6] = matrixComponentsIn[6];
            matrixComponentsOut[7] = matrixComponentsIn[7];
            matrixComponentsOut[8] = matrixComponentsIn[8];
        }
    }

    public static Matrix createMatrix(float[] matrixComponents) {
        Matrix matrix = new Matrix();
        matrix.setValues(matrixComponents);
        return matrix;
    }

    public static void setIdentity(float[] components) {
        float[] m = components;
        m[0] = 1; m[1] = 0; m[2] = 0;
        m[3] = 0; m[4] = 1; m[5] = 0;
        m[6] = 0; m[7] = 0; m[8] = 1;
    }

    public static float getXTranslate(float[] components) {
        return components[2];
    }

    public static void setXTranslate(float[] components, float xTranslation) {
        components[2] = xTranslation;
    }

    public static float getYTranslate(float[] components) {
        return components[5];
    }

    public static void setYTranslate(float[] components, float yTranslation) {
        components[5] = yTranslation;
    }

    public static void setTranslate(float[] components, float xTranslation, float yTranslation) {
        components[2] = xTranslation;
        components[5] = yTranslation;
    }

    /**
     * Adds to the current translation, whereas setTranslate replaces it.
     */
    public static void translate(float[] components, float xTranslation, float yTranslation) {
        components[2] += xTranslation;
        components[5] += yTranslation;
    }

    public static float getXScale(float[] components) {
        return components[0];
    }

    public static void setXScale(float[] components, float xScale) {
        components[0] = xScale;
    }

    public static float getYScale(float[] components) {
        return components[4];
    }

    public static void setYScale(float[] components, float yScale) {
        components[4] = yScale;
    }

    public static void setScale(float[] components, float xScale, float yScale) {
        components[0] = xScale;
        components[4] = yScale;
    }

}
