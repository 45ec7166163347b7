/*
 * Backs a list view of installed games. Callers fill an internal list of GameItem records, and
 * every mutator calls notifyDataSetChanged so the list redraws. getView reuses rows that carry a
 * ViewHolder tag, then fills in the title, developer, icon and participant count. The icon comes
 * from a bitmap, else a drawable, else a file in the app's private images directory, all read on
 * the calling thread. attachListView sends clicks through getItem to the Delegate, and
 * updateParticipantsCount rewrites the counts from a map keyed by package name.
 */
package com.samsung.groupcast.playgame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * List adapter for Games list on the Play Game screen
 */
public class PlayGameInstalledGamesListAdapter extends BaseAdapter {

    /**
     * Delegate interface for handling events
     */
    public interface Delegate {
        /**
         * Called on any item selected
         *
         * @param gameItem Selected item in the form of GameItem
         */
        void onInstalledGameItemSelected(GameItem gameItem);
    }

    /**
     * Data structure for game items
     */
    public static class GameItem {
        private final String mTitle;
        private final String mPackageName;
        private final String mDeveloper;
        private final String mMarket;
        private final String mIconUrl;
        /**
         * Each constructor sets one icon source and leaves the other null: the bitmap constructor
         * leaves mIconDrawable null, and the drawable constructor leaves mIcon and mIconUrl null.
         */
        private final Bitmap mIcon;
        private final Drawable mIconDrawable;
        /**
         * The only mutable field, rewritten by updateParticipantsCount; a value above zero shows
         * the counter in the row.
         */
        private int mParticipants;

        /**
         * Bitmap variant: when icon is null, getView falls back to reading a file whose name is
         * derived from iconUrl.
         */
        public GameItem(String title, String packageName, String developer, String market, String iconUrl, Bitmap icon, int participants) {
            mTitle = title;
            mPackageName = packageName;
            mDeveloper = developer;
            mMarket = market;
            mIconUrl = iconUrl;
            mIcon = icon;
            mParticipants = participants;
            mIconDrawable = null;
        }

        /**
         * Drawable variant with no URL; getView shows the drawable directly.
         */
        public GameItem(String title, String packageName, String developer, String market, Drawable iconDrawable, int participants) {
            mTitle = title;
            mPackageName = packageName;
            mDeveloper = developer;
            mMarket = market;
            mIconDrawable = iconDrawable;
            mParticipants = participants;
            mIcon = null;
            mIconUrl = null;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getPackageName() {
            return mPackageName;
        }

        public String getDeveloper() {
            return mDeveloper;
        }

        public String getMarket() {
            return mMarket;
        }

        public String getIconUrl() {
            return mIconUrl;
        }

        public Bitmap getIcon() {
            return mIcon;
        }

        /**
         * Boxes the int; getView unboxes it again for the greater-than-zero test.
         */
        public Integer getParticipants() {
            return mParticipants;
        }

        public void setParticipants(int participants) {
            this.mParticipants = participants;
        }

    }

    /**
     * Cached child views of one inflated row, stored as that row's tag. viewType marks rows built
     * by this adapter, so a recycled view without this marker is inflated afresh instead of
     * reused.
     */
    private class ViewHolder {
        public TextView gameTitle;
        public TextView gameSubtitle;
        public ImageView gameIcon;
        public TextView participantsCountView;
        public String viewType;
    }

    /**
     * Owned list of item references; setInstalledGameItems copies the caller's elements into it,
     * so later structural changes to the caller's list are not seen here.
     */
    private final ArrayList<GameItem> mInstalledGameItems = new ArrayList<GameItem>();
    private final Context mContext;
    private Delegate mDelegate;

    public PlayGameInstalledGamesListAdapter(Context context) {
        mContext = context;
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
     * Sets list of GameItem instances
     *
     * @param gameItems List of game items
     */
    public void setInstalledGameItems(List<GameItem> gameItems) {
        mInstalledGameItems.clear();
        mInstalledGameItems.addAll(gameItems);
        notifyDataSetChanged();
    }

    /**
     * Clear all items in the list
     */
    public void clear() {
        mInstalledGameItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Add one more item to the list
     *
     * @param gameItem Game item to add
     */
    public void addInstalledGameItem(GameItem gameItem) {
        mInstalledGameItems.add(gameItem);
        notifyDataSetChanged();
    }

    /**
     * Attaches and establishes adapter logic to a list view
     *
     * @param listView List view to attach to
     */
    public void attachListView(ListView listView) {
        // Once the adapter is set, the list view pulls rows through getCount, getItem and getView.
        listView.setAdapter(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // With no delegate set, clicks are ignored.
                if (mDelegate != null) {
                    // Shifts the clicked position down by one header row before the lookup.
                    // getItem then clamps the result, so position 0 resolves to index 0 and
                    // position 3 resolves to index 2.
                    int headerCount = 1;
                    GameItem gameItem = (GameItem) getItem(position - headerCount);
                    mDelegate.onInstalledGameItemSelected(gameItem);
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

        // A recycled view is reused only when its tag is a ViewHolder marked installedGameItem; a
        // null view, a view with no holder, or another type leads to a fresh inflation.
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        }

        if (holder != null) {
            if ("installedGameItem".equals(holder.viewType)) {
                needToCreateNewView = false;
            }
        }

        if (needToCreateNewView) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.play_game_installed_item, null);

            holder = new ViewHolder();
            holder.gameTitle = (TextView) view.findViewById(R.id.installedGameTitle);
            holder.gameSubtitle = (TextView) view.findViewById(R.id.installedGameSubtitle);
            holder.gameIcon = (ImageView) view.findViewById(R.id.installedGameIcon);
            holder.participantsCountView = (TextView) view.findViewById(R.id.startsShareParticipants);
            holder.viewType = "installedGameItem";

            view.setTag(holder);
        }

        // getItem clamps out-of-range positions and returns null only for an empty list; in that
        // case the row is returned without being rebound.
        GameItem item = (GameItem) getItem(position);

        if(item != null) {
            holder.gameTitle.setText(item.getTitle());
            holder.gameSubtitle.setText(item.getDeveloper());

            // Icon source priority: the bitmap, then the drawable, then the file read from disk
            // for the icon URL.
            if (item.getIcon() != null) {
                holder.gameIcon.setImageBitmap(item.getIcon());
            } else {
                if(item.mIconDrawable != null) {
                    holder.gameIcon.setImageDrawable(item.mIconDrawable);
                } else {
                    File fileDir = mContext.getDir("images", Context.MODE_PRIVATE);
                    try {
                        URL imageUrl = new URL(item.getIconUrl());
                        // Derives the file name from the URL path by turning slashes and dots into
                        // hyphens. For example, the path /img/icon.png becomes -img-icon-png
                        // inside the images directory.
                        String fileName = imageUrl.getPath();
                        fileName = fileName.replace("/", "-");
                        fileName = fileName.replace(".", "-");

                        File destFile = new File(fileDir, fileName);
                        // A missing file throws FileNotFoundException, which the handler below
                        // turns into a cleared icon.
                        FileInputStream inputStream = new FileInputStream(destFile);
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        Rect rt = new Rect(0, 0, 100, 100);
                        Bitmap bm;
                        // The finally block closes the stream whether or not decoding succeeds.
                        // decodeStream returns null for undecodable data, which leaves the image
                        // view empty.
                        try {
                            bm = BitmapFactory.decodeStream(inputStream, rt, opt);
                        } finally {
                            try {
                                inputStream.close();
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                        }
                        holder.gameIcon.setImageBitmap(bm);
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                        holder.gameIcon.setImageDrawable(null);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        holder.gameIcon.setImageDrawable(null);
                    }
                }

            }

            // A count of zero or less hides the counter with INVISIBLE, which keeps its space in
            // the layout, and empties its text.
            if (item.getParticipants() > 0) {
                holder.participantsCountView.setText("(" + item.getParticipants() + ")");
                holder.participantsCountView.setVisibility(View.VISIBLE);
            } else {
                holder.participantsCountView.setText("");
                holder.participantsCountView.setVisibility(View.INVISIBLE);
            }
        }

        return view;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so an item's id changes when items before it are inserted
        // or removed.
        return position;
    }

    @Override
    public Object getItem(int index) {
        Object item = null;

        if ((mInstalledGameItems == null) || (mInstalledGameItems.size() == 0)) {
            Logger.logCallerInfo("null or size is 0");
        } else {
            // Out-of-range indexes are clamped rather than rejected. With three items, index 5
            // returns item 2 and index -1 returns item 0; only an empty list yields null.
            int itemIndex = index;
            if (itemIndex >= mInstalledGameItems.size()) {
                Logger.logCallerInfo("over size");
                itemIndex = mInstalledGameItems.size() - 1;
            }

            if (itemIndex < 0) {
                Logger.logCallerInfo("under size. set to 0");
                itemIndex = 0;
            }

            item = mInstalledGameItems.get(itemIndex);
        }

        return item;
    }

    @Override
    public int getCount() {
        return mInstalledGameItems.size();
    }

    /**
     * Sets every item's count by looking up its package name in the map. Items missing from the
     * map get 0, which hides their counter. A null map changes nothing and skips the refresh.
     */
    public void updateParticipantsCount(HashMap<String, Integer> predCnt) {
        if (predCnt != null) {
            for (GameItem instGame : mInstalledGameItems) {
                Integer participantsCount = predCnt.get(instGame.getPackageName());
                if (participantsCount == null) {
                    participantsCount = 0;
                }
                instGame.setParticipants(participantsCount);
            }
            notifyDataSetChanged();
        }
    }
}
