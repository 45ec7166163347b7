/*
 * Declares what a document converter offers: initialization and teardown, opening with or without
 * a password, creating, saving and closing documents, rendering a page to a Bitmap or to an image
 * file under a given path, reading and inserting hyperlinks as HyperLinkInfo, and sheet,
 * slide-note and page-to-sheet queries.
 */
package com.lordedor.office.service.common;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface IConverter {
	public boolean initialize();

	public boolean initialize(boolean bLocalOffice);

	public void unInitialize();
	
	public int openDocument(String fileName, float width_dpi, int charset_info, int op_type);

	public int openDocument(String filename, float width_dpi, int charset_info, int op_type, String szPassword);

	public boolean newDocument(int doc_type, int page_type);

	public int saveDocument(String filename);
	
	public void closeDocument();

	public int getTotalPageNum();

	public Bitmap getPageBitmap(int page_num, int width_px, int height_px);

	public HyperLinkInfo[] getHyperLinkInfo(int page_num);

	public int insertImage(int page_num, String image_name, Bitmap image);
	
	/**
	 * Takes the same five values as HyperLinkInfo's five-argument constructor, in the same order.
	 */
	public int insertHyperLinkInfo(int call_page_num, int page_num, int link_type, String target,
			Rect bounds);
	
	public String getPathPageBitmap(int page_num, int width_px, int height_px, String path);
	
	public String getPathPageBitmap(int page_num, int width_px, int height_px, String path, int op_type);
	
	public String getPathPageBitmap(int page_num, int width_px, int height_px, String path, int page_range_num, int sheet_num);
	
	public String getPathPageBitmapIncOleLink(int page_num, int width_px, int height_px, String path);
	
	public int cancel();
	
	public void finish();
	
	public int getSheetCount();
	
	public String getSheetName(int sheet_num);
	
	public String getSlideNoteString(int page_num);
	
	public int insertPageAfter(int page_num);
	
	public int getSheetNumOfPage(int page_num);
	
	public int getSheetPageOfPage(int page_num);
}
