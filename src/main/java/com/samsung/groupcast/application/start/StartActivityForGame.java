/*
 * A StartActivity variant for game launches that can present the start screen as a centered
 * overlay window with a license link, driven by intent extras. onCreate may show the disclaimer
 * and, for SDK launches, rearranges the inherited contentView. onResume closes the activity on an
 * "EXIT" extra, and onPause dismisses an open license dialog when the activity is finishing.
 */
package com.samsung.groupcast.application.start;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Preferences;
import com.samsung.groupcast.application.fragment.DisclaimerDialogFragment;
import com.samsung.groupcast.application.fragment.LicenseDialogFragment;
import com.samsung.groupcast.start.StartActivity;

public class StartActivityForGame extends StartActivity{

	private TextView licenses;		
	private	LicenseDialogFragment mLicenseDialogFragment;
	private static final String TAG_LICENSE_DIALOG_FRAGMENT = "LICENS_DIALOG_FRAGMENT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (App.isLollipop() && !App.isTablet())
        	this.setTheme(R.style.tag_GroupCastStartScreenThemeLight);
		
		
		// The disclaimer is tried only while the preference is false, and the inherited counter
		// goes up only when a dialog is actually shown.
		if (!Preferences.getDisclimerPreference() && DisclaimerDialogFragment.showIfNeeded(this, 1)) {
			mHowManyDisclaimerShowing++;
		}
		
		Intent startIntent = getIntent();
		// Uses a different key from IS_START_FROM_EXTERNAL; only this extra switches to the
		// overlay layout, and nothing changes when contentView is null.
		boolean IsStartFromExternal = startIntent.getBooleanExtra("APPLICATION_INTERFACE_IS_START_FROM_GPSDK", false);
		if(IsStartFromExternal && contentView != null)
		{
			Window window = getWindow();
			window.setGravity(Gravity.CENTER);
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			// The dim flag with an amount of 0 leaves whatever is behind the window fully visible.
			window.setDimAmount(0.0f);
			contentView.findViewById(R.id.setup_layout).setVisibility(View.GONE);
			contentView.findViewById(R.id.start_view_except_video).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.start_button_layout).setVisibility(View.VISIBLE);
			
			licenses = (TextView)contentView.findViewById(R.id.start_license_btn);
			 try {
				 SpannableString mySpannableString = new SpannableString(licenses.getText());
				 // Underlines the whole current text, from index 0 to its length; a failure only
				 // prints the stack trace and leaves the text plain.
				 mySpannableString.setSpan(new UnderlineSpan(),0,mySpannableString.length(), 0);
				 licenses.setText(mySpannableString);
			 }catch(Exception e) {
				 e.printStackTrace();
			 }
			 licenses.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					try {
				        mLicenseDialogFragment = new LicenseDialogFragment();
				        mLicenseDialogFragment.show(getFragmentManager(), TAG_LICENSE_DIALOG_FRAGMENT);
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
			// Set after the visibility changes so the window shows the rearranged view.
			window.setContentView(contentView);


		}
	}
	@Override
	protected void onResume() {
		super.onResume();

		// An intent carrying "EXIT" as true closes the activity as soon as it resumes.
		boolean isFinishStartActivity = getIntent().getBooleanExtra("EXIT", false);
		if(isFinishStartActivity)
			finish();
	}
	@Override
	protected void onPause() {
		super.onPause();
		
		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE); 
		// The second branch runs only when finishing with the screen off, and dismisses the
		// license dialog if one was ever opened.
		if(powerManager.isScreenOn() && isFinishing())
		{
			finish();
	        System.gc();
	        
		}
		else if(mLicenseDialogFragment != null && isFinishing()){
				mLicenseDialogFragment.dismiss();
		}

	}
	
	public void mOnClick(View v) {
		int id = v.getId();
		// Only btnCreate is handled, by the inherited createGroupHandler; any other view ID does
		// nothing.
		switch (id) {
		case R.id.btnCreate:
			createGroupHandler();	
			break;
		default:
			break;

		}		

	}
	
}
