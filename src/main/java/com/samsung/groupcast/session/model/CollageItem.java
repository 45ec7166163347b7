/*
 * Defines the collage content type. Its creator claims the collage extension set and builds items
 * from a local file path or from JSON. The factory registers that creator when its class loads.
 */
package com.samsung.groupcast.session.model;

import com.samsung.groupcast.utility.FileTools;

import java.util.Collection;

import org.json.JSONObject;

public class CollageItem
   extends ContentItem
{
   public static final ContentItemCreator CONTENT_ITEM_CREATOR = new ContentItemCreator(ContentType.COLLAGE)
   {
      @Override
      public Collection<String> getSupportedFileExtensions()
      {
         return ContentType.SUPPORTED_COLLAGE_FILE_EXTENSIONS;
      }

      @Override
      public ContentItem createContentItemForLocalPath(String filePath)
      {
         return new CollageItem(filePath);
      }

      @Override
      public ContentItem createContentItemFromJson(JSONObject json)
      {
         return new CollageItem(json);
      }
   };

   public CollageItem(String filePath)
   {
      // The title is the file name taken from the path, and the base constructor gives the item a
      // fresh random UUID as its id.
      super(ContentType.COLLAGE, FileTools.getFilename(filePath));
   }

   public CollageItem(JSONObject json)
   {
      super(ContentType.COLLAGE, json);
   }
}
