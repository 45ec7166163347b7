package com.samsung.groupcast.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.groupcast.utility.LogTag;
import com.samsung.groupcast.utility.StringTools;

/**
 * Represents a result of session search. Includes the session's info and the legacy
 * channel name.
 */
public class SessionSearchResult implements Parcelable {
    public static final String TAG = LogTag.forClass(SessionSearchResult.class);

    private final SessionInfo sessionInfo;
    private final String legacyChannelName;

    /**
     * Constructs a new SessionSearchResult.
     *
     * @param sessionInfo A session information object for the newly created search result.
     * @param legacyChannelName The legacy channel name of the session.
     */
    public SessionSearchResult(SessionInfo sessionInfo, String legacyChannelName) {
        this.sessionInfo = sessionInfo;
        this.legacyChannelName = legacyChannelName;
    }

    /**
     * Gets the session information object.
     */
    public final SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    /**
     * Gets the legacy channel name.
     */
    public final String getLegacyChannelName() {
        return legacyChannelName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the nested object together with its class name, so the reader must use a class
        // loader that can find SessionInfo.
        dest.writeParcelable(this.sessionInfo, 0);
        dest.writeString(this.legacyChannelName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SessionSearchResult> CREATOR = new Creator<SessionSearchResult>() {
        @Override
        public final SessionSearchResult createFromParcel(Parcel source) {
            // A null class loader could fail to resolve SessionInfo outside the framework loader,
            // so the class's own loader is passed.
            SessionInfo sessionInfo = source.readParcelable(SessionInfo.class.getClassLoader());
            String legacyChannelName = source.readString();

            return new SessionSearchResult(sessionInfo, legacyChannelName);
        }

        @Override
        public final SessionSearchResult[] newArray(int size) {
            return new SessionSearchResult[size];
        }
    };

    @Override
    public String toString() {
        return StringTools.getLogString(
                "sessionInfo", this.sessionInfo,
                "legacyChannelName", this.legacyChannelName);
    }
}
