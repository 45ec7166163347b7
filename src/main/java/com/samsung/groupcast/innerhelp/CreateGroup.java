/*
 * Help page for creating a group. The base classes inflate the layout given in the arguments and
 * attach this class's listener to the try-it button, and then this class fills two list items with
 * sanitized strings. A click starts an activity for the shared help action, with the screen extra
 * set to create_group.
 */
package com.samsung.groupcast.innerhelp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;

public class CreateGroup extends HelpPageStartNowTryIt {
	/**
	 * Created with the object, so it already exists when the base onCreateView asks for it through
	 * getTryItOnClickListener.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent mIntent = new Intent(HELP_INTENT_TRY_ACTION);
            mIntent.putExtra(HELP_EXTRA_KEY, "create_group");
            startActivity(mIntent);
        }
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container, savedInstanceState);
		
		TextView tvItem1 = (TextView) result.findViewById(R.id.help_list_item_1);
		TextView tvItem2 = (TextView) result.findViewById(R.id.help_list_item_2);
		
		// The layout comes from the arguments and may lack either item, so each one is set only if
		// it is found.
		if (tvItem1 != null) {
		    tvItem1.setText(App.getSanitizedString(R.string.group_play_to_start_new_group_press_button));
		}
		
		if (tvItem2 != null) {
		    tvItem2.setText(App.getSanitizedString(R.string.group_play_your_device_set_as_ap));
		}
		
		return result;
	}

    @Override
    public final View.OnClickListener getTryItOnClickListener() {
        return mOnClickListener;
    }
}
