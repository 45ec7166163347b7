/*
 * Stand-in for the document engine (com.infraware.office.evengine.EvInterface), an outside
 * renderer that can't be had here. It holds only the members com.samsung.groupcast.document calls.
 *
 * IOpen reads the given file and counts its pages: a PDF's page objects ("/Type /Page", not
 * "/Pages"); any other file its form feeds (page breaks) plus one. It then reports on the caller's
 * looper, one step per message as a loading engine does: OnLoadComplete; the first page drawn into
 * the listener's GetBitmap (when it hands one) and OnDrawBitmap; OnPageMove(1, total, 0);
 * OnTotalLoadComplete, after which IGetConfig().nTotalPages holds the count. A file it can't read,
 * or without pages, gets OnLoadFail. IClose drops the document, and steps still queued for it are
 * not reported. ISetPrintEx draws each asked page (a plain white page with its number) into the
 * listener's bitmap, or one of its own, writes it into the given folder (format 0 JPEG, else PNG)
 * and reports OnPrintedCount and OnPrintMode(path), or OnPrintMode(null) for a page it hasn't.
 */
package com.infraware.office.evengine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EvInterface {

	public static class ConfigInfo {
		public int nTotalPages;
	}

	private static final EvInterface INSTANCE = new EvInterface();
	private static final Pattern PDF_PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

	private final ConfigInfo mConfig = new ConfigInfo();
	private EvListener.ViewerListener mListener;
	private Handler mHandler;
	private int mOpen;
	private int mPages;
	private int mWidth;
	private int mHeight;

	public static EvInterface getInterface() {
		return INSTANCE;
	}

	public void IInitialize(int width, int height, int dpi) {
		mWidth = width;
		mHeight = height;
	}

	public void ISetListener(EvListener.ViewerListener listener) {
		mListener = listener;
	}

	public ConfigInfo IGetConfig() {
		return mConfig;
	}

	public void IOpen(String path, int a, int b, int c, int d, int e, String f, String g, String h) {
		mHandler = new Handler(Looper.myLooper());
		final int open = ++mOpen;
		mPages = 0;
		mConfig.nTotalPages = 0;
		final int pages = countPages(path);
		if (pages <= 0) {
			report(open, () -> mListener.OnLoadFail(-1));
			return;
		}
		mPages = pages;
		report(open, () -> mListener.OnLoadComplete(), () -> {
			Bitmap bitmap = mListener.GetBitmap(mWidth, mHeight);
			if (bitmap != null) {
				drawPage(bitmap, 1);
				mListener.OnDrawBitmap(0, 0);
			}
		}, () -> mListener.OnPageMove(1, pages, 0), () -> {
			mConfig.nTotalPages = pages;
			mListener.OnTotalLoadComplete();
		});
	}

	public void IClose() {
		mOpen++;
		mPages = 0;
		mConfig.nTotalPages = 0;
		mListener.OnCloseDoc();
	}

	/** dpi is the engine's resolution code: 2 for 100 dpi, 3 for 150, 4 for 200. */
	public void ISetPrintEx(final int dpi, final int startPage, final int count, String filePath,
			final int format, int margin, String boundary, final String folder) {
		if (mHandler == null) {
			mHandler = new Handler(Looper.myLooper());
		}
		report(mOpen, () -> {
			int printed = 0;
			for (int page = startPage; page < startPage + count; page++) {
				String path = printPage(page, dpi * 50, format, folder);
				if (path != null) {
					mListener.OnPrintedCount(++printed);
				}
				mListener.OnPrintMode(path);
			}
		});
	}

	private String printPage(int page, int resolution, int format, String folder) {
		if (page < 1 || page > mPages) {
			return null;
		}
		int width = 827 * resolution / 100;
		int height = 1169 * resolution / 100;
		Bitmap bitmap = mListener.GetBitmap(width, height);
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		drawPage(bitmap, page);
		File file = new File(folder, "page" + page + (format == 0 ? ".jpg" : ".png"));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(format == 0 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
		} catch (Exception e) {
			return null;
		}
		return file.getAbsolutePath();
	}

	private static void drawPage(Bitmap bitmap, int page) {
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(bitmap.getHeight() / 10f);
		canvas.drawText(String.valueOf(page), bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, paint);
	}

	private static int countPages(String path) {
		try {
			String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
			int pages = 0;
			if (path.toLowerCase().endsWith(".pdf")) {
				for (Matcher m = PDF_PAGE.matcher(text); m.find(); pages++) {
				}
				return pages;
			}
			for (int i = text.indexOf('\f'); i >= 0; i = text.indexOf('\f', i + 1)) {
				pages++;
			}
			return pages + 1;
		} catch (Exception e) {
			return 0;
		}
	}

	/** Runs the steps of one open in order, one per message, while that document stays open. */
	private void report(final int open, final Runnable... steps) {
		post(open, steps, 0);
	}

	private void post(final int open, final Runnable[] steps, final int i) {
		if (i < steps.length) {
			mHandler.post(() -> {
				if (open == mOpen) {
					steps[i].run();
					post(open, steps, i + 1);
				}
			});
		}
	}
}
