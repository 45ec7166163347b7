/*
 * Builds a manifest in which the source collection's items are grouped, in order, into collage
 * pages of up to six content ids each, written as pages of a target collection. The two factories
 * check the activity's session and manifest and choose whether pages are generated or the target
 * collection is only emptied. start() drives a chain of background tasks, each adding one page to
 * a shared ManifestBuilder and, back on the UI thread, scheduling the next until every source item
 * is used. A final task turns the builder into a Manifest and reports to the delegate; stop()
 * cancels pending tasks and a later start() resumes where it left off.
 */
package com.samsung.groupcast.session.controller;

import android.os.AsyncTask;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.session.model.CollagePageItem;
import com.samsung.groupcast.session.model.ItemsCollection;
import com.samsung.groupcast.session.model.Manifest;
import com.samsung.groupcast.session.model.ManifestBuilder;
import com.samsung.groupcast.viewer.SharedExperienceActivity;

import java.util.ArrayList;

public class CollagePageManifestGenerator extends ManifestGenerator {
	/**
	 * Upper bound of source items per collage page; it is not final, so a change here alters the
	 * grouping of every page built afterwards.
	 */
	public static int MAX_IMAGES_PER_COLLAGE_PAGE = 6;
	
	private ManifestGeneratorDelegate mDelegate;
	private SharedExperienceActivity mSharedExperienceActivity;
	private String mSourceCollectionName;
	private String mCollectionName;
	private boolean mShowProgress;
	private boolean mbClear;
	private ItemsCollection mSrcList;
	
	/**
	 * Next page slot in the target collection, advanced once per generated page.
	 */
	private int mInternalInsertionIndex = 0;	
	private int mInsertionIndex = 0;
	/**
	 * Count of source items already placed on pages, also reported as progress; stop() does not
	 * reset it.
	 */
	private int mCurrentIdx;
	private int mTotal;
	private boolean mStarted;
	private ManifestBuilder mManifestBuilder;
	/**
	 * Set only when conversion finishes, so non-null means generation is complete.
	 */
	private Manifest mResultManifest;
	
	AsyncTask<Void, Void, Void> mCreateContentItemTask;
	private AsyncTask<ManifestBuilder, Void, Manifest> mConvertTask;
	
	public static CollagePageManifestGenerator collagePageManifestGeneratorAsNew(SharedExperienceActivity se, String srcCollection, String collection, boolean bShowProgress) {
		if(se == null || srcCollection == null || collection == null) {
			return null;
		}
		
		if(se.getSession() == null || se.getManifest() == null || se.getManifest().getCollection(srcCollection) == null) {
			return null;
		}
		
		// Both factories pass bClean true, so the target collection is first removed from the
		// builder; this one passes bClear false, so pages are generated afterwards.
		return new CollagePageManifestGenerator(se, srcCollection, collection, true, bShowProgress, false);
	}
	
	public static CollagePageManifestGenerator collagePageManifestGeneratorAsCleared(SharedExperienceActivity se, String srcCollection, String collection, boolean bShowProgress) {
		if(se == null || srcCollection == null || collection == null) {
			return null;
		}

		if(se.getSession() == null || se.getManifest() == null || se.getManifest().getCollection(srcCollection) == null) {
			return null;
		}

		// bClear true makes start() skip page generation, so the resulting manifest simply lacks
		// the target collection.
		return new CollagePageManifestGenerator(se, srcCollection, collection, true, bShowProgress, true);
	}
	
	private CollagePageManifestGenerator(SharedExperienceActivity se, String srcCollection, String collection, boolean bClean, boolean bShowProgress, boolean bClear) {
		mShowProgress = bShowProgress;
		mSourceCollectionName = srcCollection;
		mCollectionName = collection;
		mSharedExperienceActivity = se;
		
		// The builder is seeded from the activity's current manifest, so every other collection
		// carries over into the result.
		mManifestBuilder = new ManifestBuilder(mSharedExperienceActivity.getManifest());
		if(bClean) {
			mManifestBuilder.removeCollection(collection);
		}
		
		mbClear = bClear;
		
		mSrcList = se.getManifest().getCollection(mSourceCollectionName);
		mTotal = mSrcList.getPageCount();
		// The activity serves as the default delegate; setDelegate can replace it, or null it to
		// silence progress and completion reports.
		mDelegate = se;
	}
	
	public String getSourceCollectionName()
    {
        return mSourceCollectionName;
    }
	
	@Override
	public String getCollectionName() {
	    return mCollectionName;
	}
	
	@Override
	public void setDelegate(ManifestGenerator.ManifestGeneratorDelegate delegate) {
		mDelegate = delegate;
	}

	@Override
	public boolean isCompleted() {
		return mResultManifest != null;
	}
	
	@Override
	public int getInsertionIndex() {
		return mInsertionIndex;
	}

	@Override
	public int getProgressCount() {
		return mCurrentIdx;
	}

	@Override
	public int getTotalCount() {
		return mTotal;
	}

	@Override
	public float getProgressRatio() {
		// With an empty source collection mTotal is 0 and 0f / 0f gives NaN rather than 0; with 13
		// items and 12 placed the ratio is 12 / 13, about 0.92.
		float ration = (float)mCurrentIdx / (float)mTotal;
		return  ration;
	}

	@Override
	public Manifest getManifest() {
		return mResultManifest;
	}
	
	public SharedExperienceActivity getActivity() {
		return mSharedExperienceActivity;
	}

	/**
	 * Runs only once per started state. Before any page is made, mInternalInsertionIndex is reset
	 * from mInsertionIndex, which stays 0 here, so pages are added from index 0.
	 */
	@Override
	public void start() {
		if(!mStarted) {
			Logger.dx(getClass(), "start");
			mStarted = true;
			
			// After stop() and a second start(), mCurrentIdx is nonzero, so the internal index
			// keeps its place and new pages follow those already added.
			if(mCurrentIdx == 0) {
				mInternalInsertionIndex = mInsertionIndex;
			}
			if(mbClear) {
				Logger.dx(getClass(), "starts", "clear~");
				convertManifestBuilderToManifest();
			} else {
				processTasks(mShowProgress);
			}
		}
	}

	@Override
	public void stop() {
		if(mStarted) {
			Logger.dx(getClass(), "stop");
			
			// cancel(true) keeps the task's onPostExecute from running, so a cancelled task
			// schedules no further page or completion.
			if(mCreateContentItemTask != null) {
				mCreateContentItemTask.cancel(true);
				mCreateContentItemTask = null;
			}
			
			if(mConvertTask != null) {
				mConvertTask.cancel(true);
				mConvertTask = null;
			}
			
			mStarted = false;
		}
	}
	
	/**
	 * Runs the same grouping synchronously on a caller's builder, rebuilding the target collection
	 * from page 0 out of the source collection held by that builder; if the source is absent, only
	 * the removal happens.
	 */
	public static void AddCollageItemToManifestBuilder(ManifestBuilder manifestBuilder, String collectionName, String srcCollectionName) {
		int iCurrentIdx = 0, iCurrentPageIdx = 0;
		String imgId;

		manifestBuilder.removeCollection(collectionName);
		
		ItemsCollection srcCollection = manifestBuilder.getCollection(srcCollectionName);
		if(srcCollection != null) {
			
			// group the source items into collage pages
			int iTotal = srcCollection.getPageCount();
			// Each pass consumes at least one item, so the loop ends when iCurrentIdx reaches
			// iTotal; an empty source yields no pages.
			while( iCurrentIdx != iTotal ) {
				int iStart = iCurrentIdx, iEnd = iStart + MAX_IMAGES_PER_COLLAGE_PAGE;
				if(iEnd > iTotal) {
					iEnd = iTotal;
				}
				
				ArrayList<String> srcList = new ArrayList<String>();
				for( ; iStart < iEnd; ++iStart) {					
					imgId = srcCollection.getItem(iStart).getContentId();
					srcList.add(imgId);					
					iCurrentIdx++;
				}
				
				// A lone trailing item gets the item before it as a second id: with 13 items the
				// pages are 0 to 5, 6 to 11, then 12 plus 11. With a single item iEnd is 1, so it
				// stays alone.
				if(srcList.size() == 1 && iEnd > 2) {
					imgId = srcCollection.getItem(iEnd - 2).getContentId();
					srcList.add(imgId);	
				}
			
				CollagePageItem item = new CollagePageItem(srcList);				
				manifestBuilder.addItemAsPage(collectionName, iCurrentPageIdx, item);
				++iCurrentPageIdx;
			}			
		}
	}
	
	private void processTasks(boolean reportProgress) {
		if(!mStarted) {
			Logger.dx(getClass(), "processTasks", "cancelled, returning");
			return;
		}
		
		// Progress is reported before each page and once more when all are done, so with 13 items
		// the delegate sees counts 0, 6, 12 and 13.
		if(reportProgress && mDelegate != null) {
			mDelegate.onManifestGenerationProgress(this);
		}
		
		if(mCurrentIdx == mTotal) {
			Logger.dx(getClass(), "processTasks", "all Uris processed");
			convertManifestBuilderToManifest();
		} else {			
			mCreateContentItemTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Only one such task is in flight at a time, because the next one is created
					// from onPostExecute, so mCurrentIdx and the builder are not touched by two
					// tasks at once.
					int iStart = mCurrentIdx, iEnd = iStart + MAX_IMAGES_PER_COLLAGE_PAGE;
					if(iEnd > mTotal) {
						iEnd = mTotal;
					}
					
					ArrayList<String> srcList = new ArrayList<String>();
					for( ; iStart < iEnd; ++iStart) {					
						String imgId = mSrcList.getItem(iStart).getContentId();
						srcList.add(imgId);					
						mCurrentIdx++;
					}
					
					if(srcList.size() == 1 && iEnd > 2) {
						String imgId = mSrcList.getItem(iEnd - 2).getContentId();
						srcList.add(imgId);	
					}
				
					CollagePageItem item = new CollagePageItem(srcList);				
					mManifestBuilder.addItemAsPage(mCollectionName, mInternalInsertionIndex, item);
					++mInternalInsertionIndex;					
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					processTasks(mShowProgress);
				}				
			};
			
			mCreateContentItemTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	private void convertManifestBuilderToManifest() {		
		mConvertTask = new AsyncTask<ManifestBuilder, Void, Manifest>() {
			@Override
			protected Manifest doInBackground(ManifestBuilder... params) {				
				ManifestBuilder builder = params[0];
				Manifest manifest = builder.toManifest();
				return manifest;
			}

			@Override
			protected void onPostExecute(Manifest result) {
				// The result is kept even after stop(), so isCompleted() turns true, but the
				// delegate is told only while started.
				mConvertTask = null;
				mResultManifest = result;
				if(mStarted && mDelegate != null) {
					mDelegate.onManifestGenerationComplete(CollagePageManifestGenerator.this);
				}
			}
		};
		
		mConvertTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mManifestBuilder);
	}
}
