/*
 * Provides an abstract base activity for shared-session screens. It holds the session, content
 * broker, shared-experience manager and manifest generator, and acts as their delegate, routing
 * their callbacks to overridable hooks. onCreate installs BandInterface and GroupPlayManager
 * callbacks that compare this screen's colon-separated id (package:activity[:extra]) with a
 * peer's, then broadcast it, launch an app or push service info. Content downloads are shared per
 * content id, with listeners kept under one lock and fanned out from a single ContentListener. A
 * manifest change runs from generator to storage request to onStoreManifestForAddedFilesCompleted,
 * gated by the paused flag, and across recreation the owned objects are parked in ObjectStore
 * under integer keys saved in the Bundle.
 */
package com.samsung.groupcast.application.viewer;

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
import com.samsung.groupcast.application.IntentTools;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.application.ObjectStore;
import com.samsung.groupcast.application.main.MainActivity;
import com.samsung.groupcast.application.start.StartActivity;
import com.samsung.groupcast.core.messaging.LocalChannel;
import com.samsung.groupcast.core.messaging.NfcMsg;
import com.samsung.groupcast.legacy.gp2.messaging.v1.PageCommandV1;
import com.samsung.groupcast.legacy.gp2.session.controller.CollagePageManifestGenerator;
import com.samsung.groupcast.legacy.gp2.session.controller.ContentBroker;
import com.samsung.groupcast.legacy.gp2.session.controller.ContentDeliveryManagerDelegate;
import com.samsung.groupcast.legacy.gp2.session.controller.ContentListener;
import com.samsung.groupcast.legacy.gp2.session.controller.ContentPrefetcher;
import com.samsung.groupcast.legacy.gp2.session.controller.ContentRequest;
import com.samsung.groupcast.legacy.gp2.session.controller.ManifestGenerator;
import com.samsung.groupcast.legacy.gp2.session.controller.SharedExperienceManager;
import com.samsung.groupcast.legacy.gp2.session.model.CurrentPage;
import com.samsung.groupcast.legacy.gp2.session.model.Manifest;
import com.samsung.groupcast.legacy.gp2.session.model.PageEditNode;
import com.samsung.groupcast.legacy.gp2.session.model.PageState;
import com.samsung.groupcast.legacy.gp2.session.model.PageStateNode;
import com.samsung.groupcast.legacy.gp2.session.model.ParticipantInfo;
import com.samsung.groupcast.legacy.gp2.session.model.Session;
import com.samsung.groupcast.legacy.gp2.session.model.SessionSummary;
import com.samsung.groupcast.legacy.gp2.session.storage.StorageAgent;
import com.samsung.groupcast.legacy.gp2.session.storage.StoreManifestListener;
import com.samsung.groupcast.legacy.gp2.session.storage.StoreManifestRequest;
import com.samsung.groupcast.misc.requests.Progress;
import com.samsung.groupcast.misc.requests.Result;
import com.samsung.groupcast.misc.utility.Verify;
import com.samsung.groupcast.net.wifi.WifiAPUtils;
import com.samsung.groupcast.net.wifi.WifiUtils;
import com.sec.android.band.BandActivity;
import com.sec.android.band.BandInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Every callback from NFC push, the broker, the manager, content delivery and manifest generation
 * lands on this one instance; handleMessage returns false, so Handler messages are left unhandled
 * here.
 */
public abstract class SharedExperienceActivity extends BandActivity implements NfcAdapter.CreateNdefMessageCallback, Handler.Callback, ContentBroker.ContentBrokerDelegate, SharedExperienceManager.SharedExperienceManagerDelegate, ContentDeliveryManagerDelegate, ManifestGenerator.ManifestGeneratorDelegate
{
    /**
     * Compared with the first field of a peer screen id; on a match, and when that package is not
     * running, it is also stored as mServiceType before IntentShareVideo starts the player.
     */
    public static final String SHARE_VIDEO_PKG_NAME = "com.sec.android.app.mv.player";

    /**
     * Compared with the first field of a peer screen id; on a match, and when that package is not
     * running, IntentMusicLiveShareReceiver is started.
     */
    public static final String MUSIC_LIVE_SHARE_PKG_NAME = "com.sec.android.app.mediasync";
    /**
     * Service type held only for the duration of the IntentMusicLiveShareReceiver call made for a
     * matching peer, then cleared again.
     */
    public static final String MUSIC_LIVE_SHARE_SCREEN_ID = "MUSIC_LIVE_SHARE_SCREEN";
    private static final String      TAG                            = Logger.getTag(SharedExperienceActivity.class);
    /**
     * The object-store hash lets onRestoreInstanceState tell whether the saved keys still belong
     * to the current ObjectStore; the four *_STORE_ID keys hold the integers returned by
     * ObjectStore.retain.
     */
    protected static final String    KEY_OBJECT_STORE_HASH          = "OBJECT_STORE_HASH";
    protected static final String    KEY_SESSION_STORE_ID           = "SESSION_STORE_ID";
    protected static final String    KEY_CONTENT_BROKER_STORE_ID    = "CONTENT_BROKER_STORE_ID";
    protected static final String    KEY_SHARED_EXPERIENCE_MANAGER_STORE_ID = "SHARED_EXPERIENCE_MANAGER_STORE_ID";
    protected static final String    KEY_MANIFEST_GENERATOR_STORE_ID        = "MANIFEST_GENERATOR_STORE_ID";

    /**
     * Marks a joined-activity name as a game: getParticipantsJoinedToGame counts names that start
     * with it, and the overload compares the text after it with a package name, so "GAME_x"
     * matches package "x".
     */
    public static final String       GAME_PREFIX_FOR_ACTIVITY       = "GAME_";
    /**
     * Starts true. onResume clears it and onPause sets it, but only when help is disabled, so in
     * help mode the activity stays paused and every callback that checks this flag drops its
     * notification.
     */
    private boolean mPaused = true;

    /**
     * Bundle filled by the latest onSaveInstanceState. Its store keys are released by the next
     * save or by a real destroy, and onRestoreInstanceState sets it to null after taking the
     * objects back.
     */
    private Bundle                                                   mLastSave;
    /**
     * Set by setShareExperienceObjects or restored from ObjectStore; storeNewManifest,
     * createNdefMessage and prefetching all read it.
     */
    private Session                                                  mSession;
    private ContentBroker                                            mContentBroker;
    /**
     * Replaced by a new instance each time onStartCollectionsPrefetching runs, and invalidated on
     * pause.
     */
    private ContentPrefetcher                                        mContentPrefetcher;
    private SharedExperienceManager                                  mSharedExperienceManager;
    /**
     * Non-null while a manifest change is in progress; each start* method refuses to begin while
     * it is set, and the stored-manifest path clears it.
     */
    private ManifestGenerator                                        mManifestGenerator;
    protected WifiUtils mWifiUtils;

    /**
     * Storage of a generated manifest that is still running; invalidated and cleared on pause and
     * by stopManifestUpdate, and cleared when storage completes while resumed.
     */
    private StoreManifestRequest mStoreManifestRequest;

    /**
     * Guards both maps below; the ContentListener copies listeners while holding it and notifies
     * them after releasing it.
     */
    private final Object                                             mContentDeliveryLock           = new Object();
    /**
     * Maps a content id to the listeners waiting on it. An entry is removed when its list empties,
     * so any entry present holds at least one listener.
     */
    private final HashMap<String, LinkedList<ContentDeliveryListener>> mContentDeliveryListeners    = new HashMap<String, LinkedList<ContentDeliveryListener>>();
    /**
     * Maps a content id to its single active ContentRequest, so several listeners for the same id
     * share one download; failed requests are removed in onComplete.
     */
    private final HashMap<String, ContentRequest>                    mContentRequests               = new HashMap<String, ContentRequest>();

    /**
     * Cleared after each external player launch made by this class.
     */
    protected boolean mIsStartedByExternalApp;
    /**
     * Taken from a peer screen id in onNdefDiscovered (its third field, or a package constant) and
     * set just before onManifestUpdated is called, so an override can read it.
     */
    protected String mServiceType = null;
    /**
     * Third field of a peer screen id; IntentMusicLiveShareReceiver sends it as the
     * music_channel_id extra.
     */
    protected String mMenuType = null;
    
    /**
     * Passed to IntentTools.getMusicLiveShareIntent as the session name.
     */
    protected String mSessionName;
    protected boolean mIsHelpEnabled = false;
	/**
	 * Read from the HELP intent extra in onCreate and carried across recreation in the saved
	 * Bundle. Any value other than HELP_DISABLED suspends the lifecycle work in onResume, onPause
	 * and onDestroy.
	 */
	private int mHelpState = 0;
	public static final int HELP_DISABLED = 0;
	public static final int HELP_ENABLED_ALL = 1;
	public static final int HELP_ENABLED_MUSIC_ONLY = 2;
	public static final int HELP_ENABLED_VIDEO_ONLY = 3;
	public static final String HELP_ENABLED_FLAG = "HELP";
	/**
	 * When true, onCreate does not force portrait even if App.isLandscapeEnabled() is false, so a
	 * subclass has to set it before onCreate, for example in a field initializer.
	 */
	public boolean landscapeEnable = false;

	protected BandInterface mBandInterface;
	protected GroupPlayManager mGp;

	private Context mContext;
	private GroupPlayManager.ExternalEventHandler mExternalEventHandler;
	/**
	 * Class name without its package, for example "com.a.FooActivity" gives "FooActivity". It is
	 * the second field of this screen's id and the key for App.isTopActivity, so only the visible
	 * screen reacts to band and external events.
	 */
	private String mCurrentActivityName;

    /**
     * Fixes the orientation and checks the help state, then installs the band callback and
     * registers an external-event listener. Both callbacks test
     * App.isTopActivity(mCurrentActivityName) first, because each screen derived from this class
     * registers its own.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Logger.dx(getClass(), "onCreate");
        super.onCreate(savedInstanceState);
        // Locks to portrait unless this screen or App allows landscape; the call is skipped when
        // portrait is already requested.
        if (!landscapeEnable && !App.isLandscapeEnabled()) {
        	if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT != getRequestedOrientation()) {
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	}
        }
		// An unknown value only shows a toast and a log line. mHelpState keeps it, and because
		// only HELP_DISABLED runs the normal lifecycle work, it then behaves like help enabled.
		mHelpState = getIntent().getIntExtra(HELP_ENABLED_FLAG,  HELP_DISABLED);
		switch (mHelpState) {
		case HELP_DISABLED:
			break;
		case HELP_ENABLED_ALL:
        case HELP_ENABLED_MUSIC_ONLY:
        case HELP_ENABLED_VIDEO_ONLY:
			break;
		default:
			Toast.makeText(getApplicationContext(), "WRONG help state!!!", Toast.LENGTH_LONG).show();
        	Logger.logCallerInfo( "WRONG HELP");
			break;
		}
        mContext = this;
        String str = getComponentName().getClassName();
        mCurrentActivityName = str.substring(str.lastIndexOf(".") + 1);
        mWifiUtils = WifiUtils.getInstance();
        mBandInterface = getBandInterface();
        // onNetworkStatus and onRequestNdefMessage return fixed values; the decisions are made in
        // onNdefDiscovered, onConfiguration and onPreNdefDiscovered.
        mBandInterface.setBandCallback(new BandInterface.BandEventHandler() {
            @Override public int onNetworkStatus(String screenId) { return 0; }

            @Override
            public NdefMessage onRequestNdefMessage() {
                return null;
            }
            
            // Handles a peer screen id arriving over the band link. Events from a peer on another
            // access point are dropped unless this device hosts the hotspot, and events are
            // ignored when both Wi-Fi and the hotspot are off. With an external app registered,
            // the peer id is forwarded by broadcast. Otherwise the first field of the peer id
            // decides whether to change the service type, launch a media app or launch the peer's
            // package. Returns 0 on every path.
            @Override public int onNdefDiscovered(String ssid, String bssid, String passphrase, String screenId) {
            	Logger.d("GroupPlayBand", "onNdefDiscovered");
            	// Clears the external-app flag that onConfiguration may set and
            	// onPreNdefDiscovered reads.
            	App.SET_EXTERNAL_APP(false);
            	if(App.isTopActivity(mCurrentActivityName)) {
            		// A peer BSSID that is present, is not the all-zero form, and differs from
            		// ours (ignoring case) means another group; only a hotspot host goes on.
            		if((bssid != null && !(bssid.equals("00:00:00:00:00:00")) && WifiUtils.getInstance().getWifiBSSID() != null && !(bssid.equalsIgnoreCase(WifiUtils.getInstance().getWifiBSSID())))){
            			Log.i("GroupPlayBand", "other Group return ["+bssid+"/"+ WifiUtils.getInstance().getWifiBSSID()+"]");
            			if(!WifiAPUtils.getInstance().isRvfHotspotEnabled()){
            				return 0;
            			}
            		}
            		// Neither hosting nor on Wi-Fi: the event is logged and otherwise ignored.
            		if(!(WifiAPUtils.getInstance().isRvfHotspotEnabled()) && !(WifiUtils.getInstance().isWifiEnabled()))
            		{
            			Log.i("GroupPlayBand", "My network is disconnected by user! return~!");
            		}
            		else
            		{
            			String MyScreenId;
            			// This screen's id is package:activity, plus a third field when
            			// getCurrentActivityName returns non-null; once an external app has
            			// registered and supplied an id, App.getScreenId() is used instead. For
            			// example, package "p" and FooActivity give "p:FooActivity".
            			if (App.isRegister_Extra_App() == false || App.getScreenId() == null) {
            				if(getCurrentActivityName() != null){
            					MyScreenId = mContext.getPackageName()+":"+mCurrentActivityName+":"+getCurrentActivityName();
            				}else{
            					MyScreenId = mContext.getPackageName()+":"+mCurrentActivityName;
            				}
            			}else {
            				MyScreenId = App.getScreenId();
            			}
            			String[] MyScreenId_splited = MyScreenId.split(":");
            			String PeerScreenId = null;
            			if (screenId != null) {
            				// the peer screen id is the last ';'-separated field of the chunk
            				String[] splitted_data = screenId.split(";");
            				PeerScreenId = splitted_data[splitted_data.length - 1];
            				// Kept in App so a later onGpUpdate can broadcast it to an external
            				// app and then clear it; for example the chunk "x;y;p:FooActivity"
            				// yields "p:FooActivity".
            				App.setPeerScreenId(PeerScreenId);
            			}
            			Logger.d("GroupPlayBand", "NDEF_DISCOVERD RECEIVED SCREENID:"+PeerScreenId);
            			
            			Logger.d("GroupPlayBand", "[GP] receive onNdefDiscovered : " + mContext.getClass().getSimpleName());
            			Logger.d("GroupPlayBand", "         isRegister_Extra_App:"+App.isRegister_Extra_App());
            			// With an external app registered, the peer id is passed on in a
            			// GP_SERVICE broadcast and nothing else happens here.
            			if (App.isRegister_Extra_App()) {
            				Logger.d("GroupPlayBand", "I have External App ");

            				Bundle mbundle = new Bundle();
            				mbundle.putString("com.samsung.groupcast.extra.SCREEN_ID", PeerScreenId);

            				Intent in = new Intent("com.samsung.groupcast.action.GP_SERVICE");
            				in.putExtras(mbundle);
            				sendBroadcast(in);
            				Logger.d("GroupPlayBand", "[GP] send GroupPlayManager.GP_SERVICE");
            				Logger.d("GroupPlayBand", "     SCREENID : " + PeerScreenId);
            			} else {
            				Logger.d("GroupPlayBand", "I don't have External App");

            				// No peer id from this event or an earlier one means there is nothing
            				// to act on.
            				if (App.getPeerScreenId() == null) {
            					Logger.d("GroupPlayBand", "SCREENID is null return");
            				} else {
            					String[] PeerScreenId_splited = App.getPeerScreenId().split(":");
            					Logger.d("GroupPlayBand", "[" + mContext.getClass().getSimpleName() + "] split_data[0] :" + PeerScreenId_splited[0]);
            					Logger.d("GroupPlayBand", "[" + mContext.getClass().getSimpleName() + "] split_data[1] :" + (PeerScreenId_splited.length > 1 ? PeerScreenId_splited[1] : null));

            					// Same package as ours: adopt the peer's third field as the
            					// service type only when the peer has one and this screen does
            					// not. For example, peer "p:A:photo" and own "p:B" set
            					// mServiceType to "photo" and call onManifestUpdated.
            					if (PeerScreenId_splited[0].equals(SharedExperienceActivity.this.getPackageName())) {
            						if (PeerScreenId_splited.length > 2 && MyScreenId_splited.length <= 2) {
            							mServiceType = PeerScreenId_splited[2];
            							onManifestUpdated(mManifestGenerator);

            						}
            					} else {
            						Logger.d("GroupPlayBand","peer have external App.");

            						// The peer id names another package. A local-service screen of
            						// ours (three or more fields) ignores it, while a two-field
            						// screen tries to follow the peer.
            						if (MyScreenId_splited[0].equals(SharedExperienceActivity.this.getPackageName())) {
            							Logger.d("GroupPlayBand","I'm Main or local service.");
            							if (MyScreenId_splited.length >= 3) {
            								Logger.d("GroupPlayBand","I'm local service. return");
            								return 0;
            							}
            						}

            						// Launches only if the package is not already running. The
            						// stored peer id and both types are then cleared, so
            						// onGpUpdate will not broadcast this peer id later.
            						if (MUSIC_LIVE_SHARE_PKG_NAME.equals(PeerScreenId_splited[0])) {
            							Logger.d("GroupPlayBand","peer is MLS.");
            							if(!((App)mContext.getApplicationContext()).isRunning(MUSIC_LIVE_SHARE_PKG_NAME) ) {
            								mServiceType = MUSIC_LIVE_SHARE_SCREEN_ID;
            								if (PeerScreenId_splited.length > 2) {
            									mMenuType = PeerScreenId_splited[2];
            								}
            								IntentMusicLiveShareReceiver("com.samsung.groupcast", null);
            							}
            							App.setPeerScreenId(null);
            							mServiceType = null;
            							mMenuType = null;
            						} else if (SHARE_VIDEO_PKG_NAME.equals(PeerScreenId_splited[0])) {
            							Logger.d("GroupPlayBand","peer is ShareVideo.");
            							if(!((App)mContext.getApplicationContext()).isRunning(SHARE_VIDEO_PKG_NAME) ) {
            								mServiceType = SHARE_VIDEO_PKG_NAME;
            								if (PeerScreenId_splited.length > 2) {
            									mMenuType = PeerScreenId_splited[2];
            								}
            								IntentShareVideo("", "");
            							}            						
            						} else {
            							Logger.d("GroupPlayBand","peer is other externl app");
            							try {
            								// Any other package is started through
            								// App.startLaunchActivity; a missing activity is only
            								// logged.
            								App app = (App)SharedExperienceActivity.this.getApplication();
            								app.startLaunchActivity(PeerScreenId_splited[0]);
            							} catch (android.content.ActivityNotFoundException e) {
            								Logger.d("GroupPlayBand", "[GP] Error : startActivity()");
            							}
            						}
            					}
            				}
            			}
            		}
            	}
            	return 0;
            }

            // Answers a peer's configuration request by pushing this device's network and session
            // details with setServiceInfo when the roles fit. After foreign or disconnected peers
            // are filtered out, it builds a ';'-joined chunk and decides from the peer screen id
            // whether to send it: null means the peer is idle, two fields mean the app alone, and
            // three fields mean a local service or an external app. Returns 0 in every case.
            @Override public int onConfiguration(String ssid, String bssid, String screenId, String defssid,String defBSSID,String defPassphrase,String prefixLength, String defNetmask, boolean isCustomSoftAP) {
            	App.SET_EXTERNAL_APP(false);
            	if(App.isTopActivity(mCurrentActivityName)) {
            		Log.i("GroupPlayBand", "onConfiguration ["+bssid+"/"+ WifiUtils.getInstance().getWifiBSSID()+"]");
            		// Peer on another access point: a station stops here. A host goes on only when
            		// the peer sent no screen id or its second field is StartActivity, so
            		// "p:StartActivity" continues and "p:MainActivity" returns.
            		if(bssid != null && !(bssid.equals("00:00:00:00:00:00")) && WifiUtils.getInstance().getWifiBSSID() != null && !(bssid.equalsIgnoreCase(WifiUtils.getInstance().getWifiBSSID())))
            		{
            			Log.i("GroupPlayBand", "other Group ["+bssid+"/"+ WifiUtils.getInstance().getWifiBSSID()+"]");
            			if(!WifiAPUtils.getInstance().isRvfHotspotEnabled()){
            				Log.i("GroupPlayBand", "return : I'm STA");
            				return 0;
            			}
            			
            			if (screenId != null && ((screenId.split(":")).length <= 1 || !(screenId.split(":")[1].equals(StartActivity.class.getSimpleName())))) {
            				Log.i("GroupPlayBand", "return~!");
            				return 0;
            			}else{
            				Log.i("GroupPlayBand", "maybe peer is connected Other Lagacy Moible Ap. we will command peer disconnect");
            			}
            		}else if(bssid == null || bssid.equals("00:00:00:00:00:00")){
            			if(screenId != null && screenId.split(":").length > 1 && !(screenId.split(":")[1].equals(StartActivity.class.getSimpleName()))){
            				Log.i("GroupPlayBand", "Peer is disconnected! return~!");
            				return 0;
            			}
            		}
            		
            		String MyScreenId;
            		if (App.isRegister_Extra_App() == false || App.getScreenId() == null) {
            			if(getCurrentActivityName() != null){
            				MyScreenId = mContext.getPackageName()+":"+mCurrentActivityName+":"+getCurrentActivityName();
            			}else{
            				MyScreenId = mContext.getPackageName()+":"+mCurrentActivityName;
            			}
            		}else {
            			MyScreenId = App.getScreenId();
            		}
            		String[] MyScreenId_splited = MyScreenId.split(":");
            		// A screen id whose first field is not our package belongs to a registered
            		// external app; the flag lets the next onPreNdefDiscovered accept the event.
            		if (MyScreenId_splited != null && !MyScreenId_splited[0].equals(getPackageName())) {
            			App.SET_EXTERNAL_APP(true);
            		}
            				
            		// Without a session there is nothing to advertise, so no service info is sent.
            		if (getSession() == null) {
            			Log.i("GroupPlayBand", "Session is null, return!");
            		}
            		else {
            			SessionSummary ss = new SessionSummary(getSession());
            			String serviceInfo;
            			// The chunk is summary;pin;screenId when the PIN is non-empty and
            			// summary;screenId otherwise. The screen id goes last because the
            			// receiving onNdefDiscovered reads the last ';'-separated field.
            			if (getSession().getPin() != null && !(getSession().getPin().equals(""))) {
            				serviceInfo = ss.toBandString()+";"+getSession().getPin() + ";" + MyScreenId;
            			} else {
            				serviceInfo = ss.toBandString()+";" + MyScreenId;	
            			}

            			Log.v("GroupPlayBand", "chunk length:"+serviceInfo.length());
            			Logger.d("GroupPlayBand", "CONFIGURATION RECEIVE SERVICE_INFO:"+screenId);

            			String Bssid = WifiUtils.getInstance().getWifiBSSID();
            			// Idle peer: only a hotspot host sends its service info.
            			if (screenId == null) {
            				Log.i("GroupPlayBand", "peer is idle(GroupPlay is not launched), and isHotspot enabled:"+WifiAPUtils.getInstance().isRvfHotspotEnabled());
            				if (WifiAPUtils.getInstance().isRvfHotspotEnabled()) {
            					Logger.d("GroupPlayBand", "Peer is idle and I'm not Station.");

            					Logger.d("GroupPlayBand", "SEND SCREENID:"+MyScreenId);
            					// The result of setServiceInfo is not used; both listener methods
            					// simply return 0.
            					mBandInterface.setServiceInfo(WifiUtils.getInstance().getWifiSSID(),  Bssid, "GroupCast", "WPA2_PSK", "TKIP", serviceInfo, new BandInterface.BandActionListener() {												
            						@Override public int onSuccess() { return 0;}
            						@Override public int onFail() {	return 0;}
            					});
            				}
            			} else {
            				Log.i("GroupPlayBand", "peer is launched(GP or with external app)");

            				String[] splited_data = screenId.split(":");
            				// Peer runs this package; the number of fields picks the case.
            				if (splited_data[0].equals(mContext.getPackageName())) {
            					if (splited_data.length == 3) {
            						if(App.getScreenId() != null){
            							Log.i("GroupPlayBand", "peer have local app servicetype(shared photo, doc...) or External App("+App.getScreenId() + "/"+splited_data[1]+":"+App.getScreenId().split(":")[0]+")");
            						}else{
            							Log.i("GroupPlayBand", "peer have local app servicetype(shared photo, doc...) or External App("+App.getScreenId() + "/"+splited_data[1]+")");
            						}
            						// The peer's second field equals the first field of our
            						// registered external screen id, so both sides run the same
            						// external app. With an external app registered, the peer id
            						// without our package prefix is broadcast instead of sending
            						// service info, so "p:ext:sub" becomes "ext:sub".
            						if(App.getScreenId() != null && splited_data[1].equals(App.getScreenId().split(":")[0])){
            							if (App.isRegister_Extra_App()) {
            								Logger.d("GroupPlayBand", "I have External App and peer has External App too!");

            								Logger.d("GroupPlayBand", "We will do not send NDEF_DISCOVERD!");
            								Bundle mbundle = new Bundle(); 
            								String PeerScreenId = screenId.substring(mContext.getPackageName().length()+1);
            								Logger.d("GroupPlayBand", "removed screenid:"+PeerScreenId);
            								mbundle.putString("com.samsung.groupcast.extra.SCREEN_ID", PeerScreenId);
            								Intent in = new Intent("com.samsung.groupcast.action.GP_SERVICE");
            								in.putExtras(mbundle); 
            								sendBroadcast(in);
            								Logger.d("GroupPlayBand","[GP] send GroupPlayManager.GP_SERVICE");
            								Logger.d("GroupPlayBand","     SCREENID : " + screenId);  
            							}
            						}else{
            							Log.i("GroupPlayBand", "peer have different local app or External App");							
            						}
            					} else if (splited_data.length == 2){
            						Log.i("GroupPlayBand", "peer is only GroupPlay launched");
            						// A host sends unless the peer is on MainActivity and no
            						// external screen id is registered. Otherwise this screen
            						// sends only if it is an external app or a local service, and
            						// then only if it is the host or the peer is not on
            						// StartActivity.
            						if (WifiAPUtils.getInstance().isRvfHotspotEnabled()
            								&& !(splited_data[1].equals(MainActivity.class.getSimpleName())
            										&& App.getScreenId() == null)) {
            							Log.i("GroupPlayBand", "I am host(Mobile AP Enabled) and peer is not MainActivity");
            							Logger.d("GroupPlayBand", "SEND SERVICE_INFO SCREENID:"+MyScreenId);
            							mBandInterface.setServiceInfo(WifiUtils.getInstance().getWifiSSID(),  Bssid, "GroupCast", "WPA2_PSK", "TKIP", serviceInfo, new BandInterface.BandActionListener() {												
            								@Override public int onSuccess() { return 0;}
            								@Override public int onFail() {	return 0;}
            							});
            						}
            						else
            						{
            							Log.i("GroupPlayBand", "My screenId is :"+MyScreenId);
            							if(MyScreenId_splited != null && 
            									(!(MyScreenId_splited[0].equals(SharedExperienceActivity.this.getPackageName())) ||
            											MyScreenId_splited.length > 2)) {
            								Log.i("GroupPlayBand", "I have External App, peer is GP (Start or Main)");
            								if( (!(WifiAPUtils.getInstance().isRvfHotspotEnabled()) && !splited_data[1].equals(StartActivity.class.getSimpleName())) || 
            										WifiAPUtils.getInstance().isRvfHotspotEnabled()){
            									Log.i("GroupPlayBand", "I have External App or local app, peer is (GP Main(only) And I'm not Host) or I'm Host");

            									Logger.d("GroupPlayBand", "SEND SERVICE_INFO SCREENID:"+MyScreenId);
            									mBandInterface.setServiceInfo(WifiUtils.getInstance().getWifiSSID(),  Bssid, "GroupCast", "WPA2_PSK", "TKIP", serviceInfo, new BandInterface.BandActionListener() {												
            										@Override public int onSuccess() { return 0;}
            										@Override public int onFail() {	return 0;}
            									});
            								}	
            							}
            						}
            					}
            				} else {
            					// Peer id from another package: only a hotspot host sends.
            					Log.i("GroupPlayBand", "other nfc app (like 3d Gallary) isHotspot:"+WifiAPUtils.getInstance().isRvfHotspotEnabled());
            					if (WifiAPUtils.getInstance().isRvfHotspotEnabled()) {
            						mBandInterface.setServiceInfo(WifiUtils.getInstance().getWifiSSID(),  Bssid, "GroupCast", "WPA2_PSK", "TKIP", serviceInfo, new BandInterface.BandActionListener() {												
            							@Override public int onSuccess() { return 0;}
            							@Override public int onFail() {	return 0;}
            						});
            					}
            				}
            			}
					}
				}
				return 0;
			}

            // The result stays -1 when this screen is not on top or while the
            // MUSIC_LIVE_SHARE_PKG_NAME package runs, and becomes 0 otherwise. A pending
            // external-app flag is consumed. When this app or App.IsSbeamOrGalleryForeground() is
            // in front the result is 0 directly; otherwise this app's task is moved to the
            // foreground first.
            @Override public int onPreNdefDiscovered() {
            	int result = -1;
            	if (!App.isTopActivity(mCurrentActivityName)) {
            		Log.i("GroupPlayBand", "isTopActivity false!");
            	} else if (App.HAS_EXTERNAL_APP()) {
            		Log.i("GroupPlayBand", "HAS_EXTERNAL_APP!");
            		App.SET_EXTERNAL_APP(false);
            		if (App.isTopActivity(mCurrentActivityName)) {
            			result = 0;
            		}
            	} else {
            		App app = (App)SharedExperienceActivity.this.getApplication();
            		if (app.isRunning(MUSIC_LIVE_SHARE_PKG_NAME)) {
            			Log.i("GroupPlayBand", "MLS is running!");
            			Log.i("GroupPlayBand", "for MLS Externl app issue (MusicServerActivity is not External app.)");
            		} else if (app.isForeground(mContext.getPackageName())) {
            			Log.i("GroupPlayBand", "I'm in foreground!");
            			result = 0;
            		} else if (App.IsSbeamOrGalleryForeground()) {
            			Log.i("GroupPlayBand", "sbeam or gallery is foreground!");
            			result = 0;
            		} else {
            			Log.i("GroupPlayBand", "I'm in background!");
            			app.moveToTaskForeGround(mContext.getPackageName());
            			result = 0;
            		}
            	}
            	return result;
            }
        });

        // Each handler below acts only when this screen is on top, because every screen of this
        // type registers its own listener.
        mGp = new GroupPlayManager(getApplicationContext() );
        mExternalEventHandler = new GroupPlayManager.ExternalEventHandler() {
			// Records the external app's screen id in App, adding status_info as a further ':'
			// field unless it is null or the text "null", so "ext:Play" with status "song" becomes
			// "ext:Play:song". The band is updated with that id, and a peer id left by
			// onNdefDiscovered is broadcast once and then cleared.
			@Override
			public void onGpUpdate(String packageName, String status_info,  String screen_id) 
            {
                if (App.isTopActivity(mCurrentActivityName)) {
					if(status_info != null && ! (status_info.equals("null")))
					{
						screen_id = screen_id + ":" + status_info;
					}
					App.setScreenId(screen_id);
					
					Logger.d("GroupPlayBand","receive onGpUpdate:" + mContext.getClass().getSimpleName());
					Logger.d("GroupPlayBand","     PACKAGE_NAME :" + packageName);
					Logger.d("GroupPlayBand","     STATUS_INFO :" + status_info);
					Logger.d("GroupPlayBand","     SCREEN_ID :" + screen_id);	
					Logger.d("GroupPlayBand","     isRegister_Extra_App :" + App.isRegister_Extra_App());
					mBandInterface.update(screen_id);
					if (App.getPeerScreenId() != null) {
						Bundle mbundle = new Bundle(); 
						mbundle.putString("com.samsung.groupcast.extra.SCREEN_ID", App.getPeerScreenId());
						Intent in = new Intent("com.samsung.groupcast.action.GP_SERVICE");
						in.putExtras(mbundle); 
						mContext.sendBroadcast(in);	
						Logger.d("GroupPlayBand","[GP]send : GP_SERVICE:"+mContext.getClass().getSimpleName());
						Logger.d("GroupPlayBand","     SCREEN_ID :" + App.getPeerScreenId());
						App.setPeerScreenId(null);
					}
				   
				}
			} 
             
			// Marks an external app as registered, so band events are forwarded by broadcast
			// instead of being handled here.
			@Override
			public void onGpRegister(String packageName, String Capability_info) 
			{
             
				if (App.isTopActivity(mCurrentActivityName)) {

					Logger.d("GroupPlayBand","receive onGpRegister:" + mContext.getClass().getSimpleName());
					Logger.d("GroupPlayBand","     PACKAGE_NAME :" + packageName);
					Logger.d("GroupPlayBand","     CAPABILITY_INFO :" + Capability_info);
					App.setRegister_Extra_App(true);
				}
            }
             
			// Clears the registration and the external screen id, so this screen's own id is used
			// again.
			@Override
			public void onGpunRegister() 
            {
             
				if (App.isTopActivity(mCurrentActivityName)) {
					Logger.d("GroupPlayBand","receive onGpunRegister:" + mContext.getClass().getSimpleName());
					App.setRegister_Extra_App(false);
					App.setScreenId(null);
				}
			}
		};
        mGp.extRegisterListener(mExternalEventHandler);
    }

    /**
     * Marks this screen as on top, then, only with help disabled, unpauses, finishes or restarts
     * any manifest generation, and restarts prefetching.
     */
    @Override
    protected void onResume()
    {
        Logger.dx(getClass(), "onResume");
        Log.i("GroupPlayBand", "SharedExperience onResume");

        super.onResume();
        // Band and external-event callbacks compare against this so that only the visible screen
        // acts.
        App.setTopActivity(mCurrentActivityName);
		if (mHelpState == HELP_DISABLED ) {
        
        // Cleared before the calls below, because onManifestGenerationComplete ignores completions
        // while paused.
        mPaused = false;
        
        if(mManifestGenerator != null)
        {
            // A generator that finished while paused had its delegate removed in onPause, so its
            // completion is replayed here.
            if(mManifestGenerator.isCompleted())
            {
                onManifestGenerationComplete(mManifestGenerator);
            }
            else
            {
                // Reattaches the delegate removed in onPause and calls start again.
                mManifestGenerator.setDelegate(this);
                mManifestGenerator.start();
            }
        }
        
        onStartCollectionsPrefetching();
        
		}
    }

    @Override
    protected void onPause()
    {
        Logger.dx(getClass(), "onPause");
        Log.i("GroupPlayBand", "SharedExperience onPause");
		if (mHelpState == HELP_DISABLED ) {
        mPaused = true;
        
        // Stops prefetching and detaches the generator so completions are not delivered while
        // paused; a pending manifest store is invalidated instead of being left to finish.
        onStopCollectionsPrefetching();
        
        if(mManifestGenerator != null)
        {
            mManifestGenerator.setDelegate(null);
        }
        
        if(mStoreManifestRequest != null)
        {
            mStoreManifestRequest.invalidate();
            mStoreManifestRequest = null;
        }
        
        // The broker delegate is cleared only when finishing, so a paused screen still receives
        // broker callbacks, which onContentAvailable then drops.
        if (isFinishing() == true && mContentBroker != null)
        {
            mContentBroker.setDelegate(null);
        }

		}
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        Logger.dx(getClass(), "onPause");
        
        super.onStop();
    }

    /**
     * The cleanup is skipped on a configuration change that is not finishing, because the
     * recreated activity takes the parked objects back from ObjectStore. Otherwise pending content
     * requests are aborted and the keys from the last save are released.
     */
    @Override
    protected void onDestroy()
    {
        Logger.dx(getClass(), "onDestroy");
		if (mHelpState == HELP_DISABLED ) {
		if (isChangingConfigurations() == false ||
				isFinishing() == true)
		{
			stopContentDelivery();
			
			if(mLastSave != null)
			{
				int mSessionKey = mLastSave.getInt(KEY_SESSION_STORE_ID);
				ObjectStore.release(mSessionKey);
				int mContentKey = mLastSave.getInt(KEY_CONTENT_BROKER_STORE_ID);
				ObjectStore.release(mContentKey);
				
				int mExmanageKey = mLastSave.getInt(KEY_SHARED_EXPERIENCE_MANAGER_STORE_ID);
				ObjectStore.release(mExmanageKey);
			
				int mManifeKey = mLastSave.getInt(KEY_MANIFEST_GENERATOR_STORE_ID);
				ObjectStore.release(mManifeKey);
			}
		}
		}

        System.gc();
        
        super.onDestroy();
    }

    /**
     * Parks the owned objects in ObjectStore and saves their keys. Keys from an earlier save are
     * released first, so repeated saves without a restore do not pile up retained objects. A null
     * object gets no key, and the restore skips missing keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Logger.dx(getClass(), "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        
        if(mLastSave != null)
        {
            int mSessionKey = mLastSave.getInt(KEY_SESSION_STORE_ID);
            ObjectStore.release(mSessionKey);
            int mContentKey = mLastSave.getInt(KEY_CONTENT_BROKER_STORE_ID);
            ObjectStore.release(mContentKey);
            
            int mExmanageKey = mLastSave.getInt(KEY_SHARED_EXPERIENCE_MANAGER_STORE_ID);
            ObjectStore.release(mExmanageKey);
        
            int mManifeKey = mLastSave.getInt(KEY_MANIFEST_GENERATOR_STORE_ID);
            ObjectStore.release(mManifeKey);
        }
        
        // Saved so the restore can check with ObjectStore.isValid that these keys still refer to
        // the same store.
        outState.putInt(KEY_OBJECT_STORE_HASH, ObjectStore.getHash());
        
        if(mSession != null)
        {
            outState.putInt(KEY_SESSION_STORE_ID, ObjectStore.retain(mSession));
        }

        if(mContentBroker != null)
        {
            outState.putInt(KEY_CONTENT_BROKER_STORE_ID, ObjectStore.retain(mContentBroker));
        }

        if(mSharedExperienceManager != null)
        {
            outState.putInt(KEY_SHARED_EXPERIENCE_MANAGER_STORE_ID, ObjectStore.retain(mSharedExperienceManager));
        }

        if(mManifestGenerator != null)
        {
            outState.putInt(KEY_MANIFEST_GENERATOR_STORE_ID, ObjectStore.retain(mManifestGenerator));
        }
        
		outState.putInt(HELP_ENABLED_FLAG, mHelpState);

		// Kept so that onDestroy or the next save can release these keys if no restore takes them.
		mLastSave = outState;
    }

    /**
     * Takes each parked object back by its saved key; ObjectStore.release returns the stored
     * object here. mLastSave is cleared so that onDestroy and the next save do not release these
     * keys again.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        Logger.dx(getClass(), "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);

        // A missing hash, or one that ObjectStore.isValid rejects, means the saved keys do not
        // match the current store; the user is told and the activity finishes.
        if (!savedInstanceState.containsKey(KEY_OBJECT_STORE_HASH))
        {
        	Toast.makeText(SharedExperienceActivity.this, "GroupCast session closed", Toast.LENGTH_LONG).show();
        	finish();
        }
        if (ObjectStore.isValid(savedInstanceState.getInt(KEY_OBJECT_STORE_HASH)) == false)
        {
        	Toast.makeText(SharedExperienceActivity.this, "GroupCast session closed", Toast.LENGTH_LONG).show();
        	finish();
        }
        
        if(savedInstanceState.containsKey(KEY_SESSION_STORE_ID))
        {
            int mSessionKey = savedInstanceState.getInt(KEY_SESSION_STORE_ID);
            mSession = (Session)ObjectStore.release(mSessionKey);
        }
        
        if(savedInstanceState.containsKey(KEY_CONTENT_BROKER_STORE_ID))
        {
            int mContentKey = savedInstanceState.getInt(KEY_CONTENT_BROKER_STORE_ID);
            mContentBroker = (ContentBroker)ObjectStore.release(mContentKey);
        }

        if(savedInstanceState.containsKey(KEY_SHARED_EXPERIENCE_MANAGER_STORE_ID))
        {
            int mExmanageKey = savedInstanceState.getInt(KEY_SHARED_EXPERIENCE_MANAGER_STORE_ID);
            mSharedExperienceManager = (SharedExperienceManager)ObjectStore.release(mExmanageKey);
        }

        if(savedInstanceState.containsKey(KEY_MANIFEST_GENERATOR_STORE_ID))
        {
            int mManifeKey = savedInstanceState.getInt(KEY_MANIFEST_GENERATOR_STORE_ID);
            mManifestGenerator = (ManifestGenerator)ObjectStore.release(mManifeKey);
        }
        if(savedInstanceState.containsKey(HELP_ENABLED_FLAG))
        {
        	// Restores help mode so the lifecycle gating matches the state before recreation.
        	mHelpState = (int) savedInstanceState.getInt(HELP_ENABLED_FLAG);
        }
        
        mLastSave = null;
    }
    
    protected int getHelpState() {
    	return mHelpState;
    }
    
    /**
     * Returns null here. A non-null override adds a third ':' field to this screen's id in the
     * band callbacks and is passed to NfcMsg.
     */
    public String getCurrentActivityName() {
    	return null;
    }

    /**
     * New intents are only logged, and the activity's stored intent is not replaced, so getIntent
     * still returns the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        processNfcIntent(intent);
    }

    private void processNfcIntent(Intent intent)
    {
        Logger.d(TAG, "Received NFC intent - ignoring...");
    }

    /**
     * Builds the NFC push payload from the current Wi-Fi BSSID, password and SSID plus the session
     * summary, PIN and getCurrentActivityName(). Without a BSSID it returns null, so nothing is
     * pushed; the toast is posted to MainQueue because this callback is not guaranteed to run on
     * the main thread.
     */
    @Override
    public NdefMessage createNdefMessage(NfcEvent event)
    {
        WifiUtils mWifiUtils = WifiUtils.getInstance();

        final String bssid = mWifiUtils.getWifiBSSID();
        final String ssid = mWifiUtils.getWifiSSID();

        NdefMessage ndefMessage;
        if(bssid == null)
        {
        	MainQueue.post(new Runnable()
            {
				@Override
                public void run()
                {
                    Toast.makeText(getApplicationContext(), App.getSanitizedString(R.string.nfc_not_connected_to_wifi), Toast.LENGTH_LONG).show();
                }
            });
        	
            Logger.d(TAG, "Not connected to any WiFi network");
            ndefMessage = null;
            
        }
        else
        {
        	// Needs a non-null session, since both SessionSummary and the PIN come from
        	// getSession().
        	NfcMsg message = new NfcMsg(bssid, mWifiUtils.getWifiPassword(), ssid, new SessionSummary(getSession()), getSession().getPin(), getCurrentActivityName());
            ndefMessage = message.getNdefMessage();
        }

        return ndefMessage;
    }
    @Override
    public boolean handleMessage(Message msg)
    {
        return false;
    }
    
    /**
     * Broadcasts that this device joined the named activity; leftActivity sends the matching leave
     * broadcast.
     */
    public void joinActivity(String activity) 
    {
        Intent intent = new Intent("GROUPPLAY GAMER JOINED");
        intent.putExtra("GAME NAME", activity);
        sendBroadcast(intent);
    }
    
    public void leftActivity(String activity) 
    {
        Intent intent = new Intent("GROUPPLAY GAMER LEFT");
        intent.putExtra("GAME NAME", activity);
        sendBroadcast(intent);
    }
    
    /**
     * The session is required. The broker and manager are optional and, when given, get this
     * activity as delegate and are enabled. A null argument leaves the previously set broker or
     * manager in place.
     */
    protected void setShareExperienceObjects(Session session, ContentBroker contentBroker, SharedExperienceManager shareExperienceManager)
    {
        Verify.notNull("session", session);
        
        mSession = session;
        
        if(contentBroker != null)
        {
            mContentBroker = contentBroker;
            mContentBroker.setDelegate(this);
            
            mContentBroker.enable();
        }

        if(shareExperienceManager != null)
        {
            mSharedExperienceManager = shareExperienceManager;
            mSharedExperienceManager.setDelegate(this, this);
            
            mSharedExperienceManager.enable();
        }        
    }
    
    /**
     * Disables the manager before the broker, clears their delegates and deletes the broker's
     * cached content; the session reference is kept.
     */
    protected void disableShareExperienceObjects()
    {
        if(mSharedExperienceManager != null)
        {
            mSharedExperienceManager.disable();
            
            mSharedExperienceManager.setDelegate(null, this);
            mSharedExperienceManager = null;
        }
        
        if(mContentBroker != null)
        {
            mContentBroker.disable();
            mContentBroker.setDelegate(null);
            mContentBroker.deleteCachedContent();
            
            mContentBroker = null;
        }
    }

    /**
     * Lets a subclass redirect broker callbacks; has no effect until a broker is set.
     */
    protected void setContentBrokerDelegate(ContentBroker.ContentBrokerDelegate delegate)
    {
        if(mContentBroker != null)
        {
            mContentBroker.setDelegate(delegate);
        }
    }
    
    public Manifest getManifest()
    {
        return mSession == null ? null : mSession.getManifest();
    }
    
    public Session getSession()
    {
        return mSession;
    }
    
    public ContentBroker getContentBroker()
    {
        return mContentBroker;
    }
    
    public SharedExperienceManager getSharedExperienceManager()
    {
        return mSharedExperienceManager;
    }

    protected ManifestGenerator getManifestGenerator()
    {
        return mManifestGenerator;
    }
    
    /**
     * True while a generator exists, which is the same test as isUpdatingManifest.
     */
    protected boolean isManifestGenerated()
    {
        if(mManifestGenerator != null)
        {
            return true;
        }

        return false;
    }

    @Override
    public void onCurrentPageChanged(SharedExperienceManager manager, Session session, String userId, CurrentPage previousPage, CurrentPage currentPage)
    {
    }

    @Override
    public boolean onPageEdited(SharedExperienceManager manager, Session mSession, String userId,
            PageStateNode state, PageEditNode edit)
    {
        return false;
    }
    
    /**
     * While resumed, points the broker's content map at the new manifest and rebuilds the prefetch
     * queue. While paused the change is dropped, and onResume rebuilds prefetching from the
     * session's manifest in any case.
     */
    @Override
    public void onManifestChanged(SharedExperienceManager manager, Session session, Manifest previousManifest, Manifest currentManifest)
    {
    	if (mPaused)
    	{
    		Logger.wx(getClass(), "paused - notification dropped");
    	}
    	else
    	{
    		if (mContentBroker != null)
    		{
    			mContentBroker.getContentMap().setManifest(currentManifest);
    		}
        
    		onStartCollectionsPrefetching();
    	}
    }
    
    @Override public void onUserJoined(SharedExperienceManager sharedExperienceManager, Session mSession, String contentId){}
    @Override public void onPageCommand(SharedExperienceManager manager, String contentId, PageCommandV1 request, PageState requestMetadata){}

    /**
     * Forwards availability to the manager only while resumed.
     */
    @Override
    public void onContentAvailable(ContentBroker contentBroker, String contentId, String contentPath)   
    {
        if(mPaused != false)
        {
            Logger.wx(getClass(), "paused - notification dropped");
            return;
        }
        if(mSharedExperienceManager != null)
        {
            mSharedExperienceManager.onContentAvailable(contentId);
        }
    }
    
    /**
     * Invalidates and removes every request. Listeners of unfinished requests get
     * onContentDeliveryAbort, while those of completed requests hear nothing. The listener
     * registrations themselves stay in place.
     */
    private void stopContentDelivery()
    {
        synchronized (mContentDeliveryLock)
        {
            Iterator<Map.Entry<String, ContentRequest>> iterator = mContentRequests.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<String, ContentRequest> pair = iterator.next();

                // Read before invalidate, so the abort decision reflects the request as it was.
                boolean isCompleted = pair.getValue().isCompleted();

                pair.getValue().invalidate();
                iterator.remove();

                if (isCompleted == false)
                {
                    LinkedList<ContentDeliveryListener> list = mContentDeliveryListeners.get(pair.getKey());
                    if (list != null)
                    {
                        Iterator<ContentDeliveryListener> hit = list.iterator();
                        while (hit.hasNext() == true)
                        {
                            ContentDeliveryListener listener = (ContentDeliveryListener) hit.next();
                            listener.onContentDeliveryAbort(pair.getKey());
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the listener once per content id, then makes sure a request exists. With no request
     * yet, one is created and started. A completed request answers the new listener at once with
     * the mapped path, while the lock is still held. A running request just gains the listener,
     * which the ContentListener reaches through mContentDeliveryListeners. Without a broker
     * nothing is requested.
     */
    @Override
    public void onRegisterForContentDelivery(String contentId, ContentDeliveryListener listener)
    {
        synchronized (mContentDeliveryLock)
        {
            LinkedList<ContentDeliveryListener> list = mContentDeliveryListeners.get(contentId);
            if (list == null)
            {
                list = new LinkedList<ContentDeliveryListener>();
                mContentDeliveryListeners.put(contentId, list);
            }
            // The contains check keeps a listener from being notified twice for one id.
            if (list.contains(listener) == false)
            {
                list.add(listener);
            }

            ContentRequest request = mContentRequests.get(contentId);
            if (request == null)
            {
                if (mContentBroker != null)
                {
                    request = mContentBroker.createContentRequest(contentId);
                    if (request != null)
                    {
                        request.addListener(mContentListener);
                        mContentRequests.put(contentId, request);

                        request.start();
                    }
                }
            }
            else if (request.isCompleted() == true)
            {
                if (mContentBroker != null)
                {
                    String contentPath = mContentBroker.getContentMap().getContentPath(contentId);
                    if (contentPath != null)
                    {
                        listener.onContentDeliveryComplete(contentId, Result.SUCCESS, contentPath);
                    }
                }
            }
        }
    }

    /**
     * Removes the listener but leaves its request running; the map entry goes once the last
     * listener leaves.
     */
    @Override
    public void onUnregisterFromContentDelivery(String contentId, ContentDeliveryListener listener)
    {
        synchronized (mContentDeliveryLock)
        {
            LinkedList<ContentDeliveryListener> list = mContentDeliveryListeners.get(contentId);
            if (list != null)
            {
                list.remove(listener);
                if (list.isEmpty() == true)
                {
                    mContentDeliveryListeners.remove(contentId);
                }
            }
        }
    }

    /**
     * Only changes a request that exists; ids never registered are ignored.
     */
    @Override
    public void onChangeContentDeliveryPriority(String contentId, int priority)
    {
        synchronized (mContentDeliveryLock)
        {
            ContentRequest request = mContentRequests.get(contentId);
            if (request != null)
            {
                request.setPriority(priority);
            }
        }
    }

    /**
     * One listener is shared by every request. Each callback copies the registered listeners while
     * holding the lock and calls them after releasing it, so a listener can register or unregister
     * from inside its callback without changing the list being walked.
     */
    private final ContentListener mContentListener = new ContentListener()
    {
        @Override
        public void onProgress(ContentRequest request, Progress progress)
        {
            String resourceId = request.getContentId();

            // A fresh copy for each callback; iterator.remove empties only this copy, never the
            // registered list.
            LinkedList<ContentDeliveryListener> listeners = new LinkedList<ContentDeliveryListener>();
            synchronized (mContentDeliveryLock)
            {
                LinkedList<ContentDeliveryListener> list = mContentDeliveryListeners.get(request.getContentId());
                if (list != null)
                {
                    for (ContentDeliveryListener listener : list)
                    {
                        listeners.add(listener);
                    }
                }
            }

            Iterator<ContentDeliveryListener> iterator = listeners.iterator();
            while (iterator.hasNext() == true)
            {
                ContentDeliveryListener listener = (ContentDeliveryListener) iterator.next();
                listener.onContentDeliveryProgress(resourceId, progress);
                iterator.remove();
            }
        }

        @Override
        public void onComplete(ContentRequest request, Result result, String contentPath)
        {
            String resourceId = request.getContentId();

            LinkedList<ContentDeliveryListener> listeners = new LinkedList<ContentDeliveryListener>();
            synchronized (mContentDeliveryLock)
            {
                LinkedList<ContentDeliveryListener> list = mContentDeliveryListeners.get(resourceId);
                if (list != null)
                {
                    for (ContentDeliveryListener listener : list)
                    {
                        listeners.add(listener);
                    }
                }

                // A failure notifies no listener. The request is removed, and only a TIMEOUT_ERROR
                // for an id still in the manifest gets a new request that keeps the same
                // listeners. After any other error, a later register starts a new request, because
                // the id is no longer in mContentRequests.
                if(Result.SUCCESS != result)
                {
                    mContentRequests.remove(resourceId);
                    // Items no longer in the manifest are not retried.
                    if(mSession.getManifest().getItem(resourceId) == null)
                    {
                        return;
                    }

                    switch(result)
                    {
                        case TIMEOUT_ERROR:
                            // retry the request after a timeout
                            if(mContentBroker != null)
                            {
                                ContentRequest newRequest = mContentBroker.createContentRequest(resourceId);
                                if(newRequest != null)
                                {
                                    newRequest.addListener(mContentListener);
                                    mContentRequests.put(resourceId, newRequest);

                                    newRequest.start();
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    return;
                }
            }

            Iterator<ContentDeliveryListener> iterator = listeners.iterator();
            while (iterator.hasNext() == true)
            {
                ContentDeliveryListener listener = (ContentDeliveryListener) iterator.next();
                listener.onContentDeliveryComplete(resourceId, result, contentPath);
                iterator.remove();
            }
        }
    };
    
    /**
     * Routes the manager's registration into the content-delivery path, with the manager itself as
     * the listener.
     */
    @Override
    public void onRegisterForContentDelivery(SharedExperienceManager manager, String resourceId)
    {
        onRegisterForContentDelivery(resourceId, manager);
    }
    
    @Override
    public void onUnregisterFromContentDelivery(SharedExperienceManager manager, String resourceId)
    {
        onUnregisterFromContentDelivery(resourceId, manager);
    }
    
    /**
     * Replaces any prefetcher with a new one and queues every item id of every collection in the
     * session manifest. Does nothing without a broker; with a broker it needs mSession and its
     * manifest to be non-null.
     */
    private void onStartCollectionsPrefetching()
    {
        if(mContentBroker == null)
        {
            return;
        }
        
        if(mContentPrefetcher != null)
        {
            mContentPrefetcher.invalidate();
            mContentPrefetcher = null;
        }
        mContentPrefetcher = new ContentPrefetcher(mContentBroker, this);
        
        Set<String> collections = mSession.getManifest().getCollections().keySet();
        Iterator<String> iterator = collections.iterator();
        while(iterator.hasNext())
        {
            String collectionName = iterator.next();
            
            // Skips a name in the key set whose collection lookup returns null.
            if(mSession.getManifest().getCollection(collectionName) == null)
            {
                continue;
            }
            for(String _id : mSession.getManifest().getCollection(collectionName).getItems().keySet())
            {
                mContentPrefetcher.addRequest(_id);
            }
        }
    }
    
    /**
     * The prefetcher is invalidated but kept; onStartCollectionsPrefetching replaces it.
     */
    private void onStopCollectionsPrefetching()
    {
        if(mContentPrefetcher != null)
        {
            mContentPrefetcher.invalidate();
        }
    }

    
    /**
     * Starts the music-sharing activity for a result. The user name comes from the session's local
     * channel when a session id exists, and otherwise from the device user name plus the last
     * number of the Wi-Fi IP. mMenuType goes out as music_channel_id, and a missing target
     * activity is caught and logged.
     */
    protected void IntentMusicLiveShareReceiver(String mPlayFrom, ArrayList<Uri> mPlayUri) {
    	Intent intent;
        mWifiUtils = WifiUtils.getInstance();
        String userName;
        if(getSession()!= null && getSession().getSessionId()!= null) {
        	LocalChannel mChannel = App.getMessagingClient().acquireLocalChannel(getSession().getSessionId());

            userName = mChannel.getUserInfo().getName();
        }else {
            userName = Environment.getUserName() + mWifiUtils.getWifiIPLastNum();
        }

        try {
            intent = IntentTools.getMusicLiveShareIntent(userName, mSessionName , mPlayFrom, mPlayUri, null);
            intent.putExtra("music_channel_id", mMenuType);
            try {
                startActivityForResult(intent, RequestCode.MUSIC_LIVE_SHARE_PICKER);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        } catch (ActivityNotFoundException ex) {
            Logger.dx(getClass(), "#### is not MusicServerActivity.apk install ####");
        }
         
        mIsStartedByExternalApp = false;
    }


    /**
     * Starts the video player with the device name, file path and uri as extras. Any exception is
     * caught with no further action, and mIsStartedByExternalApp is cleared only when
     * startActivity returns normally.
     */
    protected void IntentShareVideo(String mPath, String mUri) {
    	Logger.logCallerInfo( " IntentShareVideo >>>>>>");

        Intent intent = new Intent("com.samsung.sharevideo.ACTION_START_MVPLAYER");
            try {
                IntentTools.AddChordIfIntent(intent);
                intent.putExtra("DeviceName", Environment.getUserName());
                intent.putExtra("filePath", mPath);
                intent.putExtra("uri", mUri);
                startActivity(intent);
            	mIsStartedByExternalApp = false;

            } catch (Exception e) {

		}
    }

    /**
     * Same pattern as IntentShareVideo, with the camcorder action.
     */
    protected void IntentGroupCamcoder(String mPath, String mUri) {
    	Logger.logCallerInfo( " IntentGroupCamcoder >>>>>>");

        Intent intent = new Intent("com.samsung.groupcamcoder.ACTION_START_CAMCORDER");
            try {
                IntentTools.AddChordIfIntent(intent);
                intent.putExtra("DeviceName", Environment.getUserName());
                intent.putExtra("filePath", mPath);
                intent.putExtra("uri", mUri);
                startActivity(intent);
            	mIsStartedByExternalApp = false;

            } catch (Exception e) {

		}
    }
    
    
    /**
     * Builds a first manifest from the uris only when the session has none and no generation is
     * running; otherwise the call does nothing. Completion runs through
     * onManifestGenerationComplete, storeNewManifest and onStoreManifestForAddedFilesCompleted.
     */
    protected void startNewManifestGeneration(String collectionName, ArrayList<Uri> uris)
    {
           
            Logger.dx(getClass(), "startManifestUpdate",
                    null,
                    "collectionName", collectionName,
                    "uris", uris);
            
            if (getManifest() == null && mManifestGenerator == null)
            {
    		mManifestGenerator = ManifestGenerator.manifestGeneratorForFreshManifest(
    				getContentResolver(), uris, collectionName);

    		if (mManifestGenerator == null) {
    			Logger.logCallerInfo( "mManifestGenerator is null");
    			return;
    		}
    		

                mManifestGenerator.setDelegate(this);
                mManifestGenerator.start();
            }
    }
        
    /**
     * Inserts pages for the uris at insertionIndex into the existing manifest, and does nothing
     * while another generation runs. A missing manifest throws; a RuntimeException from the
     * factory is printed and the update is dropped.
     */
    protected void startManifestUpdate(String collectionName, int insertionIndex, ArrayList<Uri> uris)
    {

        Logger.dx(getClass(), "startManifestUpdate",
                null,
                "collectionName", collectionName,
                "index", insertionIndex,
                "uris", uris);
        
        if (mManifestGenerator == null)
        {
            if(getManifest() == null)
            {
                throw new RuntimeException("Manifest should not be null here: session="+getSession()+" sharedExperienceManager="+getSharedExperienceManager());
            }
            
    		try
    		{
    			mManifestGenerator = ManifestGenerator.manifestGeneratorForInsertingPages(getContentResolver(), uris, getManifest(), insertionIndex, collectionName);
            
    		} catch (RuntimeException e)
            {
    			e.printStackTrace();
                return;
            }

    		if (mManifestGenerator == null) {
    			Logger.logCallerInfo( "mManifestGenerator is null");
    			return;
    		}

            mManifestGenerator.setDelegate(this);
            mManifestGenerator.start();
        }
    }

    /**
     * Passes the manifest, collection and iCurrentPage to the delete generator. Does nothing while
     * a generation runs, without a manifest or session, or when the collection is missing.
     */
    protected void startManifestUpdateForRemove(String collectionName, int iCurrentPage)
    {
        if (mManifestGenerator == null && getManifest() != null)
        {

		if (getSession() == null)
			return;
		if (getManifest().getCollection(collectionName) == null)
			return;

            mManifestGenerator = ManifestGenerator.manifestGeneratorForDelete(getManifest(), collectionName, iCurrentPage);

		if (mManifestGenerator == null) {
			Logger.logCallerInfo( "mManifestGenerator is null");
			return;
		}
            
            mManifestGenerator.setDelegate(this);
            mManifestGenerator.start();
        }

   }

    
    /**
     * Stops and discards any running generator and pending store, so the next start* call is
     * accepted.
     */
    protected void stopManifestUpdate()
    {
        if (mManifestGenerator != null)
        {
            mManifestGenerator.stop();
            mManifestGenerator = null;
        }
        
        if (mStoreManifestRequest != null)
        {
            mStoreManifestRequest.invalidate();
            mStoreManifestRequest = null;
        }
    }
    
    /**
     * The collage variants build from an origin and a destination collection, and both do nothing
     * while a generation runs.
     */
    protected void startCollageManifestUpdate(String orgCollectionId, String desCollectionId, boolean  bIsNew)
    {
        if (mManifestGenerator == null)
        {
            mManifestGenerator = CollagePageManifestGenerator.collagePageManifestGeneratorAsNew(this, orgCollectionId, desCollectionId, bIsNew);
    		if (mManifestGenerator == null) {
    			Logger.logCallerInfo( "mManifestGenerator is null");
    			return;
    		}
            mManifestGenerator.setDelegate(this);
            mManifestGenerator.start();
        }
    }

    protected void startCollageManifestClear(String orgCollectionId, String desCollectionId, boolean  bIsNew)
    {
        if (mManifestGenerator == null)
        {
            mManifestGenerator = CollagePageManifestGenerator.collagePageManifestGeneratorAsCleared(this, orgCollectionId, desCollectionId, bIsNew);
    		if (mManifestGenerator == null) {
    			Logger.logCallerInfo( "mManifestGenerator is null");
    			return;
    		}
            mManifestGenerator.setDelegate(this);
            mManifestGenerator.start();
        }
    }
    
    @Override public void onManifestGenerationProgress(ManifestGenerator generator) {} 

    /**
     * Reads the manifest from mManifestGenerator, not from the generator argument. While paused
     * the result is left for onResume, which sees isCompleted() and calls this method again.
     */
    @Override
	public void onManifestGenerationComplete(ManifestGenerator generator)
    {
        if(!mPaused)
        {
            Manifest manifest = mManifestGenerator.getManifest();
    
            Logger.dx(getClass(), "onManifestGenerationComplete", null, "manifest", manifest);
            storeNewManifest(manifest);
        }
    }
    
    
    /**
     * Stores the manifest in the session's storage and needs a session. The listener acts only
     * while resumed: it calls the success or failure hook and then clears the generator and
     * request. The clearing comes after the hook because onStoreManifestForAddedFilesCompleted
     * still reads mManifestGenerator.
     */
    protected void storeNewManifest(Manifest manifest)
    {
        StorageAgent storage = new StorageAgent(getSession().getSessionId());
        mStoreManifestRequest = storage.createStoreManifestRequest(manifest);
        mStoreManifestRequest.addListener(new StoreManifestListener()
        {
            @Override
            public void onComplete(StoreManifestRequest request, Result result)
            {
                if (!mPaused)
                {
                    if (Result.SUCCESS == result)
                    {
                        onStoreManifestForAddedFilesCompleted();
                    }
                    else
                    {
                        onManifestCreationFailed();
                    }
                    mManifestGenerator = null;
                    mStoreManifestRequest = null;
                }
            }
        });
        
        mStoreManifestRequest.start();
    }
    
    /**
     * Applies a stored manifest. It lets subclasses refresh first, maps the generated item ids to
     * their file paths in the broker, hands the manifest to the manager and moves the current page
     * to the insertion point. It then restarts prefetching and calls onManifestUpdated before
     * dropping the generator.
     */
    protected void onStoreManifestForAddedFilesCompleted()
    {
        if (!mPaused && mSession != null)
        {
            
            onRefreshSharedExperienceObjects(mManifestGenerator);
            
            if (mManifestGenerator != null)
            {
                if (mContentBroker != null)
                {
                    // Gives the content map a local path for each newly generated id.
                    Map<String, String> idPathMap = mManifestGenerator.getMappedPaths();
                    for (Map.Entry<String, String> entry : idPathMap.entrySet())
                    {
                        String _id = entry.getKey();
                        String path = entry.getValue();
                        
                        mContentBroker.getContentMap().addItemMapping(_id, path);
                    }
                }
                if(mSharedExperienceManager != null)
                {
                    mSharedExperienceManager.setManifest(mManifestGenerator.getManifest());
                    
                    // The insertion index is clamped to the collection's pages. A negative index
                    // gives 0, an empty collection gives 0, and an index at or past the end gives
                    // the last page, so index 7 with 5 pages selects page 4.
                    int index = mManifestGenerator.getInsertionIndex();
                    if (index < 0)
                    {
                        index = 0;
                    }

                   if(getManifest().getCollection(mManifestGenerator.getCollectionName()) != null)
                   {
                	   int size = getManifest().getCollection(mManifestGenerator.getCollectionName()).getPageCount();
                	   if (size == 0)
                	   {
                		   index = 0;
                	   }
                	   else if (index >= (size))
                	   {
                		   index = size-1;
                	   }
                	   mSharedExperienceManager.setCurrentPage(
                			   mManifestGenerator.getCollectionName(),
                			   index);
                   }
                }
               
            }
            
            if (mContentBroker != null)
            {
                onStartCollectionsPrefetching();
            }
            
            // The generator is cleared only after onManifestUpdated, so the hook still receives
            // it.
            onManifestUpdated(mManifestGenerator);
            mManifestGenerator = null;
            mStoreManifestRequest = null;            
        }
    }
    
    /**
     * Empty here; called before the new manifest is applied, while the generator is still set.
     */
    protected void onRefreshSharedExperienceObjects(ManifestGenerator manifestGenerator)
    {
        
    }
    
    /**
     * Empty here. Called after a stored manifest is applied, and from onNdefDiscovered when the
     * service type changes, where mManifestGenerator may be null.
     */
    protected void onManifestUpdated(ManifestGenerator manifestGenerator)
    {
        
    }
    
    /**
     * Empty here; called when storing the generated manifest fails.
     */
    protected void onManifestCreationFailed()
    {
        
    }
    
    /**
     * Counts the hybrid-channel users whose joined activities include activityName; each user
     * counts at most once because the joined list is a set. Returns 0 without a manager or
     * channel.
     */
    protected int getParticipantsJoinedToActivity(String activityName)
    {
        int participantsCount = 0;
        
        if (getSharedExperienceManager() != null && getSharedExperienceManager().getHybridChannel() != null)
        {
            Collection<String> userList =  getSharedExperienceManager().getHybridChannel().getUsersName();
            Iterator<String> itrUser = userList.iterator();
            while (itrUser.hasNext())
            {
                String user = itrUser.next();
                
                ParticipantInfo participantInfo =  getSharedExperienceManager().getHybridChannel().getParticipantInfo(user);
                if (participantInfo != null)
                {
                    HashSet<String> joinedActList =  participantInfo.getJoinedActivities();
                    Iterator<String> itrJoinedAct = joinedActList.iterator();
                    while (itrJoinedAct.hasNext())
                    {
                        String joinedActAtUser = itrJoinedAct.next();
                        if (activityName.equals(joinedActAtUser))
                        {
                            participantsCount++;
                        }
                    }
                }
            }
        }
        return participantsCount;
    }
    
    /**
     * Counts joined activity names that start with GAME_PREFIX_FOR_ACTIVITY across all users, so
     * one user in two games counts twice.
     */
    protected int getParticipantsJoinedToGame()
    {
        int participantsCount = 0;
        
        if (getSharedExperienceManager() != null && getSharedExperienceManager().getHybridChannel() != null)
        {
            Collection<String> userList =  getSharedExperienceManager().getHybridChannel().getUsersName();
            Iterator<String> itrUser = userList.iterator();
            while (itrUser.hasNext())
            {
                String user = itrUser.next();
                
                ParticipantInfo participantInfo =  getSharedExperienceManager().getHybridChannel().getParticipantInfo(user);
                if (participantInfo != null)
                {
                    HashSet<String> joinedActList =  participantInfo.getJoinedActivities();
                    Iterator<String> itrJoinedAct = joinedActList.iterator();
                    while (itrJoinedAct.hasNext())
                    {
                        String joinedActAtUser = itrJoinedAct.next();
                        if (joinedActAtUser.startsWith(GAME_PREFIX_FOR_ACTIVITY))
                        {
                            participantsCount++;
                        }
                    }
                }
            }
        }

        return participantsCount;
    }
    
    /**
     * Counts joined names whose text after the first five characters equals gamePackageName,
     * provided the name contains the prefix and is longer than it; for example "GAME_x" counts for
     * "x".
     */
    protected int getParticipantsJoinedToGame(String gamePackageName)
    {
        int participantsCount = 0;
        
        if (getSharedExperienceManager() != null && getSharedExperienceManager().getHybridChannel() != null)
        {
            Collection<String> userList =  getSharedExperienceManager().getHybridChannel().getUsersName();
            Iterator<String> itrUser = userList.iterator();
            while (itrUser.hasNext())
            {
                String user = itrUser.next();
                
                ParticipantInfo participantInfo =  getSharedExperienceManager().getHybridChannel().getParticipantInfo(user);
                if (participantInfo != null)
                {
                    HashSet<String> joinedActList =  participantInfo.getJoinedActivities();
                    Iterator<String> itrJoinedAct = joinedActList.iterator();
                    while (itrJoinedAct.hasNext())
                    {
                        String joinedActAtUser = itrJoinedAct.next();
                        
                        if (joinedActAtUser.contains(GAME_PREFIX_FOR_ACTIVITY)
                                && (joinedActAtUser.length()) > (GAME_PREFIX_FOR_ACTIVITY.length())
                                && joinedActAtUser.substring(GAME_PREFIX_FOR_ACTIVITY.length()).equals(gamePackageName))
                        {
                            participantsCount++;
                        }
                    }
                }
            }
        }
        
        return participantsCount;
    }
    
    /**
     * True only when the collection exists and has at least one page.
     */
    protected boolean isSessionOpenned(String collectionName)
    {
        boolean result = false;
		Manifest manifest = getManifest();

		if( manifest != null && manifest.getCollection(collectionName) != null)
		{
			result = manifest.getCollection(collectionName).getPageCount() > 0;
		}

        return result;
    }
    
    protected boolean isUpdatingManifest()
    {
        return mManifestGenerator != null;
    }
    
    /**
     * Starts at 1 and adds the number of user names from the hybrid channel, or from the local
     * session channel when there is no hybrid channel. For example, three names give 4, and no
     * manager gives 1.
     */
    protected int getUsersCount()
    {
        int returnCount = 1;
        if(getSharedExperienceManager()!=null)
        {
            if(getSharedExperienceManager().getHybridChannel() != null) {
            	returnCount =  getSharedExperienceManager().getHybridChannel().getUsersName().size() + returnCount;

            	Logger.logCallerInfo("hybrid returnCount:" + returnCount);

            } else if(getSharedExperienceManager().getLocalSessionChannel() != null) {
            	returnCount =  getSharedExperienceManager().getLocalSessionChannel().getUsersName().size() + returnCount;

            	Logger.logCallerInfo("local returnCount:" + returnCount);
            }
        }
        
        return returnCount;
    }

}
