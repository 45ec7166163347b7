/*
 * Shows a PIN entry dialog in one of two modes, chosen by an int kept in the fragment arguments,
 * and hands each submitted or cancelled PIN to a delegate, normally the host activity.
 * onCreateDialog builds the dialog and its listeners. onResume runs each time the dialog comes
 * back: it looks the views up again, restores the text and checkbox state that callers pushed in
 * through the setters, and re-arms the OK button. OK is enabled only while the trimmed text is
 * non-empty, and it does not close the dialog. In help state a tap icon is moved next to the OK
 * button and animated, and onPause stops the animation.
 */
package com.samsung.groupcast.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.utility.Verify;
import com.samsung.groupcast.view.ViewTools;

/**
 * Dialog that collects a PIN, either when creating or when joining. The last created instance is
 * static, so it is shared by every instance; each dialog reads its own mode from its arguments.
 */
public class PinCodeInputDialogFragment extends DialogFragment {

	public static final int MODE_PIN_INPUT_ON_CREATE = 0;
	public static final int MODE_PIN_INPUT_ON_JOIN = 1;

	/**
	 * Passed to the delegate as the "fragment" argument instead of this; it is cleared in onStop
	 * and set again in onResume.
	 */
	private static PinCodeInputDialogFragment mInstance;
	/**
	 * Fallback mode for getMode when the arguments carry no type; newInstance overwrites it, so it
	 * always holds the last mode requested.
	 */
	private static int mType = -1;
	private static final String ARG_TYPE = "type";

	private PinCodeInputDialogFragmentDelegate mDelegate;
	private EditText mPinEditText;
	private CheckBox mShowPasswordCheckBox;
	private View mContentView;
	private RelativeLayout mGroupHelpLayout;
	private ImageView mTapView;
	private Animation mHelpTapAnimation;
	private Animation mHelpPopupAnimation;
	/**
	 * Text pushed in by setSummittingPincode and written back into the field on the next onResume;
	 * it is never read from the field itself.
	 */
	private String mSummittingPincode;
	private boolean mIsCheckedShowPasswordCheckBox;

	/**
	 * Delegate interface.
	 */
	public static interface PinCodeInputDialogFragmentDelegate {
		/**
		 * pin is the trimmed text when isCanceled is false, and null when isCanceled is true.
		 */
		public void onPinSubmitted(PinCodeInputDialogFragment fragment, String pin, boolean isCanceled);
	}

	/**
	 * Overwrites the shared instance; the mode is also kept in the arguments, so it survives
	 * process recreation and a later newInstance call.
	 */
	public static PinCodeInputDialogFragment newInstance(int type) {
		mType = type;
		mInstance = new PinCodeInputDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_TYPE, type);
		mInstance.setArguments(args);
		return mInstance;
	}

	/**
	 * The arguments win when they hold the key; the static value is used only when arguments or
	 * the key are missing.
	 */
	private int getMode() {
		Bundle args = getArguments();
		return (args == null) ? mType : args.getInt(ARG_TYPE, mType);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Checked with Verify before the cast, so a host that does not implement the delegate is
		// caught here rather than on the first callback.
		Verify.instanceOf(activity, PinCodeInputDialogFragmentDelegate.class);
		setDelegate((PinCodeInputDialogFragmentDelegate)activity);
	}

    @Override
	public void onResume() {
		super.onResume();
		// Re-registers this object as the one passed to the delegate, because onStop cleared it.
		mInstance = this;

		if (getDialog() != null) {
	    	// onStop nulls the view fields, so they are looked up again from the live dialog.
	    	if (mPinEditText == null) {
	    		mPinEditText = (EditText) getDialog().findViewById(R.id.pinInput);
	    	}
	    	if (mPinEditText != null) {
		    	mPinEditText.setOnEditorActionListener(mOnEditorActionListener);
		    	mPinEditText.addTextChangedListener(mTextWatcher);
		    	mPinEditText.requestFocus();

				// Only a non-empty saved PIN is restored; the cursor is set to its end, so "1234"
				// puts it at index 4.
				if (mSummittingPincode != null && !mSummittingPincode.equals("")) {
					mPinEditText.setText(mSummittingPincode);
					mPinEditText.setSelection(mSummittingPincode.length());
				}

		    	mPinEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    		@Override
					public void onFocusChange(View v, boolean hasFocus) {
		    			// Hides the soft keyboard whenever the field loses focus.
		    			if(hasFocus == false) {
			    			InputMethodManager imm = (InputMethodManager) App.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
			    			if (imm != null) {
			    				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			    			}
		    			}
		    		}
				});

	    		if (mShowPasswordCheckBox == null) {
	    			mShowPasswordCheckBox = (CheckBox) getDialog().findViewById(R.id.showPassword);
	    		}

	    		mShowPasswordCheckBox.setText(R.string.password_check_option_on_join);

				// Only a checked state is pushed; an unchecked box is left as the layout or the
				// user set it.
				if (mIsCheckedShowPasswordCheckBox) {
					mShowPasswordCheckBox.setChecked(mIsCheckedShowPasswordCheckBox);
				}

		    	// The delegate is also nulled in onStop, so it is taken from the activity again
		    	// when that activity implements the interface.
		    	if (mDelegate == null &&
		    			getActivity() instanceof PinCodeInputDialogFragmentDelegate) {
		    		setDelegate((PinCodeInputDialogFragmentDelegate)getActivity());
		    	}

		    	getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		    	// Must run here, once the dialog's buttons exist, to swap in mOkClickListener and
		    	// set the enabled state from the current text.
		    	updateOkButton();

				// The help layout is rebuilt only once, guarded by mIsChangedLayout; the popup
				// position and animations are redone on every resume.
				if (mIsHelpState && mTapView != null) {
					if (mIsChangedLayout == false) {
						changeLayout();
					}
					showHelpPopup();
					startHelpAnimation();
				}
	    	}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	AlertDialog.Builder builder = null;
    	if (App.isLightStyle()){
    		builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		} else {
			builder = new AlertDialog.Builder(getActivity());
		}
    	// Stays null when the mode matches neither constant, which selects the fallback branch
    	// below.
    	mContentView = null;

    	if(getMode() == MODE_PIN_INPUT_ON_CREATE) {
    		builder.setTitle(R.string.password_input_title);
    		mContentView = getActivity().getLayoutInflater().inflate(R.layout.pincode_input_dialog, null);
    		builder.setView(mContentView);
    	} else if(getMode() == MODE_PIN_INPUT_ON_JOIN) {
    		builder.setTitle(R.string.password_input_title_on_join);
    		mContentView = getActivity().getLayoutInflater().inflate(R.layout.pincode_input_dialog_on_join, null);
    		builder.setView(mContentView);
    	}

        // Only reached when the mode is neither one. The dialog then shows just a message and an OK
        // button that acts as a cancel.
        if (mContentView == null) {
            // contentView is null because mType field has invalid value. but user can't see this error message normally. this is just for a worst case.
            Logger.logCallerInfo("contentView is null " + getMode());
            builder.setMessage(getString(R.string.help_main_screen_invalid_action));
            builder.setPositiveButton(R.string.tag_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    onDialogCancel();
                }
            });
        } else {
	    	mPinEditText = (EditText) mContentView.findViewById(R.id.pinInput);
			mShowPasswordCheckBox = (CheckBox) mContentView.findViewById(R.id.showPassword);
			mShowPasswordCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			mShowPasswordCheckBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
	    	mPinEditText.setOnEditorActionListener(mOnEditorActionListener);
	    	mPinEditText.addTextChangedListener(mTextWatcher);

	    	// Giving the builder a positive button is what makes the button exist. Its click
	    	// handler is later replaced by updateOkButton, so a tap submits without the default
	    	// auto-dismiss.
	    	builder.setPositiveButton(R.string.tag_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// 버튼을 다시 설정하기 위해
				}
			});

	    	builder.setNegativeButton(R.string.tag_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Cancel reports to the delegate only in join mode, through onDialogCancel.
					onDialogCancel();
				}
	    	});

			// Help state is read back from the key written in onSaveInstanceState, so it survives
			// recreation.
			if (savedInstanceState != null) {
				mIsHelpState = savedInstanceState
						.getBoolean("HELP_STATE");
			}

			if (mIsHelpState) {
				mTapView = (ImageView) mContentView.findViewById(R.id.help_tap);
				// Without a tap view in the layout the dialog is built without the help setup.
				if (mTapView == null) {
					return builder.create();
				}
				mTapView.setVisibility(View.VISIBLE);

				mGroupHelpLayout = (RelativeLayout) mContentView
						.findViewById(R.id.help_text_set);
				mGroupHelpLayout.setVisibility(View.VISIBLE);

				// Fills a sample six-character PIN so the OK button shows as enabled; the cursor
				// goes after the sixth character.
				mPinEditText.setText("123456");
				mPinEditText.setSelection(6);

				//To applicate button change
				RelativeLayout lay = (RelativeLayout) mContentView
						.findViewById(R.id.pincode_layout);
				// Detaches the tap icon here so that changeLayout can re-parent it next to the
				// button bar once the dialog's window exists.
				lay.removeView(mTapView);

			}

            AlertDialog alert = builder.create();

	    	return alert;
        }
		return builder.create();
	}

	public void setDelegate(PinCodeInputDialogFragmentDelegate delegate) {
		mDelegate = delegate;
	}

	public void setHelpState(boolean state) {
		mIsHelpState = state;
	}

	public int getType() {
		return getMode();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		onDialogCancel();
	}

	private void onDialogCancel() {
		// In create mode a cancel reaches no delegate at all.
		if(getMode() == MODE_PIN_INPUT_ON_JOIN && mDelegate != null) {
			mDelegate.onPinSubmitted(mInstance, null, true);
		}
	}

	private void updateOkButton() {
	    AlertDialog dialog = (AlertDialog) getDialog();
	    if (dialog != null) {
	        Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
	        // Runs on every text change, so the enabled state always follows the current text.
	        button.setEnabled(isPinEntered());
			button.setOnClickListener(mOkClickListener);
	    }
	}

    private boolean isPinEntered() {
    	if (mPinEditText == null) {
    		if (getDialog() == null) {
    			return false;
    		} else {
    			mPinEditText = (EditText) getDialog().findViewById(R.id.pinInput);
    		}
    	}

    	String pin = mPinEditText.getText().toString();
        // Trimming makes whitespace-only input count as empty, e.g. "  " keeps OK disabled.
        return pin != null && !pin.trim().isEmpty();
    }

    @Override
    public void onStop() {
    	super.onStop();

    	// Clears the delegate and the shared instance while stopped; onResume sets both again.
    	mDelegate = null;
    	mInstance = null;
    	mPinEditText = null;
    	mShowPasswordCheckBox = null;
    }

	@Override
	public void onPause() {
		if (mIsHelpState) {
			clearHelpAnimation();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Close keyboard hiding when dialog is closed
		ViewTools.hideSoftKeyboard(getActivity(), mPinEditText);
	}

    /**
     * Submits only when a PIN is entered and ViewTools judges the action a submit. In that case
     * the field is cleared, which through the watcher disables OK again. It returns false only for
     * a non-submit action with text present, so the editor handles that itself; every other action
     * is consumed.
     */
    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean isKeyboardEvent = true;

            updateOkButton();

            if(isPinEntered() == true) {
                if (ViewTools.isEditorActionForSubmitting(actionId, event)) {
                    if (mDelegate != null) {
                        mDelegate.onPinSubmitted(mInstance, mPinEditText.getText().toString().trim(), false);
                    }
                    if(mPinEditText != null) {
                        mPinEditText.setText("");
                    }
                } else {
                    isKeyboardEvent = false;
                }
            }
            return isKeyboardEvent;
        }
    };

	private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (getDialog() == null) {
				return;
			}
    		if (mPinEditText == null) {
    			mPinEditText = (EditText) getDialog().findViewById(R.id.pinInput);
    		}
			if (mPinEditText == null) {
				return;
			}

			// Changing the transformation method moves the cursor, so the selection is saved first
			// and put back afterwards.
			int start = mPinEditText.getSelectionStart();
			int end = mPinEditText.getSelectionEnd();

			// Checked shows the PIN as plain text; unchecked masks it again.
			if(isChecked) {
				mPinEditText.setTransformationMethod(null);
			} else {
				mPinEditText.setTransformationMethod(new PasswordTransformationMethod());
			}

			mPinEditText.setSelection(start, end);
		}
	};

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateOkButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Do nothing
        }
    };

    /**
     * Submits the trimmed text and clears the field but leaves the dialog open; closing it is up
     * to the delegate.
     */
    private View.OnClickListener mOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
			if (mDelegate != null) {
				mDelegate.onPinSubmitted(mInstance, mPinEditText.getText().toString().trim(), false);
			}
			if(mPinEditText != null) {
				mPinEditText.setText("");
			}
        }
    };

	private boolean mIsHelpState = false;
	private boolean mIsChangedLayout = false;

	private void showHelpPopup() {
		AlertDialog ad = (AlertDialog) getDialog();
		if (ad != null) {
			final Button button = ad.getButton(Dialog.BUTTON_POSITIVE);
			final Button cancelButton = ad.getButton(Dialog.BUTTON_NEGATIVE);
			// Posted so it runs after layout, when the screen positions and widths are real.
			button.post(new Runnable() {
				@Override
				public void run() {
					int[] mGroupHelpLayoutLocation = new int[2];
					int[] buttonPosition = new int[2];
					int[] cancelButtonPosition = new int[2];
					mGroupHelpLayout.getLocationOnScreen(mGroupHelpLayoutLocation);
					button.getLocationOnScreen((buttonPosition));
					cancelButton.getLocationOnScreen((cancelButtonPosition));

					RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(
							mTapView.getLayoutParams().width,
							mTapView.getLayoutParams().height);

					// The left margin is measured from the cancel button's left edge. For example,
					// OK at x=400, cancel at x=100, OK width 200 and icon width 40 give 300 + 100
					// − 20 = 380, which centres the icon over OK.
					int buttonMarginPosition = buttonPosition[0]
							- cancelButtonPosition[0];

					l.leftMargin = buttonMarginPosition + (button.getWidth() / 2)
							- (mTapView.getWidth() / 2);

					// The resource lookup needs the fragment to be attached; otherwise the top
					// margin stays 0.
					if (isAdded()) {
						l.topMargin = getResources().getDimensionPixelSize(R.dimen.help_tap_margin_top);
					}
					mTapView.setLayoutParams(l);

				}
			});
		}
	}

    /**
     * Wraps the dialog's button bar in a new RelativeLayout together with the tap icon, so the
     * icon can sit on top of the buttons. The flag stops the wrap from being done twice.
     */
    private void changeLayout() {
		AlertDialog ad = (AlertDialog) getDialog();
		if (ad != null) {
			Button button = ad.getButton(Dialog.BUTTON_POSITIVE);

			LinearLayout btnBarLayout = (LinearLayout) button.getParent();
			if (btnBarLayout == null) {
				Logger.e(getActivity().toString(), "layout is null!!");
			}
			ViewGroup mainDialogLayout = (ViewGroup) btnBarLayout.getParent();
			RelativeLayout relLayout = new RelativeLayout(getActivity());
			mainDialogLayout.removeView(btnBarLayout);
			relLayout.addView(btnBarLayout);
			relLayout.addView(mTapView);
			mainDialogLayout.addView(relLayout);
			mIsChangedLayout = true;
		}
    }

    private void startHelpAnimation() {
    	startAnimation(R.anim.help_tap_fadeinout);
    	startAnimation(R.anim.help_popup_padein);
    }

	private void startAnimation(int resId) {
		switch (resId) {
		case R.anim.help_tap_fadeinout:
			if (mTapView != null) {
				if (mTapView.getAnimation() != null) {
					mTapView.clearAnimation();
				}
				// Each animation is loaded once and cached, then restarted on every resume.
				if (mHelpTapAnimation == null) {
					mHelpTapAnimation = AnimationUtils.loadAnimation(App
							.getInstance().getApplicationContext(), resId);
				}
				mTapView.startAnimation(mHelpTapAnimation);
			}
			break;

		case R.anim.help_popup_padein:
			View vPopup = mContentView.findViewById(R.id.help_text_set);
			if (vPopup != null) {
				if (vPopup.getAnimation() != null) {
					vPopup.clearAnimation();
				}
				if (mHelpPopupAnimation == null) {
					mHelpPopupAnimation = AnimationUtils.loadAnimation(App
							.getInstance().getApplicationContext(), resId);
				}
				// The popup starts 500 ms after the tap animation.
				mHelpPopupAnimation.setStartOffset(500);
				vPopup.startAnimation(mHelpPopupAnimation);
			}
			break;
		}
	}

	private void clearHelpAnimation() {
		if (mTapView != null) {
			if (mTapView.getAnimation() != null) {
				mTapView.clearAnimation();
			}
		}
		View vPopup = mContentView.findViewById(R.id.help_text_set);
		if (vPopup != null) {
			if (vPopup.getAnimation() != null) {
				vPopup.clearAnimation();
			}
		}

	}

    @Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("HELP_STATE", mIsHelpState);
		super.onSaveInstanceState(outState);
	}

    /**
     * Returns the raw, untrimmed text, or "" when there is no dialog. Callers save it here and
     * give it back through setSummittingPincode so onResume can restore it.
     */
    public String getSummittingPincode() {
    	if (mPinEditText == null) {
    		if (getDialog() == null) {
    			return "";
    		} else {
    			mPinEditText = (EditText) getDialog().findViewById(R.id.pinInput);
    		}
    	}
		return (mPinEditText != null) ? mPinEditText.getText().toString() : "";
    }

	/**
	 * Returns false when there is no dialog or no checkbox.
	 */
	public boolean isCheckedShowPasswordCheckBox() {
		if (mShowPasswordCheckBox == null) {
			if (getDialog() == null) {
				return false;
			} else {
				mShowPasswordCheckBox = (CheckBox) getDialog().findViewById(R.id.showPassword);
			}
		}
		return (mShowPasswordCheckBox != null) ? mShowPasswordCheckBox.isChecked() : false;
	}

	public void setSummittingPincode(String pin) {
		mSummittingPincode = pin;
	}

	public void setCheckedShowPasswordCheckBox(boolean isChecked) {
		mIsCheckedShowPasswordCheckBox = isChecked;
	}
}
