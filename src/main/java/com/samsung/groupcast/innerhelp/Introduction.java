/*
 * Introduction help page. HelpPageStartNowTryIt attaches its listener to the try-it button, and
 * the click handler's body is empty.
 */
package com.samsung.groupcast.innerhelp;

import android.view.View;

public class Introduction extends HelpPageStartNowTryIt {
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };
    
    @Override
    public final View.OnClickListener getTryItOnClickListener() {
        return mOnClickListener;
    }
}
