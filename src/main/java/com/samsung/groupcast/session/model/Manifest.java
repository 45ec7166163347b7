/*
 * Snapshot of named item collections with an id and a creation time, plus document and image sets
 * merged from all collections for counting. It is built either from a map of collections, with a
 * new random id and the elapsed-realtime clock, or from JSON with its stored id and a timestamp
 * given by the caller. getJsonRepresentation writes the id and collections in the form the JSON
 * constructor reads back. Equality and hashing use the manifest id alone.
 */
package com.samsung.groupcast.session.model;

import android.os.SystemClock;

import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Manifest
{
    private static final String KEY_COLLECTIONS = "COLLECTIONS";
    
    private static final String KEY_ID = "ID";

    /**
     * Union of each collection's document and image sets at build time; addAll copies the entries,
     * so later changes to a collection do not reach these sets.
     */
    private final HashSet<ContentItem> mDocumentItems = new HashSet<ContentItem>();
    private final HashSet<ContentItem> mImageItems = new HashSet<ContentItem>();
    
    /**
     * Keyed by collection name, so when two collections share a name only the last one read is
     * kept.
     */
    private final HashMap<String, ItemsCollection> mCollections = new HashMap<String, ItemsCollection>();

    private final String mManifestId;
    /**
     * Base for getAge, on the SystemClock.elapsedRealtime clock.
     */
    private final long mTimestamp;
    
    /**
     * The collections are stored as given, not copied, so the caller still shares them.
     */
    public Manifest(final HashMap<String, ItemsCollection> collections)
    {
        mManifestId = UUID.randomUUID().toString();
        mTimestamp = SystemClock.elapsedRealtime();
        
        for (ItemsCollection collection : collections.values())
        {
            // Each collection is locked for the copy and unlocked after it, so a collection that
            // came in locked leaves unlocked.
            collection.lockCollection();
            mCollections.put(collection.getName(), collection);
            mDocumentItems.addAll(collection.getDocumentItems());
            mImageItems.addAll(collection.getImageItems());
            collection.unlockCollection();
        }
    }
    
    /**
     * timestamp must come from the elapsedRealtime clock, because getAge subtracts it from that
     * clock.
     */
    public Manifest(final JSONObject manifestJson, final long timestamp) throws JSONException
    {
        mManifestId = manifestJson.getString(KEY_ID);
        mTimestamp = timestamp;
        
        final JSONArray collections = manifestJson.getJSONArray(KEY_COLLECTIONS);
        for (int i = 0; i < collections.length(); ++i)
        {
            final JSONObject collectionJson = collections.getJSONObject(i);

            final ItemsCollection collection = new ItemsCollection(collectionJson);
            mCollections.put(collection.getName(), collection);
            mDocumentItems.addAll(collection.getDocumentItems());
            mImageItems.addAll(collection.getImageItems());
        }
    }
    
    public JSONObject getJsonRepresentation()
    {
        final JSONObject manifestJson = new JSONObject();

        try
        {
            manifestJson.put(KEY_ID, mManifestId);
            
            final JSONArray collections = new JSONArray();
            for (ItemsCollection collection : mCollections.values())
            {
                collections.put(collection.getJsonRepresentation());
            }
            
            manifestJson.put(KEY_COLLECTIONS, collections);
            
            return manifestJson;
        }
        catch (JSONException exception)
        {
            // The JSONException is turned into an unchecked exception with no message.
            throw new RuntimeException();
        }
    }
    
    public String getManifestId()
    {
        return mManifestId;
    }
    
    /**
     * Milliseconds since mTimestamp on the elapsed-realtime clock, which counts deep sleep and
     * ignores wall-clock changes.
     */
    public long getAge()
    {
        return SystemClock.elapsedRealtime() - mTimestamp;
    }

    public ItemsCollection getCollection(final String collectionName)
    {
        return mCollections.get(collectionName);
    }
    
    /**
     * Returns the live map; changes made through it alter this manifest.
     */
    public HashMap<String, ItemsCollection> getCollections()
    {
        return mCollections;
    }

    /**
     * Searches the collections in HashMap order and returns the first match, so if two collections
     * share a content id, which one answers is not fixed. Returns null if no collection has the
     * id.
     */
    public ContentItem getItem(final String contentId)
    {
        Verify.notNull("contentId", contentId);
        
        ContentItem result = null;
        for (ItemsCollection collection : mCollections.values())
        {
            result = collection.getItem(contentId);
            if (result != null)
            {
                break;
            }
        }
        
        return result;
    }
    
    public int getDocumentCount()
    {
        return mDocumentItems.size();
    }

    public int getImageCount()
    {
        return mImageItems.size();
    }
    
    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (!(other instanceof Manifest))
        {
            return false;
        }

        final Manifest otherManifest = (Manifest) other;
        return mManifestId.equals(otherManifest.mManifestId);
    }

    @Override
    public int hashCode()
    {
        return mManifestId.hashCode();
    }
    
    @Override
    public String toString()
    {
        return StringTools.getDebugString(
            getClass(), 
                "id", mManifestId,
                "collections", mCollections,
                "documentCount", mDocumentItems.size(),
                "imageCount", mImageItems.size()); 
    }
}
