/*
 * Hosts a horizontal strip of page thumbnails whose items are the page indices 0 to pageCount-1;
 * newInstance passes the collection name and page count in arguments. The host activity must
 * implement ThumbnailStripFragmentDelegate. It supplies the session and content broker the adapter
 * is attached with, and it receives selections and long presses as page indices. The retained
 * fragment builds its view, list and adapter once, reuses them when its view is recreated, and
 * releases them in onDestroy. Thumbnail generation is enabled in onResume and disabled in onPause.
 */
package com.samsung.groupcast.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.session.controller.ContentBroker;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.utility.HorizontalListView;
import com.samsung.groupcast.utility.Verify;

import java.util.ArrayList;

public class ThumbnailStripFragment extends Fragment implements AdapterView.OnItemSelectedListener, AdapterView.OnItemLongClickListener
{
    public interface ThumbnailStripFragmentDelegate
    {
        void onThumbnailStripFragmentCreated();

        void onThumbnailClicked(Integer pageIndex);

        void onThumbnailLongPressed(Integer pageIndex);

        Session getSession();

        ContentBroker getContentBroker();
    }

    private static final String KEY_COLLECTION_NAME_ID = "COLLECTION_NAME_ID";
    private static final String KEY_PAGE_COUNT_ID = "PAGE_COUNT_ID";
    private String mCollectionName;
    private int mPageCount;
    private HorizontalListView mThumbnailStripList;
    private ThumbnailStripListAdapter mThumbnailListAdapter;
    /**
     * Inflated layout kept across view recreation of the retained fragment, so the strip and its
     * adapter stay bound to the same views.
     */
    private View mViewKeeper = null;
    
    public static ThumbnailStripFragment newInstance(String collectionName, int pageCount)
    {
        ThumbnailStripFragment thumbnailStripFragment = new ThumbnailStripFragment();

        final Bundle args = new Bundle();
        args.putInt(KEY_PAGE_COUNT_ID, pageCount);
        args.putString(KEY_COLLECTION_NAME_ID, collectionName);

        thumbnailStripFragment.setArguments(args);

        return thumbnailStripFragment;
    }
    
    public ThumbnailStripListAdapter getAdapter()
    {
        return mThumbnailListAdapter;
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Verify.instanceOf(activity, ThumbnailStripFragmentDelegate.class);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mPageCount = getArguments().getInt(KEY_PAGE_COUNT_ID);
        mCollectionName = getArguments().getString(KEY_COLLECTION_NAME_ID);

        setRetainInstance(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated only on the first call; later calls return the same view, which keeps
        // mThumbnailStripList pointing into it.
        if (mViewKeeper == null)
            mViewKeeper = inflater.inflate(R.layout.thumbnail_strip, container, false);
        return mViewKeeper;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Index list 0..mPageCount-1, for example [0, 1, 2] for three pages; it is only used when
        // the adapter is created below.
        final ArrayList<Integer> thumbnailStrip = new ArrayList<Integer>(mPageCount);

        for (int i = 0; i < mPageCount; i++)
        {
            thumbnailStrip.add(i);
        }

        // Listeners are registered once, for the first view; on recreation the cached list is kept
        // as it is.
        if (mThumbnailStripList == null)
        {
            mThumbnailStripList = (HorizontalListView)view.findViewById(R.id.thumbnail_strip_list);
            mThumbnailStripList.setOnItemSelectedListener(this);
            mThumbnailStripList.setOnItemLongClickListener(this);
            mThumbnailStripList.setHorizontalScrollBarEnabled(true);
            mThumbnailStripList.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View target, int left, int top, int right, int bottom, int oldLeft,
                        int oldTop, int oldRight, int oldBottom)
                {
                    // Re-centers the strip only when its right edge moved, not on every layout
                    // pass.
                    if (right != oldRight)
                    {
                        mThumbnailStripList.centerInParentIfNeeded(right, true);
                    }
                }
            });
        }

        if (mThumbnailListAdapter == null)
        {
            mThumbnailListAdapter = new ThumbnailStripListAdapter(getActivity(), R.layout.thumbnail_strip_item, R.id.thumbnail_count, thumbnailStrip);
            
            // Needs the host delegate, which is available after onAttach; the session and content
            // broker are fetched once here.
            mThumbnailListAdapter.attachToListView(mThumbnailStripList, getDelegate().getSession(), getDelegate().getContentBroker(), mCollectionName);
        }

        // Runs on every view creation, including recreation of the retained fragment.
        getDelegate().onThumbnailStripFragmentCreated();
    }

    @Override
    public void onPause()
    {
        // Relies on onViewCreated having already built the adapter.
        mThumbnailListAdapter.setThumbnailGenerationEnabled(false);

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        mThumbnailListAdapter.setThumbnailGenerationEnabled(true);
    }

    @Override
    public void onDestroy()
    {
        mViewKeeper = null;
        mThumbnailStripList = null;
        mThumbnailListAdapter = null;

        super.onDestroy();
    }

    public void setSelectedThumbnail(int value)
    {
        mThumbnailStripList.scrollToPosition(value);
        mThumbnailStripList.setSelection(value);
    }

    private ThumbnailStripFragmentDelegate getDelegate()
    {
        return (ThumbnailStripFragmentDelegate)getActivity();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id)
    {
        // A selection is reported to the host as a thumbnail click carrying the page index.
        if (getDelegate() != null)
        {
            getDelegate().onThumbnailClicked(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }
    
    public void notifyDataSetChanged(int numberOfSlides)
    {
        // Growing appends the new indices, so going from 3 to 5 adds 3 and 4. Otherwise remove is
        // called for each index from the old count down to the new count inclusive: 5 to 3 calls
        // it for 5, 4 and 3, and equal counts call it once for that count.
        if (mPageCount < numberOfSlides)
        {
            for (int i = mPageCount; i < numberOfSlides; i++)
            {
                mThumbnailListAdapter.add(i);
            }
        }
        else
        {
            for (int i = mPageCount; i >= numberOfSlides; i--)
            {
                mThumbnailListAdapter.remove(i);
            }
        }
        
        mPageCount = numberOfSlides;
        mThumbnailListAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        // When the strip is shown again, a layout pass is requested on a later turn of the message
        // loop; the inner check covers onDestroy clearing the view before the posted task runs.
        if (mViewKeeper != null && !hidden)
            mViewKeeper.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mViewKeeper != null)
                        mViewKeeper.requestLayout();
                }
            });
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        getDelegate().onThumbnailLongPressed(position);
        // Returning true marks the long press as handled.
        return true;
    }
}
