package com.samsung.groupcast.async;

import android.os.AsyncTask;

import java.util.concurrent.Callable;

/**
 * Runs a Callable off the calling thread and hands its result, its exception or its cancellation
 * to the callback on the main thread.
 */
public class AsyncExecutor<T> extends AsyncTask<Void, Void, T> {

	private Callable<T> callable;
	private AsyncCallBack<T> callback;
	private Exception exception;

	public AsyncExecutor<T> setCallable(final Callable<T> callable) {
		this.callable = callable;
		return this;
	}

	public AsyncExecutor<T> setCallback(final AsyncCallBack<T> callback) {
		this.callback = callback;
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected T doInBackground(final Void... params) {
		if (callable instanceof AsyncExecutorAware) {
			((AsyncExecutorAware<T>) callable).setAsyncExecutor(this);
		}
		try {
			return callable.call();
		} catch (Exception e) {
			exception = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(final T result) {
		if (exception != null) {
			callback.exceptionOccured(exception);
		} else {
			callback.onResult(result);
		}
	}

	@Override
	protected void onCancelled() {
		callback.canclled();
	}
}
