/*
 * Runs a DRM check on the task's engine and turns the engine's open callbacks into results. A
 * successful open means NO_DRM. A failed open means TOO_MANY_PAGE if the engine hit its page
 * limit, otherwise DRM. Each path completes the request with the engine's document path and then
 * finishes the task.
 */
package com.samsung.groupcast.document;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.utility.StringTools;

public class DrmCheckTask extends PolarisTask {
	public DrmCheckTask(PolarisEngine engine, PolarisTaskDelegate delegate, DrmCheckRequest request) {
		super(engine, delegate, request);
	}

	@Override
	public DrmCheckRequest getRequest() {
		return (DrmCheckRequest)super.getRequest();
	}
	
	@Override
	public void run() {
		PolarisEngine engine = getEngine();
		// Becomes the delegate before starting the check so the open callbacks reach this task.
		engine.setDelegate(this);
		
		String documentPath = getRequest().getDocumentPath();
		engine.checkDrmDocument(documentPath);
	}
	
	@Override
	public void onDocumentOpened(PolarisEngine engine, int pageCount) {
		Logger.dx(getClass(), "NO DRM [onDocumentOpened]");

		String path = engine.getDocumentPath();
		onTaskComplete(Result.NO_DRM, path);
	}

	@Override
	public void onDocumentOpenFailed(PolarisEngine engine) {
		Logger.dx(getClass(), "DRM [onDocumentOpenFailed]");
		
		if (engine.isMaxPageReached()) {
			onTaskComplete(Result.TOO_MANY_PAGE, engine.getDocumentPath());
		} else {
			onTaskComplete(Result.DRM, engine.getDocumentPath());
		}
	}
	
	/**
	 * Completes the request first, so listeners hear the result before the task itself is marked
	 * finished.
	 */
	private void onTaskComplete(final Result result, final String path) {
		getRequest().complete(result, path);
		onTaskComplete();
	}
	
	@Override
	public String toString() {
		return StringTools.getDebugString(getClass(),
				"path", getRequest().getDocumentPath());
	}
}
