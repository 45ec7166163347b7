/*
 * Keeps one CollagedImage per collage page in a singleton pool keyed by page index. updateList
 * creates pages or updates their source ids from an ItemsCollection, then has each page ask the
 * ContentDeliveryManagerDelegate for its next pending source. Each successful delivery marks a
 * source ready and triggers the next request. When all sources are ready, a background task draws
 * the page with the one shared Collage engine under syncObjForMaking and saves a JPEG in the temp
 * image dir. Pages capture the delivery delegate when constructed, so
 * setContentDeliveryManagerDelegate must be called before updateList.
 */
package com.samsung.groupcast.viewer;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.graphics.BitmapLoadResult;
import com.samsung.groupcast.graphics.BitmapTools;
import com.samsung.groupcast.requests.Progress;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.session.controller.ContentDeliveryManagerDelegate;
import com.samsung.groupcast.session.model.CollagePageItem;
import com.samsung.groupcast.session.model.ContentItem;
import com.samsung.groupcast.session.model.ItemsCollection;
import com.samsung.groupcast.utility.FileTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import siso.AutoCollage.Collage;
import siso.AutoCollage.ImageROIInfo;

public class CollagePooler
{

	/**
	 * Output size in pixels: the engine is configured with it, and the single-image path decodes
	 * within these bounds.
	 */
	public static final int IMG_WIDTH_FOR_COLLAGE = 1080;
	public static final int IMG_HEIGHT_FOR_COLLAGE = 1920;
	/**
	 * Cap on sources per page: addSource drops ids past the sixth, and updateList compares only
	 * the first six ids of an item.
	 */
	public static final int MAX_COLLAGE_IMAGE = 6;

	/**
	 * Delivery record for one source: bDownloading is set when delivery is requested, bReady and
	 * path when it completes, and bDrawed once the draw step passes over it.
	 */
	public class CollageSource
	{
		public String contentId;
		public String path;
		public boolean bReady;
		public boolean bDownloading;
		public boolean bDrawed;
		public int totalSize;
		public int currentSize;

		public CollageSource(String contentId)
		{
			this.contentId = contentId;
			path = null;
			bReady = false;
			bDownloading = false;
			bDrawed = false;
			totalSize = 0;
			currentSize = 0;
		}
	}

	/**
	 * Status change fires after each successful delivery; done fires only when a making task
	 * finishes without an exception and without being cancelled.
	 */
	public interface CollagedImageDelegate
	{
		void onCollagedImagetatusChange(int pageId, CollagedImage aImage);

		void onCollagedImagetatusDone(int pageId, CollagedImage aImage);
	}

	/**
	 * One collage page that collects its source images through content delivery, then renders and
	 * saves them; states are compared numerically, so getROI treats every value below
	 * READY_N_REUSEABLE as not ready.
	 */
	public class CollagedImage implements ContentDeliveryListener
	{
		public static final int NONE = 0;
		public static final int FRESH = -1;
		public static final int UNUSE = 20;
		public static final int DOWNLOADING = 10;
		public static final int MAKING = 50;
		public static final int READY_N_REUSEABLE = 100;
		public static final int SAVED_AS_FILE = 200;

		/**
		 * Insertion order sets the collage order and the slot indices that updateList compares;
		 * sources holds the same ids.
		 */
		private ArrayList<String> orderedSourceIdList;// linear, index;
		private Hashtable<String, CollageSource> sources;// keyed by contentId
		private int state;
		private ImageROIInfo roi;
		protected CollagedImageDelegate mCollagedImageDelegate;
		/**
		 * Only the latest task is kept so that StartMake can cancel the previous one.
		 */
		private MakingCollageTask mMakingCollageTask;

		private ContentDeliveryManagerDelegate contentDeliveryManagerDelegate;

		public int pageId;
		public boolean redraw;

		private Collage getCollageEngineNew()
		{
			Collage collageMaking;

			collageMaking = new Collage(App.getInstance().getApplicationContext());

			return collageMaking;
		}

		private String imagePath;

		/**
		 * The delivery delegate is stored here for all later requests; sources past six in the
		 * item are dropped by addSource.
		 */
		public CollagedImage(int pageId, ContentDeliveryManagerDelegate delegate, ContentItem item)
		{

			orderedSourceIdList = new ArrayList<String>();
			sources = new Hashtable<String, CollageSource>();;
			state = FRESH;
			this.pageId = pageId;
			contentDeliveryManagerDelegate = delegate;
			makePath();
			Logger.logCallerInfo("image path:" + imagePath);
			if (item == null && !(item instanceof CollagePageItem)) throw new RuntimeException();
			for (String id : ((CollagePageItem)(item)).getSourcList())
				addSource(id);

		}

		public ImageROIInfo getROI()
		{
			// Returns null until the state reaches READY_N_REUSEABLE or SAVED_AS_FILE; roi is
			// filled only by the multi-image engine path.
			if (state < READY_N_REUSEABLE) return null;
			Logger.logCallerInfo("[GP_COLLAGE] getROI ,page:" + pageId);
			return roi;
		}

		public String getPath()
		{
			Logger.logCallerInfo("[GP_COLLAGE] getPath:" + imagePath + ",page:" + pageId + ",saved:" + (SAVED_AS_FILE == state));
			// Callers get null while downloading or making, and a path only after a draw has
			// written the file.
			return SAVED_AS_FILE == state ? imagePath : null;
		}

		/**
		 * Deletes the saved JPEG without changing state; failures are only printed.
		 * DrawCollageToBitmap calls it before each write.
		 */
		public void recycle()
		{
			try
			{
				if (imagePath != null)
				{
					File f = new File(imagePath);
					if (f != null && f.exists())
						f.delete();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * FRESH and NONE report plain downloading, DOWNLOADING reports ready-versus-total counts,
		 * MAKING and UNUSE report loading, the finished states report completed, and any other
		 * value stays at searching.
		 */
		public Progress getProgress()
		{
			Progress p = Progress.searching();
			switch (state)
			{
			case FRESH:
			case NONE:
				p = Progress.downloading();
				break;
			case DOWNLOADING:
				p = getDownloadProgress();
				break;
			case MAKING:
			case UNUSE:
				p = Progress.loading();
				break;
			case READY_N_REUSEABLE:
			case SAVED_AS_FILE:
				p = Progress.completed();
				break;
			default:
				break;
			}
			Logger.logCallerInfo("[GP_COLLAGE] getProgress:" + p + ",page:" + pageId);
			return p;
		}

		public void setDelegate(CollagedImageDelegate delegate)
		{
			mCollagedImageDelegate = delegate;
		}

		/**
		 * Builds temp-dir/gp_c_<pageId>.jpg, so page 3 gives gp_c_3.jpg. If the dir lookup throws,
		 * imagePath stays null, the method returns true, and later draws try again.
		 */
		private boolean makePath()
		{
			imagePath = null;
			try
			{
				File dir = FileTools.getTempImgDir();

				imagePath = dir.getAbsolutePath() + "/gp_c_" + pageId + ".jpg";

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			Logger.logCallerInfo("image path:" + imagePath);
			return imagePath == null;
		}

		public boolean contains(String contentId)
		{
			return sources.containsKey(contentId);
		}

		public String getContentPathByIndex(int idx)
		{
			// An index past the end yields null instead of throwing.
			return idx < orderedSourceIdList.size() ? sources.get(orderedSourceIdList.get(idx)).path : null;
		}

		public synchronized String getContentIdByIndex(int idx)
		{
			return idx < orderedSourceIdList.size() ? orderedSourceIdList.get(idx) : null;
		}

		/**
		 * Appending clears redraw; once six sources are held, the id is only logged.
		 */
		public synchronized void addSource(String contentId)
		{
			if (!isFull())
			{
				orderedSourceIdList.add(contentId);
				sources.put(contentId, new CollageSource(contentId));
				redraw = false;
			}
			else
			{
				Logger.logCallerInfo("[GP_COLLAGE] error" + pageId + " this:" + this);
			}
		}

		/**
		 * Replaces the id at idx with a fresh, not-ready record, so the next startGetContent
		 * downloads it; an index outside the list is caught and only logged.
		 */
		public synchronized void setSource(int idx, String contentId)
		{
			try
			{
				String prev = orderedSourceIdList.set(idx, contentId);
				sources.remove(prev);
				sources.put(contentId, new CollageSource(contentId));
				redraw = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Logger.logCallerInfo(e.toString());
			}

		}

		public boolean isFull()
		{
			return orderedSourceIdList.size() >= MAX_COLLAGE_IMAGE;
		}

		public int size()
		{
			return orderedSourceIdList.size();
		}

		/**
		 * Sets MAKING before the task starts, so getProgress reports loading at once. A previous
		 * task is cancelled without interruption; its draw may still run, but AsyncTask then skips
		 * its onPostExecute, so it never reports done.
		 */
		public void StartMake()
		{

			Logger.logCallerInfo("[GP_COLLAGE] StartMake: ,page:" + pageId);
			if (mMakingCollageTask != null)
				mMakingCollageTask.cancel(false);

			state = MAKING;

			mMakingCollageTask = new MakingCollageTask();
			mMakingCollageTask.execute();
		}

		public void onMakeDone()
		{

			if (mCollagedImageDelegate != null)
				mCollagedImageDelegate.onCollagedImagetatusDone(pageId, this);

		}

		public void setToUnUse()
		{
			// From now on getPath returns null until a later draw saves again.
			state = UNUSE;
			this.recycle();
		}

		public boolean IsUnUsed()
		{
			return UNUSE == state;
		}

		/**
		 * Every page shares one Collage engine, so all drawing is serialized on the pooler's
		 * syncObjForMaking. Any exception becomes false, and onMakeDone is then skipped.
		 */
		private class MakingCollageTask extends AsyncTask<Void, Void, Boolean>
		{
			@Override
			protected Boolean doInBackground(Void... params)
			{
				Boolean bOk = true;// default
				Logger.logCallerInfo("[GP_COLLAGE] doInBackground  start draw" + pageId + " this:" + this);
				try
				{
					synchronized (syncObjForMaking)
					{
						DrawCollageToBitmap();
					}
				}
				catch (Exception e)
				{
					bOk = false;
					Logger.logCallerInfo("[GP_COLLAGE] " + e);
					e.printStackTrace();
				}
				return bOk;
			}

			@Override
			protected void onPostExecute(Boolean bResult)
			{
				if (isCancelled())
				{
					Logger.logCallerInfo("[GP_COLLAGE] error" + pageId + " this:" + this);
				}
				else if (bResult)
				{
					onMakeDone();
				}
				else
				{
					Logger.logCallerInfo("[GP_COLLAGE] error was there " + pageId + " this:" + this);
				}
			}

		}

		/**
		 * Counts ready sources against all sources, so 2 of 5 delivered gives downloading(2, 5).
		 */
		public Progress getDownloadProgress()
		{
			int total = sources.size();
			int completed = 0;
			for (CollageSource cs : sources.values())
			{
				if (cs.bReady) completed++;
			}

			return Progress.downloading(completed, total);

		}

		/**
		 * Requests at most one delivery per call. The first source that is neither ready nor
		 * downloading is registered and false is returned. True means every source is ready or in
		 * flight, so deliveries proceed one after another.
		 */
		private synchronized boolean startGetContent()
		{

			for (CollageSource cs : sources.values())
			{
				if (cs.bReady) continue;
				if (!cs.bDownloading)
				{
					state = DOWNLOADING;
					cs.bDownloading = true;
					contentDeliveryManagerDelegate.onRegisterForContentDelivery(cs.contentId, this);
					return false;// complete false
				}
			}
			return true;
		}

		public boolean onDataChanged()
		{
			// The pooler calls this after every updateList, so new or replaced sources start
			// downloading.
			return startGetContent();
		}

		@Override
		public synchronized void onContentDeliveryComplete(String contentId, Result result, String path)
		{
			Logger.logCallerInfo("[GP_COLLAGE] onContentDeliveryComplete: " + contentId + ", r:" + path + ",page:" + pageId);

			// A failure or a null path re-registers the same id; its bDownloading stays true, so
			// startGetContent won't request it twice.
			if (Result.SUCCESS == result && path != null)
			{
				if (sources == null)
				{
					Logger.logCallerInfo("sources is null");
					startGetContent();
				}
				else
				{
					CollageSource csDone = sources.get(contentId);
					// An id no longer in sources, for example one replaced by setSource while in
					// flight, is ignored apart from requesting the next delivery.
					if (csDone == null)
					{
						Logger.logCallerInfo("csDone is null");
						startGetContent();
					}
					else
					{
						csDone.bDownloading = false;
						csDone.bReady = true;
						csDone.path = path;
						int count = 0;
						for (CollageSource cs : sources.values())
							if (cs.bReady) count++;

						// With every source ready, for example 3 of 3, the draw starts before the
						// delegate hears the change; otherwise the delegate is told first and the
						// next source is requested.
						if (count == sources.size())
						{
							StartMake();
							if (mCollagedImageDelegate != null)
								mCollagedImageDelegate.onCollagedImagetatusChange(pageId, this);
						}
						else
						{
							Logger.logCallerInfo("[GP_COLLAGE] onContentDeliveryComplete: set onCollagedImagetatusChange " + contentId + ", r:" + path + ",page:" + pageId);
							if (mCollagedImageDelegate != null) mCollagedImageDelegate.onCollagedImagetatusChange(pageId, this);
							startGetContent();
						}
					}
				}

			}
			else
			{
				Logger.logCallerInfo("[GP_COLLAGE] onContentDeliveryComplete: FAILED BADLY : " + contentId + ", r:" + result + ", p:" + path + ",page:" + pageId);
				contentDeliveryManagerDelegate.onRegisterForContentDelivery(contentId, this);
				startGetContent();
			}

		}

		@Override
		public void onContentDeliveryProgress(String contentId, Progress progress)
		{
			Logger.logCallerInfo("[GP_COLLAGE] onContentDeliveryProgress: " + contentId + ", r:" + progress + ",page:" + pageId);
		}

		public boolean isSaved()
		{
			return SAVED_AS_FILE == state;
		}

		@Override
		public void onContentDeliveryAbort(String contentId)
		{
			Logger.logCallerInfo("[GP_COLLAGE] onContentDeliveryAbort: " + contentId + ",page:" + pageId);
		}

		public boolean isAvailableImage(String path)
		{
			// A path counts as usable when it decodes within 100 by 100 bounds; unusable sources
			// are pruned before drawing.
			return (BitmapTools.decodeBitmapFromPath(path, 100, 100) != null) ? true : false;
		}

		/**
		 * Picks a path by the number of usable sources: two or more go through the engine, exactly
		 * one is re-encoded alone, and none writes a 10 by 10 placeholder. Each path sets
		 * SAVED_AS_FILE only after its write succeeds.
		 */
		private void DrawCollageToBitmap()
		{
			int iSize;
			Collage collageEngine = getCollageEngineSingleInstance();
			ArrayList<String> tmpList = new ArrayList<String>();
			int i = 0;
			// The lists are pruned under the lock that addSource and setSource take on the main
			// thread; the engine work below runs without it.
			synchronized (this)
			{
			// Pruning walks a copy, so removals don't shift the ids being read; for example ids a,
			// b, c with b undecodable leave a, c and an iSize of 2.
			iSize = orderedSourceIdList.size();
			tmpList.addAll(orderedSourceIdList);
			for (i = 0; i < iSize; i++)
			{
				if (!isAvailableImage(sources.get(tmpList.get(i)).path))
				{
					sources.remove(tmpList.get(i));
					orderedSourceIdList.remove(tmpList.get(i));
				}
			}

			iSize = orderedSourceIdList.size();
			}
			if (1 < iSize)
			{
				ArrayList<String> drawedImage = new ArrayList<String>();

				for (i = 0; i < iSize; i++)
				{
					Logger.logCallerInfo("[GP_COLLAGE] CreateCollage adding:" + orderedSourceIdList.get(i));
					if (sources.get(orderedSourceIdList.get(i)) != null)
					{
						Logger.logCallerInfo("[GP_COLLAGE] CreateCollage adding:" + orderedSourceIdList.get(i) + "," + sources.get(orderedSourceIdList.get(i)).path);
						if (sources.get(orderedSourceIdList.get(i)).path != null)
						{
							drawedImage.add(sources.get(orderedSourceIdList.get(i)).path);
						}
						else
						{
							Logger.logCallerInfo("[GP_COLLAGE] CreateCollage adding: path is null");
						}
					}
					sources.get(orderedSourceIdList.get(i)).bDrawed = true;
				}

				if (collageEngine == null)
				{
					Logger.logCallerInfo("[GP_COLLAGE] CreateCollage engine is null!!!" + this);
					throw new RuntimeException();
				}

				// Settings are reapplied on every draw because the engine instance is shared
				// across pages.
				collageEngine.setConfig(IMG_WIDTH_FOR_COLLAGE, IMG_HEIGHT_FOR_COLLAGE, Collage.PixelFormat.ARGB_8888);
				collageEngine.setRandomPlacementEnabled(false);
				collageEngine.setFaceDetectionEnabled(false);
				collageEngine.setBlendingEnabled(true);
				collageEngine.setMediaDBUsageEnabled(false);
				Logger.logCallerInfo("[GP_COLLAGE] CreateCollage start this:" + this);
				RuntimeException saveFailure = null;
				if (collageEngine.create(drawedImage))
				{
					// ROI data is copied out of the engine before clear() discards it; each entry
					// passes the same rectangle twice, along with index _i.
					if (collageEngine.getAllImageROI() != null)
					{
						roi = null;
						roi = new ImageROIInfo(collageEngine.getAllImageROI().getCount());
						for (int _i = 0; _i < collageEngine.getAllImageROI().getCount(); _i++)
						{
							roi.SetData(collageEngine.getAllImageROI().getImageFilePath(_i), collageEngine.getAllImageROI().getxROI(_i), collageEngine.getAllImageROI().getyROI(_i),
									collageEngine.getAllImageROI().getWidth(_i), collageEngine.getAllImageROI().getHeight(_i), collageEngine.getAllImageROI().getxROI(_i),
									collageEngine.getAllImageROI().getyROI(_i), collageEngine.getAllImageROI().getWidth(_i), collageEngine.getAllImageROI().getHeight(_i), _i, 0);
						}
					}

					if (imagePath == null) makePath();

					// The previous output is deleted before saving, so the file is always rebuilt.
					recycle();

					try
					{


						collageEngine.save(imagePath, Collage.FileFormat.JPEG);
						state = SAVED_AS_FILE;

					}
					catch (Exception e)
					{
						e.printStackTrace();
						saveFailure = new RuntimeException(e);
					}


				}

				// clear() runs whether create or save failed; a save failure is rethrown only
				// afterwards, leaving the engine cleared for the next page.
				try
				{
					Logger.logCallerInfo("[GP_COLLAGE] CreateCollage engine clear after save!!" + this);
					collageEngine.clear();
				}
				catch (Exception re)
				{
					re.printStackTrace();
				}
				if (saveFailure != null) throw saveFailure;

				Logger.logCallerInfo("[GP_COLLAGE] CreateCollage end this:" + this);
			}
			else
			{
				if (1 != iSize)
				{
					// With no usable images, a small RGB_565 placeholder still gives getPath a
					// file.
					Logger.logCallerInfo("[GP_COLLAGE] collage emtpy!!");
					if (imagePath == null) makePath();

					recycle();
					Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
					try
					{
						File imageFile = new File(imagePath);
						OutputStream ostream = new FileOutputStream(imageFile);
						b.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
						ostream.flush();
						ostream.close();
						state = SAVED_AS_FILE;
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					finally
					{
						b.recycle();
						b = null;
					}
					return;
				}
				else
				{
					// A single image is decoded within 1080 by 1920 and re-saved as JPEG at
					// quality 90; if decoding fails, nothing is written and the state stays
					// MAKING.
					BitmapLoadResult bitmapResult = BitmapTools.decodeBitmapFromPath(sources.get(orderedSourceIdList.get(0)).path, CollagePooler.IMG_WIDTH_FOR_COLLAGE, CollagePooler.IMG_HEIGHT_FOR_COLLAGE);
					if (bitmapResult != null)
					{

						if (imagePath == null) makePath();
						recycle();
						try
						{
							File imageFile = new File(imagePath);
							OutputStream ostream = new FileOutputStream(imageFile);
							bitmapResult.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, ostream);
							ostream.flush();
							ostream.close();
							state = SAVED_AS_FILE;
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						finally
						{
							bitmapResult.getBitmap().recycle();
							bitmapResult = null;
						}
					}

				}
			}

			Logger.logCallerInfo("[GP_COLLAGE] DrawCollageToBitmap- this:" + this);
		}

	}

	public static void ClearPool()
	{
		if (mCollagePoolerInstance != null) mCollagePoolerInstance.clearAll();
	}

	/**
	 * Lazily created; DrawCollageToBitmap calls it while holding syncObjForMaking, so creation and
	 * use happen on one thread at a time.
	 */
	public Collage getCollageEngineSingleInstance()
	{
		if (mCollageEngineSingle == null) mCollageEngineSingle = new Collage(App.getInstance().getApplicationContext());
		return mCollageEngineSingle;
	}
	static Bitmap MakeNewBitmapForCollage()
	{
		Bitmap b = Bitmap.createBitmap(IMG_WIDTH_FOR_COLLAGE, IMG_HEIGHT_FOR_COLLAGE, Bitmap.Config.ARGB_8888);
		Logger.logCallerInfo("[GP_COLLAGE] makeNewBitmap " + b + " this");
		return b;
	}

	public void clearAll()
	{
		// Drops every page without deleting their files and resets totalSourceImages.
		Logger.logCallerInfo("[GP_COLLAGE] clearAll start " + collagePool.size() + " this");

		Logger.logCallerInfo("[GP_COLLAGE] clearAll end " + collagePool.size() + " this");
		collagePool.clear();
		totalSourceImages = 0;
	}

	private CollagePooler()
	{
	};

	private static CollagePooler mCollagePoolerInstance = new CollagePooler();
	private Collage mCollageEngineSingle = null;
	private ItemsCollection mItemsCollection = null;
	private String mSessionIdOfThisPool = null;

	public String getSessionIdOfThis()
	{
		return mSessionIdOfThisPool;
	}

	public static CollagePooler getInstance()
	{
		return mCollagePoolerInstance;
	}

	public Hashtable<Integer, CollagedImage> collagePool = new Hashtable<Integer, CollagedImage>();
	public int totalSourceImages = 0;
	/**
	 * Lock held by every page's making task around the shared engine.
	 */
	private final Object syncObjForMaking = new Object();

	public ItemsCollection getCollection()
	{
		return mItemsCollection;
	}

	/**
	 * Rebuilds or updates one CollagedImage per page and returns the pool size. Switching session
	 * clears the pool first and stores the new session id.
	 */
	public int updateList(String sessionId, ItemsCollection items)
	{
		int page = 0, i = 0;
		int totalPage = items.getPageCount();
		CollagedImage collage = null;

		// The first or same session keeps existing pages, so only changed slots are redrawn; a new
		// session starts from an empty pool.
		if (mSessionIdOfThisPool == null)
			mSessionIdOfThisPool = sessionId;
		else if (!mSessionIdOfThisPool.equals(sessionId))
		{
			clearAll();
			mSessionIdOfThisPool = sessionId;
		}

		mItemsCollection = new ItemsCollection(items);

		for (page = 0; page < totalPage; page++)
		{
			collage = collagePool.get(page);
			CollagePageItem item = (CollagePageItem)items.getItem(page);
			if (collage == null)
			{

				collage = new CollagedImage(page, mContentDeliveryManagerDelegate, item);
				collagePool.put(page, collage);
				Logger.logCallerInfo("[GP_COLLAGE] pages generated = " + page);
			}
			else
			{
				// Compares slots one by one: an empty slot appends, a different id replaces via
				// setSource, and an equal id is kept. A page holding a, b against an item listing
				// a, c, d has b replaced by c and d appended.
				for (i = 0; i < MAX_COLLAGE_IMAGE; i++)
				{
					if (i < item.getSourcList().size())
					{
						String id = item.getSourcList().get(i);
						String has = collage.getContentIdByIndex(i);
						Logger.logCallerInfo("[GP_COLLAGE] page:" + page + ", sub:" + i + ",id:" + id);
						if (has == null)
						{
							Logger.logCallerInfo("[GP_COLLAGE] add to page:" + page + ", sub:" + i);
							collage.addSource(id);
						}
						else if (!has.equals(id))
						{
							Logger.logCallerInfo("[GP_COLLAGE] set to page:" + page + ", sub:" + i);
							collage.setSource(i, id);
						}
						else
							Logger.logCallerInfo("[GP_COLLAGE] skip page:" + page + ", sub:" + i);
					}

				}
				Logger.logCallerInfo("[GP_COLLAGE] pages checked = " + page);
			}

		}
		// Each page then requests its next pending delivery.
		notifyDataChange();
		Logger.logCallerInfo("[GP_COLLAGE] pages generated = " + page);
		return collagePool.size();
	}

	public CollagedImage getCollagedImage(int index)
	{
		return collagePool.get(index);
	}

	private void notifyDataChange()
	{
		for (CollagedImage i : collagePool.values())
		{
			i.onDataChanged();

		}

	}

	public int size()
	{
		return collagePool.size();
	}

	public ContentDeliveryManagerDelegate mContentDeliveryManagerDelegate = null;

	public ContentDeliveryManagerDelegate getContentDeliveryManagerDelegate()
	{
		return mContentDeliveryManagerDelegate;
	}

	public void setContentDeliveryManagerDelegate(ContentDeliveryManagerDelegate contentDeliveryManagerDelegate)
	{
		this.mContentDeliveryManagerDelegate = contentDeliveryManagerDelegate;
	}
}
