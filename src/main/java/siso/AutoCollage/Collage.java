/*
 * Wraps a native collage engine. Callers pass image paths, optionally with pre-decoded bitmaps and
 * rotation angles. The class keeps a set of per-image lists in step, asks AutoCollageEngineLib to
 * build or edit a collage, and copies the engine's pixel buffer into an Android Bitmap. Each
 * engine call returns a controller ID or status at once, and the engine reports completion later
 * through response(). With no CollageResponse callback, the public methods block in
 * waitForResponse() until response() sets m_WaitingOver; with a callback they return at once, and
 * response() refreshes the bitmap and forwards the event. A static m_bAllowRequest gate keeps
 * several operations from overlapping, and clear() waits on it before tearing down engine state.
 */
package siso.AutoCollage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/* !brief class shall any provide auto collage functionalities using native
* library 
*/
public class Collage {
	/**
	 * Static, so every Collage instance shares one request gate. It starts open once, when the
	 * class is loaded.
	 */
	private static boolean m_bAllowRequest = true;
	Context context;
	/**
	 * Holds collage size, pixel format, feature flags and image count. The whole object is handed
	 * to CreateCollage, so the setters below take effect at the next create, add or delete.
	 */
	SaCConfig m_SacConfig;
	/**
	 * Per-image placement rectangles, paths, buffer keys and pixel format of the current collage.
	 * This class only ever sets it to null. Hit tests and ROI lookups check for null, but
	 * loadCollage and convertIndex dereference it directly.
	 */
	ImageROIInfo m_ImageROIInfo;
	/**
	 * Engine output pixels. createOutputBitmap copies from it and does nothing while it is null.
	 * clear() and addImage(paths) release it with CleanBuffer before dropping the reference.
	 */
	Savedbuffer m_CollageBuffer;
	/**
	 * Index i in this list lines up with index i in the other m_sz lists; every add, set and
	 * remove below touches them together.
	 */
	ArrayList<String> m_szInputFileList;// list of images passed to create sac
	ArrayList<NativeBuffer> m_szInputImageBuffers;// Buffers for each input
													// images
	ArrayList<Integer> m_szImageID; // imageID for each images
	ArrayList<rectpos[]> m_szFaceRectInfo; // rect info for each
											// images
	ArrayList<Integer> m_szOrientInfo; // Orientation info for each
										// images
	volatile boolean m_WaitingOver;
	/**
	 * Rotation angle per image, passed to CreateCollage as an int array. create fills it only when
	 * it is empty, so angles from an earlier session remain unless clear() ran first.
	 */
	ArrayList<Integer> m_szAngleList;
	/**
	 * Set to false for every image added or replaced; this class never sets an entry to true.
	 */
	ArrayList<Boolean> m_szIsAlreadySent;
	/**
	 * Helper built with a reference back to this instance and passed into the engine calls. Each
	 * create or load builds a new one, it is initialised with or without the media DB before
	 * engine work, and clear() closes its DB.
	 */
	AndroidApiCalls m_AndroidApiCalls;

	/**
	 * Null selects the blocking (offline) mode and non-null selects the callback (online) mode;
	 * every engine call below branches on this.
	 */
	CollageResponse m_CollageResponseHandler;
	boolean m_IsEngineError; // Flag to check engine responded with an error or
								// not
	int m_nSacControllerID; // Controller ID to identify which controller
							// instance produced this response

	private String m_eLastError;
	static String TAG = "COLLAGE";
	/**
	 * Last key handed out by generateBufferKey; reset to 0 in clear(), so keys restart at 1 for a
	 * new session.
	 */
	int m_iBufferKey;
	/**
	 * Reused between refreshes while its byte count still matches the engine buffer; otherwise
	 * createOutputBitmap replaces it.
	 */
	Bitmap m_outputBitmap;

	/**
	 * @brief This is the basic constructor of this class, This shall be used
	 *        with offline mode only as the collage will be created in a
	 *        synchronous way so need not to have any callback function which
	 *        the user shall pass using second constructor for Online mode.
	 * @param context
	 *            - Activity context where this object has been created
	 */
	public Collage(Context context) {
		Log.i(TAG, "jar LIB Version CollageLib_WK28Y2013R01");
		this.context = context;
		m_SacConfig = new SaCConfig();
		m_ImageROIInfo = null;
		m_CollageBuffer = null;
		m_szInputFileList = null ;
		m_WaitingOver = false;
		m_szAngleList = new ArrayList<Integer>();

		// Blending, face detection and media DB use start enabled; the setters below can change
		// them before create.
		m_SacConfig.m_bEnableBlending = true;
		m_SacConfig.m_bEnableFaceDetection = true;
		m_SacConfig.m_bMediaDBEnabled = true;
		m_szInputImageBuffers = new ArrayList<NativeBuffer>();
		m_szImageID = new ArrayList<Integer>();
		m_szFaceRectInfo = new ArrayList<rectpos[]>();
		m_szOrientInfo = new ArrayList<Integer>();
		m_szIsAlreadySent = new ArrayList<Boolean>();
		m_szInputFileList = new ArrayList<String>();
		m_AndroidApiCalls = null;
		m_CollageResponseHandler = null;
		m_IsEngineError = false;
		m_nSacControllerID = 0;
		m_iBufferKey = 0;
		m_outputBitmap = null;
	}

	/**
	 * @brief This is the second constructor with a callback instance which the
	 *        user shall create to handle the Online mode response.
	 * @param context
	 *            - Activity context where this object has been created
	 * @param callback
	 *            - User create object instance of CollageResponse interface
	 */
	public Collage(Context context, CollageResponse callback) {
		Log.i(TAG, "jar LIB Version CollageLib_WK28Y2013R01");
		this.context = context;
		m_SacConfig = new SaCConfig();
		m_ImageROIInfo = null;
		m_CollageBuffer = null;
		m_szInputFileList = null ;
		m_WaitingOver = false;
		m_szAngleList = new ArrayList<Integer>();

		m_SacConfig.m_bEnableBlending = true;
		m_SacConfig.m_bEnableFaceDetection = true;
		m_SacConfig.m_bMediaDBEnabled = true;
		m_szInputImageBuffers = new ArrayList<NativeBuffer>();
		m_szImageID = new ArrayList<Integer>();
		m_szFaceRectInfo = new ArrayList<rectpos[]>();
		m_szOrientInfo = new ArrayList<Integer>();
		m_szIsAlreadySent = new ArrayList<Boolean>();
		m_szInputFileList = new ArrayList<String>();
		m_AndroidApiCalls = null;
		// A non-null callback switches every operation to non-blocking mode.
		m_CollageResponseHandler = callback;
		m_IsEngineError = false;
		m_nSacControllerID = 0;
		m_iBufferKey = 0;
	}

	// Resets the wait flag before a request is sent to the Native side
	private void initWaitFlag() {
		m_WaitingOver = false;
	}

	// Checking for the response from Native side
	private void waitForResponse() {
		// Only blocking mode polls here, every 10 ms. In callback mode the method returns at once,
		// and completion arrives through onCollageResponse instead.
		if (m_CollageResponseHandler == null) {
			Log.i(TAG, "waitForResponse start " + m_WaitingOver);
			try {
				while (m_WaitingOver == false)
					Thread.sleep(10);
			} catch (InterruptedException e) {
				// Restores the interrupt status. The loop has ended early, so the caller goes on
				// to read m_IsEngineError as it stands, without a fresh response.
				Thread.currentThread().interrupt();
				Log.e(TAG, "waitForResponse m_CollageBuffer exception");
			}
			m_WaitingOver = false;
			Log.i(TAG, "waitForResponse end " + m_WaitingOver);
		}
	}

	// public interface Callback to get response from native engine
	public interface CollageResponse {
		/**
		 * Event codes the engine passes to response(); only some of them are acted on there.
		 */
		int SAC_RESPONSE_INIT_COLLAGE_DONE = 1;
		int SAC_RESPONSE_CREATE_COLLAGE_DONE = 2;
		int SAC_RESPONSE_EVENT_DEINIT_DONE = 3;
		int SAC_RESPONSE_EVENT_READY_FOR_PREVIEW = 4;
		int SAC_RESPONSE_EVENT_PROCESSING = 5;
		int SAC_RESPONSE_GENERIC_ERROR = 6;
		int SAC_RESPONSE_INSUFFICIENT_MEMORY = 7;
		int SAC_RESPONSE_ROI_SWAPPING_DONE = 8;
		int SAC_RESPONSE_ROI_TRANSLATION_DONE = 9;
		int SAC_RESPONSE_ROI_RESIZE_DONE = 10;
		int SAC_RESPONSE_ROI_REPLACE_DONE = 11;
		int SAC_RESPONSE_ADD_IMAGE_DONE = 12;
		int SAC_RESPONSE_DELETE_IMAGE_DONE = 13;
		int SAC_RESPONSE_SAVE_ROI_INFO_DONE = 14;
		int SAC_RESPONSE_LOAD_ROI_INFO_DONE = 15;
		int SAC_RESPONSE_EDITING_OPERATION_FAILED = 16;
		int SAC_RESPONSE_LOAD_DECODED_BUFFER_DATA_DONE = 17;
		int SAC_RESPONSE_LOAD_ROI_INFO_WO_BUFFER_DONE = 18;

		/**
		 * Called from response() in callback mode, after the output bitmap has been refreshed from
		 * m_CollageBuffer.
		 */
		public void onCollageResponse(int iEvent);
	}

	/**
	 * @brief Callback function which shall be invoked by Auto Collage Engine
	 *        Lib once requested operation is done.
	 * @param resp
	 *            - Response of the underlying function called
	 */
	public void response(int resp) {
		Log.i(TAG, "response from engine  " + resp);
		// Codes that appear in neither switch (init done, ready for preview, processing,
		// insufficient memory) are only logged. In callback mode the listener does not receive
		// them, and in blocking mode they do not release the waiting thread.
		if (m_CollageResponseHandler != null) {
			switch (resp) {
			case CollageResponse.SAC_RESPONSE_CREATE_COLLAGE_DONE:
			case CollageResponse.SAC_RESPONSE_LOAD_ROI_INFO_DONE:
			case CollageResponse.SAC_RESPONSE_LOAD_ROI_INFO_WO_BUFFER_DONE:
			case CollageResponse.SAC_RESPONSE_LOAD_DECODED_BUFFER_DATA_DONE:
			case CollageResponse.SAC_RESPONSE_ADD_IMAGE_DONE:
			case CollageResponse.SAC_RESPONSE_ROI_REPLACE_DONE:
			case CollageResponse.SAC_RESPONSE_ROI_RESIZE_DONE:
			case CollageResponse.SAC_RESPONSE_ROI_TRANSLATION_DONE:
			case CollageResponse.SAC_RESPONSE_ROI_SWAPPING_DONE:
			case CollageResponse.SAC_RESPONSE_DELETE_IMAGE_DONE:
			case CollageResponse.SAC_RESPONSE_EVENT_DEINIT_DONE:
			case CollageResponse.SAC_RESPONSE_SAVE_ROI_INFO_DONE:
				// Success and error events both rebuild the bitmap before the callback, so the
				// listener can read getOutputBitmap() right away.
				m_IsEngineError = false;
				createOutputBitmap();
				m_CollageResponseHandler.onCollageResponse(resp);
				break;
			case CollageResponse.SAC_RESPONSE_GENERIC_ERROR:
			case CollageResponse.SAC_RESPONSE_EDITING_OPERATION_FAILED:
				m_IsEngineError = true;
				createOutputBitmap();
				m_CollageResponseHandler.onCollageResponse(resp);
				break;
			}

		} else {
			switch (resp) {
			case CollageResponse.SAC_RESPONSE_CREATE_COLLAGE_DONE:
			case CollageResponse.SAC_RESPONSE_LOAD_ROI_INFO_DONE:
			case CollageResponse.SAC_RESPONSE_LOAD_ROI_INFO_WO_BUFFER_DONE:
			case CollageResponse.SAC_RESPONSE_LOAD_DECODED_BUFFER_DATA_DONE:
			case CollageResponse.SAC_RESPONSE_ADD_IMAGE_DONE:
			case CollageResponse.SAC_RESPONSE_ROI_REPLACE_DONE:
			case CollageResponse.SAC_RESPONSE_ROI_RESIZE_DONE:
			case CollageResponse.SAC_RESPONSE_ROI_TRANSLATION_DONE:
			case CollageResponse.SAC_RESPONSE_ROI_SWAPPING_DONE:
			case CollageResponse.SAC_RESPONSE_DELETE_IMAGE_DONE:
			case CollageResponse.SAC_RESPONSE_EVENT_DEINIT_DONE:
			case CollageResponse.SAC_RESPONSE_SAVE_ROI_INFO_DONE:
				// m_IsEngineError is written before the volatile m_WaitingOver. The thread polling
				// in waitForResponse therefore sees the matching error value once it sees the flag
				// set.
				m_IsEngineError = false;
				m_WaitingOver = true;
				break;
			case CollageResponse.SAC_RESPONSE_GENERIC_ERROR:
			case CollageResponse.SAC_RESPONSE_EDITING_OPERATION_FAILED:
				m_IsEngineError = true;
				m_WaitingOver = true;
				break;
			}

		}
	}

	/**
	 * Enum use to pass the image saving format
	 */
	public enum FileFormat {
		/**
		 * JPEG and PNG are encoded by Bitmap.compress and followed by an ROI dump to the same
		 * filename; RAW writes only the bitmap's pixel bytes.
		 */
		JPEG, PNG, RAW
	}

	/**
	 * Configuration of Collage related info
	 *
	 */
	public enum PixelFormat {
		/**
		 * RGB_565 stores 2 bytes per pixel and ARGB_8888 stores 4, which createOutputBitmap uses
		 * to size the bitmap.
		 */
		RGB_565, ARGB_8888
	}

	/**
	 * Only records the values; they reach the engine at the next CreateCollage. Width and height
	 * must both be positive, or createCollage refuses to run.
	 */
	public void setConfig(int collageWidth, int collageHeight, PixelFormat pix_format) {
		Log.i(TAG, "setConfig collageWidth = " + collageWidth + "collageHeight = " + collageHeight + "pix_format = " + pix_format);
		m_SacConfig.m_collageHeight = collageHeight;
		m_SacConfig.m_collageWidth = collageWidth;
		m_SacConfig.setPixelFormat(pix_format);
	}

	public int getCollageWidth(){
		return m_SacConfig.m_collageWidth;
	}
	
	public int getCollageHeight(){
		return m_SacConfig.m_collageHeight;
	}
	
	public int getCollagePixelFormat(){
		// Returns the config's integer code. createOutputBitmap treats 0 as 2 bytes per pixel and
		// any other value as 4.
		return m_SacConfig.getPixelFormat();
	}
	
	public void setRandomPlacementEnabled(boolean enable) {
		Log.i(TAG, "setRandomPlacementEnabled enable = " + enable);
		m_SacConfig.m_bRandomPlacementEnabled = enable;
	}

	public void setBlendingEnabled(boolean enable) {
		int val = 0;
		if (enable) {
			val = 1;
		}
		// A live controller (ID above zero) gets the change at once, as 1 or 0. The flag is also
		// stored so that later creates use it.
		if( m_nSacControllerID > 0 ){
			AutoCollageEngineLib.SetBlendingEnabled(m_nSacControllerID, val);
		}
		
		Log.i(TAG, "setBlendingEnabled enable = " + enable);
		m_SacConfig.m_bEnableBlending = enable;
	}

	public void setFaceDetectionEnabled(boolean enable) {
		Log.i(TAG, "setFaceDetectionEnabled enable = " + enable);
		m_SacConfig.m_bEnableFaceDetection = enable;
	}

	public void setMediaDBUsageEnabled(boolean enable) {
		Log.i(TAG, "setMediaDBUsageEnabled enable = " + enable);
		m_SacConfig.m_bMediaDBEnabled = enable;
	}

	public Bitmap getOutputBitmap() {
		// Null until the first completed operation or a loadCollage. A same-size refresh
		// overwrites this same object in place, so a caller holding it sees it change.
		return m_outputBitmap;
	}

	/**
	 * Accepts 2 to 6 paths; 1 or 7 paths fail with the same message. Entries are appended, so
	 * lists left by an earlier create stay in front unless clear() ran first. No pre-decoded
	 * buffers are given, so each buffer slot holds null.
	 */
	public boolean create(ArrayList<String> inputImages) {
		String Error = null;
		if (inputImages == null) {
			Error = "Input Parameters are null in create method";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
		Log.i(TAG, "create called inputImages size = " + inputImages.size());
		if (inputImages.size() <= 1 || inputImages.size() > 6) {
			Error = "Number of Input Images are less then 2, Minimum expectation is 2";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
		
		for (int i = 0; i < inputImages.size(); i++) {
			m_szInputFileList.add(inputImages.get(i));
			m_szInputImageBuffers.add(null);
			m_szImageID.add(0);
			m_szFaceRectInfo.add(null);
			m_szOrientInfo.add(0);
			m_szIsAlreadySent.add(false);
		}

		m_SacConfig.m_nImages = inputImages.size();

		// Angles are filled only when the list is empty, with one 0 per file, so on a fresh
		// instance they match m_szInputFileList in length.
		if( m_szAngleList.size() == 0 ){
			for(int i=0;i<m_szInputFileList.size();i++){
				m_szAngleList.add(0);
			}
		}
		
		// A new helper is built for each create; createCollage initialises it before calling the
		// engine.
		m_AndroidApiCalls = new AndroidApiCalls(this);
		
		// createCollage takes the request gate and, in blocking mode, waits for the engine.
		return createCollage();
	}

	public boolean create(ArrayList<String> inputImages,
			ArrayList<Bitmap> inputBitmaps) {
		String Error = null;
		if (inputImages == null || inputBitmaps == null) {
			Error = "Input Parameters are null in create method";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
		
		Log.i(TAG, "create called inputImages size = " + inputImages.size() 
				+ "inputBitmaps = " + inputBitmaps.size());
		
		if (inputImages.size() <= 1 || inputImages.size() > 6) {
			Error = "Number of Input Images are less then 2, Minimum expectation is 2";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
		
		// Each bitmap is paired with the path at the same index. getNativeBuffer recycles it, so
		// the caller must not use these bitmaps afterwards.
		if( inputBitmaps.size() != inputImages.size() ){
			Error = "Number of Input Bitmaps is not equal to Number of Input Images, Expected same";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
		
		for (int i = 0; i < inputImages.size(); i++) {
			m_szInputFileList.add(inputImages.get(i));
			m_szInputImageBuffers
					.add(getNativeBuffer(inputImages.get(i), inputBitmaps.get(i)));
			m_szImageID.add(0);
			m_szFaceRectInfo.add(null);
			m_szOrientInfo.add(0);
			m_szIsAlreadySent.add(false);
		}

		m_SacConfig.m_nImages = inputImages.size();

		if( m_szAngleList.size() == 0 ){
			for(int i=0;i<m_szInputFileList.size();i++){
				m_szAngleList.add(0);
			}
		}
		
		m_AndroidApiCalls = new AndroidApiCalls(this);
		return createCollage();
	}

	public boolean create(ArrayList<String> inputImages, int[] angleList) {
		String Error = null;
		if (inputImages == null || angleList == null) {
			Error = "Input Parameters are null in create method";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
		Log.i(TAG, "create called inputImages size = " + inputImages.size() + "angleList length = " + angleList.length);
		if (inputImages.size() <= 1 || inputImages.size() > 6) {
			Error = "Number of Input Images are less then 2, Minimum expectation is 2";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
		
		if( angleList.length != inputImages.size() ){
			Error = "Number of Input Angles is not equal to Number of Input Images, Expected same";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}

		for (int i = 0; i < inputImages.size(); i++) {
			m_szInputFileList.add(inputImages.get(i));
			m_szInputImageBuffers.add(null);
			m_szImageID.add(0);
			m_szFaceRectInfo.add(null);
			m_szOrientInfo.add(0);
			m_szIsAlreadySent.add(false);
		}

		m_SacConfig.m_nImages = inputImages.size();

		if( m_szAngleList.size() == 0 ){
			for(int i=0;i<m_szInputFileList.size();i++){
				// Caller angles are copied in file order; for example, {0, 90, 180} gives 0, 90
				// and 180 to the first three files.
				m_szAngleList.add(angleList[i]);
			}
		}
		
		m_AndroidApiCalls = new AndroidApiCalls(this);
		return createCollage();
	}

	public boolean create(ArrayList<String> inputImages,
			ArrayList<Bitmap> inputBitmaps, int[] angleList) {
		String Error = null;
		if (inputImages == null || inputBitmaps == null || angleList == null ) {
			Error = "Input Parameters are null in create method";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
		
		Log.i(TAG, "create called inputImages size = " + inputImages.size() + "inputBitmaps =" + inputBitmaps.size() + "angleList length = " + angleList.length);
		
		if (inputImages.size() <= 1 || inputImages.size() > 6) {
			Error = "Number of Input Images are less then 2, Minimum expectation is 2";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
		
		if( inputBitmaps.size() != inputImages.size() ){
			Error = "Number of Input Bitmaps is not equal to Number of Input Images, Expected same";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
		
		if( angleList.length != inputImages.size() ){
			Error = "Number of Input Angles is not equal to Number of Input Images, Expected same";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}

		for (int i = 0; i < inputImages.size(); i++) {
			m_szInputFileList.add(inputImages.get(i));
			m_szInputImageBuffers
					.add(getNativeBuffer(inputImages.get(i), inputBitmaps.get(i)));
			m_szImageID.add(0);
			m_szFaceRectInfo.add(null);
			m_szOrientInfo.add(0);
			m_szIsAlreadySent.add(false);

		}

		m_SacConfig.m_nImages = inputImages.size();

		if( m_szAngleList.size() == 0 ){
			for(int i=0;i<m_szInputFileList.size();i++){
				m_szAngleList.add(angleList[i]);
			}
		}
		
		m_AndroidApiCalls = new AndroidApiCalls(this);
		
		return createCollage();
	}

	/**
	 * Does not take the request gate, unlike loadCollage. The controller ID is kept as soon as the
	 * engine accepts the request, before any response arrives.
	 */
	public boolean loadCollageROI(String filepath) {
		String Error = null;
		if (filepath == null) {
			Error = "FilePath is null for Loading collage";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}

		m_AndroidApiCalls = new AndroidApiCalls(this);
		initWaitFlag();
		int controllerID = AutoCollageEngineLib.LoadCollageROI(
				m_AndroidApiCalls, filepath);
		// A zero controller ID means the engine refused the request; this path sets no error text.
		if (controllerID == 0) {
			Log.e(TAG, "LoadCollage failed");
			return false;
		}

		m_nSacControllerID = controllerID;
		Log.i(TAG, "SacController ID : " + m_nSacControllerID);
		if( m_CollageResponseHandler == null ){
			waitForResponse();
			if (m_IsEngineError == true) {
				Error = "loadCollageROI failed";
				Log.e(TAG, Error);
				setLastErr(Error);
				return false;
			}
		}
		return true;
	}

	public boolean loadCollage(String filepath) {
		String Error = null;
		
		//Check for request and flag reset
		if( m_bAllowRequest == false ){
			Log.e(TAG, "createCollage m_bAllowRequest = " + m_bAllowRequest + " Controller id = " + m_nSacControllerID);
			return false;
		}
		
		// Every return below sets the gate back to true.
		m_bAllowRequest = false;
				
		if (filepath == null) {
			Error = "FilePath is null for Loading collage";
			Log.e(TAG, Error);
			setLastErr(Error);
			m_bAllowRequest = true;
			return false;
		}
		
		//Decoding info
		Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(filepath);
		if (bitmap == null) {
			m_bAllowRequest = true;
			return false;
		} 
		
		
		m_outputBitmap = bitmap;
		m_AndroidApiCalls = new AndroidApiCalls(this);
		initWaitFlag();
		// Step one: the engine loads the collage and its ROI data. Once this completes,
		// m_ImageROIInfo is read below without a null check.
		int controllerID = AutoCollageEngineLib.LoadCollage(
				m_AndroidApiCalls, filepath);
		if (controllerID == 0) {
			Log.e(TAG, "LoadCollage failed");
			m_bAllowRequest = true;
			return false;
		}

		if( m_CollageResponseHandler == null ){
			waitForResponse();
			if (m_IsEngineError == true) {
				Error = "loadCollage Failed";
				Log.e(TAG, Error);
				setLastErr(Error);
				m_bAllowRequest = true;
				return false;
			}
		}

		// Unlike in loadCollageROI, the controller ID is stored only after a blocking wait
		// succeeds.
		m_nSacControllerID = controllerID;
		Log.i(TAG, "LoadCollage count = "
				+ m_ImageROIInfo.getCount());
		// The input lists are rebuilt from the ROI paths in ROI order, with no buffers, so later
		// index conversions compare against these paths.
		for (int index = 0; index < m_ImageROIInfo
				.getCount(); index++) {
			String fileName = m_ImageROIInfo.getImageFilePath(index);
			m_szInputFileList.add(fileName);
			m_szInputImageBuffers.add(null);
			m_szImageID.add(0);
			m_szFaceRectInfo.add(null);
			m_szOrientInfo.add(0);
			m_szIsAlreadySent.add(false);
		}

		m_SacConfig.m_nImages = m_szInputFileList.size();

		if( m_szAngleList.size() == 0 ){
			for(int i=0;i<m_szInputFileList.size();i++){
				m_szAngleList.add(0);
			}
		}
		
		// ROI pixel format 0 selects RGB_565 and any other value selects ARGB_8888. The size comes
		// from the decoded image, so a 1080 x 1920 file sets a 1080 x 1920 collage.
		if(m_ImageROIInfo.pixelFormat == 0){
			setConfig(bitmap.getWidth(), bitmap.getHeight(), PixelFormat.RGB_565);
		} else {
			setConfig(bitmap.getWidth(), bitmap.getHeight(), PixelFormat.ARGB_8888);
		}
		
		if (m_SacConfig.m_bMediaDBEnabled) {
			if (!m_AndroidApiCalls.init()) {
				m_bAllowRequest = true;
				return false;
			}
		} else {
			if (!m_AndroidApiCalls.initWithoutMediaDB()) {
				m_bAllowRequest = true;
				return false;
			}
		}

		initWaitFlag();
		// Step two: with the helper initialised, the engine decodes the source images for the
		// loaded controller.
		int retVal = AutoCollageEngineLib.DecodeImages(m_nSacControllerID, m_AndroidApiCalls);
		
		if (retVal == 0) {
			m_bAllowRequest = true;
			return false;
		}

		if( m_CollageResponseHandler == null ){
			waitForResponse();
			if (m_IsEngineError == true) {
				Error = "loadCollage Failed";
				Log.e(TAG, Error);
				setLastErr(Error);
				m_bAllowRequest = true;
				return false;
			}
		}
		m_bAllowRequest = true;
		return true;
	}

	/**
	 * Dumps the current controller's ROI data to filename. It does not touch the request gate or
	 * the output bitmap.
	 */
	public boolean saveROI(String filename, FileFormat fileFormat) {
		String Error = null;
		if (filename == null) {
			Error = "FilePath is null for Save collage";
			setLastErr(Error);
			Log.e(TAG, Error);
			return false;
		}

		initWaitFlag();
		Log.i(TAG, "Saving ROI SacController ID : " + m_nSacControllerID);
		// A zero return means the engine rejected the dump; no error text is set on this path.
		if (AutoCollageEngineLib.DumpROI(m_nSacControllerID, filename) == 0) {
			return false;
		}
		if( m_CollageResponseHandler == null ){
			waitForResponse();
			if (m_IsEngineError == true) {
				Error = "saveROI failed";
				Log.e(TAG, Error);
				setLastErr(Error);
				return false;
			}
		}
		return true;
	}

	public boolean save(String filename, FileFormat fileFormat) {
		String Error = null;
		
		//Check for request and reset the flag
		if( m_bAllowRequest == false ){
			Log.e(TAG, "createCollage m_bAllowRequest = " + m_bAllowRequest + " Controller id = " + m_nSacControllerID);
			return false;
		}
		
		m_bAllowRequest = false;
		
		if (filename == null) {
			Error = "FilePath is null for Save collage";
			Log.e(TAG, Error);
			setLastErr(Error);
			m_bAllowRequest = true;
			return false;
		}
		// The bitmap must already exist, either from a finished create or edit or from
		// loadCollage.
		Bitmap outBitmap = getOutputBitmap();
		if (outBitmap == null) {
			Error = "Output Bitmap is not Available, First create collage an then save";
			Log.e(TAG, Error);
			setLastErr(Error);
			m_bAllowRequest = true;
			return false;
		}

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(filename);
			if (FileFormat.JPEG == fileFormat) {
				// Quality 100 is the highest JPEG setting. The same value is passed for PNG, which
				// Android ignores for that lossless format.
				if (!outBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
					Error = "Encoding to JPG file is failed";
					Log.e(TAG, Error);
					setLastErr(Error);
					out.close();
					m_bAllowRequest = true;
					return false;
				} else {
					// Both the JPEG and PNG paths wait for the ROI dump to finish.
					initWaitFlag();
					// DumpROI is called with the same filename the image was just written to.
					if (AutoCollageEngineLib.DumpROI(m_nSacControllerID,
							filename) == 0) {
						Log.e(TAG, "DumpROI Failed!!");
						out.close();
						m_bAllowRequest = true;
						return false;
					}
					if( m_CollageResponseHandler == null ){
						waitForResponse();
						if (m_IsEngineError == true) {
							Error = "DumpROI failed";
							Log.e(TAG, Error);
							setLastErr(Error);
							out.close();
							m_bAllowRequest = true;
							return false;
						}
					}
				}
			} else if (FileFormat.PNG == fileFormat) {
				if (!outBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
					Error = "Encoding to PNG file is failed";
					Log.e(TAG, Error);
					setLastErr(Error);
					out.close();
					m_bAllowRequest = true;
					return false;
				} else {
					initWaitFlag();
					if (AutoCollageEngineLib.DumpROI(m_nSacControllerID,
							filename) == 0) {
						Log.e(TAG, "DumpROI Failed!!");
						out.close();
						m_bAllowRequest = true;
						return false;
					}
					if( m_CollageResponseHandler == null ){
						waitForResponse();
						if (m_IsEngineError == true) {
							Error = "DumpROI failed";
							Log.e(TAG, Error);
							setLastErr(Error);
							out.close();
							m_bAllowRequest = true;
							return false;
						}
					}
				}

			} else if (FileFormat.RAW == fileFormat) {
				// getRowBytes already includes any row padding. For example, a 640 x 480 ARGB_8888
				// bitmap has 2560 row bytes, so 2560 x 480 = 1,228,800 bytes are written with no
				// header. This format skips the ROI dump.
				int size = outBitmap.getRowBytes() * outBitmap.getHeight();
				ByteBuffer dst = ByteBuffer.allocate(size);
				outBitmap.copyPixelsToBuffer(dst);
				byte[] bitmapdata = dst.array();
				out.write(bitmapdata);
			}
			// Closing flushes the encoded output; the gate is released after the try block.
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			m_bAllowRequest = true;
			return false;
		} catch (IOException e) {
			// out cannot be null here, because its constructor is the only call that throws
			// FileNotFoundException, and that exception is caught above.
			try {
				out.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			m_bAllowRequest = true;
			return false;
		}
		m_bAllowRequest = true;
		return true;
	}

	/**
	 * Returns the live field, which is null before any collage exists.
	 */
	public ImageROIInfo getAllImageROI() {
		return m_ImageROIInfo;
	}

	/**
	 * Edges count as inside: an ROI at x 100 with width 200 accepts x from 100 to 300 inclusive.
	 * Overlapping ROIs resolve to the lowest index. Returns -1 and sets the last error on a miss
	 * or when there is no ROI info.
	 */
	public int getImageIndexForPoint(float x, float y) {
		if (m_ImageROIInfo != null) {
			for (int index = 0; index < m_ImageROIInfo.getCount(); index++) {
				if (x < m_ImageROIInfo.getxROI(index)
						|| x > (m_ImageROIInfo.getWidth(index) + m_ImageROIInfo
								.getxROI(index))
						|| y < m_ImageROIInfo.getyROI(index)
						|| y > (m_ImageROIInfo.getHeight(index) + m_ImageROIInfo
								.getyROI(index))) {

				} else {
					return index;
				}
			}
		}
		String Error = "Specified X Y cordinates are out of range";
		Log.e(TAG, Error);
		setLastErr(Error);
		return -1;
	}

	/**
	 * Uses the same inclusive hit test as getImageIndexForPoint but returns the path, or null on a
	 * miss.
	 */
	public String getImagePathForPoint(float x, float y) {
		if (m_ImageROIInfo != null) {
			for (int index = 0; index < m_ImageROIInfo.getCount(); index++) {
				if (x < m_ImageROIInfo.getxROI(index)
						|| x > (m_ImageROIInfo.getWidth(index) + m_ImageROIInfo
								.getxROI(index))
						|| y < m_ImageROIInfo.getyROI(index)
						|| y > (m_ImageROIInfo.getHeight(index) + m_ImageROIInfo
								.getyROI(index))) {

				} else {
					return m_ImageROIInfo.getImageFilePath(index);
				}
			}
		}
		String Error = "Specified X Y cordinates are out of range";
		Log.e(TAG, Error);
		setLastErr(Error);
		return null;
	}

	/**
	 * Matches by exact path equality and returns the first ROI with that path, as left/top plus
	 * width/height. For example, x 50, y 20 and size 300 x 200 give Rect(50, 20, 350, 220).
	 */
	public Rect getSpecificROI(String filePath) {
		Rect rect = new Rect();
		if (m_ImageROIInfo != null) {
			for (int index = 0; index < m_ImageROIInfo.getCount(); index++) {
				if (m_ImageROIInfo.getImageFilePath(index).equals(filePath)) {
					rect.left = m_ImageROIInfo.getxROI(index);
					rect.top = m_ImageROIInfo.getyROI(index);
					rect.right = m_ImageROIInfo.getWidth(index) + rect.left;
					rect.bottom = m_ImageROIInfo.getHeight(index) + rect.top;
					return rect;
				}
			}
		}

		String Error = "Invalid Filepath in getSpecificROi function : "
				+ filePath;
		setLastErr(Error);
		return null;
	}

	/**
	 * Looks up the path first and then the rectangle, so with duplicate paths the result is the
	 * first ROI carrying that path.
	 */
	public Rect getSpecificROI(float x, float y) {
		String filePath = getImagePathForPoint(x, y);
		if (filePath != null) {
			return getSpecificROI(filePath);
		}
		String Error = "Invalid Cordinates in getSpecificROi function : "
				+ filePath;
		setLastErr(Error);
		return null;
	}

	/**
	 * Indexes are bounds-checked against the input list and passed to the engine as given. There
	 * is no convertIndex mapping, the Java lists stay unchanged, and the request gate is not
	 * taken.
	 */
	public boolean swapROI(int index1, int index2) {
		Log.i(TAG, "swapROI called index1 = " + index1 + "index2 = " + index2);
		String Error = null;
		if (index1 >= m_szInputFileList.size()
				|| index2 >= m_szInputFileList.size() || index1 < 0
				|| index2 < 0) {
			Error = "Invalid Indexes passed in swapROI function : indexes - "
					+ index1 + " " + index2;
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}

		initWaitFlag();
		// The engine returns 1 on acceptance. In blocking mode the bitmap is refreshed here after
		// the response; in callback mode response() does it.
		if (1 == AutoCollageEngineLib.SwapROI(m_nSacControllerID,
				m_AndroidApiCalls, index1, index2)) {
			if( m_CollageResponseHandler == null ){
				waitForResponse();
				if (m_IsEngineError == true) {
					Error = "Engine Swap Image failed";
					Log.e(TAG, Error);
					setLastErr(Error);
					return false;
				}
				createOutputBitmap();
			}

			return true;
		} else {
			Error = "Engine Swap Image failed";
			Log.e(TAG, Error);
			setLastErr(Error);
		}
		return false;
	}

	/**
	 * The UI index goes through convertIndex to update the Java lists, while the engine receives
	 * the original UI index. The slot is reset to defaults, including angle 0.
	 */
	public boolean replaceROI(String filePath, int index) {
		Log.i(TAG, "replaceROI called index = " + index);
		String Error = null;
		if (index < 0 || index >= m_szInputFileList.size()) {
			Error = "Invalid Indexe passed in replaceROI function : index - "
					+ index;
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}

		// convertIndex reads m_ImageROIInfo and the stored buffer of each matching path.
		int ROIIndex = convertIndex(index);
		m_szInputFileList.set(ROIIndex, filePath);
		m_szInputImageBuffers.set(ROIIndex, null);
		m_szFaceRectInfo.set(ROIIndex, null);
		m_szImageID.set(ROIIndex, 0);
		m_szOrientInfo.set(ROIIndex, 0);
		m_szIsAlreadySent.set(ROIIndex, false);
		m_szAngleList.set(ROIIndex, 0);

		// The helper is re-initialised before the engine call, as in createCollage.
		if (m_SacConfig.m_bMediaDBEnabled) {
			if (!m_AndroidApiCalls.init()) {
				return false;
			}
		} else {
			if (!m_AndroidApiCalls.initWithoutMediaDB()) {
				return false;
			}
		}

		initWaitFlag();
		if (1 == AutoCollageEngineLib.ReplaceROI(m_nSacControllerID,
				m_AndroidApiCalls, index, filePath))
		{
			if( m_CollageResponseHandler == null ){
				waitForResponse();
				if (m_IsEngineError == true) {
					Error = "Engine Replace Image failed";
					Log.e(TAG, Error);
					setLastErr(Error);
					return false;
				}
				// Marks the new buffer's rotation as applied once the engine has finished with it.
				setRotationDoneFlag(ROIIndex);
				createOutputBitmap();
			}

			return true;
		} else {
			Error = "Engine Replace Image failed";
			Log.e(TAG, Error);
			setLastErr(Error);
		}
		return false;
	}

	/**
	 * Works like replaceROI but stores the bitmap's pixels as the slot's buffer; getNativeBuffer
	 * recycles the bitmap.
	 */
	public boolean replaceROI(String filePath, Bitmap bitmap, int index) {
		Log.i(TAG, "replaceROI called  + Bitmap at index = " + index);
		String Error = null;
		if (index < 0 || index >= m_szInputFileList.size()) {
			Error = "Invalid Indexe passed in replaceROI function : index - " + index;
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}

		int ROIIndex = convertIndex(index);
		m_szInputFileList.set(ROIIndex, filePath);
		m_szInputImageBuffers.set(ROIIndex, getNativeBuffer(filePath, bitmap));
		m_szFaceRectInfo.set(ROIIndex, null);
		m_szImageID.set(ROIIndex, 0);
		m_szOrientInfo.set(ROIIndex, 0);
		m_szIsAlreadySent.set(ROIIndex, false);
		m_szAngleList.set(ROIIndex, 0);
		
		if (m_SacConfig.m_bMediaDBEnabled) {
			if (!m_AndroidApiCalls.init()) {
				return false;
			}
		} else {
			if (!m_AndroidApiCalls.initWithoutMediaDB()) {
				return false;
			}
		}

		initWaitFlag();
		if (1 == AutoCollageEngineLib.ReplaceROI(m_nSacControllerID,
				m_AndroidApiCalls, index, filePath))
		{
			if( m_CollageResponseHandler == null ){
				waitForResponse();
				if (m_IsEngineError == true) {
					Error = "Engine Replace Image failed";
					Log.e(TAG, Error);
					setLastErr(Error);
					return false;
				}
				setRotationDoneFlag(ROIIndex);
				createOutputBitmap();
			}

			return true;
		} else {
			Error = "Engine Replace Image failed";
			Log.e(TAG, Error);
			setLastErr(Error);
		}
		return false;
	}

	/**
	 * Needs an open gate and an existing controller; otherwise it returns false without setting an
	 * error. A zero move on both axes returns true with no engine call.
	 */
	public boolean translateROI(int indexi, int deltaX, int deltaY) {
		
		Log.i(TAG, "translateROI m_bAllowRequest = " + m_bAllowRequest + "m_nSacControllerID = " + m_nSacControllerID + " indexi = "+ indexi + " deltaX = "+ deltaX + " deltaY = " + deltaY );
		String Error = null;
		
		//Check for request and flag reset
		if( m_bAllowRequest == false || m_nSacControllerID == 0){
			return false;
		}
		
		m_bAllowRequest = false;
		
		if (indexi < 0 || indexi >= m_szInputFileList.size()) {
			Error = "Invalid Indexe passed in translateROI function : index - " + indexi;
			Log.e(TAG, Error);
			setLastErr(Error);
			m_bAllowRequest = true;
			return false;
		}

		if( deltaX == 0 && deltaY == 0 ){
			Log.e(TAG, "translate factor is 0..returning!!");
			m_bAllowRequest = true;
			return true;
		}
		
		initWaitFlag();
		// An engine return of 1 means the request was accepted. The gate stays closed until the
		// blocking wait, if any, ends.
		if (1 == AutoCollageEngineLib.TranslateRoiAndRecreateCollage(
				m_nSacControllerID, m_AndroidApiCalls, indexi, deltaX,
				deltaY)) {
			if( m_CollageResponseHandler == null ){
				waitForResponse();
				if (m_IsEngineError == true) {
					Error = "Engine Translate Image failed, may not consider as en err since user is not allowed to Translate it after some factor from engine itself";
					Log.e(TAG, Error);
					setLastErr(Error);
					m_bAllowRequest = true;
					return false;
				}
				
				createOutputBitmap();

			}
			m_bAllowRequest = true;
			return true;
		} else {
			Error = "Engine Translate Image failed, may not consider as en err since user is not allowed to Translate it after some factor from engine itself";
			Log.e(TAG, Error);
			setLastErr(Error);
		}
		m_bAllowRequest = true;
		return false;
	}

	/**
	 * Makes the same gate and controller checks as translateROI. A value of 0 returns true without
	 * an engine call; non-zero values of either sign go to the engine unchanged.
	 */
	public boolean resizeROI(int index, int value) {
		String Error = null;
		
		//Check for requests and flag reset
		if( m_bAllowRequest == false || m_nSacControllerID == 0 ){
			return false;
		}
		
		m_bAllowRequest = false;
		
		Log.i(TAG, "resizeROI called at index = " + index + " with value = " + value);
		if (index < 0 || index >= m_szInputFileList.size()) {
			Error = "Invalid Indexe passed in resizeROI function : index - " + index;
			Log.e(TAG, Error);
			setLastErr(Error);
			m_bAllowRequest = true;
			return false;
		}

		if( value == 0 ){
			Log.e(TAG, "Resize factor is 0..returning!!");
			m_bAllowRequest = true;
			return true;
		}
			
		initWaitFlag();
		if (1 == AutoCollageEngineLib.ResizeRoiAndRecreateCollage(
				m_nSacControllerID, m_AndroidApiCalls, index, value)) {
			if( m_CollageResponseHandler == null ){
				waitForResponse();
				if (m_IsEngineError == true) {
					Error = "Engine Resize Image failed, may not consider as en err since user is not allowed to resize it after some factor from engine itself";
					Log.e(TAG, Error);
					setLastErr(Error);
					m_bAllowRequest = true;
					return false;
				}
				createOutputBitmap();

			}
			m_bAllowRequest = true;
			return true;
		} else {
			Error = "Engine Resize Image failed, may not consider as en err since user is not allowed to resize it after some factor from engine itself";
			Log.e(TAG, Error);
			setLastErr(Error);
		}
		m_bAllowRequest = true;
		return false;
	}

	/**
	 * Rebuilds the collage from scratch. DoDeInit clears the engine data, the new images are
	 * appended after the existing ones, and createCollage runs over the whole list. Only a minimum
	 * of one new image is checked here.
	 */
	public boolean addImage(ArrayList<String> addImagePaths,
			ArrayList<Bitmap> addImageBitmaps, int[] addAngleList) {
		String Error = null;
		if (addImagePaths == null || addImageBitmaps == null || addAngleList == null ) {
			Error = "Input Parameters are null for Add method";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
		
		Log.i(TAG, "addImage addImagePaths size = " + addImagePaths.size() + "addImageBitmaps = " + addImageBitmaps.size() + "addAngleList = " + addAngleList.length);
		if (addImagePaths.size() <= 0) {
			Error = "Number of Input Images are less then 1, Minimum expectation is 1";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
		
		if( addImagePaths.size() != addImageBitmaps.size() ){
			Error = "Number of Input Bitmaps is not equal to Number of Input Images, Expected same";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
		
		if( addAngleList.length != addImagePaths.size() ){
			Error = "Number of Input Angles is not equal to Number of Input Images, Expected same";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
		
		initWaitFlag();
		// Engine Data Clearance
		int retVal = AutoCollageEngineLib.DoDeInit(m_nSacControllerID);
		if( retVal != 0 ){
			
			if( retVal == 1 && m_CollageResponseHandler == null ){
				waitForResponse();
				if (m_IsEngineError == true) {
					Error = "Engine DoDeInit  failed";
					Log.e(TAG, Error);
					setLastErr(Error);
					return false;
				}
			}
			
			//Control will come here if retVal is non-zero and no engine error was reported
			resetNativeBufferReadFlag();
			for (int i = 0; i < addImagePaths.size(); i++) {
				m_szInputFileList.add(addImagePaths.get(i));
				// m_nImages is counted up once per added image rather than reassigned, so it
				// equals the list size only if it did before.
				m_SacConfig.m_nImages++;
				m_szAngleList.add(addAngleList[i]);
				m_szInputImageBuffers.add(getNativeBuffer(addImagePaths.get(i), addImageBitmaps.get(i)));
				m_szImageID.add(0);
				m_szFaceRectInfo.add(null);
				m_szOrientInfo.add(0);
				m_szIsAlreadySent.add(false);
			}
			// createCollage sends the enlarged lists, all angles included, in a new CreateCollage
			// call and stores the new controller ID.
			return createCollage();
		} else {
			Error = "Engine Data Clearance failed";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
	}

	/**
	 * Path-only variant: each new slot gets a null buffer and the caller's angle.
	 */
	public boolean addImage(ArrayList<String> addImagePaths, int[] addAngleList) {
		
		String Error = null;
		
		if (addImagePaths == null || addAngleList == null ) {
			Error = "Input Parameters are null for Add method";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
		
		Log.i(TAG, "addImage addImagePaths size = " + addImagePaths.size() + "addAngleList = " + addAngleList.length);
		
		if (addImagePaths.size() <= 0) {
			Error = "Number of Input Images are less then 1, Minimum expectation is 1";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
		
		if( addAngleList.length != addImagePaths.size() ){
			Error = "Number of Input Angles is not equal to Number of Input Images, Expected same";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
		
		initWaitFlag();
		// Engine Data Clearance
		int retVal = AutoCollageEngineLib.DoDeInit(m_nSacControllerID);
		if( retVal != 0 ){
			
			if( retVal == 1 && m_CollageResponseHandler == null ){
				waitForResponse();
				if (m_IsEngineError == true) {
					Error = "Engine DoDeInit  failed";
					Log.e(TAG, Error);
					setLastErr(Error);
					return false;
				}
			}
			
			resetNativeBufferReadFlag();
			for (int i = 0; i < addImagePaths.size(); i++) {
				m_szInputFileList.add(addImagePaths.get(i));
				m_SacConfig.m_nImages++;
				m_szAngleList.add(addAngleList[i]);
				m_szInputImageBuffers.add(null);
				m_szImageID.add(0);
				m_szFaceRectInfo.add(null);
				m_szOrientInfo.add(0);
				m_szIsAlreadySent.add(false);
			}
			return createCollage();
		} else {
			Error = "Engine Data Clearance failed";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
	}

	/**
	 * Bitmap variant without angles: each new image gets angle 0, and its bitmap is recycled.
	 */
	public boolean addImage(ArrayList<String> addImagePaths,
			ArrayList<Bitmap> addImageBitmaps) {
		String Error = null;
		if (addImagePaths == null || addImageBitmaps == null ) {
			Error = "Input Parameters are null for Add method";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
		
		Log.i(TAG, "addImage addImagePaths size = " + addImagePaths.size() + "bitmaps = " + addImageBitmaps.size());
		if (addImagePaths.size() <= 0) {
			Error = "Number of Input Images are less then 1, Minimum expectation is 1";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
		
		if( addImagePaths.size() != addImageBitmaps.size() ){
			Error = "Number of Input Bitmaps is not equal to Number of Input Images, Expected same";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
		
		initWaitFlag();
		// Engine Data Clearance
		int retVal = AutoCollageEngineLib.DoDeInit(m_nSacControllerID);
		if( retVal != 0 ){
			
			if( retVal == 1 && m_CollageResponseHandler == null ){
				waitForResponse();
				if (m_IsEngineError == true) {
					Error = "Engine DoDeInit  failed";
					Log.e(TAG, Error);
					setLastErr(Error);
					return false;
				}
			}
			
			resetNativeBufferReadFlag();
			for (int i = 0; i < addImagePaths.size(); i++) {
				m_szInputFileList.add(addImagePaths.get(i));
				m_SacConfig.m_nImages++;
				m_szAngleList.add(0);
				m_szInputImageBuffers.add(getNativeBuffer(addImagePaths.get(i), addImageBitmaps.get(i)));
				m_szImageID.add(0);
				m_szFaceRectInfo.add(null);
				m_szOrientInfo.add(0);
				m_szIsAlreadySent.add(false);
			}
			return createCollage();
		} else {
			Error = "Engine Data Clearance failed";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
	}

	/**
	 * Path-only variant with zero angles. It also releases the old output buffer and bitmap before
	 * rebuilding, so getOutputBitmap() returns null until the new collage is ready.
	 */
	public boolean addImage(ArrayList<String> addImagePaths) {
		String Error = null;
		if (addImagePaths == null) {
			Error = "Input Parameters are null for Add method";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
		
		Log.i(TAG, "addImage addImagePaths size = " + addImagePaths.size() );
		
		if (addImagePaths.size() <= 0) {
			Error = "Number of Input Images are less then 1, Minimum expectation is 1";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
		
		initWaitFlag();
		// Engine Data Clearance
		int retVal = AutoCollageEngineLib.DoDeInit(m_nSacControllerID);
		if( retVal != 0 ){
			
			if( retVal == 1 && m_CollageResponseHandler == null ){
				waitForResponse();
				if (m_IsEngineError == true) {
					Error = "Engine DoDeInit  failed";
					Log.e(TAG, Error);
					setLastErr(Error);
					return false;
				}
			}
			
			resetNativeBufferReadFlag();
			
			for (int i = 0; i < addImagePaths.size(); i++) {
				m_szInputFileList.add(addImagePaths.get(i));
				m_SacConfig.m_nImages++;
				m_szAngleList.add(0);
				m_szInputImageBuffers.add(null);
				m_szImageID.add(0);
				m_szFaceRectInfo.add(null);
				m_szOrientInfo.add(0);
				m_szIsAlreadySent.add(false);

			}
			if (m_CollageBuffer != null) {
				m_CollageBuffer.CleanBuffer();
				m_CollageBuffer = null;
			}
			m_outputBitmap = null;

			return createCollage();
		} else {
			Error = "Engine Data Clearance failed";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
	}

	/**
	 * Takes at least one index and at most size minus 2, so two images remain: with 5 images a
	 * list of 3 passes and a list of 4 is rejected. The engine is de-initialised before any Java
	 * list changes. A fresh CreateCollage is sent afterwards, outside createCollage and its gate.
	 */
	public boolean deleteImage(ArrayList<Integer> deleteIndexes) {
		String Error = null;
		if (deleteIndexes == null) {
			Error = "Input Parameters are null for Add method";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
		Log.i(TAG, "deleteImage deleteIndexes size = " + deleteIndexes.size());
		if (deleteIndexes.size() >= m_szInputFileList.size() - 1
				|| deleteIndexes.size() <= 0) {
			Error = "Number of Images to be deleted are 0, Expected more then 0";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
		
		initWaitFlag();
		// Engine Data Clearance
		int retVal = AutoCollageEngineLib.DoDeInit(m_nSacControllerID);
		if( retVal != 0 ){
			
			if( retVal == 1 && m_CollageResponseHandler == null ){
				waitForResponse();
				if (m_IsEngineError == true) {
					Error = "Engine DoDeInit  failed";
					Log.e(TAG, Error);
					setLastErr(Error);
					return false;
				}
			}
			resetNativeBufferReadFlag();
		} else {
			Error = "Engine Data Clearance failed";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		}
					
		for (int i = 0; i < deleteIndexes.size(); i++) {
			// Each UI index is mapped to its position in the list as it stands after the earlier
			// removals. The position is checked again before removal, and any invalid entry stops
			// the loop with earlier removals already done.
			int ROIIndex = convertIndex(deleteIndexes.get(i));			
			if (ROIIndex < 0 || ROIIndex >= m_szInputFileList.size()) {
				Error = "Invalid Indexe passed in deleteImage function : index - "
						+ ROIIndex;
				Log.e(TAG, Error);
				setLastErr(Error);
				return false;
			}
			m_szInputFileList.remove(ROIIndex);
			m_szInputImageBuffers.remove(ROIIndex);
			m_szFaceRectInfo.remove(ROIIndex);
			m_szImageID.remove(ROIIndex);
			m_szOrientInfo.remove(ROIIndex);
			m_szIsAlreadySent.remove(ROIIndex);
			m_SacConfig.m_nImages--;
			m_szAngleList.remove(ROIIndex);
		}

		initWaitFlag();
		// Calls the engine directly, so this step neither re-initialises the helper nor takes
		// m_bAllowRequest.
		int controllerID = AutoCollageEngineLib.CreateCollage(
				m_AndroidApiCalls, m_SacConfig,
				ArrayListToArrayString(m_szInputFileList), 0,
				ArrayListToArrayInt(m_szAngleList));

		if (controllerID == 0) {
			Error = "Create Collage Failed";
			Log.e(TAG, Error);
			setLastErr(Error);
			return false;
		} else {
			// The new controller replaces the old one even before the response arrives.
			m_nSacControllerID = controllerID;
			if( m_CollageResponseHandler == null ){
				waitForResponse();
				if (m_IsEngineError == true) {
					Error = "Engine Delete Image failed";
					Log.e(TAG, Error);
					setLastErr(Error);
					return false;
				}
				createOutputBitmap();
			}
		}
		return true;

	}

	/**
	 * Blocks until the shared gate opens, then holds it during teardown. It de-initialises the
	 * engine if a controller exists, frees the output buffer, closes the helper's DB and empties
	 * the per-image lists. m_SacConfig keeps its size and flags, so a following create needs no
	 * new setConfig.
	 */
	public void clear() {
		if(m_bAllowRequest == false ){
			// Polls every 10 ms; an interrupt is printed and the wait goes on.
			while( m_bAllowRequest == false ){
				 try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		m_bAllowRequest = false;
		Log.i(TAG, "clear called with m_nSacControllerID = " + m_nSacControllerID);
		if ( m_nSacControllerID != 0) {
			initWaitFlag();
			// Engine Data Clearance
			int retVal = AutoCollageEngineLib.DoDeInit(m_nSacControllerID);
			// A failure is recorded, but teardown continues, and the controller ID is dropped
			// either way.
			if (retVal == 0) {
				String Error = "Engine Data Clearance failed";
				Log.e(TAG, Error);
				setLastErr(Error);
			} else if (retVal == 1 && m_CollageResponseHandler == null) {
				waitForResponse();
				if (m_IsEngineError == true) {
					String Error = "Engine DoDeInit  failed";
					Log.e(TAG, Error);
					setLastErr(Error);
				}
			}
			m_nSacControllerID = 0;
		}
		
		if (m_CollageBuffer != null) {
			m_CollageBuffer.CleanBuffer();
			m_CollageBuffer = null;
		}
		if (m_AndroidApiCalls != null) {
			m_AndroidApiCalls.closeDb();
		}
		m_AndroidApiCalls = null;
		// Buffer keys restart at 1 for the next session.
		m_iBufferKey = 0;
		if (m_szAngleList != null) {
			m_szAngleList.clear();
		}
		if (m_szInputImageBuffers != null) {
			m_szInputImageBuffers.clear();
		}
		if (m_szImageID != null) {
			m_szImageID.clear();
		}
		if( m_szFaceRectInfo != null ){
			m_szFaceRectInfo.clear();
		}
		if( m_szOrientInfo != null ){
			m_szOrientInfo.clear();
		}
		if( m_szInputFileList != null){
			m_szInputFileList.clear();
		}
		if( m_szIsAlreadySent != null ){
			m_szIsAlreadySent.clear();
		}
		m_outputBitmap = null;
		m_bAllowRequest = true;
	}

	public String getLastError() {
		return m_eLastError;
	}

	void setLastErr(String Error) {
		// Overwrites the previous message, so only the most recent error is kept.
		m_eLastError = Error;
	}

	/*
	 * Internal Function Section
	 */

	// This function shall be used to get String format of ArrayList object
	private String[] ArrayListToArrayString(ArrayList<String> list) {
		String[] array = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			array[i] = list.get(i);
		}
		return array;
	}

	// This function shall be used to get Integer format of ArrayList object
	private int[] ArrayListToArrayInt(ArrayList<Integer> list) {
		// Unboxes each element into a primitive array for the native call.
		int[] array = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			array[i] = list.get(i);
		}
		return array;
	}

	// This function shall create bitmap out of the Collage buffer
	private void createOutputBitmap() {
		// Sizes by pixel format: a 640 x 480 collage needs 614,400 bytes at 2 bytes per pixel
		// (format code 0) or 1,228,800 bytes at 4.
		Log.i(TAG, "Profiling: createOutputBitmap " + m_SacConfig.getPixelFormat());
		if (m_CollageBuffer == null) {
			Log.e(TAG, "createOutputBitmap return null as there is no buffer");
			return;
		}
		int bytesCount = m_CollageBuffer.GetWidth()	* m_CollageBuffer.GetHeight();
		if( m_SacConfig.getPixelFormat() == 0 ){
			bytesCount = bytesCount * 2;
		}else{
			bytesCount = bytesCount * 4;
		}
		
		// The bitmap is reused unless it is missing, recycled or of a different byte count, so a
		// same-size refresh overwrites the existing object.
		if (m_outputBitmap == null || m_outputBitmap.isRecycled() == true || m_outputBitmap.getByteCount() != bytesCount) {
			
			if( m_SacConfig.getPixelFormat() == 0 ){
				m_outputBitmap = Bitmap.createBitmap(
						m_CollageBuffer.GetWidth(),
						m_CollageBuffer.GetHeight(), 
						Bitmap.Config.RGB_565);
			}else{
			
			
				m_outputBitmap = Bitmap.createBitmap(
				m_CollageBuffer.GetWidth(),
				m_CollageBuffer.GetHeight(),
				Bitmap.Config.ARGB_8888);
			}
		}
		// duplicate() gives an independent position and limit over the same bytes, so copying
		// leaves the shared buffer's position unchanged for the next refresh.
		ByteBuffer buf = m_CollageBuffer.GetBuffer().duplicate();
		m_outputBitmap.copyPixelsFromBuffer(buf);
	}

	//This function shall create NativeBuffer object out of a Bitmap
	private NativeBuffer getNativeBuffer(String filePath, Bitmap bitmap) {
		// Reads only the file's header to get its full size, then copies the bitmap's pixels into
		// a direct ByteBuffer. The scale factors are bitmap size over file size, so a 400 x 300
		// bitmap of a 1600 x 1200 file gives 0.25 and 0.25. Returns null when the file cannot be
		// opened or the bitmap is null.
		int originalWidth, originalHeight;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		FileInputStream fis = null;
		try{
			fis = new FileInputStream(filePath);
		}catch(FileNotFoundException e){
			Log.e(TAG, "file not found");
			return null;
		}		
		// With inJustDecodeBounds set, no pixels are allocated; only outWidth and outHeight are
		// filled.
		BitmapFactory.decodeStream(fis, null, options); 	
		try {
			fis.close();
			} catch (IOException e) {
				e.printStackTrace();
		}
		originalWidth = options.outWidth;
		originalHeight = options.outHeight;
		NativeBuffer nativeBuffer = null;
		
		if (bitmap != null) {
			int bufferSize = bitmap.getRowBytes() * bitmap.getHeight();
			// A direct buffer lives outside the Java heap, where JNI code can reach its bytes by
			// address.
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bufferSize);
			bitmap.copyPixelsToBuffer(byteBuffer);
			nativeBuffer = new NativeBuffer(byteBuffer,bitmap.getWidth(),
					bitmap.getHeight(),
					(float) bitmap.getWidth() / originalWidth,
					(float) bitmap.getHeight() / originalHeight,
					generateBufferKey());
			// The source bitmap is recycled once copied, so the caller's reference is unusable
			// after this call.
			bitmap.recycle();
		}
		return nativeBuffer;
	}

	// This function shall crate collage
	private boolean createCollage() {
		
		//Check for request and flag reset
		if( m_bAllowRequest == false ){
			Log.e(TAG, "createCollage m_bAllowRequest = " + m_bAllowRequest + " Controller id = " + m_nSacControllerID);
			return false;
		}
		
		// Held until every return below. On success it is released only after the blocking wait
		// and the bitmap refresh.
		m_bAllowRequest = false;
		
		long startTime = System.currentTimeMillis();
		String Error = null;
		// Both dimensions must already be set positive, through setConfig or loadCollage.
		if (!(m_SacConfig.m_collageWidth > 0 && m_SacConfig.m_collageHeight > 0)) {
			Error = "Width or Height are not Properly initialised";
			Log.e(TAG, Error);
			setLastErr(Error);
			m_bAllowRequest = true;
			return false;
		}

		if (m_SacConfig.m_bMediaDBEnabled) {
			if (!m_AndroidApiCalls.init()) {
				m_bAllowRequest = true;
				Log.e(TAG, "createCollage m_bAllowRequest 2 " + m_bAllowRequest);
				return false;
			}
		} else {
			if (!m_AndroidApiCalls.initWithoutMediaDB()) {
				Log.e(TAG, "createCollage m_bAllowRequest 3 " + m_bAllowRequest);
				m_bAllowRequest = true;
				return false;
			}
		}

		initWaitFlag();
		// The full path and angle lists are sent each time, so create and add both rebuild the
		// collage from the complete image set.
		int controllerID = AutoCollageEngineLib.CreateCollage(
				m_AndroidApiCalls, m_SacConfig,
				ArrayListToArrayString(m_szInputFileList), 0,
				ArrayListToArrayInt(m_szAngleList));
		if (controllerID != 0) {
			Log.i(TAG, "Controller id at Java : " + controllerID);
			m_nSacControllerID = controllerID;
			if(m_CollageResponseHandler == null){
				waitForResponse();
				if (m_IsEngineError == true) {
					Error = "Create Collage Failed";
					Log.e(TAG, Error);
					setLastErr(Error);
					m_bAllowRequest = true;
					return false;
				}
				createOutputBitmap();
			} 
			
			// In callback mode this runs right after the request; in blocking mode it runs after
			// the response.
			for (int i = 0; i < m_szInputFileList.size(); i++) {
				setRotationDoneFlag(i);
			}
			long endTime = System.currentTimeMillis();
			long elapsed = endTime - startTime;
			Log.i(TAG, "Time Profiling async in create" + elapsed);
		} else {
			Error = "Create Collage Failed";
			Log.e(TAG, Error);
			setLastErr(Error);
			m_bAllowRequest = true;
			return false;
		}
		m_bAllowRequest = true;
		return true;
	}

	// This function shall return index in engine list from UI index where
	// Engine list shall have each individual image or group of images which
	// has come for processing in single mode.
	private int convertIndex(int indexROI) {
		// Looks up the ROI's path and buffer key at the UI index and returns the first input-list
		// position whose path and buffer key both match. For example, ROI 2 holding path p and key
		// 5 maps to the entry with path p and key 5, even when p appears twice. Returns -1 when
		// nothing matches.
		for (int i = 0; i < m_ImageROIInfo.getCount(); i++) {
			Log.i(TAG, "indedx = " + i);
			if (m_ImageROIInfo.getImageFilePath(indexROI).equals(
					m_szInputFileList.get(i))) {
				NativeBuffer buffer = m_szInputImageBuffers.get(i);
				int roiInfoKey = m_ImageROIInfo.getBufferKey(indexROI);
				int bufferKey = buffer.getBufferKey();
				Log.i(TAG, "roiInfoKey  " + roiInfoKey + "  bufferKey "
						+ bufferKey);
				if (roiInfoKey == bufferKey) {
					Log.i(TAG, "convertIndex index match " + i);
					return i;
				}
			}
		}
		Log.i(TAG, "convertIndex index not matching match ");
		return -1;
	}

	// This function shall generate unique key for each image buffer
	synchronized int generateBufferKey() {
		// Synchronized so concurrent callers each get a distinct value; the first key is 1.
		++m_iBufferKey;
		Log.i(TAG, "generateBufferKey return " + m_iBufferKey);
		return m_iBufferKey;
	}
	
	// After processing of CreateCollage/AddImage/DeleteImage etc functions, all
	// image buffers read flag shall set to false. Once those images shall send
	// in any of the above mentioned work apart from DoDeInit, buffer is sent
	// and so that flag shall be reset
	private void resetNativeBufferReadFlag() {
		for (int i = 0; i < m_szInputFileList.size(); i++) {
			NativeBuffer pbSavedbuffer = m_szInputImageBuffers.get((int) i);
			if (null != pbSavedbuffer) {
				pbSavedbuffer.setBufferReadFlag(false);
			}
		}
	}

	// This function shall toggle the rotation once Orientation injection
	// function is called in engine lib.
	private void setRotationDoneFlag(int index) {
		// Takes effect once per buffer: after m_bIsRotated is set, later calls change nothing. For
		// 90 or 270 degrees, width and height are swapped, so 640 x 480 becomes 480 x 640. The
		// angle comes from m_szOrientInfo, not m_szAngleList.
		NativeBuffer pbSavedbuffer = m_szInputImageBuffers.get((int) index);
		int angle = m_szOrientInfo.get(index);
		if (false == pbSavedbuffer.m_bIsRotated) {
			pbSavedbuffer.m_bIsRotated = true;
			if (angle == 90 || angle == 270) {
				int temp = pbSavedbuffer.bufWidth;
				pbSavedbuffer.bufWidth = pbSavedbuffer.bufHeight;
				pbSavedbuffer.bufHeight = temp;
			}
		}
	}
}
