/*
 * Supplies a pager with one collage viewer fragment per collaged image held in an in-memory list,
 * whose size is the page count. Each page pairs the list entry with the content item at the same
 * position. That item comes from the CollagePooler singleton's collection when it exists,
 * otherwise from the session manifest's "MyCollagePages" collection. Every page is reported as
 * changed, so a data-set change rebuilds all of them.
 */
package com.samsung.groupcast.viewer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FixedFragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.session.model.ContentItem;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.utility.Verify;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter that returns a collage viewer fragment for each collaged page.
 */
public class CollagePagerAdapter extends FixedFragmentStatePagerAdapter {
	/**
	 * Index in this list is the page position; getItem and getCount both read it.
	 */
	private final ArrayList<CollagePooler.CollagedImage> mContentCollection = new ArrayList<CollagePooler.CollagedImage>();

	private Session mSession;

	public static class CollageContent {

		List<ContentItem> contentList;

	}
	/**
	 * The container element is checked for null but not kept.
	 */
	public CollagePagerAdapter(FragmentManager fm, Session session, String containerPageElement) {
		super(fm);

		Logger.logCallerInfo("Creating new adapter");

		Verify.notNull("session", session);
		Verify.notNull("collectionName", containerPageElement);

		mSession = session;
	}

	public void add(CollagePooler.CollagedImage collageSortedImage)
	{
		Logger.dx(this.getClass(), "[GP_COLLAGE] Adding new page");
		mContentCollection.add(collageSortedImage);
	}

	public void setSession(Session session) {
		Logger.logCallerInfo("setSession");

		Verify.notNull("session", session);

		mSession = session;
	}

	/**
	 * Replaces the entry at itemNo or, when itemNo equals the current size, appends it;
	 * ArrayList.add rejects an index past the size.
	 */
	public void setCollection(int itemNo, CollagePooler.CollagedImage collection) {
		Logger.dx(this.getClass(), "[GP_COLLAGE] setCollection new page");

		if (mContentCollection.size() <= itemNo) {
			mContentCollection.add(itemNo, collection);
			Logger.logCallerInfo( "[GP_COLLAGE] Adding new page at index: " + itemNo);
		} else {
			Logger.logCallerInfo( "[GP_COLLAGE] Changing page at index: " + itemNo);
			mContentCollection.set(itemNo, collection);
		}
	}

	@Override
	public int getCount() {
		return mContentCollection.size();
	}

	@Override
	public Fragment getItem(int position) {
		Logger.dx(this.getClass(), "[GP_COLLAGE] getItem pos:" + position);

		// Logs which data source is missing; the checks only log, and the choice is made below.
		if (mSession == null ||
				mSession.getManifest() == null ||
				mSession.getManifest().getCollection("MyCollagePages") == null ||
				CollagePooler.getInstance().getCollection() == null ) {
			Logger.dx(this.getClass(), "[GP_COLLAGE] getItem mSession:" + mSession);
			if (mSession != null) {
				Logger.dx(this.getClass(), "[GP_COLLAGE] getItem getManifest():" + mSession.getManifest());
				if (mSession.getManifest() != null) {
					Logger.dx(this.getClass(), "[GP_COLLAGE] getItem getCollection():" + mSession.getManifest().getCollection("MyCollagePages"));
				}
			}

			if (CollagePooler.getInstance().getCollection() == null) {
				Logger.dx(this.getClass(), "[GP_COLLAGE] getItem CollagePooler.getInstance().getCollection():" + CollagePooler.getInstance().getCollection());
			}
		}

		// Position must be below getCount, since mContentCollection.get(position) is read on both
		// branches that build a viewer.
		CollageViewer newViewer;
		// Prefer the pooler's collection when it is available.
		if (CollagePooler.getInstance().getCollection() != null) {
			newViewer = CollageViewer.newInstance(
					CollagePooler.getInstance().getCollection().getItem(position),
					mContentCollection.get(position), position);
		} else if (mSession == null ||
				mSession.getManifest() == null ||
				mSession.getManifest().getCollection("MyCollagePages") == null) {
			// Nothing to show yet; a blank page stands in until the data is available.
			return new Fragment();
		} else {
			newViewer = CollageViewer.newInstance(
					mSession.getManifest().getCollection("MyCollagePages").getItem(position),
					mContentCollection.get(position), position);
		}

		return newViewer;
	}


	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and recreate every page on each notifyDataSetChanged,
		// so replaced entries in mContentCollection appear.
		return PagerAdapter.POSITION_NONE;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		if (CollagePooler.getInstance().getCollection() != null) {
			CollageViewer.newInstance(
					CollagePooler.getInstance().getCollection().getItem(position),
					mContentCollection.get(position), position);
		} else if (mSession != null && mSession.getManifest() != null
				&& mSession.getManifest().getCollection("MyCollagePages") != null) {
			CollageViewer.newInstance(
					mSession.getManifest().getCollection("MyCollagePages").getItem(position),
					mContentCollection.get(position), position);
		}
	}
}
