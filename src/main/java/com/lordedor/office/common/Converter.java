package com.lordedor.office.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.lordedor.office.service.HOfficeService;
import com.lordedor.office.service.common.HyperLinkInfo;
import com.lordedor.office.service.common.IConverter;

/**
 * Base class for converters implementing the IConverter interface
 */
public abstract class Converter implements IConverter {
	/**
	 * Set only by mCallback and cleared by finish or a lost connection. Every forwarding method
	 * checks it together with mHRpc, so calls made before the service connects return the method's
	 * default instead of reaching the core.
	 */
	public boolean isReady = false;
	/**
	 * Handed to the core's initialize once the connection succeeds. Each initialize overload
	 * overwrites it first, and the no-argument form forces false.
	 */
	public boolean isThumbnail = false;
	/**
	 * Filled with TAG by prepare during construction, so it stays empty only if getTagString
	 * returns an empty string.
	 */
	public String name = "";
	private String TAG = null;
	/**
	 * Created in the constructor, set to null when the service connection is lost, and rebuilt
	 * from mContext by the next initialize call.
	 */
	private RpcBase mHRpc = null;
	public HOfficeService.HOfficeListener mHOfficeLinstner = null;
	public HOfficeService.ResourceEnCrypt mResourceEnCrypt = null;

	/**
	 * getRpcCore and getTagString run from this superclass constructor, so subclass overrides
	 * execute before the subclass's own field initializers and must not rely on them. TAG is
	 * fetched before prepare because prepare copies it into name.
	 */
	public Converter(Context context, RpcBase.IServiceInitializeCallback callback) {
		this.mIServiceInitializeCallback = callback;
		this.mContext = context;
		
		mHRpc = getRpcCore(context);
		TAG = getTagString();
		
		// mCallback is an instance field initializer, which Java runs before this constructor
		// body, so prepare registers a non-null callback.
		prepare(context);
	}

	public void setHOfficeListener(HOfficeService.HOfficeListener HOfficeListener) {
		mHOfficeLinstner = HOfficeListener;
		
		// A listener set before the core exists is passed on when initialize creates the core.
		if(mHRpc != null) {
			mHRpc.setHOfficeListener(HOfficeListener);
		}
	}
	
	/**
	 * Both values are kept so that initialize can reapply them to a rebuilt core. The encryption
	 * resource, when present, selects the two-argument core method there.
	 */
	public void setHOfficeListener(HOfficeService.HOfficeListener HOfficeListener, HOfficeService.ResourceEnCrypt resource) {
		mHOfficeLinstner = HOfficeListener;
		mResourceEnCrypt = resource;
		
		if (mHRpc != null) {
			mHRpc.setHOfficeListener(HOfficeListener, resource);
		}
	}
	
	public abstract RpcBase getRpcCore(Context context);
	public abstract String getTagString();
	public abstract int getOfficeType();
	
	private void prepare(Context context) {
		this.name = TAG;
		
		if (this.mHRpc != null) {
			this.mHRpc.setServiceConnectCallback(mCallback);
		}
	}

	// Initializes the RPC core once the service is connected; failures are reported to the initialize callback
	private RpcBase.IServiceConnectCallback mCallback = new RpcBase.IServiceConnectCallback() {
		@Override
		public void run(boolean arg) {
			// On success this callback does not call mIServiceInitializeCallback itself. It passes
			// the callback to the core's initialize together with isThumbnail.
			if(arg) {
				if (mHRpc != null) {
					mHRpc.initialize(mIServiceInitializeCallback, isThumbnail);
					isReady = true;
				} else {
					isReady = false;
				}
			} else {
				// A lost connection drops the core after releasing its binding; the next
				// initialize() call builds a new one from the stored context.
				if (mHRpc != null) {
					mHRpc.finish();
				}
				mHRpc = null;
				isReady = false;
			}
			
			// Only failures are reported from here: a success with no core, or any lost
			// connection, yields run(getOfficeType(), false).
			if (mIServiceInitializeCallback != null) {
				if (isReady == false) {
					mIServiceInitializeCallback.run(getOfficeType(),isReady);
				}
			}
		}
	};
	
	public RpcBase.IServiceInitializeCallback mIServiceInitializeCallback;
	public void setServiceInitializeCallback(RpcBase.IServiceInitializeCallback iServiceInitializeCallback) {
		this.mIServiceInitializeCallback=iServiceInitializeCallback;
	}
	
	/**
	 * Both checks are needed because a lost connection nulls mHRpc, and finish clears isReady but
	 * keeps the core.
	 */
	public boolean isActive() {
		return (isReady) && (mHRpc != null);
	}
	
	public boolean isInstalled(){
		// Without a core, for example after a lost connection and before initialize, this reports
		// not installed rather than querying anything.
		return (this.mHRpc != null) ? this.mHRpc.isInstalled() : false;
	}

	private Context mContext;
	@Override
	public boolean initialize(boolean isThumbnail) {
		this.isThumbnail = isThumbnail;
		
		// Rebuilding re-registers mCallback and the stored listener, because a new core starts
		// with none of the earlier settings.
		if (mHRpc == null) {
			if (mContext != null) {
				mHRpc = getRpcCore(mContext);
				mHRpc.setServiceConnectCallback(mCallback);
				if (mResourceEnCrypt != null) {
					mHRpc.setHOfficeListener(mHOfficeLinstner, mResourceEnCrypt);
				} else if (mHOfficeLinstner != null) {
					mHRpc.setHOfficeListener(mHOfficeLinstner);
				}
			}
		}
		
		if (mHRpc != null) {
			if (mHRpc.isInstalled()) {
				// A true result is reported at once, but isReady is set only in mCallback.
				// Forwarding methods can therefore still return their defaults right after this
				// report.
				boolean retValue = mHRpc.requestBinding();
				// A false result from requestBinding sends no report from this method. The caller
				// then hears nothing unless mCallback later reports a failure.
				if(retValue){
					if (mIServiceInitializeCallback != null) {
						mIServiceInitializeCallback.run(getOfficeType(),retValue);
					}
				}
			} else {
				if (mIServiceInitializeCallback != null) {
					mIServiceInitializeCallback.run(getOfficeType(),false);
				}
			}
		} else {
			if (mIServiceInitializeCallback != null) {
				mIServiceInitializeCallback.run(getOfficeType(), false);
			}
		}
		
		// The result is always false, so callers must rely on mIServiceInitializeCallback, not on
		// this value, to learn the outcome.
		return false;
	}
	
	@Override
	public boolean initialize() {
		// Apart from forcing isThumbnail to false, this follows the same steps as
		// initialize(boolean).
		this.isThumbnail = false;
		
		if (mHRpc == null) {
			if (mContext != null) {
				mHRpc = getRpcCore(mContext);
				mHRpc.setServiceConnectCallback(mCallback);
				if (mResourceEnCrypt != null) {
					mHRpc.setHOfficeListener(mHOfficeLinstner, mResourceEnCrypt);
				} else if (mHOfficeLinstner != null) {
					mHRpc.setHOfficeListener(mHOfficeLinstner);
				}
			}
		}
		
		if (mHRpc != null) {
			if (mHRpc.isInstalled()) {
				boolean retValue = mHRpc.requestBinding();			
				if(retValue){
					if (mIServiceInitializeCallback != null) {
						mIServiceInitializeCallback.run(getOfficeType(),retValue);
					}
				}
			} else {
				if (mIServiceInitializeCallback != null) {
					mIServiceInitializeCallback.run(getOfficeType(),false);
				}
			}
		} else {
			if (mIServiceInitializeCallback != null) {
				mIServiceInitializeCallback.run(getOfficeType(), false);
			}
		}
		
		return false;
	}
	
	@Override
	public void unInitialize() {
		// Skipped while not ready, so an unInitialize before connection or after finish does
		// nothing.
		if (isReady && mHRpc != null) {
			mHRpc.unInitialize();
		}
	}
	
	
	@Override
	public int openDocument(String fileName, float offset, int viewWidth,
			int viewHeight) {
		// -10 marks a call made while not ready. It is distinct from the -1 default used by most
		// other int-returning methods here.
		int vlaue = -10;
		if (isReady && mHRpc != null) {
			vlaue = mHRpc.openDocument(fileName, offset, viewWidth, viewHeight);
		}
		return vlaue;
	}
	
	@Override
	public int openDocument(String fileName, float offset, int viewWidth,
			int viewHeight, String pass){
		int vlaue = -10;
		if (isReady && mHRpc != null) {
			vlaue = mHRpc.openDocument(fileName, offset, viewWidth, viewHeight, pass);
		}
		return vlaue;
	}

	@Override
	public int getTotalPageNum() {
		// Returns -1 when not ready. Any other value comes straight from the core.
		int value = -1;
		if (isReady && mHRpc != null) {
			value = mHRpc.getTotalPageNum();
		}
		return value;
	}

	@Override
	public Bitmap getPageBitmap(int viewWidth, int viewHeight, int position) {
		// Returns null when not ready, which callers must tell apart from a null the core itself
		// may return.
		Bitmap value = null;
		if (isReady && mHRpc != null) {
			value = mHRpc.getPageBitmap(viewWidth, viewHeight, position);
		}
		return value;
	}

	@Override
	public String getPathPageBitmap(int viewWidth, int viewHeight,
			int position, String path) {
		String value = null;
		if (isReady && mHRpc != null) {
			value = mHRpc.getPathPageBitmap(viewWidth, viewHeight, position, path);
		}
		return value;
	}

	@Override
	public String getPathPageBitmapIncOleLink(int viewWidth, int viewHeight,
			int position, String path) {
		String value = null;
		if (isReady && mHRpc != null) {
			value = mHRpc.getPathPageBitmapIncOleLink(viewWidth, viewHeight, position, path);
		}
		return value;
	}

	@Override
	public String getPathPageBitmap(int viewWidth, int viewHeight,
			int position, String path, int blackColorThreshold) {
		String value = null;
		if (isReady && mHRpc != null) {

			value = mHRpc.getPathPageBitmap(viewWidth, viewHeight, position, path,
					blackColorThreshold);
		}
		return value;
	}

	@Override
	public String getPathPageBitmap(int viewWidth, int viewHeight,
			int position, String path, int blackColorThreshold,
			int hyperlinkColorThreshold) {
		String value = null;
		if (isReady && mHRpc != null) {
			value = mHRpc.getPathPageBitmap(viewWidth, viewHeight, position, path,
					blackColorThreshold, hyperlinkColorThreshold);
		}
		return value;
	}


	@Override
	public boolean newDocument(int horizontalLength, int verticalLength) {
		// Returns false when not ready, the same result as a failed creation in the core.
		boolean value = false;
		if (isReady && mHRpc != null) {
			value = mHRpc.newDocument(horizontalLength, verticalLength);
		}
		return value;
	}

	@Override
	public int insertImage(int pageNum, String name, Bitmap image) {
		int value = -1;
		if (isReady && mHRpc != null) {
			value = mHRpc.insertImage(pageNum, name, image);
		}
		return value;
	}

	@Override
	public int insertHyperLinkInfo(int callpageNum, int index, int type,
			String url, Rect area) {
		int value = -1;
		if (isReady && mHRpc != null) {
			value = mHRpc.insertHyperLinkInfo(callpageNum, index, type, url, area);
		}
		return value;
	}

	@Override
	public int insertPageAfter(int position) {
		int value = -1;
		if (isReady && mHRpc != null) {
			value = mHRpc.insertPageAfter(position);
		}
		return value;
	}

	@Override
	public int saveDocument(String path) {
		int value = -1;
		if (isReady && mHRpc != null) {
			value = mHRpc.saveDocument(path);
		}
		return value;
	}

	@Override
	public String getSlideNoteString(int pageIndex) {
		String value = null;
		if (isReady && mHRpc != null) {
			value = mHRpc.getSlideNoteString(pageIndex);
		}
		return value;
	}

	@Override
	public String getSheetName(int pageIndex) {
		String value = null;
		if (isReady && mHRpc != null) {
			value = mHRpc.getSheetName(pageIndex);
		}
		return value;
	}
	@Override
	public HyperLinkInfo[] getHyperLinkInfo(int pageIndex) {
		HyperLinkInfo[] value = null;
		if (isReady && mHRpc != null) {
			value = mHRpc.getHyperLinkInfo(pageIndex);
		}
		return value;
	}
	
	@Override
	public void closeDocument() {
		// Ignored while not ready, so closing before the connection completes has no effect on the
		// core.
		if (isReady && mHRpc != null) {
			mHRpc.closeDocument();
		}
	}
	@Override
	public void finish() {
		// The core's finish also runs while its binding is still pending; the core unbinds only
		// once per bind, and isReady is cleared.
		if (isReady || mHRpc != null) {
			if (mHRpc != null) {
				mHRpc.finish();
			}
			isReady = false;
		}
	}

	@Override
	public int getSheetCount() {
		// The three sheet queries share -1 as the not-ready result.
		return (isReady && mHRpc != null) ? mHRpc.getSheetCount() : -1;
	}

	@Override
	public int getSheetNumOfPage(int pageNum) {
		return (isReady && mHRpc != null) ? mHRpc.getSheetNumOfPage(pageNum) : -1;
	}

	@Override
	public int getSheetPageOfPage(int pageNum) {
		return (isReady && mHRpc != null) ? mHRpc.getSheetPageOfPage(pageNum) : -1;
	}

	@Override
	public String toString() {
		// Depends only on the core existing, not on isReady, so a finished but retained core still
		// describes itself.
		return (mHRpc != null) ? mHRpc.toString() : TAG + " is not ready";
	}
	
	@Override
	public int cancel() {
		// Returns -1 when there is no ready core to cancel.
		return (isReady && mHRpc != null) ? mHRpc.cancel() : -1;
	}
}
