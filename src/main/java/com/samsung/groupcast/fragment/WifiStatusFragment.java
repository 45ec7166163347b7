/*
 * Shows the state of the current Wi-Fi connection, with one of two layouts chosen by
 * App.isTablet(). Tablets get a status sentence and a settings button; other devices get a row
 * with the network name and an icon. Both open the system Wi-Fi picker when tapped. A connectivity
 * broadcast receiver is registered in onStart and removed in onStop, so the display only refreshes
 * while the fragment is started, and onStart also refreshes it at once. Each update method first
 * checks for its own layout's views, so only the one that matches the inflated layout does
 * anything.
 */
package com.samsung.groupcast.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.allshare.presenter.network.WifiHelper;
import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.utility.AppLog;
import com.samsung.groupcast.utility.LogTag;

/**
 * Basic notifications about the current Wi-Fi connection
 */
public class WifiStatusFragment extends Fragment {
    public static final String TAG = LogTag.of(WifiStatusFragment.class);

    private BroadcastReceiver connectivityReceiver;
    private View rootView;

    public static WifiStatusFragment newInstance() {
        return new WifiStatusFragment();
    }

    private WifiHelper wifiHelper;
    private TextView wifiNameText;
    private ImageView wifiImage;

    private TextView wifiStatusText;
    private Button wifiSettingButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.log(TAG, "[onCreate]");
        super.onCreate(savedInstanceState);

        wifiHelper = new WifiHelper(getActivity().getApplicationContext());
        // Created once per fragment and registered again on each onStart, so one receiver object
        // covers every start and stop cycle.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (App.isTablet()) {
                    updateTabletWifi();
                } else {
                    updateNonTabletWifi();
                }
            }
        };
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        AppLog.log(TAG, "[onStart]");
        super.onCreateView(inflater, container, savedInstanceState);

        if (App.isTablet()) {
            rootView = inflater.inflate(R.layout.tag_wifi_status_content_fragment, container, false);

            wifiStatusText = (TextView)rootView.findViewById(R.id.tag_wifi_status);

            wifiSettingButton = (Button)rootView.findViewById(R.id.tag_wifi_setting);
            wifiSettingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLog.log(TAG, "[startWifiPicker]");
                    // An intent with the system action for choosing a Wi-Fi network; the same
                    // intent is started from the row on other devices.
                    startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                }
            });
        } else {
            rootView = inflater.inflate(R.layout.tag_fragment_wifi_status, null);
            wifiNameText = (TextView)rootView.findViewById(R.id.wifiNameTextView);
            wifiImage = (ImageView)rootView.findViewById(R.id.wifiImageView);

            // Allow connection
            rootView.findViewById(R.id.wifiItem).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLog.log(TAG, "[startWifiPicker]");
                    startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                }
            });

        }

        return rootView;
    }

    @Override
    public void onStart() {
        AppLog.log(TAG, "[onStart]");
        super.onStart();

        // Register the receiver to read updates
        getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        if (App.isTablet()) {
            updateTabletWifi();
        } else {
            updateNonTabletWifi();
        }
    }

    @Override
    public void onStop() {
        AppLog.log(TAG, "[onStop]");
        super.onStop();

        // Pairs with the register call in onStart; the two must stay in these matching lifecycle
        // methods.
        getActivity().unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onDestroy() {
        AppLog.log(TAG, "[onDestroy]");

        super.onDestroy();
    }

    private void updateNonTabletWifi() {
        // These views are only set in the non-tablet branch of onCreateView, so on a tablet this
        // does nothing.
        if (wifiNameText != null && wifiImage != null) {
            if (wifiHelper.isConnected()) {
                wifiNameText.setText(wifiHelper.getNetworkName());
                wifiImage.setImageResource(R.drawable.tag_ic_wifi_enabled);
            } else {
                wifiNameText.setText(R.string.tag_wifi_header_not_connected);
                wifiImage.setImageResource(R.drawable.tag_ic_wifi_disabled);
            }
        }
    }

    private void updateTabletWifi() {
        // wifiStatusText is only set in the tablet branch, so this method does nothing on other
        // devices.
        if (wifiStatusText != null) {

            final TextView title = (TextView)rootView.findViewById(R.id.tag_wifi_title);

            if (title != null) {

                // Runs on every update: the current text of the title is passed through
                // App.getSanitizedString and written back, and the same is done for the button
                // text below.
                title.setText(App.getSanitizedString(title.getText().toString()));
            }

            if (wifiSettingButton != null) {
                wifiSettingButton.setText(App.getSanitizedString(wifiSettingButton.getText().toString()));
            }

            if (wifiHelper.isConnected()) {
                // The sanitized string resource is used as a format pattern, with the network name
                // as its argument.
                wifiStatusText.setText(String.format(App.getSanitizedString(R.string.tag_wifi_status_fragment_you_are_connected_to),
                        wifiHelper.getNetworkName()));
            } else {
                wifiStatusText.setText(App.getSanitizedString(R.string.tag_presentation_status_must_be_connected));
            }
        }
    }
}
