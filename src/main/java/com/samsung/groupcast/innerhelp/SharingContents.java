/*
 * Help page for sharing contents. HelpPageStartNowTryIt attaches this listener to the try-it
 * button, and a click starts the shared help action with the screen extra set to share_content.
 */
package com.samsung.groupcast.innerhelp;

import android.content.Intent;
import android.view.View;

public class SharingContents extends HelpPageStartNowTryIt {
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent mIntent = new Intent(HELP_INTENT_TRY_ACTION);
            mIntent.putExtra(HELP_EXTRA_KEY, "share_content");
            startActivity(mIntent);
        }
    };
    
    @Override
    public final View.OnClickListener getTryItOnClickListener() {
        return mOnClickListener;
    }
}
