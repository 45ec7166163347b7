/*
 * Decodes a GIF file with Movie and renders the frame for the current time into a fresh bitmap.
 * load reads the whole file into memory and records the start time, and getNextFrame picks its
 * frame from the time elapsed since then. runInnerThread starts an optional loop on MainQueue that
 * loads lazily, then calls the delegate every DELAY_FOR_ANIMATION milliseconds until
 * stopInnerThread or a null delegate ends it.
 */
package com.samsung.groupcast.misc.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

@SuppressWarnings("deprecation")
public class DecodedGif {
	
	private String mPath;
	private Movie mMovie;
	private int mDuration;
	/**
	 * Uptime in milliseconds when load succeeded; frame positions are measured from it.
	 */
	private long mMovieStart;
	
	public static final int DELAY_FOR_ANIMATION = 16; //62fps
	
	private Runnable mGifAnimatorRunnable;
	private DecodedGifDelegate mDecodedGifDelegate;
	
	public interface DecodedGifDelegate {
		public void onNextFrame(DecodedGif object);
	}
	
	public int getDelay() {
		return DELAY_FOR_ANIMATION;
	}
	
	public DecodedGif(String path) {
		mPath = path;
	}
	
	public void setDelegate(DecodedGifDelegate d) {
		mDecodedGifDelegate = d;
	}
	
	/**
	 * Does nothing without a delegate or while a loop is already running, so repeated calls never
	 * start a second loop.
	 */
	public void runInnerThread() {
		if (mDecodedGifDelegate != null && mGifAnimatorRunnable == null) {
			mGifAnimatorRunnable = new Runnable() {

				@Override
				public void run() {
					if (mMovie == null) {
						load();
					}
					
					if (mDecodedGifDelegate != null) {
						mDecodedGifDelegate.onNextFrame(DecodedGif.this);
						// Reposts only while this runnable is still the current one.
						// stopInnerThread clears the field, so the next run stops rescheduling,
						// and a later start creates a new runnable.
						if (mGifAnimatorRunnable == this) {
							MainQueue.postDelayed(this, getDelay());
						}
					} else {
						Logger.logCallerInfo("nulling mGifAnimatorRunnable");
						mGifAnimatorRunnable = null;
					}
				}
			};
			if (mGifAnimatorRunnable != null) {
				MainQueue.postDelayed(mGifAnimatorRunnable, 0);
			}
		}
	}
	
	public void stopInnerThread() {
		mGifAnimatorRunnable = null;
	}
	
	public boolean load() {
		boolean bRes = false;
		// A null or empty path only logs a warning and returns false.
		if (mPath != null && mPath.length() != 0) {
			InputStream bis = null;
			FileInputStream fis = null;
	        try {
	        	int count = 0;
	        	File f = new File(mPath);
	        	if (f != null) {
	        		byte [] bytes = null;
					fis = new FileInputStream(f);
	        		// The buffer is sized from available(), and the file is read fully into memory
	        		// before decoding.
	        		bytes = new byte[fis.available()];
					count = fis.read(bytes, 0, fis.available());
					Logger.i("GIF", "size:" + count);
					bis = new ByteArrayInputStream(bytes);
	        	}
	        	
		        if (bis != null) {
		    		bis.mark(0);
		        	mMovie = Movie.decodeStream(bis);
		            if (mMovie != null) {
		            	// Success needs a positive duration. A decoded movie with zero duration is
		            	// still stored, but load returns false and mDuration keeps its old value.
		            	if (mMovie.duration() > 0) {
				            bRes = true;
				            mDuration = mMovie.duration();
				            mMovieStart = android.os.SystemClock.uptimeMillis();
		            	}
		            }
		        }
	        } catch (Exception e) {
	        	e.printStackTrace();
	        } finally {
	        	try {
		        	if(fis != null) {
		        		fis.close();
				    }
	        	} catch (Exception ex) {
	        		ex.printStackTrace();
	        	}
	        	try {
		        	if (bis != null) {
		        		bis.close();
		        	}
	        	} catch (Exception ex) {
	        		ex.printStackTrace();
	        	}
			}
		} else {
			Logger.w("GroupPlay", "mpath is null or empty");
		}
		
		return bRes;
	}
	
	
	public Bitmap getNextFrame() {
		Bitmap b = null;
		if (mMovie == null)	{
			Logger.logCallerInfo("null movie");
		} else {
			if( mMovie.width() != 0 && mMovie.height() != 0) {
				// A new ARGB_8888 bitmap is allocated on every call; a movie with zero width or
				// height yields null.
				b = Bitmap.createBitmap(mMovie.width(), mMovie.height(),Bitmap.Config.ARGB_8888);
			} else {
				Logger.logCallerInfo("size error");
			}
			if (b != null)	{
				long currTime = android.os.SystemClock.uptimeMillis();
				int position = 0;
				if (mDuration > 0) {
					// The elapsed time wraps by the duration: with duration 1000 and 2350 ms since
					// load, the position is 350. With no duration, the first frame is drawn.
					position = (int)(currTime - mMovieStart) % mDuration;
				}
				mMovie.setTime(position);
				
				Canvas c = new Canvas(b);
				if (c != null) {
					mMovie.draw(c, 0f, 0f);
				}
			}
		}
		return b;
	}
	
	public int getDuration() {
		return mDuration;
	}
}
