/*
 * Stand-in for the patched pager the project was built with, which can't be had here: the support
 * library's ViewPager, plus getSize(), the number of pages the pager last took from its adapter.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

public class FixedViewPager extends ViewPager {

    private int mSize;

    public FixedViewPager(Context context) {
        super(context);
    }

    public FixedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        mSize = adapter == null ? 0 : adapter.getCount();
    }

    @Override
    void dataSetChanged() {
        super.dataSetChanged();
        mSize = getAdapter() == null ? 0 : getAdapter().getCount();
    }

    public int getSize() {
        return mSize;
    }
}
