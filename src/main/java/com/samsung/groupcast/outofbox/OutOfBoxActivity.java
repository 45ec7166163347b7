/*
 * Steps the user through intro pages, one layout per entry of the tag_outofbox_layouts array, with
 * currentPage as the visible index. Next advances, Back steps back, and Next on the last page
 * records completion in Preferences and finishes with RESULT_OK. showPage replaces the whole
 * content view, so the button, image view and description are looked up again on each call. An
 * image height measured once after first layout is reapplied to every later page.
 */
package com.samsung.groupcast.outofbox;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Preferences;
import com.samsung.groupcast.utility.AppLog;
import com.samsung.groupcast.utility.LogTag;

public class OutOfBoxActivity extends Activity {
    public static final String TAG = LogTag.forClass(OutOfBoxActivity.class);
    private int pageCount;
    private int currentPage;
    /**
     * Zero means not yet measured, and showPage then posts a measurement; any other value is
     * applied as the image view's height.
     */
    private int imageHeight = 0;
    private ImageView imageView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.info(TAG, "[onCreate] version:" + App.getVersionName());
        super.onCreate(savedInstanceState);
        TypedArray layouts = getResources().obtainTypedArray(R.array.tag_outofbox_layouts);
        pageCount = layouts.length();
        layouts.recycle();
        currentPage = 0;
        showPage();
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.updateDescription();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        AppLog.debug(TAG, "[onSaveInstanceState]");
        super.onSaveInstanceState(outState);
        outState.putInt("current_page", currentPage);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        AppLog.debug(TAG, "[onRestoreInstanceState]");
        super.onRestoreInstanceState(savedInstanceState);
        // onCreate has already shown page 0, so the saved index is reapplied and the page rebuilt;
        // imageHeight is not saved and gets measured again.
        if (savedInstanceState.containsKey("current_page")) {
            currentPage = savedInstanceState.getInt("current_page");
            showPage();
        }
    }

    @Override
    public void onBackPressed() {
        // On the first page, Back falls through to the default behaviour, which finishes without
        // setting RESULT_OK or marking completion.
        if (currentPage > 0) {
            --currentPage;
            showPage();
        } else {
            super.onBackPressed();
        }
    }

    private void showPage() {
        TypedArray oobLayouts = getResources().obtainTypedArray(R.array.tag_outofbox_layouts);
        // tag_outofbox1 is the default returned when the entry at currentPage does not hold a
        // resource ID.
        int selectedOobLayout = oobLayouts.getResourceId(currentPage, R.layout.tag_outofbox1);
        oobLayouts.recycle();
        setContentView(selectedOobLayout);
        Button nextButton = (Button) findViewById(R.id.nextButton);

        nextButton.requestFocus();
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (OutOfBoxActivity.this.pageCount == 1 + OutOfBoxActivity.this.currentPage) {
                    Preferences.setOutOfBoxExperienceCompletedPreference(true);
                    OutOfBoxActivity.this.setResult(Activity.RESULT_OK);
                    OutOfBoxActivity.this.finish();
                    OutOfBoxActivity.this.overridePendingTransition(0, 0);
                } else {
                    // The min clamp keeps the index at pageCount - 1 at most; for example, with 3
                    // pages, page 1 goes to 2, and Next on page 2 takes the finishing branch
                    // instead.
                    OutOfBoxActivity.this.currentPage = Math.min(1 + OutOfBoxActivity.this.currentPage,
                            OutOfBoxActivity.this.pageCount - 1);
                    OutOfBoxActivity.this.showPage();
                }
            }
        });

        imageView = (ImageView)this.findViewById(R.id.oob_image_view);

        if (this.imageView != null && this.imageHeight != 0) {
            imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight));
        }

        // Measure the available height once the view is laid out, then redraw the page.
        if (this.imageView != null && this.imageHeight == 0) {
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    // Posting defers this until the view is laid out, so the tops are set. For
                    // example, with r.top = 48, a content top of 104 and a 1920-pixel display,
                    // statusBarHeight is 56 and imageHeight = 1920 - 56 - 48 = 1816; the page is
                    // then rebuilt to apply that height.
                    Rect r = new Rect();
                    Window window = OutOfBoxActivity.this.getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(r);
                    int w1 = r.top;
                    int w2 = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
                    int statusBarHeight = w2 - w1;
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    OutOfBoxActivity.this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    int height = displaymetrics.heightPixels;
                    OutOfBoxActivity.this.imageHeight = height - statusBarHeight - w1;
                    OutOfBoxActivity.this.showPage();
                }
            });
        }

        this.updateDescription();
    }

    /**
     * Replaces the description text with App.getSanitizedString of itself. It runs after every
     * showPage and again in onStart, and is skipped on layouts without that view.
     */
    private void updateDescription(){
        TextView textView = (TextView) this.findViewById(R.id.description_text_view);
        if(textView !=null) {
           textView.setText(App.getSanitizedString(textView.getText().toString()));
        }
    }
}
