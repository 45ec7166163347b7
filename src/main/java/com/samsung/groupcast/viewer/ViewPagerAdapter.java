/*
 * Feeds a pager with viewer fragments for one named collection of a session, reading page count
 * and items from the manifest on every call. getItem picks a viewer class by item type.
 * getItemPosition maps an existing viewer back to its item's current index, so the pager can keep,
 * move or drop its fragment.
 */
package com.samsung.groupcast.viewer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FixedFragmentStatePagerAdapter;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.session.model.ContentItem;
import com.samsung.groupcast.session.model.DocumentPageItem;
import com.samsung.groupcast.session.model.ImageItem;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.utility.Verify;

/**
 *  ViewPager를 위한 Adapter
 *  - 페이지 수와 아이템은 매번 세션의 아이템 콜렉션에서 읽어 옵니다.
 */
public class ViewPagerAdapter extends FixedFragmentStatePagerAdapter
{
	private final Session mSession;
	private final String mCollectionName;

	public ViewPagerAdapter(FragmentManager fragmentManager, Session session, String collectionName)
	{
		super(fragmentManager);

		Verify.notNull("session", session);
		Verify.notNull("collectionName", collectionName);

		mSession = session;
		mCollectionName = collectionName;
	}

	@Override
	public int getCount()
	{
		int count = 0;

		// A missing collection counts as zero pages.
		if (mSession.getManifest().getCollection(mCollectionName) != null)
		{
			count = mSession.getManifest().getCollection(mCollectionName).getPageCount();
		}

		return count;
	}

	@Override
	public Fragment getItem(int position)
	{
		Viewer createdViewer = null;
		int number = mSession.getManifest().getCollection(mCollectionName).getPageCount();

		// An out-of-range position is clamped to the last page, so position 7 with 5 pages shows
		// page 4.
		if(position >= number)
		{
			Logger.logCallerInfo("ERROR: index is outOfBound. fixed to inbound.");
			position = mSession.getManifest().getCollection(mCollectionName).getPageCount() - 1;
		}
		ContentItem item = mSession.getManifest().getCollection(mCollectionName).getItem(position);

		// Type 3 gets an image viewer and type 2 a document page viewer; every other type,
		// including 5, gets the unsupported viewer.
		switch (item.getType())
		{
		case 3:
			ImageItem imageItem = (ImageItem)item;
			createdViewer = ImageViewer.newInstance(imageItem);
			break;
		case 2:
			DocumentPageItem documentPageItem = (DocumentPageItem)item;
			createdViewer = DocumentPageViewer.newInstance(documentPageItem);
			break;
		case 5:
			// no dedicated viewer exists for this item type
			createdViewer = UnsupportedItemViewer.newInstance(item);
			break;
		default:
			createdViewer = UnsupportedItemViewer.newInstance(item);
			break;
		}

		return createdViewer;
	}

    @Override
    public int getItemPosition(Object object)
    {
    	int index;

        Viewer viewer = (Viewer)object;
        ContentItem item = viewer.getItem();
        String contentId = item.getContentId();

        index = mSession.getManifest().getCollection(mCollectionName).getPageIndex(contentId);
        // A viewer whose content id has left the collection gets POSITION_NONE, so the pager
        // removes its fragment.
        if (index == -1)
        {
            index = POSITION_NONE;
        }

        return index;
    }


}
