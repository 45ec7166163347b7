/*
 * Base for help pages that have a try-it button. After HelpPageFragment inflates the page, the
 * listener a subclass returns from getTryItOnClickListener is attached to button_start_try_it. The
 * two constants are the intent action and the extra key that subclasses use to start a try-it
 * screen.
 */
package com.samsung.groupcast.innerhelp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.groupcast.R;

public abstract class HelpPageStartNowTryIt extends HelpPageFragment {
    public static final String HELP_INTENT_TRY_ACTION = "com.samsung.groupcast.action.HELP";
    public static final String HELP_EXTRA_KEY = "help_screen";
    
	protected abstract View.OnClickListener getTryItOnClickListener();
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View result = super.onCreateView(inflater, container, savedInstanceState);
	    
	    View startNowButton = result.findViewById(R.id.button_start_try_it);
        // Layouts without the button are left unwired.
        if (startNowButton != null) {
            startNowButton.setOnClickListener(getTryItOnClickListener());
        }
        
        return result;
	}
}
