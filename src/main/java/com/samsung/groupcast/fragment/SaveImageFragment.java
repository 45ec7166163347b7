/*
 * Offers save options in a list dialog and reports the picked one to the host activity, which
 * onAttach checks implements Delegate. Both the option array and the meaning of each index depend
 * on the flag set by setDrewStatus. newInstance marks the fragment as retained, so the flag
 * survives configuration changes.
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

public class SaveImageFragment extends DialogFragment
{
    public interface Delegate
    {
        void onSaveImageSelected(boolean shouldOverlayStrokes);
        void onSaveScreenshotSelected();
    }

    public static SaveImageFragment newInstance()
    {
        SaveImageFragment instance = new SaveImageFragment();
        instance.setRetainInstance(true);
        return instance;
    }
    
    /**
     * Selects the option array that is shown and how onClick maps a clicked index.
     */
    private boolean mIsDrew = false;
    
    public void setDrewStatus(boolean value)
    {
        mIsDrew = value;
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

        int arrayStringID;
        
        if (mIsDrew)
        {
            arrayStringID = R.array.tag_save_option_items_and_screen_shot;
        }
        else
        {
            arrayStringID = R.array.tag_save_option_items;
        }

        builder.setTitle(R.string.menu_save_file)
               .setItems(arrayStringID, new DialogInterface.OnClickListener()
               {
                   @Override
                   public void onClick(DialogInterface dialog, int which)
                   {
                       // With the flag set, index 1 requests a screenshot and any other index
                       // saves the image, overlaying strokes only for index 2: so 0 saves without
                       // strokes and 2 with them. Without the flag, index 0 saves without strokes
                       // and 1 with them.
                       if (mIsDrew)
                       {
                           switch (which)
                           {
                               default:
                                   getDelegate().onSaveImageSelected(which == 2);
                                   break;
                                   
                               case 1:
                                   getDelegate().onSaveScreenshotSelected();
                                   break;
                           }
                       }
                       else
                       {
                           getDelegate().onSaveImageSelected(which == 1);
                       }
                   }
               });

        return builder.create();
    }

    /**
     * The cast rests on the check in onAttach; getActivity returns null while the fragment is
     * detached.
     */
    private Delegate getDelegate()
    {
        return (Delegate)getActivity();
    }

    @Override
    public void onDestroyView()
    {
        Dialog dialog = getDialog();

        // For a retained fragment, clearing the dismiss message keeps the view teardown from being
        // reported as a dismissal.
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }
}
