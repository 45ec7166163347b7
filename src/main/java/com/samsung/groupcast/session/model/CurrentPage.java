/*
 * Records which content a collection is showing and since when, measured on the elapsed-realtime
 * clock so that wall-clock changes do not affect ages. Pages are made through the static factory
 * methods. existingPage backdates the timestamp by a known age, and isFresher compares two pages
 * to tell whether this one holds newer, different content.
 */
package com.samsung.groupcast.session.model;

import android.os.SystemClock;

import com.samsung.groupcast.utility.StringTools;

public class CurrentPage
{
   private final String mCollectionName;
   private final String mContentId;
   private final long mTimestamp;

   /**
    * Has a collection name but no content id, so isKnown is false for it.
    */
   public static CurrentPage unknownPage()
   {
      return new CurrentPage("DEAD COLLECTION", null);
   }
   
   public static CurrentPage freshPage(String collectionName, String contentId)
   {
      return new CurrentPage(collectionName, contentId);
   }

   public static CurrentPage existingPage(String collectionName, String contentId, long age)
   {
      return new CurrentPage(collectionName, contentId, age);
   }

   private CurrentPage(String contentId)
   {
      this(null, contentId, 0);
   }
   
   private CurrentPage(String collectionName, String contentId)
   {
      this(collectionName, contentId, 0);
   }

   private CurrentPage(String collectionName, String contentId, long ageMilliseconds)
   {
      mCollectionName = collectionName;
      mContentId = contentId;
      // Storing a start time instead of the age lets getAge grow on every call. For example, an
      // age of 500 given at elapsed time 10000 produces a timestamp of 9500.
      mTimestamp = SystemClock.elapsedRealtime() - ageMilliseconds;
   }

   public boolean isKnown()
   {
      return (mContentId != null);
   }
   
   public String getContentId()
   {
      return mContentId;
   }

   public long getAge()
   {
      return SystemClock.elapsedRealtime() - mTimestamp;
   }

   public String getCollectionName()
   {
      return mCollectionName;
   }

   public boolean isContent(String contentId)
   {
      // When this id is null, the comparison is by reference, so an unknown page matches only a
      // null id.
      return (mContentId == null ? mContentId == contentId : mContentId.equals(contentId));
   }

   /**
    * Returns false when this page is unknown or both pages name the same content, and true when
    * only the other page is unknown. Otherwise the later timestamp wins, so a page stamped 10000
    * is fresher than one stamped 9500. check must not be null once this page is known.
    */
   public boolean isFresher(CurrentPage check)
   {
      boolean fresher = false;

      if (mContentId != null)
      {
         if (check.mContentId == null)
         {
            fresher = true;
         }
         else if (!mContentId.equals(check.mContentId))
         {
            fresher = mTimestamp > check.mTimestamp;
         }
      }

      return fresher;
   }

   @Override
   public String toString()
   {
      return StringTools.getDebugString( getClass(), "contentId", mContentId, "age", getAge() );
   }
}
