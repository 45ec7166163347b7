/*
 * Collage settings with their defaults; the pixel format is stored as 0 for RGB_565 and 1 for any
 * other format.
 */
package siso.AutoCollage;

class SaCConfig {

	int m_nImages = 0;
	int m_collageWidth = 0;
	int m_collageHeight = 0;
	boolean m_bEnableBlending = true;
	boolean m_bEnableFaceDetection = true; 
	boolean	m_bRandomPlacementEnabled = false;//disabled currently
	/**
	 * Chooses whether GetOrientation reads media-store values or the file's EXIF tag.
	 */
	boolean m_bMediaDBEnabled = true;
	private int pixelFormat = 0;

	public SaCConfig(){}
	
	void setPixelFormat( Collage.PixelFormat format ){
		if( format == Collage.PixelFormat.RGB_565){ 
			pixelFormat = 0;
		}
		else {
			pixelFormat = 1;
		}
    }
	int getPixelFormat(){
		return pixelFormat;
	}
}
