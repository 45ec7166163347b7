/*
 * Owns a direct byte buffer of width × height × bytesPerPixel bytes, so 100×50 at 2 bytes is
 * 10000. Add installs the buffer as the collage's output, which getOutputBuffer returns. A size
 * product that overflows int goes negative, and allocateDirect then throws.
 */
package siso.AutoCollage;

import android.util.Log;

import java.nio.ByteBuffer;

class Savedbuffer 
{
	private ByteBuffer pbuf;
	private int  width;
	private int  height;

     Savedbuffer(int Width, int Height, int bytesPerPixel)
     {
		width = Width;
		height = Height;
		int bufSize = width*height*bytesPerPixel;
		pbuf = ByteBuffer.allocateDirect(bufSize);
		
     }
     
     ByteBuffer GetBuffer()
     {
		return pbuf;
     }
     
     int GetWidth()
     {
		return width;
     }

     int GetHeight()
     {
		return height;
     }

     	void CleanBuffer()
     	{
		// Drops the reference, so GetBuffer returns null afterwards.
		pbuf = null;
     	}
     	/**
     	 * Ignores this instance and makes pObject the collage's output buffer, replacing the
     	 * previous one.
     	 */
     	void Add(AndroidApiCalls apicalls, Savedbuffer pObject) {
    		Log.i(Collage.TAG, "SavedBuffer Add invoked ");	
        	apicalls.collage.m_CollageBuffer = null;
        	apicalls.collage.m_CollageBuffer = pObject;
            
        }


}
