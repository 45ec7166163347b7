/*
 * Connects a Collage instance to Android media services and answers per-image lookups by file
 * path. init resolves each input's media-store id and orientation, then starts decoding on up to
 * one thread per core. While those threads run, it fills face rectangles from the media faces
 * provider, waits for the decoders, and fails if any input lacks a buffer. initWithoutMediaDB does
 * only the threaded decoding. The other methods index Collage's parallel lists (m_szInputFileList,
 * m_szInputImageBuffers, m_szImageID, m_szOrientInfo, m_szFaceRectInfo), where one index is one
 * input. The whole object is what gets passed to the native calls in AutoCollageEngineLib.
 */
package siso.AutoCollage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AndroidApiCalls {

	/**
	 * Set only by init, and getFaceRect queries through it, so init must run before any face
	 * lookup.
	 */
	private ContentResolver cr;

	/**
	 * Cursor over the media-store image table, opened by init and released through closeDb.
	 */
	private Cursor cursor;
	private int dataIndex;
	private int idIndex;
	private int orentIndex;
	private String[] columns;
	Collage collage;
	/**
	 * Evaluated once when the class loads; it caps how many decode threads init starts.
	 */
	static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
	
    public AndroidApiCalls( Collage mcollage) 
    {
    		collage = mcollage;
    }

    public void closeDb() {

        if (cursor != null)
        	cursor.close();

    }
    /**
     * Queries the faces provider for rows whose image_id equals key and turns each
     * left/top/right/bottom row into x, y, width and height. The local cursor shadows the field,
     * so closeDb does not touch it. It returns a zero-length array for no rows or a null cursor,
     * and null after an IllegalStateException.
     */
    rectpos [] getFaceRect(Context context, int key){

    	Cursor cursor=null;
    	int i=0;
        rectpos [] rect=null;
        
		try
		{

			 cursor =
		      cr.query(
			  Uri.parse("content://media/external/faces"),
			  new String[]{
			    "image_id",
			    "pos_left",
			    "pos_top",
			    "pos_right",
			    "pos_bottom"},
			  "image_id" + "="+key,
			  null, null);
		      // One slot per returned row; a null cursor yields an empty array rather than null.
		      rect = new rectpos[cursor != null ? cursor.getCount() : 0];
		      if(cursor!=null)
		      if (cursor.moveToFirst()) do 
		      {
		    	  
		        rect[i]= new rectpos();
		        rect[i].x  =   cursor.getInt(1);
		        rect[i].y =    cursor.getInt(2);
		        // Width is right minus left, so left 10 and right 50 give x 10, w 40; height is
		        // derived the same way.
		        rect[i].w =    cursor.getInt(3) - rect[i].x;
		        rect[i].h =    cursor.getInt(4) - rect[i].y;
		      
		        i++;
		      }while ( cursor.moveToNext() );
		      
		      
		}catch( IllegalStateException ise )
		 {
			Log.e(Collage.TAG, ise.getMessage());
			return null;
		 }
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return rect;

    }
    /**
     * Scans inputs for an exact, case-sensitive path match and hands out the first match whose
     * read flag is clear, setting the flag so later calls for a repeated path get the next copy.
     * If every match is already read, the last match is returned; with no match the result is
     * null.
     */
    public  NativeBuffer DecodeFile( String szImage )
    {
	   	 NativeBuffer pbSavedbuffer = null;
	   	 int i;
	   	 for ( i = 0; i < collage.m_szInputFileList.size(); ++i )
	   	 {
	   		 String temps = collage.m_szInputFileList.get(i);
	   		 if (temps.compareTo(szImage) == 0)
	   		 {

	   			 pbSavedbuffer = collage.m_szInputImageBuffers.get(i);
	   			 Log.i(Collage.TAG, "DecodeFile fileReadFlag = " + pbSavedbuffer.getBufferReadFlag());
	   			 if (pbSavedbuffer.getBufferReadFlag() == false) 
	   			 {
	   				pbSavedbuffer.setBufferReadFlag(true);
	   				return pbSavedbuffer;
	   			 }
	   		 }
	   	 }
	   	 	   	 
    	return pbSavedbuffer;
    }
    
     public boolean init() {

    	try {

			cr = collage.context.getContentResolver();
			
		    Uri FACE_SCANNER_REQUEST_URI = Uri.parse("content://media/external/face_scanner");
			cursor = null;
			try
			{
				 // The face scanner query result is closed without use, so
				 // this call matters only for its side effect.
				 cursor = cr.query( FACE_SCANNER_REQUEST_URI, 		// URI
					         null, 	// column names to return
					         null, // criteria
					         null, 		// values to fill-in
					         null);
			}
			catch ( IllegalStateException ise )
			 {
				Log.e(Collage.TAG, ise.getMessage());
				return false;
			 }
			if (cursor != null)
				cursor.close();
			 
			columns = new String[]
			{
				 MediaStore.Images.Media._ID,
				 MediaStore.Images.Media.TITLE,
				 MediaStore.Images.Media.DATA,
				 MediaStore.Images.Media.ORIENTATION

		    };
					
			// Column indices are looked up once here and reused for every row in the matching loop
			// below.
			cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							   columns,
							   null,null,
							   MediaStore.Images.Media.BUCKET_ID);
			  idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
			  dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);  
		  	  orentIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION); 

		Log.i(Collage.TAG, "calling init");
		for (int i = 0; i < collage.m_szInputFileList.size(); i++) {
			int key = collage.m_szImageID.get(i);
			// Only inputs whose id is still 0 are resolved, by a linear scan of all rows comparing
			// the DATA path exactly; the first match sets both id and orientation, and an
			// unmatched input keeps id 0.
			if (key == 0) {
				for (int j = 0; j < cursor.getCount(); j++) {
					cursor.moveToPosition(j);
					String temp = cursor.getString(dataIndex);
					if (temp.equals(collage.m_szInputFileList.get(i))) {
						collage.m_szImageID.set(i, cursor.getInt(idIndex));
						collage.m_szOrientInfo.set(i, cursor.getInt(orentIndex));
						break;
					}
				}
			}
		}
		
		long start = System.currentTimeMillis();
		Threading pthread = new Threading(collage);

		int i, nDecode;
		// Thread count is min(files, cores): with 8 cores and 3 files, threads 0..2 are started.
		if (collage.m_szInputFileList.size() >= NUMBER_OF_CORES) {
			nDecode = NUMBER_OF_CORES;
		} else {
			nDecode = collage.m_szInputFileList.size();
		}
		Log.i(Collage.TAG, "calling DecodedOnThread = " + nDecode);
		for (i = 0; i < nDecode; i++) {
			pthread.DecodedOnThread(i);
		}
		Log.i(Collage.TAG, "calling DecodedOnThread end");
		long startFD = System.currentTimeMillis();
		
		// Face lookups run on this thread while the decoders work, and only entries that are still
		// null get queried.
		for (i = 0; i < collage.m_szImageID.size(); i++) {
			if (collage.m_szFaceRectInfo.get(i) == null) {
				collage.m_szFaceRectInfo.set(i, getFaceRect(
						collage.context, collage.m_szImageID.get(i)));
			}
		}
		long endFD = System.currentTimeMillis();
		Log.i(Collage.TAG, "Time Profiling : Face Detection : " + (endFD-startFD));
		closeDb();

		// Must finish before the check below, because the decoder threads are what fill
		// m_szInputImageBuffers.
		pthread.WaitForEndingThread();
		long end = System.currentTimeMillis();
		long total = end - start;
		Log.i(Collage.TAG, "Time Profiling : Decoding & FaceDetection : " + total);
		
		// A single missing buffer makes the whole init fail.
		for (i = 0; i < collage.m_szInputFileList.size(); i++) {
			if (collage.m_szInputImageBuffers.get(i) == null) {
				return false;
			}
		}

			}catch( IllegalStateException ise){
				Log.e(Collage.TAG, ise.getMessage());
				return false;
				}finally {
				closeDb();
				}

    	  Log.i(Collage.TAG, "init is done");
     	  return true;
     }
    
     /**
      * Same threaded decode as init, without touching the media store, so ids, orientations and
      * face rectangles stay as they were.
      */
     public boolean initWithoutMediaDB()
		 {
		     try
		     {
		 		long start = System.currentTimeMillis();
		 		Threading pthread = new Threading(collage);

		 		int i, nDecode;
		 		if (collage.m_szInputFileList.size() >= NUMBER_OF_CORES) {
		 			nDecode = NUMBER_OF_CORES;
		 		}
		 		else {
		 			nDecode = collage.m_szInputFileList.size();
		 		}

		 		for (i = 0; i < nDecode; i++) {
		 			pthread.DecodedOnThread(i);
		 		}
				
		 		pthread.WaitForEndingThread();
		 		
		 		long end = System.currentTimeMillis();
		 		long total = end - start;
		 		Log.i(Collage.TAG, "Time Profiling : Decoding  : " + total);
		 		
		 		for (i = 0; i < collage.m_szInputFileList.size(); i++) {
		 			if (collage.m_szInputImageBuffers.get(i) == null) {
		 				return false;
		 			}
		 		}

		     }
		     catch( IllegalStateException ise )
		     {
		        Log.e(Collage.TAG, "Init Method failed with Exception : "+ise);
		        return false;
		     }

		     return true;
		 }
    
    /**
     * Finds the input by exact path, scales its stored face rectangles by the buffer's width and
     * height scale factors, then maps them into the orientation's frame. An input with no faces
     * gives an empty array.
     */
    Object[] FaceDetect( String szImage )
    {
    	Log.i(Collage.TAG, "FaceDetect Method called for: ");
    	float scaleW = 0.f;
    	float scaleH = 0.f;
    	int i = 0;
    	int index = 0;
    	int angle;
    	int bufwidth = 0;
    	int bufHeight = 0;
    	rectpos[] rect;
    	// Unknown files fall back to the first entry with zero scale and size
    	for (i = 0; i < collage.m_szInputFileList.size(); i++)
    	{
    		if (szImage.equals(collage.m_szInputFileList.get(i)))
    		{
    			index = i;
    			scaleW = collage.m_szInputImageBuffers.get(index).bufscaleFactorW;
    			scaleH = collage.m_szInputImageBuffers.get(index).bufscaleFactorH;
    			bufwidth = collage.m_szInputImageBuffers.get(index).bufWidth;
    			bufHeight  = collage.m_szInputImageBuffers.get(index).bufHeight;

    			Log.i(Collage.TAG, "FaceDetect Method called for: scaleW = " +scaleW + "scaleH = "  + scaleH + "width = " + bufwidth +"Height = " + bufHeight);

    			angle = collage.m_szOrientInfo.get(index);
    			// For an already rotated buffer at 90 or 270 degrees, width and height are
    			// exchanged before the rotation formulas below use them.
    			if((collage.m_szInputImageBuffers.get(index)).m_bIsRotated == true )
    			{

    				if(angle == 90 || angle == 270)
    				{
    					 int temp;
    					 temp = bufwidth;
    					 bufwidth = bufHeight;
    					 bufHeight =  temp;
    				}
    			}
		   		break;
    		}
    	}
    
    	rect = new rectpos[collage.m_szFaceRectInfo.get(index).length];
    	for (int k = 0; k < rect.length; k++) {

    		rect[k] = new rectpos();
    		// The cast truncates, so x 101 at scale 0.5 becomes 50.
    		rect[k].x = (int) ((collage.m_szFaceRectInfo.get(index)[k].x)* scaleW);
    		rect[k].y = (int) ((collage.m_szFaceRectInfo.get(index)[k].y)* scaleH);
    		rect[k].w = (int) ((collage.m_szFaceRectInfo.get(index)[k].w)* scaleW);
    		rect[k].h = (int) ((collage.m_szFaceRectInfo.get(index)[k].h)* scaleH);

    	}

    	angle = collage.m_szOrientInfo.get(index);
		switch (angle) {
		case 0:
			break;
		case 90:
			for (int k = 0; k < rect.length; k++) {
				int temp = rect[k].x;
				// At 90 degrees with bufHeight 300, a face at y 20 with h 50 moves to x
				// 300-(20+50)=230, takes the old x as y, and swaps w and h.
				rect[k].x = bufHeight - (rect[k].y + rect[k].h);
				rect[k].y = temp;
				temp = rect[k].w;
				rect[k].w = rect[k].h;
				rect[k].h = temp;
			}
			break;

		case 180:
			for (int k = 0; k < rect.length; k++) {
				// At 180 degrees with bufwidth 400, x 30 and w 100 map to 400-130=270; y is
				// mirrored against bufHeight the same way.
				rect[k].x = bufwidth - (rect[k].x + rect[k].w);
				rect[k].y = bufHeight - (rect[k].y + rect[k].h);
				rect[k].w = (int) ((rect[k].w));
				rect[k].h = (int) ((rect[k].h));
			}

			break;
		case 270:
			for (int k = 0; k < rect.length; k++) {
				int tempX = rect[k].x;
				rect[k].x = rect[k].y;
				rect[k].y = bufwidth - (tempX + rect[k].w);
				int temp = rect[k].w;
				rect[k].w = rect[k].h;
				rect[k].h = temp;
			}
			break;
		// Any other angle leaves the rectangles scaled but not rotated.
		default:
			Log.i(Collage.TAG, "angle not correct");
		}
		return rect;
    }
     
     /**
      * Returns the buffer's width in x and its height in y, exchanged for rotated buffers at 90 or
      * 270 degrees. An unknown path yields 0 and 0.
      */
     Object GetImageWidthHeight( String szImage )
     {
    	rectpos imagedim = new rectpos();
    	
      	 int i;

      	for (i = 0; i < collage.m_szInputFileList.size(); ++i)
      	{
      		String temps = collage.m_szInputFileList.get(i);
      		if (temps.compareTo(szImage) == 0)
      		{
      			NativeBuffer pbSavedbuffer = collage.m_szInputImageBuffers.get(i);

      			 
      		       imagedim.x = pbSavedbuffer.bufWidth;
      		       imagedim.y = pbSavedbuffer.bufHeight;
      		    
      		       if((collage.m_szInputImageBuffers.get(i)).m_bIsRotated == true)
      		       {

      		    	  if(collage.m_szOrientInfo.get(i) == 90 || collage.m_szOrientInfo.get(i) == 270)
      		    	  {
      		    		  int temp;
      		    		  temp = imagedim.x;
      		    		  imagedim.x = imagedim.y;
      		    		  imagedim.y = temp;
      		    	  }
        		       }  
      			  
      		       break;
      		}
      	}
         

       return imagedim;
     }
       
     
     /**
      * With the media store enabled, it needs a case-insensitive path match and a matching buffer
      * key, and returns the stored orientation only for an unrotated buffer with a non-null value;
      * every other case returns 0. Otherwise it reads the EXIF tag, where only the four plain
      * rotations map to degrees and anything else, including a read failure, gives 0.
      */
     int  GetOrientation( String szImage, int key)
     {
		Log.i(Collage.TAG, "GetOrientation  key " + key);     
		if (collage.m_SacConfig.m_bMediaDBEnabled) {

			for (int k = 0; k < collage.m_szInputFileList.size(); k++) {
				String temps = collage.m_szInputFileList.get(k);
				if (compare(szImage, temps)) {
					if (collage.m_szInputImageBuffers.get(k).bufferKey == key) {

						if (collage.m_szInputImageBuffers.get(k).m_bIsRotated == false) {

							if(collage.m_szOrientInfo.get(k) != null){
								Log.i(Collage.TAG, "GetOrientation : "	+ String.valueOf(collage.m_szOrientInfo.get(k)));
								return collage.m_szOrientInfo.get(k);
							}
						}
	      		      
	      		    }
	      		    
	      		}
	      	}

			Log.i(Collage.TAG, "GetOrientation : No match found so returning 0");
			return 0;
		} else {

			int orientationDegree = 0;

			// code to read from EXIF
			ExifInterface exif = null;

			try {
				exif = new ExifInterface(szImage);
			} catch (IOException e) {
				Log.e(Collage.TAG, "cannot read exif");				
			}

			if (exif != null) {
				// The -1 default marks a missing orientation tag, which leaves the result at 0.
				int orientation = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, -1);
				if (orientation != -1) {
					switch (orientation) {
					case ExifInterface.ORIENTATION_NORMAL:
						orientationDegree = 0;
						break;

					case ExifInterface.ORIENTATION_ROTATE_180:
						orientationDegree = 180;
						break;

					case ExifInterface.ORIENTATION_ROTATE_90:
						orientationDegree = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						orientationDegree = 270;
						break;

					}

				}
				
			}
			return orientationDegree;
		}
	    
     }
     
     ByteBuffer getOutputBuffer()
     {
    	return collage.m_CollageBuffer.GetBuffer();
     }
     
    int getCoreCount ( )
    {
    	return NUMBER_OF_CORES; 
    }
    
    /**
     * Case-insensitive equality, character by character after a length check; a null argument
     * gives false rather than throwing.
     */
    boolean compare ( String string1, String string2 )
    {
    	boolean equal=true;
    	if(string1==null||string2==null)
    		return false;
    	
    	if(string1.length()!=string2.length())
    		return false;
    	
    	for(int i=0; i<string1.length(); i++)
    	{
    		if(Character.toLowerCase(string1.charAt(i))!= Character.toLowerCase(string2.charAt(i)))
    		{
    			return false;
    		}
    	}
    	return equal;
    }
    
    /**
     * Forwards the flag to the collage and always reports true.
     */
    boolean response(int flag)
    {
    	collage.response(flag);
    	Log.i(Collage.TAG, "Async Reponse coming "+flag);
    	return true;
    }
   
}
