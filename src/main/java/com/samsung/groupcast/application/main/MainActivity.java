/*
 * Runs the main screen of a live session. onCreate checks the ObjectStore hash carried by the
 * intent and reads the session and launch-source extras. It then starts and binds GroupPlayService
 * and either generates a placeholder manifest or reuses the session's manifest to build the
 * ContentMap, ContentBroker and SharedExperienceManager. Once a manifest is ready,
 * checkAndJumpToOthers forwards the user to the music, video, camcorder or SDK-requested app,
 * depending on which launch flag is set. Two broadcast receivers track game join and leave events
 * and network loss; on loss, showDisconnectAlert shows a one-time exit dialog and the activity is
 * relaunched with CLEAR_TOP. onDestroy releases the hotspot or access point, unregisters
 * receivers, clears the last session and stops the service, skipping parts of this during
 * configuration changes.
 */
package com.samsung.groupcast.application.main;

import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.Toast;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.RequestCode;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.application.IntentTools;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.ObjectStore;
import com.samsung.groupcast.application.StatLog;
import com.samsung.groupcast.application.fragment.DisclaimerDialogFragment;
import com.samsung.groupcast.application.fragment.ExitConfirmDialogFragment;
import com.samsung.groupcast.application.fragment.MessageDialogFragment;
import com.samsung.groupcast.application.fragment.ProgressDialogFragment;
import com.samsung.groupcast.application.viewer.SharedExperienceActivity;
import com.samsung.groupcast.core.messaging.MessagingClient;
import com.samsung.groupcast.core.messaging.NfcMsg;
import com.samsung.groupcast.legacy.gp2.session.controller.ContentBroker;
import com.samsung.groupcast.legacy.gp2.session.controller.ContentMap;
import com.samsung.groupcast.legacy.gp2.session.controller.ManifestGenerator;
import com.samsung.groupcast.legacy.gp2.session.controller.SharedExperienceManager;
import com.samsung.groupcast.legacy.gp2.session.model.Manifest;
import com.samsung.groupcast.legacy.gp2.session.model.Session;
import com.samsung.groupcast.misc.utility.FileTools;
import com.samsung.groupcast.net.wifi.WifiAPUtils;
import com.samsung.groupcast.net.wifi.WifiUtils;
import com.samsung.groupcast.service.GroupPlayService;
import com.samsung.groupplay.sdk.GroupPlaySessionClosingHandler;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Most of the flow is driven by the overridden manifest-generation callbacks of
 * SharedExperienceActivity; fields used but not declared here, such as mSessionName, mServiceType,
 * mMenuType, mBandInterface, mWifiUtils and mIsStartedByExternalApp, are inherited from that
 * superclass.
 */
public class MainActivity extends SharedExperienceActivity {
    private static final String TAG = Logger.getTag(MainActivity.class);

    /**
     * Intent key whose value is the ObjectStore id of a {@link Session}.
     */
    public static final String SESSION_EXTRA = "SessionExtra";

    public static final String MULTI_VISION_APPLICATION_INTENT = "com.samsung.sharevideo.ACTION_START_MV_HELP";

    /**
     * Saved-state keys: onSaveInstanceState stores true and an elapsed-realtime stamp under them,
     * and onCreate restores both so that onResume can tell a recreation from a real return to this
     * screen.
     */
    private static final String KEY_IS_SAVEINSTANCE_CALLED = "KEY_IS_SAVEINSTANCE_CALLED";
    private static final String KEY_SAVEINSTANCE_CALLED_TIME = "KEY_SAVEINSTANCE_CALLED_TIME";

    /**
     * Handled by mActivitiesStateReceiver, which shows the disconnect alert, stops the service and
     * relaunches this activity with CLEAR_TOP.
     */
    public static final String ACTION_REMOTE_DISCONNECTED = "GP_REMOTE_DISCONNECT";
    public static final String ACTION_BLE_REQEUST_TO_RESTART = "ACTION_BLE_REQEUST_TO_RESTART";

    public static final String SHARE_VIDEO_PARTICIPANT_ID = "ShareVideo";
    public static final String MUSIC_LIVE_SHARE_PARTICIPANT_ID = "MusicLiveShare";
    public static final String GROUP_CAMCODER_PARTICIPANT_ID = "GroupCamcoder";


    /**
     * Boolean extras set by the video player, camcorder and music player launches; each one sets
     * the matching mIsStartedBy flag and, when true, clears mIsStartedByExternalApp in onCreate
     * and onNewIntent.
     */
    public static final String IS_SHARE_VIDEO_VIA_GROUP_PLAY = "SHARE_VIDEO_VIA_GROUP_PLAY_FROM_VIDEO_PLAYER";
    public static final String IS_SHARE_CAMCODER_VIA_GROUP_PLAY = "SHARE_VIDEO_VIA_GROUP_PLAY_FROM_CAMCODER_PLAYER";
    public static final String IS_DJ_MODE_VIA_GROUP_PLAY = "DJ_MODE_VIA_GROUP_PLAY_FROM_MUSIC_PLAYER";


    private static final String PROGRESS_DIALOG_TYPE_ADD_FILES = "addFile";
    private static final String PROGRESS_DIALOG_TYPE_LAUNCH_MARKET = "launchMarket";

    public static final String MORE_GAMELIST_UPDATED = "MORE GAMELIST UPDATED";

    public static final String GAME_ACTION_GAMER_JOINED = "GROUPPLAY GAMER JOINED";
    public static final String GAME_ACTION_GAMER_LEFT = "GROUPPLAY GAMER LEFT";
    public static final String GAME_ACTION_EXTRA_GAME_NAME = "GAME NAME";

    public static final String MLS_APPLICATION_INTENT = "com.sec.musicliveshare.serverhelper";

    /**
     * The mere presence of this extra marks an external-app launch, and checkMusicLiveShareProcess
     * reads it as an ArrayList of Uri to use as the playlist.
     */
    public static final String URIS_TO_SHARE_FROM_EXTERNAL = "URIS_TO_SHARE_FROM_EXTERNAL";

    /* Preloaded activity names, stored upper-cased */
    public static final ArrayList<String> PreLoadedApps = new ArrayList<String>();
    static{
        // Stored upper-cased because the receiver compares against gameMessage.toUpperCase(): a
        // joined activity named "MyImages" matches and is passed unchanged, while "Chess" is not
        // in the list and becomes "GAME_Chess".
        PreLoadedApps.add(("MyAllFiles").toUpperCase());
        PreLoadedApps.add(("MyDocumentPages").toUpperCase());
        PreLoadedApps.add(("MyImages").toUpperCase());
        PreLoadedApps.add(("MusicLiveShare").toUpperCase());
        PreLoadedApps.add(("ShareVideo").toUpperCase());
        PreLoadedApps.add(("GroupCamcoder").toUpperCase());
    }

    /**
     * Set only when onCreate registers mBandInterface for an external-app launch; onPause uses it
     * to release the band interface and cache exactly once, when the activity is finishing.
     */
    private boolean mFromStartActivityForExternalApp = false;

    /**
     * Latch for showDisconnectAlert, so the exit dialog is shown at most once per instance;
     * onDestroy also checks it to disconnect from the current access point.
     */
    protected boolean mWifiAlertShown = false;

    /**
     * Holds the last exit dialog shown on back press, so that onNewIntent can dismiss it when a
     * new intent arrives.
     */
    private ExitConfirmDialogFragment fragmentExit;

    public static final String SELECTED_CONTENT_TYPE = "ContentShareSelection"; // Content Type

    public static final String SESSION_CREATOR_FRAGMENT_TAG = "SESSION_CREATOR_FRAGMENT";
    public static final String CAMERA_PHOTO_PATH = "CameraPhotoPath";
    public static final String EXIT_CONFIRM_FRAGMENT_TAG = "EXIT_CONFIRM_FRAGMENT";
    public static final String EXIT_WIFICLOSE_FRAGMENT_TAG = "EXIT_WIFICLOSE_FRAGMENT";
    public static final String TAG_NFC_MESSAGE = "TAG_NFC_MESSAGE";
    public static final String TAG_SERVICE_TYPE = "TAG_SERVICE_TYPE";
    public static final String TAG_MENU_TYPE = "TAG_MENU_TYPE";
    private static final int POPUP_X_POSITION = 0;
    private static final int POPUP_Y_POSITION = -5;
    public static final String TAG_SESSION_CRASH_DIALOG_FRAGMENT = "SESSION_DIALOG_FRAGMENT";
    public static final String TAG_PROGRESS_DIALOG_FRAGMENT = "PROGRESS_DIALOG_FRAGMENT";
    public static final String TAG_CREATE_SESSION_FAILURE = "CREATE_SESSION_FAILURE";
    public static final String DOC_TOO_LARGE_TAG = "DOC_TOO_LARGE_TAG";
    public static final String TAG_OBJECT_STORE_HASH = "ObjectStoreHash";
    public static final String INVITER_SCREEN_ID = "INVITER_SCREEN_ID";

    private final boolean mIsStackPeerChangeInfo = false;

    private final int mHowManyDisclaimerShowing = 0;

    private int mContentShareSelection = 0;

    /**
     *  -1 : not started by an external app
     */
    private int mExternalContentType = -1;

    /**
     * Created in onCreate, registered in onStart with actions chosen by
     * MessagingClient.DefaultInterface, and unregistered in onStop; it stays null when onCreate
     * finished early on an invalid hash, which is why onStart checks it.
     */
    private BroadcastReceiver mConnectivityChangeReceiver;

    private boolean mIsStartedByMusicApp = false;
    private boolean mIsStartedByVideoApp = false;
    private boolean mIsStartedByCamcoderApp = false;
    private boolean mIsShownShareItem = false;
    /**
     * The PASSWORD extra, passed to Session.createFreshSession in prepareSession.
     */
    private String mSessionPin;
    /**
     * Read from GC_HOTSPOT_TURNED_ON; only when it is true does a hotspot-disabled broadcast
     * trigger the disconnect alert.
     */
    private boolean mGroupCastHotspotTurnedOn;
    /**
     * Passed on to IntentTools.getMusicLiveShareIntent when the music live share activity is
     * started.
     */
    private NfcMsg mNfcMsg;
    private int mTotalNumberParticipants;
    /**
     * True when launched with the SDK extra or when restored from saved state;
     * checkAndJumpToOthers then calls startAction, and onResume finishes the activity on a later
     * return. The Wi-Fi disconnect branch clears it.
     */
    private boolean mIsStartFromGPSDK;
    /**
     * Package name and type passed to startAction; types 0 to 2 bring the named package to the
     * front or launch it, and any other type does nothing.
     */
    private String mGPSDKNextAction;
    private int mGPSDKType;

    /**
     * Restored in onCreate from saved state; onResume treats a save that happened less than 1000
     * ms earlier as a recreation.
     */
    private long mOnSaveInstanceStateCalledTime;
    private boolean mOnSaveInstanceStateCalled;

    /**
     * Registered in onCreate for game join and leave, remote disconnect, close notification and
     * restart actions, and unregistered in onDestroy.
     */
    private final BroadcastReceiver mActivitiesStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String gameMessage = intent.getStringExtra(GAME_ACTION_EXTRA_GAME_NAME);
            // Checked before the game-name test so the close notification ends the session even
            // when the intent carries no game name extra.
            if ("com.samsung.groupcast.action.APP_CLOSE_NOTIFICATION_TO_GP2".equals(intent.getAction())) {
                endGroupPlay();
            }

            // All remaining actions, including remote disconnect, are ignored when the game-name
            // extra is missing.
            if (gameMessage == null)    return;

            // Join and leave events are dropped until the SharedExperienceManager exists, that is,
            // until the session objects have been built.
            if (getSharedExperienceManager() != null) {
                if (GAME_ACTION_GAMER_JOINED.equals(intent.getAction())) {
                    if (!PreLoadedApps.contains(gameMessage.toUpperCase()))
                        gameMessage = "GAME_"+gameMessage;
                    getSharedExperienceManager().getHybridChannel().getUserInfo().joinActivity(gameMessage);
                } else if(GAME_ACTION_GAMER_LEFT.equals(intent.getAction())){
                    if (!PreLoadedApps.contains(gameMessage.toUpperCase()))
                        gameMessage = "GAME_"+gameMessage;
                    getSharedExperienceManager().getHybridChannel().getUserInfo().leaveActivity(gameMessage);
                } else if (ACTION_REMOTE_DISCONNECTED.equals(intent.getAction())){
                    // showDisconnectAlert returns true only on its first call and only while the
                    // activity is not finishing, so the service stop and the relaunch happen once.
                    if (showDisconnectAlert()) {
                        stopGroupPlayService();
                        Logger.logCallerInfo("remote disconnect....showDisconnectAlert()");
                        // CLEAR_TOP removes activities above this one in the task, and the current
                        // ObjectStore hash lets the receiving onCreate pass ObjectStore.isValid.
                        Intent clearTop = new Intent(App.getInstance(), MainActivity.class);
                        clearTop.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        clearTop.putExtra(TAG_OBJECT_STORE_HASH, ObjectStore.getHash());
                        startActivity(clearTop);
                    }
                }
            }

        }
    };

    @Override
    public void onPeerChanged() {
    }

    @Override
    public void onViewerPeerChanged() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The -1 fallback applies when the extra is missing. On a mismatch the activity finishes
        // without registering receivers or starting the service, which leaves
        // mConnectivityChangeReceiver null.
        int storeHash = getIntent().getIntExtra(TAG_OBJECT_STORE_HASH, -1);

        /*
         * Finish when the ObjectStore no longer holds the hash passed with the intent.
         */
        if (!ObjectStore.isValid(storeHash)) {
            finish();

        } else {
            /*
             * Session information passed from the session creator.
             */
            mSessionName = getIntent().getStringExtra("GROUP_NAME");
            mSessionPin = getIntent().getStringExtra("PASSWORD");
            getIntent().getStringExtra("AP_NAME");

            mGroupCastHotspotTurnedOn = getIntent().getBooleanExtra("GC_HOTSPOT_TURNED_ON", false);
            mNfcMsg = (NfcMsg) getIntent().getSerializableExtra(TAG_NFC_MESSAGE);

            mServiceType = getIntent().getStringExtra(TAG_SERVICE_TYPE);
            mMenuType = getIntent().getStringExtra(TAG_MENU_TYPE);
            Logger.d("GroupPlayBand", "MainActivity get ServiceType : " + mServiceType);
            Logger.d("GroupPlayBand", "MainActivity get MenuType : " + mMenuType);

            /**
             *  mIsStartedByExternalApp : started with URIs to share from an external app
             */
            mIsStartedByExternalApp = getIntent().hasExtra(URIS_TO_SHARE_FROM_EXTERNAL);
            // ExternalAppContentType is read only for external launches; in every other case
            // mExternalContentType keeps its default of -1.
            if (mIsStartedByExternalApp) {
                mExternalContentType = getIntent().getIntExtra("ExternalAppContentType", -1);
            }

            /**
             *  mIsStartedByMusicApp : started from the music player
             */
            mIsStartedByMusicApp = getIntent().getBooleanExtra(IS_DJ_MODE_VIA_GROUP_PLAY, false);
            // A music, video or camcorder launch takes precedence over the external flag. With
            // both extras present, startGroupPlayService picks reason 1 for music instead of 2,
            // and checkAndJumpToOthers reaches the specific branch.
            if (mIsStartedByExternalApp && mIsStartedByMusicApp) {
                mIsStartedByExternalApp = false;
            }

            /**
             *  mIsStartedByVideoApp : started from the video player
             */
            mIsStartedByVideoApp = getIntent().getBooleanExtra(IS_SHARE_VIDEO_VIA_GROUP_PLAY, false);
            if (mIsStartedByExternalApp && mIsStartedByVideoApp) {
                mIsStartedByExternalApp = false;
            }

            /**
             *  mIsStartedByCamcoderApp : started from the camcorder
             */
            mIsStartedByCamcoderApp = getIntent().getBooleanExtra(IS_SHARE_CAMCODER_VIA_GROUP_PLAY, false);
            if (mIsStartedByExternalApp && mIsStartedByCamcoderApp) {
                mIsStartedByExternalApp = false;
            }

            // Band registration happens only for an external launch that survived the three checks
            // above; mFromStartActivityForExternalApp pairs this with the release in onPause.
            if ((mBandInterface != null) && mIsStartedByExternalApp) {
                mFromStartActivityForExternalApp = true;
                mBandInterface.register();
            }

            mWifiUtils = WifiUtils.getInstance();
            mTotalNumberParticipants = getUsersCount();


            /*
             * 	Shows the disconnect alert and restarts this activity when the connection is lost
             */
            mConnectivityChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        // Acts only when the Wi-Fi status reads DISCONNECTED and the alert is
                        // shown for the first time; the SDK-launch flag is cleared before the
                        // service stops and the activity relaunches.
                        if (mWifiUtils.getWifiStatus().equals("DISCONNECTED") && showDisconnectAlert()) {
                            mIsStartFromGPSDK = false;
                            stopGroupPlayService();
                            Logger.logCallerInfo("WifiUtils.DISCONNECTED) && showDisconnectAlert()");
                            Intent clearTop = new Intent(App.getInstance(), MainActivity.class);
                            clearTop.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            clearTop.putExtra(TAG_OBJECT_STORE_HASH, ObjectStore.getHash());
                            startActivity(clearTop);
                        }

                    } else if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                        // 14: AP state failed (default), 11: AP state disabled
                        int wifiApState = intent.getIntExtra("wifi_state", 14);
                        // This branch relaunches without stopping the service or clearing the last
                        // session, unlike the Wi-Fi and P2P branches.
                        if (mGroupCastHotspotTurnedOn && (wifiApState == 11) && showDisconnectAlert()) {
                            Logger.logCallerInfo("mGroupCastHotspotTurnedOn && WifiManager.WIFI_AP_STATE_DISABLED && showDisconnectAlert()");
                            Intent clearTop = new Intent(App.getInstance(), MainActivity.class);
                            clearTop.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            clearTop.putExtra(TAG_OBJECT_STORE_HASH, ObjectStore.getHash());
                            startActivity(clearTop);
                        }
                    } else if (action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
                        NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                        // A missing network-info extra is ignored. Only a P2P change to not
                        // connected triggers the alert, and that path also clears the last session
                        // before relaunching.
                        if (networkInfo != null) {
                            if (!networkInfo.isConnected() && showDisconnectAlert()) {
                                stopGroupPlayService();
                                Session.ClearLastSession();
                                Logger.logCallerInfo("WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION) && showDisconnectAlert()");
                                Intent clearTop = new Intent(App.getInstance(), MainActivity.class);
                                clearTop.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                clearTop.putExtra(TAG_OBJECT_STORE_HASH, ObjectStore.getHash());
                                startActivity(clearTop);
                            }
                        }
                    }

                    return;
                }
            };

            // a session may be passed with the intent
            int sessionObjId = getIntent().getIntExtra(SESSION_EXTRA, -1);
            // Only positive ids are accepted, so both the -1 default and 0 are skipped; a null
            // Session from ObjectStore.release is ignored. Installing the session here makes
            // getSession() non-null for the manifest check further down.
            if (sessionObjId > 0) {
                Session newSession = (Session) ObjectStore.release(sessionObjId);
                if (newSession != null) {
                    onSessionFromNetwork(newSession);
                }
            }

            // The start reason is derived from the launch flags resolved above, so this call must
            // come after them.
            startGroupPlayService();
            //Receivers to track the activity state

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(GAME_ACTION_GAMER_JOINED);
            intentFilter.addAction(GAME_ACTION_GAMER_LEFT);
            intentFilter.addAction(ACTION_BLE_REQEUST_TO_RESTART);
            intentFilter.addAction(ACTION_REMOTE_DISCONNECTED);
            intentFilter.addAction("com.samsung.groupcast.action.APP_CLOSE_NOTIFICATION_TO_GP2");

            registerReceiver(mActivitiesStateReceiver, intentFilter);

            // Ties the Wi-Fi listener to this activity; onDestroy detaches it and resets the
            // session-started flag.
            mWifiUtils.getWifiListener().setActivity(this);
            mWifiUtils.getWifiListener().setSessionStarted(true);

            // save the intent's extra that says that this activity is start from the GPSDK intent.
            mIsStartFromGPSDK = getIntent().getBooleanExtra("APPLICATION_INTERFACE_IS_START_FROM_GPSDK", false);

            // Saved state overrides the SDK flag read from the intent, and it restores the save
            // marker and timestamp used by onResume's one-second recreation check.
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("APPLICATION_INTERFACE_IS_START_FROM_GPSDK")) {
                    mIsStartFromGPSDK = savedInstanceState.getBoolean("APPLICATION_INTERFACE_IS_START_FROM_GPSDK");
                }
                if (savedInstanceState.containsKey(KEY_IS_SAVEINSTANCE_CALLED)) {
                    mOnSaveInstanceStateCalled = savedInstanceState.getBoolean(KEY_IS_SAVEINSTANCE_CALLED);
                    savedInstanceState.remove(KEY_IS_SAVEINSTANCE_CALLED);
                    mOnSaveInstanceStateCalledTime = savedInstanceState.getLong(KEY_SAVEINSTANCE_CALLED_TIME);
                }
            }


            mGPSDKNextAction = getIntent().getStringExtra("APPLICATION_INTERFACE_NEXT_ACTION");
            mGPSDKType = getIntent().getIntExtra("APPLICATION_INTERFACE_TYPE", 0);


            // On a fresh start with no session manifest, a placeholder manifest is generated and
            // the session objects are built in the generation callbacks. When a manifest already
            // exists, the broker and manager are built here if missing, and the jump to the target
            // app happens at once.
            if (getSession() == null || getSession().getManifest() == null) {
                //Usual Way, Start Generation Manifest and CB, SharedExManager will be generated in "onManifestGenerationComplete"
                newManifestGeneration();
            } else {
                if (getSharedExperienceManager() == null) {
                    Logger.logCallerInfo("force to make SharedExperienceManager");
                    ContentMap contentMap = new ContentMap(getManifest());
                    ContentBroker contentBroker = new ContentBroker(App.getMessagingClient(), getSession(), contentMap);
                    SharedExperienceManager sharedExperienceManager = new SharedExperienceManager(App.getMessagingClient(), getSession(), contentMap);

                    setShareExperienceObjects(getSession(), contentBroker, sharedExperienceManager);
                }

                checkAndJumpToOthers();
            }

            Session.createGpRunningStateCheckFile();
        }
    }

    @Override
    protected void onStart() {
        Logger.dx(this.getClass(), "onStart");
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        // The filter depends on the messaging interface: value 0 listens for connectivity and
        // hotspot-state changes, value 1 for Wi-Fi P2P connection changes, and any other value
        // registers the receiver with an empty filter.
        switch (MessagingClient.DefaultInterface.value()) {
            case 0:
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
                break;
            case 1:
                intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
                break;

            default:
                break;
        }

        // Null when onCreate finished early on an invalid ObjectStore hash.
        if (mConnectivityChangeReceiver != null) {
            registerReceiver(mConnectivityChangeReceiver, intentFilter);
        }

    }

    @Override
    protected void onResume() {
        Logger.dx(this.getClass(), "onResume");
        Logger.i("GroupPlayBand", MainActivity.class.getSimpleName() + " onResume");

        // a state save within the last second counts as a recreation, not a return
        mOnSaveInstanceStateCalled = SystemClock.elapsedRealtime() - mOnSaveInstanceStateCalledTime < 1000;

        // Returning here after the user was forwarded (an SDK launch or a shown share item)
        // finishes the activity, unless the SDK extra is still on the intent. Example: on an SDK
        // launch, the first onResume removes the extra; after the target app closes, the next
        // onResume finds it gone and finishes. A recreation within one second skips the whole
        // check.
        if (!mOnSaveInstanceStateCalled && (mIsStartFromGPSDK || mIsShownShareItem)) {
            if(getIntent().getBooleanExtra("APPLICATION_INTERFACE_IS_START_FROM_GPSDK", false)) {
                getIntent().removeExtra("APPLICATION_INTERFACE_IS_START_FROM_GPSDK");
            } else {
                finish();
            }
        }
        mOnSaveInstanceStateCalled = false;
        super.onResume();
    }

    @Override
    protected void onPause() {
        Logger.dx(this.getClass(), "onPause");
        Logger.i("GroupPlayBand", MainActivity.class.getSimpleName() + " onPause");
        super.onPause();
        // Band resources are released only when the activity is truly finishing and registered
        // them itself; resetting the flag prevents a second release.
        if (isFinishing() && mBandInterface != null && mFromStartActivityForExternalApp) {
            BandInterfaceRelease();
            BandCacheRelease();
            mFromStartActivityForExternalApp = false;
        }
    }

    @Override
    protected void onStop() {
        Logger.dx(this.getClass(), "onPause");
        super.onStop();

        // While a help state is active the connectivity receiver stays registered; otherwise it is
        // unregistered for interface values 0 and 1, which matches the registration in onStart.
        if (getHelpState() != 0) {
            Logger.logCallerInfo("return!!!");
        } else {
            switch (MessagingClient.DefaultInterface.value()) {
                case 0:
                case 1:
                    unregisterWifiReceiver();
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Exceptions, such as the IllegalArgumentException that unregisterReceiver throws for a
     * receiver that is not registered, are printed and swallowed, so repeated calls do not crash.
     */
    public void unregisterWifiReceiver() {
        try {
            if (mConnectivityChangeReceiver != null) unregisterReceiver(mConnectivityChangeReceiver);

        } catch (Exception ie) {
            ie.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.i(TAG, "onDestroy");
        WifiUtils.getInstance().getWifiListener().setActivity(null);
        WifiUtils.getInstance().getWifiListener().setSessionStarted(false);

        try {
            // Network teardown is skipped on a configuration change, when a new instance continues
            // the session. Only the first matching case runs: a hotspot started here is released
            // and the thread sleeps 500 ms; else a Wi-Fi connection whose SSID starts with
            // GroupPlay- is dropped; else the current AP is dropped if the disconnect alert was
            // shown.
            if (!isChangingConfigurations()) {
                /* make sure the hotspot gets shut down or the GroupPlay AP gets disconnected */
                if (WifiAPUtils.getInstance().isRvfHotspotEnabled()) {
                    WifiAPUtils.getInstance().releaseRvfHotspot();
                    Thread.sleep(500);
                } else if (WifiUtils.getInstance().isWifiEnabled() && WifiUtils.getInstance().getWifiSSID().startsWith("GroupPlay-")) {
                    WifiUtils.getInstance().disconnectFromCurrentAP();
                } else if (mWifiAlertShown) {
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

            // Session state is torn down unless this is a configuration change of an activity that
            // is not finishing. The extras on the current intent object are cleared so its launch
            // flags and ids are not read again.
            if (!isChangingConfigurations() || isFinishing()) {
                disableShareExperienceObjects();

                getIntent().replaceExtras((Bundle) null);
                Logger.logCallerInfo("clears old intent");


                Session.ClearLastSession();

                if (getSharedExperienceManager() != null) {
                    getSharedExperienceManager().disable();
                }
                // Interface value 2 also detaches the Wi-Fi delegate and calls
                // turnOxygenOnOff(false).
                switch (MessagingClient.DefaultInterface.value()) {
                    case 2:
                        WifiUtils.getInstance().setWifiMotherFatherOxygenDelegate(null);
                        WifiUtils.getInstance().turnOxygenOnOff(false);

                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The service stays bound while a help state is active, just as onStop keeps the receiver
        // registered in that case.
        if (getHelpState() == 0) {
            stopGroupPlayService();
        }

        super.onDestroy();
        Logger.logCallerInfo("--");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.logCallerInfo("");

        // Replacing the stored intent makes later getIntent reads, such as the check helpers'
        // extras and onResume's SDK check, see the new extras. Launch flags are recomputed with
        // the same precedence as onCreate, but band registration, the SDK flag and the service are
        // left as they are.
        setIntent(intent);
        mIsStartedByExternalApp = getIntent().hasExtra(URIS_TO_SHARE_FROM_EXTERNAL);
        if (fragmentExit != null) {
            fragmentExit.dismiss();
        }
        mIsStartedByMusicApp = getIntent().getBooleanExtra(IS_DJ_MODE_VIA_GROUP_PLAY, false);
        if (mIsStartedByExternalApp && mIsStartedByMusicApp) {
            mIsStartedByExternalApp = false;
        }

        mIsStartedByVideoApp = getIntent().getBooleanExtra(IS_SHARE_VIDEO_VIA_GROUP_PLAY, false);
        if (mIsStartedByExternalApp && mIsStartedByVideoApp) {
            mIsStartedByExternalApp = false;
        }

        mIsStartedByCamcoderApp = getIntent().getBooleanExtra(IS_SHARE_CAMCODER_VIA_GROUP_PLAY, false);
        if (mIsStartedByExternalApp && mIsStartedByCamcoderApp) {
            mIsStartedByExternalApp = false;
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment lastFragment = fragmentManager.findFragmentByTag(EXIT_CONFIRM_FRAGMENT_TAG);

        // The tag lookup keeps repeated back presses from stacking dialogs; this dialog uses
        // newInstance(0), while showDisconnectAlert uses newInstance(1) under its own tag.
        if (lastFragment == null) {
            ExitConfirmDialogFragment fragment = ExitConfirmDialogFragment.newInstance(0);
            fragment.show(getFragmentManager(), EXIT_CONFIRM_FRAGMENT_TAG);
            fragmentExit = fragment;
        }
    }

    protected void BandInterfaceRelease() {
        Logger.i("GroupPlayBand", "BandInterfaceRelease [MainActivity]  : " + mBandInterface);
        if (mBandInterface != null) {
            Logger.i("GroupPlayBand", "unregister()");
            mBandInterface.unregister();
        }
    }

    /**
     * Resets the inherited service and menu types, the App-level external-app registration and
     * both screen ids; onPause calls it after BandInterfaceRelease.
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
     * Installs a session received through the intent without a broker or manager, then stores its
     * manifest; the manager is built later, in onCreate's else branch or in
     * onRefreshSharedExperienceObjects.
     */
    private void onSessionFromNetwork(Session session) {
        setShareExperienceObjects(session, null, null);
        storeNewManifest(session.getManifest());
    }

    /**
     * WIFI disconnect, Exit session
     */
    protected boolean showDisconnectAlert() {
        // Returns false while finishing or after the first call, so callers stop the service and
        // relaunch only once. The first call also clears the last session and notifies
        // GroupPlaySessionClosingHandler before any dialog appears.
        if (isFinishing() || mWifiAlertShown)
            return false;

        mWifiAlertShown = true;

        Session.ClearLastSession();
        GroupPlaySessionClosingHandler.notifyTermination();
        FragmentManager fragmentManager = getFragmentManager();
        Fragment lastFragment = fragmentManager.findFragmentByTag(EXIT_WIFICLOSE_FRAGMENT_TAG);

        // If showing the fragment throws, for example IllegalStateException after the state was
        // saved, the same fragment's alert dialog is shown directly, and a failure there is only
        // printed. Either way the call reports true.
        if (lastFragment == null) {
            ExitConfirmDialogFragment fragment = ExitConfirmDialogFragment.newInstance(1);

            try {
                fragment.setCancelable(false);
                fragment.show(getFragmentManager(), EXIT_WIFICLOSE_FRAGMENT_TAG);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    fragment.createAlertDialog(this).show();
                } catch (Exception ie) {
                    ie.printStackTrace();
                }
            }
        }
        return true;
    }

    private void startGroupPlayService() {
        Logger.logCallerInfo("---");

        // Start reason 2 means an external app, 1 the music player and 0 anything else; the
        // external flag wins only when no music, video or camcorder extra cleared it. mConnection
        // receives the bound service.
        int startReason = 0;
        if (mIsStartedByExternalApp) {
            startReason = 2;
        } else if (mIsStartedByMusicApp) {
            startReason = 1;
        }

        GroupPlayService.StartNBindGroupPlayService(startReason, mConnection);
    }

    public void stopGroupPlayService() {
        Logger.logCallerInfo("stopsvc");
        GroupPlayService.StopNUnbindGroupPlayService(mConnection);
    }


    /**
     * Returns null when a session already exists or when createFreshSession throws; in the failure
     * case an error dialog is shown under TAG_SESSION_CRASH_DIALOG_FRAGMENT. The caller passes the
     * result straight to setShareExperienceObjects.
     */
    private Session prepareSession(ManifestGenerator mManifestGenerator) {
        Session session = null;
        Logger.wx(getClass(), "prepareSession");
        if (getSession() != null) {
            Logger.wx(getClass(), "prepareSession", "session already created, ignoring");
        } else {
            int hostSSIDHash = 1;
            String sourceName = Environment.getDeviceName();

            try {

                session = Session.createFreshSession(hostSSIDHash, mSessionPin, sourceName, mSessionName, mManifestGenerator.getManifest());

            } catch (Exception ie) {
                MessageDialogFragment fragment = MessageDialogFragment.newInstance(R.string.tag_drm_document);
                fragment.show(MainActivity.this.getFragmentManager(), TAG_SESSION_CRASH_DIALOG_FRAGMENT);
            }
        }

        return session;
    }

    /**
     * Generate the manifest from a placeholder file
     */
    private void newManifestGeneration() {
        // Does nothing when a manifest already exists or when isManifestGenerated reports true.
        if (getManifest() != null) {
            Logger.dx(getClass(), "startManifestGeneration", "manifest already generated");
        } else if (!isManifestGenerated()) {
            ArrayList<Uri> documents = new ArrayList<Uri>();


            File unsupportedFile = null;
            // Writes a small fixed text file in the temp directory so the generator has exactly
            // one document to process. A write failure is printed, and the file's Uri is still
            // added.
            String filePath = FileTools.getTempDir().getAbsolutePath() + "/unsupported_file.UNSUPPORTED_FILE";
            unsupportedFile = new File(filePath);

            if (unsupportedFile != null) {
                FileWriter fileWriter = null;
                try {
                    fileWriter = new FileWriter(unsupportedFile);
                    if (fileWriter != null) {
                        fileWriter.write("GP20");
                    }
                } catch (Exception fe) {
                    fe.printStackTrace();
                } finally {
                    if (fileWriter != null) {
                        try {
                            fileWriter.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            documents.add(Uri.fromFile(unsupportedFile));
            startNewManifestGeneration("GroupPlay", documents);

        }
    }

    @Override
    public void onManifestGenerationComplete(ManifestGenerator mManifestGenerator) {
        Logger.dx(getClass(), "onCreateManifestComplete", null, "manifest", mManifestGenerator.getManifest());
        Logger.logCallerInfo("SHE");


        Session session;
        // A new session is created from the generated manifest only when none exists. It is
        // installed before the superclass callback so that callback runs with the session set;
        // otherwise only the superclass runs.
        if (getSession() == null) {
            Logger.logCallerInfo("SHE");
            session = prepareSession(mManifestGenerator);
            setShareExperienceObjects(session, null, null);

            super.onManifestGenerationComplete(mManifestGenerator);

        } else {
            super.onManifestGenerationComplete(mManifestGenerator);
        }
    }

    /*
     * Without a generator, objects are rebuilt from the stored manifest.
     * With a generator, they are created from its manifest and mapped paths
     * if no SharedExperienceManager exists yet.
     */
    @Override
    protected void onRefreshSharedExperienceObjects(ManifestGenerator mManifestGenerator) {
        if (mManifestGenerator == null) {
            ContentMap contentMap = new ContentMap(getManifest());
            ContentBroker contentBroker = new ContentBroker(App.getMessagingClient(), getSession(), contentMap);
            SharedExperienceManager sharedExperienceManager = new SharedExperienceManager(App.getMessagingClient(), getSession(), contentMap);

            setShareExperienceObjects(getSession(), contentBroker, sharedExperienceManager);
        } else {
            if (getSharedExperienceManager() == null) {
                ContentMap contentMap = new ContentMap(mManifestGenerator.getManifest());
                // Each mapping from the generator, html path to content id, is copied into the new
                // ContentMap before the broker and manager are built on top of it.
                for (Map.Entry<String, String> addItem : mManifestGenerator.getMappedPaths().entrySet()) {
                    String htmlPath = addItem.getKey();
                    String contentId = addItem.getValue();
                    contentMap.addItemMapping(htmlPath, contentId);
                }

                ContentBroker contentBroker = new ContentBroker(App.getMessagingClient(), getSession(), contentMap);
                SharedExperienceManager sharedExperienceManager = new SharedExperienceManager(App.getMessagingClient(), getSession(), contentMap);
                setShareExperienceObjects(getSession(), contentBroker, sharedExperienceManager);
            }
        }
    }

    @Override
    public void onManifestGenerationProgress(ManifestGenerator mManifestGenerator) {
        ProgressDialogFragment dialogFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG_FRAGMENT);

        super.onManifestGenerationProgress(mManifestGenerator);
        if (dialogFragment != null) {
            // The ratio, expected in 0..1, becomes a truncated integer percent: 0.456 gives 45.6,
            // which casts to 45.
            int percentage = (int) (mManifestGenerator.getProgressRatio() * 100.0f);
            dialogFragment.setProgressPercentage(percentage);
        }
    }

    @Override
    protected void onManifestUpdated(ManifestGenerator mManifestGenerator) {
        // A pending service type is acted on once and then cleared together with the menu type, so
        // later updates skip it. Images map to selection 3 and documents to 6; music, video and
        // camcorder types launch their app; External_App launches the part of the peer screen id
        // before the first colon, so "a:b" gives "a".
        if (mServiceType != null) {
            if ("MyImages".equals(mServiceType)) {
                mContentShareSelection = 3;
            } else if ("MyDocumentPages".equals(mServiceType)) {
                mContentShareSelection = 6;
            } else if ("MUSIC_LIVE_SHARE_SCREEN".equals(mServiceType)) {
                IntentMusicLiveShareReceiver("com.samsung.groupcast", null);
            } else if ("ShareVideo".equals(mServiceType)) {
                IntentShareVideo("", "");
            } else if ("GroupCamcoder".equals(mServiceType)) {
                IntentGroupCamcoder("", "");
            } else if ("External_App".equals(mServiceType)) {
                App app = ((App) getApplication());
                app.startLaunchActivity(App.getPeerScreenId().split(":")[0]);
            }

            mServiceType = null;
            mMenuType = null;
        }
        // The launch-source jump and the progress dismissal run on every manifest update, not only
        // the first.
        checkAndJumpToOthers();

        dismissProgressDialog();
    }

    private void checkAndJumpToOthers() {
        // Only the first set flag acts, checked in the order external, music, video, camcorder,
        // SDK; an external launch acts here only when music is also set. Each check helper clears
        // its own flag, so a second manifest update does not launch the same app twice.
        if (mIsStartedByExternalApp) {
            if (mIsStartedByExternalApp && mIsStartedByMusicApp) {
                checkMusicLiveShareProcess();
            }
        } else if (mIsStartedByMusicApp) {
            checkMusicLiveShareProcess();
        } else if (mIsStartedByVideoApp) {
            checkShareVideoProcess();
        } else if (mIsStartedByCamcoderApp) {
            checkShareCamcoderProcess();
        } else if (mIsStartFromGPSDK) {
            startAction(mGPSDKType, mGPSDKNextAction);
        }
    }

    private void dismissProgressDialog() {
        //Dismiss Progress--
        ProgressDialogFragment dialogFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG_FRAGMENT);
        // An IllegalStateException from dismissing after the state was saved is ignored.
        if (dialogFragment != null) {
            try {
                dialogFragment.dismiss();
            } catch (IllegalStateException e) {
            }
        }
    }

    public void startAction(int type, String action) {
        switch (type) {
            case 0:
            case 1:
            case 2:
                {
                    // bring the app's task to front if running, otherwise launch it
                    ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    // Types 0 to 2 behave the same. The first running task whose base activity
                    // belongs to package action is moved to the front with MOVE_TASK_WITH_HOME,
                    // and the method returns. Otherwise the package's launch intent is started if
                    // one exists.
                    List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
                    ActivityManager.RunningTaskInfo rap;

                    Iterator<ActivityManager.RunningTaskInfo> it = recentTasks.iterator();
                    while (it.hasNext()) {
                        rap = (ActivityManager.RunningTaskInfo) it.next();
                        if (rap.baseActivity.getPackageName().equals(action)) {
                            activityManager.moveTaskToFront(rap.id, ActivityManager.MOVE_TASK_WITH_HOME);
                            return;
                        }
                    }
                    Intent intent = getPackageManager().getLaunchIntentForPackage(action);
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onManifestChanged(SharedExperienceManager source, Session session, Manifest oldManifest, Manifest newManifest) {
        super.onManifestChanged(source, session, oldManifest, newManifest);
    }

    @Override
    protected void onManifestCreationFailed() {
        // showCreateSessionFailureDialog skips when the activity is already finishing, so it must
        // run before finish(); any progress dialog is dismissed first.
        Logger.wx(getClass(), "Manifest storing failed!");
        ProgressDialogFragment dialogFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG_FRAGMENT);
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
        showCreateSessionFailureDialog();
        finish();
    }

    private void showCreateSessionFailureDialog() {
        // The tag lookup keeps a second copy of the failure dialog from being shown.
        if ((!isFinishing()) && getFragmentManager().findFragmentByTag(TAG_CREATE_SESSION_FAILURE) == null) {
            MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance(R.string.session_creator_create_session_failure);
            dialogFragment.show(getFragmentManager(), TAG_CREATE_SESSION_FAILURE);
        }
    }

    private void checkShareVideoProcess() {
        String mPath, mUri;
        // getExtras() is non-null here because the video flag is true only when its boolean extra
        // is present. Clearing the flag and setting mIsShownShareItem makes onResume finish this
        // activity on the next return.
        mPath = getIntent().getExtras().getString("filePath");
        mUri = getIntent().getExtras().getString("uri");

        mIsStartedByVideoApp = false;
        mIsShownShareItem = true;
        IntentShareVideo(mPath, mUri);
    }

    private void checkShareCamcoderProcess() {
        String mPath, mUri;
        // Same as the video path, but clears the camcorder flag and hands the filePath and uri
        // extras to IntentGroupCamcoder.
        mPath = getIntent().getExtras().getString("filePath");
        mUri = getIntent().getExtras().getString("uri");

        mIsStartedByCamcoderApp = false;
        mIsShownShareItem = true;
        IntentGroupCamcoder(mPath, mUri);
    }

    private void checkMusicLiveShareProcess() {
        // A missing or empty playlist is passed on as null rather than as an empty list; clearing
        // the music flag and setting mIsShownShareItem has the same effect on onResume as the
        // video path.
        ArrayList<Uri> playList = getIntent().getParcelableArrayListExtra(URIS_TO_SHARE_FROM_EXTERNAL);

        mIsStartedByMusicApp = false;
        mIsShownShareItem = true;
        if ((playList != null) && (playList.size() > 0)) {
            IntentMusicLiveShare("com.sec.android.app.musicplayer", playList);
        } else {
            IntentMusicLiveShare("com.sec.android.app.musicplayer", null);
        }
    }

    private void IntentMusicLiveShare(String strComponentName, ArrayList<Uri> playList) {
        String userName;

        // The user name comes from the hybrid channel's user info once the manager exists;
        // otherwise Environment supplies it.
        if (getSharedExperienceManager() != null && getSharedExperienceManager().getHybridChannel() != null) {
            userName = getSharedExperienceManager().getHybridChannel().getUserInfo().getName();
        } else {
            userName = Environment.getUserName();
        }
        try {
            Intent intent = IntentTools.getMusicLiveShareIntent(userName, mSessionName,
                    strComponentName, playList, mNfcMsg);

            try {
                // A null playlist with a component other than the music player resets the
                // launchedAlready marker, so calls such as the one from onManifestUpdated always
                // start the activity. Calls naming the music player start it only once per intent.
                if ((playList == null) && (strComponentName != null) && (!"com.sec.android.app.musicplayer".equals(strComponentName))) {
                    getIntent().putExtra("launchedAlready", false);
                }

                if (!getIntent().getBooleanExtra("launchedAlready", false)) {
                    startActivityForResult(intent, RequestCode.MUSIC_LIVE_SHARE_PICKER);
                    getIntent().putExtra("launchedAlready", true);
                }
            } catch (ActivityNotFoundException ae) {
                ae.printStackTrace();
                // Rethrown to the outer catch, which logs and shows a toast instead of letting the
                // exception escape.
                throw ae;
            }
        } catch (ActivityNotFoundException ie) {
            Logger.dx(this.getClass(), "#### is not MusicServerActivity.apk install ####");
            Toast.makeText(getToastContext(), R.string.hardcoded_not_implemented, Toast.LENGTH_LONG).show();
        }
        // Every call, whether it succeeds or not, clears the external flag.
        mIsStartedByExternalApp = false;
    }

    private Context getToastContext() {
        Context ctx = this;
        if (ctx == null) {
            ctx = App.getInstance().getApplicationContext();
        }
        return ctx;
    }


    /**
     * Called for the close-notification broadcast. It saves stats, clears disclaimer
     * confirmations, stops the service without a connection and clears the last session before
     * finishing.
     */
    public void endGroupPlay() {
        StatLog.getInstance().saveData();
        DisclaimerDialogFragment.clearConfirms();
        GroupPlayService.StopNUnbindGroupPlayService(null);
        Session.ClearLastSession();
        finish();
    }


    private final boolean preventAPStateListen = false;


    /**
     * Set and cleared only by mConnection's callbacks.
     */
    private GroupPlayService mService;

    /**
     * Passed to StartNBindGroupPlayService and StopNUnbindGroupPlayService; the binder is cast to
     * GroupPlayBinder to obtain the service instance.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName cn) {
            Logger.logCallerInfo("---");
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            Logger.logCallerInfo("---");
            mService = ((GroupPlayService.GroupPlayBinder) binder).getService();
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.logCallerInfo("onSaveInstanceState()");
        // The marker, the SDK flag and the elapsed-realtime stamp let onCreate and onResume
        // recognise a recreation within one second, so the new instance is not finished as if the
        // user had returned.
        outState.putBoolean(KEY_IS_SAVEINSTANCE_CALLED, true);
        outState.putBoolean("APPLICATION_INTERFACE_IS_START_FROM_GPSDK", mIsStartFromGPSDK);
        outState.putLong(KEY_SAVEINSTANCE_CALLED_TIME, SystemClock.elapsedRealtime());
        super.onSaveInstanceState(outState);
    }
}
