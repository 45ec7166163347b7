/*
 * Shows a saving message with a single cancel button. It tells the host activity, checked in
 * onAttach to implement Delegate, when saving is canceled. Both the button and a cancel of the
 * dialog itself report onSavingCanceled.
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

public class SavingFragment extends DialogFragment
{
    public interface Delegate
    {
        void onSavingCanceled();
    }

    public static SavingFragment newInstance()
    {
        return new SavingFragment();
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        Verify.instanceOf(activity, Delegate.class);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final AlertDialog.Builder builder;
        
        if (App.isLightStyle())
        {
            builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        }
        else
        {
            builder = new AlertDialog.Builder(getActivity());
        }
        
        builder.setMessage(R.string.saving)
                .setPositiveButton(R.string.tag_cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // getActivity is null once the fragment is detached, so the delegate is
                        // checked before use.
                        if (getDelegate() != null)
                        {
                            getDelegate().onSavingCanceled();
                        }                       
                    }
                });

        return builder.create();
    }
    
    /**
     * Covers cancels that do not go through the button, such as the back key; pressing the button
     * dismisses the dialog rather than canceling it.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        
        if (getDelegate() != null)
        {
            getDelegate().onSavingCanceled();
        }
    }
    
    private Delegate getDelegate()
    {
        return (Delegate) getActivity();
    }
}
