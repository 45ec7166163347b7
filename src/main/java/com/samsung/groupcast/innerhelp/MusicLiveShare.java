/*
 * Help page for live music sharing. HelpPageStartNowTryIt attaches this listener to the try-it
 * button, and a click starts the shared help action with the screen extra set to music_live_share.
 */
package com.samsung.groupcast.innerhelp;

import android.content.Intent;
import android.view.View;

public class MusicLiveShare extends HelpPageStartNowTryIt {
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent mIntent = new Intent(HELP_INTENT_TRY_ACTION);
            mIntent.putExtra(HELP_EXTRA_KEY, "music_live_share");
            startActivity(mIntent);
        }
    };

    @Override
    public final View.OnClickListener getTryItOnClickListener() {
        return mOnClickListener;
    }
}
