/*
 * Wraps a bound remote office-document service behind the IConverter operations; each subclass
 * picks its document kind through getOfficeType. Callers first check isInstalled and call
 * requestBinding, and Android then calls onServiceConnected, which stores the service proxy and
 * reports through the connect callback. Most later calls (initialize, openDocument, page
 * rendering, save, close) forward to the proxy only when it is non-null, and otherwise return a
 * sentinel such as -1, -3, false or null. Most of them treat any exception as a lost service: they
 * call finalize(), which unbinds and clears the proxy, and some also report the failure to the
 * HOfficeListener. The proxy and the binding flags are shared by binder callbacks, caller threads
 * and the background threads that the async initialize forms start.
 */
package com.lordedor.office.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.lordedor.office.service.HOfficeService;
import com.lordedor.office.service.IEncryptInterface;
import com.lordedor.office.service.IHanOfficeService;
import com.lordedor.office.service.IServiceCallback;
import com.lordedor.office.service.common.HyperLinkInfo;
import com.lordedor.office.service.common.IConverter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RpcBase implements ServiceConnection, IConverter
{
	private static final String TAG = "RpcBase";

	/**
	 * Receives true from onServiceConnected and false from onServiceDisconnected.
	 */
	public interface IServiceConnectCallback
	{
		void run(boolean isConnected);
	}

	/**
	 * Receives the subclass's getOfficeType value and the service's initialization result, always
	 * on a background thread.
	 */
	public interface IServiceInitializeCallback
	{
		void run(int officeType, boolean result);
	}

	/**
	 * Must be set through setServiceConnectCallback before a connection completes, because both
	 * connection callbacks invoke it directly.
	 */
	private IServiceConnectCallback mCallback;
	
	private Context mContext = null;
	/**
	 * Set from the bindService result and again in onServiceConnected, and cleared on disconnect,
	 * finalize and finish; true can mean only that the bind request was accepted.
	 */
	private boolean mIsServiceBinded = false;
	/**
	 * Set only when bindService returns true. finish relies on it, not on mIsServiceBinded, to
	 * decide whether unbindService is still owed.
	 */
	private boolean mBindRequested = false;
	/**
	 * The remote proxy; null means no usable service, and every forwarding method checks it before
	 * calling.
	 */
	private IHanOfficeService mServiceImpl = null; 
	private HOfficeService.HOfficeListener mListener = null;
	private HOfficeService.ResourceEnCrypt mCryptCallback = null;
	
	/**
	 * Both stubs are built lazily once and then reused for every later document.
	 */
	private IServiceCallback mHyperLinkCallback = null;
	private IEncryptInterface mEncryptCallback = null;

    /**
     * Two lookup sources: the shared OfficeServiceInfo is preferred when it is non-empty and lists
     * the type as extractable; otherwise the per-type OfficePackageInfo supplies the package and
     * class.
     */
    private OfficePackageInfo mOfficePackageInfo = null;	
    private OfficeServiceInfo mOfficeServiceInfo = null;

    /**
     * Indexed by getOfficeType in OfficeTypeToString, so the type must lie in 0..4 or toString
     * throws.
     */
    private String[] OfficeTypeName = {"HCell","HShow","HWrite","Hwp","Pdf"};    

    /**
     * The constructor calls the abstract getOfficeType, so a subclass implementation runs before
     * that subclass's own fields are assigned and must not depend on them.
     */
    public RpcBase(Context context)
    {
        mContext = context;
        mOfficeServiceInfo = OfficeServiceInfo.getInstance(context);
        mOfficePackageInfo =  new OfficePackageInfo(context,getOfficeType());
        if(!mOfficePackageInfo.isActiveService()){
        }
    }

    private String OfficeTypeToString() {
        return OfficeTypeName[getOfficeType()];
    }

    private void debug_message(String header) {
    }
    
    public abstract int getOfficeType();  
    
    /**
     * Leaves mCryptCallback as it was; without the two-argument form, generateEncryptInterface
     * keeps returning null.
     */
    public void setHOfficeListener(HOfficeService.HOfficeListener listener) {
        mListener = listener;
    }

    public void setHOfficeListener(HOfficeService.HOfficeListener listener, HOfficeService.ResourceEnCrypt crypt_callback) {
        mListener = listener;
        mCryptCallback = crypt_callback;
    }

    public void setServiceConnectCallback(IServiceConnectCallback callback) {
        mCallback = callback;
    }

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mIsServiceBinded = true;
		mServiceImpl = IHanOfficeService.Stub.asInterface(service);
		mCallback.run(mIsServiceBinded);
		debug_message("onServiceConnected:: ");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mIsServiceBinded = false;
		mServiceImpl = null;
		mCallback.run(mIsServiceBinded);
		debug_message("onServiceDisconnected:: ");
	}
	
	/**
	 * Re-initializes the package info on every fallback check, so a service installed or removed
	 * after construction is picked up.
	 */
	public boolean isInstalled()
	{
	 	boolean is_installed = false;
	    int   office_type = getOfficeType();
	    
	    if (!mOfficeServiceInfo.isEmpty() && mOfficeServiceInfo.isExtractableDocument(office_type)) {
	        is_installed = true;
	    } else if (mOfficePackageInfo != null) {
            mOfficePackageInfo.initialize(mContext);
	        is_installed = mOfficePackageInfo.isActiveService();
	    }
				
	    return is_installed;
	}
	
	/**
	 * Can be true between an accepted bindService and the arrival of onServiceConnected, while the
	 * proxy is still null.
	 */
	public boolean isBinding()
	{
		return mIsServiceBinded;
	}
	
	// Returns true only if a live binding already existed before this request.
	public boolean requestBinding()
	{
		// Example: on a first call the flag is false, so false comes back even if binding
		// succeeds; after onServiceConnected a second call returns true and still calls
		// bindService again.
		boolean is_binding_already = false;
		int   office_type = getOfficeType();		
		String PackageName;
		String ServiceClassName;
		
        // Same source choice as isInstalled and toString, so the intent targets the service that
        // the installation check accepted.
        if (!mOfficeServiceInfo.isEmpty() && mOfficeServiceInfo.isExtractableDocument(office_type)) {
            PackageName = mOfficeServiceInfo.getPackageName(office_type);
            ServiceClassName = mOfficeServiceInfo.getClassName(office_type);         
        } else {
            PackageName = mOfficePackageInfo.getActiveServicePackageName();
            ServiceClassName = mOfficePackageInfo.getActiveServiceCalssName();
        }		
		
		// isInstalled runs here after the names are read, and in the fallback branch it
		// re-initializes the package info again.
		if(mContext!=null && PackageName != null && ServiceClassName != null && isInstalled() == true)
		{
			
			Intent intent = new Intent();
			intent.setClassName(PackageName, ServiceClassName);
			// Both the target class and its own package are set on the intent.
			intent.setPackage(PackageName);
			
			if(true == mIsServiceBinded && mServiceImpl != null)
			{
				is_binding_already = true;
			}
			
			try {
				// The result replaces mIsServiceBinded; true means only that the request was
				// accepted, and the proxy arrives later in onServiceConnected.
				mIsServiceBinded = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
				if (mIsServiceBinded) {
					mBindRequested = true;
				}
			} catch (Exception e) {
				// A thrown exception, for example a SecurityException, is logged with the target
				// names, and both flags keep their earlier values.
				Log.e(TAG, " requestBinding exception: e = " +e.getMessage() + " PackageName = " + PackageName + " ServiceName = " + ServiceClassName);
			}
		}
		return is_binding_already;
	}

    @Override
	public boolean initialize() {
		boolean ret = false;
		if(mServiceImpl != null) {
			try {
				ret = mServiceImpl.initialize();
			} catch (Exception e) {
				e.printStackTrace();  
				finalize();
			}			
		}	
		return (ret ? true : false);		
	}

    @Override
    public boolean initialize(boolean sd_save) {
        boolean ret = false;
        if(mServiceImpl != null) {
            try {
                ret = mServiceImpl.initializeE(sd_save);
            } catch (Exception e) {
                e.printStackTrace();
                finalize();
            }
        }
        return (ret ? true : false);
    }

	/**
	 * Runs initializeE on a new thread and reports the result through callback, which may be null.
	 * If mServiceImpl is null, the callback receives false. Unlike the synchronous forms, a
	 * RemoteException here does not call finalize().
	 */
	public void initialize(final IServiceInitializeCallback callback, final boolean sd_save) {
		// This local shadows the connect-callback field, so the thread reports to the parameter
		// and not to the connection callback.
		final IServiceInitializeCallback mCallback = callback;
		final boolean thumbnail = sd_save;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					boolean ret = false;
					// The field is read once into a local, so a finalize on another thread that
					// nulls mServiceImpl cannot turn the call into a NullPointerException.
					IHanOfficeService service = mServiceImpl;
					if (service != null) {
						ret = service.initializeE(thumbnail);
					}
					if(mCallback != null) {
						mCallback.run(getOfficeType(), ret);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Same pattern as the sd_save form but calls the remote initialize(); a RemoteException is
	 * only printed and the callback is skipped.
	 */
	public void initialize(final IServiceInitializeCallback callback) {
		final IServiceInitializeCallback mCallback = callback;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					boolean ret = false;
					IHanOfficeService service = mServiceImpl;
					if (service != null) {
						ret = service.initialize();
					}
					if(mCallback != null) {
						mCallback.run(getOfficeType(), ret);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	@Override	
	public void unInitialize() {
		if(mServiceImpl != null) {
			try {
				mServiceImpl.unInitialize();
			} catch (Exception e) {
				e.printStackTrace();
				finalize();
			}
		}		
	}

	/**
	 * The stub reads mListener when each event arrives, so a listener set after the stub is built
	 * still receives events.
	 */
	public IServiceCallback  generateHyperLinkCallback()
	{
		if (null == mHyperLinkCallback) {
			mHyperLinkCallback = new IServiceCallback.Stub() {

				@Override
				public void onHyperLink(Map result) throws RemoteException {
					try {
						if(mListener != null) {
							@SuppressWarnings("unchecked")
							HashMap<String, Object> hmap = (HashMap<String, Object>) result;

							// Expects a HashMap holding a List of HyperLinkInfo under this key;
							// any other shape throws ClassCastException, which is caught below. An
							// empty list still reaches the listener as an empty array.
							List<HyperLinkInfo> list = (List<HyperLinkInfo>) hmap.get("com.lordedor.office.hyperlink.info");

							if(list!=null) {
								HyperLinkInfo[] arrayInfo = new HyperLinkInfo[list.size()];
								for(int i=0 ; i < list.size() ; i++){
									arrayInfo[i] = (HyperLinkInfo)list.get(i);
								}
								mListener.onHyperLinkInfo(arrayInfo);
							}
						}
					} catch (Exception e) {
						// The exception is logged and not rethrown across the binder.
						Log.e(TAG,"Exception e = " + e.getMessage());
					}
				}
			};
		}
		return mHyperLinkCallback;
	}

	/**
	 * Returns null until a crypt callback has been supplied; once built, the stub forwards to
	 * whatever mCryptCallback holds at call time.
	 */
	public IEncryptInterface generateEncryptInterface() {
		if (null == mEncryptCallback && null!= mCryptCallback) {
			mEncryptCallback = new IEncryptInterface.Stub() {
				@Override
				public String EnCrypt(Bitmap bitmap, String savepath) throws RemoteException {
					return mCryptCallback.enCrypt(bitmap, savepath);
				}
				
				@Override
				public Bitmap DeCrypt(String srcpath, int sampleSize, int num) throws RemoteException {
					return mCryptCallback.deCrypt(srcpath, sampleSize, num);
				}
				
			};
		}
		return mEncryptCallback;
	}
	
	@Override
	public int openDocument(String Path, float zoom, int pageHeight, int type) {
		int openValue = -3;
		if(mServiceImpl != null) {
			try {
				IServiceCallback callback = generateHyperLinkCallback();
				IEncryptInterface crypt_interface = generateEncryptInterface();
				mServiceImpl.registerCallback(callback, crypt_interface);
				openValue = mServiceImpl.openDocument(Path, zoom, pageHeight, type);
			} catch (Exception e) {
				e.printStackTrace();
				finalize();
				if(mListener != null) {
					mListener.onOpenDocument(false);
				}
			}	
		}	
		return openValue;
	}

	@Override
	public void closeDocument() {
		if(mServiceImpl != null) {
			try {
				mServiceImpl.closeDocument();
				mServiceImpl.unregisterCallback();
			} catch (Exception e) {
				e.printStackTrace();
				finalize();
			}
		}		
	}

	@Override
	public int getTotalPageNum() {
		int totalPageNum = -1;
		if(mServiceImpl != null) {
			try {
				totalPageNum = mServiceImpl.getTotalPageNum();
			} catch (Exception e) {
				e.printStackTrace();
				finalize();
			}			
		}
		return totalPageNum;
	}	

	@Override
	public Bitmap getPageBitmap(int inWidth, int inHeight, int pageNum) {
		if(mServiceImpl != null)
		{
			try {
				return mServiceImpl.getPageBitmap(inWidth, inHeight, pageNum);
			} catch (Exception e) {
				e.printStackTrace();	
				finalize();
				if(mListener != null) {
				    mListener.onLoadPage(pageNum, null, null, -1, -1);
				}
			}
		}	
		return null;
	}
	
	@Override
	public String getPathPageBitmap(int inWidth, int inHeight, int pageNum, String path) {
		if(mServiceImpl != null)
		{
			try {
				return mServiceImpl.getPathPageBitmap(inWidth, inHeight, pageNum, path);
			} catch (Exception e) {
				e.printStackTrace();
				finalize();
				if(mListener != null) {
				    mListener.onLoadPage(pageNum, null, null, -1, -1);
				}
			}
		}
		return null;
	}
	
	@Override
	public String getPathPageBitmapIncOleLink(int inWidth, int inHeight, int pageNum, String file_path) {
		if(mServiceImpl != null)
		{
			try {
				return mServiceImpl.getPathPageBitmapIncOleLink(inWidth, inHeight, pageNum, file_path);
			} catch (Exception e) {
				e.printStackTrace();
				finalize();
				if(mListener != null) {
				    mListener.onLoadPage(pageNum, null, null, -1, -1);
				}
			}
		}
		return null;
	}
	
	@Override
	public String getPathPageBitmap(int inWidth, int inHeight, int pageNum, String path,int backColor) {
		if(mServiceImpl != null)
		{
			try {
				return mServiceImpl.getPathPageBitmapWithColor(inWidth, inHeight, pageNum, path,backColor);
			} catch (Exception e) {
				e.printStackTrace();
				finalize();
				if(mListener != null) {
				    mListener.onLoadPage(pageNum, null, null, -1, -1);
				}
			}
		}
		return null;
	}
	
	@Override
	public String getPathPageBitmap(int inWidth, int inHeight, int pageNum, String path, int imgFlag,int quality) {
		if(mServiceImpl != null)
		{
			try {
				return mServiceImpl.getPathPageBitmapImgType(inWidth, inHeight, pageNum, path, imgFlag, quality);
			} catch (Exception e) {
				e.printStackTrace();
				finalize();
				if(mListener != null) {
				    mListener.onLoadPage(pageNum, null, null, -1, -1);
				}
			}
		}
		return null;
	}
	
	@Override
	public boolean newDocument(int mode, int type) {
		boolean ret = false;
		if(mServiceImpl != null) {
			try {
				IEncryptInterface crypt_interface = generateEncryptInterface();
				mServiceImpl.registerCallback(null, crypt_interface);
				ret = mServiceImpl.newDocument(mode, type);
			} catch (Exception e) {
				e.printStackTrace();
				finalize();
				if(mListener != null) {
					mListener.onNewDocument(false);
				}
			}
		}
		return ret;
	}

	@Override
	public int insertImage(int pageNum, String path, Bitmap bmp) {
		int ret = -1;
		if(mServiceImpl != null) {
			try {
				ret = mServiceImpl.insertImage(pageNum, path, bmp);
			} catch (Exception e) {
				e.printStackTrace();
				finalize();
				if(mListener != null) {
				    mListener.onInsertImage(-1);
				}
			}
		}
		return ret;
	}

	@Override
	public int insertHyperLinkInfo(int imgPageNum, int type, int fileType,
            String path, Rect bounds) {
		int ret = -1;
		if(mServiceImpl != null) {
			try {
				ret = mServiceImpl.insertHyperLinkInfo(imgPageNum, type, fileType, path, bounds);
			} catch (Exception e) {
				e.printStackTrace();
				finalize();
				if(mListener != null) {
					mListener.onInsertHyperLink(-1);
				}
			}
		}
		return ret;
	}
	
	@Override
	public int insertPageAfter(int mode) {
		int ret = -1;
		if(mServiceImpl != null) {
			try {
				ret = mServiceImpl.insertPageAfter(mode);
			} catch (Exception e) {
				e.printStackTrace();
				finalize();
				if(mListener != null) {
					mListener.onInsertPage(-1);
				}
			}		
		}
		return ret;
	}

	@Override
	public void finalize() {
		Log.e(TAG, " finalize()");		
		finish();
		mServiceImpl = null;
		mIsServiceBinded = false;
	}
	
	@Override
	public int saveDocument(String save_path) {
		int ret = -1;
		if(mServiceImpl != null) {
			try {
				boolean retval = mServiceImpl.saveDocument(save_path);
				if (retval) {
					ret = 0;
				} else {
					ret = -1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				finalize();
				if(mListener != null) {
				    mListener.onSaveDocument(ret);
				}
			}
		}
		return ret;
	}
	
	@Override
	public String getSlideNoteString(int page_number) {
		String ret = null;
		if(mServiceImpl != null) {
			try {
				ret = mServiceImpl.getSlideNoteString(page_number);
			} catch (Exception e) {
				e.printStackTrace();
				finalize();
			}
		}
		
		return ret;
	}

	@Override
	public String getSheetName(int sheet_number) {
		String ret = null;
		if(mServiceImpl != null) {
			try {
				ret = mServiceImpl.getSheetName(sheet_number);
			} catch (Exception e) {
				e.printStackTrace();
				finalize();
			}
		}
		return ret;
	}

    @Override
    public HyperLinkInfo[] getHyperLinkInfo(int page_num){
	    HyperLinkInfo[] ret = null;
        try {
            if(mServiceImpl != null) {
                @SuppressWarnings("rawtypes")
                Map object = null;

                object = mServiceImpl.getHyperLinkInfo(page_num);

                if(object!=null)	{
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> hmap = (HashMap<String, Object>) object;
                    List<HyperLinkInfo> list = (List<HyperLinkInfo>) hmap.get("com.lordedor.office.hyperlink.info");

                    if(list!=null)	{
                        HyperLinkInfo[] arrayInfo = new HyperLinkInfo[list.size()];
                        for(int i=0 ; i < list.size() ; i++)   arrayInfo[i] = (HyperLinkInfo)list.get(i);

                        ret = arrayInfo;
                    }
                }
            }

        }catch(Exception e) {
            e.printStackTrace();
        }
	    return ret;
    }

	@Override
	public void finish() {
		// Unbinds whenever a successful bind request is outstanding, so a second call does
		// nothing. The flags are cleared even if unbindService throws, so a failed unbind is
		// never retried.
		if (mContext != null && mBindRequested)
		{
			try
			{
				mContext.unbindService(this);
				mIsServiceBinded = false;
				mBindRequested = false;
			}
			catch (Exception e) {
			    mIsServiceBinded = false;
			    mBindRequested = false;
				Log.e(TAG, " unbindService exception: e = " +e.getMessage());
			}
		}
	}
	
	@Override
	public int getSheetCount() {	int ret = -1;
	if(mServiceImpl != null) {
			try {
				ret = mServiceImpl.getSheetCount();
			} catch (Exception e) {
				e.printStackTrace();
				finalize();
			}
		}
		return ret;
	}

	@Override
	public int getSheetPageOfPage(int page_number) {
		int ret = -1;
		if(mServiceImpl != null) {
			try {
				ret = mServiceImpl.getSheetPageOfPage(page_number);
			} catch (Exception e) {
				e.printStackTrace();
				finalize();
			}
		}
		
		return ret;
	}

	@Override
	public int getSheetNumOfPage(int page_number) {
		int ret = -1;
		if(mServiceImpl != null) {
			try {
				ret = mServiceImpl.getSheetNumOfPage(page_number);
			} catch (Exception e) {
				e.printStackTrace();
				finalize();
			}
		}
		return ret;
	}

	@Override
	public int openDocument(String Path, float zoom, int pageHeight, int type,
			String pwd) {
		int openValue = -3;
		if(mServiceImpl != null) {
			try {
				IServiceCallback callback = generateHyperLinkCallback();
				IEncryptInterface crypt_interface = generateEncryptInterface();
				mServiceImpl.registerCallback(callback, crypt_interface);
				openValue = mServiceImpl.openEncryptDocument(Path, zoom, pageHeight, type, pwd);
			} catch (Exception e) {
				e.printStackTrace();
				finalize();
				if(mListener != null) {
					mListener.onOpenDocument(false);
				}
			}	
		}	
		return openValue;	
	}

	@Override
	public String toString(){
		 StringBuilder sb = new StringBuilder();
		 sb.append(OfficeTypeToString());
		 
		 if (isInstalled()) {
		 	sb.append(": installed");
		    int   office_type = getOfficeType();
		    
		    if (!mOfficeServiceInfo.isEmpty() && mOfficeServiceInfo.isExtractableDocument(office_type)) {
				sb.append("\n pacakge name = "+mOfficeServiceInfo.getPackageName(office_type)+"\n service class = "+mOfficeServiceInfo.getClassName(office_type)+"\n version = "+mOfficeServiceInfo.getVersion(office_type));
			} else {
				sb.append("\n pacakge name = "+mOfficePackageInfo.getActiveServicePackageName()+"\n service class = "+mOfficePackageInfo.getActiveServiceCalssName()+"\n version = "+mOfficePackageInfo.getActiveServicePackageVersionName());
			}
		 } else {
		 	sb.append(": not installed");
		 }

		 return sb.toString();
	}	
	
	@Override
	public int cancel() {
		  int ret = -1;
		  if(mServiceImpl != null) {
				try {
					ret = mServiceImpl.cancel();
				} catch (Exception e) {
					e.printStackTrace();
					finalize();
				}
		  }
		  return ret;
	}

	
}
