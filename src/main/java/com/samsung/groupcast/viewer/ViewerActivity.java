/*
 * Shows one named collection of a shared session's manifest, such as images or document pages, as
 * a swipeable pager with a thumbnail strip, a custom action bar for drawing, erasing, pen
 * settings, adding files and collage, and a file-saving routine. Launchers hand the session
 * objects over as ObjectStore ids in the intent; onCreate releases them or restores them from a
 * saved bundle, and onResume builds the thumbnail fragment and pager adapter.
 * SharedExperienceManager callbacks for page changes, edits, commands and manifest changes then
 * keep the pager, strip and page label in step with peers, while local page changes are sent back
 * through setCurrentPage. Viewers register in a content-id map so remote edits reach the right
 * page, and the pager's primary item decides which viewer may paint. Saving runs on IOQueue one
 * item at a time from a lock-guarded list that survives recreation through ObjectStore. A nonzero
 * HELP extra skips the session entirely and shows a timed tutorial overlay instead.
 */
package com.samsung.groupcast.viewer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.FixedViewPager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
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
import com.samsung.groupcast.application.StatLog;
import com.samsung.groupcast.fragment.ContentsResetConfirmDialogFragment;
import com.samsung.groupcast.fragment.EraserDialogFragment;
import com.samsung.groupcast.fragment.InfoDialogFragment;
import com.samsung.groupcast.fragment.MessageDialogFragment;
import com.samsung.groupcast.fragment.PenSettingsDialogFragment;
import com.samsung.groupcast.fragment.ProgressDialogFragment;
import com.samsung.groupcast.fragment.ResolveAdapter;
import com.samsung.groupcast.fragment.ResolveFragmentDialog;
import com.samsung.groupcast.fragment.SaveImageFragment;
import com.samsung.groupcast.fragment.SavingFragment;
import com.samsung.groupcast.fragment.ThumbnailStripFragment;
import com.samsung.groupcast.main.MainActivity;
import com.samsung.groupcast.messaging.Channel;
import com.samsung.groupcast.messaging.v1.PageCommandV1;
import com.samsung.groupcast.net.wifi.RvfManager;
import com.samsung.groupcast.picker.PickerManager;
import com.samsung.groupcast.session.controller.ContentBroker;
import com.samsung.groupcast.session.controller.ContentMap;
import com.samsung.groupcast.session.controller.ManifestGenerator;
import com.samsung.groupcast.session.controller.PageStateContext;
import com.samsung.groupcast.session.controller.SharedExperienceManager;
import com.samsung.groupcast.session.model.ContentItem;
import com.samsung.groupcast.session.model.CurrentPage;
import com.samsung.groupcast.session.model.DocumentPageItem;
import com.samsung.groupcast.session.model.ItemsCollection;
import com.samsung.groupcast.session.model.Manifest;
import com.samsung.groupcast.session.model.PageEditNode;
import com.samsung.groupcast.session.model.PageState;
import com.samsung.groupcast.session.model.PageStateNode;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.session.model.UserInfo;
import com.samsung.groupcast.utility.FileTools;
import com.samsung.groupcast.utility.PenSettings;
import com.samsung.groupcast.utility.RecycleUtils;
import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;
import com.samsung.groupcast.view.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The many delegate interfaces let the pager, viewers, picker, thumbnail strip and every dialog
 * call back into this single activity, which owns the shared mode state they all read: drawing
 * mode, pen settings, the selected page index and the primary viewer.
 */
public class ViewerActivity extends SharedExperienceActivity implements FixedViewPager.OnPageChangeListener, ViewerDelegate,
        MessageDialogFragment.MessageDialogFragmentDelegate, PickerManager.PickerManagerDelegate,
        ThumbnailStripFragment.ThumbnailStripFragmentDelegate, ProgressDialogFragment.ProgressDelegate, SaveImageFragment.Delegate,
        ResolveFragmentDialog.Delegate, SavingFragment.Delegate, PenSettingsDialogFragment.PenSettingsDelegate,
        EraserDialogFragment.EraserDelegate {

    /**
     * ACTION BAR thumnail strip auto hide delay millis
     */
    private static final int ACTION_BAR_THUMNAIL_STRIP_AUTO_HIDE_DELAYED_DURATION = 4 * 1000; // 4 seconds

    /**
     * View Pager Customization Constants
     */
    private static final float VIEW_PAGER_MARGIN_DIPS = 50.0f;
    /**
     * ViewPager keeps this many pages alive on each side of the current one, so up to five viewers
     * can be registered in mViewerByContentId at the same time.
     */
    private static final int VIEW_PAGER_OFFSCREEN_PAGE_LIMIT = 2;

    /**
     * Used as the default when an ObjectStore id extra is missing, and as the reset value of
     * mDeletingItemId once a delete confirmation is answered.
     */
    public static final int UNKNOWN = 0;

    /**
     * JPEG quality used when saving images
     */
    public static int JPEG_SAVE_QUALITY = 100;

    /**
     * PREFS Constants
     */
    public static final String PREFS_NAME = "MyPrefs";
    /**
     * Keys inside the PREFS_NAME SharedPreferences file, written by savePreferences and read back
     * by loadPreferences; renaming one makes previously stored pen settings unreadable.
     */
    public static final String PEN_COLOR = "PEN_COLOR";
    public static final String BRUSH_SIZE = "BRUSH_SIZE";
    public static final String ERASER_SIZE = "ERASER_SIZE";
    public static final String CUSTOM_COLOR = "CUSTOM_COLOR";
    public static final String CUSTOM_COLOR_VALID = "CUSTOM_COLOR_VALID";

    /**
     * Also a preference key; unlike the others it stores a boolean, read with a false default.
     */
    public static final String ERASER_MODE = "ERASER_MODE";
    /**
     * Bundle key for the picker's pending camera photo path, so a camera result that arrives after
     * recreation can still be matched to its file.
     */
    private static final String CAMERA_PHOTO_PATH = "CameraPhotoPath";
    public static final String CONTENTS_RESET_CONFIRM_FRAGMENT = "CONTENTS_RESET_CONFIRM_FRAGMENT";
    /**
     * SavedState Keys
     */
    private static final String KEY_COLLECTION_NAME_ID = "COLLECTION_NAME_STORE_ID";
    /**
     * The bundle stores only an ObjectStore id for the pending saving list; the map itself stays
     * in ObjectStore until restoreFromSavedState or clearSavedState releases that id.
     */
    private static final String KEY_SAVING_LIST_STORE_ID = "SAVING_LIST_STORE_ID";
    /**
     * Together with CONFIRMATION_DIALOG this lets a delete confirmation that was open during
     * recreation be shown again for the same item.
     */
    private static final String DELETE_ITEM_ID = "DeleteItemId";

    /**
     * Bundle keys for the restored UI state; onSaveInstanceState writes them and
     * restoreFromSavedState reads each one only if present.
     */
    private static final String KEY_PEN_SETTINGS = "PEN_SETTINGS_KEY";
    private static final String KEY_ERASER_SETTINGS = "ERASER_SETTINGS";
    private static final String KEY_DRAWING_MODE = "DRAWING_MODE_KEY";
    private static final String KEY_THUMBNAILS_STATE = "THUMBNAILS_STATE_KEY";

    /**
     * ActionBar Menu
     */
    private static final int ACTION_BAR_STATE_DEFAULT = 0;
    /**
     * Only the drawing and eraser states are handled by setActionBarState; the default state
     * matches no case and changes nothing.
     */
    private static final int ACTION_BAR_STATE_DRAWMODE_ENABLE = 1;
    private static final int ACTION_BAR_STATE_ERASER_ENALBE = 3;

    /**
     * TAGS
     */
    private static final String TAG_PROGRESS_DIALOG_FRAGMENT = "PROGRESS_DIALOG_FRAGMENT";

    /**
     * Fragment tags are looked up before showing a dialog, so each of these dialogs exists at most
     * once even if its trigger fires repeatedly.
     */
    private static final String TAG_ADD_FILES_FRAGMENTDIALOG = "ADD_FILES_FRAGMENTDIALOG";
    private static final String TAG_SESSION_NO_LONGER_AVAILABLE = "SESSION_NO_LONGER_AVAILABLE";
    private static final String TAG_THUMBNAILS_STRIP = "THUMBNAILS_STRIP";
    private static final String DOC_TOO_LARGE_VIEWER_TAG = "DOC_TOO_LARGE_VIEWER_TAG";

    /**
     * Bundle key, despite the name, for whether the delete confirmation was open.
     */
    private static final String CONFIRMATION_DIALOG = "RemoveConfirmationDialog";
    /**
     * Offsets for the participants popup; the Y value is passed through
     * InfoDialogFragment.recalculateSize before it is used.
     */
    private static final int POPUP_X_POSITION = 0;

    private static final int POPUP_Y_POSITION = -10;

    protected static final String TAG_SESSION_CRASH_DIALOG_FRAGMENT = "SESSION_CRASH_DIALOG_FRAGMENT";

    /**
     * INTERNAL CONSTANTS
     */
    private static final String EXTRA_SESSION_STORE_ID = "SESSION_STORE_ID";

    /**
     * Every EXTRA_* below carries an ObjectStore id as an int, except the collection name, which
     * is a plain string, and the forcing flag, which is only tested with hasExtra.
     */
    private static final String EXTRA_CONTENT_MAP_STORE_ID = "CONTENT_MAP_STORE_ID";

    private static final String EXTRA_CONTENT_BROKER_ID = "CONTENT_BROKER_ID";

    private static final String EXTRA_SHARED_EXPERIENCE_MANAGER = "SHARED_EXPERIENCE_MANAGER_ID";

    private static final String EXTRA_FORCING_TASK_REMOVAL = "FORCING_TASK_REMOVAL";

    private static final String EXTRA_COLLECTION_NAME_ID = "COLLECTION_NAME_ID";

    /**
     * Collection Names
     */
    public static final String DOCUMENTS_COLLECTION_NAME = "MyDocumentPages";
    /**
     * Collection names are keys into the Manifest; the collage collection is referred to elsewhere
     * in this class only by the literal "MyCollagePages".
     */
    public static final String IMAGE_COLLECTION_NAME = "MyImages";
    public static final String PHOTO_COLLECTION_NAME = "MyPhoto";
    public static final String MAIN_COLLECTION_NAME = "MyAllFiles";
    /**
     * Boolean extra set by the launcher when URIs were forwarded from another app; it changes how
     * missing collections and cancelled progress are handled.
     */
    public static final String FROM_EXCTERNAL_APP = "FROM_EXCTERNAL_APP";

    /**
     * Read only in onDestroy, where together with isFinishing it decides whether the image and
     * document session is cleared.
     */
    public boolean isConfirmedContentsReset = false;

    /**
     * Convenience entry that supplies no content map; the full overload below does the actual
     * handover.
     */
    public static void startActivityTakingOwnershipOfSession(Activity caller, Session session) {
        startActivityTakingOwnershipOfSessionAndContentMap(caller, session, null);
    }

    /**
     * Uses the all-files collection name and no broker or manager.
     */
    public static void startActivityTakingOwnershipOfSessionAndContentMap(Activity caller, Session session, ContentMap contentMap) {
        startActivityTakingOwnershipOfSessionAndSharingStuff(caller, session, contentMap, null, null, MAIN_COLLECTION_NAME);
    }

    /**
     * Forwards with no external intent, so no URIs are carried over.
     */
    public static void startActivityTakingOwnershipOfSessionAndSharingStuff(Activity caller, Session session, ContentMap contentMap,
            ContentBroker contentBroker, SharedExperienceManager shareExperienceManager, String collectionName) {
        startActivityTakingOwnershipOfSessionAndSharingStuff(caller, session, contentMap, contentBroker, shareExperienceManager,
                collectionName, null);
    }

    /**
     * Each shared object is retained in ObjectStore and only its int id travels in the intent;
     * onCreate releases every one of those ids, so an id put here and never released would leave
     * the object held by the store.
     */
    public static void startActivityTakingOwnershipOfSessionAndSharingStuff(Activity caller, Session session, ContentMap contentMap,
            ContentBroker contentBroker, SharedExperienceManager shareExperienceManager, String collectionName, Intent intent) {

        Verify.notNull("caller", caller);
        Verify.notNull("session", session);
        Verify.notNull("content broker", contentBroker);
        Verify.notNull("shared experience manager", shareExperienceManager);
        Verify.notNull("collection name", collectionName);

        // Built against the application context rather than the caller so the intent does not
        // depend on the caller activity.
        Intent newIntent = new Intent(App.getInstance(), ViewerActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // ObjectStore.retain returns the id that onCreate later passes to ObjectStore.release to
        // take ownership.
        newIntent.putExtra(EXTRA_SESSION_STORE_ID, ObjectStore.retain(session));
        newIntent.putExtra(EXTRA_CONTENT_MAP_STORE_ID, ObjectStore.retain(contentMap));
        newIntent.putExtra(EXTRA_CONTENT_BROKER_ID, ObjectStore.retain(contentBroker));
        newIntent.putExtra(EXTRA_SHARED_EXPERIENCE_MANAGER, ObjectStore.retain(shareExperienceManager));
        newIntent.putExtra(EXTRA_COLLECTION_NAME_ID, collectionName);

        // Forwarded URIs are moved rather than copied: they are removed from the caller's intent
        // so the same intent cannot trigger a second share.
        if (intent != null) {
            newIntent.putParcelableArrayListExtra("URIS_TO_SHARE_FROM_EXTERNAL",
                    intent.getParcelableArrayListExtra("URIS_TO_SHARE_FROM_EXTERNAL"));
            intent.removeExtra("URIS_TO_SHARE_FROM_EXTERNAL");
            newIntent.putExtra(FROM_EXCTERNAL_APP, true);
        }

        caller.startActivity(newIntent);
    }

    /**
     * Counts the session channel's user names plus one for the local user, e.g. two remote names
     * give 3; with no manager or no channel it reports 1.
     */
    private int getUsersCount() {
        if (getSharedExperienceManager() != null && getSharedExperienceManager().getSessionChannel() != null) {
            return getSharedExperienceManager().getSessionChannel().getUsersName().size() + 1;
        } else {
            return 1;
        }
    }

    /**
     * Holds one pending save item behind a private lock, because the IO thread reads it while the
     * main thread may fill in its path; getSavingObject hands out a fresh SavingObject so the
     * saving thread never works on the shared fields directly.
     */
    public class SavingObjectSync {
        private final Object lock = new Object();

        /**
         * The only instance guarded by lock; callers outside this class see it only through
         * getSavingObject snapshots.
         */
        private final SavingObject value = new SavingObject();

        public class SavingObject {
            public String contentId;
            public String contentPath;
            public String contentTitle;
            public int contentType;
            public String date;
            public int documentPage;
            public int pageId;
            public Bitmap screenshot;
        }

        /**
         * Null arguments leave the matching fields null; an item with neither a path nor a
         * screenshot is skipped by the saving runnable until setPath supplies a path.
         */
        public SavingObjectSync(String cId, String cPath, String cTitle, int cType, int pId, int dPage, String date, Bitmap bmp) {

            if (cId != null)
                value.contentId = new String(cId);

            if (cPath != null)
                value.contentPath = new String(cPath);

            if (cTitle != null)
                value.contentTitle = new String(cTitle);

            if (date != null)
                value.date = new String(date);

            // The stored screenshot is obtained through Bitmap.createBitmap, and recycle later
            // recycles that stored bitmap.
            if (bmp != null)
                value.screenshot = Bitmap.createBitmap(bmp);

            value.pageId = pId;
            value.contentType = cType;
            value.documentPage = dPage;

        }

        /**
         * After this only the ints and the date remain, so a later snapshot has no path and no
         * screenshot and the saving runnable will never pick the item again.
         */
        public void recycle() {
            synchronized (lock) {
                if (value.screenshot != null) {
                    value.screenshot.recycle();
                }
                value.screenshot = null;
                value.contentId = null;
                value.contentPath = null;
                value.contentTitle = null;
            }
        }

        /**
         * Called from onContentAvailable when the file for a queued item arrives; new String on a
         * null argument throws NullPointerException, so cPath must not be null.
         */
        public void setPath(String cPath) {
            synchronized (lock) {
                value.contentPath = new String(cPath);
            }
        }

        /**
         * Builds the snapshot entirely inside the lock so a concurrent setPath or recycle cannot
         * leave it half updated.
         */
        public SavingObject getSavingObject() {
            SavingObject sObject = new SavingObject();

            synchronized (lock) {
                if (value.contentId != null) {
                    sObject.contentId = new String(value.contentId);
                }
                if (value.contentPath != null) {
                    sObject.contentPath = new String(value.contentPath);
                }
                if (value.contentTitle != null) {
                    sObject.contentTitle = new String(value.contentTitle);
                }
                if (value.date != null) {
                    sObject.date = new String(value.date);
                }
                if (value.screenshot != null) {
                    sObject.screenshot = Bitmap.createBitmap(value.screenshot);
                }

                sObject.pageId = value.pageId;
                sObject.contentType = value.contentType;
                sObject.documentPage = value.documentPage;
                return sObject;
            }

        }

    }

    /**
     * VARIABLES
     */
    private PickerManager mPickerManager; /* NOT RESTORED */
    /*
     * mViewPager(This is a ViewPager) The current display viewer selects this
     * object
     */
    private ViewPager mViewPager;
    /*
     * ViewPager Adapter NOTE that notifyDataSetChanged should be called after Manifest
     * changed.
     */
    private ViewPagerAdapter mViewPagerAdapter;
    /*
     * The current page index of ThumbNailStrip
     */
    private int mSelectedPage = -1;

    /*
     * GestureDetector for those viewers
     */
    private GestureDetector mGestureDetector;

    /**
     * Filled by onViewerCreated and by the adapter's setPrimaryItem, emptied by onViewerDestroyed;
     * it routes remote edits and commands and resolves the primary viewer, and a second viewer for
     * the same content id overwrites the first.
     */
    private final HashMap<String, Viewer> mViewerByContentId = new HashMap<String, Viewer>();

    /*
     * A lock object for mSavingList variable
     */
    private final Object mSavingLock = new Object();
    /*
     * The Runnable for saving (Not restored)
     */
    private Runnable mSavingRunnable;
    /*
     * Stop ? or Start ?
     */
    private boolean mSavingStop = true; /* NOT RESTORED */
    /*
     * saving behavior result
     */
    private boolean mSaveResult = false;

    /*
     * SavingFragment(Saving Dialog)
     */
    private SavingFragment mSavingDialog; /* NOT RESTORED */
    /*
     * Saving Target List
     */
    private HashMap<String, SavingObjectSync> mSavingList = new HashMap<String, ViewerActivity.SavingObjectSync>();

    /*
     * Whether drawing mode(true) or view mode(false)
     */
    private boolean mDrawingModeChecked; /* RESTORED */

    /**
     * Starts true and becomes false only at the end of a successful onResume; while it is true
     * manifest notifications and onManifestUpdated are dropped and the auto-hide runnable does
     * nothing.
     */
    boolean mPaused = true;

    /**
     * Set whenever the session could not be obtained; onContentPicked then refuses to add content.
     */
    boolean mZombie = false;

    /*
     * Whether the thumbnail strip is hidden
     */
    private boolean mThumbnailStripHidden; /* RESTORED */

    /**
     * Set only while hideEraserSettingsDialog itself calls dismiss, so the popup's dismiss
     * listener does not call back into hide.
     */
    private boolean mEraserSettingsInternalDismissCall = false;

    private boolean mPenSettingsInternalDismissCall = false;

    /**
     * Replaced by loadPreferences in both onCreate and onResume after any bundle restore, so the
     * stored preferences are what take effect; the same object is handed to viewers and dialogs,
     * so edits to it are seen everywhere at once.
     */
    private PenSettings mPenSettings = new PenSettings(); /* RESTORED */

    /**
     * Overwritten from the launch intent or the saved bundle; help mode forces the image
     * collection.
     */
    private String mCollectionName = MAIN_COLLECTION_NAME;

    /**
     * Created on first use by showParticipants and kept for the activity's life so later peer and
     * manifest changes can refresh it.
     */
    private InfoDialogFragment mInfo = null;

    /**
     * Maintained by onPageScrollStateChanged; drawing mode can only be toggled and d-pad paging
     * only happens while this is true.
     */
    private boolean mIsViewerScrollStateIdle = true;

    /**
     * Measured once, lazily, from the top of the content view and used to exclude taps in the
     * status bar and action bar area.
     */
    private int mStatusBarHeight = -1;

    /**
     * Both are saved in the bundle so an unanswered delete confirmation reopens after recreation.
     */
    private boolean mConfirmationDialogState = false;

    private int mDeletingItemId = 0;

    /**
     * When true, a missing collection in onResume does not finish the activity, and cancelling the
     * progress dialog does.
     */
    private boolean mFromExternalApp = false;

    /**
     * Tracks a held key; pageMove turns page animation off while it is set so repeated moves are
     * not animated.
     */
    private boolean mIsKeyPressing = false;

    /**
     * Nonzero means tutorial mode; nearly every lifecycle and input method branches on it.
     */
    private int mHelpState = 0;

    private TextView mPopup = null;

    private ImageView mPopupPicker = null;

    private RelativeLayout mHelpPopupSet = null;

    private ImageView mTapView = null;

    private RelativeLayout viewerActivityLayout = null;

    private ImageView helpThumbnail = null;

    private View mHelpView = null;

    private Animation mHelpPopupAnimation;

    /*
     * UI RELATED STUFF
     */
    private MenuItem mDrawMenuItem;

    private TextView mPageIndexTextView;

    /* CUSTOM ACTION BAR */
    private ActionBar mActionBar;

    private ImageButton mActionBarCollage;
    private ImageButton mActionBarAddFiles;
    private ImageButton mActionBarDrawmode;
    private ImageButton mActionBarEraserSettings;
    private FrameLayout mActionBarPenSettings;
    private LinearLayout mActionBarPenSettingsPenToggle;
    private LinearLayout mActionBarParticipants;
    private MenuItem mParticipantsMenuItem;
    private TextView mActionBarParticipantsText;
    private Runnable mActionBarHideRunnable;

    /* PEN_SETTINGS(COLOR,BRUSH) pop up */
    private PenSettingsDialogFragment mPenSettingsDialogFragment;
    private EraserDialogFragment mEraserSettingsDialogFragment;
    /**
     * An Integer so that null can mean never set; only a non-null value is written to the bundle,
     * and the first eraser selection seeds it from the pen size.
     */
    private Integer mEraserSettingsEraserSize;

    private FrameLayout mThumbnaillayout;
    private ThumbnailStripFragment mThumbnailsFragment;

    /**
     * Set by the restoring branch of onCreate or by onSaveInstanceState, and consumed and cleared
     * by restoreFromSavedState.
     */
    private Bundle mSavedState;

    /**
     * Recomputed by getUsersCount in onCreate, onResume and onViewerPeerChanged and shown in the
     * participants label.
     */
    private int mTotalParticipants;

    private View contentView;

    /**
     * Cached copy of the primary viewer taken in onPrimaryViewerChanged; the save dialog and
     * eraser clear-all use this cache rather than the live lookup.
     */
    private Viewer mPrimaryViewer;

    /**
     * Content id of the pager's primary item; setPrimaryViewer compares against it to detect a
     * real change.
     */
    private String mPrimaryViewerContentId;
    /**
     * Set while a viewer holds the touch lock; it disables paging and is reported by isPageLocked.
     */
    private boolean mViewerTouchEventLockRequested;

    /**
     * Kept so onPause can cancel a long-click hint that is still on screen.
     */
    private Toast longClickMessage;

    /**
     * Single taps on the page area toggle the action bar and thumbnail strip together; the return
     * value tells dispatchTouchEvent whether the tap was consumed.
     */
    private final GestureDetector.OnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            boolean consume = false;
            // If the strip container is missing no tap ever toggles the chrome.
            FrameLayout layout = (FrameLayout)findViewById(R.id.thumbnails_fragment_container);
            if (layout != null) {
                Rect thumbnailRect = new Rect();
                thumbnailRect.set(layout.getLeft(),
                        layout.getTop(),
                        layout.getRight(),
                        layout.getBottom());

                // Taps on the bottom layout are excluded using its bounds captured at tap time.
                LinearLayout bottomLayout = (LinearLayout)findViewById(R.id.viewer_bottom_layout);
                Rect bottomLayoutRect = new Rect();
                bottomLayoutRect.set(bottomLayout.getLeft(),
                        bottomLayout.getTop(),
                        bottomLayout.getRight(),
                        bottomLayout.getBottom());
                // Lazily cached because the content view's top offset is only known after layout.
                if (mStatusBarHeight == -1) {
                    mStatusBarHeight = findViewById(android.R.id.content).getTop();
                }
                // toggle only for taps outside the visible strip, the action bar and the bottom layout
                if ((!thumbnailRect.contains((int)e.getX(), (int)e.getY()) || mThumbnailStripHidden) && !mDrawingModeChecked
                        && (getPrimaryViewer() == null || !getPrimaryViewer().isInteractingWithMusicControls(e))
                        && ((int)e.getY() >= getActionBar().getHeight() + mStatusBarHeight || !getActionBar().isShowing())
                        && !bottomLayoutRect.contains((int)e.getX(), (int)e.getY())) {
                    // The tap toggles only outside drawing mode, away from music controls, and
                    // below the action bar area when the bar shows; e.g. with a 96 px bar and 48
                    // px status offset, taps at y below 144 are ignored while the bar is visible.
                    toggleActionBar();
                    consume = toggleThumbnailsFragment();
                }
            }
            // True only when the strip was actually toggled, which keeps the tap away from the
            // underlying views.
            return consume;
        }
    };

    /**
     * INTERNAL STUFF
     */
    private void showSessionNoLongerAvailableDialog() {
        // The tag check keeps a single dialog; its dismissal finishes the activity in
        // onMessageDialogDismissed.
        if (getFragmentManager().findFragmentByTag(TAG_SESSION_NO_LONGER_AVAILABLE) == null) {

            MessageDialogFragment dialog = MessageDialogFragment.newInstance(R.string.viewer_session_no_longer_available);
            dialog.show(getFragmentManager(), TAG_SESSION_NO_LONGER_AVAILABLE);
        }
    }

    /**
     * OVERRIDES
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Three launch paths share the layout code at the end: help mode, a forced-finish launch,
        // and a normal launch that either takes fresh objects from the intent or restores them
        // from the bundle.
        Logger.wx(getClass(), "onCreate", null, "version", App.getVersionName(), "intent", getIntent());

        Intent intent = getIntent();
        // A nonzero HELP value selects tutorial mode for the whole activity life.
        mHelpState = intent.getIntExtra("HELP", 0);

        // requestWindowFeature must run before setContentView, which is why it comes before every
        // branch.
        requestWindowFeature(1024);
        // Help mode creates no picker manager and takes no session; only the image collection name
        // is set so the action bar shows image icons.
        if (mHelpState != 0) {
            super.onCreate(savedInstanceState);
            mCollectionName = ViewerActivity.IMAGE_COLLECTION_NAME;
        } else {
            mPickerManager = new PickerManager();
            mPickerManager.setDelegate(this);

            // if this activity is started just to finish the top activity, lets
            // first give super a chance to handle the restoring of state, then
            // finish
            if (intent.hasExtra(EXTRA_FORCING_TASK_REMOVAL)) {
                // super.onCreate still runs with the bundle before finishing, so the framework's
                // restore happens before the activity goes away.
                super.onCreate(savedInstanceState);
                Logger.wx(getClass(), "onCreate", "started to force task removal, finishing");
                super.finish();
                overridePendingTransition(0, 0);
                return;
            } else if (savedInstanceState == null) {
                // this is a brand new intent
                super.onCreate(savedInstanceState);

                Logger.wx(getClass(), "onCreate", "no saved state, creating session from intent");

                // A missing collection name is a hard error: the RuntimeException below aborts
                // creation.
                mCollectionName = intent.getStringExtra(ViewerActivity.EXTRA_COLLECTION_NAME_ID);

                if (mCollectionName == null)
                    throw new RuntimeException();

                // Missing ids fall back to UNKNOWN; releasing that id is expected to return null,
                // which the session check below handles.
                int sessionId = intent.getIntExtra(EXTRA_SESSION_STORE_ID, UNKNOWN);
                int contentBrokerId = intent.getIntExtra(EXTRA_CONTENT_BROKER_ID, UNKNOWN);
                int sharedExperienceManagerId = intent.getIntExtra(EXTRA_SHARED_EXPERIENCE_MANAGER, UNKNOWN);
                int contentMapId = intent.getIntExtra(EXTRA_CONTENT_MAP_STORE_ID, UNKNOWN);

                // Releasing transfers ownership from ObjectStore to this activity; each id may
                // only be released once.
                Session session = (Session)ObjectStore.release(sessionId);

                ContentBroker contentBroker = (ContentBroker)ObjectStore.release(contentBrokerId);
                SharedExperienceManager sharedExperienceManager = (SharedExperienceManager)ObjectStore
                        .release(sharedExperienceManagerId);

                // the content map is not used here, so we just release it to keep the ObjectStore pure
                ObjectStore.release(contentMapId);

                // Returning here skips all layout setup; the dialog's dismissal is what finishes
                // the activity.
                if (session == null) {
                    Logger.dx(getClass(), "onCreate", "session not available");
                    showSessionNoLongerAvailableDialog();
                    mZombie = true;
                    return;
                }

                // Read before handing the objects to the superclass so onResume can decide how to
                // treat a missing collection.
                mFromExternalApp = intent.getBooleanExtra(ViewerActivity.FROM_EXCTERNAL_APP, false);

                // Hands session, broker and manager to the superclass, whose getters the rest of
                // this class relies on.
                setShareExperienceObjects(session, contentBroker, sharedExperienceManager);
            } else {
                // we have our saved state bundle (we must first restore the session
                // before going through the super's onCreate to create content)
                Logger.wx(getClass(), "onCreate", "restoring saved state");

                mSavedState = savedInstanceState;

                // A negative result means the bundle's ObjectStore hash no longer matches, so the
                // stored objects cannot be trusted; super.onCreate then receives null so the saved
                // fragment state is not passed on.
                if (restoreFromSavedState() < 0) { // restore our own stuff here before calling super
                    super.onCreate(null);
                    Logger.dx(getClass(), "onCreate", "session not available");
                    showSessionNoLongerAvailableDialog();
                    mZombie = true;
                } else {
                    super.onCreate(savedInstanceState);// load session and its bits and
                    // such

                    if (mConfirmationDialogState) {
                        // Reopens the delete confirmation that was open when the state was saved,
                        // for the same remembered item id.
                        deleteItemIdFromSharing(mDeletingItemId);
                    }
                }
            }
            Logger.dx(getClass(), "onCreate", null, "session", getSession());

        }

        // Kept in contentView so onDestroy can recycle the whole view tree.
        contentView = getLayoutInflater().inflate(R.layout.viewer, null);
        setContentView(contentView);

        mActionBar = getActionBar();
        LayoutInflater inflater = getLayoutInflater();
        // The custom action bar view replaces menu buttons; every button shares
        // actionBarTouchListener and actionBarLongClickListener, which switch on the view id.
        View v = inflater.inflate(R.layout.viewer_custom_action_bar, null);
        mActionBarAddFiles = (ImageButton)v.findViewById(R.id.action_bar_item_add_files);
        // In the image collection the add button shows the add-images icon instead of the generic
        // one.
        if (mCollectionName.equals(IMAGE_COLLECTION_NAME)) {
            mActionBarAddFiles.setImageResource(R.drawable.tag_action_bar_icon_add_images_selector);
        }
        mActionBarAddFiles.setOnClickListener(actionBarTouchListener);
        mActionBarAddFiles.setOnLongClickListener(actionBarLongClickListener);
        mActionBarCollage = (ImageButton)v.findViewById(R.id.action_bar_item_collage);
        mActionBarCollage.setOnClickListener(actionBarTouchListener);
        mActionBarCollage.setOnLongClickListener(actionBarLongClickListener);
        // Starts disabled; onPrepareOptionsMenu enables it once CollageViewerActivity reports the
        // collage ready.
        mActionBarCollage.setEnabled(false);
        if (mCollectionName == null || !mCollectionName.equals(IMAGE_COLLECTION_NAME)) {
            mActionBarCollage.setVisibility(View.GONE);
        }
        mActionBarDrawmode = (ImageButton)v.findViewById(R.id.action_bar_item_drawing_mode);
        mActionBarDrawmode.setOnClickListener(actionBarTouchListener);
        mActionBarDrawmode.setOnLongClickListener(actionBarLongClickListener);
        // The description names the mode the button switches to: in drawing mode it reads as view
        // mode, otherwise as drawing mode.
        mActionBarDrawmode.setContentDescription(mDrawingModeChecked ? getString(R.string.tag_action_bar_icon_view_mode)
                : getString(R.string.tag_viewer_pen_toggle_title));

        mActionBarEraserSettings = (ImageButton)v.findViewById(R.id.action_bar_item_eraser);
        mActionBarEraserSettings.setOnClickListener(actionBarTouchListener);
        mActionBarEraserSettings.setOnLongClickListener(actionBarLongClickListener);
        mActionBarPenSettings = (FrameLayout)v.findViewById(R.id.action_bar_item_pen_settings);
        mActionBarPenSettings.setOnClickListener(actionBarTouchListener);
        mActionBarPenSettings.setOnLongClickListener(actionBarLongClickListener);
        mActionBarPenSettingsPenToggle = (LinearLayout)mActionBarPenSettings.findViewById(R.id.action_bar_item_pen_settings_color);

        // disable pen_toggle button talkback
        ImageButton action_bar_item_pen_settings_imagebutton = (ImageButton)v.findViewById(R.id.action_bar_item_pen_settings_imagebutton);

        // Returning true without calling super makes the inner pen image button report every
        // accessibility action as handled while doing nothing.
        action_bar_item_pen_settings_imagebutton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) {
                return true;
            }
        });

        mActionBarParticipants = (LinearLayout)v.findViewById(R.id.action_bar_item_participants_info);
        mActionBarParticipants.setOnClickListener(actionBarTouchListener);
        mActionBarParticipants.setOnLongClickListener(actionBarLongClickListener);
        mActionBarParticipantsText = (TextView)v.findViewById(R.id.action_bar_item_participants_info_text);

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Clears only the horizontal gravity bits and then sets END, so the custom view sits at
        // the trailing edge in both layout directions.
        params.gravity &= ~Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
        params.gravity |= Gravity.END;

        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setCustomView(v, params);
        // Focus on the custom view lets d-pad navigation start in the action bar.
        mActionBar.getCustomView().requestFocus();

        mActionBar.setDisplayHomeAsUpEnabled(true);

        // Titles are shown only on tablets and only for the image and document collections; phones
        // never show a title.
        if (App.isTablet()) {
            if (mCollectionName.equals(IMAGE_COLLECTION_NAME)) {
                mActionBar.setTitle(R.string.tag_starting_share_image);
                mActionBar.setDisplayShowTitleEnabled(true);
            } else if (mCollectionName.equals(DOCUMENTS_COLLECTION_NAME)) {
                mActionBar.setTitle(R.string.tag_starting_share_doc);
                mActionBar.setDisplayShowTitleEnabled(true);
            }
        } else {
            mActionBar.setDisplayShowTitleEnabled(false);
        }

        // The page margin is converted from dips so the gap between pages looks the same across
        // densities.
        mViewPager = (ViewPager)findViewById(R.id.view_pager);
        mViewPager.setPageMargin(Environment.dipsToPixels(VIEW_PAGER_MARGIN_DIPS));
        mViewPager.setOffscreenPageLimit(VIEW_PAGER_OFFSCREEN_PAGE_LIMIT);
        mViewPager.setOnPageChangeListener(this);
        // Any key on the pager reveals the chrome and restarts the hide timer; returning false
        // still lets the pager handle the key.
        mViewPager.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                showActionBarNThumbnailsFragment();
                gotUserInput();
                return false;
            }
        });

        // The label is hidden yet still updated by updatePageIndexTextView.
        mPageIndexTextView = (TextView)findViewById(R.id.page_index_text_view);
        mPageIndexTextView.setVisibility(View.GONE);

        // The hide runnable re-posts itself every 4 s while the participants popup is open, and
        // otherwise hides chrome only when the activity is not paused.
        mActionBarHideRunnable = new Runnable() {
            @Override
            public void run() {
                if (mInfo != null && mInfo.isShowing()) {
                    MainQueue.postDelayed(this, ACTION_BAR_THUMNAIL_STRIP_AUTO_HIDE_DELAYED_DURATION);
                } else if (!mPaused) {
                    hideActionBarAndThumbnailStrip();
                }
            }
        };

        // Sets the participants label once at creation; onResume and peer changes refresh it.
        mTotalParticipants = getUsersCount();

        if (mActionBarParticipantsText != null) {
            mActionBarParticipantsText.setText(StringTools.getParticipantsString(mTotalParticipants));
        }

        // To share contents from external apps
        if (intent.hasExtra("URIS_TO_SHARE_FROM_EXTERNAL")) {
            // URIs forwarded from another app are added to this collection right away and then
            // removed so a recreation does not add them again.
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra("URIS_TO_SHARE_FROM_EXTERNAL");
            // A share with no URIs shows a toast and finishes, since there is nothing to display.
            if (uris != null && uris.size() > 0) {
                onContentPicked(mPickerManager, uris, mCollectionName);
                intent.removeExtra("URIS_TO_SHARE_FROM_EXTERNAL");

                // With no page selected yet, insertion in onContentPicked would start at 0;
                // selecting page 0 keeps later picks after the first page.
                if (mSelectedPage == -1) {
                    mSelectedPage = 0;
                }
            } else {
                Toast.makeText(getApplicationContext(), "launched by share via but no content!!", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        // Loaded after the bundle restore, so stored preferences override restored pen settings.
        mPenSettings = loadPreferences();

        /*
         * --- Custom Toast Setting ---
         */
        try {
            // If the toast layout cannot be inflated the fields stay null and
            // onDrawingModeMenuSelected falls back to a plain toast.
            mViewModeToastLayout = getLayoutInflater().inflate(R.layout.view_mode_info_toast, null);
        } catch (Exception e) {
        }

        // The vertical offset comes from a resource so the mode toast sits above the bottom
        // controls.
        if (mViewModeToastLayout != null) {
            mViewModeTextView = (TextView)mViewModeToastLayout.findViewById(R.id.view_mode_toast_text);
            mViewModeToast = new Toast(getApplicationContext());
            mViewModeToast.setView(mViewModeToastLayout);
            mViewModeToast.setDuration(Toast.LENGTH_SHORT);
            mViewModeToast.setGravity(Gravity.BOTTOM
                    | Gravity.CENTER_HORIZONTAL, 0, App.getInstance().getResources().getInteger(R.integer.viewer_toast_y_offset));

        }

        /* Help */
        if (mHelpState != 0) {
            // Help mode paints the tutorial image into the pager, adds the overlay, and closes
            // itself after 3000 ms even without input.
            setHelpImage();
            showHelp();

            MainQueue.postDelayed(new Runnable() {

                @Override
                public void run() {
                    finish();

                }
            }, 3000);
        }

    }

    /**
     * Rebuilds everything that onPause tore down: thumbnail strip, adapter links, selected page,
     * saving, drawing-mode buttons and activity membership, then opens the collage viewer if
     * collage pages exist.
     */
    @Override
    protected void onResume() {

        Logger.dx(getClass(), "onResume");

        super.onResume();

        if (mHelpState != 0) {
            startHelpAnimation();
        } else {

            // Normally a no-op returning -1 because onCreate already consumed the bundle; when
            // onSaveInstanceState ran without the activity being recreated, this reapplies the
            // state and takes the saving list back out of ObjectStore.
            restoreFromSavedState();

            updateViewPagerPagingEnabledState();
            // The broker reports content availability to this activity from here on, which drives
            // onContentAvailable.
            setContentBrokerDelegate(this);

            // The pen toggle shows the stored pen color as its background.
            mPenSettings = loadPreferences();
            if (mActionBarPenSettingsPenToggle != null && mPenSettings != null) {
                mActionBarPenSettingsPenToggle.setBackgroundColor(mPenSettings.getColor());
            }


            // mPaused is cleared before returning so the dialog path is not treated as paused; the
            // activity is marked zombie.
            if (getSession() == null) {
                mPaused = false;
                showSessionNoLongerAvailableDialog();
                mZombie = true;
                return;
            } else {
                // The collection may be absent, in which case the strip starts with zero pages.
                ItemsCollection item = getSession().getManifest().getCollection(mCollectionName);
                mThumbnaillayout = (FrameLayout)findViewById(R.id.thumbnails_fragment_container);
                /* Add thumbnails strip with ThumbnailStripFragment */
                mThumbnailsFragment = ThumbnailStripFragment.newInstance(mCollectionName, item != null ? getManifest().getCollection(
                        mCollectionName).getPageCount() : 0);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // The strip is added on every resume and removed in onPause; the hidden flag
                // decides whether it is added already hidden.
                if (mThumbnailStripHidden) {
                    ft.add(R.id.thumbnails_fragment_container, mThumbnailsFragment, TAG_THUMBNAILS_STRIP).hide(mThumbnailsFragment)
                            .commit();
                } else {
                    ft.add(R.id.thumbnails_fragment_container, mThumbnailsFragment, TAG_THUMBNAILS_STRIP).commit();
                }

                // The adapter is created once per activity; setPrimaryItem registers the viewer
                // and makes it primary, which is how the drawing target follows the swiped page.
                if (mViewPagerAdapter == null) {
                    mViewPagerAdapter = new ViewPagerAdapter(getFragmentManager(), getSession(), mCollectionName) {
                        @Override
                        public void setPrimaryItem(ViewGroup container, int position, Object object) {
                            super.setPrimaryItem(container, position, object);

                            Viewer viewer = (Viewer)object;

                            // The viewer is registered before setPrimaryViewer runs, so the lookup
                            // there finds it.
                            if (viewer != null && viewer.getItem() != null) {
                                String contentId = viewer.getItem().getContentId();
                                mViewerByContentId.put(contentId, viewer);

                                setPrimaryViewer(contentId);
                            }
                        }
                    };

                    mViewPager.setAdapter(mViewPagerAdapter);
                }

                // Created lazily so dispatchTouchEvent can work before this point by checking for
                // null.
                if (mGestureDetector == null) {
                    mGestureDetector = new GestureDetector(this, mGestureListener);
                }

                // A manifest generation still running from before the pause gets its progress
                // dialog back.
                if (isManifestGenerated()) {
                    showAddFilesProgressDialog();
                }

                if (mViewPagerAdapter != null && mViewPager != null && getManifest() != null
                        && getManifest().getCollection(mCollectionName) != null) {
                    // Reloads only when the adapter count disagrees with the manifest or with the
                    // pager, e.g. 3 adapter pages against 4 manifest pages.
                    if (mViewPagerAdapter.getCount() != getManifest().getCollection(mCollectionName).getPageCount()
                            || mViewPager.getSize() != mViewPagerAdapter.getCount()) {
                        Logger.i(getClass().toString(), "reload mviewpager!");

                        if (mViewPager.getAdapter() != mViewPagerAdapter) {
                            mViewPager.setAdapter(mViewPagerAdapter);
                        }
                        mViewPagerAdapter.notifyDataSetChanged();
                    }
                }

                // The session's current page, not the local selection, decides where the pager
                // opens.
                String contentId = null;
                if (getSession().getCurrentPage(mCollectionName) != null)
                    contentId = getSession().getCurrentPage(mCollectionName).getContentId();

                if (contentId != null) {
                    // A known current page but a missing collection means there is nothing to
                    // show; only launches not coming from another app give up here.
                    if (getManifest().getCollection(mCollectionName) == null) {
                        if (mFromExternalApp == false) {
                            toastFailedToJoinShareContents();
                            finish();
                            return;
                        }
                    } else {
                        // Jumps to the session page with animation and records it as the
                        // selection.
                        int index = getManifest().getCollection(mCollectionName).getPageIndex(contentId);
                        mSelectedPage = index;
                        mViewPager.setCurrentItem(mSelectedPage, true);
                    }
                }

                updatePageIndexTextView();
                updateSelectedThumbnail(false);
                hideUserInterfaceChrome();

                // Starts the auto-hide timer so the chrome fades 4 s after resuming.
                gotUserInput();

                // A save interrupted by onPause keeps its list; restarting resumes with the
                // remaining items rather than building a new list.
                if (!mSavingList.isEmpty()) {
                    saveFileRoutine(true, false, false);
                }

                // Cleared only after the strip and adapter exist, so manifest notifications
                // arriving earlier are dropped instead of touching missing views.
                mPaused = false;

                mTotalParticipants = getUsersCount();

                if (mActionBarParticipantsText != null) {
                    mActionBarParticipantsText.setText(StringTools.getParticipantsString(mTotalParticipants));
                }

                // Reapplies the button layout for drawing mode, choosing the eraser or pen
                // selection from the pen settings.
                if (mDrawingModeChecked) {
                    if (mPenSettings.getEraserMode()) {
                        setActionBarState(ACTION_BAR_STATE_ERASER_ENALBE);
                    } else {
                        setActionBarState(ACTION_BAR_STATE_DRAWMODE_ENABLE);
                    }
                }

                // Announces this collection as joined on the channel; leaveActivity reverses it in
                // onPause or on finish.
                if (getSharedExperienceManager() != null) {
                    Channel channel = getSharedExperienceManager().getSessionChannel();
                    if (channel != null) {
                        UserInfo user = channel.getUserInfo();
                        if (user != null) {
                            user.joinActivity(mCollectionName);
                        }
                    }
                }

                // In the image collection, existing collage pages send the user to the collage
                // viewer unless a manifest update is in progress.
                if (mCollectionName != null && mCollectionName.equals(IMAGE_COLLECTION_NAME) && getManifest() != null
                        && getManifest().getCollection("MyCollagePages") != null && getManifest().getCollection("MyCollagePages").getPageCount() > 0) {

                    if (isUpdatingManifest()) {
                        return;
                    }

                    openCollageViewer();
                }

            }

        }
    }

    /**
     * Tears down what onResume built and stops saving; the saving list itself is kept so the next
     * onResume can continue.
     */
    @Override
    protected void onPause() {

        Logger.dx(getClass(), "onPause", null, "isChangingConfigurations", isChangingConfigurations());

        super.onPause();

        if (mHelpState != 0) {
            clearHelpAnimation();
        } else {
            if (longClickMessage != null) {
                longClickMessage.cancel();
            }

            // Pen settings are persisted on every pause so other launches see the latest choices.
            savePreferences(mPenSettings);

            if (getSession() == null) {
                mPaused = true;
                return;
            } else {

                // The strip fragment is removed here and re-added in onResume.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                if (ft != null) {
                    ft.remove(mThumbnailsFragment).commit();
                }

                // The stop flag is raised before cancelling, so a runnable already running sees it
                // and does not reschedule itself.
                synchronized (mSavingLock) {
                    mSavingStop = true;
                }
                IOQueue.cancel(mSavingRunnable);

                // Dismissing under the lock keeps it from racing the completion post that also
                // clears mSavingDialog.
                synchronized (mSavingLock) {
                    if (mSavingDialog != null) {
                        mSavingDialog.dismiss();
                        mSavingDialog = null;
                    }
                }

                mPaused = true;

                // When session clearing is enabled the user leaves the activity only when
                // finishing; otherwise every pause counts as leaving.
                if (getSharedExperienceManager() != null) {
                    if (getSharedExperienceManager().isClearImgDocSessionEnabled()) {
                        if (isFinishing()) {
                            leaveActivity();
                        }

                    } else {
                        leaveActivity();
                    }
                }
            }
        }

    }

    /**
     * Every link in the chain is checked, so leaving is silently skipped when the manager, channel
     * or user info is gone.
     */
    private void leaveActivity() {
        if (getSharedExperienceManager() != null && getSharedExperienceManager().getSessionChannel() != null && getSharedExperienceManager().getSessionChannel().getUserInfo() != null)
            getSharedExperienceManager().getSessionChannel().getUserInfo().leaveActivity(mCollectionName);
    }

    /**
     * Recycles the view tree, releases saved-state objects, persists pen settings and, on a
     * confirmed reset, stops the shared image and document session.
     */
    @Override
    protected void onDestroy() {
        // Recycles bitmaps held by the inflated layout before super.onDestroy.
        RecycleUtils.recursiveRecycle(contentView);

        boolean forcingTaskRemoval = getIntent().hasExtra(EXTRA_FORCING_TASK_REMOVAL);
        Logger.dx(getClass(), "onDestroy", null, "isChangingConfigurations", isChangingConfigurations(), "isFinishing", isFinishing(),
                "forcingTaskRemoval", forcingTaskRemoval);

        // cleanup if destroying and cleaning up time or if not expecting to be destroyed and re-created
        if (!isChangingConfigurations() || isFinishing()) {
            // Releasing here frees the ObjectStore copy of the saving list when no recreation will
            // ever restore it.
            clearSavedState();
        }

        // A pen popup still showing is dismissed so it is not left attached to a destroyed window.
        if (mPenSettingsDialogFragment != null && mPenSettingsDialogFragment.isShowing()) {
            mPenSettingsDialogFragment.dismiss();
        }

        savePreferences(mPenSettings);

        // The session is cleared only when the activity is truly finishing and the user confirmed
        // the reset.
        if (isFinishing() && getSharedExperienceManager() != null && isConfirmedContentsReset) {
            int sharingStopResult = getSharedExperienceManager().clearImgDocSession();
            // A result of 4 is reported to the user as being unable to stop the session.
            if (sharingStopResult == 4) {
                Toast.makeText(App.getInstance().getApplicationContext(), R.string.tag_unable_to_stop_session, Toast.LENGTH_LONG)
                        .show();
            }

        }
        super.onDestroy();
    }

    /**
     * When session clearing is enabled and no participant is counted in this activity, back asks
     * for a contents reset instead of leaving.
     */
    @Override
    public void onBackPressed() {
        if (getSharedExperienceManager().isClearImgDocSessionEnabled()) {
            // Stays -1 for collections other than images and documents, so those always take the
            // normal back path.
            int ParticipantsJoined = -1;
            if (mCollectionName != null) {
                if (mCollectionName.equals(ViewerActivity.IMAGE_COLLECTION_NAME)) {
                    ParticipantsJoined = getParticipantsJoinedToActivity(ViewerActivity.IMAGE_COLLECTION_NAME)
                            + getParticipantsJoinedToActivity("MyCollagePages");
                } else if (mCollectionName.equals(ViewerActivity.DOCUMENTS_COLLECTION_NAME)) {
                    ParticipantsJoined = getParticipantsJoinedToActivity(ViewerActivity.DOCUMENTS_COLLECTION_NAME);
                }
                // For images the collage count is added, e.g. 0 image plus 1 collage participant
                // gives 1 and back proceeds normally.
                if (ParticipantsJoined == 0) {
                    showContentsResetConfirmDialog();
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    /**
     * Writes the state restoreFromSavedState reads, and keeps the bundle in mSavedState so
     * onResume can restore it if the activity is not recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        Logger.dx(getClass(), "onSaveInstanceState");

        super.onSaveInstanceState(outState);
        // Releases the saving-list id of an earlier save that was never restored, so repeated
        // saves do not leave stale entries in ObjectStore.
        clearSavedState(); // clear the previous state

        // The picker exists only outside help mode.
        if (mPickerManager != null) {
            outState.putString(CAMERA_PHOTO_PATH, mPickerManager.getCameraPhotoPath());
        }

        // Store the ObjectStore hash so that restoring can check whether the
        // stored objects are still valid. If the hash is not the same, do not
        // restore.
        outState.putInt("OBJECT_STORE_HASH", ObjectStore.getHash());

        if (mCollectionName != null)
            outState.putString(KEY_COLLECTION_NAME_ID, mCollectionName);

        // The whole map is retained under a new id; restoreFromSavedState or clearSavedState later
        // releases it.
        if (!mSavingList.isEmpty()) {
            outState.putInt(KEY_SAVING_LIST_STORE_ID, ObjectStore.retain(mSavingList));
        }

        // PenSettings goes into the bundle as a Parcelable.
        outState.putParcelable(KEY_PEN_SETTINGS, mPenSettings);

        if (mEraserSettingsEraserSize != null) {
            outState.putInt(KEY_ERASER_SETTINGS, mEraserSettingsEraserSize);
        }

        outState.putBoolean(KEY_DRAWING_MODE, mDrawingModeChecked);
        outState.putBoolean(KEY_THUMBNAILS_STATE, mThumbnailStripHidden);
        outState.putBoolean(CONFIRMATION_DIALOG, mConfirmationDialogState);
        outState.putInt(DELETE_ITEM_ID, mDeletingItemId);

        // The hide timer is stopped; onResume starts it again through gotUserInput.
        MainQueue.cancel(mActionBarHideRunnable);

        // Keeping the bundle lets the next restoreFromSavedState or clearSavedState find the
        // saving-list id.
        mSavedState = outState;
    }

    /**
     * Returns 0 after applying a bundle and -1 when there is none or the ObjectStore hash is no
     * longer valid; the bundle is cleared only on success.
     */
    private int restoreFromSavedState() {
        int restoreResult = -1;

        Logger.dx(getClass(), "restoreFromSavedState", null, "savedState", mSavedState);

        if (mSavedState != null) // if we have a saved state
        {
            // The camera path is restored before the hash check, so it survives even when the
            // object store is stale.
            if (mPickerManager != null) {
                mPickerManager.setCameraPhotoPath(mSavedState.getString(CAMERA_PHOTO_PATH));
            }

            // check object hash - the object store may no longer be valid

            if (!mSavedState.containsKey("OBJECT_STORE_HASH")
                    || !ObjectStore.isValid(mSavedState.getInt("OBJECT_STORE_HASH"))) {
                // Nothing else is restored when the hash fails; the caller treats the session as
                // lost.
                restoreResult = -1;
                return restoreResult;
            }

            // Each key is optional, so a field keeps its current value when its key is missing.
            if (mSavedState.containsKey(KEY_COLLECTION_NAME_ID))
                mCollectionName = mSavedState.getString(KEY_COLLECTION_NAME_ID);

            if (mSavedState != null && mSavedState.containsKey(KEY_SAVING_LIST_STORE_ID)) {
                int savingListId = mSavedState.getInt(KEY_SAVING_LIST_STORE_ID);
                // Taking the list out of ObjectStore ends the store's hold on it; the id must not
                // be released again.
                mSavingList = (HashMap<String, SavingObjectSync>)ObjectStore.release(savingListId);
            }

            if (mSavedState != null && mSavedState.containsKey(KEY_PEN_SETTINGS)) {
                mPenSettings = (PenSettings)mSavedState.getParcelable(KEY_PEN_SETTINGS);
            }

            if (mSavedState != null && mSavedState.containsKey(KEY_DRAWING_MODE)) {
                mDrawingModeChecked = mSavedState.getBoolean(KEY_DRAWING_MODE);
            }

            if (mSavedState != null && mSavedState.containsKey(KEY_THUMBNAILS_STATE)) {
                mThumbnailStripHidden = mSavedState.getBoolean(KEY_THUMBNAILS_STATE);
            }

            if (mSavedState != null && mSavedState.containsKey(KEY_ERASER_SETTINGS)) {
                int eraserSize = mSavedState.getInt(KEY_ERASER_SETTINGS);
                mEraserSettingsEraserSize = eraserSize;
            }

            // Only logged; the restore still counts as successful.
            if (getSession() == null) {
                Logger.wx(getClass(), "restoreFromSavedState", "saved state available, but session not found. this is highly troubling ",
                        "savedState", mSavedState);
            }

            // Read without a presence check: missing keys give false and 0.
            mConfirmationDialogState = mSavedState.getBoolean(CONFIRMATION_DIALOG);
            mDeletingItemId = mSavedState.getInt(DELETE_ITEM_ID);

            // Clearing makes later calls return -1 and stops clearSavedState from releasing the
            // saving-list id a second time.
            mSavedState = null;
            restoreResult = 0;
        }

        return restoreResult;
    }

    /**
     * Releases the saving-list id held by a saved bundle and forgets the bundle.
     */
    private void clearSavedState() {
        Logger.dx(getClass(), "clearSavedState", null, "savedState", mSavedState);

        // Only the saving list lives in ObjectStore, so it is the only id released here.
        if (mSavedState != null && mSavedState.containsKey(KEY_SAVING_LIST_STORE_ID)) {
            ObjectStore.release(mSavedState.getInt(KEY_SAVING_LIST_STORE_ID));
        }

        mSavedState = null;
    }

    /**
     * Caches the new primary viewer and re-runs onPrepareOptionsMenu, so save availability follows
     * the content now on screen.
     */
    private void onPrimaryViewerChanged() {
        mPrimaryViewer = getPrimaryViewer();

        // Menu items that were disabled are enabled again now that a viewer is primary.
        if (mDrawMenuItem != null && !mDrawMenuItem.isEnabled()) {
            mDrawMenuItem.setEnabled(true);
        }

        if (mParticipantsMenuItem != null && !mParticipantsMenuItem.isEnabled()) {
            mParticipantsMenuItem.setEnabled(true);
        }
        invalidateOptionsMenu();

    }

    /**
     * The collection name doubles as the activity name reported to shared-experience code.
     */
    @Override
    public String getCurrentActivityName() {
        return mCollectionName;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tag_viewer, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Recomputes availability on every invalidateOptionsMenu: removal needs at least two pages,
     * saving needs the primary content file on disk, collage needs
     * CollageViewerActivity.isCollageReady.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_remove_file);
        if (menuItem != null) {
            // The last page can never be removed: a collection with 1 page disables removal.
            if (getManifest() != null && getManifest().getCollection(mCollectionName) != null
                    && getManifest().getCollection(mCollectionName).getPageCount() > 1) {
                menuItem.setEnabled(true);
            } else {
                menuItem.setEnabled(false);
            }
        }

        // If current content is waiting, then do not allow a user to store file.
        menuItem = menu.findItem(R.id.menu_save_file);
        // When the broker, map or primary id is missing the save item keeps whatever enabled state
        // it had.
        if (menuItem != null && getContentBroker() != null && getContentBroker().getContentMap() != null
                && mPrimaryViewerContentId != null) {
            if (!IsContentReady(mPrimaryViewerContentId, getContentBroker().getContentMap())) {
                menuItem.setEnabled(false);
            } else {
                menuItem.setEnabled(true);
            }
        }

        // The collage button state is refreshed here because the menu is invalidated after content
        // arrives and after peer changes.
        if (getSession() != null && getContentBroker() != null
                && CollageViewerActivity.isCollageReady(getSession(), getContentBroker().getContentMap())) {
            if (mActionBarCollage != null) {
                mActionBarCollage.setEnabled(true);
            }
        } else {
            if (mActionBarCollage != null) {
                mActionBarCollage.setEnabled(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * Called when the peers of the viewer change
     */
    @Override
    public void onViewerPeerChanged() {
        // Peer changes refresh the participant count, the participants popup and the menu.
        mTotalParticipants = getUsersCount();
        if (mInfo != null) {
            mInfo.Refresh(getSession());
        }
        if (mActionBarParticipantsText != null) {
            mActionBarParticipantsText.setText(StringTools.getParticipantsString(mTotalParticipants));
        }
        invalidateOptionsMenu();
    }

    /**
     * The listener for clicks on the custom action bar items
     */
    View.OnClickListener actionBarTouchListener = new View.OnClickListener() {

        // Routes action bar taps by view id; the pen and eraser buttons use a two-tap pattern
        // where the first tap selects a tool and a tap on the already selected tool opens or
        // closes its settings popup.
        @Override
        public void onClick(View v) {
            int itemId = v.getId();

            switch (itemId) {
                // Toggling drawing mode always leaves the pen, not the eraser, selected.
                case R.id.action_bar_item_drawing_mode: {
                    onDrawingModeMenuSelected();
                    mActionBarPenSettings.setSelected(true);
                    mActionBarEraserSettings.setSelected(false);
                }
                    break;
                case R.id.action_bar_item_collage: {
                    StatLog.getInstance().countMenu(StatLog.Menu.COLLAGE);
                    startCollageManifestUpdate(ViewerActivity.IMAGE_COLLECTION_NAME,
                            "MyCollagePages", true);
                }
                    break;
                case R.id.action_bar_item_add_files: {
                    StatLog.getInstance().countMenu(StatLog.Menu.ADD);
                    showAddfilesDialogFragment();
                }
                    break;

                // The pen popup is closed first so the two settings popups are never open
                // together.
                case R.id.action_bar_item_eraser: {
                    if (mPenSettingsDialogFragment != null) {
                        hidePenSettingsDialog();
                    }

                    // Selected means eraser mode is already active, so the tap opens or closes the
                    // eraser settings.
                    if (v.isSelected()) {
                        StatLog.getInstance().countMenu(StatLog.Menu.ERASER_SETTINGS);
                        toggleEraserSettingsDialog();
                    } else {
                        // The first eraser selection seeds its size from the pen size, e.g. 12.6
                        // rounds to 13.
                        if (null == mEraserSettingsEraserSize) {
                            mEraserSettingsEraserSize = Math.round(mPenSettings.getSize());
                        }
                        mPenSettings.setEraserMode(true);
                        mActionBarPenSettings.setSelected(false);
                        mActionBarEraserSettings.setSelected(true);
                    }
                }
                    break;

                // Mirrors the eraser case: closes the eraser popup, then either toggles pen
                // settings or leaves eraser mode.
                case R.id.action_bar_item_pen_settings: {
                    if (mEraserSettingsDialogFragment != null) {
                        hideEraserSettingsDialog();
                    }

                    if (v.isSelected()) {
                        StatLog.getInstance().countMenu(StatLog.Menu.PEN_SETTING);
                        togglePenSettingsDialog();
                    } else {
                        disableEraserMode();
                        mActionBarPenSettings.setSelected(true);
                        mActionBarEraserSettings.setSelected(false);
                    }
                }
                    break;

                case R.id.action_bar_item_participants_info: {
                    showParticipants();
                }
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Long-pressing an action bar button shows its content description as a toast anchored under
     * the button.
     */
    View.OnLongClickListener actionBarLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {
            boolean isContextMode = false;

            // Views without a description return false so the long press is not consumed.
            if (view != null && view.getContentDescription() != null) {
                longClickMessage = Toast.makeText(getApplicationContext(), view.getContentDescription(), Toast.LENGTH_LONG);
                final int location[] = {
                        0, 0
                };
                Rect visibleRect = new Rect();
                view.getLocationInWindow(location);
                view.getLocalVisibleRect(visibleRect);
                // X comes from the button's window position and Y from the bottom of its visible
                // rectangle, so the hint appears just below the button.
                longClickMessage.setGravity(Gravity.TOP
                        | Gravity.LEFT, location[0], visibleRect.bottom);
                longClickMessage.show();
                isContextMode = true;
            }

            return isContextMode;
        }
    };

    /**
     * The popup is created on first use and refreshed from the session on every open.
     */
    private void showParticipants() {
        if (mInfo == null) {
            mInfo = new InfoDialogFragment(this, getSession());
            if (getSharedExperienceManager() != null && getSharedExperienceManager().getSessionChannel() != null) {
                mInfo.setSessionChannel(getSharedExperienceManager().getSessionChannel());
            }
        }
        mInfo.Refresh(getSession());

        mInfo.showAsDropDown(mActionBarParticipants, POPUP_X_POSITION, mInfo.recalculateSize(POPUP_Y_POSITION));

    }

    /**
     * Offers images always, the camera for every collection except documents, and the document
     * picker only for documents; the ids 1, 5 and 2 come back through
     * onStartContentsShareItemSelected.
     */
    private void showAddfilesDialogFragment() {
        if (getFragmentManager().findFragmentByTag(TAG_ADD_FILES_FRAGMENTDIALOG) == null) {

            // After onSaveInstanceState a fragment transaction is not allowed, so the dialog is
            // skipped.
            if (isOnSaveInstanceStateCalled()) {
                return;
            }

            ResolveFragmentDialog resolveFragmentDialog = new ResolveFragmentDialog();

            ArrayList<ResolveAdapter.ResolveItem> resolveItems = new ArrayList<ResolveAdapter.ResolveItem>();
            resolveItems.add(new ResolveAdapter.ResolveItem(R.drawable.groupcast_sharecontents_images, R.string.add_file_images,
                    1));

            if (mCollectionName != null && !mCollectionName.equals(ViewerActivity.DOCUMENTS_COLLECTION_NAME)) {
                resolveItems.add(new ResolveAdapter.ResolveItem(R.drawable.groupcast_sharecontents_picture, R.string.start_take_pictures,
                        5));
            }

            if (mCollectionName != null && mCollectionName.equals(ViewerActivity.DOCUMENTS_COLLECTION_NAME)) {
                resolveItems.add(new ResolveAdapter.ResolveItem(R.drawable.groupcast_sharecontents_document, R.string.starting_share_contents_doc,
                        2));
            }

            resolveFragmentDialog.setResolveTitle(R.string.menu_add_files);
            resolveFragmentDialog.setResolveItem(resolveItems);
            resolveFragmentDialog.setDelegate(this);
            resolveFragmentDialog.show(getFragmentManager(), TAG_ADD_FILES_FRAGMENTDIALOG);
        }
    }

    /**
     * The home button runs onBackPressed, so it also gets the contents-reset confirmation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }

            case R.id.menu_save_file: {
                showSaveFileDialog();
                break;
            }
            case R.id.menu_remove_file: {
                StatLog.getInstance().countMenu(StatLog.Menu.REMOVE);
                if (getManifest() != null && mCollectionName != null && getManifest().getCollection(mCollectionName) != null
                        && getManifest().getCollection(mCollectionName).getPageCount() > 1) {
                    deleteCurrentPage();
                }
                break;
            }
            default:

                break;
        }
        // Every item, handled or not, reports true.
        return true;
    }

    /**
     * Reconciles the pager, label, strip, participants popup and menu with a changed manifest,
     * keeping the pager on the session's current page.
     */
    private void updateViewRelatedThingsAfterManifestChange() {
        if (mViewPagerAdapter != null) {
            // The adapter is reattached if the pager lost it, then told the data changed.
            if (mViewPager.getAdapter() != mViewPagerAdapter) {
                mViewPager.setAdapter(mViewPagerAdapter);
            }
            mViewPagerAdapter.notifyDataSetChanged();

            String contentId = null;
            if (getSession().getCurrentPage(mCollectionName) != null)
                contentId = getSession().getCurrentPage(mCollectionName).getContentId();

            int index = -1;
            if (contentId != null) {
                index = getManifest().getCollection(mCollectionName).getPageIndex(contentId);
            }

            Logger.logCallerInfo("cId:" + contentId + ",idx:" + index);

            // A new index different from the local selection moves the pager with animation.
            if (index != -1 && mSelectedPage != index) {
                mSelectedPage = index;

                mViewPager.setCurrentItem(index, true);
            } else if (contentId != null && index > 0 && index < getManifest().getCollection(mCollectionName).getPageCount()) {
                if (mPrimaryViewerContentId != null && !mPrimaryViewerContentId.equals(contentId)) {
                    mSelectedPage = index;
                    mViewPager.setCurrentItem(index, true);
                }
            }

            // Passing true makes the strip reload its page count and clamps the selection.
            updatePageIndexTextView();
            updateSelectedThumbnail(true);

            if (mInfo != null && mInfo.isShowing())
                mInfo.Refresh(getSession());

            invalidateOptionsMenu();

        }
    }

    /**
     * Asks for confirmation and, on OK, removes the item from the local manifest first and then
     * broadcasts the removal; the flag set here lets the dialog reopen after recreation.
     */
    private void deleteItemIdFromSharing(final int itemId) {
        final int itemIdToRemove = itemId;

        // Saved in the bundle; cleared only by an answer from the user.
        mConfirmationDialogState = true;

        AlertDialog.Builder ad;
        ad = new AlertDialog.Builder(this);

        ad.setMessage(getString(R.string.tag_dialog_question_delete));
        ad.setTitle(R.string.tag_menu_icon_remove_title);

        ad.setPositiveButton(getString(R.string.tag_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The item is looked up in the current collection by the id passed to this method.
                ContentItem contentItem = getManifest().getCollection(mCollectionName).getItem(itemIdToRemove);

                if (contentItem != null) {
                    // The two-page minimum is checked again here because the manifest may have
                    // shrunk while the dialog was open.
                    if (getManifest().getCollection(mCollectionName).getPageCount() >= 2) {
                        getManifest().getCollection(mCollectionName).removeItem(contentItem);

                        updateViewRelatedThingsAfterManifestChange();
                        // The local removal has already refreshed the views;
                        // startManifestUpdateForRemove then spreads the change to peers.
                        startManifestUpdateForRemove(mCollectionName, itemIdToRemove);
                        mConfirmationDialogState = false;
                        mDeletingItemId = UNKNOWN;
                    }
                }
            }
        });

        // Cancel only clears the remembered state.
        ad.setNegativeButton(getString(R.string.tag_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mConfirmationDialogState = false;
                mDeletingItemId = UNKNOWN;
            }
        });

        ad.show();

    }

    /**
     * The pager's current position is remembered as the item id, so it survives recreation and
     * reaches deleteItemIdFromSharing.
     */
    private void deleteCurrentPage() {

        mDeletingItemId = mViewPager.getCurrentItem();

        deleteItemIdFromSharing(mDeletingItemId);
    }

    /**
     * Custom mode toast built in onCreate; a null layout means the plain toast fallback is used.
     */
    private Toast mViewModeToast;
    private View mViewModeToastLayout;
    private TextView mViewModeTextView;

    /**
     * Flips between drawing and view mode, announces it, applies it to the primary viewer and
     * pager, and swaps the action bar buttons.
     */
    private void onDrawingModeMenuSelected() {
        String toastText;

        // Ignored while the pager is scrolling, so a page in motion never switches mode.
        if (mIsViewerScrollStateIdle) {
            mDrawingModeChecked = !mDrawingModeChecked;

            if (mDrawingModeChecked == false) {
                StatLog.getInstance().countMenu(StatLog.Menu.VIEW_MODE);
                toastText = getResources().getString(R.string.tag_action_bar_icon_view_mode);
            } else {
                StatLog.getInstance().countMenu(StatLog.Menu.DRAWING_MODE);
                toastText = getResources().getString(R.string.tag_viewer_pen_toggle_title);
            }

            if (mViewModeToastLayout != null) {
                mViewModeTextView.setText(toastText);
                mViewModeToast.show();
            } else {
                Toast.makeText(getBaseContext(), toastText, Toast.LENGTH_SHORT).show();
            }

            // Each mode switch starts with the pen, not the eraser.
            disableEraserMode();

            onDrawingModeChanged(mDrawingModeChecked);
            if (mActionBarEraserSettings != null && mActionBarPenSettings != null) {

                mActionBarDrawmode.setImageDrawable(mDrawingModeChecked ? getResources().getDrawable(
                        R.drawable.tag_action_bar_icon_drawmode_enable_selector) : getResources().getDrawable(
                                R.drawable.tag_action_bar_icon_drawmode_disable_selector));

                mActionBarDrawmode.setContentDescription(mDrawingModeChecked ? getString(R.string.tag_action_bar_icon_view_mode)
                        : getString(R.string.tag_viewer_pen_toggle_title));

                // Drawing mode shows pen and eraser and hides adding files; view mode is the
                // reverse.
                mActionBarEraserSettings.setVisibility(mDrawingModeChecked ? View.VISIBLE : View.GONE);
                mActionBarPenSettings.setVisibility(mDrawingModeChecked ? View.VISIBLE : View.GONE);
                mActionBarAddFiles.setVisibility(mDrawingModeChecked ? View.GONE : View.VISIBLE);

                // The collage button is never shown for the documents collection.
                if (mCollectionName != null && !mCollectionName.equals(ViewerActivity.DOCUMENTS_COLLECTION_NAME)) {
                    mActionBarCollage.setVisibility(mDrawingModeChecked ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * Leaves pen settings untouched when eraser mode is already off.
     */
    private void disableEraserMode() {
        if (mPenSettings.getEraserMode()) {
            mPenSettings.setEraserMode(false);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        hideUserInterfaceChrome();
    }

    /**
     * The picker gets the result first; only results it does not claim reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (!mPickerManager.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // ViewPager's idle scroll state is 0; any other state blocks drawing-mode toggles and
        // d-pad paging.
        if (state == 0) { // idle
            mIsViewerScrollStateIdle = true;
        } else {
            mIsViewerScrollStateIdle = false;
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * A local page change is broadcast, and the echo that comes back through onCurrentPageChanged
     * stops early because the index already equals mSelectedPage.
     */
    @Override
    public void onPageSelected(int position) {
        mSelectedPage = position;
        getSharedExperienceManager().setCurrentPage(mCollectionName, mSelectedPage);
        updatePageIndexTextView();
        updateSelectedThumbnail(false);
    }

    /** VIEWER DELEGATE IMPLEMENTATION **/
    @Override
    public int onGetIndex(Viewer viewer) {
        // Returns -1 when the manifest or the collection is missing.
        String contentId = viewer.getItem().getContentId();

        if (getManifest() != null && getManifest().getCollection(mCollectionName) != null) {
            return getManifest().getCollection(mCollectionName).getPageIndex(contentId);
        } else
            return -1; // invalid id?
    }

    /**
     * Registration lets remote edits and commands reach this viewer while it exists.
     */
    @Override
    public void onViewerCreated(Viewer viewer) {
        mViewerByContentId.put(viewer.getItem().getContentId(), viewer);
    }

    /**
     * After removal, edits for this content are dropped until a viewer for it is created again.
     */
    @Override
    public void onViewerDestroyed(Viewer viewer) {
        mViewerByContentId.remove(viewer.getItem().getContentId());
    }

    /**
     * A missing content id or manager calls invalidValueClose, which clears the last session and
     * finishes both this and the main activity.
     */
    @Override
    public PageStateContext onAcquirePageStateContext(Viewer viewer) {

        String contentId = viewer.getItem().getContentId();

        if (contentId == null || getSharedExperienceManager() == null) {
            invalidValueClose();
            return null;
        }

        return getSharedExperienceManager().acquirePageStateContext(contentId);
    }

    /**
     * Returns the context taken in onAcquirePageStateContext to the manager.
     */
    @Override
    public void onReleasePageStateContext(PageStateContext packet) {
        getSharedExperienceManager().releasePageStateContext(packet);
    }

    /**
     * While a viewer holds the lock, paging is disabled so its gestures are not taken by the
     * pager.
     */
    @Override
    public void onRequestTouchEventLock(Viewer viewer) {
        mViewerTouchEventLockRequested = true;

        updateViewPagerPagingEnabledState();
    }

    /**
     * Paging returns only if drawing mode is also off.
     */
    @Override
    public void onReleaseTouchEventLock(Viewer viewer) {
        mViewerTouchEventLockRequested = false;

        updateViewPagerPagingEnabledState();
    }

    /**
     * It has to return the current pen settings
     */
    @Override
    public PenSettings onGetPenSettings(Viewer viewer) {
        // Hands out the activity's own PenSettings object, so viewers see later changes without
        // asking again.
        return mPenSettings;
    }

    /**
     * Only the session-unavailable dialog finishes the activity; other message dialogs are just
     * dismissed.
     */
    @Override
    public void onMessageDialogDismissed(MessageDialogFragment fragment, boolean cancelled) {
        if (fragment.getTag().equals(TAG_SESSION_NO_LONGER_AVAILABLE)) {
            Logger.dx(getClass(), "onMessageDialogDismissed", "finishing");
            finish();
        }
    }

    /**
     * Callback methods (name suggests this) are called by SharedExperienceManager
     * during state changes. These methods pass their information to the relavent
     * view; viewers and thumbnail strip
     */
    @Override
    public void onCurrentPageChanged(SharedExperienceManager manager, Session session, String collectionName, CurrentPage previousPage,
            CurrentPage page) {
        // Changes in other collections are ignored, except that a collage page change seen from
        // the image collection opens the collage viewer.
        if (!mCollectionName.equals(collectionName)) {
            Logger.dx(getClass(), "onCurrentPageChanged", "information not intended for this ViewerActivity");

            if (mCollectionName.equals(IMAGE_COLLECTION_NAME) && "MyCollagePages".equals(collectionName)) {
                /*
                 * image to collage changes are one-way
                 */
                if (isUpdatingManifest()) {
                    return;
                }

                // Only content ids present in the collage collection trigger the switch.
                if (isCollagePage(page.getContentId())) {
                    openCollageViewer();
                }
            }

            return;
        }

        // A missing manifest, collection or page drops the notification.
        if (getManifest() == null || getManifest().getCollection(mCollectionName) == null || page == null) {
            Logger.e(getClass().toString(), "somethingis null");
            return;
        }

        // Unknown pages and the already selected page stop here, which also ends the echo of this
        // activity's own setCurrentPage.
        int pageIndex = getManifest().getCollection(mCollectionName).getPageIndex(page.getContentId());
        if (pageIndex == -1) {
            Logger.dx(getClass(), "onCurrentPageChanged", "current does not map to manifest page", "page", page);
            return;
        } else if (pageIndex == mSelectedPage) {
            Logger.dx(getClass(), "onCurrentPageChanged", "current is same page", "page", page);
            return;
        }

        Logger.dx(getClass(), "onCurrentPageChanged", null, "page", page, "index", pageIndex);

        mSelectedPage = pageIndex;
        // Animates only when the previous page was known, so the first sync jumps without
        // animation.
        boolean animate = (previousPage != null) ? previousPage.isKnown() : false;
        mViewPager.setCurrentItem(mSelectedPage, animate);
        updatePageIndexTextView();
        updateSelectedThumbnail(false);
    }

    @Override
    public void onPageEdited(SharedExperienceManager manager, Session session, String contentId, PageStateNode pageState,
            PageEditNode pageEdit) {
        // Edits for pages whose viewer is not currently alive are dropped here.
        Viewer viewer = mViewerByContentId.get(contentId);

        if (viewer != null)
            viewer.onPageEdited(pageState, pageEdit);
    }

    /**
     * Only the participants popup reacts, and only once it has been created.
     */
    @Override
    public void onUserJoined(SharedExperienceManager manager, Session session, String contentId) {
        if (mInfo != null) {
            mInfo.onUserJoined(session);
        }
    }

    /**
     * After the superclass updates, the notification is dropped while paused, finishes when this
     * collection disappeared, redirects to the collage viewer when collage pages exist, and
     * otherwise refreshes the views.
     */
    @Override
    public void onManifestChanged(SharedExperienceManager manager, Session session, Manifest previousManifest, Manifest manifest) {

        Logger.dx(getClass(), "onManifestChanged", null, "previousManifest", previousManifest, "manifest", manifest);
        // The superclass runs first so getManifest already returns the new manifest below.
        super.onManifestChanged(manager, session, previousManifest, manifest);

        // Nothing is lost by dropping it: onResume compares the adapter with the manifest and
        // reloads.
        if (mPaused) {
            Logger.wx(getClass(), "application paused - notification dropped");
        } else if (manifest.getCollection(mCollectionName) == null && previousManifest.getCollection(mCollectionName) != null) {
            // ok, we probably aren't here intentionally, so bail back to the main
            // screen
            Logger.wx(getClass(), "Inside ViewerActivity but new manifest states that there are no images :(");
            // The collection existed in the previous manifest but not the new one, so the user is
            // told and the activity finishes.
            toastFailedToJoinShareContents();

            finish();
        } else if (mCollectionName != null && mCollectionName.equals(IMAGE_COLLECTION_NAME)
                && manifest.getCollection("MyCollagePages") != null && !isUpdatingManifest()
                && manifest.getCollection("MyCollagePages").getPageCount() > 0) {
            // here we also must transition if the collage collection has pages
            openCollageViewer();
        } else {
            // The common case: pages were added, removed or reordered within this collection.
            updateViewRelatedThingsAfterManifestChange();
        }
    }

    /**
     * PRIVATE METHODS
     **/

    private Viewer getPrimaryViewer() {
        // Null when no primary id is set yet or its viewer is not registered.
        return mViewerByContentId.get(mPrimaryViewerContentId);
    }

    /**
     * On a real content change the old viewer loses painting and the primary flag, and the new one
     * gets them.
     */
    private void setPrimaryViewer(String contentId) {
        if (contentId.equals(mPrimaryViewerContentId) == false) {
            Viewer SecondaryViewer = null;
            Viewer primaryViewer = null;

            SecondaryViewer = mViewerByContentId.get(mPrimaryViewerContentId);

            if (SecondaryViewer != null) {
                // Only the primary viewer may paint, so the page left behind always stops
                // accepting strokes.
                SecondaryViewer.setPaintingEnabled(false);
                SecondaryViewer.setIsPrimaryViewer(false);
            }

            mPrimaryViewerContentId = contentId;
            primaryViewer = mViewerByContentId.get(mPrimaryViewerContentId);

            // If the new viewer is not registered yet, the id is still recorded but
            // onPrimaryViewerChanged is not called.
            if (primaryViewer != null) {
                primaryViewer.setIsPrimaryViewer(true);
                primaryViewer.setPaintingEnabled(mDrawingModeChecked);
                onPrimaryViewerChanged();
            }
        }
    }

    /**
     * Viewers read this to learn the current mode.
     */
    @Override
    public boolean isDrawingMode() {
        return mDrawingModeChecked;
    }

    /**
     * Applies the mode to the primary viewer and pager, then flips the thumbnail strip's
     * visibility.
     */
    private void onDrawingModeChanged(boolean isEnable) {
        Viewer viewer = getPrimaryViewer();

        if (viewer != null) {
            viewer.setPaintingEnabled(isEnable);
        }

        updateViewPagerPagingEnabledState();
        // Both branches flip the strip, so its visibility changes on every mode switch.
        if (isEnable) {
            toggleThumbnailsFragment();
        } else {
            toggleThumbnailsFragment();
        }
    }

    /**
     * Brings back both the strip and the action bar, focusing the bar's custom view for key
     * navigation.
     */
    private void showActionBarNThumbnailsFragment() {
        if (mThumbnailStripHidden) {
            toggleThumbnailsFragment();
        } else if (getThumbnailStrip() != null && !getThumbnailStrip().isVisible()) {
            toggleThumbnailsFragment();
        }

        ActionBar ab = getActionBar();
        if (ab != null && !ab.isShowing()) {
            ab.show();
            ab.getCustomView().requestFocus();
        }
    }

    /**
     * Every input restarts the 4 second countdown to auto-hide, e.g. two taps 3 s apart hide the
     * chrome 4 s after the second one.
     */
    private void gotUserInput() {
        if (mActionBarHideRunnable != null) {
            MainQueue.cancel(mActionBarHideRunnable);
            MainQueue.postDelayed(mActionBarHideRunnable, ACTION_BAR_THUMNAIL_STRIP_AUTO_HIDE_DELAYED_DURATION);
        }
    }

    /**
     * Returns false only when no strip fragment is attached; the single-tap handler uses the
     * result to decide whether to consume the tap.
     */
    private boolean toggleThumbnailsFragment() {
        boolean toggled = true;
        ThumbnailStripFragment thumbnailsFragment = getThumbnailStrip();

        if (thumbnailsFragment != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

            // The hidden flag is updated with each transaction so later toggles and the bundle see
            // the new state.
            if (mThumbnailStripHidden) {
                ft.show(thumbnailsFragment).commit();
                mThumbnailStripHidden = false;
            } else {
                ft.hide(thumbnailsFragment).commit();
                mThumbnailStripHidden = true;
            }
        } else
            toggled = false;

        return toggled;
    }

    /**
     * Acts only when the bar and strip are in the same state, e.g. both showing makes the bar hide
     * here and the strip hide right after in the tap handler.
     */
    private void toggleActionBar() {
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            // The menu is invalidated before the bar shows so its items are current.
            if (actionBar.isShowing() && !mThumbnailStripHidden) {
                actionBar.hide();
            } else if (!actionBar.isShowing() && mThumbnailStripHidden) {
                invalidateOptionsMenu();
                actionBar.show();
            }
        }
    }

    /**
     * Timer-driven hiding; in drawing mode the chrome always stays.
     */
    private void hideActionBarAndThumbnailStrip() {
        // Only a visible strip is hidden, and only then is the hidden flag set.
        if (!mDrawingModeChecked) {
            ActionBar actionBar = getActionBar();
            ThumbnailStripFragment thumbnailsFragment = getThumbnailStrip();
            if (actionBar != null && actionBar.isShowing()) {
                actionBar.hide();
            }
            if (thumbnailsFragment != null && thumbnailsFragment.isVisible()) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.hide(thumbnailsFragment).commit();
                mThumbnailStripHidden = true;
            }
        }
    }

    /**
     * Ready means the map has a path for the id and that file exists on disk.
     */
    public static boolean IsContentReady(String contentId, ContentMap contentMap) {
        return contentMap != null && contentId != null && contentMap.getContentPath(contentId) != null
                && new File(contentMap.getContentPath(contentId)).exists();
    }

    /**
     * With dataSetChanged the strip reloads its page count and the selection is clamped, e.g.
     * selected 4 in a collection that shrank to 4 pages becomes 3.
     */
    private void updateSelectedThumbnail(boolean dataSetChanged) {
        ThumbnailStripFragment thumbnailsFragment = getThumbnailStrip();

        if (thumbnailsFragment != null) {
            if (dataSetChanged) {
                thumbnailsFragment.notifyDataSetChanged(getManifest().getCollection(mCollectionName).getPageCount());
                if (mSelectedPage >= getManifest().getCollection(mCollectionName).getPageCount()) {
                    mSelectedPage = getManifest().getCollection(mCollectionName).getPageCount() - 1;
                }
                thumbnailsFragment.setSelectedThumbnail(mSelectedPage);
            }

            thumbnailsFragment.setSelectedThumbnail(mSelectedPage);
        }
    }

    /**
     * Shows a 1-based position, e.g. selection 0 of 3 pages is formatted from 1 and 3, and reports
     * the page count to statistics for images and documents.
     */
    private void updatePageIndexTextView() {
        if (mPageIndexTextView != null) {
            int pageCount = 0;
            if (getManifest().getCollection(mCollectionName) != null) {
                pageCount = getManifest().getCollection(mCollectionName).getPageCount();
            }

            // pageCount stays 0 when the collection is missing.
            String text = getString(R.string.tag_presentation_current_slide, Integer.valueOf(mSelectedPage + 1),
                    Integer.valueOf(pageCount));

            mPageIndexTextView.setText(text);

            if (mCollectionName.equals(ViewerActivity.IMAGE_COLLECTION_NAME)) {
                StatLog.getInstance().countMaxPage(StatLog.Menu.IMAGE_MAX_PAGE, pageCount);
            } else if (mCollectionName.equals(ViewerActivity.DOCUMENTS_COLLECTION_NAME)) {
                StatLog.getInstance().countMaxPage(StatLog.Menu.DOCUMENT_MAX_PAGE, pageCount);
            }
        }
    }

    /**
     * Paging is allowed only when no viewer holds the touch lock and drawing mode is off.
     */
    private void updateViewPagerPagingEnabledState() {
        if (mViewPager != null) {
            if (mViewerTouchEventLockRequested || mDrawingModeChecked) {
                mViewPager.setPagingEnabled(false);

            } else {
                mViewPager.setPagingEnabled(true);
            }
        }
    }

    /**
     * Looked up by tag because mThumbnailsFragment is replaced on every onResume.
     */
    private ThumbnailStripFragment getThumbnailStrip() {
        return (ThumbnailStripFragment)getFragmentManager().findFragmentByTag(TAG_THUMBNAILS_STRIP);
    }

    private void hideUserInterfaceChrome() {
    }

    /**
     * The dialog learns whether the image viewer has drawings; its choice returns through
     * onSaveScreenshotSelected or onSaveImageSelected.
     */
    private void showSaveFileDialog() {
        SaveImageFragment dialog = SaveImageFragment.newInstance();
        if (mPrimaryViewer instanceof ImageViewer) {
            dialog.setDrewStatus(((ImageViewer)mPrimaryViewer).isDrew());
        }
        dialog.show(getFragmentManager(), "SAVE_FILE");
    }

    /**
     * At most one saving dialog; showing after state was saved throws IllegalStateException, which
     * is caught.
     */
    private void showSavingDialog() {
        if (mSavingDialog == null) {
            mSavingDialog = SavingFragment.newInstance();
            try {
                mSavingDialog.show(getFragmentManager(), "SAVING");
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reused if already showing; a new one starts at 0 percent.
     */
    private void showAddFilesProgressDialog() {
        ProgressDialogFragment fragment = (ProgressDialogFragment)getFragmentManager().findFragmentByTag(
                TAG_PROGRESS_DIALOG_FRAGMENT);
        if (fragment == null) {
            fragment = new ProgressDialogFragment();
            fragment.setTitle(getResources().getString(R.string.tag_viewer_converting));
            fragment.show(getFragmentManager(), TAG_PROGRESS_DIALOG_FRAGMENT);
            fragment.setProgressPercentage(0);
        }
    }

    /**
     * Looked up by tag so a dialog restored by the framework is dismissed too.
     */
    private void dismissAddFilesProgressDialog() {
        ProgressDialogFragment fragment = (ProgressDialogFragment)getFragmentManager()
                .findFragmentByTag(TAG_PROGRESS_DIALOG_FRAGMENT);
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    /**
     * Cancelling stops the manifest update; launches from another app also finish.
     */
    @Override
    public void onProgressDialogDismissed(ProgressDialogFragment fragment, boolean cancelled) {
        if (cancelled) {
            stopManifestUpdate();
            if (mFromExternalApp) {
                finish();
            }
        }
    }

    /**
     * COLLECTION DELEGATE IMPLEMENTATION
     */
    @Override
    public ItemsCollection onGetCollection(String collectionName) {
        // Gives the thumbnail strip direct access to any collection of the current manifest.
        return getManifest().getCollection(collectionName);
    }

    /** PAGER DELEGATE IMPLEMENTATION **/
    @Override
    public String onGetContentItemPath(String contentId) {
        // Null until the broker has the file for this content.
        return getContentBroker().getContentMap().getContentPath(contentId);
    }

    /** PICKER DELEGATE IMPLEMENTATION **/
    @Override
    public void onAddNewImageToCollage() {
    }

    @Override
    public boolean onContentPickCanceled(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public String getCollectionNameForPicker(int type) {
        return mCollectionName;
    }

    /**
     * Starts a manifest update that inserts the picked URIs after the relevant current page and
     * shows its progress dialog.
     */
    @Override
    public void onContentPicked(PickerManager manager, ArrayList<Uri> uris, String collectionName) {
        Logger.dx(getClass(), "onContentPicked", null, "uris", uris);

        // A zombie activity has no usable session, so picked content is ignored.
        if (mZombie) {
            Logger.logCallerInfo("GroupPlay is zombie. I am not picking these uris.");
            return;
        } else {
            int insertionIndex = 0;

            insertionIndex = 0;

            // If new contents are added to the same collection as current one, put them right after the current page
            if (mCollectionName.equals(collectionName) && mSelectedPage >= 0) {
                // Same collection with a selection inserts right after it, e.g. selected page 2
                // inserts at 3.
                insertionIndex = mSelectedPage + 1;
            } else
            // Otherwise put them right after that collection's current page, or at the end if its current page is not known
            {
                // Defaults to the front when the other collection or its current page is unknown.
                insertionIndex = 0;
                if (getManifest() != null && getSession() != null && getManifest().getCollection(collectionName) != null
                        && getSession().getCurrentPage(collectionName) != null) {
                    // A known current page inserts after it; a current page with no content id
                    // appends at the end, e.g. 5 items give index 5.
                    if (getSession().getCurrentPage(collectionName).getContentId() != null) {
                        insertionIndex = getManifest().getCollection(collectionName).getPageIndex(
                                getSession().getCurrentPage(collectionName).getContentId()) + 1;
                    } else {
                        insertionIndex = getManifest().getCollection(collectionName).getItems().size();
                    }
                }
            }

            // If the progress dialog cannot be shown the update is stopped so the content is not
            // added twice.
            try {
                startManifestUpdate(collectionName, insertionIndex, uris);
                showAddFilesProgressDialog();
            } catch (RuntimeException e) {
                // we could not start the fragment because we are not active, so we must clean up and not double-add content to manifest
                stopManifestUpdate();
                e.printStackTrace();
            }
        }

    }

    /**
     * Updates the dialog's percentage from the generator's ratio, e.g. 0.375 shows 37.
     */
    @Override
    public void onManifestGenerationProgress(ManifestGenerator generator) {
        ProgressDialogFragment fragment = (ProgressDialogFragment)getFragmentManager().findFragmentByTag(
                TAG_PROGRESS_DIALOG_FRAGMENT);

        super.onManifestGenerationProgress(generator);

        if (fragment != null) {
            // The cast truncates, so 99.9 percent shows as 99.
            int percentage = (int)(generator.getProgressRatio() * 100f);

            fragment.setProgressPercentage(percentage);
        }
    }

    /**
     * When a generation finishes, the progress dialog is dismissed, the pager jumps to the
     * session's current page, and collage results redirect to the collage viewer.
     */
    @Override
    protected void onManifestUpdated(ManifestGenerator manifestGenerator) {
        super.onManifestUpdated(manifestGenerator);

        Logger.logCallerInfo("");

        // While paused the dialog stays; onResume shows it again if a generation is still running.
        if (mPaused) {
            return;
        }

        Logger.logCallerInfo("");

        dismissAddFilesProgressDialog();

        Logger.logCallerInfo("");

        // Only updates for this collection move the pager.
        if (mCollectionName != null && manifestGenerator != null && mCollectionName.equals(manifestGenerator.getCollectionName())) {
            Logger.logCallerInfo("");

            // The jump uses the session's current page, which the update may have moved.
            if (getSession().getCurrentPage(mCollectionName) != null
                    && getSession().getCurrentPage(mCollectionName).getContentId() != null) {
                int newPage = getManifest().getCollection(mCollectionName).getPageIndex(
                        getSession().getCurrentPage(mCollectionName).getContentId());

                if (mViewPagerAdapter != null && mViewPager != null) {
                    mViewPagerAdapter.notifyDataSetChanged();
                    // No animation, since the pages under the pager have just changed.
                    mViewPager.setCurrentItem(newPage, false);
                    updatePageIndexTextView();
                    updateSelectedThumbnail(true);
                } else {
                    return;
                }
            }
        }

        Logger.logCallerInfo("");

        // Finished collage updates, or any update whose manifest has collage pages, open the
        // collage viewer.
        if (mCollectionName != null && mCollectionName.equals(IMAGE_COLLECTION_NAME)
                && "MyCollagePages".equals(manifestGenerator.getCollectionName())) {
            Logger.logCallerInfo("");

            openCollageViewer();
        } else if (manifestGenerator != null && manifestGenerator.getManifest() != null
                && manifestGenerator.getManifest().getCollection("MyCollagePages") != null
                && manifestGenerator.getManifest().getCollection("MyCollagePages").getPageCount() > 0) {
            Logger.logCallerInfo("");

            openCollageViewer();
        } else {
            Logger.logCallerInfo("");
        }

    }

    /**
     * Passes this activity's session objects to the collage viewer; this activity is not finished
     * here.
     */
    private void openCollageViewer() {
        if (getManifest().getCollection("MyCollagePages") != null) {
            CollageViewerActivity.startActivityTakingOwnershipOfSessionAndSharingStuff(this, getSession(),
                    getContentBroker().getContentMap(), getContentBroker(), getSharedExperienceManager());
        }
    }

    /* Collage require */

    private boolean isCollagePage(String contentId) {
        // True only for ids found in the collage collection of the current manifest.
        if (contentId != null && getSession() != null && getManifest() != null
                && getManifest().getCollection("MyCollagePages") != null) {
            if (getManifest().getCollection("MyCollagePages").getItem(contentId) != null) {
                return true;
            }
        }

        return false;
    }

    /** THUMBSTRIP DELEGATE IMPLEMENTATION **/
    @Override
    public void onThumbnailClicked(Integer pageIndex) {
        // Jumps without animation and shares the new page with peers.
        Logger.dx(getClass(), "onThumbnailClicked", null, "pageIndex", pageIndex);

        // The strip's own selection is not refreshed here.
        mViewPager.setCurrentItem(pageIndex, false);
        mSelectedPage = pageIndex;
        getSharedExperienceManager().setCurrentPage(mCollectionName, mSelectedPage);
        updatePageIndexTextView();
    }

    /**
     * Selects the pressed page first so the delete confirmation targets it, then asks only when
     * more than one page exists.
     */
    @Override
    public void onThumbnailLongPressed(Integer pageIndex) {
        Logger.dx(getClass(), "onThumbnailLongPressed", null, "pageIndex", pageIndex);

        mViewPager.setCurrentItem(pageIndex, false);
        mSelectedPage = pageIndex;
        getSharedExperienceManager().setCurrentPage(mCollectionName, mSelectedPage);
        updatePageIndexTextView();

        if (getManifest() != null && mCollectionName != null && getManifest().getCollection(mCollectionName) != null
                && getManifest().getCollection(mCollectionName).getPageCount() > 1) {

            deleteCurrentPage();
        }
    }

    /**
     * Syncs the strip's highlight once its view exists.
     */
    @Override
    public void onThumbnailStripFragmentCreated() {
        updateSelectedThumbnail(false);
    }

    /** STORING FILE ROUTINE **/
    private boolean storeSingleFile(String inputPath, String saveDate, String title, int type, int docId) {
        // The target folder comes from a resource format filled with the initial folder name.
        final String dirPath = String.format(App.getSanitizedString(R.string.save_file_dir),
                IntentTools.EXTRA_MYFILES_INITIAL_FOLDER);

        String saveName = title;
        // Type 2 items get names built from the title without its extension plus the page index,
        // e.g. "report.pdf" and 3 are formatted from "report" and 3.
        if (2 == type) { // document page
            final int lastDotIndex = title.lastIndexOf('.');
            // A dot at position 0, as in ".notes", keeps the whole title since there is no base
            // name before it.
            if (lastDotIndex > 0) {
                saveName = String.format(App.getSanitizedString(R.string.save_document_page_file),
                        title.substring(0, lastDotIndex), Integer.valueOf(docId));
            } else {
                saveName = String.format(App.getSanitizedString(R.string.save_document_page_file), title, Integer.valueOf(docId));
            }
        }
        // The target name is passed through FileTools.GetFileNameForSave before the copy.
        String dstName = dirPath + "/" + saveName;
        dstName = FileTools.GetFileNameForSave(dstName);

        // The result of this copy becomes the item's contribution to mSaveResult.
        return FileTools.copyFile(inputPath, dstName, 16384);
    }

    /**
     * Writes a screenshot as a JPEG into the save folder, naming it from the request date and the
     * 1-based page, e.g. page 0 becomes 1.
     */
    private boolean storeSingleImage(Bitmap screenshot, String saveDate, int pageId) {
        boolean saveResult = false;

        // The same resource format as storeSingleFile, so screenshots and copies land in one
        // folder.
        final String saveDir = App.getSanitizedString(R.string.save_file_dir);
        File dir = new File(String.format(saveDir, IntentTools.EXTRA_MYFILES_INITIAL_FOLDER));

        // A folder that cannot be created fails the save without writing anything.
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Logger.dx(getClass(), "Could not create directory");
                return false;
            }
        }

        String fileName = String.format(App.getSanitizedString(R.string.save_image_file), saveDate,
                Integer.valueOf(pageId + 1));
        fileName = FileTools.GetFileNameForSave(fileName);

        try {
            // The file is created in the resolved folder using the adjusted name.
            File imageFile = new File(dir, fileName);
            FileOutputStream os = new FileOutputStream(imageFile);
            try {
                screenshot.compress(Bitmap.CompressFormat.JPEG, JPEG_SAVE_QUALITY, os);
                os.flush();
            } finally {
                os.close();
            }

            saveResult = true;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The screenshot is recycled whether or not writing succeeded, so the caller must not
            // use it afterwards.
            screenshot.recycle();
        }

        return saveResult;
    }

    /** SAVING DIALOG DELEGATE IMPLEMENTATION **/
    @Override
    public void onSaveScreenshotSelected() {
        // A screenshot of the primary viewer, not a copy of its file.
        saveFileRoutine(false, false, true);
    }

    /**
     * saveAll saves every page of the collection, otherwise only the primary content.
     */
    @Override
    public void onSaveImageSelected(boolean saveAll) {
        saveFileRoutine(false, saveAll, false);
    }

    /**
     * Restart resumes a queued list; otherwise a new list is built from the primary viewer's
     * screenshot, from every page, or from the primary page alone, and a runnable then saves one
     * item per pass on IOQueue.
     */
    @SuppressLint("SimpleDateFormat")
    private void saveFileRoutine(boolean restart, boolean all, boolean screenshot) {

        // The whole setup runs under mSavingLock so the runnable cannot start reading a half-built
        // list.
        synchronized (mSavingLock) {
            if (!mSavingStop) {
                return;
            }

            // A new request is refused while a previous list still has items.
            if (!restart) {
                if (!mSavingList.isEmpty()) {
                    return;
                }
            }

            // A restart with nothing queued does nothing.
            if (restart) {
                if (mSavingList.isEmpty()) {
                    return;
                }
            }

            // Delay between passes; each pass saves at most one item.
            final int SAVING_INTERVAL = 100;

            if (!restart) {
                mSaveResult = false;
                // One timestamp, yyMMddHHmmss, is shared by every item of this request.
                SimpleDateFormat form = new SimpleDateFormat("yyMMddHHmmss");
                String savingDate = form.format(new Date());

                // Screenshot items carry a bitmap and no path, so the runnable saves them as
                // images.
                if (screenshot) {

                    if (getPrimaryViewer() != null) {
                        Bitmap bmp = null;
                        try {
                            // The viewer throws NoScreenshotException while still loading.
                            bmp = getPrimaryViewer().getScreenshot();
                        } catch (Viewer.NoScreenshotException e) {
                            return; // viewer still loading
                        }

                        if (bmp == null) {
                            return;
                        }

                        String contentId = getPrimaryViewer().getItem().getContentId();
                        ContentItem contentItem = getManifest().getItem(contentId);

                        if (contentItem == null) {
                            return;
                        }

                        // Only type 2 items carry a document page index; other types keep 0.
                        int documentPage = 0;
                        if (2 == contentItem.getType()) // document page
                            documentPage = ((DocumentPageItem)contentItem).getIndex();
                        // Items are keyed by content id, so saving the same content twice keeps
                        // only the newest entry.
                        mSavingList.put(
                                contentId,
                                new SavingObjectSync(contentId, null, contentItem.getTitle(), contentItem.getType(), getManifest()
                                        .getCollection(mCollectionName).getPageIndex(contentId), documentPage, savingDate, bmp));
                    }
                }

                else if (all) {
                    // A path may still be null for content not yet received; such items wait until
                    // onContentAvailable calls setPath.
                    if (getManifest() != null && mCollectionName != null && getManifest().getCollection(mCollectionName) != null) {
                        for (int i = 0; i < getManifest().getCollection(mCollectionName).getPageCount(); ++i) {
                            String contentId = getManifest().getCollection(mCollectionName).getPageContentId(i);
                            ContentItem contentItem = getManifest().getItem(contentId);

                            // A page missing from the manifest ends building, keeping the items
                            // queued so far.
                            if (contentItem == null) {
                                break;
                            }

                            int documentPage = 0;
                            if (2 == contentItem.getType()) // document page
                                documentPage = ((DocumentPageItem)contentItem).getIndex();

                            // The page index comes from the collection, the content path from the
                            // broker map.
                            mSavingList.put(
                                    contentId,
                                    new SavingObjectSync(contentId, getContentBroker().getContentMap().getContentPath(contentId),
                                            contentItem.getTitle(), contentItem.getType(), getManifest()
                                                    .getCollection(mCollectionName).getPageIndex(contentId), documentPage,
                                            savingDate, null));
                        }
                    }
                } else {
                    // Saving the primary page needs the manifest, the collection and a primary
                    // viewer with an item.
                    if (getManifest() == null || getManifest().getCollection(mCollectionName) == null
                            || getPrimaryViewer() == null || getPrimaryViewer().getItem() == null) {
                        return;
                    }

                    String contentId = getPrimaryViewer().getItem().getContentId();
                    ContentItem contentItem = getManifest().getItem(contentId);

                    if (contentItem == null) {
                        return;
                    }

                    int documentPage = 0;
                    if (2 == contentItem.getType()) // document page
                        documentPage = ((DocumentPageItem)contentItem).getIndex();
                    // Same item construction as the save-all loop, limited to the primary content.
                    mSavingList.put(
                            contentId,
                            new SavingObjectSync(contentId, getContentBroker().getContentMap().getContentPath(contentId), contentItem
                                    .getTitle(), contentItem.getType(), getManifest().getCollection(mCollectionName).getPageIndex(
                                    contentId), documentPage, savingDate, null));
                }
            }

            // Claims the run once the list is built; requests hold mSavingLock, so a second one
            // then sees mSavingStop false and returns.
            mSavingStop = false;

            // The dialog is shown on the calling thread before the runnable is queued.
            showSavingDialog();

            // Each pass picks the first item that has a screenshot or a path, saves it, and
            // reschedules while items remain; items still lacking a path keep the runnable polling
            // every 100 ms until setPath supplies one or saving is cancelled.
            mSavingRunnable = new Runnable() {
                @Override
                public void run() {
                    SavingObjectSync.SavingObject sObject = null;

                    // The file write happens while this lock is held, so onPause and
                    // onSavingCanceled wait for the current item to finish.
                    synchronized (mSavingLock) {
                        SavingObjectSync sObjectSync = null;
                        // Removing the entry and breaking right away keeps the iterator from being
                        // used after the map changes.
                        for (Iterator<SavingObjectSync> it = mSavingList.values().iterator(); it.hasNext();) {
                            sObjectSync = it.next();
                            sObject = sObjectSync.getSavingObject();
                            // The snapshot stays usable after sObjectSync.recycle clears the
                            // shared fields.
                            if ((sObject.screenshot != null) || (sObject.contentPath != null)) {
                                mSavingList.remove(sObject.contentId);
                                sObjectSync.recycle();
                                break;
                            }

                            sObject = null;
                        }

                        if (sObject != null) {
                            // A successful copy sets the result to true and a later failed copy
                            // does not clear it.
                            if (sObject.contentPath != null) {
                                boolean result = storeSingleFile(sObject.contentPath, sObject.date, sObject.contentTitle,
                                        sObject.contentType, sObject.documentPage);
                                // Copy results accumulate, e.g. fail then succeed leaves true.
                                if (!mSaveResult) {
                                    mSaveResult = result;
                                }
                            }
                            // A screenshot result overwrites the flag rather than accumulating.
                            if (sObject.screenshot != null) {
                                mSaveResult = storeSingleImage(sObject.screenshot, sObject.date, sObject.pageId);
                                sObject.screenshot.recycle();
                            }
                        }

                        // Stops when cancelled or when the list is empty; otherwise the next pass
                        // is queued and this one returns.
                        if (mSavingStop || mSavingList.isEmpty()) {
                            mSavingRunnable = null;
                            mSavingStop = true;
                        } else {
                            // Returning here skips the completion post until the last item is
                            // done.
                            IOQueue.postDelayed(mSavingRunnable, SAVING_INTERVAL);
                            return;
                        }

                    }
                    // Copied into a final local so the main-thread runnable reads the value at
                    // completion time.
                    final boolean saveResult = mSaveResult;
                    // Dialog dismissal, the media broadcast and the toast must run on the main
                    // thread.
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
                                // The broadcast of ACTION_MEDIA_MOUNTED with the external storage
                                // root asks the media scanner to pick up the new files.
                                ViewerActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                                        + android.os.Environment.getExternalStorageDirectory())));

                                if (saveResult) {
                                    Toast.makeText(
                                            getBaseContext(),
                                            getResources().getString(R.string.save_completed_toast_message),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                }

            };
            // The first pass runs as soon as IOQueue reaches it.
            IOQueue.post(mSavingRunnable);
        }
    }

    /**
     * Stops the routine and drops everything queued; a pass already in progress finishes its item
     * and then sees the stop flag.
     */
    @Override
    public void onSavingCanceled() {
        Logger.dx(getClass(), "onSavingCanceled");

        // Raised before cancel so a running pass does not reschedule itself.
        synchronized (mSavingLock) {
            mSavingStop = true;
        }

        IOQueue.cancel(mSavingRunnable);

        // Clearing the list means the next onResume does not restart anything.
        synchronized (mSavingLock) {
            mSavingRunnable = null;
            mSavingDialog = null;
            mSavingList.clear();
        }
    }

    /*------------------------[  viewer background end  ]--------------------------*/

    /* Overriding User Event Manage */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Help mode closes itself 1 s after a finger lifts and passes no touches to views;
        // otherwise a lift restarts the hide timer and the gesture detector sees every event
        // first.
        boolean handled = true;

        if (ev != null) {
            // In help mode handled stays true, so no touch reaches the views.
            if (mHelpState != 0) {
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    MainQueue.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            finish();

                        }
                    }, 1000);
                }
            } else {

                // Each lifted finger counts as user input for the 4 s auto-hide timer.
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    gotUserInput();
                }

                // Events the detector consumes, such as a tap that toggled the chrome, never reach
                // the pages.
                if (mGestureDetector == null || mGestureDetector.onTouchEvent(ev) == false) {
                    handled = super.dispatchTouchEvent(ev);
                }
            }
        } else {
            // A null event is reported as unhandled.
            handled = false;
        }

        return handled;
    }

    /**
     * When the chrome is hidden the first key only reveals it; when the strip container has focus,
     * left and right move pages directly, and otherwise keys go through normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        boolean isHandled = true;
        // In help mode back finishes the activity, and the key still continues through the rest of
        // this method.
        if (mHelpState != 0) {
            if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                finish();
            }
        }

        // A long press turns off animation in pageMove until the key is released.
        if (ev.getAction() == KeyEvent.ACTION_DOWN && ev.isLongPress()) {
            mIsKeyPressing = true;
        } else if (ev.getAction() == KeyEvent.ACTION_UP) {
            mIsKeyPressing = false;
        }

        gotUserInput();

        // Before onResume has built the strip, keys are swallowed here.
        if (mThumbnailsFragment == null || mActionBar == null) {
            return isHandled;
        }

        // A key that only reveals the chrome is consumed so it does not also act on the page.
        if (mThumbnailsFragment.isHidden() || !mActionBar.isShowing()) {
            showActionBarNThumbnailsFragment();
            return isHandled;
        }

        // While the pager scrolls, keys take the normal path.
        if (!mIsViewerScrollStateIdle) {
            isHandled = super.dispatchKeyEvent(ev);
        } else {
            // Direct paging applies only when the thumbnail container holds focus.
            if (!mThumbnaillayout.isFocused()) {
                isHandled = super.dispatchKeyEvent(ev);
            } else {
                // Only the key-down of left and right moves a page.
                if ((ev.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT || ev.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT)
                        && ev.getAction() != KeyEvent.ACTION_DOWN) {
                    return isHandled;
                }
                switch (ev.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_RIGHT: {
                        if (getSession() == null || getSession().getManifest() == null
                                || getSession().getManifest().getCollection(mCollectionName) == null) {
                            return isHandled;
                        }

                        // Moves one page right, e.g. selection 2 goes to 3, then plays a click.
                        if (mSelectedPage < getSession().getManifest().getCollection(mCollectionName).getPageCount() - 1) {
                            pageMove(++mSelectedPage, mIsKeyPressing);
                            mThumbnaillayout.playSoundEffect(SoundEffectConstants.CLICK);
                            return isHandled;
                        }
                        isHandled = super.dispatchKeyEvent(ev);
                        // at the last page the key takes the normal path only
                        break;
                    }
                    // Moves one page left while the selection is above 0.
                    case KeyEvent.KEYCODE_DPAD_LEFT: {
                        if (mSelectedPage > 0) {
                            pageMove(--mSelectedPage, mIsKeyPressing);
                            mThumbnaillayout.playSoundEffect(SoundEffectConstants.CLICK);
                            return isHandled;
                        }
                        isHandled = super.dispatchKeyEvent(ev);
                        break;
                    }
                    default:
                        isHandled = super.dispatchKeyEvent(ev);
                        break;
                }
            }
        }
        return isHandled;
    }

    /**
     * Moves the pager, records the selection and shares it with peers; animation is off while a
     * key is held.
     */
    private void pageMove(int pageToMove, boolean isKeyPressing) {
        Logger.dx(getClass(), "pageMove", null, "pageIndex", pageToMove, "isKeyPressing", isKeyPressing);

        // Not animating during a held key keeps repeated moves from queuing animations.
        mViewPager.setCurrentItem(pageToMove, !isKeyPressing);
        mSelectedPage = pageToMove;
        getSharedExperienceManager().setCurrentPage(mCollectionName, mSelectedPage);
        updatePageIndexTextView();
    }

    /**
     * Creates the eraser popup on first use, turns eraser mode on and anchors the popup under the
     * action bar's right side.
     */
    private void showEraserSettingsDialog(Integer eraserSize) {
        if (mEraserSettingsDialogFragment == null) {
            mEraserSettingsDialogFragment = new EraserDialogFragment(this);
            // Outside dismissals, such as a tap elsewhere, run hideEraserSettingsDialog so the
            // popup reference is cleared.
            mEraserSettingsDialogFragment.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    if (mEraserSettingsDialogFragment != null && !mEraserSettingsInternalDismissCall) {
                        hideEraserSettingsDialog();
                    }
                }
            });
            mEraserSettingsDialogFragment.setDelegate(this);
        }

        // Opening the eraser settings always enters eraser mode.
        mPenSettings.setEraserMode(true);

        mEraserSettingsDialogFragment.setEraserSize(eraserSize);

        // X offset is the bar width minus the popup width less 5, e.g. 720 and 300 give 425, so
        // the popup's right edge lines up just past the bar's right edge.
        mEraserSettingsDialogFragment.showAsDropDown(getActionBar().getCustomView(), getActionBar().getCustomView().getWidth()
                - ((int)getResources().getDimension(R.dimen.eraser_settings_width) - 5), 0);
    }

    /**
     * Same pattern as the eraser popup, using the pen settings width for alignment.
     */
    private void showPenSettingsDialog() {
        if (mPenSettingsDialogFragment == null) {
            mPenSettingsDialogFragment = new PenSettingsDialogFragment(this);
            mPenSettingsDialogFragment.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    if (mPenSettingsDialogFragment != null && !mPenSettingsInternalDismissCall) {
                        hidePenSettingsDialog();
                    }
                }
            });
            mPenSettingsDialogFragment.setDelegate(this);
        }

        // X offset is the bar width minus the pen popup width less 5, so the popup hugs the right
        // edge.
        mPenSettingsDialogFragment.showAsDropDown(getActionBar().getCustomView(), getActionBar().getCustomView().getWidth()
                - ((int)getResources().getDimension(R.dimen.pen_settings_width) - 5), 0);
    }

    /**
     * Dismisses and drops the eraser popup so the next toggle creates a new one.
     */
    private void hideEraserSettingsDialog() {
        if (mEraserSettingsDialogFragment != null) {
            // The flag makes the dismiss listener ignore this dismissal, so hide does not re-enter
            // itself.
            mEraserSettingsInternalDismissCall = true;
            mEraserSettingsDialogFragment.dismiss();
            mEraserSettingsDialogFragment.setDelegate(null);
            // Nulling makes toggleEraserSettingsDialog create a new popup next time.
            mEraserSettingsDialogFragment = null;
            mEraserSettingsInternalDismissCall = false;
        }
    }

    /**
     * Same as the eraser version, and also repaints the pen toggle with the possibly changed
     * color.
     */
    private void hidePenSettingsDialog() {
        if (mPenSettingsDialogFragment != null) {
            mPenSettingsInternalDismissCall = true;
            mPenSettingsDialogFragment.dismiss();
            mPenSettingsDialogFragment.setDelegate(null);
            mPenSettingsDialogFragment = null;
            mPenSettingsInternalDismissCall = false;
            // The toggle background always shows the current pen color.
            mActionBarPenSettingsPenToggle.setBackgroundColor(mPenSettings.getColor());
        }

    }

    /**
     * Opens with the pen size rounded, e.g. 7.5 becomes 8; closes when already open.
     */
    private void toggleEraserSettingsDialog() {
        if (mEraserSettingsDialogFragment == null) {
            showEraserSettingsDialog(Math.round(mPenSettings.getSize()));
        } else {
            hideEraserSettingsDialog();
        }
    }

    /**
     * Opens the pen popup when none exists, otherwise closes it.
     */
    private void togglePenSettingsDialog() {
        if ((mPenSettingsDialogFragment == null)) {
            showPenSettingsDialog();
        } else {
            hidePenSettingsDialog();
        }
    }

    /**
     * Applies the popup's choices to the shared PenSettings and persists them right away.
     */
    @Override
    public void updatePenSettings(int color, float brushSize, boolean isCustomColorValid, int customColor) {
        mPenSettings.setColor(color);
        mPenSettings.setSize(brushSize);

        // An invalid custom color leaves the previously stored one in place.
        if (isCustomColorValid) {
            mPenSettings.setCustomColor(customColor);
        }
        savePreferences(mPenSettings);
    }

    /**
     * Writes every pen field to the private preferences file; the custom-color flag is stored as 1
     * or 0.
     */
    private void savePreferences(PenSettings ps) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = App.getInstance().getSharedPreferences(PREFS_NAME, 0);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt(PEN_COLOR, ps.getColor());
                editor.putFloat(BRUSH_SIZE, ps.getPenSize());
                editor.putFloat(ERASER_SIZE, ps.getEraserSize());
                editor.putInt(CUSTOM_COLOR_VALID, ps.isCustomColorValid() ? 1 : 0);
                editor.putInt(CUSTOM_COLOR, ps.getCustomColor());
                editor.putBoolean(ERASER_MODE, ps.getEraserMode());
                // commit writes synchronously, so the values are on disk when this returns.
                editor.commit();
            }
        }
    }

    /**
     * Builds fresh PenSettings from preferences; zero or missing values leave PenSettings' own
     * defaults.
     */
    private PenSettings loadPreferences() {
        SharedPreferences settings = App.getInstance().getSharedPreferences(PREFS_NAME, 0);
        PenSettings ps = new PenSettings();
        int intvalue;
        float floatvalue;

        intvalue = settings.getInt(PEN_COLOR, 0);

        // A stored color of 0 cannot be told apart from no value, so it leaves the default.
        if (intvalue != 0) {
            ps.setColor(intvalue);
        }

        floatvalue = settings.getFloat(BRUSH_SIZE, 0.0f);

        // Sizes must be positive to apply, e.g. a stored 0.0 keeps the default size.
        if (floatvalue > 0.0f) {
            ps.setPenSize(floatvalue);
        }

        floatvalue = settings.getFloat(ERASER_SIZE, 0.0f);

        if (floatvalue > 0.0f) {
            ps.setEraserSize(floatvalue);
        }

        // The custom color applies only when its flag was stored as 1.
        if (1 == settings.getInt(CUSTOM_COLOR_VALID, 0)) {
            ps.setCustomColor(settings.getInt(CUSTOM_COLOR, 0));
        }

        // Missing eraser mode reads as false, so a first run starts with the pen.
        ps.setEraserMode(settings.getBoolean(ERASER_MODE, false));

        return ps;
    }

    /**
     * Returns the shared object; the pen popup edits the live settings.
     */
    @Override
    public PenSettings getCurrentSettings() {
        return mPenSettings;
    }

    /**
     * The pen popup can ask to be closed through the normal hide path.
     */
    @Override
    public void dismissPenSettings() {
        hidePenSettingsDialog();
    }

    /**
     * Commands for pages without a live viewer are dropped.
     */
    @Override
    public void onPageCommand(SharedExperienceManager manager, String contentId, PageCommandV1 command, PageState state) {
        Viewer viewer = mViewerByContentId.get(contentId);

        if (viewer != null) {
            viewer.onPageCommandApplied(command, state);
        }
    }

    /**
     * Forwards to the manager and always returns null.
     */
    @Override
    public PageState onSendPageCommand(PageCommandV1 pageCommandV1) {
        getSharedExperienceManager().onSendPageCommand(pageCommandV1);
        return null;

    }

    /**
     * New content updates the strip thumbnail, fills in the path of any queued save item, and
     * re-evaluates the menu so saving can become enabled.
     */
    @Override
    public void onContentAvailable(ContentBroker broker, String contentId, String path) {
        super.onContentAvailable(broker, contentId, path);

        ThumbnailStripFragment thumbnailsFragment = getThumbnailStrip();

        if (thumbnailsFragment != null) {
            // The thumbnail adapter swaps in the arrived file.
            thumbnailsFragment.getAdapter().onContentAvailable(contentId, path);
        }

        // A queued item that lacked a path becomes saveable on the runnable's next pass.
        synchronized (mSavingLock) {
            SavingObjectSync sObject = mSavingList.get(contentId);
            if (sObject != null) {
                sObject.setPath(path);
            }
        }

        // The menu is invalidated so save and collage availability reflect the new file.
        invalidateOptionsMenu();
    }

    /**
     * Closes the eraser popup, then clears drawing on the cached primary viewer if it is an
     * ImageViewer.
     */
    @Override
    public void onEraserDialogFragmentClearAll() {
        hideEraserSettingsDialog();
        if (mPrimaryViewer instanceof ImageViewer) {
            ((ImageViewer)mPrimaryViewer).clearDrawing();
        }
    }

    /**
     * Size changes apply live and are saved immediately, so the value survives even if the popup
     * is closed without OK.
     */
    @Override
    public void onEraserDialogFragmentEraserSizeChanged(int eraserSize) {
        mEraserSettingsEraserSize = eraserSize;
        mPenSettings.setSize(eraserSize);
        savePreferences(mPenSettings);
    }

    /**
     * OK closes the popup and saves the final size.
     */
    @Override
    public void onEraserDialogFragmentOk(int eraserSize) {
        hideEraserSettingsDialog();
        mPenSettings.setSize(eraserSize);
        savePreferences(mPenSettings);
    }

    /**
     * Dismissing the eraser popup keeps the chosen size, exactly like OK.
     */
    @Override
    public void onEraserDialogFragmentDismissed(int eraserSize) {
        onEraserDialogFragmentOk(eraserSize);
    }

    /**
     * A picker intent with no handling app is ignored apart from the printed stack trace.
     */
    @Override
    public void onStartActivityForResult(PickerManager manager, Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns silently when any action bar view is missing, e.g. before the custom bar is
     * inflated.
     */
    private void setActionBarState(int state) {
        if (mActionBar == null || mActionBarDrawmode == null || mActionBarEraserSettings == null || mActionBarPenSettings == null) {
            return;
        }

        switch (state) {
            case ACTION_BAR_STATE_DRAWMODE_ENABLE: {
                mActionBarDrawmode.setImageDrawable(getResources().getDrawable(R.drawable.tag_action_bar_icon_drawmode_enable_selector));
                mActionBarEraserSettings.setSelected(false);
                mActionBarEraserSettings.setVisibility(View.VISIBLE);
                mActionBarPenSettings.setSelected(true);
                mActionBarPenSettings.setVisibility(View.VISIBLE);
                mActionBarCollage.setVisibility(View.GONE);
                mActionBarAddFiles.setVisibility(View.GONE);
                break;
            }
            case ACTION_BAR_STATE_ERASER_ENALBE: {
                mActionBarDrawmode.setImageDrawable(getResources().getDrawable(R.drawable.tag_action_bar_icon_drawmode_enable_selector));
                mActionBarEraserSettings.setSelected(true);
                mActionBarEraserSettings.setVisibility(View.VISIBLE);
                mActionBarPenSettings.setSelected(false);
                mActionBarPenSettings.setVisibility(View.VISIBLE);
                mActionBarCollage.setVisibility(View.GONE);
                mActionBarAddFiles.setVisibility(View.GONE);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Routes the add-files choice to the matching picker: 1 images, 2 documents, 3 notes, 5
     * camera.
     */
    @Override
    public void onStartContentsShareItemSelected(int type) {
        switch (type) {
            case 1: // images
                mPickerManager.startImagePicker();
                break;

            case 2: // documents
                mPickerManager.startDocumentPicker(this);
                break;

            case 3: // S Note
                mPickerManager.startSNotePicker();
                break;

            // Id 4 is accepted and does nothing.
            case 4:
                break;

            case 5: // camera
                mPickerManager.startTakingPhotoPicker();
                break;

            default:
                Logger.d(this.getClass().getName(), "Selected menu item is not supported !");
                break;
        }
    }

    /**
     * Reports a document with too many pages, using a toast when dialogs can no longer be shown.
     */
    @Override
    public void onTooManyDocumentPages() {
        // After onSaveInstanceState a dialog fragment cannot be shown, so a toast is used.
        if (isOnSaveInstanceStateCalled()) {
            Toast.makeText(getApplicationContext(), R.string.file_too_large, Toast.LENGTH_LONG).show();
        } else if (getFragmentManager() == null || getFragmentManager().findFragmentByTag(DOC_TOO_LARGE_VIEWER_TAG) == null) {
            MessageDialogFragment dialog = MessageDialogFragment.newInstance(R.string.file_too_large);
            dialog.show(getFragmentManager(), DOC_TOO_LARGE_VIEWER_TAG);
        }
    }

    /**
     * True while a viewer holds the touch lock.
     */
    @Override
    public boolean isPageLocked() {
        return mViewerTouchEventLockRequested;
    }

    /**
     * Stretches the help image to the screen, sets it as the pager background, and shows a
     * centered square crop of it scaled to the thumbnail width as a fake thumbnail.
     */
    private void setHelpImage() {
        Bitmap helpBitmap;
        helpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.groupplay_help);
        // Scale the help image to the screen size.
        DisplayMetrics display = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(display);

        int originWidth = display.widthPixels;
        int originHeight = display.heightPixels;

        // Stretched to the exact screen size without keeping the aspect ratio.
        helpBitmap = Bitmap.createScaledBitmap(helpBitmap, originWidth, originHeight, true);

        Drawable helpDrawable = new BitmapDrawable(getResources(), helpBitmap);
        mViewPager.setBackground(helpDrawable);

        helpThumbnail = (ImageView)findViewById(R.id.help_thumbnail);
        originHeight = helpBitmap.getHeight();
        originWidth = helpBitmap.getWidth();

        Bitmap helpThumbBitmap;

        // Crops the largest centered square, e.g. 1080x1920 gives a 1080 square starting at y 420.
        if (originWidth < originHeight) {
            helpThumbBitmap = Bitmap.createBitmap(helpBitmap, 0, (originHeight / 2) - (originWidth / 2), originWidth, originWidth);
        } else {
            helpThumbBitmap = Bitmap.createBitmap(helpBitmap, (originWidth / 2) - (originHeight / 2), 0, originHeight, originHeight);

        }

        // The crop is scaled to thumbnail_width in both directions, so the thumbnail is square.
        helpThumbBitmap = Bitmap.createScaledBitmap(helpThumbBitmap, getResources().getDimensionPixelSize(R.dimen.thumbnail_width),
                getResources().getDimensionPixelSize(R.dimen.thumbnail_width), true);

        Drawable helpThumbDrawable = new BitmapDrawable(getResources(), helpThumbBitmap);
        helpThumbnail.setBackground(helpThumbDrawable);
        helpThumbnail.setVisibility(View.VISIBLE);
    }

    /**
     * Adds the tutorial overlay over the viewer, hides its start screen and tap hint, and places
     * the popup text below the action bar with an upward pointer.
     */
    private void showHelp() {

        viewerActivityLayout = (RelativeLayout)findViewById(R.id.viewer_layout);

        // The overlay fills the whole viewer layout.
        mHelpView = getLayoutInflater().inflate(R.layout.group_help, null);
        mHelpView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        viewerActivityLayout.addView(mHelpView);

        ViewGroup startLayout = (ViewGroup)mHelpView.findViewById(R.id.help_start_screen);
        // The start screen and tap hint belong to other tutorial steps and stay hidden here.
        startLayout.setVisibility(View.GONE);

        mPopup = (TextView)mHelpView.findViewById(R.id.help_popup);
        mTapView = (ImageView)mHelpView.findViewById(R.id.help_tap);
        mTapView.setVisibility(View.GONE);

        mPopupPicker = (ImageView)mHelpView.findViewById(R.id.help_popup_picker);
        mHelpPopupSet = (RelativeLayout)mHelpView.findViewById(R.id.help_text_set);

        Toast.makeText(this, getString(R.string.help_tutorial_complete), Toast.LENGTH_LONG).show();

        mPopup.setVisibility(View.VISIBLE);
        mPopup.setText(getString(R.string.help_join_images));

        // The downward pointer is swapped for the upward one, since the popup sits below the bar.
        mPopupPicker.setVisibility(View.GONE);
        mPopupPicker = (ImageView)mHelpView.findViewById(R.id.help_popup_picker_up);
        mPopupPicker.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams paramsText = (RelativeLayout.LayoutParams)mHelpPopupSet.getLayoutParams();

        // Pushes the text set down by one action bar height and centers it horizontally.
        paramsText.topMargin += (int)getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        paramsText.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        mHelpPopupSet.setLayoutParams(paramsText);

    }

    /*
     * Help start animation is delayed by 500 ms.
     */
    private void startHelpAnimation() {
        // Reloads nothing after the first call: the animation is loaded once and reused, and any
        // running animation is cleared before restarting.
        View vPopup = mHelpView.findViewById(R.id.help_text_set);

        if (vPopup != null) {

            if (vPopup.getAnimation() != null) {
                vPopup.clearAnimation();
            }

            // Loaded with the application context so the cached animation does not hold this
            // activity.
            if (mHelpPopupAnimation == null) {
                mHelpPopupAnimation = AnimationUtils.loadAnimation(App.getInstance().getApplicationContext(),
                        R.anim.help_popup_padein);
            }

            mHelpPopupAnimation.setStartOffset(500);

            vPopup.startAnimation(mHelpPopupAnimation);

        }

    }

    /**
     * Called from onPause in help mode so the popup animation does not keep running in the
     * background.
     */
    private void clearHelpAnimation() {

        View vPopup = mHelpView.findViewById(R.id.help_text_set);

        if (vPopup != null && vPopup.getAnimation() != null)
            vPopup.clearAnimation();

    }

    /**
     * Shows a failure toast, clears the last session, releases the hotspot if it is enabled, and
     * finishes both the main activity and this one.
     */
    private void invalidValueClose() {
        Toast.makeText(this, getString(R.string.viewer_content_failure), Toast.LENGTH_LONG).show();

        // Clearing the last session keeps it from being resumed later.
        Session.ClearLastSession();

        if (RvfManager.getInstance().isRvfHotspotEnabled()) {
            RvfManager.getInstance().releaseRvfHotspot();
        }
        // Finishing the main activity too ends the whole flow rather than returning to it.
        MainActivity.getAct().finish();

        finish();
        return;
    }

    /**
     * Shown once, by tag; the collection name tells the dialog what is being reset.
     */
    private void showContentsResetConfirmDialog() {
        if (getFragmentManager().findFragmentByTag(CONTENTS_RESET_CONFIRM_FRAGMENT) == null) {
            ContentsResetConfirmDialogFragment dialog = ContentsResetConfirmDialogFragment.newInstance(
                    0, mCollectionName);
            dialog.show(getFragmentManager(), CONTENTS_RESET_CONFIRM_FRAGMENT);
        }
    }

    /**
     * Only the image and document collections have a failure message; other collections show
     * nothing.
     */
    private void toastFailedToJoinShareContents() {
        if (mCollectionName != null) {
            if (mCollectionName.equals(ViewerActivity.IMAGE_COLLECTION_NAME)) {
                Toast.makeText(App.getInstance().getApplicationContext(), R.string.tag_failed_to_join_share_images, Toast.LENGTH_LONG)
                        .show();
            } else if (mCollectionName.equals(ViewerActivity.DOCUMENTS_COLLECTION_NAME)) {
                Toast.makeText(App.getInstance().getApplicationContext(), R.string.tag_failed_to_join_share_documents,
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
