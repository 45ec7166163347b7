/*
 * Drives a single shared document engine: the constructor initialises it with the display size and
 * registers this object as its listener, and the engine's callbacks update the open-document state
 * and are forwarded to one delegate. openDocument, closeDocument and renderPage change local state
 * at once but post the engine call to a Handler, so the work runs later on that handler's looper.
 * A caller is expected to open a document, wait for onDocumentOpened (sent from
 * OnTotalLoadComplete), then call renderPage and receive the image file path through
 * onPageRendered. Each setDelegate call replaces the previous delegate, so only the latest one
 * hears callbacks.
 */
package com.samsung.groupcast.document;

import android.graphics.Bitmap;
import android.os.Handler;

import com.infraware.office.evengine.EvInterface;
import com.infraware.office.evengine.EvListener;
import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.application.Logger;

import java.io.File;

public class PolarisEngine
	implements EvListener.ViewerListener
{
	/**
	 * Callbacks forwarded from engine events: a completed load, a failed or refused load, and a
	 * printed page file.
	 */
	public interface PolarisEngineDelegate
	{
		public void onDocumentOpened( PolarisEngine engine, int pageCount );
		public void onDocumentOpenFailed( PolarisEngine engine );
		public void onPageRendered( PolarisEngine engine, String pagePath );
	}
	
	/**
	 * Created eagerly when the class is first used; the constructor is private, so every caller
	 * shares this one engine and its state.
	 */
	private static final PolarisEngine INSTANCE = new PolarisEngine();
	
	final static private boolean PERFORM_DEBUG_LOGGGING = true;
	final static private int POLARIS_NO_PAGE_MARGIN = 0;
	final static private int POLARIS_ONE_SLIDE = 1;
	final static private String POLARIS_NULL_FILE_PATH = null;
	final static private String POLARIS_NO_PAGE_BOUNDARY = null;
	
	private PolarisEngineDelegate mDelegate;
	private final EvInterface mPolaris;
	private final Handler mHandler = new Handler();
	/**
	 * Set only by OnTotalLoadComplete and cleared by openDocument and closeDocument; together with
	 * mDocumentPath it decides isDocumentOpened.
	 */
	private boolean mTotalLoadComplete;
	private int mPageCount;
	private String mDocumentPath;

	// documents with more pages than this are refused and closed
	private static final int MAX_NUMBER_TO_LOAD = 30;
	/**
	 * Set when OnPageMove reports more than MAX_NUMBER_TO_LOAD pages; reset only by openDocument,
	 * so it still reads true after the refusal closes the document.
	 */
	private boolean mMaxPageReached;
    
	public static PolarisEngine getPolarisEngineInstance()
	{
		return INSTANCE;
	}
	
	private PolarisEngine()
	{
		mPolaris = EvInterface.getInterface();
		int displayWidth = Environment.getDisplayWidth();
		int displayHeight = Environment.getDisplayHeight();
		int displayDpi = Environment.getDisplayDpi();
		// The engine is initialised with the screen metrics before this object is registered for
		// its callbacks.
		mPolaris.IInitialize( displayWidth, displayHeight, displayDpi );
		mPolaris.ISetListener( this );
	}
	
	public void setDelegate( PolarisEngineDelegate delegate )
	{
		mDelegate = delegate;
	}
	
	/**
	 * documentPath must not be null, since equals is called on it. Returns true only when the same
	 * path has finished loading; after closeDocument mDocumentPath is null, so the result is
	 * false.
	 */
	public boolean isDocumentOpened( String documentPath )
	{
		return ( documentPath.equals( mDocumentPath ) && mTotalLoadComplete );
	}

	public int getPageCount()
	{
		return mPageCount;
	}

	public String getDocumentPath()
	{
		return mDocumentPath;
	}
	
	/**
	 * No separate check is made here; the outcome reaches the delegate through the same open
	 * callbacks, onDocumentOpened or onDocumentOpenFailed.
	 */
	public void checkDrmDocument( String documentPath )
	{
		openDocument( documentPath );
	}

	public void openDocument( final String documentPath )
	{
		// State is reset before the open is posted, so isDocumentOpened is already false for every
		// path while the new load is pending.
		mDocumentPath = documentPath;
		mTotalLoadComplete = false;
		mPageCount = 0;
		mMaxPageReached = false;
		Logger.dx( getClass(), "openDocument" );
		
		// reset engine listener
		mPolaris.ISetListener( this );
		
		// The open runs on the handler's thread; its result comes back only through the listener
		// callbacks below.
		mHandler.post( new Runnable()
		{
			@Override
			public void run()
			{
				mPolaris.IOpen( documentPath,
						1,
						1,
						0,
						34,
						0,
						"",
						"",
						"" 	);
			}
		});
	}

	public void closeDocument()
	{
		// State is cleared at once while IClose runs later; mMaxPageReached is left as it is so a
		// caller can still read why the load ended.
		mDocumentPath = null;
		mTotalLoadComplete = false;
		mPageCount = 0;
		
		Logger.dx( getClass(), "closeDocument" );
		
		mHandler.post( new Runnable()
		{
			@Override
			public void run()
			{
				mPolaris.IClose();	
			}
		});
	}
	
	public void renderPage( final RenderPageParams params )
	{
		Logger.dx( getClass(), "renderPage", null, "params", params );
		
		mHandler.post( new Runnable()
		{
			@Override
			public void run()
			{
				final String workingDirectoryPath = params.getWorkingDirectoryPath();
				// The engine writes its printed page into the working directory, so the directory
				// is prepared before the print is started.
				createWorkingDirectory( workingDirectoryPath );
				
				// The params hold a zero-based index and the engine expects a one-based start
				// page: pageIndex 0 prints page 1.
				final int oneBasedPageIndexYeahYeah = ( params.getPageIndex() + 1 );
				mPolaris.ISetPrintEx(
						params.getDpi(), // Resolution
						oneBasedPageIndexYeahYeah, // Page Start
						POLARIS_ONE_SLIDE, // Number to print at once
						POLARIS_NULL_FILE_PATH,
						params.getFormat(), // File format  0:JPG 1:BMP 2:PNG
						POLARIS_NO_PAGE_MARGIN,
						POLARIS_NO_PAGE_BOUNDARY,
						workingDirectoryPath );
			}
		});
	}
	
	/**
	 * Failures here are only logged; the print that follows is still requested and its result
	 * arrives through OnPrintMode.
	 */
	private void createWorkingDirectory( String workingDirectoryPath )
	{
		Logger.dx( getClass(), "createWorkingDirectoryIfNeeded" );
		
		final File workingDirectoryFile = new File( workingDirectoryPath );
		if( !workingDirectoryFile.exists() )
		{
			boolean madeDirs = workingDirectoryFile.mkdirs();
			if( !madeDirs )
			{
				Logger.wx( getClass(), "createWorkingDirectoryIfNeeded",
						"creation of directory failed", "workingDirectoryPath", workingDirectoryPath );
			}
		}
		else if( !workingDirectoryFile.isDirectory() )
		{
			Logger.wx( getClass(), "createWorkingDirectoryIfNeeded", 
					"working directory exists but does not seem to be a directory",
					"workingDirectoryPath", workingDirectoryPath);
		}
	}	

	@Override
	public void OnProgressStart( int progressType )
	{
		Logger.dx( getClass(), "OnProgressStart",
				null, "progressType", progressType );
	}
	
	@Override	
	public void OnProgress( int progressType, int progressValue )
	{
		Logger.dx( getClass(), "OnProgress",
				null, "progressType", progressType, "progressValue", progressValue );
	}
	
	@Override	
	public void OnLoadComplete()
	{
		Logger.dx( getClass(), "OnLoadComplete" );
	}
	
	/**
	 * A failed load is reported to the delegate as a failed open; local state is not reset here.
	 */
	@Override
	public void OnLoadFail( int errorCode )
	{
		Logger.wx( getClass(), "OnLoadFail", null, "errorCode", errorCode );
		if( mDelegate != null )
		{
			mDelegate.onDocumentOpenFailed( this );
		}
	}

	@Override
	public void OnTerminate()
	{
		Logger.wx( getClass(), "OnTerminate" );
	}

	@Override
	public Bitmap GetBitmap( int width, int height )
	{
		Logger.dx( getClass(), "GetBitmap",
				null, "width", width, "height", height );
		// No bitmap is supplied; pages reach callers only as files through OnPrintMode.
		return null;
	}

	@Override
	public void OnDrawBitmap( int callId, int showAutomap )
	{
		Logger.dx( getClass(), "OnDrawBitmap",
				null, "callId", callId, "showAutomap", showAutomap );
	}

	@Override
	public void OnPrintedCount( int total )
	{
		Logger.dx( getClass(), "OnPrintedCount", null, "total", total );
	}
	
	/**
	 * The engine's path is passed on unchanged and may be null; RenderPageTask treats null as an
	 * error.
	 */
	@Override	
	public void OnPrintMode( String path )
	{
		Logger.dx( getClass(), "OnPrintMode", null, "path", path );
		
		if( mDelegate != null )
		{
			mDelegate.onPageRendered( this, path );
		}
	}
	
	@Override	
	public void OnPageMove( int iCurrent, int iTotal, int iErrorCode )
	{
		Logger.dx( getClass(), "OnPageMove", null, "current", iCurrent, "total", iTotal, "errorCode", iErrorCode );
		
		// A document with 31 pages is refused while one with 30 is kept: the delegate hears a
		// failed open first, then the close is posted.
		if( iTotal > MAX_NUMBER_TO_LOAD )
		{
			mMaxPageReached = true;
			if( mDelegate != null )
			{
				mDelegate.onDocumentOpenFailed( this );
			}
			closeDocument();
		}
	}
	
	public boolean isMaxPageReached()
	{
		return mMaxPageReached;
	}

	@Override
	public void OnCloseDoc()
	{
		Logger.dx( getClass(), "OnCloseDoc" );
	}
	
	@Override
	public void OnTotalLoadComplete()
	{
		// The page count is read from the engine's configuration only once the whole document has
		// loaded.
		final int pageCount = mPolaris.IGetConfig().nTotalPages;
		
		mTotalLoadComplete = true;
		mPageCount = pageCount;
		
		Logger.dx( getClass(), "onTotalLoadComplete", 
				"rendering page",
				"pageCount", pageCount );
		
		if( mDelegate != null )
		{
			mDelegate.onDocumentOpened( this, pageCount );
		}
	}
}
