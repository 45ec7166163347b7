/*
 * Holds region-of-interest data for a fixed number of image slots in parallel arrays, all
 * allocated at the size given to the constructor. SetData and the setters fill a slot by index,
 * and Add publishes an object to the collage. An index outside 0..count-1 throws
 * ArrayIndexOutOfBoundsException.
 */
package siso.AutoCollage;

import android.util.Log;

public class ImageROIInfo
{
	private String [] imageFilePath;
	private int [] xROI;
	private int [] yROI;
	private int [] width;
	private int [] height;
	private int [] bufferKey;
	private int count;
	int pixelFormat = 0;  // RGB565 is default format
	
	public ImageROIInfo( int inputImageSize )
	{
		imageFilePath = new String[inputImageSize];
		xROI = new int[inputImageSize];
		yROI = new int[inputImageSize];
		width = new int[inputImageSize];
		height = new int[inputImageSize];
		bufferKey = new int[inputImageSize];
		this.count = inputImageSize;
	}
	
	/**
	 * Writes path, x, y, wd, ht and Key into slot index.
	 */
	public void SetData ( String filePath, int x, int y, int wd, int ht, int xRoi, int yRoi, int wdRoi, int hDROI, int index,int Key )
	{
		imageFilePath[ index ] = filePath;
		xROI[index] = x;
		yROI[index] = y;
		width[index] = wd;
		height[index] = ht;
		bufferKey[index] = Key;
		
		Log.i(Collage.TAG, "ImageROIInfo setData index " + index + " key " + Key);
	}
	
	public void SetPixelFormat ( int pF )
	{
		pixelFormat = pF;
	}
	
	public String getImageFilePath( int index ) {
		return imageFilePath[index];
	}
	
	/**
	 * Returns the internal array itself, so a caller's changes show up in this object.
	 */
	public String [] getAllImagePath() {
		return imageFilePath;
	}

	public void setImageFilePath( String imageFilePath, int index) {
		this.imageFilePath[index] = imageFilePath;
	}

	public int getxROI( int index ) {
		return xROI[index];
	}

	public void setxROI( int xROI, int index ) {
		this.xROI[index] = xROI;
	}

	public int getyROI( int index ) {
		return yROI[index];
	}

	public void setyROI( int yROI, int index ) {
		this.yROI[index] = yROI;
	}

	public int getWidth( int index ) {
		return width[index];
	}
	
	public int getBufferKey(int index){
		return bufferKey[index];
	}

	public void setWidth( int width, int index ) {
		this.width[index] = width;
	}

	public int getHeight( int index ) {
		return height[index];
	}

	public void setHeight( int height, int index ) {
		this.height[index] = height;
	}
	
	/**
	 * Ignores this instance and stores pObject as the collage's ROI info, replacing any earlier
	 * one.
	 */
	public void Add( AndroidApiCalls apicalls, ImageROIInfo pObject ) {
    	
    	apicalls.collage.m_ImageROIInfo = pObject;
        
    }
	
	public int getCount ( )
	{
		return count;
	}
	
}
