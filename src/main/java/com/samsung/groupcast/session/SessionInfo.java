package com.samsung.groupcast.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.groupcast.utility.LogTag;
import com.samsung.groupcast.utility.StringTools;

import java.util.UUID;

/**
 * Encapsulates the title and ID of a session. All properties of this class are
 * readable only so that after a SessionInfo object is created, its state cannot be changed.
 */
public class SessionInfo implements Parcelable {
    public static final String TAG = LogTag.forClass(SessionInfo.class);

    private final String id;
    private final int protocolVersion;
    private final String title;
    private final String sourceName;
    private final int imageCount;
    private final int audioCount;
    private final int documentCount;
    private final boolean pinProtected;
    private final String legacyContentJson;

    /**
     * Creates a new SessionInfo with a random id, protocol version 0 and PIN protection on.
     * @param title The title of this session.
     * @param sourceName The source name of this session.
     * @param documentCount The number of documents contained in this session.
     * @param imageCount The number of images contained in this session
     * @param audioCount The number of audio files contained in this session.
     * @param legacyContentJson The legacy content JSON of this session.
     */
    public SessionInfo(String title, String sourceName, int documentCount, int imageCount, int audioCount, String legacyContentJson) {
        // A public instance always gets a fresh random id, protocol version 0 and pinProtected
        // true; other values come only from a Parcel.
        this.id = UUID.randomUUID().toString();
        this.protocolVersion = 0;
        this.title = title;
        this.sourceName = sourceName;
        this.pinProtected = true;
        this.documentCount = documentCount;
        this.imageCount = imageCount;
        this.audioCount = audioCount;
        this.legacyContentJson = legacyContentJson;
    }

    /**
     * Used only by CREATOR; its parameter order matches the read order in createFromParcel.
     */
    private SessionInfo(String id, int protocolVersion, String title, String sourceName,
            boolean pinProtected, int documentCount, int imageCount, int audioCount,
            String legacyContentJson) {
        this.id = id;
        this.protocolVersion = protocolVersion;
        this.title = title;
        this.sourceName = sourceName;
        this.pinProtected = pinProtected;
        this.documentCount = documentCount;
        this.imageCount = imageCount;
        this.audioCount = audioCount;
        this.legacyContentJson = legacyContentJson;
    }

    /**
     * Gets the protocol version of the session.
     */
    public final int getProtocolVersion() {
        return this.protocolVersion;
    }

    /**
     * Gets the title of this session.
     */
    public final String getTitle() {
        return this.title;
    }

    /**
     * Gets the source name of this session.
     */
    public final String getSourceName() {
        return this.sourceName;
    }

    /**
     * Gets the number of images in the session.
     */
    public final int getImageCount() {
        return this.imageCount;
    }

    /**
     * Gets the number of audio files in the session.
     */
    public final int getAudioCount() {
        return this.audioCount;
    }

    /**
     * Gets the legacy content JSON of this session.
     */
    public final String getLegacyContentJson() {
        return this.legacyContentJson;
    }

    /**
     * All SessionInfo elements written to a Parcel must be in the same order as in the Parcelable
     * constructor {@link #SessionInfo(String, int, String, String,
     * boolean, int, int, int, String)}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the wire format: id, protocolVersion, title, sourceName, pinProtected,
        // the three counts, then legacyContentJson. Reordering one side without the other corrupts
        // every field after the change.
        dest.writeString(this.id);
        dest.writeInt(this.protocolVersion);
        dest.writeString(this.title);
        dest.writeString(this.sourceName);
        // The boolean is written as an int: 1 for true, 0 for false. The reader treats any nonzero
        // value as true.
        dest.writeInt(this.pinProtected ? 1 : 0);
        dest.writeInt(this.documentCount);
        dest.writeInt(this.imageCount);
        dest.writeInt(this.audioCount);
        dest.writeString(this.legacyContentJson);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SessionInfo> CREATOR = new Creator<SessionInfo>() {
        @Override
        public final SessionInfo createFromParcel(Parcel source) {

            String id = source.readString();
            int protocolVersion = source.readInt();
            String sessionTitle = source.readString();
            // This value is the sourceName field, read under a different local name.
            String host = source.readString();
            // Reads must follow the exact order of writeToParcel.
            boolean pinProtected = source.readInt() != 0;
            int documentCount = source.readInt();
            int imageCount = source.readInt();
            int audioCount = source.readInt();
            String legacyContentJson = source.readString();
            return new SessionInfo(id, protocolVersion, sessionTitle, host, pinProtected,
                    documentCount, imageCount, audioCount, legacyContentJson);
        }

        @Override
        public final SessionInfo[] newArray(int size) {
            return new SessionInfo[size];
        }
    };

    @Override
    public String toString() {
        return StringTools.getLogString(
                "id", this.id,
                "protocolVersion", this.protocolVersion,
                "title", this.title,
                "sourceName", this.sourceName,
                "pinProtected", this.pinProtected,
                "documentCount", this.documentCount,
                "imageCount", this.imageCount,
                "audioCount", this.audioCount,
                "legacyContentJson", this.legacyContentJson);

    }
}
