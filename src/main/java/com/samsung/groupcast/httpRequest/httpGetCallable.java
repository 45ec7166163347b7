package com.samsung.groupcast.httpRequest;

import java.util.concurrent.Callable;

/**
 * Gets the URL and returns the body as a string.
 */
public class httpGetCallable implements Callable<String> {

	private final String url;

	public httpGetCallable(final String url) {
		this.url = url;
	}

	@Override
	public String call() throws Exception {
		return HttpRequestHelper.getInstance().getHttp(url);
	}
}
