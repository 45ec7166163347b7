/*
 * Downloads one URL into a cache file with resume support, while a modal progress dialog shows the
 * kilobytes done. doInBackground first sends a HEAD request to learn the length, the Last-Modified
 * stamp and byte-range support, and builds a cache name from them. It returns at once if a file of
 * that exact length already exists. Otherwise it checks free space, then calls downloadFile
 * repeatedly; each call appends from the next position and returns code 4 while the server's
 * Content-Range shows bytes still missing. The back key cancels the task, and each read loop
 * checks isCancelled.
 */
package com.lordedor.office.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.view.KeyEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpDownloadAsyncTask extends AsyncTask<String, Long, HttpDownloadResult> {
	/**
	 * Created in onPreExecute and used by every later callback, which all rely on it already
	 * existing.
	 */
	private ProgressDialog defaultProgressDialog;
	private Activity activity;
	/**
	 * Used only as the dialog title; null leaves the title unset.
	 */
	private String mDownloadFileName;

	public HttpDownloadAsyncTask(Activity activity, String downloadFileName) {
		this.activity = activity;
		this.mDownloadFileName = downloadFileName;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		defaultProgressDialog = new ProgressDialog(activity);
		defaultProgressDialog.setCancelable(false);
		if (mDownloadFileName != null) {
			defaultProgressDialog.setTitle(mDownloadFileName);
		}
		defaultProgressDialog.setCanceledOnTouchOutside(false);
		defaultProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Both numbers are kB because onProgressUpdate divides bytes by 1024 before setting them.
		defaultProgressDialog.setProgressNumberFormat("%1d/%2d kB");
		defaultProgressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
		defaultProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consumes the back key so it does not close the dialog; the task is cancelled
				// instead, and downloadFile stops after its current chunk.
				if (keyCode == KeyEvent.KEYCODE_BACK && defaultProgressDialog.isShowing()) {
					String strCancel = activity.getString(android.R.string.cancel);
					defaultProgressDialog.setMessage(strCancel);
					cancel(true);
					return true;
				}
				return false;
			}
		});
		defaultProgressDialog.show();
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
		// The values are (bytes so far, total bytes) as published by downloadFile; e.g. 5120 of
		// 20480 bytes shows 5/20 kB. With no Content-Length the total is -1, which becomes a max
		// of 0.
		long current = values[0];
		long total = values[1];
		defaultProgressDialog.setMax((int)(total/1024));
		defaultProgressDialog.setProgress((int)(current/1024));
	}

	@Override
	protected void onPostExecute(HttpDownloadResult result) {
		super.onPostExecute(result);
		// Runs on the UI thread after doInBackground returns; the result itself is not used here.
		defaultProgressDialog.hide();
		defaultProgressDialog.dismiss();
	}

	@Override
	protected void onCancelled() {
		// AsyncTask calls this instead of onPostExecute after a cancel, so the dialog must be
		// closed here as well.
		super.onCancelled();
		defaultProgressDialog.hide();
		defaultProgressDialog.dismiss();
	}

	@Override
	protected final HttpDownloadResult doInBackground(String... params) {
		// params: Url, Cache File Name, Cache Directory
		String strUri = params[0];
		String strFileName = params[1];
		String strCacheRoot = params[2];
		HttpDownloadResult res;

		// validation argument
		if (strUri == null || strFileName == null || strCacheRoot == null) {
			// invalidated argument
			res = new HttpDownloadResult(11);
			return res;
		}
		File CACHE_ROOT = new File(strCacheRoot);
		// ====================================================== 1 step : HEAD request
		// Step 1. get file size. if support byte range
		HttpURLConnection.setFollowRedirects(true);
		// setFollowRedirects above is static and applies to every HttpURLConnection in the
		// process, not just this request.
		HttpURLConnection headUrlConnection = null;
		String localFilePath = null;
		long totalContentLength = -1;
		boolean supportedRanges = false;

		try {
			headUrlConnection = (HttpURLConnection) (new URL(strUri)).openConnection();
			headUrlConnection.setRequestMethod("HEAD");
			headUrlConnection.setDefaultUseCaches(false);
			// Connect to Http URL by using http request HEAD method
			Map<String, List<String>> resposeHeaders = headUrlConnection.getHeaderFields();
			// getHeaderFields is what performs the HEAD request; logHeaders prints only when its
			// local flag is on.
			logHeaders(resposeHeaders);

			int response = headUrlConnection.getResponseCode();

			// 5xx returns 51, 4xx returns 41, and a 3xx left after redirects returns 11. A code
			// below 200 falls through with localFilePath still null, which yields 11 below.
			if (response >= 500) {
				res = new HttpDownloadResult(51);
				return res;
			} else if (response >= 400) {
				res = new HttpDownloadResult(41);
				return res;
			} else if (response >= 300) {
				res = new HttpDownloadResult(11);
				return res;
			} else if (response < 200) {
				/* can't handled response code */

			} else {
				String strLastModified = headUrlConnection.getHeaderField("Last-Modified");
				if (strLastModified == null) {
					strLastModified = "";
				}
				String strContentLength = headUrlConnection.getHeaderField("Content-Length");
				if (strContentLength != null) {
					// A missing Content-Length leaves the total at -1.
					totalContentLength = Long.valueOf(strContentLength);
				}
				// Resuming by Range is used only when Accept-Ranges is exactly "bytes" after
				// trimming.
				supportedRanges = (headUrlConnection.getHeaderField("Accept-Ranges") != null)
						&& headUrlConnection.getHeaderField("Accept-Ranges").trim().equals("bytes");

				int lastDotIndex = strFileName.lastIndexOf('.');
				if (lastDotIndex < 0) {
					lastDotIndex = strFileName.length();
				}
				strLastModified = strLastModified.replace(":", "");
				strLastModified = strLastModified.replace(",", "");
				strLastModified = strLastModified.replace(" ", "");
				// The name puts the stripped stamp and the length before the extension. For
				// example, "doc.pdf" with stamp "X" and length 2048 becomes "docX2048.pdf", and
				// with neither header it becomes "doc-1.pdf". A changed remote file therefore gets
				// a new cache file.
				String normalizedFileName = (strFileName.substring(0, lastDotIndex) + strLastModified
						+ totalContentLength + strFileName.substring(lastDotIndex, strFileName.length()));

				if(!CACHE_ROOT.exists()) {
					CACHE_ROOT.mkdirs();
				}
				localFilePath = new File(CACHE_ROOT, normalizedFileName).getAbsolutePath();
			}
		} catch (MalformedURLException e) {
			res = new HttpDownloadResult(11, e);
			return res;
		} catch (IOException e) {
			res = new HttpDownloadResult(11, e);
			return res;
		} finally {
			if (headUrlConnection != null) {
				// Disconnecting in finally covers every early return above as well as the
				// exceptions.
				headUrlConnection.disconnect();
			}
		}
		// A file whose length equals the advertised length counts as complete and returns code 1
		// with its path. With a total of -1 this never matches, since File.length is never
		// negative.
		if (localFilePath == null) {
			res = new HttpDownloadResult(11);
			return res;
		} else if (new File(localFilePath).length() == totalContentLength) {
			// already downloaded
			res = new HttpDownloadResult(1, localFilePath);
			return res;
		} // else need download

		// space enough?
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Free space is measured on the external storage root. Needing three times the size means
		// a 100 MB file needs 300 MB free, and a total of -1 always passes.
		long bytesAvailable = stat.getBlockSize() * (long) stat.getAvailableBlocks();
		if (totalContentLength * 3 > bytesAvailable) {
			res = new HttpDownloadResult(71);
			return res;
		}

		// ====================================================== 2 step : download
		// Step 2. resumable download from local file path
		long nextDownloadPosition = (new File(localFilePath).exists()) ? new File(localFilePath).length() : 0;
		// The resume offset is the current length of any partial file; one 10 KB buffer is reused
		// across every downloadFile call.
		byte tempByteArray[] = new byte[1024 * 10];

		while (true) {
			res = downloadFile(strUri, localFilePath, nextDownloadPosition, totalContentLength, supportedRanges, tempByteArray);
			// Only code 4 loops, taking the next offset from the result; any other code, including
			// the 0 of a complete transfer, ends the task.
			if (res != null && res.resultCode != 4) {
				return res;
			}
			nextDownloadPosition = res.nextDownloadPosition;
		}
	}

	private void logHeaders(Map<String, List<String>> resposeHeaders) {
		boolean logging = false;
		// With the flag false, this method prints nothing.
		if (logging)
		{
			Set<String> keySet = resposeHeaders.keySet();
			Iterator<String> iter = keySet.iterator();
			while (iter.hasNext())
			{
				String key = (String) iter.next();
				List<String> values = resposeHeaders.get(key);
				System.err.println("Key[" + key + "], Values : " + values);
			}
		}
	}

	private HttpDownloadResult downloadFile(String strUri, String localFilePath, long nextDownloadIndex,
			long totalContentLength, boolean supportedRanges, byte tempByteArray[]) {
		// partial file download
		HttpDownloadResult res = new HttpDownloadResult(0, localFilePath);

		HttpURLConnection urlConnection = null;
		FileOutputStream fos = null;
		BufferedOutputStream bufOut = null;
		InputStream urlIn = null;
		BufferedInputStream bufIn = null;

		try {
			File downloadFile = new File(localFilePath);
			// Appends only when resuming by range; otherwise the file is truncated and rewritten
			// from the start, since the whole body is requested.
			if (downloadFile.exists() && supportedRanges) {
				fos = new FileOutputStream(downloadFile, true);//true -> append mode
			} else {
				fos = new FileOutputStream(downloadFile);
			}
			bufOut = new BufferedOutputStream(fos);

			urlConnection = (HttpURLConnection) (new URL(strUri)).openConnection();
			urlConnection.setDefaultUseCaches(false);

			// request partial content
			if (supportedRanges) {
				// For example, offset 500 and total 1000 give "bytes=500-1000".
				String rangeValue = "bytes=" + String.valueOf(nextDownloadIndex) + "-" + totalContentLength;
				urlConnection.addRequestProperty("Range", rangeValue);
			}
			Map<String, List<String>> resposeHeaders = urlConnection.getHeaderFields();
			logHeaders(resposeHeaders);
			int response = urlConnection.getResponseCode();

			// Same status mapping as the HEAD step, except that a status above 300 gives 51; a
			// code below 200 skips reading and returns code 0.
			if (response >= 500) {
				res = new HttpDownloadResult(51);
				return res;
			} else if (response >= 400) {
				res = new HttpDownloadResult(41);
				return res;
			} else if (response > 300) {
				res = new HttpDownloadResult(51);
				return res;
			} else if (response < 200) {
				/* can't handled response code */
			} else {
				urlIn = urlConnection.getInputStream();
				bufIn = new BufferedInputStream(urlIn);
				int readTotal = 0;
				// Cancellation is checked after each chunk. readTotal counts only this request, so
				// the starting offset is added to report progress across resumed requests.
				for (int read; (read = bufIn.read(tempByteArray)) != -1 && !isCancelled();) {
					bufOut.write(tempByteArray, 0, read);
					readTotal += read;
	        		publishProgress((long)(readTotal + nextDownloadIndex), (long) totalContentLength);
				}
				// Streams are closed here so the file is fully written before the range check; the
				// finally block closes them on the exception paths.
				bufIn.close();
				urlIn.close();
				bufOut.close();
				fos.close();
				urlConnection.disconnect();

				if (!isCancelled()) {
					// if cancelled, stop download
					if (response == 206 && supportedRanges) {
						List<String> contentRenge = resposeHeaders.get("Content-Range");
						if (contentRenge == null) {
							res = new HttpDownloadResult(51);
							return res;
						} else if (contentRenge.size() == 0) {
							res = new HttpDownloadResult(51);
							return res;
						} else {
							String strRange = (String) contentRenge.get(0);
							// For example, "bytes 0-499/1000" gives end 499 and total 1000; since
							// 1000 is not 500, code 4 asks for the next request to start at 500.
							long rangeEndIndex = Long.valueOf(strRange.substring(strRange.indexOf('-') + 1, strRange.indexOf('/')));
							long rangeTotal = Long.valueOf(strRange.split("/")[1]);
							if (rangeTotal != rangeEndIndex + 1) {
								// range incomplete, continue from the next position
								res = new HttpDownloadResult(4, rangeEndIndex + 1);
								return res;
							}
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			// This can come from opening the local file or from the connection's stream, and both
			// map to 41.
			res = new HttpDownloadResult(41, e);
		} catch (MalformedURLException e) {
			res = new HttpDownloadResult(12, e);
		} catch (IOException e) {
			res = new HttpDownloadResult(12, e);
		} finally {
			// Close all opened stream
			if (bufIn != null) {
				try {
					bufIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (urlIn != null) {
				try {
					urlIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bufOut != null) {
				try {
					bufOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		// A cancelled task returns 6 whatever the earlier outcome, which also ends the loop in
		// doInBackground.
		if (isCancelled()) {
			res = new HttpDownloadResult(6);
		}
		return res;
	}
}
