/*
 * Backs a list of store games offered for download. Callers supply MoreGameItem records, and every
 * change to the list calls notifyDataSetChanged. getView reuses rows that carry a ViewHolder tag,
 * shows a default thumbnail at once, and starts an AsyncTask to find the icon. The task looks in a
 * shared LruCache, then the item's own bitmap, then a file in the app's private images directory.
 * The result is posted back only if the row still holds the same item, because rows are recycled
 * while loads run. attachListView sends clicks through getItem to the Delegate.
 */
package com.samsung.groupcast.playgame;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for More Games list on the Play Game screen
 */
public class PlayGameMoreGamesListAdapter extends BaseAdapter {
	private static final int REQUEST_CONNECTION_TIMEOUT_MILLISECONDS = 2000;
	private static final int REQUEST_SOCKET_TIMEOUT_MILLISECONDS = 2000;

    /**
     * Upper bound for the thumbnail cache in bytes: 3 MiB, or 3,145,728.
     */
    private static final int MAX_CACHE_SIZE = 3 * 1024 * 1024;

    /**
     * Delegate interface for handling events
     */
    public interface Delegate {
        /**
         * Called on any item selected
         *
         * @param moreGamesItem Selected item in the form of MoreGameItem
         */
        void onMoreGameItemSelected(MoreGameItem moreGamesItem);
    }

    /**
     * Data structure for game items
     */
    public static class MoreGameItem {
        private final String       mProductID;
        private final String       mProductName;
        private final String       mAppId;
        private final String       mScreenShotImgURL;
        private final String       mProductIconImgURL;
        /**
         * Mutable, unlike the other fields; it is set after construction through
         * setProductIconImgLocalPath.
         */
        private String             mProductIconImgLocalPath;
        /**
         * Assigned only by the bitmap constructor; when it is non-null, the loader uses it instead
         * of reading a file.
         */
        private Bitmap             mProductIconImg;
        private final String       mCurrencyUnit;
        private final String       mPrice;
        private final String       mDiscountPrice;
        private final String       mDiscountFlag;
        private final String       mVersionName;
        private final String       mVersionCode;
        private final String       mRealContentSize;
        private final String       mSellerName;

        public MoreGameItem(
                            String p_productID,
                            String p_productName,
                            String p_appId,
                            String p_screenShotImgURL,
                            String p_productIconImgURL,
                            String p_currencyUnit,
                            String p_price,
                            String p_discountPrice,
                            String p_discountFlag,
                            String p_versionName,
                            String p_versionCode,
                            String p_realContentSize,
                            String p_sellerName)
        {
            mProductID = p_productID;
            mProductName = p_productName;
            mAppId = p_appId;
            mScreenShotImgURL = p_screenShotImgURL;
            mProductIconImgURL = p_productIconImgURL;
            mCurrencyUnit = p_currencyUnit;
            mPrice = p_price;
            mDiscountPrice = p_discountPrice;
            mDiscountFlag = p_discountFlag;
            mVersionName = p_versionName;
            mVersionCode = p_versionCode;
            mRealContentSize = p_realContentSize;
            mSellerName = p_sellerName;
        }
        
        /**
         * Chains to the URL constructor with a null URL and then stores the bitmap. With no URL,
         * the loader skips the cache lookup and uses this bitmap directly.
         */
        public MoreGameItem(
                String p_productID,
                String p_productName,
                String p_appId,
                String p_screenShotImgURL,
                Bitmap p_productIconImg,
                String p_currencyUnit,
                String p_price,
                String p_discountPrice,
                String p_discountFlag,
                String p_versionName,
                String p_versionCode,
                String p_realContentSize,
                String p_sellerName)
        {
        	// The cast selects the String constructor; a bare null would match both constructors
        	// and would not compile.
        	this(p_productID, p_productName, p_appId, p_screenShotImgURL, (String)null, p_currencyUnit, p_price, p_discountPrice, p_discountFlag, 
        			p_versionName, p_versionCode, p_realContentSize, p_sellerName);
            mProductIconImg = p_productIconImg;
        }

		public String getProductID()
        {
            return mProductID;
        }

        public String getProductName()
        {
            return mProductName;
        }

        public String getAppId()
        {
            return mAppId;
        }

        public String getScreenShotImgURL()
        {
            return mScreenShotImgURL;
        }

        public String getProductIconImgURL()
        {
            return mProductIconImgURL;
        }
        
        public String getProductIconImgLocalPath()
        {
            return mProductIconImgLocalPath;
        }
        
        public Bitmap getProductIconImg()
        {
        	return mProductIconImg;
        }
        
        public void setProductIconImgLocalPath(String p_localPath)
        {
            mProductIconImgLocalPath = p_localPath;
        }

        public String getCurrencyUnit() {
            return mCurrencyUnit;
        }

        public String getPrice() {
            return mPrice;
        }

        public String getDiscountPrice() {
            return mDiscountPrice;
        }

        public String getDiscountFlag() {
            return mDiscountFlag;
        }

        public String getVersionName() {
            return mVersionName;
        }

        public String getVersionCode() {
            return mVersionCode;
        }

        public String getRealContentSize() {
            return mRealContentSize;
        }

        public String getSellerName() {
            return mSellerName;
        }

    }

    /**
     * item records which MoreGameItem the row was last bound to, so a finishing icon task can tell
     * whether the row was rebound in the meantime.
     */
    private class ViewHolder {
        public TextView  gameTitle;
        public TextView  gameSubtitle;
        public ImageView gameIcon;
        public String    viewType;
        public MoreGameItem item;
    }

    private final ArrayList<MoreGameItem> mMoreGameItems = new ArrayList<MoreGameItem>();
    private final Context mContext;
    private Delegate mDelegate;
    /**
     * Thumbnails keyed by icon URL and shared by all rows; sizeOf makes its limit a byte count.
     */
    private LruCache<String, Bitmap> mThumbnailCache; 

    public PlayGameMoreGamesListAdapter(Context context) {
        mContext = context;

        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // A tenth of the app's memory class converted to bytes. A 64 MB class gives 6,710,886
        // bytes, which the cap below lowers to 3,145,728; a 16 MB class gives 1,677,721 bytes.
        int cacheSize =  am.getMemoryClass() * 1024 * 1024 / 10;

        if (cacheSize > MAX_CACHE_SIZE) {
            cacheSize = MAX_CACHE_SIZE;
        }

        mThumbnailCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Weighs entries by their pixel bytes, so the constructor's limit is a byte budget
                // and not an entry count.
                return value.getByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // Runs on eviction, replacement and removal alike. A bitmap leaving the cache may
                // still be shown by a row, so it is left to the garbage collector.
            }
        };

   }

    /**
     * Sets a game selection listener
     *
     * @param delegate Delegate implementation
     */
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Sets list of MoreGameItem instances
     *
     * @param gameItems List of game items
     */
    public void setMoreGameItems(List<MoreGameItem> gameItems) {
        mMoreGameItems.clear();
        mMoreGameItems.addAll(gameItems);
        notifyDataSetChanged();
    }

    /**
     * Clear all items in the list
     */
    public void clear() {
        mMoreGameItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Add one more item to the list
     *
     * @param moreGameItem Game item to add
     */
    public void addMoreGameItem(MoreGameItem moreGameItem) {
        mMoreGameItems.add(moreGameItem);
        notifyDataSetChanged();
    }

    /**
     * Attaches and establishes adapter logic to a list view
     *
     * @param listView List view to attach to
     */
    public void attachListView(AdapterView listView) {
        // Clicked positions go to getItem unchanged, with no header offset.
        listView.setAdapter(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (mDelegate != null) {
                    MoreGameItem gameItem = (MoreGameItem) getItem(position);
                    mDelegate.onMoreGameItemSelected(gameItem);
                }
            }
        });
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder = null;
        boolean needToCreateNewView = true;

        // A recycled view is reused only when its tag is a ViewHolder marked moreGameItem;
        // otherwise a new row is inflated and tagged.
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        }

        if (holder != null) {
            if ("moreGameItem".equals(holder.viewType)) {
                needToCreateNewView = false;
            }
        }

        if (needToCreateNewView) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.play_game_more_games_item, null);

            holder = new ViewHolder();
            holder.gameTitle = (TextView)  view.findViewById(R.id.play_game_more_item_title);
            holder.gameIcon  = (ImageView) view.findViewById(R.id.play_game_more_item_icon);
            holder.viewType  = "moreGameItem";

            view.setTag(holder);
        }
        
        // Reset to the default thumbnail before loading, so a recycled row does not show the
        // previous item's icon while the new one loads or if loading fails.
        holder.gameIcon.setImageResource(R.drawable.game_thumbnail_default_2);

        final MoreGameItem item = (MoreGameItem) getItem(position);
        
        // A null item, which only an empty list produces, leaves the row with its old title and
        // the default thumbnail, and no task is started.
        if (item != null)
        {
            holder.gameTitle.setText(item.getProductName());
            // Recorded before the task starts; onPostExecute compares it by identity to drop
            // results for rows rebound since.
            holder.item = item;
            // Final copy of the holder so the anonymous task can capture it.
            final ViewHolder holder1 = holder;

        	// Each bind starts its own background load. The result is applied only if this holder
        	// still shows the same item when the task finishes.
        	AsyncTask<Void, Void, Bitmap> loadImageTask = new AsyncTask<Void, Void, Bitmap>() {
        		@Override
        		protected Bitmap doInBackground(Void...p_params) {
        			Bitmap resBitmap = null;
        			
        			try {
	        			// Items built with a bitmap have no URL, so the cache lookup is skipped
	        			// for them.
	        			if (item.mProductIconImgURL != null)
	        			{
	        				resBitmap = mThumbnailCache.get(item.mProductIconImgURL);
	        			}
        		
	        			if (resBitmap == null) {
	        				if (item.mProductIconImg != null){
	        					resBitmap = item.mProductIconImg;
	        				} else {
		        				File fileDir = mContext.getDir("images", Context.MODE_PRIVATE);
		        				URL imageUrl = new URL(item.mProductIconImgURL);
		        				// Same naming rule as the installed-games list: the path
		        				// /img/icon.png becomes the file -img-icon-png in the images
		        				// directory.
		        				String fileName = imageUrl.getPath();
		        				fileName = fileName.replace("/", "-");
		        				fileName = fileName.replace(".", "-");
		
		        				File destFile = new File(fileDir, fileName);
		        				// A missing file throws here; the catch below swallows every
		        				// exception, so the row keeps its default thumbnail.
		        				FileInputStream inputStream = new FileInputStream(destFile);
		        				try {
		        				BitmapFactory.Options opt = new BitmapFactory.Options();
		        				Rect rt = new Rect(0, 0, 100, 100);
		        				resBitmap = BitmapFactory.decodeStream(inputStream, rt, opt);
		        				} finally {
		        					inputStream.close();
		        				}
		        				// Only bitmaps decoded from files are cached, under their icon
		        				// URL; bitmaps supplied with an item are not.
		        				mThumbnailCache.put(item.mProductIconImgURL, resBitmap);
	        				}
	        			}
					} catch (Exception e) {
						
					}
        			
        			return resBitmap;
        		};
        		
        		@Override 
        		protected void onPostExecute(Bitmap result) {
        			
        			// Applied only when a bitmap was found and the holder is still bound to this
        			// exact item; otherwise the result is dropped.
        			if (result!=null && holder1.item == item) {
        				holder1.gameIcon.setImageBitmap(result);
        				// Marks the image view as holding a loaded bitmap rather than the default.
        				holder1.gameIcon.setTag("bitmapAssigned");
        			}
        			
        			super.onPostExecute(result);
        		}
        	};
        	
        	// Runs doInBackground off the UI thread; onPostExecute then runs on the UI thread,
        	// where touching the views is allowed.
        	loadImageTask.execute();
        }

        return view;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so an item's id shifts when the list changes before it.
        return position;
    }

    @Override
    public Object getItem(int index) {
        Object item = null;

        // Check if the list is null or its size is 0
        if ((mMoreGameItems == null) || (mMoreGameItems.size() == 0)) {
            Logger.logCallerInfo("null or size is 0");
        } else {
            // Acquire the current index value
            int itemIndex = index;

            // If the itemIndex is over the range, clamp it to the last item
            if (itemIndex >= mMoreGameItems.size()) {
                Logger.logCallerInfo("over size");
                itemIndex = mMoreGameItems.size() - 1;
            }

            // If the itemIndex is under the range, set it to the first item
            if (itemIndex < 0) {
                Logger.logCallerInfo("under size. set to 0");
                itemIndex = 0;
            }

            // For example, with three items, index 5 returns item 2 and index -1 returns item 0;
            // an empty list returns null.
            item = mMoreGameItems.get(itemIndex);
        }

        return item;
    }

    @Override
    public int getCount() {
        // Counts only the items held here; the list view uses it to bound the positions it
        // requests.
        return mMoreGameItems.size();
    }
}
