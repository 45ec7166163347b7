package com.samsung.groupcast.sessioncreator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.samsung.allshare.presenter.activity.PresentationContentDescriptor;
import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.disclaimer.DisclaimerDialog;
import com.samsung.groupcast.utility.AppLog;
import com.samsung.groupcast.utility.IntentTools;
import com.samsung.groupcast.utility.LogTag;

import java.util.ArrayList;

/**
 * Entry point for starting a presentation session from shared content. It resolves the next
 * activity from the launching intent, then shows either the PIN entry screen or an error screen. A
 * cancelled disclaimer always finishes it.
 */
public class SessionCreatorActivity extends Activity implements DisclaimerDialog.DisclaimerDialogListener {

    //--------------------------------------------------------------------------
    // NON-API CONSTANTS
    //--------------------------------------------------------------------------

    /**
     * A debug TAG for this class, used in logging statements.
     */

    public static final String TAG = LogTag.forClass(SessionCreatorActivity.class);

    /**
     * A constant used to identify a dialog to be displayed when the
     * intent that was received for the activity specified content that
     * is not supported by the application.
     */

    private static final int DIALOG_CONTENT_NOT_SUPPORTED = 1;

    /**
     * A constant used to identify a dialog to be displayed when the
     * intent that was received for the activity specified a source that
     * is not supported by the application (i.e., 3rd party provided images).
     */

    private static final int DIALOG_SOURCE_NOT_SUPPORTED = 2;

    //--------------------------------------------------------------------------
    // MEMBER VARIABLES
    //--------------------------------------------------------------------------

    /**
     * The next intent to be sent to the next activity, if available.
     */

    private Intent mNextIntent;

    /**
     * A descriptor of the content to be presented, used by the starter
     * activity to determine support and initialize the presentation.
     */

    private PresentationContentDescriptor mPresentationContentDescriptor;

    /**
     * The user interface element that will be used to input
     * presentation pin information (if the activity is used).
     */

    private EditText mPinEntryEditText;

    /**
     * The primary label of the application, providing instruction to the user, etc.
     */

    private TextView mPinAdviceTextView;

    //--------------------------------------------------------------------------
    // OVERRIDDEN METHODS
    //--------------------------------------------------------------------------

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logging the version here means every launch, whether from inside the app or from another
        // app, records which build handled it.
        AppLog.debug(TAG, "[onCreate]" + " version:" + App.getVersionName());

        /*
         * This method will be called when the activity was created either through the
         * main activity chain or by an external application. If externally launched,
         * the file provided by the external application must be resolved and validated
         * to determine whether or not the intent should continue onto the presenter.
         */

        updateNextIntentAndContentDescriptorWithSourceIntent(getIntent());

        // The disclaimer is shown on every creation, after the content view is chosen, so it
        // overlays whichever view was set. Its dismissal comes back through
        // onDisclaimerDialogDismissed.
        DisclaimerDialog.show(this);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // setIntent must run before the update call, because the Picasa check reads getIntent()
        // rather than its argument. Without it, a new intent would be checked against the old
        // one's extras.
        setIntent(newIntent);

        /*
         * This method will be called when the activity received a distinct intent.
         */

        updateNextIntentAndContentDescriptorWithSourceIntent(newIntent);
    }

    /**
     * The next intent is cleared first, so an intent that cannot be resolved leaves no stale
     * target from an earlier intent. The descriptor is rebuilt each time, and onResume relies on
     * it being non-null.
     */
    private void updateNextIntentAndContentDescriptorWithSourceIntent(Intent sourceIntent) {
        mNextIntent = null;
        mPresentationContentDescriptor = new PresentationContentDescriptor(this, sourceIntent);
        mNextIntent = mPresentationContentDescriptor.getNextIntent(this);

        /*
         * If the link to the next activity was found, continue with the standard
         * user interface. On the presenter side, this means providing the user with
         * the pin entry EditText that allows them to specify a pin code (or not).
         */

        if (null != mNextIntent) {
            useStandardContentView();
        } else {
            /*
             * If the next intent was unable to be resolved by the presentation content
             * descriptor provided, attempt to locate unsupported source types (Picasa
             * paths) and report them with a dedicated dialog.
             */
            do {
                
                // The do/while(false) block only scopes the Picasa checks. Each match returns
                // early, so falling out of the block means "content not supported".
                if (null != getIntent().getExtras() 
                        && (null != getIntent().getExtras().getParcelable(Intent.EXTRA_STREAM) || null != getIntent().getExtras().getParcelableArrayList(Intent.EXTRA_STREAM))) {
                    String action = getIntent().getAction();
                    if (null == action) break;
                    
                    // A non-null stream extra does not guarantee a non-null action. An intent
                    // carrying a stream but no action is treated as unsupported content.
                    if (action.equals(IntentTools.ACTION_PRIVATE_SEND) || action.equals(IntentTools.ACTION_LEGACY_PRIVATE_SEND) ||action.equals(Intent.ACTION_SEND)) {
                        // The single-send branch expects EXTRA_STREAM to hold one Uri. If the sender
                        // put only a list there, the result is null and the check is skipped.
                        Uri uri = (Uri) getIntent().getExtras().getParcelable(Intent.EXTRA_STREAM);
                        if (null != uri && uri.getPath().startsWith("/picasa")) {
                            useErrorContentView(DIALOG_SOURCE_NOT_SUPPORTED);
                            return;
                        }
                    } else if (action.equals(IntentTools.ACTION_PRIVATE_SEND_MULTIPLE) || action.equals(IntentTools.ACTION_LEGACY_PRIVATE_SEND_MULTIPLE) ||action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                        // The multiple-send branch reads from sourceIntent, while the guard above
                        // reads getIntent(). After onNewIntent these are the same object. Null
                        // entries in the list are skipped.
                        ArrayList<Uri> uris = sourceIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        if (null == uris) break;
                        for (Uri uri : uris) {
                            if (null != uri && uri.getPath().startsWith("/picasa")) {
                                useErrorContentView(DIALOG_SOURCE_NOT_SUPPORTED);
                                return;
                            }
                        }
                    }
                }
            } while (false);

            /*
             * If a next intent could not be resolved from parsing the given source, lastly
             * assume the request is unsupported content.
             */

            useErrorContentView(DIALOG_CONTENT_NOT_SUPPORTED);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AppLog.info(TAG, "[onConfigurationChanged]");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        AppLog.info(TAG, "[onStart]");
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        /*
         * Ensure the main view is presenting user interface that appropriately handles
         * the supported content detected.
         */

        if (null != mPinEntryEditText && !mPinEntryEditText.isFocused()) {
            mPinEntryEditText.requestFocus();
        }

        // This runs on every resume. The descriptor is always set by then, because onCreate builds
        // it first.
        updateUserInterface();
    }

    @Override
    protected void onPause() {
        AppLog.info(TAG, "[onPause]");
        super.onPause();
    }

    @Override
    protected void onStop() {
        AppLog.info(TAG, "[onStop]");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    //--------------------------------------------------------------------------
    // PRIVATE METHODS
    //--------------------------------------------------------------------------

    private void useStandardContentView() {

        /*
         * Setup the primary user interface for the activity.
         */

        setContentView(R.layout.tag_session_creator);

        mPinAdviceTextView = (TextView) findViewById(R.id.pinAdvice);

        mPinEntryEditText = (EditText) findViewById(R.id.pinInput);
        mPinEntryEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction (TextView textView, int actionId, KeyEvent keyEvent) {
                // The event is consumed by default. It is passed on (false) only for an action
                // that is not a confirmation. Done and Enter start the next activity, with or
                // without a PIN.
                boolean handled = true;
                Editable editable = mPinEntryEditText.getText();
                if (null != editable) {
                    String pin = editable.toString();
                    if (null != pin) {
                        boolean confirm = false;

                        if (actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_GO) {
                            confirm = true;
                        } else if (null != keyEvent && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                            int keyCode = keyEvent.getKeyCode();
                            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                                confirm = true;
                            }
                        }

                        if (confirm) {
                            startNextActivity();
                        } else {
                            handled = false;
                        }
                    }
                }
                return handled;
            }
        });
        mPinEntryEditText.addTextChangedListener(new TextWatcher () {
            @Override
            public final void afterTextChanged (Editable s) { }
            @Override
            public final void beforeTextChanged (CharSequence s, int start, int count, int after) { }
            @Override
            public final void onTextChanged (CharSequence s, int start, int before, int count) {
                if (0 < s.length()) {
                    // The advice text is filled with the maximum PIN length, 6, through a format
                    // placeholder. Once one character is typed, the hint switches to describe the
                    // length limit.
                    String advice = String.format(getString(R.string.tag_presentation_session_creator_pin_container_advice), IntentTools.EXTRA_PIN_MAX_LENGTH);
                    mPinAdviceTextView.setText(advice);
                } else {
                    mPinAdviceTextView.setText(getString(R.string.tag_presentation_starter_pin_advice));
                }
            }
        });
    }

    private void useErrorContentView(int errorDialogType) {
        if (DIALOG_SOURCE_NOT_SUPPORTED == errorDialogType) {
            // The unsupported-source case shows a plain black view as the background for a modal
            // dialog. The dialog's OK button finishes the activity.
            View dummyView = new View(this);
            dummyView.setBackgroundResource(android.R.color.black);
            setContentView(dummyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            showDialog(errorDialogType);
        } else {
            // The content-not-supported case never calls showDialog, so the
            // DIALOG_CONTENT_NOT_SUPPORTED branch in onCreateDialog is not reached from here. The
            // error text is filled in by updateUserInterface on resume.
            setContentView(R.layout.tag_session_creator_error);
        }

        /*
         * No PIN is collected when the error view is displayed.
         */

        mPinEntryEditText = null;
    }

    private void startNextActivity() {
        // The keyboard is hidden before the null check, so it is dismissed even when no navigation
        // happens.
        dismissSoftKeyboard();

        if (null == mNextIntent) {
            Log.w(TAG, "Content descriptor provided a null intent for next activity. Ignoring.");
            return;
        }

        // This is reached only from the editor listener on the standard view, so mPinEntryEditText
        // is non-null here. An empty PIN adds no extra, and the next activity then starts without
        // one.
        Editable editable = mPinEntryEditText.getText();
        if (null != editable) {
            String pin = editable.toString();
            if (null != pin && !pin.isEmpty()) {
                AppLog.info(TAG, "A PIN for the presentation was set. Providing to next activity via intent.");
                mNextIntent.putExtra(IntentTools.EXTRA_PIN_KEY, pin);
            }
        }

        /*
         * Begin the next activity and close this one.
         */
        startActivity(mNextIntent);
        // finish removes this screen from the back stack, so Back from the next activity does not
        // return to PIN entry.
        finish();
    }

    private void dismissSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = getCurrentFocus();
        if (null != currentFocus) {
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        // Besides hiding the keyboard now, this stops the window from showing it again
        // automatically when focus returns.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void updateUserInterface() {
        if (!mPresentationContentDescriptor.isSupported()) {
            // The error text joins two strings with a blank line between them, for example
            // "title\n\nmessage". It is written only when the error layout's errorDescription view
            // exists.
            String unsupported = String.format("%s\n\n%s", App.getSanitizedString(R.string.tag_presentation_starter_unsupported_content),  App.getSanitizedString(R.string.tag_presentation_starter_unsupported_multi_document));
            TextView reason = (TextView) findViewById(R.id.errorDescription);
            if (null != reason) {
                reason.setText(unsupported);
            }

            dismissSoftKeyboard();
        }
    }

    //--------------------------------------------------------------------------
    // DIALOG IMPLEMENTATION
    //--------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only the two ids above are handled here. Any other id goes to the platform default. Both
        // dialogs cannot be cancelled, so the user must press OK, which finishes the activity.
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id) {
            case DIALOG_CONTENT_NOT_SUPPORTED:
                builder.setTitle(R.string.tag_presentation_starter_unsupported_content);
                builder.setIcon(R.drawable.tag_ic_groupcast);
                builder.setMessage(R.string.tag_presentation_starter_unsupported_multi_document);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.tag_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick (DialogInterface dialogInstance, int which) {
                        finish();
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_SOURCE_NOT_SUPPORTED:
            	builder.setTitle(R.string.tag_sorry);
                builder.setIcon(R.drawable.tag_ic_groupcast);
                builder.setMessage(R.string.tag_source_not_supported);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.tag_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick (DialogInterface dialogInstance, int which) {
                    	finish();
                    }
                });	
            	dialog = builder.create();
            	break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }
    
    @Override
    public void onDisclaimerDialogDismissed(DisclaimerDialog dialog, boolean wasCancelled) {
        AppLog.info(TAG, "[onDisclaimerDialogDismissed] cancelled:" + wasCancelled);

        /*
         * If the user cancelled the disclaimer, then 
         * force them out of the application.
         */

        if (wasCancelled)
            finish();
    }
}
