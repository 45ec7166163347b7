/*
 * Gathers edits to named ItemsCollection objects and turns them into a Manifest. When it starts
 * from an existing manifest it copies each collection, so edits here leave that manifest's
 * collections unchanged. The register and add calls create a missing collection on first use.
 * toManifest passes the current collections to a new Manifest with a fresh id.
 */
package com.samsung.groupcast.session.model;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.utility.Verify;

import java.util.HashMap;
import java.util.List;

public class ManifestBuilder
{
    /**
     * Keyed by collection name. toManifest passes these same objects on, so edits made after that
     * call also reach the built manifest's collections.
     */
    final HashMap<String, ItemsCollection> mCollections = new HashMap<String, ItemsCollection>();
    
    public ManifestBuilder()
    {
        // A null manifest gives a builder with no collections.
        this(null);
    }
    
    public ManifestBuilder(Manifest manifest)
    {
        if (manifest != null)
        {
            HashMap<String, ItemsCollection> collections = manifest.getCollections();
            for (ItemsCollection collection : collections.values())
            {
                // Make a copy!  Copy on write!
                ItemsCollection newCollection = new ItemsCollection(collection); 
                // The copy has its own containers and a new collection id but shares its
                // ContentItem objects with the original.
                mCollections.put(newCollection.getName(), newCollection);
            }
        }
    }
    
    public Manifest toManifest()
    {
        return new Manifest(mCollections);
    }
    
    /**
     * Checks every collection and returns true only when none holds the id.
     */
    private boolean verifyContentIdFree(String contentId)
    {
        boolean result = true;
        for (ItemsCollection collection : mCollections.values())
        {
            if (collection.getItem(contentId) != null)
            {
                result = false;
                break;
            }
        }
        return result;
    }
    
    public void registerItems(final String collectionName, final List<ContentItem> items)
    {
        Verify.notNull("items", items);
        
        for (ContentItem item : items)
        {
            this.registerItem(collectionName, item);
        }
    }
    
    public void registerItem(final String collectionName, final ContentItem item)
    {
        Verify.notNull("item", item);
        
        // A taken id is only logged: the item is still stored, and in the same collection it
        // replaces the old item in the id map.
        if(!verifyContentIdFree(item.getContentId()))
        {
            Logger.logCallerInfo("registerItem contentID issue");
        }

        // The item is checked before the collection name, so a null item fails first.
        Verify.notNull("collectionName", collectionName);

        ItemsCollection collection = mCollections.get(collectionName);
        if (collection == null)
        {
            collection = new ItemsCollection(collectionName);
            mCollections.put(collectionName, collection);
        }
        
        collection.registerItem(item);
    }
    
    public void addItemsAsPages(final String collectionName, final List<ContentItem> items)
    {
        Verify.notNull("items", items);
        
        for (ContentItem item : items)
        {
            this.addItemAsPage(collectionName, item);
        }
    }
        
    public void addItemAsPage(final String collectionName, final ContentItem item)
    {
        Verify.notNull("item", item);
        
        if(!verifyContentIdFree(item.getContentId()))
        {
            Logger.logCallerInfo("registerItem contentID issue");
        }

        Verify.notNull("collectionName", collectionName);
        
        ItemsCollection collection = mCollections.get(collectionName);
        if (collection == null)
        {
            collection = new ItemsCollection(collectionName);
            mCollections.put(collectionName, collection);
        }
        
        // Appends the item as the collection's last page.
        collection.addItem(item);
    }
    
    public void addItemAsPage(final String collectionName, final int itemNumber, final ContentItem item)
    {
        Verify.notNull("item", item);
        
        if(!verifyContentIdFree(item.getContentId()))
        {
            Logger.logCallerInfo("registerItem contentID issue");
        }

        Verify.notNull("collectionName", collectionName);
        
        ItemsCollection collection = mCollections.get(collectionName);
        if (collection == null)
        {
            collection = new ItemsCollection(collectionName);
            mCollections.put(collectionName, collection);
        }
        
        // itemNumber follows ItemsCollection.addItem: an index from 0 to the page count, or one
        // past the end to append.
        collection.addItem(itemNumber, item);
    }
    
    public void removeCollection(final String collectionName)
    {
        if (mCollections != null)
        {
            mCollections.remove(collectionName);
        }
    }
    
    public ItemsCollection getCollection(final String collectionName)
    {
        return mCollections.get(collectionName);
    }
}
