/*
 * Hosts the help screens in one fragment container, starting with the SectionHeaderExpandableList
 * index. A child click there replaces the index with a help page pushed onto the back stack. The
 * action-bar home button pops that stack, or finishes the activity once the stack is empty. The
 * root fragment name is kept in saved state.
 */
package com.samsung.groupcast.innerhelp;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.utility.Verify;

public class InnerHelpActivity extends Activity {
	public static final String BUNDLE_KEY_FRAGMENT_NAME = "inner_help_argument:fragment_name";
	
	private String mFragmentName = null;
	
	/**
	 * Opens help through an implicit intent for the INNERHELP action, so the activity that opens
	 * is whichever one declares that action.
	 */
	public static void startActivityInnerHelp(final Activity caller) {
        Verify.notNull("caller", caller);
        
        final Intent intent = new Intent("com.samsung.groupcast.action.INNERHELP");
        caller.startActivity(intent);
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    Logger.d("[innerhelp]", "[InnerHelpActivity] onCreate");
	    
        setContentView(R.layout.inner_help_activity);
        
        getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.tag_menu_icon_help_title);
        getActionBar().setIcon(R.drawable.help_icon_menu);
        
        // On recreation the fragment manager restores the fragments itself, so only the name is
        // read back here; running the replace below would discard the restored page.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(BUNDLE_KEY_FRAGMENT_NAME)) {
                mFragmentName = savedInstanceState.getString(BUNDLE_KEY_FRAGMENT_NAME, (SectionHeaderExpandableList.class.getName()));
                
                Logger.d("[innerhelp]", "mFragmentName: " + mFragmentName);
            }
        } else {
            mFragmentName = SectionHeaderExpandableList.class.getName();
            // The index is not added to the back stack, so the stack is empty while the index
            // shows.
            Fragment fragment = Fragment.instantiate(this, mFragmentName, null);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.inner_help_fragment_container, fragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }
	
	@Override
	protected void onResume() {
	    Logger.d("[innerhelp]", "[InnerHelpActivity] onResume");
	    super.onResume();
	}

	@Override	
	public void onConfigurationChanged(Configuration newConfig) {
	    Logger.d("[innerhelp]", "[InnerHelpActivity] onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		    findViewById(R.id.inner_help_fragment_container).setBackgroundResource(R.drawable.help_main_bg_l);
		} else {
		    findViewById(R.id.inner_help_fragment_container).setBackgroundResource(R.drawable.help_main_bg);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(BUNDLE_KEY_FRAGMENT_NAME, mFragmentName);
		
		Logger.d("[innerhelp]", "[InnerHelpActivity] onSaveInstanceState");
		Logger.d("[innerhelp]", "mFragmentName: " + mFragmentName);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			try {
				// Help pages are pushed with addToBackStack, so an empty stack means the index is
				// showing and home leaves the activity.
				if (isStackEmpty()) {
					
					finish();
				} else {
					getFragmentManager().popBackStack();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			retval = true;
			break;
		default:
			break;
		}

		// Because of the short-circuit, super runs only for items other than home.
		return retval || super.onOptionsItemSelected(item);
	}
	
	protected final boolean isStackEmpty() {
		return getFragmentManager().getBackStackEntryCount() == 0;
	}
}
