/*
 * Runs engine requests one at a time: each handle method wraps its request in a task, queues it by
 * priority, indexes it by request and calls processTasks. processTasks starts a task only when
 * none is running, and onTaskComplete clears the running task and starts the next. Requests
 * invalidated while waiting are dropped when they reach the head of the queue.
 */
package com.samsung.groupcast.document;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.requests.Request;

import java.util.Comparator;
import java.util.HashMap;
import java.util.PriorityQueue;

public class PolarisTaskManager
	implements PolarisTask.PolarisTaskDelegate
{
	/**
	 * Null means the engine is idle and processTasks may start the next queued task.
	 */
	private PolarisTask mRunningTask;
	private final PolarisEngine mEngine = PolarisEngine.getPolarisEngineInstance();
	/**
	 * Lets a priority change find a queued task; entries are removed as soon as the task is
	 * dequeued.
	 */
	private final HashMap<Request, PolarisTask> mPendingTasksByRequest = new HashMap<Request, PolarisTask>();
	private final PriorityQueue<PolarisTask> mPendingTasks =
			new PriorityQueue<PolarisTask>( 10, createComparator() );
	
	public void handlePageCountRequest( PageCountRequest request )
	{
		Logger.dx( getClass(), "handlePageCountRequest", null, "request", request );
		
		PageCountTask task = new PageCountTask( mEngine, this, request );
		mPendingTasks.add( task );
		mPendingTasksByRequest.put( request, task );
		
		// If a task is already running this does nothing, and the new task waits for
		// onTaskComplete.
		processTasks();
	}
	
	public void handleDrmCheckRequest( DrmCheckRequest request )
	{
		Logger.dx( getClass(), "handleDrmCheckRequest", null, "request", request );
		
		DrmCheckTask task = new DrmCheckTask( mEngine, this, request );
		mPendingTasks.add( task );
		mPendingTasksByRequest.put( request, task );
		
		processTasks();
	}
	
	public void handleRenderPageRequest( RenderPageRequest request )
	{
		Logger.dx( getClass(), "handleRenderPageRequest", null, "request", request );
		
		RenderPageTask task = new RenderPageTask( mEngine, this, request );
		mPendingTasks.add( task );
		mPendingTasksByRequest.put( request, task );
		
		processTasks();
	}
	
	/**
	 * A PriorityQueue does not reorder an element already in it, so the task is removed and added
	 * again. It stays in the request map, so a later priority change for it is handled the
	 * same way.
	 */
	public void handleRequestPriorityChanged( RenderPageRequest request )
	{
		final PolarisTask task = mPendingTasksByRequest.get( request );
		if( task != null )
		{
			mPendingTasks.remove( task );
			mPendingTasks.add( task );
		}
	}
	
	private void processTasks()
	{
		if( mRunningTask == null )
		{
			PolarisTask nextTask = null;
			// Invalidated tasks are discarded and the loop keeps polling: with A invalidated ahead
			// of B, A is removed and B starts.
			while( nextTask == null && !mPendingTasks.isEmpty() )
			{
				nextTask = mPendingTasks.poll();
				Request request = nextTask.getRequest();
				mPendingTasksByRequest.remove( request );
				if( nextTask.getRequest().isInvalidated() )
				{
					nextTask = null;
				}
			}
			
			mRunningTask = nextTask;
			if( mRunningTask != null )
			{
				Logger.dx( getClass(), "processTasks", 
						"dequeued and starting task", "task", mRunningTask );
				mRunningTask.run();
			}
		}
	}

	@Override
	public void onTaskComplete( PolarisTask completedTask )
	{
		// A mismatch is only logged; the running task is cleared and the next one started either
		// way.
		if( mRunningTask != completedTask )
		{
			Logger.dx( getClass(), "onTaskComplete",
					"running task does not match completed task",
					"runningTask", mRunningTask, "completedTask", completedTask );
		}
		
		Logger.dx( getClass(), "onTaskComplete",
				null, "completedTask", completedTask );
		
		mRunningTask = null;
		processTasks();
	}
	
	private Comparator<PolarisTask> createComparator()
	{
		return new Comparator<PolarisTask>()
		{
			// Orders higher priority first: with a at 5 and b at 3, 3 - 5 is negative, so a comes
			// out first. On equal priority the later timestamp wins, since a newer a makes y
			// negative.
			public int compare( PolarisTask a, PolarisTask b )
			{
				int x = b.getRequest().getPriority() - a.getRequest().getPriority();
				if( x == 0 )
				{
					long y = b.getRequest().getPriorityTimestamp() - a.getRequest().getPriorityTimestamp();
					if( y == 0 )
					{
						x = 0;
					}
					else
					{
						x = ( y < 0 ) ? -1 : 1;
					}
				}
				return x;
			}
		};
	}
}
