/*
 * Holds compile-time switches, document type codes, native library and package names, intent
 * action strings and storage paths shared by the office layer. Several values are derived from
 * others: the feature switches depend on EMULATE, the DOC_TYPE codes count up from Error, and the
 * storage paths build on BASE_PATH, which is read from external storage once when the class loads.
 * The four action arrays list their five entries in one shared order, so a given index picks the
 * same document kind in each array.
 */
package com.lordedor.office.common;

import android.os.Environment;

public class Constants {
	// default setting value
	public static final boolean DEBUG						= false;
	/**
	 * With EMULATE false, each feature switch below takes the value after the colon. As a result
	 * SUPPORT_RPC and SUPPORT_THREAD_INIT are on, and SUPPORT_SAVE_TO_PDF_ONLY and SUPPORT_TMP_IMG
	 * are off.
	 */
	public static final boolean EMULATE						= false;
	
	public static final boolean PASSWORD_ENCRYPTION_POLICY_ENABLE = false;
	
	/*
	 * Support OFFICE DOWNLOAD
	 */
	public static final boolean VIEWER_DOWNLOAD_TEST = false; // for develop
	public static final String VIEWER_DOWNLOAD_URL_BASE = "http://viewer-download.example/static-apc/";	
	public static final String VIEWER_SHARED_APK_NAME = "LordedorOffice_Viewer_Shared";
	
	/*
	 * enable, disable 기능 
	 */
	public static final boolean SUPPORT_SAVE_TO_PDF_ONLY	= EMULATE ? false : false;
	public static final boolean SUPPORT_RPC					= EMULATE ? false : true;
	public static final boolean SUPPORT_THREAD_INIT			= EMULATE ? false : true;
	public static final boolean SUPPORT_TMP_IMG				= EMULATE ? false : false;
	
	/*
	 * 기타 값 setting 
	 */
	public static final int Error = -1;
	/**
	 * DOC_TYPE_UNKNOWN has the same value as Error. These codes are what
	 * CommonUtils.getDocumentType returns, unlike the bit flags returned by getExDocumentType.
	 */
	public static final int DOC_TYPE_UNKNOWN = -1;
	public static final int DOC_TYPE_CELL	= 0;
	/**
	 * With Error at -1, the codes run SHOW 1, WRITE 2, HWP 3, PDF 4 and ALL 5, following CELL at
	 * 0.
	 */
	public static final int DOC_TYPE_SHOW	= Error + 2;
	public static final int DOC_TYPE_WRITE	= Error + 3;
	public static final int DOC_TYPE_HWP	= Error + 4;
	public static final int DOC_TYPE_PDF	= Error + 5;
	public static final int DOC_TYPE_ALL	= Error + 6;
	
	/**
	 * These kind numbers equal the DOC_TYPE codes for the same four kinds, cell through hwp. There
	 * is no native kind for PDF.
	 */
	public static final int NATIVE_KINDS_HCELL		= 0;
	public static final int NATIVE_KINDS_HSHOW		= 1;
	public static final int NATIVE_KINDS_HWRITE 	= 2;
	public static final int NATIVE_KINDS_HWP		= 3;
	
	// DEFINE native libs name
     public static final String[] HCELL_SHARED_LIB_NAME = {
             "hcell"
     };
	  public static final String[] HSHOW_SHARED_LIB_NAME = {
             "hshow"
     };
	 public static final String[] HWRITE_SHARED_LIB_NAME = {
             "hwrite"
     };
	 public static final String[] HWP_SHARED_LIB_NAME = {
             "hwp"
     };
	 
	/*
	 * INTEGRATION OFFICE PACKAGE CONSTANTS
	 */
	public static final String INTEGRATION_OFFICE_HCELL_SERVICE_NAME  = "com.lordedor.office.service.hcell.HanOfficeService";
	/**
	 * The four service class names differ only in the package segment that names the document
	 * kind.
	 */
	public static final String INTEGRATION_OFFICE_HSHOW_SERVICE_NAME  = "com.lordedor.office.service.hshow.HanOfficeService";
	public static final String INTEGRATION_OFFICE_HWRITE_SERVICE_NAME = "com.lordedor.office.service.hwrite.HanOfficeService";
	public static final String INTEGRATION_OFFICE_HWP_SERVICE_NAME = "com.lordedor.office.service.hwp.HanOfficeService";
	public static final String INTEGRATION_OFFICE_VIEWER_PACKAGE = "com.lordedor.office.viewer_apk";
	
	public static final String HWP_VIEWER_NAME				= "hanwordviewer";
	public static final String HSHOW_VIEWER_NAME			= "hanshowviewer";
	public static final String HCELL_VIEWER_NAME			= "hancellviewer";
	public static final String HWRITE_VIEWER_NAME			= "hanwriteviewer";  
	
	public static final String OFFICE_HCELL_VIEWER_PACKAGE	= "com.lordedor.office.hcell.viewer.hcell_viewer_apk";
	public static final String OFFICE_HSHOW_VIEWER_PACKAGE	= "com.lordedor.office.hshow.viewer.hshow_viewer_apk";
	public static final String OFFICE_HWRITE_VIEWER_PACKAGE	= "com.lordedor.office.hwrite.viewer.hwrite_apk";
	public static final String OFFICE_HWP_VIEWER_PACKAGE	= "com.lordedor.office.hwp.viewer.hwp_apk";
	
	public static final String OFFICE_HCELL_EDITOR_PACKAGE	= "com.lordedor.office.hcell.editor.hcell_apk";
	public static final String OFFICE_HSHOW_EDITOR_PACKAGE	= "com.lordedor.office.hshow.editor.hshow_apk";
	public static final String OFFICE_HWRITE_EDITOR_PACKAGE	= "com.lordedor.office.hwrite.editor.hwrite_apk";
	public static final String OFFICE_HWP_EDITOR_PACKAGE	= "com.lordedor.office.hwp.editor.hwp_apk";
	
	public static final int ACTIVITY_RQUEST_CODE_INSTALLED = 10011;
	public static final int HOFFICE_ACTION_PRIORITY = 1;
	public static final int SOFFICE_ACTION_PRIORITY = 0;
	public static final String SERVICE_CLASS_NAME = "com.lordedor.office.service.HanOfficeService";
	public static final String HYPERLINK_INFO_KEY = "com.lordedor.office.hyperlink.info";
	
	/*
	 * ERROR STATE VALUE
	 */
	public static final int state_none = -1;
	public static final int state_init = 0;
	public static final int state_ready = 1;
	
	/**
	 * 10 × 1024 × 1024 is 10,485,760 bytes. It is computed in int arithmetic before being widened
	 * to long, and the result fits well within int range.
	 */
	public static final long LIMITS_LARGE_FILE_SIZE						= 10 * 1024 * 1024;
	
	//menegear path
	public static final String BASE_PATH = Environment.getExternalStorageDirectory() + "/" + "hoffice";
	/**
	 * Like TEMPORARY_DIR in CommonUtils, this path builds on BASE_PATH, so it resolves to temp.pdf
	 * directly inside that folder.
	 */
	public static final String PDF_TEMP_FILE = new StringBuilder().append(Constants.BASE_PATH).append("/").append("temp.pdf").toString();
	public static final String SHARED_PACKAGE   = "com.lordedor.androidpc.launcher.shared";
	public static final String SHARED_VIEWER_PACKAGE   = "com.lordedor.androidpc.launcher.sharedviewer";
	public static final String SHARED_VIEWER_OPEN_ACTION   = "com.lordedor.androidpc.intent.action.INSTALL_ONLY";

	/**
	 * Both of these action arrays follow the order xls, ppt, doc, hwp, pdf, with extract and
	 * export entries at matching indexes.
	 */
	public static final String[] SOFFICE_EXTRACT_ACTION_LIST = {
		"com.samsung.android.sdk.office.xls.extract.PICK",
		"com.samsung.android.sdk.office.ppt.extract.PICK",
		"com.samsung.android.sdk.office.doc.extract.PICK",
		"com.samsung.android.sdk.office.hwp.extract.PICK",
		"com.samsung.android.sdk.office.pdf.extract.PICK"	
	};
	
	public static final String[] SOFFICE_EXPORT_ACTION_LIST = {
		"com.samsung.android.sdk.office.xls.export.PICK",
		"com.samsung.android.sdk.office.ppt.export.PICK",
		"com.samsung.android.sdk.office.doc.export.PICK",
		"com.samsung.android.sdk.office.hwp.export.PICK",
		"com.samsung.android.sdk.office.pdf.export.PICK"	
	};
	
	/**
	 * Uses the same five-slot order as the lists above and differs only in the package prefix of
	 * each action.
	 */
	public static final String[] HOFFICE_EXTRACT_ACTION_LIST = {
		"com.lordedor.office.service.xls.extract.PICK",
		"com.lordedor.office.service.ppt.extract.PICK",
		"com.lordedor.office.service.doc.extract.PICK",
		"com.lordedor.office.service.hwp.extract.PICK",
		"com.lordedor.office.service.pdf.extract.PICK"	
	};
	
	public static final String[] HOFFICE_EXPORT_ACTION_LIST = {
		"com.lordedor.office.service.xls.export.PICK",
		"com.lordedor.office.service.ppt.export.PICK",
		"com.lordedor.office.service.doc.export.PICK",
		"com.lordedor.office.service.hwp.export.PICK",
		"com.lordedor.office.service.pdf.export.PICK"	
	};
}
