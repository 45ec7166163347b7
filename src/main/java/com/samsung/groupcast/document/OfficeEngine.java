/*
 * Wraps one HOfficeService, shared by the whole app, to open PDF, Word and PowerPoint documents
 * (chosen by file suffix), count their pages and render pages to image files. Callers set a
 * delegate first, then call initService, openDoc and renderPage or renderPageCheck. Each step
 * finishes through mListener, which updates the engine's shared state (current path, page count,
 * load flag and page-limit flag) and passes the outcome to the delegate. Only one delegate is
 * held, so the task that last called setDelegate receives every callback. Documents with no pages
 * or more than 30 pages are reported as open failures.
 */
package com.samsung.groupcast.document;

import android.content.Context;
import android.graphics.Bitmap;

import com.lordedor.office.service.HOfficeService;
import com.lordedor.office.service.common.HyperLinkInfo;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.application.Logger;

import java.io.File;

public class OfficeEngine {

    /**
     * Built when the class loads, which needs the App instance to exist by then.
     */
    private static final OfficeEngine INSTANCE = new OfficeEngine(App.getInstance().getApplicationContext());

    /**
     * Type codes passed to HOfficeService.initialize; a file with any other suffix gets 0.
     */
    private static final int DOC_TYPE_SHOW  = 2;
    private static final int DOC_TYPE_WRITE = 4;
    private static final int DOC_TYPE_PDF   = 16;

    /**
     * Read at class load and refreshed on every openDoc, so rendering uses the display size in
     * effect when the last document was opened.
     */
    private static int SCREEN_WIDTH = Environment.getDisplayWidth();
    private static int SCREEN_HEIGHT = Environment.getDisplayHeight();

    private HOfficeService mService;
    /**
     * Path of the document the service was last set up for or opened; empty means none. It is
     * cleared when initialization fails, so initService will set the service up again.
     */
    private String mDocumentPath = "";
    /**
     * True only after a page has loaded with an output path. It is reset on successful
     * initialization and on each successful open, and together with the path it decides
     * isDocumentOpened.
     */
    private boolean mTotalLoadComplete;
    private int mTotalPageCount;
    private OfficeEngineDelegate mDelegate;
    /**
     * Set when an opened document has more than 30 pages; cleared at the start of each
     * initService.
     */
    private boolean mMaxPageReached;


    private OfficeEngine(Context mContext) {
        mService = new HOfficeService(mContext);
    }

    public static OfficeEngine getOfficeEngineInstance(){
        return INSTANCE;
    }

    /**
     * Gets the document types the service can view
     */
    public int getAvaliableDocType(Context mContext){
        return mService.getAvaliableDocType(mContext);
    }

    public void setDelegate(OfficeEngineDelegate delegate){
        mDelegate = delegate;
    }

    /**
     * Precondition: the delegate must already be set, because the same-path branch calls it at
     * once. For example, "Report.DOCX" lowercases to a docx suffix and gets DOC_TYPE_WRITE. The
     * suffix test has no dot, so a name ending in "mydoc" also matches. On the same-path branch
     * the method returns false even though the delegate is told success.
     */
    public boolean initService(String path) {
        Logger.i("OfficeEngine", "init_service(Lordedor)");
        Logger.w("GroupCast_OfficeEngine", "init_service(Lordedor)");
        boolean result = false;

        mMaxPageReached = false;

        if(!mDocumentPath.equals(path)) {
            int doc_type = 0;

            if(path.toLowerCase().endsWith("pdf")) {
                doc_type = DOC_TYPE_PDF;
            } else if(path.toLowerCase().endsWith("doc") || path.toLowerCase().endsWith("docx")) {
                doc_type = DOC_TYPE_WRITE;
            } else if(path.toLowerCase().endsWith("ppt") || path.toLowerCase().endsWith("pptx")) {
                doc_type = DOC_TYPE_SHOW;
            }

            Logger.dx(getClass(), mService.toString());
            // The path is recorded before initialization so the listener and later calls see it.
            // It is cleared again if initialize returns false.
            mDocumentPath = path;
            result = mService.initialize(mListener, doc_type);
            if (!result) {
                mDocumentPath = "";
            }
        } else {
            mDelegate.onInitializeResult(this, true);
        }

        Logger.i("OfficeEngine", "init result : " + result);
        Logger.w("GroupCast_OfficeEngine", "init result : " + result);
        return result;
    }

    /**
     * test an availability of PPT service
     */
    public boolean serviceAvailable(){

        // Uses the same mListener, so any initialization callback goes to the current delegate.
        if(mService.initialize(mListener, DOC_TYPE_SHOW))
            return true;
        else
            return false;

    }

    public int getPageCount(){
        return mTotalPageCount;
    }

    public String getDocumentPath(){
        return mDocumentPath;
    }

    /**
     * A document counts as open only if it is the current path and at least one of its pages has
     * loaded since it was last initialized or opened.
     */
    public boolean isDocumentOpened(String path){
        if(path.equals(mDocumentPath) && mTotalLoadComplete){
            return true;
        } else {
            return false;
        }
    }

    /**
     * DRM detection rests on the outcome of the open and its error code, which the caller reads
     * through getLastError.
     */
    public void checkDrmDocument(String path) {
        openDoc(path);
    }

    public int getLastError() {
        return mService.getLastError();
    }

    /**
     * The path is recorded before the asynchronous open, so delegates can read it from
     * getDocumentPath when the open reports back.
     */
    public void openDoc(String file) {
        SCREEN_WIDTH = Environment.getDisplayWidth();
        SCREEN_HEIGHT = Environment.getDisplayHeight();

        mDocumentPath = file;
        mService.openDocumentAsync(file, 1.0F, SCREEN_WIDTH,SCREEN_HEIGHT);
    }

    public void renderPage(RenderPageParams params){
        Logger.dx(getClass(), "renderPage",null, "params", params);

        String workingDirectoryPath = params.getWorkingDirectoryPath();

        createWorkingDirectory(workingDirectoryPath);

        int page = params.getPageIndex();

        // The bitmap is square with a side of max(width, height); on a 1080x1920 display both
        // dimensions are 1920.
        mService.getPageBitmapAsync(
                Math.max(SCREEN_WIDTH, SCREEN_HEIGHT), Math.max(SCREEN_WIDTH, SCREEN_HEIGHT),
                page,
                workingDirectoryPath,
                0, 1
        );
    }

    /**
     * Renders page 0 into a fixed temp directory on external storage, to show that the document
     * can actually be rendered.
     */
    public void renderPageCheck() {
        String workingDirectoryPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() +"/Android/data/com.samsung.groupcast/temp";

        createWorkingDirectory(workingDirectoryPath);

        int page = 0;

        mService.getPageBitmapAsync(
                Math.max(SCREEN_WIDTH, SCREEN_HEIGHT), Math.max(SCREEN_WIDTH, SCREEN_HEIGHT),
                page,
                workingDirectoryPath,
                0, 1
        );
    }

    /**
     * Failures are only logged; rendering goes ahead even if the directory could not be created.
     */
    private void createWorkingDirectory(String workingDirectoryPath){
        Logger.dx(getClass(), "createWorkingDirectoryIfNeeded");

        File workingDirectory = new File(workingDirectoryPath);

        if(!workingDirectory.exists()){

            if(!workingDirectory.mkdirs()){
                Logger.wx(getClass(), "createWorkingDirectoryIfNeeded",
                        "creation of directory failed",
                        "workingDirectoryPath", workingDirectoryPath);
            }

        } else if(!workingDirectory.isDirectory()) {
            Logger.wx(getClass(), "createWorkingDirectoryIfNeeded",
                    "working directory exists but does not seem to be a directory",
                    "workingDirectoryPath", workingDirectoryPath);
        }
    }

    public boolean isMaxPageReached(){
        return mMaxPageReached;
    }

    /**
     * Stops and finishes the shared service; the engine object itself remains the singleton.
     */
    public void unInitialize(){
        if( mService != null )  {
        	mService.unInitialize();
        	mService.finish();
        }
        
        Logger.wx(getClass(), "[HOfficeService] unInitialize finish");
    }

    private final String TAG = "OfficeEngine";

    private HOfficeService.HOfficeListener mListener = new HOfficeService.HOfficeListener() {
        @Override
        public void onInitialize(boolean isSuccess) {

            Logger.w("GroupCast_OfficeEngine", "onInitialize : " + isSuccess);
            // Clearing the path on failure makes the next initService for the same file initialize
            // again instead of taking the same-path shortcut.
            if (!isSuccess) {
                mDocumentPath = "";

                mDelegate.onInitializeResult(OfficeEngine.this, false);

                Logger.e(getClass().toString(), "lordedor is not initialized : " + mService.getLastError());

            } else {
                mTotalLoadComplete = false;

                mDelegate.onInitializeResult(OfficeEngine.this, true);
            }
        }

        @Override
        public void onNewDocument(boolean isSuccess) {
            // unImplemented
        }

        @Override
        public void onOpenDocument(boolean isSuccess) {
            Logger.w("GroupCast_OfficeEngine", "onOpenDocument : " + isSuccess);
            if (isSuccess) {
                mTotalLoadComplete = false;
                mTotalPageCount = mService.getTotalPageNum();
                Logger.i(TAG, "total page : " + mTotalPageCount);
                // For example, a 31-page file sets mMaxPageReached and fails, which
                // OfficeDrmCheckTask reports as TOO_MANY_PAGE. A page count of 0 fails with the
                // flag unchanged.
                if (mTotalPageCount <= 0) {

                    mDelegate.onDocumentOpenFailed(OfficeEngine.this);

                } else if (mTotalPageCount > 30) {

                    mMaxPageReached = true;
                    mDelegate.onDocumentOpenFailed(OfficeEngine.this);

                } else {

                    mDelegate.onDocumentOpened(OfficeEngine.this, mTotalPageCount);

                }
            } else {
                Logger.dx(getClass(), "[onOpenDocument] open doc failed");

                mDelegate.onDocumentOpenFailed(OfficeEngine.this);

            }
        }

        @Override
        public void onSaveDocument(int result) {
            // unImplemented
        }

        @Override
        public void onLoadPage(int page, Bitmap bitmap, String path, int sheetNumOfPage, int sheetpageOfPage) {
            Logger.dx(getClass(), "[onLoadPage()] page = " + page + " bitmap = " + bitmap + " sheetNumOfPage = " + sheetNumOfPage + " sheetpageOfPage = " + sheetpageOfPage + " path = " + path);
            Logger.w("GroupCast_OfficeEngine", "[onLoadPage()] page = " + page + " bitmap = " + bitmap + " sheetNumOfPage = " + sheetNumOfPage + " sheetpageOfPage = " + sheetpageOfPage + " path = " + path);


            // A null output path means the render failed. It is reported through
            // onDocumentOpenFailed, so this listener never calls onPageRendered with null.
            if (path != null) {
                mTotalLoadComplete = true;

                mDelegate.onPageRendered(OfficeEngine.this, path);

            } else {

                Logger.logCallerInfo("[onLoadPage] load failed");
                Logger.w("GroupCast_OfficeEngine", "[onLoadPage] load failed");

                mDelegate.onDocumentOpenFailed(OfficeEngine.this);

            }

        }
        @Override
        public void onInsertPage(int result) {
            // unImplemented
        }

        @Override
        public void onInsertImage(int result) {
            // unImplemented
        }

        @Override
        public void onInsertHyperLink(int result) {
            // unImplemented
        }

        @Override
        public void onHyperLinkInfo(HyperLinkInfo[] linkInfos) {
            // unImplemented
        }

    };

    /**
     * @return the listener receiving lordedor service callbacks
     */
    public HOfficeService.HOfficeListener getListener() {
        return mListener;
    }

    /**
     * Callbacks each task implements. The engine calls them from mListener and, for a reused path,
     * directly from initService.
     */
    public interface OfficeEngineDelegate {

        /**
         * Called when office engine initialized.
         *
         * @param isSuccess return the status of initialization.
         */
        void onInitializeResult(OfficeEngine engine, boolean isSuccess);

        /**
         * Called when document open success
         */
        void onDocumentOpened(OfficeEngine engine, int pageCount);

        /**
         * Called when document open failed.
         */
        void onDocumentOpenFailed(OfficeEngine engine);

        /**
         * Receives the engine's output file path for a rendered page.
         */
        void onPageRendered(OfficeEngine engine, String path);

    }

}
