/*
 * Shows the share choices of a ResolveAdapter inside an AlertDialog. It passes the chosen type on
 * to its own Delegate and then dismisses itself. The caller sets the items, title and delegate
 * before the dialog is created, and onCreateDialog builds the grid from them. The fragment is
 * retained, so those values survive recreation of the activity.
 */
package com.samsung.groupcast.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.GridView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.fragment.ResolveAdapter.ResolveItem;

import java.util.ArrayList;

public class ResolveFragmentDialog extends DialogFragment implements ResolveAdapter.Delegate
{
    public static final String TAG = Logger.getTag(ResolveFragmentDialog.class);
    
    public interface Delegate
    {
        void onStartContentsShareItemSelected(int value);
    }
    
    private ArrayList<ResolveItem> mItem = null;
    private String mTitle = null;
    private ResolveAdapter mMainShareItemsGridAdapter = null;
    private Delegate mDelegate = null;
    
    public void setDelegate(Delegate value)
    {
        mDelegate = value;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining keeps mItem, mTitle and mDelegate across configuration changes, since they are
        // set through method calls and not saved in arguments.
        setRetainInstance(true);
    }
    
    @Override
    public void onDestroyView()
    {
        Dialog dialog = getDialog();
        // On a retained fragment the dialog is torn down along with the view; clearing its dismiss
        // message stops that teardown from being reported as a dismissal.
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }
    
    public void setResolveItem(ArrayList<ResolveItem> item)
    {
        mItem = item;
    }
    
    @Override
    public void onResume()
    {
        Dialog dlg = getDialog();
        
        // Replaces the title given to the builder with the fixed add-files string every time the
        // fragment resumes.
        if (null != dlg)
        {
            AlertDialog dialog = (AlertDialog)dlg;
            dialog.setTitle(App.getSanitizedString(R.string.menu_add_files));
        }

        super.onResume();
    }
    
    public void setResolveTitle(int value)
    {
        mTitle = App.getSanitizedString(value);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreateDialog(savedInstanceState);
        
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final AlertDialog.Builder mBuilder = App.isLightStyle() ? new AlertDialog.Builder(getActivity(),
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT) : new AlertDialog.Builder(getActivity());
        
        mBuilder.setTitle(mTitle);
        
        final GridView customBodyView = (GridView)inflater.inflate(R.layout.resolve_grid_view, null);
        
        mMainShareItemsGridAdapter = new ResolveAdapter(getActivity());
        mMainShareItemsGridAdapter.setDelegate(this);
        // mItem must already be set, because a null list makes the adapter's addAll throw.
        mMainShareItemsGridAdapter.setResolveItem(mItem);
        mMainShareItemsGridAdapter.attachGridView(customBodyView);
        
        mBuilder.setView(customBodyView);
        
        AlertDialog dialog = mBuilder.create();
        dialog.setCanceledOnTouchOutside(true);
        
        return dialog;
    }

    @Override
    public void OnItemClick(int value)
    {
        // Needs a delegate set through setDelegate; after forwarding the type the dialog closes
        // itself.
        mDelegate.onStartContentsShareItemSelected(value);

        dismiss();
    }
}
