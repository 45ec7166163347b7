/*
 * Keeps a named group of content items, each stored by content id, with an ordered list of ids
 * that form the pages, a reverse map from id to page position, and four sets that split items by
 * type code. Items enter through the constructors or addItem and registerItem, and leave through
 * removeItem and unregisterItem. Each change rebuilds the position map from the page list and
 * updates the type sets, so the views stay in step. Registered items sit in the id map and type
 * sets without a page slot. A lock flag makes every mutator throw while it is set, and the state
 * round-trips through a JSON object.
 */
package com.samsung.groupcast.session.model;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.utility.Verify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemsCollection
{
    /**
     * Sentinel positions for addItem: -1 appends the id to the page list. Both values are
     * negative, so they cannot clash with a real page index.
     */
    private static final int ADD_LAST_PAGE = -1;
    /**
     * -2 stores the item and sorts it by type but gives it no page.
     */
    private static final int ADD_NO_PAGE = -2;
    
    private static final String KEY_COLLECTION_NAME = "NAME";
    private static final String KEY_COLLECTION_ID = "ID";
    private static final String KEY_COLLECTION_ITEMS = "ITEMS";
    private final String mCollectionId;
    private final String mCollectionName;

    /**
     * Every item the collection knows, paged or not; a later put with the same content id replaces
     * the earlier item.
     */
    private final HashMap<String, ContentItem> mItemByContentId;
    // An ordered list of pages in content id, used for referencing
    private final ArrayList<String> mPageContentIds;
    /**
     * Inverse of mPageContentIds, rebuilt in full after each add or remove, so a lookup always
     * gives the current position.
     */
    private final HashMap<String, Integer> mPageIndexByContentId;
    
    /**
     * Type sets filled by itemAddByType; the getters hand out these live sets, not copies.
     */
    private final HashSet<ContentItem> mDocumentItems;
    private final HashSet<ContentItem> mImageItems;
    private final HashSet<ContentItem> mCollagePageItems;
    private final HashSet<ContentItem> mExtraPageItems;
    
    private static final String KEY_COLLECTION_PAGE_CONTENT_IDS = "PAGE_CONTENT_IDS";
    
    /**
     * While true, registerItem, both addItem forms, unregisterItem and removeItem throw
     * RuntimeException; Manifest sets it only while it reads the type sets.
     */
    private boolean mIsLocked = false;

    /**
     * Shallow copy: the containers are new, so editing this collection leaves other's structure
     * alone, but the ContentItem objects are shared. A fresh random id is drawn, so the copy is a
     * distinct collection with the same name, and its lock flag starts cleared.
     */
    public ItemsCollection(ItemsCollection other)
    {
        mCollectionId = UUID.randomUUID().toString();
        mCollectionName = new String(other.getName());
        mItemByContentId = new HashMap<String, ContentItem>(other.mItemByContentId);
        mPageContentIds = new ArrayList<String>(other.mPageContentIds);
        mPageIndexByContentId = new HashMap<String, Integer>(other.mPageIndexByContentId);
        
        mDocumentItems = new HashSet<ContentItem>(other.mDocumentItems);
        mImageItems = new HashSet<ContentItem>(other.mImageItems);
        mCollagePageItems = new HashSet<ContentItem>(other.mCollagePageItems);
        mExtraPageItems = new HashSet<ContentItem>(other.mExtraPageItems);
    }

    public ItemsCollection(final String name)
    {
        mCollectionId = UUID.randomUUID().toString();
        mCollectionName = new String(name);
        mItemByContentId = new HashMap<String, ContentItem>();
        mPageContentIds = new ArrayList<String>();
        mPageIndexByContentId = new HashMap<String, Integer>();
        
        mDocumentItems = new HashSet<ContentItem>();
        mImageItems = new HashSet<ContentItem>();
        mCollagePageItems = new HashSet<ContentItem>();
        mExtraPageItems = new HashSet<ContentItem>();
    }

    /**
     * Positions come from list order, e.g. [a, b, c] gives a→0, b→1, c→2. Page ids are not matched
     * against the items map. Every item, paged or not, is then sorted into a type set.
     */
    public ItemsCollection(final String name, final Map<String, ContentItem> items, final List<String> pageContentIds)
    {
        mCollectionId = UUID.randomUUID().toString();
        mCollectionName = new String(name);
        mItemByContentId = new HashMap<String, ContentItem>(items);
        mPageContentIds = new ArrayList<String>(pageContentIds);
        mPageIndexByContentId = new HashMap<String, Integer>();
        
        mDocumentItems = new HashSet<ContentItem>();
        mImageItems = new HashSet<ContentItem>();
        mCollagePageItems = new HashSet<ContentItem>();
        mExtraPageItems = new HashSet<ContentItem>();
        
        int pageCount = mPageContentIds.size();
        for (int i = 0; i < pageCount; ++i)
        {
            String contentId = mPageContentIds.get(i);
            mPageIndexByContentId.put(contentId, i);
        }
        
        for (ContentItem item : mItemByContentId.values())
        {
            itemAddByType(item);
        }
    }
    
    /**
     * Reads what getJsonRepresentation writes and keeps the stored id rather than drawing a new
     * one. A missing ID, NAME, ITEMS or PAGE_CONTENT_IDS key throws JSONException.
     */
    public ItemsCollection(final JSONObject collectionJson) throws JSONException
    {
        mCollectionId = collectionJson.getString(KEY_COLLECTION_ID);
        mCollectionName = collectionJson.getString(KEY_COLLECTION_NAME);
        mItemByContentId = new HashMap<String,ContentItem>();
        mPageContentIds = new ArrayList<String>();
        mPageIndexByContentId = new HashMap<String, Integer>();
        
        mDocumentItems = new HashSet<ContentItem>();
        mImageItems = new HashSet<ContentItem>();
        mCollagePageItems = new HashSet<ContentItem>();
        mExtraPageItems = new HashSet<ContentItem>();
        
        final JSONArray items = collectionJson.getJSONArray(KEY_COLLECTION_ITEMS);
        for (int i = 0; i < items.length(); ++i) 
        {
            final JSONObject itemJson = items.getJSONObject(i);           
            final ContentItem item = ContentItemFactory.createContentItem(itemJson);

            // An entry the factory cannot turn into an item is logged and skipped, so the map can
            // hold fewer items than the array has entries.
            if(item == null)
            {
                Logger.wx( getClass(), "ItemsCollection", "could not parse Json into item, ignoring", "item", item);
            }
            else
            {
                final String contentId = item.getContentId(); 
                mItemByContentId.put(contentId, item);
            }
        }
        
        // Page ids are taken as stored, so one may name an item skipped above; getItem(int) then
        // returns null for that page.
        JSONArray pageContentIdsJson = collectionJson.getJSONArray(KEY_COLLECTION_PAGE_CONTENT_IDS);
        for (int i = 0; i < pageContentIdsJson.length(); ++i)
        {
            String contentId = pageContentIdsJson.getString(i);
            mPageContentIds.add(contentId);
            mPageIndexByContentId.put(contentId, i);
        }
        
        // Sorting waits until the map is complete, so when two entries share a content id only the
        // surviving item reaches a type set.
        for(ContentItem item : mItemByContentId.values())
        {
            itemAddByType(item);
        }
    }
    
    /**
     * Items are written in HashMap iteration order, which has no meaning; page order lives only in
     * PAGE_CONTENT_IDS. The lock flag and type sets are not written, because the JSON constructor
     * rebuilds the sets.
     */
    public JSONObject getJsonRepresentation() throws JSONException
    {
        final JSONObject collectionJson = new JSONObject();

        collectionJson.put(KEY_COLLECTION_ID, mCollectionId);
        collectionJson.put(KEY_COLLECTION_NAME, mCollectionName);

        final JSONArray itemsJson = new JSONArray();
        for (ContentItem item : mItemByContentId.values())
        {
            final JSONObject itemJson = item.getJsonRepresentation();
            itemsJson.put(itemJson);
        }
        collectionJson.put(KEY_COLLECTION_ITEMS, itemsJson);
        
        JSONArray pageContentIdsJson = new JSONArray(mPageContentIds);
        collectionJson.put(KEY_COLLECTION_PAGE_CONTENT_IDS, pageContentIdsJson);
        
        return collectionJson;
    }
    
    public String getName()
    {
        return mCollectionName;
    }

    public String getId()
    {
        return mCollectionId;
    }

    public HashSet<ContentItem> getDocumentItems()
    {
        return mDocumentItems;
    }
    
    public HashSet<ContentItem> getImageItems()
    {
        return mImageItems;
    }
    
    public HashSet<ContentItem> getCollagePageItems()
    {
        return mCollagePageItems;
    }

    public HashSet<ContentItem> getExtraPageItems()
    {
        return mExtraPageItems;
    }
    
    public ContentItem getItem(final String contentId)
    {
        return mItemByContentId.get(contentId);
    }
    
    /**
     * Returns null instead of throwing for a negative index, an index at or past the page count,
     * or a page id with no matching item.
     */
    public ContentItem getItem(int pageNumber)
    {
        ContentItem item = null;
        
        if (pageNumber >= 0 && mPageContentIds.size() > pageNumber)
        {
            String contentId = mPageContentIds.get(pageNumber);
            
            if (contentId != null)
            {
                item = mItemByContentId.get(contentId);
            }
        }
        
        return item;
    }
    
    public int getPageCount()
    {
        return mPageContentIds.size(); 
    }

    /**
     * @return a map of contentId -> item
     */
    public Map<String, ContentItem> getItems()
    {
        // Read-only view backed by the live map, so later adds and removes show through it.
        return Collections.unmodifiableMap(mItemByContentId);
    }
    
    /**
     * Gives -1 for an id with no page, including items added through registerItem. A null id fails
     * in Verify.
     */
    public int getPageIndex(final String contentId)
    {
        Verify.notNull("contentId", contentId);
        Integer result = mPageIndexByContentId.get(contentId);
        return result == null ? -1 : result;
    }
    
    /**
     * Unlike getItem(int), there is no range check: an index outside 0 to pageCount-1 makes the
     * list throw IndexOutOfBoundsException.
     */
    public String getPageContentId(int itemIndex)
    {
        return mPageContentIds.get(itemIndex);
    }
    
    public void lockCollection()
    {
        mIsLocked = true;
    }
    
    public void unlockCollection()
    {
        mIsLocked = false;
    }
    
    /**
     * Stores the item with no page slot by taking the ADD_NO_PAGE path.
     */
    public void registerItem(final ContentItem item)
    {
        if (mIsLocked)
        {
            throw new RuntimeException();
        }
        
        this.addItem(ADD_NO_PAGE, item);
    }
    
    public void addItem(final ContentItem item)
    {
        if (mIsLocked)
        {
            throw new RuntimeException();
        }
        
        this.addItem(ADD_LAST_PAGE, item);
    }
    
    /**
     * Puts the item in the id map, places its id at itemNumber in the page list, then rebuilds
     * positions and type sets. itemNumber must be a sentinel or an index from 0 to the page count;
     * other values make ArrayList.add throw after the item is already in the id map.
     */
    public void addItem(int itemNumber, final ContentItem item)
    {
        if (mIsLocked)
        {
            throw new RuntimeException();
        }
        
        final String contentId = item.getContentId();
        
        mItemByContentId.put(contentId, item);
        //ADD_LAST_PAGE case: For a list representing page contents -
        //pagecount == last-item-index+1
        //it should be safe to bank on that to compare the given index with size()
        if (1 + mPageContentIds.size() == itemNumber)
        {
            // One past the end counts as an append: with three pages, itemNumber 4 becomes
            // ADD_LAST_PAGE and the id lands at position 3.
            itemNumber = ADD_LAST_PAGE;
        }
        
        switch(itemNumber)
        {
            case ADD_NO_PAGE:
                // Do not add to page index.
                break;
            case ADD_LAST_PAGE:
                mPageContentIds.add(contentId);
                break;
            default:
                // Inserts and shifts later pages up: with pages [a, b], inserting c at 1 gives [a,
                // c, b].
                mPageContentIds.add(itemNumber, contentId);
                break;
        }
        
        // Full rebuild, because an insert or removal moves every later page; cost grows with the
        // page count.
        mPageIndexByContentId.clear();
        for (int i = 0; i < mPageContentIds.size(); ++i)
        {
            mPageIndexByContentId.put(mPageContentIds.get(i), i);
        }
        
        //Adds items of different type to respective type sets, 
        //so no need to separately update them elsewhere 
        itemAddByType(item);
    }
    
    public void unregisterItem(final ContentItem item)
    {
        if (mIsLocked)
        {
            throw new RuntimeException();
        }
        this.removeItem(item);
    }

    /**
     * Drops the item by content id from the map and the page list, then rebuilds positions. An
     * item that is not present leaves the state unchanged apart from the rebuild.
     */
    public void removeItem(final ContentItem item)
    {
        if (mIsLocked)
        {
            throw new RuntimeException();
        }

        final String contentId = item.getContentId();
        
        mItemByContentId.remove(contentId);
        // contentId is a String, so this is List.remove(Object): it drops the first matching id,
        // not an index.
        mPageContentIds.remove(contentId);
        
        mPageIndexByContentId.clear();
        for (int i = 0; i < mPageContentIds.size(); ++i)
        {
            mPageIndexByContentId.put(mPageContentIds.get(i), i);
        }
        
        // The type-set entry is removed by equality with the given item, not by content id.
        itemRemoveByType(item);
    }
    
    // Add items to collage page, document, image or extra items
    //based upon their type
    private void itemAddByType(ContentItem item)
    {
        int itemType = item.getType();
        switch (itemType)
        {
            case 8:
                mCollagePageItems.add(item);
                break;
                
            case 1:
                mDocumentItems.add(item);
                break;
                
            case 3:
                mImageItems.add(item);
                break;
                
            default:
                mExtraPageItems.add(item);
                break;
        }
    }

    /**
     * Must mirror the cases in itemAddByType; a type code handled in one switch and not the other
     * would leave items behind in a set.
     */
    private void itemRemoveByType(ContentItem item)
    {
        int itemType = item.getType();
        switch (itemType)
        {
            case 8:
                mCollagePageItems.remove(item);
                break;

            case 1:
                mDocumentItems.remove(item);
                break;

            case 3:
                mImageItems.remove(item);
                break;

            default:
                mExtraPageItems.remove(item);
                break;
        }
    }
}
