/*
 * Builds a Manifest by resolving a list of local content URIs into pages one at a time, or, in
 * remove mode, converts a builder made from an existing manifest. Each URI becomes a content item
 * on a background AsyncTask. Back on the main thread the item is added as a page at a running
 * position, while a document is first page-counted and added as one page item per page. After the
 * last URI the builder is converted in the background and the delegate hears of completion, after
 * one progress call per URI. mStarted gates every callback, and mUriIndex and
 * mInternalInsertionIndex carry position between them.
 */
package com.samsung.groupcast.session.controller;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.document.DocumentEngine;
import com.samsung.groupcast.document.PageCountListener;
import com.samsung.groupcast.document.PageCountRequest;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.session.model.ContentItem;
import com.samsung.groupcast.session.model.ContentItemFactory;
import com.samsung.groupcast.session.model.DocumentItem;
import com.samsung.groupcast.session.model.DocumentPageItem;
import com.samsung.groupcast.session.model.Manifest;
import com.samsung.groupcast.session.model.ManifestBuilder;
import com.samsung.groupcast.utility.Verify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManifestGenerator {

    /**
     * Selects what start does: ADD processes the URI list, REMOVE skips straight to converting the
     * builder.
     */
    protected enum MANIFEST_GEN_TASK_TYPE {
        TASK_TYPE_ADD,
        TASK_TYPE_REMOVE
    }


    /**
     * Progress is reported once per finished URI, not on the first start. Completion is reported
     * once the converted manifest arrives, and only if the generator is still started.
     */
    public interface ManifestGeneratorDelegate {
        public void onManifestGenerationProgress(ManifestGenerator sender);
        public void onManifestGenerationComplete(ManifestGenerator sender);
    }

    protected final MANIFEST_GEN_TASK_TYPE mTaskType;

    private final ContentResolver mResolver;
    private final ArrayList<Uri> mUris;
    private final ManifestBuilder mManifestBuilder;
    private final String mCollectionName;

    /**
     * Maps content id to local path for each single item and each successfully counted document
     * added here; only document ids are recorded, not their page items.
     */
    private final HashMap<String, String> mMappedPaths = new HashMap<String, String>();

    /**
     * At most one content-item task runs at a time, since the next is created only after the
     * previous result is handled. Clearing this field makes a late result from a cancelled task be
     * ignored.
     */
    private AsyncTask<Uri, Void, ContentItemFactory.CreateContentItemResult> mCreateContentItemTask;

    private AsyncTask<ManifestBuilder, Void, Manifest> mConvertTask;

    private ManifestGeneratorDelegate mDelegate;

    private boolean mStarted;
    /**
     * Index of the next URI to resolve, and so also the number of URIs finished, skipped ones
     * included.
     */
    private int mUriIndex;
    private int mInsertionIndex;
    /**
     * Running page position. For example, inserting a photo and then a 4-page document at 3 puts
     * the photo at 3 and the pages at 4 through 7, and leaves this at 8, while mInsertionIndex
     * stays 3.
     */
    private int mInternalInsertionIndex;

    private Manifest mResultManifest;

    /**
     * Leaves resolver, URI list and builder null and uses ADD mode.
     */
    protected ManifestGenerator() {
        mResolver = null;
        mUris = null;
        mManifestBuilder = null;
        mInsertionIndex = 0;
        mCollectionName = null;

        mTaskType = MANIFEST_GEN_TASK_TYPE.TASK_TYPE_ADD;
    }

    private ManifestGenerator(ContentResolver resolver, List<Uri> uris, Manifest existingManifest, int insertionIndex, String collectionName) {
        mResolver = resolver;
        // Copies the list so later changes to the caller's list do not affect processing.
        mUris = new ArrayList<Uri>(uris);
        mManifestBuilder = new ManifestBuilder(existingManifest);
        mInsertionIndex = insertionIndex;
        mCollectionName = collectionName;

        mTaskType = MANIFEST_GEN_TASK_TYPE.TASK_TYPE_ADD;
    }

    // used for deleting pages.
    private ManifestGenerator(Manifest existingManifest, String collectionName, int CurrentIndex, MANIFEST_GEN_TASK_TYPE taskType) {
        mResolver = null;
        mUris = null;
        // Holds no URIs, so getTotalCount and getProgressRatio report 0 in this mode.
        mManifestBuilder = new ManifestBuilder(existingManifest);
        mInsertionIndex = CurrentIndex;
        mCollectionName = collectionName;

        mTaskType = taskType;
    }

    public static ManifestGenerator manifestGeneratorForFreshManifest(
            ContentResolver resolver, List<Uri> uris, String collectionName) {
        // Validate arguments.
        Verify.notNull("resolver", resolver);
        Verify.notNull("uris", uris);
        Verify.isFalse(uris.isEmpty(), "uris cannot be empty");

        return new ManifestGenerator(resolver, uris, null, 0, collectionName);
    }

    public static ManifestGenerator manifestGeneratorForInsertingPages(
            ContentResolver resolver, List<Uri> uris, Manifest existingManifest, int insertionIndex, String collectionName) {
        // Validate arguments.
        Verify.notNull("resolver", resolver);
        Verify.notNull("uris", uris);
        Verify.isFalse(uris.isEmpty(), "uris cannot be empty");
        Verify.notNull("existingManifest", existingManifest);
        // The bound is checked only when the collection already exists. An index equal to the page
        // count appends, so with 5 pages index 5 passes and 6 fails.
        if (existingManifest.getCollection(collectionName) != null) {
            Verify.isTrue(insertionIndex <= existingManifest.getCollection(collectionName).getPageCount(),
                    "insertionIndex (" + insertionIndex + ") is out of bounds");
        }

        return new ManifestGenerator(resolver, uris, existingManifest, insertionIndex, collectionName);
    }


    /**
     * Only the manifest is checked; the page index is kept as the insertion index and the
     * collection name is not validated.
     */
    public static ManifestGenerator manifestGeneratorForDelete(Manifest existingManifest, String collectionName, int iCurrentPage) {
        // Validate arguments.
        Verify.notNull("existingManifest", existingManifest);

        return new ManifestGenerator(existingManifest, collectionName, iCurrentPage, MANIFEST_GEN_TASK_TYPE.TASK_TYPE_REMOVE);
    }

    public String getCollectionName() {
        return mCollectionName;
    }

    public void setDelegate(ManifestGeneratorDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * True once the convert task has delivered a non-null manifest, even if stop was called before
     * it arrived.
     */
    public boolean isCompleted() {
        return mResultManifest != null;
    }

    public int getInsertionIndex() {
        return mInsertionIndex;
    }

    public int getProgressCount() {
        return mUriIndex;
    }

    public int getTotalCount() {
        return mUris != null ? mUris.size() : 0;
    }

    /**
     * For example, 3 of 4 URIs finished gives 0.75; delete mode has no URIs and gives 0.
     */
    public float getProgressRatio() {
        return mUris != null ? (float) mUriIndex / (float) mUris.size() : 0;
    }

    /**
     * A second call while started does nothing. Insertion starts from mInsertionIndex on the
     * first start only, so a restart after stop() carries on with the next URI after the pages
     * already added.
     */
    public void start() {
        if (!mStarted) {
            Logger.dx(getClass(), "start");

            mStarted = true;
            if (mUriIndex == 0) {
                mInternalInsertionIndex = mInsertionIndex;
            }

            // Remove mode has no URIs to resolve, so it converts the builder made from the
            // existing manifest at once.
            if (MANIFEST_GEN_TASK_TYPE.TASK_TYPE_REMOVE == mTaskType) {
                convertManifestBuilderToManifest();
            } else {
                processTasks(false);
            }
        }
    }

    public void stop() {
        // Clearing mCreateContentItemTask makes a late content-item result fail the identity
        // check. A converted manifest that still arrives is stored but not reported while mStarted
        // is false. A running page-count request is not cancelled, and its listener returns early
        // while stopped.
        if (mStarted) {
            Logger.dx(getClass(), "stop");

            if (mCreateContentItemTask != null) {
                mCreateContentItemTask.cancel(true);
                mCreateContentItemTask = null;
            }

            if (mConvertTask != null) {
                mConvertTask.cancel(true);
                mConvertTask = null;
            }

            mStarted = false;
        }
    }

    public Manifest getManifest() {
        return mResultManifest;
    }

    public Map<String, String> getMappedPaths() {
        return mMappedPaths;
    }

    /**
     * One step of a chain: each main-thread callback advances mUriIndex and calls back here, so
     * URIs are handled strictly in order. The first call from start passes false, so no progress
     * is reported before any URI is done.
     */
    private void processTasks(boolean reportProgress) {
        // Verify that we have not been cancelled.
        if (!mStarted) {
            Logger.dx(getClass(), "processTasks", "cancelled, returning");
            return;
        }

        // Report progress.
        if (reportProgress && mDelegate != null) {
            mDelegate.onManifestGenerationProgress(this);
        }

        // If we have processed all the URIs, convert to manifest in a background thread. Otherwise, process the next one.
        if (mUriIndex >= mUris.size()) {
            Logger.dx(getClass(), "processTasks", "all Uris processed");
            // look to see if we have an existing MyCollage.  If we do, add that appropriately
            if (mManifestBuilder.getCollection("MyCollagePages") != null
                    && mManifestBuilder.getCollection("MyCollagePages").getPageCount() > 0) {
                // add our MyCollage to the manifest
                CollagePageManifestGenerator.AddCollageItemToManifestBuilder(mManifestBuilder,
                        "MyCollagePages", "MyImages");
            }

            convertManifestBuilderToManifest();
        } else {
            final Uri uri = mUris.get(mUriIndex);

            mCreateContentItemTask = new AsyncTask<Uri, Void, ContentItemFactory.CreateContentItemResult>() {
                @Override
                protected ContentItemFactory.CreateContentItemResult doInBackground(Uri... params) {
                    // Runs on a pool thread and uses only the resolver and URI; the builder and
                    // counters are updated in the result callbacks, not here.
                    Uri uri = params[0];
                    ContentItemFactory.CreateContentItemResult result = ContentItemFactory.createContentItemForLocalContent(mResolver, uri);
                    return result;
                }

                @Override
                protected void onPostExecute(ContentItemFactory.CreateContentItemResult result) {
                    // Results from a task that was replaced or cancelled are dropped. A null
                    // result skips this URI and the chain carries on with the next one.
                    if (mCreateContentItemTask != this) {
                        return;
                    }
                    mCreateContentItemTask = null;

                    if (!mStarted) {
                        return;
                    }

                    if (result == null) {
                        Logger.dx(getClass(), "onPostExecute", "no content item, skipping", "uri", uri);
                        ++mUriIndex;
                        processTasks(true);
                        return;
                    }

                    ContentItem item = result.getItem();
                    final String path = result.getPath();

                    // Type 1 items are documents and are decomposed into pages.
                    if (item.getType() != 1) {
                        // The item takes the current position and the position moves on by one, so
                        // the next URI lands right after it.
                        mManifestBuilder.addItemAsPage(mCollectionName, mInternalInsertionIndex, item);
                        mMappedPaths.put(item.getContentId(), path);
                        ++mUriIndex;
                        ++mInternalInsertionIndex;

                        Logger.dx(getClass(), "onPostExecute", "processed " + (mUriIndex - 1),
                                "uri", uri, "remaining", mUris.size() - mUriIndex);
                        processTasks(true);
                    } else {
                        Logger.dx(getClass(), "onPostExecute", "content is document, decomposing", "uri", uri);
                        // Register the document item in the manifest builder.
                        mManifestBuilder.registerItem(mCollectionName, item);

                        // Create page items for all pages of the document item.
                        final DocumentItem documentItem = (DocumentItem)item;

                        // The URI stays pending until the page count arrives, so mUriIndex is
                        // advanced inside the listener, not here.
                        PageCountRequest request = DocumentEngine.createPageCountRequest(path);
                        request.addListener(new PageCountListener()
                        {
                            @Override
                            public void onComplete(PageCountRequest sender, Result result, int pageCount)
                            {
                                if (!mStarted)
                                {
                                    return;
                                }
                                if (result.isSuccess())
                                {
                                    Logger.dx(getClass(), "onPageCountQueryCompleted", "success", "pageCount", pageCount);

                                    // Register the document item in the manifest builder.
                                    mManifestBuilder.registerItem(mCollectionName, documentItem);

                                    mMappedPaths.put(documentItem.getContentId(), path);
                                    // Each page becomes its own DocumentPageItem at consecutive
                                    // positions; for example, 3 pages at position 2 fill 2, 3 and
                                    // 4.
                                    for (int i = 0; i < pageCount; ++i) {
                                        DocumentPageItem item = new DocumentPageItem(documentItem, i);
                                        mManifestBuilder.addItemAsPage(mCollectionName, mInternalInsertionIndex, item);
                                        ++mInternalInsertionIndex;
                                    }
                                    Logger.dx(getClass(), "onPageCountQueryCompleted", "created document page items");
                                }
                                else
                                {
                                    // On failure the document stays registered but no pages or
                                    // path are added, and processing still moves on to the next
                                    // URI.
                                    Logger.dx(getClass(), "onPageCountQueryCompleted", "failure");
                                }

                                Logger.dx(getClass(), "onPostExecute", "processed " + (mUriIndex - 1),
                                        "uri", uri, "remaining", mUris.size() - mUriIndex);
                                ++mUriIndex;
                                processTasks(true);
                            }
                        });
                        request.start();
                    }
                }
            };

            // Runs on the thread pool rather than the default serial executor. Each task is
            // created only after the last result, so tasks still never overlap.
            mCreateContentItemTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
        }
    }

    /**
     * Builds the final Manifest from the builder on a pool thread; used by both modes.
     */
    private void convertManifestBuilderToManifest() {
        // Convert the manifest builder to a manifest.
        mConvertTask = new AsyncTask<ManifestBuilder, Void, Manifest>() {
            @Override
            protected Manifest doInBackground(ManifestBuilder... params) {
                ManifestBuilder builder = params[0];
                return builder.toManifest();
            }

            @Override
            protected void onPostExecute(Manifest result) {
                mConvertTask = null;
                // The result is kept even after stop, so isCompleted and getManifest reflect it,
                // but the delegate is told only while started.
                mResultManifest = result;

                if (!mStarted || mDelegate == null) {
                    return;
                }

                mDelegate.onManifestGenerationComplete(ManifestGenerator.this);
            }
        };

        mConvertTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ManifestBuilder[] { mManifestBuilder });
    }
}
