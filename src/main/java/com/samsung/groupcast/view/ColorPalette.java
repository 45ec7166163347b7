package com.samsung.groupcast.view;

import android.graphics.Color;

import java.util.Random;

public class ColorPalette {

    public static int getRandomColor() {
        // Each generator gets its own default seed, so calls in quick succession still pick
        // independently.
        Random random = new Random();
        return ColorPickerView.COLORS[random.nextInt(ColorPickerView.COLORS.length)];
    }

    public static int getRandomGradientColor() {
        // Only these six fully saturated colours can be returned.
        int colors[] = new int[] { Color.BLUE, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.YELLOW };
        Random random = new Random();
        return colors[ random.nextInt( colors.length )];
    }
}
