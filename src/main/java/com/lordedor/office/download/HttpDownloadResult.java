/*
 * Holds the outcome of one download: a result code from the constants below, plus, depending on
 * the constructor used, the saved file path, a resume position or the throwable behind a failure.
 * The constructors are package-private, so only classes in this package create results.
 */
package com.lordedor.office.download;

public class HttpDownloadResult {

	public static final int SUCCESS = 0;
	public static final int SUCCESS_ALREADY_DOWNLOADED = 1;
	public static final int DO_NEXT_DOWNLOAD = 4;
	public static final int CANCEL = 6;
	public static final int ERROR = 11;
	public static final int ERROR_NETWORK = 12;
	public static final int ERROR_NOT_FOUND = 41;
	public static final int ERROR_SERVER_ERROR = 51;
	public static final int ERROR_LOCAL_STORAGE_INSUFFICIENT = 71;
	
	public int resultCode;
	public String filePath;
	public long nextDownloadPosition;
	public Throwable th;
	
	/**
	 * Delegates through the long constructor with -1, so nextDownloadPosition is -1 and filePath
	 * stays null.
	 */
	HttpDownloadResult(int resultCode) {
		this(resultCode, -1L);
	}
	
	HttpDownloadResult(int resultCode, String filePath) {
		this.resultCode = resultCode;
		this.filePath = filePath;
	}

	HttpDownloadResult(int resultCode, Throwable th) {
		this.resultCode = resultCode;
		this.th = th;
	}

	HttpDownloadResult(int resultCode, long nextDownloadPosition) {
		this(resultCode, nextDownloadPosition, null);
	}

	HttpDownloadResult(int resultCode, long nextDownloadPosition, String filePath) {
		this.resultCode = resultCode;
		this.nextDownloadPosition = nextDownloadPosition;
		this.filePath = filePath;
	}

}
