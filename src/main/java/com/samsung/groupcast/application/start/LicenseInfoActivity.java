/*
 * Shows the bundled license HTML page in a WebView, with a progress dialog while it loads.
 * onCreate builds the clickable header and the web view. The WebViewClient shows the progress
 * fragment when a page starts and dismisses it when the page finishes. The fragment is tracked by
 * a fixed tag, so a dialog kept across recreation is reused rather than doubled. Back steps
 * through the WebView's history before closing, and the header returns to StartActivity.
 */
package com.samsung.groupcast.application.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.fragment.ProgressDialogFragment;
import com.samsung.groupcast.start.StartActivity;

public class LicenseInfoActivity extends Activity {
	/**
	 * Asset URL loaded once in onCreate; links followed from it add to the WebView history that
	 * onBackPressed walks.
	 */
	private static final String LOCAL_LICENSE = "file:///android_asset/licenses/license_groupplay.html";
	private static final String TAG_PROGRESS_DIALOG_FRAGMENT = "LICENSE_PROGRESS_DIALOG_FRAGMENT";
	private Intent intent = null;
	private RelativeLayout title;
	private WebView webview;
	private ProgressDialogFragment mProgressDialogFragment;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		
        super.onCreate(savedInstanceState);
      
        
        setContentView(R.layout.license_info);
        if (App.isLollipop() && !App.isTablet())
			this.setTheme(R.style.tag_GroupCastLicenseThemeLight);
        
    
        
        // Picks up a dialog fragment the fragment manager restored after recreation, so
        // onPageStarted finds it non-null and does not show a second one.
        mProgressDialogFragment = (ProgressDialogFragment)getFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG_FRAGMENT);

        
        //actionbar home button event
		title = (RelativeLayout)findViewById(R.id.license_actionbar);
	      title.setClickable(true);
	      title.setFocusable(true);
		  title.setOnClickListener(new View.OnClickListener(){
			  @Override
			  public void onClick(View v) {
				  Intent intent = new Intent(getApplicationContext(), StartActivity.class);
	  			  // CLEAR_TOP removes any activities stacked above an existing StartActivity in
	  			  // the task instead of placing another copy on top.
	  			  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  			  startActivity(intent);
	  			  LicenseInfoActivity.this.finish();
			  }
		  });
        
        //webview for licenses
        webview = (WebView)findViewById(R.id.licenseInfoWebView);
		WebSettings webSettings = webview.getSettings();
		webSettings.setLoadWithOverviewMode(true);
		// A wide viewport with overview mode starts the page zoomed out so its full content width
		// fits the screen.
		webSettings.setUseWideViewPort(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webview.loadUrl(LOCAL_LICENSE);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.setVerticalScrollBarEnabled(true);
		webview.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url,	Bitmap favicon) {			
				// Only a load with no dialog showing creates one, so further loads while it is up
				// add nothing; exceptions from creating or showing it are only printed.
				if(mProgressDialogFragment == null) {
					try{
					mProgressDialogFragment = new ProgressDialogFragment();
					mProgressDialogFragment.setTitle(null);
					mProgressDialogFragment.setText(getString(R.string.viewer_content_loading));
					mProgressDialogFragment.setCancelable(false);
					mProgressDialogFragment.show(getFragmentManager(), TAG_PROGRESS_DIALOG_FRAGMENT);
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Looks the dialog up again by tag rather than trusting the field, then clears the
				// field so the next page load shows a fresh dialog.
				mProgressDialogFragment = (ProgressDialogFragment)getFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG_FRAGMENT);
				if(mProgressDialogFragment != null)
					mProgressDialogFragment.dismiss();
				mProgressDialogFragment = null;
				super.onPageFinished(view, url);
			}
		});
    }

    @Override
	protected void onPause() {
		super.onPause();
		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE); 
		// Finishes only when the pause happens with the screen on, such as when the user moves to
		// another app; a pause caused by the screen turning off keeps the activity.
		if(powerManager.isScreenOn())
		{
			this.finish();
		}		
	}   
    

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	@Override
	public void onBackPressed() {
		// Back first returns to the previous page loaded in the WebView, and closes the activity
		// only when that history is empty.
		if(webview.canGoBack()) {
			webview.goBack();
		} else {
			super.onBackPressed();
		}
	}

}
