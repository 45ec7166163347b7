package com.samsung.groupcast.viewer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.samsung.groupcast.GroupPlayManager;
import com.samsung.groupcast.R;
import com.samsung.groupcast.application.RequestCode;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.application.ObjectStore;
import com.samsung.groupcast.main.MainActivity;
import com.samsung.groupcast.messaging.Channel;
import com.samsung.groupcast.messaging.NfcMsg;
import com.samsung.groupcast.messaging.v1.PageCommandV1;
import com.samsung.groupcast.net.wifi.RvfManager;
import com.samsung.groupcast.net.wifi.WifiUtils;
import com.samsung.groupcast.requests.Progress;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.session.controller.CollagePageManifestGenerator;
import com.samsung.groupcast.session.controller.ContentBroker;
import com.samsung.groupcast.session.controller.ContentDeliveryManagerDelegate;
import com.samsung.groupcast.session.controller.ContentListener;
import com.samsung.groupcast.session.controller.ContentPrefetcher;
import com.samsung.groupcast.session.controller.ContentRequest;
import com.samsung.groupcast.session.controller.ManifestGenerator;
import com.samsung.groupcast.session.controller.SharedExperienceManager;
import com.samsung.groupcast.session.model.CurrentPage;
import com.samsung.groupcast.session.model.Manifest;
import com.samsung.groupcast.session.model.PageEditNode;
import com.samsung.groupcast.session.model.PageState;
import com.samsung.groupcast.session.model.PageStateNode;
import com.samsung.groupcast.session.model.ParticipantInfo;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.session.model.SessionSummary;
import com.samsung.groupcast.session.storage.StorageAgent;
import com.samsung.groupcast.session.storage.StoreManifestListener;
import com.samsung.groupcast.session.storage.StoreManifestRequest;
import com.samsung.groupcast.start.StartActivity;
import com.samsung.groupcast.utility.Verify;
import com.sec.android.band.BandActivity;
import com.sec.android.band.BandInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Implements the broker, manager, content-delivery and generator delegate interfaces itself, so
 * the objects it owns call back into this activity; subclasses react through the empty protected
 * hooks near the end rather than by replacing these callbacks.
 */
public class SharedExperienceActivity extends BandActivity implements NfcAdapter.CreateNdefMessageCallback,
        Handler.Callback, ContentBroker.ContentBrokerDelegate, SharedExperienceManager.SharedExperienceManagerDelegate,
        ContentDeliveryManagerDelegate, ManifestGenerator.ManifestGeneratorDelegate {

    /**
     * Saved with ObjectStore.getHash() so that onRestoreInstanceState can tell whether the store
     * that holds the retained objects is still the one that issued the ids; if the hash is missing
     * or no longer valid, the activity finishes.
     */
    protected final static String KEY_OBJECT_STORE_HASH = "OBJECT_STORE_HASH";

    /**
     * Bundle keys for the ids returned by ObjectStore.retain; each id is present only when its
     * object was non-null at save time, and each is released exactly once, either on restore or by
     * the next save or destroy.
     */
    protected final static String KEY_SESSION_STORE_ID = "SESSION_STORE_ID";
    protected final static String KEY_CONTENT_BROKER_STORE_ID = "CONTENT_BROKER_STORE_ID";
    protected final static String KEY_SHARED_EXPERIENCE_MANAGER_STORE_ID = "SHARED_EXPERIENCE_MANAGER_STORE_ID";
    protected final static String KEY_MANIFEST_GENERATOR_STORE_ID = "MANIFEST_GENERATOR_STORE_ID";

    /**
     * Intent extra and its three known values; any value other than HELP_DISABLED, including an
     * unknown one, makes onResume, onPause and onDestroy skip their session work.
     */
    public static final String HELP_ENABLED_FLAG = "HELP";
    public static final int HELP_DISABLED = 0;
    public static final int HELP_ENABLED_ALL = 1;
    public static final int HELP_ENABLED_MUSIC_ONLY = 2;
    /**
     * Assigned to mServiceType only for the duration of the IntentMusicLiveShareReceiver call in
     * onNdefDiscovered, then reset to null.
     */
    public static final String MUSIC_LIVE_SHARE_SCREEN_ID = "MUSIC_LIVE_SHARE_SCREEN";
    public static final String MUSIC_LIVE_SHARE_PKG_NAME = "com.sec.android.app.mediasync";

    private final static String TAG = Logger.getTag(SharedExperienceActivity.class);

    /* private lifecycle fields */
    private boolean mPaused = true;
    /**
     * The bundle from the most recent onSaveInstanceState; its ids are still retained in
     * ObjectStore, so the next save or a final destroy must release them, while a restore clears
     * this field because restore has already consumed the ids.
     */
    private Bundle mLastSave;

    /* private share experience fields */
    private Session mSession;
    private ContentBroker mContentBroker;
    private SharedExperienceManager mSharedExperienceManager;
    private ContentPrefetcher mContentPrefetcher;

    /**
     * Non-null only while a manifest store is in flight; it is invalidated on pause or
     * stopManifestUpdate and cleared when its listener fires.
     */
    private StoreManifestRequest mStoreManifestRequest;

    /**
     * Acts as the single-operation lock for manifest edits: every start method does nothing while
     * it is non-null, and it is cleared only by stopManifestUpdate or after the store finishes.
     */
    private ManifestGenerator mManifestGenerator;
    /**
     * Set from a peer's screen id (third segment) before onManifestUpdated is called, or set
     * briefly for the launch of the MUSIC_LIVE_SHARE_PKG_NAME app; read by subclasses.
     */
    protected String mServiceType = null;
    protected String mMenuType = null;
    private Context mContext;
    /**
     * Simple class name of the concrete activity, compared with App.isTopActivity so that band and
     * external callbacks act only in the instance that is currently on top.
     */
    private String mCurrentActivityName;

    protected String mSessionName;

    /* small customization of fields for live sharing help mode */
    protected boolean mIsHelpEnabled = false;
    protected boolean mIsStartedByExternalApp;
    /**
     * Read from the intent in onCreate, overwritten by onNewIntent and restored from saved state;
     * decides whether the lifecycle methods touch the shared objects.
     */
    private int mHelpState = HELP_DISABLED;

    /**
     * Guards both maps below; broker callbacks and register/unregister calls all read or change
     * them under this lock.
     */
    private final Object mContentDeliveryLock = new Object();
    /**
     * Content id to the listeners waiting for it; a list is removed only when its last listener
     * unregisters, never on completion or abort.
     */
    private final HashMap<String, LinkedList<ContentDeliveryListener>> mContentDeliveryListeners = new HashMap<String, LinkedList<ContentDeliveryListener>>();
    /**
     * Content id to its single active or completed request; successful requests stay here so later
     * registrations are answered from the cache, while failed ones are removed.
     */
    private final HashMap<String, ContentRequest> mContentRequests = new HashMap<String, ContentRequest>();

    protected WifiUtils mWifiUtils;
    protected GroupPlayManager mGp;
    protected BandInterface mBandInterface;
    private GroupPlayManager.ExternalEventHandler mExternalEventHandler;

    /**
     * Attached to every request this activity starts; it snapshots the listeners under the lock
     * and calls them outside it, so a listener that unregisters from inside the callback does not
     * change the list being walked.
     */
    private final ContentListener mContentListener = new ContentListener() {
        @Override
        public void onProgress(ContentRequest request, Progress progress) {
            final String contentId = request.getContentId();
            final LinkedList<ContentDeliveryListener> listeners = new LinkedList<ContentDeliveryListener>();
            synchronized (mContentDeliveryLock) {
                LinkedList<ContentDeliveryListener> entries = mContentDeliveryListeners.get(request.getContentId());
                if (entries != null) {
                    for (ContentDeliveryListener listener : entries) {
                        listeners.add(listener);
                    }
                }
            }
            // Walks the local copy only; removing from it empties the snapshot and leaves the
            // registered listeners in place for later progress and completion.
            for (Iterator<ContentDeliveryListener> iterator = listeners.iterator(); iterator.hasNext();) {
                final ContentDeliveryListener listener = iterator.next();
                listener.onContentDeliveryProgress(contentId, progress);
                iterator.remove();
            }
        }

        @Override
        public void onComplete(ContentRequest request, Result result, String path) {
            final String contentId = request.getContentId();
            final LinkedList<ContentDeliveryListener> listeners = new LinkedList<ContentDeliveryListener>();
            synchronized (mContentDeliveryLock) {
                LinkedList<ContentDeliveryListener> entries = mContentDeliveryListeners.get(contentId);
                if (entries != null) {
                    for (ContentDeliveryListener listener : entries) {
                        listeners.add(listener);
                    }
                }
                // Failed results never reach listeners, and the listeners stay registered, so a
                // retry that later succeeds will still notify them.
                if (Result.SUCCESS != result) {
                    // Dropping the failed request lets the next onRegisterForContentDelivery
                    // create a fresh one instead of finding a dead entry.
                    mContentRequests.remove(contentId); // clear failed entry
                    Manifest manifest = mSession.getManifest();
                    // If the item has left the manifest, for example after a page was deleted,
                    // nothing more is requested for it.
                    if (manifest.getItem(contentId) == null) {
                        return; // no request necessary
                    }
                    // Only TIMEOUT_ERROR is retried; every other failure ends here with the entry
                    // removed and no new request.
                    switch (result) {
                        case TIMEOUT_ERROR:
                            if (mContentBroker != null) {
                                // automatically retry on timeouts
                                ContentRequest retry = mContentBroker.createContentRequest(contentId);
                                // The retry goes into mContentRequests under the same id with the
                                // same listener, so timeouts keep retrying until a different
                                // result arrives or the broker returns null.
                                if (retry != null) {
                                    retry.addListener(mContentListener);
                                    mContentRequests.put(contentId, retry);
                                    retry.start();
                                }
                            }
                            break;
                    }
                    return; // failures are not reported to listeners
                }
            }
            // On success the request stays in mContentRequests as completed, and each listener
            // that was registered when the result arrived gets the path once.
            for (Iterator<ContentDeliveryListener> iterator = listeners.iterator(); iterator.hasNext();) {
                final ContentDeliveryListener listener = iterator.next();
                listener.onContentDeliveryComplete(contentId, result, path);
                iterator.remove();
            }
        }
    };

    /** Set before onCreate by a screen that may turn to landscape whatever App says. */
    public boolean landscapeEnable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.dx(getClass(), "onCreate");
        super.onCreate(savedInstanceState);
        // Forces portrait unless this screen opted in through landscapeEnable or App allows
        // landscape globally; it is skipped when portrait is already requested, to avoid a
        // redundant call.
        if (!landscapeEnable && !App.isLandscapeEnabled() && ActivityInfo.SCREEN_ORIENTATION_PORTRAIT != getRequestedOrientation()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Defaults to HELP_DISABLED when the extra is absent, so a normal launch does the full
        // session work in the lifecycle methods.
        mHelpState = getIntent().getIntExtra(HELP_ENABLED_FLAG, HELP_DISABLED);

        switch (mHelpState) {
            case HELP_DISABLED:
                break;

            case HELP_ENABLED_ALL:
                break;

            case HELP_ENABLED_MUSIC_ONLY:
                break;

            // An unknown value is reported by toast and log but kept in mHelpState, so the session
            // work stays skipped for it, as in the help states.
            default:
                Toast.makeText(getApplicationContext(), "WRONG help state!!!", Toast.LENGTH_LONG).show();
                Logger.logCallerInfo("WRONG HELP");
                break;
        }

        /* group play service initialization */
        mContext = this;
        // Keeps only the part after the last dot; for example "x.y.ViewerActivity" becomes
        // "ViewerActivity", the form used both for App.setTopActivity and as the middle segment of
        // screen ids.
        String activityName = getComponentName().getClassName();
        mCurrentActivityName = activityName.substring(activityName.lastIndexOf(".") + 1);
        mWifiUtils = WifiUtils.getInstance();
        mBandInterface = getBandInterface();
        // These band callbacks all check App.isTopActivity first, because every instance of this
        // class registers its own callback and only the visible one should respond.
        mBandInterface.setBandCallback(new BandInterface.BandEventHandler() {
            @Override
            public int onPreNdefDiscovered() {
                // -1 is returned when this activity does not take the event; each branch that
                // handles the event sets it to 0.
                int callbackResult = -1;

                if (!App.isTopActivity(mCurrentActivityName)) {
                    // not the activity holding shared content (e.g. just splash)
                    // don't send any information
                    Log.i("GroupPlayBand", "isTopActivity false!");
                } else if (App.HAS_EXTERNAL_APP()) {
                    Log.i("GroupPlayBand", "HAS_EXTERNAL_APP!");
                    // The external-app flag is consumed here, so it only affects one pre-discovery
                    // event.
                    App.SET_EXTERNAL_APP(false);
                    if (App.isTopActivity(mCurrentActivityName)) {
                        callbackResult = 0;
                    }
                } else {
                    // there is no external app to handle the band event, we
                    // will handle it
                    App app = (App) getApplication();
                    // While the MUSIC_LIVE_SHARE_PKG_NAME package is running, the result stays -1
                    // and this activity does not claim the event.
                    if (app.isRunning(MUSIC_LIVE_SHARE_PKG_NAME)) {
                        // Music Live Share is running: do nothing
                        Log.i("GroupPlayBand", "MLS is running!");
                        Log.i("GroupPlayBand", "for MLS Externl app issue (MusicServerActivity is not External app.)");
                    } else if (app.isForeground(mContext.getPackageName())) {
                        Log.i("GroupPlayBand", "I'm in foreground!");
                        callbackResult = 0;
                    } else if (App.IsSbeamOrGalleryForeground()) {
                        Log.i("GroupPlayBand", "sbeam or gallery is foreground!");
                        callbackResult = 0;
                    } else {
                        Log.i("GroupPlayBand", "I'm in background!");
                        // When the app is in the background, its task is brought to the front and
                        // the event is still accepted with 0.
                        app.moveToTaskForeGround(mContext.getPackageName());
                        callbackResult = 0;
                    }
                }

                return callbackResult;
            }

            @Override
            public NdefMessage onRequestNdefMessage() {
                return null;
            }

            @Override
            public int onNdefDiscovered(String Ssid, String Bssid, String Password, String peerServiceInfo) {
                // receive data from discovered Peer
                Log.d("GroupPlayBand", "onNdefDiscovered");
                // Cleared on every discovery, whether or not this activity is on top.
                App.SET_EXTERNAL_APP(false);
                if (!App.isTopActivity(mCurrentActivityName)) {
                    // not the activity holding shared content (just splash)
                    // we dont care about this band message

                } else {
                    // A peer whose BSSID is set and differs from the Wi-Fi BSSID we are connected
                    // to belongs to another group; a station ignores it, but a hotspot host goes
                    // on.
                    if (Bssid != null && !Bssid.equals("00:00:00:00:00:00") && WifiUtils.getInstance().getWifiBSSID() != null
                            && !Bssid.equalsIgnoreCase(WifiUtils.getInstance().getWifiBSSID())) {
                        Log.i("GroupPlayBand", "other Group return [" + Bssid + "/" + WifiUtils.getInstance().getWifiBSSID() + "]");
                        if (!RvfManager.getInstance().isRvfHotspotEnabled()) {
                            // peer is in another group and I am not the host
                            return 0;
                        }
                    }

                    // Without the hotspot and without Wi-Fi there is no network to share, so the
                    // event is only logged.
                    if (!RvfManager.getInstance().isRvfHotspotEnabled() && !WifiUtils.getInstance().isWifiEnabled()) {
                        Log.i("GroupPlayBand", "My network is disconnected by user! return~!");
                    } else {
                        // Own screen id: "package:activity" or, when a subclass reports a feature,
                        // "package:activity:feature"; a screen id registered by an external app
                        // replaces it when one exists.
                        String MyScreenId;
                        // get current screenId.
                        if (!App.isRegister_Extra_App() || App.getScreenId() == null) {// if there is no external app, or it has sent no screen yet
                            // get current activity name
                            if (getCurrentActivityName() != null) {// if there is a sub feature
                                MyScreenId = mContext.getPackageName() + ":" + mCurrentActivityName + ":"
                                        + getCurrentActivityName();
                            } else {
                                MyScreenId = mContext.getPackageName() + ":" + mCurrentActivityName;
                            }
                        } else {
                            // external app: get screen id registered by it.
                            MyScreenId = App.getScreenId();
                        }

                        // Segment count matters below: two segments mean a plain screen, three or
                        // more mean a local service or feature.
                        String[] MyScreenId_splited = MyScreenId.split(":");
                        String PeerScreenId = null;

                        // The peer's screen id is the last ';'-separated chunk, matching how
                        // onConfiguration builds its chunk; for example "summary;pin;pkg:Main"
                        // gives "pkg:Main". It is stored for use below and by onGpUpdate.
                        if (peerServiceInfo != null) {
                            // peer screen id is the last part of the peer service info
                            String[] chunk_splitted = peerServiceInfo.split(";");
                            PeerScreenId = chunk_splitted[chunk_splitted.length - 1];
                            App.setPeerScreenId(PeerScreenId);
                        }

                        Log.d("GroupPlayBand", "NDEF_DISCOVERD RECEIVED SCREENID:" + PeerScreenId);
                        Log.d("GroupPlayBand", "[GP] receive onNdefDiscovered : " + mContext.getClass().getSimpleName());
                        Log.d("GroupPlayBand", "         isRegister_Extra_App:" + App.isRegister_Extra_App());

                        // With an external app registered, the peer's screen id is handed to it by
                        // broadcast and no launch decision is made here.
                        if (App.isRegister_Extra_App()) {
                            // case 1. I have a external app
                            Log.d("GroupPlayBand", "I have External App ");
                            Bundle bundle = new Bundle();
                            bundle.putString("com.samsung.groupcast.extra.SCREEN_ID", PeerScreenId);

                            // send broadcast for the external app
                            Intent in = new Intent("com.samsung.groupcast.action.GP_SERVICE");
                            in.putExtras(bundle);
                            sendBroadcast(in);

                            Log.d("GroupPlayBand", "[GP] send GroupPlayManager.GP_SERVICE");
                            Log.d("GroupPlayBand", "     SCREENID : " + PeerScreenId);

                        } else {
                            // case 2. I have no external app.
                            Log.d("GroupPlayBand", "I don't have External App");

                            // Reads back the value stored just above; it is null when
                            // peerServiceInfo was absent and no earlier value is pending.
                            if (App.getPeerScreenId() == null) {
                                Log.d("GroupPlayBand", "SCREENID is null return");
                            } else {
                                String[] PeerScreenId_splited = App.getPeerScreenId().split(":");
                                Log.d("GroupPlayBand", "[" + mContext.getClass().getSimpleName() + "] split_data[0] :"
                                        + PeerScreenId_splited[0]);
                                Log.d("GroupPlayBand", "[" + mContext.getClass().getSimpleName() + "] split_data[1] :"
                                        + (PeerScreenId_splited.length > 1 ? PeerScreenId_splited[1] : null));

                                // A first segment other than our own package means the peer's
                                // screen belongs to an external app.
                                if (!PeerScreenId_splited[0].equals(getPackageName())) {
                                    // case 2.1 peer has an external app, I don't

                                    Log.d("GroupPlayBand", "peer have external App.");
                                    if (MyScreenId_splited[0].equals(getPackageName())) {
                                        // case 2.1.1. I am main or local service
                                        Log.d("GroupPlayBand", "I'm Main or local service.");
                                        // Three or more segments mean this device is in a local
                                        // service, which takes priority, so nothing is launched.
                                        if (MyScreenId_splited.length >= 3) {
                                            // local service: nothing to do
                                            Log.d("GroupPlayBand", "I'm local service. return");
                                            return 0;
                                        }
                                    }

                                    // case 2.1.2 if external app is MLS, execute
                                    // MusicLiveShare, else execute external app
                                    if (MUSIC_LIVE_SHARE_PKG_NAME.equals(PeerScreenId_splited[0])) {
                                        Log.d("GroupPlayBand", "peer is MLS.");
                                        // The MUSIC_LIVE_SHARE_PKG_NAME app is started only if it
                                        // is not already running; its channel comes from the
                                        // peer's third segment when present.
                                        App app = (App) mContext.getApplicationContext();
                                        if (!app.isRunning(MUSIC_LIVE_SHARE_PKG_NAME)) {
                                            mServiceType = MUSIC_LIVE_SHARE_SCREEN_ID;
                                            if (PeerScreenId_splited.length > 2) {
                                                mMenuType = PeerScreenId_splited[2];
                                            }
                                            IntentMusicLiveShareReceiver("com.samsung.groupcast", null);// start MusicLiveShare
                                        }
                                        // The pending peer id and the two temporary fields are
                                        // reset whether or not a launch happened.
                                        App.setPeerScreenId(null);
                                        mServiceType = null;
                                        mMenuType = null;
                                    } else {
                                        // external app is other (e.g. 3D Gallery)
                                        Log.d("GroupPlayBand", "peer is other externl app");
                                        try {
                                            App app = (App) getApplication();
                                            // Any other external package is launched by name; a
                                            // missing activity is logged instead of ending the
                                            // callback.
                                            app.startLaunchActivity(PeerScreenId_splited[0]);
                                        } catch (ActivityNotFoundException anfe) {
                                            Log.d("GroupPlayBand", "[GP] Error : startActivity()");
                                        }
                                    }
                                } else {
                                    // case 2.2 Peer has a local activity service
                                    if (PeerScreenId_splited.length > 2 && MyScreenId_splited.length <= 2) {
                                        // there is local service in peer screen
                                        // that didn't exist in my screen. update
                                        // service type and manifest.
                                        mServiceType = PeerScreenId_splited[2];
                                        // Only when the peer has a feature segment and we do not:
                                        // the subclass hook receives the peer's feature through
                                        // mServiceType together with the current generator, which
                                        // may be null.
                                        onManifestUpdated(mManifestGenerator);
                                    }
                                }
                            }
                        }
                    }
                }

                // Every path that reaches the end reports 0, including the ones that returned
                // early or did nothing.
                return 0;
            }

            @Override
            public int onNetworkStatus(String status) {

                return 0;
            }

            @Override
            public int onConfiguration(String ssid, String bssid, String PeerScreenId, String defSsid, String defBssid,
                    String defPassphrase, String defEncryption, String defAuthentication, boolean newConnection) {
                // Runs when a peer's configuration arrives; it decides whether to publish our
                // session through setServiceInfo and with what chunk.
                App.SET_EXTERNAL_APP(false);
                if (!App.isTopActivity(mCurrentActivityName)) {
                    // not the activity holding shared content (just splash)
                    // we dont care about this band message

                } else {
                    Log.i("GroupPlayBand", "onConfiguration [" + bssid + "/" + WifiUtils.getInstance().getWifiBSSID() + "]");
                    // Same other-group test as in onNdefDiscovered; a station stops here, while a
                    // host continues only if the peer's screen id is absent or its second segment
                    // is StartActivity.
                    if (bssid != null && !bssid.equals("00:00:00:00:00:00") && WifiUtils.getInstance().getWifiBSSID() != null
                            && !bssid.equalsIgnoreCase(WifiUtils.getInstance().getWifiBSSID())) {
                        Log.i("GroupPlayBand", "other Group [" + bssid + "/" + WifiUtils.getInstance().getWifiBSSID() + "]");
                        if (!RvfManager.getInstance().isRvfHotspotEnabled()) {
                            // peer is in another group and I am a station
                            Log.i("GroupPlayBand", "return : I'm STA");
                            return 0;
                        } else {
                            // My network is Mobile AP and peer is on another AP:
                            // go on only when the peer is at StartActivity
                            if (PeerScreenId != null) {
                                // A peer id with a single segment, or one not at StartActivity,
                                // ends the call, so a host only reaches other-group peers that are
                                // on the start screen.
                                String[] data2 = PeerScreenId.split(":");
                                if (data2.length <= 1 || !data2[1].equals(StartActivity.class.getSimpleName())) {
                                    Log.i("GroupPlayBand", "return~!");
                                    return 0;
                                }
                            }
                            // A host reaching this point still publishes service info below for
                            // that peer.
                            Log.i("GroupPlayBand",
                                    "maybe peer is connected Other Lagacy Moible Ap. we will command peer disconnect");
                        }
                    } else if ((bssid == null || bssid.equals("00:00:00:00:00:00")) && PeerScreenId != null
                            && PeerScreenId.split(":").length > 1
                            && !PeerScreenId.split(":")[1].equals(StartActivity.class.getSimpleName())) {
                        // A peer without a BSSID that is past StartActivity is treated as
                        // disconnected and ignored.
                        Log.i("GroupPlayBand", "Peer is disconnected! return~!");
                        return 0;
                    }

                    // Built the same way as in onNdefDiscovered so that both sides compare ids in
                    // the same format.
                    String MyScreenId;
                    // get current screenId.
                    if (!App.isRegister_Extra_App() || App.getScreenId() == null) {// if there is no external app, or it has sent no screen yet
                        // get current activity name
                        if (getCurrentActivityName() != null) {// if there is a sub feature
                            MyScreenId = mContext.getPackageName() + ":" + mCurrentActivityName + ":"
                                    + getCurrentActivityName();
                        } else {
                            MyScreenId = mContext.getPackageName() + ":" + mCurrentActivityName;
                        }
                    } else {
                        // external app: get screen id registered by it.
                        MyScreenId = App.getScreenId();
                    }
                    // Peer can compare two ID what service is using.

                    String[] MyScreenId_splited = MyScreenId.split(":");
                    if (MyScreenId_splited != null) {
                        // When our own screen id belongs to another package, the external-app flag
                        // is set for the next onPreNdefDiscovered.
                        if (!MyScreenId_splited[0].equals(getPackageName())) {
                            App.SET_EXTERNAL_APP(true);// screen belongs to an external app
                        }
                    }

                    // The chunk needs the session summary, so without a session nothing is
                    // published.
                    if (getSession() == null) {
                        // no session: nothing can be sent to the peer
                        Log.i("GroupPlayBand", "Session is null, return!");
                    } else {

                        // The chunk is "summary;screenId", or "summary;pin;screenId" when the pin
                        // is non-empty; either way the screen id stays last, which is what the
                        // peer's onNdefDiscovered takes.
                        SessionSummary ss = new SessionSummary(getSession());
                        String chunk;
                        if (getSession().getPin() != null && !getSession().getPin().equals("")) {
                            // case of service_info including pin
                            chunk = ss.toBandString() + ";" + getSession().getPin() + ";" + MyScreenId;
                        } else {
                            chunk = ss.toBandString() + ";" + MyScreenId;
                        }

                        Log.v("GroupPlayBand", "chunk[" + ss.toBandString() + ";" + MyScreenId + "]");
                        Log.v("GroupPlayBand", "chunk length:" + chunk.length());

                        // update My service_info
                        String service_info = "GroupCast";
                        // Current Wi-Fi BSSID, sent with the hotspot SSID in every setServiceInfo
                        // call below.
                        String Bssid = WifiUtils.getInstance().getWifiBSSID();

                        Log.d("GroupPlayBand", "CONFIGURATION RECEIVE SERVICE_INFO:" + PeerScreenId);

                        // register App's service info to native band
                        if (PeerScreenId == null) {
                            // peer is not joined at GroupPlay
                            Log.i("GroupPlayBand", "peer is idle(GroupPlay is not launched), and isHotspot enabled:"
                                    + RvfManager.getInstance().isRvfHotspotEnabled());
                            // An idle peer, one sending no screen id, gets service info only from
                            // a hotspot host; a station sends nothing.
                            if (RvfManager.getInstance().isRvfHotspotEnabled()) {
                                // I am Mobile AP
                                Log.d("GroupPlayBand", "Peer is idle and I'm not Station.");
                                Log.d("GroupPlayBand", "SEND SCREENID:" + MyScreenId);

                                // The security strings are passed as literals, and both result
                                // callbacks return 0 without acting, so a failed publish is not
                                // retried.
                                mBandInterface.setServiceInfo(RvfManager.getInstance().getRvfHotspotSSID(), Bssid, service_info, "WPA2_PSK",
                                        "TKIP", chunk, new BandInterface.BandActionListener() {

                                            @Override
                                            public int onSuccess() {// BandInterface.setServiceInfo callback, ignored
                                                return 0;
                                            }

                                            @Override
                                            public int onFail() {// BandInterface.setServiceInfo callback, ignored
                                                return 0;
                                            }

                                        });
                            }
                        } else {
                            Log.i("GroupPlayBand", "peer is launched(GP or with external app)");
                            // A peer id with a foreign first segment means the peer runs an
                            // external app; our own package means the peer is at a main screen or
                            // in a local service.
                            String[] data = PeerScreenId.split(":");
                            if (!data[0].equals(mContext.getPackageName())) {
                                // external app is running on peer
                                Log.i("GroupPlayBand", "other nfc app (like 3d Gallary) isHotspot:"
                                        + RvfManager.getInstance().isRvfHotspotEnabled());

                                // For a peer running an external app, only a hotspot host
                                // publishes.
                                if (RvfManager.getInstance().isRvfHotspotEnabled()) {
                                    mBandInterface.setServiceInfo(RvfManager.getInstance().getRvfHotspotSSID(), Bssid, service_info, "WPA2_PSK",
                                            "TKIP", chunk, new BandInterface.BandActionListener() {

                                                @Override
                                                public int onSuccess() {// BandInterface.setServiceInfo callback, ignored
                                                    return 0;
                                                }

                                                @Override
                                                public int onFail() {// BandInterface.setServiceInfo callback, ignored
                                                    return 0;
                                                }

                                            });
                                }
                            } else {// peer is GroupCast: local app service or main activity

                                // A three-part peer id is "package:activity:feature"; only this
                                // length and two parts are handled, other lengths do nothing.
                                if (data.length == 3) {
                                    // peer is GroupCast and a local app is
                                    // running (shared photo, shared doc..)
                                    // or peer is using external app
                                    if (App.getScreenId() != null) {
                                        Log.i("GroupPlayBand",
                                                "peer have local app servicetype(shared photo, doc...) or External App("
                                                        + App.getScreenId() + "/"
                                                        + data[1] + ":" + App.getScreenId().split(":")[0] + ")");
                                    } else {
                                        Log.i("GroupPlayBand",
                                                "peer have local app servicetype(shared photo, doc...) or External App("
                                                        + App.getScreenId() + "/"
                                                        + data[1] + ")");
                                    }
                                    // Matches when the peer's activity segment equals the first
                                    // segment of the screen id our external app registered, that
                                    // is, when both sides use the same app.
                                    if (App.getScreenId() != null && data[1].equals(App.getScreenId().split(":")[0])) {
                                        if (App.isRegister_Extra_App()) {
                                            // both are using the same external app:
                                            // send broadcast to the external app
                                            // with Peer's screen id, not
                                            // send NDEF_DISCOVERED again
                                            Log.d("GroupPlayBand", "I have External App and peer has External App too!");
                                            Log.d("GroupPlayBand", "We will do not send NDEF_DISCOVERD!");

                                            Bundle bundle = new Bundle();
                                            // Strips our package and the colon from the peer id
                                            // before handing it to the external app; for example
                                            // "pkg:X:Y" becomes "X:Y".
                                            String PurePeerScreenId = PeerScreenId.substring(mContext.getPackageName().length() + 1);
                                            Log.d("GroupPlayBand", "removed screenid:" + PurePeerScreenId);

                                            bundle.putString("com.samsung.groupcast.extra.SCREEN_ID", PurePeerScreenId);

                                            Intent in = new Intent("com.samsung.groupcast.action.GP_SERVICE");
                                            in.putExtras(bundle);
                                            sendBroadcast(in);

                                            Log.d("GroupPlayBand", "[GP] send GroupPlayManager.GP_SERVICE");
                                            Log.d("GroupPlayBand", "     SCREENID : " + PeerScreenId);
                                        }
                                    } else {
                                        // peer is (GP or local service) with a different app
                                        Log.i("GroupPlayBand", "peer have different local app or External App");
                                    }
                                } else if (data.length == 2) {// peer is running
                                                              // only GroupPlay
                                    Log.i("GroupPlayBand", "peer is only GroupPlay launched");
                                    // Two segments mean the peer is at a plain screen; a host
                                    // publishes unless the peer is at MainActivity while no
                                    // external screen id is set.
                                    if (RvfManager.getInstance().isRvfHotspotEnabled()
                                            && (!data[1].equals(MainActivity.class.getSimpleName()) || App.getScreenId() != null)) {

                                        Log.i("GroupPlayBand", "I am host(Mobile AP Enabled) and peer is not MainActivity");
                                        Log.d("GroupPlayBand", "SEND SERVICE_INFO SCREENID:" + MyScreenId);
                                        mBandInterface.setServiceInfo(RvfManager.getInstance().getRvfHotspotSSID(), Bssid, service_info, "WPA2_PSK",
                                                "TKIP", chunk, new BandInterface.BandActionListener() {

                                                    @Override
                                                    public int onSuccess() {// BandInterface.setServiceInfo callback, ignored

                                                        return 0;
                                                    }

                                                    @Override
                                                    public int onFail() {// BandInterface.setServiceInfo callback, ignored

                                                        return 0;
                                                    }

                                                });

                                    } else {
                                        Log.i("GroupPlayBand", "My screenId is :" + MyScreenId);
                                        // Otherwise publishing needs our screen to be external or
                                        // carry a feature, and then either a host, or a station
                                        // whose peer is not at StartActivity.
                                        if (MyScreenId_splited != null
                                                && (!MyScreenId_splited[0].equals(getPackageName()) || MyScreenId_splited.length > 2)) {
                                            Log.i("GroupPlayBand", "I have External App, peer is GP (Start or Main)");
                                            // send service info when I am not host
                                            // and peer is not at StartActivity,
                                            // or when I am host
                                            if ((!RvfManager.getInstance().isRvfHotspotEnabled() && !PeerScreenId.split(":")[1].equals(StartActivity.class
                                                    .getSimpleName())) || RvfManager.getInstance().isRvfHotspotEnabled()) {
                                                Log.i("GroupPlayBand", "I have External App or local app, peer is (GP Main(only) And I'm not Host) or I'm Host");
                                                Log.d("GroupPlayBand", "SEND SERVICE_INFO SCREENID:" + MyScreenId);

                                                mBandInterface.setServiceInfo(RvfManager.getInstance().getRvfHotspotSSID(), Bssid,
                                                        service_info, "WPA2_PSK", "TKIP", chunk, new BandInterface.BandActionListener() {

                                                            @Override
                                                            public int onSuccess() {// BandInterface.setServiceInfo callback, ignored

                                                                return 0;
                                                            }

                                                            @Override
                                                            public int onFail() {// BandInterface.setServiceInfo callback, ignored

                                                                return 0;
                                                            }

                                                        });
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }// for check session!=null
                }
                // Like onNdefDiscovered, every exit reports 0.
                return 0;
            }
        });

        /* group play service initialization : external event register */
        mGp = new GroupPlayManager(getApplicationContext());

        // Handles messages from external apps registered through GroupPlayManager; each handler
        // acts only while this activity is on top.
        mExternalEventHandler = new GroupPlayManager.ExternalEventHandler() {
            @Override
            public void onGpUpdate(String pkgName, String data, String currentScreenId) {
                if (!App.isTopActivity(mCurrentActivityName)) {
                    // not the activity holding shared content (just splash)
                    // we dont care about this band message
                } else {
                    // set Current screenId
                    if (data != null && !data.equals("null")) {
                        // Status data other than null or the literal "null" becomes an extra
                        // segment; for example "ext:Main" with data "Play" becomes
                        // "ext:Main:Play".
                        currentScreenId += ":" + data;
                    }

                    // The stored screen id is what the band callbacks prefer over our own when an
                    // external app is registered, and update passes the same id to the band
                    // interface.
                    App.setScreenId(currentScreenId);

                    Log.d("GroupPlayBand", "receive onGpUpdate:" + mContext.getClass().getSimpleName());
                    Log.d("GroupPlayBand", "     PACKAGE_NAME :" + pkgName);
                    Log.d("GroupPlayBand", "     STATUS_INFO :" + data);
                    Log.d("GroupPlayBand", "     SCREEN_ID :" + currentScreenId);
                    Log.d("GroupPlayBand", "     isRegister_Extra_App :" + App.isRegister_Extra_App());

                    mBandInterface.update(currentScreenId);

                    // A peer screen id left pending by onNdefDiscovered is forwarded now that the
                    // external app has reported its screen, and then cleared so it is sent only
                    // once.
                    if(App.getPeerScreenId()!= null){
                        // forward the pending peer screen id to the external app
                        Bundle bundle = new Bundle();
                        bundle.putString("com.samsung.groupcast.extra.SCREEN_ID", App.getPeerScreenId());
                        Intent in = new Intent("com.samsung.groupcast.action.GP_SERVICE");
                        in.putExtras(bundle);
                        mContext.sendBroadcast(in);
                        
                        Log.d("GroupPlayBand", "[GP]send : GP_SERVICE:"+mContext.getClass().getSimpleName());
                        Log.d("GroupPlayBand", "     SCREEN_ID :" + App.getPeerScreenId());
                        App.setPeerScreenId(null);
                       
                    } 
                }
            }

            @Override
            public void onGpRegister(String pkgName, String data) {
                if (!App.isTopActivity(mCurrentActivityName)) {
                    // not the activity holding shared content (just splash)
                    // we dont care about this band message
                } else {
                    // register external app
                    Log.d("GroupPlayBand", "receive onGpRegister:" + mContext.getClass().getSimpleName());
                    Log.d("GroupPlayBand", "     PACKAGE_NAME :" + pkgName);
                    Log.d("GroupPlayBand", "     CAPABILITY_INFO :" + data);

                    // The registration flag decides, in the band callbacks, whether peer ids are
                    // broadcast to the external app or handled here.
                    App.setRegister_Extra_App(true);
                }
            }

            @Override
            public void onGpunRegister() {
                if (!App.isTopActivity(mCurrentActivityName)) {
                    // not the activity holding shared content (just splash)
                    // we dont care about this band message
                } else {
                    // receive unregister message from the external application
                    Log.d("GroupPlayBand", "receive onGpunRegister:" + mContext.getClass().getSimpleName());

                    // Unregistering also clears the screen id, so our own package-based id is used
                    // again.
                    App.setRegister_Extra_App(false);
                    App.setScreenId(null);
                }
            }
        };

        // Paired with unExtRegisterListener in onDestroy.
        mGp.extRegisterListener(mExternalEventHandler);
    }

    @Override
    protected void onResume() {
        Logger.dx(getClass(), "onResume");
        Log.i("GroupPlayBand", "SharedExperience onResume");
        super.onResume();
        // Marks this instance as the top one for the isTopActivity checks in the callbacks.
        App.setTopActivity(mCurrentActivityName);

        if (mHelpState == HELP_DISABLED) {
            mPaused = false;

            if (mManifestGenerator != null) {
                // A generator that finished while paused had its completion dropped by
                // onManifestGenerationComplete, so resume replays it; an unfinished one is
                // re-attached and started again.
                if (mManifestGenerator.isCompleted()) {
                    onManifestGenerationComplete(mManifestGenerator);
                } else {
                    mManifestGenerator.setDelegate(this);
                    mManifestGenerator.start();
                }
            }
            if (mSharedExperienceManager != null) {
                // Re-attaching here reverses nothing in onPause, which leaves the manager's
                // delegate set; it restores the delegate in case another owner changed it.
                mSharedExperienceManager.setDelegate(this, this);
            }
            // Prefetch is rebuilt on every resume because onPause invalidated the prefetcher.
            onStartCollectionsPrefetching();
        }
    }

    @Override
    protected void onPause() {
        Logger.dx(getClass(), "onPause");
        Log.i("GroupPlayBand", "SharedExperience onPause");

        if (mHelpState == HELP_DISABLED) {
            // Setting mPaused first makes the broker, manager and store callbacks drop their
            // notifications from here on.
            mPaused = true;
            onStopCollectionsPrefetching();
            if (mManifestGenerator != null) {
                mManifestGenerator.setDelegate(null);
            }
            // An in-flight store is abandoned on pause, so its listener will not finish the
            // manifest chain; the generator is kept so onResume can replay its result.
            if (mStoreManifestRequest != null) {
                mStoreManifestRequest.invalidate();
                mStoreManifestRequest = null;
            }
            // The broker delegate is detached only when the activity is finishing, not on an
            // ordinary pause.
            if (isFinishing() && mContentBroker != null) {
                mContentBroker.setDelegate(null);
            }
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        Logger.dx(getClass(), "onPause");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.dx(getClass(), "onDestroy");
        if (mHelpState == HELP_DISABLED) {
            // During a configuration change the retained ids must survive for the new instance, so
            // delivery and releases run only on a real destroy or when finishing.
            if (!isChangingConfigurations() || isFinishing()) {
                stopContentDelivery();
                // The ids from the last save are still held in ObjectStore and would otherwise
                // never be released.
                if (mLastSave != null) {
                    int sessionStoreId = mLastSave.getInt(KEY_SESSION_STORE_ID);
                    ObjectStore.release(sessionStoreId);
                    int contentBrokerId = mLastSave.getInt(KEY_CONTENT_BROKER_STORE_ID);
                    ObjectStore.release(contentBrokerId);
                    int sharedExterienceManagerId = mLastSave.getInt(KEY_SHARED_EXPERIENCE_MANAGER_STORE_ID);
                    ObjectStore.release(sharedExterienceManagerId);
                    int manifestGeneratorId = mLastSave.getInt(KEY_MANIFEST_GENERATOR_STORE_ID);
                    ObjectStore.release(manifestGeneratorId);
                }
            }
        }

        //group play
        if(mGp != null){
            mGp.unExtRegisterListener();
            mGp = null;
        }
        
        System.gc();

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.dx(getClass(), "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // The previous save's ids are released before retaining again, so repeated saves do not
        // pile up retained entries.
        if (mLastSave != null) {
            int sessionStoreId = mLastSave.getInt(KEY_SESSION_STORE_ID);
            ObjectStore.release(sessionStoreId);
            int contentBrokerId = mLastSave.getInt(KEY_CONTENT_BROKER_STORE_ID);
            ObjectStore.release(contentBrokerId);
            int sharedExterienceManagerId = mLastSave.getInt(KEY_SHARED_EXPERIENCE_MANAGER_STORE_ID);
            ObjectStore.release(sharedExterienceManagerId);
            int manifestGeneratorId = mLastSave.getInt(KEY_MANIFEST_GENERATOR_STORE_ID);
            ObjectStore.release(manifestGeneratorId);
        }
        // The store hash lets the new instance detect a store that no longer holds these ids.
        outState.putInt(KEY_OBJECT_STORE_HASH, ObjectStore.getHash());
        if (mSession != null) {
            outState.putInt(KEY_SESSION_STORE_ID, ObjectStore.retain(mSession));
        }
        if (mContentBroker != null) {
            outState.putInt(KEY_CONTENT_BROKER_STORE_ID, ObjectStore.retain(mContentBroker));
        }
        if (mSharedExperienceManager != null) {
            outState.putInt(KEY_SHARED_EXPERIENCE_MANAGER_STORE_ID, ObjectStore.retain(mSharedExperienceManager));
        }
        if (mManifestGenerator != null) {
            outState.putInt(KEY_MANIFEST_GENERATOR_STORE_ID, ObjectStore.retain(mManifestGenerator));
        }
        // Help state is saved so that the restored instance keeps skipping, or doing, the same
        // session work.
        outState.putInt(HELP_ENABLED_FLAG, mHelpState);
        // Remembered so that onSaveInstanceState or onDestroy can release these ids if no restore
        // consumes them.
        mLastSave = outState;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.dx(getClass(), "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        // Missing hash or an invalid store means the saved objects are gone, so the session is
        // reported closed and the activity finishes.
        if (!savedInstanceState.containsKey(KEY_OBJECT_STORE_HASH)) {
            Toast.makeText(this, "GroupCast session closed", Toast.LENGTH_LONG).show();
            finish();
        }
        if (!ObjectStore.isValid(savedInstanceState.getInt(KEY_OBJECT_STORE_HASH))) {
            Toast.makeText(this, "GroupCast session closed", Toast.LENGTH_LONG).show();
            finish();
        }

        if (savedInstanceState.containsKey(KEY_SESSION_STORE_ID)) {
            int sessionStoreId = savedInstanceState.getInt(KEY_SESSION_STORE_ID);
            // Release hands back the retained object, so restore takes ownership of each id here
            // and the ids need no later release.
            mSession = (Session) ObjectStore.release(sessionStoreId);
        }
        if (savedInstanceState.containsKey(KEY_CONTENT_BROKER_STORE_ID)) {
            int contentBrokerId = savedInstanceState.getInt(KEY_CONTENT_BROKER_STORE_ID);
            mContentBroker = (ContentBroker) ObjectStore.release(contentBrokerId);
        }
        if (savedInstanceState.containsKey(KEY_SHARED_EXPERIENCE_MANAGER_STORE_ID)) {
            int sharedExterienceManagerId = savedInstanceState.getInt(KEY_SHARED_EXPERIENCE_MANAGER_STORE_ID);
            mSharedExperienceManager = (SharedExperienceManager) ObjectStore.release(sharedExterienceManagerId);
        }
        if (savedInstanceState.containsKey(KEY_MANIFEST_GENERATOR_STORE_ID)) {
            int manifestGeneratorId = savedInstanceState.getInt(KEY_MANIFEST_GENERATOR_STORE_ID);
            mManifestGenerator = (ManifestGenerator) ObjectStore.release(manifestGeneratorId);
        }
        if (savedInstanceState.containsKey(HELP_ENABLED_FLAG)) {
            mHelpState = savedInstanceState.getInt(HELP_ENABLED_FLAG);
        }
        // Cleared because the ids above have been consumed.
        mLastSave = null;
    }

    protected int getHelpState() {
        return mHelpState;
    }

    /**
     * Returns null here, which gives two-part screen ids; a subclass returning a name adds it as
     * the third segment, which the band logic reads as a local feature.
     */
    public String getCurrentActivityName() {
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra(HELP_ENABLED_FLAG)) {
                mHelpState = intent.getIntExtra(HELP_ENABLED_FLAG, HELP_DISABLED);
            }
        }
        // Every new intent, after any help-state update, goes to processNfcIntent.
        processNfcIntent(intent);
    }

    /**
     * NFC intents are not handled in shared experience; the event is only
     * logged.
     * 
     * @param intent
     */
    private void processNfcIntent(Intent intent) {
        Logger.d(TAG, "Received NFC intent - ignoring...");
    }

    @Override
    /**
     * Builds the NFC message with the current Wi-Fi credentials and the session
     * summary. Returns null when not connected to a Wi-Fi network.
     */
    public NdefMessage createNdefMessage(NfcEvent event) {
        WifiUtils mWifiUtils = WifiUtils.getInstance();
        final String bssid = mWifiUtils.getWifiBSSID();
        final String ssid = mWifiUtils.getWifiSSID();
        NdefMessage message = null;

        // A null BSSID means no Wi-Fi connection, so no message is built and null is returned; the
        // toast is posted through MainQueue because this NFC callback may run off the UI thread.
        if (bssid == null) {
            MainQueue.post(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), App.getSanitizedString(R.string.nfc_not_connected_to_wifi), Toast.LENGTH_LONG)
                            .show();
                }
            });
            Logger.d(TAG, "Not connected to any WiFi network");
        } else {
            // The message carries the Wi-Fi BSSID, password and SSID, the session summary, the pin
            // and the feature name.
            NfcMsg nfcMsg = new NfcMsg(bssid, mWifiUtils.getWifiPassword(), ssid, new SessionSummary(getSession()),
                    getSession().getPin(), getCurrentActivityName());

            message = nfcMsg.getNdefMessage();
        }
        return message;
    }

    /**
     * Returning false tells the Handler that no message is consumed here.
     */
    public boolean handleMessage(Message msg) {
        // return true to consume messages
        return false;
    }

    /**
     * The session is required; broker and manager are optional, and each supplied one gets this
     * activity as delegate and is enabled.
     */
    protected void setShareExperienceObjects(Session session, ContentBroker contentBroker,
            SharedExperienceManager shareExperienceManager) {
        Verify.notNull("session", session);
        mSession = session;
        if (contentBroker != null) {
            mContentBroker = contentBroker;
            mContentBroker.setDelegate(this);
            mContentBroker.enable();
        }
        if (shareExperienceManager != null) {
            mSharedExperienceManager = shareExperienceManager;
            mSharedExperienceManager.setDelegate(this, this);
            mSharedExperienceManager.enable();
        }
    }

    /**
     * The manager is shut down before the broker, and the broker's cached content is deleted, so
     * this is for leaving the session rather than a pause.
     */
    protected void disableShareExperienceObjects() {
        if (mSharedExperienceManager != null) {
            mSharedExperienceManager.disable();
            mSharedExperienceManager.setDelegate(null, this);
            mSharedExperienceManager = null;
        }
        if (mContentBroker != null) {
            mContentBroker.disable();
            mContentBroker.setDelegate(null);
            mContentBroker.deleteCachedContent();
            mContentBroker = null;
        }
    }

    /**
     * Lets a subclass take over broker callbacks; it does nothing when there is no broker.
     */
    protected void setContentBrokerDelegate(ContentBroker.ContentBrokerDelegate delegate) {
        if (mContentBroker != null) {
            mContentBroker.setDelegate(delegate);
        }
    }

    public Manifest getManifest() {
        return mSession == null ? null : mSession.getManifest();
    }

    public Session getSession() {
        return mSession;
    }

    public ContentBroker getContentBroker() {
        return mContentBroker;
    }

    public SharedExperienceManager getSharedExperienceManager() {
        return mSharedExperienceManager;
    }

    protected ManifestGenerator getManifestGenerator() {
        return mManifestGenerator;
    }

    /**
     * True whenever a generator exists, running or finished, the same test as isUpdatingManifest.
     */
    protected boolean isManifestGenerated() {
        return (mManifestGenerator != null);
    }

    @Override
    public void onCurrentPageChanged(SharedExperienceManager sharedExperienceManager, Session session, String collectionName,
            CurrentPage previousPage, CurrentPage page) {
        // intentionally empty
    }

    @Override
    public void onPageEdited(SharedExperienceManager sharedExperienceManager, Session session, String contentId,
            PageStateNode pageState, PageEditNode pageEdit) {
        // intentionally empty
    }

    /**
     * Keeps the broker's content map in step with the new manifest and rebuilds prefetch; while
     * paused the change is dropped, and onResume rebuilds prefetch from the session's manifest.
     */
    @Override
    public void onManifestChanged(SharedExperienceManager sharedExperienceManager, Session session, Manifest previousManifest,
            Manifest manifest) {
        if (mPaused) {
            Logger.wx(getClass(), "paused - notification dropped");
            return;
        }

        if (mContentBroker != null) {
            mContentBroker.getContentMap().setManifest(manifest);
        }
        onStartCollectionsPrefetching();
    }

    @Override
    public void onUserJoined(SharedExperienceManager sharedExperienceManager, Session mSession, String contentId) {
        // intentionally empty
    }

    @Override
    public void onPageCommand(SharedExperienceManager sharedExperienceManager, String contentId, PageCommandV1 command, PageState state) {
        // intentionally empty
    }

    @Override
    public void onPeerChanged() {
        // intentionally empty
    }

    @Override
    public void onViewerPeerChanged() {
        // intentionally empty
    }

    /**
     * Forwards availability to the manager only while resumed; paused notifications are lost.
     */
    @Override
    public void onContentAvailable(ContentBroker broker, String contentId, String path) {
        if (mPaused) {
            Logger.wx(getClass(), "paused - notification dropped");
            return;
        }

        if (mSharedExperienceManager != null) {
            mSharedExperienceManager.onContentAvailable(contentId);
        }
    }

    /**
     * Every request is invalidated and removed, and only those not yet completed cause
     * onContentDeliveryAbort for their listeners; the listener map itself stays.
     */
    private void stopContentDelivery() {
        synchronized (mContentDeliveryLock) {
            for (Iterator<Map.Entry<String, ContentRequest>> iterator = mContentRequests.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, ContentRequest> pair = iterator.next();
                boolean isCompleted = pair.getValue().isCompleted();
                pair.getValue().invalidate();
                iterator.remove();
                if (isCompleted) {
                    continue; // no need to notify any listeners - already
                              // completed
                }
                LinkedList<ContentDeliveryListener> entries = mContentDeliveryListeners.get(pair.getKey());
                if (entries != null) {
                    for (Iterator<ContentDeliveryListener> subIterator = entries.iterator(); subIterator.hasNext();) {
                        ContentDeliveryListener listener = subIterator.next();
                        listener.onContentDeliveryAbort(pair.getKey());
                    }
                }
            }
        }
    }

    /**
     * Register and start happen under one lock, so two registrations for the same id share one
     * request. Outcomes: no request starts one; a running one is joined; a completed one answers
     * at once from the content map.
     */
    @Override
    public void onRegisterForContentDelivery(String contentId, ContentDeliveryListener listener) {
        synchronized (mContentDeliveryLock) {
            // simultaneously register listener and start request if necessary
            LinkedList<ContentDeliveryListener> entries = mContentDeliveryListeners.get(contentId);
            if (entries == null) {
                entries = new LinkedList<ContentDeliveryListener>();
                mContentDeliveryListeners.put(contentId, entries);
            }
            // A listener registered twice for one id is kept once and notified once.
            if (!entries.contains(listener)) {
                entries.add(listener);
            }
            ContentRequest request = mContentRequests.get(contentId);
            if (request == null) {
                // if there currently is no ContentRequest, so start a new one
                if (mContentBroker != null) {
                    request = mContentBroker.createContentRequest(contentId);
                    // A null request from the broker leaves the listener registered with no
                    // request to serve it until a later registration tries again.
                    if (request != null) {
                        request.addListener(mContentListener);
                        mContentRequests.put(contentId, request);
                        request.start();
                    }
                }
            } else if (request.isCompleted()) {
                // if there is currently a completed request, report cached
                // status immediately
                if (mContentBroker != null) {
                    // A completed request is answered only when the content map still has a path;
                    // otherwise the listener waits with no new request.
                    String path = mContentBroker.getContentMap().getContentPath(contentId);
                    if (path != null) {
                        listener.onContentDeliveryComplete(contentId, Result.SUCCESS, path);
                    }
                }
            }
        }
    }

    /**
     * Only the listener is removed; a running request keeps running, and its result stays cached
     * for later registrations.
     */
    @Override
    public void onUnregisterFromContentDelivery(String contentId, ContentDeliveryListener listener) {
        synchronized (mContentDeliveryLock) {
            // cleanup listener; the request itself is left running
            LinkedList<ContentDeliveryListener> entries = mContentDeliveryListeners.get(contentId);
            if (entries != null) {
                entries.remove(listener);
                if (entries.isEmpty()) {
                    mContentDeliveryListeners.remove(contentId);
                }
            }
        }
    }

    /**
     * A priority for an id with no request is ignored.
     */
    @Override
    public void onChangeContentDeliveryPriority(String contentId, int priority) {
        synchronized (mContentDeliveryLock) {
            ContentRequest request = mContentRequests.get(contentId);
            if (request != null) {
                request.setPriority(priority);
            }
        }
    }

    /**
     * The manager is itself the ContentDeliveryListener, so its downloads go through the same
     * per-id request sharing as the screens' own.
     */
    @Override
    // pass all delivery requests to the activity level content delivery system
    public void onRegisterForContentDelivery(SharedExperienceManager sharedExperienceManager, String contentId) {
        onRegisterForContentDelivery(contentId, sharedExperienceManager);
    }

    @Override
    public void onUnregisterFromContentDelivery(SharedExperienceManager sharedExperienceManager, String contentId) {
        onUnregisterFromContentDelivery(contentId, sharedExperienceManager);
    }

    /**
     * Replaces any previous prefetcher and queues every item id of every collection in the current
     * manifest; it needs mSession to be set whenever a broker exists.
     */
    private void onStartCollectionsPrefetching() {
        if (mContentBroker != null) {
            if (mContentPrefetcher != null) {
                mContentPrefetcher.invalidate();
                mContentPrefetcher = null;
            }
            mContentPrefetcher = new ContentPrefetcher(mContentBroker, this);
            for (String name : mSession.getManifest().getCollections().keySet()) {
                // prefetch the items of every collection
                if (mSession.getManifest().getCollection(name) != null) {
                    for (String contentId : mSession.getManifest().getCollection(name).getItems().keySet()) {
                        mContentPrefetcher.addRequest(contentId);
                    }
                }
            }
        }
    }

    /**
     * Invalidates without clearing the field; onStartCollectionsPrefetching replaces it.
     */
    private void onStopCollectionsPrefetching() {
        if (mContentPrefetcher != null) {
            mContentPrefetcher.invalidate();
        }
    }

    /**
     * The device name comes from the session channel's user info when a session exists, otherwise
     * from the environment user name plus the last number of the Wi-Fi IP.
     */
    protected void IntentMusicLiveShareReceiver(String From, ArrayList<Uri> PlayList) {
        mWifiUtils = WifiUtils.getInstance();
        String DeviceName;
        if (getSession() != null && getSession().getSessionId() != null) {
            Channel mChannel = App.getMessagingClient().acquireChannel(getSession().getSessionId());
            DeviceName = mChannel.getUserInfo().getName();
        } else {
            DeviceName = Environment.getUserName() + mWifiUtils.getWifiIPLastNum();
        }

        Intent intent = new Intent();
        try {
            // The launch carries the caller tag, session name, Wi-Fi credentials, playlist and
            // mMenuType as the channel, and the result comes back under MUSIC_LIVE_SHARE_PICKER; a
            // missing app is only logged.
            intent.setAction("com.sec.musicliveshare.receiver");
            intent.setPackage(MUSIC_LIVE_SHARE_PKG_NAME);
            intent.putExtra("From", From);
            intent.putExtra("GroupId", mSessionName);
            intent.putExtra("DeviceName", DeviceName);
            intent.putExtra("wifi_bssid", mWifiUtils.getWifiBSSID());
            intent.putExtra("wifi_ssid", mWifiUtils.getWifiSSID());
            intent.putExtra("wifi_passwd", mWifiUtils.getWifiPassword());
            intent.putParcelableArrayListExtra("PlayList", PlayList);
            intent.putExtra("music_channel_id", mMenuType);
            startActivityForResult(intent, RequestCode.MUSIC_LIVE_SHARE_PICKER);

        } catch (ActivityNotFoundException anfe) {
            Logger.dx(getClass(), "#### is not MusicServerActivity.apk install ####");
        }
        mIsStartedByExternalApp = false;

    }

    /**
     * Generates a manifest for a new Shared Experience session when there is no
     * manifest yet. The result is stored once generation completes.
     */
    protected void startNewManifestGeneration(String collectionName, final ArrayList<Uri> uris) {
        Logger.dx(getClass(), "startManifestUpdate", null, "collectionName", collectionName, "uris", uris);

        // Runs only for a session with no manifest and no generator in progress; otherwise the
        // call is ignored.
        if (getManifest() == null && mManifestGenerator == null) {
            mManifestGenerator = ManifestGenerator.manifestGeneratorForFreshManifest(getContentResolver(), uris, collectionName);

            if (mManifestGenerator == null) {
                Logger.logCallerInfo("mManifestGenerator is null");
            } else {
                mManifestGenerator.setDelegate(this);
                mManifestGenerator.start();
            }
        }
    }

    /**
     * Generates a manifest by inserting the given files into the current
     * manifest at the given index. The result is stored once generation
     * completes.
     * 
     * @param uris, the URIs which will be added.
     */
    protected void startManifestUpdate(String collectionName, int index, ArrayList<Uri> uris) {
        Logger.dx(getClass(), "startManifestUpdate", null, "collectionName", collectionName, "index", index, "uris", uris);

        // Inserting needs an existing manifest: a null manifest throws, a generator already
        // running makes the call a no-op, and a RuntimeException from the factory aborts the
        // insert after printing its trace.
        if (mManifestGenerator == null) {
            if (getManifest() != null) {
                try {
                    mManifestGenerator = ManifestGenerator.manifestGeneratorForInsertingPages(getContentResolver(),
                            uris, getManifest(), index, collectionName);
                } catch (RuntimeException e) {
                	e.printStackTrace();
                    return;
                }

                if (mManifestGenerator == null) {
                    Logger.logCallerInfo("mManifestGenerator is null");
                } else {
                    mManifestGenerator.setDelegate(this);
                    mManifestGenerator.start();
                }
            } else
                throw new RuntimeException("Manifest should not be null here: session=" + getSession() + " sharedExperienceManager="
                        + getSharedExperienceManager());
        }
    }

    /**
     * Deletion is attempted only when no generator is running and the manifest, session and named
     * collection all exist.
     */
    protected void startManifestUpdateForRemove(String collectionName, int index) {
        if (mManifestGenerator == null && getManifest() != null && getSession() != null
                && getManifest().getCollection(collectionName) != null) {
            mManifestGenerator = ManifestGenerator.manifestGeneratorForDelete(getManifest(), collectionName, index);

            if (mManifestGenerator == null) {
                Logger.logCallerInfo("mManifestGenerator is null");
            } else {
                mManifestGenerator.setDelegate(this);
                mManifestGenerator.start();
            }
        }
    }

    /**
     * Stop in-progress manifest update and null-out objects
     */
    protected void stopManifestUpdate() {
        // Stopping and dropping both objects unblocks the start methods; a store callback that was
        // already invalidated will not run.
        if (mManifestGenerator != null) {
            mManifestGenerator.stop();
            mManifestGenerator = null;
        }

        if (mStoreManifestRequest != null) {
            mStoreManifestRequest.invalidate();
            mStoreManifestRequest = null;
        }
    }

    /**
     * Collage generators take this activity, source and target collection names and a progress
     * flag; like the other start methods, a call while one is running is ignored.
     */
    protected void startCollageManifestUpdate(String collectionNameSrc, String collectionNameTgt, boolean bShowProgress) {
        if (mManifestGenerator == null) {
            mManifestGenerator = CollagePageManifestGenerator.collagePageManifestGeneratorAsNew(this, collectionNameSrc, collectionNameTgt,
                    bShowProgress);

            if (mManifestGenerator == null) {
                Logger.logCallerInfo("mManifestGenerator is null");
            } else {
                mManifestGenerator.setDelegate(this);
                mManifestGenerator.start();
            }
        }
    }

    protected void startCollageManifestClear(String collectionNameSrc, String collectionNameTgt, boolean bShowProgress) {
        if (mManifestGenerator == null) {
            mManifestGenerator = CollagePageManifestGenerator.collagePageManifestGeneratorAsCleared(this, collectionNameSrc,
                    collectionNameTgt, bShowProgress);

            if (mManifestGenerator == null) {
                Logger.logCallerInfo("mManifestGenerator is null");
            } else {
                mManifestGenerator.setDelegate(this);
                mManifestGenerator.start();
            }
        }
    }

    @Override
    public void onManifestGenerationProgress(ManifestGenerator manifestGenerator) {
    }

    /**
     * Reads the field rather than the argument; while paused it returns, and onResume replays it
     * through isCompleted.
     */
    @Override
    public void onManifestGenerationComplete(ManifestGenerator manifestGenerator) {
        if (mPaused) {
            return;
        }
        Manifest newManifest = mManifestGenerator.getManifest();

        Logger.dx(getClass(), "onManifestGenerationComplete", null, "manifest", newManifest);

        storeNewManifest(newManifest);
    }

    /**
     * Stores the new manifest for the current session.
     */
    protected void storeNewManifest(Manifest newManifest) {
        // The store listener also checks mPaused, so a store that ends while paused leaves both
        // fields set, while a resumed one routes success to onStoreManifestForAddedFilesCompleted
        // and failure to onManifestCreationFailed.
        StorageAgent storage = new StorageAgent(getSession().getSessionId());
        mStoreManifestRequest = storage.createStoreManifestRequest(newManifest);
        mStoreManifestRequest.addListener(new StoreManifestListener() {
            @Override
            public void onComplete(StoreManifestRequest request, Result result) {
                if (mPaused) {
                    return;
                }
                if (Result.SUCCESS == result) {
                    onStoreManifestForAddedFilesCompleted();
                } else {
                    onManifestCreationFailed();
                }
                // Cleared after the callbacks so the hook still sees the generator; on success the
                // hook has already cleared them.
                mManifestGenerator = null;
                mStoreManifestRequest = null;
            }
        });
        mStoreManifestRequest.start();
    }

    /**
     * Notifies the hosting activity that the manifest has been generated and
     * stored. At this point, the activity may proceed with processing the new
     * manifest. Subclasses may override.
     */
    protected void onStoreManifestForAddedFilesCompleted() {
        if (mPaused || mSession == null) {
            return;
        }
        // Runs while mManifestGenerator is still set, so subclasses can read the generator before
        // it is cleared below.
        onRefreshSharedExperienceObjects(mManifestGenerator);
        if (mManifestGenerator != null) {
            if (mContentBroker != null) {
                // Mapped paths are added to the broker's content map so content ids of newly added
                // local files resolve to those files.
                for (java.util.Map.Entry<String, String> entry : mManifestGenerator.getMappedPaths().entrySet()) {
                    String id = entry.getKey();
                    String path = entry.getValue();
                    mContentBroker.getContentMap().addItemMapping(id, path);
                }
            }
            if (mSharedExperienceManager != null) {
                mSharedExperienceManager.setManifest(mManifestGenerator.getManifest());
                // The current page is clamped into the collection; for example insertion index 5
                // with 3 pages gives page 2, a negative index gives 0, and an empty collection
                // gives 0.
                int index = mManifestGenerator.getInsertionIndex();
                if (index < 0) {
                    index = 0;
                }
                if (getManifest().getCollection(mManifestGenerator.getCollectionName()) != null) {
                    int pageCount = getManifest().getCollection(mManifestGenerator.getCollectionName()).getPageCount();
                    if (pageCount == 0) {
                        index = 0;
                    }
                    else if (index >= pageCount) {
                        index = pageCount - 1;
                    }
                    mSharedExperienceManager.setCurrentPage(mManifestGenerator.getCollectionName(), index);
                }
            }
        }
        if (mContentBroker != null) {
            onStartCollectionsPrefetching();
        }
        // The hook runs before the generator is cleared; clearing afterwards lets the next
        // manifest edit start.
        onManifestUpdated(mManifestGenerator);
        mManifestGenerator = null;
        mStoreManifestRequest = null;
    }

    /**
     * Called by onStoreManifestForAddedFilesCompleted when the share experience
     * objects (on Share or View side) have to be refreshed while the
     * ManifestGenerator object is still in scope. Subclasses can override this.
     * 
     * @param manifestGenerator, the ManifestGenerator object which is currently
     *            being used for the Manifest generation.
     */
    protected void onRefreshSharedExperienceObjects(ManifestGenerator manifestGenerator) {
    };

    /**
     * Called when the current manifest has been updated. Subclasses can
     * override this.
     * 
     * @param manifestGenerator, the ManifestGenerator object which is currently
     *            being used for the Manifest generation.
     */
    protected void onManifestUpdated(ManifestGenerator manifestGenerator) {
    }

    protected void onManifestCreationFailed() {
    }

    /**
     * Returns the number of sharing participants currently connected to the
     * provided activity.
     * 
     * @param activityName the activity to check connections against.
     * @return the number of sharing participants
     */
    protected int getParticipantsJoinedToActivity(String activityName) {
        // Counts every user on the session channel whose joined activities contain activityName;
        // the set holds each name once, so a user counts at most once.
        int participants = 0;
        if (getSharedExperienceManager() != null && getSharedExperienceManager().getSessionChannel() != null) {
            for (String name : getSharedExperienceManager().getSessionChannel().getUsersName()) {
                ParticipantInfo info = getSharedExperienceManager().getSessionChannel().getParticipantInfo(name);
                if (info != null) {
                    HashSet<String> joinedActivities = info.getJoinedActivities();
                    for (String joined : joinedActivities) {
                        if (activityName.equals(joined)) {
                            participants++;
                        }
                    }
                }
            }
        }
        return participants;
    }

    /**
     * Returns the number of sharing participants currently connected to a
     * game activity.
     * 
     * @return the number of sharing participants
     */
    protected int getParticipantsJoinedToGame() {
        // Counts joined entries starting with "GAME_", not users; a user in "GAME_A" and "GAME_B"
        // adds 2.
        int participants = 0;
        if (getSharedExperienceManager() != null && getSharedExperienceManager().getSessionChannel() != null) {
            for (String name : getSharedExperienceManager().getSessionChannel().getUsersName()) {
                ParticipantInfo info = getSharedExperienceManager().getSessionChannel().getParticipantInfo(name);
                if (info != null) {
                    HashSet<String> joinedActivities = info.getJoinedActivities();
                    for (String joined : joinedActivities) {
                        if (joined.startsWith("GAME_")) {
                            participants++;
                        }
                    }
                }
            }
        }
        return participants;
    }

    /**
     * True only when the named collection exists and has at least one page.
     */
    protected boolean isSessionOpenned(String activityName) {
        return (getManifest() != null && getManifest().getCollection(activityName) != null && getManifest().getCollection(activityName).getPageCount() > 0);
    }

    /**
     * Same test as isManifestGenerated: true from the start of an edit until its store finishes or
     * stopManifestUpdate runs.
     */
    protected boolean isUpdatingManifest() {
        return mManifestGenerator != null;
    }
}
