/*
 * Decides whether an office document is DRM-locked by driving the shared OfficeEngine through
 * initialize, open and a first-page render, then setting one Result on the request. run registers
 * the task as the engine's delegate and starts initialization, and each engine callback either
 * moves to the next step or completes. An opened document whose first page renders counts as
 * NO_DRM. Open failures are split into DRM, TOO_MANY_PAGE or LOAD_ERROR.
 */
package com.samsung.groupcast.document;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.utility.StringTools;

/**
 * An OfficeTask that checks whether a Office document is DRM locked.
 */
public class OfficeDrmCheckTask extends OfficeTask {

    /**
     * Set in run and read when initialization reports back, because that callback does not carry
     * the path.
     */
    private String path;

    public OfficeDrmCheckTask(OfficeEngine engine, OfficeTaskDelegate delegate, DrmCheckRequest request) {
        super(engine, delegate, request);
    }

    @Override
    public DrmCheckRequest getRequest() {
        return (DrmCheckRequest)super.getRequest();
    }

    @Override
    public void run() {
        OfficeEngine engine = getEngine();
        engine.setDelegate(this);

        path = getRequest().getDocumentPath();

        engine.initService(path);
    }

    @Override
    public void onInitializeResult(OfficeEngine engine, boolean isSuccess) {

        if(isSuccess) {
            engine.checkDrmDocument(path);
        } else {
            Logger.e("OfficeDrmCheckTask", "[onInitializeResult] : initialize failed");
            onTaskComplete(Result.LOAD_ERROR, path);
        }
    }

    @Override
    public void onDocumentOpened(OfficeEngine engine, int pageCount) {
        // A successful open alone is not taken as proof of no DRM; only a rendered first page
        // leads to NO_DRM in onPageRendered.
        engine.renderPageCheck();
    }

    @Override
    public void onDocumentOpenFailed(OfficeEngine engine) {
        Logger.dx(getClass(), "DRM [onDocumentOpenFailed]");
        // Also reached when a page render returns no path. The code treats error -11 as
        // DRM-locked. Otherwise a document over the engine's 30-page limit gives TOO_MANY_PAGE,
        // and anything else gives LOAD_ERROR.
        int errno = engine.getLastError();
        Logger.dx(getClass(), "[onDocumentOpenFailed] error no : " + errno);
        if(errno == -11) {
            onTaskComplete(Result.DRM, engine.getDocumentPath());
        } else if(engine.isMaxPageReached()) {
            onTaskComplete(Result.TOO_MANY_PAGE, engine.getDocumentPath());
        } else{
            onTaskComplete(Result.LOAD_ERROR, engine.getDocumentPath());
        }
    }

    @Override
    public void onPageRendered(OfficeEngine engine, String path) {
        Logger.dx(getClass(), "NO DRM [onDocumentOpened]");
        String mPath = engine.getDocumentPath();
        onTaskComplete(Result.NO_DRM, mPath);
    }



    /**
     * Stores the result on the request before the base class's completion step runs.
     */
    private void onTaskComplete(Result result, String outputPath) {
        getRequest().complete(result, outputPath);
        onTaskComplete();
    }

    @Override
    public String toString() {
        return StringTools.getDebugString(getClass(),
                "path", getRequest().getDocumentPath());
    }

}
