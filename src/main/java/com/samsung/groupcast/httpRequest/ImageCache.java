/*
 * Contract for a Bitmap store keyed by string id, fillable from a Bitmap or a File.
 */
package com.samsung.groupcast.httpRequest;

import android.graphics.Bitmap;

import java.io.File;

public interface ImageCache {
	Bitmap getBitmap(final String id);
	void addBitmap(final String id, final File file);
	void addBitmap(final String id, final Bitmap bitmap);
	void clear();
}
