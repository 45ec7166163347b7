package com.samsung.groupcast.viewer;

import com.samsung.groupcast.messaging.v1.PageCommandV1;
import com.samsung.groupcast.session.controller.PageStateContext;
import com.samsung.groupcast.session.model.ItemsCollection;
import com.samsung.groupcast.session.model.PageState;
import com.samsung.groupcast.utility.PenSettings;

/**
 * Called perform certain operations the {@link Viewer} cannot perform by itself.
 * 
 */
public interface ViewerDelegate {

	// ---- ---- State Notifications ---- ----

	/**
	 * Called when the given {@link Viewer} has been created and visible.
	 */
	public void onViewerCreated(Viewer viewer);

	/**
	 * Called when the given {@link Viewer} has been destroyed.
	 */
	public void onViewerDestroyed(Viewer viewer);

	// ---- ---- Input Notifications ---- ----

	/**
	 * Request manual management over touch events, so sending of the touch events to the pager will not occur until
	 * {@link #onReleaseTouchEventLock(Viewer)} is called.
	 * 
	 * @param viewer
	 *            the viewer requesting the lock
	 */
	public void onRequestTouchEventLock(Viewer viewer);

	/**
	 * Release manual management over touch events, so sending of the touch events to the pager will resume as usual.
	 * 
	 * @param viewer
	 *            the viewer releasing the lock
	 */
	public void onReleaseTouchEventLock(Viewer viewer);

	
	// ---- ---- Queries ---- ----

	/**
	 * Determines whether input into viewers should result in painting.
	 * 
	 * @return true if viewers should support drawing
	 */
	public boolean isDrawingMode();

	/**
	 * Determines whether paging of the content pager is locked.
	 * 
	 * @return true if paging is locked
	 */
	public boolean isPageLocked();

	/**
	 * Get the index for a viewer fragment
	 * 
	 * @return the index
	 */
	public int onGetIndex(Viewer viewer);

	/**
	 * Get the path of the content item with the given ID
	 * 
	 * @param contentId
	 *            the content item ID
	 * @return the path if it is stored on disk, or null if not
	 */
	public String onGetContentItemPath(String contentId);

	/**
	 * Get the pen settings for painting a viewer
	 * 
	 * @return the pen settings
	 */
	public PenSettings onGetPenSettings(Viewer viewer);

	/**
	 * Get the page state context for managing the associated page
	 * 
	 * @param viewer
	 *            the viewer
	 * @return the page state context
	 */
	public PageStateContext onAcquirePageStateContext(Viewer viewer);

	/**
	 * Release the page state context
	 * 
	 * @param pageStateContext
	 *            the page state context to release
	 */
	public void onReleasePageStateContext(PageStateContext pageStateContext);

	/**
	 * Send a page command request
	 * 
	 * @param pageCommand
	 *            the page command
	 * @return the page state, if available, or null if the page command should not be processed immediately
	 */
	public PageState onSendPageCommand(PageCommandV1 pageCommand);

	/**
	 * Inform the delegate of a request to add a new sub item to the currently active collage.
	 */
	public void onAddNewImageToCollage();

	/**
	 * Get an {@link ItemsCollection} for the given collection.
	 */
	public ItemsCollection onGetCollection(String collectionId);
	
}
