/*
 * Builds the add-files chooser dialog. It picks one of four string-array resources for the list,
 * based on bHideDocument and the host's isSNoteInstalled answer. It then maps the tapped index to
 * a ShareFilesFragmentDelegate callback. The host activity acts as the delegate: onAttach checks
 * its type, and getDelegate casts it again each time a callback runs. setHideDocument must be
 * called before the dialog is created, because onCreateDialog reads the flag once to choose both
 * the items and the click mapping.
 */
package com.samsung.groupcast.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.utility.Verify;

public class AddFilesDialogFragment extends DialogFragment {

    public static AddFilesDialogFragment newInstance() {

        AddFilesDialogFragment fragment = new AddFilesDialogFragment();

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Confirms that the host activity implements the delegate interface, which getDelegate
        // relies on when it casts getActivity() without a check of its own.
        Verify.instanceOf(activity, ShareFilesFragmentDelegate.class);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        AlertDialog.Builder builder;
        if(App.isLightStyle())
            builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        else
            builder = new AlertDialog.Builder(getActivity());

        // Here the delegate is only asked isSNoteInstalled; the click listeners call getDelegate()
        // again at tap time.
        final ShareFilesFragmentDelegate delegate = this.getDelegate();
        builder.setTitle(App.getSanitizedString(R.string.menu_add_files));

        // Four item sets: documents shown or hidden, each with or without the isSNoteInstalled
        // entry.
        int itemStringResourceID = 0;

        if(!bHideDocument)
        {
            if(delegate.isSNoteInstalled())
                itemStringResourceID = R.array.tag_add_option_items;
            else
                itemStringResourceID = R.array.tag_add_option_items_without_snote;
        }
        else
        {
            if(delegate.isSNoteInstalled())
                itemStringResourceID = R.array.tag_add_option_items_without_doc;
            else
                itemStringResourceID = R.array.tag_add_option_items_without_snote_doc;
        }

        CharSequence[] items = getResources().getTextArray(itemStringResourceID);
        if (!bHideDocument) {
            // Index mapping with documents shown: 0 goes to image, 1 to document and 3 to
            // onShareSNoteSelected, while 2 and any other index do nothing.
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            getDelegate().onShareImageSelected(AddFilesDialogFragment.this);
                            break;

                        case 1:
                            getDelegate().onShareDocumentSelected(AddFilesDialogFragment.this);
                            break;

                        case 3:
                            getDelegate().onShareSNoteSelected(AddFilesDialogFragment.this);
                            break;

                        case 2: default:
                            break;
                    }
                }
            });
        }
        else {
            // Index mapping with documents hidden: 0 goes to image and 2 to onShareSNoteSelected,
            // while 1, 3 and any other index do nothing.
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            getDelegate().onShareImageSelected(AddFilesDialogFragment.this);
                            break;
                        case 2:
                            getDelegate().onShareSNoteSelected(AddFilesDialogFragment.this);
                            break;

                        case 1: case 3: default:
                            break;
                    }
                }
            });
        }
        return builder.create();
    }

    /**
     * The flag lives only in this field, not in the arguments or saved state. It must be set on
     * the instance before it is shown, and a recreated instance starts with false.
     */
    public void setHideDocument(boolean hide)
    {
        bHideDocument = hide;
    }

    private ShareFilesFragmentDelegate getDelegate() {
        return (ShareFilesFragmentDelegate)getActivity();
    }

    public interface ShareFilesFragmentDelegate {

        boolean isSNoteInstalled();
        void onShareDocumentSelected(AddFilesDialogFragment dlg);
        void onShareImageSelected(AddFilesDialogFragment dlg);
        void onShareSNoteSelected(AddFilesDialogFragment dlg);
    }

    private boolean bHideDocument = false;
}
