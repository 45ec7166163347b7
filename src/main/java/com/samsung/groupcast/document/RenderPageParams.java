/*
 * Immutable description of one page render: the source document, the working directory the engine
 * writes into, the base output path, a zero-based page index and engine codes for resolution and
 * image format. Instances come from Builder, which checks the required fields. The final output
 * path is the base path plus an extension chosen from the format.
 */
package com.samsung.groupcast.document;

import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

public class RenderPageParams
{
	public static final int FORMAT_JPG = 0;
	public static final int FORMAT_BMP = 1;
	public static final int FORMAT_PNG = 2;
	
	/**
	 * Resolution codes passed to the engine; getSuffixForDpi maps each to a label.
	 */
	public static final int DPI_100 = 2;
	public static final int DPI_150 = 3;
	public static final int DPI_200 = 4;
	
	private static final String SUFFIX_DPI_100 = "-100dpi";
	private static final String SUFFIX_DPI_150 = "-150dpi";
	private static final String SUFFIX_DPI_200 = "-200dpi";
	private static final String SUFFIX_DPI_UNKNOWN = "-unknown_dpi";
	private static final String EXTENSION_JPG = ".jpg";
	private static final String EXTENSION_BMP = ".bmp";
	private static final String EXTENSION_PNG = ".png";
	private static final String EXTENSION_UNKNOWN = ".unknown";
	
	private final String mDocumentPath;
	private final String mWorkingDirectoryPath;
	private final String mOutputBasePath;
	private final int mPageIndex;
	private final int mDpi;
	private final int mFormat;
	
	private RenderPageParams( String documentPath, String workingDirectoryPath,
			String outputBasePath, int pageIndex, int dpi, int format )
	{
		mDocumentPath = documentPath;
		mWorkingDirectoryPath = workingDirectoryPath;
		mOutputBasePath = outputBasePath;
		mPageIndex = pageIndex;
		mDpi = dpi;
		mFormat = format;
	}
	
	public String getDocumentPath()
	{
		return mDocumentPath;
	}
	
	public String getWorkingDirectoryPath()
	{
		return mWorkingDirectoryPath;
	}
	
	public String getOutputBasePath()
	{
		return mOutputBasePath;
	}
	
	/**
	 * With base path "page3" and FORMAT_PNG the result is "page3.png"; an unlisted format gives
	 * ".unknown".
	 */
	public String getOutputPath()
	{
		return ( getOutputBasePath() + getExtensionForFormat() );
	}
	
	public int getPageIndex()
	{
		return mPageIndex;
	}
	
	public int getDpi()
	{
		return mDpi;
	}
	
	public int getFormat()
	{
		return mFormat;
	}
	
	/**
	 * DPI_150 gives "-150dpi"; any value outside the three codes gives "-unknown_dpi".
	 */
	public String getSuffixForDpi()
	{
		String result;
		switch( mDpi )
		{
		case DPI_100:
			result = SUFFIX_DPI_100;
			break;
		case DPI_150:
			result = SUFFIX_DPI_150;
			break;
		case DPI_200:
			result = SUFFIX_DPI_200;
			break;
		default:
			result = SUFFIX_DPI_UNKNOWN;
			break;
		}
		return result;
	}
	
	public String getExtensionForFormat()
	{
		String result;
		switch( mFormat )
		{
		case FORMAT_JPG:
			result = EXTENSION_JPG;
			break;
		case FORMAT_BMP:
			result = EXTENSION_BMP;
			break;
		case FORMAT_PNG:
			result = EXTENSION_PNG;
			break;
		default:
			result = EXTENSION_UNKNOWN;
			break;	
		}
		return result;
	}
	
	public String toString()
	{
		return StringTools.getDebugString( getClass(),
				"outputPath", getOutputPath(),
				"pageIndex", mPageIndex );
	}
	
	public static class Builder
	{
		public String documentPath;
		public String workingDirectoryPath;
		public String outputBasePath;
		public int pageIndex = -1;
		/**
		 * Unless set, a render uses DPI_100 and PNG output.
		 */
		public int dpi = DPI_100;
		public int format = FORMAT_PNG;
		
		/**
		 * The three paths are checked through Verify before the immutable params are built.
		 */
		public RenderPageParams toParams()
		{
			Verify.notNull( "documentPath", documentPath );
			Verify.notNull( "workingDirectoryPath", workingDirectoryPath );
			Verify.notNull( "outputBasePath", outputBasePath );
			Verify.notNull( "pageIndex", pageIndex );
			
			return new RenderPageParams( documentPath, workingDirectoryPath,
					outputBasePath, pageIndex, dpi, format );
		}
	}
}
