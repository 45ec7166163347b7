/*
 * Builds a Manifest from a list of content Uris, or rebuilds one from an existing manifest for a
 * removal, by chaining asynchronous steps one at a time. For add tasks, start calls processTasks,
 * which hands the Uri at mUriIndex to processUri. Its background task creates a content item
 * through ContentItemFactory, and its main-thread callback adds the item to the shared
 * ManifestBuilder, advances the indices and calls processTasks again. Once every Uri is consumed,
 * convertManifestBuilderToManifest builds the final Manifest in the background. Remove tasks go
 * straight to that conversion. stop cancels whichever task is pending, and a later start resumes
 * from the current Uri.
 */
package com.samsung.groupcast.legacy.gp2.session.controller;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.legacy.gp2.session.model.ContentItem;
import com.samsung.groupcast.legacy.gp2.session.model.ContentItemFactory;
import com.samsung.groupcast.legacy.gp2.session.model.DocumentItem;
import com.samsung.groupcast.legacy.gp2.session.model.Manifest;
import com.samsung.groupcast.legacy.gp2.session.model.ManifestBuilder;
import com.samsung.groupcast.misc.utility.Verify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates a {@link Manifest} from a list of {@link Uri}s.
 * <p/>
 * Performs its work on background threads.
 */
public class ManifestGenerator {

//=============================================================================================================
// ManifestGeneratorDelegate

    public interface ManifestGeneratorDelegate {
        /**
         * Called on the main thread after each Uri is handled, whether it was added as a page,
         * registered as a document or skipped; getProgressCount, getTotalCount and
         * getProgressRatio tell how far the run has gone.
         */
        void onManifestGenerationProgress(ManifestGenerator manifestGenerator);

        /**
         * Called after the converted manifest is stored, so getManifest already returns it; not
         * called if the generator was stopped or had no delegate at that moment.
         */
        void onManifestGenerationComplete(ManifestGenerator manifestGenerator);
    }

    /**
     * Background task turning mManifestBuilder into the result; non-null only while pending, so
     * stop can cancel it.
     */
    private AsyncTask<ManifestBuilder, Void, Manifest> mConvertTask;
    /**
     * Task creating the item for the current Uri; its onPostExecute acts only while it is still
     * the task stored here, so a result from a task that stop replaced or cleared does nothing.
     */
    private AsyncTask<Uri, Void, ContentItemFactory.CreateContentItemResult> mCreateContentItemTask;

    /**
     * TASK_TYPE_REMOVE makes start convert the builder at once without reading any Uri.
     */
    protected final MANIFEST_GEN_TASK_TYPE mTaskType;
    private final ContentResolver mResolver;
    private final ArrayList<Uri> mUris;
    /**
     * Accumulates items across all callbacks; seeded from the given manifest for insert and delete
     * generators and from null for a fresh one.
     */
    private final ManifestBuilder mManifestBuilder;
    /**
     * Index reported to callers; unlike mInternalInsertionIndex it does not move as pages are
     * added.
     */
    private int mInsertionIndex;
    private final String mCollectionName;

    private boolean mStarted;
    /**
     * Index of the next Uri and also the progress count; it only grows, so a stopped and restarted
     * run continues where it stopped.
     */
    private int mUriIndex;
    /**
     * Position for the next page: with insertion index 2 and three non-document Uris, pages land
     * at 2, 3 and 4 in Uri order.
     */
    private int mInternalInsertionIndex;

    /**
     * Null until conversion finishes; isCompleted depends on that.
     */
    private Manifest mResultManifest;
    private ManifestGeneratorDelegate mDelegate;
    /**
     * Maps the content id of each item added as a page to the path ContentItemFactory reported;
     * documents and skipped Uris get no entry.
     */
    private final HashMap<String, String> mMappedPaths = new HashMap<String, String>();

    protected enum MANIFEST_GEN_TASK_TYPE {
        TASK_TYPE_ADD, TASK_TYPE_REMOVE
    }

    /**
     * For subclasses: every input is null, the insertion index is 0 and the task type is add.
     */
    protected ManifestGenerator() {
        this.mResolver = null;
        this.mUris = null;
        this.mManifestBuilder = null;
        this.mInsertionIndex = 0;
        this.mCollectionName = null;
        this.mTaskType = MANIFEST_GEN_TASK_TYPE.TASK_TYPE_ADD;
    }

    private ManifestGenerator(ContentResolver resolver, List<Uri> uris, Manifest manifest, int insertionIndex,
                              String collectionName) {
        mResolver = resolver;
        // The caller's list is copied, so changing it later does not affect a running generator.
        mUris = new ArrayList<Uri>(uris);
        mManifestBuilder = new ManifestBuilder(manifest);
        mInsertionIndex = insertionIndex;
        mCollectionName = collectionName;
        this.mTaskType = MANIFEST_GEN_TASK_TYPE.TASK_TYPE_ADD;
    }

    /**
     * Delete form: with no resolver and no Uris, getTotalCount and getProgressRatio report 0.
     */
    private ManifestGenerator(Manifest manifest, String collectionName, int insertionIndex, MANIFEST_GEN_TASK_TYPE taskType) {
        mResolver = null;
        mUris = null;
        mManifestBuilder = new ManifestBuilder(manifest);
        mInsertionIndex = insertionIndex;
        mCollectionName = collectionName;
        this.mTaskType = taskType;
    }

    /**
     * Creates a {@code ManifestGenerator} with which to set up a fresh manifest.
     * <p/>
     * To start collecting responses to {@link ManifestGeneratorDelegate} callbacks call {@link #setDelegate(ManifestGeneratorDelegate)}, and to start
     * processing the uris call {@link #start()}.
     * <p/>
     * Verification fails if either {@code resolver} or {@code uris} is {@code null},
     * or if {@code uris} is empty.
     */
    public static ManifestGenerator manifestGeneratorForFreshManifest(ContentResolver resolver,
                                                                      List<Uri> uris,
                                                                      String collectionName) {
        Verify.notNull("resolver", resolver);
        Verify.notNull("uris", uris);
        Verify.isFalse(uris.isEmpty(), "uris cannot be empty");
        // A fresh manifest has no base manifest, and insertion starts at index 0.
        return new ManifestGenerator(resolver, uris, null, 0, collectionName);
    }

    /**
     * Creates a {@code ManifestGenerator} with which to add pages to an existing manifest.
     * <p/>
     * To start collecting responses to {@link ManifestGeneratorDelegate} callbacks call {@link #setDelegate(ManifestGeneratorDelegate)}, and to start
     * processing the uris call {@link #start()}.
     * <p/>
     * Verification fails if either {@code resolver}, {@code uris} or {@code manifest} is {@code null}, if {@code uris} is empty, or
     * if {@code insertionIndex} is greater than the page count of an existing collection.
     */
    public static ManifestGenerator manifestGeneratorForInsertingPages(ContentResolver resolver,
                                                                       List<Uri> uris,
                                                                       Manifest manifest,
                                                                       int insertionIndex,
                                                                       String collectionName) {
        Verify.notNull("resolver", resolver);
        Verify.notNull("uris", uris);
        Verify.isFalse(uris.isEmpty(), "uris cannot be empty");
        Verify.notNull("existingManifest", manifest);
        // The bound is checked only when the collection already exists; for a new collection any
        // index passes here.
        if (manifest.getCollection(collectionName) != null) {
            Verify.isTrue(insertionIndex <= manifest.getCollection(collectionName).getPageCount(), "insertionIndex (" + insertionIndex + ") is out of bounds");
        }
        return new ManifestGenerator(resolver, uris, manifest, insertionIndex, collectionName);
    }

    /**
     * Unlike the other factories, neither collectionName nor insertionIndex is checked here.
     */
    public static ManifestGenerator manifestGeneratorForDelete(Manifest manifest,
                                                               String collectionName,
                                                               int insertionIndex) {
        Verify.notNull("existingManifest", manifest);
        return new ManifestGenerator(manifest, collectionName, insertionIndex, MANIFEST_GEN_TASK_TYPE.TASK_TYPE_REMOVE);
    }

    public String getCollectionName() {
        return mCollectionName;
    }

    public void setDelegate(ManifestGeneratorDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Stays true after stop, because the stored result is never cleared.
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

    public float getProgressRatio() {
        // Example: 3 of 4 Uris handled gives 0.75; the float cast avoids integer division, which
        // would give 0.
        return mUris != null ? (float)mUriIndex / mUris.size() : 0f;
    }

    /**
     * Calling this while already started does nothing.
     */
    public void start() {
        if (!mStarted) {
            Logger.dx(getClass(), "start");
            mStarted = true;
            // The working index starts from the caller's index on the first start only, so pages
            // from a restarted run continue after those already inserted.
            if (mUriIndex == 0) {
                mInternalInsertionIndex = mInsertionIndex;
            }
            if (MANIFEST_GEN_TASK_TYPE.TASK_TYPE_REMOVE == mTaskType) {
                convertManifestBuilderToManifest();
            } else {
                processTasks(false);
            }
        }
    }

    /**
     * Clears the started flag so late callbacks stop the chain; processed Uris, inserted pages and
     * the working index are kept for a later start.
     */
    public void stop() {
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

    private void processTasks(boolean shouldReportProgress) {
        // A stop that lands between a task finishing and this call ends the chain here.
        if (!mStarted) {
            Logger.dx(getClass(), "processTasks", "cancelled, returning");
        } else {
            // start passes false, so progress is reported only after a Uri has been handled.
            if (shouldReportProgress && mDelegate != null) {
                mDelegate.onManifestGenerationProgress(this);
            }
            if (mUriIndex >= mUris.size()) {
                Logger.dx(getClass(), "processTasks", "all Uris processed");
                convertManifestBuilderToManifest();
            } else {
                processUri(mUris.get(mUriIndex));
            }
        }
    }

    /**
     * Only one item task exists at a time; the next Uri is not read until this one's callback has
     * run on the main thread.
     */
    private void processUri(final Uri uri) {
        mCreateContentItemTask = new AsyncTask<Uri, Void, ContentItemFactory.CreateContentItemResult>() {
            @Override
            protected ContentItemFactory.CreateContentItemResult doInBackground(Uri... params) {
                Thread.currentThread().setName("createContent");
                final Uri uri = params[0];
                ContentItemFactory.CreateContentItemResult createContentItemResult = ContentItemFactory.createContentItemForLocalContent(mResolver, uri);
                return createContentItemResult;
            }

            @Override
            protected void onPostExecute(ContentItemFactory.CreateContentItemResult createContentItemResult) {
                // A null result means the factory produced no item for this Uri; it is counted as
                // handled and skipped, and processTasks stops the chain if the generator was
                // stopped.
                if (mCreateContentItemTask == this && createContentItemResult == null) {
                    mCreateContentItemTask = null;
                    Logger.dx(getClass(), "onPostExecute", "no content item, skipping", "uri", uri);
                    mUriIndex++;
                    processTasks(true);
                } else if (mCreateContentItemTask == this) {
                    mCreateContentItemTask = null;
                    if (mStarted) {
                        ContentItem item = createContentItemResult.getItem();
                        String contentPath = createContentItemResult.getPath();
                        // type 1 is a document
                        if (item.getType() == 1) {
                            Logger.dx(getClass(), "onPostExecute", "content is document, decomposing", "uri", uri);
                            // Documents are registered in the collection instead of becoming a
                            // page, so neither the working index nor mMappedPaths changes.
                            mManifestBuilder.registerItem(mCollectionName, item);
                            DocumentItem documentItem = (DocumentItem)item;
                            mUriIndex++;
                            processTasks(true);
                        } else {
                            // Inserting at the working index keeps a batch in Uri order.
                            mManifestBuilder.addItemAsPage(mCollectionName, mInternalInsertionIndex, item);
                            mMappedPaths.put(item.getContentId(), contentPath);
                            mUriIndex++;
                            mInternalInsertionIndex++;
                            // mUriIndex - 1 is the index of the Uri just handled.
                            Logger.dx(getClass(), "onPostExecute", "processed " + (mUriIndex - 1), "uri", uri, "remaining", mUris.size() - mUriIndex);
                            processTasks(true);
                        }
                    }
                }
            }
        };
        mCreateContentItemTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
    }

    /**
     * The result is stored even after stop, but the delegate is told only if the generator is
     * still started.
     */
    private void convertManifestBuilderToManifest() {
        mConvertTask = new AsyncTask<ManifestBuilder, Void, Manifest>() {
            @Override
            protected Manifest doInBackground(ManifestBuilder... params) {
                Thread.currentThread().setName("convertManifest");
                ManifestBuilder builder = params[0];
                return builder.toManifest();
            }

            @Override
            protected void onPostExecute(Manifest manifest) {
                mConvertTask = null;
                mResultManifest = manifest;
                if (mStarted && mDelegate != null) {
                    mDelegate.onManifestGenerationComplete(ManifestGenerator.this);
                }
            }
        };
        mConvertTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mManifestBuilder);
    }
}
