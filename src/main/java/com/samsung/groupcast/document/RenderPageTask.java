/*
 * Renders one page: run makes this task the engine's delegate, then renders at once if the
 * document is already fully loaded, or opens it and renders from onDocumentOpened. The engine's
 * output file is renamed to the path in the params. Each outcome completes the request first and
 * then tells the manager the task has ended.
 */
package com.samsung.groupcast.document;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.utility.StringTools;

import java.io.File;

public class RenderPageTask
	extends PolarisTask
{
	public RenderPageTask( PolarisEngine engine, PolarisTaskDelegate delegate,
			RenderPageRequest request )
	{
		super( engine, delegate, request );
	}
	
	@Override
	protected RenderPageRequest getRequest()
	{
		return (RenderPageRequest)super.getRequest();
	}
	
	@Override
	public void run()
	{
		final PolarisEngine engine = getEngine();
		// Set before any engine call so the callbacks reach this task and not the one that ran
		// before it.
		engine.setDelegate( this );
		
		final String startingDocumentPath = getRequest().getParams().getDocumentPath();
		// A document left open by an earlier task is reused, so consecutive pages of one document
		// skip the reload.
		if( engine.isDocumentOpened( startingDocumentPath ) )
		{
			Logger.dx( getClass(), "run", "document already open, rendering page" );
			engine.renderPage( getRequest().getParams() );
		}
		else
		{
			Logger.dx( getClass(), "run", "opening document" );
			engine.openDocument( startingDocumentPath );
		}
	}
	
	@Override
	public void onDocumentOpened( PolarisEngine engine, int pageCount )
	{
		Logger.dx( getClass(), "onDocumentOpened",
				null, "pageCount", pageCount );
		
		engine.renderPage( getRequest().getParams() );
	}
	
	@Override
	public void onDocumentOpenFailed( PolarisEngine engine )
	{
		Logger.wx( getClass(), "onDocumentOpenFailed" );
		
		// Covers both a load error and the engine refusing a document with too many pages.
		onTaskComplete( Result.LOAD_ERROR, null );
	}
	
	@Override
	public void onPageRendered( PolarisEngine engine, String polarisOutputPath )
	{
		final RenderPageParams params = getRequest().getParams();
		
		if( polarisOutputPath == null )
		{
			Logger.wx( getClass(), "onPageRendered",
					"polaris output path is null", "params", params );
			onTaskComplete( Result.IO_ERROR, null );
			return;
		}
		
		final File polarisOutputFile = new File( polarisOutputPath );
		
		final String outputPath = params.getOutputPath();
		final File outputFile = new File( outputPath );
		
		// renameTo reports failure by returning false rather than throwing, so the result must be
		// checked.
		final boolean renamed = polarisOutputFile.renameTo( outputFile );
		if( renamed )
		{
			Logger.dx( getClass(), "onPageRendered", "renamed file", "outputPath", outputPath );
			onTaskComplete( Result.SUCCESS, outputPath );
		}
		else
		{
			Logger.wx( getClass(), "onPageRendered", "failed during rename",
					"source", polarisOutputPath,
					"destination", outputPath );
			onTaskComplete( Result.IO_ERROR, null );
		}
	}
	
	/**
	 * Listeners hear the result before the manager starts the next task.
	 */
	private void onTaskComplete( Result result, String pagePath )
	{
		getRequest().complete( result, pagePath );
		onTaskComplete();
	}
	
	@Override
	public String toString()
	{
		return StringTools.getDebugString( getClass(),
				"params", getRequest().getParams() );
	}
}
