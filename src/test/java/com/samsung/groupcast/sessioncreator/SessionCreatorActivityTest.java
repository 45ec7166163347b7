/*
 * Drives the session creator with share intents built the way another app sends them. start()
 * builds and sets up the activity with the intent, then drains the main looper. disclaimer()
 * fetches the dialog of the fragment tagged "DisclaimerDialog", which every test answers. For
 * pictures, accepting the disclaimer shows a PIN input. Pressing done there starts the slide
 * packager with the same URI list, plus the PIN when one was typed, and finishes the creator. For
 * a PDF, the error text joins two strings, and cancelling the disclaimer finishes the activity.
 */
package com.samsung.groupcast.sessioncreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.samsung.allshare.presenter.activity.PresenterSlidePackager;
import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The session creator as a share from another app starts it: behind its disclaimer it takes a PIN
 * for shared pictures, or tells that the content can't be presented.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionCreatorActivityTest {

    private static SessionCreatorActivity start(Intent share) {
        // setup() runs create, start and resume with the share intent as the activity's intent.
        SessionCreatorActivity activity = Robolectric.buildActivity(SessionCreatorActivity.class, share).setup().get();
        // Drains work the creation posted, so the disclaimer fragment is attached before the tests
        // look it up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static AlertDialog disclaimer(SessionCreatorActivity activity) {
        // Casts without a check, so it throws if no disclaimer fragment was added.
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("DisclaimerDialog")).getDialog();
    }

    @Test
    public void sharedPicturesAreHandedToThePackagerWithThePin() {
        // putParcelableArrayListExtra needs an ArrayList, hence the copy of the fixed-size list.
        ArrayList<Uri> pictures = new ArrayList<Uri>(Arrays.asList(Uri.parse("file:///sdcard/a.png"), Uri.parse("file:///sdcard/b.png")));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures);
        SessionCreatorActivity activity = start(share);
        disclaimer(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting keeps the creator open for the PIN step instead of finishing.
        assertFalse(activity.isFinishing());

        EditText pin = (EditText) activity.findViewById(R.id.pinInput);
        pin.setText("1234");
        // The advice text must equal the resource format filled with 6 after four digits have been
        // typed.
        assertEquals(String.format(activity.getString(R.string.tag_presentation_session_creator_pin_container_advice), 6),
                ((TextView) activity.findViewById(R.id.pinAdvice)).getText().toString());
        // The done action from the keyboard submits the PIN.
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PresenterSlidePackager.class.getName(), next.getComponent().getClassName());
        // The packager receives the same list of URIs that was shared.
        assertEquals(pictures, next.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertEquals("1234", next.getStringExtra("PIN"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leftEmptyThePinIsOptional() {
        ArrayList<Uri> pictures = new ArrayList<Uri>(Arrays.asList(Uri.parse("file:///sdcard/a.png")));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures);
        SessionCreatorActivity activity = start(share);
        disclaimer(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) activity.findViewById(R.id.pinInput)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PresenterSlidePackager.class.getName(), next.getComponent().getClassName());
        // With nothing typed, the PIN extra is left out entirely rather than sent as an empty
        // string.
        assertFalse(next.hasExtra("PIN"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDocumentIsNotSupportedAndCancellingTheDisclaimerFinishes() {
        // A single PDF sent with ACTION_SEND, a type the creator cannot present.
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/report.pdf"));
        SessionCreatorActivity activity = start(share);

        // The error text is already shown before the disclaimer is answered: two sanitized strings
        // separated by a blank line.
        assertEquals(App.getSanitizedString(R.string.tag_presentation_starter_unsupported_content) + "\n\n"
                + App.getSanitizedString(R.string.tag_presentation_starter_unsupported_multi_document),
                ((TextView) activity.findViewById(R.id.errorDescription)).getText().toString());
        disclaimer(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
