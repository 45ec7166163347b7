/*
 * Shows a progress dialog while the device joins an access point over the interface picked by
 * MessagingClient.DefaultInterface.value(): 0 (Wi-Fi) and 2 (Oxygen) go through WifiUtils, keyed
 * by SSID, and 1 (Wi-Fi P2P) goes through WifiP2PUtils, keyed by BSSID. connect() stores the
 * target, points the shared static handler at this fragment, registers it with the matching
 * connect-to event handler and starts the attempt. Status messages come back through that handler
 * into handleMessage, which updates the text and, on CONNECTED or FAILED, reports to the host
 * activity and dismisses. onDismiss unregisters, clears the handler's delegate and reports a
 * USER_REQUEST failure unless the activity is only changing configuration.
 */
package com.samsung.groupcast.application.start;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.fragment.MessageDialogFragment;
import com.samsung.groupcast.application.fragment.ProgressDialogFragment;
import com.samsung.groupcast.core.messaging.MessagingClient;
import com.samsung.groupcast.misc.utility.Verify;
import com.samsung.groupcast.net.wifi.WifiP2PUtils;
import com.samsung.groupcast.net.wifi.WifiUtils;
import com.samsung.groupcast.net.wifi.WifiUtils.WifiConnectStatus;
import com.samsung.groupcast.net.wifi.WifiUtils.WifiConnectToFail;

/**
 * Meant for usage in extending Activity's which implements WifiConnectDialogFragmentDelegate.
 * Wraps the standard "connecting to wifi" dialog and handles connecting using Wi-Fi, Oxygen and Wi-Fi P2P.
 */
public class WifiConnectDialogFragment extends ProgressDialogFragment {
    
    /**
     * One handler is shared by every instance of this class, so only the fragment that last called
     * setDelegate gets messages; once onDismiss sets the delegate to null, later messages are
     * dropped.
     */
    private static WifiConnectDialogStaticHandler mStaticHandler = new WifiConnectDialogStaticHandler();
    private Activity mActivity = null;
    private final WifiUtils mWifiUtils = WifiUtils.getInstance();
    private final boolean mFinished = false;
    private static final String TAG_POOR_CONNECTION_DIALOG_FRAGMENT = "TAG_POOR_CONNECTION_DIALOG_FRAGMENT";    
    /**
     * True from onSaveInstanceState until the next onCreate or onResume; handleMessage ignores
     * every status message while it is set.
     */
    private boolean mSavedInstanceStateCalled = false;

    public static interface WifiConnectDialogFragmentDelegate {
        /**
         * success is true only for CONNECTED, and cause is null in that case; FAILED passes the
         * reason taken from the message, and dismissal passes USER_REQUEST with a null ssid.
         */
        public abstract void onWifiConnectionFinished(boolean success, String ssid, WifiConnectToFail cause);
    }

    private String mSSID = null;
    private String mPASS= null;
    private String mBSSID = null;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The same three keys are read back in onCreate, so renaming one here breaks restoring the
        // target.
        outState.putString(KEY_SSID, mSSID);
        outState.putString(KEY_PASS, mPASS);
        outState.putString(KEY_BSSID, mBSSID);

        mSavedInstanceStateCalled = true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the flag left by an earlier onSaveInstanceState on this instance.
        mSavedInstanceStateCalled = false;

        if(savedInstanceState != null){
            Logger.logCallerInfo("savedInstanceState not null");

            mSSID = savedInstanceState.getString(KEY_SSID, null);
            mPASS = savedInstanceState.getString(KEY_PASS, null);
            mBSSID = savedInstanceState.getString(KEY_BSSID, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mSavedInstanceStateCalled = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The "connecting" text is set only when the view is built fresh; on recreation the text
        // is left as the superclass has it.
        if(savedInstanceState == null ) {
            setText(App.getInstance().getString(R.string.tag_presentation_status_connecting));
        }
        
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;

        mStaticHandler.setDelegate(this);
        // Case 0 has no break, so Wi-Fi and Oxygen share the SSID-keyed registration below.
        switch (MessagingClient.DefaultInterface.value()) {
            case 0: // Wi-Fi
            
            case 2: // Oxygen
            mWifiUtils.getConnectToEventHandler().registerListener(mStaticHandler, null, mSSID);
                    Logger.logCallerInfo("ssid:"+mSSID);
                    // With no stored SSID the method returns after registering, so no connection
                    // is started and the text is not changed.
                    if(mSSID == null)
                        return;
                break;
                
            case 1: // Wi-Fi P2P
                WifiP2PUtils.getInstance().getConnectToEventHandler().registerListener(mStaticHandler, null, mBSSID);
                Logger.logCallerInfo("bssid:"+mBSSID);
                if(mBSSID == null)
                    return;
                break;
        }

            setText(App.getInstance().getString(R.string.wifi_connecting));

            Logger.logCallerInfo("WifiDF:onAttached");

            // Restarts the attempt with the stored values; unlike connect(), the Wi-Fi and Oxygen
            // calls pass null instead of a BSSID.
            switch (MessagingClient.DefaultInterface.value()) {
                case 0: // Wi-Fi
                    mWifiUtils.connectTo(mActivity, null, mSSID, mPASS);
                break;

                case 2: // Oxygen
                    mWifiUtils.connectToOxygen(mActivity, null, mSSID, mPASS);
                break;

                case 1: // Wi-Fi P2P
                    WifiP2PUtils.getInstance().stopScan();
                    WifiP2PUtils.getInstance().joinSession(mBSSID);
                break;
            }
    }

    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // Unregisters from the handler of whichever interface is the default now, which should be
        // the one connect() registered with.
        switch (MessagingClient.DefaultInterface.value()) {
            case 0:
            case 2:
                mWifiUtils.getConnectToEventHandler().unregisterListener(mStaticHandler);
                break;
            case 1:
                WifiP2PUtils.getInstance().getConnectToEventHandler().unregisterListener(mStaticHandler);
                break;
        }
        // Detaches the shared handler so status messages that arrive after dismissal reach no
        // fragment.
        mStaticHandler.setDelegate(null);

        // Report the dismissal to the activity as a user-requested connection failure
        if (this.getActivity() != null && getDelegate() != null && !getActivity().isChangingConfigurations()) {
            getDelegate().onWifiConnectionFinished(false, null, WifiUtils.WifiConnectToFail.USER_REQUEST);
        }
    }

    // Handles connection status messages from the connect-to event handler
    public void handleMessage(Handler handler, Message msg) {
        if(mSavedInstanceStateCalled){
            Logger.logCallerInfo("Ignoring due to savedInstanceState");
        }
        else{
            final String SSID = (String)msg.obj;
            // msg.what and msg.arg1 are ordinals into the enum values() arrays; for example, what
            // 0 is the first declared WifiConnectStatus, and an ordinal past the end throws
            // ArrayIndexOutOfBoundsException.
            final WifiUtils.WifiConnectStatus status = WifiConnectStatus.values()[ msg.what ];
            final WifiUtils.WifiConnectToFail reason = WifiConnectToFail.values()[ msg.arg1 ];
            Logger.logCallerInfo("Connect status: " + status );

            // This unregisters from the handler of the current default interface.
            if(getFragmentManager() == null) {
                // The fragment is no longer attached; stop listening.
                if (MessagingClient.DefaultInterface.value() == 1) {
                    WifiP2PUtils.getInstance().getConnectToEventHandler().unregisterListener(mStaticHandler);
                } else {
                    WifiUtils.getInstance().getConnectToEventHandler().unregisterListener(handler);
                }
            } else {
                // FAILED falls into CONNECTED, so both report to the delegate and then dismiss; a
                // poor-connection failure first shows a guide dialog, and the tag lookup keeps it
                // from being shown twice.
                switch ( status ) {
                    case NOT_ENABLED:
                        // NOT_ENABLED is the only status that makes the dialog cancelable.
                        setCancelable(true);
                        setText(App.getSanitizedString(R.string.tag_scanning_ing));
                        break;
                    case FAILED:
                        if(reason == WifiConnectToFail.POOR_CONNECTION && getFragmentManager().findFragmentByTag(TAG_POOR_CONNECTION_DIALOG_FRAGMENT) == null) {
                            MessageDialogFragment fragment = MessageDialogFragment.newInstance(R.string.poor_connection_ap_guide_description);

                            if (!mSavedInstanceStateCalled)
                                fragment.show(getFragmentManager(), TAG_POOR_CONNECTION_DIALOG_FRAGMENT);
                        }
                        // fall-through
                    case CONNECTED:
                        if(getDelegate() != null) {
                            // Example: FAILED with POOR_CONNECTION calls
                            // onWifiConnectionFinished(false, SSID, POOR_CONNECTION), while
                            // CONNECTED calls it with (true, SSID, null).
                            getDelegate().onWifiConnectionFinished(status == WifiConnectStatus.CONNECTED, SSID, status == WifiConnectStatus.CONNECTED ? null : reason);
                        }
                        dismiss();
                        break;
                    case ENABLING:
                        setText(App.getSanitizedString(R.string.tag_scanning_ing));
                        break;
                    case CONNECTING:
                        setText(App.getInstance().getString(R.string.tag_presentation_status_connecting));
                        break;
                    case AUTHENTICATING:
                        setText(App.getInstance().getString(R.string.tag_presentation_status_connecting));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    private static final String KEY_SSID="KEY_SSID";
    private static final String KEY_PASS="KEY_PASS";
    private static final String KEY_BSSID="KEY_BSSID";

    /**
     * Connects to the specified AP, based on the messaging client's default interface
     * @param ssid AP's SSID
     * @param bssid AP's BSSID
     * @param pass AP's password.
     */
    public void connect(String ssid, String bssid, String pass) {
        Logger.logCallerInfo(String.format("Requesting connect to %s (%s)", ssid, bssid));

        // Saved before the switch, so onSaveInstanceState can write them and onAttach can reuse
        // them.
        mSSID = ssid;
        mBSSID = bssid;
        mPASS = pass;

        mStaticHandler.setDelegate(this);
        switch (MessagingClient.DefaultInterface.value()) {
            case 0: // Wi-Fi
                // The listener is registered before connectTo, so a status posted by the connect
                // call has a listener to reach.
                mWifiUtils.getConnectToEventHandler().registerListener(mStaticHandler, null, ssid);
                mWifiUtils.connectTo(mActivity, bssid, ssid, pass);
                break;
            case 2: // Oxygen
                mWifiUtils.getConnectToEventHandler().registerListener(mStaticHandler, null, ssid);
                // An Oxygen link that is already up is switched off and on again before the new
                // connect request.
                if(mWifiUtils.isOxygenConnected()) {
                    // If already connected, turn off the oxygen wifi then enable it again
                    mWifiUtils.turnOxygenOnOff(false);
                    mWifiUtils.turnOxygenOnOff(true);
                }
                mWifiUtils.connectToOxygen(mActivity, bssid, ssid, pass);
                break;
            case 1: // Wi-Fi P2P
                // For P2P the scan is stopped first, and both registration and join use the BSSID,
                // not the SSID.
                WifiP2PUtils.getInstance().stopScan();
                WifiP2PUtils.getInstance().getConnectToEventHandler().registerListener(mStaticHandler, null, bssid);
                WifiP2PUtils.getInstance().joinSession(bssid);
                break;
        }
    }

    private WifiConnectDialogFragmentDelegate getDelegate() {
        WifiConnectDialogFragmentDelegate result = null;
        try {
            // If the check or the cast throws, the exception is caught and null is returned, so
            // callers must test for null.
            Verify.instanceOf(mActivity, WifiConnectDialogFragmentDelegate.class);
            result = (WifiConnectDialogFragmentDelegate)mActivity;
        } catch(Exception e) {
            // Ignore - the activity does not implement WifiConnectDialogFragmentDelegate
            // It will not receive wifi connection callback events.
        }
        return result;
    }

    @Override
    public void dismiss() {
        // Dismissal is done by removing this fragment in a transaction committed with
        // commitAllowingStateLoss, so it does not throw after state has been saved, and it does
        // nothing when no fragment manager is attached.
        safe_dismiss();
    }

    private void safe_dismiss() {
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
