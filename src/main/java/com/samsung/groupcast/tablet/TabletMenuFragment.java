/*
 * Shows one share card on the tablet main screen. The card has a coloured title bar, icon and
 * label for its type, a participant list or a no-item message, a participant counter, an enter
 * button and an optional help bubble. onCreateView inflates the layout once and keeps it with its
 * child views for later calls. setFragmentType stores the type and click listener, restyles the
 * card, then activates or deactivates it. activate wires the stored listener to the enter button
 * and exposes the views to accessibility; deactivate removes the listener and hides them.
 * updateParticipants refills an inner adapter whose rows cannot be clicked.
 */
package com.samsung.groupcast.tablet;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.Logger;

import java.util.Collection;
import java.util.Vector;

public class TabletMenuFragment extends Fragment {
	/**
	 * UNKNOWN is the starting type, and updateFragmentType leaves all styling untouched for it.
	 */
	public enum Type {UNKNOWN, MUSIC, GAMES, PHOTO, DOCUMENT};
	
	private static final int MAX_PARTICIPANTS_TO_SHOW_SCROLLBAR = 3; /*no of participants after which automatic scrollbar will be displayed */
	
	/**
	 * Filled on the first onCreateView and reused afterwards; every other view field is looked up
	 * from it exactly once.
	 */
	private View mViewKeeper = null;
	private View mTitleBar = null;
	private View mActivityIcon = null, mHelpImage = null;
	private RelativeLayout mHelpTextSet = null;
	private TextView mHelpText = null;
	private TextView mActivityText = null;
	private ImageView mCardBackground = null;
	/**
	 * Stored listener that activate hands to the enter button. deactivate clears it from the
	 * button but not from this field, so a later activate restores it.
	 */
	private View.OnClickListener mClickListener = null;
	/**
	 * Recomputed on each onCreateView, but the card art follows it only when updateFragmentType
	 * runs, that is, on first inflation or in setFragmentType.
	 */
	private boolean mIfLandscapeOrientation;
	
	private TextView mParticipantsContentCountText = null;
	private ImageView mParticipantsContentCountImage = null;
	
	private TextView mNoItemText = null;
	private ListView mItemList = null;
	private ListItemAdapter mListAdapter = null;
	
	private Button mEnterButton = null;
	
	private Type mMyType = Type.UNKNOWN;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
        if (getResources().getConfiguration().orientation 
                == Configuration.ORIENTATION_LANDSCAPE) {
        	mIfLandscapeOrientation = true;
        } else {
        	mIfLandscapeOrientation = false;
        }
        
		if(mViewKeeper == null) {
			// With attachToRoot true and a non-null container, inflate adds the layout to
			// container and returns container itself, so findViewById below searches the parent
			// that holds the new children.
			mViewKeeper = inflater.inflate(R.layout.sharing_item, container, true);		
			
			mTitleBar = mViewKeeper.findViewById(R.id.share_item_title_bar);
			mActivityIcon = mViewKeeper.findViewById(R.id.share_item_activity_icon);
			mActivityText = (TextView) mViewKeeper.findViewById(R.id.share_item_activity_text);
			
			mCardBackground = (ImageView) mViewKeeper.findViewById(R.id.card_background);
			
			mParticipantsContentCountText = (TextView) mViewKeeper.findViewById(R.id.share_item_content_count_text);
 			mParticipantsContentCountImage = (ImageView) mViewKeeper.findViewById(R.id.share_item_content_count_image);
			
			mNoItemText = (TextView) mViewKeeper.findViewById(R.id.share_no_item);
			mItemList = (ListView) mViewKeeper.findViewById(R.id.share_item_list);
			
			// A blank ImageView header is added before setAdapter, as older ListView versions
			// require. It sits above the first participant row.
			mItemList.addHeaderView(new ImageView(getActivity().getApplicationContext())); 
			mListAdapter = new ListItemAdapter(mViewKeeper.getContext());
			Logger.logCallerInfo(mListAdapter + "");
			mEnterButton =  (Button) mViewKeeper.findViewById(R.id.share_item_button_enter);
			
			mItemList.setAdapter(mListAdapter);
			
			mHelpImage = mViewKeeper.findViewById(R.id.help_image);
			mHelpTextSet = (RelativeLayout) mViewKeeper.findViewById(R.id.main_help_text_set);
			mHelpText = (TextView) mViewKeeper.findViewById(R.id.main_help_text);
			
			// Force update the views
			updateParticipants(new Vector<String>());
			
			// Styles the card for the stored type; with the default UNKNOWN nothing changes.
			updateFragmentType();
			
			// Help starts hidden; the help activity turns it on for a single card.
			setHelpVisibility(false);
		}
		
		// Applied on every call, including when the cached view is returned.
		mViewKeeper.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		
		return mViewKeeper;
	}
	
	/**
	 * A true state shows allParticipants as text with its bar image (for example, 5 is shown as
	 * "5"); false hides both. The method does nothing until the views have been looked up.
	 */
	public void updateParticipantsContent(int countParticipants, int allParticipants, boolean state) {
  		String countString = "";
       
 		if(mParticipantsContentCountText != null && mParticipantsContentCountImage != null) {
 			if(true == state) {
           		countString = allParticipants + "";
          		mParticipantsContentCountText.setText(countString);
     			mParticipantsContentCountText.setVisibility(View.VISIBLE);  
   				mParticipantsContentCountImage.setVisibility(View.VISIBLE); 
   				
   			} else {
     			mParticipantsContentCountText.setVisibility(View.GONE);
  				mParticipantsContentCountImage.setVisibility(View.GONE);
        	   }
       	}
 	}
	
	/**
	 * A null collection is ignored and leaves the list unchanged. Otherwise the adapter is cleared
	 * and each name is logged. mListAdapter and the list views are used without checks, so this
	 * must run after onCreateView.
	 */
	public void updateParticipants(Collection<String> participants) {
		if (participants != null) {
			mListAdapter.clear();
			for(String participant : participants) {
				Logger.logCallerInfo(participant);
			}
			if (participants.isEmpty()) {
				mNoItemText.setVisibility(View.VISIBLE);
				mItemList.setVisibility(View.GONE);
				// The list is empty at this point, so the flag only affects rows drawn later.
				mListAdapter.setEmpty();
			} else {
				mNoItemText.setVisibility(View.GONE);
				
        		// Three or more participants keep the scrollbar permanently visible; with one or
        		// two it fades.
        		if(participants.size()>=MAX_PARTICIPANTS_TO_SHOW_SCROLLBAR){
        			mItemList.setScrollbarFadingEnabled(false);
        		} else {
        			mItemList.setScrollbarFadingEnabled(true); 
        		}
        		mItemList.setVisibility(View.VISIBLE);			
				// The flag is cleared before addAll so rows drawn for the new names show their
				// icon.
				mListAdapter.unSetEmpty();
				mListAdapter.addAll(participants);
			}
		}
	}
	
	/**
	 * For any type but UNKNOWN, updateFragmentType uses the views without null checks, so this
	 * needs onCreateView to have run. The listener is stored first so that activate passes it to
	 * the button.
	 */
	public void setFragmentType(Type fragmentType, boolean activate, View.OnClickListener listener) {
		mMyType = fragmentType;
		mClickListener = listener;
		updateFragmentType();
		if (activate) {
			activate();
		} else {
			deactivate();
		}
	}

	/**
	 * A null listener is ignored and the previous one stays. A new listener reaches the button
	 * only on the next activate.
	 */
	public void setOnClickListener(View.OnClickListener listener) {
		if (listener != null) {
			mClickListener = listener;
		}
	}
	
	public Type getFragmentType() {
		return mMyType;
	}
	
	/**
	 * Every view is null-checked, so calling this before onCreateView changes nothing. The
	 * activity label is exposed to accessibility but never made clickable or focusable.
	 */
	@SuppressLint("NewApi")
	public void activate() {
		if (mActivityText != null) {
			mActivityText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
			mActivityText.setClickable(false);
			mActivityText.setFocusable(false);
			mActivityText.setFocusableInTouchMode(false);
		}
		
		if (mEnterButton != null) {
			mEnterButton.setOnClickListener(mClickListener);
			mEnterButton.setActivated(true);
			mEnterButton.setFocusable(true);
			mEnterButton.setClickable(true);
			mEnterButton.setFocusableInTouchMode(false);
			mEnterButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		}
		if (mItemList != null) {
			mItemList.setActivated(true);
			mItemList.setFocusable(false);
			mItemList.setClickable(true);
			mItemList.setFocusableInTouchMode(true);
			mItemList.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		}
		if (mNoItemText != null) {
			mNoItemText.setActivated(true);
			mNoItemText.setFocusable(false);
			mNoItemText.setClickable(false);
			mNoItemText.setFocusableInTouchMode(false);
			mNoItemText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		}
	}

	/**
	 * Mirrors activate. It removes the button's listener, marks each view as not important for
	 * accessibility and clears any focus held by the button, list or no-item text.
	 */
	@SuppressLint("NewApi")
	public void deactivate() {
		if (mActivityText != null) {
			mActivityText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			mActivityText.setClickable(false);
			mActivityText.setFocusable(false);
			mActivityText.setFocusableInTouchMode(false);
		}
		if (mEnterButton != null) {
			mEnterButton.setOnClickListener(null);
			mEnterButton.setActivated(false);
			mEnterButton.setFocusable(false);
			mEnterButton.setClickable(false);
			mEnterButton.setFocusableInTouchMode(false);
			mEnterButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			mEnterButton.clearFocus();
		}
		if (mItemList != null) {
			mItemList.setActivated(false);
			mItemList.setFocusable(false);
			mItemList.setClickable(false);
			mItemList.setFocusableInTouchMode(false);
			mItemList.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			mItemList.clearFocus();
		}
		if (mNoItemText != null) {
			mNoItemText.clearFocus();
			mNoItemText.setActivated(false);
			mNoItemText.setFocusable(false);
			mNoItemText.setClickable(false);
			mNoItemText.setFocusableInTouchMode(false);
			mNoItemText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			mNoItemText.setSelected(false);
		}
	}
	
	/**
	 * Each known type sets a title colour, icon, label, empty-list message and counter bar, and
	 * uses the card art ending in _p when not in landscape.
	 */
	private void updateFragmentType(){
		switch (mMyType) {
		case MUSIC:
			mTitleBar.setBackgroundResource(R.drawable.groupcast_main_top_bg_purple);
			mActivityIcon.setBackgroundResource(R.drawable.groupcast_main_music);
			mActivityText.setText(R.string.tag_starting_share_music);			
			mNoItemText.setText(R.string.group_play_to_listen_press_button);
			mParticipantsContentCountImage.setBackgroundResource(R.drawable.groupcast_main_top_purple_bar);
			
			if (mIfLandscapeOrientation) {
				mCardBackground.setImageResource(R.drawable.groupcast_main_card_music);
			} else {
				mCardBackground.setImageResource(R.drawable.groupcast_main_card_music_p);
			}
		    
		    break;
		case GAMES:
			mTitleBar.setBackgroundResource(R.drawable.groupcast_main_top_bg_green);
			mActivityIcon.setBackgroundResource(R.drawable.groupcast_main_game);
			mActivityText.setText(R.string.start_play_games_and_more);
			mNoItemText.setText(R.string.group_play_to_play_press_button);
			mParticipantsContentCountImage.setBackgroundResource(R.drawable.groupcast_main_top_green_bar);
			
			if (mIfLandscapeOrientation) {
				mCardBackground.setImageResource(R.drawable.groupcast_main_card_game);
			} else {
				mCardBackground.setImageResource(R.drawable.groupcast_main_card_game_p);
			}
			
			break;
		case PHOTO:
			mTitleBar.setBackgroundResource(R.drawable.groupcast_main_top_bg_cyan);
			mActivityIcon.setBackgroundResource(R.drawable.groupcast_main_photo);
			mActivityText.setText(R.string.tag_starting_share_image);
			mNoItemText.setText(R.string.group_play_to_view_press_button);
			mParticipantsContentCountImage.setBackgroundResource(R.drawable.groupcast_main_top_cyan_bar);
			
			if (mIfLandscapeOrientation) {
				mCardBackground.setImageResource(R.drawable.groupcast_main_card_photo);
			} else {
				mCardBackground.setImageResource(R.drawable.groupcast_main_card_photo_p);
			}
			
			break;
		case DOCUMENT:
			mTitleBar.setBackgroundResource(R.drawable.groupcast_main_top_bg_blue);
			mActivityIcon.setBackgroundResource(R.drawable.groupcast_main_document);
			mActivityText.setText(R.string.tag_starting_share_doc);
			mNoItemText.setText(R.string.group_play_to_make_documents_button);
			mParticipantsContentCountImage.setBackgroundResource(R.drawable.groupcast_main_top_blue_bar);
			
            if (mIfLandscapeOrientation) {
            	mCardBackground.setImageResource(R.drawable.groupcast_main_card_document);
			} else {
				mCardBackground.setImageResource(R.drawable.groupcast_main_card_document_p);	
			}
			
			break;
		case UNKNOWN:
		default:
			break;
		}
	}
	
	/**
	 * Rows come from sharing_list_item, and the empty flag decides whether each row's icon is
	 * visible.
	 */
	private class ListItemAdapter extends ArrayAdapter<String> {

		/**
		 * Starts true and is switched by updateParticipants just before the list is refilled.
		 */
		boolean empty = true; 
		public ListItemAdapter(Context context) {
			super(context, R.layout.sharing_list_item);
		}
		
		public void setEmpty() {
			empty = true;
		}
		
		public void unSetEmpty() {
			empty = false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when ListView supplies one. Otherwise it inflates without
			// attaching, because ListView adds the row itself.
			View view = convertView;
			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.sharing_list_item, parent, false);
			}
			
			ImageView icon = (ImageView) view.findViewById(R.id.sharing_list_item_icon);
			TextView text = (TextView) view.findViewById(R.id.sharing_list_item_text);
			
			text.setText(getItem(position));
			
			if (empty)
				icon.setVisibility(View.GONE);
			else
				icon.setVisibility(View.VISIBLE);
			
			return view;
		}
	}
	
	/**
	 * Shows or hides the help image and the help text together. Both are null-checked, so this is
	 * safe to call before the views exist.
	 */
	public void setHelpVisibility(boolean bVisibility) {
		if (bVisibility == false) {
			if (null != mHelpImage) {
				mHelpImage.setVisibility(View.GONE);
			}
			if (null != mHelpTextSet) {
				mHelpTextSet.setVisibility(View.GONE);
			}
		} else {
			if (null != mHelpImage) {
				mHelpImage.setVisibility(View.VISIBLE);
			}
			if (null != mHelpTextSet) {
				mHelpTextSet.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Only has an effect once onCreateView has found the help text view.
	 */
	public void setHelpText(int resTextId) {
		if (null != mHelpText) {
			mHelpText.setText(resTextId);
		}
	}
	
	/**
	 * Returns null until onCreateView has run.
	 */
	public View getViewButton(){
		return mEnterButton;
	}
}
