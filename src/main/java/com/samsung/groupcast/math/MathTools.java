/*
 * Clamps an int or float into min..max, so clamp(12, 0, 10) is 10; if min exceeds max, min wins.
 */
package com.samsung.groupcast.math;

public class MathTools {

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
