/*
 * Shows one named collection of a shared session as a swipeable page viewer with a thumbnail strip
 * and a custom action bar, while the shared experience manager is switched into private mode.
 * Callers start it through the static helpers, which park the session, content map, content broker
 * and manager in ObjectStore and pass only the integer ids in the intent; onCreate releases them
 * and builds the views. onResume adds the thumbnail strip, creates the pager adapter, moves to the
 * session's current page, joins the collection and registers this activity as the private-mode
 * delegate. onPause removes the strip and leaves the collection, and onDestroy unregisters.
 * Manager callbacks for page changes, edits, commands and manifest changes reach the right page
 * through mViewerByContentId, and a delayed runnable hides the chrome after each burst of user
 * input.
 */
package com.samsung.groupcast.viewer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.FixedViewPager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.application.ObjectStore;
import com.samsung.groupcast.fragment.InfoDialogFragment;
import com.samsung.groupcast.fragment.MessageDialogFragment;
import com.samsung.groupcast.fragment.ProgressDialogFragment;
import com.samsung.groupcast.fragment.ThumbnailStripFragment;
import com.samsung.groupcast.messaging.v1.PageCommandV1;
import com.samsung.groupcast.picker.PickerManager;
import com.samsung.groupcast.session.controller.ContentBroker;
import com.samsung.groupcast.session.controller.ContentMap;
import com.samsung.groupcast.session.controller.ManifestGenerator;
import com.samsung.groupcast.session.controller.PageStateContext;
import com.samsung.groupcast.session.controller.SharedExperienceManager;
import com.samsung.groupcast.session.model.ContentItem;
import com.samsung.groupcast.session.model.CurrentPage;
import com.samsung.groupcast.session.model.ItemsCollection;
import com.samsung.groupcast.session.model.Manifest;
import com.samsung.groupcast.session.model.PageEditNode;
import com.samsung.groupcast.session.model.PageState;
import com.samsung.groupcast.session.model.PageStateNode;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.utility.PenSettings;
import com.samsung.groupcast.utility.RecycleUtils;
import com.samsung.groupcast.utility.Verify;
import com.samsung.groupcast.view.ViewPager;

import java.util.HashMap;

/**
 * Acts as pager listener, viewer delegate and dialog and strip delegate at once, so state such as
 * mSelectedPage, mPrimaryViewerContentId, mViewerByContentId and mThumbnailStripHidden is shared
 * by lifecycle methods, manager callbacks and UI callbacks. All of them run through this one
 * instance.
 */
public class PrivateModeViewerActivity extends SharedExperienceActivity implements FixedViewPager.OnPageChangeListener, ViewerDelegate, MessageDialogFragment.MessageDialogFragmentDelegate,
            ThumbnailStripFragment.ThumbnailStripFragmentDelegate,ProgressDialogFragment.ProgressDelegate
{
    public static final String MAIN_COLLECTION_NAME = "MyAllFiles";
    /**
     * Key for everything collection-specific: the manifest collection, the session's current page,
     * join and leave calls and the strip fragment. It is replaced from the intent extra on a fresh
     * launch, or from saved state on restore.
     */
    private String mCollectionName = MAIN_COLLECTION_NAME;
    public static final String DOCUMENTS_COLLECTION_NAME = "MyDocumentPages";
    public static final String IMAGE_COLLECTION_NAME = "MyImages";
    public static final String PHOTO_COLLECTION_NAME = "MyPhoto";

    public static final String PREFS_NAME = "MyPrefs";
    public static final String PEN_COLOR = "PEN_COLOR"; 
    public static final String BRUSH_SIZE = "BRUSH_SIZE"; 
    public static final String CUSTOM_COLOR = "CUSTOM_COLOR";
    public static final String CUSTOM_COLOR_VALID= "CUSTOM_COLOR_VALID";
    public static final String ERASER_SIZE = "ERASER_SIZE"; 
    public static final String ERASER_MODE = "ERASER_MODE";
    
    /**
     * Intent extra flag that is set when the launch carried URIs from another app. It is copied
     * into mFromExternalApp, which makes a cancelled progress dialog also close this activity.
     */
    public static final String FROM_EXCTERNAL_APP = "FROM_EXCTERNAL_APP";
    private boolean mFromExternalApp = false;
    
    /**
     * Offsets for the participants popup. The Y value is first passed through
     * InfoDialogFragment.recalculateSize before it is used as the drop-down offset.
     */
    private static final int POPUP_X_POSITION = 0;
    private static final int POPUP_Y_POSITION = -10;
    
    /**
     * The local user plus every name the session channel reports, as computed by getUsersCount. It
     * is refreshed on create, resume and peer changes.
     */
    private int mTotalParticipants;
    private TextView mActionBarParticipantsText;
    private Viewer mPrimaryViewer;
    private MenuItem mParticipantsMenuItem;
    private FrameLayout mThumbnaillayout;
    
    /**
     * Placeholder page index used when no current content id is known.
     */
    public static final int UNKNOWN = -1;
    
    /**
     * These two keys save a pending delete confirmation. When the flag was true at save time,
     * onCreate re-opens the dialog for the stored item id.
     */
    private static final String CONFIRMATION_DIALOG = "RemoveConfirmationDialog";
    private static final String DELETE_ITEM_ID = "DeleteItemId";
    /**
     * Saves mThumbnailStripHidden so a recreated instance starts with the same strip visibility.
     */
    private static final String KEY_THUMBNAILS_STATE = "THUMBNAILS_STATE_KEY";
    private static final String KEY_DRAWING_MODE= "DRAWING_MODE_KEY";
    private static final String KEY_PEN_SETTINGS = "PEN_SETTINGS_KEY";
    private static final String KEY_ERASER_SETTINGS = "ERASER_SETTINGS";
    protected static final String TAG_SESSION_CRASH_DIALOG_FRAGMENT = "SESSION_CRASH_DIALOG_FRAGMENT";
    private static final String TAG_ADD_FILES_FRAGMENTDIALOG = "ADD_FILES_FRAGMENTDIALOG";
    private static final String TAG_THUMBNAILS_STRIP = "THUMBNAILS_STRIP";
    private static final String TAG_PROGRESS_DIALOG_FRAGMENT = "PROGRESS_DIALOG_FRAGMENT";
    private static final String TAG_SESSION_NO_LONGER_AVAILABLE = "SESSION_NO_LONGER_AVAILABLE";
    private static final String DOC_TOO_LARGE_VIEWER_TAG = "DOC_TOO_LARGE_VIEWER_TAG";
    private static final String CAMERA_PHOTO_PATH = "CameraPhotoPath";
    /**
     * If saved state holds an id under this key, clearSavedState releases that ObjectStore entry,
     * so the entry lives only as long as the bundle that names it.
     */
    private static final String KEY_SAVING_LIST_STORE_ID = "SAVING_LIST_STORE_ID";
    private static final String KEY_COLLECTION_NAME_ID = "COLLECTION_NAME_STORE_ID";
    /**
     * The following intent extras carry ObjectStore ids, not the objects themselves. A missing id
     * reads back as 0.
     */
    private static final String EXTRA_SESSION_STORE_ID = "SESSION_STORE_ID";
    private static final String EXTRA_COLLECTION_NAME_ID = "COLLECTION_NAME_ID";
    private static final String EXTRA_CONTENT_MAP_STORE_ID = "CONTENT_MAP_STORE_ID";
    private static final String EXTRA_CONTENT_BROKER_ID = "CONTENT_BROKER_ID";
    private static final String EXTRA_SHARED_EXPERIENCE_MANAGER = "SHARED_EXPERIENCE_MANAGER_ID";
    /**
     * The mere presence of this extra makes onCreate finish at once without building any UI.
     */
    private static final String EXTRA_FORCING_TASK_REMOVAL = "FORCING_TASK_REMOVAL";
    private static final int ACTION_BAR_STATE_DEFAULT = 0;
    private static final int ACTION_BAR_STATE_DRAWMODE_ENABLE = 1;
    private static final int ACTION_BAR_STATE_ERASER_ENALBE = 3;
    /**
     * Given in dips and converted to pixels before it reaches the pager.
     */
    private static final float VIEW_PAGER_MARGIN_DIPS = 50.0f;
    /**
     * Passed to setOffscreenPageLimit, so up to two pages on each side of the current one are kept
     * built.
     */
    private static final int VIEW_PAGER_OFFSCREEN_PAGE_LIMIT = 2;
    /**
     * Delay in milliseconds between the last user input and the automatic hiding of the action bar
     * and strip.
     */
    private static final int ACTION_BAR_THUMNAIL_STRIP_AUTO_HIDE_DELAYED_DURATION = 4000;

    public static int JPEG_SAVE_QUALITY = 100;
    /**
     * Participants popup. It is created lazily on the first showParticipants call and then reused.
     * While it is showing, the auto-hide runnable keeps postponing itself instead of hiding the
     * chrome.
     */
    private InfoDialogFragment mInfo = null;
    private ImageButton mActionBarHome ;
    private ImageButton mActionBarParticipants;
    private ImageButton mActionBarPrivateMode;
    private ActionBar mActionBar;
    private ViewPager mViewPager;
    private ViewPagerAdapter mViewPagerAdapter;
    /**
     * Drawing mode flag. When true, paging is disabled, auto-hide does nothing, single taps are
     * ignored and the primary viewer gets painting enabled.
     */
    private boolean mDrawingModeChecked;
    private TextView mPageIndexTextView;
    /**
     * Kept current by onPageScrollStateChanged. While the pager is mid-scroll, dispatchKeyEvent
     * leaves keys to default handling instead of moving pages.
     */
    private boolean mIsViewerScrollStateIdle = true;
    
    private GestureDetector mGestureDetector;
    private ThumbnailStripFragment mThumbnailsFragment;
    private boolean mConfirmationDialogState = false;
    /**
     * Strip visibility as this class last set it. Toggle, show and hide logic branch on this flag
     * rather than only asking the fragment.
     */
    private boolean mThumbnailStripHidden;
    /**
     * Zero-based selected page. A value of -1 means none chosen yet, and only then does onResume
     * adopt the session's current page. onPause stores the pager's current item here so a later
     * resume returns to it.
     */
    private int mSelectedPage = -1;
    /**
     * True while a viewer holds the touch lock. Paging stays disabled and isPageLocked reports
     * true until the viewer releases it.
     */
    private boolean mViewerTouchEventLockRequested;
    /**
     * Content id of the page the adapter last made primary. It is looked up in mViewerByContentId
     * whenever the primary viewer is needed.
     */
    private String mPrimaryViewerContentId;

    /**
     * Live viewers by content id. Entries are added by onViewerCreated and by the adapter's
     * setPrimaryItem, and removed by onViewerDestroyed. Incoming edits and commands for pages with
     * no entry are dropped.
     */
    private final HashMap<String, Viewer> mViewerByContentId = new HashMap<String, Viewer>();
    private PickerManager mPickerManager;
    /**
     * Starts true, so manifest notifications arriving before the first onResume are ignored. It is
     * false only between onResume and onPause.
     */
    boolean mPaused = true;
    /**
     * Set whenever the session turns out to be unavailable and the activity is only waiting for
     * the error dialog to close.
     */
    boolean mZombie = false;
    /**
     * A single instance handed to every viewer, so all pages share one pen configuration.
     */
    private final PenSettings mPenSettings = new PenSettings();

    /**
     * Root of the inflated layout, kept so onDestroy can recycle the whole view tree.
     */
    private View contentView;
    
    /**
     * Auto-hide task, created in onCreate. gotUserInput reschedules it, and onSaveInstanceState
     * cancels it.
     */
    private Runnable mActionBarHideRunnable;
    
    /**
     * Bundle that restoreFromSavedState reads from. It is null after a successful restore or a
     * clear, so later restore calls return -1 without side effects.
     */
    private Bundle mSavedState;

    /**
     * Id of the item awaiting delete confirmation. A value of 0 means none is pending.
     */
    private int mDeletingItemId =0;
    /**
     * Tooltip toast from the last long click. It is cancelled in onPause so it does not outlive
     * the screen.
     */
    private Toast longClickMessage;
    
    /**
     * Delegates with a null content map, broker and manager, and the main collection name.
     */
    public static void startActivityTakingOwnershipOfSession(Activity caller, Session session) 
    {
        startActivityTakingOwnershipOfSessionAndContentMap(caller, session, null);
    }
    
    /**
     * Same as the session-only variant but forwards a content map. The broker and manager are
     * still passed as null.
     */
    public static void startActivityTakingOwnershipOfSessionAndContentMap(Activity caller, Session session, ContentMap contentMap) 
    {
        startActivityTakingOwnershipOfSessionAndSharingStuff(caller, session, contentMap, null, null, MAIN_COLLECTION_NAME);
    }
    
    /**
     * Forwards without an external-app intent, so no shared URIs are carried.
     */
    public static void startActivityTakingOwnershipOfSessionAndSharingStuff(Activity caller, Session session, ContentMap contentMap, ContentBroker contentBroker, SharedExperienceManager shareExperienceManager, String collectionName) 
    {
        startActivityTakingOwnershipOfSessionAndSharingStuff(caller, session, contentMap, contentBroker, shareExperienceManager, collectionName, null);
    }
    
    /**
     * Hands the objects to the new activity through ObjectStore: each retain returns an int id
     * that travels as an intent extra, and the new instance's onCreate releases them. The content
     * map is not verified and may be null. When an external intent is given, its list of URIs to
     * share is moved into the new intent and removed from the source, so it is not shared a second
     * time.
     */
    public static void startActivityTakingOwnershipOfSessionAndSharingStuff(Activity caller, Session session, ContentMap contentMap, ContentBroker contentBroker, SharedExperienceManager shareExperienceManager, String collectionName, Intent fromExternalApp) 
    {
        Verify.notNull("caller", caller);
        Verify.notNull("session", session);
        Verify.notNull("content broker", contentBroker);
        Verify.notNull("shared experience manager", shareExperienceManager);
        Verify.notNull("collection name", collectionName);
        
        Intent intent = new Intent(App.getInstance(), PrivateModeViewerActivity.class);
        int sessionStoreId = ObjectStore.retain(session);
        int contentMapStoreId = ObjectStore.retain(contentMap);
        int contentBrokerStoreId = ObjectStore.retain(contentBroker);
        int sharedExperienceManagerStoreId = ObjectStore.retain(shareExperienceManager);
        
        intent.putExtra(EXTRA_SESSION_STORE_ID, sessionStoreId);
        intent.putExtra(EXTRA_CONTENT_MAP_STORE_ID, contentMapStoreId);
        intent.putExtra(EXTRA_CONTENT_BROKER_ID, contentBrokerStoreId);
        intent.putExtra(EXTRA_SHARED_EXPERIENCE_MANAGER, sharedExperienceManagerStoreId);
        intent.putExtra(EXTRA_COLLECTION_NAME_ID,  collectionName);
       
        if(fromExternalApp != null)
        {
            intent.putParcelableArrayListExtra("URIS_TO_SHARE_FROM_EXTERNAL", fromExternalApp.getParcelableArrayListExtra("URIS_TO_SHARE_FROM_EXTERNAL"));
            fromExternalApp.removeExtra("URIS_TO_SHARE_FROM_EXTERNAL");
            
            intent.putExtra(FROM_EXCTERNAL_APP, true);
        }
        
        caller.startActivity(intent);
    }
    
    /**
     * Counts the local user as 1 and adds the size of the channel's user-name list, for example
     * three names gives 4. Without a manager or channel the result stays 1.
     */
    private int getUsersCount() {
        int usercount =1;
        
        if( (getSharedExperienceManager() != null) && (getSharedExperienceManager().getSessionChannel() != null)  )
        {
            usercount += getSharedExperienceManager().getSessionChannel().getUsersName().size();
        }
        
        
        return usercount;
    }
    
    /**
     * Runs one of three paths: finish immediately when task removal is being forced, take the
     * session from the intent on a fresh launch, or re-associate with ObjectStore when the system
     * recreates the activity. Views are built afterwards unless the fresh-launch path returned
     * early.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        Logger.wx(getClass(), "onCreate", null, "version", App.getVersionName(), "intent", getIntent());
        landscapeEnable = true;
        
        Intent intent = getIntent();
               
        // super.onCreate must still run before finish, even though no UI is built. The zero
        // transitions make the removal invisible.
        if (intent.hasExtra(EXTRA_FORCING_TASK_REMOVAL)) 
        {
            // Android is trying to force our task to be removed, so we should do nothing
            // (which will enable this task to be removed).
            super.onCreate(savedInstanceState);
            
            Logger.wx(getClass(), "onCreate", "started to force task removal, finishing");
            
            super.finish();
            
            overridePendingTransition(0, 0);
            
            return;
        }
        
     
        if (savedInstanceState == null) 
        {
            super.onCreate(savedInstanceState);
           
            // no saved instance state: this activity was launched in a fresh manner
            // with the session information stored in the intent extras
            
            Logger.wx(getClass(), "onCreate", "no saved state, creating session from intent");
                        
            // A fresh launch requires the collection name. Without it the activity throws before
            // touching the store.
            mCollectionName = intent.getStringExtra(EXTRA_COLLECTION_NAME_ID);
            
            if(mCollectionName == null)
            {
                throw new RuntimeException();
            }
            
            // Ids default to 0 when the extra is absent.
            int sessionStoreId = intent.getIntExtra(EXTRA_SESSION_STORE_ID, 0);
            int contentBrokerStoreId = intent.getIntExtra(EXTRA_CONTENT_BROKER_ID, 0);
            int sharedExperienceManagerStoreId = intent.getIntExtra(EXTRA_SHARED_EXPERIENCE_MANAGER, 0);
            int contentMapStoreId = intent.getIntExtra(EXTRA_CONTENT_MAP_STORE_ID, 0);
            
            // Releasing removes each object from the store, so every id can be consumed only once,
            // by this instance.
            Session session = (Session)ObjectStore.release(sessionStoreId);
            ContentBroker contentBroker = (ContentBroker)ObjectStore.release(contentBrokerStoreId);
            SharedExperienceManager sharedExperienceManager = (SharedExperienceManager)ObjectStore.release(sharedExperienceManagerStoreId);
            // the content map is only released from the store, it is not used here
            ObjectStore.release(contentMapStoreId);
            
            // Returns before setContentView, so no views, listeners or auto-hide runnable exist in
            // this state. The dialog's dismissal finishes the activity.
            if (session == null) 
            {
                Logger.dx(getClass(), "onCreate", "session not available");
                
                showSessionNoLongerAvailableDialog();
                mZombie = true;
                return;
            }
            mFromExternalApp = intent.getBooleanExtra(FROM_EXCTERNAL_APP, false);
            setShareExperienceObjects(session, contentBroker, sharedExperienceManager);
        } 
        else 
        {  
            // this activity was launched and configured by the system as part of a configuration change.
            // so we must perform special processing to re-associate with our stored session in the ObjectStore

            Logger.wx(getClass(), "onCreate", "restoring saved state");
            
            // restoreFromSavedState reads from this field, not from the parameter.
            mSavedState = savedInstanceState;
            int restoreResult = restoreFromSavedState();
            
            // A negative result means the stored store hash no longer matches, for example after
            // the process was recreated. Passing null to super.onCreate stops the old fragments
            // from being restored against a missing session.
            if (restoreResult < 0) 
            {
                // the saved state does not match our object store, so the session
                // cannot be restored. present an error to the user informing them
                // why this session has been stopped
                super.onCreate(null);
                Logger.dx(getClass(), "onCreate", "session not available");
                
                showSessionNoLongerAvailableDialog();
                mZombie = true;
            } 
            else 
            {
                super.onCreate(savedInstanceState);
                // The delete dialog was open when state was saved, so it is shown again for the
                // same item.
                if(mConfirmationDialogState == true)
                {
                    deleteItemIdFromSharing(mDeletingItemId);
                }
            }
        }
        
        Logger.dx(getClass(), "onCreate", null, "session", getSession());

        // The view is inflated and kept, rather than set by resource id, so onDestroy can recycle
        // exactly this tree.
        contentView = getLayoutInflater().inflate(R.layout.viewer,null);

        setContentView(contentView);

        mActionBar = getActionBar();
        // Custom action bar content: the private-mode button ends this activity, and the
        // participants button opens the popup with a count label beside it.
        View v = getLayoutInflater().inflate(R.layout.private_viewer_custom_action_bar, null);
        
        mActionBarPrivateMode = (ImageButton)v.findViewById(R.id.action_bar_item_private_mode);
        mActionBarPrivateMode.setOnClickListener(actionBarTouchListener);
        mActionBarPrivateMode.setOnLongClickListener(actionBarLongClickListener);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setIcon(R.drawable.groupcast_actionbar_icon_document);

        // Image collections get the photo icon, and every other collection keeps the document icon
        // set above.
        if(mCollectionName.equals(IMAGE_COLLECTION_NAME))
        {
            mActionBar.setIcon(R.drawable.groupcast_actionbar_icon_photo);
        }

        mActionBarParticipants = (ImageButton)v.findViewById(R.id.action_bar_item_participants_info);
        mActionBarParticipants.setOnClickListener(actionBarTouchListener);
        mActionBarParticipants.setOnLongClickListener(actionBarLongClickListener);
        mActionBarParticipants.setContentDescription(getString(R.string.tag_info_participants));
        mActionBarParticipantsText = (TextView)v.findViewById(R.id.action_bar_item_participants_info_text);
        
        final ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setCustomView(v, params);

        mViewPager = (ViewPager)findViewById(R.id.view_pager);
        mViewPager.setPageMargin(Environment.dipsToPixels(VIEW_PAGER_MARGIN_DIPS));
        mViewPager.setOffscreenPageLimit(VIEW_PAGER_OFFSCREEN_PAGE_LIMIT);
        mViewPager.setOnPageChangeListener(this);
        // Any key on the pager reveals the chrome and restarts the auto-hide delay. Returning
        // false lets the key continue through normal handling.
        mViewPager.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                showActionBarNThumbnailsFragment();
                gotUserInput();
                return false;
            }
        });
        
        // Hidden, yet it is still kept up to date by updatePageIndexTextView.
        mPageIndexTextView = (TextView)findViewById(R.id.page_index_text_view);
        mPageIndexTextView.setVisibility(View.GONE);

        // While the participants popup is open, the task reposts itself for another full delay
        // instead of hiding. It hides only while resumed, so a run that fires after onPause does
        // nothing.
        mActionBarHideRunnable = new Runnable(){

            @Override
            public void run()
            {
                if(mInfo != null && mInfo.isShowing()) 
                {
                    MainQueue.postDelayed(this, ACTION_BAR_THUMNAIL_STRIP_AUTO_HIDE_DELAYED_DURATION);
                }
                else if(mPaused == false)
                {
                    hideActionBarAndThumbnailStrip();
                }
            }};

        mTotalParticipants = getUsersCount();
        if(mActionBarParticipantsText != null) {
            // Pads to two digits and never shows less than 1: 4 gives "04", 12 gives "12", and 0
            // gives "01".
            mActionBarParticipantsText.setText((mTotalParticipants < 10 ? "0" : "") + (mTotalParticipants > 0 ? mTotalParticipants : 1));
        }
    }

    /**
     * Rebuilds everything that onPause tore down, then moves to the right page and re-registers
     * with the manager. Because state is restored again first, a bundle saved without recreating
     * the activity is applied and cleared here.
     */
    @Override
    protected void onResume()
    {
        Logger.dx(getClass(), "onResume");
        super.onResume();
        restoreFromSavedState();

        // The session can be gone even after a successful onCreate. The dialog helper checks its
        // tag, so this does not stack a second dialog.
        if(getSession() == null)
        {
            mPaused = false;
            showSessionNoLongerAvailableDialog();
            mZombie = true;
            return;
        }

        ItemsCollection item = getSession().getManifest().getCollection(mCollectionName);

        // A fresh strip fragment is added on every resume and removed in onPause. Its page count
        // is 0 when the collection is missing.
        mThumbnaillayout = (FrameLayout)findViewById(R.id.thumbnails_fragment_container);
        mThumbnailsFragment = ThumbnailStripFragment.newInstance(mCollectionName, (item != null) ? 
                this.getManifest().getCollection(mCollectionName).getPageCount() : 0);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.thumbnails_fragment_container, mThumbnailsFragment, TAG_THUMBNAILS_STRIP).commit();
        
        // The adapter is created once per instance. Its setPrimaryItem override registers the
        // shown viewer and makes it primary, which moves painting and primary status from page to
        // page as the user swipes.
        if(mViewPagerAdapter == null)
        {
            mViewPagerAdapter = new ViewPagerAdapter(getFragmentManager(), getSession(), mCollectionName)
            {
                @Override
                public void setPrimaryItem(ViewGroup container, int position, Object object)
                {
                    super.setPrimaryItem(container, position, object);
                    
                    Viewer viewer = (Viewer)object;
                    
                    // Skips placeholder pages that have no viewer or no content item yet.
                    if (viewer == null || viewer.getItem() == null)
                    {
                        return;
                    }
                    
                    String contentId = viewer.getItem().getContentId();
                    mViewerByContentId.put(contentId, viewer);
                    
                    setPrimaryViewer(contentId);
                }
            };
            
            mViewPager.setAdapter(mViewPagerAdapter);
        }
        
        if(mGestureDetector == null)
        {
            mGestureDetector = new GestureDetector(this, mGestureListener);
        }
        
        if( mViewPagerAdapter != null && mViewPager != null 
                && getManifest() != null && getManifest().getCollection(mCollectionName) != null )
        {
            // Forces a reload when the adapter's count disagrees with the manifest's page count or
            // with the pager's own size, for example after pages changed while paused.
            if( (mViewPagerAdapter.getCount() != this.getManifest().getCollection(mCollectionName).getPageCount() ) 
                    || ( mViewPager.getSize() != mViewPagerAdapter.getCount() )  )
            {
                Logger.i(this.getClass().toString(),"reload mviewpager!");
                if(mViewPager.getAdapter() != mViewPagerAdapter)
                {
                    mViewPager.setAdapter(mViewPagerAdapter);
                }
                mViewPagerAdapter.notifyDataSetChanged();
            }
        }

        String contentId = null;
        if( getSession().getCurrentPage(mCollectionName) != null )
        {
            contentId = getSession().getCurrentPage(mCollectionName).getContentId();
        }

        if(contentId != null)
        {
            // The collection vanished while a current page still points into it, so there is
            // nothing to show.
            if(this.getManifest().getCollection(mCollectionName) == null)
            {
                finish();
                return;
            }
            int index = this.getManifest().getCollection(mCollectionName).getPageIndex(contentId);

            // Only the first resume takes the session's current page. Later resumes return to the
            // page saved in onPause, even if the session has moved on.
            if(mSelectedPage == -1)
                mSelectedPage = index;

            mViewPager.setCurrentItem(mSelectedPage, true);

        }
        // Runs after setCurrentItem so the label and highlighted thumbnail match the chosen page.
        updatePageIndexTextView();
        updateSelectedThumbnail(false);
        // The first gotUserInput arms the auto-hide timer, so the chrome disappears after the
        // delay unless the user interacts.
        hideUserInterfaceChrome();
        gotUserInput();

        mPaused = false;
        mTotalParticipants = getUsersCount();
        if(mActionBarParticipantsText != null)
        {
            mActionBarParticipantsText.setText((mTotalParticipants < 10 ? "0" : "") + (mTotalParticipants > 0 ? mTotalParticipants : 1));
        }

        // Join announces this collection on the channel. The delegate registration and private
        // mode are undone in onDestroy, and the join is undone by leaveActivity in onPause.
        if( getSharedExperienceManager() != null )
        {
            getSharedExperienceManager().getSessionChannel().getUserInfo().joinActivity(mCollectionName);
        }

        if( getSharedExperienceManager() != null )
        {
            getSharedExperienceManager().setDelegatePrivateMode(this, this);
            getSharedExperienceManager().setPrivateMode(true);
        }
    }

    /**
     * Mirrors onResume: cancels the tooltip, removes the strip fragment that onResume added,
     * remembers the pager position and leaves the collection.
     */
    @Override
    protected void onPause() 
    {
        Logger.dx(getClass(), "onPause", null, "isChangingConfigurations", isChangingConfigurations());
        super.onPause();
        if(longClickMessage != null)
        {
            longClickMessage.cancel();
        }
        // In the no-session state no strip was added, so only the paused flag is set.
        if (getSession() == null) 
        {
            mPaused = true;
            return;
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if(ft != null)
        {
            ft.remove(mThumbnailsFragment).commit();
        }

        mPaused = true;
        // Saved here so the next onResume returns to this page instead of the session's current
        // page.
        mSelectedPage = mViewPager.getCurrentItem();

        if( (getSharedExperienceManager() != null) && (getSharedExperienceManager().getSessionChannel() != null ) )
        {
            if(getSharedExperienceManager().getSessionChannel().getUserInfo() != null)
            {
                getSharedExperienceManager().getSessionChannel().getUserInfo().leaveActivity(mCollectionName);
            }
        }
    }

    /**
     * Recycles the view tree, then unregisters from the manager and leaves private mode before
     * base teardown.
     */
    @Override
    protected void onDestroy() 
    {
        RecycleUtils.recursiveRecycle(contentView);
        
        if( getSharedExperienceManager() != null )
        {
            getSharedExperienceManager().setDelegatePrivateMode(null ,this);
            getSharedExperienceManager().setPrivateMode(false);
        }
        boolean forcingTaskRemoval = getIntent().hasExtra(EXTRA_FORCING_TASK_REMOVAL);
        Logger.dx(
            getClass(), 
            "onDestroy", 
            null, 
            "isChangingConfigurations", 
            isChangingConfigurations(),
            "isFinishing",
            isFinishing(),
            "forcingTaskRemoval",
            forcingTaskRemoval
        );
        
        // On a plain configuration change the saved state is kept, so the ObjectStore entry it
        // names stays available to the recreated instance. It is released in every other case.
        if (isChangingConfigurations() == false || isFinishing() == true) 
        {
            clearSavedState();
        }

        super.onDestroy();
    }

    /**
     * Stores the ObjectStore hash with the UI state, so the next instance can tell whether the
     * store survived. Any earlier saved state is released first, pending auto-hide is cancelled,
     * and the bundle is kept in mSavedState so a resume without recreation can read it back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        Logger.dx(getClass(), "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        clearSavedState();
        if( mPickerManager != null )
        {
            outState.putString(CAMERA_PHOTO_PATH, mPickerManager.getCameraPhotoPath());
        }
        outState.putInt("OBJECT_STORE_HASH", ObjectStore.getHash());
        if( mCollectionName != null )
        {
            outState.putString(KEY_COLLECTION_NAME_ID, mCollectionName);
        }
        
        outState.putBoolean(KEY_THUMBNAILS_STATE, mThumbnailStripHidden);
        
        outState.putBoolean(CONFIRMATION_DIALOG, mConfirmationDialogState);
        outState.putInt(DELETE_ITEM_ID, mDeletingItemId);
        
        MainQueue.cancel(mActionBarHideRunnable);
        
        mSavedState = outState;
    }

    /**
     * Returns 0 when a bundle exists, carries the store hash and ObjectStore.isValid accepts that
     * hash. Otherwise it returns -1 and changes nothing. On success it copies the collection name,
     * strip flag and delete-confirmation state, then nulls the bundle so repeated calls from
     * onResume are no-ops.
     */
    private int restoreFromSavedState() 
    {
        Logger.dx(getClass(), "restoreFromSavedState", null, "savedState", mSavedState);
        
        int result = -1;
        
        if (mSavedState != null && mSavedState.containsKey("OBJECT_STORE_HASH") == true
                && ObjectStore.isValid(mSavedState.getInt("OBJECT_STORE_HASH")) == true) 
        {
            if(mSavedState.containsKey(KEY_COLLECTION_NAME_ID) == true)
            {
                mCollectionName = mSavedState.getString(KEY_COLLECTION_NAME_ID);
            }

            if (mSavedState.containsKey(KEY_THUMBNAILS_STATE) == true) 
            {
                mThumbnailStripHidden = mSavedState.getBoolean(KEY_THUMBNAILS_STATE);
            }

            // The store matched but the session is still absent. This is only logged; onResume's
            // null check then shows the error dialog.
            if (getSession() == null)
            {
                Logger.wx(
                    getClass(), 
                    "restoreFromSavedState", 
                    "saved state available, but session not found. this is highly troubling ", 
                    "savedState", 
                    mSavedState
                );
            }
            
            // Missing keys read back as false and 0, which mean no pending deletion.
            mConfirmationDialogState = mSavedState.getBoolean(CONFIRMATION_DIALOG);
            mDeletingItemId = mSavedState.getInt(DELETE_ITEM_ID);
            mSavedState = null;
            result = 0;
        }
        return result;
    }

    /**
     * Releases the store entry that the bundle names, if any, and forgets the bundle. Both
     * onSaveInstanceState and onDestroy rely on this to avoid leaking store entries.
     */
    private void clearSavedState() 
    {
        Logger.dx(getClass(), "clearSavedState", null, "savedState", mSavedState);
        
        if (mSavedState != null && mSavedState.containsKey(KEY_SAVING_LIST_STORE_ID) == true) 
        {
            int storeId = mSavedState.getInt(KEY_SAVING_LIST_STORE_ID);
            ObjectStore.release(storeId);
        }
        mSavedState = null;
    }

    /**
     * Re-enables the participants menu item whenever a new viewer becomes primary, if the item was
     * stored and disabled.
     */
    private void onPrimaryViewerChanged() 
    {
        if( (mParticipantsMenuItem != null) && (mParticipantsMenuItem.isEnabled() == false) )
        {
            mParticipantsMenuItem.setEnabled(true);
        }
    }

    /**
     * Reports the collection name as this activity's name, matching the value passed to
     * joinActivity and leaveActivity.
     */
    @Override
    public String getCurrentActivityName() 
    {
        return mCollectionName;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.tag_private_viewer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when peers change: recounts users, refreshes the open popup and the label, and
     * rebuilds the options menu.
     */
    @Override
    public void onViewerPeerChanged() 
    {
        mTotalParticipants = getUsersCount();
        if( mInfo != null )
            mInfo.Refresh(getSession());
        if(mActionBarParticipantsText != null)
        {
            mActionBarParticipantsText.setText((mTotalParticipants < 10 ? "0" : "") + (mTotalParticipants > 0 ? mTotalParticipants : 1));
        }
        invalidateOptionsMenu();
    }

    /**
     * The popup is built once with the session channel attached when one exists. Every call
     * refreshes it from the current session before showing it under the participants button.
     */
    private void showParticipants() 
    {
        if( mInfo == null )
        {  
            mInfo = new InfoDialogFragment(this, getSession());            
            if( (getSharedExperienceManager() != null) 
                        && (getSharedExperienceManager().getSessionChannel() != null ) )
            {
                mInfo.setSessionChannel(getSharedExperienceManager().getSessionChannel());
            }
        }

        mInfo.Refresh(getSession());
        mInfo.showAsDropDown(mActionBarParticipants, POPUP_X_POSITION, mInfo.recalculateSize(POPUP_Y_POSITION));
    }

    /**
     * Both the home button and the group-mode item simply finish. Every item is reported as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        final int itemId = item.getItemId();

        switch (itemId) 
        {	
            case android.R.id.home:
            {
                finish();	
            } 
            break;

            case R.id.menu_group_mode:
            {
                finish();
            } 
            break;

        } // (switch (itemId)

        return true;
    }
    
    /**
     * Re-syncs the pager, label and strip after the manifest changed. The adapter is re-attached
     * if it was detached, and the strip is told the new page count so removed or added pages show.
     * The computed index is used only for logging. Nothing happens before an adapter exists.
     */
    private void updateViewRelatedThingsAfterManifestChange() {
        
        if (mViewPagerAdapter != null) 
        {
            if(mViewPager.getAdapter() != mViewPagerAdapter)
                mViewPager.setAdapter(mViewPagerAdapter);
            
            mViewPagerAdapter.notifyDataSetChanged();
            
            String contentId = null;
            if( getSession().getCurrentPage(mCollectionName) != null )
            {
                contentId = getSession().getCurrentPage(mCollectionName).getContentId();
            }
            
            int index = UNKNOWN;
            if( contentId != null )
            {
                index = this.getManifest().getCollection(mCollectionName).getPageIndex(contentId);
            }

            Logger.logCallerInfo("cId:"+ contentId + ",idx:"+ index);

            updatePageIndexTextView();
        
            // make sure thumbnails are in sync with any changes, because new
            // images may have been added or old ones removed
            updateSelectedThumbnail(true);
            if( mInfo != null ) {
                if( mInfo.isShowing() ) {
                    mInfo.Refresh(getSession());
                }
            }
        }

    }

    /**
     * Sets the confirmation flag first, so a configuration change while the dialog is open saves
     * it and onCreate re-opens it. OK removes the item from the local collection, refreshes the
     * views and then starts the manifest update that shares the removal. Cancel clears both flag
     * and id, while plain dismissal clears only the flag.
     */
    private void deleteItemIdFromSharing(int itemId) 
    {
        final int itemIdToRemove = itemId;
        mConfirmationDialogState = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.tag_dialog_question_delete));
        builder.setTitle(R.string.tag_menu_icon_remove_title);
        builder.setPositiveButton(getString(R.string.tag_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ContentItem contentItem = getManifest().getCollection(mCollectionName).getItem(itemIdToRemove);
                // If the item is already gone, nothing is removed and the id is kept. The dismiss
                // listener still clears the flag.
                if( contentItem != null )
                {
                    getManifest().getCollection(mCollectionName).removeItem(contentItem);
                    updateViewRelatedThingsAfterManifestChange();
                    startManifestUpdateForRemove(mCollectionName, itemIdToRemove);
                    mConfirmationDialogState = false;
                    mDeletingItemId = 0;
                }
            }
        });

        builder.setNegativeButton(getString(R.string.tag_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mConfirmationDialogState = false;
                mDeletingItemId = 0;
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                mConfirmationDialogState = false;
            }
        });
        
        builder.show();
        
    }

    /**
     * Any interaction re-applies the low-profile system UI on tablets, since the system may have
     * restored it.
     */
    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        hideUserInterfaceChrome();
    }

    /**
     * The picker manager gets the first chance at the result. Only results it reports as unhandled
     * reach the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        if (mPickerManager.onActivityResult(requestCode, resultCode, data) == false) 
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) 
    {
        // 0: the pager is idle
        if (state == 0)
            mIsViewerScrollStateIdle = true;
        else
            mIsViewerScrollStateIdle = false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
    {
    }

    /**
     * Updates only local state for a swipe. Sharing the page with others happens in pageMove, not
     * here.
     */
    @Override
    public void onPageSelected(int position) 
    {
        mSelectedPage = position;
        updatePageIndexTextView();
        updateSelectedThumbnail(false);
    }

    /**
     * Maps a viewer to its position in the collection. It returns -1 when the manifest or
     * collection is missing or the content id is not in the collection.
     */
    @Override
    public int onGetIndex(Viewer viewer) 
    {
        final String contentId = viewer.getItem().getContentId();
        final int index = getManifest() == null || getManifest().getCollection(mCollectionName) == null ? -1 : this.getManifest().getCollection(mCollectionName).getPageIndex(contentId);
        return index;
    }

    @Override
    public void onViewerCreated(Viewer viewer) 
    {
        mViewerByContentId.put(viewer.getItem().getContentId(), viewer);
    }

    @Override
    public void onViewerDestroyed(Viewer viewer) 
    {
        mViewerByContentId.remove(viewer.getItem().getContentId());
    }

    /**
     * Page state contexts come from the manager per content id. Every context acquired here is
     * expected back through onReleasePageStateContext.
     */
    @Override
    public PageStateContext onAcquirePageStateContext(Viewer viewer) 
    {
        String contentId = viewer.getItem().getContentId();
        if (getSharedExperienceManager() == null)
            return null;
        return getSharedExperienceManager().acquirePageStateContext(contentId);
    }
    
    @Override
    public void onReleasePageStateContext(PageStateContext pageStateContext) 
    {
        getSharedExperienceManager().releasePageStateContext(pageStateContext);
    }
    
    /**
     * Disables paging so the viewer's own gesture is not taken over by a swipe.
     */
    @Override
    public void onRequestTouchEventLock(Viewer viewer) 
    {
        mViewerTouchEventLockRequested = true;
        updateViewPagerPagingEnabledState();
    }

    @Override
    public void onReleaseTouchEventLock(Viewer viewer) 
    {
        mViewerTouchEventLockRequested = false;
        updateViewPagerPagingEnabledState();
    }

    /**
     * Every viewer receives the same shared settings object.
     */
    @Override
    public PenSettings onGetPenSettings(Viewer viewer) 
    {
        return mPenSettings;
    }

    /**
     * Only the session-unavailable dialog ends the activity. Other message dialogs are ignored
     * here.
     */
    @Override
    public void onMessageDialogDismissed(MessageDialogFragment messageDialogFragment, boolean cancelled) 
    {
        if (messageDialogFragment.getTag().equals(TAG_SESSION_NO_LONGER_AVAILABLE) == true) 
        {
            Logger.dx(getClass(), "onMessageDialogDismissed", "finishing");
            finish();
        }

    }

    /**
     * Applies a current-page change from the shared session. The manager serves every collection,
     * so others are filtered out. Unknown content ids and the page already selected are ignored to
     * avoid redundant updates. The move animates only when the old page was known, so a first page
     * assignment jumps straight to the page.
     */
    @Override
    public void onCurrentPageChanged(SharedExperienceManager sharedExperienceManager, Session eventSession, String collectionName, CurrentPage oldPage, CurrentPage newPage) 
    {

        if(!this.mCollectionName.equals(collectionName)){
            Logger.dx(getClass(), "onCurrentPageChanged", "information not intended for this ViewerActivity");
            return;
        }
        if(getManifest() == null || getManifest().getCollection(mCollectionName) == null || newPage == null){
            Logger.e(this.getClass().toString(), "somethingis null");
            return;
        }

        // discover which page this id refers to, if any
        final String contentId = newPage.getContentId();
        final int index = this.getManifest().getCollection(mCollectionName).getPageIndex(contentId);
        if( index == -1 ) 
        {
            Logger.dx(getClass(), "onCurrentPageChanged", "current does not map to manifest page", "page", newPage);
            return;
        }

        // ignore current pages that map to the current slide to avoid triggering
        // update code unnecessarily
        if (index == mSelectedPage) 
        {
            Logger.dx(getClass(), "onCurrentPageChanged", "current is same page", "page", newPage);
            return;
        }

        Logger.dx(getClass(), "onCurrentPageChanged", null, "page", newPage, "index", index);
        
        mSelectedPage = index; // store for onPause as well as needed to avoid duplicate updates
        boolean isSmoothScroll = oldPage == null ? false : oldPage.isKnown();
        mViewPager.setCurrentItem(mSelectedPage, isSmoothScroll);
        
        updatePageIndexTextView();
        updateSelectedThumbnail(false);
    }

    /**
     * Routes an edit to the live viewer for that content id, when a viewer for that page is built.
     */
    @Override
    public void onPageEdited(SharedExperienceManager sharedExperienceManager, Session eventSession, String contentId, PageStateNode oldPageState, PageEditNode newPageState) 
    {
        final Viewer viewer = mViewerByContentId.get(contentId);
        if (viewer != null) 
        {
            viewer.onPageEdited(oldPageState, newPageState);
        }
    }

    /**
     * Only the open popup reacts to a join, so it can update its list.
     */
    @Override
    public void onUserJoined(SharedExperienceManager sharedExperienceManager, final Session eventSession, final String title) 
    {
        if( mInfo != null )
        {
            mInfo.onUserJoined(eventSession);
        }
    }
    
    /**
     * The base class handles the manifest first. While paused the change is dropped here, and the
     * pager is re-synced by onResume's count check instead. If the new manifest drops a collection
     * the old one had, the user is told and the activity closes.
     */
    @Override
    public void onManifestChanged(
        SharedExperienceManager sharedExperienceManager, 
        Session eventSession,
        Manifest oldManifest, 
        final Manifest newManifest
    ){
        Logger.dx(getClass(), "onManifestChanged", null, "previousManifest", oldManifest, "manifest", newManifest);
        
        super.onManifestChanged(sharedExperienceManager, eventSession, oldManifest, newManifest);
        
        if( mPaused )
        {
            Logger.wx(getClass(), "application paused - notification dropped");
            return;
        }     
        else if ( newManifest.getCollection(mCollectionName) == null &&
                    oldManifest.getCollection(mCollectionName) != null) {
            Logger.wx(getClass(), "Inside ViewerActivity but new manifest states that there are no images :(");
            Toast.makeText(this, "Incoming session removed our content :(", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        
        updateViewRelatedThingsAfterManifestChange();
    }
    
    /**
     * Null when the primary page has no live viewer or none has been chosen.
     */
    private Viewer getPrimaryViewer() {
        final Viewer viewer = mViewerByContentId.get(mPrimaryViewerContentId);
        return viewer;
    }
    
    /**
     * Does nothing when the id is already primary. Otherwise the old viewer loses painting and
     * primary status before the new one gains them, with painting following drawing mode. For
     * example, swiping from page A to page B turns A's painting off and gives B the current
     * drawing-mode value.
     */
    private void setPrimaryViewer(String contentId) {
        if (contentId.equals(mPrimaryViewerContentId) == false) 
        {
            final Viewer viewer = mViewerByContentId.get(mPrimaryViewerContentId);
            if (viewer != null) 
            {
                viewer.setPaintingEnabled(false);
                viewer.setIsPrimaryViewer(false);
            }
            mPrimaryViewerContentId = contentId;
            Viewer viewer2 = mViewerByContentId.get(mPrimaryViewerContentId);
            if (viewer2 != null) 
            {
                viewer2.setIsPrimaryViewer(true);
                viewer2.setPaintingEnabled(mDrawingModeChecked);
                
                onPrimaryViewerChanged();
            }
        }
    }
    
    
    @Override
    public boolean isDrawingMode()
    {
        return mDrawingModeChecked;
    }
    
    /**
     * Both onCreate and onResume can reach this. The tag lookup keeps a single dialog even when it
     * is already showing.
     */
    private void showSessionNoLongerAvailableDialog() 
    {
        if (getFragmentManager().findFragmentByTag(TAG_SESSION_NO_LONGER_AVAILABLE) == null) 
        {
            final MessageDialogFragment newFragment = MessageDialogFragment.newInstance(R.string.viewer_session_no_longer_available);
            newFragment.show(getFragmentManager(), TAG_SESSION_NO_LONGER_AVAILABLE);
        }
    }
    
    /**
     * Brings back the strip if it is flagged hidden or not visible, then shows the action bar if
     * needed.
     */
    private void showActionBarNThumbnailsFragment() 
    {
        if(mThumbnailStripHidden)
        {
            toggleThumbnailsFragment();
        }
        else
        {
            if ((getThumbnailStrip() != null) 
                    && (getThumbnailStrip().isVisible() == false) )
            {
                toggleThumbnailsFragment();
            }
        }

        final ActionBar ab = getActionBar();
        if (ab != null && ab.isShowing() == false)
        {
            ab.show();
        }
    }

    /**
     * Cancel followed by repost restarts the full delay from the latest input, so only the last
     * input counts. The runnable is null when onCreate returned early.
     */
    private void gotUserInput() 
    {
        if(mActionBarHideRunnable != null)
        {
            MainQueue.cancel(mActionBarHideRunnable);
            MainQueue.postDelayed(mActionBarHideRunnable, ACTION_BAR_THUMNAIL_STRIP_AUTO_HIDE_DELAYED_DURATION);
        }
    }
    
    /**
     * Flips strip visibility with a fade and updates the flag to match. It returns false, changing
     * nothing, when the strip fragment is not attached.
     */
    private boolean toggleThumbnailsFragment() 
    {
        ThumbnailStripFragment fragment = getThumbnailStrip();

        boolean result = false;
        if (fragment != null) 
        {
            result = true;
            
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            if (mThumbnailStripHidden) 
            {
                ft.show(fragment).commit();
                mThumbnailStripHidden = false;
            }
            else 
            {
                ft.hide(fragment).commit();
                mThumbnailStripHidden = true;
            }
        }
        
        return result;
    }

    /**
     * Acts only when the bar and strip agree: a shown bar with a visible strip is hidden, and a
     * hidden bar with a hidden strip is shown after the menu is rebuilt. The tap handler calls
     * this before toggleThumbnailsFragment, so the flag still holds the old strip state and both
     * change together.
     */
    private void toggleActionBar()
    {
        final ActionBar ab = getActionBar();  // 액션바 객채를 얻어온다.
        if( ab != null )  
        {
             if ((ab.isShowing()) && (!mThumbnailStripHidden))
             {
                 // hide action bar
                 ab.hide();
             }
             else if ((ab.isShowing() == false) && mThumbnailStripHidden)
             {
                 // show action bar
                 invalidateOptionsMenu();
                 ab.show();
             }
        }  
    }
    
    /**
     * Auto-hide target. In drawing mode nothing is hidden, so the tools stay reachable.
     */
    private void hideActionBarAndThumbnailStrip() {
        if (!mDrawingModeChecked)
        {
            final ActionBar ab = getActionBar();
            ThumbnailStripFragment fragment = getThumbnailStrip();
            
            if (ab != null && ab.isShowing() == true)
            {
                ab.hide();
            }
            if (fragment != null && fragment.isVisible()) 
            {
                final FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                 ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                  ft.hide(fragment).commit();
                  mThumbnailStripHidden = true;
            }
        }
    }
    
    /**
     * On a manifest update the strip is given the new page count, and mSelectedPage is clamped to
     * the last page. For example, with 5 pages and 6 selected it becomes 4; an empty collection
     * gives -1. The selection is then applied again to force scroll recalculation.
     */
    private void updateSelectedThumbnail(boolean manifestUpdate) 
    {
        ThumbnailStripFragment fragment = getThumbnailStrip();
        if (fragment != null) 
        {
            if(manifestUpdate)
            {
                fragment.notifyDataSetChanged(this.getManifest().getCollection(mCollectionName).getPageCount());

                if( mSelectedPage >= this.getManifest().getCollection(mCollectionName).getPageCount() )
                {
                    mSelectedPage = this.getManifest().getCollection(mCollectionName).getPageCount() - 1;
                }
                fragment.setSelectedThumbnail(mSelectedPage); // force recalculation for scrolling even if nothing changed
            }
            fragment.setSelectedThumbnail(mSelectedPage);
        }
    }
    
    /**
     * Shows a one-based position. With mSelectedPage 2 in a 7-page collection the string gets 3
     * and 7. The count falls back to 0 when the collection is missing.
     */
    private void updatePageIndexTextView() 
    {
        if (mPageIndexTextView != null)
        {          
            
            int pageCount = 0;
            
            if(getManifest().getCollection(mCollectionName) != null)
            {
                pageCount = this.getManifest().getCollection(mCollectionName).getPageCount();
            }
            
            final String text = this.getString(R.string.tag_presentation_current_slide, mSelectedPage + 1, pageCount);
            mPageIndexTextView.setText(text);
        }
    }

    /**
     * Paging is allowed only when no viewer holds the touch lock and drawing mode is off.
     */
    private void updateViewPagerPagingEnabledState() 
    {
        if (mViewerTouchEventLockRequested == false && mDrawingModeChecked == false) 
            mViewPager.setPagingEnabled(true);
        else 
            mViewPager.setPagingEnabled(false);
    }
    
    /**
     * Looked up by tag each time. It is null before onResume adds the strip and after onPause
     * removes it.
     */
    private ThumbnailStripFragment getThumbnailStrip() {
        return (ThumbnailStripFragment)getFragmentManager().findFragmentByTag(TAG_THUMBNAILS_STRIP);
    }    

    /**
     * Only the tablet interface dims the system bars.
     */
    private void hideUserInterfaceChrome() 
    {
        if (Environment.isUsingTabletInterfaceIdiom()) 
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }
    
    //***** ProgressDialogFragment.ProgressDelegate implementation
    
    @Override
    public void onProgressDialogDismissed(ProgressDialogFragment fragment, boolean cancelled) 
    {
        // Cancelling the progress dialog stops the manifest update. When launched to share from
        // another app there is nothing left to show, so the activity closes as well.
        if (cancelled) 
        {
            stopManifestUpdate();
            if(mFromExternalApp == true)
            {
                finish();
            }
        }
     
        // else nothing to do
    }

    //**** end ProgressDialogFragment.ProgressDelegate implementation
    
    
    @Override
    public void onManifestGenerationProgress(ManifestGenerator manifestGenerator)
    {
        // The fragment is fetched before the base call. The progress ratio becomes a whole
        // percentage, for example 0.427 becomes 42.
        final ProgressDialogFragment fragment = (ProgressDialogFragment)getFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG_FRAGMENT);
        super.onManifestGenerationProgress(manifestGenerator);
        if (fragment != null) 
        {
            final int progress = (int)(manifestGenerator.getProgressRatio() * 100);
            fragment.setProgressPercentage(progress);
        }
    }

    /**
     * After a manifest generation for this collection finishes while resumed, the pager is
     * reloaded and jumps without animation to the session's current page. The strip is refreshed
     * with the new page count. Updates for other collections, or without a known current content
     * id, change nothing.
     */
    @Override
    protected void onManifestUpdated(ManifestGenerator manifestGenerator) 
    {
        super.onManifestUpdated(manifestGenerator);
        Logger.logCallerInfo("");
        if( mPaused == false )
        {
            Logger.logCallerInfo("");
            String contentId = null;
            Logger.logCallerInfo("");
            if( mCollectionName != null)
            {
                if( mCollectionName.equals(manifestGenerator.getCollectionName()) == true )
                {
                    Logger.logCallerInfo("");
                    int newPage;

                    if( getSession().getCurrentPage(mCollectionName) != null ){
                        if( getSession().getCurrentPage(mCollectionName).getContentId() != null ){
                            contentId = getSession().getCurrentPage(mCollectionName).getContentId();
                            newPage = this.getManifest().getCollection(mCollectionName).getPageIndex(contentId);

                            if(mViewPagerAdapter == null || mViewPager == null)
                            {
                                return;
                            }
                            mViewPagerAdapter.notifyDataSetChanged();
                            mViewPager.setCurrentItem(newPage, false);
                            updatePageIndexTextView();
                            updateSelectedThumbnail(true);
                        }
                    }
                }
           
            }
            Logger.logCallerInfo("");
        }
    }
    
    /**
     * Jumps without animation and updates the label. The strip already shows the selection, and
     * the page is not shared with the session.
     */
    @Override
    public void onThumbnailClicked(Integer pageIndex)
    {
        Logger.dx(getClass(), "onThumbnailClicked", null, "pageIndex", pageIndex);
        mViewPager.setCurrentItem(pageIndex, false);
        mSelectedPage = pageIndex; // store for onPause as well as needed to avoid duplicate updates
        updatePageIndexTextView();
        
    
    }
    
    /**
     * Behaves exactly like a normal click: jump, store, update the label.
     */
    @Override
    public void onThumbnailLongPressed(Integer pageIndex)
    {
        Logger.dx(getClass(), "onThumbnailLongPressed", null, "pageIndex", pageIndex);
        mViewPager.setCurrentItem(pageIndex, false);
        mSelectedPage = pageIndex; // store for onPause as well as needed to avoid duplicate updates
        updatePageIndexTextView();
    }

    
    /**
     * The strip may be created after onResume already tried to select a thumbnail, so the
     * selection is applied again here.
     */
    @Override
    public void onThumbnailStripFragmentCreated()
    {
        updateSelectedThumbnail(false);
    }
    
    // This method goal is to manage touching the thumbnails to move the current page and retrieve 
    //the current page properly
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) 
    {
        Logger.dx(getClass(), "dispatchTouchEvent");
        if(ev != null)
        {
            if(ev.getAction() == MotionEvent.ACTION_UP)
            {
                gotUserInput();
            }
            if(mGestureDetector == null || !mGestureDetector.onTouchEvent(ev))
                return super.dispatchTouchEvent(ev);
            else
                return true;
        }
        else
            return true;
    }

    /**
     * A confirmed single tap toggles the action bar and strip together, except when the tap should
     * belong to something on screen.
     */
    private final GestureDetector.OnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Logger.logCallerInfo("TAPPING single");
            
            // toggle the visibility of the action bar
            final FrameLayout frameLayout = (FrameLayout)findViewById(R.id.thumbnails_fragment_container);
            if (frameLayout != null)
            {
                Rect strip = new Rect();
                strip.set(frameLayout.getLeft(), frameLayout.getTop(), frameLayout.getRight(), frameLayout.getBottom());
                
                final LinearLayout lin = (LinearLayout)findViewById(R.id.viewer_bottom_layout);
                Rect linLayout = new Rect();
                linLayout.set(lin.getLeft(), lin.getTop(), lin.getRight(), lin.getBottom());
                
                // Taps are left to other handlers when they land on the visible strip, happen in
                // drawing mode, hit the primary viewer's music controls, or fall within the height
                // of a shown action bar.
                if ((strip.contains((int)e.getX(), (int)e.getY()) && !mThumbnailStripHidden)
                        || mDrawingModeChecked
                        || ((getPrimaryViewer() != null)
                                && getPrimaryViewer().isInteractingWithMusicControls(e))
                                || (((int)e.getY() < getActionBar().getHeight())
                                        && getActionBar().isShowing()))
                {
                    // when one of these items is visible, ignore single taps. by
                    // returning false from this event this ensures that event handling
                    // continues to various other listeners
                    return false;
                }

                // Taps inside the bottom layout never toggle the chrome. The tap counts as
                // consumed only when the strip really toggled.
                if(!linLayout.contains((int)e.getX(), (int)e.getY()))
                {
                    toggleActionBar();
                    if(toggleThumbnailsFragment())
                        return true;
                }
                return false;
            }
            else 
                return false;
        }
    };        
    
    /**
     * Every key restarts the auto-hide delay. While the strip or bar is hidden, the key only
     * reveals them and is consumed. With the chrome visible, the pager idle and the thumbnail
     * container focused, left and right move one page through pageMove with a click sound. Other
     * cases go to default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) 
    {	
        Logger.dx(getClass(), "dispatchKeyEvent");
        boolean result = true;

        gotUserInput();

        // Before onResume has run, or after onCreate returned early, keys are swallowed.
        if( mThumbnailsFragment == null || mActionBar == null)
            return result;
        // if the thumbnail strip or the action bar is hidden, show them again
        if(mThumbnailsFragment.isHidden() || (mActionBar.isShowing() == false) )
        {	
            showActionBarNThumbnailsFragment();
        }
        else
        {	
            // Keys during a scroll, or while focus is elsewhere, are not used for paging.
            if( !mIsViewerScrollStateIdle )
                return super.dispatchKeyEvent(event);

            if( !this.mThumbnaillayout.isFocused() )
                return super.dispatchKeyEvent(event);

            int keyCode = event.getKeyCode();

            if( (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                    && event.getAction() != KeyEvent.ACTION_DOWN )
                return result;

            switch(keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                {
                    // Without a session, manifest or collection the key is swallowed.
                    if( getSession() == null || getSession().getManifest() == null 
                            || getSession().getManifest().getCollection(mCollectionName) == null  )
                        return result;

                    if(mSelectedPage < getSession().getManifest().getCollection(mCollectionName).getPageCount() - 1){
                        pageMove(++mSelectedPage);
                        mThumbnaillayout.playSoundEffect(SoundEffectConstants.CLICK);
                        return result;
                    }
                    return super.dispatchKeyEvent(event);
                }

                case KeyEvent.KEYCODE_DPAD_LEFT:
                {
                    if(mSelectedPage > 0){
                        pageMove(--mSelectedPage);
                        mThumbnaillayout.playSoundEffect(SoundEffectConstants.CLICK);
                        return result;
                    }
                    return super.dispatchKeyEvent(event);
                }

                default:
                    result = super.dispatchKeyEvent(event);
            }
        } 

        return result;
    }

    /**
     * Unlike swipes and thumbnail taps, this also sets the collection's current page on the
     * manager, so keyboard navigation is shared with the session. The log tag reuses the
     * thumbnail-click name.
     */
    private void pageMove(int selectedPage) 
    {
        Logger.dx(getClass(), "onThumbnailClicked", null, "pageIndex", selectedPage);
        mViewPager.setCurrentItem(selectedPage, true);

        mSelectedPage = selectedPage; // store for onPause as well as needed to avoid duplicate updates
        this.getSharedExperienceManager().setCurrentPage(mCollectionName, mSelectedPage);
        updatePageIndexTextView();
    }

    //***** end ThumbnailStripFragmentDelegate implementation
    
    View.OnClickListener actionBarTouchListener = new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        final int itemId = v.getId();
        
        switch(itemId)
        {
            case R.id.action_bar_item_private_mode:
            {
                finish();
            }
            break;
            
            case R.id.action_bar_item_participants_info:
            {
                showParticipants();
            }
            break;
        }
      }
    };
    
    /**
     * Shows the button's content description as a tooltip toast. It is placed at the button's
     * window X and at the bottom of its visible rect, which is relative to the button. Returning
     * true consumes the long click, and buttons without a description get no tooltip.
     */
    View.OnLongClickListener actionBarLongClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
     
            boolean returnValue = false;
            
            if( (v != null) && (v.getContentDescription() != null)  )
            {

                longClickMessage = Toast.makeText(getApplicationContext(), v.getContentDescription(), Toast.LENGTH_LONG);

                int [] location = {0,0};
                Rect localVisible = new Rect();

                v.getLocationInWindow(location);
                v.getLocalVisibleRect(localVisible);
                longClickMessage.setGravity(Gravity.TOP | Gravity.LEFT, location[0] , localVisible.bottom); 

                longClickMessage.show();

                returnValue = true;
            }

            
            return returnValue;
        }
    };
    
    /**
     * After the base class handles new content, the strip adapter receives the path so the
     * matching thumbnail can appear.
     */
    @Override
    public void onContentAvailable(ContentBroker contentBroker, String contentId, String contentPath) 
    {
        super.onContentAvailable(contentBroker, contentId, contentPath);
        
        ThumbnailStripFragment strip = getThumbnailStrip();
        if (strip != null) 
        {
            strip.getAdapter().onContentAvailable(contentId, contentPath);
        }
    }

    /**
     * Routes a command to the live viewer for that content id. Commands for pages without a viewer
     * are dropped.
     */
    @Override
    public void onPageCommand(SharedExperienceManager sharedExperienceManager, String contentId, PageCommandV1 pageCommand, PageState pageState) 
    {
        final Viewer viewer = mViewerByContentId.get(contentId);
        if (viewer != null) 
        {
            viewer.onPageCommandApplied(pageCommand, pageState);
        }
    }
    
    /**
     * Forwards the command to the manager. No page state is produced locally, so the result is
     * always null.
     */
    @Override
    public PageState onSendPageCommand(PageCommandV1 pageCommand) 
    {
        getSharedExperienceManager().onSendPageCommand(pageCommand);
        return null;
    }
    
    /**
     * Reports the viewer touch lock as the page lock.
     */
    @Override
    public boolean isPageLocked() {
        return mViewerTouchEventLockRequested;
    }
    
    @Override
    public void onAddNewImageToCollage() {
        // do nothing
    }
    @Override
    public ItemsCollection onGetCollection(String collectionName) {
        return getManifest().getCollection(collectionName);
    }

    /**
     * Paths come from the broker's content map, keyed by content id.
     */
    @Override
    public String onGetContentItemPath(String contentId) {
        return getContentBroker().getContentMap().getContentPath(contentId);
    }

    /**
     * Holds one SavingObject behind a private lock. Recycle, setPath and snapshot reads are
     * serialised, and callers work on separate copies from getSavingObject instead of the shared
     * value.
     */
    public class SavingObjectSync
    {
        private final Object lock = new Object();

        private final SavingObject value = new SavingObject();

        /**
         * Builds the held value before the object is shared, so no lock is taken. Null strings and
         * a null bitmap leave the fields null, and the strings are copied.
         */
        public SavingObjectSync(
            String cId, 
            String cPath, 
            String cTitle, 
            int cType,
            int pId,
            int dPage, 
            String date, 
            Bitmap bmp)
        {
            if(cId != null)
                value.contentId = new String(cId);

            if(cPath != null)
                value.contentPath = new String(cPath);

            if(cTitle != null)
                value.contentTitle = new String(cTitle);

            if(date != null)
                value.date = new String(date);

            if(bmp != null) 
                value.screenshot = Bitmap.createBitmap(bmp);

            value.pageId = pId;

            value.contentType = cType;

            value.documentPage = dPage;
        }

        /**
         * Frees the screenshot and nulls the id, path and title under the lock. The date and
         * integer fields are kept, so later snapshots carry only those.
         */
        public void recycle()
        {
            synchronized (lock) 
            {
                if(value.screenshot != null)
                    value.screenshot.recycle();

                value.screenshot = null;
                value.contentId = null;
                value.contentPath = null;
                value.contentTitle = null;
            }
        }

        /**
         * cPath must not be null, because new String(null) throws a NullPointerException.
         */
        public void setPath(String cPath)
        {
            synchronized (lock) 
            {
                value.contentPath = new String(cPath);
            }
        }

        /**
         * Builds a new SavingObject from the current value while holding the lock, so the snapshot
         * never mixes fields from before and after a concurrent recycle or setPath. Null fields
         * stay null in the snapshot.
         */
        public SavingObject getSavingObject()
        {
            SavingObject sObject = new SavingObject();

            synchronized (lock)
            {
                if(value.contentId != null)
                    sObject.contentId = new String(value.contentId);

                if(value.contentPath != null)
                    sObject.contentPath = new String(value.contentPath);

                if(value.contentTitle != null)
                    sObject.contentTitle = new String(value.contentTitle);

                if(value.date != null)	
                    sObject.date = new String(value.date);

                if(value.screenshot != null)
                    sObject.screenshot = Bitmap.createBitmap(value.screenshot);

                sObject.pageId = value.pageId;

                sObject.contentType = value.contentType;

                sObject.documentPage = value.documentPage;

                return sObject;
            }
        }

        /**
         * Plain data holder with public fields. As a non-static inner class, each instance belongs
         * to a SavingObjectSync.
         */
        public class SavingObject
        {
            public String contentId;
            public String contentPath;
            public String contentTitle;
            public int contentType;
            public String date;
            public int documentPage;
            public int pageId;
            public Bitmap screenshot;
        }
    }
}
