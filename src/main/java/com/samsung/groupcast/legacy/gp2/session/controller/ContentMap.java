/*
 * Tracks which content items of a session manifest already have a local file path. The constructor
 * and setManifest fill a pending set with every content id found across the manifest's item
 * collections. addItemMapping records a path and drops that id from the set, and hasUnmappedPages
 * reports whether any id is still waiting. Paths stay in place when the manifest changes, so only
 * the pending set follows the current manifest.
 */
package com.samsung.groupcast.legacy.gp2.session.controller;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.legacy.gp2.session.model.ItemsCollection;
import com.samsung.groupcast.legacy.gp2.session.model.Manifest;
import com.samsung.groupcast.misc.utility.StringTools;
import com.samsung.groupcast.misc.utility.Verify;

import java.util.HashMap;
import java.util.HashSet;

//====================================================================
// file path mapping table for content items
//====================================================================
public class ContentMap
{
	//################################################################
	// Private Members
	//################################################################
	private final HashSet<String> mUnmapedContendId;
	/**
	 * Local path per content id, kept across manifest changes; mUnmapedContendId holds the current
	 * manifest's ids that have no entry here yet, and it is empty once every one is mapped.
	 */
	private final HashMap<String, String> mPaths;
	private Manifest mManifest;
	
	//################################################################
	// Constructors
	//################################################################
	public ContentMap(Manifest manifest) {
		mUnmapedContendId = new HashSet<String>();
		mPaths = new HashMap<String, String>();
		
		Verify.notNull("manifest", manifest);
		mManifest = manifest;
		for (ItemsCollection collection : mManifest.getCollections().values())
		{
			// Every id starts out pending because a new map holds no paths.
			for (String contentId : collection.getItems().keySet()) {
				mUnmapedContendId.add(contentId);
			}
		}
	}

	//################################################################
	// Internal Controller Methods
	//################################################################
	public void setManifest(Manifest manifest)
	{
		Verify.notNull("manifest", manifest);
		mManifest = manifest;
		
		// The pending set is rebuilt from scratch against the new manifest, skipping ids mapped
		// earlier: with paths for a and b, a manifest listing b and c leaves only c pending.
		mUnmapedContendId.clear();
		for (ItemsCollection collection : mManifest.getCollections().values())
		{
			for (String contentId : collection.getItems().keySet())
			{
				if (!mPaths.containsKey(contentId)) {
					mUnmapedContendId.add(contentId);
				}
			}
		}
	}
	
	public String getContentPath(String contentId)
	{
		Verify.notNull("contentId", contentId);
		// Returns null while the id has no mapping yet.
		return mPaths.get(contentId);
	}
	
	/**
	 * Adds a mapping from a content id to its local path.
	 */
	public void addItemMapping(String contentId, String path)
	{
		Verify.notNull("contentId", contentId);
		Verify.notNull("path", path);
		Logger.dx(getClass(), "addItemMapping", null, "contentId", contentId, "path", path);
		
		// A second call for the same id replaces its path, and an id the manifest does not list is
		// still stored.
		mPaths.put(contentId, path);
		mUnmapedContendId.remove(contentId);
	}
	
	//################################################################
	// Queries
	//################################################################
	public boolean hasUnmappedPages() {
		return (!mUnmapedContendId.isEmpty());
	}
	
	//################################################################
	// Overridden Methods
	//################################################################
	@Override
	public String toString() {
		return StringTools.getDebugString(
			getClass(),
			"manifestId", mManifest.getManifestId(),
			"mappedPaths", mPaths.size(),
			"unmappedPages", mUnmapedContendId.size()
			);
	}
}
