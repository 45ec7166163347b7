/*
 * Reports a document's page count through the shared OfficeEngine. If the engine already has this
 * document open with a page loaded, run completes at once with the cached count. Otherwise it
 * opens the document and completes from the open callback. Any open failure, including the 30-page
 * limit, ends with LOAD_ERROR and a count of 0.
 */
package com.samsung.groupcast.document;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.utility.StringTools;

/**
 * An OfficeTask that gets the number of pages in a document.
 */
public class OfficePageCountTask extends OfficeTask {

    public OfficePageCountTask(OfficeEngine engine, OfficeTaskDelegate delegate, PageCountRequest request) {
        super(engine, delegate, request);
    }

    @Override
    public PageCountRequest getRequest(){
    	return (PageCountRequest)super.getRequest();
    }
    
    @Override
    public void run()
    {
    	OfficeEngine engine = getEngine();
    	engine.setDelegate(this);
    	
    	String path = getRequest().getDocumentPath();
    	
    	// The document is opened without calling initService, so the engine's current service
    	// setup is reused.
    	if(engine.isDocumentOpened(path)){
    		int pageCount = engine.getPageCount();
    		
    		Logger.dx(getClass(), "run", "document already open",
    				"pageCount", pageCount);
    		
    		onTaskComplete(Result.SUCCESS, pageCount);
    		
    	} else {
    		Logger.dx(getClass(), "run", "opening document");
    		engine.openDoc(path);
    	}
    }

	@Override
	public void onDocumentOpened(OfficeEngine engine, int pageCount) {

		Logger.dx(getClass(), "onDocumentOpened",
				null, "pageCount", pageCount);
		
		onTaskComplete(Result.SUCCESS, pageCount);
	}

	@Override
	public void onDocumentOpenFailed(OfficeEngine engine) {
		Logger.wx(getClass(), "onDocumentOpenFailed");
        Logger.e("lhs", "onDocumentOpenFailed");


		onTaskComplete(Result.LOAD_ERROR, 0);
	}
	
	/**
	 * Sets the request's result before the base class's completion step.
	 */
	private void onTaskComplete(Result result, int pageCount){
		getRequest().complete(result, pageCount);
		onTaskComplete();
	}
	
	@Override
    public String toString()
    {
      return StringTools.getDebugString(getClass(),
    		  "path", getRequest().getDocumentPath());
    }
    
}
