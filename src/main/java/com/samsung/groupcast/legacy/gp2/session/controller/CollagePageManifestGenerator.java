/*
 * Builds a collection of collage pages from a source collection in the activity's manifest,
 * putting up to MAX_IMAGES_PER_COLLAGE_PAGE content ids on each page. The constructor seeds a
 * ManifestBuilder from the current manifest and removes the target collection. start then takes
 * one of two paths. The cleared variant converts the builder at once, giving the manifest without
 * the target collection. Otherwise one page is built per serial AsyncTask, and each task's
 * onPostExecute schedules the next. Once every source item is used, the builder becomes a Manifest
 * on the thread pool and the delegate is told; stop cancels pending tasks, and a later start
 * resumes from mCurrentIdx.
 */
package com.samsung.groupcast.legacy.gp2.session.controller;

import android.os.AsyncTask;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.viewer.SharedExperienceActivity;
import com.samsung.groupcast.legacy.gp2.session.model.CollagePageItem;
import com.samsung.groupcast.legacy.gp2.session.model.ItemsCollection;
import com.samsung.groupcast.legacy.gp2.session.model.Manifest;
import com.samsung.groupcast.legacy.gp2.session.model.ManifestBuilder;

import java.util.ArrayList;

public class CollagePageManifestGenerator extends ManifestGenerator
{
    /**
     * Page size, held in a public mutable static, so changing it affects both the incremental
     * builder and AddCollageItemToManifestBuilder.
     */
    public static int MAX_IMAGES_PER_COLLAGE_PAGE = 6;


    private ManifestGeneratorDelegate mDelegate;

    private final ManifestBuilder mManifestBuilder;

    private final boolean mShowProgress;
    private final String  mSourceCollectionName;
    private final String  mCollectionName;
    /**
     * Always 0, so the first generated page is passed to the builder at page position 0 of the
     * target collection.
     */
    private final int     mInsertionIndex = 0;
    /**
     * Item count of the source collection, fixed at construction; the number of pages built is
     * this divided by the page size, rounded up, so 13 items give 3 pages.
     */
    private final int     mTotal;
    /**
     * Set only by collagePageManifestGeneratorAsCleared; makes start skip page building and go
     * straight to conversion.
     */
    private final boolean mbClear;
    private final ItemsCollection mSrcList;

    /**
     * Stays null until the convert task finishes; isCompleted tests for it.
     */
    private Manifest mResultManifest;

    private boolean mStarted;
    /**
     * Next source item to place; each page task advances it by one page's worth on the worker
     * thread, and it reaches mTotal when all pages are built.
     */
    private int     mCurrentIdx;
    /**
     * Page position for the next built page; keeps increasing across stop and start, so resumed
     * pages follow the ones already added.
     */
    private int     mInternalInsertionIndex = 0;


    private final SharedExperienceActivity mSharedExperienceActivity;


    /**
     * Returns null unless the activity, its session and manifest, and the named source collection
     * all exist; otherwise the generator replaces the target collection with collage pages.
     */
    public static CollagePageManifestGenerator collagePageManifestGeneratorAsNew(SharedExperienceActivity se, final String srcCollection, final String collection, boolean bShowProgress)
    {
        if (se == null || srcCollection == null || collection == null)                          return null;
        if (se.getSession() == null || se.getManifest() == null)                                return null;
        if (se.getManifest().getCollection(srcCollection) == null)                             return null;

        return new CollagePageManifestGenerator(se, srcCollection, collection, true, bShowProgress, false);
    }


    /**
     * Same checks as the other factory, but this generator only removes the target collection and
     * converts, adding no pages.
     */
    public static CollagePageManifestGenerator collagePageManifestGeneratorAsCleared(SharedExperienceActivity se, final String srcCollection, final String collection, boolean bShowProgress)
    {
        if (se == null || srcCollection == null || collection == null)                          return null;
        if (se.getSession() == null || se.getManifest() == null)                                return null;
        if (se.getManifest().getCollection(srcCollection) == null)                             return null;

        return new CollagePageManifestGenerator(se, srcCollection, collection, true, bShowProgress, true);
    }


    public String getSourceCollectionName()
    {
        return mSourceCollectionName;
    }


    @Override
    public String getCollectionName()
    {
        return mCollectionName;
    }

    /**
     * bClean is true from both factories, so any existing target collection is dropped from the
     * builder before pages are added; the delegate defaults to the activity.
     */
    private CollagePageManifestGenerator(SharedExperienceActivity se, String srcCollection, final String collection, boolean bClean, boolean bShowProgress, boolean bClear)
    {
        mShowProgress = bShowProgress;
        mSourceCollectionName = srcCollection;
        mCollectionName = collection;

        mSharedExperienceActivity = se;

        mManifestBuilder = new ManifestBuilder(mSharedExperienceActivity.getManifest());
        if(bClean)
            mManifestBuilder.removeCollection(collection);

        mbClear = bClear;

        // The source collection is read from the activity's manifest, not the builder, and its
        // page count is captured once here.
        mSrcList = se.getManifest().getCollection(mSourceCollectionName);
        mTotal = mSrcList.getPageCount();

        mDelegate = se;
    }

    public void setDelegate(ManifestGenerator.ManifestGeneratorDelegate delegate)
    {
        mDelegate = delegate;
    }


    public boolean isCompleted()
    {
        return mResultManifest != null;
    }

    public int getInsertionIndex()
    {
        return mInsertionIndex;
    }

    public int getProgressCount()
    {
        return mCurrentIdx;
    }

    public int getTotalCount()
    {
        return mTotal;
    }

    public float getProgressRatio()
    {
        // Float division; with an empty source collection this is 0f/0 and yields NaN.
        return (float) mCurrentIdx / mTotal;
    }

    public Manifest getManifest()
    {
        return mResultManifest;
    }

    public SharedExperienceActivity getActivity()
    {
        return mSharedExperienceActivity;
    }

    /**
     * Does nothing while already started; the delegate gets progress calls, immediately and after
     * each page, only when mShowProgress is set.
     */
    public void start()
    {
        if (!mStarted)
        {
            Logger.dx(this.getClass(), "start");
            mStarted = true;
            // Sets the write position to mInsertionIndex only before any page is built; after a
            // stop, pages resume where the item index left off.
            if (mCurrentIdx == 0)
                mInternalInsertionIndex = mInsertionIndex;

            // The cleared variant converts the builder without building any page.
            if (mbClear)
            {
                Logger.dx(this.getClass(), "starts","clear~");
                convertManifestBuilderToManifest();
            }
            else
            {
                processTasks(mShowProgress);
            }
        }
    }


    /**
     * Cancelling an AsyncTask suppresses its onPostExecute, so the page chain halts and no
     * completion is reported; mCurrentIdx and the pages already added stay, letting start
     * continue.
     */
    public void stop()
    {
        if (mStarted)
        {
            Logger.dx(this.getClass(), "stop");
            if (mCreateContentItemTask != null)
            {
                mCreateContentItemTask.cancel(true);
                mCreateContentItemTask = null;
            }

            if (mConvertTask != null)
            {
                mConvertTask.cancel(true);
                mConvertTask = null;
            }

            mStarted = false;
        }
    }

    /**
     * Synchronous form of the page building: clears collectionName in the given builder and fills
     * it from srcCollectionName starting at page 0; nothing is added when the source collection is
     * missing.
     */
    public static void AddCollageItemToManifestBuilder(ManifestBuilder manifestBuilder, String collectionName, String srcCollectionName)
    {
        int iCurrentIdx = 0;
        int iCurrentPageIdx = 0;

        manifestBuilder.removeCollection(collectionName);

        ItemsCollection srcCollection = manifestBuilder.getCollection(srcCollectionName);

        if (srcCollection != null)
        {
            int iTotal = srcCollection.getPageCount();
            // Each pass consumes up to MAX_IMAGES_PER_COLLAGE_PAGE items, so 8 items give a page
            // of 6 and a page of 2.
            while (iCurrentIdx != iTotal)
            {
                int iStart = iCurrentIdx;
                int iEnd = iStart + MAX_IMAGES_PER_COLLAGE_PAGE;

                if (iEnd > iTotal)
                {
                    iEnd = iTotal;
                }

                //
                //Collect images to prepare a ContentItem from this set
                //
                ArrayList<String> srcList = new ArrayList<String>();
                for (int i = iStart; i < iEnd; i++)
                {
                    srcList.add(srcCollection.getItem(i).getContentId());
                    iCurrentIdx++;
                }

                // A page left with one id also gets the id at iEnd - 2: with 7 items the last page
                // [6] becomes [6, 5], while a single-item source (iEnd 1) keeps one id.
                if (srcList.size() == 1 && iEnd > 2)
                {
                    srcList.add(srcCollection.getItem(iEnd - 2).getContentId());
                }

                //Add the new CollagePageItem to the builder
                CollagePageItem item = new CollagePageItem(srcList);
                manifestBuilder.addItemAsPage(collectionName, iCurrentPageIdx, item);

                iCurrentPageIdx++;
            }
        }
    }

    /**
     * Runs on the calling thread and again from each page task's onPostExecute, so pages are built
     * strictly one after another; returns without work once stop has cleared mStarted.
     */
    private void processTasks(boolean reportProgress)
    {
        if (!mStarted)
        {
            Logger.dx(this.getClass(), "processTasks", "cancelled, returning");
        }
        else
        {
            //
            //Invoke the delegate if requested
            //
            if (reportProgress && mDelegate != null)
            {
                mDelegate.onManifestGenerationProgress(this);
            }

            // With no source items this holds on the first call, so conversion starts at once.
            if(mCurrentIdx == mTotal)
            {
                Logger.dx(this.getClass(), "processTasks", "all Uris processed");
                convertManifestBuilderToManifest();
            }
            else
            {
                mCreateContentItemTask = new AsyncTask<Void, Void /* Progress = null */, Void /* Result = null */>()
                {
                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        // Names the worker thread with the first item index of this page, for
                        // logging.
                        Thread.currentThread().setName("CLG CreateContentItm:" + mCurrentIdx);
                        //
                        // Create the ContentItem
                        //

                        int iStart = mCurrentIdx;
                        int iEnd = iStart + MAX_IMAGES_PER_COLLAGE_PAGE;

                        if (iEnd > mTotal)
                        {
                            iEnd = mTotal;
                        }

                        //
                        //Collect images to prepare a ContentItem from this set
                        //
                        ArrayList<String> srcList = new ArrayList<String>();
                        for (int i = iStart; i < iEnd; i++)
                        {
                            srcList.add(mSrcList.getItem(i).getContentId());
                            mCurrentIdx++;
                        }

                        // Same single-id padding as in AddCollageItemToManifestBuilder.
                        if (srcList.size() == 1 && iEnd > 2)
                        {
                            srcList.add(mSrcList.getItem(iEnd - 2).getContentId());
                        }

                        //Add the new CollagePageItem to the builder
                        CollagePageItem item = new CollagePageItem(srcList);
                        // The builder and counters change here on the worker thread; the next task
                        // is only created in onPostExecute after this one returns.
                        mManifestBuilder.addItemAsPage(mCollectionName, mInternalInsertionIndex, item);
                        ++mInternalInsertionIndex;

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result)
                    {
                        processTasks(mShowProgress);
                    }
                };
                mCreateContentItemTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }
    }


    AsyncTask<Void, Void, Void> mCreateContentItemTask;
    private AsyncTask<ManifestBuilder, Void, Manifest> mConvertTask;

    /**
     * Converts mManifestBuilder on the thread pool; the result is stored even after stop, but the
     * delegate hears of it only while started.
     */
    private void convertManifestBuilderToManifest()
    {
        mConvertTask = new AsyncTask<ManifestBuilder, Void /* Progress = null */, Manifest /* Result */>()
        {
            @Override
            protected Manifest doInBackground(ManifestBuilder... params)
            {
                Thread.currentThread().setName("CLG convertManifest");
                ManifestBuilder builder = params[0];

                return builder.toManifest();
            }

            @Override
            protected void onPostExecute(Manifest result)
            {
                mConvertTask = null;
                mResultManifest = result;

                if (mStarted && mDelegate != null)
                {
                    mDelegate.onManifestGenerationComplete(CollagePageManifestGenerator.this);
                }
            }
        };
        mConvertTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mManifestBuilder);
    }
}
