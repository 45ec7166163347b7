package com.samsung.groupcast.session.controller;

import com.samsung.groupcast.viewer.ContentDeliveryListener;

/**
 * Methods for interacting with, or getting data from the {@link ContentDeliveryManager}. 
 */
public interface ContentDeliveryManagerDelegate 
{
	/**
	 * Register to be notified when we receive progress updates, or when the given content should be aborted. 
	 * @param contentId The ID of the content to fetch.
	 * @param listener A ContentDeliveryListener.
	 */
	public void onRegisterForContentDelivery(String contentId, ContentDeliveryListener listener);
	
	/**
	 * Unregisters from notifications for this particular content, so allow new requests to be issued. 
	 * @param contentId The ID of the content.
	 * @param listener A ContentDeliveryLlistener.
	 */
	public void onUnregisterFromContentDelivery(String contentId, ContentDeliveryListener listener);
	
	/**
	 * Requests that the content delivery manager change the priority of the request for the given content, 
	 * to reflect that it is what the user wants to see, or the is next in the preloading queue.
	 * @param contentId The ID of the content to fetch OR update its prioerity.
	 * @param priority The new priority  of the request, lower representing a higher priority. 
	 */
	public void onChangeContentDeliveryPriority(String contentId, int priority);
}
