/*
 * Activity extending SharedExperienceActivity; the shown class defines its tag, bundle/extra keys,
 * fragment tags, collection and preference names, a few public fields, and empty peer-change
 * overrides.
 */
package com.samsung.groupcast.application.viewer;

public class ViewerActivity extends SharedExperienceActivity {
/////////////////////////////////////////////////////////////////////////////////////////////////
// TAGS
/////////////////////////////////////////////////////////////////////////////////////////////////
	private static final String TAG = "Viewer";

/////////////////////////////////////////////////////////////////////////////////////////////////
// CONSTANTS
/////////////////////////////////////////////////////////////////////////////////////////////////
	

	private static final int VIEW_PAGER_OFFSCREEN_PAGE_LIMIT = 2;
	private static final int ACTION_BAR_THUMNAIL_STRIP_AUTO_HIDE_DELAYED_DURATION = 4000;
	private static final float VIEW_PAGER_MARGIN_DIPS = 50;

	/**
	 * Distinct int codes for the action-bar state; the value 2 is not assigned among them.
	 */
	private static final int ACTION_BAR_STATE_DEFAULT = 0;
	private static final int ACTION_BAR_STATE_DRAWMODE_ENABLE = 1;
	private static final int ACTION_BAR_STATE_ERASER_ENABLE = 3;

	/**
	 * Key literals do not always match the constant names, e.g. KEY_COLLECTION_NAME_ID holds
	 * "COLLECTION_NAME_STORE_ID", so any other code reading these values must use the literal.
	 */
	private static final String KEY_SAVING_LIST_STORE_ID = "SAVING_LIST_STORE_ID";
	private static final String KEY_COLLECTION_NAME_ID = "COLLECTION_NAME_STORE_ID";
	private static final String KEY_DRAWING_MODE = "DRAWING_MODE_KEY";
	private static final String KEY_PEN_SETTINGS = "PEN_SETTINGS_KEY";
	private static final String KEY_ERASER_SETTINGS = "ERASER_SETTINGS_KEY";
	private static final String KEY_THUMBNAILS_STATE = "THUMBNAILS_STATE_KEY";
	private static final String CAMERA_PHOTO_PATH = "CameraPhotoPath";
	private static final String DELETE_ITEM_ID = "DeleteItemId";
	/**
	 * Each literal is the constant name without the EXTRA_ prefix.
	 */
	private static final String EXTRA_SESSION_STORE_ID = "SESSION_STORE_ID";
	private static final String EXTRA_CONTENT_MAP_STORE_ID = "CONTENT_MAP_STORE_ID";
	private static final String EXTRA_CONTENT_BROKER_ID = "CONTENT_BROKER_ID";
	private static final String EXTRA_COLLECTION_NAME_ID = "COLLECTION_NAME_ID";
	private static final String EXTRA_SHARED_EXPERIENCE_MANAGER_ID = "SHARED_EXPERIENCE_MANAGER_ID";
	private static final String EXTRA_FORCING_TASK_REMOVAL = "FORCING_TASK_REMOVAL";

	/**
	 * Fragment tag literals also differ from some names, e.g. CONFIRMATION_DIALOG is
	 * "RemoveConfirmationDialog"; two tags are protected or public, so other classes can look
	 * these fragments up by them.
	 */
	private static final String TAG_ADD_FILES_FRAGMENTDIALOG = "ADD_FILES_FRAGMENTDIALOG";
	private static final String CONFIRMATION_DIALOG = "RemoveConfirmationDialog";
	private static final String TAG_THUMBNAILS_STRIP = "THUMBNAILS_STRIP";
	private static final String DOC_TOO_LARGE_VIEWER_TAG = "DOC_TOO_LARGE_VIEWER_TAG";
	protected final static String TAG_SESSION_CRASH_DIALOG_FRAGMENT = "SESSION_CRASH_DIALOG_FRAGMENT";
	private static final String TAG_PROGRESS_DIALOG_FRAGMENT = "PROGRESS_DIALOG_FRAGMENT";
	private static final String TAG_SESSION_NO_LONGER_AVAILABLE = "SESSION_NO_LONGER_AVAILABLE";
	public final static String CONTENTS_RESET_CONFIRM_FRAGMENT = "CONTENTS_RESET_CONFIRM_FRAGMENT";
	
	private static final int POPUP_X_POSITION = 0;
	private static final int POPUP_Y_POSITION = 0;

	/**
	 * Public collection names; other classes can refer to them, so changing a literal changes the
	 * name seen everywhere.
	 */
	public static final String IMAGE_COLLECTION_NAME = "MyImages";
	public static final String DOCUMENTS_COLLECTION_NAME = "MyDocumentPages";
	public static final String PHOTO_COLLECTION_NAME = "MyPhoto";
	public static final String MAIN_COLLECTION_NAME = "MyAllFiles";

	/**
	 * Public preference file name and key names; the keys' literals equal their constant names,
	 * including the FROM_EXCTERNAL_APP spelling.
	 */
	public static final String PREFS_NAME = "MyPrefs";
	public static final String PEN_COLOR = "PEN_COLOR";
	public static final String BRUSH_SIZE = "BRUSH_SIZE";
	public static final String ERASER_MODE = "ERASER_MODE";
	public static final String ERASER_SIZE = "ERASER_SIZE";
	public static final String CUSTOM_COLOR = "CUSTOM_COLOR";
	public static final String CUSTOM_COLOR_VALID = "CUSTOM_COLOR_VALID";
	public static final String FROM_EXCTERNAL_APP = "FROM_EXCTERNAL_APP";
	
/////////////////////////////////////////////////////////////////////////////////////////////////
// VARIABLES
/////////////////////////////////////////////////////////////////////////////////////////////////
	 public static int JPEG_SAVE_QUALITY = 100;
	 public static final int UNKNOWN = 0;
	 /**
	  * Public mutable flags that any class can read or set directly.
	  */
	 public boolean isConfirmedContentsReset = false;
	 public boolean mPageIndexShowing = true;
	 private boolean mExistMoreMenu = false;
/////////////////////////////////////////////////////////////////////////////////////////////////
// MAIN METHODS
/////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPeerChanged() {

    }

    /**
     * This override and onPeerChanged above both have empty bodies, so peer-change notifications
     * passed to this class do nothing here.
     */
    @Override
    public void onViewerPeerChanged() {

    }

}
