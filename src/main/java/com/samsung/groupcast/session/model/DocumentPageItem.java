/*
 * Represents one page of a document, linked to its parent by the parent's content id and a page
 * index. It is built from a DocumentItem or read back from JSON or a Parcel, and each form stores
 * the base id and title followed by the document id and the index. Its creator has no file
 * extensions, so the factory reaches it only by type code, and creating it from a path throws.
 */
package com.samsung.groupcast.session.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.groupcast.utility.StringTools;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentPageItem
   extends ContentItem
   implements Parcelable
{
   private static final String KEY_DOCUMENT_ID = "DOCUMENT_ID";
   private static final String KEY_INDEX = "INDEX";

   public static final ContentItemCreator CONTENT_ITEM_CREATOR = new ContentItemCreator(ContentType.DOCUMENT_PAGE)
   {
      @Override
      public Collection<String> getSupportedFileExtensions()
      {
         return null;
      }

      @Override
      public ContentItem createContentItemForLocalPath(String filePath)
      {
         throw new UnsupportedOperationException("document page items cannot be created from paths");
      }

      @Override
      public ContentItem createContentItemFromJson(JSONObject json)
      {
         return new DocumentPageItem(json);
      }
   };

   public static final Parcelable.Creator<DocumentPageItem> CREATOR = new Parcelable.Creator<DocumentPageItem>()
   {
      // Reads id, title, document id and index in the same order writeToParcel writes them. The
      // type is not in the parcel because this creator fixes it.
      public DocumentPageItem createFromParcel(Parcel in)
      {
         String id = in.readString();
         String title = in.readString();
         String documentId = in.readString();
         int index = in.readInt();
         return new DocumentPageItem(id, title, documentId, index);
      }

      public DocumentPageItem[] newArray(int size)
      {
         return new DocumentPageItem[size];
      }
   };

   private final String mDocumentId;
   private final int mIndex;
   
   /**
    * The page copies the parent's title and gets its own random id. The parent's id is kept so the
    * page can be tied back to its document.
    */
   public DocumentPageItem(DocumentItem parent, int index)
   {
      super(ContentType.DOCUMENT_PAGE, parent.getTitle());
      mDocumentId = parent.getContentId();
      mIndex = index;
   }

   public DocumentPageItem(JSONObject json)
   {
      super(ContentType.DOCUMENT_PAGE, json);

      try
      {
         mDocumentId = json.getString(KEY_DOCUMENT_ID);
         // A missing DOCUMENT_ID or INDEX, like a missing ID or TITLE in the base constructor,
         // ends in a RuntimeException with the JSON text.
         mIndex = json.getInt(KEY_INDEX);
      }
      catch (JSONException e)
      {
         throw new RuntimeException("invalid json used to create DocumentPageItem: " + json.toString());
      }
   }

   private DocumentPageItem(String id, String title, String documentId, int index)
   {
      super(ContentType.DOCUMENT_PAGE, id, title);
      mDocumentId = documentId;
      mIndex = index;
   }
   
   public String getDocumentId()
   {
      return mDocumentId;
   }
   
   public int getIndex()
   {
      return mIndex;
   }

   @Override
   public JSONObject getJsonRepresentation()
   {
      try
      {
         // Builds on the base JSON, so the output still has TYPE, ID and TITLE, and the factory
         // can route it back to this class by type code.
         JSONObject json = super.getJsonRepresentation();
         json.put(KEY_DOCUMENT_ID, mDocumentId);
         json.put(KEY_INDEX, mIndex);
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
      dest.writeString(mDocumentId);
      dest.writeInt(mIndex);
   }

   @Override
   public String toString()
   {
      return StringTools.getDebugString(
         getClass(),
         "id", getContentId(),
         "title", getTitle(),
         "documentId", mDocumentId,
         "index", mIndex);
   }
}
