/*
 * Shows one help page whose layout resource id comes from saved state or from the fragment
 * arguments. It falls back to the introduction layout when neither gives a positive id. The
 * resolved id is written back in onSaveInstanceState, so a recreated fragment inflates the same
 * page. Subclasses call onCreateView first and then work on the view it returns.
 */
package com.samsung.groupcast.innerhelp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.Logger;

public class HelpPageFragment extends Fragment {
	public static final String ARGUMENTS_LAYOUTID = "page_fragment_argument:layout_id";

	/**
	 * -1 means no layout has been chosen yet; any value of zero or below triggers the fallback in
	 * onCreateView.
	 */
	private int mActivityLayoutId = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = null;

		Logger.d("[innerhelp]", "[HelpPageFragment] onCreateView");
		// Saved state wins over the arguments. After recreation the saved id is used, and that id
		// already includes the fallback, so a fragment started with no arguments is restored as
		// the introduction page.
		if (savedInstanceState != null) {
			Logger.d("[innerhelp]", "[HelpPageFragment] savedInstanceState");
			if (savedInstanceState.containsKey(ARGUMENTS_LAYOUTID)) {
				mActivityLayoutId = savedInstanceState.getInt(ARGUMENTS_LAYOUTID, -1);
			}
		} else {
			Bundle args = getArguments();
			if (args != null) {
				Logger.d("[innerhelp]", "[HelpPageFragment] Bundle");
				if (args.containsKey(ARGUMENTS_LAYOUTID)) {
					mActivityLayoutId = args.getInt(ARGUMENTS_LAYOUTID, -1);
				}
			}
		}
		
		if (mActivityLayoutId <= 0) {
		    Logger.d("[innerhelp]", "mActivityLayoutId: " + mActivityLayoutId);
		    
		    // No layout given: fall back to the introduction page
			mActivityLayoutId = R.layout.group_play_introduction;
		}

		result = inflater.inflate(mActivityLayoutId, container, false);

		return result;
	}
	
	@Override
	public void onResume() {
	    Logger.d("[innerhelp]", "[HelpPageFragment] onResume");
	    super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.d("[innerhelp]", "[HelpPageFragment] onSaveInstanceState");
		super.onSaveInstanceState(outState);
		outState.putInt(ARGUMENTS_LAYOUTID, mActivityLayoutId);
	}
}
