package com.samsung.groupcast.graphics;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces loaded from the app's assets, each loaded once and then shared.
 */
public class Typefaces {

    private static final HashMap<String, Typeface> CACHE = new HashMap<String, Typeface>();

    public static Typeface get(Context context, String assetPath) {
        synchronized (CACHE) {
            if (!CACHE.containsKey(assetPath)) {
                CACHE.put(assetPath, Typeface.createFromAsset(context.getAssets(), assetPath));
            }
            return CACHE.get(assetPath);
        }
    }
}
