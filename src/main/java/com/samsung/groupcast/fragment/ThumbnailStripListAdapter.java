/*
 * Shows one thumbnail per page of a named collection in a session, either in a horizontal strip or
 * in a grid, and fills those thumbnails in the background. Each row is found by its content id,
 * and a byte-sized LRU memory cache is checked first. On a miss the code reads a saved thumbnail
 * file, or else decodes the downloaded content, saves it as a thumbnail file and shows it. Ids
 * still waiting for a thumbnail sit in a queue. When generation is enabled, each finished or
 * failed task takes the next id from that queue, so background loads run one after another. Either
 * attach method must be called first, because it sets the session, broker, collection and cache
 * that every other method reads.
 */
package com.samsung.groupcast.fragment;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.graphics.BitmapLoadResult;
import com.samsung.groupcast.graphics.LoadBitmapTask;
import com.samsung.groupcast.session.controller.ContentBroker;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.session.storage.SessionStorage;
import com.samsung.groupcast.utility.FileTools;
import com.samsung.groupcast.utility.HorizontalListView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Integer items are never read by getView; each row is resolved by its position within the
 * session's named collection.
 */
public class ThumbnailStripListAdapter extends ArrayAdapter<Integer> {
	/**
	 * Keyed by content id, with capacity counted in bytes through sizeOf.
	 */
	private LruCache<String, Bitmap> mThumbnailCache;
	
    private static final int MAX_CACHE_SIZE = 3145728; // 3 MB
	
	private Session mSession;
	private ContentBroker mContentBroker;
	private String mCollectionName;
	private HorizontalListView mHorizontalListView;
	private GridView mGridView;
	
	/**
	 * Running load tasks by content id; an entry is removed only when its load succeeds.
	 */
	private final HashMap<String, LoadBitmapTask> mLoadThumbnailTasks = new HashMap<String, LoadBitmapTask>();	
	
	/**
	 * Queue of ids still needing a thumbnail, taken from the front by preloadNextThumbnail;
	 * loadThumbnail adds an id again only if it is not already present.
	 */
	private final ArrayList<String> mUnavailableThumbnails = new ArrayList<String>();
	/**
	 * Gates queue draining until setThumbnailGenerationEnabled(true) is called.
	 */
	private boolean mThumbnailGenerationEnabled = false;

	public ThumbnailStripListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	public ThumbnailStripListAdapter(Context context, int resource,
			int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public ThumbnailStripListAdapter(Context context, int resource,
			int textViewResourceId, List<Integer> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public ThumbnailStripListAdapter(Context context, int resource,
			int textViewResourceId, Integer[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public ThumbnailStripListAdapter(Context context, int textViewResourceId,
			List<Integer> objects) {
		super(context, textViewResourceId, objects);
	}

	public ThumbnailStripListAdapter(Context context, int textViewResourceId,
			Integer[] objects) {
		super(context, textViewResourceId, objects);
	}

	/**
	 * Stores the collaborators getView needs, then builds the cache sized from device memory and
	 * fills the preload queue with every supported page id.
	 */
	public void attachToListView(HorizontalListView listView, Session session, ContentBroker broker, String collectionName) {
		mSession = session;
		mContentBroker = broker;
		mCollectionName = collectionName;
		mHorizontalListView = listView;
		mHorizontalListView.setAdapter(this);
		initializeThumbnailsCache();
		initThumbnailsPreloading();
	}
	
	public void attachToGridView(GridView gridView, Session session, ContentBroker broker, String collectionName) {
		mSession = session;
		mContentBroker = broker;
		mCollectionName = collectionName;
		mGridView = gridView;
		mGridView.setAdapter(this);
		// Clearing the strip makes getView and onThumbnailLoaded take the grid branch, since both
		// test the strip first.
		mHorizontalListView = null;
		initializeThumbnailsCache();
		initThumbnailsPreloading();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rootView = null;
		
		if ((mSession != null && mSession.getManifest() != null && mSession.getManifest().getCollection(mCollectionName) != null)) { 
			// A position past the end is clamped to the last page; with 5 pages, position 7 shows
			// page 4.
			if (position >= mSession.getManifest().getCollection(mCollectionName).getPageCount()) {
				position = mSession.getManifest().getCollection(mCollectionName).getPageCount() - 1;
			}

			String contentId = mSession.getManifest()
					.getCollection(mCollectionName).getPageContentId(position);
	
			if (mHorizontalListView != null) {		
				FrameLayout contentLayout = null;

				if (convertView != null) {
					contentLayout = (FrameLayout) convertView;
				}
				
				if (contentLayout == null) {
					 LayoutInflater inflater = (LayoutInflater) getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					 contentLayout = (FrameLayout) inflater.inflate(R.layout.thumbnail_strip_item, null);
					 // The content id tag is how onThumbnailLoaded later finds this view with
					 // findViewWithTag.
					 contentLayout.setTag(contentId);
					 contentLayout.setTag(R.id.thumb_position_id, position);

					 int edge = (int) App.getInstance().getResources().getDimension(R.dimen.thumbnail_edge_padding);

					 // Only the first and last items get the edge padding, on their outer side;
					 // with a single item, only the left side is padded.
					 if (position == 0) {
						contentLayout.setPadding(edge, 0, 0, 0);
					 } else if (position == mHorizontalListView.getCount() - 1) {
						contentLayout.setPadding(0, 0, edge, 0);
					 } else {
						 contentLayout.setPadding(0, 0, 0, 0);
					 }
				 } else {
					 contentLayout.setTag(contentId);
					 contentLayout.setTag(R.id.thumb_position_id, position);
					 // Selection is refreshed only here, on a recycled view, so it matches the
					 // strip's current selection.
					 contentLayout.setSelected(position == mHorizontalListView.getSelectedPosition());						

					 int edge = (int) App.getInstance().getResources().getDimension(R.dimen.thumbnail_edge_padding);

					 if (position == 0) {
						contentLayout.setPadding(edge, 0, 0, 0);
					 } else if (position == mHorizontalListView.getCount() - 1) {
						contentLayout.setPadding(0, 0, edge, 0);
					 } else {
						 contentLayout.setPadding(0, 0, 0, 0);
					 }
				 }
				
				contentLayout.setContentDescription(getContext().getResources().getText(R.string.tag_menu_item_thumb));
				 
				ImageView iv = (ImageView) contentLayout.findViewById(R.id.thumbnail_image);
				
				// A cache hit is shown at once; otherwise a placeholder is shown and a load is
				// started for this id.
				Bitmap thumbnailBitmap = mThumbnailCache.get(contentId);

				if (thumbnailBitmap != null) {
					iv.setImageBitmap(thumbnailBitmap);
				} else {
					iv.setImageDrawable(getContext().getResources().getDrawable(R.drawable.tag_thumbnail_loading));

					loadThumbnail(contentId);
				}
				
				rootView = contentLayout;
			} else if (mGridView != null) {
				ImageView iv = (ImageView) convertView;
				
				if (convertView == null) {
					// Size is in dp scaled by density and truncated to int; at density 1.5 this
					// gives 175 by 130 pixels.
					int imageWidth = 117;
					int imageHeight = 87;
					float density = getContext().getResources().getDisplayMetrics().density;
					imageWidth *= density;
					imageHeight *= density;
					
					iv = new ImageView(getContext());
					
					iv.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageHeight));          
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
				}

				// Set on every bind so that findViewWithTag in onThumbnailLoaded reaches the cell
				// now showing this id.
				iv.setTag(contentId);
				
				Bitmap thumbnailBitmap = mThumbnailCache.get(contentId);

				if (thumbnailBitmap != null) {
					iv.setImageBitmap(thumbnailBitmap);
				} else {
					iv.setImageDrawable(getContext().getResources().getDrawable(R.drawable.tag_thumbnail_loading));

					loadThumbnail(contentId);
				}
				
				rootView = iv;			
			}			
		}
		
		return rootView;
	}
	
	private void loadThumbnail(final String contentId) {
		// Nothing happens for ids that are not in the manifest or whose item has type 0.
		if (mSession.getManifest().getItem(contentId) != null) {
			if (isContentSupport(contentId)) {
				// Check thumbnail file
				int dstSize = getContext().getResources().getDimensionPixelSize(R.dimen.thumbnail_width);

			    String path = SessionStorage.getSessionThumbnailsDirectoryPath(mSession.getSessionId());
			    // A saved thumbnail lives under the session's thumbnails directory, named after
			    // the content id.
			    path += "/" + contentId + ".gct";

			    File thumbFile = new File(path);

			    if (thumbFile.exists()) {
				    // Make thumbnail from cache if the corresponding file exists
		
					LoadBitmapTask task = new LoadBitmapTask(path, dstSize, dstSize) {
						@Override
						protected void onPostExecute(BitmapLoadResult result) {
							if (result != null) {
								onThumbnailLoaded(contentId, result);
							} else {
								preloadNextThumbnail();
							}
						}						
					};
					
					// Recorded before execute so the task is tracked while it runs.
					mLoadThumbnailTasks.put(contentId, task);
		
					task.execute();
			    } else {			
					String contentPath = mContentBroker.getContentMap().getContentPath(contentId);
					
					// Content that is not downloaded yet stays queued, and onContentAvailable can
					// load it once a path arrives.
					if (contentPath == null) {
						// Content is not downloaded
						if (!mUnavailableThumbnails.contains(contentId)) {
							mUnavailableThumbnails.add(contentId);						
						}
					} else {
						File file = new File(contentPath);
		
						if (file.exists()) {
							loadThumbnailBitmap(contentPath, contentId);
						}
					}
				}
			}
		}
	}
	
	private void onThumbnailCreated(final String contentId, final BitmapLoadResult result) {
		(new Thread() {
			@Override
			public void run() {
				File tempDir = SessionStorage.createSessionThumbnailsDirectory(mSession.getSessionId());
		    	File tempFile = new File(tempDir, contentId + ".gct");

		    	BufferedOutputStream bos = null;
		    	boolean deleteFile = false;
		    	
		    	try {
		    		bos = new BufferedOutputStream(new FileOutputStream(tempFile));
		    		
		    		Bitmap bm = adjustThumbnailOrientation(result);
		    		
		    		// A false return from compress, like an IOException, marks the partial file
		    		// for deletion.
		    		if (!bm.compress(Bitmap.CompressFormat.PNG, 100, bos)) {
		    			// Failed to compress thumbnail bitmap
		    			deleteFile = true;
		    		}
		    		
					bos.flush();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					deleteFile = true;
				} finally {
		    		try {
						if (deleteFile) {
			    			FileTools.deleteFile(tempFile.getAbsolutePath());
						}
						
		    			if (bos != null) {
		    				bos.close();
		    			}
					} catch (IOException e) {
					}
				}
			}
		}).start();		
	}

	private void onThumbnailLoaded(final String contentId, final BitmapLoadResult result) {
		Bitmap thumbnailBitmap = adjustThumbnailOrientation(result);

		addThumbnailToMemoryCache(contentId, thumbnailBitmap);

		if (mHorizontalListView != null) {
			// If no visible view carries this tag, only the cache is updated, and the bitmap
			// appears on the next getView.
			FrameLayout thumbnailContainer = (FrameLayout) mHorizontalListView.findViewWithTag(contentId);
			
			if (thumbnailContainer != null) {
				ImageView iv = (ImageView) thumbnailContainer.findViewById(R.id.thumbnail_image);
				
				iv.setImageBitmap(thumbnailBitmap);
			}
		} else if (mGridView != null) {
			ImageView iv = (ImageView) mGridView.findViewWithTag(contentId);
			
			if (iv != null) {
				iv.setImageBitmap(thumbnailBitmap);
			}
		}
		
		mLoadThumbnailTasks.remove(contentId);
		
		// This is where the queue-draining chain continues after a successful load.
		preloadNextThumbnail();
	}
	
	private Bitmap adjustThumbnailOrientation(final BitmapLoadResult result) {
		Bitmap thumbnailBitmap = result.getBitmap();
		
		// Adjust the bitmap orientation using data from EXIF
		Matrix matrix = new Matrix();
		
		// These are the EXIF orientation codes for images stored upside down (3), rotated a
		// quarter turn clockwise (6) or counter-clockwise (8). Each is undone by a matching
		// rotation into a new bitmap; any other value returns the bitmap unchanged.
		switch (result.getExifData().getOrientation()) {
			case 3:
				matrix.setRotate(180);
				thumbnailBitmap = Bitmap.createBitmap(thumbnailBitmap, 0, 0, thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight(), matrix, true);
				break;
			case 6:
				matrix.setRotate(90);
				thumbnailBitmap = Bitmap.createBitmap(thumbnailBitmap, 0, 0, thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight(), matrix, true);
				break;
			case 8:
				matrix.setRotate(270);
				thumbnailBitmap = Bitmap.createBitmap(thumbnailBitmap, 0, 0, thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight(), matrix, true);
				break;
			default:
				break;
		}
		
		return thumbnailBitmap;
	}
	
	private void initializeThumbnailsCache() {
		ActivityManager am = (ActivityManager) getContext().getSystemService(
				Context.ACTIVITY_SERVICE);

		// One tenth of the app's memory class in bytes, capped at 3 MB; a 24 MB class gives
		// 2516582 bytes, while a 64 MB class gives 6710886, which is cut to 3145728.
		int cacheSize = 1048576 * am.getMemoryClass() / 10;
		
		if (cacheSize > MAX_CACHE_SIZE) {
			cacheSize = MAX_CACHE_SIZE;
		}

		mThumbnailCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Counting each bitmap's bytes makes the cache limit a memory budget rather than
				// an entry count.
				return value.getByteCount();
			}
		};
	}	
	
	private Bitmap getThumbnailFromMemoryCache(String thumbnailId) {
		return mThumbnailCache.get(thumbnailId);
	}

	private void addThumbnailToMemoryCache(String thumbnailId, Bitmap bitmap) {
		// The first bitmap stored for an id is kept, and later loads of the same id do not replace
		// it.
		if (getThumbnailFromMemoryCache(thumbnailId) == null) {
			mThumbnailCache.put(thumbnailId, bitmap);
		}
	}	
	
	private void initThumbnailsPreloading() {
		int thumbnailCount = 0;
		
		// A missing collection leaves the count at zero, so nothing is queued.
		if (mSession.getManifest().getCollection(mCollectionName) != null) {
			thumbnailCount = mSession.getManifest().getCollection(mCollectionName).getPageCount();
		}
		
		for (int i = 0; i < thumbnailCount; i++) {
			String thumbnailId = mSession.getManifest().getCollection(mCollectionName).getPageContentId(i);

			// Ids are queued in page order, with no duplicate check.
			if (isContentSupport(thumbnailId)) {
				mUnavailableThumbnails.add(thumbnailId);
			}
		}
	}	

	/**
	 * Loads only ids still queued that are in the manifest; the id is not removed from the queue
	 * here.
	 */
	public void onContentAvailable(String thumbnailId, String path) {		
		if (mUnavailableThumbnails.contains(thumbnailId)
				&& mSession.getManifest().getItem(thumbnailId) != null) {
			loadThumbnailBitmap(path, thumbnailId);
		}
	}	
	
	/**
	 * Decodes the downloaded content at thumbnail_width on both sides. On success it saves the
	 * thumbnail file and also shows it; on failure it moves on to the next queued id.
	 */
	private void loadThumbnailBitmap(final String contentPath, final String thumbnailId) {
		int dstSize = getContext().getResources().getDimensionPixelSize(R.dimen.thumbnail_width);
		
		LoadBitmapTask task = new LoadBitmapTask(contentPath, dstSize, dstSize) {
			@Override
			protected void onPostExecute(BitmapLoadResult result) {
				if (result != null) {
					onThumbnailCreated(thumbnailId, result);

					onThumbnailLoaded(thumbnailId, result);
				} else {
					preloadNextThumbnail();
				}
			}			
		};
		
		mLoadThumbnailTasks.put(thumbnailId, task);				
		
		task.execute();
	}
	
	private void preloadNextThumbnail() {
		// Takes exactly one id per call; later ids are pulled as each task finishes.
		if (!mUnavailableThumbnails.isEmpty()) {
			if (mThumbnailGenerationEnabled) {
				String thumbnailId = mUnavailableThumbnails.remove(0);
				
				loadThumbnail(thumbnailId);
			}
		}
	}
	
	public void setThumbnailGenerationEnabled(boolean enabled) {
		mThumbnailGenerationEnabled = enabled;
		
		// Enabling starts the chain, because nothing else takes the first id from the queue.
		if (mThumbnailGenerationEnabled) {
			preloadNextThumbnail();
		}
	}
	
	// Items of type 0 get no thumbnail
	private boolean isContentSupport(String thumbnailId) {
		// True when the collection has no such item, or when the item's type is nonzero.
		return mSession.getManifest().getCollection(mCollectionName).getItem(
				thumbnailId) == null
				|| mSession.getManifest().getCollection(mCollectionName)
						.getItem(thumbnailId).getType() != 0;
	}
}
