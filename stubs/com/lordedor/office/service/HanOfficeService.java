/*
 * Stand-in for the office viewer service of another app, which can't be had here: the service that
 * com.lordedor.office.common.RpcBase binds (OfficeServiceInfo finds it by the
 * com.lordedor.office.service.*.extract.PICK actions, OfficePackageInfo by this class name) and
 * drives through IHanOfficeService.
 *
 * It holds one document at a time. Opening reads the given file: a PDF has as many pages as page
 * objects ("/Type /Page", not "/Pages"), of the size of its first MediaBox; any other file has its
 * form feeds (page breaks) plus one. A PDF locked by the standard security handler (revisions 2 to
 * 4) opens only with its user password. openDocument answers 0, or -10 for a file it can't read,
 * -12 for a missing or wrong password and -13 for a file without pages. Pages count from 0 and are
 * drawn as plain pages (white, or the colour asked for) with the pictures inserted into them; a
 * folder given as the image path gets "page<N>.png" (".jpg" for image type 1) inside it, and with
 * an IEncryptInterface registered the page image goes to its EnCrypt instead. newDocument(width,
 * height) starts a one-page document of that page size, insertPageAfter adds a blank page,
 * insertImage puts a picture (the bitmap, or the file at the path) onto a page, and saveDocument
 * writes the document as a PDF whose pages hold the inserted pictures. It has no sheets and no
 * slide notes.
 */
package com.lordedor.office.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.IBinder;

import com.lordedor.office.service.common.HyperLinkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

public class HanOfficeService extends Service {
	private static final Pattern PDF_PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
	private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)");
	/** The padding string of the PDF standard security handler. */
	private static final byte[] PAD = { 0x28, (byte) 0xBF, 0x4E, 0x5E, 0x4E, 0x75, (byte) 0x8A, 0x41, 0x64, 0x00,
			0x4E, 0x56, (byte) 0xFF, (byte) 0xFA, 0x01, 0x08, 0x2E, 0x2E, 0x00, (byte) 0xB6, (byte) 0xD0, 0x68, 0x3E,
			(byte) 0x80, 0x2F, 0x0C, (byte) 0xA9, (byte) 0xFE, 0x64, 0x53, 0x69, 0x7A };

	private final Object mLock = new Object();
	/** The pictures on each page; null while no document is open. */
	private List<List<Bitmap>> mPages;
	private final List<HyperLinkInfo> mLinks = new ArrayList<HyperLinkInfo>();
	private int mPageWidth;
	private int mPageHeight;
	private volatile IEncryptInterface mCrypt;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final IHanOfficeService.Stub mBinder = new IHanOfficeService.Stub() {
		public boolean initialize() {
			return true;
		}

		public boolean initializeE(boolean sdSave) {
			return true;
		}

		public void unInitialize() {
			closeDocument();
		}

		public void registerCallback(IServiceCallback callback, IEncryptInterface crypt) {
			mCrypt = crypt;
		}

		public void unregisterCallback() {
			mCrypt = null;
		}

		public int openDocument(String path, float zoom, int pageHeight, int type) {
			return open(path, null);
		}

		public int openEncryptDocument(String path, float zoom, int pageHeight, int type, String pwd) {
			return open(path, pwd);
		}

		public void closeDocument() {
			synchronized (mLock) {
				mPages = null;
				mLinks.clear();
			}
		}

		public int getTotalPageNum() {
			synchronized (mLock) {
				return mPages == null ? -1 : mPages.size();
			}
		}

		public Bitmap getPageBitmap(int width, int height, int pageNum) {
			return draw(width, height, pageNum, 0);
		}

		public String getPathPageBitmap(int width, int height, int pageNum, String path) {
			return write(draw(width, height, pageNum, 0), pageNum, path, 0);
		}

		public String getPathPageBitmapIncOleLink(int width, int height, int pageNum, String path) {
			return write(draw(width, height, pageNum, 0), pageNum, path, 0);
		}

		public String getPathPageBitmapWithColor(int width, int height, int pageNum, String path, int backColor) {
			return write(draw(width, height, pageNum, backColor), pageNum, path, 0);
		}

		public String getPathPageBitmapImgType(int width, int height, int pageNum, String path, int backColor, int imgType) {
			return write(draw(width, height, pageNum, backColor), pageNum, path, imgType);
		}

		public boolean newDocument(int width, int height) {
			synchronized (mLock) {
				mPages = new ArrayList<List<Bitmap>>();
				mPages.add(new ArrayList<Bitmap>());
				mLinks.clear();
				mPageWidth = width > 0 ? width : 595;
				mPageHeight = height > 0 ? height : 842;
				return true;
			}
		}

		public int insertImage(int pageNum, String path, Bitmap bmp) {
			Bitmap picture = bmp != null ? bmp.copy(Bitmap.Config.ARGB_8888, false) : path != null ? BitmapFactory.decodeFile(path) : null;
			synchronized (mLock) {
				if (picture == null || !hasPage(pageNum)) {
					return -1;
				}
				mPages.get(pageNum).add(picture);
				return 0;
			}
		}

		public int insertHyperLinkInfo(int imgPageNum, int type, int fileType, String path, Rect bounds) {
			synchronized (mLock) {
				if (!hasPage(imgPageNum)) {
					return -1;
				}
				mLinks.add(new HyperLinkInfo(imgPageNum, type, fileType, path, bounds));
				return 0;
			}
		}

		public int insertPageAfter(int pageNum) {
			synchronized (mLock) {
				if (!hasPage(pageNum)) {
					return -1;
				}
				mPages.add(pageNum + 1, new ArrayList<Bitmap>());
				return pageNum + 1;
			}
		}

		public boolean saveDocument(String path) {
			return save(path);
		}

		public String getSlideNoteString(int pageNum) {
			return null;
		}

		public String getSheetName(int sheetNum) {
			return null;
		}

		public Map getHyperLinkInfo(int pageNum) {
			synchronized (mLock) {
				if (!hasPage(pageNum)) {
					return null;
				}
				List<HyperLinkInfo> links = new ArrayList<HyperLinkInfo>();
				for (HyperLinkInfo link : mLinks) {
					if (link.callPageNum == pageNum) {
						links.add(link);
					}
				}
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("com.lordedor.office.hyperlink.info", links);
				return map;
			}
		}

		public int getSheetCount() {
			return 0;
		}

		public int getSheetPageOfPage(int pageNum) {
			return -1;
		}

		public int getSheetNumOfPage(int pageNum) {
			return -1;
		}

		public int cancel() {
			return 0;
		}
	};

	private boolean hasPage(int page) {
		return mPages != null && page >= 0 && page < mPages.size();
	}

	private int open(String path, String password) {
		String text;
		try {
			text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
		} catch (Exception e) {
			return -10;
		}
		int pages = 0;
		int width = 595;
		int height = 842;
		if (path.toLowerCase(Locale.US).endsWith(".pdf")) {
			if (!opens(text, password)) {
				return -12;
			}
			for (Matcher m = PDF_PAGE.matcher(text); m.find(); pages++) {
			}
			Matcher box = MEDIA_BOX.matcher(text);
			if (box.find()) {
				width = Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)));
				height = Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)));
			}
		} else {
			for (int i = text.indexOf('\f'); i >= 0; i = text.indexOf('\f', i + 1)) {
				pages++;
			}
			pages++;
		}
		if (pages == 0) {
			return -13;
		}
		synchronized (mLock) {
			mPages = new ArrayList<List<Bitmap>>();
			for (int i = 0; i < pages; i++) {
				mPages.add(new ArrayList<Bitmap>());
			}
			mLinks.clear();
			mPageWidth = width;
			mPageHeight = height;
		}
		return 0;
	}

	/** True for a PDF without encryption, or one whose user password is the given one. */
	private static boolean opens(String pdf, String password) {
		Matcher ref = Pattern.compile("/Encrypt\\s+(\\d+)\\s+(\\d+)\\s+R").matcher(pdf);
		if (!ref.find()) {
			return true;
		}
		Matcher obj = Pattern.compile("(?<!\\d)" + ref.group(1) + "\\s+" + ref.group(2) + "\\s+obj(.*?)endobj", Pattern.DOTALL).matcher(pdf);
		Matcher id = Pattern.compile("/ID\\s*\\[").matcher(pdf);
		if (password == null || !obj.find() || !id.find()) {
			return false;
		}
		String dict = obj.group(1);
		int r = number(dict, "/R", 2);
		int p = number(dict, "/P", 0);
		int length = r == 2 ? 5 : r == 4 ? 16 : number(dict, "/Length", 40) / 8;
		byte[] firstId = string(pdf, id.end());
		byte[] u = field(dict, "/U");
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] typed = password.getBytes(StandardCharsets.ISO_8859_1);
			byte[] padded = Arrays.copyOf(typed, 32);
			System.arraycopy(PAD, 0, padded, Math.min(typed.length, 32), 32 - Math.min(typed.length, 32));
			md5.update(padded);
			md5.update(field(dict, "/O"));
			md5.update(new byte[] { (byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24) });
			md5.update(firstId);
			if (r >= 4 && Pattern.compile("/EncryptMetadata\\s+false").matcher(dict).find()) {
				md5.update(new byte[] { -1, -1, -1, -1 });
			}
			byte[] key = Arrays.copyOf(md5.digest(), length);
			for (int i = 0; r >= 3 && i < 50; i++) {
				key = Arrays.copyOf(md5.digest(key), length);
			}
			if (r == 2) {
				return Arrays.equals(rc4(key, PAD), Arrays.copyOf(u, 32));
			}
			md5.update(PAD);
			byte[] check = rc4(key, md5.digest(firstId));
			for (int i = 1; i <= 19; i++) {
				byte[] k = key.clone();
				for (int j = 0; j < k.length; j++) {
					k[j] ^= i;
				}
				check = rc4(k, check);
			}
			return Arrays.equals(check, Arrays.copyOf(u, 16));
		} catch (Exception e) {
			return false;
		}
	}

	private static int number(String dict, String key, int otherwise) {
		Matcher m = Pattern.compile(key + "\\s+(-?\\d+)").matcher(dict);
		return m.find() ? Integer.parseInt(m.group(1)) : otherwise;
	}

	private static byte[] field(String dict, String key) {
		Matcher m = Pattern.compile(key + "\\s*[<(]").matcher(dict);
		return m.find() ? string(dict, m.end() - 1) : new byte[0];
	}

	/** Reads the PDF string (hex or literal) that starts at or after the given index. */
	private static byte[] string(String s, int at) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (Character.isWhitespace(s.charAt(at))) {
			at++;
		}
		if (s.charAt(at) == '<') {
			String hex = s.substring(at + 1, s.indexOf('>', at)).replaceAll("\\s", "") + "0";
			for (int i = 0; i + 1 < hex.length(); i += 2) {
				out.write(Integer.parseInt(hex.substring(i, i + 2), 16));
			}
			return out.toByteArray();
		}
		for (int i = at + 1, depth = 1;; i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				c = s.charAt(++i);
				if ("nrtbf".indexOf(c) >= 0) {
					out.write("\n\r\t\b\f".charAt("nrtbf".indexOf(c)));
				} else if (c >= '0' && c <= '7') {
					int value = 0;
					for (int n = 0; n < 3 && s.charAt(i) >= '0' && s.charAt(i) <= '7'; n++, i++) {
						value = value * 8 + s.charAt(i) - '0';
					}
					out.write(value);
					i--;
				} else if (c != '\r' && c != '\n') {
					out.write(c);
				}
			} else if (c == ')' && --depth == 0) {
				return out.toByteArray();
			} else {
				depth += c == '(' ? 1 : 0;
				out.write(c);
			}
		}
	}

	private static byte[] rc4(byte[] key, byte[] data) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		byte[] out = new byte[data.length];
		for (int k = 0, i = 0, j = 0; k < data.length; k++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}

	/** The picture's place on a page: as large as fits, centred. */
	private static RectF fit(Bitmap picture, float width, float height) {
		float scale = Math.min(width / picture.getWidth(), height / picture.getHeight());
		float w = picture.getWidth() * scale;
		float h = picture.getHeight() * scale;
		return new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
	}

	private Bitmap draw(int width, int height, int page, int color) {
		synchronized (mLock) {
			if (!hasPage(page) || width <= 0 || height <= 0) {
				return null;
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(color == 0 ? Color.WHITE : color);
			for (Bitmap picture : mPages.get(page)) {
				canvas.drawBitmap(picture, null, fit(picture, width, height), null);
			}
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(height / 20f);
			canvas.drawText(String.valueOf(page + 1), width / 2f, height - height / 20f, paint);
			return bitmap;
		}
	}

	private String write(Bitmap bitmap, int page, String path, int imgType) {
		if (bitmap == null || path == null) {
			return null;
		}
		File file = new File(path);
		if (file.isDirectory()) {
			file = new File(file, "page" + (page + 1) + (imgType == 1 ? ".jpg" : ".png"));
		}
		IEncryptInterface crypt = mCrypt;
		try {
			if (crypt != null) {
				return crypt.EnCrypt(bitmap, file.getPath());
			}
			try (FileOutputStream out = new FileOutputStream(file)) {
				boolean written = bitmap.compress(imgType == 1 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
				return written ? file.getPath() : null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	private boolean save(String path) {
		synchronized (mLock) {
			if (mPages == null || path == null) {
				return false;
			}
			try {
				List<byte[]> objects = new ArrayList<byte[]>(Arrays.asList(new byte[0], new byte[0]));
				StringBuilder kids = new StringBuilder();
				for (List<Bitmap> pictures : mPages) {
					int page = objects.size() + 1;
					StringBuilder content = new StringBuilder();
					StringBuilder names = new StringBuilder();
					List<byte[]> images = new ArrayList<byte[]>();
					for (Bitmap picture : pictures) {
						int image = page + 2 + images.size();
						RectF place = fit(picture, mPageWidth, mPageHeight);
						content.append(String.format(Locale.US, "q %.2f 0 0 %.2f %.2f %.2f cm /Im%d Do Q\n",
								place.width(), place.height(), place.left, mPageHeight - place.bottom, image));
						names.append("/Im").append(image).append(' ').append(image).append(" 0 R ");
						images.add(image(picture));
					}
					kids.append(page).append(" 0 R ");
					objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + mPageWidth + " " + mPageHeight
							+ "] /Resources << /XObject << " + names + ">> >> /Contents " + (page + 1) + " 0 R >>"));
					objects.add(stream("", ascii(content.toString())));
					objects.addAll(images);
				}
				objects.set(0, ascii("<< /Type /Catalog /Pages 2 0 R >>"));
				objects.set(1, ascii("<< /Type /Pages /Kids [" + kids + "] /Count " + mPages.size() + " >>"));
				ByteArrayOutputStream pdf = new ByteArrayOutputStream();
				pdf.write(ascii("%PDF-1.4\n"));
				StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
				for (int i = 0; i < objects.size(); i++) {
					xref.append(String.format(Locale.US, "%010d 00000 n \n", pdf.size()));
					pdf.write(ascii((i + 1) + " 0 obj\n"));
					pdf.write(objects.get(i));
					pdf.write(ascii("\nendobj\n"));
				}
				int start = pdf.size();
				pdf.write(ascii(xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n"));
				Files.write(new File(path).toPath(), pdf.toByteArray());
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	private static byte[] image(Bitmap picture) throws java.io.IOException {
		int width = picture.getWidth();
		int height = picture.getHeight();
		int[] pixels = new int[width * height];
		picture.getPixels(pixels, 0, width, 0, 0, width, height);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(data)) {
			for (int pixel : pixels) {
				out.write(pixel >> 16);
				out.write(pixel >> 8);
				out.write(pixel);
			}
		}
		return stream("/Type /XObject /Subtype /Image /Width " + width + " /Height " + height
				+ " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode ", data.toByteArray());
	}

	private static byte[] stream(String dict, byte[] data) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(ascii("<< " + dict + "/Length " + data.length + " >>\nstream\n"));
		out.write(data);
		out.write(ascii("\nendstream"));
		return out.toByteArray();
	}

	private static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}
}
