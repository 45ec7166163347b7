/*
 * Asks for a nickname in an alert dialog and reports the outcome to a delegate, normally the host
 * activity, through onNicknameSubmitted. A submission passes the trimmed text with wasCancelled
 * false, and a cancel passes null with wasCancelled true. OK is enabled only while the trimmed
 * text is non-empty. updateOkButton replaces OK's own click listener, so pressing it submits
 * without closing the dialog. onStop drops the delegate and the field reference, and onResume and
 * the lookup helpers find them again from the activity and the dialog.
 */
package com.samsung.groupcast.application.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.utility.Verify;
import com.samsung.groupcast.view.ViewTools;

public class NicknameInputDialogFragment extends DialogFragment {
	private View mContentView;
	private EditText mNickEditText;
	private NicknameInputDialogFragmentDelegate mDelegate;
	/**
	 * Static and never assigned here; the delegate receives this fragment directly.
	 */
	private static NicknameInputDialogFragment mInstance;
	private String mSummittingNickname;
	private Bundle bundle;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		Verify.instanceOf(activity, NicknameInputDialogFragmentDelegate.class);
		// The cast throws ClassCastException when the host does not implement the delegate
		// interface.
		setDelegate((NicknameInputDialogFragmentDelegate)activity);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		if (getDialog() != null)
		{
			// The field reference is null after onStop, so it is found again in the shown dialog.
			if (mNickEditText == null)
				mNickEditText = (EditText)getDialog().findViewById(R.id.nicknameInput);

			if (mNickEditText != null)
			{
				mNickEditText.setOnEditorActionListener(mOnEditorActionListener);
				// Each resume adds the watcher again. updateOkButton only sets state, so repeated
				// calls for one change leave the same result.
				mNickEditText.addTextChangedListener(mTextWatcher);

				mNickEditText.requestFocus();
				// Restores text given through setSummittingNickname, with the cursor at its end. A
				// null or empty value leaves the field as it is.
				if (mSummittingNickname != null && !mSummittingNickname.equals("")){
					mNickEditText.setText(mSummittingNickname);
					mNickEditText.setSelection(mSummittingNickname.length());
				}

				// Restores the delegate that onStop cleared.
				if (mDelegate == null && getActivity() instanceof NicknameInputDialogFragmentDelegate)
					setDelegate((NicknameInputDialogFragmentDelegate)getActivity());


				ViewTools.showSowftKeyboard(getActivity(), mNickEditText);
				getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

				// By onResume the dialog has been shown, so getButton can find the positive
				// button, and its first state matches the restored text.
				updateOkButton();
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		mContentView = null;
		builder.setTitle(R.string.set_your_nickname);

		mContentView = getActivity().getLayoutInflater().inflate(R.layout.nickname_input_dialog, null); 
		builder.setView(mContentView);

		// Fallback used when no content view is available: it shows a message, and OK reports a
		// cancel.
		if (mContentView == null)
		{
			builder.setMessage(getString(R.string.help_main_screen_invalid_action));
			builder.setPositiveButton(R.string.tag_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onDialogCancel();
				}
			});

			return builder.create();
		}
		else
		{		
			mNickEditText = (EditText)mContentView.findViewById(R.id.nicknameInput);
			bundle = getArguments();
			
			// The hint comes from the "Nickname" argument. With no arguments there is no hint.
			if(bundle != null)
				mNickEditText.setHint(bundle.getString("Nickname"));
			
			mNickEditText.setOnEditorActionListener(mOnEditorActionListener);
			mNickEditText.addTextChangedListener(mTextWatcher);

			// An empty listener that only makes the button exist. The click is handled by
			// mOkClickListener, which updateOkButton installs.
			builder.setPositiveButton(R.string.tag_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { }
			});

			builder.setNegativeButton(R.string.tag_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onDialogCancel();
				}
			});

			return builder.create();
		}


	}

	public void setDelegate(NicknameInputDialogFragmentDelegate delegate)
	{
		this.mDelegate = delegate;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		onDialogCancel();
	}

	private void onDialogCancel()
	{
		if (mDelegate != null)
		{
			mDelegate.onNicknameSubmitted(this, null, true);
		}
	}

	/**
	 * Handler that listens for keyboard actions,
	 * which submits the entered nickname.
	 */
	private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Returns true (consumed) when no nickname is entered, so an empty submit is
			// swallowed. Returns false for actions other than submit.
			final boolean WAS_CONSUMED = true;
			updateOkButton(); // This is especially useful for getting an enabled view on an updated dialog

			if (isNicknameEntered())
			{
				if (ViewTools.isEditorActionForSubmitting(actionId, event))
				{
					if (mDelegate != null)
					{
						// Example: "  bob " is sent as "bob". The field is then cleared, and
						// through the watcher that disables OK again.
						mDelegate.onNicknameSubmitted(NicknameInputDialogFragment.this, mNickEditText.getText().toString().trim(), false);
					}



					if (mNickEditText != null)
						mNickEditText.setText("");

				}
				else
					return false;
			}

			return WAS_CONSUMED;
		}
	};

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateOkButton();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable s) {}
	};

	private View.OnClickListener mOkClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mDelegate != null)
			{
				// Sends the same trimmed value as the keyboard path, but leaves the field as it is
				// and the dialog open.
				mDelegate.onNicknameSubmitted(NicknameInputDialogFragment.this, mNickEditText.getText().toString().trim(), false);
			}
		}
	};

	private void updateOkButton()
	{
		AlertDialog alert = (AlertDialog)getDialog();

		if (alert != null)
		{
			Button positiveButton = alert.getButton(Dialog.BUTTON_POSITIVE);
			// Whitespace-only text such as "   " trims to empty, so OK is disabled.
			positiveButton.setEnabled(isNicknameEntered());
			positiveButton.setOnClickListener(mOkClickListener);
		}
	}

	private boolean isNicknameEntered()
	{
		if (mNickEditText == null)
		{
			if (getDialog() == null)
				return false;

			mNickEditText = (EditText)getDialog().findViewById(R.id.nicknameInput);
		}

		String nickname = mNickEditText.getText().toString();
		return nickname != null && !nickname.trim().isEmpty();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Until onResume restores the delegate, any submit or cancel goes unreported.
		mDelegate = null;
		mInstance = null;
		mNickEditText = null;

	}

	@Override
	public void onPause() {
		if (mNickEditText != null) {
			mNickEditText.clearFocus();
		}
		super.onPause();
	}

	/**
	 * Hides the soft keyboard and resets the pending user name.
	 */
	@Override
	public void onDestroy()
	{		
		super.onDestroy();
		// Hides the soft keyboard that onResume forced visible.
		ViewTools.hideSoftKeyboard(getActivity(), mNickEditText);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public interface NicknameInputDialogFragmentDelegate
	{	                		
		public void onNicknameSubmitted(NicknameInputDialogFragment fragment, String nickname, boolean wasCancelled);
	}

	/**
	 * Returns the raw, untrimmed text, or "" when there is no dialog or no field.
	 */
	public String getSummittingNickname() {
		if (mNickEditText == null)
		{
			if (getDialog() == null)
				return "";

			mNickEditText = (EditText)getDialog().findViewById(R.id.nicknameInput);
		}

		if(mNickEditText == null) return "";

		return mNickEditText.getText().toString();
	}

	public void setSummittingNickname(String summittingNickname) {
		this.mSummittingNickname = summittingNickname;
	}

}
