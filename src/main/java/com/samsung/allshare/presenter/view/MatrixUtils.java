package com.samsung.allshare.presenter.view;

import android.graphics.Matrix;

/**
 * Matrix helpers for the drawing views.
 */
public class MatrixUtils {

    /**
     * The nine values of the matrix, indexed by Matrix.MSCALE_X and the like.
     */
    public static float[] getValues(final Matrix matrix) {
        final float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }
}
