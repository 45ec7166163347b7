/*
 * Decodes a GIF file into an Android Movie and renders its current frame into a bitmap, choosing
 * the frame from elapsed uptime modulo the animation length. load reads the whole file into memory
 * and decodes it, and getNextFrame draws the frame for the present moment. runInnerThread posts a
 * runnable on MainQueue that loads the movie lazily, calls the delegate's onNextFrame, and reposts
 * itself every DELAY_FOR_ANIMATION ms. A delegate must be set before runInnerThread, or nothing is
 * posted.
 */
package com.samsung.groupcast.utility;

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

public class DecodedGif
{
	/**
	 * Milliseconds between animation callbacks, returned by getDelay.
	 */
	public static final int DELAY_FOR_ANIMATION = 16;

	public interface DecodedGifDelegate
	{
		public void onNextFrame(DecodedGif decodedGif);
	}

	private DecodedGifDelegate mDecodedGifDelegate;
	
	public int getDelay()
	{
		return DELAY_FOR_ANIMATION;
	}
	
	public void setDelegate(DecodedGifDelegate decodedGifDelegate)
	{
		mDecodedGifDelegate = decodedGifDelegate;
	}

	private Runnable mGifAnimatorRunnable;
	public void runInnerThread()
	{
		// Without a delegate nothing is posted, and while a chain exists a second call does not
		// start a duplicate.
		if ( mDecodedGifDelegate != null && mGifAnimatorRunnable == null )
		{
			mGifAnimatorRunnable = new Runnable()
			{						
				@Override
				public void run()
				{
					// If load fails, mMovie stays null, so each tick retries load and getNextFrame
					// keeps returning null.
					if ( mMovie == null )
					{
						load();
					}						

					if ( mDecodedGifDelegate != null )
					{
						mDecodedGifDelegate.onNextFrame(DecodedGif.this);

						// reschedule itself until stopInnerThread() clears the runnable
						if ( mGifAnimatorRunnable == this )
						{
							MainQueue.postDelayed(this, getDelay());
						}							
					}
					else
					{
						// Clearing the delegate ends the chain and nulls the field, so a later
						// runInnerThread can start a new one.
						Logger.logCallerInfo("nulling mGifAnimatorRunnable");
						mGifAnimatorRunnable = null;
					}
				}
			};
					
			if ( mGifAnimatorRunnable != null )
			{
				MainQueue.postDelayed(mGifAnimatorRunnable, 0);
			}
		}
	}

	public void stopInnerThread()
	{
		// A pending post still runs once more and calls onNextFrame before it sees the mismatch
		// and stops reposting.
		mGifAnimatorRunnable = null;
	}

	private Movie 	mMovie;
	private int 	mDuration;
	/**
	 * Uptime when load succeeded, and the zero point for frame times.
	 */
	private long 	mMovieStart;
	private String 	mPath;
	
	public DecodedGif(String filePath)
	{
		mPath = filePath;
	}
	
	public boolean load()
	{
		boolean resultOK = false;
		
		if ( mPath != null && mPath.length() != 0 )
		{
			InputStream is = null;
			InputStream bais = null;
	
			try
			{
				File file = new File(mPath);
				if (file != null)
				{
					is = new FileInputStream(file);
					byte[] buf = new byte[is.available()];
					// The whole file is taken in one read sized by available().
					int size = is.read(buf, 0, is.available());
					Logger.i("GIF", "size:" + size );
					bais = new ByteArrayInputStream(buf);
				}
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
	
			try
			{
				if (bais != null)
				{
					bais.mark(0);
					
					mMovie = Movie.decodeStream(bais);
					
					// A movie with zero duration makes load return false, but mMovie stays set, so
					// the lazy load is not retried and frames are drawn at time 0.
					if (mMovie != null
							&& mMovie.duration() > 0
							)
					{
						mDuration = mMovie.duration();
						mMovieStart = SystemClock.uptimeMillis();
		
						resultOK = true;
					}
				}
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			} 
			finally
			{
				// Both streams are closed whether decoding succeeded or not.
				if (is != null)
				{
					try
					{
						is.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
	
				if (bais != null)
				{
					try
					{
						bais.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		else
		{
			Logger.w("GroupPlay", "mpath is null or empty");
		}

		return resultOK;
	}
	
	public Bitmap getNextFrame()
	{
		Bitmap gifFrameBm = null;
	
		if ( mMovie == null )
		{
			Logger.logCallerInfo("null movie");
		}
		else if ((mMovie.width() == 0) || (mMovie.height() == 0))
		{
			Logger.logCallerInfo("size error");
		}
		else
		{
			long now;
			int relTime;
			// A new bitmap is allocated on every call and handed to the caller.
			gifFrameBm = Bitmap.createBitmap(mMovie.width(), mMovie.height(),
					Bitmap.Config.ARGB_8888);
	
			if (gifFrameBm != null)
			{
				now = SystemClock.uptimeMillis();
	
				if (mDuration > 0)
				{
					// The cast applies before the modulo. Example: start 1000, now 3500, duration
					// 1000 gives 2500 % 1000 = 500 ms into the loop.
					relTime = (int) (now - mMovieStart) % mDuration;
				}
				else
				{
					relTime = 0;
				}
	
				mMovie.setTime(relTime);
	
				Canvas gifFrameCanvas = new Canvas(gifFrameBm);
	
				if (gifFrameCanvas != null)
				{
					mMovie.draw(gifFrameCanvas, 0, 0);
				}
			}
		}
		
		return gifFrameBm;
	}

	
	/**
	 * Stays 0 until a load succeeds with a positive duration.
	 */
	public int getDuration()
	{
		return mDuration;
	}	
}
