/*
 * Base for one unit of work on the shared engine: it holds the engine, the manager to notify and
 * the request being served. A subclass starts its work in run and, when engine callbacks end it,
 * calls onTaskComplete so the manager can start the next task. The engine delegate methods do
 * nothing here, so a subclass overrides only the events it needs.
 */
package com.samsung.groupcast.document;

import com.samsung.groupcast.requests.Request;

public abstract class PolarisTask
	implements Runnable, PolarisEngine.PolarisEngineDelegate
{
	public interface PolarisTaskDelegate
	{
		public void onTaskComplete( PolarisTask completedTask );
	}
	
	private final PolarisEngine mEngine;
	private final PolarisTaskDelegate mDelegate;
	private final Request mRequest;
	
	public PolarisTask( PolarisEngine engine, PolarisTaskDelegate delegate, Request request )
	{
		mEngine = engine;
		mDelegate = delegate;
		mRequest = request;
	}
	
	protected PolarisEngine getEngine()
	{
		return mEngine;
	}
	
	protected Request getRequest()
	{
		return mRequest;
	}
	
	/**
	 * Must be called when the task ends; otherwise the manager keeps this as its running task and
	 * no queued task ever starts.
	 */
	protected void onTaskComplete()
	{
		mDelegate.onTaskComplete( this );
	}
	
	@Override
	public void onDocumentOpened( PolarisEngine engine, int pageCount )
	{
	}

	@Override
	public void onDocumentOpenFailed( PolarisEngine engine )
	{
	}

	@Override
	public void onPageRendered( PolarisEngine engine, String pagePath )
	{
	}
}
