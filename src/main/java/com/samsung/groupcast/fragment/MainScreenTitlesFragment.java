/*
 * Shows three title menu items, Wi-Fi, start and join, numbered 1, 2 and 3, and keeps the chosen
 * one in currentIndex, which survives recreation through the saved instance state. Clicks go
 * through TitleClickListener, which asks the registered TitleMenuListener to switch and changes
 * currentIndex only when that call returns true. onStart refreshes the Wi-Fi label and highlights
 * the tab for currentIndex. selectTab changes only the look of the items; it does not update
 * currentIndex itself.
 */
package com.samsung.groupcast.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.allshare.presenter.network.WifiHelper;
import com.samsung.groupcast.R;
import com.samsung.groupcast.utility.LogTag;

public class MainScreenTitlesFragment extends Fragment {

    public static final String TAG = LogTag.of(MainScreenTitlesFragment.class);

    private View rootView;

    private WifiHelper wifiHelper;

    private TextView wifiNameText;
    private ImageView wifiImage;
    TitleClickListener menuClickListener;

    private View wifiItem;
    private View startItem;
    private View joinItem;

    private TextView startText;
    private TextView joinText;

    private View wifiStatusItem;

    private final String currentIndexKey = "current_index_key";
    /**
     * Index 1 is the Wi-Fi item; 2 is start and 3 is join, matching getTitleView and the click
     * handler.
     */
    public int currentIndex = 1;

    private TitleMenuListener menuListener;

    final class TitleClickListener implements View.OnClickListener {

        @Override
        public final void onClick(final View view) {
            switch (view.getId()) {

            case R.id.tag_title_wifi_item:
            case R.id.tag_wifi_status_item:
                // A click on the tab that is already current is passed on only while the named
                // fragment is in the fragment manager. Example: with currentIndex 2, a Wi-Fi click
                // calls the listener with 1 and, if it returns true, currentIndex becomes 1. With
                // currentIndex 1 and no such fragment, the click does nothing. Without a listener,
                // no click changes the index.
                if ((getFragmentManager().findFragmentByTag("SESSION_CREATOR_FRAGMENT") != null || currentIndex != 1)
                        && menuListener != null && menuListener.onTitleMenuItemSelected(1)) {
                    currentIndex = 1;
                }
                break;
            case R.id.tag_title_start_item:
                if ((getFragmentManager().findFragmentByTag("SESSION_CREATOR_FRAGMENT") != null || currentIndex != 2)
                        && menuListener != null && menuListener.onTitleMenuItemSelected(2)) {
                    currentIndex = 2;
                }
                break;
            case R.id.tag_title_join_item:
                // The join item checks a different fragment tag from the other two.
                if ((getFragmentManager().findFragmentByTag("PIN_CODE_FRAGMENT") != null || currentIndex != 3)
                        && menuListener != null && menuListener.onTitleMenuItemSelected(3)) {
                    currentIndex = 3;
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wifiHelper = new WifiHelper(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The listener is created here so it exists before onActivityCreated attaches it to the
        // item views.
        menuClickListener = new TitleClickListener();
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.tag_title_fragment, null);

        wifiItem = rootView.findViewById(R.id.tag_title_wifi_item);
        wifiStatusItem = rootView.findViewById(R.id.tag_wifi_status_item);
        wifiNameText = (TextView)rootView.findViewById(R.id.wifiNameTextView);
        wifiImage = (ImageView)rootView.findViewById(R.id.wifiImageView);

        startItem = rootView.findViewById(R.id.tag_title_start_item);
        startText = (TextView)rootView.findViewById(R.id.tag_start_item);

        joinItem = rootView.findViewById(R.id.tag_title_join_item);
        joinText = (TextView)rootView.findViewById(R.id.tag_join_item);

        rootView.setActivated(false);
        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without saved state the index stays at its default of 1.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt(currentIndexKey);
        }

        wifiStatusItem.setOnClickListener(menuClickListener);
        wifiItem.setOnClickListener(menuClickListener);

        startItem.setOnClickListener(menuClickListener);
        joinItem.setOnClickListener(menuClickListener);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(currentIndexKey, currentIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        updateWifiStatus();

        selectTab(currentIndex);
    }

    public final void updateWifiStatus() {

        // Does nothing until onCreateView has found the item views, so calling it earlier is
        // harmless.
        if (wifiItem != null) {
            if (wifiHelper.isConnected()) {
                wifiNameText.setText(wifiHelper.getNetworkName());
                wifiImage.setImageResource(R.drawable.tag_ic_wifi_enabled);
            } else {
                wifiNameText.setText(R.string.tag_wifi_header_not_connected);
                wifiImage.setImageResource(R.drawable.tag_ic_wifi_disabled);
            }
        }
    }

    public interface TitleMenuListener {
        public boolean onTitleMenuItemSelected(int id);
    }

    public final void setTitleMenuListener(final TitleMenuListener listener) {
        menuListener = listener;
    }

    public final int getCurrentIndex() {
        return currentIndex;
    }

    public final void selectTab(final int index) {
        // The item for the current index is deactivated and the item for the new index is
        // activated. If either index is outside 1 to 3, no view changes.
        final View I_item = getTitleView(currentIndex);
        final View A_item = getTitleView(index);

        if (I_item != null && A_item != null) {
            I_item.setActivated(false);
            A_item.setActivated(true);

            ((TextView)I_item).setTextColor(getResources().getColor(R.color.tag_title_list_normal_color));
            ((TextView)A_item).setTextColor(getResources().getColor(R.color.tag_title_list_selected_color));
        }

    }

    /**
     * Any index other than 1, 2 or 3 gives null, which selectTab treats as nothing to change.
     */
    private View getTitleView(final int index) {

        switch (index) {
        case 1:
            return wifiNameText;
        case 2:
            return startText;
        case 3:
            return joinText;
        default:
            break;
        }

        return null;

    }

    /**
     * Must be called after onCreateView, since rootView and the items are used without null
     * checks.
     */
    public final void setSelected(final boolean selected) {

        rootView.setSelected(selected);
        if (selected) {
            wifiItem.setBackgroundResource(R.drawable.tag_title_list_item_selector);
            startItem.setBackgroundResource(R.drawable.tag_title_list_item_selector);
            joinItem.setBackgroundResource(R.drawable.tag_title_list_item_selector);
        } else {
            wifiItem.setBackgroundResource(R.drawable.tag_tw_list_selector);
            startItem.setBackgroundResource(R.drawable.tag_tw_list_selector);
            joinItem.setBackgroundResource(R.drawable.tag_tw_list_selector);
        }
    }

}
