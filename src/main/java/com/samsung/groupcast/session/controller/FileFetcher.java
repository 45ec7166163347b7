/*
 * Finds and downloads files over one messaging channel, then copies each download to a path chosen
 * by the subclass. enable must run before any request is started, because it acquires the channel
 * that attempts send on. startRequest files each request under its data key, and the scheduler
 * repeatedly broadcasts a request message until an offer or availability reply arrives or it times
 * out. Channel callbacks then move every request waiting on that key to a 10-hour attempt, forward
 * progress, and finish the requests. Several requests may share one key; they then share one
 * accepted download and one copy per distinct path.
 */
package com.samsung.groupcast.session.controller;

import com.samsung.groupcast.application.IOQueue;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.messaging.BaseChannelListener;
import com.samsung.groupcast.messaging.Channel;
import com.samsung.groupcast.messaging.ConnectionHandle;
import com.samsung.groupcast.messaging.DataKey;
import com.samsung.groupcast.messaging.FileInfo;
import com.samsung.groupcast.messaging.MessagingClient;
import com.samsung.groupcast.messaging.v1.FileAvailabilityInfoV1;
import com.samsung.groupcast.messaging.v1.FileOfferV1;
import com.samsung.groupcast.messaging.v1.FileRequestV1;
import com.samsung.groupcast.requests.Progress;
import com.samsung.groupcast.requests.Request;
import com.samsung.groupcast.requests.RequestScheduler;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.requests.SchedulerDelegate;
import com.samsung.groupcast.utility.FileTools;
import com.samsung.groupcast.utility.MultiMap;
import com.samsung.groupcast.utility.Verify;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A helper class for a SessionFileController that handles retryable issuing of FileRequests.
 */
public abstract class FileFetcher 
{
	/**
	 * Guards most callbacks: while false, scheduler and channel events are ignored, except receive
	 * failures.
	 */
	private boolean mEnabled;
	private final ChannelListener mChannelListener = new ChannelListener();
	private ConnectionHandle mConnection;
	private Channel mChannel;
	private final MessagingClient mMessagingClient;
	private final String mChannelId;
	/**
	 * Data key to every request waiting on it; entries are removed on timeout, invalidation,
	 * success or failure.
	 */
	private final MultiMap<DataKey, FetchFileRequest> mRequests = new MultiMap<>();
	private final RequestScheduler mScheduler = new RequestScheduler();
	
	/**
	 * Creates a new FileFetcher.
	 * @param messagingClient The {@link MessagingClient} to use.
	 * @param channelId The ID of the channel to request files from. 
	 */
	public FileFetcher(MessagingClient messagingClient, String channelId)
	{
		Verify.notNull("messagingClient", messagingClient);
		
		mMessagingClient = messagingClient;
		mChannelId = channelId;
	}
	
	/**
	 * Enables the FileFetcher. 
	 */
	public void enable()
	{
		if (!mEnabled)
		{
			Logger.dx(getClass(), "enable");
			
			mEnabled = true;
			
			mConnection = mMessagingClient.acquireConnection(getClass().getSimpleName());
			mChannel = mMessagingClient.acquireChannel(mChannelId);
			mChannel.addListener(mChannelListener);
		}
	}
	
	/**
	 * Disables the FileFetcher, preventing it from starting new requests, and cancels all pending requests. 
	 */
	public void disable()
	{
		if (mEnabled)
		{
			Logger.dx(getClass(), "disable");
			
			// Attempts are cancelled before the flag drops and the channel is released, so no
			// scheduled attempt runs against a released channel.
			mScheduler.cancelAllAttempts();
			mEnabled = false;
			mChannel.removeListener(mChannelListener);
			mMessagingClient.releaseChannel(mChannel);
			mMessagingClient.releaseConnection(mConnection);
			mChannel = null;
			mConnection = null;
		}
	}
	
	/**
	 * Starts a new fetch file request. 
	 * @param request A {@link FetchFileRequest} to assign to this fetch operation.
	 */
	protected void startRequest(final FetchFileRequest request)
	{
		Logger.dx(getClass(), "onStart");
		
		final DataKey dataKey = request.getDataKey();
		
		// Added before any message is sent, so an offer for this key that arrives early still
		// finds the request.
		mRequests.put(dataKey, request);
		
		request.addListener(new FetchFileListener() {
			@Override
			public void onInvalidated(Request baseRequest)
			{
				// Does nothing once disabled, because mChannel is null by then.
				if (mEnabled)
				{
					mScheduler.cancelAttempts(request);
					// The accepted transfer is cancelled only when this was the last request for
					// the key, so other requests sharing it keep their download.
					mRequests.remove(dataKey, request);
					
					// also cancel any accepted file
					// if we are repsonsible for it
					if (!mRequests.containsKey(dataKey))
						mChannel.cancelAcceptedFile(dataKey);
				}
			}
		});
		
		// Reports searching before the first broadcast.
		request.setProgress(Progress.searching());
		// The scheduler calls onAttempt to broadcast a FileRequestV1 for the key to all nodes and,
		// if no reply stops it under the 4000 and 3 settings, calls onTimeout.
		mScheduler.startAttempts(request, 4000, 3, new SchedulerDelegate() {
			@Override
			public void onAttempt(Request baseRequest)
			{
				if (mEnabled)
				{
					Logger.dx(getClass(), "onAttempt");
					
					FileRequestV1 message = new FileRequestV1(dataKey);
					mChannel.sendMessageToAll(message);
				}
			}
			
			@Override
			public void onTimeout(Request baseRequest)
			{
				if (mEnabled)
				{
					Logger.dx(getClass(), "onTimeout");
					
					// we couldn't find anyone with this dataKey
					
					request.complete(Result.TIMEOUT_ERROR, null);
					mRequests.remove(dataKey, request);
				}
			}
		});
	}
	
	/**
	 * The requests are looked up before the enabled check. Only a reply saying the file is loading
	 * counts; any other reply changes nothing.
	 */
	private void onFileAvailabilityInfoV1(Channel channel, String node, FileAvailabilityInfoV1 message)
	{
		DataKey dataKey = message.getDataKey();
		Collection<FetchFileRequest> requests = mRequests.get(dataKey);
		
		if (mEnabled)
		{
			if (!requests.isEmpty())
			{
				if (message.isLoading())
				{
					for (final FetchFileRequest request : requests)
					{
						final DataKey dataKey_final = dataKey;
						
						// Each waiting request gets one long attempt; 10*60*60*1000 is 36,000,000
						// ms, which fits in an int.
						mScheduler.startAttempt(request, 10*60*60*1000 /* 10 hours*/, new SchedulerDelegate()
						{
							@Override
							public void onTimeout(Request baseRequest)
							{
								if (mEnabled)
								{
									Logger.dx(getClass(), "onTimeout");
									
									// something has gone horribly wrong, so don't bother sending out resolves
									
									request.complete(Result.TIMEOUT_ERROR, null);
									mRequests.remove(dataKey_final, request);
								}
							}
						});
					}
				}
			}
		}
	}
	
	/**
	 * Requests the same key the same way, but also accepts the offer and switches the requests to
	 * downloading.
	 */
	protected void onFileOfferV1(Channel channel, String node, FileOfferV1 offer)
	{
		Logger.dx(getClass(), "onFileOfferV1", null, "node", node, "offer", offer);
		
		DataKey dataKey = offer.getFileInfo().getDataKey();
		Collection<FetchFileRequest> requests = mRequests.get(dataKey);

		if (mEnabled)
		{
			if (!requests.isEmpty())
			{
				for (final FetchFileRequest request : requests)
				{
					final DataKey dataKey_final = dataKey;
					
					mScheduler.startAttempt(request, 10*60*60*1000 /* 10 hours*/, new SchedulerDelegate()
					{
						@Override
						public void onTimeout(Request baseRequest)
						{
							if (mEnabled)
							{
								Logger.dx(getClass(), "onTimeout");
								
								// we should never timeout in download...
								// this is mostly to prevent the transfer taking forever when we are gone
								
								request.complete(Result.TIMEOUT_ERROR, null);
								mRequests.remove(dataKey_final, request);
							}
						}
					});
					
					// Progress changes only after the long attempt is scheduled, so listeners see
					// downloading once the request is bound to this offer.
					request.setProgress(Progress.downloading());
				}
	
				// Accepted once per offer, however many requests share the key.
				channel.acceptFileOffer(offer);
			}
		}
	}
	
	/**
	 * Passes the received and total byte counts to every request still waiting on the key.
	 */
	private void onFileReceiveProgressV1(Channel channel, String node, FileOfferV1 offer, long viewed, long total)
	{
		DataKey dataKey = offer.getFileInfo().getDataKey();
		
		if (mEnabled)
			for (final FetchFileRequest request : mRequests.get(dataKey))
				request.setProgress(Progress.downloading(viewed, total));
	}
	
	/**
	 * Does nothing unless some request still waits on the key, so a duplicate success for an
	 * already finished key is ignored.
	 */
	private void onFileReceiveSuccessV1(Channel channel, String node, FileOfferV1 offer, final String tempFilePath)
	{
		DataKey dataKey = offer.getFileInfo().getDataKey();
		
		if (mEnabled)
		{
			if (mRequests.containsKey(dataKey))
			{
				Logger.dx(getClass(), "onFileReceiveSuccessV1", null, "node", node, "offer", offer, "tempPath", tempFilePath);
				
				// The requests are removed here, so progress or failure events for this key that
				// arrive later find none of them.
				final List<FetchFileRequest> requests = Collections.synchronizedList(new ArrayList<>(mRequests.remove(dataKey)));
				final List<String> destinationPaths = Collections.synchronizedList(new ArrayList<String>());
				
				for (FetchFileRequest request : requests)
				{
					// Attempts are cancelled at once, so no timeout fires while the copy runs in
					// the background.
					mScheduler.cancelAttempts(request);
					
					// Paths are resolved on the calling thread, in the same order as requests, so
					// index i links a request, its path and its result.
					String destinationPath = onGetDestinationPath(request, offer.getFileInfo());
					Verify.notNull("destinationPath", destinationPath);
					
					destinationPaths.add(destinationPath);
				}
	
				// File copying runs on the IO queue, away from the thread that delivered the
				// channel callback.
				IOQueue.post(new Runnable()
				{
					@Override
					public void run()
					{
						{
							final ArrayList<Result> results = new ArrayList<>();
							final HashMap<String, Result> resultsByPath = new HashMap<>();
	
							int n = requests.size();
							
							// copy the file once to each distinct destination
							for (int i = 0; i < n; ++i)
							{
								String destinationPath = destinationPaths.get(i);
								
								if (!resultsByPath.containsKey(destinationPath))
								{
									// 512*1024 is passed to copyFile, that is 524,288; a failed
									// copy gives IO_ERROR for every request with that path.
									boolean success = FileTools.copyFile(tempFilePath, destinationPath, 512*1024);
									Result result = success ? Result.SUCCESS : Result.IO_ERROR;
									
									results.add(result);
									resultsByPath.put(destinationPath, result);
								}
								else
								{
									Result result = resultsByPath.get(destinationPath);
									results.add(result);
								}
							}
							
							// The temporary download is deleted only after every copy has been
							// attempted.
							FileTools.deleteFile(tempFilePath);
							
							// Listeners are notified on the main queue, also when the fetcher
							// was disabled meanwhile.
							MainQueue.post(new Runnable()
							{
								@Override
								public void run()
								{
									{
										// Results, paths and requests share one index, so request
										// i completes with result i and path i.
										int n = requests.size();
										
										for (int i = 0; i < n; ++i)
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
	}
	
	/**
	 * Every request on the key completes with FETCH_FAILURE_ERROR after its attempts are
	 * cancelled; this path does not read the enabled flag.
	 */
	private void onFileReceiveFailureV1(Channel channel, String node, FileOfferV1 offer)
	{
		Logger.dx(getClass(), "onFileReceiveFailureV1", null, "offer", offer);
		
		DataKey dataKey = offer.getFileInfo().getDataKey();
		
		for (FetchFileRequest request : mRequests.remove(dataKey))
		{
			mScheduler.cancelAttempts(request);
			request.complete(Result.FETCH_FAILURE_ERROR, null);
		}
	}
	
	/**
	 * Added to the channel in enable and removed in disable; each callback forwards to the
	 * matching method of the outer fetcher.
	 */
	private class ChannelListener extends BaseChannelListener
	{
		@Override
		public void onFileAvailabilityInfoV1(Channel channel, String node, FileAvailabilityInfoV1 message)
		{
			FileFetcher.this.onFileAvailabilityInfoV1(channel, node, message);
		}
		
		@Override
		public void onFileOfferV1(Channel channel, String node, FileOfferV1 offer)
		{
			FileFetcher.this.onFileOfferV1(channel, node, offer);
		}
		
		@Override
		public void onFileReceiveProgressV1(Channel channel, String node, FileOfferV1 offer, long viewed, long total)
		{
			FileFetcher.this.onFileReceiveProgressV1(channel, node, offer, viewed, total);
		}
		
		@Override
		public void onFileReceiveSuccessV1(Channel channel, String node, FileOfferV1 offer, String tempPath)
		{
			FileFetcher.this.onFileReceiveSuccessV1(channel, node, offer, tempPath);
		}

		@Override
		public void onFileReceiveFailureV1(Channel channel, String node, FileOfferV1 offer)
		{
			FileFetcher.this.onFileReceiveFailureV1(channel, node, offer);
		}
	};
	
	/**
	 * Worker function that is called to determine the path the file associated with the request should be copied to.
	 * @param request The request.
	 * @param fileInfo The file's {@link FileInfo} to use to allow generation of a path based upon it.
	 */
	protected abstract String onGetDestinationPath(FetchFileRequest request, FileInfo fileInfo);
}
