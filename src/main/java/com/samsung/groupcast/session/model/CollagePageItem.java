/*
 * Represents a collage page that carries an ordered list of source strings plus integer age and
 * style values, and moves between devices as JSON or through an Android Parcel. Its creator
 * registers no file extensions, so the factory reaches it only by JSON type code, and asking it to
 * build from a path throws. JSON and Parcel both store the base id and title first and then the
 * page fields, and the matching constructor reads them back in that same order.
 */
package com.samsung.groupcast.session.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.groupcast.utility.StringTools;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollagePageItem
   extends ContentItem
{
   private static final String KEY_SOURCE = "KEY_SOURCE";
   private static final String KEY_AGE = "KEY_AGE";
   private static final String KEY_STYLE = "KEY_STYLE";

   public static final ContentItemCreator CONTENT_ITEM_CREATOR = new ContentItemCreator(ContentType.COLLAGE_PAGE)
   {
      @Override
      public Collection<String> getSupportedFileExtensions()
      {
         return null;
      }

      @Override
      public ContentItem createContentItemForLocalPath(String filePath)
      {
         throw new UnsupportedOperationException("collage page items cannot be created from paths");
      }

      @Override
      public ContentItem createContentItemFromJson(JSONObject json)
      {
         return new CollagePageItem(json);
      }
   };

   public static final Parcelable.Creator<CollagePageItem> CREATOR = new Parcelable.Creator<CollagePageItem>()
   {
      public CollagePageItem createFromParcel(Parcel in)
      {
         String id = in.readString();
         String title = in.readString();
         int age = in.readInt();
         int style = in.readInt();
         // The list was written with writeSerializable, so it comes back as a serialized
         // ArrayList, and the private constructor copies it into the page's own list.
         ArrayList<String> tmpList = (ArrayList<String>) in.readSerializable();
         return new CollagePageItem(id, title, age, style, tmpList);
      }

      public CollagePageItem[] newArray(int size)
      {
         return new CollagePageItem[size];
      }
   };

   /**
    * The list starts empty with room for six entries, and the constructors only ever append to it.
    */
   private ArrayList<String> mSourceList = new ArrayList<String>(6);
   private int mAge = 0;
   private int mStyle = 0;

   private CollagePageItem(String id, String title, int age, int style, ArrayList<String> src)
   {
      super(ContentType.COLLAGE_PAGE, id, title);
      mAge = age;
      mStyle = style;
      
      if (null != src)
      {
         mSourceList.addAll(src);
      }
   }

   /**
    * A page built locally gets a random id, the fixed title "collagepage", and age and style left
    * at zero.
    */
   public CollagePageItem(ArrayList<String> src)
   {
      super(ContentType.COLLAGE_PAGE, "collagepage");

      if (null != src) 
      {
         mSourceList.addAll(src);
      }
   }

   public CollagePageItem(JSONObject json)
   {
      super(ContentType.COLLAGE_PAGE, json);

      try
      {
         mAge = json.getInt(KEY_AGE);
         mStyle = json.getInt(KEY_STYLE);
         // getJSONArray throws if KEY_SOURCE is absent, so JSON without a source array cannot be
         // read. Any missing key ends in a RuntimeException that includes the JSON text.
         JSONArray tmpList = json.getJSONArray(KEY_SOURCE);
         if (null != tmpList)
         {
            for (int i = 0; i < tmpList.length(); ++i)
            {
               mSourceList.add(tmpList.getString(i));
            }
         }
      }
      catch (JSONException e)
      {
         throw new RuntimeException("invalid json used to create CollagePageItem: " + json.toString());
      }
   }

   /**
    * Returns the live list rather than a copy, so changes made by the caller alter what the page
    * later writes to JSON or a Parcel.
    */
   public ArrayList<String> getSourcList()
   {
      return mSourceList;
   }

   @Override
   public JSONObject getJsonRepresentation()
   {
      try
      {
         JSONObject json = super.getJsonRepresentation();
         json.put(KEY_AGE, mAge);
         json.put(KEY_STYLE, mStyle);
         json.put(KEY_SOURCE, new JSONArray(mSourceList));
         return json;
      }
      catch (JSONException e)
      {
         throw new RuntimeException("exception encountered while getting Json representation - " + e);
      }
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      dest.writeString(getContentId());
      dest.writeString(getTitle());
      dest.writeInt(mAge);
      dest.writeInt(mStyle);
      dest.writeSerializable(mSourceList);
   }

   @Override
   public String toString()
   {
      return StringTools.getDebugString(
         getClass(),
         "id", getContentId(),
         "title", getTitle(),
         "mStyle", mStyle,
         "mAge", mAge);
   }
}
