/*
 * Stand-in for the listener interfaces of the document engine (com.infraware.office.evengine), an
 * outside renderer that can't be had here: only the viewer callbacks that
 * com.samsung.groupcast.document.PolarisEngine implements. EvInterface (the stand-in engine) calls
 * them.
 */
package com.infraware.office.evengine;

import android.graphics.Bitmap;

public interface EvListener {

	public interface ViewerListener {
		void OnProgressStart(int progressType);

		void OnProgress(int progressType, int progressValue);

		void OnLoadComplete();

		void OnLoadFail(int errorCode);

		void OnTerminate();

		/** Asks for the bitmap a page is drawn into; null lets the engine use its own. */
		Bitmap GetBitmap(int width, int height);

		void OnDrawBitmap(int callId, int showAutomap);

		void OnPrintedCount(int total);

		/** Reports the image file a printed page was written to, or null if printing failed. */
		void OnPrintMode(String path);

		void OnPageMove(int current, int total, int errorCode);

		void OnCloseDoc();

		void OnTotalLoadComplete();
	}
}
