/*
 * Lays out a single ListView as three sections (nickname, invitation and about), each a header row
 * followed by that section's items, and maps flat list positions to a section and an item.
 * Positions are derived from the current section sizes rather than stored, so each setter clears
 * and refills one section and calls notifyDataSetChanged to trigger a re-layout. getView inflates
 * a different row layout for each kind of row and uses a type string in the ViewHolder to decide
 * whether a recycled view can be reused. Row taps reach the Delegate through the list's click
 * listener, except the nickname row, which reports through its own button.
 */
package com.samsung.groupcast.application.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.groupcast.R;

import java.util.ArrayList;
import java.util.List;

public class SettingActivityListAdapter extends BaseAdapter {

    /**
     * Row data for the nickname section; the title is the nickname text shown in the row.
     */
    public static class NicknameItem {
        private final String mTitle;

        public NicknameItem(String title) {
            mTitle = title;
        }

        public String getTitle() {
            return mTitle;
        }
    }

    /**
     * Immutable row data for an invitation option. The checked flag is a snapshot, so showing a
     * change needs a new item and a new setInvotationItems call.
     */
    public static class InvitationItem {
        private final InvitationEnum mItemId;
        private final String mTitle;
        /**
         * Extra text that getView never displays.
         */
        private final String mContext;
        private final boolean mChecked;

        public InvitationItem(InvitationEnum itemId, String title, String context, boolean checked) {
            mItemId = itemId;
            mTitle = title;
            mContext = context;
            mChecked = checked;
        }

        public InvitationEnum getItemId() {
            return mItemId;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getContext() {
            return mContext;
        }

        /**
         * Autoboxed to Boolean here; setChecked in getView unboxes it again.
         */
        public Boolean getChecked() {
            return mChecked;
        }

    }

    /**
     * Row data for the about section; the item id is the value the delegate switches on.
     */
    public static class AboutItem {
        private final AboutEnum mItemId;
        private final String mTitle;

        public AboutItem(AboutEnum itemId, String title) {
            mItemId = itemId;
            mTitle = title;
        }

        public AboutEnum getItemId() {
            return mItemId;
        }

        public String getTitle() {
            return mTitle;
        }
    }

    private String TAG = getClass().getName();
    /**
     * The three section lists are final and refilled in place, so positions computed from their
     * sizes always match what getItem reads.
     */
    private final ArrayList<InvitationItem> mInvotationItems = new ArrayList<InvitationItem>();
    private final ArrayList<NicknameItem> mNicknameItems = new ArrayList<NicknameItem>();
    private final ArrayList<AboutItem> mAboutItems = new ArrayList<AboutItem>();
    /**
     * Used only to obtain the layout inflater for new rows.
     */
    private Context mContext;
   

    /**
     * Receives row taps; when none is set, list clicks are ignored.
     */
    private Delegate mDelegate;

    public interface Delegate {
        /**
         * 닉네임 선택됨
         */
        void onNicknameItemSelected(String nickName);

        /**
         * Invotation 선택됨
         */
        void onInvotationItemSelected(SettingActivityListAdapter.InvitationItem item);
        
        /**
         * about 선택됨
         */
        void onAboutItemSelected(SettingActivityListAdapter.AboutItem item);

    }

    public enum InvitationEnum {
        NEAR_BY_FRIEND_LISTEN,
        REMOTE_FRIEND,
        CHECK_PASSWORD,
        HIDDEN_DISCLAIMER
    }

    public enum AboutEnum {
        ABOUT_FAQ,
        ABOUT_NOTICE,
        ABOUT_VERSION
    }

    public SettingActivityListAdapter(Context context) {
        mContext = context;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Each setter replaces one whole section and notifies the list. A change in size shifts the
     * positions of every later section.
     */
    public void setInvotationItems(List<InvitationItem> items) {
        mInvotationItems.clear();
        mInvotationItems.addAll(items);
        notifyDataSetChanged();
    }

    public void setNickNameItems(List<NicknameItem> items) {
        mNicknameItems.clear();
        mNicknameItems.addAll(items);
        notifyDataSetChanged();
    }
    
    public void setAboutItems(List<AboutItem> items) {
        mAboutItems.clear();
        mAboutItems.addAll(items);
        notifyDataSetChanged();
    }

    public void attachListView(ListView listView) {
        // Invitation and about rows go to the delegate with their item. Headers and nickname rows
        // are ignored here, because the nickname row acts through its own button.
        listView.setAdapter(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mDelegate != null) {
                    if (isInvotationItem(position)) {
                        InvitationItem item = (InvitationItem) getItem(position);
                        mDelegate.onInvotationItemSelected(item);
                    } 
                    else if (isAboutItem(position)) {
                        AboutItem item = (AboutItem) getItem(position);
                        mDelegate.onAboutItemSelected(item);
                    }
                }
            }
        });

    }

    @Override
    public int getCount() {
        // The count is the item counts plus one header per section. With one nickname, one
        // invitation and two about items, it is 1+1+1+1+1+2 = 7: header 0, nickname 1, invitation
        // header 2, invitation item 3, about header 4, and about items 5 and 6.
        return mNicknameItems.size() + 1 + 1 + mInvotationItems.size() + 1 + mAboutItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Headers carry no data object, so a header position returns null; callers only cast the
        // result after checking the row kind.
        Object o = null;
        if (isNicknameItem(position)) {
            // Each index subtracts the section header's position plus one for the header itself.
            // In the seven-row example, position 5 maps to about index 5 - 4 - 1 = 0.
            int index = position - getNickNameHeaderIndex() - 1;
            o = mNicknameItems.get(index);
        } else if (isInvotationItem(position)) {
            int index = position - getInvotationHeaderIndex() - 1;
            o = mInvotationItems.get(index);
        } else if (isAboutItem(position)) {
            int index = position - getAboutHeaderIndex() - 1;
            o = mAboutItems.get(index);
        }
        return o;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever an earlier section grows or
        // shrinks.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view's tag tells which kind of row it was built for. Each branch below reuses
        // it only when that kind matches and otherwise inflates a fresh layout. The position
        // checks are mutually exclusive, so exactly one branch runs.
        View view = convertView;
        ViewHolder viewHolder = null;
        if (view != null) {
            viewHolder = (ViewHolder) view.getTag();
        }
        /*nickname header*/
        if (isNickNameHeaderIndex(position)) {
            if (viewHolder == null || isNickNameHeader(viewHolder) == false) {
                LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = li.inflate(R.layout.setting_list_header, null);
                viewHolder = new ViewHolder();
                viewHolder.type = "nickNameHeader";
                viewHolder.title = (TextView) view.findViewById(R.id.setting_header);
                view.setTag(viewHolder);
            }
            // Header text is set on every bind, whether the view is reused or new.
            viewHolder.title.setText(R.string.settings_nickname);
        }
        
        /*invotation header*/
        if (isInvotationHeaderIndex(position)) {
            if (viewHolder == null || isInvotationHeader(viewHolder) == false) {
                LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = li.inflate(R.layout.setting_list_header, null);
                viewHolder = new ViewHolder();
                viewHolder.type = "invotationHeader";
                viewHolder.title = (TextView) view.findViewById(R.id.setting_header);
                view.setTag(viewHolder);
            }
            viewHolder.title.setText(R.string.settings_allow_invitation);
        }

        /*about header*/
        if (isAboutHeaderIndex(position)) {
            if (viewHolder == null || isAboutHeader(viewHolder) == false) {
                LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = li.inflate(R.layout.setting_list_header, null);
                viewHolder = new ViewHolder();
                viewHolder.type = "aboutHeader";
                viewHolder.title = (TextView) view.findViewById(R.id.setting_header);
                view.setTag(viewHolder);
            }
            viewHolder.title.setText(R.string.settings_about_groupplay);
        }

        /*nickname Item*/
        if (isNicknameItem(position)) {
            if (viewHolder == null || isNicknameItems(viewHolder) == false) {
                LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = li.inflate(R.layout.setting_list_set_nickname, null);
                viewHolder = new ViewHolder();
                viewHolder.type = "nickNameItem";
                viewHolder.title = (TextView) view.findViewById(R.id.setting_nickname);
            }
            
            // The button listener is replaced on every bind and captures this row's name, so a tap
            // reports the name shown at the most recent bind.
            final NicknameItem item = (NicknameItem) getItem(position);
            final String itemNickName = item.getTitle();
            viewHolder.title.setText(itemNickName);
            viewHolder.button = (Button) view.findViewById(R.id.setting_nickname_btn);
            viewHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    mDelegate.onNicknameItemSelected(itemNickName);
                }
            });
        }

        /*invotation Item*/
        if (isInvotationItem(position)) {
            if (viewHolder == null || isInvitationItem(viewHolder) == false) {
                LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = li.inflate(R.layout.setting_list_set_item, null);
                viewHolder = new ViewHolder();
                viewHolder.type = "invotationItem";
                viewHolder.title = (TextView) view.findViewById(R.id.setting_title);
                viewHolder.checkBox = (CheckBox) view.findViewById(R.id.setting_item_checkbox);
            }
            // The checkbox only displays the stored state. Toggling goes through the list click
            // and a rebuilt section.
            final InvitationItem item = (InvitationItem) getItem(position);
            viewHolder.title.setText(item.getTitle());
            viewHolder.checkBox.setChecked(item.getChecked());
        }
        /*about Item*/
        if (isAboutItem(position)) {
            if (viewHolder == null || isAboutItems(viewHolder) == false) {
                LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = li.inflate(R.layout.setting_list_set_about, null);
                viewHolder = new ViewHolder();
                viewHolder.type = "aboutItem";
                viewHolder.title = (TextView) view.findViewById(R.id.setting_about_text);
            }
            // About rows show only their title; the item id is used by the click listener instead.
            AboutItem item = (AboutItem) getItem(position);
            viewHolder.title.setText(item.getTitle());
        }
        return view;
    }

    private boolean isNickNameHeaderIndex(int index) {
        return index == getNickNameHeaderIndex();
    }

    private boolean isInvotationHeaderIndex(int index) {
        return index == getInvotationHeaderIndex();
    }
    
    private boolean isAboutHeaderIndex(int index) {
        return index == getAboutHeaderIndex();
    }
        
    /**
     * An invitation item lies strictly between the invitation and about headers, so an empty
     * section yields no positions.
     */
    private boolean isInvotationItem(int index) {
        return index > getInvotationHeaderIndex() && index < getAboutHeaderIndex();
    }

    private boolean isAboutItem(int index) {
        // Anything past the about header counts as an about item; getCount keeps positions inside
        // the about list.
        return index > getAboutHeaderIndex();
    }
    
    private boolean isNicknameItem(int index) {
        return index > getNickNameHeaderIndex() && index < getInvotationHeaderIndex();
    }
        

    /**
     * The nickname header is always the first row.
     */
    private int getNickNameHeaderIndex() {
        return 0;
    }

    private int getInvotationHeaderIndex() {
        // Follows the nickname items: with one nickname, this is 1 + 1 = 2.
        return mNicknameItems.size() + 1;
    }

    private int getAboutHeaderIndex() {
        // Follows the invitation header and its items: with one nickname and one invitation item,
        // this is 1 + 1 + 2 = 4.
        return mInvotationItems.size() + 1 + getInvotationHeaderIndex();
    }

    /**
     * These match the type strings written into the holder when a row is inflated; each check must
     * use the same literal as its branch in getView.
     */
    private boolean isNickNameHeader(ViewHolder v) {
        return "nickNameHeader".equals(v.type);
    }
    
    private boolean isInvotationHeader(ViewHolder v) {
        return "invotationHeader".equals(v.type);
    }
    private boolean isAboutHeader(ViewHolder v) {
        return "aboutHeader".equals(v.type);
    }
    private boolean isNicknameItems(ViewHolder v) {
        return "nickNameItem".equals(v.type);
    }
    
    private boolean isInvitationItem(ViewHolder v) {
        return "invotationItem".equals(v.type);
    }

    private boolean isAboutItems(ViewHolder v) {
        return "aboutItem".equals(v.type);
    }

    /**
     * Per-row cache of child views. Only the fields for that row's kind are filled, so checkBox
     * and button stay null on other kinds.
     */
    private class ViewHolder {
        public String type;
        public TextView title;
        public CheckBox checkBox;
        public Button button;
    }
}
