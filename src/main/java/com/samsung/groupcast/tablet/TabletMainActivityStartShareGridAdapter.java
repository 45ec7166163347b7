/*
 * Feeds a GridView of share tiles from a list of StartShareItem and sends taps back to a Delegate.
 * Callers pass items to setStartShareItems, and attachGridView binds this adapter plus an
 * item-click listener to the grid. getView makes three kinds of tile. Position 0 is always a
 * header showing the total participant count, which the delegate fills in. An item with no title
 * gets a blank placeholder. Any other item gets a tile with an image background and an optional
 * participant count. Taps on a tile label or on the header count come back through onClick, and
 * the last view built for each position is kept for getViewAtPosition.
 */
package com.samsung.groupcast.tablet;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.graphics.Typefaces;
import com.samsung.groupcast.main.MainActivityStartShareListAdapter.StartShareItem;

import java.util.ArrayList;

public class TabletMainActivityStartShareGridAdapter extends BaseAdapter implements View.OnClickListener{
    /**
     * Must be set before the grid first draws position 0, because getView calls
     * updateTotalParticipants on it with no null check; onClick also uses it unchecked.
     */
    private Delegate mDelegate = null;
    /**
     * The adapter's own copy of the items: setStartShareItems replaces its contents instead of
     * keeping the caller's list.
     */
    private final ArrayList<StartShareItem> mSharingContentItems = new ArrayList<StartShareItem>();
    /**
     * The last view built for each position, keyed by position. Placeholder tiles for title-less
     * items are not stored, so an older view can remain under that position.
     */
    private final SparseArray<View> mViewHelper = new SparseArray<View>();
    /**
     * Points at the count inside the most recently built header, and is replaced each time
     * position 0 is rebuilt.
     */
    private TextView mTotalParticipantsTextView;
    private final Context mContext;

    /**
     * Loaded once per adapter through the application instance and applied to each newly inflated
     * tile label.
     */
    private Typeface samsungSansThin = Typefaces.get(App.getInstance(),
            "fonts/SamsungSans_Th_(BadaModernThin)_20130730.ttf");

    public TabletMainActivityStartShareGridAdapter(Context context) {
        mContext = context;
    }

    public interface Delegate {
        void onStartShareItemSelected(int itemImageId);
        void updateTotalParticipants();
        void showParticipants();
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Copies the items in, so later edits to the caller's list stay hidden until this is called
     * again; notifyDataSetChanged makes the grid rebuild its views.
     */
    public void setStartShareItems(ArrayList<StartShareItem> startShareItems) {
        mSharingContentItems.clear();
        mSharingContentItems.addAll(startShareItems);
        notifyDataSetChanged();
    }

    public void attachGridView(GridView gridView) {
        gridView.setAdapter(this);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // getItem clamps the position itself, so this guard only drops the header at
                // position 0 and negative positions.
                // It reports the tile's image id, the same value that onClick reports for a tap on
                // the label.
                if (mDelegate != null && position > 0) {
                    StartShareItem item = (StartShareItem) getItem(position);
                    mDelegate.onStartShareItemSelected(item.getImageId());
                }
            }
        });
    }


    @Override
    public boolean isEnabled(int position) {
        // All items enable.
        return true;
    }

    /**
     * Attached as the tag of tile views. viewType marks views inflated from the tile layout, so
     * header and placeholder views, which carry no holder, are never reused as tiles.
     */
    private class ViewHolder {
        public TextView textView;
        public TextView participantsCountView;
        public String viewType;
    }


    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View view = v;
        // for first title
        if( position == 0 )
        {
            // The header is inflated fresh on every call and any recycled view is ignored, so its
            // count view and click listener are always bound anew.
            LayoutInflater inflater = (LayoutInflater)mContext. getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.tablet_main_title_item, null);

            mTotalParticipantsTextView = (TextView)view.findViewById(R.id.tablet_main_participants_number);
            // It will initialize the number of participants
            mDelegate.updateTotalParticipants();

            mTotalParticipantsTextView.setOnClickListener(this);
            // The header root is made non-clickable and non-focusable, so only the count text
            // inside it reacts to taps.
            view.setClickable(false);
            view.setFocusable(false);
            mViewHelper.put(position, view);
        }
        else
        {
            ViewHolder viewHolder = null;
            if( view != null)
            {
                viewHolder = (ViewHolder) view.getTag();
            }
            // A missing holder or a different viewType means the recycled view is not a tile (for
            // example the header from position 0), so a new tile is inflated and given a holder.
            if (viewHolder == null || !"startShareItem".equals(viewHolder.viewType)) {

                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.tablet_main_item, null);
                viewHolder = new ViewHolder();
                viewHolder.textView = (TextView) view.findViewById(R.id.startShareTextView);
                viewHolder.textView.setOnClickListener(this);

                // Any failure to set the typeface, including NoSuchMethodError, is only printed,
                // and the label keeps its default typeface.
                try {
                    viewHolder.textView.setTypeface(samsungSansThin);
                }
                catch(NoSuchMethodError e) {
                    e.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                viewHolder.participantsCountView = (TextView) view.findViewById(R.id.startsShareParticipants);
                viewHolder.participantsCountView.setVisibility(View.INVISIBLE);
                viewHolder.viewType = "startShareItem";
                view.setTag(viewHolder);

            }

            StartShareItem item = (StartShareItem) getItem(position);
            if( item == null ) {
                Logger.logCallerInfo("item is null");
                view = null;
            }
            else if( item.getTitle() == null ) {
                // for empty item
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.tablet_main_empty_item, null);

            }
            else {
                // The image id rides on the label's tag so onClick can get it back; the same id
                // picks the tile's background drawable.
                viewHolder.textView.setTag(item.getImageId());
                viewHolder.textView.setText(item.getTitle());

                Drawable newImage = view.getResources().getDrawable(item.getImageId());
                view.setBackground(newImage);

                final int participants = item.getParticipants();
                TextView participantsCountView = viewHolder.participantsCountView;

                // A count shows when anyone has joined or the session is open, so an open session
                // with 0 participants shows "0". Otherwise the text is cleared and hidden with
                // INVISIBLE, so it keeps its space.
                if (participants > 0 || item.isSessionOpened()) {
                    participantsCountView.setText("" + participants);
                    participantsCountView.setVisibility(View.VISIBLE);
                } else {
                    if( participantsCountView.getVisibility() == View.VISIBLE ) {
                        if( item.getImageId() == R.drawable.thumnail_music ) {
                        }
                        else if( item.getImageId() == R.drawable.thumnail_photo) {
                        }
                        else if( item.getImageId() == R.drawable.thumnail_video ) {
                        }
                        else if( item.getImageId() == R.drawable.thumnail_document ) {
                        }
                    }
                    participantsCountView.setText("");
                    participantsCountView.setVisibility(View.INVISIBLE);
                }
                mViewHelper.put(position, view);
            }
        }
        return view;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Out-of-range positions are clamped, not rejected: with 4 items, position 7 returns item 3
     * and position -2 returns item 0. An empty list gives null.
     */
    @Override
    public Object getItem(int position) {
        Object item = null;

        if (mSharingContentItems == null || mSharingContentItems.size() == 0) {
            Logger.logCallerInfo("null or size is 0");
        } else {

            if (position >= mSharingContentItems.size()) {
                Logger.logCallerInfo("over size");
                position = mSharingContentItems.size() - 1;
            }

            if (position < 0) {
                Logger.logCallerInfo("under size. set to 0");
                position = 0;
            }
            item = mSharingContentItems.get(position);
        }
        return item;
    }

    /**
     * Returns null for a position whose view was never stored.
     */
    public View getViewAtPosition(Integer position) {
        return mViewHelper.get(position);
    }

    @Override
    public int getCount() {
        return mSharingContentItems.size();
    }

    public TextView getTotalParticipantsTextView() {
        return mTotalParticipantsTextView;
    }

    /**
     * Label tags hold the image id set in getView; toString followed by Integer.valueOf turns it
     * back into an int. The delegate must be non-null here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.startShareTextView:
            mDelegate.onStartShareItemSelected(Integer.valueOf(v.getTag().toString()));
            break;
        case R.id.tablet_main_participants_number:
            mDelegate.showParticipants();
            break;
        default:
            break;
        }
    }
}
