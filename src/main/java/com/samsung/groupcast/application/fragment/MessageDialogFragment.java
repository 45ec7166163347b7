package com.samsung.groupcast.application.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.utility.Verify;

/**
 * Simple message dialog; cancel and dismiss each notify the delegate at most once between them.
 */
public class MessageDialogFragment extends DialogFragment {
   /** Represents the text resource id passed in when constructing successfully */
   private int mTextResourceId;
   
   /** Flag used for determining whether to display an OK button. */
   private boolean mButtonPresent;
   
   /** 
    * Set when the dialog was cancelled, so the following dismiss 
    * does not notify the delegate a second time. 
    * */
   private boolean mWasCancelled;
   
   /** Keeps track of the event based {@link MessageDialogFragmentDelegate} to be notified. */
   private MessageDialogFragmentDelegate mMessageDialogFragmentDelegate;
   
   
   /** Constant used for associating the bundled text resource with and without an OK button. */
   private static final String KEY_TEXT_RESOURCE_ID = "TEXT_RESOURCE_ID";
   
   /** Constant used for associating the bundled use of the OK button */
   private static final String KEY_BUTTON_PRESENT = "BUTTON_PRESENT";
   
   /**
    * Constructs a {@link MessageDialogFragment} with an OK button.
    * 
    * @param textResourceId A valid resource integer id.
    * @return A new instance of {@link MessageDialogFragment}
    */
   public static MessageDialogFragment newInstance(int textResourceId) {
      MessageDialogFragment messageDialog = new MessageDialogFragment();
      
      // This will ensure that the fragment will be re-constructed with the correct data at rotation
      Bundle bundle = new Bundle();
      bundle.putInt(KEY_TEXT_RESOURCE_ID, textResourceId);
      // This overload always shows the OK button.
      bundle.putBoolean(KEY_BUTTON_PRESENT, true);
      messageDialog.setArguments(bundle);
      
      return messageDialog;
   }
   
   /**
    * Constructs a {@link MessageDialogFragment} with or without an OK button.
    * 
    * @param textResourceId A valid resource integer id.
    * @param withButton {@code true} if the dialog should create a button, {@code false} if not
    * @return A new instance of {@link MessageDialogFragment}
    */
   public static MessageDialogFragment newInstance(int textResourceId, boolean withButton) {
      MessageDialogFragment messageDialog = new MessageDialogFragment();
      
      // This will ensure that the fragment will be re-constructed with the correct data at rotation
      Bundle bundle = new Bundle();
      bundle.putInt(KEY_TEXT_RESOURCE_ID, textResourceId);
      bundle.putBoolean(KEY_BUTTON_PRESENT, withButton);
      messageDialog.setArguments(bundle);
      
      return messageDialog;
   }
   
   /** @inheritdoc */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      mTextResourceId = getArguments().getInt(KEY_TEXT_RESOURCE_ID);
      mButtonPresent = getArguments().getBoolean(KEY_BUTTON_PRESENT);
   }
   
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(getString(R.string.tag_app_name_groupplay_englishOnly)); 
      
      // Content
      builder.setMessage(App.getSanitizedString(mTextResourceId));
      
      // Without the button, only cancelling by back or outside touch can close the dialog.
      if(mButtonPresent) {
         // Action button
         builder.setNeutralButton(R.string.tag_ok, null);
      }
      
      return builder.create();
   }
   
   @Override
   public void onCancel(DialogInterface dialog) {
      super.onCancel(dialog);
      
      // Set before notifying so the onDismiss that follows skips its second callback.
      mWasCancelled = true;
      
      if(getDelegate() != null) getDelegate().onMessageDialogDismissed(this, true);
   }
   
   @Override
   public void onDismiss(DialogInterface dialog) {
      super.onDismiss(dialog);
      
      // Reports wasCancelled=false only for a dismiss that was not caused by a cancel.
      if(getActivity() != null && !mWasCancelled && getDelegate() != null) {
         getDelegate().onMessageDialogDismissed(this, false);
      }
   }
   
   /**
    * Sets the dialog's delegate.
    * 
    * @param delegate A valid delegate.
    */
   public void setDelegate(MessageDialogFragmentDelegate delegate){
      mMessageDialogFragmentDelegate = delegate;
   }
   
   /** 
    * Returns the set delegate, else the activity if it implements the 
    * delegate interface, else {@code null}.
    */
   private MessageDialogFragmentDelegate getDelegate(){
      if(mMessageDialogFragmentDelegate != null) 
         return mMessageDialogFragmentDelegate;
      else{
         MessageDialogFragmentDelegate delegate = null;
         
         try{
            Verify.instanceOf(getActivity(), MessageDialogFragmentDelegate.class);
            delegate = (MessageDialogFragmentDelegate) getActivity();
         }
         catch (Exception e){}
         
         return delegate;
      }
   }
   
   /** 
    * Receives the dismissal of a {@link MessageDialogFragment}. 
    */
   public interface MessageDialogFragmentDelegate {
      /**
       * Called once when the dialog is cancelled or dismissed.
       * 
       * @param fragment - The dismissed dialog fragment.    
       * @param wasCancelled - Whether or not the dialog was cancelled. 
       */
      public void onMessageDialogDismissed(MessageDialogFragment fragment, boolean wasCancelled);
   }
}
