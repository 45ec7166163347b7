package com.samsung.groupcast.document;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.requests.Request;

import java.util.Comparator;
import java.util.HashMap;
import java.util.PriorityQueue;

/**
 * Helper class that handles the lifecycle of running a sequence of OfficeTask instances
 * through the office engine.
 */
public class OfficeTaskManager implements OfficeTask.OfficeTaskDelegate {

	/**
	 * The singleton instance of the office engine being used to process all tasks
	 */
	private OfficeEngine mEngine;
	
	/**
	 * The currently executing office task
	 */
	private OfficeTask mRunningTask;
	
	/**
	 * Map of pending tasks, keyed by the request they will handle
	 */
	private final HashMap<Request, OfficeTask> mPendingTasksByRequest = new HashMap<Request, OfficeTask>();
	
	/**
	 * Priority queue of pending tasks, the top element always gets processed next.  The special cased
	 * comparator ensures that the ordering of the queue is always based on the request priority of
	 * the tasks, with high values getting processed first and low values later.
	 */
	private final PriorityQueue<OfficeTask> mPendingTasks = new PriorityQueue<OfficeTask>(10, createComparator());

	/**
	 * Constructor
	 */
	public OfficeTaskManager() {
		mEngine = OfficeEngine.getOfficeEngineInstance();
	}
	
	/**
	 * Handles the request for getting the page count of a document.  This will enqueue a PageCountTask
	 * to run on the engine
	 * @param request the request that should be processed
	 */
	public void handlePageCountRequest(PageCountRequest request) {
		Logger.dx(getClass(), "handlePageCountRequest", null, "request", request);
		
		OfficePageCountTask task = new OfficePageCountTask(mEngine, this, request);
		// The task goes into both the queue and the map. processTasks() removes the map entry when
		// it dequeues, so both structures must be updated together.
		mPendingTasks.add(task);
		mPendingTasksByRequest.put(request, task);
		// The task runs at once if nothing else is running. Because run() is synchronous here, a
		// task that completes inside run() starts the next one recursively.
		processTasks();
	}
	
	/**
	 * Handles the request for checking the drm status of a document.  This will enqueue a DrmCheckTask
	 * instance to run on the engine.
	 * @param request the request that should be processed
	 */
	public void handleDrmCheckRequest(DrmCheckRequest request) {
		Logger.dx(getClass(), "handleDrmCheckRequest", null, "request", request);
		
		OfficeDrmCheckTask task = new OfficeDrmCheckTask(mEngine, this, request);
		mPendingTasks.add(task);
		mPendingTasksByRequest.put(request, task);
		processTasks();
	}
	
	/**
	 * Handles the request for rendering a page for a document.  This will enqueue a RenderPageTask
	 * to run on the engine
	 * @param request the request that should be processed
	 */
	public void handleRenderPageRequest(RenderPageRequest request) {
		Logger.dx(getClass(), "handleRenderPageRequest", null, "request", request);
		
		OfficeRenderPageTask task = new OfficeRenderPageTask(mEngine, this, request);
		mPendingTasks.add(task);
		mPendingTasksByRequest.put(request, task);
		processTasks();
	}
	
	/**
	 * Handles a reprioritization of an enqueued request.  This will get the Task instance associated
	 * with the request and re-insert it so the queue is re-sorted by its new priority.
	 * @param request the request whose priority has been changed
	 */
	public void handleRequestPriorityChanged(RenderPageRequest request) {
		// The map entry is kept, so a later priority change for the same request finds the task
		// again and re-sorts it in the queue.
		OfficeTask task = mPendingTasksByRequest.get(request);
		if (task != null) {
			// PriorityQueue does not re-sort an element whose key changes in place. The task has
			// to be removed and added again so its new priority is used.
			mPendingTasks.remove(task);
			mPendingTasks.add(task);
		}
	}
	
	/**
	 * Attempts to dequeue the next enqueued task and run it, based on whether or not
	 * the engine is currently busy
	 */
	private void processTasks() {
		// Only one task uses the engine at a time. While mRunningTask is set, new requests just
		// wait in the queue.
		if (mRunningTask == null) {
			// pop the next element off the queue and run it
			OfficeTask nextTask = null;
			while (nextTask == null && !mPendingTasks.isEmpty()) {
				nextTask = mPendingTasks.poll();
				Request request = nextTask.getRequest();
				mPendingTasksByRequest.remove(request);
				// Invalidated requests are dropped here, at dequeue time, rather than when they
				// are invalidated. The loop keeps polling until it finds a valid task or the queue
				// is empty.
				if (nextTask.getRequest().isInvalidated()) {
					nextTask = null;
				}
			}
			// If every pending task was invalidated, this leaves mRunningTask null, and the next
			// enqueue will start processing again.
			mRunningTask = nextTask;
			if (mRunningTask != null) {
				Logger.dx(getClass(), "processTasks", "dequeued and starting task", "task", mRunningTask);
				mRunningTask.run();
			}
		}
	}
	
	@Override
	public void onTaskComplete(OfficeTask task) {
		// A mismatch is only logged. The running slot is cleared whatever task reports completion.
		if (mRunningTask != task) {
			Logger.dx(getClass(), "onTaskComplete", "running task does not match completed task", 
					"runningTask", mRunningTask, "completedTask", task);
		}
		Logger.dx(getClass(), "onTaskComplete", null, "completedTask", task);
		
		// reset the running task and keep processing the queue
		mRunningTask = null;
		processTasks();
	}
	
	/**
	 * Comparator instance
	 */
	private Comparator<OfficeTask> createComparator() {
		Comparator<OfficeTask> comparator = new Comparator<OfficeTask>() {
			@Override
			public int compare(OfficeTask lhs, OfficeTask rhs) {
				// sort first based on priority, higher priorities first
				int result = rhs.getRequest().getPriority() - lhs.getRequest().getPriority();
				if (result == 0) {
					// if the priority is the same, sort by time, with the most recent timestamps getting higher priority
					long delta = rhs.getRequest().getPriorityTimestamp() - lhs.getRequest().getPriorityTimestamp();
					if (delta != 0) {
						// The long delta is reduced to -1 or 1 instead of being cast to int,
						// because casting a large difference could truncate it or flip its sign.
						result = delta < 0 ? -1 : 1;
					}
				}
				return result;
			}
		};
		return comparator;
	}
}
