package com.samsung.groupcast.httpRequest;

import android.content.Context;

import com.samsung.groupcast.async.AsyncCallBack;
import com.samsung.groupcast.async.AsyncExecutor;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

public class AsyncFileDownloader {
	
	/** Application Context to acquire CacheDir */
	private final Context context;
	
	/**
	 * @param context context used to acquire the cache directory
	 */
	public AsyncFileDownloader(final Context context) {
		this.context = context;
	}
	
	/**
	 * Download file in the cache directory as a temporary file, which has 'afd' prefix.
	 * It's recommended to delete the file after using.
	 * @param urlString
	 * @param callback 
	 */
	public void download(final String urlString, final AsyncCallBack<File> callback) {
		download(urlString, null, callback);
	}

	/**
	 * Download file to dest, or to a temporary file if dest is null
	 * @param urlString
	 * @param dest
	 * @param callback
	 */
	public void download(final String urlString, final File dest, final AsyncCallBack<File> callback) {
		
		final File destationIfNotNullOrCreateTemp;
		try {
			// Creating the temp file can throw. In that case the callback gets the exception
			// synchronously, on the calling thread, and no download starts.
			destationIfNotNullOrCreateTemp = getDestationIfNotNullOrCreateTemp(dest, callback);
		} catch (IOException ie) {
			callback.exceptionOccured(ie);
			return;
		}
		
		runAsyncDownload(urlString, destationIfNotNullOrCreateTemp, callback);
		
	}
	
	private File getDestationIfNotNullOrCreateTemp(final File dest, final AsyncCallBack<File> callback) throws IOException {
		final File destation;
		if (dest == null) {
			/* no destination given, create a temporary file in the cache directory */
			destation = createTemporyFile();
		} else {
			destation = dest;
		}
		
		return destation;
	}
	
	private File createTemporyFile() throws IOException {
		// File names look like "afd<random>.tmp" and go in the app cache directory. Nothing here
		// deletes them; that is left to the caller.
		return File.createTempFile("afd", ".tmp", context.getCacheDir());
	}
	
	private void runAsyncDownload(final String urlString, final File destationIfNotNull, final AsyncCallBack<File> callback) {
		final Callable<File> callable = new FileDownloadCallable(urlString, destationIfNotNull);
		new AsyncExecutor<File>()
			.setCallable(callable)
			.setCallback(callback)
			.execute();
	}
	
	
	public void httpGetting(final String url, final AsyncCallBack<String> callback) {
		runAsyncHttpGetting(url, callback);
	}
	
	private void runAsyncHttpGetting(final String url, final AsyncCallBack<String> callback) {
		final Callable<String> callable = new httpGetCallable(url);
		// The HTTP GET runs off the calling thread, and its result or error is delivered through
		// the callback.
		new AsyncExecutor<String>().setCallable(callable).setCallback(callback).execute();
	}
	

}
