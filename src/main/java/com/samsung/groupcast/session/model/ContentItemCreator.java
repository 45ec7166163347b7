/*
 * Pairs a content type code with ways to build items of that type from a local path or from JSON.
 * A null extension set keeps the factory from matching the creator by extension.
 */
package com.samsung.groupcast.session.model;

import java.util.Collection;

import org.json.JSONObject;

public abstract class ContentItemCreator
{
   private final int mType;

   public ContentItemCreator(int type)
   {
      mType = type;
   }

   public int getType()
   {
      return mType;
   }

   abstract public Collection<String> getSupportedFileExtensions();
   abstract public ContentItem createContentItemForLocalPath(String filePath);
   abstract public ContentItem createContentItemFromJson(JSONObject json);
}
