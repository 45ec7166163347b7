/*
 * One page of the start screen, chosen by a position stored in the fragment arguments. Position 1
 * shows the terms and privacy text with an agree checkbox. Its changes play a click sound and
 * reach the host activity through DisclaimerFragmentCheckedListener. Any other position inflates
 * the plain start layout. The host is bound as listener in onAttach, so it must implement the
 * interface whenever this page is shown.
 */
package com.samsung.groupcast.application.start;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;

public class StartFragment extends Fragment {

	private Button mButton;
	private TextView mTextView;
	private CheckBox mCheckBox;
	private EditText mDeviceName;

	int mPosition;

	private String mBandTargetSSID;
	private String mBandPassphrase;
	private static boolean mNfcConnectOngoing = false;

	private int mHowManyDisclaimerShowing;

	DisclaimerFragmentCheckedListener disclaimerCheckedListener;

	// Container activity receives disclaimer checkbox changes through this interface
	public interface DisclaimerFragmentCheckedListener {		
		/**
		 * Receives the new checked state each time the agree checkbox changes.
		 */
		public void isDisclaimerFragmentChecked(boolean isChecked);	
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Use the container activity as the callback if it implements the interface
		try {
			// If the activity does not implement the interface, the exception is swallowed and the
			// listener stays null.
			disclaimerCheckedListener = (DisclaimerFragmentCheckedListener)activity;
		} catch (ClassCastException e) {
		}
	}

	/**
	 * Storing the position in the arguments bundle rather than a constructor lets the framework
	 * restore it when the fragment is recreated.
	 */
	public static StartFragment newInstance(int position) {
		StartFragment f = new StartFragment();

		// Supply index input as an argument
		Bundle args = new Bundle();
		args.putInt("item_position", position);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Missing arguments make the position default to 1, the disclaimer page.
		super.onCreate(savedInstanceState);
		// Retrieve the position from argument
		mPosition = getArguments() != null ? getArguments().getInt("item_position") : 1;
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;
		// For example, position 0 or 5 inflates start_fragment; only 1 builds the disclaimer page.
		switch(mPosition) {
		case 0 :
			v = inflater.inflate(R.layout.start_fragment, container, false);
			break;
		case 1:
			v = inflater.inflate(R.layout.start_disclaimer_fragment, container, false);
			mTextView = (TextView) v.findViewById(R.id.welcome_text);
			// Joins ten terms strings, a blank line, then five privacy policy strings into one
			// block, with no separators beyond what the strings themselves hold.
			mTextView.setText(App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_1) + 
					App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_2) + 
					App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_3) + 
					App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_4) + 
					App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_5) + 
					App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_6) +
					App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_7) + 
					App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_8) + 
					App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_9) + 
					App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_10) 
					+ "\n\n" + App.getSanitizedString(R.string.group_play_privacy_policy_msg_1)
					+ App.getSanitizedString(R.string.group_play_privacy_policy_msg_2)
					+ App.getSanitizedString(R.string.group_play_privacy_policy_msg_3)
					+ App.getSanitizedString(R.string.group_play_privacy_policy_msg_4)
					+ App.getSanitizedString(R.string.group_play_privacy_policy_msg_5)
					);	
			mCheckBox = (CheckBox)v.findViewById(R.id.agree);
			mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					onCheckBoxCheckChanged();
					// Calls the listener with no null check, so for this page the host must
					// implement the interface.
					disclaimerCheckedListener.isDisclaimerFragmentChecked(isChecked);
				}

			});
			
			break;
		default:
			v = inflater.inflate(R.layout.start_fragment, container, false);
			break;
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	private void onCheckBoxCheckChanged() {
		// Plays the click effect explicitly on every change, including programmatic setChecked
		// calls, since the listener fires for those too.
		mCheckBox.playSoundEffect(SoundEffectConstants.CLICK);
	}
	
}
