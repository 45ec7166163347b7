/*
 * Shows one shared image in a fragment, lets the user zoom and pan it, and overlays freehand
 * strokes that are synced with other participants through page state. Content delivery feeds
 * startLoadBitmapTask, whose result goes to onLoadBitmapTaskCompleted; that step builds the image
 * matrix, restores any saved center and starts a path-redraw task, and onLoadPathTaskCompleted
 * then reveals the views. Touches go to ZoomDetector, StrokeDetector, the eraser preview or
 * DoubleTap. Local strokes go both to PaintView and to page state, and remote edits come back
 * through onPageEdited. The image view's scale and translation are mirrored onto the paint view
 * after every change, and a pooled full-screen backing bitmap survives configuration changes as
 * ObjectStore ids in the saved Bundle.
 */
package com.samsung.groupcast.viewer;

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
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.DrawingStore;
import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.application.ObjectStore;
import com.samsung.groupcast.graphics.BitmapLoadResult;
import com.samsung.groupcast.graphics.BitmapPool;
import com.samsung.groupcast.graphics.ExifData;
import com.samsung.groupcast.graphics.ImageTools;
import com.samsung.groupcast.graphics.LoadBitmapTask;
import com.samsung.groupcast.math.MathTools;
import com.samsung.groupcast.session.controller.PageStateContext;
import com.samsung.groupcast.session.model.ContentItem;
import com.samsung.groupcast.session.model.ImageItem;
import com.samsung.groupcast.session.model.PageEditNode;
import com.samsung.groupcast.session.model.PageStateNode;
import com.samsung.groupcast.utility.DecodedGif;
import com.samsung.groupcast.utility.PenSettings;
import com.samsung.groupcast.view.PaintView;
import com.samsung.groupcast.view.PaintViewPath;
import com.samsung.groupcast.view.StrokeDetector;
import com.samsung.groupcast.view.ZoomDetector;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Acts as delegate for its own zoom and stroke detectors and for a decoded GIF, and as touch
 * listener for its root view, so every gesture callback below arrives on this instance.
 */
public class ImageViewer extends Viewer implements
    View.OnTouchListener,
    ZoomDetector.ZoomerDelegate,
    StrokeDetector.StrokeDetectorDelegate,
    DecodedGif.DecodedGifDelegate {
  /**
   * Bundle keys for saved state; the two STORE_ID keys hold integer handles returned by
   * ObjectStore.retain rather than the objects, and each such handle is later released by
   * restoreFromSavedState or clearSavedState.
   */
  private static final String KEY_SCALE = "SCALE";
  private static final String KEY_CENTER_X = "CENTER_X";
  private static final String KEY_CENTER_Y = "CENTER_Y";
  private static final String KEY_IMAGE_MATRIX_STORE_ID = "IMAGE_MATRIX_STORE_ID";
  private static final String KEY_BACKING_BITMAP_STORE_ID = "BACKING_BITMAP_STORE_ID";

  private static final DecelerateInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();
  private static final float PAINT_VIEW_BASE_ALPHA = 1.0f;
  /**
   * Zoom range applied to the image view's own scale in onScale, setViewerScale and the double-tap
   * animation; 1 means the image shows exactly as the image matrix fitted it.
   */
  private static final float SCALE_MIN = 1.0f;
  private static final float SCALE_MAX = 4.0f;
  /**
   * Returned by getZoomScale when there is no image view.
   */
  private static final float SCALE_ERROR = 0.0f;
  /**
   * Increment between animated double-tap zoom steps; zooming out moves by two steps per frame.
   */
  private static final float SCALE_STEP = 0.5f;
  /**
   * Number of taps that triggers a double-tap zoom.
   */
  private static final int DOUBLE_TAP = 2;
  /**
   * Upper bound in milliseconds on the summed press time of both taps for them to count as a
   * double tap.
   */
  private static final int DURATION = 500;

  /**
   * Both detectors are created in onCreateView and enabled or disabled together by
   * updateDetectorEnabledState.
   */
  private ZoomDetector mZoomDetector;
  private StrokeDetector mStrokeDetector;
  /**
   * Background tasks for decoding the image and redrawing paths; both are cancelled in
   * onDestroyView, and the bitmap task is replaced whenever a new load starts.
   */
  private LoadBitmapTask mLoadBitmapTask;
  private AsyncTask<String, Void, Void> mLoadPathTask;
  /**
   * Circle drawn under the finger in eraser mode; the width and height fields below hold its
   * current diameter in pixels.
   */
  private ImageView mEraserImageView;
  // Views
  private ImageView mImageView;
  private PaintView mPaintView;
  private TextView mTitleTextView;
  private TextView mStatusTextView;
  private ProgressBar mProgressBar;
  private int mEraserImageViewWidth = 0;
  private int mEraserImageViewHeight = 0;
  // Image
  private Bitmap mImageBitmap;
  /**
   * EXIF orientation used both to build the image matrix and to rotate the screenshot.
   */
  private ExifData mExifData;
  /**
   * Bitmap bounds mapped through the image matrix, so they are in image view coordinates before
   * the view's own scale and translation; panAndFitImage measures edges from it.
   */
  private RectF mImageRect;
  // Tracking saved state
  private Bundle mSavedState;
  // Pan tracking
  private float mSavedCenterX;
  private float mSavedCenterY;
  private boolean mRestoreSavedCenter;
  // Path tracking
  private String mPathId;
  // GIF tracking
  private DecodedGif mDecodedGif;
  // Paused status
  private boolean mPaused = true;
  // Backing bitmap, managed together with saved state
  private Bitmap mBackingBitmap;
  private Bitmap mPreviousBackingBitmap;
  private Matrix mPreviousImageMatrix;
  // Error elements
  private com.samsung.groupcast.requests.Progress mProgress = com.samsung.groupcast.requests.Progress.none();
  /**
   * Item read back from the "ITEM" argument; its content id keys the drawing paths in
   * DrawingStore.
   */
  private ContentItem mImageItem;

  /**
   * Stores the item in the arguments Bundle under "ITEM", which onCreateView reads back, so it is
   * still there when the framework re-creates the fragment.
   */
  public static ImageViewer newInstance(ImageItem imageItem) {
    ImageViewer imageViewer = new ImageViewer();
    Bundle arguments = new Bundle();
    arguments.putParcelable("ITEM", imageItem);
    imageViewer.setArguments(arguments);
    return imageViewer;
  }

  public DoubleTap getmDoubleTap() {
    return mDoubleTap;
  }

  /**
   * Returns null when no item is known; otherwise fetches the path list kept in DrawingStore for
   * this content id, passing a factory that builds an empty list.
   */
  public ArrayList<PaintViewPath> getDrawingPaths() {
    return mImageItem == null ? null : (ArrayList<PaintViewPath>) DrawingStore
        .getDrawing(mImageItem.getContentId(), new DrawingStore.ObjectCrator() {

          @Override
          public Object createPrivateObject() {
            return new ArrayList<PaintViewPath>();
          }
        });
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {

    Logger.dx(getClass(), "onCreateView", null, "index", getIndex());

    // Inflated without attaching; the child views are looked up later in onActivityCreated.
    ViewGroup view = (ViewGroup) inflater.inflate(R.layout.viewer_image, container, false);

    // The root view receives all touches and routes them through onTouch.
    view.setOnTouchListener(this);

    // Zoom detector
    mZoomDetector = new ZoomDetector(getActivity(), this);
    // Stroke detector, which reports strokes
    mStrokeDetector = new StrokeDetector(this);
    // Double tap
    mDoubleTap = new DoubleTap();
    // DoubleTap calls rescaleViewer on this delegate to animate its zoom steps.
    mDoubleTap.setDelegate(this);

    // Update detector states
    updateDetectorEnabledState();

    // Parse arguments
    Bundle arguments = getArguments();
    if (arguments != null) {
      mImageItem = (ContentItem) arguments.getParcelable("ITEM");
    }

    return view;
  }

  /**
   * Views are found here, before restoreFromSavedState runs, because that method writes scale into
   * mImageView and mPaintView.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // Grab views
    mImageView = (ImageView) getView().findViewById(R.id.image_view);
    mPaintView = (PaintView) getView().findViewById(R.id.paint_view);
    mTitleTextView = (TextView) getView().findViewById(R.id.title_text_view);
    mStatusTextView = (TextView) getView().findViewById(R.id.status_text_view);
    mProgressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);
    mEraserImageView = (ImageView) getView().findViewById(R.id.eraser_circle);
    mEraserImageView.setVisibility(View.INVISIBLE);

    // Initial preview size; ACTION_DOWN in eraser mode replaces it with a diameter computed from
    // the pen size.
    mEraserImageViewHeight = mEraserImageView.getHeight();
    mEraserImageViewWidth = mEraserImageView.getWidth();

    // Set initial state
    mProgress = com.samsung.groupcast.requests.Progress.searching();
    super.onActivityCreated(savedInstanceState);
    // The Bundle is kept in mSavedState because restoreFromSavedState reads from there and clears
    // it afterwards.
    if (savedInstanceState != null) {
      mSavedState = savedInstanceState;
      restoreFromSavedState();
    }

    // Restore drawn path
    mPaintView.setPaths(getDrawingPaths());

    // Update progress state
    updateProgressViews();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Restore does nothing after a restore has already cleared mSavedState; it matters when
    // onSaveInstanceState ran but the fragment resumed without being re-created, taking back the
    // ObjectStore ids placed in that Bundle.
    restoreFromSavedState();
    setViewerScale(ImageViewerScaleType.FIT);
    // GIF frames start showing only from here.
    mPaused = false;
  }

  @Override
  public void onPause() {
    super.onPause();
    mPaused = true;
  }

  @Override
  public void onDestroyView() {
    // cancel(false) lets a running background step finish, but AsyncTask then skips onPostExecute,
    // so no completion handler touches views that are going away.
    if (mLoadBitmapTask != null) {
      mLoadBitmapTask.cancel(false);
      mLoadBitmapTask = null;
    }
    if (mLoadPathTask != null) {
      mLoadPathTask.cancel(false);
      mLoadPathTask = null;
    }
    if (mPaintView != null) {
      mPaintView.cancelRedrawPaths();
    }
    if (mDecodedGif != null) {
      // Stops the GIF decoder's own thread so it stops delivering frames.
      mDecodedGif.stopInnerThread();
    }
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mImageBitmap = null;
    mExifData = null;
    // During a configuration change the backing bitmap is kept, because its id in the saved Bundle
    // lets the next instance pick it up; otherwise both bitmaps are erased and returned to the
    // pool.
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

  @Override
  public void onSaveInstanceState(Bundle outState) {
    Logger.dx(getClass(),
        "onSaveInstanceState",
        null,
        "index",
        getIndex());

    // Any ids left from an earlier save are released first so ObjectStore does not keep stale
    // entries.
    super.onSaveInstanceState(outState);

    // Clear existing saved state
    clearSavedState();

    // Pause any redrawing
    mPaintView.cancelRedrawPaths();

    // Center is computed by mapping the view's midpoint back through the inverse of the view's own
    // scale/translation matrix and then through the inverse of the image matrix, giving a bitmap
    // coordinate. For example, with a 1000x800 view at scale 1 and an image matrix scaling by 0.5
    // with x offset 100, the midpoint (500,400) becomes bitmap point (800,800).
    if (mImageView != null && mImageBitmap != null) {
      // Save the scale
      outState.putFloat(KEY_SCALE, mImageView.getScaleX());
      // Save the visible center
      float[] point = new float[] {
          mImageView.getWidth() * 0.5f,
          mImageView.getHeight() * 0.5f };
      Matrix inverse = new Matrix();
      mImageView.getMatrix().invert(inverse);
      inverse.mapPoints(point);
      mImageView.getImageMatrix().invert(inverse);
      inverse.mapPoints(point);
      outState.putFloat(KEY_CENTER_X, point[0]);
      outState.putFloat(KEY_CENTER_Y, point[1]);
      // Save the backing bitmap (if backing bitmap is available), image
      // matrix should only be restored if backing bitmap is restored
      if (mBackingBitmap != null) {
        outState.putInt(
            KEY_IMAGE_MATRIX_STORE_ID,
            ObjectStore.retain(new Matrix(mImageView.getImageMatrix())));
        outState.putInt(
            KEY_BACKING_BITMAP_STORE_ID, ObjectStore.retain(mBackingBitmap));
      }
    } else {
      // Release the previous backing bitmap
      if (mPreviousBackingBitmap != null) {
        BitmapPool.getInstance().releaseFullScreenBitmap(mPreviousBackingBitmap);
        mPreviousBackingBitmap = null;
      }
    }
    // Kept so onResume or clearSavedState can later release or reuse the ids written into this
    // Bundle.
    mSavedState = outState;
  }

  private void restoreFromSavedState() {
    Logger.dx(getClass(), "restoreFromSavedState", null, "index", getIndex(),
        "savedState", mSavedState);
    // Scale is applied at once, while the center can only be applied after the bitmap and image
    // matrix exist, so it is flagged for onLoadBitmapTaskCompleted.
    if (mSavedState != null) {
      // Restore scale and prepare center restore
      float scale = mSavedState.getFloat(KEY_SCALE, SCALE_MIN);
      mImageView.setScaleX(scale);
      mImageView.setScaleY(scale);
      syncPaintViewMatrixWithImageView();
      mSavedCenterX = mSavedState.getFloat(KEY_CENTER_X);
      mSavedCenterY = mSavedState.getFloat(KEY_CENTER_Y);
      mRestoreSavedCenter = true;
      // Restore backing bitmap, image matrix and center
      if (mSavedState.containsKey(KEY_BACKING_BITMAP_STORE_ID)) {
        int backingStoreId = mSavedState.getInt(KEY_BACKING_BITMAP_STORE_ID);
        int matrixStoreId = mSavedState.getInt(KEY_IMAGE_MATRIX_STORE_ID);

        Bitmap backing = (Bitmap) ObjectStore.release(backingStoreId);
        Matrix matrix = (Matrix) ObjectStore.release(matrixStoreId);

        // A bitmap the size of the current display is adopted directly; any other size, such as
        // one saved at 1080x1920 and restored at 1920x1080, is parked with its matrix so
        // updatePaintViewBackingBitmapAsNeeded can redraw it into a new full-size bitmap.
        if (backing != null) {
          // Making sure that this bitmap matches the display size
          if (backing.getWidth() == Environment.getDisplayWidth()
              && backing.getHeight() == Environment.getDisplayHeight()) {
            mBackingBitmap = backing;
            if (mBackingBitmap.isRecycled()) {
              Logger.logCallerInfo("Something is very wrong.");
            }
          } else {
            mPreviousBackingBitmap = backing;
            mPreviousImageMatrix = matrix;
          }
        }
      } else if (mSavedState.containsKey(KEY_IMAGE_MATRIX_STORE_ID)) {
        ObjectStore.release(mSavedState.getInt(KEY_IMAGE_MATRIX_STORE_ID));
      }
      // Clear saved state
      mSavedState = null;
    }
  }

  private void clearSavedState() {
    Logger.dx(getClass(), "clearSavedState", null, "index", getIndex(),
        "savedState", mSavedState);
    // Releases both stored handles and then drops the current backing bitmap.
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

  @Override
  protected void onGainedPrimaryViewerStatus() {
    super.onGainedPrimaryViewerStatus();
    // A viewer becoming primary gets a backing bitmap from the pool if it has none, provided an
    // image is loaded.
    if (mBackingBitmap == null) {
      updatePaintViewBackingBitmapAsNeeded();
    }
  }

  @Override
  protected void onLostPrimaryViewerStatus() {
    super.onLostPrimaryViewerStatus();
    // Reset translation
    mImageView.setTranslationX(0);
    mImageView.setTranslationY(0);
    // Reset scale
    setViewerScale(ImageViewerScaleType.FIT);
    // Sync paint view matrix now. It would have been synced earlier but we
    // messed with the translation and scale above.
    syncPaintViewMatrixWithImageView();
  }

  @Override
  protected void onPaintingEnabled() {
    super.onPaintingEnabled();
    // Stroke detection depends on the painting flag, so the detectors are re-evaluated whenever it
    // changes.
    updateDetectorEnabledState();
  }

  @Override
  protected void onPaintingDisabled() {
    super.onPaintingDisabled();
    updateDetectorEnabledState();
  }

  @Override
  public void onPageEdited(PageStateNode page, PageEditNode pageEdit) {
    // Point edits written by addPointToPageState also carry a CLEAR_ALL node with VALUE 0, so
    // checking VALUE is what separates a real clear from a point.
    if (pageEdit.containsNode("CLEAR_ALL")
        && page.getNode("CLEAR_ALL").getInt("VALUE") == 1) {
      mPaintView.cancelRedrawPaths();
      // push the clear event
      mPaintView.clearAllPaths();
      // Clearing swaps the drawn-on backing bitmap for an erased pooled one and reattaches it.
      clearPaintViewBackingBitmapAsNeeded();
      updatePaintViewBackingBitmapAsNeeded();
    } else if (pageEdit.containsNode("POINT_STREAM")) {
      PageStateNode pointNode = page.getNode("POINT_STREAM");
      String pathId = pointNode.getString("PATH_ID");
      int color = pointNode.getInt("COLOR");
      float size = (float) pointNode.getDouble("SIZE");
      float x = (float) pointNode.getDouble("X");
      float y = (float) pointNode.getDouble("Y");
      float relativeSize;

      // RELATIVE_SIZE is a fraction of the sender's larger display side, rescaled to this display:
      // 0.01 on a 1920x1080 screen gives a 19.2 px brush. If reading it throws, SIZE is treated as
      // density-independent and multiplied by the screen density.
      try {
        relativeSize = (float) pointNode.getDouble("RELATIVE_SIZE");

        size = relativeSize * Math.max(Environment.getDisplayWidth(), Environment.getDisplayHeight());
      } catch (RuntimeException e) {
        Logger.wx(getClass(), "RELATIVE_SIZE", "Path RELATIVE_SIZE parameter undefined, using size");
        size *= this.getActivity().getResources().getDisplayMetrics().density;
      }

      boolean isEraser = (pointNode.getInt("ERASER") == 1);
      boolean isClosing = false;
      // A missing CLOSING value is read as an open path; any positive value ends the path.
      try {
        isClosing = (pointNode.getInt("CLOSING") > 0) ? true : false;
      } catch (RuntimeException e) {
        Logger.wx(getClass(), "BrushStyle", "Path closing parameter undefined, using false");
      }
      mPaintView.addPointToPaintPath(pathId, color, size, isEraser, x, y, isClosing);
    }
  }

  @Override
  protected void serviceContentDeliveryProgress(com.samsung.groupcast.requests.Progress progress) {
    mProgress = progress;
    updateProgressViews();
  }

  @Override
  public void onNextFrame(DecodedGif decodedGif) {
    // Frames are dropped while paused, without views, or when the decoded GIF reports no duration.
    if (!mPaused && mImageView != null && mDecodedGif != null) {
      if (mDecodedGif.getDuration() > 0) {
        mImageView.setImageBitmap(mDecodedGif.getNextFrame());
      }
    }
  }

  @Override
  protected void serviceContentDeliveryComplete(
      String id,
      com.samsung.groupcast.requests.Result result,
      String localResourcePath) {
    // Success starts decoding the local file and shows the loading state; failure shows the
    // failure message with the item title.
    if (result.isSuccess()) {
      startLoadBitmapTask(localResourcePath);
      mProgress = com.samsung.groupcast.requests.Progress.loading();
    } else {
      mProgress = com.samsung.groupcast.requests.Progress.failed();
    }
    updateProgressViews();
  }

  public boolean isDrew() {

    // Null or empty path lists mean nothing was drawn; otherwise PaintViewPath decides whether any
    // pen drawing is present.
    if (getDrawingPaths() == null || getDrawingPaths().size() == 0) {
      return false;
    } else {
      return PaintViewPath.HasPenDrawing(getDrawingPaths());
    }
  }

  public void startLoadBitmapTask(String localResourcePath) {
    // Compute the maximum dimension (display width, or height, whichever is
    // larger)
    final int maxDimension = Math.max(
        Environment.getDisplayWidth(),
        Environment.getDisplayHeight());
    // Start or restart load bitmap task
    if (mLoadBitmapTask != null) {
      mLoadBitmapTask.cancel(false);
      mLoadBitmapTask = null;
    }
    mLoadBitmapTask = new LoadBitmapTask(
        localResourcePath,
        maxDimension,
        maxDimension) {

      @Override
      protected void onPostExecute(final BitmapLoadResult result) {
        // Completion is posted to the image view's message queue instead of being handled directly
        // inside onPostExecute.
        mImageView.post(new Runnable() {

          @Override
          public void run() {
            onLoadBitmapTaskCompleted(result);
          }
        });
      }
    };
    Logger.dx(getClass(), "startLoadBitmapTask", null, "path", localResourcePath, "index", getIndex());
    mLoadBitmapTask.execute();
  }

  private void onLoadBitmapTaskCompleted(BitmapLoadResult bitmapLoadResult) {
    mLoadBitmapTask = null;
    // A null result means decoding failed, and the viewer shows failure.
    if (bitmapLoadResult == null) {
      Logger.dx(getClass(), "onLoadBitmapTaskCompleted",
          "null result, returning",
          "index",
          getIndex());
      mProgress = com.samsung.groupcast.requests.Progress.failed();
      updateProgressViews();
    } else {
      mProgress = com.samsung.groupcast.requests.Progress.completed();
      mImageBitmap = bitmapLoadResult.getBitmap();
      mExifData = bitmapLoadResult.getExifData();

      // A bitmap whose longer side is shorter than the display's longer side is scaled up until
      // they match; for example an 800x600 image on a 1920x1080 display gets factor 2.4 and
      // becomes 1920x1440.
      if (Math.max(mImageBitmap.getWidth(), mImageBitmap.getHeight()) < Math.max(Environment
          .getDisplayHeight(), Environment.getDisplayWidth())) {
        float scalefactor = (float) Math.max(Environment.getDisplayHeight(), Environment.getDisplayWidth())
            / Math.max(mImageBitmap.getWidth(), mImageBitmap.getHeight());

        Matrix matrix = new Matrix();
        matrix.postScale(scalefactor, scalefactor);
        mImageBitmap = Bitmap.createBitmap(mImageBitmap,
            0,
            0,
            mImageBitmap.getWidth(),
            mImageBitmap.getHeight(),
            matrix,
            false);
      }

      Logger.dx(getClass(), "onLoadBitmapTaskCompleted", null,
          "index", getIndex(),
          "width", mImageBitmap.getWidth(),
          "height", mImageBitmap.getHeight(),
          "orientation", mExifData.getOrientation());

      // Correct orientation and scale to fit
      Matrix imageMatrix = computeImageMatrix();
      mImageView.setImageMatrix(imageMatrix);
      mImageRect = new RectF(0, 0, mImageBitmap.getWidth(),
          mImageBitmap.getHeight());
      imageMatrix.mapRect(mImageRect);

      // Restore the scroll position
      if (mRestoreSavedCenter) {
        float[] point = new float[] { mSavedCenterX, mSavedCenterY };
        imageMatrix.mapPoints(point);
        mImageView.getMatrix().mapPoints(point);
        float translationX = mImageView.getWidth() * 0.5f - point[0];
        float translationY = mImageView.getHeight() * 0.5f - point[1];
        mImageView.setTranslationX(translationX);
        mImageView.setTranslationY(translationY);
        // Sync PaintView while we update the translation
        syncPaintViewMatrixWithImageView();
        mRestoreSavedCenter = false;
        // Compute fitting position (must be done after updating translation!)
        panAndFitImage(0, 0);
      }

      // Set the bitmap
      mImageView.setImageBitmap(mImageBitmap);

      // Set the image rectangle
      mPaintView.setContentGeometry(
          mImageBitmap.getWidth(), mImageBitmap.getHeight(), imageMatrix);

      // Redraw the paths in the background, then show the views
      mLoadPathTask = new AsyncTask<String, Void, Void>() {

        @Override
        protected Void doInBackground(String... params) {
          if (params.length > 0 && params[0] != null) {
            onProgressUpdate((Void[]) null);
            mPaintView.watiForRedrawDone();
          }
          return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
          super.onProgressUpdate(values);
          mPaintView.redrawPaths();
        }

        @Override
        protected void onPostExecute(Void result) {
          super.onPostExecute(result);
          onLoadPathTaskCompleted();
        }

      };
      // if we have a backing bitmap, don't redraw
      String drawargs = null;
      // Without a current or parked backing bitmap the strokes exist only as paths, so both views
      // are hidden until the redraw completes; otherwise the existing pixels are reused and no
      // redraw runs.
      if (mBackingBitmap == null && mPreviousBackingBitmap == null) {
        // Update the backing bitmap before executing the redraw.
        updatePaintViewBackingBitmapAsNeeded();
        // Only redraw when there is no information to restore quickly.
        drawargs = "redraw";
        mImageView.setVisibility(View.INVISIBLE);
        mPaintView.setVisibility(View.INVISIBLE);
      } else {
        // Reuse backing bitmap.
        updatePaintViewBackingBitmapAsNeeded();
      }
      // Executing asynctask!
      mLoadPathTask.execute(drawargs);
      // Fit is applied last, after the geometry and backing bitmap are in place.
      setViewerScale(ImageViewerScaleType.FIT);
    }
  }

  private void onLoadPathTaskCompleted() {
    // Views are shown again and the detectors enabled now that a bitmap exists.
    mLoadPathTask = null;
    if (mImageView != null) {
      mImageView.setVisibility(View.VISIBLE);
    }
    if (mPaintView != null) {
      mPaintView.setVisibility(View.VISIBLE);
    }
    updateDetectorEnabledState();
    updateProgressViews();
  }

  private void updatePaintViewBackingBitmapAsNeeded() {
    // Does nothing before an image is loaded, because the image matrix needed to place the strokes
    // is not yet known.
    if (mImageBitmap != null) {
      Logger.dx(getClass(),
          "updatePaintViewBackingBitmapAsNeeded",
          "updating backing bitmap");

      if (mBackingBitmap == null) {
        mBackingBitmap = BitmapPool.getInstance().acquireFullScreenBitmap();
      }

      // A parked bitmap is redrawn through inverse(old image matrix) then the current image
      // matrix, mapping old screen pixels to bitmap coordinates and on to new screen pixels; if
      // the old matrix scaled by 0.5 and the new by 1, strokes are drawn twice as large.
      if (mPreviousBackingBitmap != null && !mBackingBitmap.isRecycled()) {
        Logger.dx(getClass(),
            "updatePaintViewBackingBitmapAsNeeded",
            "copying from previous backing bitmap");

        Matrix matrix = new Matrix();
        mPreviousImageMatrix.invert(matrix);
        matrix.postConcat(mImageView.getImageMatrix());
        Canvas canvas = new Canvas(mBackingBitmap);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(mPreviousBackingBitmap, matrix, paint);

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

  private void clearPaintViewBackingBitmapAsNeeded() {
    if (mBackingBitmap != null) {
      Logger.dx(getClass(),
          "clearPaintViewBackingBitmapAsNeeded",
          "clearing backing bitmap");

      // Outside a configuration change the bitmap is erased and returned to the pool; during one,
      // only the references here are dropped.
      if (!isChangingConfigurations()) {
        try {
          if (!mBackingBitmap.isRecycled()) {
            // Erase the backing bitmap
            mBackingBitmap.eraseColor(Color.TRANSPARENT);
          }
          BitmapPool.getInstance().releaseFullScreenBitmap(mBackingBitmap);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      mBackingBitmap = null;
      mPaintView.setBackingBitmap(null);
    }
  }

  private float getZoomScale() {
    // Gives SCALE_ERROR, which is 0, when there is no image view.
    return mImageView != null ? mImageView.getScaleX() : SCALE_ERROR;
  }

  private void updateDetectorEnabledState() {
    if (mZoomDetector != null && mStrokeDetector != null) {
      // Zooming needs a loaded bitmap; stroke detection also needs painting to be enabled.
      mZoomDetector.setEnabled(mImageBitmap != null);
      mStrokeDetector.setEnabled(mImageBitmap != null && isPaintingEnabled());
    }
  }

  private void syncPaintViewMatrixWithImageView() {
    // The paint view copies the image view's translation and scale so strokes stay over the same
    // image pixels; this must run after every change to either.
    mPaintView.setTranslationX(mImageView.getTranslationX());
    mPaintView.setTranslationY(mImageView.getTranslationY());
    mPaintView.setScaleX(mImageView.getScaleX());
    mPaintView.setScaleY(mImageView.getScaleY());
  }

  private void updateProgressViews() {
    // If any of these is missing nothing is updated and the call is only logged.
    if (mProgress != null && mProgressBar != null && mTitleTextView != null && mStatusTextView != null) {
      if (mProgress.isCompleted()) {
        mProgressBar.setVisibility(View.GONE);
        mTitleTextView.setVisibility(View.GONE);
        mStatusTextView.setVisibility(View.GONE);
      } else if (mProgress.isFailure()) {
        mProgressBar.setVisibility(View.GONE);
        mTitleTextView.setVisibility(View.VISIBLE);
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

        // Determinate downloads show current and total in the status text; otherwise a generic
        // downloading message is shown.
        if (mProgress.isDeterminate()) {
          long current = mProgress.getCurrent();
          long total = mProgress.getTotal();
          mStatusTextView.setText(getString(
              R.string.viewer_content_downloading_determinate,
              current,
              total));
        } else {
          mStatusTextView.setText(getString(R.string.viewer_content_downloading_indeterminate));
        }
      } else if (mProgress.isLoading()) {
        mProgressBar.setVisibility(View.VISIBLE);
        mTitleTextView.setVisibility(View.GONE);
        mStatusTextView.setVisibility(View.VISIBLE);
        mStatusTextView.setText("");
      }
    } else {
      Logger.logCallerInfo("something is null!!");
    }
  }

  /**
   * Detects a double tap from raw down/up events and animates the zoom through delayed posts to
   * the main queue. For example, down at 0 ms, up at 80, down at 300 and up at 380 gives two taps
   * with 160 ms of summed press time, so the zoom runs.
   */
  public class DoubleTap {
    private ImageViewer mDelegate = null;
    private int mTapCounter = 0;
    private long mDoubleTapStartTime = 0;
    private long mDoubleTapDuration = 0;

    public DoubleTap() {
    }

    public void setDelegate(ImageViewer del) {
      mDelegate = del;
    }

    public void touched(MotionEvent event) {
      int eventaction = event.getAction();
      switch (eventaction) {
        case MotionEvent.ACTION_DOWN:
          // A down more than 500 ms after the previous down starts a new count, discarding the
          // earlier tap and its press time.
          if ((System.currentTimeMillis() - mDoubleTapStartTime) > 500) { // reset
            mTapCounter = 0;
            mDoubleTapDuration = 0;
          }

          mDoubleTapStartTime = System.currentTimeMillis();
          mTapCounter++;
          break;
        case MotionEvent.ACTION_UP:
          // Adds this press's length, so a long hold on either tap prevents the zoom.
          mDoubleTapDuration += System.currentTimeMillis() - mDoubleTapStartTime;

          if (mTapCounter == DOUBLE_TAP && mImageView != null) {
            if (mDoubleTapDuration < DURATION) { // it was a tap, scale image
              final float step = SCALE_STEP;
              float startScalePoint = ImageViewer.this.getZoomScale();
              // At exactly the minimum scale the view zooms in through 1.5, 2.0 up to 4.0, each
              // posted after 100 times the scale divided by 2 milliseconds (75, 100, up to 200
              // ms), so the steps run in order.
              if (startScalePoint == SCALE_MIN) { // upscale
                if (startScalePoint == SCALE_ERROR)
                  startScalePoint = SCALE_MIN;

                for (float scale = ((float) Math.ceil(startScalePoint)) + 0.5f; scale <= SCALE_MAX; scale = scale + step) {
                  final float ascale = scale;
                  MainQueue.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      mDelegate.rescaleViewer(ascale);
                    }
                  }, Math.round(100.0f * ascale / 2.0f));
                }
              } else { // downscale
                // Any other scale zooms out from the floor of the current scale in steps of 1.0;
                // starting at 2.7 it posts 2.0 after 100 ms and 1.0 after 150 ms.
                if (startScalePoint == SCALE_ERROR)
                  startScalePoint = SCALE_MAX;

                for (float scale = (float) (Math.floor(startScalePoint)); scale >= SCALE_MIN; scale = scale - step - step) {
                  final float ascale = scale;
                  MainQueue.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      mDelegate.rescaleViewer(ascale);
                    }
                  }, Math.round(100.0f * (SCALE_MAX - ascale) / 2.0f));
                }
              }
            }

            // After the second up the counter resets whether or not the taps were short enough to
            // zoom.
            mTapCounter = 0;
            mDoubleTapDuration = 0;
          }
          break;
      }
    }
  }

  private DoubleTap mDoubleTap = null;

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    // The zoom detector sees every event first, so pinch and pan keep working while painting.
    boolean zoomDetectorStatus = false;
    if (mZoomDetector != null) {
      zoomDetectorStatus = mZoomDetector.onTouch(event);
    }
    // While painting, the event is always consumed and double tap is not checked; the eraser
    // preview is drawn only for single-finger eraser touches.
    if (isPaintingEnabled()) {
      if (mStrokeDetector != null) {
        if (zoomDetectorStatus == true) {
          mStrokeDetector.onTouch(event);
        } else {
          mStrokeDetector.onTouch(event);
        }
      }

      PenSettings penSettings = getPenSettings();
      if (penSettings.getEraserMode() == true && event.getPointerCount() == 1) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            // Preview diameter is the pen size times the current view scale, so it matches the
            // eraser's on-screen width; pen size 20 at scale 2 gives a 40 px circle.
            float size = penSettings.getSize();
            float scale = mImageView.getScaleX();
            float scaledsize = size * scale;
            int drawradius = Math.round(scaledsize);

            int x = Math.round(event.getX());
            int y = Math.round(event.getY());

            mEraserImageViewWidth = drawradius;
            mEraserImageViewHeight = drawradius;
            int x1 = 0;
            int y1 = 0;
            // Left and top padding put the circle's center under the finger; when the circle would
            // pass the right or bottom edge, that padding goes negative by the overflow. With view
            // width 1000, x 990 and diameter 40, the overflow is 10, so the right padding is -10.
            if (mEraserImageViewWidth / 2 + x > mImageView.getWidth()) {
              x1 = mEraserImageViewWidth / 2 - (mImageView.getWidth() - x);
              x1 = 0 - x1;
            }

            if (mEraserImageViewHeight / 2 + y > mImageView.getHeight()) {
              y1 = mEraserImageViewHeight / 2 - (mImageView.getHeight() - y);
              y1 = 0 - y1;
            }

            mEraserImageView.setPadding(
                x - drawradius / 2,
                y - drawradius / 2,
                (int) x1,
                (int) y1);
            // A fresh bitmap with a black circle outline is built on each press, sized to the
            // current diameter.
            Bitmap bitmap = Bitmap.createBitmap(
                drawradius,
                drawradius,
                Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(0xff000000);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(drawradius / 2, drawradius / 2, drawradius / 2, paint);
            mEraserImageView.setImageBitmap(bitmap);
            mEraserImageView.setVisibility(View.VISIBLE);
            break;
          case MotionEvent.ACTION_MOVE:
            // Moves reuse the diameter chosen on the last press and only reposition the circle.
            int x2 = Math.round(event.getX());
            int y2 = Math.round(event.getY());
            int x3 = 0;
            int y3 = 0;

            if (mEraserImageViewWidth / 2 + x2 > mImageView.getWidth()) {
              x3 = mEraserImageViewWidth / 2 - (mImageView.getWidth() - x2);
              x3 = 0 - x3;
            }
            if (mEraserImageViewHeight / 2 + y2 > mImageView.getHeight()) {
              y3 = mEraserImageViewHeight / 2 - (mImageView.getHeight() - y2);
              y3 = 0 - y3;
            }
            mEraserImageView.setPadding(
                x2 - mEraserImageViewWidth / 2,
                y2 - mEraserImageViewHeight / 2,
                (int) x3,
                (int) y3);
            break;
          case MotionEvent.ACTION_UP:
            mEraserImageView.setVisibility(View.INVISIBLE);
            break;
        }
      } else {
        // Hides the preview when eraser mode is off or more than one finger is down.
        if (mEraserImageView != null)
          mEraserImageView.setVisibility(View.INVISIBLE);
      }

      return true;
    } else if (mDoubleTap != null) {
     mDoubleTap.touched(event);
    }

    // With painting off, the zoom detector's result decides whether the touch was consumed.
    return zoomDetectorStatus;
  }

  @Override
  public Matrix onGetMatrix(ZoomDetector detector) {
    // Copies the matrix so the detector cannot change the view's transform through it.
    return new Matrix(mImageView.getMatrix());
  }

  @Override
  public void onZoomGestureBegin(ZoomDetector detector) {
    // A zoom cancels any half-finished stroke and blocks new strokes until onZoomGestureEnd.
    if (mStrokeDetector != null) {
      // Clear strokes, in case any were incomplete
      mStrokeDetector.onClearStrokeEvent();
      // Disable stroke detector
      mStrokeDetector.setEnabled(false);
    }
  }

  private void rescaleViewer(float scale) {
    // Used by the double-tap animation; translation resets each step, so the zoom is not kept
    // around the previous pan position.
    if (mImageView != null) {
      // Reset translation
      mImageView.setTranslationX(0);
      mImageView.setTranslationY(0);
      // Reset scale
      mImageView.setScaleX(scale);
      mImageView.setScaleY(scale);
      // Sync paint view matrix now. It would have been synced earlier but we
      // messed with the translation and scale above.
      syncPaintViewMatrixWithImageView();
    }
  }

  /**
   * FIT takes the smaller of the display/bitmap ratios but uses 1 whenever the image matrix
   * already scales on x, since the image matrix has fitted the image. FULL takes the larger ratio
   * to fill the screen. Both are clamped to 1..4; for example a 2160x3840 bitmap on 1080x1920
   * gives 0.5, clamped to 1. Any type also clears translation.
   */
  private void setViewerScale(ImageViewerScaleType type) {
    if (mImageBitmap != null) {
      float scale = 0;

      // Calculate scale
      switch (type) {
        case ORIGIN:
          scale = 1f;

          break;
        case FIT:
          // Calculate scale
          float rh = (float) Environment.getDisplayHeight()
              / mImageBitmap.getHeight();
          float rw = (float) Environment.getDisplayWidth()
              / mImageBitmap.getWidth();

          if (rh > rw) {
            scale = rw;
          } else {
            scale = rh;
          }

          if (mImageView.getImageMatrix() != null) {
            float v[] = new float[9];
            mImageView.getImageMatrix().getValues(v);
            if (v[Matrix.MSCALE_X] != 1) {
              scale = 1;
            }
          }

          scale = MathTools.clamp(scale, SCALE_MIN, SCALE_MAX);

          break;
        case FULL:
          // Calculate scale
          rh = (float) Environment.getDisplayHeight()
              / mImageBitmap.getHeight();
          rw = (float) Environment.getDisplayWidth()
              / mImageBitmap.getWidth();

          if (rh < rw) {
            scale = rw;

          } else {
            scale = rh;
          }

          // Scale
          scale = MathTools.clamp(scale, SCALE_MIN, SCALE_MAX);

          break;
        case MAX:
          scale = SCALE_MAX;

          break;
        default:
          return;
      }

      // Reset translation
      mImageView.setTranslationX(0);
      mImageView.setTranslationY(0);
      // Reset scale
      mImageView.setScaleX(scale);
      mImageView.setScaleY(scale);
      // Sync paint view matrix now. It would have been synced earlier but we
      // messed with the translation and scale above.
      syncPaintViewMatrixWithImageView();
    }
  }

  @Override
  public Matrix onScale(ZoomDetector detector, float scaleSpanRatio) {
    // Clamp and apply new scale to image view
    float scale = mImageView.getScaleX();
    // Current scale is multiplied by the gesture ratio and clamped, so 3.5 times 1.5 gives 4
    // rather than 5.25.
    scale = MathTools.clamp(scale * scaleSpanRatio, SCALE_MIN, SCALE_MAX);
    mImageView.setScaleX(scale);
    mImageView.setScaleY(scale);
    // Sync paint view matrix now
    syncPaintViewMatrixWithImageView();
    requestTouchEventLock();
    return mImageView.getMatrix();
  }

  @Override
  public void onPan(ZoomDetector detector, float deltaX, float deltaY) {
    // panAndFitImage reports when the user pushes past a horizontal edge; the touch lock is
    // requested unless that happens while the image cannot be panned.
    boolean e = panAndFitImage(deltaX, deltaY);
    Logger.logCallerInfo("e:" + e);
    if (!e || isPanable()) {
      requestTouchEventLock();
    }

  }

  @Override
  public void onZoomGestureEnd(ZoomDetector detector) {
    // Stroke detection is switched back on and the touch lock released at the end of every zoom
    // gesture.
    if (mStrokeDetector != null) {
      // Re-enable stroke detector
      mStrokeDetector.setEnabled(true);
    }
    releaseTouchEventLock();
  }

  @Override
  public float onGetContentWidth(StrokeDetector detector) {
    // Returns 0 when no bitmap is loaded.
    float width = 0;
    try {
      width = (float) mImageBitmap.getWidth();
    } catch (NullPointerException e) {
    }
    return width;
  }

  @Override
  public float onGetContentHeight(StrokeDetector detector) {
    float height = 0;
    try {
      height = (float) mImageBitmap.getHeight();
    } catch (NullPointerException e) {
    }
    return height;
  }

  @Override
  public Matrix onGetContentMatrix(StrokeDetector detector) {
    // Copy of the image matrix, which the stroke detector uses with the view matrix to convert
    // touch points.
    return new Matrix(mImageView.getImageMatrix());
  }

  @Override
  public Matrix onGetMatrix(StrokeDetector detector) {
    return new Matrix(mImageView.getMatrix());
  }

  // ---- strokes callbacks are going here ----

  @Override
  public void onStrokeGestureBegin(
      StrokeDetector detector,
      float canonicalX,
      float canonicalY) {
    // Each stroke gets a new UUID; every point is drawn locally and published. SIZE carries the
    // pen size in dp and RELATIVE_SIZE the pixel size over the larger display side, matching how
    // onPageEdited reads them, so 19.2 px on a 1920-wide display publishes 0.01.
    requestTouchEventLock();
    mPathId = UUID.randomUUID().toString();
    PenSettings penSettings = getPenSettings();
    mPaintView.addPointToPaintPath(mPathId, penSettings.getColor(), penSettings
        .getSize(), penSettings.getEraserMode(), canonicalX, canonicalY, false);

    addPointToPageState(
        mPathId,
        penSettings.getColor(),
        penSettings.getSizeDp(),
        penSettings.getSize()
            / (float) Math.max(Environment.getDisplayWidth(), Environment.getDisplayHeight()),
        penSettings.getEraserMode(),
        canonicalX,
        canonicalY,
        false,
        false);
  }

  @Override
  public void onStrokeMove(
      StrokeDetector detector,
      float canonicalX,
      float canonicalY) {
    // Continues the path under the id made when the stroke began.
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
        penSettings.getSize()
            / (float) Math.max(Environment.getDisplayWidth(), Environment.getDisplayHeight()),
        penSettings.getEraserMode(),
        canonicalX,
        canonicalY,
        false,
        false);
  }

  @Override
  public void onStrokeGestureEnd(
      StrokeDetector detector,
      float canonicalX,
      float canonicalY) {
    // The lock is released first, and the final point is marked closing both locally and in the
    // published point.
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
        penSettings.getSize()
            / (float) Math.max(Environment.getDisplayWidth(), Environment.getDisplayHeight()),
        penSettings.getEraserMode(),
        canonicalX,
        canonicalY,
        true,
        false);
  }

  // ---- utility functions follow ----

  private void addPointToPageState(
      final String pathId,
      final int color,
      final float size,
      final float relativeSize,
      final boolean erasermode,
      final float x,
      final float y,
      final boolean closing,
      final boolean clear_all) {
    // Every edit writes the CLEAR_ALL node: a clear sets VALUE 1 and nothing else, while a point
    // sets VALUE 0 plus the full POINT_STREAM values that onPageEdited reads.
    getPageStateContext().editPage(new PageStateContext.EditBlock() {

      @Override
      public void onEditPage(PageEditNode pageEdit) {
        if (clear_all) {
          pageEdit.getNode("CLEAR_ALL").setInt("VALUE", 1);
        } else {
          pageEdit.getNode("CLEAR_ALL").setInt("VALUE", 0);

          PageEditNode pointNode = pageEdit.getNode("POINT_STREAM");
          pointNode.setString("PATH_ID", pathId);
          pointNode.setInt("COLOR", color);
          pointNode.setDouble("SIZE", size);
          pointNode.setDouble("X", x);
          pointNode.setDouble("Y", y);
          if (erasermode) {
            pointNode.setInt("ERASER", 1);
          } else {
            pointNode.setInt("ERASER", 0);
          }
          pointNode.setInt("CLOSING", closing ? 1 : 0);

          pointNode.setDouble("RELATIVE_SIZE", relativeSize);
        }
      }
    });
  }

  // Pans the image and keeps it inside the view; returns whether the user is
  // panning past a horizontal edge
  private boolean panAndFitImage(float deltaX, float deltaY) {
    // Get image view coordinates
    RectF rect = new RectF();
    // The image bounds go through the view's own scale and translation matrix, giving the image's
    // on-screen extent to compare with the view size.
    mImageView.getMatrix().mapRect(rect, mImageRect);
    int vw = mImageView.getWidth();
    int vh = mImageView.getHeight();
    float rl = rect.left;
    float rt = rect.top;
    float rr = rect.right;
    float rb = rect.bottom;
    float rw = rect.width();
    float rh = rect.height();
    // Prevent image from sliding past left or right edges... But first, detect
    // when user is panning past
    boolean result = false;
    // Edge detection uses the input delta before clamping and allows 2 pixels of slack.
    if (deltaX < 0 && rr <= mImageView.getRight() + 2.0f) {
      result = true;
    } else if (deltaX > 0 && rl >= mImageView.getLeft() - 2.0f) {
      result = true;
    }
    // An image wider than the view is clamped so no gap opens at either side; with view width
    // 1000, image width 1500, left at -100 and delta +300, the delta becomes 100 so the left edge
    // lands at 0. A narrower image is centered instead, whatever the delta.
    if (rw > vw) {
      if (rl + deltaX > 0) {
        deltaX = -rl;
      } else if (rr + deltaX < vw) {
        deltaX = vw - rr;
      }
    } else {
      deltaX = (vw - rw) * 0.5f - rl;
    }
    // Prevent image from sliding past top or bottom edges
    if (rh > vh) {
      if (rt + deltaY > 0) {
        deltaY = -rt;
      } else if (rb + deltaY < vh) {
        deltaY = vh - rb;
      }
    } else {
      deltaY = (vh - rh) * 0.5f - rt;
    }
    // Update image view with new translation
    float x = mImageView.getTranslationX();
    float y = mImageView.getTranslationY();
    mImageView.setTranslationX(x + deltaX);
    mImageView.setTranslationY(y + deltaY);
    // Sync paint view matrix now
    syncPaintViewMatrixWithImageView();
    return result;
  }

  /**
   * Matrices are applied in order with postConcat, so the fit and the centering use the width and
   * height after rotation to natural orientation.
   */
  private Matrix computeImageMatrix() {
    float w = (float) mImageBitmap.getWidth();
    float h = (float) mImageBitmap.getHeight();
    float vw = (float) mImageView.getWidth();
    float vh = (float) mImageView.getHeight();
    Matrix matrix = new Matrix();
    // Correct orientation
    ImageTools.ComputeResult computeResult = ImageTools
        .computeRotateToNaturalOrientationMatrix(
            w,
            h,
            mExifData.getOrientation());
    matrix.postConcat(computeResult.getMatrix());
    w = computeResult.getWidth();
    h = computeResult.getHeight();
    // Scale to fit
    computeResult = ImageTools.computeScaleToFitMatrix(
        w, h, vw, vh, 0.75f, 0.25f);
    matrix.postConcat(computeResult.getMatrix());
    float scale = computeResult.getScaleX();
    // Center in view
    matrix.postConcat(ImageTools.computeCenterImageMatrix(
        w, h, scale, scale, vw, vh).getMatrix());
    return matrix;
  }

  @Override
  public Bitmap getScreenshot() {
    // Returns null when no image is loaded.
    Bitmap canvasr = null;
    if (mImageBitmap != null) {
      Bitmap canvasBitmap = Bitmap.createBitmap(mImageBitmap.getWidth(),
          mImageBitmap.getHeight(),
          Bitmap.Config.ARGB_8888);

      Canvas canvas = new Canvas(canvasBitmap);
      canvas.drawBitmap(mImageBitmap, 0, 0, null);

      // Backing-bitmap pixels are in screen coordinates, so the inverse image matrix maps them
      // back onto the bitmap at full bitmap resolution.
      if (mBackingBitmap != null) {
        Paint blendingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blendingPaint.setAlpha(255);
        Matrix m = new Matrix();
        mImageView.getImageMatrix().invert(m);
        canvas.drawBitmap(mBackingBitmap, m, blendingPaint);
      }

      ImageTools.ComputeResult computeResult = ImageTools
          .computeRotateToNaturalOrientationMatrix(
              canvas.getWidth(),
              canvas.getHeight(),
              mExifData.getOrientation());

      // Rotates the composite to natural orientation; the intermediate bitmap is recycled only
      // when createBitmap returned a different object.
      canvasr = Bitmap.createBitmap(
          canvasBitmap,
          0,
          0,
          canvasBitmap.getWidth(),
          canvasBitmap.getHeight(),
          computeResult.getMatrix(),
          true);

      if (canvasr != canvasBitmap)
        canvasBitmap.recycle();
    }

    return canvasr;
  }

  public void clearDrawing() {
    // Publishes a clear with filler point values, then clears locally the same way onPageEdited
    // does for a received clear.
    addPointToPageState(
        mPathId,
        0,
        0.0f,
        0.0f,
        false,
        0.0f,
        0.0f,
        false,
        true);

    mPaintView.cancelRedrawPaths();
    mPaintView.clearAllPaths();
    clearPaintViewBackingBitmapAsNeeded();
    updatePaintViewBackingBitmapAsNeeded();
  }

  @Override
  public int getViewerType() {
    return 2;
  }

  /**
   * Scaling modes handled by setViewerScale.
   */
  public static enum ImageViewerScaleType {
    ORIGIN,
    FIT,
    FULL,
    MAX
  }

  @Override
  public boolean isTwoFingerPanMode() {
    // True exactly when painting is enabled.
    return isPaintingEnabled() ? true : false;
  }

  @Override
  public boolean isPanable() {
    boolean panable = true;

    // A locked page always reports panable. Otherwise it is panable only when the view is zoomed
    // past 1 and the scaled bitmap height or width exceeds the view's; for example, a 1440-high
    // bitmap at scale 1.2 in a 1080-high view gives 1728 and is panable.
    if (getViewerDelegate() == null || !getViewerDelegate().isPageLocked()) {
      if (mImageBitmap != null && mImageView != null && mImageView.getScaleX() > 1) {
        if (mImageBitmap != null && mImageView != null) {
          if (mImageBitmap.getHeight() * mImageView.getScaleX() > mImageView.getHeight()) {
            Logger.logCallerInfo("th");
            return panable;
          } else if (mImageBitmap.getWidth() * mImageView.getScaleX() > mImageView.getWidth()) {
            Logger.logCallerInfo("tw");
            return panable;
          }
        }
        Logger.logCallerInfo("n");
        panable = false;
      } else {
        panable = false;
      }
    }

    return panable;
  }
}
