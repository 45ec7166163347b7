/*
 * Fetches files from peers over a hybrid messaging channel and hands them to FetchFileRequest
 * objects grouped by DataKey. enable acquires the connection and channel and attaches a listener
 * that forwards to this class. startRequest broadcasts file requests under the scheduler, and an
 * offer is accepted once for all requests sharing its key. The received temp file is copied to
 * each destination on the IO queue, and the requests are completed on the main queue; subclasses
 * supply the destination path.
 */
package com.samsung.groupcast.legacy.gp2.session.controller;

import com.samsung.groupcast.application.IOQueue;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.core.messaging.BaseChannelListener;
import com.samsung.groupcast.core.messaging.Channel;
import com.samsung.groupcast.core.messaging.ConnectionHandle;
import com.samsung.groupcast.core.messaging.DataKey;
import com.samsung.groupcast.core.messaging.FileInfo;
import com.samsung.groupcast.core.messaging.HybridChannel;
import com.samsung.groupcast.core.messaging.MessagingClient;
import com.samsung.groupcast.legacy.gp2.messaging.v1.FileAvailabilityInfoV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.FileOfferV1;
import com.samsung.groupcast.legacy.gp2.messaging.v1.FileRequestV1;
import com.samsung.groupcast.misc.requests.Progress;
import com.samsung.groupcast.misc.requests.Request;
import com.samsung.groupcast.misc.requests.RequestScheduler;
import com.samsung.groupcast.misc.requests.Result;
import com.samsung.groupcast.misc.requests.SchedulerDelegate;
import com.samsung.groupcast.misc.utility.FileTools;
import com.samsung.groupcast.misc.utility.MultiMap;
import com.samsung.groupcast.misc.utility.Verify;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public abstract class FileFetcher
{
	//################################################################
	//# Private Members
	//################################################################
	private final MessagingClient mMessagingClient;
	private final String mChannelId;
	private final ChannelListener mChannelListener = new ChannelListener();
	/**
	 * Requests still waiting, grouped by key; several may share one key, and each is removed when
	 * it completes, times out, fails or is invalidated.
	 */
	private final MultiMap<DataKey, FetchFileRequest> mRequests = new MultiMap<DataKey, FetchFileRequest>();
	private final RequestScheduler mScheduler = new RequestScheduler();
	
	private ConnectionHandle mConnection;
	private HybridChannel mChannel;
	
	/**
	 * mChannel and mConnection are non-null only while this is true, which is why most callbacks
	 * check it first.
	 */
	private boolean mEnabled;

	
	//################################################################
	//# Constructors
	//################################################################
	public FileFetcher(MessagingClient messagingClient, String channelId)
	{
		Verify.notNull("messagingClient", messagingClient);
		mMessagingClient = messagingClient;
		mChannelId = channelId;
	}
	
	//################################################################
	//# Enabling / Disabling
	//################################################################
	public void enable() {
		if (!mEnabled)
		{
			Logger.dx(getClass(), "enable");
			mEnabled = true;
			
			// The connection is acquired under the concrete subclass's simple name.
			mConnection = mMessagingClient.acquireConnection(getClass().getSimpleName());
			mChannel = mMessagingClient.acquireHybridChannel(mChannelId);
			mChannel.addListener(mChannelListener);
		}
	}
	
	public void disable() {
		if (mEnabled)
		{
			Logger.dx(getClass(), "disable");
			
			// TODO: Cancel outstanding requests?
			mScheduler.cancelAllAttempts();
			
			// Attempts were cancelled above; clearing the flag before releasing the channel makes
			// the guarded callbacks ignore later messages.
			mEnabled = false;
			
			mChannel.removeListener(mChannelListener);
			mMessagingClient.releaseHybridChannel(mChannel);
			mMessagingClient.releaseConnection(mConnection);

			mChannel = null;
			mConnection = null;
		}
	}
	
	//################################################################
	//# Request Starter Interface
	//################################################################
	protected void startRequest(final FetchFileRequest request)
	{
		Logger.dx(getClass(), "onStart");
		final DataKey dataKey = request.getDataKey();
		
		// Registered before the first broadcast so that replies and offers for this key can find
		// the request.
		mRequests.put(dataKey, request);
		
		request.addListener(new FetchFileListener()
		{
			@Override
			public void onInvalidated(Request r)
			{
				// Only this request is dropped; the accepted transfer is cancelled only when no
				// other request still waits on the same key.
				if (mEnabled)
				{
					mScheduler.cancelAttempts(request);
					mRequests.remove(dataKey, request);
					
					if (!mRequests.containsKey(dataKey)) {
						mChannel.cancelAcceptedFile(dataKey);
					}
				}
			}
		});
		
		request.setProgress(Progress.searching());
		// The scheduler calls onAttempt to broadcast a FileRequestV1 for the key to all peers and
		// onTimeout to complete the request with TIMEOUT_ERROR and a null path.
		mScheduler.startAttempts(request, 4000, 3, new SchedulerDelegate()
		{
			@Override
			public void onAttempt(Request r)
			{
				if (mEnabled)
				{
					Logger.dx(getClass(), "onAttempt");
					FileRequestV1 message = new FileRequestV1(dataKey);
					mChannel.sendMessageToAll(message);
				}
			}
			
			@Override
			public void onTimeout(Request r)
			{
				if (mEnabled)
				{
					Logger.dx(getClass(), "onTimeout");
					request.complete(Result.TIMEOUT_ERROR, null);
					mRequests.remove(dataKey, request);
				}
			}
		});
	}
	
	//################################################################
	//# Messaging Callbacks
	//################################################################
	private void onFileAvailabilityInfoV1(Channel channel, String node, final FileAvailabilityInfoV1 message)
	{
		final DataKey dataKey = message.getDataKey();
		Collection<FetchFileRequest> requests = mRequests.get(dataKey);
		
		// When a peer reports that it is still loading the file, each waiting request gets a
		// single attempt with the much longer timeout 36000000, whose delegate defines only
		// onTimeout.
		if (mEnabled && !requests.isEmpty() && message.isLoading())
		{
			for (final FetchFileRequest request : requests)
			{
				mScheduler.startAttempt(request, 36000000, new SchedulerDelegate()
				{
					@Override
					public void onTimeout(Request r)
					{
						if (mEnabled)
						{
							Logger.dx(getClass(), "onTimeout");
							request.complete(Result.TIMEOUT_ERROR, null);
							mRequests.remove(dataKey, request);
						}
					}
				});
			}
		}
	}
	
	protected void onFileOfferV1(Channel channel, String node, FileOfferV1 offer)
	{
		Logger.dx(getClass(), "onFileOfferV1", null,
			"node", node,
			"offer", offer
			);
		final DataKey dataKey = offer.getFileInfo().getDataKey();
		Collection<FetchFileRequest> requests = mRequests.get(dataKey);
		
		// Offers are accepted only for keys that have waiting requests.
		if (mEnabled && !requests.isEmpty())
		{
			for (final FetchFileRequest request : requests)
			{
				mScheduler.startAttempt(request, 36000000, new SchedulerDelegate()
				{
					@Override
					public void onTimeout(Request r)
					{
						if (mEnabled)
						{
							Logger.dx(getClass(), "onTimeout");
							request.complete(Result.TIMEOUT_ERROR, null);
							mRequests.remove(dataKey, request);
						}
					}
				});
				request.setProgress(Progress.downloading());
			}
			
			// One acceptance serves every request for the key; the file is later copied to each
			// request's own destination.
			channel.acceptFileOffer(offer);
		}
	}
	
	private void onFileReceiveProgressV1(Channel channel, String node, FileOfferV1 offer, long complete, long total)
	{
		DataKey dataKey = offer.getFileInfo().getDataKey();
		
		if (mEnabled)
		{
			// The complete and total counts of each update go to every request waiting on the key.
			for (FetchFileRequest request : mRequests.get(dataKey)) {
				request.setProgress(Progress.downloading(complete, total));
			}
		}
	}
	
	private void onFileReceiveSuccessV1(Channel channel, String node, FileOfferV1 offer, final String tempPath)
	{
		final DataKey dataKey = offer.getFileInfo().getDataKey();
		
		if (mEnabled && mRequests.containsKey(dataKey))
		{
			Logger.dx(getClass(), "onFileReceiveSuccessV1", null,
				"node", node,
				"offer", offer,
				"tempPath", tempPath
				);
			// All requests for the key are taken out at once. requests, destinationPaths and the
			// results built later stay index-aligned, so entry i belongs to request i. They are
			// wrapped as synchronized lists because they are read on the IO queue and then the
			// main queue.
			final List<FetchFileRequest> requests = Collections.synchronizedList(new ArrayList<FetchFileRequest>(mRequests.remove(dataKey)));
			final List<String> destinationPaths = Collections.synchronizedList(new ArrayList<String>());
			
			for (FetchFileRequest request : requests)
			{
				mScheduler.cancelAttempts(request);
				// onGetDestinationPath must return a non-null path for every request, and requests
				// may share one.
				String destinationPath = onGetDestinationPath(request, offer.getFileInfo());
				
				// Determine and verify destination path
				Verify.notNull("destinationPath", destinationPath);
				
				// Add destination path to list
				destinationPaths.add(destinationPath);
			}
			
			IOQueue.post(new Runnable()
			{
				@Override
				public void run()
				{
					{
						// Copy temp file to destination(s)
						final ArrayList<Result> results = new ArrayList<Result>();
						final HashMap<String, Result> resultsByPath = new HashMap<String, Result>();
						
						int count = requests.size();
						for (int i = 0; i < count; i++)
						{
							// Get destination path
							String destinationPath = destinationPaths.get(i);
							// Each distinct destination is copied only once: two requests that map
							// to the same path give one copy and two identical results.
							if (!resultsByPath.containsKey(destinationPath))
							{
								boolean success = FileTools.copyFile(tempPath, destinationPath, 524288);
								Result result = (success ? Result.SUCCESS : Result.IO_ERROR);
								
								results.add(result);
								resultsByPath.put(destinationPath, result);
							}
							else
							{
								Result result = resultsByPath.get(destinationPath);
								results.add(result);
							}
						}
						// The temp file is deleted after all copies, whatever their results.
						FileTools.deleteFile(tempPath);
						
						// Completion is posted back to the main queue, so listeners run there
						// rather than on the IO queue.
						MainQueue.post(new Runnable()
						{
							@Override
							public void run()
							{
								{
									int count = requests.size();
									for (int i = 0; i < count; i++)
									{
										FetchFileRequest request = requests.get(i);
										Result result = results.get(i);
										String destinationPath = destinationPaths.get(i);
										request.complete(result, destinationPath);
									}
								}
							}
						});
					}
				}
			});
		}
	}
	
	private void onFileReceiveFailureV1(Channel channel, String node, FileOfferV1 offer)
	{
		Logger.dx(getClass(), "onFileReceiveFailureV1", null,
			"offer", offer
			);
		DataKey dataKey = offer.getFileInfo().getDataKey();
		
		// Every request waiting on the key has its attempts cancelled and is completed with
		// FETCH_FAILURE_ERROR and a null path.
		for (FetchFileRequest request : mRequests.remove(dataKey)) {
			mScheduler.cancelAttempts(request);
			request.complete(Result.FETCH_FAILURE_ERROR, null);
		}
	}
	
	//################################################################
	//# Internal
	//################################################################
	protected abstract String onGetDestinationPath(FetchFileRequest request, FileInfo info);
	
	//################################################################
	//# ChannelListener
	//################################################################
	private class ChannelListener extends BaseChannelListener
	{
		/**
		 * Each override forwards to the same-named method of the enclosing FileFetcher.
		 */
		@Override
		public void onFileAvailabilityInfoV1(Channel channel, String node, FileAvailabilityInfoV1 message) {
			FileFetcher.this.onFileAvailabilityInfoV1(channel, node, message);
		}
		
		@Override
		public void onFileOfferV1(Channel channel, String node, FileOfferV1 message) {
			FileFetcher.this.onFileOfferV1(channel, node, message);
		}
		
		@Override
		public void onFileReceiveProgressV1(Channel channel, String node, FileOfferV1 message, long complete, long total) {
			FileFetcher.this.onFileReceiveProgressV1(channel, node, message, complete, total);
		}
		
		@Override
		public void onFileReceiveSuccessV1(Channel channel, String node, FileOfferV1 message, String tempPath) {
			FileFetcher.this.onFileReceiveSuccessV1(channel, node, message, tempPath);
		}
		
		@Override
		public void onFileReceiveFailureV1(Channel channel, String node, FileOfferV1 message) {
			FileFetcher.this.onFileReceiveFailureV1(channel, node, message);
		}
	}
}
