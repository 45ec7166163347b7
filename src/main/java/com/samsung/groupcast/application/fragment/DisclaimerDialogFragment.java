/*
 * Shows a notice dialog of one of nine kinds, chosen by a TYPE_ index that also picks the notice's
 * skip key in KEY_SKIP_TYPE. showIfNeeded checks the stored preferences and any dialog already
 * shown under the fragment tag. It then sets the title, message, layout and type and shows the
 * fragment. onCreate restores those fields after recreation, and onCreateDialog rebuilds the text
 * from mType, adds a checkbox and buttons, and wires them to Preferences and to the hosting
 * Activity, cast to Delegate. onCancel and onDismiss report back to that Delegate, and onDismiss
 * stores the skip preference when the checkbox is ticked.
 */
package com.samsung.groupcast.application.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.Preferences;
import com.samsung.groupcast.start.StartActivity;
import com.samsung.groupcast.utility.StringTools;

public class DisclaimerDialogFragment extends DialogFragment {
	
	/**
	 * Implemented by the hosting Activity, which getDelegate casts to this interface.
	 * doUpdateFromDisclaimer is called only when that Activity is a StartActivity. The boolean of
	 * onDisclaimerDialogDismissed is true after Cancel or Disagree and after cancelling a
	 * mandatory notice, and false in every other case.
	 */
	public interface Delegate {
		public void doUpdateFromDisclaimer();
		public void onDisclaimerDialogDismissed(DisclaimerDialogFragment dialog, boolean dontCloseActivity);
	}
	
	/**
	 * Type values double as indexes into KEY_SKIP_TYPE, so both lists must stay aligned in order
	 * and count, nine entries each.
	 */
	public static final int TYPE_SCURITY_ADVICE = 0;
	public static final int TYPE_LEGAL_RESONSIBILITY = 1;
	public static final int TYPE_HOTSPOT_EXPENDS_MORE_BATTERY = 2;
	public static final int TYPE_HOW_TO_CONNECT_USING_NFC = 3;
	public static final int TYPE_DEVICE_DOESNT_SUPPORT_NFC = 4;
	public static final int TYPE_CANT_ACCESS_INTERNET = 5;
	public static final int TYPE_DATA_IS_COLLECTED_BY_SERVER = 6;
    public static final int TYPE_CHN_CONNECT_TO_WLAN = 7;
    public static final int TYPE_CHN_CONNECT_VIA_MOBILE_NETWORKS = 8;
	
	/**
	 * Holds the preference key for each type and is read through getKey and showIfNeeded. An index
	 * outside 0..8 throws ArrayIndexOutOfBoundsException.
	 */
	public static final String[] KEY_SKIP_TYPE = new String[] {
			"SKIP_SCURITY_ADVICE_DISCLAIMER", "SKIP_LEGAL_RESONSIBILITY_DISCLAIMER",
			"SKIP_HOTSPOT_EXPENDS_MORE_BATTERY_DISCLAIMER", "SKIP_HOW_TO_CONNECT_USING_NFC_DISCLAIMER",
			"SKIP_DEVICE_DOESNT_SUPPORT_NFC", "SKIP_CANT_ACCESS_INTERNET", "SKIP_DATA_IS_COLLECTED_BY_SERVER",
            "SKIP__CHN_CONNECT_TO_WLAN", "SKIP_CHN_CONNECT_VIA_MOBILE_NETWORKS"
	};
	
	
	private static final String KEY_DISCLAIMER_TITLE = "DISCLAIMER_TITLE";
	private static final String KEY_DISCLAIMER_MESSAGE = "DISCLAIMER_MESSAGE";
	private static final String KEY_DISCLAIMER_VIEW = "DISCLAIMER_VIEW";
	private static final String KEY_DISCLAIMER_TYPE = "DISCLAIMER_TYPE";
	
	private static final String DISCLAIMER_DIALOG_FRAGMENT_TAG = "DisclaimerDialogFragment";
	
	private String mTitle;
	private String mCheckBoxText;
	private String mMessage;
	private View mView;
	/**
	 * 0 means no custom layout. onSaveInstanceState does not store it and onCreateDialog does not
	 * inflate it.
	 */
	private int mViewID = 0;
	/**
	 * 999 marks that no type is set. No switch case matches it and onSaveInstanceState skips it.
	 */
	private int mType = 999;
	/**
	 * Day count passed with the skip key in onDismiss. It stays -1 unless setDuration or the Agree
	 * button changes it.
	 */
	private int mSeveralDays = -1;
	private CheckBox mCheckBox;
	/**
	 * Set by onCancel so that the onDismiss that follows a cancel does not store the skip
	 * preference.
	 */
	private boolean mWasCancelled;

	/**
	 * Returns false only when the notice is already skipped or confirmed. It returns true when one
	 * is already showing or has just been shown. For example, type 2 with neither preference set
	 * and no tagged fragment builds the battery message, shows it and returns true.
	 */
	public static boolean showIfNeeded(Activity activity, int type) {
		// the user already chose to not see the disclaimer
		if(Preferences.getSkipDisclaimerNotificationPreferenceDynamically(KEY_SKIP_TYPE[type]) ||
                Preferences.getDisclaimerConfirmed(type)){
			return false;
		}
		// a disclaimer dialog is already showing
		if(activity.getFragmentManager().findFragmentByTag(DISCLAIMER_DIALOG_FRAGMENT_TAG) != null){
			return true;
		}
		
        DisclaimerDialogFragment fragment = DisclaimerDialogFragment.newInstance();
		switch(type){
		case TYPE_SCURITY_ADVICE:
			fragment.setMessage(App.getSanitizedString(R.string.tag_presentation_security_advice));
			break;
		case TYPE_LEGAL_RESONSIBILITY:  //Legal responsibility of results
				fragment.setTitle(activity.getString(R.string.tag_disclaimer_title));
				fragment.setMessage(App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_1)
						+ App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_2)
						+ App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_3)
						+ App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_4)
						+ App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_5)
						+ App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_6)
						+ App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_7)
						+ App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_8)
						+ App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_9)
						+ App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_10)
						+ "\n\n"
						+ App.getSanitizedString(R.string.group_play_privacy_policy_msg_1)
						+ App.getSanitizedString(R.string.group_play_privacy_policy_msg_2)
						+ App.getSanitizedString(R.string.group_play_privacy_policy_msg_3)
						+ App.getSanitizedString(R.string.group_play_privacy_policy_msg_4)
						+ App.getSanitizedString(R.string.group_play_privacy_policy_msg_5));
			break;
		case TYPE_HOTSPOT_EXPENDS_MORE_BATTERY:
			fragment.setMessage(App.getSanitizedString(R.string.tag_disclaimer_hotspot_expend_more_battery_message));
			break;
		case TYPE_HOW_TO_CONNECT_USING_NFC:
            fragment.setTitle(App.getSanitizedString((R.string.start_screen_description_target)));
            // The NFC guide uses its own layout instead of a message, so onCreateDialog inflates
            // that layout and does not use the default text view.
            fragment.setCustomViewId(R.layout.dialog_fragment_nfc_guide_info);
			break;
		case TYPE_DEVICE_DOESNT_SUPPORT_NFC:
		    fragment.setTitle(App.getSanitizedString((R.string.start_screen_description_target)));
			fragment.setMessage(activity.getString(R.string.mobile_ap_info_dialog_body));
			break;
		case TYPE_CANT_ACCESS_INTERNET:
			fragment.setMessage(activity.getString(R.string.tag_disclaimer_cant_access_internet));
            fragment.setCheckBoxText(activity.getString(R.string.tag_presentation_security_dont_show_again));
			break;
		case TYPE_DATA_IS_COLLECTED_BY_SERVER:
            fragment.setTitle(activity.getString(R.string.tag_disclaimer_title));
			fragment.setMessage(App.getSanitizedString(R.string.tag_disclaimer_data_collected));
            fragment.setCheckBoxText(activity.getString(R.string.tag_presentation_security_dont_show_again));
        case TYPE_CHN_CONNECT_TO_WLAN:
            fragment.setTitle(activity.getString(R.string.connect_via_wlan));
            fragment.setMessage(App.getSanitizedString(R.string.connect_to_wlan_continue));
            fragment.setCheckBoxText(activity.getString(R.string.tag_presentation_security_dont_show_again));
            break;
        case TYPE_CHN_CONNECT_VIA_MOBILE_NETWORKS:
            fragment.setTitle(activity.getString(R.string.connect_via_mobile_network));
            fragment.setMessage(App.getSanitizedString(R.string.connect_via_mobile_network_wlan));
            fragment.setCheckBoxText(activity.getString(R.string.tag_presentation_security_dont_show_again));
            break;
		default:
			break;
		}
		// onCreateDialog runs after show, so the type set here is what decides the text it
		// rebuilds and the buttons it adds.
		fragment.setType(type);
		fragment.show(activity.getFragmentManager(), DISCLAIMER_DIALOG_FRAGMENT_TAG);
		
		return true;
	}
	
	/**
	 * Passes -1, which matches no TYPE_ constant, as the type.
	 */
	public static void clearConfirms(){
		Preferences.setDisclaimerConfirmed(-1);
	}

	/**
	 * An empty argument Bundle is attached. All state is kept in fields and in the saved-instance
	 * Bundle.
	 */
	public static DisclaimerDialogFragment newInstance() {
        DisclaimerDialogFragment fragment = new DisclaimerDialogFragment();

		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.d(getClass().getName(), "[onCreate]");
		super.onCreate(savedInstanceState);
		// Only the fields written by onSaveInstanceState come back. Checkbox text, a custom View
		// and the duration are not restored, so after recreation they fall back to their defaults.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_DISCLAIMER_TITLE)) {
				mTitle = savedInstanceState.getString(KEY_DISCLAIMER_TITLE);
			}
			if (savedInstanceState.containsKey(KEY_DISCLAIMER_MESSAGE)) {
				mMessage = savedInstanceState.getString(KEY_DISCLAIMER_MESSAGE);
			}
			if (savedInstanceState.containsKey(KEY_DISCLAIMER_VIEW)) {
				mViewID = savedInstanceState.getInt(KEY_DISCLAIMER_VIEW);
			}
			if (savedInstanceState.containsKey(KEY_DISCLAIMER_TYPE)) {
				mType = savedInstanceState.getInt(KEY_DISCLAIMER_TYPE);
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Logger.d(getClass().getName(), "[onCreateDialog]");
		
		// Title and message are recomputed from mType on every dialog creation, so they override
		// text restored from state for the types handled here. Types 7 and 8 fall to default and
		// keep the title and message set before show or restored in onCreate.
		switch(mType){
		case TYPE_SCURITY_ADVICE:
			setMessage(App.getSanitizedString(R.string.tag_presentation_security_advice));
			break;
		case TYPE_LEGAL_RESONSIBILITY:  //Legal responsibility of results
				setTitle(getString(R.string.tag_disclaimer_title));
				setMessage(App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_1)
						+ App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_2)
						+ App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_3)
						+ App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_4)
						+ App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_5)
						+ App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_6)
						+ App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_7)
						+ App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_8)
						+ App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_9)
						+ App.getSanitizedString(R.string.group_play_terms_and_conditions_msg_10)
						+ "\n\n"
						+ App.getSanitizedString(R.string.group_play_privacy_policy_msg_1)
						+ App.getSanitizedString(R.string.group_play_privacy_policy_msg_2)
						+ App.getSanitizedString(R.string.group_play_privacy_policy_msg_3)
						+ App.getSanitizedString(R.string.group_play_privacy_policy_msg_4)
						+ App.getSanitizedString(R.string.group_play_privacy_policy_msg_5));
				break;
		case TYPE_HOTSPOT_EXPENDS_MORE_BATTERY:
			setMessage(App.getSanitizedString(R.string.tag_disclaimer_hotspot_expend_more_battery_message));
			break;
		case TYPE_HOW_TO_CONNECT_USING_NFC:
			setTitle(App.getSanitizedString((R.string.start_screen_description_target)));
			break;
		case TYPE_DEVICE_DOESNT_SUPPORT_NFC:
            setTitle(App.getSanitizedString((R.string.start_screen_description_target)));
			setMessage(getString(R.string.mobile_ap_info_dialog_body));
			break;
		case TYPE_CANT_ACCESS_INTERNET:
			setMessage(getString(R.string.tag_disclaimer_cant_access_internet));
			break;
		case TYPE_DATA_IS_COLLECTED_BY_SERVER:
            setTitle(getString(R.string.tag_disclaimer_title));
			setMessage(App.getSanitizedString(R.string.tag_disclaimer_data_collected));
			break;
		default:
			break;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// A null or empty title falls back to the security-advice title.
		if (mTitle != null && !mTitle.equals(""))
			builder.setTitle(mTitle);
		else
			builder.setTitle(getString(R.string.tag_presentation_security_advice_title));
		// A layout id takes priority over a View given with setCustomView, because the inflated
		// view replaces mView.
		if (mViewID != 0) {
			mView = getActivity().getLayoutInflater().inflate(mViewID, null);
		}
		View customView;
		// The default layout holds the message text and the checkbox. A custom layout must also
		// contain a view with id dont_show_again_checkbox, because the code below uses it
		// directly.
		if (mView == null) {
			customView = getActivity().getLayoutInflater().inflate(R.layout.tag_fragment_disclaimer, null);

			if (mMessage == null || mMessage.equals("")) {
				Logger.dx(getClass(), "onCreateDialog", "There isn't any message");
			}
			
			TextView messageTextView = (TextView) customView.findViewById(R.id.welcome_text);
			if (App.isLollipop() && !App.isTablet()) {
				messageTextView.setTextColor(App.getInstance().getResources().getColor(R.color.tag_text_black_1));
			}
			messageTextView.setText(mMessage);
		}
		else
			customView = mView;
		
		mCheckBox = (CheckBox) customView.findViewById(R.id.dont_show_again_checkbox);
		// Every type except legal responsibility gets a don't-show-again checkbox. The legal
		// notice hides the checkbox and offers Agree and Disagree instead.
		if(mType != TYPE_LEGAL_RESONSIBILITY){
	        if(mCheckBoxText != null){
	            mCheckBox.setText(mCheckBoxText);
	        }else{
	            mCheckBox.setText(getActivity().getString(R.string.tag_presentation_security_dont_show_again));
	        }
	        StringTools.setTypeFace(mCheckBox, "ROBOTO_LIGHT");
	
			mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					onCheckBoxCheckChanged();
				}
			});
			// The two connection notices get Cancel and OK. All other types get a single neutral
			// OK that records the confirmation for mType.
			if(mType == TYPE_CHN_CONNECT_TO_WLAN || mType == TYPE_CHN_CONNECT_VIA_MOBILE_NETWORKS){
				builder.setNegativeButton(App.getSanitizedString(R.string.tag_cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Unticks the box so that onDismiss stores no skip key for this notice.
						if(mCheckBox != null)
							mCheckBox.setChecked(false);
						if(getDelegate() != null){
							getDelegate().onDisclaimerDialogDismissed(DisclaimerDialogFragment.this, true);
						}
					}
				});
			}else{
				
			builder.setNeutralButton(App.getSanitizedString(R.string.tag_ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Preferences.setDisclaimerConfirmed(mType);
					dialog.dismiss();
				}
			});
			}
			if(mType == TYPE_CHN_CONNECT_TO_WLAN || mType == TYPE_CHN_CONNECT_VIA_MOBILE_NETWORKS){

				builder.setPositiveButton(App.getSanitizedString(R.string.tag_ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The confirmation is stored only when the box is ticked, but
						// setDisclimerPreference(true) is called on every OK.
						if(mCheckBox.isChecked()){
							Preferences.setDisclaimerConfirmed(mType);
						}
						Preferences.setDisclimerPreference(true);
						if(getDelegate() != null){
						    if(getDelegate() != null && getDelegate() instanceof StartActivity){
						        getDelegate().doUpdateFromDisclaimer();
						    }
						}
						dialog.dismiss();
					}
				});
			}
		}else{
			mCheckBox.setVisibility(View.GONE);
			builder.setPositiveButton(App.getSanitizedString(R.string.agree), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Large duration so the skip written in onDismiss effectively never expires;
					// the hidden checkbox is checked so that onDismiss stores it.
					mSeveralDays = 100000;
					mCheckBox.setChecked(true);
					Preferences.setDisclaimerConfirmed(mType);
					dialog.dismiss();
					
				}
			});
			// Unticks the box so that onDismiss stores no skip, then reports the dismissal to the
			// Delegate with dontCloseActivity passed as true.
			builder.setNegativeButton(App.getSanitizedString(R.string.disagree), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					if(mCheckBox != null)
						mCheckBox.setChecked(false);
					if(getDelegate() != null){
						getDelegate().onDisclaimerDialogDismissed(DisclaimerDialogFragment.this, true);
					}
					
				}
			});
			
			TextView messageTextView = (TextView) customView.findViewById(R.id.welcome_text);
			if (App.isLollipop() && !App.isTablet()) {
				messageTextView.setTextColor(App.getInstance().getResources().getColor(R.color.tag_text_black_1));
			}
			// Gives the message the bottom margin of the hidden checkbox, so the space below the
			// text matches the other notices.
			LinearLayout.LayoutParams l = (LinearLayout.LayoutParams)mCheckBox.getLayoutParams();
			LinearLayout.LayoutParams li = (LinearLayout.LayoutParams)messageTextView.getLayoutParams();
			li.bottomMargin = l.bottomMargin;
			messageTextView.setLayoutParams(li);
		}
		builder.setView(customView);

		AlertDialog dialog = builder.create();
		return dialog;
	}
	
	@Override
	public void onStart() {
		Logger.logCallerInfo("---");
		super.onStart();
		// Runs once the dialog's views exist, so welcome_text can be found and its text sanitized
		// and restyled.
		sanitizeViews();
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // The legal notice moves focus to Agree. Types 3 to 6 reset the checkbox label to the
        // default text, replacing any text set through setCheckBoxText.
        switch(mType){
        case TYPE_LEGAL_RESONSIBILITY:
            AlertDialog ad = (AlertDialog) getDialog();
            ad.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
            return;
         case TYPE_HOW_TO_CONNECT_USING_NFC:
	         mCheckBox.setText(R.string.tag_presentation_security_dont_show_again);
	         return;
         case TYPE_DEVICE_DOESNT_SUPPORT_NFC:
	         mCheckBox.setText(R.string.tag_presentation_security_dont_show_again);
	         return;
         case TYPE_CANT_ACCESS_INTERNET:
	         mCheckBox.setText(R.string.tag_presentation_security_dont_show_again);
	         return;
         case TYPE_DATA_IS_COLLECTED_BY_SERVER:
	         mCheckBox.setText(R.string.tag_presentation_security_dont_show_again);
	         return;
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Empty strings and the defaults 0 and 999 are not saved, so onCreate leaves those fields
		// at their initial values.
		if (mTitle != null && !mTitle.equals("")) {
			outState.putString(KEY_DISCLAIMER_TITLE, mTitle);
		}
		if (mMessage != null && !mMessage.equals("")) {
			outState.putString(KEY_DISCLAIMER_MESSAGE, mMessage);
		}
		if (mViewID != 0) {
			outState.putInt(KEY_DISCLAIMER_VIEW, mViewID);
		}
		if(mType != 999){
			outState.putInt(KEY_DISCLAIMER_TYPE, mType);
		}
	}

	/**
	 * Called on Back or a touch outside the dialog. Mandatory types 0 and 1 report true and the
	 * others report false. The dialog then dismisses too, so onDismiss reports false a second
	 * time.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		mWasCancelled = true;
		if (getDelegate() != null) {
			if(isMandatoryInformation()){
				getDelegate().onDisclaimerDialogDismissed(this, true);
			}else{				
				getDelegate().onDisclaimerDialogDismissed(this, false);
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		// Nothing is stored or reported once the fragment is no longer attached to an Activity.
		if (getActivity() != null) {
			if(!mWasCancelled && getKey(mType) != null
					&& mCheckBox.isChecked()) {
				// With the default mSeveralDays, the key is stored with -1 as its duration. After
				// Agree it is stored with 100000.
				Preferences.setSkipDisclaimerNotificationPreference(mSeveralDays, getKey(mType));
			}
			if (getDelegate() != null) {
				getDelegate().onDisclaimerDialogDismissed(this, false);
			}
		}
	}

	/**
	 * The hosting Activity must implement Delegate, or this cast throws ClassCastException. It
	 * returns null when the fragment is detached.
	 */
	private Delegate getDelegate() {
		return ((Delegate)getActivity());
	}
	
	private void onCheckBoxCheckChanged() {
		mCheckBox.playSoundEffect(SoundEffectConstants.CLICK);
	}
	
	private void sanitizeViews() {
		if (getDialog() != null) {
			TextView msgView = (TextView) getDialog().findViewById(R.id.welcome_text);
			// A layout without welcome_text leaves msgView null and is skipped.
			if (msgView != null && App.isLollipop() && !App.isTablet()) {
				msgView.setTextColor(App.getInstance().getResources().getColor(R.color.tag_text_black_1));
			}
			if (msgView != null) {
				// Passes the text that is shown through App.getSanitizedString again, this time by
				// string rather than by resource id.
				msgView.setText(App.getSanitizedString(msgView.getText().toString()));
				StringTools.setTypeFace(msgView, "ROBOTO_LIGHT");
			}
		}
	}
	
	public void setTitle(CharSequence title) {
		mTitle = (String) title;
	}

	/**
	 * The cast needs a String. Any other CharSequence throws ClassCastException.
	 */
	public void setCheckBoxText(CharSequence title) {
		mCheckBoxText = (String) title;
	}
	
	public void setMessage(CharSequence text) {
		mMessage = (String) text;
	}
	
	public void setType(int index){
		mType = index;
	}
	public void setCustomViewId(int id) {
		mViewID = id;
	}
	
	public void setCustomView(View view) {
		mView = view;
		// Clears any layout id set earlier, so onCreateDialog uses this view.
		mViewID = 0;
	}
	
	private String getKey(int index){
		return KEY_SKIP_TYPE[index];
	}
	/**
	 * Appends after a blank line only when a message is already set. With mMessage null, the text
	 * is dropped.
	 */
	public void addMessage(CharSequence text) {
		if (mMessage != null)
			mMessage += "\r\n\r\n"+(String)text;
	}
		
	/**
	 * The value is kept only in memory, so it is lost if the fragment is recreated.
	 */
	public void setDuration(int days){
		mSeveralDays = days;
	}
	
	/**
	 * Security advice and legal responsibility count as mandatory, which decides the flag that
	 * onCancel sends to the Delegate.
	 */
	private boolean isMandatoryInformation(){
		return (mType == TYPE_SCURITY_ADVICE || mType == TYPE_LEGAL_RESONSIBILITY);
	}

	public int getType() {
		return mType;
	}
	
}
