/*
 * Turns JSON objects or local content URIs into ContentItem objects, using creators registered
 * when the class loads. The static block fills two maps, one keyed by type code and one by
 * lower-case file extension. JSON lookups use the type map, local files use the extension map, and
 * both fall back to the generic ContentItem creator. For a URI, the path is resolved, unusable
 * paths are swapped for a placeholder file name, and images are resized to a new file. The final
 * path is then returned together with the item.
 */
package com.samsung.groupcast.session.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.utility.FileTools;
import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

import java.util.Collection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentItemFactory
{
   /**
    * Placeholder file name used in place of a path that cannot be resolved or resized. Its suffix
    * is in none of the extension sets, so it yields a generic item.
    */
   public static final String UNSUPPORTED_FILE = "unsupported_file.UNSUPPORTED_FILE";

   private static final HashMap<Integer, ContentItemCreator> mItemCreatorsByType = new HashMap<Integer, ContentItemCreator>();
   private static final HashMap<String, ContentItemCreator> mItemCreatorsByExtension = new HashMap<String, ContentItemCreator>();

   /**
    * Returns the item together with the path actually used, which can differ from the URI's path
    * after placeholder substitution or image resizing.
    */
   public static class CreateContentItemResult
   {
      private final ContentItem mItem;
      private final String mPath;

      public CreateContentItemResult(ContentItem item, String path)
      {
         mItem = item;
         mPath = path;
      }

      public ContentItem getItem()
      {
         return mItem;
      }

      public String getPath()
      {
         return mPath;
      }

      @Override
      public String toString()
      {
         return StringTools.getDebugString(getClass(), "item", mItem, "path", mPath);
      }
   }

   /**
    * Registration order matters only when two creators share a type or an extension, because the
    * later one replaces the earlier entry in the map.
    */
   static
   {
      registerContentItemCreator(DocumentItem.CONTENT_ITEM_CREATOR);
      registerContentItemCreator(DocumentPageItem.CONTENT_ITEM_CREATOR);
      registerContentItemCreator(ImageItem.CONTENT_ITEM_CREATOR);
      registerContentItemCreator(CollageItem.CONTENT_ITEM_CREATOR);
      registerContentItemCreator(CollagePageItem.CONTENT_ITEM_CREATOR);
   }

   public static ContentItem createContentItem(JSONObject itemJson)
   {
      int type = 0;
      try
      {
         // A JSON object without TYPE yields null rather than a generic item.
         type = itemJson.getInt(ContentItem.KEY_TYPE);
      }
      catch (JSONException e)
      {
         Logger.wx(ContentItem.class, "createContentItem", "json does not contain type information", "json", itemJson);
         return null;
      }

      ContentItemCreator creator = mItemCreatorsByType.get(type);
      if (creator == null)
      {
         creator = ContentItem.CONTENT_ITEM_CREATOR;
         Logger.wx(ContentItemFactory.class, "createContentItemForLocalContentAtPath", "no creator found, using generic creator", "type", type);
      }
      ContentItem newItem = null;
      try
      {
         // Any exception from the creator, such as one caused by a missing key, is logged, and
         // null is returned.
         newItem = creator.createContentItemFromJson(itemJson);
      }
      catch (Exception ex)
      {
         Logger.wx(ContentItem.class, "createContentItem", "exception while creating content item", "type", type, "json", itemJson);
      }
      return newItem;
   }

   public static CreateContentItemResult createContentItemForLocalContent(ContentResolver contentResolver, Uri uri)
   {
      Verify.notNull("resolver", contentResolver);
      Verify.notNull("uri", uri);

      String scheme = uri.getScheme();
      if (scheme == null)
      {
         Logger.wx(ContentItemFactory.class, "createContentItem", "scheme is null", "uri", uri);
         return null;
      }

      String filePath;
      // Content URIs go through a MediaStore query to get a file path, file URIs use their path
      // directly, and any other scheme returns null.
      if (scheme.equals("content"))
      {
         filePath = resolveLocalContentPath(contentResolver, uri);
      }
      else if (scheme.equals("file"))
      {
         filePath = uri.getPath();
      }
      else
      {
         Logger.wx(ContentItemFactory.class, "createContentItem", "unrecognized Uri scheme", "uri", uri);
         return null;
      }

      if (filePath == null)
      {
         filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + UNSUPPORTED_FILE;
      }

      // A path that URLUtil accepts as a URL is handled like an unresolved path and replaced by
      // the placeholder.
      if (URLUtil.isValidUrl(filePath))
      {
         filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + UNSUPPORTED_FILE;
      }
      
      // This lookup only decides whether resizing applies; the item itself is built by a second
      // lookup on the final path.
      ContentItemCreator cc = mItemCreatorsByExtension.get(FileTools.getExtension(filePath).toLowerCase());
      if (cc != null)
      {
    	  if (cc.getType() == ContentType.IMAGE)		// images are downscaled before use
    	  {
    		  // The resized file's path replaces the original, so the item's title comes from the
    		  // resized file name. A null result falls back to the placeholder, which produces a
    		  // generic item.
    		  String resizePath = FileTools.getResizedImage(filePath, 1048576, 90, 1920, 1080);
    		  if (resizePath == null)
    		  {
    		      resizePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + UNSUPPORTED_FILE;
    		  }
    		  filePath = resizePath;
    	  }
      }
         
      ContentItem newItem = createContentItemForLocalContentAtPath(filePath);
      return new CreateContentItemResult(newItem, filePath);
   }

   public static String resolveLocalContentPath(ContentResolver contentResolver, Uri uri)
   {
      // Only the DATA column is requested, and only the value in the first row is returned.
      String[] projection = {MediaStore.MediaColumns.DATA};

      Cursor cursor;
      try
      {
         cursor = contentResolver.query(uri, projection, null, null, null);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         return null;
      }

      if (cursor == null)
      {
         Logger.wx(ContentItemFactory.class, "resolveContentPath", "query failed ", "uri", uri);
         return null;
      }

      // An empty cursor is closed here because the finally block below does not cover this early
      // return.
      if (!cursor.moveToFirst())
      {
         Logger.wx(ContentItemFactory.class, "resolveContentPath", "cursor is empty", "uri", uri);
         cursor.close();
         return null;
      }

      try
      {
         return cursor.getString(0);
      }
      catch (Exception ex)
      {
         Logger.wx(ContentItemFactory.class, "resolveContentPath", "exception while retrieving path from cursor", "uri", uri, "exception", ex.getMessage());
         return null;
      }
      finally
      {
         cursor.close();
      }
   }

   /**
    * Never returns null: a missing creator and a creator that throws both end in a generic item
    * titled with the file name.
    */
   private static ContentItem createContentItemForLocalContentAtPath(String filePath)
   {
      String extension = FileTools.getExtension(filePath).toLowerCase();

      ContentItemCreator creator = mItemCreatorsByExtension.get(extension);
      if (creator == null)
      {
         creator = ContentItem.CONTENT_ITEM_CREATOR;
         Logger.wx(ContentItemFactory.class, "createContentItemForLocalContentAtPath", "no creator found, using generic creator", "extension", extension);
      }
      ContentItem newItem = null;
      try
      {
         newItem = creator.createContentItemForLocalPath(filePath);
      }
      catch (Exception ex)
      {
         Logger.wx(ContentItemFactory.class, "createContentItemForLocalContentAtPath", "exception while creating content item", "path", filePath);
      }

      if (newItem == null)
      {
         newItem = new ContentItem(ContentType.GENERIC, FileTools.getFilename(filePath));
      }

      return newItem;
   }

   /**
    * Creators whose extension set is null, such as the two page types, can be reached only by type
    * code.
    */
   private static void registerContentItemCreator(ContentItemCreator creator)
   {
      int type = creator.getType();
      mItemCreatorsByType.put(type, creator);

      Collection<String> extensions = creator.getSupportedFileExtensions();
      if (extensions != null)
      {
         for (String extension : extensions)
         {
            // Extensions are stored in lower case and lookups lower-case the path's extension, so
            // upper-case and lower-case forms match the same creator.
            mItemCreatorsByExtension.put(extension.toLowerCase(), creator);
         }
      }
   }
}
