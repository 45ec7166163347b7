/*
 * Renders one page of a document to an image file at the path the request names. run registers the
 * task with the shared OfficeEngine. If the document is already open with a loaded page it renders
 * straight away; otherwise it opens the document first and renders from onDocumentOpened. The
 * engine writes the image into the working directory, and onPageRendered moves that file to the
 * requested output path. The request ends with SUCCESS and the output path, or with LOAD_ERROR or
 * IO_ERROR and a null path.
 */
package com.samsung.groupcast.document;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.utility.StringTools;

import java.io.File;

/**
 * An OfficeTask that renders a Office page as an image.
 */
public class OfficeRenderPageTask extends OfficeTask {

    public OfficeRenderPageTask(OfficeEngine engine, OfficeTaskDelegate delegate, RenderPageRequest request) {
        super(engine, delegate, request);
    }

    @Override
    protected RenderPageRequest getRequest(){
        return (RenderPageRequest)super.getRequest();
    }

    @Override
    public void run() {

        OfficeEngine engine = getEngine();
        engine.setDelegate(this);

        String path = getRequest().getParams().getDocumentPath();

        if(engine.isDocumentOpened(path)) {
            Logger.dx(getClass(), "run", "document already open, rendering page");

            engine.renderPage(getRequest().getParams());
        } else {
            Logger.dx(getClass(), "run", "opening document");
            engine.openDoc(path);
        }
    }

    @Override
    public void onDocumentOpened(OfficeEngine engine, int pageCount) {
        Logger.dx(getClass(), "onDocumentOpened",
                null, "pageCount", pageCount);

        // When the document was not open yet, rendering starts only here, after the asynchronous
        // open has succeeded.
        engine.renderPage(getRequest().getParams());
    }

    @Override
    public void onDocumentOpenFailed(OfficeEngine engine) {
        // Covers failed opens, the 30-page limit and renders that produced no file.
        Logger.wx(getClass(), "[onDocumentOpenFailed] reason :" +  engine.getLastError());
        
        onTaskComplete(Result.LOAD_ERROR, null);
    }

    @Override
    public void onPageRendered(OfficeEngine engine, String OfficeOutputPath) {
        RenderPageParams params = getRequest().getParams();

        if(OfficeOutputPath == null) {
        	
            Logger.wx(getClass(), "onPageRendered","Office output path is null",
            		"params", params);
            onTaskComplete(Result.IO_ERROR, null);
            
        } else {
        	
            File OfficeOutputFile = new File(OfficeOutputPath);
            String outputPath = params.getOutputPath();
            File outputFile = new File(outputPath);

            // File.renameTo moves the engine's file rather than copying it. It returns false
            // instead of throwing, for example when the destination is on another file system, and
            // the task then reports IO_ERROR.
            if(OfficeOutputFile.renameTo(outputFile)) {
            	
                Logger.dx(getClass(),
                		"onPageRendered", "renamed file",
                		"outputPath", outputPath);
                
                onTaskComplete(Result.SUCCESS, outputPath);
                
            } else {
            	
                Logger.wx(getClass(),
                		"onPageRendered", "failed during rename",
                		"source", OfficeOutputPath,
                		"destination", outputPath);
                
                onTaskComplete(Result.IO_ERROR, null);
            }
        }
    }

    /**
     * Records the result and path on the request before the base class's completion step.
     */
    private void onTaskComplete(Result result, String outputPath) {
        getRequest().complete(result, outputPath);
        onTaskComplete();
    }

    @Override
    public String toString()
    {
      return StringTools.getDebugString(getClass(),
    		  "params", getRequest().getParams());
    }
    
}
