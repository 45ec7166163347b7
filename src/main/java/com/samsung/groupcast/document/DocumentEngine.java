/*
 * Accepts document requests and runs their work on one background HandlerThread, where a
 * PolarisTaskManager lives. The static factories create each request with a Starter, and render
 * requests also get a priority listener. These forward to the single INSTANCE. Each handle method
 * posts a Runnable to the thread's Handler, so all task-manager calls run one at a time on that
 * thread in the order they were posted.
 */
package com.samsung.groupcast.document;

import android.os.Handler;
import android.os.HandlerThread;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.requests.Request;
import com.samsung.groupcast.requests.Starter;

public class DocumentEngine {
	private static final String THREAD_NAME = "DocumentEngineThread";
	private static final int THREAD_PRIORITY = 5;

	/**
	 * Created eagerly, so the worker thread starts when this class is first used.
	 */
	private static final DocumentEngine INSTANCE = new DocumentEngine();
	
	private final TaskManagerThread mTaskManagerThread;
	private final Handler mTaskManagerThreadHandler;

	private DocumentEngine() {
		mTaskManagerThread = new TaskManagerThread(THREAD_NAME, THREAD_PRIORITY);
		mTaskManagerThread.start();
		// getLooper blocks until the thread has prepared its looper. Posted Runnables run only
		// inside loop(), which starts after onLooperPrepared, so they always see a non-null task
		// manager.
		mTaskManagerThreadHandler = new Handler(mTaskManagerThread.getLooper());
	}
	
	private class TaskManagerThread extends HandlerThread {
		private PolarisTaskManager mTaskManager;

		public TaskManagerThread(String name, int priority) {
			super(name, priority);
		}

		@Override
		protected void onLooperPrepared() {
			mTaskManager = new PolarisTaskManager(); // Must be created on TaskManagerThread.
		}
		
		public PolarisTaskManager getTaskManager() {
			return mTaskManager; // Valid only on TaskManagerThread.
		}
	}
	
	public static DocumentEngine getDocumentInstance() {
		return INSTANCE;
	}
	
	public static PageCountRequest createPageCountRequest(String documentPath) {
		Logger.dx(DocumentEngine.class, "createPageCountRequest", null, "path", documentPath);
		
		// The Starter casts back to PageCountRequest and hands the request to the engine thread
		// when it is started.
		final PageCountRequest request = new PageCountRequest(documentPath, new Starter() {
			@Override
			public void start(Request baseRequest) {
				PageCountRequest request = (PageCountRequest)baseRequest;
				DocumentEngine.INSTANCE.handlePageCountRequest(request);
			}
		});
		
		return request;
	}
	
	public static DrmCheckRequest createDrmCheckRequest(String documentPath) {
		Logger.dx(DocumentEngine.class, "createDrmCheckRequest", null, "path", documentPath);
		
		final DrmCheckRequest request = new DrmCheckRequest(documentPath, new Starter() {
			@Override
			public void start(Request baseRequest) {
				DrmCheckRequest request = (DrmCheckRequest)baseRequest;
				DocumentEngine.INSTANCE.handleDrmCheckRequest(request);
			}
		});
		
		return request;
	}
	
	public static RenderPageRequest createRenderPageRequest(RenderPageParams params) {
		Logger.dx(DocumentEngine.class, "createRenderPageRequest", null, "params", params);
		
		final RenderPageRequest request = new RenderPageRequest(params, new Starter() {
			@Override
			public void start(Request baseRequest) {
				RenderPageRequest request = (RenderPageRequest)baseRequest;
				DocumentEngine.INSTANCE.handleRenderPageRequest(request);
			}
		});
		
		// Priority changes on a render request are also forwarded to the engine thread, so the
		// task manager learns of them on its own thread.
		request.addListener(new RenderPageListener() {
			@Override
			public void onPriorityChanged(Request baseRequest) {
				RenderPageRequest request = (RenderPageRequest)baseRequest;
				DocumentEngine.INSTANCE.handleRequestPriorityChanged(request);
			}
		});
		
		return request;
	}
	
	/**
	 * Only posts the work; the task manager is read inside the Runnable because it may be used
	 * only on its own thread.
	 */
	private void handlePageCountRequest(final PageCountRequest request) {
		mTaskManagerThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				PolarisTaskManager taskManager = mTaskManagerThread.getTaskManager();
				taskManager.handlePageCountRequest(request);
			}
		});
	}

	private void handleDrmCheckRequest(final DrmCheckRequest request) {
		mTaskManagerThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				PolarisTaskManager taskManager = mTaskManagerThread.getTaskManager();
				taskManager.handleDrmCheckRequest(request);
			}
		});
	}
	
	private void handleRenderPageRequest(final RenderPageRequest request) {
		mTaskManagerThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				PolarisTaskManager taskManager = mTaskManagerThread.getTaskManager();
				taskManager.handleRenderPageRequest(request);
			}
		});
	}
	
	protected void handleRequestPriorityChanged(final RenderPageRequest request) {
		mTaskManagerThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				PolarisTaskManager taskManager = mTaskManagerThread.getTaskManager();
				taskManager.handleRequestPriorityChanged(request);
			}
		});
	}
}
