/*
 * Base content item holding an integer type, a string id and a title, plus an untyped object slot.
 * Items are rebuilt from JSON, where the factory reads TYPE to pick a creator and this class reads
 * ID and TITLE, or from a Parcel written as type, then id, then title. The generic creator defined
 * here is the fallback the factory uses when no type code or extension matches.
 */
package com.samsung.groupcast.session.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.groupcast.utility.FileTools;
import com.samsung.groupcast.utility.StringTools;

import java.util.Collection;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentItem
   implements Parcelable
{
   private static final String KEY_ID = "ID";
   private static final String KEY_TITLE = "TITLE";
   
   /**
    * Public because the factory reads this key to choose a creator before any item exists.
    */
   public static final String KEY_TYPE = "TYPE";
   
   public static final ContentItemCreator CONTENT_ITEM_CREATOR = new ContentItemCreator(ContentType.GENERIC)
   {
      @Override
      public Collection<String> getSupportedFileExtensions()
      {
         return null;
      }

      @Override
      public ContentItem createContentItemForLocalPath(String filePath)
      {
         return new ContentItem(ContentType.GENERIC, FileTools.getFilename(filePath));
      }

      @Override
      public ContentItem createContentItemFromJson(JSONObject json)
      {
         return new ContentItem(ContentType.GENERIC, json);
      }
   };
   
   public static final Parcelable.Creator<ContentItem> CREATOR = new Parcelable.Creator<ContentItem>()
   {
      public ContentItem createFromParcel(Parcel in)
      {
         // Must read fields in the exact order writeToParcel writes them: type, then id, then
         // title.
         int type = in.readInt();
         String id = in.readString();
         String title = in.readString();
         return new ContentItem(type, id, title);
      }

      public ContentItem[] newArray(int size)
      {
         return new ContentItem[size];
      }
   };

   private final int mType;
   private final String mId;
   private final String mTitle;
   /**
    * Not included in JSON or Parcel output, so its value is lost whenever an item is sent or
    * rebuilt.
    */
   protected Object mObject = null;

   protected ContentItem(int type, String id, String title)
   {
      mType = type;
      mId = id;
      mTitle = title;
   }

   /**
    * The type comes from the caller, not from the JSON. A missing ID or TITLE raises a
    * RuntimeException carrying the JSON text.
    */
   protected ContentItem(int type, JSONObject json)
   {
      mType = type;
      try
      {
         mId = json.getString(KEY_ID);
         mTitle = json.getString(KEY_TITLE);
      }
      catch (JSONException e)
      {
         throw new RuntimeException("invalid json used to create ContentItem: " + json.toString());
      }
   }

   public ContentItem(int type, String title)
   {
      // Each new local item gets a random UUID string as its id, so two items made from the same
      // file still have different ids.
      this(type, UUID.randomUUID().toString(), title);
   }

   public int getType()
   {
      return mType;
   }
   
   public String getContentId()
   {
      return mId;
   }

   public String getTitle()
   {
      return mTitle;
   }

   public JSONObject getJsonRepresentation()
   {
      try
      {
         JSONObject json = new JSONObject();
         json.put(KEY_TYPE, mType);
         json.put(KEY_ID, mId);
         json.put(KEY_TITLE, mTitle);
         return json;
      }
      catch (JSONException e)
      {
         throw new RuntimeException("exception encountered while getting Json representation - " + e);
      }
   }

   @Override
   public int describeContents()
   {
       return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      dest.writeInt(mType);
      dest.writeString(mId);
      dest.writeString(mTitle);
   }

   @Override
   public String toString()
   {
      return StringTools.getDebugString(getClass(), "type", mType, "id", mId, "title", mTitle);
   }

   public Object getPrivateObject()
   {
      return mObject;
   }

   public void setPrivateObject(Object object)
   {
      mObject = object;
   }
}
