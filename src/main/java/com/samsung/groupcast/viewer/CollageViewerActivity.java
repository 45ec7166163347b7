/*
 * Shows the collage pages of a shared session in a swipeable pager and lets the user draw or erase
 * on the current page, add images to the source image collection, and save pages as JPEG files.
 * Launchers park the session objects in ObjectStore and put only integer ids in the intent, which
 * onCreate releases again. onResume builds a CollagePagerAdapter over the main pages collection,
 * fills it from CollagePooler and moves the pager to the session's current page. Shared-experience
 * callbacks then rebuild the adapter, move the pager or hand off to ViewerActivity once no collage
 * pages remain. Saving runs one file per step on IOQueue under mSavingLock and reports back on
 * MainQueue, while pen settings are persisted to shared preferences on every change, pause and
 * destroy.
 */
package com.samsung.groupcast.viewer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.FixedViewPager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.application.IOQueue;
import com.samsung.groupcast.application.IntentTools;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.application.ObjectStore;
import com.samsung.groupcast.fragment.AddFilesDialogFragment;
import com.samsung.groupcast.fragment.EraserDialogFragment;
import com.samsung.groupcast.fragment.InfoDialogFragment;
import com.samsung.groupcast.fragment.MessageDialogFragment;
import com.samsung.groupcast.fragment.PenSettingsDialogFragment;
import com.samsung.groupcast.fragment.ProgressDialogFragment;
import com.samsung.groupcast.fragment.ResolveAdapter;
import com.samsung.groupcast.fragment.ResolveFragmentDialog;
import com.samsung.groupcast.fragment.SaveImageFragment;
import com.samsung.groupcast.fragment.SavingFragment;
import com.samsung.groupcast.graphics.BitmapLoadResult;
import com.samsung.groupcast.graphics.BitmapTools;
import com.samsung.groupcast.messaging.v1.PageCommandV1;
import com.samsung.groupcast.picker.PickerManager;
import com.samsung.groupcast.session.controller.ContentBroker;
import com.samsung.groupcast.session.controller.ContentMap;
import com.samsung.groupcast.session.controller.ManifestGenerator;
import com.samsung.groupcast.session.controller.PageStateContext;
import com.samsung.groupcast.session.controller.SharedExperienceManager;
import com.samsung.groupcast.session.model.CurrentPage;
import com.samsung.groupcast.session.model.ItemsCollection;
import com.samsung.groupcast.session.model.Manifest;
import com.samsung.groupcast.session.model.PageEditNode;
import com.samsung.groupcast.session.model.PageState;
import com.samsung.groupcast.session.model.PageStateNode;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.utility.FileTools;
import com.samsung.groupcast.utility.PenSettings;
import com.samsung.groupcast.utility.RecycleUtils;
import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;
import com.samsung.groupcast.view.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The activity is its own delegate for pager page changes, viewer callbacks, dialog results,
 * picker results and the pen and eraser popups, so all of these callbacks run against the fields
 * below.
 */
public class CollageViewerActivity extends SharedExperienceActivity implements
		FixedViewPager.OnPageChangeListener, ViewerDelegate,
		MessageDialogFragment.MessageDialogFragmentDelegate, PickerManager.PickerManagerDelegate,
		ProgressDialogFragment.ProgressDelegate, SaveImageFragment.Delegate, SavingFragment.Delegate,
		PenSettingsDialogFragment.PenSettingsDelegate, EraserDialogFragment.EraserDelegate,
		ResolveFragmentDialog.Delegate {
	/**
	 * Intent extra keys whose values are ObjectStore ids, not the objects themselves; onCreate
	 * releases each id exactly once.
	 */
	private static final String EXTRA_SESSION_STORE_ID = "SESSION_STORE_ID";
	private static final String EXTRA_CONTENT_MAP_STORE_ID = "CONTENT_MAP_STORE_ID";
	private static final String EXTRA_CONTENT_BROKER_ID = "CONTENT_BROKER_ID";
	private static final String EXTRA_SHARED_EXPERIENCE_MANAGER = "SHARED_EXPERIENCE_MANAGER_ID";
	
	/**
	 * When this extra is present, onCreate finishes at once with no transition, and onDestroy only
	 * reads it for logging.
	 */
	private static final String EXTRA_FORCING_TASK_REMOVAL = "FORCING_TASK_REMOVAL";
	/**
	 * Page gap in density-independent pixels, converted with Environment.dipsToPixels before it is
	 * handed to the pager.
	 */
	private static final float VIEW_PAGER_MARGIN_DIPS = 50;
	
	/**
	 * Bundle key for the picker's pending camera photo path, so a photo being taken survives
	 * recreation of the activity.
	 */
	private static final String CAMERA_PHOTO_PATH = "CameraPhotoPath";

	/**
	 * Action bar states understood by setActionBarState; DEFAULT leaves the buttons untouched.
	 */
	private static final int ACTION_BAR_STATE_DEFAULT = 0;
	private static final int ACTION_BAR_STATE_DRAWMODE_ENABLE = 1;
	private static final int ACTION_BAR_STATE_ERASER_ENALBE = 3;
	/**
	 * Delay in milliseconds before mActionBarHideRunnable runs; every touch-up and key-up cancels
	 * and reposts it, so the bar hides 4000 ms after the last input.
	 */
	private static final int ACTION_BAR_THUMNAIL_STRIP_AUTO_HIDE_DELAYED_DURATION = 4000;
	
	/** for saving items in save state */
	private static final String KEY_SAVING_LIST_STORE_ID = "SAVING_LIST_STORE_ID";
	/**
	 * Holds ObjectStore.getHash() at save time; restoreFromSavedState only releases stored ids
	 * when ObjectStore.isValid accepts this value, and otherwise returns -1.
	 */
	private static final String KEY_OBJECT_STORE_HASH = "OBJECT_STORE_HASH";
	/**
	 * Bundle keys for the last eraser size and the drawing-mode flag, written in
	 * onSaveInstanceState and read back in restoreFromSavedState.
	 */
	private static final String KEY_ERASER_SETTINGS = "ERASER_SETTINGS";
	private static final String KEY_DRAWING_MODE = "DRAWING_MODE_KEY";
	
	/**
	 * Passed to setOffscreenPageLimit, so neighbouring pages keep their viewers alive and
	 * registered in mViewerByContentId.
	 */
	private static final int VIEW_PAGER_OFFSCREEN_PAGE_LIMIT = 2;

	/**
	 * Fragment tag of the session-unavailable dialog; its presence prevents a second copy, and
	 * dismissing it finishes the activity.
	 */
	private static final String TAG_SESSION_NO_LONGER_AVAILABLE = "SESSION_NO_LONGER_AVAILABLE";
	protected static final String TAG_SESSION_CRASH_DIALOG_FRAGMENT = "SESSION_CRASH_DIALOG_FRAGMENT";

	public static final int COLLAGE_IMAGE_FOR_PAGE_LIMIT = 6;
	/**
	 * JPEG quality used by MakeResizedImages when it writes a downscaled copy of a large source
	 * image.
	 */
	private static final int COLLAGE_JPEG_COMPRESS_RATIO = 70;
	public static final String COLLAGE_TRANS_DIR = "collagetrans";
	
	/**
	 * Values retrieved from the options bundle. When paused, the app may need
	 * to restore itself if the system decided to kill this activity.
	 */
	private Bundle mSavedState;

	/**
	 * Created in onCreate before any saved state is restored, because restoreFromSavedState writes
	 * the camera photo path into it.
	 */
	private PickerManager mPickerManager;

	/**
	 * Content id of the page that is currently primary; it is the key getPrimaryViewer uses in
	 * mViewerByContentId.
	 */
	private String mPrimaryViewerContentId;
	/**
	 * Cached by onPrimaryViewerChanged; the save dialog and the eraser clear-all action read this
	 * field, while other code looks the viewer up again through getPrimaryViewer.
	 */
	private Viewer mPrimaryViewer;

	private ActionBar mActionBar;
	private MenuItem mParticipantsMenuItem;
	private MenuItem mDrawMenuItem;

	private TextView mPageIndexTextView;
	private CollagePagerAdapter mViewPagerAdapter;
	private ViewPager mViewPager;

	/**
	 * True while a viewer holds the touch lock; paging stays disabled until it is released.
	 */
	private boolean mViewerTouchEventLockRequested;
	/**
	 * Root view inflated in onCreate and handed to RecycleUtils.recursiveRecycle in onDestroy.
	 */
	private View contentView;
	/**
	 * Toast from the latest long press on an action bar button; onPause cancels it so it does not
	 * outlive the screen.
	 */
	private Toast longClickMessage;
	/**
	 * Drawing mode flag: it disables paging, stops the action bar from auto-hiding, decides
	 * whether a new primary viewer paints, and is carried through the saved-state bundle.
	 */
	private boolean mDrawingModeChecked;

	/**
	 * Number of people in the session: remote user names plus one for the local user.
	 */
	private int mTotalParticipants;

	// resources for action bar
	private ImageButton mActionBarAddFiles;
	/**
	 * Action bar buttons from the custom view; they exist only after onCreate has inflated it,
	 * which is why setActionBarState checks them for null.
	 */
	private ImageButton mActionBarDrawmode;
	private ImageButton mActionBarEraserSettings;
	private FrameLayout mActionBarPenSettings;
	private LinearLayout mActionBarPenSettingsPenToggle;
	private LinearLayout mActionBarParticipants;
	private TextView mActionBarParticipantsText;
	public static final String COLLAGE_IMAGES_COLLECTION_NAME = "MyImages";
	public static final String MAIN_COLLECTION_NAME = "MyCollagePages"; 
	// keep these in sync
	private final String mCollageCollectionName = MAIN_COLLECTION_NAME;
	private final String mImagesCollectionName = COLLAGE_IMAGES_COLLECTION_NAME;
	/**
	 * Hides the action bar after the auto-hide delay; created in onCreate and rescheduled on
	 * input.
	 */
	private Runnable mActionBarHideRunnable;

	/**
	 * Maps each page's content id to its live viewer; filled by onViewerCreated and the adapter's
	 * setPrimaryItem, emptied by onViewerDestroyed, and used to route remote page edits and
	 * commands. Pages without a live viewer simply receive nothing.
	 */
	private final HashMap<String, Viewer> mViewerByContentId = new HashMap<String, Viewer>();

	/**
	 * Size threshold in bytes for MakeResizedImages: a 400 KB source (409600 bytes) is left alone,
	 * while a 600 KB one (614400 bytes) is decoded and checked against the resolution limit.
	 */
	public static int MAX_COLLAGE_SOURCE_FILE_SIZE = 512000;
	
	/**
	 * Participants popup, created lazily in showParticipants; while it is showing, the auto-hide
	 * runnable postpones itself instead of hiding the bar.
	 */
	private InfoDialogFragment mInfo;

	/**
	 * The current saving step; it reposts itself on IOQueue until the list is drained or saving
	 * stops.
	 */
	private Runnable mSavingRunnable;
	/**
	 * Saving progress dialog; null means none is shown, and showSavingDialog creates a dialog only
	 * in that case.
	 */
	private SavingFragment mSavingDialog;

	/**
	 * Starts true and becomes false only at the end of onResume setup; manifest callbacks that
	 * arrive while it is true are dropped.
	 */
	private boolean mPaused = true;
	/**
	 * False while the pager is dragging or settling; drawing mode can only be toggled when this is
	 * true.
	 */
	private boolean mIsViewerScrollStateIdle = true;

	/**
	 * Guards mSavingStop, mSavingList, mSaveResult, mSavingRunnable and mSavingDialog, which the
	 * main thread and the IOQueue step both touch.
	 */
	private final Object mSavingLock = new Object();
	/**
	 * True when no save is running; saveFileRoutine refuses to start a second run while it is
	 * false, and cancel sets it back to true to stop the running step.
	 */
	private boolean mSavingStop = true;
	/**
	 * Pending saves keyed by the page index as a string, so queuing the same page twice keeps only
	 * the last entry. The map is retained in ObjectStore across recreation and resumed in
	 * onResume.
	 */
	private HashMap<String, SavingObjectSync> mSavingList = new HashMap<String, SavingObjectSync>();
	/**
	 * Set from each store result and read once the list is drained, to decide whether the
	 * completion toast is shown.
	 */
	private boolean mSaveResult = false;

	// for pen and eraser settings
	private EraserDialogFragment mEraserSettings;
	/**
	 * Eraser popup; null means hidden, which is what toggleEraserSettingsDialog tests.
	 */
	private EraserDialogFragment mEraserSettingsDialogFragment;
	/**
	 * Last eraser size; on the first switch into eraser mode it is seeded from the rounded pen
	 * size, and it is saved in the instance-state bundle.
	 */
	private Integer mEraserSettingsEraserSize;
	/**
	 * Set around a programmatic dismiss so the popup's own dismiss listener does not call
	 * hideEraserSettingsDialog a second time.
	 */
	private boolean mEraserSettingsInternalDismissCall;

	/**
	 * Same role as mEraserSettingsInternalDismissCall, for the pen popup.
	 */
	private boolean mPenSettingsInternalDismissCall = false;
	private PenSettingsDialogFragment mPenSettingsDialogFragment;
	/**
	 * Single PenSettings instance handed to viewers and popups, so changes made through it are
	 * seen by everyone holding it; reloaded from preferences in onCreate, onResume and
	 * restoreFromSavedState.
	 */
	private PenSettings mPenSettings = new PenSettings();

	/**
	 * The collage pooler is the point of access to the collage image files
	 */
	private final CollagePooler mCollagePooler = CollagePooler.getInstance();

	//
	// == static methods ===============================================================================================
	//

	public static void startActivityTakingOwnershipOfSession(Activity caller, Session session) {
		// Shortest launcher: it forwards with no content map, broker or manager to the fuller
		// overloads below.
		startActivityTakingOwnershipOfSessionAndContentMap(caller, session, null);
	}

	public static void startActivityTakingOwnershipOfSessionAndContentMap(Activity caller, Session session, ContentMap contentMap) {
		startActivityTakingOwnershipOfSessionAndSharingStuff(caller, session, contentMap, null, null);
	}

	public static void startActivityTakingOwnershipOfSessionAndSharingStuff(Activity caller,
			Session session, ContentMap contentMap, ContentBroker contentBroker,
			SharedExperienceManager shareExperienceManager) {
		// Forwards with no collection name and no source intent, so no external URIs are carried
		// over.
		startActivityTakingOwnershipOfSessionAndSharingStuff(caller, session, contentMap, contentBroker,
				shareExperienceManager, null, null);
	}

	/**
	 * Checks the required arguments, then retains each object in ObjectStore and puts only the
	 * returned ids in the intent. The matching releases happen once in onCreate, so starting this
	 * activity hands ownership of these objects to it.
	 */
	public static void startActivityTakingOwnershipOfSessionAndSharingStuff(Activity caller,
			Session session, ContentMap contentMap, ContentBroker contentBroker,
			SharedExperienceManager shareExperienceManager, String collectionName, Intent sourceIntent) {
		Verify.notNull("caller", caller);
		Verify.notNull("session", session);
		Verify.notNull("content broker", contentBroker);
		Verify.notNull("shared experience manager", shareExperienceManager);

		Intent intent = new Intent(App.getInstance(), CollageViewerActivity.class);
		// The new activity opens without a transition animation.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		intent.putExtra(EXTRA_SESSION_STORE_ID, ObjectStore.retain(session));
		intent.putExtra(EXTRA_CONTENT_MAP_STORE_ID, ObjectStore.retain(contentMap));
		intent.putExtra(EXTRA_CONTENT_BROKER_ID, ObjectStore.retain(contentBroker));
		intent.putExtra(EXTRA_SHARED_EXPERIENCE_MANAGER, ObjectStore.retain(shareExperienceManager));

		// Shared URIs are moved, not copied, from the source intent: they are removed there so the
		// source cannot deliver them twice, and onCreate feeds them to onContentPicked.
		if (sourceIntent != null) {
			intent.putParcelableArrayListExtra("URIS_TO_SHARE_FROM_EXTERNAL",
					sourceIntent.getParcelableArrayListExtra("URIS_TO_SHARE_FROM_EXTERNAL"));
			sourceIntent.removeExtra("URIS_TO_SHARE_FROM_EXTERNAL");
			intent.putExtra("FROM_EXCTERNAL_APP", true);
		}

		caller.startActivity(intent);
	}

	/**
	 * Returns true only when the images collection has at least two pages and every page's content
	 * id has a local path in contentMap. For example, three images with one path still missing
	 * give false, and a single fully downloaded image also gives false.
	 */
	public static boolean isCollageReady(Session session, ContentMap contentMap) {
		boolean ret = false;

		if (contentMap != null && session != null
				&& session.getManifest() != null && session.getManifest().getCollection(COLLAGE_IMAGES_COLLECTION_NAME) != null) {
			ItemsCollection collection = session.getManifest().getCollection(COLLAGE_IMAGES_COLLECTION_NAME);
			if (collection.getPageCount() >= 2) {
				ret = true;
				for (int i = 0; i < collection.getPageCount(); i++) {
					if (contentMap.getContentPath(collection.getPageContentId(i)) == null) {
						ret = false;
						break;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Counts remote user names plus one for the local user, and falls back to 1 when there is no
	 * manager or session channel yet.
	 */
	private int getUsersCount() {
		int totalParticipants = 1;
		if (getSharedExperienceManager() != null && getSharedExperienceManager().getSessionChannel() != null) {
			totalParticipants = getSharedExperienceManager().getSessionChannel().getUsersName().size() +1;
		}

		return totalParticipants;
	}

	//
	// == Activity overrides ===========================================================================================
	//

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.wx(getClass(), "onCreate", null, "version", App.getVersionName(), "intent", getIntent());

		Intent intent = getIntent();
		
		getActionBar().setDisplayShowTitleEnabled(false);
		// Forced task removal: super.onCreate must still run before finishing, and
		// overridePendingTransition(0, 0) suppresses the closing animation; no layout is built.
		if (intent.hasExtra(EXTRA_FORCING_TASK_REMOVAL)) {
			super.onCreate(savedInstanceState);
			Logger.wx(getClass(), "onCreate", "started to force task removal, finishing");
			super.finish();

			//
			// after calling super.finish(), no animation will occur
			//
			overridePendingTransition(0, 0);
			return;
		} else {
			// The picker is created before either branch below, because restoreFromSavedState
			// writes the saved camera photo path into it.
			mPickerManager = new PickerManager();
			mPickerManager.setDelegate(this);

			// Fresh launch: the stored objects are released using the intent ids, and an id of 0
			// is used when an extra is missing.
			if (savedInstanceState == null) {
				super.onCreate(savedInstanceState);

				Logger.wx(getClass(), "onCreate", "no saved state, creating session from intent");
				int sessionId = intent.getIntExtra(EXTRA_SESSION_STORE_ID, 0);
				int contentBrokerId = intent.getIntExtra(EXTRA_CONTENT_BROKER_ID, 0);
				int sharedExperienceManagerId = intent.getIntExtra(EXTRA_SHARED_EXPERIENCE_MANAGER, 0);
				int contentMapId = intent.getIntExtra(EXTRA_CONTENT_MAP_STORE_ID, 0);
				Session session = (Session)ObjectStore.release(sessionId);
				ContentBroker contentBroker = (ContentBroker)ObjectStore.release(contentBrokerId);
				SharedExperienceManager sharedExperienceManager = (SharedExperienceManager)ObjectStore.release(sharedExperienceManagerId);
				// The content map is released only to free its store slot; page paths are later
				// read through getContentBroker().getContentMap().
				ObjectStore.release(contentMapId);
				
				// Without a session the method returns before any layout is set up; onResume then
				// sees no session and shows the same dialog.
				if (session == null) {
					Logger.dx(getClass(), "onCreate", "session not available");
					showSessionNoLongerAvailableDialog();
					return; // abort
				}
				setShareExperienceObjects(session, contentBroker, sharedExperienceManager);
			} else {
				Logger.wx(getClass(), "onCreate", "restoring saved state");
				// mSavedState must be set before restoreFromSavedState, which reads it; on failure
				// super.onCreate receives null so the framework does not restore fragments from
				// the unusable bundle.
				mSavedState = savedInstanceState;
				
				if (restoreFromSavedState() < 0) {
					super.onCreate(null);
					Logger.dx(getClass(), "onCreate", "session not available");
					showSessionNoLongerAvailableDialog();
				} else {
					super.onCreate(savedInstanceState);
				}
			}

			Logger.dx(getClass(), "onCreate", null, "session", getSession());
			// The shared viewer layout is reused, with its bottom bar hidden for collages.
			contentView = getLayoutInflater().inflate(R.layout.viewer, null);
			setContentView(contentView);
			LinearLayout ll = (LinearLayout)findViewById(R.id.viewer_bottom_layout);
			if (ll != null) {
				ll.setVisibility(View.GONE);
			}
			// Initialize resources for action bar.

			mActionBar = getActionBar();
			LayoutInflater inflater = getLayoutInflater();
			// Custom action bar view; every button shares one click listener and one long-click
			// listener that dispatch on the view id.
			View v = inflater.inflate(R.layout.viewer_custom_action_bar, null);

			mActionBarAddFiles = (ImageButton)v.findViewById(R.id.action_bar_item_add_files);
			mActionBarAddFiles.setImageResource(R.drawable.tag_action_bar_icon_add_images_selector);
			mActionBarAddFiles.setOnClickListener(actionBarTouchListener);
			mActionBarAddFiles.setOnLongClickListener(actionBarLongClickListener);

			// The collage button in the shared action bar layout is hidden here, and its click
			// case does nothing.
			ImageButton mActionBarCollage = (ImageButton)v.findViewById(R.id.action_bar_item_collage);
			mActionBarCollage.setVisibility(View.GONE);

			mActionBarDrawmode = (ImageButton)v.findViewById(R.id.action_bar_item_drawing_mode);
			mActionBarDrawmode.setOnClickListener(actionBarTouchListener);
			mActionBarDrawmode.setOnLongClickListener(actionBarLongClickListener);

			mActionBarEraserSettings = (ImageButton)v.findViewById(R.id.action_bar_item_eraser);
			mActionBarEraserSettings.setOnClickListener(actionBarTouchListener);
			mActionBarEraserSettings.setOnLongClickListener(actionBarLongClickListener);

			mActionBarPenSettings = (FrameLayout)v.findViewById(R.id.action_bar_item_pen_settings);
			mActionBarPenSettings.setOnClickListener(actionBarTouchListener);
			mActionBarPenSettings.setOnLongClickListener(actionBarLongClickListener);

			mActionBarPenSettingsPenToggle = (LinearLayout)mActionBarPenSettings.findViewById(R.id.action_bar_item_pen_settings_color);
			mActionBarParticipants = (LinearLayout)v.findViewById(R.id.action_bar_item_participants_info);
			mActionBarParticipants.setOnClickListener(actionBarTouchListener);
			mActionBarParticipants.setOnLongClickListener(actionBarLongClickListener);

			mActionBarParticipantsText = (TextView)v.findViewById(R.id.action_bar_item_participants_info_text);

			// get action bar
			mActionBar.setDisplayShowHomeEnabled(true);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			if (App.isTablet()) {
				mActionBar.setDisplayShowTitleEnabled(true);
				mActionBar.setTitle(R.string.start_make_collage);
			} else {
				mActionBar.setDisplayShowTitleEnabled(false);
			}
			ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);

			// Clears the relative horizontal gravity bits and sets END, so the custom view sits at
			// the end of the action bar.
			params.gravity = params.gravity & ~Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK | Gravity.END;
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setCustomView(v, params);
			// Focus on the custom view lets key navigation start in the action bar.
			mActionBar.getCustomView().requestFocus();

			mViewPager = (ViewPager)findViewById(R.id.view_pager);
			mViewPager.setPageMargin(Environment.dipsToPixels(VIEW_PAGER_MARGIN_DIPS));
			mViewPager.setOffscreenPageLimit(VIEW_PAGER_OFFSCREEN_PAGE_LIMIT);
			mViewPager.setOnPageChangeListener(this);
			mViewPager.setFocusable(true);

			mPageIndexTextView = (TextView)findViewById(R.id.page_index_text_view);
			mPageIndexTextView.setVisibility(View.GONE);
			// The pooler reports content delivery events back to this activity.
			mCollagePooler.setContentDeliveryManagerDelegate(this);

			mTotalParticipants = getUsersCount();
			if (mActionBarParticipantsText != null) {
				mActionBarParticipantsText.setText(StringTools.getParticipantsString(mTotalParticipants));
			}
			// If the participants popup is open, the runnable reposts itself for another full
			// delay instead of hiding the bar. While paused it does nothing, and hideActionBar
			// itself keeps the bar visible in drawing mode.
			mActionBarHideRunnable = new Runnable() {
				@Override
				public void run() {
					if (mInfo != null && mInfo.isShowing()) {
						MainQueue.postDelayed(this, ACTION_BAR_THUMNAIL_STRIP_AUTO_HIDE_DELAYED_DURATION);
					} else if (!mPaused) {
						hideActionBar();
					}
				}
			};
			mTotalParticipants = getUsersCount();
			if (mActionBarParticipantsText != null) {
				mActionBarParticipantsText.setText(StringTools.getParticipantsString(mTotalParticipants));
			}
			//load previous penSettings, if there are none, load default
			mPenSettings = loadPreferences();
			
			
			// Images shared from another app go straight into the images collection through
			// onContentPicked, and the extra is removed so a recreation does not add them again.
			// An empty list shows a short toast and finishes.
			if (intent.hasExtra("URIS_TO_SHARE_FROM_EXTERNAL")) {
				ArrayList<Uri> uris = intent.getParcelableArrayListExtra("URIS_TO_SHARE_FROM_EXTERNAL");
				if (uris != null && uris.size() > 0) {
					onContentPicked(mPickerManager, uris, COLLAGE_IMAGES_COLLECTION_NAME);
					intent.removeExtra("URIS_TO_SHARE_FROM_EXTERNAL");
				} else {
					Toast.makeText(getApplicationContext(), "launched by share via but no content!!", Toast.LENGTH_SHORT).show();
					finish();
				}
			}

		}
	}
	

	@Override
	protected void onResume() {
		Logger.dx(getClass(), "onResume");
		super.onResume();
		
		// restore state saved by onSaveInstanceState
		restoreFromSavedState();

		// Paging state is recomputed first because a drawing mode restored from the bundle must
		// block swiping.
		updateViewPagerPagingEnabledState();

		// Pen settings are reloaded so the color swatch on the pen button matches the stored pen
		// color.
		mPenSettings = loadPreferences();
		if(mActionBarPenSettingsPenToggle != null && mPenSettings != null)
		{
			mActionBarPenSettingsPenToggle.setBackgroundColor(mPenSettings.getColor());
		}
		
		
		// No session: the dialog is shown, and its dismissal finishes the activity.
		if (getSession() == null) {
			mPaused = false;
			showSessionNoLongerAvailableDialog();
		} else if (getSession() == null || getSession().getManifest() == null
				|| getSession().getManifest().getCollection(MAIN_COLLECTION_NAME) == null) {
			// Reached when the manifest has no main pages collection; after logging what is
			// missing, the session goes to ViewerActivity and this activity finishes.
			Logger.dx(getClass(), "onResume mSession:" + getSession());
			if (getSession() != null) {
				Logger.dx(getClass(), "onResume getManifest():" + getSession().getManifest());
				if (getSession().getManifest() != null) {
					Logger.dx(getClass(), " onResume getCollection():"
							+ getSession().getManifest().getCollection(MAIN_COLLECTION_NAME));
				}
			}
			openViewerActivity();
			finish();
		} else {
			if (getManifest().getCollection(MAIN_COLLECTION_NAME) == null && getManifest().getCollection(MAIN_COLLECTION_NAME) != null ) {
				Logger.wx(getClass(), "Inside CollageViewActivity but new manifest states that there are no pages :(");
				openViewerActivity();
				finish();
			} else {
				//Collage is ready
				if (mViewPagerAdapter == null) {
					// The adapter is built once per activity. Its setPrimaryItem maps the viewer's
					// page number to a content id, clamping numbers past the end to the last page
					// (page count 3 and page number 5 give index 2), registers the viewer and
					// makes it primary.
					mViewPagerAdapter = new CollagePagerAdapter(getFragmentManager(), getSession(), MAIN_COLLECTION_NAME) {
						@Override
						public void setPrimaryItem(ViewGroup container, int position, Object object) {
							super.setPrimaryItem(container, position, object);

							// The blank stand-in page of the adapter is no Viewer.
							Viewer viewer = object instanceof Viewer ? (Viewer)object : null;
							if (viewer != null && viewer.getItem() != null && getManifest() != null && getManifest().getCollection(MAIN_COLLECTION_NAME) != null) {
								int idx = ((CollageViewer)viewer).getPageNum();
								if (idx >= getManifest().getCollection(MAIN_COLLECTION_NAME).getPageCount())
									idx = getManifest().getCollection(MAIN_COLLECTION_NAME).getPageCount() -1;
								String contentId = getManifest().getCollection(MAIN_COLLECTION_NAME).getPageContentId(idx);
									
								if (contentId != null) {
									mViewerByContentId.put(contentId, viewer);
									setPrimaryViewer(contentId);
								}
							}
						}
					};

					// The adapter must be attached before reloadAdapter, which fills its page
					// slots from the pooler.
					mViewPager.setAdapter(mViewPagerAdapter);

					reloadAdapter();
				}
				// The gesture detector is created here, not in onCreate, and dispatchTouchEvent
				// relies on it existing.
				if (mGestureDetector == null) {
					mGestureDetector = new GestureDetector(this, mGestureListener);
				}
				// Moves the pager to the session's current page only when that content id maps
				// into the range of the main collection; other indexes are just logged.
				String contentId = null;
				if(getSession().getCurrentPage(MAIN_COLLECTION_NAME) != null)
				{
					contentId = getSession().getCurrentPage(MAIN_COLLECTION_NAME).getContentId();
				}
				
				if (contentId != null) {
					if(getManifest() != null && getManifest().getCollection(MAIN_COLLECTION_NAME) != null)
					{
						int index = getManifest().getCollection(MAIN_COLLECTION_NAME).getPageIndex(contentId);
						if(index>=0 && index < getManifest().getCollection(MAIN_COLLECTION_NAME).getPageCount() )
						{
							Logger.i("collage", "onresume setcurrentpage:"+index);
							mViewPager.setCurrentItem(index, true);
						}
						else
							Logger.logCallerInfo("index : "+index);
					}
					else
					{
						Logger.logCallerInfo("Error!!!");
					}
				}
				// When isManifestGenerated() reports true, the add-files progress dialog is shown
				// again, or the existing one is reset to 0%.
				if (isManifestGenerated()) {
					showAddFilesProgressDialog();
				}

				hideUserInterfaceChrome();

				// Restarts the auto-hide timer so the bar hides 4000 ms after resume.
				MainQueue.cancel(mActionBarHideRunnable);
				MainQueue.postDelayed(mActionBarHideRunnable, ACTION_BAR_THUMNAIL_STRIP_AUTO_HIDE_DELAYED_DURATION);
				// saving section
				if (!mSavingList.isEmpty()) {
					// restart=true resumes the saving list restored from the bundle instead of
					// building a new one.
					saveFileRoutine(true, false, false);
				}
				// mPaused is cleared only after setup, so manifest callbacks before this point
				// never meet a missing adapter.
				mPaused = false;
				mTotalParticipants = getUsersCount();
				if (mActionBarParticipantsText != null) {
					mActionBarParticipantsText.setText(StringTools.getParticipantsString(mTotalParticipants));
				}
				// Restores the drawing-mode buttons, picking the eraser state when the stored pen
				// settings are in eraser mode.
				if(mDrawingModeChecked)
				{
					if(mPenSettings.getEraserMode())
						setActionBarState(ACTION_BAR_STATE_ERASER_ENALBE);
					else
						setActionBarState(ACTION_BAR_STATE_DRAWMODE_ENABLE);
				}

				// Announces this activity on the session channel under the collection name;
				// onPause makes the matching leaveActivity call.
				if (getSharedExperienceManager() != null) {
					getSharedExperienceManager().getSessionChannel().getUserInfo().joinActivity(MAIN_COLLECTION_NAME);
				}
			}
		}
	}
	
	/**
	 * Rebuilds the pager content: the pooler's list is updated from the session id and the main
	 * collection, then each pooled image i is placed into adapter slot i. Any missing session,
	 * manifest, collection, pages, pooler or adapter finishes the activity.
	 */
	private void reloadAdapter() {	
		int pages = 0;
		
		if (getSession() != null && getSession().getSessionId() != null && getManifest() != null
				&& getManifest().getCollection(MAIN_COLLECTION_NAME) != null
				&& getManifest().getCollection(MAIN_COLLECTION_NAME).getPageCount() != 0) {	
			if (mCollagePooler != null && mViewPagerAdapter != null) {	
				mCollagePooler.updateList(getSession().getSessionId(), getManifest().getCollection(MAIN_COLLECTION_NAME));	
				mViewPagerAdapter.setSession(getSession());	
				
				for (int i=0; i< mCollagePooler.size();i++) {	
					mViewPagerAdapter.setCollection(i,	
							mCollagePooler.getCollagedImage(i));	
				}	
				Logger.logCallerInfo("[GP_COLLAGE] pages generated = " + pages);	
			} else {	
				Logger.logCallerInfo("[GP_COLLAGE] mCollagePooler or mViewPagerAdapter is null");	
				finish();	
			}	
		} else {	
			Logger.logCallerInfo("[GP_COLLAGE] not able to make collage");
			finish();
		}
	}	

	@Override
	protected void onPause() {
		Logger.dx(getClass(), "onPause", null, "isChangingConfigurations",
				isChangingConfigurations());

		// The long-press toast is cancelled and pen settings are saved before super.onPause.
		if (longClickMessage != null) {
			longClickMessage.cancel();
		}
		savePreferences(mPenSettings);
		if (mEraserSettingsDialogFragment != null) {
			mEraserSettingsEraserSize = mEraserSettingsDialogFragment.getEraserSize();
			
		}

		super.onPause();

		// From here on, manifest callbacks are dropped and the auto-hide runnable has no effect
		// until onResume.
		mPaused = true;

		// The pending hide is cancelled and the user leaves the channel activity, mirroring
		// onResume.
		MainQueue.cancel(mActionBarHideRunnable);
		if (getSharedExperienceManager() != null) {
			getSharedExperienceManager().getSessionChannel().getUserInfo().leaveActivity(MAIN_COLLECTION_NAME);
		}
	}

	@Override
	protected void onDestroy() {
		// View bitmaps are recycled and outstanding content requests cleared before
		// super.onDestroy.
		RecycleUtils.recursiveRecycle(contentView);
		if(getContentBroker() != null)
		{
			getContentBroker().clearContentRequests();
		}

		boolean forcingTaskRemoval = getIntent().hasExtra(EXTRA_FORCING_TASK_REMOVAL);

		Logger.dx(getClass(), "onDestroy", null, "isChangingConfigurations", isChangingConfigurations(), "isFinishing", isFinishing(), "forcingTaskRemoval", forcingTaskRemoval);
		super.onDestroy();

		// The saved state and the collage pool survive only a configuration change that is not
		// finishing. Rotation keeps the pool; finishing, or destruction for any other reason,
		// clears both.
		if (!isChangingConfigurations() || isFinishing()) {
			clearSavedState();
			CollagePooler.ClearPool();
		}
		
		// An open pen popup is dismissed, and the pen settings are saved one last time.
		if (mPenSettingsDialogFragment != null
				&& mPenSettingsDialogFragment.isShowing()) {
			mPenSettingsDialogFragment.dismiss();
		}
		hideEraserSettingsDialog();
		savePreferences(mPenSettings);
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.dx(getClass(), "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		
		// clear previously saved state
		clearSavedState();
		
		if (mPickerManager != null) {
			outState.putString(CAMERA_PHOTO_PATH, mPickerManager.getCameraPhotoPath());
		}
		
		// The store hash is always written, so restore can tell whether the stored ids still
		// belong to a valid store.
		outState.putInt(KEY_OBJECT_STORE_HASH, ObjectStore.getHash());
		if (!mSavingList.isEmpty()) {
			// The pending saving list is retained in ObjectStore and only its id goes into the
			// bundle.
			outState.putInt(KEY_SAVING_LIST_STORE_ID, ObjectStore.retain(mSavingList));
		}
		if (mEraserSettingsEraserSize != null) {
			outState.putInt(KEY_ERASER_SETTINGS, mEraserSettingsEraserSize);
		}
		outState.putBoolean(KEY_DRAWING_MODE, mDrawingModeChecked);
		
		MainQueue.cancel(mActionBarHideRunnable);

		savePreferences(mPenSettings);
		// outState is also kept in mSavedState, so when the same instance resumes without being
		// recreated, onResume's restoreFromSavedState takes the retained saving list back.
		mSavedState = outState;
	}

	/**
	 * Restores activity state saved by {@see onSaveInstanceState(Bundle)}
	 * Normally this method restores state which might be lost at activity restart.
	 * E.g., saving file paths and recorded states on activity rotations. For results of activity on
	 * various states, {@see clearSavedState()}
	 * 
	 * @return 0 if restored successfully, otherwise -1
	 */
	private int restoreFromSavedState() {
		Logger.dx(getClass(), "restoreFromSavedState", null, "savedState", mSavedState);
		if (mSavedState == null) {
			return -1; // this might be a normal case.
		}
		
		if (mPickerManager != null) {
			// The camera path is restored before the store check, so it comes back even when the
			// other state cannot.
			mPickerManager.setCameraPhotoPath(mSavedState.getString(CAMERA_PHOTO_PATH));
		}
		
		if (!mSavedState.containsKey(KEY_OBJECT_STORE_HASH)) 
		{
			return -1;
		}
		
		int key = mSavedState.getInt(KEY_OBJECT_STORE_HASH);
		// An invalid hash returns -1 and leaves mSavedState in place; onCreate then shows the
		// session-unavailable dialog.
		if (!ObjectStore.isValid(key)) 
		{
			return -1;
		}
		
		if (mSavedState.containsKey(KEY_SAVING_LIST_STORE_ID)) 
		{
			int itemsId = mSavedState.getInt(KEY_SAVING_LIST_STORE_ID);
			// The release hands ownership of the pending saves back to this activity; onResume
			// restarts them when the list is not empty.
			mSavingList = (HashMap<String, SavingObjectSync>) ObjectStore.release(itemsId);	
		}
		
		
		mPenSettings = loadPreferences();
		if (mSavedState.containsKey(KEY_DRAWING_MODE)) {
			mDrawingModeChecked = mSavedState.getBoolean(KEY_DRAWING_MODE);
		}
		if (mSavedState.containsKey(KEY_ERASER_SETTINGS)) {
			int size = mSavedState.getInt(KEY_ERASER_SETTINGS);
			mEraserSettingsEraserSize = Integer.valueOf(size);
		}
		
		if (getSession() == null) {
			Logger.wx(getClass(), "restoreFromSavedState", "saved state available, but session not found. this is highly troubling ", "savedState", mSavedState);
		}
		
		// release saved state
		mSavedState = null;
		
		return 0;
	}
	
	/**
	 * Releases a saving list that was retained but never restored, so ObjectStore does not keep
	 * it; called before a new save and on a final destroy.
	 */
	private void clearSavedState() {
		Logger.dx(getClass(), "clearSavedState", null, "savedState", mSavedState);
		
		if (mSavedState == null) {
			return;
		}
		
		if (mSavedState.containsKey(KEY_SAVING_LIST_STORE_ID)) {
			int itemsId = mSavedState.getInt(KEY_SAVING_LIST_STORE_ID);
			ObjectStore.release(itemsId);
		}
		
		mSavedState = null;
	}
	
	
	/**
	 * Caches the new primary viewer and, when it is the collage type, publishes its page index
	 * through onPageSelected so the shared manager records it as the current page. It also
	 * re-enables the draw and participants menu items if they exist.
	 */
	private void onPrimaryViewerChanged() {
		mPrimaryViewer = getPrimaryViewer();
		
		// 4 is the collage viewer type
		if (mPrimaryViewer != null && mPrimaryViewer.getViewerType() != 4) {
			Logger.logCallerInfo("onPrimaryViewerChanged invalid viewer");
			return;
		}
		
		int index_new = getManifest().getCollection(MAIN_COLLECTION_NAME).getPageIndex(mPrimaryViewerContentId);
		
		onPageSelected(index_new);
		
		if (mDrawMenuItem != null && mDrawMenuItem.isEnabled() == false) {
			mDrawMenuItem.setEnabled(true);
		}
		
		if (mParticipantsMenuItem != null && mParticipantsMenuItem.isEnabled() == false) {
			mParticipantsMenuItem.setEnabled(true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		super.finish();
		Logger.dx(getClass(), "finish", "restarting activity to force task removal");
	}

	@Override
	public String getCurrentActivityName() {
		return MAIN_COLLECTION_NAME;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The shared viewer menu is reused with its remove-file entry taken out.
		getMenuInflater().inflate(R.menu.tag_viewer, menu);
		menu.removeItem(R.id.menu_remove_file);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up button behaves like Back and starts the collage manifest clear.
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_save_file:
			showSaveFileDialog();
			break;
		default:
			break;

		}
		return true;
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		hideUserInterfaceChrome();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker gets the first chance at every activity result; only results it does not
		// handle reach the superclass.
		if (mPickerManager.onActivityResult(requestCode, resultCode, data) == false) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////
	// ViewPager.OnPageChangedListener overrides
	////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onPageScrollStateChanged(int state) {
		// State 0 is idle; every other state marks the pager as moving, which blocks the
		// drawing-mode toggle.
		if (state == 0) { // idle
			mIsViewerScrollStateIdle = true;
		} else {
			mIsViewerScrollStateIdle = false;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Every page selection is pushed to the shared manager as the main collection's current
		// page.
		getSharedExperienceManager().setCurrentPage(MAIN_COLLECTION_NAME, position);
	}

	////////////////////////////////////////////////////////////////////////////////////
	// ViewerDelegate overrides
	////////////////////////////////////////////////////////////////////////////////////

	@Override
	public int onGetIndex(Viewer viewer) {
		// Collage viewers report their page number; any other viewer gets index 0.
		int idx = 0;
		if (viewer instanceof CollageViewer) {
			idx = ((CollageViewer)viewer).getPageNum();
		}
		return idx;
	}

	@Override
	public void onViewerCreated(Viewer viewer) {
		Logger.logCallerInfo("[GP_COLLAGE] " + ((CollageViewer)viewer).getPageNum());
		
		// Applies the same past-the-end clamp as the adapter's setPrimaryItem, then registers the
		// viewer under that page's content id.
		if (getManifest() != null && getManifest().getCollection(MAIN_COLLECTION_NAME) != null) {
			int idx = ((CollageViewer)viewer).getPageNum();
			if (idx >= getManifest().getCollection(MAIN_COLLECTION_NAME).getPageCount())
				idx = getManifest().getCollection(MAIN_COLLECTION_NAME).getPageCount() -1;
			String contentId = getManifest().getCollection(MAIN_COLLECTION_NAME).getPageContentId(idx);
				
			if (contentId != null) {
				mViewerByContentId.put(contentId, viewer);
			}
		}
	}
	

	@Override
	public void onViewerDestroyed(Viewer viewer) {
		Logger.logCallerInfo("[GP_COLLAGE] " + ((CollageViewer)viewer).getPageNum());
		
		// Removes the registration made in onViewerCreated, using the same clamp to find the
		// content id.
		if (getManifest() != null && getManifest().getCollection(MAIN_COLLECTION_NAME) != null) {
			int idx = ((CollageViewer)viewer).getPageNum();
			if (idx >= getManifest().getCollection(MAIN_COLLECTION_NAME).getPageCount())
				idx = getManifest().getCollection(MAIN_COLLECTION_NAME).getPageCount() -1;
			String contentId = getManifest().getCollection(MAIN_COLLECTION_NAME).getPageContentId(idx);
			
			if (contentId != null) {
				mViewerByContentId.remove(contentId);
			}
		}
	}

	@Override
	public PageStateContext onAcquirePageStateContext(Viewer viewer) {
		// Page state is keyed by the content id of the viewer's page number, with no clamping; the
		// result is null when no collection or content id is found.
		if (getManifest() != null && getManifest().getCollection(MAIN_COLLECTION_NAME) != null) {
			String contentId = getManifest().getCollection(MAIN_COLLECTION_NAME).getPageContentId(((CollageViewer)viewer).getPageNum());
			if (contentId != null && getSharedExperienceManager() != null) {
				return getSharedExperienceManager().acquirePageStateContext(contentId);
			}
		}
		return null;
	}

	@Override
	public void onReleasePageStateContext(PageStateContext context) {
		getSharedExperienceManager().releasePageStateContext(context);
	}

	@Override
	public void onRequestTouchEventLock(Viewer viewer) {
		// Locking or unlocking touch immediately recomputes whether the pager may swipe.
		mViewerTouchEventLockRequested = true;
		updateViewPagerPagingEnabledState();
	}

	@Override
	public void onReleaseTouchEventLock(Viewer viewer) {
		mViewerTouchEventLockRequested = false;
		updateViewPagerPagingEnabledState();
	}

	////////////////////////////////////////////////////////////////////////////////////
	// MessageDialogFragmentDelegate overrides
	////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onMessageDialogDismissed(MessageDialogFragment fragment, boolean cancelled) {
		// Only the session-unavailable dialog finishes the activity; other message dialogs are
		// ignored here.
		if (fragment.getTag().equals(TAG_SESSION_NO_LONGER_AVAILABLE)) {
			Logger.dx(getClass(), "onMessageDialogDismissed", "finishing");
			finish();
		}
	}

	////////////////////////////////////////////////////////////////////////////////////
	// SharedExperienceDelegate overrides
	////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCurrentPageChanged(SharedExperienceManager manager, Session session, String collectionName,
			CurrentPage previous, CurrentPage current) {
		// Current-page changes for other collections are ignored.
		if (MAIN_COLLECTION_NAME.equals(collectionName) == false) {
			// not our concern
			Logger.dx(getClass(), "onCurrentPageChanged", "information not intended for this ViewerActivity");
			return;
		}
				
		if (getManifest().getCollection(MAIN_COLLECTION_NAME) == null) {
			Logger.logCallerInfo("null collection");
			return;
		}
		// -1 means the content id is not in the manifest; indexes outside the adapter's count are
		// logged and skipped. Otherwise the pager moves, animated only when the previous page was
		// known, so the first sync jumps directly.
		int index = getManifest().getCollection(MAIN_COLLECTION_NAME).getPageIndex(current.getContentId());
		if (index == -1) {
			Logger.dx(getClass(), "onCurrentPageChanged", "current does not map to manifest page", "page", current);
		}
		else if(index < 0 || index >= mViewPagerAdapter.getCount()){
			Logger.logCallerInfo("[GP_COLLAGE] onCurrentPageChanged quit OutOfIndex page:"+current+" index:"+index);
		}
		else {
			Logger.dx(getClass(), "onCurrentPageChanged", null, "page", current, "index", index);
			mViewPager.setCurrentItem(index, previous != null && previous.isKnown());
		}
	}

	@Override
	public void onPageEdited(SharedExperienceManager manager, Session session, String contentId, PageStateNode state, PageEditNode delta) {
		// Remote edits reach only the viewer registered for that content id; edits for pages
		// without a live viewer are not delivered.
		Viewer viewer = mViewerByContentId.get(contentId);
		if (viewer != null) {
			viewer.onPageEdited(state, delta);
		}
	}

	@Override
	public void onUserJoined(SharedExperienceManager manager, Session session, String userId) {
		// Only an existing participants popup is refreshed.
		if (mInfo != null) {
			mInfo.onUserJoined(session);
		}
	}

	@Override
	public void onManifestChanged(SharedExperienceManager manager, Session session, Manifest previousManifest, Manifest manifest) {
		Logger.dx(getClass(), "onManifestChanged", null, "previousManifest", previousManifest, "manifest", manifest);

		// Changes that arrive while paused are dropped; onResume rebuilds from the session's
		// current manifest anyway.
		if (mPaused) {
			Logger.wx(getClass(), "application paused - notification dropped");
		} else if (manifest.getCollection(MAIN_COLLECTION_NAME) == null && previousManifest.getCollection(MAIN_COLLECTION_NAME)!= null) {
			// The main collection has been removed, so the session goes to the plain viewer.
			Logger.wx(getClass(), "Inside CollageViewActivity but new manifest states that there are no pages :(");
			openViewerActivity();
			finish();
		} else if (!(manifest.getCollection(MAIN_COLLECTION_NAME) != null && !manifest.getCollection(MAIN_COLLECTION_NAME).getCollagePageItems().isEmpty()) ){
			// There is no main collection, or it has no collage page items left; same hand-off.
			Logger.wx(getClass(), "Inside CollageViewActivity but (only)new manifest states that there are no pages :(");
			openViewerActivity();
			finish();
		} else {
			// The source images collection is gone, so the collage cannot be rebuilt and the
			// activity finishes with a toast.
			if (manifest.getCollection(COLLAGE_IMAGES_COLLECTION_NAME) == null && previousManifest.getCollection(COLLAGE_IMAGES_COLLECTION_NAME) != null) {
				Logger.wx(getClass(), "Inside CollageViewActivity but new manifest states that there are no images :(");
				Toast.makeText(this, "Incoming session removed our content :(", Toast.LENGTH_LONG).show();
				finish();
			} else {
				// Otherwise the pages are rebuilt from the pooler, the adapter is notified, and
				// the pager is moved to the session's current page.
				reloadAdapter();
				mViewPagerAdapter.notifyDataSetChanged();
				setCurrentPageOfSession();
			}
		}
	}
 
	public CollagePooler getPooler() {
		return mCollagePooler;
	}

	private Viewer getPrimaryViewer() {
		return mViewerByContentId.get(mPrimaryViewerContentId);
	}

	/**
	 * Acts only when the content id actually changes, and contentId must not be null. The old
	 * viewer loses painting and primary status; the new one gains primary status and paints only
	 * in drawing mode, and onPrimaryViewerChanged runs only when the new page already has a
	 * registered viewer.
	 */
	private void setPrimaryViewer(String contentId) {
		if (contentId.equals(mPrimaryViewerContentId) == false) {
			Viewer viewer = mViewerByContentId.get(mPrimaryViewerContentId);

			if (viewer != null) {
				viewer.setPaintingEnabled(false);
				viewer.setIsPrimaryViewer(false);
			}

			mPrimaryViewerContentId = contentId;

			viewer = mViewerByContentId.get(mPrimaryViewerContentId);
			if (viewer != null) {
				viewer.setIsPrimaryViewer(true);
				viewer.setPaintingEnabled(mDrawingModeChecked);
				onPrimaryViewerChanged();
			}
		}
	}

	private void showSessionNoLongerAvailableDialog() {
		// The tag lookup keeps repeated failures from stacking several copies of the dialog.
		if (getFragmentManager().findFragmentByTag(TAG_SESSION_NO_LONGER_AVAILABLE) == null) {
			MessageDialogFragment fragment = MessageDialogFragment.newInstance(R.string.viewer_session_no_longer_available);
			fragment.show(getFragmentManager(), TAG_SESSION_NO_LONGER_AVAILABLE);
		}
	}

	private void toggleActionBar() {
		ActionBar ab = getActionBar();
		if (ab != null) {
			if (ab.isShowing()) {
				ab.hide();
			} else if (!ab.isShowing()) {
				ab.show();
			}
		}
	}

	private void setActionBarVisibilty(boolean enable) {
		ActionBar ab = getActionBar();
		if (ab != null) {
			if (enable) {
				ab.show();
			} else {
				ab.hide();
			}
		}
	}

	private void hideActionBar() {
		// In drawing mode the bar stays visible so the pen and eraser buttons remain reachable.
		if (mDrawingModeChecked) {
			return;
		}
		ActionBar ab = getActionBar();
		if (ab != null && ab.isShowing()) {
			ab.hide();
		}
	}

	/**
	 * Swiping is allowed only when no viewer holds the touch lock and drawing mode is off. If
	 * onCreate returned early, the pager is looked up here, and the method does nothing until the
	 * layout exists.
	 */
	private void updateViewPagerPagingEnabledState() {
		if (mViewPager == null) {
			if ((mViewPager = (ViewPager)findViewById(R.id.view_pager)) == null) {
				return; // layout not initialized yet
			}
		}

		if (mViewerTouchEventLockRequested == false && mDrawingModeChecked == false) {
			mViewPager.setPagingEnabled(true);
		} else {
			mViewPager.setPagingEnabled(false);
		}
	}

	private void hideUserInterfaceChrome() {
	}
	
	@Override
	public void onAddNewImageToCollage() {
		Logger.dx(getClass(), "onShareImageSelected");
		
		showAddFilesDialog();
	}

	////////////////////////////////////////////////////////////////////////////////////
	// handle the action bar touch event
	////////////////////////////////////////////////////////////////////////////////////
	View.OnClickListener actionBarTouchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.action_bar_item_drawing_mode:
				// The pen button is marked selected even when onDrawingModeMenuSelected ignored
				// the toggle because the pager was moving.
				onDrawingModeMenuSelected();
				mActionBarPenSettings.setSelected(true);
				mActionBarEraserSettings.setSelected(false);
				break;
			case R.id.action_bar_item_add_files:
				showAddfilesDialogFragment();
				break;
			case R.id.action_bar_item_pen_settings:
				if (mEraserSettingsDialogFragment != null) {
					hideEraserSettingsDialog();
				}
				// First tap on an unselected pen button leaves eraser mode and selects pen; a tap
				// on the already selected button opens or closes the pen popup.
				if(v.isSelected())
					togglePenSettingsDialog();
				else
				{
					disableEraserMode(); //disable eraser mode if switching from eraser mode to pen mode
					mActionBarPenSettings.setSelected(true);
					mActionBarEraserSettings.setSelected(false);
				}
			
				break;
			case R.id.action_bar_item_eraser:
				// Same two-step pattern for the eraser: first tap enters eraser mode, seeding the
				// eraser size from the rounded pen size if none is known yet; a second tap toggles
				// the eraser popup.
				if (v.isSelected()) {
					toggleEraserSettingsDialog();
				} else {	
					if (mEraserSettingsEraserSize == null) {
						mEraserSettingsEraserSize = Math.round(mPenSettings.getSize() );
					}
					mPenSettings.setEraserMode(true);
					mActionBarPenSettings.setSelected(false);
					mActionBarEraserSettings.setSelected(true);
				}
				break;
			case R.id.action_bar_item_participants_info:
				showParticipants();
				break;
			case R.id.action_bar_item_collage:
				break;
			default:
				break;
			}
		}

	};
	
	
	View.OnLongClickListener actionBarLongClickListener = new View.OnLongClickListener() {		
		@Override
		public boolean onLongClick(View v) {
			boolean ret = false;
			// Shows the button's content description as a toast at the button's x position in the
			// window and just below its visible bottom edge. Without a description it returns
			// false, so default long-press handling continues.
			if (v != null && v.getContentDescription() != null) {
				longClickMessage = Toast.makeText(getApplicationContext(), v.getContentDescription(), Toast.LENGTH_LONG);
				int[] location = {0, 0};
				Rect r = new Rect();
				v.getLocationInWindow(location);	//location[0] is x coordinate
				v.getLocalVisibleRect(r);
				longClickMessage.setGravity(Gravity.TOP | Gravity.LEFT, location[0], r.bottom);
				longClickMessage.show();
				ret = true;
			} else {
				ret = false;
			}

			return ret;
		}
	};

	////////////////////////////////////////////////////////////////////////////////////
	// common action handler. handle the touch event
	////////////////////////////////////////////////////////////////////////////////////
	private final GestureDetector.OnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			LinearLayout bottomBarContainer = (LinearLayout)findViewById(R.id.viewer_bottom_layout);
			Rect bottomLayoutRect = new Rect();
			if (bottomBarContainer != null) {
				bottomLayoutRect.set(bottomBarContainer.getLeft(), bottomBarContainer.getTop(), bottomBarContainer.getRight(), bottomBarContainer.getBottom());
			}

			// A single tap toggles the bar only outside drawing mode, away from music controls,
			// below the action bar's height, and not inside the bottom bar while the action bar is
			// showing. Returning false lets the event continue to the views.
			if (mDrawingModeChecked == false
					&& (getPrimaryViewer() == null || getPrimaryViewer().isInteractingWithMusicControls(e) == false)
					&& (int)e.getY() >= getActionBar().getHeight()
					&& !(bottomLayoutRect.contains((int)e.getX(), (int)e.getY()) && getActionBar().isShowing())) {
				toggleActionBar();
			}
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// A double tap opens the collage viewer's popup only when its fragment is added and
			// resumed and onSaveInstanceState has not yet run, so no fragment transaction happens
			// after state has been saved.
			if (mDrawingModeChecked == false
					&& (getPrimaryViewer() == null || getPrimaryViewer().isInteractingWithMusicControls(e) == false)
					&& !((int)e.getY() < getActionBar().getHeight() && getActionBar().isShowing())) {
				CollageViewer cv = (CollageViewer)getPrimaryViewer();
				if (cv != null && cv.isAdded() && cv.isResumed() && !isOnSaveInstanceStateCalled()) {
					cv.showPopup(e);
				}
				return super.onDoubleTap(e);
			}

			return false;
		}
	};

	private GestureDetector mGestureDetector;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = false;

		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			// Every finger lift restarts the 4000 ms auto-hide countdown.
			MainQueue.cancel(mActionBarHideRunnable);
			MainQueue.postDelayed(mActionBarHideRunnable, ACTION_BAR_THUMNAIL_STRIP_AUTO_HIDE_DELAYED_DURATION);
			break;
		}
		// Events the gesture detector consumes never reach the views; all others go through normal
		// dispatch.
		if (mGestureDetector.onTouchEvent(ev)) {
			ret = true;
		} else {
			ret = super.dispatchTouchEvent(ev);
		}

		return ret;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;

		switch (event.getAction()) {
		case KeyEvent.ACTION_UP:
			ActionBar ab = getActionBar();
			// Any key release restarts the auto-hide timer; a hidden bar is shown and focused
			// first, and the key is still dispatched.
			gotUserInput();
			if (!ab.isShowing()) {
				toggleActionBar();
				ab.getCustomView().requestFocus();
				ret = super.dispatchKeyEvent(event);
			} else {

				View thumbnail = (View)findViewById(R.id.thumbnails_fragment_container);
				if (thumbnail.isFocused() == false) {
					ret = super.dispatchKeyEvent(event);
				} else {
					// When the thumbnail container has focus, left and right move the pager by one
					// page, clamped to 0 and count - 1, and the key is consumed. For example, left
					// on page 0 stays on 0, and right on the last page stays there. The count
					// comes from the images collection.
					int index = getPrimaryViewer().getIndex();
					int count = getManifest().getCollection(COLLAGE_IMAGES_COLLECTION_NAME).getPageCount();
					switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_DPAD_LEFT:
						if (index - 1 < 0) {
							index = 0;
						} else {
							index--;
						}
						mViewPager.setCurrentItem(index);
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						if (index + 1 > count - 1) {
							index = count - 1;
						} else {
							index++;
						}
						mViewPager.setCurrentItem(index);
						break;
					default:
						ret = super.dispatchKeyEvent(event);
						break;
					}
				}
			}
			break;
		default:
			ret = super.dispatchKeyEvent(event);
			break;
		}
		return ret;
	}

	private void gotUserInput() {
		if (mActionBarHideRunnable != null) {
			MainQueue.cancel(mActionBarHideRunnable);
			MainQueue.postDelayed(mActionBarHideRunnable, ACTION_BAR_THUMNAIL_STRIP_AUTO_HIDE_DELAYED_DURATION);
		}
	}

	private void onDrawingModeMenuSelected() {
		// Toggling is refused while the pager is moving. Each toggle shows a toast for the new
		// mode, always leaves eraser mode, and swaps the buttons: drawing mode shows pen and
		// eraser and hides add-files, view mode does the reverse.
		if (mIsViewerScrollStateIdle == true) {
			mDrawingModeChecked = !mDrawingModeChecked;
			if (!mDrawingModeChecked) {
				Toast.makeText(getBaseContext(), getResources().getString(R.string.tag_action_bar_icon_view_mode), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getBaseContext(), getResources().getString(R.string.tag_viewer_pen_toggle_title), Toast.LENGTH_SHORT).show();				
			}

			disableEraserMode();
			
			onDrawingModeChanged(mDrawingModeChecked);
			if(mActionBarEraserSettings != null && mActionBarPenSettings != null)
			{
				mActionBarDrawmode.setImageDrawable(mDrawingModeChecked ? getResources().getDrawable(R.drawable.tag_action_bar_icon_drawmode_enable_selector) : getResources().getDrawable(R.drawable.tag_action_bar_icon_drawmode_disable_selector));
				mActionBarDrawmode.setContentDescription(mDrawingModeChecked ?  getString(R.string.tag_action_bar_icon_view_mode):getString(R.string.tag_viewer_pen_toggle_title));
				
				mActionBarEraserSettings.setVisibility(mDrawingModeChecked ? View.VISIBLE : View.GONE);
				mActionBarPenSettings.setVisibility(mDrawingModeChecked ? View.VISIBLE : View.GONE);
				mActionBarAddFiles.setVisibility(!mDrawingModeChecked ? View.VISIBLE : View.GONE);
			}
		}
	}

	private void onDrawingModeChanged(boolean isEnable) {
		// Painting is switched only on the primary viewer; a viewer that becomes primary later
		// picks up the flag in setPrimaryViewer.
		Viewer viewer = getPrimaryViewer();
		if (viewer != null) {
			viewer.setPaintingEnabled(isEnable);
		}

		updateViewPagerPagingEnabledState();
	}

	private void showSaveFileDialog() {
		SaveImageFragment dialog = SaveImageFragment.newInstance();
		if (mPrimaryViewer instanceof CollageViewer) {
			// The dialog is told whether the current collage page has drawing on it.
			dialog.setDrewStatus(((CollageViewer)mPrimaryViewer).isDrew());
		}
		dialog.show(getFragmentManager(), "SAVE_FILE");
	}

	private void showSavingDialog() {
		if (mSavingDialog == null) {
			mSavingDialog = SavingFragment.newInstance();
			mSavingDialog.show(getFragmentManager(), "SAVING");
		}
	}

	@SuppressLint("DefaultLocale")
	private boolean storeSingleFile(String path, String date, int pageId) {
		// Copies the pooled collage file into the save directory, naming it from the date stamp
		// and the 1-based page number, with a 16384-byte copy buffer; returns the copy result.
		String saveDir = String.format(App.getSanitizedString(R.string.save_file_dir), IntentTools.EXTRA_MYFILES_INITIAL_FOLDER);
		String saveFile = String.format("GroupPlay_collage_%1$s_%2$d.jpg", date, pageId + 1);
		String savePath = FileTools.GetFileNameForSave(saveDir + "/" + saveFile);

		return FileTools.copyFile(path, savePath, 16384);
	}

	private boolean storeSingleImage(Bitmap screenshot, String date, int pageId) {
		// Creates the save directory when it is missing and returns false if it cannot. The bitmap
		// is written as JPEG at the viewer's save quality and recycled in finally whether or not
		// writing succeeds.
		String saveDir = String.format(App.getSanitizedString(R.string.save_file_dir), IntentTools.EXTRA_MYFILES_INITIAL_FOLDER);
		File appdir = new File(saveDir);
		if (!appdir.exists() && !appdir.mkdirs()) {
			Logger.dx(getClass(), "Could not create directory");
			return false;
		}

		String saveFile = String.format(App.getSanitizedString(R.string.save_image_file), date, pageId + 1);
		saveFile = FileTools.GetFileNameForSave(saveFile);

		try {
			File sdimage = new File(appdir, saveFile);
			OutputStream streamout = new FileOutputStream(sdimage);
			try {
				screenshot.compress(Bitmap.CompressFormat.JPEG, ViewerActivity.JPEG_SAVE_QUALITY, streamout);
				streamout.flush();
			} finally {
				streamout.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			screenshot.recycle();
		}

		return true;
	}

	@Override
	public void onSaveScreenshotSelected() {
		saveFileRoutine(false, false, true);
	}

	@Override
	public void onSaveImageSelected(boolean all) {
		saveFileRoutine(false, all, false);
	}

	@SuppressLint("SimpleDateFormat")
	private void saveFileRoutine(boolean restart, boolean all, boolean screenshot) {
		// A run already in progress blocks a new one. A fresh run (restart false) needs an empty
		// list, and a restart needs a non-empty one, so a restored list is never mixed with new
		// entries.
		synchronized (mSavingLock) {
			if (mSavingStop == false) {
				return;
			}
			if (restart == false && !mSavingList.isEmpty()) {
				return;
			} else if (restart && mSavingList.isEmpty()) {
				return;
			}

			mSavingStop = false;
			mSaveResult = false;
			if (restart == false) {
				// The timestamp is 12 digits (two-digit year down to seconds) and is shared by
				// every file saved in this run.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
				String savingDate = dateFormat.format(new Date()).toString();

				if (screenshot) {
					Bitmap bmp;
					try {
						// A viewer that cannot give a screenshot ends the run before anything is
						// queued, and mSavingStop is reset so a later save can start.
						bmp = getPrimaryViewer().getScreenshot();
					} catch (Viewer.NoScreenshotException e) {
						mSavingStop = true;
						return;
					}
					if (bmp == null) {
						mSavingStop = true;
						return;
					}

					int index = getPrimaryViewer().getIndex();
					mSavingList.put("" + index, new SavingObjectSync(null, getPrimaryViewer().getIndex(), savingDate, bmp));
				} else if (all) {
					// Save-all queues every page whose pooled collage image reports isSaved; pages
					// not yet written are skipped.
					for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
						int index = i;
						if (mCollagePooler != null && mCollagePooler.getCollagedImage(index) != null && mCollagePooler.getCollagedImage(index).isSaved()) {
							mSavingList.put("" + index, new SavingObjectSync(mCollagePooler.getCollagedImage(index).getPath(), index, savingDate, null));
						}
					}
				} else {
					// The single-page save queues the primary page, again only if its pooled image
					// is saved. When nothing qualifies, the list stays empty and the first step
					// below ends the run without a toast.
					int index = getPrimaryViewer().getIndex();
					if (mCollagePooler != null && mCollagePooler.getCollagedImage(index) != null && mCollagePooler.getCollagedImage(index).isSaved()) {
						mSavingList.put("" + index, new SavingObjectSync(mCollagePooler.getCollagedImage(index).getPath(), index, savingDate, null));
					}
				}
			}
			showSavingDialog();
		}

		// Each step takes the first entry that has a screenshot or a path, removes it and recycles
		// its stored copy, then writes it. It reposts itself every 100 ms until the list is empty
		// or saving was stopped, and only then finishes on the main thread.
		mSavingRunnable = new Runnable() {
			static final int SAVING_INTERVAL = 100;
			@Override
			public void run() {
				boolean saveResult;
				synchronized (mSavingLock) {
					SavingObjectSync.SavingObject sObject = null;

					Iterator<SavingObjectSync> it = mSavingList.values().iterator();
					while (it.hasNext()) {
						SavingObjectSync sObjectSync = it.next();
						sObject = sObjectSync.getSavingObject();
						if (sObject.screenshot != null || sObject.contentPath != null) {
							mSavingList.remove("" + sObject.pageId);
							sObjectSync.recycle();
							break;
						}
						sObject = null;
					}

					if (sObject != null) {
						if (sObject.contentPath != null) {
							boolean result = storeSingleFile(sObject.contentPath, sObject.date, sObject.pageId);
							// For file copies, a single success is enough to make mSaveResult
							// true, and later failures do not reset it.
							if (mSaveResult == false) {
								mSaveResult = result;
							}
						}

						if (sObject.screenshot != null) {
							// A screenshot's result replaces mSaveResult directly.
							mSaveResult = storeSingleImage(sObject.screenshot, sObject.date, sObject.pageId);
							sObject.screenshot.recycle();

						}
					}
					// The step clears itself and marks saving stopped in the same locked block, so
					// saveFileRoutine can start again as soon as the list is drained.
					if (mSavingStop || mSavingList.isEmpty()) {
						mSavingRunnable = null;
						mSavingStop = true;
					} else {
						IOQueue.postDelayed(mSavingRunnable, SAVING_INTERVAL);
						return;
					}

					saveResult = mSaveResult;
				}

				// On the main thread the dialog is dismissed, with exceptions caught, and a
				// media-mounted broadcast is sent for the external storage root. The toast appears
				// only when the accumulated result is true.
				MainQueue.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mSavingLock) {
							if (mSavingDialog != null) {
								try {
									mSavingDialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							mSavingDialog = null;
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + android.os.Environment.getExternalStorageDirectory())));
							if (saveResult) {
								Toast.makeText(getBaseContext(), getResources().getString(R.string.save_completed_toast_message), Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}
		};
		IOQueue.post(mSavingRunnable);
	}

	@Override
	public void onSavingCanceled() {
		Logger.dx(getClass(), "onSavingCanceled");
		// The stop flag is set first, under the lock, so a step already running ends after its
		// current file; the pending step is then removed from IOQueue and the list cleared.
		synchronized (mSavingLock) {
			mSavingStop = true;
		}
		IOQueue.cancel(mSavingRunnable);
		synchronized (mSavingLock) {
			mSavingRunnable = null;
			mSavingDialog = null;
			mSavingList.clear();
		}
	}

	@Override
	public void onStartActivityForResult(PickerManager manager, Intent intent, int requestCode) {
		try {
			// Without an app that can handle the intent, the failure is only printed.
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getCollectionNameForPicker(int type) {
		// Every picker type adds to the images collection, whatever its type.
		return COLLAGE_IMAGES_COLLECTION_NAME;
	}

	private void showAddFilesProgressDialog() {
		// An existing progress dialog is found by tag and reused, and its progress is reset to 0%
		// either way.
		ProgressDialogFragment fragment = (ProgressDialogFragment)getFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG_FRAGMENT);
		if (fragment == null) {
			fragment = new ProgressDialogFragment();
			fragment.setTitle(getResources().getString(R.string.tag_viewer_converting));
			fragment.show(getFragmentManager(), TAG_PROGRESS_DIALOG_FRAGMENT);
		}

		fragment.setProgressPercentage(0);
	}

	private void dismissAddFilesProgressDialog() {
		ProgressDialogFragment fragment = (ProgressDialogFragment)getFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG_FRAGMENT);
		if (fragment != null) {
			fragment.dismiss();
		}
	}

	@Override
	public void onProgressDialogDismissed(ProgressDialogFragment fragment, boolean cancelled) {
		// Cancelling the progress dialog stops the manifest update it was tracking.
		if (cancelled) {
			stopManifestUpdate();
		}
	}

	@Override
	public void onContentAvailable(ContentBroker broker, String contentId, String contentPath) {
		super.onContentAvailable(broker, contentId, contentPath);
		Logger.v(getClass() + "", "GroupCast onContentAvailable " + contentId + ", " + contentPath);
	}

	@Override
	public void onContentPicked(PickerManager manager, ArrayList<Uri> uris, String collectionName) {
		Logger.dx(getClass(), "onContentPicked", null, "uris", uris);
		// The images collection's current page count is the insertion index, so new images are
		// appended after the existing ones. The images collection must already exist in the
		// manifest.
		startManifestUpdate(COLLAGE_IMAGES_COLLECTION_NAME, getManifest().getCollection(COLLAGE_IMAGES_COLLECTION_NAME).getPageCount(), uris);
		showAddFilesProgressDialog();
	}
	
	@Override
	public boolean onContentPickCanceled(int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public void onManifestGenerationProgress(ManifestGenerator manifestGenerator) {
		// Progress ratio becomes a whole percentage by truncation: 0.456 shows 45%.
		ProgressDialogFragment fragment = (ProgressDialogFragment)getFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG_FRAGMENT);
		super.onManifestGenerationProgress(manifestGenerator);
		if (fragment != null) {
			int percentage = (int)(manifestGenerator.getProgressRatio() * 100);
			fragment.setProgressPercentage(percentage);
		}
	}

	@Override
	public void onTooManyDocumentPages() {
		// nothing to do
	}

	private void openViewerActivity() {
		// Hands the session to the plain viewer on the images collection; callers finish this
		// activity right after.
		ViewerActivity.startActivityTakingOwnershipOfSessionAndSharingStuff(this,
				getSession(), getContentBroker().getContentMap(), getContentBroker(), getSharedExperienceManager(), COLLAGE_IMAGES_COLLECTION_NAME, null);
	}

	@Override
	protected void onManifestUpdated(ManifestGenerator manifestGenerator) {
		super.onManifestUpdated(manifestGenerator);

		// Updates that complete while paused are ignored here; onResume rebuilds later.
		if (!mPaused) {		
			dismissAddFilesProgressDialog();

			// If the update left no collage pages, the activity switches to the plain viewer;
			// otherwise the pager is rebuilt and moved to the current page.
			if (getManifest().getCollection(MAIN_COLLECTION_NAME) == null || getManifest().getCollection(MAIN_COLLECTION_NAME).getPageCount() == 0) {
					Logger.wx(getClass(), "Inside CollageViewActivity onManifestUpdated");
					openViewerActivity();
					finish();
			} else {
				reloadAdapter();
				mViewPagerAdapter.notifyDataSetChanged();
				setCurrentPageOfSession();
			}
		}
	}
	
	private void setCurrentPageOfSession()
	{
		// Moves the pager to the session's current page whenever that content id is found in the
		// main collection.
		if(getSession() != null && getManifest() != null)
		{
			String contentId = null;
			if(getSession().getCurrentPage(MAIN_COLLECTION_NAME) != null)
			{
				contentId = getSession().getCurrentPage(MAIN_COLLECTION_NAME).getContentId();
			}
			
			int index = -1;
			if (contentId != null) {
						index = getManifest().getCollection(MAIN_COLLECTION_NAME).getPageIndex(contentId);
			}
			if(index != -1)
			{
				Logger.i("collage", "setCurrentPageOfSession setcurrentpage:"+index);
				mViewPager.setCurrentItem(index, true);
			}
			else if(contentId != null && index > 0 && index < getManifest().getCollection(MAIN_COLLECTION_NAME).getPageCount())
			{
				if(mPrimaryViewerContentId != null && !mPrimaryViewerContentId.equals(contentId))
				{
					Logger.i("collage", "setCurrentPageOfSession setcurrentpage!:"+index);
					mViewPager.setCurrentItem(index, true);
				}
			}
		}
	}

	/**
	 * Runs off the main thread and replaces large local images in the list with downscaled temp
	 * copies. A file under 512000 bytes is skipped; a larger one is decoded at display size and
	 * re-encoded at quality 70 only if the result exceeds 1080x1920 in either dimension. For
	 * example, 1200x900 is re-encoded because 1200 > 1080, while 1080x1920 is kept.
	 */
	public static void MakeResizedImages(ArrayList<Uri> uris) {
		Logger.logCallerInfo("[GP_COLLAGE] MakeResizedImages - start resize...");

		for (int i = 0; i < uris.size(); i++) {
			// The URI path is read as a file path; if no file exists at that path, the entry is
			// logged and left unchanged.
			String path = uris.get(i).getPath();
			try {

				File sourceFile = new File(path);
				if (sourceFile != null && sourceFile.exists() ) {
					// Do not resize if file size is not big
					if (sourceFile.length() < MAX_COLLAGE_SOURCE_FILE_SIZE) {
						Logger.logCallerInfo("[GP_COLLAGE] MakeResizedImages - size is not big skip...");
						continue;
					}
					
					BitmapLoadResult bitmapResult = BitmapTools.decodeBitmapFromPath(path, Environment.getDisplayWidth(), Environment.getDisplayHeight());
					Bitmap b  = null;
					if (bitmapResult != null) {
						b= bitmapResult.getBitmap();
					}
					
					if (b == null) {
						Logger.logCallerInfo("[GP_COLLAGE] MakeResizedImages - b is null...");
					}
					else if (b.getWidth() <= 1080 && b.getHeight() <= 1920) {
						// Do not resize if resolution is not big
						Logger.logCallerInfo("[GP_COLLAGE] MakeResizedImages - resolution is not big skip...");
					}
					// Resize
					else {
						// Temp copies go into the app-private collage directory and are marked for
						// deletion when the VM exits.
						File fileTemp = File.createTempFile("gccollage", ".jpg", App.getInstance().getDir("collagetrans",Context.MODE_PRIVATE));				
						fileTemp.deleteOnExit();				
						
						OutputStream tempOut = new FileOutputStream(fileTemp);
						try {
							b.compress(Bitmap.CompressFormat.JPEG, COLLAGE_JPEG_COMPRESS_RATIO , tempOut);
						} finally {
							tempOut.close();
						}
						Uri u =Uri.fromFile(fileTemp);
						
						Logger.logCallerInfo("[GP_COLLAGE] MakeResizedImages - start resize..."+u +  " size:"+(fileTemp.length()/1024)+"kb");
						// Replacing the list entry in place means the caller's list carries the
						// new file URI.
						uris.set(i, u);
					}
					if (b != null) {
						b.recycle();
					}
					
				} else {
					Logger.logCallerInfo("[GP_COLLAGE] MakeResizedImages - file is null or notexist...");
				}

			} catch (Exception fe) {
				// Any failure on one entry keeps its original URI and moves on to the next entry.
				fe.printStackTrace();
			}

		}
	}

	/**
	 * Resizes the picked images in the background, then starts the manifest update on the main
	 * thread in onPostExecute with the possibly replaced URIs.
	 */
	class ResizingTask extends AsyncTask<Void, Void, Void> {
		private final String collectionName;
		private final int insertionIndex;
		private final ArrayList<Uri> mUris;
		
		public ResizingTask(String collectionName, int insertionIndex, ArrayList<Uri> uris) {
			this.collectionName = collectionName;
			this.insertionIndex = insertionIndex;
			this.mUris=uris;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if(mUris != null)
				MakeResizedImages(mUris);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void Results) {
			afterResizingStartManifestUpdate(collectionName, insertionIndex, mUris);
		}
	}
	
	
	private void afterResizingStartManifestUpdate(String collectionName, int insertionIndex, ArrayList<Uri> uris){
		
		// Calls the superclass startManifestUpdate directly with the resized list.
		super.startManifestUpdate(collectionName, insertionIndex, uris);
	}

	@Override
	public void onPageCommand(SharedExperienceManager manager, String contentId, PageCommandV1 command, PageState state) {
		// Remote page commands reach only the viewer currently registered for that content id.
		Viewer viewer = mViewerByContentId.get(contentId);
		if (viewer != null) {
			viewer.onPageCommandApplied(command, state);
		}
	}

	@Override
	public PageState onSendPageCommand(PageCommandV1 command) {
		// Forwards the command to the shared manager; no resulting page state is returned here.
		getSharedExperienceManager().onSendPageCommand(command);
		return null;
	}

	@Override
	public ItemsCollection onGetCollection(String name) {
		return getManifest().getCollection(name);
	}

	@Override
	public String onGetContentItemPath(String contentId) {
		// Resolves a page's local file through the broker's content map.
		return getContentBroker().getContentMap().getContentPath(contentId);
	}
	
	
	private void disableEraserMode()
	{
		if(mPenSettings.getEraserMode())
		{
			mPenSettings.setEraserMode(false);
		}
	}
	
	@Override
	public PenSettings onGetPenSettings(Viewer viewer)
	{
		// Returns the shared instance, not a copy, so viewers see pen changes at once.
		return mPenSettings;
	}

	
	@Override
	public PenSettings getCurrentSettings() {
		return mPenSettings;
	}

	private void showEraserSettingsDialog(Integer eraserSize) {
		// The popup is created lazily. Its dismiss listener runs the full hide only for dismissals
		// this activity did not start, such as an outside touch.
		if (mEraserSettingsDialogFragment == null) {
			mEraserSettingsDialogFragment = new EraserDialogFragment(this);

			mEraserSettingsDialogFragment.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							if (mEraserSettingsDialogFragment != null
									&& mEraserSettingsInternalDismissCall == false) {
								hideEraserSettingsDialog();
							}
						}
					});

			mEraserSettingsDialogFragment.setDelegate(this);
		}
		
		
		// Opening the eraser popup always switches the pen into eraser mode.
		mPenSettings.setEraserMode(true);
		mEraserSettingsDialogFragment.setEraserSize(eraserSize);

		// Anchored below the custom action bar view, near its end: with a 600 px wide view and a
		// 300 px popup width, the x offset is 600 - (300 - 5) = 305.
		mEraserSettingsDialogFragment.showAsDropDown( getActionBar().getCustomView(),
						getActionBar().getCustomView().getWidth() - ((int)getResources().getDimension(R.dimen.eraser_settings_width) - 5),
						0);
	}

	private void showPenSettingsDialog( ) {
		// Built lazily like the eraser popup, with the same guard against re-entrant dismissal,
		// and anchored at the custom view's width minus the pen popup width plus 5 px.
		if (mPenSettingsDialogFragment == null) {
			mPenSettingsDialogFragment = new PenSettingsDialogFragment(this);

			mPenSettingsDialogFragment
			.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					if (mPenSettingsDialogFragment != null
							&& mPenSettingsInternalDismissCall == false) {
						hidePenSettingsDialog();
					}
				}
			});

			mPenSettingsDialogFragment.setDelegate(this);
		}

		mPenSettingsDialogFragment
		.showAsDropDown(
				getActionBar().getCustomView(),
				getActionBar().getCustomView().getWidth()
				- ((int) getResources().getDimension(
						R.dimen.pen_settings_width) - 5), 0);
	}
	
	private void hideEraserSettingsDialog( ) {
		// The flag keeps the popup's listener from calling back into this method while it
		// dismisses; nulling the field is what marks the popup as hidden.
		if (mEraserSettingsDialogFragment != null) {
			mEraserSettingsInternalDismissCall = true;
			mEraserSettingsDialogFragment.dismiss();
			mEraserSettingsDialogFragment.setDelegate(null);
			mEraserSettingsDialogFragment = null;
			mEraserSettingsInternalDismissCall = false;

		}
	}

	
	private void hidePenSettingsDialog( ) {
		// Same teardown as the eraser popup, and the pen button's color swatch is then updated to
		// the current pen color.
		if (mPenSettingsDialogFragment != null) {
			mPenSettingsInternalDismissCall = true;
			mPenSettingsDialogFragment.dismiss();
			mPenSettingsDialogFragment .setDelegate(null);
			mPenSettingsDialogFragment = null;
			mPenSettingsInternalDismissCall = false;
			mActionBarPenSettingsPenToggle.setBackgroundColor(mPenSettings.getColor());
		}
	}

	private void toggleEraserSettingsDialog() {
		if (mEraserSettingsDialogFragment == null ) {
			// The eraser popup opens with the rounded pen size, not with
			// mEraserSettingsEraserSize.
			showEraserSettingsDialog(Math.round(mPenSettings.getSize() ));
		} else {
			hideEraserSettingsDialog( );
		}
	}
	
	private void togglePenSettingsDialog() {
		if (mPenSettingsDialogFragment == null ) {
			showPenSettingsDialog( );
		} else {
			hidePenSettingsDialog( );
		}
	}

	// //////////////////////////////////////
	// for EraserDelegate & PenSettingsDelegate
	// //////////////////////////////////////

	@Override
	public void updatePenSettings(int color, float brushSize, boolean customColorValid, int customColor) {
		// Color and size always apply, the custom color only when flagged valid, and everything is
		// saved to preferences at once.
		mPenSettings.setColor(color);
		mPenSettings.setSize(brushSize);
		
		if (customColorValid) {
			mPenSettings.setCustomColor(customColor);
		}
		savePreferences(mPenSettings);
	}

	@Override
	public void dismissPenSettings() {
		hidePenSettingsDialog();
	}
	
	
	@Override
	public void onEraserDialogFragmentClearAll() {
		// Closes the eraser popup and clears the drawing on the cached primary viewer when it is a
		// collage viewer.
		hideEraserSettingsDialog();

		if (mPrimaryViewer instanceof CollageViewer) {
			((CollageViewer)mPrimaryViewer).clearDrawing();
		}

	}

	@Override
	public void onEraserDialogFragmentEraserSizeChanged(int size) {
		// A live size change updates both the remembered eraser size and the pen settings size,
		// then persists it.
		mEraserSettingsEraserSize = size;
		mPenSettings.setSize(size);
		savePreferences(mPenSettings);
	}

	@Override
	public void onEraserDialogFragmentOk(int size) {
		hideEraserSettingsDialog();
		mPenSettings.setSize(size);
		savePreferences(mPenSettings);
	}

	@Override
	public void onEraserDialogFragmentDismissed(int size) {
		// Dismissing the eraser popup commits its size just like pressing OK.
		onEraserDialogFragmentOk(size);
	}

	/* Actionbar utilties */
	private void setActionBarState(int state) {

		// Before onCreate has inflated the custom action bar, the call does nothing.
		if (mActionBar == null || mActionBarDrawmode == null || mActionBarEraserSettings == null || mActionBarPenSettings == null)
			return;

		// Both drawing states show the pen and eraser buttons and hide add-files; they differ only
		// in which of the two is selected.
		switch (state) {
		case ACTION_BAR_STATE_DEFAULT:
			break;
		case ACTION_BAR_STATE_DRAWMODE_ENABLE:

			mActionBarDrawmode.setImageDrawable(getResources().getDrawable(R.drawable.tag_action_bar_icon_drawmode_enable_selector));

			mActionBarEraserSettings.setSelected(false);
			mActionBarEraserSettings.setVisibility(View.VISIBLE);

			mActionBarPenSettings.setSelected(true);
			mActionBarPenSettings.setVisibility(View.VISIBLE);
			
			mActionBarAddFiles.setVisibility(View.GONE);

			break;
		case ACTION_BAR_STATE_ERASER_ENALBE:

			mActionBarDrawmode.setImageDrawable(getResources().getDrawable(R.drawable.tag_action_bar_icon_drawmode_enable_selector));

			mActionBarEraserSettings.setSelected(true);
			mActionBarEraserSettings.setVisibility(View.VISIBLE);

			mActionBarPenSettings.setSelected(false);
			mActionBarPenSettings.setVisibility(View.VISIBLE);
			
			mActionBarAddFiles.setVisibility(View.GONE);

			break;
		}

	}

	private void showAddFilesDialog() {
		AddFilesDialogFragment dialog = null;
		dialog = AddFilesDialogFragment.newInstance();
		// The add-files dialog is opened with its document option hidden.
		dialog.setHideDocument(true);
		dialog.show(getFragmentManager(), "START_SHARE");
	}

	////////////////////////////////////////////////////////////////////////////////////
	// participants and share menu

	@Override
	public void onViewerPeerChanged() {
		// A peer change recomputes the count, refreshes an open participants popup, updates the
		// button text and rebuilds the options menu.
		mTotalParticipants = getUsersCount();
		if (mInfo != null) {
			mInfo.Refresh(getSession());
		}
		if (mActionBarParticipantsText != null) {
			mActionBarParticipantsText.setText(StringTools.getParticipantsString(mTotalParticipants));
		}
		invalidateOptionsMenu();
	}
	
	private void showParticipants()
	{
		// The popup is created once and tied to the session channel when there is one; each show
		// refreshes it and places it below the participants button at the offset recalculateSize
		// returns.
		if (mInfo == null) {
			mInfo = new InfoDialogFragment(this, getSession());
			if(getSharedExperienceManager() != null && getSharedExperienceManager().getSessionChannel() != null)
				mInfo.setSessionChannel(getSharedExperienceManager().getSessionChannel());
		}
		mInfo.Refresh(getSession());
		mInfo.showAsDropDown(mActionBarParticipants, 0, mInfo.recalculateSize(POPUP_Y_POSITION));

	}
	
	private void showAddfilesDialogFragment() {
		// The tag check keeps repeated taps from opening a second chooser; only image picking and
		// photo taking are offered.
		if (getFragmentManager().findFragmentByTag(TAG_ADD_FILES_FRAGMENTDIALOG) == null) {
			ResolveFragmentDialog fragment = new ResolveFragmentDialog();
			ArrayList<ResolveAdapter.ResolveItem> items = new ArrayList<ResolveAdapter.ResolveItem>();
			items.add(new ResolveAdapter.ResolveItem(R.drawable.groupcast_sharecontents_images, R.string.add_file_images, ACTION_TYPE_ADD_FILES_IMAGE_PICKER));
			items.add(new ResolveAdapter.ResolveItem(R.drawable.groupcast_sharecontents_picture, R.string.start_take_pictures, ACTION_TYPE_ADD_FILES_TAKE_PHOTO));	
			fragment.setResolveTitle(R.string.menu_add_files);
			fragment.setResolveItem(items);
			fragment.setDelegate(this);
			fragment.show(getFragmentManager(), TAG_ADD_FILES_FRAGMENTDIALOG);
		}
	}
	
	@Override
	public void onStartContentsShareItemSelected(int type) {
		// Maps the chooser's action type to a picker call; IMAGE_DRAW does nothing and unknown
		// types are only logged.
		switch (type) {
			case ACTION_TYPE_ADD_FILES_IMAGE_PICKER:
				mPickerManager.startImagePicker();
				break;
			case ACTION_TYPE_ADD_FILES_MY_DOCUMENT_PICKER:
				mPickerManager.startDocumentPicker(this);
				break;
			case ACTION_TYPE_ADD_FILES_S_NOTE_PICKER:
				mPickerManager.startSNotePicker();
				break;
			case ACTION_TYPE_ADD_FILES_IMAGE_DRAW:
				break;
			case ACTION_TYPE_ADD_FILES_TAKE_PHOTO:
				mPickerManager.startTakingPhotoPicker();
				break;
			default:
				Logger.d(getClass().getName(), "Selected menu item is not supported !");
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back does not simply close the activity: it starts clearing the collage collections
		// through the superclass.
		startCollageManifestClear(COLLAGE_IMAGES_COLLECTION_NAME, MAIN_COLLECTION_NAME, false);
	}
	
	private static final String TAG_ADD_FILES_FRAGMENTDIALOG = "ADD_FILES_FRAGMENTDIALOG";
	/**
	 * Action type ids given to ResolveItem entries and matched in
	 * onStartContentsShareItemSelected.
	 */
	private static final int ACTION_TYPE_ADD_FILES_IMAGE_PICKER = 1;
	private static final int ACTION_TYPE_ADD_FILES_MY_DOCUMENT_PICKER = 2;
	private static final int ACTION_TYPE_ADD_FILES_S_NOTE_PICKER = 3;
	private static final int ACTION_TYPE_ADD_FILES_IMAGE_DRAW = 4;
	private static final int ACTION_TYPE_ADD_FILES_TAKE_PHOTO = 5;
	private static final int POPUP_X_POSITION = 0;
	/**
	 * Vertical offset given to recalculateSize when the participants popup is placed.
	 */
	private static final int POPUP_Y_POSITION = -10;
	private static final String TAG_PROGRESS_DIALOG_FRAGMENT = "PROGRESS_DIALOG_FRAGMENT";

	@Override
	public boolean isDrawingMode() {
		return mDrawingModeChecked;
	}

	@Override
	public boolean isPageLocked() {
		return mViewerTouchEventLockRequested;
	}
		
	/////////////////////////////////////////////////////////////////////
	// preferences control / Save / Load PenSettings
	/////////////////////////////////////////////////////////////////////

	private void savePreferences( PenSettings ps){
		// Pen settings go to the private "MyPrefs" file; commit writes synchronously, and the
		// custom-color flag is stored as 1 or 0.
		SharedPreferences settings =App.getInstance().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("PEN_COLOR", ps.getColor());
		editor.putFloat("BRUSH_SIZE", ps.getPenSize());
		editor.putFloat("ERASER_SIZE", ps.getEraserSize());
		editor.putInt("CUSTOM_COLOR_VALID", ps.isCustomColorValid()?1:0);
		editor.putInt("CUSTOM_COLOR", ps.getCustomColor());
		editor.putBoolean("ERASER_MODE", ps.getEraserMode());
		editor.commit();
	}
	
	private PenSettings loadPreferences(){

	      // Starts from default PenSettings and overrides only stored values that look set: a
	      // color of 0, or a size of 0 or below, counts as missing and keeps the default. The
	      // custom color is read only when the flag is 1.
	      SharedPreferences settings =App.getInstance().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
	      PenSettings ps = new PenSettings();

	    int intvalue;
	    float floatvalue;
	      intvalue = settings.getInt("PEN_COLOR", 0);
	    if(intvalue != 0)
	    	ps.setColor(intvalue);	  
	      floatvalue = settings.getFloat("BRUSH_SIZE", 0.0f);
	      if(floatvalue > 0)
	    	  ps.setPenSize(floatvalue);
	      
	      floatvalue = settings.getFloat("ERASER_SIZE", 0.0f);
	      if(floatvalue > 0)
	    	  ps.setEraserSize(floatvalue);

	      intvalue = settings.getInt("CUSTOM_COLOR_VALID", 0);

	      if(intvalue == 1)
	      {
	      ps.setCustomColor(settings.getInt("CUSTOM_COLOR", 0));
	      }

	      // Eraser mode is always taken from preferences, false when it was never stored.
	      ps.setEraserMode(settings.getBoolean("ERASER_MODE", false));
	  
		return ps;
	}

	/////////////////////////////////////////////////////////////////////
	// End preferences control
	/////////////////////////////////////////////////////////////////////
	
	/////////////////////////////////////////////////////////////////////
	// inner classes...
	/////////////////////////////////////////////////////////////////////
	class SavingObjectSync {
		/**
		 * The lock guards value; every access goes through it, so the IOQueue step and other
		 * callers never see half-updated fields.
		 */
		private final Object lock = new Object();
		private final SavingObject value = new SavingObject();

		public class SavingObject {
			public String contentPath;
			public String date;
			public Bitmap screenshot;
			public int pageId;
		}

		/**
		 * Inputs are stored through new String and Bitmap.createBitmap instead of holding the
		 * caller's references directly; null path, date or screenshot leave the field null.
		 */
		public SavingObjectSync(String cPath, int pageId, String date, Bitmap screenshot) {
			if (cPath != null) {
				this.value.contentPath = new String(cPath);
			}

			if (date != null) {
				this.value.date = new String(date);
			}

			if (screenshot != null) {
				this.value.screenshot = Bitmap.createBitmap(screenshot);
			}
			this.value.pageId = pageId;
		}

		/**
		 * Releases the stored screenshot and clears the path, which is why the saving step reads
		 * its snapshot before calling this.
		 */
		public void recycle() {
			synchronized (lock) {
				if (this.value.screenshot != null) {
					this.value.screenshot.recycle();
				}

				this.value.screenshot = null;
				this.value.contentPath = null;
			}
		}

		public void setPath(String cPath) {
			synchronized (lock) {
				this.value.contentPath = new String(cPath);
			}
		}

		/**
		 * Returns a snapshot built under the lock, with strings passed through the same
		 * constructors as at creation and the screenshot copied, so the caller can keep using it
		 * after recycle().
		 */
		public SavingObject getSavingObject() {
			SavingObject sObject = new SavingObject();
			synchronized (lock) {
				if (this.value.contentPath != null) {
					sObject.contentPath = new String(this.value.contentPath);
				}

				if (this.value.date != null) {
					sObject.date = new String(this.value.date);
				}

				if (this.value.screenshot != null) {
					sObject.screenshot = this.value.screenshot.copy(this.value.screenshot.getConfig(), false);
				}

				sObject.pageId = this.value.pageId;
			}
			return sObject;
		}

	}

	
}
