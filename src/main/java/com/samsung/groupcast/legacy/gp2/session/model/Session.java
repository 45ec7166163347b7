/*
 * Holds one session's live state: its identity, optional pin, source name, title, manifest, the
 * current page of each collection, and drawing state per content item. The two static factories
 * build a session either with a fresh random id or from a received SessionSummary. Each factory
 * records the session in a static field and creates an empty marker file in the app's private
 * storage. ClearLastSession reverses both steps, and HasSession reports whether a session is
 * recorded. Page state is created lazily on first lookup and is then reused.
 */
package com.samsung.groupcast.legacy.gp2.session.model;

import android.content.Context;

import com.samsung.groupcast.application.App;
import com.samsung.groupcast.misc.utility.StringTools;
import com.samsung.groupcast.misc.utility.Verify;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

public class Session
{

/* PageState Schema Definitions */

   // Constants for the PageState Schema
   public final static String PAGE_STATE_SCHEMA_POINT_STREAM               = "POINT_STREAM";
   /**
    * These are the property keys inside the POINT_STREAM node. getPageStateSchemaForItem gives
    * their types: PATH_ID is a string, COLOR, ERASER and CLOSING are ints, and SIZE, X, Y and
    * RELATIVE_SIZE are doubles.
    */
   public final static String PAGE_STATE_SCHEMA_POINT_STREAM_PATH_ID       = "PATH_ID";
   public final static String PAGE_STATE_SCHEMA_POINT_STREAM_COLOR         = "COLOR";
   public final static String PAGE_STATE_SCHEMA_POINT_STREAM_SIZE          = "SIZE";
   public final static String PAGE_STATE_SCHEMA_POINT_STREAM_X             = "X";
   public final static String PAGE_STATE_SCHEMA_POINT_STREAM_Y             = "Y";
   public final static String PAGE_STATE_SCHEMA_POINT_STREAM_ERASER        = "ERASER";
   public final static String PAGE_STATE_SCHEMA_POINT_STREAM_CLOSING       = "CLOSING";
   public final static String PAGE_STATE_SCHEMA_POINT_STREAM_RELATIVE_SIZE = "RELATIVE_SIZE";

   /**
    * CLEAR_ALL is a separate schema node that carries a single int property, VALUE.
    */
   public final static String PAGE_STATE_SCHEMA_CLEAR_ALL                  = "CLEAR_ALL";
   public final static String PAGE_STATE_SCHEMA_CLEAR_ALL_VALUE            = "VALUE";

   private final static String GET_PIN_HASH_SEPARATOR = "#";

   /**
    * A null sessionId fails Verify, while a null or blank pin yields null, so a session without a
    * pin has no hash. Otherwise the result is the SHA-1 of "sessionId#pin": session "abc" with pin
    * "1234" hashes "abc#1234", so the same pin gives different hashes in different sessions. The
    * pin is not trimmed, so " 1234" and "1234" hash differently. SessionSummary.isPinValid uses
    * this same method to check a pin entered against a received hash.
    */
   public static String getPinHash(String sessionId, String pin)
   {
      Verify.notNull("sessionId", sessionId);
      if ((pin == null) || (pin.trim().isEmpty()))
         return null;
      String sessionInfo = sessionId + GET_PIN_HASH_SEPARATOR + pin;
      String hash = StringTools.getSHA1Digest(sessionInfo);
      return hash;
   }

   /**
    * Both factories set this field and ClearLastSession clears it. HasSession only tests it for
    * null.
    */
   private static Session lastSession = null;

   private final int mVersion;
   private final String mSessionId;
   private final String mPin;
   private final String mSourceName;
   private final String mTitle;
   private Manifest mManifest;
   private final HashMap<String, CurrentPage> mCurrentPageInCollection = new HashMap<String, CurrentPage>();

   /**
    * Filled by getPageState. clearPageState removes entries from this map only.
    */
   private final HashMap<String, PageStateNode> mPageStateByContentId = new HashMap<String, PageStateNode>();

   /**
    * Filled by getPageStateNEW. Entries in this map are never removed in this class.
    */
   private final HashMap<String, PageState> mPageStateByContentIdNEW = new HashMap<String, PageState>();

   /**
    * Builds a new session whose id is a random UUID. The manifest must be non-null.
    */
   private Session(int version, String pin, String sourceName, String title, Manifest manifest)
   {
      Verify.notNull("manifest", manifest);
      mVersion = version;
      mSessionId  = UUID.randomUUID().toString();
      mPin = pin;
      mSourceName = sourceName;
      mTitle = title;
      mManifest = manifest;
   }

   /**
    * Used to join an existing session: the id, version, source name and title come from the
    * summary. The pin is passed separately because the summary carries only its hash.
    */
   private Session(SessionSummary summary, String pin, Manifest manifest)
   {
      Verify.notNull("summary", summary);
      Verify.notNull("manifest", manifest);
      mVersion = summary.getVersion();
      mSessionId  = summary.getSessionId();
      mPin = pin;
      mSourceName = summary.getSourceName();
      mTitle = summary.getTitle();
      mManifest = manifest;
   }

   /**
    * The file lives in the app's private files directory. It exists from the time a factory runs
    * until ClearLastSession runs.
    */
   private static String GP_RUNNING_STATE_CHECK_FILE=".gp_running_check";

   /**
    * Creates or truncates the file and leaves it empty. I/O errors are printed and swallowed, so
    * session creation goes ahead even if the file can't be written.
    */
   public static void createGpRunningStateCheckFile()
   {
      try {
         FileOutputStream fos = App.getInstance().openFileOutput(GP_RUNNING_STATE_CHECK_FILE,Context.MODE_WORLD_READABLE);
         if(fos!=null){
            fos.close();
         }
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   public static void deleteGpRunningStateCheckFile()
   {
      try {
         // The file is opened first so that a missing file throws FileNotFoundException, which is
         // caught, and the delete is then skipped.
         FileInputStream fis = App.getInstance().openFileInput(GP_RUNNING_STATE_CHECK_FILE);
         fis.close();
         App.getInstance().deleteFile(GP_RUNNING_STATE_CHECK_FILE);
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   public static Session createFreshSession(int version, String pin, String sourceName, String title, Manifest manifest)
   {
      // The session is constructed before lastSession is set, so if Verify rejects a null
      // manifest, neither lastSession nor the marker file changes.
      Session freshSession = new Session(version, pin,sourceName, title, manifest);
      lastSession = freshSession;
      createGpRunningStateCheckFile();
      return freshSession;
   }

   public static Session createOngoingSession(SessionSummary summary, String pin, Manifest manifest)
   {
      Session ongoingSession = new Session(summary, pin, manifest);
      lastSession = ongoingSession;
      createGpRunningStateCheckFile();
      return ongoingSession;
   }

   public static void ClearLastSession()
   {
      lastSession=null;
      deleteGpRunningStateCheckFile();
   }

   public static boolean HasSession()
   {
      if(lastSession!=null)
         return true;
      else
         return false;
   }

   public String getSessionId()
   {
      return mSessionId;
   }

   public int getVersion()
   {
      return mVersion;
   }

   /**
    * A blank pin counts as unprotected, which matches getPinHash returning null for it.
    */
   public boolean isPinProtected()
   {
      return ((mPin != null) && (!mPin.trim().isEmpty()));
   }

   public String getPinHash()
   {
      return getPinHash(mSessionId, mPin);
   }

   public String getPin()
   {
      return mPin;
   }

   public String getSourceName()
   {
      return mSourceName;
   }

   public String getTitle()
   {
      return mTitle;
   }

   public Manifest getManifest()
   {
      return mManifest;
   }

   public void setManifest(Manifest manifest)
   {
      Verify.notNull("manifest", manifest);
      mManifest = manifest;
   }

   public CurrentPage getCurrentPage(String collectionName)
   {
      // Returns null for a collection that has never been set.
      CurrentPage page = mCurrentPageInCollection.get(collectionName);
      return page;
   }

   public void setCurrentPage(String collectionName, CurrentPage info)
   {
      Verify.notNull("info", info);
      mCurrentPageInCollection.put(collectionName, info);
   }

   /**
    * On the first lookup for a content id, this builds a new node from the standard schema and
    * stores it. Later calls return that same node until clearPageState removes it.
    */
   public PageStateNode getPageState(String contentId)
   {
      PageStateNode pageState = mPageStateByContentId.get(contentId);
      if (null==pageState) {
         ContentItem item = mManifest.getItem(contentId);
         PageSchemaNode schema = getPageStateSchemaForItem(item);
         pageState = new PageStateNode(schema);
         mPageStateByContentId.put(contentId, pageState);
      }
      return pageState;
   }

   public PageState getPageStateNEW(String contentId)
   {
      PageState pageState = mPageStateByContentIdNEW.get(contentId);
      if (null==pageState) {
         pageState = new PageState();
         mPageStateByContentIdNEW.put(contentId, pageState);
      }
      return pageState;
   }

   private PageSchemaNode getPageStateSchemaForItem(ContentItem item)
   {
      // The root schema has two child nodes: CLEAR_ALL, and POINT_STREAM with its eight typed
      // properties.
      PageSchemaNode schema = new PageSchemaNode();
      schema.createNode(Session.PAGE_STATE_SCHEMA_CLEAR_ALL).createIntProperty(Session.PAGE_STATE_SCHEMA_CLEAR_ALL_VALUE);
      PageSchemaNode node = schema.createNode(Session.PAGE_STATE_SCHEMA_POINT_STREAM);
      node.createStringProperty(Session.PAGE_STATE_SCHEMA_POINT_STREAM_PATH_ID);
      node.createIntProperty(Session.PAGE_STATE_SCHEMA_POINT_STREAM_COLOR);
      node.createDoubleProperty(Session.PAGE_STATE_SCHEMA_POINT_STREAM_SIZE);
      node.createDoubleProperty(Session.PAGE_STATE_SCHEMA_POINT_STREAM_X);
      node.createDoubleProperty(Session.PAGE_STATE_SCHEMA_POINT_STREAM_Y);
      node.createIntProperty(Session.PAGE_STATE_SCHEMA_POINT_STREAM_ERASER);
      node.createIntProperty(Session.PAGE_STATE_SCHEMA_POINT_STREAM_CLOSING);
      node.createDoubleProperty(Session.PAGE_STATE_SCHEMA_POINT_STREAM_RELATIVE_SIZE);
      return schema;
   }

   public void clearPageState(String contentId)
   {
      mPageStateByContentId.remove(contentId);
   }

   @Override
   public String toString()
   {
      // The pin, title and page states are left out of the debug text.
      return StringTools.getDebugString(getClass(), "id", mSessionId, "manifest", mManifest, "currentPagesInCollection", mCurrentPageInCollection);
   }

}
