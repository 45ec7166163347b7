/*
 * Shows one image from a collage pool inside a pageable viewer, lets the user zoom and pan it, and
 * lets them draw strokes over it that are shared through the page state. On resume,
 * dealyedCheckAndRefresh waits until the image view has a size and then calls checkAndRefresh.
 * That method asks the pooled collaged image whether it is saved. If it is, startLoadBitmapTask
 * decodes the file, and onLoadBitmapTaskCompleted builds the image matrix, attaches a full-screen
 * backing bitmap and redraws stored paths when needed. Touches go to the zoom and stroke
 * detectors. Local strokes are drawn into the PaintView and sent out with addPointToPageState, and
 * strokes from other devices arrive through onPageEdited. The PaintView always copies the image
 * view's scale and translation, and saved state carries the backing bitmap across configuration
 * changes.
 */
package com.samsung.groupcast.viewer;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.DrawingStore;
import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.ObjectStore;
import com.samsung.groupcast.fragment.LocalImagePopupViewDialog;
import com.samsung.groupcast.graphics.BitmapLoadResult;
import com.samsung.groupcast.graphics.BitmapPool;
import com.samsung.groupcast.graphics.ExifData;
import com.samsung.groupcast.graphics.ImageTools;
import com.samsung.groupcast.graphics.LoadBitmapTask;
import com.samsung.groupcast.math.MathTools;
import com.samsung.groupcast.session.controller.PageStateContext;
import com.samsung.groupcast.session.model.ContentItem;
import com.samsung.groupcast.session.model.PageEditNode;
import com.samsung.groupcast.session.model.PageStateNode;
import com.samsung.groupcast.utility.PenSettings;
import com.samsung.groupcast.view.PaintView;
import com.samsung.groupcast.view.PaintViewPath;
import com.samsung.groupcast.view.StrokeDetector;
import com.samsung.groupcast.view.ZoomDetector;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import siso.AutoCollage.ImageROIInfo;

/**
 * Acts as the delegate for its own ZoomDetector and StrokeDetector, and for the pooled image it
 * shows, so that pooler status changes lead back to checkAndRefresh.
 */
public class CollageViewer extends Viewer 
            implements View.OnTouchListener, 
                       ZoomDetector.ZoomerDelegate, 
                       StrokeDetector.StrokeDetectorDelegate, CollagePooler.CollagedImageDelegate
{
    /**
     * Bundle keys. The center is stored in bitmap coordinates, and the last two keys hold
     * ObjectStore ids rather than the objects themselves.
     */
    private static final String KEY_CENTER_X = "CENTER_X";
    private static final String KEY_CENTER_Y = "CENTER_Y";
    private static final String KEY_SCALE = "SCALE";
    private static final String KEY_PAGENUM = "PAGENUM";
    private static final String KEY_BACKING_BITMAP_STORE_ID = "BACKING_BITMAP_STORE_ID";
    private static final String KEY_IMAGE_MATRIX_STORE_ID = "IMAGE_MATRIX_STORE_ID";

    private static final float PAINT_VIEW_BASE_ALPHA = 1.0f;

    private static final DecelerateInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();
    /**
     * Range for the image view's scaleX/scaleY. Every path that sets the scale clamps to this
     * range, except ORIGIN, which uses exactly 1.
     */
    private static final float SCALE_MIN = 1.0f;
    private static final float SCALE_MAX = 4.0f;
    
    /**
     * Eraser preview circle. Its size is recomputed from the pen size on each single-finger
     * ACTION_DOWN and reused while that finger moves.
     */
    private ImageView mEraserImageView;
    private int mEraserImageViewWidth      = 0;
    private int mEraserImageViewHeight     = 0;
    
    private ImageView mImageView;
    private PaintView mPaintView;
    private TextView mTitleTextView;
    private TextView mStatusTextView;
    private ProgressBar mProgressBar;
    private LoadBitmapTask mLoadBitmapTask;
    private AsyncTask<String, Void, Void> mLoadPathTask;
    private ZoomDetector mZoomDetector;
    private StrokeDetector mStrokeDetector;
    /**
     * Id of the stroke being drawn locally. It gets a fresh UUID at each stroke start, and every
     * point and page-state edit of that stroke reuses it.
     */
    private String mPathId;
    private Bitmap mImageBitmap;
    private ExifData mExifData;
    /**
     * Bitmap bounds mapped through the image matrix, so they are in the image view's content
     * coordinates. panAndFitImage maps them further through the view transform.
     */
    private RectF mImageRect;
    /**
     * Set when saved state is restored. The saved center is applied once, on the next bitmap load,
     * and then the flag is cleared.
     */
    private boolean mRestoreSavedCenter;
    private float mSavedCenterX;
    private float mSavedCenterY;
    /**
     * Pending saved state. restoreFromSavedState consumes it, and clearSavedState discards it.
     * Both set it to null, so the ObjectStore ids it holds are released at most once.
     */
    private Bundle mSavedState;
    
    /**
     * Screen-sized stroke bitmap taken from BitmapPool. The previous bitmap and matrix hold a
     * bitmap from before a configuration change whose size no longer matches the display; its
     * content is re-projected into a new bitmap.
     */
    private Bitmap mBackingBitmap;
    private Bitmap mPreviousBackingBitmap;
    private Matrix mPreviousImageMatrix;
    
    private ContentItem     mCollageItem;
    private CollagePooler.CollagedImage    mCollagedImageInstance;
    
    /**
     * Drives updateProgressViews. It starts as none, becomes searching when views exist, and then
     * follows the pooler or the load result.
     */
    private com.samsung.groupcast.requests.Progress mProgress = com.samsung.groupcast.requests.Progress.none();
    
    /**
     * Returns the stroke list stored in DrawingStore under the item's content id. The creator
     * callback supplies an empty list for the store to use. The result is null until onCreateView
     * has read the item from the arguments.
     */
    public ArrayList<PaintViewPath> getDrawingPaths() 
         {
       if (mCollageItem == null) return null;
       final ArrayList<PaintViewPath> paths = (ArrayList<PaintViewPath>) DrawingStore.getDrawing(
               mCollageItem.getContentId(), 
               new DrawingStore.ObjectCrator() {

                       @Override
                       public Object createPrivateObject() {
                           return new ArrayList<PaintViewPath>();
                       }
               });
           return paths;
         }
    
    /**
     * Only the item and page number go into the arguments. The collaged image is set on the
     * instance, so a fragment recreated by the system starts without it and checkAndRefresh
     * fetches it from the activity's pooler.
     */
    public static CollageViewer newInstance(ContentItem item
            , CollagePooler.CollagedImage collagedImage
            , int pageNum) 
    {
        
        Logger.d("GP", "******** creating new viewer");
        
        CollageViewer fragment = new CollageViewer();
        Bundle args = new Bundle();
        args.putParcelable("ITEM", item);
        args.putInt(KEY_PAGENUM, pageNum);
        fragment.setArguments(args);
        fragment.setCollagedImage(collagedImage);        
        return fragment;
    }
    
    /**
     * Registers this viewer as the image's delegate so that status callbacks reach
     * checkAndRefresh. A null image only clears the field.
     */
    public void setCollagedImage( CollagePooler.CollagedImage collagedImage) {
        Logger.dx(getClass(), "[GP_COLLAGE] setCollagedImage " + getIndex() + " this:" + this);
        mCollagedImageInstance = collagedImage;
        if(mCollagedImageInstance != null) {
            mCollagedImageInstance.setDelegate(this);
        }
    }
    
    /**
     * Looks the image up again in the hosting CollageViewerActivity's pooler by this viewer's
     * index, replacing the field each time and re-registering as delegate. The activity must be a
     * CollageViewerActivity or the cast fails.
     */
    private CollagePooler.CollagedImage getCollagedImage( ) {
        mCollagedImageInstance = ((CollageViewerActivity)getActivity()).getPooler().getCollagedImage(getIndex());
        if(mCollagedImageInstance != null)
            mCollagedImageInstance.setDelegate(this);
        
        return mCollagedImageInstance;
    }
    
    public int getPageNum() {
        return getArguments().getInt(KEY_PAGENUM);
    }
    
    // LIFECYCLE =======================================================================================================
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Touches on the root view drive both detectors. Both detectors must exist before
        // updateDetectorEnabledState runs, and at this point it disables them because no bitmap is
        // loaded yet.
        Logger.dx(getClass(), "onCreateView", null, "index", getIndex());
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.viewer_image, container, false);
        
        view.setOnTouchListener(this);
        
        mZoomDetector = new ZoomDetector(getActivity(), this);
        mStrokeDetector = new StrokeDetector(this);
        
        updateDetectorEnabledState();
        
        Bundle arguments = getArguments();
        
        if (arguments != null) {
            mCollageItem = arguments.getParcelable("ITEM");
        }
        
        return view;
    }
    
    /**
     * Views must be found before super runs and before any restore, because restoreFromSavedState
     * and updateProgressViews use them. The eraser size read here is usually 0 before layout, and
     * it is overwritten on ACTION_DOWN.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Find views.
        mImageView = (ImageView) getView().findViewById(R.id.image_view);
        mPaintView = (PaintView) getView().findViewById(R.id.paint_view);
        mTitleTextView = (TextView) getView().findViewById(R.id.title_text_view);
        mStatusTextView = (TextView) getView().findViewById(R.id.status_text_view);
        mProgressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);
        mEraserImageView = (ImageView) getView().findViewById(R.id.eraser_circle);
        mEraserImageView.setVisibility(View.INVISIBLE);
        mEraserImageViewHeight = mEraserImageView.getHeight();
        mEraserImageViewWidth = mEraserImageView.getWidth();
        // Set initial values.
        mProgress = com.samsung.groupcast.requests.Progress.searching();
        
        // The progress is set to searching first so that the spinner shows until checkAndRefresh
        // reports real progress.
        super.onActivityCreated(savedInstanceState);
        
        if (savedInstanceState != null) {
            mSavedState = savedInstanceState;
            restoreFromSavedState();
        }
        
        // Hands the shared DrawingStore list to the PaintView, so strokes kept in the store for
        // this content id are available for redrawing.
        mPaintView.setPaths(getDrawingPaths());
        
        updateProgressViews();
    }
    
    /**
     * restoreFromSavedState does nothing here if onActivityCreated already consumed the state. It
     * does act after a pause and resume without recreation, because onSaveInstanceState keeps the
     * bundle in mSavedState. The FIT scale is a no-op until a bitmap exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        restoreFromSavedState();
        setViewerScale(ImageViewer.ImageViewerScaleType.FIT);
      
        dealyedCheckAndRefresh();
    }
    
    /**
     * Cancelling with false lets any running background work finish, but AsyncTask then skips
     * onPostExecute, so completion handlers never touch a destroyed view hierarchy.
     */
    @Override
    public void onDestroyView() {
        
        if (mLoadBitmapTask != null) {
            mLoadBitmapTask.cancel(false);
            mLoadBitmapTask = null;
        }
        if (mLoadPathTask != null) {
            mLoadPathTask.cancel(false);
            mLoadPathTask = null;
        }
        
        mPaintView.cancelRedrawPaths();
        
        super.onDestroyView();
    }
    
    /**
     * The bitmaps go back to the pool only when the activity is not being recreated. During a
     * configuration change the backing bitmap stays alive through the ObjectStore id saved in the
     * bundle. Each bitmap is erased first so the pool hands out a transparent one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        mImageBitmap = null;
        mExifData = null;
        
        if (!isChangingConfigurations()) {
            clearSavedState();
            
            if (mBackingBitmap != null) {
                if (!mBackingBitmap.isRecycled()) {
                    mBackingBitmap.eraseColor(Color.TRANSPARENT);
                    BitmapPool.getInstance().releaseFullScreenBitmap(mBackingBitmap);
                    mPaintView.setBackingBitmap(null);
                }
                mBackingBitmap = null;
            }
            
            if (mPreviousBackingBitmap != null) {
                if (!mPreviousBackingBitmap.isRecycled()) {
                    mPreviousBackingBitmap.eraseColor(Color.TRANSPARENT);
                    BitmapPool.getInstance().releaseFullScreenBitmap(mPreviousBackingBitmap);
                }
                mPreviousBackingBitmap = null;
            }
        }
    }
    
    /**
     * Any earlier pending save is released first. That also detaches the current backing bitmap,
     * so it is not retained a second time.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.dx(getClass(), "onSaveInstanceState", null, "index", getIndex());
        
        super.onSaveInstanceState(outState);
               
        clearSavedState();
        
        mPaintView.cancelRedrawPaths();
        
        if (mImageView != null && mImageBitmap != null) {
            outState.putFloat(KEY_SCALE, mImageView.getScaleX());
            
            // Converts the view's center pixel into bitmap coordinates: first through the inverse
            // view transform, then through the inverse image matrix. Example: with an identity
            // view transform and an image matrix of scale 0.5 and translation (0,480), the point
            // (540,960) becomes (1080,960).
            float[] p = { mImageView.getWidth() * 0.5f, mImageView.getHeight() * 0.5f };
            Matrix m = new Matrix();
            mImageView.getMatrix().invert(m);
            m.mapPoints(p);
            mImageView.getImageMatrix().invert(m);
            m.mapPoints(p);
            
            outState.putFloat(KEY_CENTER_X, p[0]);
            outState.putFloat(KEY_CENTER_Y, p[1]);
            
            if (mBackingBitmap != null) {
                // The image matrix is copied because the view keeps using its own instance. The
                // matrix and bitmap are kept together, because a reused bitmap only makes sense
                // with the matrix its strokes were drawn under.
                outState.putInt(KEY_IMAGE_MATRIX_STORE_ID, ObjectStore.retain(new Matrix(mImageView.getImageMatrix())));
                outState.putInt(KEY_BACKING_BITMAP_STORE_ID, ObjectStore.retain(mBackingBitmap));
            }
            
        } else {
            // With no image there is nothing worth carrying over, so a leftover previous backing
            // bitmap goes straight back to the pool.
            if (mPreviousBackingBitmap != null) {
                BitmapPool.getInstance().releaseFullScreenBitmap(mPreviousBackingBitmap);
                mPreviousBackingBitmap = null;
            }
        }
        
        mSavedState = outState;
    }
    
    /**
     * Applies the saved scale immediately and defers the center until the bitmap is loaded. The
     * ObjectStore entries are released here and the bundle is dropped, so a second call does
     * nothing.
     */
    private void restoreFromSavedState() {
        Logger.dx(getClass(), "restoreFromSavedState", null, "index", getIndex());
        
        if (mSavedState != null) {
            float scale = mSavedState.getFloat(KEY_SCALE, SCALE_MIN);
            
            mImageView.setScaleX(scale);
            mImageView.setScaleY(scale);
            syncPaintViewMatrixWithImageView();
            
            mSavedCenterX = mSavedState.getFloat(KEY_CENTER_X);
            mSavedCenterY = mSavedState.getFloat(KEY_CENTER_Y);
            mRestoreSavedCenter = true;
            
            if (mSavedState.containsKey(KEY_BACKING_BITMAP_STORE_ID)) {
                int k1 = mSavedState.getInt(KEY_BACKING_BITMAP_STORE_ID);
                int k2 = mSavedState.getInt(KEY_IMAGE_MATRIX_STORE_ID);
                
                Bitmap backingBitmap = (Bitmap) ObjectStore.release(k1);
                Matrix imageMatrix = (Matrix) ObjectStore.release(k2);
                
                // The saved bitmap is reused directly only when it still matches the display size.
                // Otherwise, for example when a rotation swapped width and height, it becomes the
                // previous bitmap, and updatePaintViewBackingBitmapAsNeeded redraws it into a new
                // full-screen bitmap.
                if (backingBitmap != null) {
                    if (backingBitmap.getWidth() == Environment.getDisplayWidth()
                            && backingBitmap.getHeight() == Environment.getDisplayHeight())
                    {
                        mBackingBitmap = backingBitmap;
                        if (mBackingBitmap.isRecycled()) {
                            Logger.logCallerInfo("Something is very wrong.");
                        }
                    } else {
                        mPreviousBackingBitmap = backingBitmap;
                        mPreviousImageMatrix = imageMatrix;
                    }
                }
            } else if (mSavedState.containsKey(KEY_IMAGE_MATRIX_STORE_ID)) { // We have an orphaned image matrix.
                ObjectStore.release(mSavedState.getInt(KEY_IMAGE_MATRIX_STORE_ID));
            }
            
            mSavedState = null;
        }
    }
    
    /**
     * Releases both retained ids and detaches the backing bitmap. This runs before every new save
     * and when onDestroy is not part of a configuration change.
     */
    private void clearSavedState() {
        Logger.dx(getClass(), "clearSavedState", null, "index", getIndex(), "savedState", mSavedState);
        
        if (mSavedState != null) {
            if (mSavedState.containsKey(KEY_BACKING_BITMAP_STORE_ID)) {
                ObjectStore.release(mSavedState.getInt(KEY_BACKING_BITMAP_STORE_ID));
            }
            
            if (mSavedState.containsKey(KEY_IMAGE_MATRIX_STORE_ID)) {
                ObjectStore.release(mSavedState.getInt(KEY_IMAGE_MATRIX_STORE_ID));
            }
            
            clearPaintViewBackingBitmapAsNeeded();
            
            mSavedState = null;
        }
    }
    
    // OVERRIDES =======================================================================================================

    @Override
    protected void onGainedPrimaryViewerStatus() {
        super.onGainedPrimaryViewerStatus();
        
        if (mBackingBitmap == null) {
            updatePaintViewBackingBitmapAsNeeded();
        }
    }
    
    @Override
    protected void onLostPrimaryViewerStatus() {
        // Undoes any pan and zoom, then resyncs the PaintView explicitly, because setViewerScale
        // syncs only when a bitmap is loaded.
        super.onLostPrimaryViewerStatus();
        
        mImageView.setTranslationX(0.0f);
        mImageView.setTranslationY(0.0f);
        setViewerScale(ImageViewer.ImageViewerScaleType.FIT);
        syncPaintViewMatrixWithImageView();
    }
    
    @Override
    protected void onPaintingEnabled() {
        // The stroke detector depends on painting being enabled, so it is re-evaluated on each
        // change.
        super.onPaintingEnabled();
        
        updateDetectorEnabledState();
    }

    @Override
    protected void onPaintingDisabled() {
        super.onPaintingDisabled();

        updateDetectorEnabledState();
    }

    @Override
    public void onPageEdited(PageStateNode state, PageEditNode node) {
        if (node.containsNode("CLEAR_ALL") && state.getNode("CLEAR_ALL").getInt("VALUE") == 1) {
            mPaintView.cancelRedrawPaths();
            mPaintView.clearAllPaths();
            clearPaintViewBackingBitmapAsNeeded();
            updatePaintViewBackingBitmapAsNeeded();
            return;
        }
        if (node.containsNode("POINT_STREAM")) {
            PageStateNode pointStreamState = state.getNode("POINT_STREAM");
            
            String pathId = pointStreamState.getString("PATH_ID");
            int color = pointStreamState.getInt("COLOR");
            float size = (float) pointStreamState.getDouble("SIZE");
            float x = (float) pointStreamState.getDouble("X");
            float y = (float) pointStreamState.getDouble("Y");
            float relativeSize;
            
            // RELATIVE_SIZE is a fraction of the longer display side, so strokes keep their
            // proportion across screens. Example: 0.015625 on a 1920-pixel side gives 30 pixels.
            // If the key is absent, getDouble throws, and SIZE is treated as dp and multiplied by
            // density; 10 dp at density 3 gives 30 pixels.
            try{
                relativeSize = (float) pointStreamState.getDouble("RELATIVE_SIZE");
                size = relativeSize * Math.max(Environment.getDisplayWidth(), Environment.getDisplayHeight());
            }catch(RuntimeException e){
                Logger.wx(getClass(), "RELATIVE_SIZE", "Path RELATIVE_SIZE parameter undefined, using size");
                size = size * getActivity().getResources().getDisplayMetrics().density;
            }
            
            boolean eraser = pointStreamState.getInt("ERASER") == 1 ? true : false;
            boolean closing = false;

            // A missing CLOSING value leaves the stroke open.
            try{
                closing = pointStreamState.getInt("CLOSING") > 0 ? true : false;
            }catch(RuntimeException e){
                Logger.wx(getClass(), "BrushStyle", "Path closing parameter undefined, using false");
            }
            
            mPaintView.addPointToPaintPath(pathId, color, size, eraser, x, y, closing);
        }
    }

    /**
     * Delivery callbacks are empty. Content here comes from the collage pooler, not from content
     * delivery.
     */
    @Override
    protected void serviceContentDeliveryProgress(com.samsung.groupcast.requests.Progress progress) {}
    @Override
    protected void serviceContentDeliveryComplete(String contentId, com.samsung.groupcast.requests.Result result, String path) {}
    
    /**
     * False when there are no paths or the list is empty; otherwise PaintViewPath.HasPenDrawing
     * decides. The list is fetched from DrawingStore up to three times.
     */
    public boolean isDrew(){
        return ((getDrawingPaths()==null) || getDrawingPaths().size() == 0 ) ? false : PaintViewPath.HasPenDrawing(getDrawingPaths());
    }
    
    /**
     * Both decode bounds are the longer display side, so the loaded image fits that square
     * whatever its orientation. An earlier task is cancelled so that only the newest load reaches
     * onLoadBitmapTaskCompleted.
     */
    public void startLoadBitmapTask(String content_file_path) {
        
        int maxDimension = Math.max(Environment.getDisplayWidth(), Environment.getDisplayHeight());
        
        if (mLoadBitmapTask != null) {
            mLoadBitmapTask.cancel(false);
            mLoadBitmapTask = null;
        }
        
        mLoadBitmapTask = new LoadBitmapTask(content_file_path, maxDimension, maxDimension) {
            @Override
            protected void onPostExecute(BitmapLoadResult result) {
                onLoadBitmapTaskCompleted(result);
            }
        };

        Logger.dx(getClass(), "startLoadBitmapTask", null, "path", content_file_path, "index", getIndex());
        mLoadBitmapTask.execute();
    }
    
    /**
     * A null result marks the load as failed and shows the failure text. Otherwise it sets up the
     * matrix, geometry, backing bitmap and path redraw before revealing the image.
     */
    private void onLoadBitmapTaskCompleted(BitmapLoadResult bitmapLoadResult) {
        mLoadBitmapTask = null;
        
        if (bitmapLoadResult == null) {
            Logger.dx(getClass(), "onLoadBitmapTaskCompleted", "null result, returning", "index", getIndex());
            mProgress = com.samsung.groupcast.requests.Progress.failed();
            updateProgressViews();
        } else {
            mProgress = com.samsung.groupcast.requests.Progress.completed();
            mImageBitmap = bitmapLoadResult.getBitmap();
            mExifData = bitmapLoadResult.getExifData();
            // Images whose longer side is below the display's longer side are scaled up uniformly.
            // Example: 960x540 on a 1080x1920 display gives a factor of 1920/960 = 2, producing
            // 1920x1080.
            if( Math.max(mImageBitmap.getWidth(),mImageBitmap.getHeight()) < 
                    Math.max(Environment.getDisplayHeight(),Environment.getDisplayWidth())){
                float scalefactor = 
                        ((float) Math.max(Environment.getDisplayHeight(),Environment.getDisplayWidth()) / 
                    (float) Math.max(mImageBitmap.getWidth(),mImageBitmap.getHeight()));
                Matrix m = new Matrix();
                m.postScale(scalefactor, scalefactor);
                Bitmap tmp = Bitmap.createBitmap(mImageBitmap, 0, 0, mImageBitmap.getWidth(), mImageBitmap.getHeight(), m, false);
                mImageBitmap = tmp;
            }
            Logger.dx(getClass(), 
                    "onLoadBitmapTaskCompleted", null
                            , "index", getIndex()
                            , "width", mImageBitmap.getWidth()
                            , "height", mImageBitmap.getHeight()
                            , "orientation", mExifData.getOrientation());
            
            // The image matrix depends on the image view's current size, which is why loading
            // waits until the view has a width.
            Matrix imageMatrix = computeImageMatrix();
            mImageView.setImageMatrix(imageMatrix);            
            mImageRect = new RectF(0, 0, mImageBitmap.getWidth(), mImageBitmap.getHeight());
            imageMatrix.mapRect(mImageRect);
                        
            // Maps the saved bitmap-space center to screen space through the image matrix and the
            // view transform. The view is then translated so that point lands at the view center,
            // and panAndFitImage(0,0) clamps or recenters the edges.
            if (mRestoreSavedCenter) {
                float[] p = { mSavedCenterX, mSavedCenterY };
                imageMatrix.mapPoints(p);
                mImageView.getMatrix().mapPoints(p);
                
                float dx = mImageView.getWidth() * 0.5f - p[0];
                float dy = mImageView.getHeight() * 0.5f - p[1];
                
                mImageView.setTranslationX(dx);
                mImageView.setTranslationY(dy);
                syncPaintViewMatrixWithImageView();
                
                mRestoreSavedCenter = false;
                
                panAndFitImage(0, 0);
            }
            
            mImageView.setImageBitmap(mImageBitmap);
            mImageView.setAlpha(0.0f);
            mImageView.animate().alpha(1.0f).setInterpolator(DECELERATE_INTERPOLATOR);
            
            // The PaintView needs the same bitmap size and image matrix so that stroke coordinates
            // line up with the image.
            mPaintView.setContentGeometry(mImageBitmap.getWidth(), mImageBitmap.getHeight(), imageMatrix);
            
            // With a "redraw" argument, the task calls onProgressUpdate directly on its worker
            // thread to start redrawPaths, then blocks in watiForRedrawDone. With null it does
            // nothing. Either way, onPostExecute reveals the views and re-enables the detectors.
            mLoadPathTask = new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... params) {
                    if (params.length > 0 && params[0] != null) {
                        // Update with an empty progress to indicate that we'll need to redraw.
                        onProgressUpdate((Void[]) null);
                        
                        // Wait for the redraw to finish.
                        mPaintView.watiForRedrawDone();
                    }
                    return null;
                }
                
                @Override
                protected void onProgressUpdate(Void...progress) {
                    super.onProgressUpdate(progress);
                    mPaintView.redrawPaths();
                }
                
                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    onLoadPathTaskCompleted();
                }
                
            };
            
            String param = null;
            // With no backing bitmap of either kind, stored strokes must be redrawn into a fresh
            // one. Both views stay hidden until that finishes, so a half-drawn result is never
            // shown. Otherwise the current or copied bitmap already holds them.
            if (mBackingBitmap == null && mPreviousBackingBitmap == null) { // We'll have to redraw paths (see below).
                updatePaintViewBackingBitmapAsNeeded();
                param = "redraw";
                mImageView.setVisibility(View.INVISIBLE);
                mPaintView.setVisibility(View.INVISIBLE);
                
            } else {
                updatePaintViewBackingBitmapAsNeeded();
            }
            mLoadPathTask.execute(param);
            
            mPaintView.setAlpha(0.0f);
            mPaintView.animate().alpha(1.0f).setInterpolator(DECELERATE_INTERPOLATOR);
            
            setViewerScale(ImageViewer.ImageViewerScaleType.FIT);
        }
    }
    
    private void onLoadPathTaskCompleted() {
        mLoadPathTask = null;
        if (mImageView != null) mImageView.setVisibility(View.VISIBLE);
        if (mPaintView != null) mPaintView.setVisibility(View.VISIBLE);
        updateDetectorEnabledState();
        updateProgressViews();
    }
    
    /*
     * Call only once when the image bitmap and image matrix are initially set.
     * Call after a configuration change. Call when a paint view doesn't have a backing bitmap
     * but should have one.
     */
    private void updatePaintViewBackingBitmapAsNeeded() {
        if (mImageBitmap != null) { // Don't need a bitmap if we don't have an image to draw over.
            Logger.dx(getClass(), "updatePaintViewBackingBitmapAsNeeded", "updating backing bitmap");
            
            if (mBackingBitmap == null) {
                mBackingBitmap = BitmapPool.getInstance().acquireFullScreenBitmap();
            }
            
            if (mPreviousBackingBitmap != null && !mBackingBitmap.isRecycled()) { // Copy previous backing bitmap as necessary (changing configuration).
                Logger.dx(getClass(), "updatePaintViewBackingBitmapAsNeeded", "copying from previous backing bitmap");
                
                // The copy matrix first undoes the old image matrix (old screen to bitmap space),
                // then applies the current one (bitmap to new screen). Example: old scale 0.5 and
                // new scale 1.0 give a copy scale of 2. Filtering smooths the resampled strokes.
                Matrix copyMatrix = new Matrix();
                mPreviousImageMatrix.invert(copyMatrix);
                copyMatrix.postConcat(mImageView.getImageMatrix());
                
                Canvas c = new Canvas(mBackingBitmap);
                Paint paint = new Paint();
                paint.setFilterBitmap(true);
                c.drawBitmap(mPreviousBackingBitmap, copyMatrix, paint);
                
                BitmapPool.getInstance().releaseFullScreenBitmap(mPreviousBackingBitmap);
                mPreviousBackingBitmap = null;
                mPreviousImageMatrix = null;
            }
            
            if (mBackingBitmap.isRecycled()) {
                Logger.logCallerInfo("Something is very wrong around here.");
            } else {
                mPaintView.setBackingBitmap(mBackingBitmap);
            }
        }
    }
    
    /*
     * Clear when the paint view shouldn't have a backing bitmap but does.
     */
    private void clearPaintViewBackingBitmapAsNeeded() {
        if (mBackingBitmap != null) {
            Logger.dx(getClass(), "clearPaintViewBackingBitmapAsNeeded", "clearing backing bitmap");
            
            if (!isChangingConfigurations()) {
                if (!mBackingBitmap.isRecycled()) {
                    mBackingBitmap.eraseColor(Color.TRANSPARENT);
                }
                BitmapPool.getInstance().releaseFullScreenBitmap(mBackingBitmap);
            }
            mBackingBitmap = null;
            mPaintView.setBackingBitmap(null);
        }
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        boolean bRet = false;
    
        if (mZoomDetector != null) {
            bRet = mZoomDetector.onTouch(ev);
        }
        
        if (isPaintingEnabled()) {
            if (mStrokeDetector != null) {
                if (!bRet) {
                    mStrokeDetector.onTouch(ev);
                } else {
                    mStrokeDetector.onTouch(ev);
                }
            }
            
            PenSettings penSettings = getPenSettings();
            
            // The eraser preview shows only for a single finger, and the action is compared
            // unmasked. Any other touch while painting hides it.
            if(penSettings.getEraserMode() && (ev.getPointerCount() == 1) ) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The circle's diameter is the pen size times the current zoom. Example:
                        // size 40 at scale 2 gives an 80-pixel circle.
                        float sizeDp = penSettings.getSize();
                        float currentWidth = sizeDp * mImageView.getScaleX();
                        int currentSize = Math.round( currentWidth );
                        int x = Math.round(ev.getX());
                        int y = Math.round(ev.getY());
                        int rightOffset = 0;
                        int bottomOffset = 0;
                        
                        mEraserImageViewWidth = currentSize;
                        mEraserImageViewHeight = currentSize;
                        
                        // Negative right or bottom padding lets the circle extend past the view
                        // edge instead of being squeezed. Example: width 1080, x 1060 and diameter
                        // 80 give 40+1060 > 1080, so rightOffset = -(40-20) = -20.
                        if( (mEraserImageViewWidth / 2 + x) > mImageView.getWidth() ) {
                            rightOffset = 0 - (mEraserImageViewWidth / 2 - (mImageView.getWidth() - x) );
                        }
                        
                        if( (mEraserImageViewHeight / 2 + y) > mImageView.getHeight() ) {
                            bottomOffset = 0 - (mEraserImageViewHeight / 2 - (mImageView.getHeight() - y) );
                        }
                        
                        mEraserImageView.setPadding(
                                x - mEraserImageViewWidth / 2, 
                                y - mEraserImageViewHeight / 2, 
                                rightOffset, 
                                bottomOffset);
                        
                        // A new ARGB bitmap with a stroked black circle is built on every press.
                        // Radius and center use integer halves, so an odd diameter loses half a
                        // pixel.
                        Bitmap eraserbitmap = Bitmap.createBitmap(currentSize, currentSize, Bitmap.Config.ARGB_8888);
                        Canvas eraserCanvas = new Canvas(eraserbitmap);
                        Paint eraserPaint = new Paint();
                        eraserPaint.setAntiAlias(true);
                        eraserPaint.setColor(Color.BLACK);
                        eraserPaint.setStyle(Paint.Style.STROKE);
                        eraserCanvas.drawCircle(currentSize / 2, currentSize / 2, currentSize / 2, eraserPaint);
                        mEraserImageView.setImageBitmap(eraserbitmap);
                        
                        mEraserImageView.setVisibility(View.VISIBLE);
                        break;

                    case MotionEvent.ACTION_UP:
                        mEraserImageView.setVisibility(View.INVISIBLE);
                        break;

                    // Moving keeps the diameter chosen at press time and only repositions the
                    // circle with the same edge rule.
                    case MotionEvent.ACTION_MOVE:
                        int px = Math.round(ev.getX());
                        int py = Math.round(ev.getY());

                        rightOffset = 0;
                        bottomOffset = 0;

                        if( (mEraserImageViewWidth / 2 + px) > mImageView.getWidth() ) {
                            rightOffset = 0 - (mEraserImageViewWidth / 2 - (mImageView.getWidth() - px) );
                        }
                        
                        if( (mEraserImageViewHeight / 2 + py) > mImageView.getHeight() ) {
                            bottomOffset = 0 - (mEraserImageViewHeight / 2 - (mImageView.getHeight() - py) );
                        }

                        mEraserImageView.setPadding(
                                px - mEraserImageViewWidth / 2, 
                                py - mEraserImageViewHeight / 2, 
                                rightOffset, 
                                bottomOffset);

                        break;
                }
                
                
            } else if (mEraserImageView != null ) {
                mEraserImageView.setVisibility(View.INVISIBLE);
            }
        }
        
        return true;
    }
    
    @Override
    public Matrix onGetMatrix(ZoomDetector detector) {
        return new Matrix(mImageView.getMatrix());
    }
    
    @Override
    public void onZoomGestureBegin(ZoomDetector detector) {
        if (mStrokeDetector != null) {
            mStrokeDetector.onClearStrokeEvent();
            mStrokeDetector.setEnabled(false);
        }
    }
    
    /**
     * Sets the zoom for a preset, clears any pan and resyncs the PaintView. It does nothing before
     * a bitmap loads or for an unlisted type.
     */
    private void setViewerScale(ImageViewer.ImageViewerScaleType scaletype) {
        if (mImageBitmap != null) {
            float scale, rh, rw;
            switch (scaletype) {
            case ORIGIN:
                scale = 1.0f;
                break;
            case FIT:
                // FIT takes the smaller display-to-bitmap ratio. If the image matrix already
                // scales, so the fit happened there, the view scale becomes 1. Example: 1080x1920
                // display with a 2160x1920 bitmap gives rh 1, rw 0.5, so 0.5, which the clamp
                // raises to 1.
                rh = (float) Environment.getDisplayHeight() / mImageBitmap.getHeight();
                rw = (float) Environment.getDisplayWidth() / mImageBitmap.getWidth();
                scale = rh > rw ? rw : rh;
                                
                if (mImageView.getImageMatrix() != null) {
                    float[] values = new float[9];
                    mImageView.getImageMatrix().getValues(values);
                    if (values[Matrix.MSCALE_X] != 1){
                        scale= 1;
                    }
                }
                scale = MathTools.clamp(scale, SCALE_MIN, SCALE_MAX);
                break;
            case FULL:
                // FULL compares the display with a 1080x1920 reference and takes the larger ratio.
                // Example: 1440x2560 gives 1.333 for both.
                rh = Environment.getDisplayHeight() / 1920.0f;
                rw = Environment.getDisplayWidth() / 1080.0f;
                scale = rh < rw ? rw : rh;
                scale = MathTools.clamp(scale, SCALE_MIN, SCALE_MAX);
                break;
            case MAX:
                scale = SCALE_MAX;
                break;
            default:
                return;
            }
            
            mImageView.setTranslationX(0.0f);
            mImageView.setTranslationY(0.0f);
            mImageView.setScaleX(scale);
            mImageView.setScaleY(scale);
            syncPaintViewMatrixWithImageView();               
        }
    }
            
    @Override
    public Matrix onScale(ZoomDetector detector, float factor) {
        float scale = mImageView.getScaleX();
        scale = MathTools.clamp(scale * factor, SCALE_MIN, SCALE_MAX);
        
        mImageView.setScaleX(scale);
        mImageView.setScaleY(scale);
        syncPaintViewMatrixWithImageView();
        
        // Lock touch means we wont receive events for the duration of the gesture.
        requestTouchEventLock();
        
        return mImageView.getMatrix();
    }

    @Override
    public void onPan(ZoomDetector detector, float dx, float dy) {
        boolean panningPastEdge = panAndFitImage(dx, dy);
        
        Logger.logCallerInfo("e:"+panningPastEdge);
        
        if (!panningPastEdge||isPanable()) {
            // Lock touch means we wont receive events for the duration of the gesture.
            requestTouchEventLock();
        }
    }
    
    @Override
    public void onZoomGestureEnd(ZoomDetector detector) {
        if (mStrokeDetector != null) {
            mStrokeDetector.setEnabled(true);
        }
        releaseTouchEventLock();
    }
    
    @Override
    public float onGetContentWidth(StrokeDetector detector) {
        return mImageBitmap == null ? 0f : mImageBitmap.getWidth();
    }

    @Override
    public float onGetContentHeight(StrokeDetector detector) {
        return mImageBitmap == null ? 0f : mImageBitmap.getHeight();
    }
    
    @Override
    public Matrix onGetContentMatrix(StrokeDetector detector) {
        return mImageView == null ? new Matrix() : new Matrix(mImageView.getImageMatrix());
    }

    @Override
    public Matrix onGetMatrix(StrokeDetector detector) {
        return mImageView == null ? new Matrix() : new Matrix(mImageView.getMatrix());
    }

    @Override
    public void onStrokeGestureBegin(StrokeDetector detector,
            float canonicalX, float canonicalY) {
        requestTouchEventLock();
        
        mPathId = UUID.randomUUID().toString();
        
        PenSettings penSettings = getPenSettings();
        mPaintView.addPointToPaintPath(
                mPathId,
                penSettings.getColor(), 
                penSettings.getSize(), 
                penSettings.getEraserMode(),
                canonicalX, 
                canonicalY,
                false);
        
        addPointToPageState(
                mPathId,
                penSettings.getColor(),
                penSettings.getSizeDp(),
                (penSettings.getSize()/Math.max(Environment.getDisplayWidth(), Environment.getDisplayHeight())),
                penSettings.getEraserMode(),
                canonicalX,
                canonicalY,
                false,
                false);
    }

    @Override
    public void onStrokeMove(StrokeDetector detector,
            float canonicalX, float canonicalY) {
        PenSettings penSettings = getPenSettings();
        mPaintView.addPointToPaintPath(
                mPathId,
                penSettings.getColor(), 
                penSettings.getSize(), 
                penSettings.getEraserMode(),
                canonicalX, 
                canonicalY,
                false);
        
        addPointToPageState(
                mPathId,
                penSettings.getColor(),
                penSettings.getSizeDp(),
                (penSettings.getSize()/Math.max(Environment.getDisplayWidth(), Environment.getDisplayHeight())),
                penSettings.getEraserMode(),
                canonicalX,
                canonicalY,
                false,
                false);
    }

    @Override
    public void onStrokeGestureEnd(StrokeDetector detector,
            float canonicalX, float canonicalY) {
        releaseTouchEventLock();
        
        PenSettings penSettings = getPenSettings();
        mPaintView.addPointToPaintPath(
                mPathId,
                penSettings.getColor(), 
                penSettings.getSize(), 
                penSettings.getEraserMode(),
                canonicalX, 
                canonicalY,
                true);
        
        addPointToPageState(
                mPathId,
                penSettings.getColor(),
                penSettings.getSizeDp(),
                (penSettings.getSize()/Math.max(Environment.getDisplayWidth(), Environment.getDisplayHeight())),
                penSettings.getEraserMode(),
                canonicalX,
                canonicalY,
                true,
                false);
    }

    /**
     * Each call is a single page edit. A clear sets only CLEAR_ALL to 1; a point sets CLEAR_ALL to
     * 0 and writes every POINT_STREAM field that onPageEdited reads.
     */
    private void addPointToPageState(final String pathId, 
            final int color, 
            final float size, 
            final float relativeSize,
            final boolean erasermode, 
            final float x, 
            final float y, 
            final boolean isClosing, 
            final boolean clear_all) {
        getPageStateContext().editPage(new PageStateContext.EditBlock() {
            @Override
            public void onEditPage(PageEditNode pageEdit) {
                if(clear_all){
                    pageEdit.getNode("CLEAR_ALL").setInt("VALUE", 1);
                }else{
                    pageEdit.getNode("CLEAR_ALL").setInt("VALUE", 0);
                    PageEditNode pointStreamEdit = pageEdit.getNode("POINT_STREAM");
                    pointStreamEdit.setString("PATH_ID", pathId);
                    pointStreamEdit.setInt("COLOR", color);
                    pointStreamEdit.setDouble("SIZE", size);
                    pointStreamEdit.setDouble("X", x);
                    pointStreamEdit.setDouble("Y", y);
                    pointStreamEdit.setInt("ERASER", erasermode ? 1 : 0);
                    pointStreamEdit.setInt("CLOSING", isClosing ? 1 : 0);
                    pointStreamEdit.setDouble("RELATIVE_SIZE", relativeSize);
                }
                
            }
        });
    }
    
    // PRIVATE =======================================================================================================
    
    private boolean panAndFitImage(float dx, float dy) {
        boolean b = false;
        RectF rect = new RectF();
        mImageView.getMatrix().mapRect(rect, mImageRect);
        
        int vw = mImageView.getWidth();
        int vh = mImageView.getHeight();
        
        float l = rect.left;
        float t = rect.top;
        float r = rect.right;
        float b_ = rect.bottom;
        float w = rect.width();
        float h = rect.height();
        
        if (dx < 0 && r <= mImageView.getRight()+2) {
            b = true;
        } else if (dx > 0 && l >= mImageView.getLeft()-2) {
            b = true;
        }
        
        // Example: if the view is 1080 wide, the image is 800 wide and its left edge is at 100,
        // then dx = (1080-800)/2 - 100 = 40, which centers it whatever the requested pan.
        if (w > vw) {
            if (l + dx > 0) {
                dx = -l;
            } else if (r + dx < vw) {
                dx = vw - r;
            }
        } else {
            dx = (vw - w) * 0.5f - l;
        }
        
        if (h > vh) {
            if (t + dy > 0) {
                dy = -t;
            } else if (b_ + dy < vh) {
                dy = vh - b_;
            }
        } else {
            dy = (vh - h) * 0.5f - t;
        }
        
        float imtx = mImageView.getTranslationX();
        float imty = mImageView.getTranslationY();
        
        mImageView.setTranslationX(imtx + dx);
        mImageView.setTranslationY(imty + dy);
        
        syncPaintViewMatrixWithImageView();
        
        return b;
    }
    
    /**
     * Chains three matrices with postConcat: rotate to the EXIF natural orientation (swapping
     * width and height as needed), scale to fit the view, then center. The X scale is used for
     * both axes to keep the aspect ratio.
     */
    private Matrix computeImageMatrix() {
        float scaleX = 1, scaleY = 1;
        float w = mImageBitmap.getWidth(), h = mImageBitmap.getHeight();
        
        float iw = mImageView.getWidth(), ih = mImageView.getHeight();
        Matrix imageMatrix = new Matrix();
        
        ImageTools.ComputeResult rotate = ImageTools.computeRotateToNaturalOrientationMatrix(w, h, mExifData.getOrientation());
        imageMatrix.postConcat(rotate.getMatrix());
        w = rotate.getWidth();
        h = rotate.getHeight();
        
        ImageTools.ComputeResult scale = ImageTools.computeScaleToFitMatrix(w, h, iw, ih, 0.75f, 0.25f);
        imageMatrix.postConcat(scale.getMatrix());
        scaleX = scale.getScaleX();
        scaleY = scaleX;
        
        ImageTools.ComputeResult center = ImageTools.computeCenterImageMatrix(w, h, scaleX, scaleY, iw, ih);
        imageMatrix.postConcat(center.getMatrix());
        
        return imageMatrix;
    }
    
    /**
     * Synchronize the enabled state of the detectors with the internal state of
     * the viewer.
     */
    private void updateDetectorEnabledState() {        
        if (mZoomDetector != null && mStrokeDetector != null) {
            mZoomDetector.setEnabled(mImageBitmap != null);
            mStrokeDetector.setEnabled(mImageBitmap != null && isPaintingEnabled());
        }
    }
    
    /**
     * Synchronize all matrix-like properties.
     */
    private void syncPaintViewMatrixWithImageView() {
        mPaintView.setTranslationX(mImageView.getTranslationX());
        mPaintView.setTranslationY(mImageView.getTranslationY());
        mPaintView.setScaleX(mImageView.getScaleX());
        mPaintView.setScaleY(mImageView.getScaleY());
    }
    
    /**
     * Picks the spinner and status text from the current progress state. If a view is missing it
     * only logs, which covers calls made before onActivityCreated.
     */
    private void updateProgressViews() {
        Logger.dx(getClass(), "[GP_COLLAGE] updateProgressViews " + getIndex() + " this:" + this);
        if(mProgress != null && mProgressBar != null && mTitleTextView != null && mStatusTextView != null ){
            Logger.dx(getClass(), "[GP_COLLAGE] updateProgressViews " + getIndex() + " Progress:" + mProgress);
            Logger.dx(getClass(), "[GP_COLLAGE] updateProgressViews " + getIndex() + " mTitleTextView:" + mTitleTextView.getText());
            Logger.dx(getClass(), "[GP_COLLAGE] updateProgressViews " + getIndex() + " mStatusTextView:" + mStatusTextView.getText());
            if (mProgress.isCompleted()) {
                mProgressBar.setVisibility(View.GONE);
                mTitleTextView.setVisibility(View.GONE);
                mStatusTextView.setVisibility(View.GONE);
            } else if (mProgress.isFailure()) {
                mProgressBar.setVisibility(View.GONE);
                mTitleTextView.setVisibility(View.GONE);
                mStatusTextView.setVisibility(View.VISIBLE);
                mTitleTextView.setText(getItem().getTitle());
                mStatusTextView.setText(R.string.viewer_content_failure);
            } else if (mProgress.isSearching()) {
                mProgressBar.setVisibility(View.VISIBLE);
                mTitleTextView.setVisibility(View.GONE);
                mStatusTextView.setVisibility(View.VISIBLE);
                mStatusTextView.setText("");
            } else if (mProgress.isDownloading()) {
                mProgressBar.setVisibility(View.VISIBLE);
                mTitleTextView.setVisibility(View.GONE);
                mStatusTextView.setVisibility(View.VISIBLE);
                // The percentage is computed in long arithmetic before the int cast, and only when
                // the total is known and positive. Example: 3 of 12 gives 25%.
                if (mProgress.isDeterminate() && mProgress.getTotal() > 0) {
                    long current = mProgress.getCurrent(), total = mProgress.getTotal();
                    mStatusTextView.setText(((int) (100 * current / total)) + "%");
                } else {
                    mStatusTextView.setText(getString(R.string.viewer_content_downloading_indeterminate));
                }
            } else if (mProgress.isLoading()) {
                mProgressBar.setVisibility(View.VISIBLE);
                mTitleTextView.setVisibility(View.GONE);
                mStatusTextView.setVisibility(View.VISIBLE);
                mStatusTextView.setText("");
            }        
        }else{
            Logger.logCallerInfo("[GP_COLLAGE] " +mProgress + "," + mProgressBar + "," + mTitleTextView + "," + mStatusTextView);
        }
    }
    
    @Override
    public Bitmap getScreenshot() {
        Bitmap result = null;
        
        if (mImageBitmap != null) {
            result = Bitmap.createBitmap(mImageBitmap.getWidth(), mImageBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(result);
            c.drawBitmap(mImageBitmap, 0, 0, null);
            
            if (mBackingBitmap != null) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setAlpha(255);
                
                Matrix i = new Matrix();
                mImageView.getImageMatrix().invert(i);
                
                c.drawBitmap(mBackingBitmap, i, paint);
            }

            ImageTools.ComputeResult rotate = ImageTools
                    .computeRotateToNaturalOrientationMatrix(c.getWidth(), c.getHeight(), mExifData.getOrientation());
            
            Bitmap orientedResult = Bitmap
                    .createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), rotate.getMatrix(), true);
            
            // createBitmap can return its source when no change is needed, so the intermediate
            // bitmap is recycled only if a new one was made.
            if (orientedResult != result) {
                result.recycle();
            }
            
            result = orientedResult;
        }
        
        return result;
    }
    
    // Clears the drawing locally and in the page state.
    public void clearDrawing(){
        addPointToPageState(mPathId, 
                0, 
                0f, 
                0f,
                false, 
                0f, 
                0f, 
                false, 
                true);
        mPaintView.cancelRedrawPaths();
        mPaintView.clearAllPaths();
        clearPaintViewBackingBitmapAsNeeded();
        updatePaintViewBackingBitmapAsNeeded();
    }
    

    @Override
    public int getViewerType() {
        return 4;
    }
    
    /**
     * Builds a blur-behind dialog holding a scroll view with a vertical layout. No rows are added
     * here, and touching outside dismisses it.
     */
    public void ShowDebugPopup() {
        Dialog dialog = new Dialog( getActivity()) ;

        ViewGroup.LayoutParams root_params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout root = new LinearLayout(getActivity());
        root.setLayoutParams(root_params);
        
        ScrollView sv = new ScrollView( getActivity());
        
        LinearLayout ll = new LinearLayout( getActivity());

        ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        ll.setOrientation(LinearLayout.VERTICAL);
        
        sv.addView(ll);
        
        root.addView(sv);
     
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(root);
        dialog.show();
    }

    // ---------------------------------------------
    public void showPopup (MotionEvent ev) {
        String path;
        float xx = ev.getX();
        float yy = ev.getY();
        
        try {
            if(mCollagedImageInstance.size() == 1)
                path = mCollagedImageInstance.getContentPathByIndex(0);
            else
                path = CheckPoint(xx, yy);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if(path != null ) {
            File file = new File(path);
            if(file != null && file.exists())
                LocalImagePopupViewDialog.ShowNewInstance(getActivity(), path, false);
        }
    }

    /**
     * Finds the image view lazily so that callers such as dealyedCheckAndRefresh work even before
     * onActivityCreated has run.
     */
    public ImageView getImageView( ) {
        
        Logger.dx(getClass(), "[GP_COLLAGE] getImageView " + getIndex() + " this:" + this);

        if (mImageView == null)
            mImageView = (ImageView) getView().findViewById(R.id.image_view);
        
        return mImageView;
    }
    // ---------------------------------------------
    public String CheckPoint(float x, float y) {
        String rSt = null;
        if ((null!=mStrokeDetector)&&(null!=getCollagedImage())&& (null!=getCollagedImage().getROI())) {
            if(mImageBitmap != null) {
                if (null != getImageView()&&(getImageView().getWidth()>0)&&(getImageView().getHeight()>0)) {
                    float[] localXY = mStrokeDetector.getCanonicalPoint(x, y);
                    
                    float localX = localXY[0] * 1080.0f;
                    float localY = localXY[1] * 1920.0f;
                    ImageROIInfo roiInfo = getCollagedImage().getROI();
                    if (null != roiInfo) {
                        for(int i = 0;i < roiInfo.getCount();i++){
                            if  (localX < roiInfo.getxROI(i)) {
                                // out of x_min
                            } else if (localX > roiInfo.getxROI(i) + roiInfo.getWidth(i)) {
                                // out of x_max
                            } else if (localY < roiInfo.getyROI(i)) {
                                // out of y_min
                            } else if (localY > roiInfo.getyROI(i) + roiInfo.getHeight(i)) {
                                // out of y_max
                            } else {
                                return roiInfo.getImageFilePath(i);
                            }
                        }
                    }
                    
                } else {
                    Logger.logCallerInfo("[GP_COLLAGE] error of imgview size! " + getImageView().getWidth() + "," + getImageView().getHeight());
                }
            }
        }
        return rSt;
    }
    
    @Override
    protected void registerForContent() {
    }
    
    /**
     * At most one delay is pending at a time; the task clears this field when it finishes.
     */
    private DelayedLoad mDelayedLoad;
    
    /**
     * A zero width means the image view is not laid out yet, and computeImageMatrix needs its
     * size. The check is retried once after 250 ms, and a second request while one is pending is
     * only logged.
     */
    public void dealyedCheckAndRefresh() {
        if( getImageView().getWidth() != 0 )
            checkAndRefresh();
        else {
            if( mDelayedLoad == null ){
                mDelayedLoad  = new DelayedLoad();
                mDelayedLoad.execute();
            } else {
                Logger.logCallerInfo("[GP_COLLAGE] checkAndRefresh prev intantExist!!");
            }
        }
    }
    /**
     * A negative index means this viewer has been discarded. Once the pooled image is saved, its
     * file is loaded; until then the pooler's progress is shown. Each status callback repeats
     * this, and a repeated load cancels the one before it.
     */
    public void checkAndRefresh() {
        Logger.dx(getClass(), "[GP_COLLAGE] checkAndRefresh index: " + getIndex() + " this:" + this);
        
        // if current instnace index is already discarded, just return...
        if ( getIndex() < 0 ) {
            Logger.dx(getClass(), "[GP_COLLAGE] checkAndRefresh return by index: " + getIndex() + " this:" + this);
            return;
        }
        
        if (mCollagedImageInstance == null)
            getCollagedImage();
        
        if( mCollagedImageInstance != null ){
            if(mCollagedImageInstance.isSaved()){
                mProgress = com.samsung.groupcast.requests.Progress.loading();
                updateProgressViews();
                startLoadBitmapTask(mCollagedImageInstance.getPath());
            }else{
                mProgress = mCollagedImageInstance.getProgress();
                updateProgressViews();
            }
        }
    }

    @Override
    public void onCollagedImagetatusChange(int index, CollagePooler.CollagedImage image) {
        checkAndRefresh();
    }

    @Override
    public void onCollagedImagetatusDone(int index, CollagePooler.CollagedImage image) {
        checkAndRefresh();
    }

    @Override
    public boolean isTwoFingerPanMode() {
        return isPaintingEnabled();
    }
    
    @Override
    public boolean isPanable() {
        if (getViewerDelegate() != null && getViewerDelegate().isPageLocked()) {
            return true;
        }
        boolean b = mImageBitmap != null && mImageView != null && mImageView.getScaleX() > 1.0;
        
        if (b && mImageBitmap != null && mImageView != null) {
            if (mImageBitmap.getHeight() * mImageView.getScaleX() > mImageView.getHeight()) {
                Logger.logCallerInfo("th");
            } else if (mImageBitmap.getWidth() * mImageView.getScaleX() > mImageView.getWidth()) {
                Logger.logCallerInfo("tw");
            } else {
                Logger.logCallerInfo("n");
                b = false;
            }
        }
        
        return b;
    }
    
    /**
     * Sleeps 250 ms off the main thread, then on the main thread clears mDelayedLoad and calls
     * checkAndRefresh directly, so there is only one retry.
     */
    class DelayedLoad extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(250);
                Logger.logCallerInfo("[GP_COLLAGE] DelayedLoad doInBackground!!");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mDelayedLoad = null;
            checkAndRefresh();
            super.onPostExecute(result);
        }

    }
}
