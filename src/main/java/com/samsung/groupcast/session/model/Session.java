/*
 * Holds one session's identity (id, version, optional pin, source name, title), its manifest, the
 * current page for each collection and the page state for each content id. Instances come only
 * from the two static factories: a fresh session gets a random UUID, and an ongoing one copies its
 * identity from a SessionSummary. Each factory also records the new session as the static last
 * session that HasSession reports. Page state is created lazily per content id, either as a
 * schema-shaped PageStateNode through getPageState or as a schemaless PageState through
 * getPageStateNEW. The maps are plain HashMaps with no locking.
 */
package com.samsung.groupcast.session.model;

import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

import java.util.HashMap;
import java.util.UUID;

public class Session
{
    /**
     * These strings name the schema nodes and properties that getPageStateSchemaForItem builds.
     * Readers must pass the same strings to getNode and the typed getters.
     */
    public static final String PAGE_STATE_SCHEMA_CLEAR_ALL                     = "CLEAR_ALL";
    public static final String PAGE_STATE_SCHEMA_CLEAR_ALL_VALUE               = "VALUE";

    public static final String PAGE_STATE_SCHEMA_POINT_STREAM                  = "POINT_STREAM";
    public static final String PAGE_STATE_SCHEMA_POINT_STREAM_PATH_ID          = "PATH_ID";
    public static final String PAGE_STATE_SCHEMA_POINT_STREAM_COLOR            = "COLOR";
    public static final String PAGE_STATE_SCHEMA_POINT_STREAM_SIZE             = "SIZE";
    public static final String PAGE_STATE_SCHEMA_POINT_STREAM_X                = "X";
    public static final String PAGE_STATE_SCHEMA_POINT_STREAM_Y                = "Y";
    public static final String PAGE_STATE_SCHEMA_POINT_STREAM_ERASER           = "ERASER";
    public static final String PAGE_STATE_SCHEMA_POINT_STREAM_CLOSING          = "CLOSING";
    public static final String PAGE_STATE_SCHEMA_POINT_STREAM_RELATIVE_SIZE    = "RELATIVE_SIZE";

    /**
     * This is written only by the two factories and ClearLastSession, and read only by HasSession.
     */
    private static Session lastSession = null;

    private final HashMap<String, CurrentPage> mCurrentPageInCollection;
    private final HashMap<String, PageStateNode> mPageStateByContentId;
    /**
     * This is kept separate from mPageStateByContentId, and clearPageState does not touch it.
     */
    private final HashMap<String, PageState> mPageStateByContentIdNEW;

    private final int mVersion;
    private final String mSessionId;
    private final String mPin;
    private final String mSourceName;
    private final String mTitle;

    private Manifest mManifest;

    /**
     * A null or blank pin gives null, which means no protection. Otherwise the SHA-1 digest of
     * sessionId + "#" + pin is returned, so sessionId "s1" and pin "1234" hash the text "s1#1234".
     * The same pin therefore hashes differently in different sessions. The pin is not trimmed
     * before hashing, so " 1234" and "1234" give different digests.
     */
    public static String getPinHash(String sessionId, String pin)
    {
        Verify.notNull("sessionId", sessionId);

        if (pin != null && !pin.trim().isEmpty())
        {
            String pinInput = sessionId + "#" + pin;
            return StringTools.getSHA1Digest(pinInput);
        }

        return null;
    }

    private Session(int version, String pin, String sourceName, String title, Manifest manifest)
    {
        Verify.notNull("manifest", manifest);
        
        mCurrentPageInCollection = new HashMap<String, CurrentPage>();
        mPageStateByContentId = new HashMap<String, PageStateNode>();
        mPageStateByContentIdNEW = new HashMap<String, PageState>();

        mVersion = version;
        // A fresh session always gets a new random id, and with it a new pin hash.
        mSessionId = UUID.randomUUID().toString();

        mPin = pin;
        mSourceName = sourceName;
        mTitle = title;

        mManifest = manifest;
    }

    private Session(SessionSummary summary, String pin, Manifest manifest)
    {
        Verify.notNull("summary", summary);
        Verify.notNull("manifest", manifest);

        mCurrentPageInCollection = new HashMap<String, CurrentPage>();
        mPageStateByContentId = new HashMap<String, PageStateNode>();
        mPageStateByContentIdNEW = new HashMap<String, PageState>();

        mVersion = summary.getVersion();
        // This reuses the summary's id, so pin hashes computed here use the same input as for that
        // session.
        mSessionId = summary.getSessionId();

        mPin = pin;
        mSourceName = summary.getSourceName();
        mTitle = summary.getTitle();

        mManifest = manifest;
    }

    /**
     * Each call replaces the static last session, whichever factory is used.
     */
    public static Session createFreshSession(int version, String pin, String sourceName, String title, Manifest manifest)
    {
        Session session = new Session(version, pin, sourceName, title, manifest);
        lastSession = session;
        return lastSession;
    }

    public static Session createOngoingSession(SessionSummary summary, String pin, Manifest manifest)
    {
        Session session = new Session(summary, pin, manifest);
        lastSession = session;
        return lastSession;
    }

    public static void ClearLastSession()
    {
        lastSession = null;
    }
    
    public static boolean HasSession()
    {
    	return lastSession != null;
    }

    public String getSessionId() { return mSessionId; }

    public int getVersion() { return mVersion; }

    /**
     * This uses the same null-or-blank test as getPinHash, so it is true exactly when getPinHash
     * returns a digest.
     */
    public boolean isPinProtected()
    {
        return mPin != null && !mPin.trim().isEmpty();
    }

    public String getPinHash()
    {
        return Session.getPinHash(mSessionId, mPin);
    }

    public String getPin() { return mPin; }

    public String getSourceName() { return mSourceName; }

    public String getTitle() { return mTitle; }

    public Manifest getManifest() { return mManifest; }
    public void setManifest(Manifest value)
    {
        Verify.notNull("manifest", value);
        mManifest = value;
    }
    
    /**
     * Returns null for a collection whose page has not been set yet.
     */
    public CurrentPage getCurrentPage(String collectionName)
    {
        CurrentPage info = mCurrentPageInCollection.get(collectionName);
        return info;
    }

    public void setCurrentPage(String collectionName, CurrentPage value)
    {
        // Only the value is checked, so a null collectionName is accepted as a HashMap key.
        Verify.notNull("info", value);
        
        mCurrentPageInCollection.put(collectionName, value);
    }
    
    /**
     * The state is built on first request and cached. Later calls return the same node until
     * clearPageState removes it. Every content id gets the same schema shape.
     */
    public PageStateNode getPageState(String contentId)
    {
        PageStateNode state = mPageStateByContentId.get(contentId);

        if (state == null)
        {
            ContentItem item = mManifest.getItem(contentId);
            PageSchemaNode schema = getPageStateSchemaForItem(item);
            state = new PageStateNode(schema);

            mPageStateByContentId.put(contentId, state);
        }

        return state;
    }

    public PageState getPageStateNEW(String contentId)
    {
        PageState state = mPageStateByContentIdNEW.get(contentId);

        if (state == null)
        {
            state = new PageState();
            mPageStateByContentIdNEW.put(contentId, state);
        }

        return state;
    }

    private PageSchemaNode getPageStateSchemaForItem(ContentItem item)
    {
        PageSchemaNode schema = new PageSchemaNode();

        // createNode returns the new child, so its single property can be declared in the same
        // expression.
        schema.createNode( PAGE_STATE_SCHEMA_CLEAR_ALL ).createIntProperty( PAGE_STATE_SCHEMA_CLEAR_ALL_VALUE );
        
        PageSchemaNode pointStream = schema.createNode( PAGE_STATE_SCHEMA_POINT_STREAM );
        pointStream.createStringProperty( PAGE_STATE_SCHEMA_POINT_STREAM_PATH_ID );
        pointStream.createIntProperty( PAGE_STATE_SCHEMA_POINT_STREAM_COLOR );
        pointStream.createDoubleProperty( PAGE_STATE_SCHEMA_POINT_STREAM_SIZE );
        pointStream.createDoubleProperty( PAGE_STATE_SCHEMA_POINT_STREAM_X );
        pointStream.createDoubleProperty( PAGE_STATE_SCHEMA_POINT_STREAM_Y );
        pointStream.createIntProperty( PAGE_STATE_SCHEMA_POINT_STREAM_ERASER );
        pointStream.createIntProperty( PAGE_STATE_SCHEMA_POINT_STREAM_CLOSING );
        pointStream.createDoubleProperty( PAGE_STATE_SCHEMA_POINT_STREAM_RELATIVE_SIZE );

        return schema;
    }

    /**
     * Only the schema-shaped state is dropped, and the next getPageState builds an empty one. The
     * PageState from getPageStateNEW is kept.
     */
    public void clearPageState(String contentId)
    {
        mPageStateByContentId.remove(contentId);
    }

    @Override
    public String toString()
    {
        return StringTools.getDebugString(getClass(), "id", mSessionId, "manifest", mManifest, "currentPagesInCollection", mCurrentPageInCollection);
    }
}
