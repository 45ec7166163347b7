/*
 * Acts as the hub screen of a group session. On creation it checks how it was launched, builds the
 * share-menu list and the participants label, binds the group service and listens for
 * connectivity, hotspot and game join/leave broadcasts. After every disclaimer dialog is accepted,
 * onResume or onDisclaimerDialogDismissed either reuses the session's manifest or generates a
 * placeholder manifest; completion creates the session and the shared-experience objects, and
 * onManifestUpdated then sends the user to a viewer, the music share launch, the game screen or an
 * external package. Menu taps open a viewer when the chosen collection already has pages and a
 * picker when it does not. A nonzero getHelpState() switches to a tutorial mode that skips session
 * setup, overlays help views and intercepts input. Static fields carry the disconnect-alert and
 * market-launch state across instances.
 */
package com.samsung.groupcast.main;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.RequestCode;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.DrawingStore;
import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.application.ObjectStore;
import com.samsung.groupcast.application.StatLog;
import com.samsung.groupcast.document.DocumentEngine;
import com.samsung.groupcast.document.DrmCheckListener;
import com.samsung.groupcast.document.DrmCheckRequest;
import com.samsung.groupcast.fragment.DisclaimerDialogFragment;
import com.samsung.groupcast.fragment.ExitConfirmDialogFragment;
import com.samsung.groupcast.fragment.GroupInfoDialogFragment;
import com.samsung.groupcast.fragment.InfoDialogFragment;
import com.samsung.groupcast.fragment.MessageDialogFragment;
import com.samsung.groupcast.fragment.ProgressDialogFragment;
import com.samsung.groupcast.fragment.ResolveFragmentDialog;
import com.samsung.groupcast.innerhelp.InnerHelpActivity;
import com.samsung.groupcast.messaging.MessagingClient;
import com.samsung.groupcast.messaging.NfcMsg;
import com.samsung.groupcast.net.wifi.RvfManager;
import com.samsung.groupcast.net.wifi.WifiUtils;
import com.samsung.groupcast.picker.PickerManager;
import com.samsung.groupcast.playgame.PlayGameActivity;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.service.GroupPlayService;
import com.samsung.groupcast.session.controller.ContentBroker;
import com.samsung.groupcast.session.controller.ContentMap;
import com.samsung.groupcast.session.controller.ManifestGenerator;
import com.samsung.groupcast.session.controller.SharedExperienceManager;
import com.samsung.groupcast.session.model.ContentItemFactory;
import com.samsung.groupcast.session.model.ItemsCollection;
import com.samsung.groupcast.session.model.Manifest;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.session.model.UserInfo;
import com.samsung.groupcast.start.StartActivity;
import com.samsung.groupcast.update.UpdateCheckTask;
import com.samsung.groupcast.update.UpdateMusicTask;
import com.samsung.groupcast.utility.FileTools;
import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;
import com.samsung.groupcast.viewer.CollagePooler;
import com.samsung.groupcast.viewer.CollageViewerActivity;
import com.samsung.groupcast.viewer.SharedExperienceActivity;
import com.samsung.groupcast.viewer.ViewerActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements the delegate callbacks of the share list, disclaimer, message, progress, picker and
 * resolve dialogs; getSession, getManifest, getContentBroker and getSharedExperienceManager are
 * not declared here and come from the superclass chain.
 */
public class MainActivity extends SharedExperienceActivity implements MainActivityStartShareListAdapter.Delegate, DisclaimerDialogFragment.Delegate,
        MessageDialogFragment.MessageDialogFragmentDelegate, ProgressDialogFragment.ProgressDelegate, PickerManager.PickerManagerDelegate, ResolveFragmentDialog.Delegate {

    /**
     * Action started only in help state 2, when the music row is tapped; if no activity handles
     * it, an error toast is shown and the activity finishes anyway.
     */
    public static final String MLS_APPLICATION_INTENT = "com.sec.musicliveshare.serverhelper";
    /**
     * Same text as the literal that mActivitiesStateReceiver and updateListAdapter compare
     * against, so the music activity keeps its name without the game prefix.
     */
    public static final String MUSIC_LIVE_SHARE_PARTICIPANT_ID = "MusicLiveShare";
    /**
     * Extra and actions read by mActivitiesStateReceiver; both actions are added to the filter
     * registered in onCreate.
     */
    public static final String GAME_ACTION_EXTRA_GAME_NAME = "GAME NAME";
    public static final String GAME_ACTION_GAMER_JOINED = "GROUPPLAY GAMER JOINED";
    public static final String GAME_ACTION_GAMER_LEFT = "GROUPPLAY GAMER LEFT";
    public static final String INVITER_SCREEN_ID = "INVITER_SCREEN_ID";
    public static final String SELECTED_CONTENT_TYPE = "ContentShareSelection";
    public static final String SESSION_EXTRA = "SessionExtra";
    public static final String URIS_TO_SHARE_FROM_EXTERNAL = "URIS_TO_SHARE_FROM_EXTERNAL";

    public static final String TAG_NFC_MESSAGE = "TAG_NFC_MESSAGE";
    public static final String TAG_SERVICE_TYPE = "TAG_SERVICE_TYPE";
    public static final String TAG_MENU_TYPE = "TAG_MENU_TYPE";
    public static final String TAG_OBJECT_STORE_HASH = "ObjectStoreHash";
    public static final String CAMERA_PHOTO_PATH = "CameraPhotoPath";
    public static final String EXIT_CONFIRM_FRAGMENT_TAG = "EXIT_CONFIRM_FRAGMENT";
    public static final String SESSION_CREATOR_FRAGMENT_TAG = "SESSION_CREATOR_FRAGMENT";
    public static final String TAG_PROGRESS_DIALOG_FRAGMENT = "PROGRESS_DIALOG_FRAGMENT";
    public static final String TAG_SESSION_CRASH_DIALOG_FRAGMENT = "SESSION_DIALOG_FRAGMENT";
    /**
     * Log tag derived from this class.
     */
    private static final String TAG = Logger.getTag(MainActivity.class);
    public static final String TAG_CREATE_SESSION_FAILURE = "CREATE_SESSION_FAILURE";
    public static final String DOC_TOO_LARGE_TAG = "DOC_TOO_LARGE_TAG";
    public static final String IS_DJ_MODE_VIA_GROUP_PLAY = "DJ_MODE_VIA_GROUP_PLAY_FROM_MUSIC_PLAYER";
    /**
     * Static dialog builder, recreated on every non-help onCreate that does not take the
     * pending-disconnect path; onStartShareItemSelected shows it when the installed music package
     * reports versionCode 1.
     */
    private static AlertDialog.Builder mInstallMusicBuilder = null;
    /**
     * Set in onCreate and cleared in onDestroy, so getAct returns null once the activity is
     * destroyed and callers must check it.
     */
    private static MainActivity sSelf = null;
    /**
     * Set true by StopSvcAndDisconnectWifiAndLaunchMarket before it drops the Wi-Fi link on
     * purpose, and reset in launchMarketforMLS; while true, showDisconnectAlert shows nothing.
     */
    static boolean preventAPStateListen = false;
    /**
     * Owned by this activity for its whole life; its delegate is set in the non-help branch of
     * onCreate, and the camera photo path survives recreation through the saved instance state.
     */
    private final PickerManager mPickerManager = new PickerManager();
    /**
     * Per-instance latch: showDisconnectAlert shows its dialog only while this is false, and
     * onDestroy disconnects from the current AP when it is true.
     */
    protected boolean mWifiAlertShown = false;
    private ExitConfirmDialogFragment fragmentExit;
    private BroadcastReceiver mConnectivityChangeReceiver;
    private MainActivityStartShareListAdapter mListAdapter;
    private ListView mListView;
    private AnimationDrawable mMainVisualFrameAnimationDrawable1;
    private int mTotalNumberParticipants;
    private String mSessionPin;
    /**
     * Package used both as the target of the music launch intent and as the package opened in the
     * market.
     */
    private String mInstallMLSPackage = "com.sec.android.app.mediasync";
    private boolean mIsStartedByMusicApp;
    /**
     * Participants popup, created lazily by showParticipants; onBackPressed dismisses it before
     * offering the exit dialog.
     */
    private InfoDialogFragment mInfo;
    private String mInstallMLSMarket;

    protected TextView mParticipantsTextView;
    private NfcMsg mNfcMsg;
    protected ImageView mHelpViewPicker;
    protected TextView mHelpViewText;
    protected ImageView mHelpViewImage;
    protected ImageView mHelpViewImage_land;
    protected ImageView mHelpViewPicker_land;
    protected RelativeLayout mHelpViewSet;
    // GPSDK
    private boolean mIsStartFromGPSDK;
    private String mGPSDKNextAction;
    private int mGPSDKType;

    /**
     * Compared with 2 in launchMarketforMLS to choose which market type to open.
     */
    int MusicUpdate = UpdateMusicTask.UPDATE;
    /**
     * Content type sent by the external app; -1 when the extra is missing, and
     * badImplementationOfContentSharingFromExternalApp maps it to a viewer selection.
     */
    private int mExternalContentType = -1;
    /**
     * Number of disclaimer dialogs still open: onCreate adds one for each dialog actually shown,
     * onDisclaimerDialogDismissed subtracts one on accept, and manifest work starts only at zero.
     */
    private int mHowManyDisclaimerShowing = 0;
    /**
     * Viewer to open next: 0 means none, 3 images, 5 collage, 6 documents, 7 the "MyPhoto"
     * collection; startContentViewerActivity resets it to 0 and instance state saves it.
     */
    private int mContentShareSelection = 0;
    /**
     * Read from the launch intent; it chooses which disclaimer to show and makes a
     * hotspot-disabled broadcast count as a lost connection.
     */
    private boolean mGroupCastHotspotTurnedOn;
    private GroupPlayService mService;
    /**
     * True between onSaveInstanceState and the next onResume or onRestoreInstanceState; while set,
     * showTooLargeDocDialog and showGroupInfoDialog avoid fragment transactions.
     */
    private boolean mOnSaveInstanceStateCalled;
    private boolean mFromStartActivityForExternalApp = false;
    /**
     * Static so it outlives the instance: the receivers relaunch this activity after a connection
     * loss, and the new instance sees the flag, skips the launch checks in onCreate and shows the
     * alert again.
     */
    private static boolean mIsShowDisconnetAlert = false;
    private Animation mHelpPopupAnimation;
    private Animation mHelpTapAnimation;
    private ProgressDialog mProgressDialog = null;
    private GestureDetector mHelpGestureDetector;
    /**
     * Tracks which activity the local user is in: a join or leave broadcast with a game name
     * updates the session user's activity list. Example: name "Chess" on the join action calls
     * joinActivity("GAME_Chess"), while "musicliveshare" in any letter case is passed on
     * unchanged. Broadcasts without the extra, or before a shared-experience manager exists, are
     * ignored.
     */
    private final BroadcastReceiver mActivitiesStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ActivityName = intent.getStringExtra(GAME_ACTION_EXTRA_GAME_NAME);
            if (ActivityName != null && getSharedExperienceManager() != null) {
                if (GAME_ACTION_GAMER_JOINED.equals(intent.getAction())) {
                    UserInfo user = getSharedExperienceManager().getSessionChannel().getUserInfo();
                    if (!ActivityName.equalsIgnoreCase("MusicLiveShare")) {
                        ActivityName = "GAME_" + ActivityName;
                    }
                    user.joinActivity(ActivityName);
                } else if (GAME_ACTION_GAMER_LEFT.equals(intent.getAction())) {
                    UserInfo user = getSharedExperienceManager().getSessionChannel().getUserInfo();
                    if (!ActivityName.equalsIgnoreCase("MusicLiveShare")) {
                        ActivityName = "GAME_" + ActivityName;
                    }
                    user.leaveActivity(ActivityName);
                }
            }
        }
    };
    /**
     * Holds the service instance between bind and disconnect; mService is null before
     * onServiceConnected runs and after the service drops.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.logCallerInfo("---");
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.logCallerInfo("---");
            mService = ((GroupPlayService.GroupPlayBinder) service).getService();
        }
    };
    /**
     * In help mode, a single tap outside the list shows the invalid-action toast; returning false
     * leaves that tap unconsumed by the detector.
     */
    private final OnGestureListener mHelpGestureListener = new SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Toast.makeText(MainActivity.this.getToastContext(), MainActivity.this.getString(R.string.help_main_screen_invalid_action), Toast.LENGTH_SHORT).show();
            return false;
        }
    };
        
    /**
     * Counts the other users' names in the session channel plus one for this device, e.g. three
     * names give 4; without a manager or channel it reports just this device, 1.
     */
    private int getUsersCount() {
    	if(getSharedExperienceManager() == null || getSharedExperienceManager().getSessionChannel() == null) {
    		return 1;
    	}
    	return getSharedExperienceManager().getSessionChannel().getUsersName().size() + 1;
    }

    /**
     * True only when no session exists and the intent carries neither the hotspot flag nor a group
     * name, i.e. nothing this screen could join or host.
     */
    public static boolean IsInvalidCallForMainActivity(Intent intent) {
        return !Session.HasSession()
                && !intent.hasExtra("GC_HOTSPOT_TURNED_ON")
                && !intent.hasExtra("GROUP_NAME");
    }

    /**
     * Static access to the current instance; null when none is alive.
     */
    public static MainActivity getAct() {
        return sSelf;
    }

    /**
     * Builds the screen in one of two modes. Help mode wires the tutorial views and returns early
     * with no service, receivers or disclaimers. Normal mode first rejects launches that lack a
     * valid object store or a session, reads the group extras, then either shows a pending
     * disconnect alert or sets up receivers, disclaimers, the service and the network-delivered
     * session.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.w(TAG, "[onCreate] version:" + App.getVersionName());
        super.onCreate(savedInstanceState);
        sSelf = this;
        // Cleared here because a recreated instance starts with no saved state pending.
        mOnSaveInstanceStateCalled = false; // reset flag
        setContentView(R.layout.main);

        if ( getHelpState() == 0 ) {
            //if no have objectstore , kill myself.
            int objectHash = getIntent().getIntExtra(TAG_OBJECT_STORE_HASH, -1);
            // A missing extra gives -1, which ObjectStore.isValid has to judge; the pending-alert
            // flag lets the relaunch after a connection loss through so that it can show its
            // alert.
            if(!ObjectStore.isValid(objectHash) && !mIsShowDisconnetAlert) {
                finish();
                return;
            }
            // CLEAR_TOP with SINGLE_TOP brings an existing start screen to the front instead of
            // stacking a new one, and this instance finishes before any list or service setup.
            if(IsInvalidCallForMainActivity(getIntent()) && !mIsShowDisconnetAlert) {
                Logger.logCallerInfo("INVALID flow.");
                Intent newIntent = new Intent(getApplicationContext(), StartActivity.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(newIntent);

                finish();
                return;
            }
        }

        mListView = (ListView) findViewById(R.id.listView);
        mListView.setHeaderDividersEnabled(false);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView topLabelView = (TextView) inflater.inflate(R.layout.main_list_header, null, false);
        // The header is added as non-selectable, so taps on it never reach the adapter.
        mListView.addHeaderView(topLabelView, null, false);

        mListAdapter = new MainActivityStartShareListAdapter(this);
        mListAdapter.setDelegate(this);
        // Items are built before the list is attached so the first layout already shows the menu.
        updateListAdapter();
        mListAdapter.attachListView(mListView);

        getActionBar().hide();
        setupAnimation();
        mParticipantsTextView = (TextView) findViewById(R.id.main_info_screen_participants);
        if (getHelpState() != 0) {
            // Help mode draws over the system bars and fixes the label at one participant, since
            // no session channel exists in this mode.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            mHelpViewImage = (ImageView) findViewById(R.id.main_help_image);
            mHelpViewText = (TextView) findViewById(R.id.main_help_text);
            mHelpViewPicker = (ImageView) findViewById(R.id.main_help_picker);
            mHelpViewSet = (RelativeLayout) findViewById(R.id.main_help_text_set);

            mParticipantsTextView.setText(StringTools.getParticipantsString(1));
            mHelpViewImage_land = (ImageView) findViewById(R.id.main_visual_layer_1);
            if ( 2 == getHelpState() ) {
                // move to case of share music
                mHelpViewImage.setVisibility(View.VISIBLE);
            }
            // With all help views present the method stops here, so mConnectivityChangeReceiver,
            // the service binding and the disclaimers are never set up in help mode.
            if (mHelpViewText != null && mHelpViewPicker != null && mHelpViewSet != null) {
                mHelpViewText.setVisibility(View.VISIBLE);
                mHelpViewPicker.setVisibility(View.VISIBLE);
                mHelpViewSet.setVisibility(View.VISIBLE);
                Logger.logCallerInfo("return!!!");
                return;
            }

        } else {
            mSessionName = getIntent().getStringExtra("GROUP_NAME");
            mSessionPin = getIntent().getStringExtra("PASSWORD");
            getIntent().getStringExtra("AP_NAME");
            mGroupCastHotspotTurnedOn = getIntent().getBooleanExtra("GC_HOTSPOT_TURNED_ON", false);
            mNfcMsg = (NfcMsg) getIntent().getSerializableExtra(TAG_NFC_MESSAGE);
            mServiceType = getIntent().getStringExtra(TAG_SERVICE_TYPE);
            mMenuType = getIntent().getStringExtra(TAG_MENU_TYPE);

            Log.d("GroupPlayBand","MainActivity get ServiceType : " + mServiceType);
            Log.d("GroupPlayBand","MainActivity get MenuType : " + mMenuType);
            // An external share launch clears the static pending-alert flag so the new share is
            // not blocked by an old connection-loss alert.
            mIsStartedByExternalApp = getIntent().hasExtra(URIS_TO_SHARE_FROM_EXTERNAL);
            if (mIsStartedByExternalApp) {
                mExternalContentType = getIntent().getIntExtra("ExternalAppContentType", -1); // when called intent by sending another app.
                mIsShowDisconnetAlert = false;
            }

            mIsStartedByMusicApp = getIntent().getBooleanExtra(IS_DJ_MODE_VIA_GROUP_PLAY, false);
            // When the music player started the screen, the music path wins and the external-share
            // flag is dropped, even if URIs were passed.
            if (mIsStartedByExternalApp && mIsStartedByMusicApp) {
                mIsStartedByExternalApp = false;
            }

            // Registered only for external-share launches; onPause releases it when the activity
            // finishes.
            if ( mBandInterface != null && mIsStartedByExternalApp) {
                mFromStartActivityForExternalApp = true;
                mBandInterface.register();
            }

            mWifiUtils = WifiUtils.getInstance();
            // Uses the channel if one already exists; otherwise the label starts at 1.
            mTotalNumberParticipants = getUsersCount();

            // Disable the hover popup animation where the platform supports it.
            try {
                // Class.getMethod throws NoSuchMethodException rather than returning null when a
                // method is missing, so on platforms without these methods the catch below is what
                // ends the attempt; the null checks never stop it.
                Class<?> cls = mParticipantsTextView.getClass();
                if(cls != null && cls.getMethod("getHoverPopupWindow",null) != null){
                    Object obj = cls.getMethod("getHoverPopupWindow").invoke(mParticipantsTextView);
                    if(null != obj){
                        cls = ((Object) obj).getClass();
                        if(cls != null){
                            if(cls.getMethod("setFHAnimationEnabled", boolean.class) != null){
                                cls.getMethod("setFHAnimationEnabled", boolean.class).invoke(obj, false);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            mParticipantsTextView.setText(StringTools.getParticipantsString(mTotalNumberParticipants));
            mParticipantsTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showParticipants();
                }
            });
            // A pending alert from a previous instance is shown and the rest of setup is skipped:
            // no receivers, disclaimers, service binding or session restore happen in this
            // instance.
            if (mIsShowDisconnetAlert)
                showDisconnectAlert();
            else {
            	// Created here but registered in onStart and unregistered in onStop. On a
            	// connectivity change that reports DISCONNECTED, it shows the alert once, stops
            	// the service and relaunches this activity with CLEAR_TOP and the current object
            	// store hash, so the new instance passes the hash check and shows the alert again.
            	mConnectivityChangeReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                            if (mWifiUtils.getWifiStatus().equals("DISCONNECTED")) {
                                if(showDisconnectAlert()) {
                                    stopGroupPlayService();
                                    Logger.logCallerInfo("WifiUtils.DISCONNECTED) && showDisconnectAlert()");
                                    Intent i = new Intent(App.getInstance(), MainActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    i.putExtra(TAG_OBJECT_STORE_HASH, ObjectStore.getHash());
                                    startActivity(i);
                                }
                            }
                        } else if(action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")){
                            // 14: failed state by default, 11: hotspot disabled
                            int softapState = intent.getIntExtra("wifi_state", 14);
                            // Only a hotspot this screen turned on counts; unlike the connectivity
                            // branch, this path relaunches without stopping the service here,
                            // leaving that to onDestroy.
                            if (mGroupCastHotspotTurnedOn && softapState  == 11) {
                                if(showDisconnectAlert()) {
                                    Intent i = new Intent(App.getInstance(), MainActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    i.putExtra(TAG_OBJECT_STORE_HASH, ObjectStore.getHash());
                                    startActivity(i);
                                }
                            }
                        }
                    }
                };

                // The disclaimer type depends on whether the group hotspot is on and whether the
                // device has NFC; an external-share launch adds a second check. Example: hotspot
                // on, NFC present and an external launch can open two dialogs, so the counter
                // reaches 2 and both must be accepted.
                if (mGroupCastHotspotTurnedOn) {
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
                        if (DisclaimerDialogFragment.showIfNeeded(this, 3))
                            mHowManyDisclaimerShowing++;
                    } else {
                        if (DisclaimerDialogFragment.showIfNeeded(this, 4))
                            mHowManyDisclaimerShowing++;
                    }
                } else {
                    if (DisclaimerDialogFragment.showIfNeeded(this, 5))
                        mHowManyDisclaimerShowing++;
                }

                if (mIsStartedByExternalApp) {
                    if (DisclaimerDialogFragment.showIfNeeded(this, 1))
                        mHowManyDisclaimerShowing++;
                }
                mPickerManager.setDelegate(this);

                // A missing extra gives -1 and zero is also ignored; release takes the session out
                // of the store, so each session is delivered to at most one instance.
                int sessionObjectHash = getIntent().getIntExtra(SESSION_EXTRA, -1);
                if (sessionObjectHash > 0) {
                    Session s = (Session) ObjectStore.release(sessionObjectHash);
                    if (s != null) {
                        onSessionFromNetwork(s);
                    }
                }

                // Started after the launch flags are settled, because the service mode is derived
                // from them.
                startGroupPlayService();
                /* update list view with started activities*/
                IntentFilter broadcastReceiver = new IntentFilter();
                broadcastReceiver.addAction(GAME_ACTION_GAMER_JOINED);
                broadcastReceiver.addAction(GAME_ACTION_GAMER_LEFT);
                this.registerReceiver(mActivitiesStateReceiver, broadcastReceiver);

                // Find out which application started the session.
                if(App.getPeerScreenId() != null){
                    // The peer id is expected in "package:class" form; the second log line reads
                    // index 1, so a value without a colon does not get past this point.
                    String[] PeerScreenId_splitted = App.getPeerScreenId().split(":");

                    Log.d("GroupPlayBand", getClass().getSimpleName() + ":Peer PackageName :" + PeerScreenId_splitted[0]);
                    Log.d("GroupPlayBand", getClass().getSimpleName() + ":Peer ClassName   :" + PeerScreenId_splitted[1]);
                    // A peer from another package switches the service type: the music package
                    // maps to the music screen and clears the peer id, any other package maps to
                    // "External_App", and the id is kept because onManifestUpdated reads its
                    // package part again.
                    if (!PeerScreenId_splitted[0].equals(getPackageName())) {
                        if("com.sec.android.app.mediasync".equals(PeerScreenId_splitted[0])) {
                            mServiceType = "MUSIC_LIVE_SHARE_SCREEN";
                            App.setPeerScreenId(null);
                        } else
                            mServiceType = "External_App";
                    }
                }

                // Lets the Wi-Fi listener reach this activity; onDestroy and
                // StopSvcAndDisconnectWifiAndLaunchMarket detach it again.
                mWifiUtils.getWifiListener().setActivity(this);
                mWifiUtils.getWifiListener().setSessionStarted(true);
                // SDK launch data, acted on in onManifestUpdated through startAction when neither
                // the external nor the music flag is set.
                mIsStartFromGPSDK = getIntent().getBooleanExtra("APPLICATION_INTERFACE_IS_START_FROM_GPSDK", false);
                mGPSDKNextAction = getIntent().getStringExtra("APPLICATION_INTERFACE_NEXT_ACTION");
                mGPSDKType = getIntent().getIntExtra("APPLICATION_INTERFACE_TYPE", 0);

                // OK stops the service, resets Wi-Fi and opens the market; Cancel only closes the
                // dialog.
                mInstallMusicBuilder = new AlertDialog.Builder(this);
                mInstallMusicBuilder.setTitle(R.string.tag_mls_update_title);
                mInstallMusicBuilder.setMessage(R.string.tag_mls_update);
                mInstallMusicBuilder.setPositiveButton(getString(R.string.tag_ok), new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        StopSvcAndDisconnectWifiAndLaunchMarket(); 
                    }
                });
                mInstallMusicBuilder.setNegativeButton(getString(R.string.tag_cancel), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });

            }
        }
    }

    /**
     * Registers the connectivity and hotspot receiver only when the default messaging interface
     * value is 0; onStop uses the same test so registration and unregistration stay paired.
     */
    @Override
    protected void onStart() {
        Logger.dx(getClass(), "onStart");
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");

        // Rebuilds the options menu so the help item's visibility is checked again on every start.
        invalidateOptionsMenu();
        switch (MessagingClient.DefaultInterface.value()) {
            case 0:
                registerReceiver(mConnectivityChangeReceiver, intentFilter);
                break;
            default:
                break;
        }
    }


    /**
     * Resumes either the tutorial or the session flow. In normal mode it refreshes the list and,
     * once no disclaimer is open, continues session setup; it then recomputes the participant
     * count.
     */
    @Override
    protected void onResume() {
        Logger.dx(getClass(), "onResume");
        Log.i("GroupPlayBand", MainActivity.class.getSimpleName() + " onResume");
        mOnSaveInstanceStateCalled = false;
        super.onResume();

        Intent i = getIntent();
        boolean isMarketMove = i.getBooleanExtra("GROUPPLAY_MARKET_REQUEST", false);

        // A market request delivered to an already running screen finishes it and opens the market
        // for the given type and package.
        if (isMarketMove) { // market request when the service has already been started
            finish();
            String type = i.getStringExtra("GROUPPLAY_MARKET");
            String apkStr = i.getStringExtra("GROUPPLAY_PACKAGE");
            if (type != null && apkStr != null)
                PlayGameActivity.launchMarket(type, apkStr, this);
        }

        if ( getHelpState() != 0 ) {
            // Waits 500 ms so the first list row has been laid out; createHelpDialog measures view
            // sizes and positions and would read zeros before layout.
            MainQueue.postDelayed(new Runnable(){

                @Override
                public void run() {
                    if ( 2 == getHelpState()) {
                        createHelpDialog( mListAdapter.getViewAtPosition(0), getString(R.string.help_share_music_popup));
                    } else {
                        createHelpDialog( mListAdapter.getViewAtPosition(0), getString(R.string.help_create_group_category));
                    }
                }}, 500); // half sec.

            startHelpAnimation();
            Logger.logCallerInfo("return!!!");
            return;
        }

        updateListAdapter();

        // With an existing session manifest, a launch from the music player forces the content
        // map, broker and manager to be built at once so the music flow has a channel; otherwise a
        // new placeholder manifest is generated.
        if (mHowManyDisclaimerShowing == 0) { // start manifest generate only all of disclaimer canceled.
            if (getSession() != null && getSession().getManifest() != null) {
                if(getSharedExperienceManager() == null && mIsStartedByMusicApp) {
                    // force mode
                    Logger.logCallerInfo("force to make SharedExperienceManager");
                    ContentMap contentMap = new ContentMap(getManifest());
                    ContentBroker contentBroker = new ContentBroker(App.getMessagingClient(), getSession(), contentMap);
                    SharedExperienceManager sharedExperienceManager = new SharedExperienceManager(App.getMessagingClient(), getSession(), contentMap);
                    setShareExperienceObjects(getSession(), contentBroker, sharedExperienceManager);
                }
                badImplementationOfContentSharingFromExternalApp();
            } else {
                newManifestGeneration();
            }

            startAnimation(); // after show all disclaimer popup
        }

        // Covers a manifest that was generated without a session being created; prepareSession
        // returns without creating anything when a session already exists.
        if(getSession() == null && getManifest() != null && getManifestGenerator() != null) {
            prepareSession(getManifestGenerator());
        }

        // Recomputed on every resume so the label matches the channel's current user list.
        mTotalNumberParticipants = getUsersCount();
        if (mParticipantsTextView != null)
            mParticipantsTextView.setText(StringTools.getParticipantsString(mTotalNumberParticipants));
    }

    /**
     * Stops the help and frame animations on every pause; the band interface and cached
     * external-app state are released only when the activity is finishing and the band was
     * registered by the external-share path.
     */
    @Override
    protected void onPause() {
        Logger.dx(getClass(), "onPause");
        Log.i("GroupPlayBand", MainActivity.class.getSimpleName() + " onPause");
        super.onPause();
        clearHelpAnimation();
        stopAnimation();

        if ( isFinishing() && mBandInterface != null && mFromStartActivityForExternalApp) {
            BandInterfaceRelease();
            BandCacheRelease();
            mFromStartActivityForExternalApp = false;
        }

        if ( getHelpState() != 0 ) {
            Logger.logCallerInfo("return!!!");
            return;
        }
    }

    /**
     * Unregisters the band interface and drops the external listener; mGp is set to null so a
     * second call skips it.
     */
    protected void BandInterfaceRelease() {
        Log.i("GroupPlayBand", "BandInterfaceRelease [MainActivity]  : " + mBandInterface);
        if(mBandInterface != null) {
            Log.i("GroupPlayBand", "unregister()");
            mBandInterface.unregister();
        }
        if (mGp != null) {
            mGp.unExtRegisterListener();
            mGp = null;
        }
    }

    /**
     * Mirrors onStart: the receiver is unregistered only in normal mode and for interface value 0.
     */
    @Override
    protected void onStop() {
        Logger.dx(getClass(), "onPause");
        super.onStop();
        if ( 0 != getHelpState() ) {
            Logger.logCallerInfo("return!!!");
            return;
        }
        switch (MessagingClient.DefaultInterface.value()) {
            case 0:
                unregisterWifiReceiver();
                break;
            default:
                break;
        }
    }

    /**
     * Unregisters broadcast receivers.
     */
    public void unregisterWifiReceiver() {
        try {
            if (mConnectivityChangeReceiver != null) {
                unregisterReceiver(mConnectivityChangeReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tears down the session side in normal mode. On a real finish rather than a configuration
     * change, it releases the group hotspot and waits 500 ms for the state change, or disconnects
     * when joined to an SSID starting with "GroupPlay-" or after the alert was shown. Shared
     * objects, stored drawings, collage pool, last session and animation are cleared when the
     * activity is finishing or not being recreated.
     */
    @Override
    protected void onDestroy() {
        Logger.i(TAG, "onDestroy");

        sSelf = null;
        if ( 0 == getHelpState() ) {
            WifiUtils.getInstance().getWifiListener().setActivity( null );
            WifiUtils.getInstance().getWifiListener().setSessionStarted(false);
            try {
                if(!isChangingConfigurations()) {
                    if(RvfManager.getInstance().isRvfHotspotEnabled()) {
                        RvfManager.getInstance().releaseRvfHotspot();
                        //Finished properly, but needs to wait while the state is changed
                        Thread.sleep(500);
                    } else if(WifiUtils.getInstance().isWifiEnabled() && WifiUtils.getInstance().getWifiSSID().startsWith("GroupPlay-")) {
                        WifiUtils.getInstance().disconnectFromCurrentAP();
                    } else if(mWifiAlertShown) {
                        WifiUtils.getInstance().disconnectFromCurrentAP();
                    }
                }

                if (mActivitiesStateReceiver != null) {
                    try {
                        unregisterReceiver(mActivitiesStateReceiver);
                    } catch (Exception ie) {
                        ie.printStackTrace();
                    }
                }

                if(!isChangingConfigurations() || isFinishing()) {
                    disableShareExperienceObjects();
                    // Emptying the extras keeps a later getIntent() read from replaying this
                    // launch's group and share data.
                    getIntent().replaceExtras((Bundle) null); // clear old intent.
                    Logger.logCallerInfo("clears old intent");

                    DrawingStore.clearAll();
                    CollagePooler.ClearPool();
                    Session.ClearLastSession();
                    releaseAnimation();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs on every normal-mode destroy, including configuration changes; the recreated
        // instance starts and binds the service again in onCreate.
        if(getHelpState() == 0)
            stopGroupPlayService();

        super.onDestroy();

        Logger.logCallerInfo("--");
    }

    /**
     * Saves the pending camera photo path and the viewer selection; the flag is set only after
     * super returns, marking that fragment transactions may now lose state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.d(TAG, "[onSaveInstanceState]");

        if ( 0 == getHelpState() ) {
            if (mPickerManager != null) {
                outState.putString(CAMERA_PHOTO_PATH, mPickerManager.getCameraPhotoPath());
            }
            outState.putInt(SELECTED_CONTENT_TYPE, mContentShareSelection);
        }
        super.onSaveInstanceState(outState);
        mOnSaveInstanceStateCalled = true;  // set flag on return.
    }

    /**
     * Restores what onSaveInstanceState stored and clears the saved-state flag.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.d(TAG, "[onRestoreInstanceState]");
        super.onRestoreInstanceState(savedInstanceState);

        if ( 0 == getHelpState() ) {
            if (mPickerManager != null) {
                mPickerManager.setCameraPhotoPath(savedInstanceState.getString(CAMERA_PHOTO_PATH));
            }
            mContentShareSelection = savedInstanceState.getInt(SELECTED_CONTENT_TYPE);
        }
        mOnSaveInstanceStateCalled = false; // reset flag on finish.
    }

    /**
     * Replaces the intent so the following onResume reads the new extras, then recomputes the
     * launch flags with the same music-over-external rule as onCreate.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Logger.logCallerInfo("");
        // To get new intent, onResume() will be called soon.
        setIntent(intent);
        if ( 0 != getHelpState() ) {
            if ( 2 == getHelpState() ) {
                // move to case of share music
                mHelpViewImage.setVisibility(View.VISIBLE);
            } else {
                mHelpViewImage.setVisibility(View.INVISIBLE);
            }
        }

        mIsStartedByExternalApp = getIntent().hasExtra(URIS_TO_SHARE_FROM_EXTERNAL);
        if (mIsStartedByExternalApp) {
            mExternalContentType = getIntent().getIntExtra("ExternalAppContentType", -1); // when called intent by sending another app.
            // A new external share closes an open exit confirmation so it does not cover the share
            // flow.
            if (fragmentExit != null) {
                fragmentExit.dismiss();
            }
        }
        mIsStartedByMusicApp = getIntent().getBooleanExtra(IS_DJ_MODE_VIA_GROUP_PLAY, false);
        if (mIsStartedByExternalApp && mIsStartedByMusicApp) {
            mIsStartedByExternalApp = false;
        }
    }

    /**
     * Shows the non-cancelable connection-lost dialog at most once per instance, and not while a
     * market launch is cutting Wi-Fi or the activity is finishing. It clears the last session, and
     * Close finishes the activity and clears the static pending flag. The static flag is set even
     * if show() throws, and the return value tells the receivers whether to relaunch.
     */
    protected boolean showDisconnectAlert() {
    	boolean showed = false;

        if ( !preventAPStateListen
                && !isFinishing()
                && !mWifiAlertShown ) {
            Session.ClearLastSession();
            mWifiAlertShown = true;
            AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setCancelable(false);
            ad.setMessage(App.getSanitizedString(R.string.wifi_lost));
            ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.tag_close), new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    MainActivity.this.finish();
                    mIsShowDisconnetAlert = false;
                }
            });
            try {
                ad.show();
            } catch(Exception e) {
                e.printStackTrace();
            }
            mIsShowDisconnetAlert = true;
            showed = true;
        }
        return showed;
    }

    /**
     * Starts generating a manifest only when none exists and none has been generated. It writes a
     * small placeholder file into the temp dir and passes its single URI under the name
     * "GroupPlay"; a failed write is logged and the URI is still added.
     */
    private void newManifestGeneration() {
        if (getManifest() != null) {
            Logger.dx(getClass(), "startManifestGeneration", "manifest already generated");
            return;
        }

        if (isManifestGenerated()) {
            return;
        }

        // Placeholder for unsupported files:
        ArrayList<Uri> uris = new ArrayList<>();
        String filePath = FileTools.getTempDir().getAbsolutePath() + "/unsupported_file.UNSUPPORTED_FILE";
        File file = new File(filePath);

        if (file != null) {
            FileWriter writer = null;
            try {
                try {
                    writer = new FileWriter(file);
                    if (writer != null) {
                        writer.write("GP20");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        uris.add(Uri.fromFile(file));
        startNewManifestGeneration("GroupPlay", uris);
    }

    /**
     * Installs a session received from the network with no broker or manager yet, then stores its
     * manifest.
     */
    private void onSessionFromNetwork(Session session) {

        setShareExperienceObjects(session, null, null);
        storeNewManifest(session.getManifest());
    }

    /**
     * Reuses the progress fragment found by tag or creates one, then shows it at 0% only if it is
     * not already added, so repeated picks do not stack dialogs; show failures such as state loss
     * are logged, not thrown.
     */
    private void showAddFilesProgressDialog() {
        if (this.isFinishing()) {
            Logger.i(getClass().toString(), "showAddFilesProgressDialog ending...");
            return;
        }
        final String CURRENT_TAG = TAG_PROGRESS_DIALOG_FRAGMENT;
        ProgressDialogFragment progressDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(CURRENT_TAG);
        // create progress bar fragment when needed.
        if (progressDialog == null) {
            Logger.i(getClass().toString(), "showAddFilesProgressDialog fragment is null and making");
            progressDialog = new ProgressDialogFragment();
        }
        if (progressDialog != null) {
            Logger.i(getClass().toString(), "showAddFilesProgressDialog fragment is start to open");
            progressDialog.setTitle(R.string.tag_viewer_converting);
            if (getFragmentManager() == null) {
                Logger.i(getClass().toString(), "showAddFilesProgressDialog fm is null");
                return;
            }
            try {
                if (!progressDialog.isAdded()) {
                    progressDialog.show(getFragmentManager(), CURRENT_TAG);
                    progressDialog.setProgressPercentage(0);
                }
            } catch (Exception e) {
                Logger.e(getClass().toString(), "exception:" + e.getMessage());
            }
        }
    }

    /**
     * Looks the dialog up by tag, so it is a no-op when none is showing.
     */
    private void dismissAddFilesProgressDialog() {
        final String CURRENT_TAG = TAG_PROGRESS_DIALOG_FRAGMENT;
        ProgressDialogFragment progressDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(CURRENT_TAG);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Only a user cancel stops the manifest update; a normal dismiss leaves it running.
     */
    @Override
    public void onProgressDialogDismissed(ProgressDialogFragment progressDialog, boolean bCanceled) {
        if (bCanceled) {
            stopManifestUpdate();
        }
    }

    /**
     * When no session exists, one is created from the generator's manifest and installed before
     * super runs, so the superclass sees a session; if creation throws, prepareSession returns
     * null and null is passed on.
     */
    @Override
    public void onManifestGenerationComplete(ManifestGenerator generator) {
        Logger.dx(getClass(), "onCreateManifestComplete", null,
                "manifest", generator.getManifest());
        if(getSession() == null) {
            Session session = prepareSession(generator);
            setShareExperienceObjects(session, null, null);
            super.onManifestGenerationComplete(generator);
        } else {
            super.onManifestGenerationComplete(generator);
        }
    }

    /**
     * With no generator, always rebuilds map, broker and manager from the current manifest. With a
     * generator, builds them only when no manager exists, copying each id-to-temp-name mapping
     * into the content map. Then the list and the participants popup's channel are refreshed.
     */
    @Override
    protected void onRefreshSharedExperienceObjects(ManifestGenerator generator) {
        if (generator == null) {
            ContentMap contentMap = new ContentMap(getManifest());
            ContentBroker contentBroker = new ContentBroker(App.getMessagingClient(), getSession(), contentMap);
            SharedExperienceManager sharedExperienceManager = new SharedExperienceManager(App.getMessagingClient(), getSession(), contentMap);
            setShareExperienceObjects(getSession(), contentBroker, sharedExperienceManager);
        } else if (getSharedExperienceManager() == null) {
            ContentMap contentMap = new ContentMap(generator.getManifest());
            for (Map.Entry<String, String> entry : generator.getMappedPaths().entrySet()) {
                String id = entry.getKey();
                String tmpName = entry.getValue();
                contentMap.addItemMapping(id, tmpName);
            }
            ContentBroker contentBroker = new ContentBroker(App.getMessagingClient(), getSession(), contentMap);
            SharedExperienceManager sharedExperienceManager = new SharedExperienceManager(App.getMessagingClient(), getSession(), contentMap);
            setShareExperienceObjects(getSession(), contentBroker, sharedExperienceManager);
        }
        updateListAdapter();
        if (mInfo != null && getSharedExperienceManager() != null && getSharedExperienceManager().getSessionChannel() != null) {
            mInfo.setSessionChannel(getSharedExperienceManager().getSessionChannel());
        }
    }

    @Override
    public void onManifestGenerationProgress(ManifestGenerator generator) {
        final String CURRENT_TAG = TAG_PROGRESS_DIALOG_FRAGMENT;
        ProgressDialogFragment progressDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(CURRENT_TAG);
        super.onManifestGenerationProgress(generator);
        if (progressDialog != null) {
            // The ratio is scaled and truncated, e.g. 0.456 gives 45.
            int percentage = (int) (generator.getProgressRatio() * 100);
            progressDialog.setProgressPercentage(percentage);
        }
    }

    /**
     * Runs the one-shot routing stored in mServiceType and clears it, so it fires once per launch.
     * Example: "MyImages" sets selection 3 and the image viewer opens below. Then the launch flags
     * are checked in order external, music app, SDK, the progress dialog is closed and any pending
     * selection opens its viewer.
     */
    @Override
    protected void onManifestUpdated(ManifestGenerator generator) {
        if(mServiceType != null) {
            if("MyImages".equals(mServiceType)) {
                mContentShareSelection = 3;
            } else if("MyCollagePages".equals(mServiceType)) {
                mContentShareSelection = 5;
            } else if("MyDocumentPages".equals(mServiceType)) {
                mContentShareSelection = 6;
            } else if("MUSIC_LIVE_SHARE_SCREEN".equals(mServiceType)) {
                IntentMusicLiveShareReceiver("com.samsung.groupcast", null);
            } else if("PlayGames".equals(mServiceType)) {
                PlayGameActivity.startActivityTakingOwnershipOfSessionAndSharingStuff(this,
                        getSession(),
                        getContentBroker(),
                        getSharedExperienceManager(),
                        mGroupCastHotspotTurnedOn);
            }else if("External_App".equals(mServiceType)) {
                App app = (App)this.getApplication();
                // Launches the package part of the peer id kept by onCreate for external peers.
                app.startLaunchActivity(App.getPeerScreenId().split(":")[0]);
            }

            mServiceType = null;
            mMenuType = null;
        }

        if (mIsStartedByExternalApp) {
            badImplementationOfContentSharingFromExternalApp();
        } else if(mIsStartedByMusicApp) {
            checkMusicLiveShareProcess();
        } else if( mIsStartFromGPSDK ) {
            startAction(mGPSDKType,mGPSDKNextAction);
        }
        dismissAddFilesProgressDialog();
        if (mContentShareSelection != 0)
            startContentViewerActivity();
    }

    /**
     * Keeps the list's participant counts current when another device changes the manifest; the
     * adapter null check covers calls before onCreate built it.
     */
    @Override
    public void onManifestChanged(SharedExperienceManager source, Session session, Manifest prevManifest, Manifest newManifest) {
        super.onManifestChanged(source, session, prevManifest, newManifest);
        if (mListAdapter != null)
            updateListAdapter();
    }


    /**
     * Creates a fresh session with connection type 1, this device's name, the pin and group name
     * from the launch intent and the generator's manifest. Returns null when a session already
     * exists or creation throws; in the latter case the DRM-document message is shown.
     */
    private Session prepareSession(ManifestGenerator generator) {
        Session session = null;
        Logger.wx(getClass(), "prepareSession");
        if (getSession() != null) {
            Logger.wx(getClass(), "prepareSession", "session already created, ignoring");
        } else {
            int connectionType = 1;
            String user = Environment.getDeviceName();
            try {
                session = Session.createFreshSession(connectionType, mSessionPin, user, mSessionName, generator.getManifest());
            } catch(Exception e) {
                MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(R.string.tag_drm_document);
                messageDialogFragment.show(getFragmentManager(), TAG_SESSION_CRASH_DIALOG_FRAGMENT);
            }
        }
        return session;
    }

    /**
     * The failure dialog is shown before finish(): showCreateSessionFailureDialog skips itself
     * once isFinishing() is true, so the reverse order would show nothing.
     */
    @Override
    protected void onManifestCreationFailed() {
        Logger.wx(getClass(), "Manifest storing failed!");
        ProgressDialogFragment progressDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG_FRAGMENT);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        showCreateSessionFailureDialog();
        finish();
    }

    /**
     * The tag lookup keeps a second failure from opening a duplicate dialog.
     */
    private void showCreateSessionFailureDialog() {
        if (!isFinishing()
                && getFragmentManager().findFragmentByTag(TAG_CREATE_SESSION_FAILURE) == null) {
            MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(R.string.session_creator_create_session_failure);
            messageDialogFragment.show(getFragmentManager(), TAG_CREATE_SESSION_FAILURE);
        }
    }

    private void showTooLargeDocDialog() {
        if (isFinishing() || mOnSaveInstanceStateCalled) {
            // show() commits a fragment transaction, which may throw when not on screen.
            Toast.makeText(getToastContext(), R.string.file_too_large, Toast.LENGTH_LONG).show();
        } else {
            // Only one too-large dialog is shown at a time, found by tag.
            if (getFragmentManager() == null || getFragmentManager().findFragmentByTag(DOC_TOO_LARGE_TAG) == null) {
                MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(R.string.file_too_large);
                messageDialogFragment.show(getFragmentManager(), DOC_TOO_LARGE_TAG);
            }
        }
    }

    /**
     * Only the session-failure dialog ends the activity; other message dialogs just close.
     */
    @Override
    public void onMessageDialogDismissed(MessageDialogFragment messageDialog, boolean bCanceled) {
        if (messageDialog.getTag().equals(TAG_CREATE_SESSION_FAILURE)) {
            finish();
        }
    }

    /**
     * The picker manager gets first claim on every result. A non-OK out-of-box result finishes the
     * activity, and a non-OK result from the music share picker clears the external-share flag so
     * it is not replayed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.dx(getClass(), "onActivityResult", null,
                "requestCode", requestCode, "resultCode", resultCode, "data", data);
        if (mPickerManager.onActivityResult(requestCode, resultCode, data)) {
            // Event has been already handled.
            return;
        } else if (requestCode == RequestCode.OUT_OF_BOX && resultCode != RESULT_OK) {
            finish();
        }
        if (requestCode == RequestCode.MUSIC_LIVE_SHARE_PICKER && resultCode != RESULT_OK) {
            mIsStartedByExternalApp = false;
        }
        return;
    }

    /**
     * Places the help text and arrow next to a given row in help mode, returning early on any
     * missing view or text. Example in portrait: row at y 400, height 120, arrow 40 high gives
     * helpArrowY 40 and the arrow at y 440; a 720-wide row with a 60-wide arrow gives x 330.
     * Integer division runs before Math.round, so halves are already truncated.
     */
    public void createHelpDialog( View view, String text ) {
        if( 0 == getHelpState() ||
                mHelpViewImage == null || mHelpViewText == null ) {
            Logger.logCallerInfo("return!!!");
            return;
        }
        if( view == null ) {
            Logger.logCallerInfo("return!!!");
            return;
        }
        if( text == null ) {
            Logger.logCallerInfo("return!!!");
            return;
        }
        if (mHelpViewText == null || mHelpViewImage == null || mHelpViewImage_land == null || mHelpViewPicker == null || mHelpViewSet == null) {
            Logger.e(getLocalClassName(), "help views are null");
            Logger.logCallerInfo("return!!!");
            return;
        }
        int[] viewAreaLocation = new int[2];
        int[] viewAreaSize = new int[2];
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mHelpViewText.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        view.getLocationOnScreen(viewAreaLocation);
        viewAreaSize[0] = view.getWidth();
        viewAreaSize[1] = view.getHeight();

        Logger.logCallerInfo(viewAreaLocation[0]+","+viewAreaLocation[1]+ " "+viewAreaSize[0]+","+viewAreaSize[1]);
        int helpArrowY = Math.round((view.getHeight() - mHelpViewImage.getHeight()) / 2);
        int helpArrowX = Math.round(view.getWidth() / 2 -mHelpViewImage.getWidth() / 2);

        mHelpViewSet.bringToFront();
        mHelpViewText.bringToFront();
        mHelpViewPicker.bringToFront();
        mHelpViewText.setText(text);
        // Portrait puts the text block above the arrow image, pulled up by a negative bottom
        // margin; landscape puts it below the row and shifts text and arrow right by the width of
        // the side visual layer.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            lp.addRule(RelativeLayout.ABOVE, R.id.main_help_image);
            lp.bottomMargin = -(viewAreaLocation[1] + helpArrowY - mHelpViewPicker.getHeight() + getResources().getDimensionPixelSize(R.dimen.help_popup_text_margin_bottom));
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.topMargin = view.getHeight() + helpArrowY + 15;
            lp.leftMargin = mHelpViewImage_land.getWidth() + (view.getWidth() - mHelpViewSet.getWidth()) /2 ;
            helpArrowX = Math.round( mHelpViewImage_land.getWidth() + view.getWidth() / 2 - mHelpViewImage.getHeight() / 2);
        }

        mHelpViewSet.setLayoutParams(lp);
        mHelpViewImage.bringToFront();
        mHelpViewImage.setY(viewAreaLocation[1]+helpArrowY);
        mHelpViewImage.setX(helpArrowX);
    }

    /**
     * Hides the help text block and arrow; used when the tutorial ends.
     */
    public void removeHelpDialog() {
        if( null != mHelpViewSet) {
            mHelpViewSet.setVisibility( View.GONE );
        }
        if( null != mHelpViewImage) {
            mHelpViewImage.setVisibility( View.GONE );
        }
    }

    private Context getToastContext() {
        return ((this == null) ? App.getInstance().getApplicationContext() : this);
    }

    /**
     * Handles a tap on a share row. The installed music package's versionCode is read first and
     * stays 0 when the package is missing. In help mode the tap either launches music (state 2) or
     * ends the tutorial after one second. Otherwise the tap needs session, broker, manifest and
     * manager; documents and photos open their viewer when the collection has pages and a picker
     * when it does not.
     */
    @Override
    public void onStartShareItemSelected(int resourceId) {
        int MusicVersion = 0;
        try {
            MusicVersion = getPackageManager().getPackageInfo("com.sec.android.app.mediasync", PackageManager.GET_SIGNATURES).versionCode;
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Counted before the help check, so tutorial taps are counted too.
        StatLog.getInstance().countMenu( resourceId );
        if ( 0 != getHelpState() ) {
            switch( resourceId ) {
                case R.drawable.groupcast_main_music:
                    if ( 2 == getHelpState() ) {
                        try {
                            Intent intent = new Intent(MLS_APPLICATION_INTENT);
                            startActivity(intent);
                        } catch (Exception e1) {
                            Toast.makeText(getToastContext(), getString(R.string.help_main_screen_mls_error), Toast.LENGTH_SHORT).show();
                        }
                        finish();
                    } else {
                        removeHelpDialog();

                        // The one-second delay lets the completion toast appear before the
                        // activity closes.
                        MainQueue.postDelayed(new Runnable(){
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 1000);
                        Toast.makeText(getToastContext(), getString(R.string.help_tutorial_complete), Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    if ( 2 == getHelpState() ) {
                        Toast.makeText(getToastContext(), getString(R.string.help_main_screen_invalid_action), Toast.LENGTH_SHORT).show();
                    } else {
                        removeHelpDialog();
                        MainQueue.postDelayed(new Runnable(){
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 1000);
                        Toast.makeText(getToastContext(), getString(R.string.help_tutorial_complete), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
            Logger.logCallerInfo("return!!!");
            return;
        } else if ( getSession() == null ||
                getContentBroker() == null ||
                getManifest() == null ||
                getSharedExperienceManager() == null
                ) {
            Logger.logCallerInfo("return!!!,"
                    +"(1)"+ ((getSession() == null)? "Null":"OK")
                    +",(2)"+ ((getContentBroker() == null)? "Null":"OK")
                    +",(3)"+ ((getManifest() == null)? "Null":"OK")
                    +",(4)"+ ((getSharedExperienceManager() == null)? "Null":"OK")
            );
            return;
        }

        switch( resourceId ) {
            case R.drawable.groupcast_main_document:
                mContentShareSelection = 6;
                ItemsCollection documents = getManifest().getCollection("MyDocumentPages");
                if (documents != null && documents.getPageCount() != 0) {
                    startContentViewerActivity();
                } else
                    mPickerManager.startDocumentPicker(this);
                break;
            case R.drawable.groupcast_main_game:
                PlayGameActivity.startActivityTakingOwnershipOfSessionAndSharingStuff(this,
                        getSession(),
                        getContentBroker(),
                        getSharedExperienceManager(),
                        mGroupCastHotspotTurnedOn);
                break;
            case R.drawable.groupcast_main_music:
                // versionCode 1 shows the install dialog; 0, when the package is missing, and
                // every other version launch the music share directly.
                if (MusicVersion == 1) {
                    AlertDialog alert = mInstallMusicBuilder.create();
                    alert.show();

                } else {
                    IntentMusicLiveShare("com.samsung.groupcast", null);
                }
                break;
            case R.drawable.groupcast_main_photo:
                mContentShareSelection = 3;
                ItemsCollection images = getManifest().getCollection("MyImages");
                if (images != null && images.getPageCount() != 0) {
                    startContentViewerActivity();
                } else {
                    mPickerManager.startImagePicker();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the viewer for mContentShareSelection, passing the launch intent only for external
     * shares. Images open the collage viewer when collage pages exist. External documents are
     * DRM-checked first: the listener opens the viewer only for NO_DRM and toasts for DRM or too
     * many pages. The selection and external flag are reset afterwards.
     */
    private void startContentViewerActivity() {
        Intent intent = null;
        if ( getSession() == null ||
                getContentBroker() == null ||
                getSharedExperienceManager() == null) {
            Logger.logCallerInfo("return!!!,"
                    +"(1)"+ ((getSession() == null)? "Null":"OK")
                    +",(2)"+ ((getContentBroker() == null)? "Null":"OK")
                    +",(3)"+ ((getSharedExperienceManager() == null)? "Null":"OK")
            );
            return;
        }

        switch (mContentShareSelection) {
            case 3: {
                if (getManifest().getCollection("MyCollagePages") != null &&
                        getManifest().getCollection("MyCollagePages").getPageCount() > 0) {
                    CollageViewerActivity.startActivityTakingOwnershipOfSessionAndSharingStuff(this, getSession(),
                            getContentBroker().getContentMap(),
                            getContentBroker(), getSharedExperienceManager(), "MyImages",
                            mIsStartedByExternalApp ? getIntent() : intent);
                } else {
                    ViewerActivity.startActivityTakingOwnershipOfSessionAndSharingStuff(this, getSession(),
                            getContentBroker().getContentMap(),
                            getContentBroker(), getSharedExperienceManager(), "MyImages",
                            mIsStartedByExternalApp ? getIntent() : intent);
                }
                break;
            }

            case 6: {
                if (mIsStartedByExternalApp) {
                    ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra(URIS_TO_SHARE_FROM_EXTERNAL);
                    if (uris == null) {
                        Logger.logCallerInfo("uris null");
                        return;
                    }
                    // Only the first shared URI is used; the list is taken to be non-empty.
                    Uri singleFileUri = uris.get(0);
                    String path = singleFileUri.getPath();
                    Logger.logCallerInfo("path:" + path);
                    // A path without an extension is resolved through the content resolver into a
                    // local file path before the DRM check.
                    if (FileTools.getExtension(path) == null || FileTools.getExtension(path).trim().equals("")) {
                        // we have original source item. resolve it.
                        path = ContentItemFactory.resolveLocalContentPath(getContentResolver(), singleFileUri);
                        Logger.logCallerInfo("path:" + path);
                    }
                    Logger.logCallerInfo("path:" + path);
                    if (path != null) {
                        DrmCheckRequest drmCheck = null;
                        drmCheck = DocumentEngine.createDrmCheckRequest(path);
                        drmCheck.addListener(new DrmCheckListener() {
                                                 @Override
                                                 public void onComplete(DrmCheckRequest info, Result result, String origin) {
                                                     // The check finishes asynchronously, so the session
                                                     // objects are checked again; the activity may have
                                                     // been torn down meanwhile.
                                                     if ( getSession() == null
                                                             || getContentBroker() == null
                                                             || getSharedExperienceManager() == null ) {
                                                             Logger.logCallerInfo("invalid caller's status");
                                                         return;
                                                     }
                                                     if (origin != null) {
                                                         switch (result) {
                                                             case DRM:
                                                                 Toast.makeText(getToastContext(),
                                                                         App.getInstance().getApplicationContext().getString(R.string.tag_drm_document), Toast.LENGTH_LONG).show();
                                                                 break;
                                                             case NO_DRM:
                                                                 ViewerActivity.startActivityTakingOwnershipOfSessionAndSharingStuff(MainActivity.this,
                                                                         getSession(), getContentBroker().getContentMap(), getContentBroker(),
                                                                         getSharedExperienceManager(),
                                                                         "MyDocumentPages", getIntent());
                                                                 break;
                                                             case TOO_MANY_PAGE:
                                                                 Toast.makeText(getToastContext(),
                                                                         App.getInstance().getApplicationContext().getString(R.string.file_too_large), Toast.LENGTH_LONG).show();
                                                                 break;
                                                         }
                                                     }
                                                 }
                                             }
                        );
                        drmCheck.start();
                        Toast.makeText(this, getString(R.string.tag_document_processing), Toast.LENGTH_SHORT).show();
                    } else {
                        // Returning here, like the null-URI return, skips the reset below, so the
                        // selection and external flag stay set.
                        return;
                    }
                } else {
                    ViewerActivity.startActivityTakingOwnershipOfSessionAndSharingStuff(this, getSession(),
                            getContentBroker().getContentMap(), getContentBroker(),
                            getSharedExperienceManager(), "MyDocumentPages", null);
                }
                break;
            }

            case 7: {
                ViewerActivity.startActivityTakingOwnershipOfSessionAndSharingStuff(this, getSession(),
                        getContentBroker().getContentMap(), getContentBroker(), getSharedExperienceManager(),
                        "MyPhoto", null);
                break;
            }

            case 5: {
                CollageViewerActivity.startActivityTakingOwnershipOfSessionAndSharingStuff(this, getSession(),
                        getContentBroker().getContentMap(), getContentBroker(), getSharedExperienceManager());
                break;
            }
        }
        // Resetting keeps onManifestUpdated and later resumes from reopening the same viewer; for
        // external documents the reset runs right after the DRM check starts, before its result
        // arrives.
        mContentShareSelection = 0; // when the viewer started, reset flag.
        mIsStartedByExternalApp = false;
    }

    /**
     * Documents are picked only for selection 6; every other selection, including collage 5, picks
     * into "MyImages".
     */
    @Override
    public String getCollectionNameForPicker(int pickerSource) {
        String collectionName = "MyImages";
        if (6 == mContentShareSelection)
            collectionName = "MyDocumentPages";
        return collectionName;
    }

    @Override
    public void onTooManyDocumentPages() {
        showTooLargeDocDialog();
    }

    /**
     * Collage picks are added to "MyImages" with its current page count as the second argument,
     * e.g. 4 existing pages pass 4; all other picks pass 0. The progress dialog opens after the
     * update starts.
     */
    @Override
    public void onContentPicked(PickerManager source, ArrayList<Uri> uris, String collectionName) {
        if (5 == mContentShareSelection) {
            ItemsCollection collageImages = getManifest().getCollection("MyImages");
            if (collageImages != null && collageImages.getPageCount() != 0) {
                startManifestUpdate("MyImages", collageImages.getPageCount(), uris);
            } else {
                startManifestUpdate("MyImages", 0, uris);
            }
        } else {
            startManifestUpdate(collectionName, 0, uris);
        }
        showAddFilesProgressDialog();
    }

    /**
     * Clears the music-app flag before launching, so the music path runs once per launch; an empty
     * URI list is sent as null.
     */
    private void checkMusicLiveShareProcess() {
        ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra(URIS_TO_SHARE_FROM_EXTERNAL);
        mIsStartedByMusicApp = false;
        if (uris != null && uris.size() > 0) {
            IntentMusicLiveShare("com.sec.android.app.musicplayer", uris);
        } else {
            IntentMusicLiveShare("com.sec.android.app.musicplayer", null);
        }
    }

    /**
     * Builds the music share launch intent with the group name, user name, Wi-Fi BSSID, SSID and
     * password, the playlist and the NFC channel id when present. The "launchedAlready" extra on
     * this activity's intent blocks a second launch; it is cleared when there are no URIs and the
     * caller is not the music player, as with a menu tap. A missing target is rethrown to the
     * outer catch, which shows a toast.
     */
    private void IntentMusicLiveShare(String fromApp, ArrayList<Uri> uris) {
        String sessionUserName;
        if(getSharedExperienceManager() != null && getSharedExperienceManager().getSessionChannel() != null) {
            sessionUserName = getSharedExperienceManager().getSessionChannel().getUserInfo().getName();
        } else {
            sessionUserName = Environment.getUserName();
        }
        try {
            Intent intent = new Intent("com.sec.android.app.mediasync.Launch");
            intent.setPackage(mInstallMLSPackage);
            intent.putExtra("From", fromApp);
            intent.putExtra("GroupId", mSessionName);
            intent.putExtra("DeviceName", sessionUserName);
            intent.putExtra("wifi_bssid", mWifiUtils.getWifiBSSID());
            intent.putExtra("wifi_ssid", mWifiUtils.getWifiSSID());
            intent.putExtra("wifi_passwd", mWifiUtils.getWifiPassword());
            intent.putParcelableArrayListExtra("PlayList", uris);
            if (mNfcMsg != null) {
                intent.putExtra("music_channel_id", mNfcMsg.music_live_channel_id);
            }

            try {
                if ( uris == null && fromApp != null && !"com.sec.android.app.musicplayer".equals(fromApp))
                    getIntent().putExtra( "launchedAlready", false);

                if ( !getIntent().getBooleanExtra( "launchedAlready", false)) {
                    startActivityForResult(intent, RequestCode.MUSIC_LIVE_SHARE_PICKER);
                    getIntent().putExtra( "launchedAlready", true );
                }
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                throw e;
            }

        } catch (ActivityNotFoundException e) {
            Logger.dx(getClass(),"#### is not MusicServerActivity.apk install ####");
            Toast.makeText(this.getToastContext(), R.string.hardcoded_not_implemented, Toast.LENGTH_LONG).show();
        }
        // Cleared on every path, including a failed launch.
        mIsStartedByExternalApp = false;
    }

    /**
     * Launches picker intents for PickerManager; when no app handles them, image requests show the
     * gallery-missing toast, document requests the file-manager-missing toast, and other codes
     * only log.
     */
    @Override
    public void onStartActivityForResult(PickerManager source, Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            if (RequestCode.FIRST_PREFERENCE_IMAGE_PICKER == requestCode
                    || RequestCode.SECOND_PREFERENCE_IMAGE_PICKER == requestCode
                    || RequestCode.LAST_PREFERENCE_IMAGE_PICKER == requestCode) {
                Toast.makeText(this.getToastContext(), getResources().getString(R.string.main_gallery_not_found_msg), Toast.LENGTH_LONG)
                        .show();
            } else if ( RequestCode.DOCUMENT_PICKER == requestCode) {
                Toast.makeText(this.getToastContext(), getResources().getString(R.string.main_myfiles_not_found_msg), Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Cancel finishes the activity. Each accept lowers the counter, and the last one does the work
     * onResume skipped: external sharing for an existing session manifest, otherwise manifest
     * generation and the frame animation.
     */
    @Override
    public void onDisclaimerDialogDismissed(DisclaimerDialogFragment disclaimerDialog, boolean bCanceled) {
        Logger.d(TAG, "[onDisclaimerDialogDismissed] cancelled:" + bCanceled);
        if (bCanceled) {
            finish();
        } else {
            mHowManyDisclaimerShowing--;
            if (mHowManyDisclaimerShowing == 0) {
                if (getSession() != null && getSession().getManifest() != null) {
                    badImplementationOfContentSharingFromExternalApp();
                } else {
                    newManifestGeneration();
                    startAnimation(); // after show all disclaimer popup
                }
            }
        }
    }

    /**
     * In help mode back leaves at once; otherwise it closes the participants popup first, then
     * opens one exit confirmation, found by tag to avoid duplicates and remembered so a new
     * external share can dismiss it.
     */
    @Override
    public void onBackPressed() {
        if ( 0 != getHelpState() ) {
            super.onBackPressed();
            return;
        }
        if ( mInfo != null && mInfo.isShowing()) {
            mInfo.dismiss();
        } else {
            if( getFragmentManager().findFragmentByTag(EXIT_CONFIRM_FRAGMENT_TAG) == null ) {
                ExitConfirmDialogFragment confirmDialogFragment = ExitConfirmDialogFragment.newInstance();
                confirmDialogFragment.show( getFragmentManager(), EXIT_CONFIRM_FRAGMENT_TAG );
                fragmentExit = confirmDialogFragment;
            }
        }
    }

    /**
     * Creates the popup once and binds the session channel when available, refreshes it from the
     * current session and drops it down to the right of the label, offset by a dimension plus the
     * label width, with the y offset from recalculateSize.
     */
    private void showParticipants() {
        if( isFinishing() )
            return;

        Logger.d(TAG, "showParticipants()");

        if (mInfo == null) {
            mInfo = new InfoDialogFragment(this, getSession());
            if ( getSharedExperienceManager() != null && getSharedExperienceManager().getSessionChannel() != null) {
                mInfo.setSessionChannel(getSharedExperienceManager().getSessionChannel());
            }
        }
        mInfo.Refresh(getSession());

        mInfo.showAsDropDown(mParticipantsTextView, getResources().getDimensionPixelSize(R.dimen.participants_position_x) + mParticipantsTextView.getWidth(), mInfo.recalculateSize(POPUP_Y_POSITION));

    }

    /**
     * Base vertical offset handed to recalculateSize for the participants popup.
     */
    private static final int POPUP_Y_POSITION = -10;

    /**
     * Hides the help item when help is hidden by the app, when the help package reports
     * versionCode 1, in easy mode, or when the help package is missing, which throws and lands in
     * the catch.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if ( 0 != getHelpState() ) {
            return super.onCreateOptionsMenu(menu);
        }
        getMenuInflater().inflate(R.menu.tag_main, menu);
        try {
            PackageInfo pi = getPackageManager().getPackageInfo("com.samsung.helphub", 0);
            if (App.isHelpHiding() == true || pi.versionCode == 1) {
                Logger.logCallerInfo(App.isHelpHiding() + " " + pi.versionCode);
                MenuItem menuItem = menu.findItem(R.id.main_screen_help);
                Logger.logCallerInfo(menuItem.toString());
                menuItem.setEnabled(false);
                menuItem.setVisible(false);
            } else if (App.isEasyMode(this)) {
                Logger.logCallerInfo("" + App.isEasyMode(this));
                MenuItem menuItem = menu.findItem(R.id.main_screen_help);
                Logger.logCallerInfo(menuItem.toString());
                menuItem.setEnabled(false);
                menuItem.setVisible(false);
            } else {
                Logger.logCallerInfo(App.isHelpHiding() + " " + pi.versionCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MenuItem menuItem = menu.findItem(R.id.main_screen_help);
            menuItem.setEnabled(false);
            menuItem.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Help opens the in-app help activity when enabled, otherwise an external help intent for the
     * group section.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.main_screen_info:
                showGroupInfoDialog();
                break;
            case R.id.main_screen_help:
                StatLog.getInstance().countMenu( StatLog.Menu.HELP );
                if(App.isInnerHelp()){
                    InnerHelpActivity.startActivityInnerHelp( this );
                } else {
                    Intent intent = new Intent("com.samsung.helphub.HELP");
                    intent.putExtra("helphub:section", "group_play");
                    startActivity(intent);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Skipped while finishing or after state was saved, since show() commits a fragment
     * transaction; a dialog already found by tag is left as it is.
     */
    private void showGroupInfoDialog()
    {
        if ( !isFinishing() && !mOnSaveInstanceStateCalled ) {
            final String CURRENT_TAG = "GroupInfoDialogFragment";
            GroupInfoDialogFragment groupInfoProgressDialog = (GroupInfoDialogFragment) getFragmentManager().findFragmentByTag(CURRENT_TAG);
            // create the dialog fragment when needed.
            if (groupInfoProgressDialog == null) {
                groupInfoProgressDialog = new GroupInfoDialogFragment();
                groupInfoProgressDialog.setPassword(mSessionPin);
                groupInfoProgressDialog.show(getFragmentManager(), CURRENT_TAG);
            }
        }
    }

    /**
     * Builds the rows in fixed order: music only if installed, photo, document, game only if
     * installed. The photo count is "MyImages" alone when the manager reports the clear setting
     * enabled, else "MyImages" plus "MyCollagePages", e.g. 2 plus 1 gives 3; the game row is never
     * marked open.
     */
    private void updateListAdapter() {
        ArrayList<MainActivityStartShareListAdapter.StartShareItem> menuItems = new ArrayList<>();

        if (App.isMusicLiveInstalled()) {
            menuItems.add(new MainActivityStartShareListAdapter.StartShareItem(
                    R.drawable.groupcast_main_music, getString(R.string.tag_starting_share_music),
                    getParticipantsJoinedToActivity("MusicLiveShare"),isSessionOpenned("MusicLiveShare")));
        }

        menuItems.add(new MainActivityStartShareListAdapter.StartShareItem(
                R.drawable.groupcast_main_photo, getString(R.string.tag_starting_share_image),
                (getSharedExperienceManager() != null && getSharedExperienceManager().isClearImgDocSessionEnabled())?
                        getParticipantsJoinedToActivity("MyImages") : (getParticipantsJoinedToActivity("MyImages")+ getParticipantsJoinedToActivity("MyCollagePages")),
                isSessionOpenned("MyImages")));
        menuItems.add(new MainActivityStartShareListAdapter.StartShareItem(
                R.drawable.groupcast_main_document, getString(R.string.tag_starting_share_doc),
                getParticipantsJoinedToActivity("MyDocumentPages"),isSessionOpenned("MyDocumentPages")));
        if (App.isGameInstalled()) {
            menuItems.add(new MainActivityStartShareListAdapter.StartShareItem(
                    R.drawable.groupcast_main_game, getString(R.string.start_play_games_and_more),
                    getParticipantsJoinedToGame(),false));
        }
        if (mListAdapter != null)
            mListAdapter.setStartShareItems(menuItems);
    }

    /**
     * Updates label, popup and list counts when a peer joins or leaves.
     */
    @Override
    public void onPeerChanged() {
        mTotalNumberParticipants = getUsersCount();
        mParticipantsTextView.setText(StringTools
                .getParticipantsString(mTotalNumberParticipants));
        if (mInfo != null) {
            mInfo.Refresh(getSession());
        }
        if (mListAdapter != null)
            updateListAdapter();
    }

    /**
     * Maps positions 1 to 3 onto the image, document and note pickers; other positions are only
     * logged.
     */
    @Override
    public void onStartContentsShareItemSelected(int position) {
        switch (position) {
            case 1:
                mPickerManager.startImagePicker();
                break;
            case 2:
                mPickerManager.startDocumentPicker(this);
                break;
            case 3:
                mPickerManager.startSNotePicker();
                break;
            default:
                Logger.d(TAG, "Selected menu item is not supported !");
                break;
        }
    }

    /**
     * After a canceled pick, opens the viewer anyway if the selected collection already has pages,
     * so the user sees existing content; always returns false.
     */
    @Override
    public boolean onContentPickCanceled(int source, int resultCode, Intent data) {
        Manifest currentManifest = getManifest();
        if (currentManifest != null) {
            if (5 == mContentShareSelection) {
                ItemsCollection collageImages = currentManifest.getCollection("MyImages");
                if (collageImages != null && collageImages.getPageCount() != 0) {
                    startContentViewerActivity();
                } else {
                    Logger.logCallerInfo("[GP_COLLAAGE] nothing to add and no previous!!!");
                }
            } else {
                boolean empty = true;
                if (3 == mContentShareSelection) {
                    ItemsCollection collection = currentManifest.getCollection("MyImages");
                    if (collection != null && collection.getPageCount() > 0) {
                        empty = false;
                    }
                } else if (6 == mContentShareSelection) {
                    ItemsCollection collection = currentManifest.getCollection("MyDocumentPages");
                    if (collection != null && collection.getPageCount() > 0) {
                        empty = false;
                    }
                }
                if (!empty) {
                    startContentViewerActivity();
                }
            }
        }
        return false;
    }

    /**
     * Service mode is 2 for an external share, 1 for a music-player launch and 0 otherwise; the
     * external flag is checked first.
     */
    private void startGroupPlayService() {
        Logger.logCallerInfo("---");
        int startedByExt = 0;
        if (mIsStartedByExternalApp) startedByExt = 2;
        else if (mIsStartedByMusicApp) startedByExt = 1;
        GroupPlayService.StartNBindGroupPlayService( startedByExt, mConnection );
    }

    /**
     * Public so StopSvcAndDisconnectWifiAndLaunchMarket can reach it through getAct().
     */
    public void stopGroupPlayService() {
        Logger.logCallerInfo("stopsvc");
        GroupPlayService.StopNUnbindGroupPlayService(mConnection);
    }

    /**
     * Runs the music-player path first if pending, then, for an external share with no disclaimer
     * open, maps the content type to a selection: -1 and 3 to images, 1 to documents, 5 to
     * collage; other types keep the current selection. A nonzero selection opens its viewer.
     */
    private void badImplementationOfContentSharingFromExternalApp() {
        Logger.logCallerInfo("---");
        if (mIsStartedByMusicApp)
            checkMusicLiveShareProcess();
        if (mIsStartedByExternalApp && !(mHowManyDisclaimerShowing > 0)) {
            switch (mExternalContentType) {
                case -1:
                    mContentShareSelection = 3;
                    break;
                case 1:
                    mContentShareSelection = 6;
                    break;
                case 3:
                    mContentShareSelection = 3;
                    break;
                case 5:
                    mContentShareSelection = 5;
                    break;
                default:
                    break;
            }
            if (mContentShareSelection != 0) {
                startContentViewerActivity();
            }
        }
    }

    //attatched animation
    private void setupAnimation() {
        // The frame animation depends on whether the music app is installed; the background is
        // read back as an AnimationDrawable for start and stop.
        final ImageView mainVisualFrameAnimation1 = (ImageView) findViewById(R.id.main_visual_layer_1);

        if (App.isMusicLiveInstalled()) {
            mainVisualFrameAnimation1.setBackground(getResources().getDrawable(R.anim.main_screen_frame_anim_1));
        } else {
            mainVisualFrameAnimation1.setBackground(getResources().getDrawable(R.anim.main_screen_frame_anim_2));
        }
        mMainVisualFrameAnimationDrawable1 = (AnimationDrawable) mainVisualFrameAnimation1.getBackground();
    }

    /**
     * Null checks make start and stop no-ops after releaseAnimation.
     */
    private void startAnimation() {
        if (mMainVisualFrameAnimationDrawable1 != null)
            mMainVisualFrameAnimationDrawable1.start();
    }

    private void stopAnimation() {
        if (mMainVisualFrameAnimationDrawable1 != null)
            mMainVisualFrameAnimationDrawable1.stop();
    }

    /**
     * Stops first, then drops the drawable so later start and stop calls do nothing.
     */
    private void releaseAnimation() {
        stopAnimation();
        mMainVisualFrameAnimationDrawable1 = null;
    }

    /**
     * State 2 also runs the tap pulse on the arrow; the popup fade-in runs in every help state.
     */
    private void startHelpAnimation() {
        if ( 2 == getHelpState()) {
            startAnimation(R.anim.help_tap_fadeinout);
        }
        startAnimation(R.anim.help_popup_padein);
    }

    /**
     * Loads each help animation once and caches it, clearing any running animation on the view
     * first. The popup starts after a 500 ms offset; the tap arrow is drawn at 0.7 alpha and the
     * help text is made visible.
     */
    private void startAnimation(int nameAnim) {
        switch( nameAnim ) {
            case R.anim.help_popup_padein: {
                RelativeLayout vTapView = (RelativeLayout) findViewById(R.id.main_help_text_set);
                if (vTapView != null) {
                    if (vTapView.getAnimation() != null) {
                        vTapView.clearAnimation();
                    }
                    if (mHelpPopupAnimation == null) {
                        mHelpPopupAnimation = AnimationUtils.loadAnimation(App.getInstance().getApplicationContext(), nameAnim);
                    }
                    mHelpPopupAnimation.setStartOffset(500);
                    vTapView.startAnimation(mHelpPopupAnimation);
                }
                break;
            }
            case  R.anim.help_tap_fadeinout: {
                ImageView vTapView = (ImageView) findViewById(R.id.main_help_image);
                mHelpViewText.setVisibility(View.VISIBLE);
                if (vTapView != null) {
                    vTapView.setAlpha(0.7f);
                    if (vTapView.getAnimation() != null) {
                        vTapView.clearAnimation();
                    }
                    if (mHelpTapAnimation == null) {
                        mHelpTapAnimation = AnimationUtils.loadAnimation(App.getInstance().getApplicationContext(), nameAnim);
                    }
                    vTapView.startAnimation(mHelpTapAnimation);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Clears both help animations on pause; views not in the layout are skipped.
     */
    private void clearHelpAnimation() {
        ImageView vTapView = (ImageView) findViewById(R.id.main_help_image);
        if(vTapView != null) {
            if (vTapView.getAnimation() != null) {
                vTapView.clearAnimation();
            }
        }
        RelativeLayout vPopup = (RelativeLayout) findViewById(R.id.main_help_text_set);
        if(vPopup != null) {
            if (vPopup.getAnimation() != null) {
                vPopup.clearAnimation();
            }
        }
    }

    /**
     * In help mode, touches inside the list's bounds pass through; touches elsewhere go to the
     * gesture detector and are consumed only when it returns true, otherwise normal dispatch
     * continues.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {

        if (0 != getHelpState()) {
            if (mHelpGestureDetector == null)
                mHelpGestureDetector = new GestureDetector(this, mHelpGestureListener);

            if (mListView != null && Verify.isViewAreaTouch(me, new Rect(mListView.getLeft(), mListView.getTop(), mListView.getRight(), mListView.getBottom()))) {
                Logger.i(getLocalClassName(), "correct touch");
            } else if (mHelpGestureDetector.onTouchEvent(me)) {
                return true;
            }
        }

        return super.dispatchTouchEvent(me);
    }

    /**
     * In help mode, Enter or D-pad center on the participants label shows the invalid-action
     * toast, but the event is still dispatched.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if ( 0 != getHelpState()
                && (KeyEvent.ACTION_DOWN == event.getAction())
                && ( (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) ||
                (KeyEvent.KEYCODE_DPAD_CENTER == event.getKeyCode()) )
                && (getCurrentFocus() == mParticipantsTextView) ) {
            Toast.makeText(getToastContext(), getString(R.string.help_main_screen_invalid_action), Toast.LENGTH_SHORT).show();
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Clears this screen's service and menu types and the app-wide external-app registration,
     * screen id and peer id.
     */
    void BandCacheRelease() {
        mServiceType = null;
        mMenuType = null;
        App.setRegister_Extra_App(false);
        App.SET_EXTERNAL_APP(false);
        App.setScreenId(null);
        App.setPeerScreenId(null);
    }

    /**
     * For types 0 to 2, brings the first running task whose base activity is in the given package
     * to the front with home behind it; other types do nothing.
     */
    public void startAction(int type, String pkgname) {
        switch(type) {
            case 0:
            case 1:
            case 2:
                ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> recentTasks = am.getRunningTasks(Integer.MAX_VALUE);

                for( ActivityManager.RunningTaskInfo rap : recentTasks) {

                    if( rap.baseActivity.getPackageName().equals( pkgname ) ) {
                        am.moveTaskToFront( rap.id, ActivityManager.MOVE_TASK_WITH_HOME );
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Shows progress, blocks the disconnect alert and stops the service before cutting Wi-Fi. With
     * the group hotspot on and a Wi-Fi-only model or no network, it releases the hotspot, turns
     * Wi-Fi on after 600 ms and opens the market 6000 ms later, about 6.6 s in all; with a network
     * it opens the market at once. Without the hotspot it leaves the AP, turns Wi-Fi on if off
     * after 600 ms, then waits 6000 ms.
     */
    public void StopSvcAndDisconnectWifiAndLaunchMarket() {
        Logger.logCallerInfo("show progress");
        showProgressDialog();
        preventAPStateListen = true; //prevents disconnect popup showing in MainActivity
        if (MainActivity.getAct() != null) {
            MainActivity.getAct().stopGroupPlayService();
        }
        WifiUtils.getInstance().getWifiListener().setActivity(null);

        if(RvfManager.getInstance().isRvfHotspotEnabled()) {
            Logger.logCallerInfo("App.isWifiOnlyModel():"+App.isWifiOnlyModel()+" Environment.isNetworkAvailable():"+Environment.isNetworkAvailable());
            if(App.isWifiOnlyModel() || !Environment.isNetworkAvailable()) {
                RvfManager.getInstance().releaseRvfHotspot();
                MainQueue.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logCallerInfo("turn on wifi");
                        WifiUtils.getInstance().getWifiManager().setWifiEnabled(true);
                        MainQueue.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                dismissProgressDialog();
                                launchMarketforMLS();
                            }
                        }, 6000);
                    }
                }, 600);
            } else {
                dismissProgressDialog();
                launchMarketforMLS();
            }
            
        } else {
            WifiUtils.getInstance().disconnectFromCurrentAP();
            MainQueue.postDelayed(new Runnable() {
               @Override
               public void run() {
                   if (!WifiUtils.getInstance().isWifiEnabled()) {
                       Logger.logCallerInfo("turn on wifi");
                       WifiUtils.getInstance().getWifiManager().setWifiEnabled(true);
                   }
                   MainQueue.postDelayed(new Runnable() {
                       @Override
                       public void run() {
                           dismissProgressDialog();
                           launchMarketforMLS();
                       }
                   }, 6000);
               }
           }, 600);
        } 
        
    }

    /**
     * Blocking connecting dialog; skipped when finishing, so dismissProgressDialog may find null.
     */
    private void showProgressDialog() {
        if (this.isFinishing()) {
            Logger.i(getClass().toString(), "showAddFilesProgressDialog ending...");
            return;
        }

        mProgressDialog = ProgressDialog.show(this,
                "",
                getString(R.string.tag_presentation_status_connecting));
    }

    /**
     * Exceptions from dismissing, e.g. after the window is gone, are logged; the field is cleared
     * only after a successful dismiss.
     */
    private void dismissProgressDialog() {
        try {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Chooses the first market type only when that store is installed and MusicUpdate equals 2,
     * else the second, then re-enables the disconnect alert after the launch.
     */
    public void launchMarketforMLS() {
        if(UpdateCheckTask.isSamsungappsInstalled() && MusicUpdate == 2) { 
            mInstallMLSMarket = "samsung"; 
        } else { 
            mInstallMLSMarket = "google";
        }
        PlayGameActivity.launchMarket(mInstallMLSMarket, mInstallMLSPackage, this);
        preventAPStateListen = false;
    }
}
