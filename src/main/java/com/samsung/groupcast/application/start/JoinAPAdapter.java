/*
 * Feeds a list view with access-point rows. setItems replaces the adapter's own list and triggers
 * a redraw. getView then builds each row from a WiFiInfoItem: it picks the icon, strips the
 * network-name prefix, shows the lock and participant count, and marks the row that matches the
 * network WifiUtils reports as connected. Dummy items still take a row, but it is drawn invisible.
 */
package com.samsung.groupcast.application.start;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.net.wifi.WifiUtils;

import java.util.ArrayList;

public class JoinAPAdapter extends BaseAdapter {

	private final Context mContext;
	/**
	 * Singleton that getView asks for the connected SSID and BSSID on every row it draws.
	 */
	private final WifiUtils mWifiUtils = WifiUtils.getInstance();
	/**
	 * The adapter owns this list. Callers change it only through setItems, which refills it from
	 * the caller's list.
	 */
	private final ArrayList<WiFiInfoItem> mWiFiInfoItems = new ArrayList<WiFiInfoItem>();

	public JoinAPAdapter(Context context) {
		mContext = context;
	}

	public int getCount() {
		return mWiFiInfoItems.size();
	}

	public Object getItem(int position) {
		return mWiFiInfoItems.get(position);
	}

	/**
	 * Clears, then copies the elements, so the adapter's list never aliases the caller's list.
	 * Passing an empty list leaves zero rows.
	 */
	public void setItems(ArrayList<WiFiInfoItem> items) {
		mWiFiInfoItems.clear();
		mWiFiInfoItems.addAll(items);
		notifyDataSetChanged();
	}

	public void setListView(ApListView apListView) {
		apListView.setAdapter(this);
	}

	/**
	 * Every row reports id 0, so the list has no stable per-item ids.
	 */
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * A recycled convertView keeps whatever state its last item left behind. For that reason, each
	 * branch below sets visibility, text, activation and the icon explicitly in both directions.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View ApListItemView = convertView;
		if (ApListItemView == null) {
			ApListItemView = inflater.inflate(R.layout.ap_list_item, parent, false);
		}

		WiFiInfoItem item = (WiFiInfoItem) getItem(position);
		String ssid = item.getSSID();
		boolean isSecured = item.getWiFiSecurity();
		int participants = item.getParticipants();
		Bitmap icon = item.getIcon();
		boolean isDummy = item.isDummy();

		TextView txtv_ap_name = (TextView) ApListItemView.findViewById(R.id.ap_name);
		ImageView imgv_icon = (ImageView) ApListItemView.findViewById(R.id.ap_icon);
		ImageView imgv_secured = (ImageView) ApListItemView.findViewById(R.id.ap_secured);
		TextView txtv_participants = (TextView) ApListItemView.findViewById(R.id.ap_participants);

		// With a null icon the recycled view shows the layout's default icon again.
		if (null != icon) {
			imgv_icon.setImageBitmap(item.getIcon());
		} else {
			imgv_icon.setImageResource(R.drawable.groupcast_mobile_ap);
		}

		// The prefix removed depends on the security flag. For example, a secured
		// "GroupPlay-P-Room" shows as "Room", and an open "GroupPlay-Room" also shows as "Room".
		if (isSecured) {
			imgv_secured.setVisibility(View.VISIBLE);
			ssid = ssid.replace("GroupPlay-P-", "");
		} else {
			imgv_secured.setVisibility(View.GONE);
			ssid = ssid.replace("GroupPlay-", "");
		}

		txtv_ap_name.setText(ssid);

		// Items built without a participant count hold -1, so they fall into the hidden branch,
		// and so does a count of 0.
		if (participants > 0) {
			txtv_participants.setVisibility(View.VISIBLE);
			txtv_participants.setText(String.valueOf(participants));
		} else {
			txtv_participants.setVisibility(View.GONE);
		}

		// Compares the item's SSID with the connected SSID; the row is marked active only when the
		// connected BSSID is unknown or matches this item's.
		ApListItemView.setActivated(false);
		txtv_ap_name.setActivated(false);
		if (item.getSSID().equals(mWifiUtils.getWifiSSID())) {
			if(mWifiUtils.getWifiBSSID() == null || mWifiUtils.getWifiBSSID().equals(mWiFiInfoItems.get(position).mBSSID)){
				ApListItemView.setActivated(true);
				txtv_ap_name.setActivated(true);
			}
		}

        // INVISIBLE, unlike GONE, keeps the row's space in the list, so a dummy item acts as a
        // blank placeholder.
        if (isDummy) {
            ApListItemView.setVisibility(View.INVISIBLE);
        } else {
            ApListItemView.setVisibility(View.VISIBLE);
        }

        // Returning true for every action consumes accessibility actions on the name text without
        // running their default handling. Spoken feedback comes instead from the row's content
        // description, set next.
        View.AccessibilityDelegate disabledAccessibilityDelegate = new View.AccessibilityDelegate(){
            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) {
                return true;
            }
        };
        txtv_ap_name.setAccessibilityDelegate(disabledAccessibilityDelegate);
        // This is set after the text, so it carries the prefix-stripped name rather than the raw
        // SSID.
        ApListItemView.setContentDescription(txtv_ap_name.getText());

		return ApListItemView;
	}

	/**
	 * Data holder for one row. The SSID and BSSID are set only through the constructors, while the
	 * icon, participant count and dummy flag can be changed later.
	 */
	public static class WiFiInfoItem {
		private String mSSID;
		private String mBSSID;
		private boolean mWiFiSecurity;
		private int mParticipants;
		private Bitmap mIcon;
		private boolean isDummy;

		/**
		 * A null ssid leaves every field at its default and ignores bssid and the security flag. A
		 * null bssid keeps mBSSID null even when the ssid is present.
		 */
		public WiFiInfoItem(CharSequence ssid, String bssid, boolean wifisecurity) {
			mSSID = null;
			mBSSID = null;
			mWiFiSecurity = false;
			mParticipants = -1;
			isDummy = false;

			if (ssid != null) {
				if (bssid != null) {
					mBSSID = bssid;
				}
				// At runtime the ssid must be a String instance; any other CharSequence type fails
				// this cast.
				mSSID = (String) ssid;
				mWiFiSecurity = wifisecurity;
			}
		}
		
		/**
		 * Same as the three-argument constructor, but it also sets whether the row is a
		 * placeholder that getView draws invisible.
		 */
		public WiFiInfoItem(CharSequence ssid, String bssid, boolean wifisecurity , boolean isDummy) {
		    this(ssid,bssid,wifisecurity);
		    
		    this.isDummy = isDummy;
            
        }
		
		public boolean isDummy(){
		    return isDummy;
		}
		
		public void setDummy(boolean isDummy){
		    this.isDummy = isDummy;
		}

		/**
		 * Used when the count and icon are known. A null bmp makes getView fall back to the
		 * default access-point icon.
		 */
		public WiFiInfoItem(CharSequence ssid, String bssid, boolean wifisecurity,  int participants, Bitmap bmp) {
			this(ssid,bssid,wifisecurity);
			
			this.mIcon = bmp;
			this.mParticipants = participants;
		}

		public String getSSID() {
			return mSSID;
		}

		public boolean getWiFiSecurity() {
			return mWiFiSecurity;
		}

		public void setIcon(Bitmap mIcon) {
			this.mIcon = mIcon;
		}

		public Bitmap getIcon() {
			return mIcon;
		}

		public String getBSSID() {
			return mBSSID;
		}

		public int getParticipants() {
			return mParticipants;
		}

		public void setParticipants(int participants) {
			this.mParticipants = participants;
		}
	}
}
