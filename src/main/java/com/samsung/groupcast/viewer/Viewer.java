/*
 * Base fragment for content viewers that ties its lifecycle to the hosting activity, which must
 * implement both ViewerDelegate and ContentDeliveryManagerDelegate. onResume acquires the page
 * state context, matches painting mode to the delegate and registers for delivery of the item's
 * content. onDestroy drops primary status, releases the context and unregisters. Gaining or losing
 * primary status runs hooks that move the item's delivery priority between 2 and 1. Delivery
 * callbacks go to empty service hooks for subclasses, and mResumeContext, raised on every pause,
 * voids hook calls that an earlier resume posted.
 */
package com.samsung.groupcast.viewer;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.messaging.v1.PageCommandV1;
import com.samsung.groupcast.requests.Progress;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.session.controller.ContentDeliveryManagerDelegate;
import com.samsung.groupcast.session.controller.PageStateContext;
import com.samsung.groupcast.session.model.ContentItem;
import com.samsung.groupcast.session.model.PageEditNode;
import com.samsung.groupcast.session.model.PageState;
import com.samsung.groupcast.session.model.PageStateNode;
import com.samsung.groupcast.utility.PenSettings;
import com.samsung.groupcast.utility.StringTools;

/**
 * Generic viewer/editor for any type of item. Includes hooks for additional functionality in subclasses.
 */
abstract public class Viewer extends Fragment implements ContentDeliveryListener {

	// ---- ---- Constants ---- ----
	public static final int TYPE_IMAGE_VIEWER = 2;
	public static final int TYPE_DOC_VIEWER = 3;
	public static final int TYPE_COLLAGE_VIEWER = 4;
	public static final int TYPE_UNSUPPORTED_ITEM_VIEWER = 5;

	/**
	 * Argument key under which getItem reads the ContentItem; the fragment's arguments must hold
	 * one before any method that calls getItem runs.
	 */
	protected static final String KEY_ITEM = "ITEM";

	
	protected static final int CONTENT_DATA_UNREQUESTED=0;
	protected static final int CONTENT_DATA_REQUESTED=1;
	protected static final int CONTENT_DATA_FETCHING=2;
	protected static final int CONTENT_DATA_AVAILABLE=3;
	protected static final int CONTENT_DATA_UNAVAILABLE=4;

	// ---- ---- Members ---- ----
	private boolean mIsPrimaryViewer;
	private boolean mShouldPropagatePrimaryViewerStatusChange;
	/**
	 * Raised on every pause; a runnable posted from onResume compares its captured copy against it
	 * and does nothing once a pause has come in between.
	 */
	private int mResumeContext;
	private boolean mPaintingEnabled;

	/**
	 * Null until the first onResume with a delegate attached; released through the delegate in
	 * onDestroy.
	 */
	private PageStateContext mPageStateContext;

	// ---- ---- Properties ---- ----

	/**
	 * Whether this is the primary viewer. The primary viewer is the currently displayed viewer.
	 * 
	 * @return the primary viewer status
	 */
	public boolean isPrimaryViewer() {
		return mIsPrimaryViewer;
	}

	/**
	 * Set whether this is the primary viewer. The primary viewer is the currently displayed viewer.
	 * 
	 * @param isPrimaryViewer
	 *            the primary viewer status
	 */
	public void setIsPrimaryViewer(boolean isPrimaryViewer) {
		// Hooks fire only when the status actually changes, so repeated calls with the same value
		// do nothing.
		if (mIsPrimaryViewer != isPrimaryViewer) {
			mIsPrimaryViewer = isPrimaryViewer;

			// The flag stays set while this viewer is not attached yet; onResume reads it to decide
			// whether to replay the hook on the run loop.
			mShouldPropagatePrimaryViewerStatusChange = true;
			if (mIsPrimaryViewer) {
				onGainedPrimaryViewerStatus();
			} else {
				onLostPrimaryViewerStatus();
			}
			mShouldPropagatePrimaryViewerStatusChange = getActivity() == null;
		}

	}

	/**
	 * Whether this viewer responds to touch gestures to draw.
	 * 
	 * @return drawing mode
	 */
	public boolean isPaintingEnabled() {
		return mPaintingEnabled;
	}

	/**
	 * Set whether this viewer responds to touch gestures to draw.
	 * 
	 * @param isEnabled
	 *            drawing mode
	 */
	public void setPaintingEnabled(boolean isEnabled) {
		// As with primary status, the hooks run only on a real change of value.
		if (mPaintingEnabled != isEnabled) {
			mPaintingEnabled = isEnabled;
			if (mPaintingEnabled) {
				onPaintingEnabled();
			} else {
				onPaintingDisabled();
			}
		}
	}

	/**
	 * Whether this viewer's activity is in a configuration change.
	 * 
	 * @return whether it is changing configuration
	 */
	public boolean isChangingConfigurations() {
		// When detached, getActivity returns null and false is reported instead of throwing.
		return getActivity() == null ? false : getActivity().isChangingConfigurations();
	}

	/**
	 * Whether this viewer's activity is finishing.
	 * 
	 * @return whether the activity is finishing
	 */
	public boolean isFinishing() {
		return getActivity() == null ? false : getActivity().isFinishing();
	}

	// ---- ---- Fragment overrides ---- ----

	@Override
	public void onResume() {
		Logger.dx(getClass(), "onResume", null, "index", getIndex());
		super.onResume();
		if (mShouldPropagatePrimaryViewerStatusChange) {

			// Need to perform the primary viewer status change on the next event on the run loop in case
			// setIsPrimaryViewer was called even before this viewer
			// was attached to the activity. This ensures that when we finally attach to the activity,
			// we propragate the change down to the derived classes.
			final int resumeContext = mResumeContext;
			MainQueue.post(new Runnable() {
				@Override
				public void run() {
					// Example: a resume with mResumeContext 3 posts this; if onPause raises it to
					// 4 before the run loop reaches here, 3 != 4 and the hook is skipped, so a
					// paused viewer gets no stale call.
					if (resumeContext == mResumeContext) {
						if (mIsPrimaryViewer) {
							onGainedPrimaryViewerStatus();
						} else {
							onLostPrimaryViewerStatus();
						}
					}
				}
			});
			mShouldPropagatePrimaryViewerStatusChange = false;
		}

		final ViewerDelegate vd = getViewerDelegate();
		if (vd != null) {
			vd.onViewerCreated(this);

			Logger.dx(getClass(), "onActivityCreated", "acquiring page state context", "index", getIndex());
			// The context is acquired before painting mode is applied because onPaintingEnabled
			// and onPaintingDisabled assume a valid page state context.
			mPageStateContext = vd.onAcquirePageStateContext(this);
			// Painting mode follows the delegate's drawing mode on each resume; the hooks run only
			// if it differs from the current value.
			setPaintingEnabled(vd.isDrawingMode());

		}
		
		// add the viewer to the registration list
		registerForContent();

	}

	@Override
	public void onPause() {
		Logger.dx(getClass(), "onPause", null, "index", getIndex());
		super.onPause();
		// Voids any primary-status runnable posted by the preceding onResume that has not run yet.
		mResumeContext++;
	}

	@Override
	public void onDestroy() {
        Logger.dx(getClass(), "onDestroy", null, "index", getIndex());
		super.onDestroy();
		// Losing primary status first lets onLostPrimaryViewerStatus and its priority update run
		// while the delegate and page state context are still held; the field is cleared directly,
		// so the propagation flag is left alone.
		if (isPrimaryViewer()) {
			mIsPrimaryViewer = false;
			onLostPrimaryViewerStatus();
		}
		ViewerDelegate vd = getViewerDelegate();
		if (vd != null) {
			if (mPageStateContext != null) {
				vd.onReleasePageStateContext(mPageStateContext);
			}
			vd.onViewerDestroyed(this);
		}
		
		// remove the viewer from the registration list
		unregisterFromContent();
		
	}

	// ---- ---- Delegate access ---- ----

	/**
	 * Get the index of this fragment. It is guaranteed to be valid between onResume() and onDestroy()
	 * 
	 * @return The fragment index
	 */
	public int getIndex() {
		ViewerDelegate vd = getViewerDelegate();
		// Returns -1 when no activity is attached; otherwise the delegate supplies the index.
		return vd == null ? -1 : vd.onGetIndex(this);
	}

	/**
	 * The item for this viewer.
	 * 
	 * @return the item
	 */
	public ContentItem getItem() {
		// Throws NullPointerException if no arguments were set; yields null if the key is absent,
		// which then fails in callers that read getContentId.
		return (ContentItem) getArguments().getParcelable(KEY_ITEM);
	}

	/**
	 * The page state context for this viewer. It is guaranteed to be valid between onResume() and onDestroy()
	 * 
	 * @return the page state context
	 */
	protected PageStateContext getPageStateContext() {
		// Null before the first resume with a delegate.
		return mPageStateContext;
	}

	/**
	 * Request manual management over touch events, so sending of the touch events to the pager will not occur until the
	 * viewer releases the lock.
	 */
	protected void requestTouchEventLock() {
		ViewerDelegate vd = getViewerDelegate();
		if (vd != null) {
			vd.onRequestTouchEventLock(this);
		}
	}

	/**
	 * Release manual management over touch events, so sending of the touch events to the pager will resume as usual.
	 */
	protected void releaseTouchEventLock() {
		ViewerDelegate vd = getViewerDelegate();
		if (vd != null) {
			vd.onReleaseTouchEventLock(this);
		}
	}

	/**
	 * Called by super when this viewer gained primary viewer status. Assumes that primary viewer pointer, index, and
	 * page state context are valid.
	 * <p>
	 * The default implementation will adjust the priority of the item associated with this viewer so that the delivery
	 * manager can update it if necessary.
	 */
	protected void onGainedPrimaryViewerStatus() {
		Logger.dx(getClass(), "onGainedPrimaryViewerStatus", null, "index", getIndex());		
		updateContentRequestPriority();
	}

	/**
	 * Called by super when this viewer lost primary viewer status. Assumes that primary viewer pointer, index, and page
	 * state context are valid.
	 * <p>
	 * The default implementation will adjust the priority of the item associated with this viewer so that the delivery
	 * manager can update it if necessary.
	 */
	protected void onLostPrimaryViewerStatus() {
		Logger.dx(getClass(), "onLostPrimaryViewerStatus", null, "index", getIndex());
		updateContentRequestPriority();
	}

	/**
	 * Called by super when painting is enabled. Assumes that page state context is valid.
	 * <p>
	 * The default implementation does nothing.
	 */
	protected void onPaintingEnabled() {
	}

	/**
	 * Called by super when painting is disabled. Assumes that page state context is valid.
	 * <p>
	 * The default implementation does nothing.
	 */
	protected void onPaintingDisabled() {
	}

	/**
	 * Called by the page state context to notify that an edit of this viewer's page is available. Possibly called out
	 * of order, and on background threads.
	 * <p>
	 * The default implementation will discard all edit notifications.
	 */
	public void onPageEdited(PageStateNode pageState, PageEditNode pageEdit) {
	}

	/**
	 * Called by the page state context when a page command is applied. Possibly called out of order, and on background
	 * threads.
	 * <p>
	 * The default implementation does nothing.
	 */
	public void onPageCommandApplied(PageCommandV1 command, PageState pageState) {
	}

	/**
	 * Send a page command request through the delegate.
	 * 
	 * @param pageCommand
	 *            the page command
	 * @return the page state, or null if the page command should not be processed immediately
	 */
	protected PageState sendPageCommand(PageCommandV1 pageCommand) {
		ViewerDelegate vd = getViewerDelegate();
		// Null both when detached and when the delegate defers the command, so callers cannot tell
		// the two apart.
		return vd != null ? vd.onSendPageCommand(pageCommand) : null;
	}

	/**
	 * Update the delivery priority of this {@link Viewer}'s content,
	 * based on whether this {@link Viewer} is the primary {@link Viewer} or not.
	 */
	private void updateContentRequestPriority() {
		ContentDeliveryManagerDelegate da = getDeliveryManagerDelegate();
		// Skipped when detached, since casting a null activity yields null.
		if (da != null) {
			// 2 for the primary viewer, 1 otherwise
			int priority = (isPrimaryViewer()? 2 : 1);
			String contentId = getItem().getContentId();
			da.onChangeContentDeliveryPriority(contentId, priority);
		}
	}

	/**
	 * Get the parent activity implementing the delegate interface.
	 * 
	 * @return the view page parent activity.
	 */
	protected ViewerDelegate getViewerDelegate() {
		// Casting null gives null, so callers check for it; an activity that does not implement
		// ViewerDelegate makes this throw ClassCastException.
		return (ViewerDelegate) getActivity();
	}

	protected ContentDeliveryManagerDelegate getDeliveryManagerDelegate() {
		// Same cast rule as getViewerDelegate, for the delivery-manager side of the activity.
		return (ContentDeliveryManagerDelegate) getActivity();
	}

	@Override
	public String toString() {
		// Calls getIndex and getItem, so it shows index -1 when detached and still needs the item
		// argument.
		return StringTools.getDebugString(getClass(), "index", getIndex(), "item", getItem());
	}

	/**
	 * Get this viewer's current screenshot. The default implementation has none.
	 * 
	 * @return the screenshot as a bitmap.
	 */
	public Bitmap getScreenshot() throws NoScreenshotException {
		// Always throws here; callers must catch NoScreenshotException unless a subclass overrides
		// this.
		throw new NoScreenshotException();
	}

	// ---- ---- Method overrides ---- ----

	/**
	 * Get the pen settings for painting this viewer
	 * 
	 * @return the pen settings
	 */
	protected PenSettings getPenSettings() {
		ViewerDelegate vd = getViewerDelegate();
		// A fresh default PenSettings is returned when detached, so a detached viewer still gets
		// settings.
		return vd == null ? new PenSettings() : vd.onGetPenSettings(this);
	}

	/**
	 * Whether the user is interacting with this viewer's music controls.
	 * 
	 * @return true if the user is interacting with music controls.
	 */
	public boolean isInteractingWithMusicControls(MotionEvent ev) {
		return false;
	}
	
	/** 
	 * register for content delivery changes
	 */	
	protected void registerForContent() {
	    
	    // get the id of the item handled by this viewer
	    final String contentId = getItem().getContentId();
        Logger.dx(getClass(), "registerForContent", null, "index", getIndex(), "contentId", contentId);		

        // The content id is the subscription key; unregisterFromContent must send the same id and
        // listener so the delegate can match the pair. Registration is skipped silently when
        // detached.
        final ContentDeliveryManagerDelegate da = getDeliveryManagerDelegate();
		if(da!=null)
		    da.onRegisterForContentDelivery(contentId, this);
	}	
	
	/**
	 * Mirror of registerForContent, called from onDestroy with the same content id and this viewer
	 * as listener.
	 */
	protected void unregisterFromContent() {
	    
	    // get the id of the item handled by this viewer
	    final String contentId = getItem().getContentId();
        Logger.dx(getClass(), "unregisterFromContent", null, "index", getIndex(), "contentId", contentId);		

        final ContentDeliveryManagerDelegate da = getDeliveryManagerDelegate();
		if(da!=null)
		    da.onUnregisterFromContentDelivery(contentId, this);
	}
	    
	
	@Override
	public void onContentDeliveryComplete(String contentId, Result result, String contentPath) {
		// Delivery callbacks are passed unchanged to overridable service hooks, which do nothing
		// by default.
		serviceContentDeliveryComplete(contentId, result, contentPath);
	}
		
	protected void serviceContentDeliveryComplete(String contentId, Result result, String contentPath) {}
	
	
	@Override
	public void onContentDeliveryProgress(String contentId, Progress progress) {
		// The progress hook receives no content id, only the progress value.
		serviceContentDeliveryProgress(progress);
	}
	
	protected void serviceContentDeliveryProgress(Progress progress) {}
	
	@Override
	public void onContentDeliveryAbort(String contentId) {
		serviceContentDeliveryAbort(contentId);
		
	}
	
	protected void serviceContentDeliveryAbort(String contentId) {}
	
	
	/**
	 * Empty default hook for subclasses; this class never calls it.
	 */
	protected void onManifestChanged() {}
	
	// ---- ---- Nested types ---- ----

	/**
	 * Get the viewer type value
	 * 
	 * @return the viewer type value
	 */
	public abstract int getViewerType();

	/**
	 * Inner, non-static class, so each instance keeps a reference to the Viewer that created it.
	 */
	public class NoScreenshotException extends Exception {
		private static final long serialVersionUID = -9096444557530311212L;
	}

	
	
}
