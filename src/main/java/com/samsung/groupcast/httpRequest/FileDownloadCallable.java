package com.samsung.groupcast.httpRequest;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Downloads the URL into the given file and returns that file.
 */
public class FileDownloadCallable implements Callable<File> {

	private final String urlString;
	private final File destination;

	public FileDownloadCallable(final String urlString, final File destination) {
		this.urlString = urlString;
		this.destination = destination;
	}

	@Override
	public File call() throws Exception {
		return HttpRequestHelper.getInstance().downlaod(urlString, destination);
	}
}
