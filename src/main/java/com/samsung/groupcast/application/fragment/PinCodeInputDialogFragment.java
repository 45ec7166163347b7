/*
 * Shows a PIN entry dialog in one of two modes, fixed by newInstance, that differ in title and
 * layout; any other mode yields a message-only dialog. A text watcher and an editor listener keep
 * the OK button enabled only for non-blank input. OK, or the keyboard's submit action, hands the
 * trimmed PIN to a delegate (normally the host activity) and then clears the field. The delegate,
 * the view references and a static current-instance pointer are set on resume and cleared on stop,
 * so most view access goes through lazy lookups on the dialog. Setters stage a PIN and a checkbox
 * state that the next resume restores.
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
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.utility.Verify;
import com.samsung.groupcast.view.ViewTools;

public class PinCodeInputDialogFragment extends DialogFragment {
    public static final int MODE_PIN_INPUT_ON_CREATE = 0;
    public static final int MODE_PIN_INPUT_ON_JOIN = 1;

    /**
     * These are static, so every instance shares the last created instance and the last requested
     * type. Each dialog reads its own mode from its arguments.
     */
    private static PinCodeInputDialogFragment mInstance;
    /**
     * -1 matches neither mode, so a fragment built without newInstance and without arguments gets
     * the message-only dialog.
     */
    private static int mType = -1;
    private static final String ARG_TYPE = "type";

    /**
     * The type is also kept in the arguments, so it survives process recreation.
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
     * Arguments win over the static type, which is used only when there are no arguments or they
     * lack the key. For example, newInstance(1) followed by newInstance(0) leaves the first
     * fragment in join mode, because its own arguments still hold 1.
     */
    private int getMode() {
        Bundle args = getArguments();
        return (args == null) ? mType : args.getInt(ARG_TYPE, mType);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The host activity becomes the delegate by default; a later setDelegate call replaces it.
        Verify.instanceOf(activity, PinCodeInputDialogFragmentDelegate.class);
        setDelegate((PinCodeInputDialogFragmentDelegate) activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every delegate callback passes this static pointer rather than this, so it must point at
        // the resumed fragment; onStop sets it back to null.
        mInstance = this;

        if (getDialog() == null)
            return;

        /* change dialog properties onResume */
        if (mPinEditText == null)
            mPinEditText = (EditText) getDialog().findViewById(R.id.pinInput);

        /* PinEditText and InputWindow properties */
        if (mPinEditText != null) {
            mPinEditText.setOnEditorActionListener(mOnEditorActionListener);
            mPinEditText.addTextChangedListener(mTextWatcher);
            mPinEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mPinEditText.requestFocus();

            // A PIN staged with setSummittingPincode replaces the field text and puts the cursor
            // at its end, e.g. "1234" leaves the cursor at 4; a null or empty value leaves the
            // field as it is.
            if (mSummittingPincode != null && !mSummittingPincode.equals("")) {
                mPinEditText.setText(mSummittingPincode);
                mPinEditText.setSelection(mSummittingPincode.length());
            }

            if (mShowPasswordCheckBox == null)
                mShowPasswordCheckBox = (CheckBox) getDialog().findViewById(R.id.showPassword);

            // The join-mode label is applied in both modes.
            mShowPasswordCheckBox.setText(R.string.password_check_option_on_join);

            // Only a staged true is applied; a staged false leaves the checkbox as the layout or
            // the user left it.
            if (mIsCheckedShowPasswordCheckBox) {
                mShowPasswordCheckBox.setChecked(mIsCheckedShowPasswordCheckBox);
            }

            // Restores the delegate cleared in onStop, but only when the activity implements the
            // interface.
            if (mDelegate == null && getActivity() instanceof PinCodeInputDialogFragmentDelegate)
                setDelegate((PinCodeInputDialogFragmentDelegate) getActivity());

            ViewTools.showSowftKeyboard(getActivity(), mPinEditText);
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            // onStart has already shown the dialog by this point, so the positive button exists
            // and updateOkButton can reach it.
            updateOkButton();
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        mContentView = null;
        if (getMode() == MODE_PIN_INPUT_ON_CREATE) {
            builder.setTitle(R.string.password_input_title);
            mContentView = getActivity().getLayoutInflater().inflate(R.layout.pincode_input_dialog, null);
            builder.setView(mContentView);
        } else if (getMode() == MODE_PIN_INPUT_ON_JOIN) {
            builder.setTitle(R.string.password_input_title_on_join);
            mContentView = getActivity().getLayoutInflater().inflate(R.layout.pincode_input_dialog_on_join, null);
            builder.setView(mContentView);
        }

        AlertDialog dialog;
        // An unknown type (for example -1) gives a message-only dialog whose OK
        // button acts as a cancel.
        if (mContentView == null) {
            Logger.logCallerInfo("contentView is null " + getMode());
            builder.setMessage(getString(R.string.help_main_screen_invalid_action));
            builder.setPositiveButton(R.string.tag_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onDialogCancel();
                }
            });
            dialog = builder.create();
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
            mPinEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // The empty listener only makes AlertDialog create the positive button. updateOkButton
            // later replaces the button's click listener, so a tap does not dismiss the dialog by
            // itself.
            builder.setPositiveButton(R.string.tag_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            // Cancel takes the same path as a back press or outside touch handled in onCancel.
            builder.setNegativeButton(R.string.tag_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onDialogCancel();
                }
            });

            dialog = builder.create();
        }

        return dialog;
    }

    public void setDelegate(PinCodeInputDialogFragmentDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * On submit, pincode is the trimmed PIN and isCancelled is false; on a cancel in join mode,
     * they are null and true. The dialog argument is the static current instance, which is null
     * after onStop.
     */
    public static interface PinCodeInputDialogFragmentDelegate {
        public void onPinSubmitted(PinCodeInputDialogFragment dialog, String pincode, boolean isCancelled);
    }

    private PinCodeInputDialogFragmentDelegate mDelegate;
    /**
     * Staged by setSummittingPincode and applied on the next onResume, whereas
     * getSummittingPincode reads the live field.
     */
    private String mSummittingPincode;
    private boolean mIsCheckedShowPasswordCheckBox;

    private EditText mPinEditText;
    private CheckBox mShowPasswordCheckBox;

    public int getType() {
        return getMode();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onDialogCancel();
    }

    /**
     * Only join mode reports cancellation; in create mode and in the message-only dialog,
     * cancelling just closes the dialog with no callback.
     */
    private void onDialogCancel() {
        if (getMode() == MODE_PIN_INPUT_ON_JOIN) {
            if (mDelegate != null) {
                mDelegate.onPinSubmitted(mInstance, null, true);
            }
        }
    }

    private View mContentView;

    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (getDialog() == null) {
                return;
            }

            if (mPinEditText == null) {
                mPinEditText = (EditText) getDialog().findViewById(R.id.pinInput);
            }
            if (mPinEditText != null) {
                // The selection is saved before the transformation method is swapped and
                // re-applied afterwards, so the cursor stays where it was. Checked shows the PIN
                // as plain text; unchecked masks it.
                int selectionStart = mPinEditText.getSelectionStart();
                int selectionEnd = mPinEditText.getSelectionEnd();

                if (isChecked) {
                    mPinEditText.setTransformationMethod(null);
                } else {
                    mPinEditText.setTransformationMethod(new PasswordTransformationMethod());
                }
                mPinEditText.setSelection(selectionStart, selectionEnd);
            }
        }
    };

    private void updateOkButton() {
        // Does nothing while no dialog exists. Otherwise it sets the enabled state and re-installs
        // mOkClickListener, so every text change also refreshes the listener.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setEnabled(isPinEntered());
            positiveButton.setOnClickListener(mOkClickListener);
        }
    }

    /**
     * Blank input counts as no PIN: "  " trims to empty and gives false, while " 12 " gives true.
     * Without a dialog it reports false.
     */
    private boolean isPinEntered() {

        if (mPinEditText == null) {
            if (getDialog() == null) {
                return false;
            }

            mPinEditText = (EditText) getDialog().findViewById(R.id.pinInput);
        }

        String editTextString = mPinEditText.getText().toString();
        return (editTextString != null && !editTextString.trim().isEmpty());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Everything tied to the visible dialog is dropped here and restored by onResume and the
        // lazy lookups; submits arriving in between find no delegate.
        mDelegate = null;
        mInstance = null;
        mPinEditText = null;
        mShowPasswordCheckBox = null;

    }

    @Override
    public void onPause() {
        // The focus, keyboard and window input mode are reset before pausing, undoing the
        // always-visible mode set in onResume.
        if (mPinEditText != null) {
            mPinEditText.clearFocus();
        }
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            ViewTools.hideSoftKeyboard(getActivity(), mPinEditText);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewTools.hideSoftKeyboard(getActivity(), mPinEditText);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Any editor action first refreshes the OK button. With a PIN present, a submitting action (as
     * judged by ViewTools.isEditorActionForSubmitting) submits, clears the field and is consumed;
     * other actions return false for default handling.
     */
    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            updateOkButton();

            if (isPinEntered()) {
                if (ViewTools.isEditorActionForSubmitting(actionId, event)) {
                    if (mDelegate != null) {
                        mDelegate.onPinSubmitted(mInstance,
                                mPinEditText.getText().toString().trim(), false);
                    }

                    if (mPinEditText != null)
                        mPinEditText.setText("");
                    return true;
                }
                return false;
            }

            // an empty pin consumes the action so the dialog stays open
            return true;
        }
    };

    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every edit, including the clear after a submit, which disables OK again.
            updateOkButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * Reached only through the positive button, which updateOkButton enables just for non-blank
     * text. The dialog stays open after submit, so closing it is left to the delegate.
     */
    private View.OnClickListener mOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDelegate != null) {
                mDelegate.onPinSubmitted(mInstance, mPinEditText.getText().toString().trim(), false);
            }

            if (mPinEditText != null)
                mPinEditText.setText("");
        }
    };

    /**
     * Returns the untrimmed text of the live field, or "" when there is no dialog or no PIN field,
     * as in the message-only dialog.
     */
    public String getSummittingPincode() {
        if (mPinEditText == null) {
            if (getDialog() == null) {
                return "";
            }

            mPinEditText = (EditText) getDialog().findViewById(R.id.pinInput);
        }
        return (mPinEditText == null) ? "" : mPinEditText.getText().toString();
    }

    /**
     * Reads the live checkbox, giving false when there is no dialog or the layout has no such
     * checkbox.
     */
    public boolean isCheckedShowPasswordCheckBox() {
        if (mShowPasswordCheckBox == null) {
            if (getDialog() == null) {
                return false;
            }
            mShowPasswordCheckBox = (CheckBox) getDialog().findViewById(R.id.showPassword);
        }
        return (mShowPasswordCheckBox == null) ? false : mShowPasswordCheckBox.isChecked();
    }

    public void setSummittingPincode(String summittingPincode) {
        mSummittingPincode = summittingPincode;
    }

    public void setCheckedShowPasswordCheckBox(boolean isCheckedShowPasswordCheckBox) {
        mIsCheckedShowPasswordCheckBox = isCheckedShowPasswordCheckBox;
    }
}
