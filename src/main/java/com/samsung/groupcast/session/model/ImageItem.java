/*
 * Defines the image content type. Its creator claims the image extension set, and the factory
 * resizes such files before building the item from the resulting path.
 */
package com.samsung.groupcast.session.model;

import com.samsung.groupcast.utility.FileTools;

import java.util.Collection;

import org.json.JSONObject;

public class ImageItem
   extends ContentItem
{
   public static final ContentItemCreator CONTENT_ITEM_CREATOR = new ContentItemCreator(ContentType.IMAGE)
   {
      @Override
      public Collection<String> getSupportedFileExtensions()
      {
         return ContentType.SUPPORTED_IMAGE_FILE_EXTENSIONS;
      }
      
      @Override
      public ContentItem createContentItemForLocalPath(String filePath)
      {
         return new ImageItem(filePath);
      }
      
      @Override
      public ContentItem createContentItemFromJson(JSONObject json)
      {
         return new ImageItem(json);
      }
   };
   
   public ImageItem(String filePath)
   {
      // The title is the file name of the given path, and the factory passes the path it has after
      // resizing.
      super(ContentType.IMAGE, FileTools.getFilename(filePath));
   }
   
   public ImageItem(JSONObject json)
   {
      super(ContentType.IMAGE, json);
   }
}
