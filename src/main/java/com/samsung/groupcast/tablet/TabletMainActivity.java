/*
 * Runs the tablet home screen of a sharing group. Four radio tabs pick which of four
 * TabletMenuFragment panes (music, photo, document, games) is active inside a TabletViewGroup.
 * onCreate reads the group name, PIN, hotspot flag and external-app extras from the launching
 * intent, shows any disclaimers, and starts and binds the group service. Once every disclaimer is
 * dismissed it starts generating a placeholder manifest. When generation completes a Session is
 * built, and onRefreshSharedExperienceObjects creates the ContentMap, ContentBroker and
 * SharedExperienceManager. mContentShareSelection is the state shared between tab clicks, picker
 * callbacks and onManifestUpdated, and it decides which viewer activity startContentViewerActivity
 * opens. A nonzero getHelpState() skips nearly all of this and only sets up the panes.
 */
package com.samsung.groupcast.tablet;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.RequestCode;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.DrawingStore;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.application.ObjectStore;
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
import com.samsung.groupcast.main.MainActivity;
import com.samsung.groupcast.main.MainActivityStartShareListAdapter;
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
import com.samsung.groupcast.session.model.ParticipantInfo;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.session.model.UserInfo;
import com.samsung.groupcast.start.StartActivity;
import com.samsung.groupcast.update.UpdateCheckTask;
import com.samsung.groupcast.update.UpdateMusicTask;
import com.samsung.groupcast.utility.FileTools;
import com.samsung.groupcast.viewer.CollagePooler;
import com.samsung.groupcast.viewer.CollageViewerActivity;
import com.samsung.groupcast.viewer.SharedExperienceActivity;
import com.samsung.groupcast.viewer.ViewerActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class TabletMainActivity extends SharedExperienceActivity implements 
	MainActivityStartShareListAdapter.Delegate,
	DisclaimerDialogFragment.Delegate,
	MessageDialogFragment.MessageDialogFragmentDelegate,
	ProgressDialogFragment.ProgressDelegate, 
	PickerManager.PickerManagerDelegate, 
	ResolveFragmentDialog.Delegate,
	TabletViewGroup.Delegate{
	
	private static final String TAG = Logger.getTag(TabletMainActivity.class);
		
	/**
	 * Set in onCreate and cleared at the start of onDestroy. getAct therefore returns null before
	 * the first creation and after destruction, which is why
	 * StopSvcAndDisconnectWifiAndLaunchMarket checks it before use.
	 */
	private static TabletMainActivity sSelf = null;
	public static TabletMainActivity getAct() {
		return sSelf;
	}
	
	/**
	 * Static, but rebuilt on every normal-mode onCreate with the new activity as its context. It
	 * is only used by onStartShareItemSelected when the installed music package reports version
	 * code 1.
	 */
	private static  AlertDialog.Builder mInstallMusicBuilder = null;
	
	/**
	 * Horizontal offset passed to showAsDropDown when the participants popup is anchored under the
	 * participant count text.
	 */
	private static final int POPUP_X_POSITION = -11;
	private static final int POPUP_Y_POSITION = 6;
	/**
	 * Bundle key for mSelectedTab. It is written on every save, including help mode, so the tab
	 * survives recreation in both modes.
	 */
	private static final String KEY_SELECTED_TAB_ID = "SELECTED_TAB_ID";
	
	/**
	 * Which viewer startContentViewerActivity should open: 0 none, 3 images (or collage if collage
	 * pages exist), 5 collage, 6 documents, 7 the "MyPhoto" collection. It goes back to 0 after a
	 * viewer launch and is kept across recreation through the saved state.
	 */
	private int mContentShareSelection = 0;
	
	private final PickerManager mPickerManager = new PickerManager();
	/**
	 * Filled in by mConnection when the bind completes, and back to null when the service
	 * disconnects.
	 */
	private GroupPlayService mService;
	
	protected RelativeLayout mMainTabletView = null;
	protected RadioGroup     mSelectionIndicator = null;
	protected TabletViewGroup mParentView = null;
	protected RadioButton    mTab0;
	protected RadioButton    mTab1;
	protected RadioButton    mTab2;
	protected RadioButton    mTab3;
	
	
	protected TabletMenuFragment mMusicMenuFragment = null;
	protected TabletMenuFragment mDocumentMenuFragment = null;
	protected TabletMenuFragment mGameMenuFragment = null;
	protected TabletMenuFragment mPictureMenuFragment = null;
	protected Button	mEnterButton = null;
	
	/**
	 * Per-activity participant name lists, cleared and refilled on every updateParticipantsInfo.
	 * They are only created on the normal onCreate path, so in help mode the clear() there throws
	 * and the update returns early.
	 */
	private Vector<String> mParticipantsMusic = null;
	private Vector<String> mParticipantsGame = null;
	private Vector<String> mParticipantsDocuments = null;
	private Vector<String> mParticipantsPhoto = null;
	/**
	 * Comes from the "PASSWORD" extra. It becomes the new Session's PIN and is shown in the group
	 * info dialog only when this device turned the hotspot on.
	 */
	private String mSessionPin;
	
	/**
	 * Set once the Wi-Fi lost alert has been shown. It stops any second alert, and onDestroy uses
	 * it to decide whether to disconnect from the current access point.
	 */
	protected boolean mWifiAlertShown = false;

	/**
	 * Participants popup, created lazily by showParticipants and reused afterwards. Null until the
	 * participant count is first tapped.
	 */
	private InfoDialogFragment mInfo = null;
	
	private int mTotalNumberParticipants = 0;
	private TextView mParticipantsTextView = null;
	private RelativeLayout mParticipantsLayout = null;
	/**
	 * Content type sent by an external app. It stays at -1 when the extra is absent, and
	 * badImplementationOfContentSharingFromExternalApp treats -1 the same as 3 (images).
	 */
	private int mExternalContentType = -1;
	private boolean mIsStartedByMusicApp;
	private NfcMsg mNfcMsg;
	
	/**
	 * Count of disclaimer dialogs still open. onCreate adds one for each dialog showIfNeeded
	 * actually shows, and onDisclaimerDialogDismissed subtracts one on each non-cancelled dismiss.
	 * Manifest generation waits until it reaches 0, except in the hotspot case in onResume.
	 */
	private int mHowManyDisclaimerShowing = 0;
	
	private BroadcastReceiver mConnectivityChangeReceiver;
	private boolean mGroupCastHotspotTurnedOn;
	/**
	 * Static and shared across instances. While true, showDisconnectAlert returns false, so
	 * deliberately dropping Wi-Fi in StopSvcAndDisconnectWifiAndLaunchMarket does not raise the
	 * lost-Wi-Fi alert. launchMarketforMLS clears it again.
	 */
	static boolean preventAPStateListen = false;
	/**
	 * Index 0 to 3 into the tabs. It starts at 1, so the photo tab is selected on a fresh start,
	 * and it is also the fallback when restoring saved state.
	 */
	protected int mSelectedTab = 1;
	/**
	 * The pane button last tapped. Its click handler makes it unclickable so a second tap cannot
	 * start another share; onResume makes it clickable again after returning from the launched
	 * screen.
	 */
	private View mClickedView = null;
	private String mInstallMLSMarket = null;
	private String mInstallMLSPackage = "com.sec.android.app.mediasync";
	private ProgressDialog mProgressDialog = null;
	/**
	 * Compared with 2 in launchMarketforMLS to choose which market name is passed on.
	 */
	int MusicUpdate = UpdateMusicTask.UPDATE;
	
		
	@SuppressWarnings({ "unchecked" })
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The static instance pointer is set right after super so getAct works for everything
		// started from here on.
		super.onCreate(savedInstanceState);
		Logger.logCallerInfo("[onCreate] version:" + App.getVersionName());
		sSelf = this;
		
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mMainTabletView = (RelativeLayout)getLayoutInflater().inflate(R.layout.tablet_main, null);
		setContentView(mMainTabletView);
		
		mSelectionIndicator = (RadioGroup)findViewById(R.id.tabselection_radio_group);
		// Deactivates all four panes first so only the newly checked one is active. In help state
		// 1 it hides every pane's help and shows it only on the selected pane. It also moves
		// mEnterButton and its focus listener to that pane's button. The pane fields are assigned
		// further down in onCreate, so no check() may happen before that point.
		mSelectionIndicator.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Stop all other
				mMusicMenuFragment.deactivate();
				mPictureMenuFragment.deactivate();
				mDocumentMenuFragment.deactivate();
				mGameMenuFragment.deactivate();
				
				int hState = getHelpState();
			  	if(1 == hState)
			  	{
			  		mMusicMenuFragment.setHelpVisibility(false);
			  		mDocumentMenuFragment.setHelpVisibility(false);
			  		mGameMenuFragment.setHelpVisibility(false);
			  		mPictureMenuFragment.setHelpVisibility(false);
			  	}
				
				switch(checkedId)
	            {
	                case R.id.tabselect_0:
	                	mSelectedTab = 0;
	            		mMusicMenuFragment.activate();
	            		mEnterButton = (Button)mMusicMenuFragment.getViewButton();
	            		mEnterButton.setOnFocusChangeListener(mOnFocusChangeListener);
	            		if(1 == hState)
	    			  	{
	            			mMusicMenuFragment.setHelpVisibility(true);
	    			  	}
	                    break;
	
	                case R.id.tabselect_1:
	                	mSelectedTab = 1;
	            		mPictureMenuFragment.activate();
	            		mEnterButton = (Button)mPictureMenuFragment.getViewButton();
	            		mEnterButton.setOnFocusChangeListener(mOnFocusChangeListener);
	            		if(1 == hState)
	    			  	{
	            			mPictureMenuFragment.setHelpVisibility(true);
	    			  	}
	                    break;
	
	                case R.id.tabselect_2:
	                	mSelectedTab = 2;	                	
	            		mDocumentMenuFragment.activate();
	            		mEnterButton = (Button)mDocumentMenuFragment.getViewButton();
	            		mEnterButton.setOnFocusChangeListener(mOnFocusChangeListener);
	            		if(1 == hState)
	    			  	{
	            			mDocumentMenuFragment.setHelpVisibility(true);
	    			  	}
	                    break;
	                    
	                case R.id.tabselect_3:
	                	mSelectedTab = 3;
	                	mGameMenuFragment.activate();
	                	mEnterButton = (Button)mGameMenuFragment.getViewButton();
	            		mEnterButton.setOnFocusChangeListener(mOnFocusChangeListener);
	            		if(1 == hState)
	    			  	{
	            			mGameMenuFragment.setHelpVisibility(true);
	    			  	}
	                	
	                	break;
	                default:
	                    break;
	            }
				// Keeps the view group's idea of the current tab in step with the radio group for
				// every change, including the default branch.
				mParentView.setSelectedTab(mSelectedTab);
			}			
		});
		
		mTab0 = (RadioButton) findViewById(R.id.tabselect_0);
		mTab1 = (RadioButton) findViewById(R.id.tabselect_1);
		mTab2 = (RadioButton) findViewById(R.id.tabselect_2);
		mTab3 = (RadioButton) findViewById(R.id.tabselect_3);
		
		// With keyboard or D-pad navigation, moving focus onto a tab checks it. That fires the
		// checked-change listener above, so focus alone switches the active pane.
		mTab0.setOnFocusChangeListener(mOnFocusChangeListener);
		mTab1.setOnFocusChangeListener(mOnFocusChangeListener);
		mTab2.setOnFocusChangeListener(mOnFocusChangeListener);
		mTab3.setOnFocusChangeListener(mOnFocusChangeListener);
		
		mParentView = (TabletViewGroup)findViewById(R.id.parent_view);
	    mParentView.setDelegate(this);
		
		mMusicMenuFragment = (TabletMenuFragment)getFragmentManager().findFragmentById(R.id.music_box_fragment);
		
		mPictureMenuFragment = (TabletMenuFragment)getFragmentManager().findFragmentById(R.id.images_box_fragment);
		
		mDocumentMenuFragment = (TabletMenuFragment)getFragmentManager().findFragmentById(R.id.documents_box_fragment);
		
		mGameMenuFragment = (TabletMenuFragment)getFragmentManager().findFragmentById(R.id.games_box_fragment);
		
	    // The home button is enabled before the action bar is hidden; onOptionsItemSelected still
	    // maps android.R.id.home to the back handling.
	    getActionBar().hide();
	    
	    // 0 is normal operation; any other help state only configures the panes without click
	    // listeners, in the final else branch.
	    if(0 == getHelpState())
	    {
		    // The launching intent must carry a hash that ObjectStore still considers valid (the
		    // default is -1); otherwise the activity closes at once.
		    if (!ObjectStore.isValid(getIntent().getIntExtra("ObjectStoreHash", -1))) {
		        Logger.logCallerInfo("");
		        finish();
	            return;
	        }else if (MainActivity.IsInvalidCallForMainActivity(getIntent())){
	        	Logger.logCallerInfo("INVALID flow.");
	    		Intent intent = new Intent(getApplicationContext(), StartActivity.class);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    		startActivity(intent);
                finish();
	        } else {
	        	
	        	// Each pane's click handler makes the tapped view unclickable and then calls
	        	// onStartShareItemSelected, using the pane's main drawable id as the item key that
	        	// method switches on.
	        	mMusicMenuFragment.setFragmentType(TabletMenuFragment.Type.MUSIC, true, new View.OnClickListener() {					
					@Override
					public void onClick(View v) {			
						mClickedView =  v;
						mClickedView.setClickable(false);
						onStartShareItemSelected(R.drawable.groupcast_main_music);
					}
				});
	        	mPictureMenuFragment.setFragmentType(TabletMenuFragment.Type.PHOTO, true, new View.OnClickListener() {					
					@Override
					public void onClick(View v) {	
						mClickedView =  v;
						mClickedView.setClickable(false);
						onStartShareItemSelected(R.drawable.groupcast_main_photo);
					}
				});
				mDocumentMenuFragment.setFragmentType(TabletMenuFragment.Type.DOCUMENT, true, new View.OnClickListener() {					
					@Override
					public void onClick(View v) {	
						mClickedView =  v;
						mClickedView.setClickable(false);
						onStartShareItemSelected(R.drawable.groupcast_main_document);
					}
				});
				mGameMenuFragment.setFragmentType(TabletMenuFragment.Type.GAMES, true, new View.OnClickListener() {					
					@Override
					public void onClick(View v) {			
						mClickedView =  v;
						mClickedView.setClickable(false);
						onStartShareItemSelected(R.drawable.groupcast_main_game);
					}
				});
	        	
	        mParticipantsMusic = new Vector<String>();
			mParticipantsGame = new Vector<String>();
			mParticipantsDocuments = new Vector<String>();
			mParticipantsPhoto = new Vector<String>();
			
			// mSessionName, mServiceType, mMenuType, mIsStartedByExternalApp and mWifiUtils are
			// inherited fields that this activity fills from the intent here.
			mSessionName = getIntent().getStringExtra("GROUP_NAME");
			mSessionPin = getIntent().getStringExtra("PASSWORD");
			getIntent().getStringExtra("AP_NAME");
			mGroupCastHotspotTurnedOn = getIntent().getBooleanExtra("GC_HOTSPOT_TURNED_ON", false);
			mNfcMsg = (NfcMsg)getIntent().getSerializableExtra("TAG_NFC_MESSAGE");
			mServiceType = getIntent().getStringExtra("TAG_SERVICE_TYPE");
			mMenuType = getIntent().getStringExtra("TAG_MENU_TYPE");
			// The external-content flag depends only on whether the Uri list extra is present. The
			// content type extra is read only in that case.
			mIsStartedByExternalApp = getIntent().hasExtra("URIS_TO_SHARE_FROM_EXTERNAL");
			if(mIsStartedByExternalApp) {
				mExternalContentType = getIntent().getIntExtra("ExternalAppContentType", -1);
			}
			mIsStartedByMusicApp = getIntent().getBooleanExtra("DJ_MODE_VIA_GROUP_PLAY_FROM_MUSIC_PLAYER", false);
			// A launch from the music player overrides the external-content flag, so its Uris are
			// handled as a playlist rather than as shared content. The music tab is then selected
			// when one of mParentView's children has the music pane's id.
			if(mIsStartedByExternalApp && mIsStartedByMusicApp) {
				mIsStartedByExternalApp = false;
				if(mParentView != null) {
					for(int i=0; i<mParentView.getChildCount(); i++) {
						if(mParentView.getChildAt(i).getId() == mMusicMenuFragment.getId()) {
							selectTab(0);
						}
					}
				}
			}
			
			mWifiUtils = WifiUtils.getInstance();
			
			mParticipantsLayout = (RelativeLayout) findViewById(R.id.tablet_participants_layout);
			mParticipantsTextView  = (TextView) findViewById(R.id.tablet_participants_text);
			
			// At this point there is usually no SharedExperienceManager yet, so getUsersCount
			// returns 1 for this device alone.
			mTotalNumberParticipants = getUsersCount();
			
			// Turns off the hover popup animation only where these methods exist. Class.getMethod
			// throws NoSuchMethodException rather than returning null, so on devices without them
			// the catch below just prints the trace and the text view is left unchanged.
			try { 
				Class<?> textCls = mParticipantsTextView.getClass();
				if(textCls != null) {				
					if(textCls.getMethod("getHoverPopupWindow") != null) {	
						Object hpw = textCls.getMethod("getHoverPopupWindow").invoke(mParticipantsTextView);
				
						if(hpw != null) {
							Class<?> hpwCls = hpw.getClass();
							if(hpwCls != null) {
								if(hpwCls.getMethod("setFHAnimationEnabled", boolean.class) != null) {
									hpwCls.getMethod("setFHAnimationEnabled", boolean.class).invoke(hpw, false);											
								}									
							}							
						}						
					}							
				}				
				
			} catch(Exception e) { 
				e.printStackTrace(); 
			}
			// Pads the count to two digits and never shows zero. For example 3 gives "0" + "3" =
			// "03", 12 gives "" + "12", and 0 gives "0" + "1" = "01".
			mParticipantsTextView.setText(String.valueOf((mTotalNumberParticipants<10)?"0":"") + String.valueOf((mTotalNumberParticipants>0)?mTotalNumberParticipants:"1"));
	    			
			mParticipantsLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showParticipants();
				}
			});
			
			// Created here but only registered in onStart, and only for one messaging interface.
			mConnectivityChangeReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
						if(action.equals("android.net.conn.CONNECTIVITY_CHANGE")) 
						{		
							// When Wi-Fi drops, the service is stopped and this activity is
							// brought to the top with CLEAR_TOP, but only when showDisconnectAlert
							// actually showed its alert. This keeps repeated broadcasts from
							// restarting anything more than once.
							if(mWifiUtils.getWifiStatus().equals("DISCONNECTED")) {
								if(showDisconnectAlert()) {
									stopGroupPlayService();
			                        Intent noWifiIntent = new Intent(App.getInstance(), TabletMainActivity.class);
			                        noWifiIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(noWifiIntent);
								}
							}
						}
						else if(action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED"))
						{
							// When the extra is missing, the value defaults to 14, which never
							// matches 11.
							int apState = intent.getIntExtra("wifi_state", 14);
							// 11: hotspot disabled
							if(mGroupCastHotspotTurnedOn && apState == 11){
								if(showDisconnectAlert()) {
			                        Intent noWifiIntent = new Intent(App.getInstance(), TabletMainActivity.class);
			                        noWifiIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(noWifiIntent);
								}
							}
						}
				}
					
			};
			
			// Which disclaimer type is shown depends on whether this device turned the hotspot on
			// and, if so, on whether NFC is present and enabled. Each one that showIfNeeded
			// reports as shown adds to the pending count that holds back manifest generation.
			if(mGroupCastHotspotTurnedOn)
    		{    			
				NfcAdapter adapter = ((NfcManager)getApplicationContext().getSystemService(NFC_SERVICE)).getDefaultAdapter();
				if(adapter != null && adapter.isEnabled()) {
					if(DisclaimerDialogFragment.showIfNeeded(this, 3))
					{
						++mHowManyDisclaimerShowing;
					}
				}
				else {
					if(DisclaimerDialogFragment.showIfNeeded(this, 4))
					{
						++mHowManyDisclaimerShowing;
					}
				}
    		}
			else {
				if(Session.HasSession() && DisclaimerDialogFragment.showIfNeeded(this, 5))
		        {
					++mHowManyDisclaimerShowing;
		        }
			}
			
			// Content shared in from another app gets its own disclaimer, counted on top of any
			// shown above.
			if(mIsStartedByExternalApp && DisclaimerDialogFragment.showIfNeeded(this, 1))
			{
				++mHowManyDisclaimerShowing;
			}
			
			mPickerManager.setDelegate(this);
			
			// A positive session id hands over a Session parked in ObjectStore. Its manifest is
			// stored through onSessionFromNetwork, so newManifestGeneration later finds a manifest
			// and does not generate a new one.
			int sessionId = getIntent().getIntExtra("SessionExtra", -1);
			if(sessionId > 0){
				Session session = (Session)ObjectStore.release(sessionId);
				if(session != null)
					onSessionFromNetwork(session);
			}
			
				
			// The bind type depends on the external and music flags worked out above, so this call
			// must come after them.
			startGroupPlayService();
			
			
			// Unregistered in onDestroy, not in onStop.
			final IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction("GROUPPLAY GAMER JOINED");
	        intentFilter.addAction("GROUPPLAY GAMER LEFT");
	        registerReceiver(mActivitiesStateReceiver,  intentFilter);
	        		
			// The peer screen id is split at ':' and its first part is compared with this package
			// name. Another package switches mServiceType to "MUSIC_LIVE_SHARE_SCREEN" (clearing
			// the peer id) for the package named in mInstallMLSPackage, or to "External_App" for
			// any other, and onManifestUpdated acts on that once.
			if(App.getPeerScreenId()!= null){
    			String[] split_data = App.getPeerScreenId().split(":");
    			Log.d("GroupPlayBand",getClass().getSimpleName() + ":split_data[0] :"  +  split_data[0]);
    			Log.d("GroupPlayBand",getClass().getSimpleName() + ":split_data[1] :"  +  (split_data.length > 1 ? split_data[1] : null));
    			
    			if (!split_data[0].equals(getPackageName())){
    				if("com.sec.android.app.mediasync".equals(split_data[0])){
    					mServiceType = "MUSIC_LIVE_SHARE_SCREEN";
    					App.setPeerScreenId(null);
    				}else{
    					mServiceType = "External_App";
    				}
    			}
    		}
			// The Wi-Fi listener holds this activity while the session runs. onDestroy and the
			// market launch path set it back to null.
			mWifiUtils.getWifiListener().setActivity(this);
			mWifiUtils.getWifiListener().setSessionStarted(true);
			
			// Confirmation dialog for updating the music package. Its OK button stops the service,
			// drops Wi-Fi and opens the market; Cancel only closes the dialog.
			mInstallMusicBuilder = new AlertDialog.Builder(this);
			mInstallMusicBuilder.setTitle(R.string.tag_mls_update_title);
			mInstallMusicBuilder.setMessage(R.string.tag_mls_update);
			
			// Add the buttons
			mInstallMusicBuilder.setPositiveButton(getString(R.string.tag_ok), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.dismiss();
			        	   StopSvcAndDisconnectWifiAndLaunchMarket();
			           }
			       });
			
			mInstallMusicBuilder.setNegativeButton(getString(R.string.tag_cancel), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               // User cancelled the dialog
			        	   
			           }
			       });
        }
	 }
	  else{
		  // Help mode sets up the panes without click listeners, so tapping them starts nothing.
		  mMusicMenuFragment.setFragmentType(TabletMenuFragment.Type.MUSIC, true, null);
		  mPictureMenuFragment.setFragmentType(TabletMenuFragment.Type.PHOTO, true, null);
		  mDocumentMenuFragment.setFragmentType(TabletMenuFragment.Type.DOCUMENT, true, null); 
		  mGameMenuFragment.setFragmentType(TabletMenuFragment.Type.GAMES, true, null); 
		  
	  }
	}

	/**
	 * When the enter button gains focus, moving down goes to whichever tab is checked. When a tab
	 * gains focus, it is checked, which runs the checked-change listener; for example, focusing
	 * tabselect_2 activates the document pane.
	 */
	View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			
			if(hasFocus)	{
				switch(v.getId()) 
				{
					case R.id.share_item_button_enter:
						mEnterButton.setNextFocusDownId(mSelectionIndicator.getCheckedRadioButtonId());	
						break;				
					case R.id.tabselect_0:
						mSelectionIndicator.check(R.id.tabselect_0);
						break;
					case R.id.tabselect_1:
						mSelectionIndicator.check(R.id.tabselect_1);
						break;
					case R.id.tabselect_2:
						mSelectionIndicator.check(R.id.tabselect_2);
						break;
					case R.id.tabselect_3:
						mSelectionIndicator.check(R.id.tabselect_3);
						break;
				}
			}
			
		}
	};
	
	@Override
	protected void onStart()
	{
		super.onStart();

		Logger.logCallerInfo("[onStart]");
		
		// Both connectivity changes and hotspot state changes go to mConnectivityChangeReceiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
		
		// The receiver is registered only when the messaging interface value is 0. onStop uses the
		// same test, so registration and unregistration stay paired.
		switch (MessagingClient.DefaultInterface.value())
		{
			case 0:
			{
				registerReceiver(mConnectivityChangeReceiver, filter);
				break;
			}
		}
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
			
		Logger.logCallerInfo("[onResume]");
		
		// Undoes the setClickable(false) from the pane click handler once the user comes back.
		if(mClickedView != null)
			mClickedView.setClickable(true);
		
		// A market request intent closes this screen and opens the market for the package in its
		// extras. finish() only schedules closing, so the rest of onResume still runs.
		if(getIntent().getBooleanExtra("GROUPPLAY_MARKET_REQUEST", false)) {
			finish();
			String market = getIntent().getStringExtra("GROUPPLAY_MARKET");
			String packageName = getIntent().getStringExtra("GROUPPLAY_PACKAGE");
			if(market != null && packageName != null)
				PlayGameActivity.launchMarket(market, packageName, this);
		}		
		
		// Restores the checked tab, for example after onRestoreInstanceState has put back the
		// saved index.
		selectTab(mSelectedTab);
				
		updateParticipantsInfo();
		
		if(0 == getHelpState())
	    {
			// With no disclaimer pending, content already waiting (a session and manifest present)
			// is routed to its viewer first. newManifestGeneration then does nothing when a
			// manifest exists.
			if(0 == mHowManyDisclaimerShowing)
			{
				if(getSession() != null && getSession().getManifest() != null)
				{
					badImplementationOfContentSharingFromExternalApp();
				}
				newManifestGeneration();
			}
			else if(mGroupCastHotspotTurnedOn)
			{
				newManifestGeneration();
			}
	
	    	// A manifest can exist without a session, for example when one was stored but session
	    	// creation had not run. Here the generator is used to build the session.
	    	if(getSession() == null && getManifest() != null && getManifestGenerator() != null) {
	    		
	    		prepareSession(getManifestGenerator());
	    	}
			
			selectTab(mSelectedTab);
			
			updateParticipantsInfo();
	    
		    // Recomputes the participant label because peers may have joined while the screen was
		    // in the background.
		    mTotalNumberParticipants = getUsersCount();
			
			if(mParticipantsTextView != null) 
				mParticipantsTextView.setText(String.valueOf((mTotalNumberParticipants<10)?"0":"") + String.valueOf((mTotalNumberParticipants>0)?mTotalNumberParticipants:"1"));
	    }
	}
		
	@Override
	protected void onPause()
	{
		super.onPause();
		Logger.logCallerInfo("[onPause]");
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		Logger.logCallerInfo("[onStop]");
		// Matches the registration test in onStart. In help mode the receiver was never created,
		// so nothing is unregistered.
		if(0 == getHelpState())
	    {
			switch (MessagingClient.DefaultInterface.value())
			{
				case 0:
				{
					unregisterWifiReceiver();
					break;
				}
			}
		}
	}
	
	/**
	 * Public so other code can drop the connectivity watcher. The catch absorbs the
	 * IllegalArgumentException that unregisterReceiver throws when the receiver is not registered,
	 * which makes repeated calls harmless.
	 */
	public void unregisterWifiReceiver(){
		try{
			if(mConnectivityChangeReceiver!=null){
				unregisterReceiver(mConnectivityChangeReceiver);
			}
		}catch(Exception e){
			e.printStackTrace();			
		}
	}
	
	@Override
	protected void onDestroy()
	{
		Logger.logCallerInfo("[onDestroy]");
		// Cleared first so getAct stops returning this instance while teardown is under way.
		sSelf = null;
		if(0 == getHelpState())
	    {
			
			// Detaches the Wi-Fi listener from this instance and marks the session as no longer
			// running.
			mWifiUtils.getWifiListener().setActivity(null);
			mWifiUtils.getWifiListener().setSessionStarted(false);
		
			try
			{
				// The activities receiver is registered on every normal-mode create, so it is
				// released on every destroy.
				if (mActivitiesStateReceiver != null)
				{
					try
					{
						unregisterReceiver(mActivitiesStateReceiver);
					}
					catch (Exception ie)
					{
						ie.printStackTrace();
					}
				}
				// Network teardown is skipped on a configuration change. Otherwise a hotspot this
				// app still holds is released (blocking the main thread 500 ms afterwards), or the
				// device disconnects from an access point whose SSID starts with "GroupPlay-", or
				// from any access point once the lost-Wi-Fi alert was shown.
				if (!isChangingConfigurations())
				{
					if(RvfManager.getInstance().isRvfHotspotEnabled())
    				{
    					RvfManager.getInstance().releaseRvfHotspot();
    					Thread.sleep(500);
    				}
    				else if(WifiUtils.getInstance().isWifiEnabled() && WifiUtils.getInstance().getWifiSSID().startsWith("GroupPlay-"))
    				{
    					WifiUtils.getInstance().disconnectFromCurrentAP();
    				}
    				else if(mWifiAlertShown)
    				{
    					WifiUtils.getInstance().disconnectFromCurrentAP();
    				}
				}
				
				// Full cleanup also runs when the activity is really finishing. It drops the
				// intent extras, the shared experience objects, stored drawings, pooled collage
				// data and the last session.
				if(!isChangingConfigurations() || isFinishing()) {
					// for clears old intent
					getIntent().replaceExtras((Bundle) null);
					Logger.logCallerInfo("clears old intent");
					disableShareExperienceObjects();
					DrawingStore.clearAll();
			        CollagePooler.ClearPool();
			        Session.ClearLastSession();			        
				}
				
				
			}
			catch (Exception e) 
			{
				// Any failure during teardown is only logged, so super.onDestroy and the service
				// stop below still run.
				Logger.logCallerInfo(e.toString());
			}
	    }
		
		super.onDestroy();
		if(0 == getHelpState())
	    {
			// The service is stopped only after super.onDestroy, and on every destroy in normal
			// mode, including configuration changes.
			stopGroupPlayService();
	    }		
	}
	
	/********** SAVE STATES ************/
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		Logger.logCallerInfo("[onSaveInstanceState]");
		if(0 == getHelpState())
	    {
			// Keeps the camera output path the picker is waiting on, so a result that arrives
			// after recreation can still be found.
			if(mPickerManager != null) 
			{
				outState.putString("CameraPhotoPath", mPickerManager.getCameraPhotoPath());
			}
			outState.putInt("ContentShareSelection", mContentShareSelection);
	    }		
		outState.putInt(KEY_SELECTED_TAB_ID, mSelectedTab);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		Logger.logCallerInfo("[onRestoreInstanceState]");
		if(0 == getHelpState())
	    {
			if(mPickerManager != null) 
			{
				mPickerManager.setCameraPhotoPath(savedInstanceState.getString("CameraPhotoPath"));
			}
			// getInt returns 0 when the key is missing, which means no pending viewer.
			mContentShareSelection = savedInstanceState.getInt("ContentShareSelection");
	    }		
		mSelectedTab = savedInstanceState.getInt(KEY_SELECTED_TAB_ID, 1);
	}
	
	/**
	 * check() triggers the checked-change listener, but RadioGroup ignores a check of an already
	 * checked id. The explicit setSelectedTab at the end keeps the view group in step in that case
	 * and for indexes outside 0 to 3.
	 */
	protected void selectTab(int sel) {
		
		mSelectedTab = sel ;
		switch(mSelectedTab)
	    {
	        case 0:
	            mSelectionIndicator.check(R.id.tabselect_0);
	            break;

	        case 1:
	        	mSelectionIndicator.check(R.id.tabselect_1);
	            break;

	        case 2:
	        	mSelectionIndicator.check(R.id.tabselect_2);
	            break;
	            
	        case 3:
	        	mSelectionIndicator.check(R.id.tabselect_3);
	        	break;

	        default:
	            break;
	    }
		
		mParentView.setSelectedTab(mSelectedTab);
	}
	
	/********** NEW INTENT ************/
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent replaces the old one, so later getIntent calls (picked Uris, playlist,
		// viewer launches) see the new extras. Only the external and music flags are recomputed
		// here; group name, PIN and hotspot flag keep their onCreate values.
		setIntent(intent);
		mIsStartedByExternalApp = getIntent().hasExtra("URIS_TO_SHARE_FROM_EXTERNAL");
		if(mIsStartedByExternalApp) {
			mExternalContentType = getIntent().getIntExtra("ExternalAppContentType", -1);
		}
		mIsStartedByMusicApp = getIntent().getBooleanExtra("DJ_MODE_VIA_GROUP_PLAY_FROM_MUSIC_PLAYER", false);
		// As in onCreate, a music player launch takes priority over plain external content.
		if(mIsStartedByExternalApp && mIsStartedByMusicApp) {
			mIsStartedByExternalApp = false;
		}

	}

	// Session & Manifest helpers
	
	protected boolean showDisconnectAlert()
	{
		// Returns false without showing anything while a market launch is deliberately dropping
		// Wi-Fi, while finishing, or once the alert has already been shown.
		if(preventAPStateListen || isFinishing() || mWifiAlertShown)
			return false;
		
		// The last session is cleared as soon as the loss is accepted, before the user closes the
		// alert.
		Session.ClearLastSession();
		
		mWifiAlertShown = true;
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false); // This blocks the 'BACK' button
		ad.setMessage(App.getSanitizedString(R.string.wifi_lost));
		// The only way out of the non-cancelable alert is this button, which closes the activity.
		ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.tag_close), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		    	  dialog.dismiss();
		    	  finish();
		      }
		});
		try {
			ad.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns true even if show() threw. Callers then still stop the service and relaunch, and
		// mWifiAlertShown still blocks any further alert.
		return true;
	}

	private void newManifestGeneration() {
        
		// Generation runs at most once: it is skipped when a manifest exists or the inherited
		// isManifestGenerated reports it already ran.
		if (this.getManifest() != null) {
            Logger.dx(this.getClass(), "startManifestGeneration", "manifest already generated");
        } else {
            if (!isManifestGenerated()) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                // Writes a small marker file at the root of external storage. Its Uri is the
                // single seed item for a manifest named "GroupPlay", so a session can be created
                // before the user picks any real content.
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/unsupported_file.UNSUPPORTED_FILE";
                File unsupportedFile = new File(path);
                if(unsupportedFile != null ) {
                	FileWriter writer = null; 
                	try {
        				writer = new FileWriter(unsupportedFile);
        				if(writer != null) {
        					writer.write("GP20");
        				}
        				
                	} catch (Exception e) {
                		e.printStackTrace();
                	} finally{
                		try { 
                			if(writer != null) {
                				writer.close(); 
                			}
                		} catch (Exception e) {
                			e.printStackTrace();
                		}
                	}
                	
                }
                
                // The Uri is added even when writing failed, since the exception above is only
                // printed.
                uris.add(Uri.fromFile(unsupportedFile));

                startNewManifestGeneration("GroupPlay", uris);
            }
        }
	}
	
	private void onSessionFromNetwork(Session session) {
		// The session is adopted with no content broker or experience manager; those are built
		// later in onRefreshSharedExperienceObjects.
		setShareExperienceObjects(session, null, null);
		storeNewManifest(session.getManifest());
	}
	
	private void showAddFilesProgressDialog() {
		if (this.isFinishing()) {
			Logger.i(this.getClass().toString(), "showAddFilesProgressDialog ending...");
		} else {
	    	// Reuses an existing fragment with the same tag, and shows it only when it is not
	    	// already added. This avoids stacking a second progress dialog when more files are
	    	// added before the first finishes.
	    	ProgressDialogFragment fragment = (ProgressDialogFragment)getFragmentManager().findFragmentByTag("PROGRESS_DIALOG_FRAGMENT");
	        if (fragment == null) {
	        	fragment = new ProgressDialogFragment();
	        }
	        if (fragment != null) {
	        	Logger.i(this.getClass().toString(), "showAddFilesProgressDialog fragment is start to open");
	        	fragment.setTitle(this.getResources().getString(R.string.tag_viewer_converting));
	        	if(this.getFragmentManager() == null) {
	        		Logger.i(this.getClass().toString(), "showAddFilesProgressDialog fm is null");
	        	} else {
	        		try {
	        			if(!fragment.isAdded()){
	        				fragment.show(this.getFragmentManager(),"PROGRESS_DIALOG_FRAGMENT");
	        				// Progress starts at 0 each time the dialog is shown;
	        				// onManifestGenerationProgress moves it from there.
	        				fragment.setProgressPercentage(0);
	        			}
	        		} catch (Exception e) {
	        			Logger.e(this.getClass().toString(), "exception:" + e.getMessage());
	        		}
	        	}
	        }
		}
    }
	
	private void dismissAddFilesProgressDialog() {
    	// Called from onManifestUpdated, so the dialog closes once the picked files are in the
    	// manifest.
    	ProgressDialogFragment fragment = (ProgressDialogFragment)getFragmentManager().findFragmentByTag("PROGRESS_DIALOG_FRAGMENT");
        if (fragment != null) {
            fragment.dismiss();
        }
    }

	@Override
	public void onProgressDialogDismissed(ProgressDialogFragment fragment, boolean cancelled) {
		// Only a user cancel stops the running update; a programmatic dismiss leaves it running.
		if (cancelled) {
			stopManifestUpdate();
		}
	}
		
	@Override
	public void onManifestGenerationComplete(ManifestGenerator generator) {
		Logger.dx(this.getClass(), "onCreateManifestComplete", null, "manifest", generator.getManifest());
		// The first completed generation creates the session and stores it before super runs, so
		// the superclass handling already sees a session. If prepareSession failed, a null session
		// is stored.
		if(getSession() == null) {
			Session session = prepareSession(generator);
			setShareExperienceObjects(session, null, null);
			super.onManifestGenerationComplete(generator);
		} else {
			super.onManifestGenerationComplete(generator);
		}
	}

	@Override
	protected void onRefreshSharedExperienceObjects(
			ManifestGenerator generator) {
		
		// With no generator, the objects are rebuilt around the current manifest without any
		// id-to-path mappings. With a generator, they are built only when no experience manager
		// exists yet, and the map is filled from the generator's mapped paths.
		if(generator == null) {
			
			ContentMap contentMap = new ContentMap(getManifest());
			ContentBroker contentBroker = new ContentBroker(App.getMessagingClient(), getSession(), contentMap);
			SharedExperienceManager sharedExperienceManager = new SharedExperienceManager(App.getMessagingClient(), getSession(), contentMap);
			setShareExperienceObjects(getSession(), contentBroker, sharedExperienceManager);
		}else if ( getSharedExperienceManager() == null){
			ContentMap contentMap = new ContentMap(generator.getManifest());
			for (Map.Entry<String, String> entry : generator.getMappedPaths().entrySet()){
	            String id = entry.getKey();
	            String path = entry.getValue();
	            contentMap.addItemMapping(id, path);
	        }
			
			ContentBroker contentBroker = new ContentBroker(App.getMessagingClient(), getSession(), contentMap);
			SharedExperienceManager sharedExperienceManager = new SharedExperienceManager(App.getMessagingClient(), getSession(), contentMap);
			setShareExperienceObjects(getSession(), contentBroker, sharedExperienceManager);
		}
		
		// New shared objects can change who is visible in each activity, and the open participants
		// popup gets the new session channel.
		updateParticipantsInfo();
		
		if(mInfo != null && getSharedExperienceManager() != null && getSharedExperienceManager().getSessionChannel() != null)
		{
			mInfo.setSessionChannel(getSharedExperienceManager().getSessionChannel());
		}
	}

	@Override
	public void onManifestGenerationProgress(ManifestGenerator generator) {
		ProgressDialogFragment fragment = (ProgressDialogFragment)getFragmentManager().findFragmentByTag("PROGRESS_DIALOG_FRAGMENT");
        super.onManifestGenerationProgress(generator);
        
        if (fragment != null) {
            // Converts the generator's 0 to 1 ratio to a whole percentage; for example 0.375 × 100
            // = 37.5 is truncated to 37.
            int percentage = (int)(generator.getProgressRatio() * 100.0f);
            fragment.setProgressPercentage(percentage);
        }
	}

	@Override
	protected void onManifestUpdated(ManifestGenerator generator) {
		// A service type passed in at launch is acted on once, on the first manifest update, and
		// then cleared so later updates do not repeat it. Images, collage and document types only
		// set the viewer selection; the other types launch their screen directly.
		if(this.mServiceType != null){
			if("MyImages".equals(this.mServiceType)){
				mContentShareSelection = 3;
			}else if("MyCollagePages".equals(this.mServiceType)){
				mContentShareSelection = 5;
			}else if("MyDocumentPages".equals(this.mServiceType)){
				mContentShareSelection = 6;
			}else if("MUSIC_LIVE_SHARE_SCREEN".equals(this.mServiceType)){

				IntentMusicLiveShareReceiver("com.samsung.groupcast",null);
			}else if("PlayGames".equals(this.mServiceType)){
				PlayGameActivity.startActivityTakingOwnershipOfSessionAndSharingStuff(this, getSession(), getContentBroker(), getSharedExperienceManager(), 
                        mGroupCastHotspotTurnedOn);
			} else if("External_App".equals(this.mServiceType)){
				App app = (App)getApplication();
				app.startLaunchActivity(App.getPeerScreenId().split(":")[0]);
			}
			this.mServiceType = null;
			this.mMenuType = null;
			
		
		} 
		
        // Content from another app is routed to its viewer on the update; a music player launch
        // instead hands its playlist to live share.
        if(mIsStartedByExternalApp)
        {
        	badImplementationOfContentSharingFromExternalApp();
        }
        
        else if(mIsStartedByMusicApp) {
        	checkMusicLiveShareProcess();
        }
        
        dismissAddFilesProgressDialog();
        
        // Any selection set above, or earlier by a tab click, opens the matching viewer now that
        // the manifest holds the new content.
        if (mContentShareSelection != 0) {
            startContentViewerActivity();
        }
     
	}
	
	@Override
	public void onManifestChanged(SharedExperienceManager manager,
			Session session, Manifest previousManifest, Manifest manifest) {
		super.onManifestChanged(manager, session, previousManifest, manifest);
		updateParticipantsInfo();
	}

	private Session prepareSession(ManifestGenerator generator)
    {
		Logger.wx(this.getClass(), "prepareSession");
        Session session = null;
        
        // Returns null when a session already exists, or when Session.createFreshSession throws.
        // In the throwing case the DRM message dialog is shown instead.
        if (getSession() != null)
        {
            Logger.wx(this.getClass(), "prepareSession", "session already created, ignoring");
        }
        else
        {
            // Version 1 and the device name become the session's version and source name.
            int version = 1;
            String sourceName = com.samsung.groupcast.application.Environment.getDeviceName();
            
            try {
            	session = Session.createFreshSession(version, mSessionPin, sourceName, mSessionName, generator.getManifest());
            } catch (Exception e) {
            	MessageDialogFragment fragment = MessageDialogFragment.newInstance(R.string.tag_drm_document);
    			fragment.show(getFragmentManager(), "SESSION_DIALOG_FRAGMENT");
    		}
        }
        
        return session;
    }
	
	@Override
	protected void onManifestCreationFailed() {
				
		Logger.wx(this.getClass(), "Manifest storing failed!");
		
		// The progress dialog is closed and the failure dialog shown before finish().
		// onMessageDialogDismissed also finishes when that dialog goes away.
		ProgressDialogFragment fragment = (ProgressDialogFragment)getFragmentManager().findFragmentByTag("PROGRESS_DIALOG_FRAGMENT");
		if(fragment != null) {
			fragment.dismiss();
		}
		
        showCreateSessionFailureDialog();
        finish();
	}
	
	private void showCreateSessionFailureDialog() {
    	// Shown at most once, since an existing fragment with the same tag suppresses a new one.
    	Object fragment = getFragmentManager().findFragmentByTag("CREATE_SESSION_FAILURE");
        if (fragment == null) {
        	fragment = MessageDialogFragment.newInstance(R.string.session_creator_create_session_failure);
        	((MessageDialogFragment)fragment).show(getFragmentManager(), "CREATE_SESSION_FAILURE");
        }
    }
	
	@Override
	public void onMessageDialogDismissed(MessageDialogFragment fragment, boolean cancelled) {
		// Only the session-failure dialog closes the activity. Other message dialogs, such as the
		// DRM one, just close.
		if(fragment.getTag().equals("CREATE_SESSION_FAILURE")) {
			finish();
		}
	}

	// Event handlers 
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		Logger.dx(this.getClass(), "onActivityResult", null, "requestCode", requestCode, "resultCode", resultCode, "data", data);
		super.onActivityResult(requestCode, resultCode, data);
		
    	// The picker manager handles its own request codes first; only results it does not claim
    	// reach the checks below.
    	if (mPickerManager.onActivityResult(requestCode, resultCode, data))
    	{
    		// Do nothing.
    	}
        else if (requestCode == RequestCode.OUT_OF_BOX) 
        {
        	// A non-OK result for RequestCode.OUT_OF_BOX closes this screen.
        	if (resultCode != RESULT_OK) 
        	{
        		finish();
        	}
        }
        else if (requestCode == RequestCode.MUSIC_LIVE_SHARE_PICKER && resultCode != RESULT_OK) {
        	mIsStartedByExternalApp = false;
        }
    }
	
	@Override
	public void onStartShareItemSelected(int item) 
	{
		if(0 == getHelpState())
	    {
			// Version code of the package named in mInstallMLSPackage. It stays 0 when the package
			// is missing, because getPackageInfo then throws and the catch leaves the value
			// unchanged.
			int MusicVersion = 0;
			try {
				MusicVersion = this.getPackageManager().getPackageInfo("com.sec.android.app.mediasync", PackageManager.GET_SIGNATURES).versionCode;
			} catch (Exception e1) {e1.printStackTrace();}
			
			Logger.logCallerInfo("");
		
			Manifest manifest = getManifest();
			
			switch(item)
			{
				case R.drawable.groupcast_main_music:
					// Version code 1 brings up the update dialog built in onCreate; any other
					// value, including 0 for a missing package, goes straight to live share.
					if(MusicVersion == 1){
						AlertDialog alert = mInstallMusicBuilder.create();
						alert.show();
					}else{
			        	IntentMusicLiveShare("com.samsung.groupcast" , null);
					}
			        break;
				case R.drawable.groupcast_main_photo:
					// Nothing happens until a manifest exists. Once it does, existing images open
					// the viewer, and an empty or absent collection opens the image picker with
					// selection 3 remembered for the result.
					if(manifest != null)
					{
						mContentShareSelection = 3;
						ItemsCollection images = manifest.getCollection("MyImages");
						if (images != null && images.getPageCount() != 0) {																												
							startContentViewerActivity();	          		
						}else{
							mPickerManager.startImagePicker();
						}
					}
					break;
					
				case R.drawable.groupcast_main_document:
					// Same flow as photos, for the document collection, with selection 6.
					if(manifest != null)
					{
						mContentShareSelection = 6;
						ItemsCollection documents = manifest.getCollection("MyDocumentPages");	       
						if (documents != null && documents.getPageCount() != 0) {	          		
							startContentViewerActivity();	          		
						}else{
							mPickerManager.startDocumentPicker(this);
						}
					}
					break;
				
				case R.drawable.groupcast_main_game:
					Session se = getSession();
                    ContentBroker cb = getContentBroker();
                    SharedExperienceManager sem = getSharedExperienceManager();
                    // The games screen starts only when session, content broker and experience
                    // manager all exist; otherwise the tap does nothing.
                    if(se != null && cb != null && sem != null)
                    {
                    	PlayGameActivity.startActivityTakingOwnershipOfSessionAndSharingStuff(this, se, cb, sem, mGroupCastHotspotTurnedOn);
                    }
			        break;
			}			
	    }
	}
	
	@SuppressWarnings("unchecked")
	private void startContentViewerActivity()
    {
		ArrayList<Uri> uris=null;
		// Without a session, broker and experience manager nothing is launched, and
		// mContentShareSelection keeps its value so a later call can still open the viewer.
		if (getSession() != null && getContentBroker() != null && getSharedExperienceManager() != null)
        {
			
			switch(mContentShareSelection)
	        {
	            case 3:
	            	// The image selection opens the collage viewer when the manifest already has
	            	// collage pages. Otherwise it opens the image viewer, which receives the
	            	// launching intent only for external content.
	            	if(getManifest().getCollection("MyCollagePages") != null && getManifest().getCollection("MyCollagePages").getPageCount() > 0) {
	            		CollageViewerActivity.startActivityTakingOwnershipOfSessionAndSharingStuff(this, getSession(), getContentBroker().getContentMap(), getContentBroker(), getSharedExperienceManager());
	            	}else{
	            		ViewerActivity.startActivityTakingOwnershipOfSessionAndSharingStuff(this, getSession(), getContentBroker().getContentMap(), 
                                getContentBroker(), getSharedExperienceManager(), "MyImages", (mIsStartedByExternalApp) ? this.getIntent() : null);
	            	}
	                
	                break;
	                
	            case 5:
	                
	            	CollageViewerActivity.startActivityTakingOwnershipOfSessionAndSharingStuff(this, getSession(), getContentBroker().getContentMap(), getContentBroker(), getSharedExperienceManager());	            	
	                
	                break;
	                
	            case 6:
	                
	            	// External documents are checked for DRM before display. Only the first shared
	            	// Uri is used, and a path without an extension is resolved through the content
	            	// resolver first.
	            	if (this.mIsStartedByExternalApp) {
	            		uris = getIntent().getParcelableArrayListExtra("URIS_TO_SHARE_FROM_EXTERNAL");
	            		if(uris == null) {
	            			Logger.logCallerInfo("uris null");
	            			// Returning here skips the reset at the end, so the selection and
	            			// external flag stay set.
	            			return;
	            		}
	            		Uri singleFileUri = uris.get(0);
	            		String path = singleFileUri.getPath();
	            		Logger.logCallerInfo("path:"+path);
	            		if(FileTools.getExtension(path) == null || FileTools.getExtension(path).trim().equals(""))
	            		{
	            			path = ContentItemFactory.resolveLocalContentPath(getContentResolver(), singleFileUri);
	                		Logger.logCallerInfo("path:"+path);
	            		}
	            		Logger.logCallerInfo("path:"+path);
	            		DrmCheckRequest request = DocumentEngine.createDrmCheckRequest(path);
	            		request.addListener(new DrmCheckListener() {
							
							@Override
							public void onComplete(DrmCheckRequest request, Result result,	String path) {
								if(TabletMainActivity.this == null || TabletMainActivity.this.getSession() == null || TabletMainActivity.this.getContentBroker() == null || TabletMainActivity.this.getSharedExperienceManager() == null)
								{
									Logger.logCallerInfo("invalid caller's status");
									return;
								}
								
								if(path != null ) {
									switch (result) {
									case DRM:
									{
										Context context = App.getInstance().getApplicationContext();
										Toast toast = Toast.makeText(context, context.getString(R.string.tag_drm_document), Toast.LENGTH_LONG);
										toast.show();
									}
										break;
									case NO_DRM:
									{
										ViewerActivity.startActivityTakingOwnershipOfSessionAndSharingStuff(TabletMainActivity.this, TabletMainActivity.this.getSession(), TabletMainActivity.this.getContentBroker().getContentMap(), 
											TabletMainActivity.this.getContentBroker(), TabletMainActivity.this.getSharedExperienceManager(), "MyDocumentPages", TabletMainActivity.this.getIntent());
									}
										break;
										default:
											break;
									}
								}
							}
						});
	            		// The check runs asynchronously. The processing toast appears straight
	            		// away, and the reset below happens before the result arrives.
	            		request.start();
	            		
	            		Context context = App.getInstance().getApplicationContext();
						Toast toast = Toast.makeText(context, context.getString(R.string.tag_document_processing), Toast.LENGTH_SHORT);
						toast.show();
	            	}
	            	else {
	            		ViewerActivity.startActivityTakingOwnershipOfSessionAndSharingStuff(this, getSession(), getContentBroker().getContentMap(), getContentBroker(), getSharedExperienceManager(), "MyDocumentPages", null);
	            	}
	                
	                break;
	            case 7:
	            	ViewerActivity.startActivityTakingOwnershipOfSessionAndSharingStuff(this, getSession(), getContentBroker().getContentMap(), getContentBroker(), getSharedExperienceManager(), "MyPhoto", null);
	                
	                break;
	        }
			
	        // Reset this for the next tab
	        mContentShareSelection = 0;
	        // Clearing both keeps the next tab click or manifest update from reopening this viewer
	        // or reusing the external intent.
	        mIsStartedByExternalApp = false;
        }
    }
	
	@Override
    public String getCollectionNameForPicker(int type) 
    {
        // The picker type argument is not consulted; only selection 6 maps to documents, and
        // everything else, collage included, goes to images.
        String result = "MyImages";
        
        if (6 == mContentShareSelection) 
        {
            result = "MyDocumentPages";
        }
        
        return result;
    }

	@Override
	public void onContentPicked(PickerManager manager, ArrayList<Uri> uris, String collectionName) {
	
		// Collage picks are appended to "MyImages" starting at its current page count. For
		// example, 4 existing pages give a start index of 4; a missing or empty collection gives
		// 0.
		if(5 == mContentShareSelection)
		{
			ItemsCollection collageImages = getManifest().getCollection("MyImages");
			if (collageImages != null && collageImages.getPageCount() != 0) {
				startManifestUpdate("MyImages", collageImages.getPageCount(), uris);
			} else {
				startManifestUpdate("MyImages", 0, uris);
			}
		}else{
			startManifestUpdate(collectionName, 0, uris);
		}
        // Shown after the update starts; onManifestGenerationProgress fills it and
        // onManifestUpdated dismisses it.
        showAddFilesProgressDialog();
	
	}
	
	private void checkMusicLiveShareProcess() {		
		ArrayList<Uri> playList = getIntent().getParcelableArrayListExtra("URIS_TO_SHARE_FROM_EXTERNAL");
		// Cleared first so this hand-off happens only once per launch from the music player.
		mIsStartedByMusicApp = false;
		if(playList != null && playList.size() > 0) {
			IntentMusicLiveShare("com.sec.android.app.musicplayer", playList);
		}else{
			IntentMusicLiveShare("com.sec.android.app.musicplayer",null);
		}
	}	
	
	private void IntentMusicLiveShare(String playFrom, ArrayList<Uri> playList) {
		String userName;
		// The name sent along is the session channel's user name when a channel exists, else the
		// device user name.
		if (getSharedExperienceManager() != null && getSharedExperienceManager().getSessionChannel() != null){
			userName = getSharedExperienceManager().getSessionChannel().getUserInfo().getName();
		}else{
			userName = com.samsung.groupcast.application.Environment.getUserName();
		}
		try {
			// Explicit intent to the live share package. It carries the group name, the current
			// Wi-Fi BSSID, SSID and password, the playlist (may be null) and, when an NFC message
			// came with the launch, its channel id.
			Intent intent = new Intent("com.sec.android.app.mediasync.Launch");
	        intent.setPackage("com.sec.android.app.mediasync");
	        intent.putExtra("From", playFrom);
	        intent.putExtra("GroupId", mSessionName);
	        intent.putExtra("DeviceName", userName);
	        intent.putExtra("wifi_bssid", mWifiUtils.getWifiBSSID());
	        intent.putExtra("wifi_ssid", mWifiUtils.getWifiSSID());
	        intent.putExtra("wifi_passwd", mWifiUtils.getWifiPassword());
	        intent.putParcelableArrayListExtra("PlayList", playList);
	        if(mNfcMsg != null) {
	        	intent.putExtra("music_channel_id", mNfcMsg.music_live_channel_id);
	        }
	        try {
				// The result comes back to onActivityResult under RequestCode.MUSIC_LIVE_SHARE_PICKER.
				startActivityForResult(intent,RequestCode.MUSIC_LIVE_SHARE_PICKER);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				throw e;
			}
	        
		} catch(ActivityNotFoundException e) {
        	Logger.dx(this.getClass(), "#### is not MusicServerActivity.apk install ####");
        	Toast.makeText(getApplicationContext(), R.string.hardcoded_not_implemented, Toast.LENGTH_LONG).show();
       }
		 // Runs whether or not the launch succeeded.
		 mIsStartedByExternalApp = false;
	}

	@Override
	public void onStartActivityForResult(PickerManager manager, Intent intent, int requestCode) {
		try {

			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			// A missing target activity gives a toast: the three image pickers' request codes show the
			// gallery-not-found message and the document picker's the file-browser message. Other codes fail
			// without one.
			if((RequestCode.FIRST_PREFERENCE_IMAGE_PICKER == requestCode) ||
			   (RequestCode.SECOND_PREFERENCE_IMAGE_PICKER == requestCode) ||
			   (RequestCode.LAST_PREFERENCE_IMAGE_PICKER == requestCode)) {
				Toast toast = Toast.makeText(this, getResources().getString(R.string.main_gallery_not_found_msg), Toast.LENGTH_LONG);
				toast.show();
			} else if(RequestCode.DOCUMENT_PICKER == requestCode) {
				Toast toast = Toast.makeText(this, getResources().getString(R.string.main_myfiles_not_found_msg), Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}
	
	@Override
	public void onTooManyDocumentPages() {
		// Not applicable 
	}

	@Override
	public void onDisclaimerDialogDismissed(DisclaimerDialogFragment fragment, boolean cancelled) {
		// Cancelling any one disclaimer closes the activity. Each accepted one lowers the pending
		// count; for example, with two shown, the count goes 2 → 1 → 0 and generation starts on
		// the second dismiss.
		if (cancelled) 
		{
			this.finish();
		}
		else
		{
			--mHowManyDisclaimerShowing;
			
			// generate manifest if all dismissed
			if(0 == mHowManyDisclaimerShowing)
			{
				newManifestGeneration();
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Help mode keeps the default back behaviour.
		if(0 != getHelpState())
	    {
			super.onBackPressed();
			return;
	    }	
		
		// Back first closes an open participants popup. Otherwise it shows a single exit
		// confirmation, reused by tag, and never finishes directly.
		if(mInfo!=null && mInfo.isShowing())
		{
			mInfo.dismiss();
		}
		else if(getFragmentManager().findFragmentByTag("EXIT_CONFIRM_FRAGMENT") == null) 
		{
	    	ExitConfirmDialogFragment fragment = ExitConfirmDialogFragment.newInstance();
			fragment.show(getFragmentManager(), "EXIT_CONFIRM_FRAGMENT");
		}
       
	}
	
	private void showParticipants() {
		
		if (!isFinishing()) {
			Logger.logCallerInfo("[ShowParticipants()]");
				
			// The popup is created once with the current session and gets the session channel if
			// one already exists; onRefreshSharedExperienceObjects supplies it later otherwise.
			if (mInfo == null) {
				mInfo = new InfoDialogFragment(this, getSession());
				if(getSharedExperienceManager() != null && getSharedExperienceManager().getSessionChannel() != null)
				{
					mInfo.setSessionChannel(getSharedExperienceManager().getSessionChannel());
				}
			}		
			mInfo.Refresh(getSession());
			// Refresh runs before showing so the list is current. The vertical offset comes from
			// the popup's own recalculateSize(6), not from a constant.
			mInfo.showAsDropDown(mParticipantsTextView, POPUP_X_POSITION, mInfo.recalculateSize(6));
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(final Menu menu) 
    {
		if(0 != getHelpState())
	    {
			return super.onCreateOptionsMenu(menu);
	    }
	
        getMenuInflater().inflate(R.menu.tag_main, menu);        
        // checks is help hub present on device.
        // if there is help hub option will be shown in menu
    	try {
    		// getPackageInfo throws when the help package is not installed, and the catch then
    		// hides and disables the help item.
    		getPackageManager().getPackageInfo("com.samsung.helphub", 0);
    		if(0 != getHelpState())
    	    {
    			MenuItem itemHelp = menu.findItem ( R.id.main_screen_help );
    			itemHelp.setEnabled( false );
    			itemHelp.setVisible ( false );
    	    }
    	} catch (Exception ex) {
    		MenuItem itemHelp = menu.findItem ( R.id.main_screen_help );
    		itemHelp.setEnabled( false );
    		itemHelp.setVisible ( false );
    		ex.printStackTrace();
    	}
    	return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) 
		{
			case android.R.id.home:
				// The action bar home button goes through the same popup and exit-confirm handling
				// as the back key.
				onBackPressed();
				break;
			case R.id.main_screen_info :
				showGroupInfoDialog();
				break;
			case R.id.main_screen_help :
				{
					// Opens the help screen at the "group_play" section; this item is hidden when
					// that help package is missing.
					Intent intent = new Intent ("com.samsung.helphub.HELP");
					intent.putExtra("helphub:section", "group_play");
					startActivity(intent);
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void showGroupInfoDialog()
    {
        if (!isFinishing()) {
            GroupInfoDialogFragment fragment = (GroupInfoDialogFragment)getFragmentManager().findFragmentByTag("GroupInfoDialogFragment");
            // Only one group info dialog at a time; the PIN is added only when this device turned
            // the hotspot on.
            if (fragment == null) {
                fragment = new GroupInfoDialogFragment();
                if(mGroupCastHotspotTurnedOn)
                {
                	fragment.setPassword(mSessionPin);
                }
               
                fragment.show(getFragmentManager(), "GroupInfoDialogFragment");
            }
        }
    }
	
	private void getParticipantActivity(ParticipantInfo participant) {
		
		// Sorts a participant's name into the list for each activity they joined, so someone in
		// two activities is counted in both. Collage joins are ignored, and any unrecognised name,
		// including the "GAME_" names added by mActivitiesStateReceiver, counts as a game.
		if(participant == null || participant.getJoinedActivities().isEmpty()){
			return;
		}
		
		try{
			Iterator<String> joinedActivitiesIterator = participant.getJoinedActivities().iterator();
			while(joinedActivitiesIterator.hasNext()) {
				String joinedActivityName = joinedActivitiesIterator.next();
				if ("MyCollagePages".equals(joinedActivityName)){
					// collage participants are not counted
				} else if ("MyDocumentPages".equals(joinedActivityName)){
					mParticipantsDocuments.add(participant.getName());
				} else if ("MyImages".equals(joinedActivityName)){
					mParticipantsPhoto.add(participant.getName());
				} else if ("MusicLiveShare".equals(joinedActivityName)){
					mParticipantsMusic.add(participant.getName());
				}else{
					mParticipantsGame.add(participant.getName());
				}
			}
		} catch (Exception e) {
        	Logger.logCallerInfo(e.toString());
        }
		return;
	}
	
	private void updateParticipantsInfo() {
		// Does nothing until onCreate has found all four panes.
		if (mMusicMenuFragment == null || mGameMenuFragment == null || mDocumentMenuFragment == null || mPictureMenuFragment == null) {
			return;
		}
		// In help mode the lists were never created, so clear() throws and the method stops here
		// without touching the panes.
		try {
			mParticipantsGame.clear();
			mParticipantsMusic.clear();
			mParticipantsDocuments.clear();
			mParticipantsPhoto.clear();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logCallerInfo("Participants don't existe.");
			return;
		}
		
		Vector<String> participants = new Vector<String>();
		 
		if(getSharedExperienceManager() != null && getSharedExperienceManager().getSessionChannel() != null)
		{
			// Rebuilds all four lists from the session channel's current users. Without a channel
			// the lists stay empty and the panes get empty lists.
			participants.addAll(getSharedExperienceManager().getSessionChannel().getUsersName());
			
			Iterator<String> userNamesIterator = participants.iterator();
			while(userNamesIterator.hasNext())
			{
				String name = userNamesIterator.next();
				ParticipantInfo participant = getSharedExperienceManager().getSessionChannel().getParticipantInfo(name);
				if (participant != null){
					getParticipantActivity(participant);
				}
			}
		}
		
		try {
			mMusicMenuFragment.updateParticipants(mParticipantsMusic);
			mGameMenuFragment.updateParticipants(mParticipantsGame);
			mDocumentMenuFragment.updateParticipants(mParticipantsDocuments);
			mPictureMenuFragment.updateParticipants(mParticipantsPhoto);
			// The music and games panes get their count against the whole group, the remote users
			// plus this device. For example, 3 remote users with 2 in music give (2, 4, true). The
			// document and photo panes get their count twice, with a flag for whether the manifest
			// has that collection.
			if ( (getManifest() != null) && (getSharedExperienceManager() != null) &&(getSharedExperienceManager().getSessionChannel() != null)) {
				mMusicMenuFragment.updateParticipantsContent((mParticipantsMusic.size()), (getSharedExperienceManager().getSessionChannel().getUsersName().size()+1), !mParticipantsMusic.isEmpty());
				mGameMenuFragment.updateParticipantsContent((mParticipantsGame.size()), (getSharedExperienceManager().getSessionChannel().getUsersName().size()+1), !mParticipantsGame.isEmpty());
				mDocumentMenuFragment.updateParticipantsContent((mParticipantsDocuments.size()), (mParticipantsDocuments.size()), (getManifest().getCollection("MyDocumentPages")!=null));
				mPictureMenuFragment.updateParticipantsContent((mParticipantsPhoto.size()), (mParticipantsPhoto.size()), (getManifest().getCollection("MyImages")!=null));
			}
		} catch (Exception e) {
			Logger.logCallerInfo("Problem with fragments.");
			e.printStackTrace();
		}		
		
	}
	
	private int getUsersCount() {
		// Remote user names plus one for this device; 1 when there is no channel yet, so the label
		// never shows less than "01".
		int peer = 1 ;
		
		if(getSharedExperienceManager() != null && getSharedExperienceManager().getSessionChannel() != null)
		{
			peer = getSharedExperienceManager().getSessionChannel().getUsersName().size()+1;
		}
		
		return peer;
	}

	@Override
	public void onPeerChanged() {
		Logger.logCallerInfo("[onPeerChanged]");	
		// Uses the same two-digit label rule as onCreate and also refreshes the popup and the
		// per-pane lists.
		mTotalNumberParticipants = getUsersCount();
		mParticipantsTextView.setText(String.valueOf((mTotalNumberParticipants<10)?"0":"") + String.valueOf((mTotalNumberParticipants>0)?mTotalNumberParticipants:"1"));
		if(mInfo != null){
			mInfo.Refresh(getSession());
		}
		updateParticipantsInfo();
	}	
			
	private final BroadcastReceiver mActivitiesStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String gameName = intent.getStringExtra("GAME NAME");
        	
        	// Broadcasts without a game name, or arriving before the experience manager exists,
        	// are ignored.
        	if ( gameName == null || getSharedExperienceManager() == null )
        		return;
        	
        	if("GROUPPLAY GAMER JOINED".equals(intent.getAction())){
        		UserInfo userInfo =  getSharedExperienceManager().getSessionChannel().getUserInfo();
        		// Every name except "MusicLiveShare" (matched ignoring case) is prefixed. For
        		// example, "Chess" becomes "GAME_Chess", which getParticipantActivity then counts
        		// under games.
        		gameName = (gameName.equalsIgnoreCase("MusicLiveShare"))?gameName:"GAME_"+gameName;
        		userInfo.joinActivity(gameName);
        	}else if("GROUPPLAY GAMER LEFT".equals(intent.getAction())){
        		UserInfo userInfo =  getSharedExperienceManager().getSessionChannel().getUserInfo();
        		gameName = (gameName.equalsIgnoreCase("MusicLiveShare"))?gameName:"GAME_"+gameName;
        		userInfo.leaveActivity(gameName);
        	}
        	
        	
        }
    };

	@Override
	public void onStartContentsShareItemSelected(int position) {
		
		// Positions 1 to 3 start the image, document and note pickers; any other position is only
		// logged.
		switch(position) {
			case 1:
				mPickerManager.startImagePicker();
				break;
			case 2:
				mPickerManager.startDocumentPicker(this);
				break;
			case 3:
				mPickerManager.startSNotePicker();
				break;
			default :
				Logger.logCallerInfo("Selected menu item is not supported !");
				break;
		}
	}
	
	@Override
	public boolean onContentPickCanceled(int requestCode, int resultCode, Intent data) {
		boolean hasContent = false;
		// On a cancelled pick, a viewer still opens when content already exists: collage checks
		// "MyImages" pages, 3 checks images, 6 checks documents. Other selections open nothing.
		if(5 == mContentShareSelection)
		{
			ItemsCollection collageImages = getManifest().getCollection("MyImages");
			if (collageImages != null && collageImages.getPageCount() != 0) {
				hasContent = true;
				startContentViewerActivity();
			}else{
				Logger.logCallerInfo("[GP_COLLAAGE] nothing to add and no previous!!!");
				hasContent = false;
			}
		}else{			
			if(mContentShareSelection == 3){
				ItemsCollection collection = getManifest().getCollection("MyImages");
				if (collection != null && collection.getPageCount()>0) {
					hasContent = true;
				}			
			}else if(mContentShareSelection == 6){
				ItemsCollection collection = getManifest().getCollection("MyDocumentPages");
				if (collection != null && collection.getPageCount()>0) {
					hasContent = true;
				}
			}
			if(hasContent){
				startContentViewerActivity();
			}
		}
		
		// Always returns false, whether or not a viewer was opened.
		return false;
	}
	
	private void startGroupPlayService()
	{
		Logger.logCallerInfo("---");
		
		// Bind type 0 for a normal launch, 2 for external content and 1 for a music player launch.
		// External content takes precedence when both flags are set.
		int typeFromExternalApp = 0;
		if(mIsStartedByExternalApp)
			typeFromExternalApp = 2;
		else if(mIsStartedByMusicApp)
			typeFromExternalApp = 1;
		
		GroupPlayService.StartNBindGroupPlayService(typeFromExternalApp, mConnection);
	}
	
	public void stopGroupPlayService()
	{
		Logger.logCallerInfo("stopsvc");
		// Uses the same connection object the start call bound with.
		GroupPlayService.StopNUnbindGroupPlayService(mConnection);
	}

	private final ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.logCallerInfo("---");
			mService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.logCallerInfo("---");
			// Keeps the bound service's own instance, taken through its binder.
			mService = ((GroupPlayService.GroupPlayBinder)service).getService();
		}
	};
	
	private void badImplementationOfContentSharingFromExternalApp()
	{
		Logger.logCallerInfo("---");
				
		// The music hand-off runs first and clears the music flag, so it happens once.
		if (mIsStartedByMusicApp) {
			checkMusicLiveShareProcess();
		}
		
		if(mIsStartedByExternalApp) {
			// Maps the external content type to a viewer selection: -1 and 3 give images (3), 5
			// gives collage (5), 1 gives documents (6). Any other type leaves the current
			// selection, so a viewer opens only if it is already nonzero.
			switch(mExternalContentType) {
			case -1:
				mContentShareSelection = 3;
				break;
			case 3:
					mContentShareSelection = 3;
				break;
			case 5:
					mContentShareSelection = 5;
				break;
			case 1:
					mContentShareSelection = 6;
				break;
			}
			if (mContentShareSelection != 0) {
				startContentViewerActivity();
			}
		}
		
	}

	@Override
	public void tabletViewGroupActiveFragment(int count) {
		// Receives the active pane index from the view group and checks the matching tab. The
		// checked-change listener then activates that pane, so swipes and tab taps stay in step.
		switch (count) {
		case 0:
			mSelectionIndicator.check(R.id.tabselect_0);
			break;
		case 1:
			mSelectionIndicator.check(R.id.tabselect_1);
			break;
		case 2:
			mSelectionIndicator.check(R.id.tabselect_2);
			break;
		case 3:
			mSelectionIndicator.check(R.id.tabselect_3);
			break;		
		}
	}
	
	public boolean isExistMLS2(){
		AssetManager assets = getAssets();
		boolean file_exist = false;
		// True only when "musicliveshare21_tablet.apk" is listed in the app's "apks" assets
		// folder; a listing error gives false.
		try{
			if(Arrays.asList(assets.list("apks")).contains("musicliveshare21_tablet.apk"))
				file_exist = true;
		
		} catch (IOException e) {		
			e.printStackTrace();
		}
		return file_exist;
	}
	public void StopSvcAndDisconnectWifiAndLaunchMarket(){
		Logger.logCallerInfo("show progress");
		// The suppression flag goes up before Wi-Fi is touched, so the connectivity receiver's
		// lost-Wi-Fi alert does not fire during this deliberate disconnect. The Wi-Fi listener is
		// also detached from this activity.
		showProgressDialog();
		preventAPStateListen = true;
		if(getAct() != null){
			getAct().stopGroupPlayService();
		}
		// disconnect all the listener before remove AP
		WifiUtils.getInstance().getWifiListener().setActivity(null);
		
		if(RvfManager.getInstance().isRvfHotspotEnabled()){
			Logger.logCallerInfo("App.isWifiOnlyModel():"+App.isWifiOnlyModel()+" Environment.isNetworkAvailable():"+(com.samsung.groupcast.application.Environment.isNetworkAvailable()));
			// check if cellular enabled, don't turned on wifi and just launch market
			if(!App.isWifiOnlyModel() && com.samsung.groupcast.application.Environment.isNetworkAvailable()){
				dismissProgressDialog();
				
				launchMarketforMLS();
    			return;
			}else{
				// Otherwise the hotspot is released. After 600 ms Wi-Fi is turned on, and after a
				// further 17000 ms the progress dialog closes and the market opens, about 17.6
				// seconds in total.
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
						}, 17000);
					}
				}, 600);		
			}
		} else {
			Logger.logCallerInfo("disconnect wifi");
			// Without the hotspot, the device leaves the current access point and follows the same
			// 600 ms and 17000 ms delays. Wi-Fi is enabled only if it ended up off.
			WifiUtils.getInstance().disconnectFromCurrentAP();
			
			MainQueue.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(!WifiUtils.getInstance().isWifiEnabled()){
						Logger.logCallerInfo("turn on wifi");						
						WifiUtils.getInstance().getWifiManager().setWifiEnabled(true);
					}
					
					MainQueue.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							dismissProgressDialog();
							launchMarketforMLS();
						}
					}, 17000);
				}
			}, 600);
			
		}
	}
	
	private void showProgressDialog() {
    	if (this.isFinishing()) {
			Logger.i(this.getClass().toString(), "showAddFilesProgressDialog ending...");
		} else {
			// Not shown once the activity is finishing; the handle is kept so
			// dismissProgressDialog can close it.
			mProgressDialog = ProgressDialog.show(TabletMainActivity.this, "", getString(R.string.tag_presentation_status_connecting));
			
		}
    }
	private void dismissProgressDialog() {
		try{
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
				// Set back to null so repeated dismiss calls do nothing.
				mProgressDialog = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
    }
	
	public void launchMarketforMLS(){
		// The first market name is used only when UpdateCheckTask reports that store installed and
		// MusicUpdate equals 2. Every other case uses the second name.
		if(UpdateCheckTask.isSamsungappsInstalled() && MusicUpdate == 2)
			mInstallMLSMarket = "samsung";
		else
			mInstallMLSMarket = "google";		
		PlayGameActivity.launchMarket(mInstallMLSMarket, mInstallMLSPackage, TabletMainActivity.this);
		// Wi-Fi and hotspot changes raise the disconnect alert again from here on.
		preventAPStateListen = false;
	}

}
