package com.samsung.groupcast.document;

import com.samsung.groupcast.requests.Request;

/**
 * Abstract base class for a task that uses the OfficeEngine to do some work.
 * Instances of OfficeTask will execute work on the OfficeEngine via the run
 * method.  When the work is complete, a call to onTaskComplete will notify the
 * registered OfficeTaskDelegate.
 */
public abstract class OfficeTask implements Runnable, OfficeEngine.OfficeEngineDelegate {

	/**
	 * OfficeTaskDelegate is the interface for callback responses when an office task
	 * is complete.  Only one delegate method exists for completion, but different call
	 * paths can be created based on the instance of OfficeTask that invoked it.
	 */
	public interface OfficeTaskDelegate {
		/**
		 * Called when an OfficeTask instance is complete.  Note that the invoker only
		 * needs to execute task.run() and wait for this call to come back.  The task
		 * is free to invoke as many operations on the engine as needed during the run
		 * method's execution to complete the task.
		 * @param task the task that is done
		 */
		public void onTaskComplete(OfficeTask task);
	}
	
	/**
	 * The engine used to execute the task's work
	 */
	private final OfficeEngine mEngine;
	
	/**
	 * The delegate to call back when work is complete
	 */
	private final OfficeTaskDelegate mDelegate;
	
	/**
	 * The request associated with this task
	 */
	private final Request mRequest;

	/**
	 * Constructor, takes the engine instance and delegate for the task
	 * @param engine the instance of the engine used by this task
	 * @param delegate the instance of the delegate to callback when the task is complete
	 * @param request the request that started the task
	 */
	public OfficeTask(OfficeEngine engine, OfficeTaskDelegate delegate, Request request) {
		// The delegate is stored without a null check; a null delegate only fails later, when
		// onTaskComplete() is called.
		mEngine = engine;
		mDelegate = delegate;
		mRequest = request;
	}
	
	/**
	 * Protected accessor for the engine instance associated with the task
	 * @return the associated engine instance
	 */
	protected OfficeEngine getEngine() {
		return mEngine;
	}
	
	/**
	 * Protected accessor for the request associated with the task
	 * @return the request
	 */
	protected Request getRequest() {
		return mRequest;
	}
	
	/**
	 * Called by the specific task implementation when it is complete
	 */
	protected void onTaskComplete() {
		// Subclasses must call this exactly once per run. OfficeTaskManager starts no further task
		// until it does, so a missing call stalls the whole queue.
		mDelegate.onTaskComplete(this);
	}

	// default implementations of the OfficeEngineDelegate interface so that derived tasks
	// only need to implement the callbacks they handle 
	public void onInitializeResult(OfficeEngine engine, boolean success) {}
	/**
	 * These no-op defaults are what let a task receive engine callbacks meant for another task and
	 * quietly ignore them.
	 */
	public void onDocumentOpened(final OfficeEngine engine, final int pageCount) {}
	public void onDocumentOpenFailed(OfficeEngine engine) {}
	public void onPageRendered(OfficeEngine engine, String path) {}
}
