/*
 * Finds a document's page count using the task's engine. If the engine already has that path open,
 * it completes at once with the current count. Otherwise it opens the document and completes from
 * the open callbacks: SUCCESS with the count, or LOAD_ERROR with 0.
 */
package com.samsung.groupcast.document;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.utility.StringTools;

public class PageCountTask extends PolarisTask {
	public PageCountTask(PolarisEngine engine, PolarisTaskDelegate delegate, PageCountRequest request) {
		super(engine, delegate, request);
	}

	@Override
	public PageCountRequest getRequest() {
		return (PageCountRequest)super.getRequest();
	}
	
	@Override
	public void run() {
		PolarisEngine engine = getEngine();
		// Set before any engine call so a synchronous or later open callback reaches this task.
		engine.setDelegate(this);

		String documentPath = getRequest().getDocumentPath();
		// Reuses an already open document instead of opening it again.
		if (engine.isDocumentOpened(documentPath)) {
			// Assume the entire process has already succeeded.
			int pageCount = engine.getPageCount();
			Logger.dx(getClass(), "run", "document already open", "pageCount", pageCount);
			onTaskComplete(Result.SUCCESS, pageCount);
		} else {
			Logger.dx(getClass(), "run", "opening document");
			engine.openDocument(documentPath);
		}
	}

	@Override
	public void onDocumentOpened(PolarisEngine engine, int pageCount) {
		Logger.dx(getClass(), "onDocumentOpened", null, "pageCount", pageCount);
		onTaskComplete(Result.SUCCESS, pageCount);
	}

	@Override
	public void onDocumentOpenFailed(PolarisEngine engine) {
		Logger.wx(getClass(), "onDocumentOpenFailed");
		onTaskComplete(Result.LOAD_ERROR, 0);
	}
	
	/**
	 * Completes the request before finishing the task, so listeners receive the count first.
	 */
	private void onTaskComplete(final Result result, final int count) {
		getRequest().complete(result, count);
		onTaskComplete();
	}
	
	@Override
	public String toString() {
		return StringTools.getDebugString(getClass(),
				"path", getRequest().getDocumentPath());
	}
}
