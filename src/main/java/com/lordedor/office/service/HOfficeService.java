/*
 * Wraps a document converter behind an asynchronous callback API: each public request packs its
 * arguments into an AsyncParameter, starts a new AsyncService task, and reports the outcome
 * through the HOfficeListener. AsyncService calls the ConverterManager on a worker thread and then
 * calls back on the UI thread. Cancel requests, the current task reference, the most recent bitmap
 * and the encrypt-open policy are shared state between the request methods and the task.
 * initialize must be called first, because the listener is stored there and the converter's RPC
 * side is started there; finalize releases everything.
 */
package com.lordedor.office.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.lordedor.office.common.ConverterManager;
import com.lordedor.office.common.OfficePackageInfo;
import com.lordedor.office.common.OfficeServiceInfo;
import com.lordedor.office.common.RpcBase;
import com.lordedor.office.download.OfficeDownloadService;
import com.lordedor.office.security.EncryptDocumentPolicy;
import com.lordedor.office.service.common.HyperLinkInfo;

public class HOfficeService {
	/**
	 * Error codes written through setLastError or read back through getLastError; zero means
	 * success and every failure is negative.
	 */
	public static final int ERR_NONE = 0;
	public static final int ERR_NOT_READY = -1;
	public static final int ERR_INIT_FAIL = -2;
	public static final int ERR_UNKNOWN_FAIL = -3;
	public static final int ERR_USER_CACEL = -4;
	public static final int ERR_FAIL = -5;
	public static final int ERR_OPEN_UNKNOWN_FAIL = -10;
	public static final int ERR_OPEN_DRM_FAIL = -11;
	public static final int ERR_OPEN_PASSWORD_FAIL = -12;
	public static final int ERR_OPEN_DAMAGED_DOCUMENT_FAIL = -13;
	public static final int ERR_OPEN_PASSWORD_FAIL_BLOCKING = -14;

	/**
	 * Document kinds are single bits so several can be ORed into one mask; EX_DOC_TYPE_ALL is
	 * 1|2|4|8|16 = 0x1F.
	 */
	public static final int EX_DOC_TYPE_UNKNOWN = 0x0000;
	public static final int EX_DOC_TYPE_CELL = 0x0001;
	public static final int EX_DOC_TYPE_SHOW = 0x0002;
	public static final int EX_DOC_TYPE_WRITE = 0x0004;
	public static final int EX_DOC_TYPE_HWP = 0x0008;
	public static final int EX_DOC_TYPE_PDF = 0x0010;
	public static final int EX_DOC_TYPE_ALL = 0x001F;
	/**
	 * Hyperlink kind codes, from 1 to 6.
	 */
	public static final int HYPERLINK_BOOKMARK = 1;
	public static final int HYPERLINK_URL = 2;
	public static final int HYPERLINK_EMAIL = 3;
	public static final int HYPERLINK_GOTO_PAGE = 4;
	public static final int HYPERLINK_EXTERNAL_FILE = 5;
	public static final int HYPERLINK_EMBEDDED_FILE = 6;

	/**
	 * Output formats for the imgType overload of getPageBitmapAsync; IMG_TYPE_PNG takes the plain
	 * or colour path instead of the typed one.
	 */
	public static final int IMG_TYPE_PNG = 0;
	public static final int IMG_TYPE_JPG = 1;

	/**
	 * Request kinds carried in AsyncParameter.function_type; doInBackground and onPostExecute both
	 * branch on these.
	 */
	private static final int ASYNC_FUN_TYPE_OPEN_DOCUMENT = 0;
	private static final int ASYNC_FUN_TYPE_GET_PAGEBITMAP = 1;
	private static final int ASYNC_FUN_TYPE_GET_HYPERLINK = 2;
	private static final int ASYNC_FUN_TYPE_NEW_DOCUMENT = 3;
	private static final int ASYNC_FUN_TYPE_SET_PAGEBITMAP = 4;// 이미지삽입
	private static final int ASYNC_FUN_TYPE_SET_HYPERLINK = 5;// 하이퍼링크삽입
	private static final int ASYNC_FUN_TYPE_ADD_PAGEAFTER = 6;// 페이지 추가
	private static final int ASYNC_FUN_TYPE_SAVE_DOCUMENT = 7;// 저장
	private static final int ASYNC_FUN_TYPE_GET_PATH_PAGEBITMAP = 8;
	private static final int ASYNC_FUN_TYPE_SET_PAGEBITMAP_ENCRYPT = 9;// 암호화
																		// 이미지삽입
	private static final int ASYNC_FUN_TYPE_GET_PAGEBITMAP_WITH_COLOR = 10;
	private static final int ASYNC_FUN_TYPE_OPEN_ENCRYPT_DOCUMENT = 11;
	private static final int ASYNC_FUN_TYPE_GET_PATH_PAGEBITMAP_INC_OLE = 12;
	private static final int ASYNC_FUN_TYPE_GET_PATH_PAGEBITMAP_TYPE = 13;

	/**
	 * Indexes into AVALIBLE_DOC, in the same order, so entry i names the converter for the bit
	 * AVALIBLE_DOC[i].
	 */
	private static final int[] CHECK_DOC = { 0, 1, 2, 3, 4 };
	/**
	 * Bit for each checked document kind; the index matches CHECK_DOC, so index 2 yields
	 * EX_DOC_TYPE_SHOW.
	 */
	private static final int AVALIBLE_DOC[] = {
			EX_DOC_TYPE_CELL, // 1
			EX_DOC_TYPE_SHOW, // 2
			EX_DOC_TYPE_WRITE, // 4
			EX_DOC_TYPE_HWP, // 8
			EX_DOC_TYPE_PDF, // 16
	};

	private static final String TAG = "HOfficeService";
	private static final String VERSION = "VeRsIoN-140515-1.20-release";
	private static final String VIEWER_MIN_VERSION = "9.50.0.1416";
	/**
	 * Static, so one instance's initialization result is seen by all instances; the initialize
	 * callback overwrites it.
	 */
	private static boolean isReady = false;// Viewer init Ok
	/**
	 * This is static, so one instance's page bitmap is visible to every other instance.
	 */
	static Bitmap mBitmap;

	// HOfficeListener Listener
	public interface HOfficeListener {
		/**
		 * Called with the initialize callback's result, or with the current isReady when no
		 * converter exists.
		 */
		public void onInitialize(boolean isSuccess);

		public void onOpenDocument(boolean isSuccess);

		/**
		 * bmp is set only for in-memory rendering and imgPath only for file rendering; a cancelled
		 * request passes a null bitmap, a null path and -1 for both sheet values.
		 */
		public void onLoadPage(int pageNum, Bitmap bmp, String imgPath,
				int sheetIdx, int sheetPageIdx);

		/**
		 * Receives whatever getHyperLinkInfo returned, which may be null.
		 */
		public void onHyperLinkInfo(HyperLinkInfo[] info);

		public void onNewDocument(boolean isSuccess);// 새문서

		/**
		 * nReturn is the converter's insertImage code, or -1 when the request was cancelled.
		 */
		public void onInsertImage(int nReturn);// 이미지삽입

		public void onInsertHyperLink(int nReturn);// 하이퍼링크삽입

		public void onInsertPage(int nReturn);// 페이지추가

		public void onSaveDocument(int nReturn);// 저장
	}

	/**
	 * Given to the converter by the initialize overloads that take it, together with the listener.
	 */
	public interface ResourceEnCrypt {
		/*
		 * 입력된 Bitmap 데이터를 암호화 처리하여 암호화 파일을 저장하고 경로를 리턴하세요
		 */
		public String enCrypt(Bitmap bmp, String filename);

		/*
		 * imgPath의 경로의 복호화하여 reqWidth reqHeight크기로 조절한 비트맵을 리턴하세요
		 */
		public Bitmap deCrypt(String imgPath, int reqWidth, int reqHeight);
	}

	// Call Back Listener
	private HOfficeListener mListener = null;
	/**
	 * Held only so it can be handed to the converter and dropped in finalize.
	 */
	private ResourceEnCrypt mIEnCryptFunction = null;
	/**
	 * Does all document work; it is null only after finalize, and every use checks for that.
	 */
	private ConverterManager mConverterManager = null;	
	/**
	 * Gates each open request before a task starts and receives the result of each password open.
	 */
	private EncryptDocumentPolicy mPolicyManager = null;
	/**
	 * Shared instance; when it is non-empty it decides which document kinds are available.
	 */
	private OfficeServiceInfo mOfficeServiceInfo = null;

	/**
	 * Every callback overwrites the static isReady, but only func_type 5 forwards the result to
	 * onInitialize.
	 */
	private RpcBase.IServiceInitializeCallback mIServiceInitializeCallback = new RpcBase.IServiceInitializeCallback() {
		@Override
		public void run(int func_type, boolean isSucess) {
			isReady = isSucess;
			if (func_type == 5) {
				if (mListener != null) {
					mListener.onInitialize(isReady);
				}
			}
		}
	};

	/**
	 * The most recently started task; cancel() and finalize() act only on this one.
	 */
	private AsyncService mAsyncTask = null;
	/**
	 * Set by cancel() and finalize() and cleared by executeAsyncTask; both AsyncService phases
	 * check it, so a task that is running sees a cancel made before it finishes.
	 */
	private boolean mTaskRunningCancel = false;
	/**
	 * Bitmap this instance last gave its listener, compared with the shared mBitmap in finalize.
	 */
	private Bitmap mOwnBitmap = null;

	private String getAsyncTaskFunctionName(int type) {
		String ret = "unKnown-function";
		switch (type) {
		case ASYNC_FUN_TYPE_OPEN_DOCUMENT:
			ret = "openDocumentAsync";
			break;
		case ASYNC_FUN_TYPE_OPEN_ENCRYPT_DOCUMENT:
			ret = "openDocumentAsync:encrypt document";
			break;
		case ASYNC_FUN_TYPE_GET_PAGEBITMAP:
			ret = "getPageBitmapAsync";
			break;
		case ASYNC_FUN_TYPE_GET_HYPERLINK:
			ret = "getPageHyperLinkInfoAsync";
			break;
		case ASYNC_FUN_TYPE_NEW_DOCUMENT:
			ret = "newDocumentAsync";
			break;
		case ASYNC_FUN_TYPE_SET_PAGEBITMAP:
			ret = "insertImageAsync";
			break;
		case ASYNC_FUN_TYPE_SET_PAGEBITMAP_ENCRYPT:
			ret = "insertImageAsync:encrypt";
			break;
		case ASYNC_FUN_TYPE_SET_HYPERLINK:
			ret = "insertHyperLinkInfoAsync";
			break;
		case ASYNC_FUN_TYPE_ADD_PAGEAFTER:
			ret = "insertPageAfterAsync";
			break;
		case ASYNC_FUN_TYPE_SAVE_DOCUMENT:
			ret = "saveDocumentAsync";
			break;
		case ASYNC_FUN_TYPE_GET_PATH_PAGEBITMAP:
			ret = "getPageBitmapPath";
			break;
		case ASYNC_FUN_TYPE_GET_PATH_PAGEBITMAP_TYPE:
			ret = "getPageBitmapPath:with img type";
			break;
		case ASYNC_FUN_TYPE_GET_PAGEBITMAP_WITH_COLOR:
			ret = "getPageBitmapPath:with color";
			break;
		case ASYNC_FUN_TYPE_GET_PATH_PAGEBITMAP_INC_OLE:
			ret = "getPageBitmapPath: include OleLink";
			break;
		}
		return ret;
	}

	/**
	 * One carrier for every request kind: each constructor fills only the fields its kind reads,
	 * and doInBackground writes result, bmp, imgPath, hyper and the sheet values back into the
	 * same object for onPostExecute.
	 */
	class AsyncParameter {
		/**
		 * The unused String parameter gives this overload a different signature from (type, width,
		 * height, page), which has the same four ints.
		 */
		AsyncParameter(int type, int width, int height, int doc_type,
				String dummy) {
			function_type = type;
			this.width = width;
			this.height = height;
			this.doc_type = doc_type;
		}

		AsyncParameter(int type, String filePath) {
			function_type = type;
			this.filePath = filePath;
		}

		AsyncParameter(int type, int page) {
			function_type = type;
			this.page = page;
		}

		AsyncParameter(int type, int w, int h) {
			function_type = type;
			width = w;
			height = h;
		}
		
		AsyncParameter(int type, int width, int height, int page) {
			function_type = type;
			this.width = width;
			this.height = height;
			this.page = page;
		}

		AsyncParameter(int type, int page, String path, Bitmap bmp) {
			function_type = type;
			this.page = page;
			imgPath = path;
			this.bmp = bmp;
		}

		AsyncParameter(int type, int page, String path, Bitmap bmp,
				boolean decrypt) {
			function_type = type;
			this.page = page;
			imgPath = path;
			this.bmp = bmp;
			this.decrypt = decrypt;
		}

		/**
		 * The second int, named linktype here, is stored in page, which doInBackground passes as
		 * insertHyperLinkInfo's second argument; insertHyperLinkInfoAsync fills it with its page
		 * argument.
		 */
		AsyncParameter(int type, int callpage, int linktype, int _linkType,
				String _target, Rect _bounds) {
			function_type = type;
			callPage = callpage;
			page = linktype;
			linkType = _linkType;
			target = _target;
			bounds = _bounds;
		}

		/**
		 * color is 0 for the plain path and include-OLE requests, and bgColor for the coloured
		 * one.
		 */
		AsyncParameter(int type, int width, int height, int page, String path,
				int color) {
			function_type = type;
			this.width = width;
			this.height = height;
			this.page = page;
			imgPath = path;
			this.color = color;
		}

		AsyncParameter(int type, int width, int height, int page, String path,
				int color, int imgType) {
			function_type = type;
			this.width = width;
			this.height = height;
			this.page = page;
			imgPath = path;
			this.color = color;
			this.imgType = imgType;
		}

		AsyncParameter(int type, String path, float zoomRatio, int width,
				int height) {
			function_type = type;
			filePath = path;
			this.zoomRatio = zoomRatio;
			this.width = width;
			this.height = height;
		}
		
		/**
		 * Same as the overload above, plus the password used by the encrypted open.
		 */
		AsyncParameter(int type, String path, float zoomRatio, int width,
				int height, String password) {
			function_type = type;
			filePath = path;
			this.zoomRatio = zoomRatio;
			this.width = width;
			this.height = height;
			this.password = password;
		}

		// 모든 Async funciton parameter로 사용될 변수
		HyperLinkInfo[] hyper;
		int page = 0;
		int width = 0;
		int height = 0;
		/**
		 * Defaults to 0, but doInBackground sets it to -1 before any work, so only an explicit
		 * success or a converter code replaces that.
		 */
		int result = 0;
		String imgPath;
		String filePath;
		float zoomRatio;	
		String password;

		int callPage = 0;
		int linkType = 0;
		String target;
		Rect bounds;

		int function_type = 0;
		int doc_type = 0;
		Bitmap bmp = null;
		/**
		 * Filled only after a page renders; for example, page 7 of a workbook stores the sheet
		 * that page belongs to and its page within that sheet.
		 */
		int sheetNumOfPage = 0;
		int sheetPageOfPage = 0;
		boolean decrypt = false;
		int color;
		int imgType = 0;
	}

	// AsyncTask
	// Params, the type of the parameters sent to the task upon execution.
	// Progress, the type of the progress units published during the background
	// computation.
	// Result, the type of the result of the background computation.

	class AsyncService extends AsyncTask<AsyncParameter, Void, AsyncParameter> {
		@Override
		protected AsyncParameter doInBackground(AsyncParameter... param) {
			int func_type = param[0].function_type;
			// A cancel before the work starts records ERR_USER_CACEL and returns the parameter
			// unchanged; onPostExecute then takes its cancelled branch.
			if ( isCancelled() || mTaskRunningCancel == true) {
				if (mConverterManager != null) {
					mConverterManager.setLastError(ERR_USER_CACEL);
				}
				return param[0];
			}

			// Failure is the default; the open and new requests set 0 only when the converter
			// returns true, and the insert and save requests keep the converter's own code.
			param[0].result = -1;

			if (func_type == ASYNC_FUN_TYPE_OPEN_DOCUMENT) {
				if (mConverterManager != null) {
					String path = param[0].filePath;
					float z = param[0].zoomRatio;

					boolean ret = mConverterManager.openDocument(path, z,
							param[0].width, param[0].height);

					if (ret == true) {
						param[0].result = 0;
					}
				}
			}else if (func_type == ASYNC_FUN_TYPE_OPEN_ENCRYPT_DOCUMENT) {
				if (mConverterManager != null) {
					
					boolean ret = mConverterManager.openDocument(param[0].filePath, 
						param[0].zoomRatio, param[0].width, param[0].height, param[0].password);
					if(ret == true){
						param[0].result = 0;
					}
				}
			}
			else if (func_type == ASYNC_FUN_TYPE_GET_PAGEBITMAP) {
				if (mConverterManager != null) {
					// A null bitmap leaves result at -1 and skips the sheet lookups.
					param[0].bmp = mConverterManager.getPageBitmap(param[0].width, param[0].height, param[0].page);
					if (param[0].bmp != null) {
						param[0].result = 0;
						param[0].sheetNumOfPage = mConverterManager.getSheetNumOfPage(param[0].page);
						param[0].sheetPageOfPage = mConverterManager.getSheetPageOfPage(param[0].page);
					}
				}
			} else if (func_type == ASYNC_FUN_TYPE_NEW_DOCUMENT) {
				if (mConverterManager != null) {
					boolean ret = mConverterManager.newDocument(
							param[0].doc_type, param[0].width, param[0].height);
					if (ret == true) {
						param[0].result = 0;
					}
				}
			} else if (func_type == ASYNC_FUN_TYPE_SET_PAGEBITMAP) {
				if (mConverterManager != null) {
					param[0].result = mConverterManager.insertImage(
							param[0].page, param[0].imgPath, param[0].bmp);
				}
			} else if (func_type == ASYNC_FUN_TYPE_SET_PAGEBITMAP_ENCRYPT) {
				if (mConverterManager != null) {
					param[0].result = mConverterManager.insertImage(
							param[0].page, param[0].imgPath, param[0].bmp,
							param[0].decrypt);
				}
			} else if (func_type == ASYNC_FUN_TYPE_SET_HYPERLINK) {
				if (mConverterManager != null) {
					param[0].result = mConverterManager.insertHyperLinkInfo(
							param[0].callPage, param[0].page, param[0].linkType,
							param[0].target, param[0].bounds);
				}
			} else if (func_type == ASYNC_FUN_TYPE_ADD_PAGEAFTER) {
				if (mConverterManager != null) {
					param[0].result = mConverterManager
							.insertPageAfter(param[0].page);
				}
			} else if (func_type == ASYNC_FUN_TYPE_SAVE_DOCUMENT) {
				if (mConverterManager != null) {
					param[0].result = mConverterManager
							.saveDocument(param[0].filePath);
				}
			} else if (func_type == ASYNC_FUN_TYPE_GET_HYPERLINK) {
				if (mConverterManager != null) {
					// result is left at -1 here; onPostExecute passes hyper on without checking
					// it.
					param[0].hyper = mConverterManager
							.getHyperLinkInfo(param[0].page);
				}
			} else if (func_type == ASYNC_FUN_TYPE_GET_PATH_PAGEBITMAP) {
				if (mConverterManager != null) {
					// imgPath is replaced by the path the converter returns; null marks failure,
					// and the requested path is not kept.
					param[0].imgPath = mConverterManager.getPathPageBitmap(
							param[0].width, param[0].height, param[0].page,
							param[0].imgPath);
					if (param[0].imgPath != null) {
						param[0].result = 0;
						param[0].sheetNumOfPage = mConverterManager.getSheetNumOfPage(param[0].page);
						param[0].sheetPageOfPage = mConverterManager.getSheetPageOfPage(param[0].page);
					}
				}
			} else if (func_type == ASYNC_FUN_TYPE_GET_PATH_PAGEBITMAP_INC_OLE) {
				if (mConverterManager != null) {
					param[0].imgPath = mConverterManager.getPathPageBitmapIncOleLink(
							param[0].width, param[0].height, param[0].page,
							param[0].imgPath);
					if (param[0].imgPath != null) {
						param[0].result = 0;
						param[0].sheetNumOfPage = mConverterManager.getSheetNumOfPage(param[0].page);
						param[0].sheetPageOfPage = mConverterManager.getSheetPageOfPage(param[0].page);
					}
				}
			} else if (func_type == ASYNC_FUN_TYPE_GET_PATH_PAGEBITMAP_TYPE) {
				if (mConverterManager != null) {
					// Same as above, with the colour and image type passed through.
					param[0].imgPath = mConverterManager.getPathPageBitmap(
							param[0].width, param[0].height, param[0].page,
							param[0].imgPath, param[0].color,
							param[0].imgType);
					if (param[0].imgPath != null) {
						param[0].result = 0;
						param[0].sheetNumOfPage = mConverterManager.getSheetNumOfPage(param[0].page);
						param[0].sheetPageOfPage = mConverterManager.getSheetPageOfPage(param[0].page);
					}
				}
			} else if (func_type == ASYNC_FUN_TYPE_GET_PAGEBITMAP_WITH_COLOR) {
				if (mConverterManager != null) {
					param[0].imgPath = mConverterManager.getPathPageBitmap(
							param[0].width, param[0].height, param[0].page,
							param[0].imgPath, param[0].color);
					if (param[0].imgPath != null) {
						param[0].result = 0;
						param[0].sheetNumOfPage = mConverterManager.getSheetNumOfPage(param[0].page);
						param[0].sheetPageOfPage = mConverterManager.getSheetPageOfPage(param[0].page);
					}
				}
			}

			return param[0];
		}

		@Override
		protected void onPostExecute(AsyncParameter result) {
			int func_type = result.function_type;

			// Checked again because cancel() may have been called while the work ran; every
			// cancelled kind records ERR_USER_CACEL again.
			if ( isCancelled() || mTaskRunningCancel == true) {

				if (mConverterManager != null) {
					mConverterManager.setLastError(ERR_USER_CACEL);
				}
				if (func_type == ASYNC_FUN_TYPE_OPEN_DOCUMENT) {
					if (mListener != null)
						mListener.onOpenDocument(false);
				} else if (func_type == ASYNC_FUN_TYPE_GET_PAGEBITMAP) {
					if (mListener != null) {
						// A page rendered after cancel is recycled at once and the listener gets
						// null, so nobody keeps a bitmap nobody asked for.
						mBitmap = result.bmp;
						if (mBitmap != null && !mBitmap.isRecycled()) {
							mBitmap.recycle();
							mBitmap = null;
						}
						mListener.onLoadPage(result.page, mBitmap, null, -1,
								-1);
					}
				} else if (func_type == ASYNC_FUN_TYPE_GET_PATH_PAGEBITMAP
						|| func_type == ASYNC_FUN_TYPE_GET_PATH_PAGEBITMAP_INC_OLE) {
					if (mListener != null) {
						mListener.onLoadPage(result.page, null, null, -1, -1);
					}

				} else if (func_type == ASYNC_FUN_TYPE_NEW_DOCUMENT) {
					if (mListener != null)
						mListener.onNewDocument(false);
				} else if (func_type == ASYNC_FUN_TYPE_SET_PAGEBITMAP) {
					if (mListener != null)
						mListener.onInsertImage(-1);
				} else if (func_type == ASYNC_FUN_TYPE_SET_PAGEBITMAP_ENCRYPT) {
					if (mListener != null)
						mListener.onInsertImage(-1);
				} else if (func_type == ASYNC_FUN_TYPE_SET_HYPERLINK) {
					if (mListener != null)
						mListener.onInsertHyperLink(-1);
				} else if (func_type == ASYNC_FUN_TYPE_ADD_PAGEAFTER) {
					if (mListener != null)
						mListener.onInsertPage(-1);
				} else if (func_type == ASYNC_FUN_TYPE_SAVE_DOCUMENT) {
					// Like the other insert and save types, a cancelled save reports -1.
					if (mListener != null)
						mListener.onSaveDocument(-1);
				} else if (func_type == ASYNC_FUN_TYPE_GET_HYPERLINK) {
					if (mListener != null) {
						// A cancelled hyperlink request only drops its result; no listener method
						// is called.
						result.hyper = null;
					}
				}else if (func_type == ASYNC_FUN_TYPE_OPEN_ENCRYPT_DOCUMENT) {
					if (mListener != null){
						mListener.onOpenDocument(false);
					}
				}else if (func_type == ASYNC_FUN_TYPE_GET_PAGEBITMAP_WITH_COLOR
						|| func_type == ASYNC_FUN_TYPE_GET_PATH_PAGEBITMAP_TYPE) {
					if (mListener != null) {
						mListener.onLoadPage(result.page, null, null, -1, -1);
					}
				}
			} else {
				if (func_type == ASYNC_FUN_TYPE_OPEN_DOCUMENT) {
					if (mListener != null) {
						// Success means result >= 0, which only a true return from openDocument
						// produces.
						mListener.onOpenDocument(result.result >= 0 ? true
								: false);
					}
				}else if (func_type == ASYNC_FUN_TYPE_OPEN_ENCRYPT_DOCUMENT) {
					if (mListener != null) {
						
						boolean success = result.result >= 0 ? true: false;
						// The policy hears each password open; if it rejects, the last error
						// becomes ERR_OPEN_PASSWORD_FAIL_BLOCKING, but the listener still gets the
						// open result itself.
						if(mPolicyManager != null){
							boolean isVerify = mPolicyManager.reportOpenResult(result.filePath, success);
							if(mConverterManager != null && isVerify == false){
								mConverterManager.setLastError(ERR_OPEN_PASSWORD_FAIL_BLOCKING);
							}
						}
						mListener.onOpenDocument(success);
					}
				}else if (func_type == ASYNC_FUN_TYPE_GET_PAGEBITMAP) {
					if (mListener != null) {
						mBitmap = result.bmp;
						// Records that this instance delivered the shared bitmap, so finalize may
						// recycle it.
						mOwnBitmap = mBitmap;
						mListener.onLoadPage(result.page, mBitmap,
								result.imgPath, result.sheetNumOfPage,
								result.sheetPageOfPage);
					}
				} else if (func_type == ASYNC_FUN_TYPE_GET_PATH_PAGEBITMAP
						|| func_type == ASYNC_FUN_TYPE_GET_PATH_PAGEBITMAP_INC_OLE) {
					if (mListener != null) {
						// File rendering delivers a path, so the shared bitmap is cleared rather
						// than left pointing at an earlier page.
						mBitmap = null;
						mListener.onLoadPage(result.page, mBitmap,
								result.imgPath, result.sheetNumOfPage,
								result.sheetPageOfPage);
					}
				} else if (func_type == ASYNC_FUN_TYPE_GET_PAGEBITMAP_WITH_COLOR
						|| func_type == ASYNC_FUN_TYPE_GET_PATH_PAGEBITMAP_TYPE) {
					if (mListener != null) {
						// These kinds fill imgPath in doInBackground, not bmp, so the bitmap
						// passed here is the one the parameter was built with, which is null.
						mBitmap = result.bmp;
						mListener.onLoadPage(result.page, mBitmap,
								result.imgPath, result.sheetNumOfPage,
								result.sheetPageOfPage);
					}
				} else if (func_type == ASYNC_FUN_TYPE_NEW_DOCUMENT) {
					if (mListener != null) {
						mListener.onNewDocument(result.result >= 0 ? true
								: false);
					}
				} else if (func_type == ASYNC_FUN_TYPE_SET_PAGEBITMAP) {
					if (mListener != null) {
						// Insert-image completion passes the converter's insertImage result code.
						mListener.onInsertImage(result.result);
					}
				} else if (func_type == ASYNC_FUN_TYPE_SET_PAGEBITMAP_ENCRYPT) {
					if (mListener != null) {
						mListener.onInsertImage(result.result);
					}
				} else if (func_type == ASYNC_FUN_TYPE_SET_HYPERLINK) {
					if (mListener != null) {
						mListener.onInsertHyperLink(result.result);
					}
				} else if (func_type == ASYNC_FUN_TYPE_ADD_PAGEAFTER) {
					if (mListener != null) {
						mListener.onInsertPage(result.result);
					}
				} else if (func_type == ASYNC_FUN_TYPE_SAVE_DOCUMENT) {
					if (mListener != null) {
						mListener.onSaveDocument(result.result);
					}
				} else if (func_type == ASYNC_FUN_TYPE_GET_HYPERLINK) {
					if (mListener != null) {
						mListener.onHyperLinkInfo(result.hyper);
					}
				}
			}

			// Clears the task reference that cancel() and finalize() act on.
			mAsyncTask = null;
		}
	}

	// 지원하는 문서만큼 Viewertype -Viewer type쌓기
	public int getAvaliableDocType(Context context) {
		int totalDocType = 0;

		// A non-empty service info takes priority; otherwise each kind is checked through its
		// package info.
		if (mOfficeServiceInfo != null && !mOfficeServiceInfo.isEmpty()) {
			for (int i = 0; i < CHECK_DOC.length; i++) {
				// Uses the loop index, which matches CHECK_DOC[i] because that table is 0 to 4 in
				// order.
				if (mOfficeServiceInfo.isExtractableDocument(i)) {
					totalDocType |= AVALIBLE_DOC[i];
				}
			}
			return totalDocType;
		} else {
			for (int i = 0; i < CHECK_DOC.length; i++) {
				OfficePackageInfo packageInfo = new OfficePackageInfo(context,
						CHECK_DOC[i]);
				// Builds a new OfficePackageInfo for each kind on every call, so the result
				// follows the current install state.
				if (packageInfo.isActiveService()) {
					totalDocType |= AVALIBLE_DOC[i];
				}
			}
			return totalDocType;
		}
	}

	public boolean requestInstallDownloadedViewer(Activity activity) {
		// Returns the download service's result unchanged.
		return OfficeDownloadService.installDownloadedApk(activity);
	}

	public void requestDownloadViewer(Activity activity) {
		OfficeDownloadService.startDownload(activity);
	}

	@Override
	public String toString() {
		// Shows "Service is not ready" only when the converter is gone, that is, after finalize.
		return mConverterManager != null ? mConverterManager.toString()
				: "Service is not ready";
	}

	/**
	 * Creates the converter with the shared initialize callback, so initialization results reach
	 * isReady and the listener.
	 */
	public HOfficeService(Context context) {
		Log.i(TAG, VERSION + " #call by = "
				+ context.getApplicationInfo().packageName);
		Log.i(TAG, "Viewer Min version = " + VIEWER_MIN_VERSION);		
		mConverterManager = new ConverterManager(context,
				mIServiceInitializeCallback);
		mTaskRunningCancel = false;
		mOfficeServiceInfo = OfficeServiceInfo.getInstance(context);
		mPolicyManager = new EncryptDocumentPolicy();
	}

	public boolean prepareService(Activity activity, boolean isVersionCheck) {
		// With isVersionCheck false, this returns true without calling prepare; otherwise the
		// result is the download service's prepare result.
		return !isVersionCheck || OfficeDownloadService.prepare(activity, false);
	}

	/**
	 * Stores the listener before initializing the converter, so the initialize callback can reach
	 * it; this also clears any earlier cancel flag.
	 */
	public boolean initialize(HOfficeListener listener, int rpcPort) {
		boolean ret = false;
		mListener = listener;
		mTaskRunningCancel = false;
		if (mConverterManager != null) {
			mConverterManager.setHOfficeListener(listener);
			ret = mConverterManager.initialize(rpcPort);
		} else {
			if (mListener != null) {
				mListener.onInitialize(isReady);
			}
		}
		return ret;
	}

	/**
	 * Like the overload above, but this sets the listener and encrypt hooks on the converter after
	 * initialize instead of before it.
	 */
	public boolean initialize(HOfficeListener listener,
			ResourceEnCrypt enCrypt, int rpcPort) {
		boolean ret = false;
		mListener = listener;
		mIEnCryptFunction = enCrypt;
		mTaskRunningCancel = false;
		if (mConverterManager != null) {
			ret = mConverterManager.initialize(rpcPort);
			mConverterManager.setHOfficeListener(listener, mIEnCryptFunction);
		} else {
			if (mListener != null) {
				mListener.onInitialize(isReady);
			}
		}
		return ret;
	}
	
	/**
	 * Same as the encrypt overload, and also passes the thumbnail-mode flag to the converter's
	 * initialize.
	 */
	public boolean initialize(HOfficeListener listener,
			ResourceEnCrypt enCrypt, int rpcPort, boolean isThumbnailMode) {
		boolean ret = false;
		mListener = listener;
		mIEnCryptFunction = enCrypt;
		mTaskRunningCancel = false;
		if (mConverterManager != null) {
			ret = mConverterManager.initialize(rpcPort, isThumbnailMode);
			mConverterManager.setHOfficeListener(listener, mIEnCryptFunction);
		} else {
			if (mListener != null) {
				mListener.onInitialize(isReady);
			}
		}
		return ret;
	}

	public void unInitialize() {
		if (mConverterManager != null) {
			mConverterManager.unInitialize();
		}
	}

	/**
	 * getLastError 최근 에러 가져오기
	 */
	public int getLastError() {
		// Returns -1, the same value as ERR_NOT_READY, when there is no converter.
		return mConverterManager != null ? mConverterManager.getLastError() : -1;
	}

	/**
	 * The policy is asked first with the current time; if it refuses, the error is set and
	 * onOpenDocument(false) is called right away, on the calling thread, and no task starts.
	 */
	public void openDocumentAsync(String filePath, float zoomRatio, int width,
			int height) {
		
		if(mPolicyManager != null && mPolicyManager.requestOpen(filePath, System.currentTimeMillis()) == false){
			if(mConverterManager != null){
				mConverterManager.setLastError(ERR_OPEN_PASSWORD_FAIL_BLOCKING);
			}
			if(mListener != null){
				mListener.onOpenDocument(false);
			}
		}
		else{
			AsyncParameter param = new AsyncParameter(
					ASYNC_FUN_TYPE_OPEN_DOCUMENT, filePath, zoomRatio, width,
					height);
			mAsyncTask = new AsyncService();
			executeAsyncTask(mAsyncTask, param);
		}
	}
	
	/**
	 * Same gate as openDocumentAsync, but it starts the encrypted open, whose outcome is then
	 * reported back to the policy.
	 */
	public void openDocumentAsyncWithPassword(String filePath, float zoomRatio, int width,
			int height, String password) {
		
		if(mPolicyManager != null && mPolicyManager.requestOpen(filePath, System.currentTimeMillis()) == false){
			if(mConverterManager != null){
				mConverterManager.setLastError(ERR_OPEN_PASSWORD_FAIL_BLOCKING);
			}
			if(mListener != null){
				mListener.onOpenDocument(false);
			}
		}
		else{
			AsyncParameter param = new AsyncParameter(
					ASYNC_FUN_TYPE_OPEN_ENCRYPT_DOCUMENT, filePath, zoomRatio, width,
					height, password);
			mAsyncTask = new AsyncService();
			executeAsyncTask(mAsyncTask, param);
		}
	}

	public void closeDocument() {
		if (mConverterManager != null)
			mConverterManager.closeDocument();
	}

	public int getTotalPageNum() {
		return mConverterManager != null ? mConverterManager.getTotalPageNum()
				: -1;
	}

	public boolean setTotalPageNum(int totalPageNum) {
		return mConverterManager != null ? mConverterManager
				.setTotalPageNum(totalPageNum) : false;
	}

	/**
	 * Renders into memory; the bitmap reaches the listener through onLoadPage and is also kept in
	 * the shared static field.
	 */
	public void getPageBitmapAsync(int width, int height, int page) {
		AsyncParameter param = new AsyncParameter(
				ASYNC_FUN_TYPE_GET_PAGEBITMAP, width, height, page);
		mAsyncTask = new AsyncService();
		executeAsyncTask(mAsyncTask, param);
	}
	
	/**
	 * A null filePath means in-memory rendering; any other path means rendering to that file.
	 */
	public void getPageBitmapAsync(int width, int height, int page, String filePath) {		
		if(filePath == null)
			getPageBitmapAsync(width, height, page);
		else
			getPageBitmapPathAsync(width, height, page,  filePath);
	}
	
	public void getPageBitmapAsync(int width, int height, int page, String filePath, int bgColor) {		
		// A fully transparent 0x00000000 background takes the plain path route, and 0xFFFFFFFF
		// takes the coloured one.
		if(bgColor == 0x00000000)
			getPageBitmapPathAsync(width, height, page,  filePath);
		else
			getPageBitmapPathWithColorAsync(width, height, page, filePath, bgColor);
	}
	
	public void getPageBitmapAsync(int width, int height, int page, String filePath, boolean includeOleObject) {
		// OLE content is rendered only for file output; with a null path this falls back to
		// in-memory rendering.
		if(includeOleObject == true && filePath != null)
		{
			AsyncParameter param = new AsyncParameter(
					ASYNC_FUN_TYPE_GET_PATH_PAGEBITMAP_INC_OLE, width, height, page, filePath, 0);
			mAsyncTask = new AsyncService();
			executeAsyncTask(mAsyncTask, param);
		}
		else
		{
			getPageBitmapAsync(width, height, page, filePath);
		}
	}
	
	public void getPageBitmapAsync(int width, int height, int page, String filePath, int bgColor, int imgType) {	
		// PNG falls back to the colour-based choice above; for example, IMG_TYPE_JPG with bgColor
		// 0 still uses the typed route, which passes both colour and type.
		if(imgType == IMG_TYPE_PNG)
		{
			if(bgColor == 0x00000000)
				getPageBitmapPathAsync(width, height, page,  filePath);
			else
				getPageBitmapPathWithColorAsync(width, height, page, filePath, bgColor);
		}
		else
		{
			AsyncParameter param = new AsyncParameter(
					ASYNC_FUN_TYPE_GET_PATH_PAGEBITMAP_TYPE, width, height,
					page, filePath, bgColor, imgType);
			mAsyncTask = new AsyncService();
			executeAsyncTask(mAsyncTask, param);
		}
	}
	
	/**
	 * The path-only variant, with colour 0.
	 */
	private void getPageBitmapPathAsync(int width, int height, int page, String filePath) {
		AsyncParameter param = new AsyncParameter(
				ASYNC_FUN_TYPE_GET_PATH_PAGEBITMAP, width, height, page, filePath, 0);
		mAsyncTask = new AsyncService();
		executeAsyncTask(mAsyncTask, param);
	}
	
	private void getPageBitmapPathWithColorAsync(int width, int height, int page, String filePath, int bgColor) {
		AsyncParameter param = new AsyncParameter(
				ASYNC_FUN_TYPE_GET_PAGEBITMAP_WITH_COLOR, width, height, page, filePath, bgColor);
		mAsyncTask = new AsyncService();
		executeAsyncTask(mAsyncTask, param);
	}

	public void newDocumentAsync(int docType, int width, int height) {
		// Goes through the constructor with the extra String, so docType lands in doc_type rather
		// than in page.
		AsyncParameter param = new AsyncParameter(
				ASYNC_FUN_TYPE_NEW_DOCUMENT, width, height, docType, null);
		mAsyncTask = new AsyncService();
		executeAsyncTask(mAsyncTask, param);
	}

	public void insertImageAsync(int page, String path, Bitmap bmp) {
		AsyncParameter param = new AsyncParameter(
				ASYNC_FUN_TYPE_SET_PAGEBITMAP, page, path, bmp);
		mAsyncTask = new AsyncService();
		executeAsyncTask(mAsyncTask, param);
	}

	/**
	 * The decrypt flag is passed through to the converter's four-argument insertImage.
	 */
	public void insertImageAsync(int page, String path, Bitmap bmp,
			boolean decrypt) {
		AsyncParameter param = new AsyncParameter(
				ASYNC_FUN_TYPE_SET_PAGEBITMAP_ENCRYPT, page, path, bmp, decrypt);
		mAsyncTask = new AsyncService();
		executeAsyncTask(mAsyncTask, param);
	}

	public void insertHyperLinkInfoAsync(int callPage, int page, int linkType,
			String target, Rect bounds) {
		// page is stored as the second argument to insertHyperLinkInfo; see the matching
		// AsyncParameter constructor.
		AsyncParameter param = new AsyncParameter(
				ASYNC_FUN_TYPE_SET_HYPERLINK, callPage, page, linkType,
				target, bounds);
		mAsyncTask = new AsyncService();
		executeAsyncTask(mAsyncTask, param);
	}

	public void insertPageAfterAsync(int page) {
		AsyncParameter param = new AsyncParameter(
				ASYNC_FUN_TYPE_ADD_PAGEAFTER, page);
		mAsyncTask = new AsyncService();
		executeAsyncTask(mAsyncTask, param);
	}

	public void saveDocumentAsync(String path) {
		AsyncParameter param = new AsyncParameter(
				ASYNC_FUN_TYPE_SAVE_DOCUMENT, path);
		mAsyncTask = new AsyncService();
		executeAsyncTask(mAsyncTask, param);
	}

	public String getSlideNoteString(int page) {
		// Null when there is no converter; otherwise it returns what the converter returns.
		return mConverterManager != null ? mConverterManager
				.getSlideNoteString(page) : null;
	}

	public String getSheetName(int page) {
		return mConverterManager != null ? mConverterManager.getSheetName(page)
				: null;
	}

	public int getSheetCount() {
		// -1 when there is no converter.
		return mConverterManager != null ? mConverterManager.getSheetCount()
				: -1;
	}

	/**
	 * Finishes the converter but keeps it assigned; finalize also finishes it and then drops it.
	 */
	public void finish() {
		if (mConverterManager != null)
			mConverterManager.finish();
	}
	/**
	 * The flag is set first so both task phases see it; the converter's own cancel runs on a
	 * separate thread, not on the caller's.
	 */
	public boolean cancel() {
		mTaskRunningCancel = true;

		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				if (mConverterManager != null) {
					mConverterManager.cancel();
				}
			}
		});
		th.start();

		// mAsyncTask holds only the most recently started task, so cancel(true) reaches that one;
		// earlier tasks still in flight see only mTaskRunningCancel, until the next request clears it.
		return mAsyncTask != null ? mAsyncTask.cancel(true) : false;
	}

	@Override
	public void finalize() {
		mTaskRunningCancel = true;

		if (mAsyncTask != null) { 			
			mAsyncTask.cancel(true);
			mAsyncTask = null;
		}

		if (mConverterManager != null) {
			mConverterManager.finish();
			mConverterManager = null;
		}

		mListener = null;
		mIEnCryptFunction = null;
		
		if(mPolicyManager != null){
			// The policy is finalized before it is dropped.
			mPolicyManager.finalize();
			mPolicyManager = null;
		}
		
		// This recycles the shared static bitmap only when this instance delivered it, though its
		// own listener may still hold it.
		if (mBitmap != null && mBitmap == mOwnBitmap) {
			mBitmap.recycle();
			mBitmap = null;
		}
		
		if (mOfficeServiceInfo != null) {
			// Destroys the shared service info obtained in the constructor.
			mOfficeServiceInfo.destory();
			mOfficeServiceInfo = null;
		}
	}

	@SuppressLint("NewApi")
	@TargetApi(11)
	private void executeAsyncTask(AsyncService task, AsyncParameter param) {
		// A new request follows an earlier cancel, so it is not cancelled itself.
		mTaskRunningCancel = false;
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
		} else {
			task.execute(param);
		}
	}
}
