/*
 * Wraps one decoded image buffer with its size, scale factors and key, starting unrotated and
 * unread. DecodeFile sets the read flag to hand each buffer out once, and the face and size
 * lookups read the scale factors and rotation flag.
 */
package siso.AutoCollage;

import java.nio.ByteBuffer;

// Class for decoded buffers 
class NativeBuffer
{
    private ByteBuffer pbuf;
    int bufWidth;
    int bufHeight;
    float bufscaleFactorW;
    float bufscaleFactorH;
    boolean m_bIsRotated;
    int   bufferKey;
    /**
     * Cleared at construction; once set, DecodeFile passes over this buffer when looking for an
     * unread copy.
     */
    boolean readFlag;
     NativeBuffer(ByteBuffer input, int width, int height, float scaleFactorW,  float scaleFactorH, int key){
    	
		pbuf = input;
		
		bufWidth = width;
		bufHeight = height;
		bufscaleFactorW = scaleFactorW;
		bufscaleFactorH = scaleFactorH;
		m_bIsRotated = false;
		bufferKey = key;
		readFlag = false;
     }
     
     ByteBuffer GetBuffer(){ return pbuf;}
     
     public int getBufferKey(){
     	return bufferKey;
     }
     public void setBufferReadFlag(boolean flag)
     {
    	 readFlag = flag;
     }
     public boolean getBufferReadFlag()
     {
    	 return readFlag;
     }
     
     public int getBufferWidth(){
    	 return bufWidth;
     }
     
     public int getBufferHeight(){
    	 return bufHeight;
     }

}
