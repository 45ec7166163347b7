/*
 * Drives the launch screen, where the user either creates a group or joins one found nearby, and
 * then hands off to the main screen. Which transport is used depends on
 * MessagingClient.DefaultInterface: value 0 uses WifiUtils scans and the RvfManager hotspot, value
 * 1 uses WifiP2PUtils sessions, and value 2 uses the WifiUtils "oxygen" calls. Creating goes
 * createGroupHandler → checkAvailablityToConnect → optional PIN dialog → createGroup →
 * setAutoConnectEnabled, and finishes in onRvfHotspotEnabled or onNetworkStatusChanged, which call
 * startNextActivity. Joining starts from a list tap, an NFC intent or a band callback; it goes
 * through a WifiConnectDialogFragment and onWifiConnectionFinished, then a
 * JoinSessionDialogFragment, and ends in onJoinSessionFinished. Scan results arrive on the
 * weak-reference handler mAPHandler. The flag mSavedInstanceStateCalled, set in
 * onSaveInstanceState and cleared in onResume, stops callbacks from opening fragments after the
 * state has been saved.
 */
package com.samsung.groupcast.start;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v13.app.FixedFragmentStatePagerAdapter;
import android.support.v4.view.FixedViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.groupcast.GroupPlayManager;
import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.application.IntentTools;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.application.ObjectStore;
import com.samsung.groupcast.application.Preferences;
import com.samsung.groupcast.application.StatBigDataLog;
import com.samsung.groupcast.application.StatLog;
import com.samsung.groupcast.application.fragment.DisclaimerDialogFragment;
import com.samsung.groupcast.fragment.FlightModeDialogFragment;
import com.samsung.groupcast.application.fragment.NicknameInputDialogFragment;
import com.samsung.groupcast.fragment.PinCodeInputDialogFragment;
import com.samsung.groupcast.fragment.ProgressDialogFragment;
import com.samsung.groupcast.application.start.ApListView;
import com.samsung.groupcast.application.start.JoinAPAdapter;
import com.samsung.groupcast.application.start.LicenseInfoActivity;
import com.samsung.groupcast.application.start.MoreGameItem;
import com.samsung.groupcast.application.start.StartFragment;
import com.samsung.groupcast.join.JoinSessionDialogFragment;
import com.samsung.groupcast.join.WifiConnectDialogFragment;
import com.samsung.groupcast.main.MainActivity;
import com.samsung.groupcast.messaging.MessagingClient;
import com.samsung.groupcast.messaging.NfcMsg;
import com.samsung.groupcast.net.wifi.RvfManager;
import com.samsung.groupcast.net.wifi.WifiP2PUtils;
import com.samsung.groupcast.net.wifi.WifiUtils;
import com.samsung.groupcast.session.model.ContentItemFactory;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.session.model.SessionSummary;
import com.samsung.groupcast.tablet.TabletMainActivity;
import com.samsung.groupcast.update.AppStoreTools;
import com.samsung.groupcast.update.UpdateCheckTask;
import com.samsung.groupcast.update.UpdateDialogFragment;
import com.samsung.groupcast.utility.FileTools;
import com.samsung.groupcast.utility.RecycleUtils;
import com.samsung.groupcast.utility.WeakReferenceHandler;
import com.samsung.groupcast.utility.XmlTools;
import com.samsung.groupcast.view.NoSwipableViewPager;
import com.sec.android.band.BandActivity;
import com.sec.android.band.BandInterface;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StartActivity extends BandActivity implements ApListView.Delegate,
        RvfManager.OnRvfHotspotChangeListener, WifiP2PUtils.OnP2PEventListener,
        PinCodeInputDialogFragment.PinCodeInputDialogFragmentDelegate,
        StartFragment.DisclaimerFragmentCheckedListener, WifiConnectDialogFragment.WifiConnectDialogFragmentDelegate,
        AdapterView.OnItemClickListener, JoinSessionDialogFragment.JoinSessionDialogFragmentDelegate,
        FlightModeDialogFragment.FlightModeDialogFragmentDelegate, WifiUtils.WifiMotherFatherOxygenDelegate,
        NicknameInputDialogFragment.NicknameInputDialogFragmentDelegate, DisclaimerDialogFragment.Delegate,
        UpdateDialogFragment.Delegate {

    /**
     * Logger tag for this class; the fragment-tag constants below let each dialog be found again
     * by FragmentManager.findFragmentByTag, which is how repeat shows are avoided and how dialogs
     * are picked up again after recreation.
     */
    private static final String TAG = Logger.getTag(StartActivity.class);
    private static final int REQUEST_ENABLE_BT = 1;
    public static final String TAG_VERIFICATIONLOG = "VerificationLog";
    /**
     * The progress dialog tag is shared by the Wi-Fi hotspot path and the P2P path, so
     * dismissProgressAndStartMainActivity and onRestoreInstanceState find the dialog whichever
     * transport showed it.
     */
    private static final String TAG_PROGRESS_DIALOG_FRAGMENT = "AUTOCONNECT_PROGRESS_DIALOG_FRAGMENT";
    private static final String PIN_CODE_INPUT_DIALOG_FRAGMENT_TAG = "TAG_PIN_DIALOG";
    private static final String TAG_JOIN_SESSION_DIALOG_FRAGMENT = "TAG_JOIN_SESSION_DIALOG_FRAGMENT";
    private static final String TAG_AIRPLAINMODE_FRAGMENT = "TAG_AIRPLANEMODE_FRAGMENT";
    private static final String TAG_CONNECT_DIALOG_FRAGMENT = "TAG_CONNECT_DIALOG_FRAGMENT";
    private static final String TAG_REMOTE_INVITATION_PROGRESS_DIALOG_FRAGMENT =
            "TAG_REMOTE_INVITATION_PROGRESS_DIALOG_FRAGMENT";
    private static final String TAG_IS_JOINING = "TAG_IS_JOINING";
    private static final String TAG_IS_CONNECT_ONGOING = "IS_CONNECT_ONGOING";
    private static final String TAG_IS_SEARCH_ONGOING = "TAG_IS_SEARCH_ONGOING";
    private static final String TAG_SSID = "TAG_SSID";
    private static final String TAG_SCAN_RESULT = "TAG_SCAN_RESULT";
    private static final String TAG_NFC_MSG = "TAG_NFC_MSG";
    /**
     * Bundle key that records whether the auto-connect progress dialog was visible, so
     * onRestoreInstanceState knows to look the dialog up again.
     */
    private static final String AUTOCONNECTION_IN_PROGRESS = "AUTOCONNECTION_IN_PROGRESS";
    private static final String NICKNAME_INPUT_DIALOG_FRAGMENT = "TAG_NICKNAME_DIALOG";
    private static final String TAG_IS_PIN_OK = "IS_PIN_OK";
    private static final String LAST_CHECK_TIME_ID = "LAST_CHECK_TIME";
    private static final String UPDATE_DIALOG_FRAGMENT_TAG = "TAG_UPDATE_DIALOG";
    public static Activity start_Activity;
    public static final String EXTERNAL_APP_TYPE = "ExternalAppContentType";
    private BluetoothAdapter mBTAdapter;
    private BluetoothManager mBTManager;
    protected View contentView;
    /**
     * Process-wide WifiUtils singleton; its scan, SSID/BSSID and connect state is shared with
     * every other user of WifiUtils.getInstance().
     */
    private final WifiUtils mWifiUtils = WifiUtils.getInstance();
    /**
     * Built when the activity is constructed and released, and set to null, in
     * BandInterfaceRelease; after that the external listener stays unregistered for the rest of
     * this instance.
     */
    private GroupPlayManager mGp = new GroupPlayManager(App.getInstance().getApplicationContext());
    /**
     * True while a connect dialog started by onWiFiSelected is working; handleScanResults keeps
     * the scanning view up while it is set, and onWifiConnectionFinished clears it.
     */
    private boolean mIsConnectOngoing = false;
    private boolean mIsSearchOngoing = false;
    private ImageView mImageView;
    /**
     * Gate for onWiFiSelected and onWifiAPConnectCompleted; it is set at the end of onResume (or
     * early for the external BSSID path) so that connects are not started before the screen is
     * resumed.
     */
    private boolean mActive = false;
    /**
     * Whether the PIN was accepted; it is exposed through setPinOK/getPinOk to the join dialog and
     * kept across recreation through TAG_IS_PIN_OK.
     */
    private boolean mPinOK = false;
    private long mLastCheckTime = 0;
    private String mGPSDKNextAction;
    private int mGPSDKType;
    private boolean mDisclaimerChecked;
    private boolean mIsResumed;
    private NoSwipableViewPager mPager;
    private StartPagerAdapter mPagerAdapter;
    private LinearLayout mStartNextBtn;
    private TextView mlicenseView;
    /**
     * Count of disclaimer dialogs currently showing: onCreate increments it when one is shown and
     * onDisclaimerDialogDismissed decrements it. Band-triggered joins wait until it drops below 1.
     */
    protected int mHowManyDisclaimerShowing;

    /**
     * Ends the whole flow. It releases the band registration and the last session, then strips the
     * launch intent's extras so a later read of getIntent() does not see EXIT or shared content
     * again. It then tears down the active transport and finishes. Value 1 removes the P2P
     * session, cancels any connect and stops the scan; value 2 switches oxygen off; any other
     * value only finishes.
     */
    public void onEndGroupPlay() {
        Logger.logCallerInfo("onEndGroupPlay");
        BandInterfaceRelease();
        Session.ClearLastSession();
        if (getIntent() != null) {
            Logger.logCallerInfo("clears oldIntent");
            getIntent().replaceExtras((Bundle) null);
        }
        switch (MessagingClient.DefaultInterface.value()) {
        case 1:
            WifiP2PUtils.getInstance().removeSession();
            WifiP2PUtils.getInstance().cancelConnect();
            WifiP2PUtils.getInstance().stopScan();
            break;
        case 2:
            WifiUtils.getInstance().turnOxygenOnOff(false);
            break;
        default:
            break;
        }
        finish();

        Logger.logCallerInfo("set gc!");
        System.gc();
    }

    /**
     * Entry point for the create button. MODE_START is set before the availability check because
     * checkAvailablityToConnect reads the mode to choose the create or join wording of the
     * flight-mode dialog. On failure the mode is reset to 0, so onWifiStateChanged and
     * onNetworkStatusChanged ignore later events.
     */
    protected void createGroupHandler() {

        mModeStartOrJoin = MODE_START;

        if (!checkAvailablityToConnect()) {
            mModeStartOrJoin = 0;
        } else if (mPasswordCheckBox != null && mPasswordCheckBox.isChecked()) {
            showPasswordInputDialog();
        } else {
            mPin = null;
            Toast.makeText(this, R.string.group_password_not_set, Toast.LENGTH_LONG).show();
            createGroup();
        }
    }

    /**
     * Builds the screen only when App.checkPermission passes; otherwise it asks for permissions,
     * and onRequestPermissionsResult calls onCreate(null) again once they are granted. Because of
     * that re-entry, the setup here must tolerate running twice on the same instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mDisableNotificationBar = false;
        super.onCreate(savedInstanceState);

        if (App.getInstance().checkPermission(this)) {
            App.getInstance().logging("permission jalan lagi...");
            Log.i(TAG, "GroupPlay_platfrom :[onCreate] fix ver. 2.7(2014/02/07)");
            Logger.w(TAG, "[onCreate] version:" + App.getVersionName());

            if (App.isLollipop() && !App.isTablet()) {
                setTheme(R.style.tag_GroupCastStartScreenThemeLight);
            }

            // A launch from the notification, or with EXIT set, never builds the screen: the first
            // just finishes and the second runs the full onEndGroupPlay teardown.
            if (getIntent() != null && getIntent().getBooleanExtra("EXTRA_STARTED_BY_NOTIFICATION", false)) {
                finish();
                return;
            }

            if (getIntent() != null) {
                mIsStartFromExternal = getIntent().getBooleanExtra("IsStartFromExternal", false);
            }

            if (getIntent() != null && getIntent().getBooleanExtra("EXIT", false)) {
                onEndGroupPlay();
                return;
            }

            if (!getIntent().getBooleanExtra("APPLICATION_INTERFACE_IS_START_FROM_GPSDK", false)) {
                getActionBar().hide();
            }

            if (getActionBar() != null) {
                getActionBar().show();
            }

            Log.i("GroupPlayBand", "StartActivity onCreate");
            Log.i(TAG_VERIFICATIONLOG, "onCreate");

            // Band state left over from an earlier run (service type, menu type, screen ids,
            // external-app flags) is cleared before this activity registers with the band
            // interface.
            BandCacheRelease();
            getBandInterface().register();

            if (this instanceof StartActivity) {
                contentView = getLayoutInflater().inflate(R.layout.start_screen, null);

                mApScanStop = (ImageView) contentView.findViewById(R.id.scan_stop);
                mApNumber = (TextView) contentView.findViewById(R.id.AP_number);
                mMobileAPListView = (ApListView) contentView.findViewById(R.id.ap_list);
                mMobileAPListView.setDelegate(this);
                // mWiFiInfoItems is a final list kept across a second onCreate, so it is emptied
                // before a new adapter is bound to the list view.
                mWiFiInfoItems.clear();
                mMobileAPAdapter = new JoinAPAdapter(this);
                mMobileAPAdapter.setListView(mMobileAPListView);

                mMobileAPListView.setOnItemClickListener(this);

                mApLeftArrow = (ImageView) contentView.findViewById(R.id.left_arrow);
                mApRightArrow = (ImageView) contentView.findViewById(R.id.right_arrow);
                mWifiManager = mWifiUtils.getWifiManager();
                initSetupLayout();
                initStartTextView();
                mStartBtn = (Button) contentView.findViewById(R.id.start_screen_button_create_group);
                getNicknameState();

                mPasswordCheckBox = (CheckBox) contentView.findViewById(R.id.start_screen_password_checkbox);
                getCheckPasswordState();
                mPasswordCheckBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mIsCheckedPasswordInput = mPasswordCheckBox.isChecked();
                        saveCheckPasswordState();
                    }
                });

                mlicenseView = (TextView) contentView.findViewById(R.id.start_license_btn);
                mlicenseView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(StartActivity.this, LicenseInfoActivity.class));
                    }
                });

                // The start button first checks the write-settings permission; without it, a
                // dialog leading to the system settings page is shown instead of starting
                // creation.
                mStartBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!App.getInstance().checkWriteSettingsEnabled()) {
                            showDialogWriteSettings();
                        } else {
                            startButton();
                        }
                    }
                });

                setContentView(contentView);

                // The band callbacks and the GroupPlayManager external listener are attached only
                // after setContentView, because their handlers read fields that the view setup
                // assigns.
                getBandInterface().setBandCallback(mBandEventHandler);
                mGp.extRegisterListener(mExternalEventHandler);

                mServiceType = null;
                mMenuType = null;
                mSavedInstanceState = savedInstanceState;

                // Show disclaimer if needed
                if (Environment.isRunningOnChinaProduct()) {
                    if (Environment.isWifiConnected() && DisclaimerDialogFragment.showIfNeeded(this, 7)) {
                        mHowManyDisclaimerShowing++;
                    } else if (Environment.isMobileConnected() && DisclaimerDialogFragment.showIfNeeded(this, 8)) {
                        mHowManyDisclaimerShowing++;
                    } else {
                        doUpdate();
                    }
                } else {
                    doUpdate();
                }

                // The scan icon toggles the search: a tap during a search hides the scanning view,
                // and any other tap starts a new search with its timeout.
                mApScanStop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mIsSearchOngoing) {
                            stopSearch();
                        } else {
                            startSearch();
                        }
                    }
                });

                mScanningLayout = (RelativeLayout) contentView.findViewById(R.id.ap_list_scanning);

                // for GroupPlay Developer SDK
                mIsStartFromGPSDK = getIntent().getBooleanExtra("APPLICATION_INTERFACE_IS_START_FROM_GPSDK", false);
                mGPSDKNextAction = getIntent().getStringExtra("APPLICATION_INTERFACE_NEXT_ACTION");
                mGPSDKType = getIntent().getIntExtra("APPLICATION_INTERFACE_TYPE", 0);

                registerWifiDialogCancelReceiver();
            }
        } else {
            App.getInstance().logging("ini masuk.. check permission..");
            App.getInstance().requestPermission(this);
            App.getInstance().logging("return bakalan dipanggil sekarang..");
        }
    }

    /**
     * Builds a two-button alert: the positive button opens the system write-settings screen in a
     * new task, and cancel only dismisses. The start flow is not resumed from here; the user has
     * to press start again.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showDialogWriteSettings() {

        // show alert because dont have permission of system settings
        String message = "Group Play need permission Write Settings.\nPlease enable it through SETTINGS";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        this.mDialogWriteSettings = builder.create();
        builder.setPositiveButton(R.string.settings_title, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        builder.setNegativeButton(R.string.tag_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Counts the create tap in StatLog before running the same path that the flight-mode dialog
     * uses.
     */
    private void startButton() {
        StatLog.getInstance().countMenu(StatLog.Menu.CREATE);
        createGroupHandler();
    }

    /**
     * The update check runs only on a fresh start (mSavedInstanceState null), so a rotation or
     * other recreation does not ask again, while the StatLog upload at the end runs on every call.
     * The installed version code falls back to 0 if the package lookup fails.
     */
    private void doUpdate() {
        /* for update */
        if (mSavedInstanceState == null) {
            int localAppVerCode = 0;
            try {
                PackageManager pm = getPackageManager();
                localAppVerCode = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES).versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
            /* Update Check */
            UpdateCheckTask task = new UpdateCheckTask(this.getApplicationContext(), localAppVerCode) {
                // onPostExecute runs on the main thread. The dialog is shown only for a result
                // other than UPDATE_NOT_NEED and UPDATE_FAILED, and only while the activity is not
                // finishing and its state is not saved, since showing a fragment after state
                // saving makes FragmentManager throw.
                @Override
                protected void onPostExecute(Integer result) {
                    Logger.logCallerInfo(this.getClass() + " updatecheck is done!");
                    // A found update is offered in the update dialog.
                    if (result != UpdateCheckTask.UPDATE_NOT_NEED && result != UpdateCheckTask.UPDATE_FAILED && !isFinishing()
                            && !getFragmentManager().isStateSaved()) {
                        UpdateDialogFragment.newInstance(result).show(getFragmentManager(), UPDATE_DIALOG_FRAGMENT_TAG);
                    }
                }
            };

            // THREAD_POOL_EXECUTOR lets the check run beside other AsyncTasks instead of queueing
            // behind them on the serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /* Enable sending stat log to server */
        StatLog.getInstance().openAndSendData();
    }

    /**
     * For the first 2000 ms the setup layout gets a delegate whose performAccessibilityAction
     * swallows every action and reports it handled. After that a delegate that passes actions on
     * to the default handling replaces it.
     */
    private void initStartTextView() {
        final LinearLayout setupLyout = (LinearLayout) contentView.findViewById(R.id.setup_layout);
        View.AccessibilityDelegate disabledAccessibilityDelegate = new View.AccessibilityDelegate() {
            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) {
                // do nothing.
                return true;
            }
        };
        final View.AccessibilityDelegate enabledAccessibilityDelegate = new View.AccessibilityDelegate() {
            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) {
                return super.performAccessibilityAction(host, action, args);
            }
        };

        setupLyout.setAccessibilityDelegate(disabledAccessibilityDelegate);
        MainQueue.postDelayed(new Runnable() {
            @Override
            public void run() {
                setupLyout.setAccessibilityDelegate(enabledAccessibilityDelegate);
            }
        }, 2000);
    }

    /**
     * executePendingTransactions forces the dialog to be added right away, so a findFragmentByTag
     * for the join tag straight after this call finds it.
     */
    private void openJoinDialog() {
        JoinSessionDialogFragment joinDialog = new JoinSessionDialogFragment();
        joinDialog.show(getFragmentManager(), TAG_JOIN_SESSION_DIALOG_FRAGMENT);
        getFragmentManager().executePendingTransactions();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "StartActivity onActivityResult");
        // Request code 0 chooses the NAT mode for RVF mode before enabling the hotspot: 2 when the
        // user returned RESULT_OK and 1 otherwise. The hotspot is enabled in both cases; every
        // other request code goes to BandActivity.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                RvfManager.getInstance().setNATModeForRVFMode(2);
            } else {
                RvfManager.getInstance().setNATModeForRVFMode(1);
            }
            RvfManager.getInstance().setRvfHotspotEnable();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back drops the transport's session before the default back handling finishes the activity:
     * P2P removes the session and cancels any connect, and oxygen is switched off. The P2P scan
     * itself is stopped later in onPause and onDestroy.
     */
    @Override
    public void onBackPressed() {
        System.gc();
        switch(MessagingClient.DefaultInterface.value()) {
        case 1:
            WifiP2PUtils.getInstance().removeSession();
            WifiP2PUtils.getInstance().cancelConnect();
            break;
        case 2:
            WifiUtils.getInstance().turnOxygenOnOff(false);
            break;
        default:
            break;
        }

        super.onBackPressed();
    }

    /**
     * Reuses an existing progress fragment by tag when one is found, and shows it only when it is
     * not already added, so repeated calls keep a single dialog. A finishing activity is skipped.
     */
    protected void showRemoteInvitationProgress() {
        if (isFinishing()) {
            Logger.i(getClass().toString(), "showAddFilesProgressDialog ending...");
            return;
        }
        ProgressDialogFragment fragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(
                TAG_REMOTE_INVITATION_PROGRESS_DIALOG_FRAGMENT);
        if (fragment == null) {
            fragment = new ProgressDialogFragment();
        }

        if (fragment != null) {
            fragment.setTitle(getResources().getString(R.string.tag_remote_invitation_progress_dlg_title));
            if (!fragment.isAdded()) {
                fragment.show(getFragmentManager(), TAG_REMOTE_INVITATION_PROGRESS_DIALOG_FRAGMENT);
            }
        }
    }

    /**
     * Exceptions from dismiss are caught and printed, so closing a dialog that is already gone
     * never breaks the caller.
     */
    protected void closeRemoteInviationProgress() {
        try {
            ProgressDialogFragment fragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(
                    TAG_REMOTE_INVITATION_PROGRESS_DIALOG_FRAGMENT);
            if (fragment != null) {
                fragment.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the resume-time work in order: it registers the location receiver, reloads the nickname
     * and password preferences, handles an external launch, attaches the active transport and
     * starts a timed search. The work stops early while permissions are still missing, because the
     * views were never built.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (isFinishing()) {
            Logger.d(TAG, "onStart():finish()");
            return;
        }
        
        if (!App.getInstance().checkPermission(this)){
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(App.BROADCAST_LOCATION_REQUEST_STATUS);
        registerReceiver(mBroadcastReceiverLocationService, filter);

        getNicknameState();
        getCheckPasswordState();

        mIsResumed = true;
        // Clearing this flag re-enables the callbacks that return early after onSaveInstanceState.
        mSavedInstanceStateCalled = false;
        if (mPasswordCheckBox != null) {
            mPasswordCheckBox.setText(R.string.password_input_title);
        }
        App.setTopActivity(StartActivity.class.getSimpleName());

        // An external launch while a session already exists goes straight to the next screen;
        // startNextActivity finishes this one.
        if (mIsStartFromExternal && Session.HasSession()) {
            startNextActivity();
        }


        // An external launch with no session. A launch carrying a BSSID is treated as a join: its
        // SSID is looked up in the last scan results and a connect is started. Other intents of
        // that type, and non-SDK launches, press the start button. SDK launches wait for the user.
        if (mIsStartFromExternal == true && Session.HasSession() == false) {
            Intent intent = this.getIntent();
            if (IntentTools.isSendSconnectIntent(intent)) {
                if (intent.hasExtra("BSSID")) {

                    App.setPeerScreenId(null);


                    if (getFragmentManager().findFragmentByTag(TAG_CONNECT_DIALOG_FRAGMENT) != null) {
                        return;
                    }

                    mModeStartOrJoin = MODE_JOIN;
                    if (!checkAvailablityToConnect()) {
                        mModeStartOrJoin = 0;
                        return;
                    }
                    mBssID = intent.getStringExtra("BSSID");

                    // "GroupPlay-" is the value used when no scan result matches the BSSID. It is
                    // kept only when the loop finds nothing, and in that case no connect is
                    // attempted. Example: BSSID aa:bb seen as "GroupPlay-X" sets mSSID to
                    // "GroupPlay-X" and connects.
                    mSSID = "GroupPlay-";

                    List<ScanResult> list = mWifiUtils.getWifiManager().getScanResults();
                    for (ScanResult s : list) {
                        Logger.i(TAG, String.format("SCONNECT:%s - %s(%s)", mBssID, s.BSSID, s.SSID));
                        if (s.BSSID.equals(mBssID)) {
                            mSSID = s.SSID;
                            break;
                        }
                    }

                    Logger.i(TAG, String.format("SCONNECT:%s,%s", mSSID, mBssID));

                    if (!"GroupPlay-".equals(mSSID)) {
                        // mActive is forced on here because onWiFiSelected ignores calls while it
                        // is false, and the flag is otherwise only set at the end of this method.
                        mActive = true;
                        onWiFiSelected(mSSID, mBssID);
                    }
                } else {
                    mStartBtn.callOnClick();
                }
            } else if (!mIsStartFromGPSDK) {
                mStartBtn.callOnClick();
            }
        }

        if (MessagingClient.DefaultInterface == null) {
            return;
        }

        // With value 1 the P2P event listener is attached. With value 0 an already-running hotspot
        // means creation has finished, so the screen moves on; otherwise a Wi-Fi scan is started.
        // That early return skips the search below.
        switch (MessagingClient.DefaultInterface.value()) {
        case 1:
            setWifiP2pListners();
            break;
        case 0:
            if (RvfManager.getInstance().isRvfHotspotEnabled()) {
                dismissProgressAndStartMainActivity();
                return;
            } else {
                mWifiUtils.startScan(true, false);
            }
            break;
        default:
            break;
        }

        // Starts the visible search and its timeout, then registers mAPHandler for results and
        // asks for a scan on the matching transport. The results come back through WHandler to
        // handleScanResults.
        if (mWifiManager != null) {
            startSearch();
            switch (MessagingClient.DefaultInterface.value()) {
            case 1:
                WifiP2PUtils.getInstance().registerForScanningResultsAvailable(mAPHandler);
                WifiP2PUtils.getInstance().startScan(false, true);
                break;
            case 0:
                mWifiUtils.registerForScanningResultsAvailable(mAPHandler);
                mWifiUtils.startScan(false, true);
                break;
            default:
                break;
            }
        }
        mActive = true;
    }

    /**
     * A reused activity gets EXIT or NFC intents here: EXIT tears everything down, and anything
     * else is checked for NDEF messages.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Logger.logCallerInfo("---");
        Log.i("GroupPlayBand", "StartActivity onNewIntent");

        if (intent.getBooleanExtra("EXIT", false)) {
            onEndGroupPlay();
            return;
        } else {
            processNfcIntent(intent);
        }
    }

    /**
     * Saves the progress-dialog visibility, any pending NFC message, the PIN flag and the last
     * check time. Setting mSavedInstanceStateCalled makes the connection and band callbacks drop
     * their work until onResume, because fragment transactions after this point would throw.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.d(TAG, "onSaveInstanceState() ");
        if (mProgressDialogFragment != null) {
            outState.putBoolean(AUTOCONNECTION_IN_PROGRESS, mProgressDialogFragment.isVisible());
        }

        if (mNfcMsg != null) {
            outState.putSerializable(TAG_NFC_MSG, mNfcMsg);
        }

        outState.putBoolean(TAG_IS_PIN_OK, mPinOK);
        mSavedInstanceStateCalled = true;
        outState.putLong(LAST_CHECK_TIME_ID, mLastCheckTime);
        super.onSaveInstanceState(outState);
    }

    /**
     * Picks the progress dialog up again by tag only if it was visible when saved. If it is still
     * shown and the hotspot came up meanwhile, the hand-off to the main screen that was missed is
     * done now.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        mPinOK = savedInstanceState.getBoolean(TAG_IS_PIN_OK, false);
        if (savedInstanceState.getBoolean(AUTOCONNECTION_IN_PROGRESS)) {
            mProgressDialogFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(
                    TAG_PROGRESS_DIALOG_FRAGMENT);
        }

        if (mProgressDialogFragment != null && mProgressDialogFragment.isVisible()
                && RvfManager.getInstance().isRvfHotspotEnabled()) {
            dismissProgressAndStartMainActivity();
        }

        if (savedInstanceState.containsKey(TAG_NFC_MSG)) {
            mNfcMsg = ((NfcMsg) savedInstanceState.getSerializable(TAG_NFC_MSG));
        }

        mLastCheckTime = savedInstanceState.getLong(LAST_CHECK_TIME_ID, 0);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     *
     * @return if already exists, return true;
     */
    protected boolean startWiFiHotspotForExternalAppSharing() {
        // When the hotspot is not yet enabled, auto-connect is started and false is returned; the
        // caller then waits for onRvfHotspotEnabled.
        boolean isAPExist = false;
        if (!RvfManager.getInstance().isRvfHotspotEnabled()) {
            setAutoConnectEnabled(true);
        } else {
            isAPExist = true;
        }
        return isAPExist;
    }

    /**
     * Dispatches on the transport: 1 goes to the P2P version and 0 to the Wi-Fi hotspot version.
     * Any other value, including the oxygen value 2, does nothing and returns false.
     */
    protected boolean setAutoConnectEnabled(boolean enable) {
        boolean result = false;
        switch (MessagingClient.DefaultInterface.value()) {
        case 1:
            result = setAutoConnectEnabledP2P(enable);
            break;
        case 0:
            result = setAutoConnectEnabledWifi(enable);
            break;
        default:

            break;
        }
        return result;
    }

    /**
     * Returns false only when RvfManager.getInstance() is null or the progress dialog cannot be
     * shown; otherwise true, with the result arriving later through the OnRvfHotspotChangeListener
     * callbacks registered here.
     */
    protected boolean setAutoConnectEnabledWifi(boolean enable) {
        Logger.d(TAG, "setAutoConnectEnabled: " + enable);
        boolean ret = true;
        if (RvfManager.getInstance() != null) {
            RvfManager.getInstance().setOnRvfHotspotChangeListener(this);

            // With enable false only the hotspot is released; no dialog is shown. The enable
            // branch reuses a progress dialog already found by tag, so a second call does not
            // stack dialogs.
            if (enable == false) {
                RvfManager.getInstance().releaseRvfHotspot();
            } else {
                mProgressDialogFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(
                        TAG_PROGRESS_DIALOG_FRAGMENT);
                if (mProgressDialogFragment == null) {
                    try {
                        mProgressDialogFragment = new ProgressDialogFragment();
                        mProgressDialogFragment.setTitle(null);
                        mProgressDialogFragment.setText(enable ? getResources().getString(R.string.enabling_mobile_ap)
                                : getResources().getString(R.string.disabling_mobile_ap));
                        // The dialog cannot be cancelled; it goes away through onRvfHotspotEnabled
                        // or onRvfHotspotDisabled, or through dismissProgressAndStartMainActivity.
                        mProgressDialogFragment.setCancelable(false);
                        Logger.d(TAG, "ProgressDialog is showed by setAutoConnectEnabled");
                        mProgressDialogFragment.show(getFragmentManager(), TAG_PROGRESS_DIALOG_FRAGMENT);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }

                // Provisioning goes first when RvfManager asks for it; its result returns through
                // onActivityResult with request code 0, which then enables the hotspot. Otherwise
                // the hotspot is protected exactly when a PIN was entered, and enabled at once.
                if (RvfManager.getInstance().isProvisioningNeeded()) {
                    RvfManager.getInstance().startProvisioning();
                } else {
                    RvfManager.getInstance().setProtected(mPin != null);
                    RvfManager.getInstance().setRvfHotspotEnable();
                }
            }
        } else {
            Logger.w(TAG, "RvfManager is null");
            ret = false;
        }
        return ret;
    }

    /**
     * Opens the nickname dialog with the current label text as the "Nickname" argument. A dialog
     * already found by tag is not shown a second time. Show failures are caught and printed.
     */
    private final View.OnClickListener showNicknameInputDialog = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isFinishing()) {
                return;
            }
            StatLog.getInstance().countMenu(StatLog.Menu.NICK_NAME_SETTING);
            Bundle args = new Bundle();
            args.putString("Nickname", (String) mNickName.getText());
            if (getFragmentManager() != null
                    && getFragmentManager().findFragmentByTag(NICKNAME_INPUT_DIALOG_FRAGMENT) != null) {
                // don't call show again
                return;
            }
            try {
                NicknameInputDialogFragment fragment = new NicknameInputDialogFragment();
                fragment.setArguments(args);
                fragment.show(getFragmentManager(), NICKNAME_INPUT_DIALOG_FRAGMENT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Ignored while the activity is not active. When the device is already on the chosen SSID the
     * connect step is skipped and the join dialog opens directly; otherwise a connect dialog is
     * shown and connects with the fixed passphrase. onWifiConnectionFinished continues from there.
     */
    private void onWiFiSelected(String SSID, String bssid) {
        Logger.logCallerInfo("---");

        if (mActive == false) {
            Logger.logCallerInfo("activity paused");
            return;
        }

        // If current device has already connected the selected AP, skip the
        // procedure of connection.
        String connectedSSID = mWifiUtils.getWifiSSID();
        if (SSID.equals(connectedSSID)) {
            onWifiAPConnectCompleted();
        } else {
            // Connect
            WifiConnectDialogFragment connectDialog = new WifiConnectDialogFragment();
            connectDialog.show(getFragmentManager(), TAG_CONNECT_DIALOG_FRAGMENT);

            String PASS = "GroupCast";
            connectDialog.connect(SSID, bssid, PASS);
            mIsConnectOngoing = true;
        }
    }

    /**
     * Used for band-driven joins: it does nothing after state saving, and it does not open a
     * second connect dialog while one is found by tag. The BSSID can be null when the join resumes
     * after a disclaimer.
     */
    protected void startJoinProcess(String ssid, String bssid, String passphrase) {
        if (mSavedInstanceStateCalled) {
            return;
        }

        Logger.logCallerInfo("Connecting to: " + ssid);
        Logger.logCallerInfo("Connecting to: " + bssid);
        if (getFragmentManager().findFragmentByTag(TAG_CONNECT_DIALOG_FRAGMENT) != null) {
            Logger.d(TAG, "Now progressing");
        } else {
            // Connect
            WifiConnectDialogFragment connectDialog = new WifiConnectDialogFragment();
            connectDialog.show(getFragmentManager(), TAG_CONNECT_DIALOG_FRAGMENT);
            connectDialog.connect(ssid, bssid, passphrase);
        }
    }

    private int dummyCount = 0;

    /**
     * Rebuilds the list from a fresh result set under the adapter's monitor. Value 1 keeps SSIDs
     * accepted by WifiP2PUtils.IsGroupPlayP2P; value 0 keeps SSIDs starting with "GroupPlay-";
     * value 2 keeps every result. Results with a null SSID are skipped. mScanResult always gets
     * the full unfiltered set.
     */
    public void handleScanResults(List<ScanResult> scanResult) {
        dummyCount = 0;

        synchronized (mMobileAPAdapter) {
            mWiFiInfoItems.clear();

            mScanResult.clear();
            mScanResult.addAll(scanResult);

            for (ScanResult result : scanResult) {
                if (result.SSID != null) {
                    switch (MessagingClient.DefaultInterface.value()) {
                    case 1:
                        if (WifiP2PUtils.IsGroupPlayP2P(result.SSID)) {
                            // For P2P and oxygen entries the lock flag is just capabilities !=
                            // null, while the Wi-Fi path uses the SSID pattern in IsProtected.
                            mWiFiInfoItems.add(new JoinAPAdapter.WiFiInfoItem(result.SSID, result.BSSID,
                                    result.capabilities != null));
                        }
                        break;
                    case 0:
                        if (result.SSID.startsWith("GroupPlay-")) {
                            mWiFiInfoItems.add(makeWiFiInfoItem(result));
                        }
                        break;
                    case 2:
                        mWiFiInfoItems.add(new JoinAPAdapter.WiFiInfoItem(result.SSID, result.BSSID,
                                result.capabilities != null));
                        break;
                    default:
                        break;
                    }
                }

            }
            mMobileAPAdapter.setItems(mWiFiInfoItems);

            // The first result set ends the scanning animation unless a join dialog is up or a
            // connect is ongoing, in which case the search keeps running until its timeout.
            if (getFragmentManager() == null
                    || (getFragmentManager().findFragmentByTag(TAG_JOIN_SESSION_DIALOG_FRAGMENT) == null
                            && mIsConnectOngoing == false)) {
                stopSearch();
            }
        }
    }

    /**
     * Marks the item protected from its SSID pattern through IsProtected, not from the scan's
     * capability string.
     */
    private JoinAPAdapter.WiFiInfoItem makeWiFiInfoItem(ScanResult device) {
        JoinAPAdapter.WiFiInfoItem item = new JoinAPAdapter.WiFiInfoItem(device.SSID, device.BSSID,
                IsProtected(device.SSID));
        return item;
    }

    /**
     * Outside a configuration change the ongoing flag is reset, so each call restarts the search
     * view, the timeout and the scan. During a configuration change a search that is already
     * running is left alone.
     */
    private void startSearch() {
        if (!isChangingConfigurations()) {
            mIsSearchOngoing = false;
        }

        if (mIsSearchOngoing == false) {
            showScanningLayout();
            mIsSearchOngoing = true;
            // The previous timeout is removed before a new one is posted, so each search stops
            // SEARCH_TIMEOUT_MS (10000 ms) after its own start and not after an earlier one.
            mAPHandler.removeCallbacks(startStop);
            mAPHandler.postDelayed(startStop, SEARCH_TIMEOUT_MS);

            switch (MessagingClient.DefaultInterface.value()) {
            case 1:
                WifiP2PUtils.getInstance().startScan(false, true);
                break;
            case 0:
                mWifiUtils.startScan(false, true);
                break;
            default:
                break;
            }

        }
    }

    /**
     * Each arrow copies the list's own visibility when the list can scroll that way, so the arrows
     * stay hidden while the scanning layout covers the list; otherwise the arrow is INVISIBLE. The
     * count is passed on to the AP counter.
     */
    @Override
    public void showArrow(boolean left, boolean right, int count) {
        int mMobileAPListVisible = mMobileAPListView.getVisibility();
        if (left) {
            mApLeftArrow.setVisibility(mMobileAPListVisible);
        } else {
            mApLeftArrow.setVisibility(View.INVISIBLE);
        }

        if (right) {
            mApRightArrow.setVisibility(mMobileAPListVisible);
        } else {
            mApRightArrow.setVisibility(View.INVISIBLE);
        }

        apCount(count);
    }

    /**
     * Shows the count in brackets when it is positive and blanks it otherwise. Example: listSize 3
     * with dummyCount 0 gives " (3)"; listSize 0 gives "".
     */
    private void apCount(int listSize) {
        int apCount = listSize - dummyCount;
        if (apCount > 0) {
            mApNumber.setText(" (" + apCount + ")");
        } else {
            mApNumber.setText("");
        }
    }

    /**
     * Posted on mAPHandler by startSearch as the search timeout.
     */
    Runnable startStop = new Runnable() {
        @Override
        public void run() {
            stopSearch();
        }
    };

    /**
     * Idempotent: only a running search hides the layout, so the timeout and an explicit stop can
     * both fire without running the fade twice.
     */
    private void stopSearch() {
        if (mIsSearchOngoing) {
            hideScanningLayout();
            mIsSearchOngoing = false;
        }
    }

    /**
     * mModeStartOrJoin is MODE_START, MODE_JOIN or 0 for neither; onNetworkStatusChanged and
     * onWifiStateChanged act on it, and each failed availability check resets it to 0.
     */
    private final int MODE_START = 1;
    private static final int MODE_JOIN = 2;
    private int mModeStartOrJoin = 0;
    private SessionSummary mBandSessionSummery;
    private String mBandTargetSSID;
    private String mBandPassphrase;
    /**
     * PIN carried into the join dialog by showJoinSessionDialog; a failed connect resets it to an
     * empty string, which showJoinSessionDialog treats as no PIN.
     */
    private String mSummittingPincode;
    /**
     * PIN for a created group: it decides hotspot protection in setAutoConnectEnabledWifi and
     * becomes the PASSWORD extra, with null sent as "".
     */
    private String mPin;
    private boolean mSavedInstanceStateCalled = false;
    private CheckBox mPasswordCheckBox;
    private boolean mIsStartFromExternal = false;
    private boolean mIsStartFromGPSDK;
    private boolean mIsCheckedPasswordInput = false;
    private boolean mIsCheckedNearbyFrientInput = false;
    private CheckBox mNearbyFrientCheckBox;
    private Button mStartBtn;
    private ImageView mApScanStop;
    private RelativeLayout mScanningLayout;
    private String mBandSessionPin;
    private NfcMsg mNfcMsg;
    private AlertDialog mDialogWriteSettings;

    /**
     * Finishes the activity with a toast when the app broadcasts the location-request status. It
     * is registered in onResume.
     */
    private BroadcastReceiver mBroadcastReceiverLocationService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(App.BROADCAST_LOCATION_REQUEST_STATUS)) {
                Toast.makeText(context.getApplicationContext(),
                        "Group Play is exitting, you need to enable Location Service to using it.", Toast.LENGTH_LONG)
                        .show();
                finish();
            }
        }
    };

    /**
     * The connect dialog's result. A pending NFC/band join either fails and clears its state, or
     * joins with the stored NFC message, or opens a join dialog carrying the band PIN. A plain
     * list join opens the join dialog, or shows a toast and clears the PIN being submitted. The
     * ongoing flag is cleared before the state-saved check, so a late result still releases the
     * search.
     */
    @Override
    public void onWifiConnectionFinished(boolean connected, String SSID, WifiUtils.WifiConnectToFail fail_reason) {
        mIsConnectOngoing = false;
        if (mSavedInstanceStateCalled) {
            Logger.logCallerInfo("Ignoring due to savedInstanceState");
            return;
        }

        if (mNfcConnectOngoing) {
            if (!connected) {
                mNfcConnectOngoing = false;
                mNfcMsg = null;
                Toast.makeText(this, getResources().getString(R.string.connection_to_ap_failed), Toast.LENGTH_LONG)
                        .show();
                Logger.d(TAG, fail_reason.toString());
                // A failed NFC connect also clears the band cache, so a stale service type or
                // screen id is not used for the next join.
                BandCacheRelease();
            } else if (mNfcMsg != null) {
                Logger.d(TAG, "onWifiConnectionFinished dojoin()");
                doJoin(mNfcMsg);
            } else {

                Logger.d(TAG, "onWifiConnectionFinished JoinSession()");
                JoinSessionDialogFragment joinDialog = new JoinSessionDialogFragment();
                joinDialog.setNfcAutoConnectionInfo(mNfcConnectOngoing, mPinFromBand);
                joinDialog.show(getFragmentManager(), TAG_JOIN_SESSION_DIALOG_FRAGMENT);
                getFragmentManager().executePendingTransactions();
            }
        } else {
            if (connected == true) {
                onWifiAPConnectCompleted();
            } else {
                Toast.makeText(this, getResources().getString(R.string.connection_to_ap_failed), Toast.LENGTH_LONG)
                        .show();
                if (mSummittingPincode != null) {
                    mSummittingPincode = "";
                }
                Logger.d(TAG, fail_reason.toString());
            }
        }
    }

    /**
     * Ignored while the activity is not active, so a connect that completes after a pause does not
     * open a dialog over a stopped screen.
     */
    private void onWifiAPConnectCompleted() {
        if (mActive == false) {
            Logger.logCallerInfo("activity paused");
            return;
        }

        showJoinSessionDialog();
    }

    /**
     * Passes on the PIN only when one is set and not empty, along with the password-checkbox
     * state.
     */
    private void showJoinSessionDialog() {
        JoinSessionDialogFragment joinDialog = new JoinSessionDialogFragment();
        if (mSummittingPincode != null && !mSummittingPincode.equals("")) {
            joinDialog.setSummittingPincode(mSummittingPincode);
        }
        joinDialog.setCheckedShowPasswordCheckBox(mIsCheckedPasswordInput);
        joinDialog.show(getFragmentManager(), TAG_JOIN_SESSION_DIALOG_FRAGMENT);
    }

    /**
     * True for "GroupPlay-" names longer than the prefix whose middle part, without the last
     * character, starts with "P-". Example: "GroupPlay-P-AB" gives "P-A", which is true;
     * "GroupPlay-P" gives an empty middle, which is false.
     */
    public boolean IsProtected(String ssid) {
        return (ssid != null) && (ssid.length() > "GroupPlay-".length())
                && (ssid.startsWith("GroupPlay-") || ssid
                        .startsWith("GroupPlay-"))
                && (ssid.substring("GroupPlay-".length(), ssid.length() - 1).startsWith("P-"));
    }

    /**
     * Targets TabletMainActivity on tablets and MainActivity otherwise. P2P and oxygen send the
     * P2P name as both group and AP name with no hotspot flag. Wi-Fi sends the SSID, the BSSID and
     * whether the hotspot is on. External launches add either the SDK extras or the shared-content
     * extras.
     */
    protected Intent makeNextActivityIntent(Activity callAct) {
        Intent intent = new Intent(callAct, App.isTablet() ? TabletMainActivity.class : MainActivity.class);
        intent.putExtra("ObjectStoreHash", ObjectStore.getHash());

        switch (MessagingClient.DefaultInterface.value()) {
        case 1:
        case 2:
            intent.putExtra("GROUP_NAME", WifiP2PUtils.getInstance().getP2pName());
            intent.putExtra("PASSWORD", (mPin != null) ? mPin : "");
            intent.putExtra("AP_NAME", WifiP2PUtils.getInstance().getP2pName());
            intent.putExtra("GC_HOTSPOT_TURNED_ON", false);
            break;
        case 0:
            intent.putExtra("GROUP_NAME", WifiUtils.getInstance().getWifiSSID());
            intent.putExtra("PASSWORD", (mPin != null) ? mPin : "");
            intent.putExtra("AP_NAME", WifiUtils.getInstance().getWifiBSSID());
            intent.putExtra("GC_HOTSPOT_TURNED_ON", RvfManager.getInstance().isRvfHotspotEnabled());
            break;
        default:
            break;
        }

        if (mIsStartFromExternal) {
            if (mIsStartFromGPSDK) {
                addExtraInfoFromGPSDK(intent);
            } else {
                addExtraInfoFromExternalApp(intent);
            }
        }

        return intent;
    }

    /**
     * Persists both checkbox preferences before leaving, since this activity finishes right after
     * starting the next screen.
     */
    protected void startNextActivity() {

        saveCheckPasswordState();
        Preferences.setNearByFriendsAdvertisePreference(mIsCheckedNearbyFrientInput);
        startActivity(makeNextActivityIntent(this));
        finish();
    }

    /**
     * Creation finished: the dialog's timer is stopped, and the hand-off happens only while
     * fragment transactions are still allowed. Otherwise onRestoreInstanceState performs it if the
     * dialog is still shown. The P2P path also reaches this method from onP2PEventReceive.
     */
    @Override
    public void onRvfHotspotEnabled() {
        Logger.d(TAG, "onRvfHotspotEnabled");
        if (mProgressDialogFragment != null) {
            mProgressDialogFragment.stopTimer();
        }
        if (!mSavedInstanceStateCalled) {
            dismissProgressAndStartMainActivity();
        }
    }

    /**
     * Create is disabled while the hotspot is going down and enabled again in
     * onRvfHotspotDisabled, so a new create cannot race the teardown.
     */
    @Override
    public void onRvfHotspotDisabling() {
        if (mStartBtn != null) {
            mStartBtn.setEnabled(false);
        }
    }

    @Override
    public void onRvfHotspotDisabled() {
        Logger.d(TAG, "onRvfHotspotDisabled ");

        if (mStartBtn != null) {
            mStartBtn.setEnabled(true);
        }
        // forceDismiss is used only when the dialog is visible; this clears the non-cancelable
        // progress when the hotspot turns off instead of on.
        if (mProgressDialogFragment != null && mProgressDialogFragment.isVisible()) {
            mProgressDialogFragment.forceDismiss();
        }
    }

    /**
     * The join dialog gets the session and PIN before it is shown, so it starts the join itself
     * instead of waiting for input.
     */
    private void doJoin(SessionSummary summary, String pin) {
        Logger.logCallerInfo("---");
        JoinSessionDialogFragment joinDialog = new JoinSessionDialogFragment();
        joinDialog.doJoin(summary, pin);
        joinDialog.show(getFragmentManager(), TAG_JOIN_SESSION_DIALOG_FRAGMENT);
    }

    /**
     * A band join with a dialog already shown under the join tag is ignored. Otherwise the shared
     * NFC flag is cleared so the next band event is accepted, and the dialog runs in auto-connect
     * mode with the band PIN.
     */
    private void doJoinFromBand(SessionSummary summary, String pin) {
        // for sconnect only
        if (getFragmentManager().findFragmentByTag(TAG_JOIN_SESSION_DIALOG_FRAGMENT) != null) {
            Logger.d(TAG, "Already progressing");
        } else {
            /*
             * for next sconnect
             */
            mNfcConnectOngoing = false;
            JoinSessionDialogFragment joinDialog = new JoinSessionDialogFragment();
            // for sconnect, set true sconnectOngoing
            joinDialog.setNfcAutoConnectionInfo(true, pin);
            joinDialog.show(getFragmentManager(), TAG_JOIN_SESSION_DIALOG_FRAGMENT);
        }
    }

    /**
     * A message missing either the session summary or the PIN is dropped with only a log line.
     */
    private void doJoin(NfcMsg msg) {
        if ((msg.session_summary == null) || (msg.session_pin == null)) {
            Logger.logCallerInfo("NULL session in message");
            return;
        } else {
            Logger.logCallerInfo("Joining session! " + msg.wifi_ssid);
            doJoin(msg.session_summary, msg.session_pin);
        }
    }

    /**
     * Handles an NDEF message delivered through onNewIntent. The extra is removed first, so a
     * later look at the same intent does not process it again. Only one NFC connect may run at a
     * time, guarded by the static mNfcConnectOngoing.
     */
    private void processNfcIntent(Intent intent) {
        Logger.logCallerInfo("---");
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs != null) {
            intent.removeExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

            if (mNfcConnectOngoing) {
                Toast.makeText(getApplicationContext(), "WiFi Connection already in progress", Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            mNfcConnectOngoing = true;

            // Only the first NDEF message is read. A parse failure shows a "no session" toast and
            // releases the flag.
            NdefMessage ndefMsg = (NdefMessage) rawMsgs[0];
            try {
                mNfcMsg = new NfcMsg(ndefMsg);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getString(R.string.tag_no_session_available), Toast.LENGTH_LONG)
                        .show();
                mNfcConnectOngoing = false;
                return;

            }

            Logger.logCallerInfo("processing nfc: " + mNfcMsg.wifi_bssid + " / " + mNfcMsg.wifi_ssid + "("
                    + mWifiUtils.getWifiBSSID());
            // If Wi-Fi is connected to the message's BSSID (case-insensitive), the join starts at
            // once. Otherwise a passphrase is required to connect, and onWifiConnectionFinished
            // then calls doJoin with the stored message.
            if (mWifiUtils.getWifiStatus().equals("CONNECTED")
                    && mNfcMsg.wifi_bssid.equalsIgnoreCase(mWifiUtils.getWifiBSSID())) {
                // Already connected to the AP
                doJoin(mNfcMsg);
                mNfcConnectOngoing = false;
            } else {
                // To connect to: No password? Must connect, then automatically doJoin() when done
                if (mNfcMsg.wifi_passwd == null) {
                    Logger.d(TAG,
                            "Not connected to WiFi network: " + mNfcMsg.wifi_ssid + " (" + mNfcMsg.wifi_bssid
                                    + ") [connected to: " + mWifiUtils.getWifiBSSID() + "]");
                    Toast.makeText(
                            this,
                            App.getSanitizedString(getResources().getString(R.string.nfc_network_incompatibility,
                                    mNfcMsg.wifi_ssid)), Toast.LENGTH_LONG).show();
                    mNfcConnectOngoing = false;
                } else {
                    // Connect
                    WifiConnectDialogFragment connectDialog = new WifiConnectDialogFragment();
                    connectDialog.show(getFragmentManager(), TAG_CONNECT_DIALOG_FRAGMENT);
                    connectDialog.connect(mNfcMsg.wifi_ssid, mNfcMsg.wifi_bssid, mNfcMsg.wifi_passwd);
                }
            }
        }
    }

    /**
     * Unregisters from the band and drops the external listener. Nulling mGp and the handler makes
     * a second call skip that part, and nothing in this class registers them again.
     */
    protected void BandInterfaceRelease() {
        Log.i("GroupPlayBand", "BandInterfaceRelease [StartActivity] : " + getBandInterface());
        if (getBandInterface() != null) {

            Log.i("GroupPlayBand", "unregister()");
            getBandInterface().unregister();
        }

        if (mGp != null) {
            mGp.unExtRegisterListener();
            mExternalEventHandler = null;
            mGp = null;
        }
    }

    /**
     * Reads the saved checkbox preference into both the field and the view; mPasswordCheckBox must
     * already be bound, so this only runs after onCreate's view setup.
     */
    private void getCheckPasswordState() {
        mIsCheckedPasswordInput = Preferences.getCheckPasswordPreference();
        mPasswordCheckBox.setChecked(mIsCheckedPasswordInput);
    }

    private void saveCheckPasswordState() {
        Preferences.setCheckPasswordPreference(mIsCheckedPasswordInput);
    }

    private void saveCheckNearbyCheckBox() {
        Preferences.setNearByFriendsAdvertisePreference(mIsCheckedNearbyFrientInput);
    }

    /**
     * Installs the two-page start pager. Selecting page 1 enables the next button only once the
     * disclaimer is checked (dimmed to 0.4 alpha otherwise) and hides the rest of the start view.
     * The layout is then set to show the start button view directly.
     */
    private void initSetupLayout() {
        mPagerAdapter = new StartPagerAdapter(getFragmentManager());
        mPager = (NoSwipableViewPager) contentView.findViewById(R.id.pager);
        mPager.setAdapter(mPagerAdapter);

        StatBigDataLog.getInstance().pushLog(StatBigDataLog.BigDataMenu.START);

        mPager.setOnPageChangeListener(new FixedViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                case 1:
                    mStartNextBtn.setEnabled(mDisclaimerChecked);
                    if (mDisclaimerChecked == false) {
                        mStartNextBtn.setAlpha(0.4f);
                    }
                    contentView.findViewById(R.id.start_view_except_video).setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        contentView.findViewById(R.id.setup_layout).setVisibility(View.GONE);
        contentView.findViewById(R.id.start_view_except_video).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.start_button_layout).setVisibility(View.VISIBLE);
        if (getActionBar() != null) {
            getActionBar().show();
        }
    }

    /**
     * Two pages, each made by StartFragment.newInstance with its position.
     */
    public static class StartPagerAdapter extends FixedFragmentStatePagerAdapter {
        public StartPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            return StartFragment.newInstance(position);
        }
    }

    /**
     * Callback from StartFragment: the next button follows the checkbox, fully opaque when checked
     * and 0.4 alpha when not. It is a no-op before the button exists.
     */
    @Override
    public void isDisclaimerFragmentChecked(boolean mChecked) {
        mDisclaimerChecked = mChecked;
        if (mStartNextBtn != null) {
            mStartNextBtn.setEnabled(mDisclaimerChecked);
            if (mDisclaimerChecked == false)
                mStartNextBtn.setAlpha(0.4f);
            else
                mStartNextBtn.setAlpha(1.0f);
        }
    }

    private static final int SEARCH_TIMEOUT_MS = 10000;

    private WifiManager mWifiManager;
    private Bundle mSavedInstanceState;

    private TextView mApNumber;
    private ApListView mMobileAPListView;
    private JoinAPAdapter mMobileAPAdapter;
    private ImageView mApLeftArrow;
    private ImageView mApRightArrow;

    private final ArrayList<JoinAPAdapter.WiFiInfoItem> mWiFiInfoItems = new ArrayList<JoinAPAdapter.WiFiInfoItem>();
    /**
     * Last full scan result set, unfiltered, replaced on each handleScanResults call.
     */
    public List<ScanResult> mScanResult = new ArrayList<ScanResult>();

    /**
     * Returns false in two cases. On a model for which Environment.isCmccModel is true, airplane
     * mode gives a toast. On other models, airplane mode with Wi-Fi off shows the flight-mode
     * dialog, with create wording (type 0) in MODE_START and join wording (type 1) otherwise. The
     * flow then continues from onFlightModeDialogDismissed. With Wi-Fi on, airplane mode does not
     * block.
     */
    private boolean checkAvailablityToConnect() {
        boolean isAVailability = false;
        Logger.d(TAG, "isCmccMode: " + Environment.isCmccModel() + ", isAirPlaneModeOn : "
                + Environment.isAirplaneModeOn(App.getInstance().getApplicationContext()));

        if (Environment.isCmccModel() && Environment.isAirplaneModeOn(App.getInstance().getApplicationContext())) {
            Toast.makeText(this, getString(R.string.tag_can_not_enable_mobile_ap_airplane_mode), Toast.LENGTH_LONG)
                    .show();
        } else if (Environment.isAirplaneModeOn(App.getInstance().getApplicationContext())
                && !mWifiUtils.getWifiManager().isWifiEnabled()) {
            FlightModeDialogFragment fragment = null;
            int flightStringId = 0;
            int flightFragmentType = 0;
            if (mModeStartOrJoin == MODE_START) {
                flightStringId = R.string.tag_flight_mode_create_group;
                flightFragmentType = 0;
            } else {
                flightStringId = R.string.tag_flight_mode_join_group;
                flightFragmentType = 1;
            }

            fragment = FlightModeDialogFragment.newInstance(flightStringId, flightFragmentType);
            // show can throw IllegalStateException after state saving; both that and other
            // exceptions are caught, and the method still returns false.
            try {
                fragment.show(getFragmentManager(), TAG_AIRPLAINMODE_FRAGMENT);
            } catch (IllegalStateException ie) {
                ie.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            isAVailability = true;
        }
        return isAVailability;
    }

    /**
     * Starts creation on the active transport. P2P drops any connected session and stops scanning
     * before creating a new one. Wi-Fi stops scanning and either moves on if the hotspot is
     * already up or enables it. Oxygen moves on if it is already connected, otherwise acts on
     * getIBSSStatus.
     */
    protected void createGroup() {
        switch (MessagingClient.DefaultInterface.value()) {
        case 1: {
            if (WifiP2PUtils.getInstance().getLastNetInfo() != null
                    && WifiP2PUtils.getInstance().getLastNetInfo().isConnected()) {
                WifiP2PUtils.getInstance().removeSession();
            }
            WifiP2PUtils.getInstance().stopScan();
            setAutoConnectEnabled(true);
            break;
        }
        case 0: {
            mWifiUtils.stopScan();
            if (RvfManager.getInstance().isRvfHotspotEnabled()) {
                startNextActivity();
            } else {
                setAutoConnectEnabled(true);
            }
            break;
        }
        case 2: {
            if (WifiUtils.getInstance().isOxygenConnected()) {
                startNextActivity();
            } else {
                // Status 0 or 1 switches oxygen on, and the delegate's onWifiStateChanged
                // re-enters createGroup. Status 3 sets mAlreadyEn, which stops that re-entry, and
                // creates a group named "OX_" plus the current SSID. Other statuses do nothing.
                switch(WifiUtils.getInstance().getIBSSStatus()) {
                case 0:
                case 1:

                    WifiUtils.getInstance().turnOxygenOnOff(true);
                    break;
                case 3:
                    mAlreadyEn = true;
                    String oxGroupName = "OX_" + WifiUtils.getInstance().getWifiSSID();
                    mWifiUtils.createOxygen(oxGroupName);
                    break;
                }
            }
            break;
        }
        default:
            break;
        }
    }

    private boolean mAlreadyEn = false;

    /**
     * Creates a P2P session under the name from WifiP2PUtils.getP2PSSID and shows the shared
     * non-cancelable progress dialog, reusing one found by tag. It returns false only if showing
     * fails. The connect event later arrives in onP2PEventReceive.
     */
    protected boolean setAutoConnectEnabledP2P(boolean enable) {
        Logger.d(TAG, "setAutoConnectEnabled: " + enable);
        String SSID = WifiP2PUtils.getP2PSSID();
        WifiP2PUtils.getInstance().createSession(SSID);

        mProgressDialogFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(
                TAG_PROGRESS_DIALOG_FRAGMENT);
        if (mProgressDialogFragment == null) {
            try {
                mProgressDialogFragment = new ProgressDialogFragment();
                mProgressDialogFragment.setTitle(null);

                mProgressDialogFragment.setText(getResources().getString(R.string.tag_presentation_status_connecting));

                mProgressDialogFragment.setCancelable(false);
                Logger.d(TAG, "ProgressDialog is showed by setAutoConnectEnabled");
                mProgressDialogFragment.show(getFragmentManager(), TAG_PROGRESS_DIALOG_FRAGMENT);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Moves on only when the progress dialog tagged for auto-connect is present. If no dialog is
     * found, nothing happens, so callers that reach here without having started creation stay on
     * this screen.
     */
    protected void dismissProgressAndStartMainActivity() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            ProgressDialogFragment progressDialog = (ProgressDialogFragment) fm
                    .findFragmentByTag(TAG_PROGRESS_DIALOG_FRAGMENT);
            if (progressDialog != null) {
                progressDialog.dismiss();
                startNextActivity();
            }
        }
    }

    private void setWifiP2pListners() {
        WifiP2PUtils.getInstance().addOnP2PEventListener(this);
    }

    private void clearWifiP2pListners() {
        WifiP2PUtils.getInstance().removeOnP2PEventListener(this);
    }

    /**
     * Only shows toasts: event 10 reports create success or retry, 20 join success or retry, 30
     * the scan result. Other events are ignored.
     */
    @Override
    public void onP2PChanged(int event, boolean result, int code) {
        switch (event) {
        case 10:
            if (result) {
                WifiP2PUtils.showToast("P2P created");
            } else {
                WifiP2PUtils.showToast("Please retry create");
            }
            break;
        case 20:
            if (result) {
                WifiP2PUtils.showToast("p2p join connection ok");
            } else {
                WifiP2PUtils.showToast("Please retry join");
            }
            break;
        case 30:
            WifiP2PUtils.showToast("scan result:" + result);
            break;
        }

    }

    @Override
    public void onP2PScaned(WifiP2pDeviceList peers) {

    }

    @Override
    public void onP2PConnectionInfoAvailable(WifiP2pInfo info) {

    }

    /**
     * A P2P connection change that reports connected while the last command was 10 (the same value
     * onP2PChanged toasts as created) finishes creation through onRvfHotspotEnabled.
     * getParcelableExtra is assumed to return network info for this action.
     */
    @Override
    public void onP2PEventReceive(Context context, Intent intent) {
        String action = intent.getAction();
        WifiP2PUtils.showToast(action);
        Logger.i(TAG, "receive:" + action);
        if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo netInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            if (netInfo.isConnected()) {
                switch (WifiP2PUtils.getInstance().getLastCmd()) {
                case 10:
                    onRvfHotspotEnabled();
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Builds one MoreGameItem per "appInfo" element. productName is the text of its first
     * productName child, or "" when there is none; every other field comes from XmlTools.getValue.
     * An unparsable stream gives an empty list, never null.
     */
    public static ArrayList<MoreGameItem> getDownloadListFromXML(InputStream input) {
        ArrayList<MoreGameItem> list = new ArrayList<MoreGameItem>();
        Document doc = XmlTools.getDom(input);
        if (doc != null) {
            // for multiple data
            NodeList nl = doc.getElementsByTagName("appInfo");
            if (nl != null) {
                for (int i = 0; i < nl.getLength(); i++) {
                    Element elem = (Element) nl.item(i);
                    String productID = XmlTools.getValue(elem, "productID");
                    String productName = "";
                    NodeList productNameNodes = elem.getElementsByTagName("productName");
                    if (productNameNodes.getLength() > 0) {
                        productName = productNameNodes.item(0).getTextContent();
                    }
                    String appId = XmlTools.getValue(elem, "appId");
                    String screenShotImgURL = XmlTools.getValue(elem, "screenShotImgURL");
                    String productIconImgURL = XmlTools.getValue(elem, "productIconImgURL");
                    String currencyUnit = XmlTools.getValue(elem, "currencyUnit");
                    String price = XmlTools.getValue(elem, "price");
                    String discountPrice = XmlTools.getValue(elem, "discountPrice");
                    String discountFlag = XmlTools.getValue(elem, "discountFlag");
                    String versionName = XmlTools.getValue(elem, "versionName");
                    String versionCode = XmlTools.getValue(elem, "versionCode");
                    String realContentSize = XmlTools.getValue(elem, "realContentSize");
                    String sellerName = XmlTools.getValue(elem, "sellerName");
                    String categoryName = XmlTools.getValue(elem, "categoryName");
                    String averageRating = XmlTools.getValue(elem, "averageRating");
                    MoreGameItem item = new MoreGameItem(productID, productName, appId, screenShotImgURL,
                            productIconImgURL, currencyUnit, price, discountPrice, discountFlag, versionName,
                            versionCode, realContentSize, sellerName, categoryName, averageRating);
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * An empty or missing nickname is replaced with Environment.getUserName() and saved, so later
     * reads find a value. The label reads "[name]'s group", for example "[Ann]'s group".
     */
    private void getNicknameState() {
        String name = Preferences.getNicknamePreference();

        if (name == null || name.isEmpty() || name.equals("")) {
            name = Environment.getUserName();
            Preferences.setNicknamePreference(name);
        }

        String fullName = "[" + name + "]'s group";

        if (mNickName != null) {
            mNickName.setText(fullName);
        }
    }

    private TextView mNickName;

    /**
     * A null or empty nickname leaves both the label and the preference unchanged. The dialog is
     * removed with commitAllowingStateLoss, so closing it after state saving does not throw.
     */
    @Override
    public void onNicknameSubmitted(NicknameInputDialogFragment dialogfragment, String mNickname, boolean cancel) {

        if (mNickname != null && !mNickname.isEmpty()) {
            mNickName.setText("[" + mNickname + "]'s group");
            Preferences.setNicknamePreference(mNickname);
        }

        if (getFragmentManager() != null && getFragmentManager().findFragmentByTag(NICKNAME_INPUT_DIALOG_FRAGMENT) != null) {
            try {
                getFragmentManager()
                        .beginTransaction()
                        .remove(getFragmentManager().findFragmentByTag(NICKNAME_INPUT_DIALOG_FRAGMENT))
                        .commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Opens the type 0 PIN dialog used for creating. Its answer arrives in onPinSubmitted. An
     * existing dialog found by tag is not shown again, and show failures are caught.
     */
    private void showPasswordInputDialog() {

        if (isFinishing()) {
            return;
        }

        if (getFragmentManager() != null && getFragmentManager().findFragmentByTag(PIN_CODE_INPUT_DIALOG_FRAGMENT_TAG) != null) {
            return;
        }
        try {
            PinCodeInputDialogFragment fragment = PinCodeInputDialogFragment
                    .newInstance(0);
            fragment.setDelegate(this);
            fragment.show(getFragmentManager(), PIN_CODE_INPUT_DIALOG_FRAGMENT_TAG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the PIN dialog by tag with commitAllowingStateLoss, which is also valid after state
     * saving; it does nothing when the activity is finishing.
     */
    private void hidePinCodeInputDialog() {
        if (isFinishing()) {
            return;
        }
        if (getFragmentManager() != null && getFragmentManager().findFragmentByTag(PIN_CODE_INPUT_DIALOG_FRAGMENT_TAG) != null) {
            try {
                getFragmentManager().beginTransaction()
                        .remove(getFragmentManager().findFragmentByTag(PIN_CODE_INPUT_DIALOG_FRAGMENT_TAG))
                        .commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets the band-related routing kept here and in App: service and menu type, the
     * external-app flags and both screen ids.
     */
    void BandCacheRelease() {
        mServiceType = null;
        mMenuType = null;
        App.SET_EXTERNAL_APP(false);
        App.setRegister_Extra_App(false);
        App.setScreenId(null);
        App.setPeerScreenId(null);
    }

    /**
     * Type 1 PIN dialogs belong to a join and are handed to the join dialog. For create dialogs,
     * cancelling undoes the connection: the hotspot is released if it is on, or Wi-Fi is
     * disconnected if it is on a "GroupPlay-" AP. A submitted PIN is stored in mPin, which
     * protects the hotspot, and creation runs.
     */
    @Override
    public void onPinSubmitted(PinCodeInputDialogFragment dialogFragment, String pin, boolean dialogCancelled) {

        // type 1: password asked while joining a group
        if (dialogFragment != null && dialogFragment.getType() == 1) {
            hidePinCodeInputDialog();
            joinGroupAfterPasswordSubmitted(dialogFragment, pin, dialogCancelled);
        } else {
            if (dialogCancelled) {
                if (RvfManager.getInstance().isRvfHotspotEnabled()) {
                    RvfManager.getInstance().releaseRvfHotspot();
                } else if (WifiUtils.getInstance().isWifiEnabled()
                        && WifiUtils.getInstance().getWifiSSID().startsWith("GroupPlay-")) {
                    WifiUtils.getInstance().disconnectFromCurrentAP();
                }
            } else {
                hidePinCodeInputDialog();
                mPin = pin;
                createGroup();
            }
        }
    }

    /**
     * Acts only when a join dialog is found. Cancel dismisses it and undoes the connection the
     * same way as the create path; a submitted PIN is passed to doJoinAfterPasswordInput.
     */
    private void joinGroupAfterPasswordSubmitted(PinCodeInputDialogFragment dialogFragment, String pin,
            boolean dialogCancelled) {

        if (getFragmentManager() != null) {
            JoinSessionDialogFragment joinDialog = (JoinSessionDialogFragment) getFragmentManager().findFragmentByTag(
                    TAG_JOIN_SESSION_DIALOG_FRAGMENT);
            if (joinDialog != null) {
                if (dialogCancelled) {
                    joinDialog.dismiss();
                    if (RvfManager.getInstance().isRvfHotspotEnabled()) {
                        RvfManager.getInstance().releaseRvfHotspot();
                    } else if (WifiUtils.getInstance().isWifiEnabled()
                            && WifiUtils.getInstance().getWifiSSID().startsWith("GroupPlay-")) {
                        WifiUtils.getInstance().disconnectFromCurrentAP();
                    }
                } else {
                    joinDialog.doJoinAfterPasswordInput(pin);
                }
            }
        }
    }

    /**
     * Taps on dummy items are ignored, as are taps while a connect dialog is up. MODE_JOIN is set
     * before the availability check so a flight-mode dialog uses the join wording. The chosen
     * SSID/BSSID are kept in fields before connecting.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JoinAPAdapter.WiFiInfoItem itm = (JoinAPAdapter.WiFiInfoItem) mMobileAPAdapter.getItem(position);

        if (itm != null) {
            Logger.logCallerInfo("--- join --");
            StatLog.getInstance().countMenu(StatLog.Menu.JOIN);

            if (!itm.isDummy()) {

                App.setPeerScreenId(null);

                if (getFragmentManager().findFragmentByTag(TAG_CONNECT_DIALOG_FRAGMENT) != null) {
                    return;
                }
                mModeStartOrJoin = MODE_JOIN;

                if (!checkAvailablityToConnect()) {
                    mModeStartOrJoin = 0;
                    return;
                }
                mSSID = itm.getSSID();
                mBssID = itm.getBSSID();
                onWiFiSelected(mSSID, mBssID);

            }
        }
    }

    /**
     * A null session means the join failed: a toast is shown and Wi-Fi is disconnected if it is on
     * a "GroupPlay-" AP. On success, the P2P listener is removed, the session is retained in
     * ObjectStore under the key passed as SessionExtra, and the band service/menu types are
     * forwarded to MainActivity.
     */
    @Override
    public void onJoinSessionFinished(Session session) {
        if (session == null) {
            Toast.makeText(this, R.string.connection_to_ap_failed, Toast.LENGTH_LONG).show();
            if (WifiUtils.getInstance().isWifiEnabled()
                    && WifiUtils.getInstance().getWifiSSID().startsWith("GroupPlay-")) {
                WifiUtils.getInstance().disconnectFromCurrentAP();
            }
        } else {
            switch (MessagingClient.DefaultInterface.value()) {
            case 1:
                clearWifiP2pListners();
                break;
            default:
                break;
            }
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("GROUP_NAME", session.getTitle());
            intent.putExtra("SessionExtra", ObjectStore.retain(session));
            intent.putExtra("ObjectStoreHash", ObjectStore.getHash());

            if (mServiceType != null) {
                intent.putExtra("TAG_SERVICE_TYPE", mServiceType);
                Log.d("GroupPlayBand", "StartActivity set ServiceType");
            }
            if (mMenuType != null) {
                intent.putExtra("TAG_MENU_TYPE", mMenuType);
                Log.d("GroupPlayBand", "StartActivity set MenuType");
            }

            // SDK launches get both the SDK extras and the shared-content extras here, unlike
            // makeNextActivityIntent, which adds only one set.
            if ((getIntent() != null) && (mIsStartFromExternal == true)) {
                if (mIsStartFromGPSDK) {
                    addExtraInfoFromGPSDK(intent);
                }
                addExtraInfoFromExternalApp(intent);
            }
            startActivity(intent);

            finish();
            // The NFC state is static, so it is cleared even though this instance is finishing;
            // otherwise the next instance would reject NFC intents as already in progress.
            mNfcConnectOngoing = false;
            mNfcMsg = null;
        }
    }

    @Override
    public void setPinOK(boolean bOk) {
        mPinOK = bOk;
    }

    @Override
    public boolean getPinOk() {
        return mPinOK;
    }

    /**
     * Takes the shared URIs from the launch intent. The content type is taken from the first URI's
     * path, or, when FileTools returns -1 for it, from the resolved local path; when that path is
     * null the type extra is omitted. The music- and video-player flags are added only when at
     * least one URI is present.
     */
    private void addExtraInfoFromExternalApp(Intent intent) {
        ArrayList<Uri> uris;
        uris = IntentTools.getSharedUrisFromIntent(this.getIntent());

        if (uris != null && uris.size() > 0) {
            Uri singleFileUri = uris.get(0);
            intent.putParcelableArrayListExtra("URIS_TO_SHARE_FROM_EXTERNAL",
                    FileTools.getCheckUri(uris));
            if (FileTools.getFileType(singleFileUri.getPath()) != -1) {
                intent.putExtra(EXTERNAL_APP_TYPE, FileTools.getFileType(singleFileUri.getPath()));
            } else {
                String tmpPath = ContentItemFactory.resolveLocalContentPath(getContentResolver(), singleFileUri);
                if (tmpPath != null) {
                    intent.putExtra(EXTERNAL_APP_TYPE, FileTools.getFileType(tmpPath));
                }
            }

            Boolean intentFromMusicPlayer = IntentTools.isSendDJModeIntent(this.getIntent())
                    || IntentTools.isSendMultipleDJModeIntent(this.getIntent());
            intent.putExtra("DJ_MODE_VIA_GROUP_PLAY_FROM_MUSIC_PLAYER", intentFromMusicPlayer);

            Boolean intentFromVideoPlayer = IntentTools.isSendVideoIntent(this.getIntent());
            intent.putExtra("SHARE_VIDEO_VIA_GROUP_PLAY_FROM_VIDEO_PLAYER", intentFromVideoPlayer);

        }
    }

    /**
     * Forwards the three SDK values read in onCreate, marking the next screen as SDK-started.
     */
    private void addExtraInfoFromGPSDK(Intent intent) {
        Logger.d(TAG, "[addExtraInfoFromGPSDK]");
        intent.putExtra("APPLICATION_INTERFACE_IS_START_FROM_GPSDK", true);
        intent.putExtra("APPLICATION_INTERFACE_NEXT_ACTION", mGPSDKNextAction);
        intent.putExtra("APPLICATION_INTERFACE_TYPE", mGPSDKType);

    }

    /**
     * Only state 3 in MODE_START acts: it re-runs createGroup so oxygen creation continues after
     * it was switched on. mAlreadyEn stops further re-entries once the create call has been made.
     * The method is ignored after state saving.
     */
    @Override
    public void onWifiStateChanged(int state) {
        if (mSavedInstanceStateCalled) {
            return;
        }

        switch (state) {
        case 3:
            if (mModeStartOrJoin == MODE_START) {
                if (!mAlreadyEn) {
                    createGroup();
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Once connected, create mode moves to the main screen and join mode opens the join dialog;
     * with mode 0 nothing happens. Ignored after state saving.
     */
    @Override
    public void onNetworkStatusChanged(NetworkInfo info) {
        if (mSavedInstanceStateCalled) {
            return;

        }
        switch (mModeStartOrJoin) {
        case MODE_START:
            if (info.isConnected()) {
                startNextActivity();
            }
            break;

        case MODE_JOIN:
            if (info.isConnected()) {
                openJoinDialog();
            }
            break;

        default:

            break;
        }
    }

    /**
     * Agreeing on a create-type dialog (type 0) continues like createGroupHandler past its
     * availability check. Join agreements and refusals do nothing here.
     */
    @Override
    public void onFlightModeDialogDismissed(FlightModeDialogFragment fragment, boolean isAgree, int type) {
        if (isAgree) {
            switch (type) {
            case 0:
                if (mPasswordCheckBox != null && mPasswordCheckBox.isChecked()) {
                    showPasswordInputDialog();
                } else {
                    mPin = null;
                    Toast.makeText(this, R.string.group_password_not_set, Toast.LENGTH_LONG).show();
                    createGroup();
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Created and registered on the application context in onCreate, and unregistered in
     * onDestroy.
     */
    private WifiCancelReceiver mWifiCancelReceiver;

    private class WifiCancelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cancelled system Wi-Fi dialog ends the app's start only when no hotspot is running
            // and Environment.isRunningOnChinaProduct is true: the search stops, Wi-Fi is switched
            // off and the activity finishes.
            if (intent.getAction().equals("com.samsung.android.net.wifi.WIFI_DIALOG_CANCEL_ACTION")) {
                if (!(RvfManager.getInstance().isRvfHotspotEnabled() == true)) {
                    if (Environment.isRunningOnChinaProduct()) {
                        stopSearch();
                        mWifiUtils.getWifiManager().setWifiEnabled(false);
                        StartActivity.this.finish();
                    }
                }
            }
        }
    }

    private void registerWifiDialogCancelReceiver() {
        mWifiCancelReceiver = new WifiCancelReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.samsung.android.net.wifi.WIFI_DIALOG_CANCEL_ACTION");
        // Registered on the application context, so the receiver lives beyond this activity's
        // views; onDestroy unregisters it.
        getApplicationContext().registerReceiver(mWifiCancelReceiver, filter);
    }

    /**
     * Hides the list and fades the scanning layout in over 300 ms, keeping the end state, while
     * the scan icon turns once per 1000 ms.
     */
    private void showScanningLayout() {
        mMobileAPListView.setVisibility(View.INVISIBLE);
        mScanningLayout.setVisibility(View.VISIBLE);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(300);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        mScanningLayout.setClipChildren(true);
        mScanningLayout.startAnimation(animation);
        Animation mApScanAnimation = AnimationUtils.loadAnimation(this, R.anim.scan_rotate);
        mApScanAnimation.setDuration(1000);
        mApScanStop.startAnimation(mApScanAnimation);
    }

    /**
     * Fades the scanning layout out over 300 ms. The list is shown again only in onAnimationEnd,
     * so the two views are never visible together. The spinning icon stops at once.
     */
    private void hideScanningLayout() {
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mScanningLayout.setVisibility(View.GONE);
                mMobileAPListView.setVisibility(View.VISIBLE);
            }
        });
        animation.setFillBefore(true);
        mScanningLayout.startAnimation(animation);
        mApScanStop.clearAnimation();
    }

    /**
     * Returns whether the launch intent is of the Sconnect send type.
     */
    private boolean forwardStubStartActivity() {
        Boolean intentFromMusicPlayer = IntentTools.isSendDJModeIntent(this.getIntent())
                || IntentTools.isSendMultipleDJModeIntent(this.getIntent());

        Boolean intentFromVideoPlayer = IntentTools.isSendVideoIntent(this.getIntent());

        Boolean intentFromSconnect = IntentTools.isSendSconnectIntent(this.getIntent());

        return intentFromSconnect;
    }

    /**
     * Cancelling any disclaimer finishes the activity. Accepting the last one that is showing
     * resumes a band join that onNdefDiscovered put off, using the stored SSID and passphrase with
     * no BSSID.
     */
    @Override
    public void onDisclaimerDialogDismissed(DisclaimerDialogFragment fragment, boolean cancelled) {
        Logger.d(TAG, "[onDisclaimerDialogDismissed] cancelled:" + cancelled);
        mHowManyDisclaimerShowing--;

        if (cancelled) {
            finish();
        } else {
            if (mNfcConnectOngoing == true && mHowManyDisclaimerShowing < 1) {
                if (mBandTargetSSID != null) {
                    startJoinProcess(mBandTargetSSID, null, mBandPassphrase);
                }
            }
        }
    }

    /**
     * Delegate hook that runs the update check and stats upload that onCreate skipped while a
     * disclaimer was showing.
     */
    @Override
    public void doUpdateFromDisclaimer() {
        doUpdate();
    }

    /**
     * OK opens the store that reported the update; a forced update ends the start either way.
     */
    @Override
    public void onUpdateDialogDismissed(UpdateDialogFragment dialog, boolean wasCancelled, int appUpdateService) {
        // The two app-store update codes (user choice or forced) pick the app-store page intent;
        // every other code gets the other store's page intent.
        final boolean samsungApps = appUpdateService == UpdateCheckTask.UPDATE_SAMSUNGAPP_USERSELF
                || appUpdateService == UpdateCheckTask.UPDATE_SAMSUNGAPP_FORCED;
        if (!wasCancelled) {
            startActivity(samsungApps ? AppStoreTools.createIntentForSamsungAppStoreAppPage()
                    : AppStoreTools.createIntentForGooglePlayAppPage());
        }
        if (appUpdateService == UpdateCheckTask.UPDATE_SAMSUNGAPP_FORCED
                || appUpdateService == UpdateCheckTask.UPDATE_GOOGLE_FORCED) {
            finish();
        }
    }

    /**
     * Clears the app's permission-dialog flag first. For request codes 666 and 667, onCreate(null)
     * is run again once every permission is granted. Otherwise 666 finishes, and 667 lists the
     * denied permissions in a settings alert.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        App.requestPermissionDialogShowed = false;

        App.getInstance().logging(
                "onRequestPermissionRequest... " + requestCode + "..."
                        + "permissions..." + Arrays.toString(permissions) + "..."
                        + "result.." + Arrays.toString(grantResults));

        if (requestCode == 666 || requestCode == 667) {
            if (App.getInstance().checkPermission(this)){

                onCreate(null);
            }
            else {

                if (requestCode == 666)
                    finish();
                else if (requestCode == 667) {
                    showPermissionSettingAlert(App.getInstance().getDeniedPermissions(this));
                }
            }
        }
    }

    /**
     * Turns each denied permission into App's short name and keeps only the first of each, so two
     * permissions with the same short name give one bullet. With nothing left no dialog is shown.
     * Both buttons end in finish: settings directly, cancel through the dismiss listener.
     */
    private void showPermissionSettingAlert(String[] arr){
        App.requestPermissionDialogShowed = true;
        ArrayList<String> permissions = new ArrayList<>();
        for (String p: arr) {
            if (!permissions.contains(App.getInstance().getPermissionShortName(p))){
                permissions.add(App.getInstance().getPermissionShortName(p));
            }

        }

        if (permissions.size() == 0)

            return;

        StringBuilder message = new StringBuilder();
        message.append("Group Play need permission access to the following:\n");

        for(String permission:permissions) {
            message.append("\u25CF " + permission + "\n");
        }
        message.append("\nTo manage app permissions, tap SETTINGS, go to App info, then select Permissions.");

        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setMessage(message);

        builder2.setPositiveButton(R.string.settings_title, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                App.requestPermissionDialogShowed = false;

                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                Uri local_uri = Uri.parse("package:com.samsung.groupcast");
                intent.setData(local_uri);
                startActivity(intent);
                finish();
            }
        });

        builder2.setNegativeButton(R.string.tag_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });

        AlertDialog dialog2 = builder2.create();

        dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                App.requestPermissionDialogShowed = false;
                finish();
            }
        });

        dialog2.show();
    }

    private String mSSID = "";
    private String mBssID = "";
    private ProgressDialogFragment mProgressDialogFragment = null;
    /**
     * Static, so it is shared by every instance of this activity. It marks an NFC or band connect
     * in progress and is cleared when the join finishes or fails.
     */
    private static boolean mNfcConnectOngoing = false;
    private String mPinFromBand;
    private Handler mHandler;
    private String mServiceType = null;
    private String mMenuType = null;

    /**
     * Views are recycled first. The application-context receiver is unregistered on every destroy,
     * since each onCreate registers a new one. Transport listeners and scans are dropped only when
     * the activity is really finishing, not on a configuration change.
     */
    @Override
    protected void onDestroy() {
        RecycleUtils.recursiveRecycle(contentView);
        // Every creation registers its own receiver on the application context.
        if (mWifiCancelReceiver != null) {
            getApplicationContext().unregisterReceiver(mWifiCancelReceiver);
        }
        if (isFinishing()) {
            switch (MessagingClient.DefaultInterface.value()) {
            case 1:
                WifiP2PUtils.getInstance().stopScan();
                break;
            case 0:
                Logger.logCallerInfo("null RVF manager!");
                RvfManager.getInstance().setOnRvfHotspotChangeListener(null);
                if (mWifiUtils != null) {
                    mWifiUtils.stopScan();
                }
                break;
            case 2:
                WifiUtils.getInstance().setWifiMotherFatherOxygenDelegate(null);
                break;
            default:
                break;
            }

            mProgressDialogFragment = null;

            mImageView = null;

            mHandler = null;

            currentUri = null;
        }
        System.gc();

        super.onDestroy();

    }

    private Uri currentUri;

    /**
     * Flushes the installed HTTP response cache, if any, so cached responses are written before
     * the activity may be killed. Scans stop and the result handler is unregistered for whichever
     * transport is active.
     */
    @Override
    protected void onPause() {
        super.onPause();
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }

        mIsResumed = false;

        switch (MessagingClient.DefaultInterface.value()) {
        case 1:
            WifiP2PUtils.getInstance().stopScan();
            WifiP2PUtils.getInstance().unregisterFromScanningResultsAvailable(mAPHandler);
            break;
        case 0:
            mWifiUtils.unregisterFromScanningResultsAvailable(mAPHandler);
            // fall through: both stop the wifi scan
        case 2:
            mWifiUtils.stopScan();
            break;
        default:
            break;
        }

        // The band registration and cache are released only when finishing a normal launch; an
        // external launch keeps them for the screen that follows.
        if (mIsStartFromExternal == false) {
            if (this.isFinishing()) {
                BandInterfaceRelease();
                BandCacheRelease();
            }
            Log.i("GroupPlayBand", "StartActivity onPause");

        }
    }

    /**
     * Holds the activity only weakly, so a scan callback still queued after destroy does not keep
     * it alive. Any message whose what is not 0 must carry a List of ScanResult in obj.
     */
    private static class WHandler extends WeakReferenceHandler<StartActivity> {
        public WHandler(StartActivity ref) {
            super(ref);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(StartActivity ref, Message msg) {
            if (msg.what != 0) {
                List<ScanResult> scanResult = (List<ScanResult>) msg.obj;
                ref.handleScanResults(scanResult);
            }
        }
    }

    /**
     * Also used to post the search timeout, so the timeout and the scan results run on the same
     * handler.
     */
    private final WHandler mAPHandler = new WHandler(this);

    /**
     * External-app events from GroupPlayManager, acted on only while this activity is the top one
     * recorded in App.
     */
    private GroupPlayManager.ExternalEventHandler mExternalEventHandler = new GroupPlayManager.ExternalEventHandler() {

        @Override
        public void onGpUpdate(String PACKAGE_NAME, String STATUS_INFO, String SCREEN_ID) {
            if (App.isTopActivity(StartActivity.class.getSimpleName()) == false) {
                return;
            }

            // The screen id sent to the band is SCREEN_ID alone when STATUS_INFO is null or the
            // text "null", otherwise "SCREEN_ID:STATUS_INFO". Example: "s1" with "play" gives
            // "s1:play".
            String setScreenId = null;

            if (STATUS_INFO == null || STATUS_INFO.equals("null")) {
                setScreenId = SCREEN_ID;
            } else {
                setScreenId = SCREEN_ID + ":" + STATUS_INFO;
            }

            App.setScreenId(setScreenId);
            getBandInterface().update(setScreenId);

            Log.d("GroupPlayBand", "[GP]receive : onGpUpdates:" + App.getInstance().getClass().getSimpleName());
            Log.d("GroupPlayBand", "     PACKAGE_NAME :" + PACKAGE_NAME);
            Log.d("GroupPlayBand", "     STATUS_INFO :" + STATUS_INFO);
            Log.d("GroupPlayBand", "     SCREEN_ID :" + setScreenId);

            // Case. GroupPlay App(START) is not ready.
            if (App.getPeerScreenId() != null) {
                Bundle bundle = new Bundle();
                bundle.putString("com.samsung.groupcast.extra.SCREEN_ID", App.getPeerScreenId());

                Intent in = new Intent("com.samsung.groupcast.action.GP_SERVICE");
                in.putExtras(bundle);

                App.getInstance().sendBroadcast(in);

                Log.d("GroupPlayBand", "[GP]send : GP_SERVICE:" + App.getInstance().getClass().getSimpleName());
                Log.d("GroupPlayBand", "     SCREEN_ID :" + App.getPeerScreenId());

                App.setPeerScreenId(null);
            }
        }

        // Unregistering the external app clears its registration flag and screen id, so
        // onConfiguration builds the screen id from this activity again.
        @Override
        public void onGpunRegister() {
            if (App.isTopActivity(StartActivity.class.getSimpleName()) == false) {
                return;
            }

            Log.d("GroupPlayBand", "[GP]receive : onGpunRegister" + App.getInstance().getClass().getSimpleName());
            App.setRegister_Extra_App(false);
            App.setScreenId(null);
        }

        @Override
        public void onGpRegister(String PACKAGE_NAME, String CAPABILITY_INFO) {
            if (App.isTopActivity(StartActivity.class.getSimpleName()) == false) {
                return;
            }

            Log.d("GroupPlayBand", "[GP]receive : onGpRegister" + App.getInstance().getClass().getSimpleName());
            Log.d("GroupPlayBand", "     PACKAGE_NAME :" + PACKAGE_NAME);
            Log.d("GroupPlayBand", "     CAPABILITY_INFO :" + CAPABILITY_INFO);

            App.setRegister_Extra_App(true);
        }
    };

    /**
     * Band (NFC) callbacks. Each one returns early unless this activity is the top activity, so a
     * band event reaching a background instance is ignored.
     */
    private final BandInterface.BandEventHandler mBandEventHandler = new BandInterface.BandEventHandler() {

        @Override
        public NdefMessage onRequestNdefMessage() {
            return null;
        }

        // Returns -1 when this activity is not on top, or when the external-app flag is set; that
        // flag is cleared, so only the next event is accepted. Otherwise it returns 0, first
        // bringing the task to the foreground if it is not already in front and the other apps
        // checked are not in front either.
        @Override
        public int onPreNdefDiscovered() {
            int result = -1;

            Log.i("GroupPlayBand", "onPreNdefDiscovered");

            if (App.isTopActivity(StartActivity.class.getSimpleName()) == false) {
                Log.i("GroupPlayBand", "isTopActivity : false return");
                return result;
            }

            if (App.HAS_EXTERNAL_APP() == true) {
                Log.i("GroupPlayBand", "HAS_EXTERNAL_APP!");
                App.SET_EXTERNAL_APP(false);

                return result;
            }

            App app = (App) getApplication();
            if (app.isForeground(App.getInstance().getPackageName()) == true) {
                Log.i("GroupPlayBand", "I'm in foreground!");
                result = 0;
            } else if (App.IsSbeamOrGalleryForeground())
            {
                Log.i("GroupPlayBand", "sbeam or gallery is foreground!");
                result = 0;
            }
            else {
                Log.i("GroupPlayBand", "I'm in background!");
                app.moveToTaskForeGround(App.getInstance().getPackageName());
                result = 0;
            }

            return result;
        }

        @Override
        public int onConfiguration(String MY_SSID, String MY_BSSID, String SERVICE_INFO, String PEER_SSID,
                String PEER_BSSID, String WIFI_PASSPHRASE, String WIFI_ENCRYPTION, String WIFI_AUTHENTICATION,
                boolean USE_DEFAULT_GW) {
            // Always returns 0; its effects are logging and the external-app flag.
            int r = 0;
            App.SET_EXTERNAL_APP(false);

            Log.i("GroupPlayBand", "onConfiguration");

            if (App.isTopActivity(StartActivity.class.getSimpleName()) == false) {
                return r;
            }

            Log.i("GroupPlayBand", "onConfiguration [" + MY_BSSID + "/" +
                                    WifiUtils.getInstance().getWifiBSSID() + "]");
            // A configuration meant for another group is ignored when MY_BSSID is set, is not the
            // all-zero address and differs from the current BSSID (case-insensitive). The
            // exception is a running hotspot, where the current BSSID may not match.
            if (MY_BSSID != null && (MY_BSSID.equals("00:00:00:00:00:00") == false)
                && WifiUtils.getInstance().getWifiBSSID() != null &&
                    !MY_BSSID.equalsIgnoreCase(WifiUtils.getInstance().getWifiBSSID())) {
                Log.i("GroupPlayBand", "other Group return [" + MY_BSSID + "/" +
                                        WifiUtils.getInstance().getWifiBSSID() + "]");

                if (!RvfManager.getInstance().isRvfHotspotEnabled())
                    return r;
            }

            String MyScreenId = null;

            if (App.isRegister_Extra_App() == false || App.getScreenId() == null) {
                // With no extra app registered, or none that has sent its screen yet, the screen id
                // is built from this package and this activity's simple name, so the package check
                // below always matches it.
                MyScreenId = App.getInstance().getPackageName() + ":" + StartActivity.class.getSimpleName();
            } else {
                MyScreenId = App.getScreenId();
            }

            Log.i("GroupPlayBand", "MyScreenId:" + MyScreenId);
            // When the first part of the screen id, up to ':', is not this package, the next NDEF
            // event is treated as going to an external app.
            String[] MyScreenId_splited = MyScreenId.split(":");

            if (MyScreenId_splited != null) {

                if (!MyScreenId_splited[0].equals(getPackageName())) {
                    App.SET_EXTERNAL_APP(true);
                }
            }

            Log.d("GroupPlayBand", "CONFIGURATION RECEIVE SERVICE_INFO:" + SERVICE_INFO);

            if (SERVICE_INFO == null) {
                Log.i("GroupPlayBand", "peer is idle(GroupPlay is not launched)");

                // I have no session and the peer is idle: not supported.
                Log.d("GroupPlayBand", "I have no session. peer is idle.");
                Log.d("GroupPlayBand", "This scenario is not supported.");

            } else {
                Log.i("GroupPlayBand", "peer is launched(GP or with external app)");
                Log.i("GroupPlayBand", "I will do nothing.");
            }

            return r;
        }

        @Override
        public int onNdefDiscovered(String MY_SSID, String MY_BSSID, String WIFI_PASSPHRASE, String SERVICE_INFO) {

            // Reads SERVICE_INFO as ';'-separated chunks: the first is the session summary, the
            // second is the PIN only when there are at least three chunks, and the last is the
            // peer screen id. Example: "S;1234;pkg:scr:t" gives summary "S", PIN "1234" and peer
            // "pkg:scr:t". With one chunk, that chunk is both summary and peer id.
            App.SET_EXTERNAL_APP(false);
            Log.i("GroupPlayBand", "onNdefDiscovered");


            if (App.isTopActivity(StartActivity.class.getSimpleName()) == false) {
                return 0;
            }

            if (mSavedInstanceStateCalled) {
                return 0;
            }

            // Marked before parsing, so processNfcIntent rejects another NFC intent while this
            // band join is in progress.
            mNfcConnectOngoing = true;

            String PeerScreenId = null;

                // for Sconnect
                SessionSummary ss = null;
                String sessionPin = null;
                Log.i("GroupPlayBand", "chunk[" + SERVICE_INFO + "]");
                if (SERVICE_INFO != null) {
                    String[] chunk_splitted = SERVICE_INFO.split(";");

                    String SessionSummaryString = chunk_splitted[0];
                    if (SessionSummaryString != null) {
                        Log.v("GroupPlayBand", "String to SessinSummary");
                        ss = SessionSummary.BandStringtoSessionSummary(SessionSummaryString);
                        if (ss == null) {
                            Log.e("GroupPlayBand", "SessinSummary is null");
                        }
                    }

                    if (chunk_splitted.length >= 3) {
                        sessionPin = chunk_splitted[1];
                        mPinFromBand = sessionPin;
                    }

                    PeerScreenId = chunk_splitted[chunk_splitted.length - 1];
                    App.setPeerScreenId(PeerScreenId);

                }
                Logger.logCallerInfo("processing nfc: " + MY_SSID + " / " + MY_BSSID + "("
                        + mWifiUtils.getWifiBSSID());

                if (mSavedInstanceStateCalled == false) {
                    // Already on the target BSSID with a valid summary means joining directly.
                    // Otherwise a passphrase is needed to connect. That connect is held back while
                    // a disclaimer is showing, and onDisclaimerDialogDismissed starts it later
                    // from the stored SSID and passphrase.
                    if (mWifiUtils.getWifiStatus().equals("CONNECTED")
                            && (MY_BSSID != null)
                            && MY_BSSID.equalsIgnoreCase(mWifiUtils.getWifiBSSID())) {
                        // Already connected to the AP
                        if (ss != null) {
                            mBandSessionSummery = ss;
                            mBandSessionPin = sessionPin;

                            doJoinFromBand(mBandSessionSummery, mBandSessionPin);

                        }
                    } else {
                        // To connect to: No password? Must connect, then automatically doJoin() when done
                        if (WIFI_PASSPHRASE == null) {
                            Logger.d(TAG,
                                    "Not connected to WiFi network: " + MY_SSID + " (" + MY_BSSID
                                            + ") [connected to: " + mWifiUtils.getWifiBSSID() + "]");
                            mNfcConnectOngoing = false;
                            return 0;
                        } else {
                            Log.i("GroupPlayBand", "mSavedInstanceStateCalled");
                            mBandTargetSSID = MY_SSID;
                            mBandPassphrase = WIFI_PASSPHRASE;

                            if (mHowManyDisclaimerShowing < 1) {
                                startJoinProcess(mBandTargetSSID, MY_BSSID, mBandPassphrase);
                            }
                        }
                    }
            }

            Log.d("GroupPlayBand", App.getInstance().getClass().getSimpleName() + " NDEF_DISCOVERD RECEIVED " +
                    "SCREENID:" + PeerScreenId);

            // With an external app registered, the peer screen id is broadcast to it as
            // GP_SERVICE. Otherwise a three-part peer id sets the service type, or the menu type
            // for the one package tested here; onJoinSessionFinished passes these on as extras.
            if (App.isRegister_Extra_App() == true) {
                    Bundle bundle = new Bundle();
                    bundle.putString("com.samsung.groupcast.extra.SCREEN_ID", PeerScreenId);
                    Intent in = new Intent("com.samsung.groupcast.action.GP_SERVICE");
                    in.putExtras(bundle);
                    sendBroadcast(in);
                    Log.d("GroupPlayBand", "[GP] send GroupPlayManager.GP_SERVICE");
                    Log.d("GroupPlayBand", "     SCREENID : " + PeerScreenId);
            } else {

                if (PeerScreenId == null) {

                    Logger.logCallerInfo("PeerScreenId is null");

                } else {
                    // The peer screen id is read as "package:screen[:type]". The type is used only
                    // when there are exactly three parts.
                    String[] PeerScreeId_splited = PeerScreenId.split(":");
                    Log.d("GroupPlayBand", "[" + App.getInstance().getClass().getSimpleName() + "] PeerScreeId_splited[0] :" + PeerScreeId_splited[0]);
                    Log.d("GroupPlayBand", "[" + App.getInstance().getClass().getSimpleName() + "] PeerScreeId_splited[1] :" + (PeerScreeId_splited.length > 1 ? PeerScreeId_splited[1] : null));

                    if (PeerScreeId_splited.length == 3) {
                        Log.d("GroupPlayBand", "[" + App.getInstance().getClass().getSimpleName() + "] split_data[2] :" + PeerScreeId_splited[2]);

                        if (!PeerScreeId_splited[0].equals("com.sec.android.app.mediasync")) {
                            mServiceType = PeerScreeId_splited[2];

                        } else {
                            mMenuType = PeerScreeId_splited[2];
                        }
                    }
                }
            }

            return 0;
        }

        // A network-status event from the band moves straight to the next screen while this
        // activity is on top.
        @Override
        public int onNetworkStatus(String arg1) {
            if (App.isTopActivity(StartActivity.class.getSimpleName()) == false) {
                return 0;
            }

            startNextActivity();

            return 0;
        }
    };

    /**
     * For Wi-Fi, a hotspot that is already running means creation finished while the activity was
     * stopped, so the hand-off runs at once; otherwise hotspot callbacks are registered here. For
     * oxygen, the state delegate is attached here and detached in onDestroy.
     */
    @Override
    protected void onStart() {
        Logger.d(TAG, "onStart() ");

        super.onStart();

        if (isFinishing()) {
            Logger.d(TAG, "onStart():finish()");
            return;
        }

        invalidateOptionsMenu();
        switch (MessagingClient.DefaultInterface.value()) {
        case 0:
            if (RvfManager.getInstance().isRvfHotspotEnabled()) {
                dismissProgressAndStartMainActivity();
                return;
            } else {
                RvfManager.getInstance().setOnRvfHotspotChangeListener(this);
            }

            break;
        case 2:
            WifiUtils.getInstance().setWifiMotherFatherOxygenDelegate(StartActivity.this);
            break;
        default:
            break;
        }

        invalidateOptionsMenu();

    }

}
