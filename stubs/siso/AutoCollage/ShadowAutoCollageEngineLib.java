/*
 * Stand-in for the native library "CollageEngine" (libCollageEngine), which can't be had here: a
 * Robolectric shadow of AutoCollageEngineLib's natives (registered in
 * src/test/resources/robolectric.properties, with siso.AutoCollage instrumented) that does the
 * library's work in Java on a worker thread and calls back through AndroidApiCalls as the library
 * does (Robolectric already makes the class's System.loadLibrary do nothing). It is kept out of
 * Robolectric's instrumentation of its package.
 *
 * CreateCollage lays the page (the configured collage size) out in rows of regions that fill it,
 * one per picture, the rows about as many as suit the page's shape. It takes each picture's
 * decoded buffer from DecodeFile and its turn from GetOrientation (plus the angle given), hands the
 * collage its region list (ImageROIInfo.Add) and output buffer (Savedbuffer.Add), draws each
 * picture turned and cropped to cover its region, answers response(CREATE_COLLAGE_DONE) and
 * returns the new instance's id (0 for input it can't take). SwapROI exchanges the pictures of two
 * regions, ResizeRoiAndRecreateCollage grows a region's share of the page by the swipe (a velocity
 * of 1000 doubles it; it refuses below half or above twice the start), TranslateRoiAndRecreateCollage
 * moves a picture within its region and ReplaceROI puts the picture at the path into a region: each
 * lays the page out again, draws it and answers its DONE response. DumpROI appends the layout to
 * the given file; LoadCollageROI and LoadCollage read it back, and DecodeImages takes the loaded
 * collage's buffers and draws it. Cancel stops the work under way and queued (each answers
 * GENERIC_ERROR) and DoDeInit ends an instance (DEINIT_DONE). Faces are not looked for and seams
 * are not blended: SetBlendingEnabled changes nothing.
 */
package siso.AutoCollage;

import android.graphics.BitmapFactory;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@DoNotInstrument
@Implements(value = AutoCollageEngineLib.class, isInAndroidSdk = false)
public class ShadowAutoCollageEngineLib {
	private static final int CREATE_COLLAGE_DONE = 2;
	private static final int DEINIT_DONE = 3;
	private static final int GENERIC_ERROR = 6;
	private static final int SWAPPING_DONE = 8;
	private static final int TRANSLATION_DONE = 9;
	private static final int RESIZE_DONE = 10;
	private static final int REPLACE_DONE = 11;
	private static final int SAVE_ROI_INFO_DONE = 14;
	private static final int LOAD_ROI_INFO_DONE = 15;
	private static final int LOAD_DECODED_BUFFER_DATA_DONE = 17;
	private static final int LOAD_ROI_INFO_WO_BUFFER_DONE = 18;
	private static final String DUMP_MARK = "\n%CollageROI ";

	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
	private static final Map<Integer, Page> INSTANCES = new HashMap<Integer, Page>();
	private static int sLastId;
	private static volatile int sCancels;

	/** One region's picture: its buffer as decoded, its turn and how far it is moved. */
	private static class Picture {
		String path;
		NativeBuffer buffer;
		int width, height, angle, dx, dy;
	}

	/** One collage instance: the page, and per region its share of the page and its picture. */
	private static class Page {
		AndroidApiCalls calls;
		int width, height, format;
		final List<Float> shares = new ArrayList<Float>();
		final List<Picture> pictures = new ArrayList<Picture>();
		Rect[] regions;
		Savedbuffer output;
	}

	/** Answers how many of the given files are pictures it can read. */
	@Implementation
	protected static int test(String[] args) {
		int pictures = 0;
		for (String arg : args) {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(arg, bounds);
			pictures += bounds.outWidth > 0 ? 1 : 0;
		}
		return pictures;
	}

	@Implementation
	protected static int CreateCollage(AndroidApiCalls apiCalls, SaCConfig sacconfig, String[] inputfiles, int numimages, int[] outinfo) {
		if (inputfiles.length == 0 || sacconfig.m_collageWidth <= 0 || sacconfig.m_collageHeight <= 0) {
			return 0;
		}
		final Page page = new Page();
		page.calls = apiCalls;
		page.width = sacconfig.m_collageWidth;
		page.height = sacconfig.m_collageHeight;
		page.format = sacconfig.getPixelFormat();
		for (String path : inputfiles) {
			page.shares.add(1f);
			page.pictures.add(null);
		}
		final String[] files = inputfiles.clone();
		final int[] angles = outinfo == null ? new int[files.length] : outinfo.clone();
		return start(page, CREATE_COLLAGE_DONE, () -> {
			for (int i = 0; i < files.length; i++) {
				page.pictures.set(i, take(page, files[i], i < angles.length ? angles[i] : 0));
			}
			return true;
		});
	}

	@Implementation
	protected static int LoadCollage(AndroidApiCalls apiCalls, String binfilepath) {
		return load(apiCalls, binfilepath, LOAD_ROI_INFO_DONE);
	}

	@Implementation
	protected static int LoadCollageROI(AndroidApiCalls apiCalls, String binfilepath) {
		return load(apiCalls, binfilepath, LOAD_ROI_INFO_WO_BUFFER_DONE);
	}

	@Implementation
	protected static int DecodeImages(int instance, AndroidApiCalls apicalls) {
		final Page page = find(instance);
		if (page == null) {
			return 0;
		}
		page.calls = apicalls;
		return work(page, LOAD_DECODED_BUFFER_DATA_DONE, () -> {
			for (int i = 0; i < page.pictures.size(); i++) {
				page.pictures.set(i, take(page, page.pictures.get(i).path, 0));
			}
			return true;
		});
	}

	@Implementation
	protected static void Cancel() {
		sCancels++;
	}

	@Implementation
	protected static int DoDeInit(int instance) {
		final Page page = find(instance);
		if (page == null) {
			return 0;
		}
		synchronized (INSTANCES) {
			INSTANCES.remove(instance);
		}
		final int cancels = sCancels;
		WORKER.execute(() -> page.calls.response(cancels == sCancels ? DEINIT_DONE : GENERIC_ERROR));
		return 1;
	}

	@Implementation
	protected static int SwapROI(int instance, AndroidApiCalls apicalls, final int ROI1, final int ROI2) {
		final Page page = find(instance);
		if (page == null || !has(page, ROI1) || !has(page, ROI2)) {
			return 0;
		}
		return work(page, SWAPPING_DONE, () -> {
			Picture first = page.pictures.get(ROI1);
			page.pictures.set(ROI1, page.pictures.get(ROI2));
			page.pictures.set(ROI2, first);
			first.dx = first.dy = 0;
			page.pictures.get(ROI1).dx = page.pictures.get(ROI1).dy = 0;
			return true;
		});
	}

	@Implementation
	protected static int ResizeRoiAndRecreateCollage(int instance, AndroidApiCalls apiCalls, final int selectedROI, int swipeVelocity) {
		final Page page = find(instance);
		final float share = page == null || !has(page, selectedROI) ? 0 : page.shares.get(selectedROI) * (1 + swipeVelocity / 1000f);
		if (share < 0.5f || share > 2f) {
			return 0;
		}
		return work(page, RESIZE_DONE, () -> {
			page.shares.set(selectedROI, share);
			return true;
		});
	}

	@Implementation
	protected static int TranslateRoiAndRecreateCollage(int instance, AndroidApiCalls apicalls, final int selectedROI, final int dx, final int dy) {
		final Page page = find(instance);
		if (page == null || !has(page, selectedROI)) {
			return 0;
		}
		return work(page, TRANSLATION_DONE, () -> {
			page.pictures.get(selectedROI).dx += dx;
			page.pictures.get(selectedROI).dy += dy;
			return true;
		});
	}

	@Implementation
	protected static int ReplaceROI(int instance, AndroidApiCalls apicalls, final int selectedROI, final String imagepath) {
		final Page page = find(instance);
		if (page == null || !has(page, selectedROI) || imagepath == null) {
			return 0;
		}
		page.calls = apicalls;
		return work(page, REPLACE_DONE, () -> {
			page.pictures.set(selectedROI, take(page, imagepath, 0));
			return true;
		});
	}

	/** Appends the layout (page size, pixel format, and per region its share and picture) to the file. */
	@Implementation
	protected static int DumpROI(int instance, final String binfilepath) {
		final Page page = find(instance);
		if (page == null || binfilepath == null) {
			return 0;
		}
		final int cancels = sCancels;
		WORKER.execute(() -> {
			StringBuilder dump = new StringBuilder(DUMP_MARK).append(String.format(Locale.US, "%d %d %d %d\n",
					page.pictures.size(), page.width, page.height, page.format));
			for (int i = 0; i < page.pictures.size(); i++) {
				dump.append(page.shares.get(i)).append('\t').append(page.pictures.get(i).path).append('\n');
			}
			boolean written = false;
			try (FileOutputStream out = new FileOutputStream(binfilepath, true)) {
				out.write(dump.toString().getBytes(StandardCharsets.UTF_8));
				written = true;
			} catch (Exception e) {
			}
			page.calls.response(written && cancels == sCancels ? SAVE_ROI_INFO_DONE : GENERIC_ERROR);
		});
		return 1;
	}

	@Implementation
	protected static void SetBlendingEnabled(int instance, int isEnabled) {
	}

	private static int load(AndroidApiCalls apiCalls, String binfilepath, int done) {
		final Page page = new Page();
		page.calls = apiCalls;
		try {
			String text = new String(Files.readAllBytes(new File(binfilepath).toPath()), StandardCharsets.UTF_8);
			String[] lines = text.substring(text.lastIndexOf(DUMP_MARK) + DUMP_MARK.length()).split("\n");
			String[] head = lines[0].split(" ");
			page.width = Integer.parseInt(head[1]);
			page.height = Integer.parseInt(head[2]);
			page.format = Integer.parseInt(head[3]);
			for (int i = 1; i <= Integer.parseInt(head[0]); i++) {
				Picture picture = new Picture();
				picture.path = lines[i].substring(lines[i].indexOf('\t') + 1);
				page.shares.add(Float.parseFloat(lines[i].substring(0, lines[i].indexOf('\t'))));
				page.pictures.add(picture);
			}
		} catch (Exception e) {
			return 0;
		}
		return start(page, done, () -> true);
	}

	private static Page find(int instance) {
		synchronized (INSTANCES) {
			return INSTANCES.get(instance);
		}
	}

	private static boolean has(Page page, int region) {
		return region >= 0 && region < page.pictures.size();
	}

	/** Registers a new instance and runs its first work; answers its id. */
	private static int start(Page page, int done, Step step) {
		int id;
		synchronized (INSTANCES) {
			id = ++sLastId;
			INSTANCES.put(id, page);
		}
		work(page, done, step);
		return id;
	}

	private interface Step {
		boolean run();
	}

	/** Queues a change to the page; after it the page is laid out, drawn and published. */
	private static int work(final Page page, final int done, final Step step) {
		final int cancels = sCancels;
		WORKER.execute(() -> {
			boolean ok = false;
			try {
				ok = cancels == sCancels && step.run() && draw(page, cancels);
			} catch (RuntimeException e) {
			}
			page.calls.response(ok ? done : GENERIC_ERROR);
		});
		return 1;
	}

	/** Takes the decoded buffer of a picture through DecodeFile, with its turn. */
	private static Picture take(Page page, String path, int angle) {
		Picture picture = new Picture();
		picture.path = path;
		picture.buffer = page.calls.DecodeFile(path);
		if (picture.buffer == null) {
			throw new IllegalStateException("no buffer for " + path);
		}
		picture.width = picture.buffer.bufWidth;
		picture.height = picture.buffer.bufHeight;
		picture.angle = (((page.calls.GetOrientation(path, picture.buffer.getBufferKey()) + angle) / 90 % 4) + 4) % 4 * 90;
		return picture;
	}

	private static void layOut(Page page) {
		int n = page.pictures.size();
		int rows = Math.max(1, Math.min(n, Math.round((float) Math.sqrt(n * (double) page.height / page.width))));
		page.regions = new Rect[n];
		float[] rowShares = new float[rows];
		float total = 0;
		for (int r = 0, i = 0; r < rows; r++) {
			for (int k = 0, count = n / rows + (r < n % rows ? 1 : 0); k < count; k++, i++) {
				rowShares[r] += page.shares.get(i) / count;
			}
			total += rowShares[r];
		}
		float below = 0;
		for (int r = 0, i = 0; r < rows; r++) {
			int top = Math.round(page.height * below / total);
			below += rowShares[r];
			int bottom = Math.round(page.height * below / total);
			int count = n / rows + (r < n % rows ? 1 : 0);
			float rowTotal = 0;
			for (int k = 0; k < count; k++) {
				rowTotal += page.shares.get(i + k);
			}
			float left = 0;
			for (int k = 0; k < count; k++, i++) {
				int x = Math.round(page.width * left / rowTotal);
				left += page.shares.get(i);
				page.regions[i] = new Rect(x, top, Math.round(page.width * left / rowTotal), bottom);
			}
		}
	}

	/**
	 * Lays the page out, publishes the regions and, once every picture has its buffer, draws each
	 * picture to cover its region.
	 */
	private static boolean draw(Page page, int cancels) {
		layOut(page);
		int bpp = page.format == 0 ? 2 : 4;
		ImageROIInfo info = new ImageROIInfo(page.pictures.size());
		boolean decoded = true;
		for (int i = 0; i < page.regions.length; i++) {
			Rect r = page.regions[i];
			NativeBuffer buffer = page.pictures.get(i).buffer;
			decoded &= buffer != null;
			info.SetData(page.pictures.get(i).path, r.left, r.top, r.width(), r.height(), r.left, r.top, r.width(), r.height(), i,
					buffer == null ? 0 : buffer.getBufferKey());
		}
		info.SetPixelFormat(page.format);
		info.Add(page.calls, info);
		if (!decoded) {
			return true;
		}
		if (page.output == null || page.output.GetWidth() != page.width || page.output.GetHeight() != page.height) {
			page.output = new Savedbuffer(page.width, page.height, bpp);
		}
		page.output.Add(page.calls, page.output);
		ByteBuffer out = page.calls.getOutputBuffer();
		for (int i = 0; i < page.regions.length; i++) {
			if (cancels != sCancels) {
				return false;
			}
			drawPicture(page.pictures.get(i), page.regions[i], out, page.width, bpp);
		}
		return true;
	}

	private static void drawPicture(Picture p, Rect region, ByteBuffer out, int pageWidth, int outBpp) {
		ByteBuffer in = p.buffer.GetBuffer();
		int inBpp = in.capacity() / (p.width * p.height);
		boolean across = p.angle % 180 != 0;
		int turnedWidth = across ? p.height : p.width;
		int turnedHeight = across ? p.width : p.height;
		float scale = Math.max((float) region.width() / turnedWidth, (float) region.height() / turnedHeight);
		float spareX = turnedWidth - region.width() / scale;
		float spareY = turnedHeight - region.height() / scale;
		p.dx = Math.round(Math.max(-spareX / 2, Math.min(spareX / 2, p.dx)));
		p.dy = Math.round(Math.max(-spareY / 2, Math.min(spareY / 2, p.dy)));
		for (int y = region.top; y < region.bottom; y++) {
			for (int x = region.left; x < region.right; x++) {
				int tx = Math.min(turnedWidth - 1, (int) (spareX / 2 - p.dx + (x - region.left + 0.5f) / scale));
				int ty = Math.min(turnedHeight - 1, (int) (spareY / 2 - p.dy + (y - region.top + 0.5f) / scale));
				int sx = p.angle == 0 ? tx : p.angle == 90 ? ty : p.angle == 180 ? p.width - 1 - tx : p.width - 1 - ty;
				int sy = p.angle == 0 ? ty : p.angle == 90 ? p.height - 1 - tx : p.angle == 180 ? p.height - 1 - ty : tx;
				put(out, (y * pageWidth + x) * outBpp, outBpp, get(in, (sy * p.width + sx) * inBpp, inBpp));
			}
		}
	}

	/** Reads a pixel (RGB_565, or RGBA bytes) as 0xAARRGGBB. */
	private static int get(ByteBuffer b, int at, int bpp) {
		if (bpp == 2) {
			int v = (b.get(at) & 0xff) | (b.get(at + 1) & 0xff) << 8;
			return 0xff000000 | (v >> 11 & 31) * 255 / 31 << 16 | (v >> 5 & 63) * 255 / 63 << 8 | (v & 31) * 255 / 31;
		}
		return (b.get(at + 3) & 0xff) << 24 | (b.get(at) & 0xff) << 16 | (b.get(at + 1) & 0xff) << 8 | (b.get(at + 2) & 0xff);
	}

	private static void put(ByteBuffer b, int at, int bpp, int color) {
		if (bpp == 2) {
			int v = (color >> 19 & 31) << 11 | (color >> 10 & 63) << 5 | (color >> 3 & 31);
			b.put(at, (byte) v);
			b.put(at + 1, (byte) (v >> 8));
		} else {
			b.put(at, (byte) (color >> 16));
			b.put(at + 1, (byte) (color >> 8));
			b.put(at + 2, (byte) color);
			b.put(at + 3, (byte) (color >>> 24));
		}
	}
}
