/*
 * Shows the bundled open-source license page from the app's assets in a WebView inside an alert
 * dialog. While a page loads, a separate progress dialog fragment is shown under a fixed tag and
 * set to non-cancelable. It is looked up by that tag when the dialog is built and again when a
 * page finishes. A progress dialog left over from an earlier instance of this dialog is therefore
 * reused and then dismissed.
 */
package com.samsung.groupcast.application.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.samsung.groupcast.R;

public class LicenseDialogFragment extends DialogFragment{
	private static final String TAG_PROGRESS_DIALOG_FRAGMENT = "LICENSE_PROGRESS_DIALOG_FRAGMENT";
	private View mContentView;
	private ProgressDialogFragment mProgressDialogFragment;
	private WebView webview;

	public static LicenseDialogFragment newInstance(int type) {
		LicenseDialogFragment licenseDialog = new LicenseDialogFragment();

		return licenseDialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (getDialog() == null);
		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mContentView = getActivity().getLayoutInflater().inflate(R.layout.tag_fragment_license_dialog, null);
		// Picks up a progress fragment that is still registered from before, so onPageStarted does
		// not add a second one.
		mProgressDialogFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG_FRAGMENT);
		
		webview = (WebView)mContentView.findViewById(R.id.license_dialod);
		webview.loadUrl("file:///android_asset/licenses/license_groupplay.html");
		
		WebSettings webSettings = webview.getSettings();
		webSettings.setLoadWithOverviewMode(true);
		// With overview mode on, the page is laid out at its own width and then zoomed out to fit
		// the dialog.
		webSettings.setUseWideViewPort(true);     
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webview.setWebViewClient(new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links open inside this same WebView, and returning true marks the navigation as
				// handled here.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Every page start, including one caused by a followed link, shows a progress
				// dialog only when none is held.
				if (mProgressDialogFragment == null){
					try{
						mProgressDialogFragment = new ProgressDialogFragment();
						mProgressDialogFragment.setTitle(null);
						mProgressDialogFragment.setText(getString(R.string.viewer_content_loading));
						mProgressDialogFragment.setCancelable(false);
						mProgressDialogFragment.show(getFragmentManager(), TAG_PROGRESS_DIALOG_FRAGMENT);
						
					} catch (Exception e) {
						// If showing fails, the error is printed and the page still loads, just
						// without a progress dialog.
						e.printStackTrace();
					}
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				try {
					// Found by tag instead of trusting the field. The field is then cleared, so
					// the next page start shows a fresh dialog.
					mProgressDialogFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG_FRAGMENT);
					if (mProgressDialogFragment != null)
						mProgressDialogFragment.dismiss();
					mProgressDialogFragment = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				super.onPageFinished(view, url);
			}
        	
        });


		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.setting_open_source_license_title);
		builder.setView(mContentView);

		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
