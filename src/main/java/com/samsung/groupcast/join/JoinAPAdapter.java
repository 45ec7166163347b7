/*
 * Backs a Wi-Fi access point list: the caller fills a list of WiFiInfoItem rows, passes it to
 * setItems, and binds the adapter to a ListView with setListView. For each row, getView shows the
 * network name, picks a signal icon from rssiDrawable, and bolds the row that matches the network
 * WifiUtils reports as connected. The item list is owned by the adapter and replaced wholesale on
 * each setItems call.
 */
package com.samsung.groupcast.join;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.net.wifi.WifiUtils;

import java.util.ArrayList;

public class JoinAPAdapter extends BaseAdapter {
    private final Context mContext;
    private final WifiUtils mWifiUtils;

    public JoinAPAdapter(Context context) {
        mWifiUtils = WifiUtils.getInstance();
        mContext = context;
    }

    public static class WiFiInfoItem {
        private String mWiFiName;
        private int mWiFiRSSI;
        private boolean mWiFiSecurity;
				public String mBssid;

        /**
         * When wifi_name is null, every field keeps its default (null name and BSSID, RSSI 0, not
         * secured), even if the other arguments are set.
         */
        public WiFiInfoItem(CharSequence wifi_name, String wifi_bssid, 
				int wifi_rssi,
                            boolean wifi_security) { 
            mWiFiName = null;
						mBssid = null;
            mWiFiRSSI = 0;
            mWiFiSecurity = false;
            if (wifi_name != null) {
							if (wifi_bssid != null)
								mBssid = wifi_bssid;
                            // The cast requires a String at runtime, so passing another
                            // CharSequence type, such as a SpannableString, throws
                            // ClassCastException.
                            mWiFiName = (String) wifi_name;
                            mWiFiRSSI = wifi_rssi;
                            mWiFiSecurity = wifi_security;
            }
        }

        public void setWiFiName(CharSequence wifi_name) {
            mWiFiName = (String) wifi_name;
        }

        public void setWiFiRSSI(int wifi_rssi) {
            mWiFiRSSI = wifi_rssi;
        }

        public void setWiFiSecurity(boolean wifi_security) {
            mWiFiSecurity = wifi_security;
        }

        public String getWiFiName() {
            return mWiFiName;
        }

        public int getWiFiRSSI() {
            return mWiFiRSSI;
        }

        public boolean getWiFiSecurity() {
            return mWiFiSecurity;
        }
    }

    /**
     * getCount, getItem and getView all read this list, so its contents and positions change only
     * through setItems.
     */
    private final ArrayList<WiFiInfoItem> mWiFiInfoItems = new ArrayList<WiFiInfoItem>();

    @Override
    public int getCount() {
        return mWiFiInfoItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mWiFiInfoItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * Indices 0 to 4 hold the open-network icons and 5 to 9 the lock icons, each group ordered by
     * signal level.
     */
    private final int[] rssiDrawable = {
            R.drawable.j_wifi_signal_0,
            R.drawable.j_wifi_signal_1,
            R.drawable.j_wifi_signal_2,
            R.drawable.j_wifi_signal_3,
            R.drawable.j_wifi_signal_4,
            R.drawable.j_wifi_lock_signal_0,
            R.drawable.j_wifi_lock_signal_1,
            R.drawable.j_wifi_lock_signal_2,
            R.drawable.j_wifi_lock_signal_3,
            R.drawable.j_wifi_lock_signal_4
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        View view = convertView;
        View item;
        TextView itemView;
        ImageView imageView;
        String name = mWiFiInfoItems.get(position).getWiFiName();
        int rssi = mWiFiInfoItems.get(position).getWiFiRSSI();
        boolean security = mWiFiInfoItems.get(position).getWiFiSecurity();
        // A recycled convertView is reused as is; only a fresh row is inflated.
        if (view == null) {
            item = mLayoutInflater.inflate(R.layout.join_ap_fragment_item, parent,
                    false);
            // The row handed back is the inner wifi_item_layout view, not the inflated root, and
            // that inner view is what later calls receive as convertView.
            view = item.findViewById(R.id.wifi_item_layout);
        }

        itemView = (TextView) view.findViewById(R.id.wifi_name);
        imageView = (ImageView) view.findViewById(R.id.wifi_rssi);
        itemView.setText(name);
        imageView.setImageDrawable(mContext.getResources().getDrawable(getRSSIDrawable(rssi, security)));
        //set boldtype to connected network
        if(name.equals(mWifiUtils.getWifiSSID())
					 && (
					mWifiUtils.getWifiBSSID() == null
						|| mWifiUtils.getWifiBSSID().equals(mWiFiInfoItems.get(position).mBssid)))
        {
            // A row counts as connected when its name equals the current SSID and either WifiUtils
            // reports no BSSID or the row's BSSID matches it. Two rows with the same name are both
            // bolded when no BSSID is known.
            view.setActivated(true);
            itemView.setActivated(true);
            itemView.setTypeface(null, Typeface.BOLD);
        }
        else
        {
            // recycled rows may still carry the connected-network state
            view.setActivated(false);
            itemView.setActivated(false);
            itemView.setTypeface(null, Typeface.NORMAL);
        }
        return view;
    }

    public int getRSSIDrawable(int rssi, boolean security) {
        int rtn;
        // rssi is used directly as the table index, so it must lie in 0 to 9; for example, 3
        // selects j_wifi_signal_3 and 7 selects j_wifi_lock_signal_2.
        rtn = rssiDrawable[rssi];
        return rtn;
    }

    public void setItems(ArrayList<WiFiInfoItem> arrayList) {
        // The items are copied into the adapter's own list, so later changes to the caller's list
        // are not shown until setItems is called again. notifyDataSetChanged then makes the bound
        // ListView redraw.
        mWiFiInfoItems.clear();
        mWiFiInfoItems.addAll(arrayList);
        notifyDataSetChanged();
    }

    public void setListView(ListView lv) {
        lv.setAdapter(this);
    }

}
