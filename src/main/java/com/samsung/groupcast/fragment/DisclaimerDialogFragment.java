/*
 * Shows one of six notices, chosen by a type index that also selects a skip-preference key in
 * KEY_SKIP_TYPE, and records the user's answer in Preferences. showIfNeeded is the entry point. It
 * checks the skip preference and the confirmed flag, fills in the title, message, checkbox text or
 * layout id, and shows the fragment under a fixed tag. onCreateDialog re-derives the text from
 * mType and builds the contents and buttons. Only title, message, layout id and type survive in
 * instance state. A confirming button marks the type confirmed, a checked box stores the skip
 * preference on an uncancelled dismiss, and the Delegate host hears of cancels and dismisses.
 */
package com.samsung.groupcast.fragment;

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
import android.widget.ScrollView;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.Preferences;

public class DisclaimerDialogFragment extends DialogFragment {

    private static final String KEY_DISCLAIMER_TITLE = "DISCLAIMER_TITLE";
    private static final String KEY_DISCLAIMER_MESSAGE = "DISCLAIMER_MESSAGE";
    private static final String KEY_DISCLAIMER_VIEW = "DISCLAIMER_VIEW";
    private static final String KEY_DISCLAIMER_TYPE = "DISCLAIMER_TYPE";
    private static final String DISCLAIMER_DIALOG_FRAGMENT_TAG = "DisclaimerDialogFragment";



    private String mTitle;
    private String mCheckBoxText;

    private String mMessage;
    /**
     * 0 means no layout resource; mView holds either the view inflated from this id or one passed
     * to setCustomView.
     */
    private int mViewID = 0;
    private View mView;
    /**
     * 999 marks that no type has been set; onSaveInstanceState leaves the type out in that case.
     */
    private int mType = 999;
    /**
     * Day count passed to Preferences.setSkipDisclaimerNotificationPreference. It stays -1 unless
     * setDuration or the Agree button changes it.
     */
    private int mSeveralDays = -1;


    private CheckBox mCheckBox;
    /**
     * Set by onCancel so that the onDismiss which follows skips storing the skip preference.
     */
    private boolean mWasCancelled;
    /**
     * The TYPE_ values are indexes into KEY_SKIP_TYPE, so their numbering must match that array's
     * order.
     */
    public static final int TYPE_SCURITY_ADVICE = 0;
    public static final int TYPE_LEGAL_RESONSIBILITY = 1;
    public static final int TYPE_HOTSPOT_EXPENDS_MORE_BATTERY = 2;
    public static final int TYPE_HOW_TO_CONNECT_USING_NFC = 3;
    public static final int TYPE_DEVICE_DOESNT_SUPPORT_NFC = 4;
    public static final int TYPE_CANT_ACCESS_INTERNET = 5;
    public interface Delegate {
        void onDisclaimerDialogDismissed(DisclaimerDialogFragment dialog, boolean isCanceled);
    }

    /**
     * One preference key per type, in TYPE_ order from 0 to 5.
     */
    public static final String[] KEY_SKIP_TYPE = {
            "SKIP_SCURITY_ADVICE_DISCLAIMER",
            "SKIP_LEGAL_RESONSIBILITY_DISCLAIMER",
            "SKIP_HOTSPOT_EXPENDS_MORE_BATTERY_DISCLAIMER",
            "SKIP_HOW_TO_CONNECT_USING_NFC_DISCLAIMER",
            "SKIP_DEVICE_DOESNT_SUPPORT_NFC",
            "SKIP_CANT_ACCESS_INTERNET",
    };


    public static DisclaimerDialogFragment newInstance() {

        DisclaimerDialogFragment fragment = new DisclaimerDialogFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }
    public static void clearConfirms(){
        Preferences.setDisclaimerConfirmed(-1);
    }

    /**
     * Returns true whenever the notice is due, even if a copy is already on screen, and false when
     * it is skipped or already confirmed. type must be a TYPE_ value, or the KEY_SKIP_TYPE lookup
     * throws ArrayIndexOutOfBoundsException.
     */
    public static boolean showIfNeeded(Activity activity, int type){
        boolean showSecurityAdvice = Preferences.getSkipDisclaimerNotificationPreferenceDynamically(KEY_SKIP_TYPE[type]) == false;

        if(showSecurityAdvice && Preferences.getDisclaimerConfirmed(type) == false)
        {
            // an already shown disclaimer still counts as shown
            if (activity.getFragmentManager().findFragmentByTag(DISCLAIMER_DIALOG_FRAGMENT_TAG) == null) {
                DisclaimerDialogFragment disclaimerDialogFragment = DisclaimerDialogFragment.newInstance();
                switch(type){
                    case TYPE_SCURITY_ADVICE:
                        disclaimerDialogFragment.setMessage(App.getSanitizedString(R.string.tag_presentation_security_advice));
                        break;
                    case TYPE_LEGAL_RESONSIBILITY:
                        disclaimerDialogFragment.setTitle(activity.getString(R.string.tag_disclaimer_title));
                        disclaimerDialogFragment.setMessage(App.getSanitizedString(R.string.tag_disclaimer_legal_resonsibility_message));
                        // Only the legal notice sets a duration: 7 appears both in the checkbox
                        // text and in mSeveralDays. Agree later replaces it with 100000 before the
                        // skip preference is stored.
                        disclaimerDialogFragment.setCheckBoxText(activity.getString(R.string.tag_disclaimer_do_not_show_for_serveral_days, 7));
                        disclaimerDialogFragment.setDuration(7);
                        break;
                    case TYPE_HOTSPOT_EXPENDS_MORE_BATTERY:
                        disclaimerDialogFragment.setMessage(App.getSanitizedString(R.string.tag_disclaimer_hotspot_expend_more_battery_message));
                        break;
                    case TYPE_HOW_TO_CONNECT_USING_NFC:
                        disclaimerDialogFragment.setTitle(App.getSanitizedString(R.string.start_screen_description_target));
                        // The NFC guide supplies a layout instead of a message. That layout must
                        // contain dont_show_again_checkbox, because onCreateDialog looks the
                        // checkbox up in whatever contents it uses.
                        disclaimerDialogFragment.setCustomViewId(R.layout.dialog_fragment_nfc_guide_info);
                        break;
                    case TYPE_DEVICE_DOESNT_SUPPORT_NFC:
                        disclaimerDialogFragment.setTitle(App.getSanitizedString(R.string.start_screen_description_target));
                        disclaimerDialogFragment.setMessage(activity.getString(R.string.mobile_ap_info_dialog_body));
                        break;
                    case TYPE_CANT_ACCESS_INTERNET:
                        disclaimerDialogFragment.setMessage(activity.getString(R.string.tag_disclaimer_cant_access_internet));
                        disclaimerDialogFragment.setCheckBoxText(activity.getString(R.string.tag_presentation_security_dont_show_again));
                    default:
                        break;
                }
                // The type drives the text in onCreateDialog, the choice of buttons and the skip
                // key used in onDismiss.
                disclaimerDialogFragment.setType(type);
                // Uses the same tag checked above, so repeat calls while the dialog is open add no
                // second copy.
                disclaimerDialogFragment.show(activity.getFragmentManager(), DISCLAIMER_DIALOG_FRAGMENT_TAG);
            }
            return true;
        }
       return false;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(getClass().getName() , "[onCreate]");
        super.onCreate(savedInstanceState);
        // mCheckBoxText and mSeveralDays are not saved. After recreation the checkbox shows the
        // default text and the duration is -1.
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
        Logger.d(getClass().getName() , "[onCreateDialog]");
        // Re-applies title and message per type, so a recreated fragment whose setters were not
        // called again still shows the right text. For a type without a case, the values restored
        // in onCreate are kept.
        switch(mType){
            case TYPE_SCURITY_ADVICE:
                setMessage(App.getSanitizedString(R.string.tag_presentation_security_advice));
                break;
            case TYPE_LEGAL_RESONSIBILITY:
                setTitle(getString(R.string.tag_disclaimer_title));
                setMessage(App.getSanitizedString(R.string.tag_disclaimer_legal_resonsibility_message));
                break;
            case TYPE_HOTSPOT_EXPENDS_MORE_BATTERY:
                setMessage(App.getSanitizedString(R.string.tag_disclaimer_hotspot_expend_more_battery_message));
                break;
            case TYPE_HOW_TO_CONNECT_USING_NFC:
                setTitle(App.getSanitizedString(R.string.start_screen_description_target));
                break;
            case TYPE_DEVICE_DOESNT_SUPPORT_NFC:
                setTitle(App.getSanitizedString(R.string.start_screen_description_target));
                setMessage(getString(R.string.mobile_ap_info_dialog_body));
                break;
            case TYPE_CANT_ACCESS_INTERNET:
                setMessage(getString(R.string.tag_disclaimer_cant_access_internet));
                break;
            default :
                break;
        }
        AlertDialog.Builder dialogBuilder;
        if(App.isLightStyle())
            dialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        else
            dialogBuilder = new AlertDialog.Builder(getActivity());

        // A null or empty title falls back to the security-advice title.
        if (mTitle == null || mTitle.equals("")) {
            dialogBuilder.setTitle(getString(R.string.tag_presentation_security_advice_title));
        } else {
            dialogBuilder.setTitle(mTitle);
        }

        // Inflates a fresh view from the layout id on each dialog creation. When an id is set,
        // this replaces any view passed earlier to setCustomView.
        if(mViewID != 0){
            mView = getActivity().getLayoutInflater().inflate(mViewID, null);
        }

        View contents;

        // Default layout: the message goes into welcome_text. A missing message is only logged,
        // and the text stays empty.
        if (mView == null) {
            contents = getActivity().getLayoutInflater().inflate(R.layout.tag_fragment_disclaimer, null);
            if (mMessage == null || mMessage.equals("")) {
                Logger.dx(getClass(), "onCreateDialog", "There isn't any message");
            }
            TextView text = (TextView) contents.findViewById(R.id.welcome_text);
            text.setText(mMessage);
        } else {
            contents = mView;
        }
        // Every layout used here must provide this checkbox, since the code below calls methods on
        // it with no null check.
        mCheckBox = (CheckBox) contents.findViewById(R.id.dont_show_again_checkbox);

        // Every type except the legal one gets the checkbox and a single OK button.
        if(mType != TYPE_LEGAL_RESONSIBILITY) {

            if (mCheckBoxText == null){
                mCheckBox.setText(getActivity().getString(R.string.tag_presentation_security_dont_show_again));
            }else{
                mCheckBox.setText(mCheckBoxText);
            }
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    onCheckBoxCheckChanged();
                }
            });
            dialogBuilder.setNeutralButton(App.getSanitizedString(R.string.tag_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Marks the type confirmed. The dismiss that follows runs onDismiss, which
                    // also stores the skip preference if the box is checked.
                    Preferences.setDisclaimerConfirmed(mType);
                    dialog.dismiss();
                }
            });
        }else{
            // Legal type: the checkbox is hidden and Agree/Disagree buttons replace OK.
            mCheckBox.setVisibility(View.GONE);
            dialogBuilder.setPositiveButton(App.getSanitizedString(R.string.agree), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Agree checks the hidden box and sets 100000 days, so onDismiss stores the
                    // skip preference with that duration, for example under
                    // SKIP_LEGAL_RESONSIBILITY_DISCLAIMER.
                    mSeveralDays = 100000;
                    mCheckBox.setChecked(true);
                    Preferences.setDisclaimerConfirmed(mType);
                    dialog.dismiss();
                }
            });
            // Disagree unchecks the box and reports isCanceled=true. The button click still
            // dismisses the dialog, so onDismiss then reports false as well and stores nothing.
            dialogBuilder.setNegativeButton(App.getSanitizedString(R.string.disagree), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (mCheckBox != null) {
                        mCheckBox.setChecked(false);
                    }

                    if (getDelegate() != null) {
                        getDelegate().onDisclaimerDialogDismissed(DisclaimerDialogFragment.this, true);
                    }
                }
            });
            TextView text = (TextView) contents.findViewById(R.id.welcome_text);
            LinearLayout.LayoutParams checkbox = (LinearLayout.LayoutParams) mCheckBox.getLayoutParams();
            LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) text.getLayoutParams();
            // Copies the hidden checkbox's bottom margin onto the message, so the space below the
            // text matches what the checkbox had.
            textParams.bottomMargin = checkbox.bottomMargin;
            text.setLayoutParams(textParams);
            ScrollView scrollView = (ScrollView)contents.findViewById(R.id.scroll_view);
            // With the scroll view not focusable, the focus request in onResume leaves focus on
            // the Agree button.
            scrollView.setFocusable(false);
            scrollView.setFocusableInTouchMode(false);
        }
        dialogBuilder.setView(contents);
        AlertDialog createdDialog = dialogBuilder.create();
        return createdDialog;
    }

    @Override
    public void onStart(){
        Logger.logCallerInfo("---");
        super.onStart();
        // Runs after super.onStart, when the dialog's views exist. It passes welcome_text's
        // current content through App.getSanitizedString again.
        sanitizeViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        switch(mType){
            case TYPE_LEGAL_RESONSIBILITY:
                AlertDialog dlg = (AlertDialog)getDialog();
                // Legal type starts with focus on Agree.
                dlg.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
                break;
            case TYPE_HOW_TO_CONNECT_USING_NFC:
                // For these types the checkbox text is reset to the default string on every
                // resume, replacing custom text such as the one showIfNeeded sets for
                // TYPE_CANT_ACCESS_INTERNET.
                this.mCheckBox.setText(R.string.tag_presentation_security_dont_show_again);
                break;
            case TYPE_DEVICE_DOESNT_SUPPORT_NFC:
                this.mCheckBox.setText(R.string.tag_presentation_security_dont_show_again);
                break;
            case TYPE_CANT_ACCESS_INTERNET:
                this.mCheckBox.setText(R.string.tag_presentation_security_dont_show_again);
                break;
            default: break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mTitle != null || mTitle != "") {
            outState.putString(KEY_DISCLAIMER_TITLE, mTitle);
        }
        if (mMessage != null || mMessage != "") {
            outState.putString(KEY_DISCLAIMER_MESSAGE, mMessage);
        }
        if (mViewID != 0) {
            outState.putInt(KEY_DISCLAIMER_VIEW, mViewID);
        }
        // Leaving out the unset type lets onCreate keep the 999 default.
        if (mType != 999) {
            outState.putInt(KEY_DISCLAIMER_TYPE, mType);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        mWasCancelled = true;

        if (getDelegate() != null) {
            if(isMandatoryInformation())
                getDelegate().onDisclaimerDialogDismissed(this, true);
            else
                getDelegate().onDisclaimerDialogDismissed(this, false);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (this.getActivity() != null) {
            // The skip preference is stored only on an uncancelled dismiss with the box checked,
            // using mSeveralDays as the duration.
            if(mWasCancelled == false) {
                if(getKey(mType) != null){
                    if (mCheckBox.isChecked() == true) {
                        Preferences.setSkipDisclaimerNotificationPreference(mSeveralDays, getKey(mType));
                    }
                }
            }
            // Reported on every dismiss while attached. After a cancel the host therefore gets two
            // calls: the onCancel result, then false.
            if (getDelegate() != null) {
                getDelegate().onDisclaimerDialogDismissed(this, false);
            }
        }
    }

    /**
     * Returns null once the fragment is detached, because casting a null activity yields null;
     * callers check for that.
     */
    private Delegate getDelegate() {
        return (Delegate)getActivity();
    }

    private void onCheckBoxCheckChanged() {
        mCheckBox.playSoundEffect(SoundEffectConstants.CLICK);
    }

    /**
     * Looks up welcome_text in the shown dialog. A custom layout without that id leaves nothing to
     * sanitize.
     */
    private void sanitizeViews() {
        if (getDialog() != null) {
            TextView text = (TextView) getDialog().findViewById(R.id.welcome_text);
            if (text != null) {
                text.setText(App.getSanitizedString(text.getText().toString()));
            }
        }
    }

    /**
     * Add a title to the dialog.
     *
     * @param title
     *            the title text
     */
    public void setTitle(CharSequence title) {
        // title must actually be a String, because it is cast.
        mTitle = (String) title;
    }

    /**
     * Set the text of the check box.
     *
     * @param title
     *            the check box text
     */
    public void setCheckBoxText(CharSequence title) {
        mCheckBoxText = (String) title;
    }

    /**
     * Add a message to the dialog.
     *
     * @param message
     *            the message text
     */
    public void setMessage(CharSequence message) {
        mMessage = (String)message;
    }

    public void setType(int index) {
        mType = index;
    }

    public void setCustomViewId(int id) {
        mViewID = id;
    }

    /**
     * The view itself is not saved; without a layout-resource id the view is lost on recreation.
     */
    public void setCustomView(View view) {
        mView = view;
        mViewID = 0;
    }

    /**
     * type must be 0 to 5; the unset value 999 or any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getKey(int type){
        return KEY_SKIP_TYPE[type];
    }

    /**
     * Appends after a blank line ("\r\n\r\n"). It does nothing while no message is set, so
     * setMessage must come first.
     */
    public void addMessage(CharSequence message) {
        if (mMessage != null) {
            mMessage = mMessage + "\r\n\r\n" + ((String)message);
        }
    }

    public void setDuration(int days) {
        mSeveralDays = days;
    }

    /**
     * Security advice and the legal notice count as mandatory, so cancelling either reports
     * isCanceled=true.
     */
    private boolean isMandatoryInformation(){
        return mType == TYPE_SCURITY_ADVICE || mType == TYPE_LEGAL_RESONSIBILITY;
    }
}
