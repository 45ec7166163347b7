package com.samsung.groupcast.session.controller;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.session.model.ItemsCollection;
import com.samsung.groupcast.session.model.Manifest;
import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

import java.util.HashMap;
import java.util.HashSet;

/**
 * A class which maps content to data contained in a manifest.
 */
public class ContentMap
{
	/**
	 * Holds content IDs listed in the manifest that have no path yet; hasUnmappedPages is true
	 * while it is non-empty.
	 */
	private final HashSet<String> mUnmapedContendId = new HashSet<String>();
	/**
	 * Paths survive manifest changes, so content fetched under an earlier manifest stays mapped.
	 */
	private final HashMap<String, String> mPaths = new HashMap<String, String>();
	private Manifest mManifest;
	
	/**
	 * Creates a new instance of ContentMap. At this point all collections will be populated with items that map to unmapped content.
	 * @param manifest The manifest to use.
	 */
	public ContentMap(Manifest manifest)
	{
		Verify.notNull("manifest", manifest);
		
		mManifest = manifest;
		
		// An ID listed in several collections is stored once, because the set ignores duplicates.
		for (ItemsCollection collection : mManifest.getCollections().values())
		{
			for (String contentId : collection.getItems().keySet())
				mUnmapedContendId.add(contentId);
		}
	}
	
	/**
	 * Sets and reconciles a new manifest with the existing map. This will attempt to recall as much mapped content as possible.
	 * @param manifest The revised manifest.
	 */
	public void setManifest(Manifest manifest)
	{
		Verify.notNull("manifest", manifest);
		
		mManifest = manifest;
		// The unmapped set is rebuilt from scratch, so IDs dropped from the new manifest stop
		// counting as unmapped, while their paths in mPaths are kept.
		mUnmapedContendId.clear();
		
		for (ItemsCollection collection : mManifest.getCollections().values())
			for (String contentId : collection.getItems().keySet())
				if (!mPaths.containsKey(contentId))
					mUnmapedContendId.add(contentId);
	}
	
	/**
	 * @param contentId The ID of the content requested.
	 * @return The path to that content, if found, or null;
	 */
	public String getContentPath(String contentId)
	{
		Verify.notNull("contentId", contentId);
		// Returns null for both unknown and not-yet-fetched IDs; callers cannot tell the two
		// apart.
		return mPaths.get(contentId);
	}
	
	/**
	 * Maps the given contentId to the given path. Removes the contentId from the unmapped pages lists.
	 * @param contentId The ID of the content requested.
	 * @param path The path to that content.
	 */
	public void addItemMapping(String contentId, String path)
	{
		Verify.notNull("contentId", contentId);
		Verify.notNull("path", path);
		
		Logger.dx(getClass(), "addItemMapping", null, "contentId", contentId, "path", path);
		
		// A repeated mapping replaces the earlier path. An ID that is not in the manifest still
		// gets a path and leaves the unmapped set unchanged.
		mPaths.put(contentId, path);
		mUnmapedContendId.remove(contentId);
	}
	
	/**
	 * @return True if there are still pages needing mapping.
	 */
	public boolean hasUnmappedPages()
	{
		return !mUnmapedContendId.isEmpty();
	}
	
	@Override
	public String toString()
	{
		return StringTools.getDebugString(
			getClass(),
			"manifestId", mManifest.getManifestId(),
			"mappedPaths", mPaths.size(),
			"unmappedPages", mUnmapedContendId.size());
	}
}
