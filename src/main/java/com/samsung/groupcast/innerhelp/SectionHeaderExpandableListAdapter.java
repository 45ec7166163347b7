/*
 * Adapter behind the help index. It reports one fixed group, titled with the app name and a
 * summary, whose children are the InnerHelpItem list passed in. Child calls go to an inner
 * BaseAdapter over that list, using childPosition and ignoring groupPosition, and every id equals
 * its position. A recycled view is reused only when its root id matches the row kind, with widget
 * references kept in a holder stored as the view tag. Backgrounds and dividers depend on the
 * expanded state and on where a child sits in the list.
 */
package com.samsung.groupcast.innerhelp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.groupcast.R;

import java.util.ArrayList;

public class SectionHeaderExpandableListAdapter extends BaseExpandableListAdapter {
    private LayoutInflater mInflater;
    private ChildAdapter mChildAdapter;

    public SectionHeaderExpandableListAdapter(ArrayList<SectionHeaderExpandableList.InnerHelpItem> items, Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The item list is shared with the fragment, not copied.
        mChildAdapter = new ChildAdapter(context, items);
    }

    // Child
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // There is only one group, so groupPosition is not needed; ArrayList.get throws for a
        // position outside the list.
        return mChildAdapter.getItem(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return (long) childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return mChildAdapter.getView(childPosition, convertView, parent);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mChildAdapter.getCount();
    }

    // Group
    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        // The fragment and the Collapser address this single group as index 0.
        return 1;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return (long) groupPosition;
    }

    @Override
    @SuppressLint("CutPasteId")
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        View result = null;

        // Only a group root that carries a holder is reused; any other view, such as a child row,
        // leads to a fresh inflate.
        if (convertView != null && convertView.getTag() != null && convertView.getId() == R.id.expandable_section_group) {
            result = convertView;
            holder = (GroupViewHolder) result.getTag();

        } else {
            holder = new GroupViewHolder();
            result = mInflater.inflate(R.layout.list_section_expandable_group_item, parent, false);

            holder.Title = (TextView) result.findViewById(R.id.header_title);
            holder.FoldIndicator = (ImageView) result.findViewById(R.id.help_page_group_item_fold);
            holder.Summary = (TextView) result.findViewById(R.id.header_summary);

            result.setTag(holder);
        }
        
        
        // When open, the row shows the open fold icon and the expanded background; when closed, it
        // shows the close icon and the plain selector.
        if (isExpanded) {
        	holder.FoldIndicator.setBackgroundResource(R.drawable.expandable_fold_open_btn);
        	result.setBackgroundResource(R.drawable.section_list_group_selector_expanded);
        } else {
            holder.FoldIndicator.setBackgroundResource(R.drawable.expandable_fold_close_btn);
            result.setBackgroundResource(R.drawable.section_item_selector);
        }
        
        holder.Title.setText(R.string.tag_app_name_groupplay_englishOnly);
        
        holder.Summary.setVisibility(View.VISIBLE);
        holder.Summary.setText(R.string.section_group_play_summary);


        return result;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, and the fragment rebuilds the items in the same order each time, so
        // each position keeps its id.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private class ChildAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<SectionHeaderExpandableList.InnerHelpItem> arrayItems;

        public ChildAdapter(Context context, ArrayList<SectionHeaderExpandableList.InnerHelpItem> items) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Stores the caller's list itself, so changes the fragment makes to it appear on the
            // next getView.
            arrayItems = items;
        }

        @Override
        public int getCount() {
            return arrayItems.size();
        }

        @Override
        public Object getItem(int position) {
            return arrayItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChildViewHolder holder;
            View result = null;

            // Child rows are reused only when the root id is that of the child item layout.
            if (convertView != null 
            		&& convertView.getId() == R.id.expandable_section_child) {
                result = convertView;
                holder = (ChildViewHolder) result.getTag();

            } else {
                holder = new ChildViewHolder();
                result = mInflater.inflate(R.layout.list_section_expandable_child_item, parent, false);

                holder.Title = (TextView) result.findViewById(R.id.header_title);
                holder.DeviderTop = (ImageView) result.findViewById(R.id.expandable_section_child_divider_top);
                holder.Devider = (ImageView) result.findViewById(R.id.expandable_section_child_divider);
                result.setTag(holder);
            }
            
            if (arrayItems.get(position) != null) {
                holder.Title.setText(arrayItems.get(position).titleId);
            }
			
			// Only the first child shows the top divider. The last child gets the bottom selector
			// and no lower divider, and every other child gets the middle selector with a divider.
			// With five items: 0 has the top divider and the middle look, 1 to 3 have the middle
			// look, and 4 has the bottom look.
			if (position == 0) {
				holder.DeviderTop.setVisibility(View.VISIBLE);
			} else {
				holder.DeviderTop.setVisibility(View.GONE);
			}
			
            if (position == getCount() - 1) {
				result.setBackgroundResource(R.drawable.section_list_child_bottom_selector);
				holder.Devider.setVisibility(View.GONE);
			} else {
				result.setBackgroundResource(R.drawable.section_list_child_middle_selector);
				holder.Devider.setVisibility(View.VISIBLE);
			}
            
            return result;
        }

	    /**
	     * Holds the child row widgets found at inflate time, so rebinding a recycled row skips
	     * findViewById.
	     */
	    private class ChildViewHolder {
			TextView Title;
			ImageView Devider;
			ImageView DeviderTop;
	    };
    }

    /**
     * Holds the group row widgets found at inflate time for reuse through the view tag.
     */
    private class GroupViewHolder {
		TextView Title;
		ImageView FoldIndicator;
		TextView Summary;
    };
}
