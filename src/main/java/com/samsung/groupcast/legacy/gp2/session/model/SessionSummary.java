/*
 * An immutable snapshot of a session, used to advertise or join the session. It can cross process
 * boundaries in three forms: as a Parcel, through Java serialization, or as a colon-separated band
 * string. It is built either from a live Session, where the pin becomes its hash and the manifest
 * age becomes a timestamp on the elapsedRealtime clock, or from explicit field values.
 * writeToParcel, CREATOR, toBandString and BandStringtoSessionSummary all keep the same eleven
 * fields in the same order.
 */
package com.samsung.groupcast.legacy.gp2.session.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.samsung.groupcast.misc.utility.StringTools;
import com.samsung.groupcast.misc.utility.Verify;

import java.io.Serializable;

public class SessionSummary implements Parcelable, Serializable
{

   /**
    * This is the number of colon-separated fields that toBandString writes. Parsing rejects any
    * string that splits into a different count.
    */
   private final static int SESSION_SUMMARY_LENGTH = 11;
   /**
    * Used as the first page title whenever a summary is built from a Session.
    */
   private static final String NO_PAGES_TITLE = "NO_PAGES";

   private static final long serialVersionUID = 1;

   private final int mVersion;
   private final String mSessionId;
   private final String mManifestId;
   private final long mManifestTimestamp;
   private final String mPinHash;
   private final String mSourceName;   
   private final String mTitle;
   private final int mDocumentCount;
   private final int mImageCount;
   private final int mAudioCount;
   private final String mFirstPageTitle;
   
   
   /**
    * The pin is stored only as its hash, and the audio count is always 0 here.
    */
   public SessionSummary(Session session)
   {
      Verify.notNull("session", session);   
      mVersion = session.getVersion();
      mSessionId = session.getSessionId();
      mManifestId = session.getManifest().getManifestId();
      // The manifest age is turned into a point on the elapsedRealtime clock so that
      // getManifestAge keeps growing. For example, at 100000 ms with an age of 4000 ms, the
      // timestamp is 96000, and at 101000 ms getManifestAge returns 5000.
      mManifestTimestamp = SystemClock.elapsedRealtime() - session.getManifest().getAge();
      mPinHash = session.getPinHash();
      mSourceName = session.getSourceName();
      mTitle = session.getTitle();
      mDocumentCount = session.getManifest().getDocumentCount();
      mImageCount = session.getManifest().getImageCount();
      mAudioCount = 0;
      mFirstPageTitle = NO_PAGES_TITLE;
   }

   /**
    * Stores the given values as they are, with no null checks. Both parsers use this constructor.
    */
   public SessionSummary(int version, String sessionId, String manifestId, long manifestTimestamp, String pinHash, String sourceName, String title, String firstPageTitle, int documentCount,
         int imageCount, int audioCount)
   {
      mVersion = version;
      mSessionId = sessionId;
      mManifestId = manifestId;
      mManifestTimestamp = manifestTimestamp;
      mPinHash = pinHash;
      mSourceName = sourceName;
      mTitle = title;
      mDocumentCount = documentCount;
      mImageCount = imageCount;
      mAudioCount = audioCount;
      mFirstPageTitle = firstPageTitle;
   }

   public int getVersion()
   {
      return mVersion;
   }

   public String getSessionId()
   {
      return mSessionId;
   }

   public String getManifestId()
   {
      return mManifestId;
   }

   public long getManifestTimestamp()
   {
      return mManifestTimestamp;
   }

   public long getManifestAge()
   {
      return SystemClock.elapsedRealtime() - mManifestTimestamp;
   }

   public boolean isPinProtected()
   {
      return ((mPinHash != null) && (!mPinHash.trim().isEmpty()));
   }

   public boolean isPinValid(String pin)
   {
      // An unprotected summary rejects every pin. Otherwise the pin is hashed with this summary's
      // session id and compared with the stored hash. A null or blank pin hashes to null, which
      // never equals a non-null stored hash.
      if (!isPinProtected())
         return false;
      String pinHash = Session.getPinHash(mSessionId, pin);
      return mPinHash.equals(pinHash);
   }

   public String getPinHash()
   {
      return mPinHash;
   }   
   
   public String getSourceName()
   {
      return mSourceName;
   }

   public boolean hasTitle()
   {
      return ((mTitle != null) && (!mTitle.trim().isEmpty()));
   }   
   
   public String getTitle()
   {
      return mTitle;
   }

   public String getFirstPageTitle(){
      return mFirstPageTitle;
   }
   
   public int getDocumentCount()
   {
      return mDocumentCount;
   }

   public int getImageCount()
   {
      return mImageCount;
   }

   public int getAudioCount()
   {
      return mAudioCount;
   }   

   /**
    * The read order must match writeToParcel exactly, because a Parcel carries no field names.
    */
   public static final Parcelable.Creator<SessionSummary> CREATOR = new Parcelable.Creator<SessionSummary>()
   {
      @Override
      public SessionSummary createFromParcel(Parcel source)
      {
         int version = source.readInt();
         String sessionId = source.readString();
         String manifestId = source.readString();
         long manifestTimestamp = source.readLong();
         String pinHash = source.readString();
         String sourceName = source.readString();
         String title = source.readString();
         String firstPageTitle = source.readString();         
         int documentCount = source.readInt();
         int imageCount = source.readInt();
         int audioCount = source.readInt();
         return new SessionSummary(version, sessionId, manifestId, manifestTimestamp, pinHash, sourceName, title,firstPageTitle, documentCount, imageCount, audioCount);
      }

      @Override
      public SessionSummary[] newArray(int size)
      {
         return new SessionSummary[size];
      }
   };

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      dest.writeInt(mVersion);
      dest.writeString(mSessionId);
      dest.writeString(mManifestId);
      dest.writeLong(mManifestTimestamp);
      dest.writeString(mPinHash);
      dest.writeString(mSourceName);
      dest.writeString(mTitle);
      dest.writeString(mFirstPageTitle);      
      dest.writeInt(mDocumentCount);
      dest.writeInt(mImageCount);
      dest.writeInt(mAudioCount);
   }

   @Override
   public String toString()
   {
      return StringTools.getDebugString(getClass(), "version", mVersion, "sessionId", mSessionId, "manifestId", mManifestId, "manifestAge", getManifestAge(), "sourceName", mSourceName, "title", mTitle,"firstPageTitle",mFirstPageTitle,
            "documentCount", mDocumentCount, "imageCount", mImageCount, "audioCount", mAudioCount);
   }

   /**
    * The output is
    * version:sessionId:manifestId:timestamp:pinHash:source:title:firstPage:documents:images:audio.
    * The three text fields are escaped, but the ids and the hash are appended as they are. A null
    * hash is written as "null", and a colon inside an id would change the field count and make
    * parsing return null.
    */
   public String toBandString()
   {
      StringBuilder builder = new StringBuilder();
      builder.append(mVersion).append(":");
      builder.append(mSessionId).append(":");
      builder.append(mManifestId).append(":");
      builder.append(mManifestTimestamp).append(":");
      builder.append(mPinHash).append(":");
      builder.append(toBandField(mSourceName)).append(":");
      builder.append(toBandField(mTitle)).append(":");
      builder.append(toBandField(mFirstPageTitle)).append(":");
      builder.append(mDocumentCount).append(":");
      builder.append(mImageCount).append(":");
      builder.append(mAudioCount);

      return builder.toString();
   }
   
   // A text field writes ':' and ';' as "%3A" and "%3B", and '%' as "%25", so its colons split no
   // field and its semicolons no band chunk.
   private static String toBandField(String value)
   {
      // String.valueOf turns a null field into the text "null". The '%' character is escaped first
      // so that the escapes added afterwards are not escaped again: "a:b%" becomes "a%3Ab%25".
      return String.valueOf(value).replace("%", "%25").replace(":", "%3A").replace(";", "%3B");
   }

   private static String fromBandField(String field)
   {
      // "%25" is restored last so that an escaped literal survives. An original "%3A" is written
      // as "%253A", which contains no "%3A" sequence, and it comes back as "%3A" rather than ":".
      return field.replace("%3B", ";").replace("%3A", ":").replace("%25", "%");
   }

   public static SessionSummary BandStringtoSessionSummary(String band_string)
   {
      // A wrong field count returns null, but a non-numeric version, timestamp or count field
      // throws NumberFormatException. The text "null" is turned back into null only for the pin
      // hash field; in the text fields it stays the string "null".
      String[] band_stirng_splited=band_string.split(":");
      if(band_stirng_splited.length!=SESSION_SUMMARY_LENGTH){
         return null;
      }
      return new SessionSummary(Integer.parseInt(band_stirng_splited[0])
                              ,band_stirng_splited[1]
                              ,band_stirng_splited[2]
                              ,Long.parseLong(band_stirng_splited[3])
                              ,"null".equals(band_stirng_splited[4]) ? null : band_stirng_splited[4]
                              ,fromBandField(band_stirng_splited[5])
                              ,fromBandField(band_stirng_splited[6])
                              ,fromBandField(band_stirng_splited[7])
                              ,Integer.parseInt(band_stirng_splited[8])
                              ,Integer.parseInt(band_stirng_splited[9])
                              ,Integer.parseInt(band_stirng_splited[10]));
   }
}
