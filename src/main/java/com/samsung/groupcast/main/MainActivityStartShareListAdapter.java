/*
 * Shows start-share choices in a ListView, each row an icon, a title and a participant count, and
 * reports taps as the chosen item's image id. setStartShareItems replaces the rows and triggers a
 * redraw. attachListView installs this adapter and a click listener, and the listener forwards to
 * whatever delegate is set at the moment of the tap, so setDelegate may be called before or after
 * attaching. getView reuses row views this adapter inflated, fills them from getItem, and records
 * each returned view by position for getViewAtPosition.
 */
package com.samsung.groupcast.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.utility.StringTools;

import java.util.ArrayList;
import java.util.List;

public class MainActivityStartShareListAdapter extends BaseAdapter {
    
    /**
     * Receives the image id of the tapped row; that drawable id is how callers tell the items
     * apart.
     */
    public static interface Delegate {
        void onStartShareItemSelected(int imageId);
    }
    
    private final Context mContext;
    
    private Delegate mDelegate = null;
    
    /**
     * Rows in display order, replaced all at once by setStartShareItems.
     */
    private final ArrayList<StartShareItem> mSharingContentItems = new ArrayList<StartShareItem>();
    
    /**
     * Holds the view getView last returned for each position, read back by getViewAtPosition; an
     * entry stays until a later getView call for the same position overwrites it.
     */
    private final SparseArray<View> mViewHelper = new SparseArray<View>();

    public MainActivityStartShareListAdapter(Context context) {
        mContext = context;
    }
    
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }
    
    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list
     * don't show here, then notifies so an attached ListView redraws.
     */
    public void setStartShareItems(List<StartShareItem> items) {
        mSharingContentItems.clear();
        mSharingContentItems.addAll(items);
        notifyDataSetChanged();
    }
    
    public void attachListView(ListView listView) {

        listView.setAdapter(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while no delegate is set or when the position is negative.
                if (mDelegate == null || position < 0) {
                    return;
                }
                // The delegate receives the item's drawable id, not its position.
                StartShareItem tmp = (StartShareItem) parent.getItemAtPosition(position);
                mDelegate.onStartShareItemSelected(tmp.getImageId());
            }
        });
    }    

    public boolean isEnabled(int position) {
        return true;
    };

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        ViewHolder holder = null;

        if (view != null)
            holder = (ViewHolder) view.getTag();

        // Only a convert view whose tag is a ViewHolder marked startShareItem is reused; any other
        // view is replaced by a fresh inflation.
        if (holder == null || !"startShareItem".equals(holder.viewType)) {
            // view is not recycled
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.main_list_item, null);

            holder = new ViewHolder();
            holder.textView = (TextView) view.findViewById(R.id.startShareTextView);
            holder.participantsCountView = (TextView) view.findViewById(R.id.startsShareParticipants);
            // The count starts hidden; the branch further down shows it only when there is
            // something to show.
            holder.participantsCountView.setVisibility(View.INVISIBLE);
            holder.viewType = "startShareItem";
            view.setTag(holder);
        }

        StartShareItem item = (StartShareItem) getItem(position);

        // getItem returns null only when the list is empty, and in that case no row view is
        // produced.
        if (item == null) {

            Logger.logCallerInfo("item is null");

            return null;
        }

        holder.textView.setText(item.getTitle());

        // The image id must name a drawable resource; an unknown id makes Resources throw.
        Drawable image = view.getResources().getDrawable(item.getImageId());

        holder.textView.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);

        // An open session shows the count even at zero, so 0 participants with the session open
        // displays 0.
        if (item.getParticipants() > 0 || item.isSessionOpened()) {

            if (Environment.isLocaleArabic()) {
                // Under an Arabic locale, the count is rewritten in Arabic digits.
                holder.participantsCountView.setText(StringTools.convertToArabicNumber(item.getParticipants() + ""));
            } else {
                holder.participantsCountView.setText(item.getParticipants() + "");
            }

            holder.participantsCountView.setVisibility(View.VISIBLE);

        } else {
            if (holder.participantsCountView.getVisibility() == View.VISIBLE
                    && item.getImageId() != R.drawable.groupcast_main_music
                    && item.getImageId() != R.drawable.groupcast_main_photo
                    && item.getImageId() != R.drawable.groupcast_main_video
                    && item.getImageId() == R.drawable.groupcast_main_document)
                ;

            // Clearing and hiding the count here stops a recycled row from keeping the previous
            // item's number.
            holder.participantsCountView.setText("");
            holder.participantsCountView.setVisibility(View.INVISIBLE);
        }

        mViewHelper.put(position, view);        
        return view;
    };

    /**
     * Ids are positions, so they do not stay stable across calls to setStartShareItems.
     */
    public long getItemId(int position) {
        return position;
    };

    /**
     * Out-of-range positions are clamped instead of rejected. With 3 items, position 5 returns the
     * item at index 2 and position -1 returns the item at index 0.
     */
    public Object getItem(int position) {
        if (mSharingContentItems == null || mSharingContentItems.size() == 0) {

            Logger.logCallerInfo("null or size is 0");

            return null;
        }

        if (position >= mSharingContentItems.size()) {

            Logger.logCallerInfo("over size");

            position = mSharingContentItems.size() - 1;
        }

        if (position < 0) {

            Logger.logCallerInfo("under size. set to 0");

            position = 0;
        }

        return mSharingContentItems.get(position);
    };

    
    /**
     * Returns null for any position getView has not yet filled.
     */
    public View getViewAtPosition(Integer pos) {
        return mViewHelper.get(pos);
    }
    
    public int getCount() {
        return mSharingContentItems.size();
    };

    private class ViewHolder {
        public TextView textView;
        public TextView participantsCountView;
        public String viewType;
    }

    /**
     * Immutable row data: a drawable id, a title, a participant count and whether a session is
     * open.
     */
    public static class StartShareItem {
        private final int mImageId;
        private final String mTitle;
        private final int mParticipants;
        private final boolean mIsSessionOpened;
        
        public StartShareItem(int imageId, String text, int participants, boolean statusOfSession) {
            mImageId = imageId;
            mTitle = text;
            mParticipants = participants;
            mIsSessionOpened = statusOfSession;
        }
        
        public int getImageId() {
            return mImageId;
        }
        
        public String getTitle() {
            return mTitle;
        }
        
        public int getParticipants() {
            return mParticipants;
        }

        public boolean isSessionOpened() {
            return mIsSessionOpened;
        }
    }

}
