/*
 * Help page for joining a group. HelpPageStartNowTryIt attaches this listener to the try-it
 * button, and a click starts an activity for the shared help action with the screen extra set to
 * join_group.
 */
package com.samsung.groupcast.innerhelp;

import android.content.Intent;
import android.view.View;

public class JoinGroup extends HelpPageStartNowTryIt {
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent mIntent = new Intent(HELP_INTENT_TRY_ACTION);
            mIntent.putExtra(HELP_EXTRA_KEY, "join_group");
            startActivity(mIntent);
        }
    };

    @Override
    public final View.OnClickListener getTryItOnClickListener() {
        return mOnClickListener;
    }
}
