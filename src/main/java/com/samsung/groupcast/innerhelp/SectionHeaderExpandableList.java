/*
 * Index of the help pages: an expandable list with one group whose children are the five items
 * built in onCreateView. A child click instantiates the fragment named by the package prefix plus
 * the item's class name, passes it the item's layout id, and swaps it in on the back stack.
 * Expanding a group posts a Collapser that closes the other groups and scrolls. The expanded state
 * of group 0 is saved and then reapplied in onResume.
 */
package com.samsung.groupcast.innerhelp;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.Logger;

import java.util.ArrayList;

public class SectionHeaderExpandableList extends Fragment
{
	/**
	 * Prefixed to an item's simple class name to give the full name Fragment.instantiate needs;
	 * CreateGroup becomes com.samsung.groupcast.innerhelp.CreateGroup.
	 */
	public static final String HELP_FRAGMENT_PATH_STR = "com.samsung.groupcast.innerhelp.";
	public static final String BUNDLE_KEY_EXPANDED_GROUP = "inner_help_expandablelist_argument:expanded";

	/**
	 * Handed by reference to the adapter, which reads it for every child row.
	 */
	public ArrayList<InnerHelpItem> innerHelpItems = new ArrayList<InnerHelpItem>();

	private SectionHeaderExpandableListAdapter mAdapter;
	private ExpandableListView mHeadersListView;

	/**
	 * Defaults to true, so the group opens the first time the list shows; onSaveInstanceState
	 * refreshes it from the list.
	 */
	private boolean mExpandedGroup = true;

	ExpandableListView.OnGroupExpandListener mOnGroupExpandListener = new ExpandableListView.OnGroupExpandListener() {
		@Override
		public void onGroupExpand(int groupPosition) {
			// Runs the Collapser 100 ms later on the list's message queue instead of inside the
			// expand callback.
			mHeadersListView.postDelayed(new Collapser(groupPosition), 100);
		}
	};

	/** Listener for mHeadersListView group click */
	private ExpandableListView.OnGroupClickListener mOnGroupClickListener = new ExpandableListView.OnGroupClickListener() {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			// Returning false leaves the click unhandled, so the list toggles the group itself.
			return false;
		}
	};

	/**
	 * One help page: the string id for the row title, the simple class name of the fragment to
	 * open, and the layout id handed to that fragment.
	 */
	class InnerHelpItem {
		int titleId;
		String fragmentName;
		int layoutId;
		
		InnerHelpItem(int titleId, String fragmentName, int layoutId) {
			this.titleId = titleId;
			this.fragmentName = fragmentName;
			this.layoutId = layoutId;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = null;

		result = inflater.inflate(R.layout.list_section_expandable, container, false);

		// The list is a field that outlives the view. Rebuilding the view after a back-stack pop
		// would otherwise append the five items a second time.
		innerHelpItems.clear();
		
		innerHelpItems.add(new InnerHelpItem(R.string.item_group_play_introduction, Introduction.class.getSimpleName(), R.layout.group_play_introduction));
		
		innerHelpItems.add(new InnerHelpItem(R.string.start_screen_create_group, CreateGroup.class.getSimpleName(), R.layout.group_play_create_group));
		innerHelpItems.add(new InnerHelpItem(R.string.start_screen_join, JoinGroup.class.getSimpleName(), R.layout.group_play_join_group));

		innerHelpItems.add(new InnerHelpItem(R.string.item_group_play_sharing_contents, SharingContents.class.getSimpleName(), R.layout.group_play_sharing_contents));
		innerHelpItems.add(new InnerHelpItem(R.string.tag_starting_share_music, MusicLiveShare.class.getSimpleName(), R.layout.group_play_music_sharing));


		mAdapter = new SectionHeaderExpandableListAdapter(innerHelpItems, getActivity());

		mHeadersListView = (ExpandableListView) result;
		mHeadersListView.setAdapter(mAdapter);
		mHeadersListView.setOnGroupClickListener(mOnGroupClickListener);

		mHeadersListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The adapter ignores groupPosition, so childPosition indexes innerHelpItems
				// directly.
				InnerHelpItem launchItem = (InnerHelpItem) mAdapter.getChild(groupPosition, childPosition);
				launchToFragment(launchItem);

				return true;
			}
		});

		mHeadersListView.setOnGroupExpandListener(mOnGroupExpandListener);

		Logger.d("[innerhelp]", "[SectionHeaderExpandableList] onCreateView");
		
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(BUNDLE_KEY_EXPANDED_GROUP)) {
				mExpandedGroup = savedInstanceState.getBoolean(BUNDLE_KEY_EXPANDED_GROUP, true);
	            Logger.d("[innerhelp]", "mExpandedGroup: " + mExpandedGroup);
			}
		}

		return result;
	}
	
	@Override
    public void onResume() {
	    super.onResume();
	    
	    Logger.d("[innerhelp]", "[SectionHeaderExpandableList] onResume");
	    Logger.d("[innerhelp]", "mExpandedGroup: " + mExpandedGroup);
	    
		// Group 0 is the only group the adapter reports. It is selected, then either expanded with
		// animation or collapsed, following the flag.
		mHeadersListView.requestFocus();
		
		if (mExpandedGroup) {
			mHeadersListView.setSelectedGroup(0);
			mHeadersListView.expandGroup(0, true);
		} else {
			mHeadersListView.setSelectedGroup(0);
			mHeadersListView.collapseGroup(0);
		}
    }
	
	protected void launchToFragment(InnerHelpItem item) {
	    // Once the fragment is detached there is no activity, and no transaction is made.
	    if (getActivity() != null) {
	    	Bundle bundle = new Bundle();
	    	bundle.putInt(HelpPageFragment.ARGUMENTS_LAYOUTID, item.layoutId);
	    	
	        Fragment fragment = Fragment.instantiate(getActivity(), HELP_FRAGMENT_PATH_STR + item.fragmentName, bundle);
	        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
	        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	        fragmentTransaction.replace(R.id.inner_help_fragment_container, fragment);
	        // This back-stack entry is what lets home and back in InnerHelpActivity return to this
	        // index.
	        fragmentTransaction.addToBackStack(null);
	        // Commits even after state has been saved, accepting that the transaction may be lost
	        // on restore.
	        fragmentTransaction.commitAllowingStateLoss();
	    }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// With no list view nothing is written, and a later onCreateView keeps the default of
		// true.
		if (mHeadersListView != null) {
			mExpandedGroup = mHeadersListView.isGroupExpanded(0);
			outState.putBoolean(BUNDLE_KEY_EXPANDED_GROUP, mExpandedGroup);
		}
		
		Logger.d("[innerhelp]", "[SectionHeaderExpandableList] onSaveInstanceState");
		Logger.d("[innerhelp]", "mExpandedGroup: " + mExpandedGroup);
	}
	
	/** Collapses every group except the opened one and scrolls it to the top */
	private class Collapser implements Runnable {
		private int mOpenedPosition = 0;

		public Collapser(int openedPosition) {
			super();
			mOpenedPosition = openedPosition;
		}

		@Override
		public void run() {
			// With the single group the adapter reports, count is 1 and the opened position is 0,
			// so the loop collapses nothing and only the scroll happens.
			int count = mAdapter.getGroupCount();

			for (int i = 0; i < count; i++) {
				if (i != mOpenedPosition) {
					mHeadersListView.collapseGroup(i);
				}
			}

			mHeadersListView.smoothScrollToPositionFromTop(mOpenedPosition, 0);
		}
	}
}
