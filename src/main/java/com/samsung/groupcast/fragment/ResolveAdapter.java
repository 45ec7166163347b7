/*
 * Backs a grid of share choices, each a ResolveItem holding an image resource, a title resource
 * and a type code. setResolveItem copies the items in. attachGridView installs this adapter and a
 * click listener on a GridView, and a click passes only the item's type to the Delegate. getView
 * reuses rows through a ViewHolder kept in the view tag. For two particular image ids it shows the
 * icon of an installed activity that handles a matching intent instead of the bundled drawable.
 */
package com.samsung.groupcast.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.IntentTools;

import java.util.ArrayList;
import java.util.List;

public class ResolveAdapter extends BaseAdapter
{
    /**
     * Type codes carried by ResolveItem and handed to Delegate.OnItemClick; they identify a
     * choice, not a grid position.
     */
    public static final int ITEM_PICTURE = 1;
    public static final int ITEM_DOCUMENT = 2;
    public static final int ITEM_SNOTE = 3;
    public static final int ITEM_SMEMO = 4;
    public static final int ITEM_CAMERA = 5;
    
    public static class ResolveItem
    {
        /**
         * Drawable resource id; getView also switches on it to decide whether to look up an
         * activity icon instead of using the drawable.
         */
        private final int mImageId;
        private final int mTitle;
        private final int mType;
        
        public ResolveItem(int imageId, int title, int type)
        {
            mImageId = imageId;
            mTitle = title;
            mType = type;
        }
        
        public int getImageId()
        {
            return mImageId;
        }
        
        public int getTitle()
        {
            return mTitle;
        }
        
        public int getType()
        {
            return mType;
        }
    }
    
    /**
     * Receives the clicked item's type code, such as ITEM_CAMERA, not its position in the grid.
     */
    public interface Delegate
    {
        public void OnItemClick(int item);
    }
    
    private final ArrayList<ResolveItem> mSharingContentItems = new ArrayList<ResolveItem>();
    private Context mContext = null;
    private Delegate mDelegate = null;
    private LayoutInflater mlayoutInflater = null;
    
    public ResolveAdapter(Context context)
    {
        mContext = context;
        mlayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public void setDelegate(Delegate value)
    {
        mDelegate = value;
    }
    
    /**
     * Replaces the current items with the contents of the given list, so later changes to the
     * caller's list are not seen. An attached grid is not notified here, and a null list makes
     * addAll throw.
     */
    public void setResolveItem(ArrayList<ResolveItem> item)
    {
        mSharingContentItems.clear();
        mSharingContentItems.addAll(item);
    }
    
    /**
     * Click handling is installed once here rather than per row in getView; clicks are ignored
     * while no delegate is set.
     */
    public void attachGridView(GridView gridView)
    {
        gridView.setAdapter(this);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (mDelegate != null)
                {
                    ResolveItem item = (ResolveItem)getItem(position);
                    mDelegate.OnItemClick(item.getType());
                }
            }
        });
    }
    
    @Override
    public int getCount()
    {
        return mSharingContentItems.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mSharingContentItems.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        ViewHolder holder;
        
        // A null convertView means no row is available for reuse, so a new one is inflated and its
        // child views are looked up once and cached in the tag.
        if (null == view)
        {
            view = mlayoutInflater.inflate(R.layout.resolve_grid_item, null);
            
            holder = new ViewHolder();
            
            holder.imageView = (ImageView)view.findViewById(R.id.main_share_item_image_button);
            holder.textView = (TextView)view.findViewById(R.id.main_share_item_text_view);
            
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)view.getTag();
        }
        
        final ResolveItem item = (ResolveItem)getItem(position);
        holder.textView.setText(item.getTitle());
        
        // For the images entry the icon comes from the first image-picker intent that resolves,
        // falling back to the second; for the picture entry it is the camera capture activity's
        // icon. If nothing resolves the icon stays null and the image is cleared.
        switch (item.getImageId())
        {
            case R.drawable.groupcast_sharecontents_images:
            {
                Drawable icon = getIconFromIntent(IntentTools.getFirstImagePickerIntent());
                
                if (null == icon)
                {
                    icon = getIconFromIntent(IntentTools.getSecondImagePickerIntent());
                }

                holder.imageView.setImageDrawable(icon);
            }
            break;
            case R.drawable.groupcast_sharecontents_picture:
            {
                Drawable icon = getIconFromIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
                holder.imageView.setImageDrawable(icon);
            }
            break;
            default:
                holder.imageView.setImageResource(item.getImageId());
                break;
        }

        holder.type = item.getType();
        
        return view;
    }

    /**
     * Queries activities matching the intent with MATCH_DEFAULT_ONLY and loads only the first
     * result's icon, since the loop breaks after one pass; an empty result gives null.
     */
    private Drawable getIconFromIntent(Intent intent)
    {
        Drawable icon = null;
        
        PackageManager packageManager = App.getInstance().getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        
        if (resolveInfos.size() > 0) 
        {
            for (ResolveInfo resolveItem : resolveInfos) 
            {
                icon = resolveItem.loadIcon(packageManager);
                break;
            }
        }
        
        return icon;
    }
    
    /**
     * Holds the child views of one inflated row so reuse skips findViewById.
     */
    private class ViewHolder
    {
        public ImageView imageView;
        public TextView textView;
        public int type;
    }
}
