/*
 * Shows a dialog with the current Wi-Fi SSID and, when one has been set through setPassword, the
 * session PIN.
 */
package com.samsung.groupcast.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.net.wifi.WifiUtils;

public class GroupInfoDialogFragment extends DialogFragment {

    public static final String GROUP_INFO_DIALOG_FRAGMENT_TAG = "GroupInfoDialogFragment";
    private static final String TAG = Logger.getTag(GroupInfoDialogFragment.class);
    /**
     * Static, so a PIN set on any instance is shared by all instances and outlives the fragment
     * until it is replaced.
     */
    private static String mPin;

    /**
     * The arguments bundle is empty; nothing is read back from it.
     */
    public static GroupInfoDialogFragment newInstance() {
        final GroupInfoDialogFragment dialog = new GroupInfoDialogFragment();
        final Bundle args = new Bundle();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.d(TAG, "[onCreateDialog]");

        AlertDialog.Builder builder = null;
        if (App.isLightStyle()) {
            builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }

        builder.setTitle(App.getSanitizedString(R.string.tag_menu_item_info));

        final View view_gi = getActivity().getLayoutInflater().inflate(R.layout.group_info_dialog_fragment, null);
        final TextView AP_name = (TextView) view_gi.findViewById(R.id.mobile_ap_name);
        final TextView Pin = (TextView) view_gi.findViewById(R.id.session_pin);
        final TextView PinTitle = (TextView) view_gi.findViewById(R.id.session_pin_title);

        // String.format with %s renders a null SSID as the text "null" rather than throwing.
        String sAPname = WifiUtils.getInstance().getWifiSSID();
        AP_name.setText(String.format("%s", sAPname));

        // A null or empty PIN hides both the PIN value and its title.
        if (mPin == null || mPin.isEmpty()) {
            PinTitle.setVisibility(View.GONE);
            Pin.setVisibility(View.GONE);
        } else {
            Pin.setText(String.format("%s", mPin));
        }
        builder.setView(view_gi);

        // With no listener, the OK button only closes the dialog.
        builder.setNeutralButton(App.getSanitizedString(R.string.tag_ok), null);

        Logger.d(TAG, "AlertDialog.Builder is set.");

        return builder.create();
    }

    /**
     * The PIN is read only in onCreateDialog, so it must be set before the dialog is built to
     * appear; a dialog already showing is not updated.
     */
    public void setPassword(String pass) {
        mPin = pass;
    }

}
