package com.samsung.groupcast.session.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

import java.io.Serializable;

/**
 * An immutable summary of a Session.
 * This may be created from a complete Session, or from its band string form.
 */
public class SessionSummary implements Parcelable, Serializable {

    /**
     * Kept fixed so serialized instances stay readable; change it whenever the field layout
     * changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * First-page title given by the Session-based constructor, which never looks at pages.
     */
    private static final String NO_PAGES_TITLE = "NO_PAGES";

    private final int mVersion;
    private final String mSessionId;
    private final String mManifestId;
    private final long mManifestTimestamp;
    private final String mPinHash;
    private final String mSourceName;
    private final String mTitle;
    private final String mFirstPageTitle;
    private final int mDocumentCount;
    private final int mImageCount;
    private final int mAudioCount;

    public SessionSummary(Session session) {
        Verify.notNull("session", session);
        this.mVersion = session.getVersion();
        this.mSessionId = session.getSessionId();
        this.mManifestId = session.getManifest().getManifestId();
        // Stores an elapsed-realtime instant instead of the age, so getManifestAge keeps growing
        // after construction. Example: clock at 50000 ms and manifest age 2000 ms gives a
        // timestamp of 48000; read 1000 ms later, the age is 3000.
        this.mManifestTimestamp = SystemClock.elapsedRealtime() - session.getManifest().getAge();
        this.mPinHash = session.getPinHash();
        this.mSourceName = session.getSourceName();
        this.mTitle = session.getTitle();
        this.mDocumentCount = session.getManifest().getDocumentCount();
        this.mImageCount = session.getManifest().getImageCount();
        // Session-built summaries always report zero audio items and the NO_PAGES first-page
        // title. Only the field-by-field constructor carries other values.
        this.mAudioCount = 0;
        this.mFirstPageTitle = NO_PAGES_TITLE;
    }



    /**
     * Field-by-field constructor used by the parcel and band-string readers. It checks no
     * argument, so any field, including the session id, may be null.
     */
    public SessionSummary(int version, String sessionId, String manifestId, long manifestTimestamp, String pinHash, String sourceName, String title,
                          String firstTitle, int documentCount, int imageCount, int audioCount) {
        this.mVersion = version;
        this.mSessionId = sessionId;
        this.mManifestId = manifestId;
        this.mManifestTimestamp = manifestTimestamp;
        this.mPinHash = pinHash;
        this.mSourceName = sourceName;
        this.mTitle = title;

        this.mDocumentCount = documentCount;
        this.mImageCount = imageCount;
        this.mAudioCount = audioCount;
        this.mFirstPageTitle = firstTitle;

    }

    public int getVersion() {
        return this.mVersion;
    }

    public String getSessionId() {
        return this.mSessionId;
    }

    /**
     * The id of the Manifest last bound to this Session.
     * This may be a stale id: the Manifest itself should be checked.
     */
    public String getManifestId() {
        return this.mManifestId;
    }

    /**
     * The elapsed real time when the Manifest was set as bound to this Session.
     * The age of the Manifest can be obtained using getManifestAge.
     * @return The elapsed real time.
     */
    public long getManifestTimestamp() {
        return this.mManifestTimestamp;
    }

    /**
     * If a Manifest is bound to this Session, return the Manifest age.
     * The age is the number of milliseconds that have elapsed between the time the Manifest was
     * set as bound to this Session, and the current time.
     */
    public long getManifestAge() {
        // elapsedRealtime counts from this device's boot, so the age is only meaningful for a
        // timestamp taken on the same device since the same boot.
        return SystemClock.elapsedRealtime() - this.mManifestTimestamp;
    }

    /**
     * @return true if a pin code protects the session, false otherwise.
     */
    public boolean isPinProtected() {
        // A blank or whitespace-only hash counts as no pin, the same as null.
        return this.mPinHash != null && !this.mPinHash.trim().isEmpty();
    }

    /**
     * Verify if the given pin matches the session pin.
     * @param pin the pin code to test.
     * @return true if the pin code matches the session pin, false otherwise.
     */
    public boolean isPinValid(String pin) {
        // An unprotected session rejects every pin, including null or empty.
        boolean valid = false;

        if (isPinProtected()) {
            // Recomputed with this summary's session id, then compared to the stored hash as
            // strings.
            String pinHash = Session.getPinHash(mSessionId, pin);
            valid = mPinHash.equals(pinHash);
        }
        return valid;
    }

    /**
     * This is the computed hash of the Session's pinCode, if any.
     * Otherwise, this is null.
     */
    public String getPinHash() {
        return this.mPinHash;
    }

    /**
     * This is the name of the source which created the Session.
     */
    public String getSourceName() {
        return this.mSourceName;
    }

    /**
     * @return true if the Session title is declared (not null and not blank), false otherwise.
     */
    public boolean hasTitle() {
        return this.mTitle != null && !this.mTitle.trim().isEmpty();
    }

    /**
     * @return the title of the session, null if not set.
     */
    public String getTitle() {
        return this.mTitle;
    }

    /**
     * @return the title of the first page.
     */
    public String getFirstPageTitle() {return this.mFirstPageTitle;}

    /**
     * @return the number of documents.
     */
    public int getDocumentCount() {
        return this.mDocumentCount;
    }

    /**
     * @return the number of images.
     */
    public int getImageCount() {
        return this.mImageCount;
    }

    /**
     * @return the number of audios.
     */
    public int getAudioCount() {
        return this.mAudioCount;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcels carry no field names, so this order must match the read order in CREATOR
        // exactly.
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
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Reports the age computed at call time instead of the stored timestamp. The pin hash is
        // left out.
        return StringTools.getDebugString(getClass(),
                "version", mVersion,
                "sessionId", mSessionId,
                "manifestId", mManifestId,
                "manifestAge", getManifestAge(),
                "sourceName", mSourceName,
                "title", mTitle,
                "firstPageTitle", mFirstPageTitle,
                "documentCount", mDocumentCount,
                "imageCount", mImageCount,
                "audioCount", mAudioCount
        );
    }

    /**
     * Colon-separated form of all fields, parsed back by BandStringtoSessionSummary:
     * "version:sessionId:manifestId:manifestTimestamp:pinHash:sourceName:title:firstPageTitle:documentCount:imageCount:audioCount"
     */
    public String toBandString() {
        // Field order here must match the indices read in BandStringtoSessionSummary.
        StringBuilder output = new StringBuilder();
        output.append(mVersion).append(":");
        output.append(mSessionId).append(":");
        output.append(mManifestId).append(":");
        output.append(mManifestTimestamp).append(":");
        output.append(mPinHash).append(":");
        output.append(toBandField(mSourceName)).append(":");
        output.append(toBandField(mTitle)).append(":");
        output.append(toBandField(mFirstPageTitle)).append(":");
        output.append(mDocumentCount).append(":");
        output.append(mImageCount).append(":");
        output.append(mAudioCount);
        return output.toString();
    }

    public static SessionSummary BandStringtoSessionSummary(String band_string){
        // A wrong field count returns null. A non-numeric version, timestamp or count instead
        // throws NumberFormatException, and a null argument throws NullPointerException.
        String[] values = band_string.split(":");
        if (values.length != SESSION_SUMMARY_LENGTH)
            return null;

        return new SessionSummary(
                Integer.parseInt(values[0]), //version
                values[1], //sessionId
                values[2], //manifestId
                Long.parseLong(values[3]), //manifestTimestamp
                "null".equals(values[4]) ? null : values[4],  //pinHash
                fromBandField(values[5]), //source name
                fromBandField(values[6]), //title
                fromBandField(values[7]), //first page title
                Integer.parseInt(values[8]), //document count
                Integer.parseInt(values[9]),  //image count
                Integer.parseInt(values[10])  //audio count
        );

    }

    /**
     * A text field writes ':' and ';' as "%3A" and "%3B", and '%' as "%25", so its colons split no
     * field and its semicolons no band chunk.
     */
    private static String toBandField(String value) {
        return String.valueOf(value).replace("%", "%25").replace(":", "%3A").replace(";", "%3B");
    }

    private static String fromBandField(String field) {
        return field.replace("%3B", ";").replace("%3A", ":").replace("%25", "%");
    }

    /**
     * Number of colon-separated fields written by toBandString.
     */
    private static final int SESSION_SUMMARY_LENGTH = 11;


    public static final Creator<SessionSummary> CREATOR = new Creator<SessionSummary>() {
        @Override
        public SessionSummary createFromParcel(Parcel source) {
            // Reads follow writeToParcel's order. The long read as manifestAge is the timestamp
            // that was written, and it is passed through unchanged as manifestTimestamp.
            int version = source.readInt();
            String sessionId = source.readString();
            String manifestId = source.readString();
            long manifestAge = source.readLong();
            String pinHash = source.readString();
            String sourceName = source.readString();
            String title = source.readString();
            String firstTitle = source.readString();
            int documentCount = source.readInt();
            int imageCount = source.readInt();
            int audioCount = source.readInt();
            return new SessionSummary(version, sessionId, manifestId, manifestAge, pinHash, sourceName, title, firstTitle,documentCount,imageCount,audioCount);
        }

        @Override
        public SessionSummary[] newArray(int size) {
            return new SessionSummary[size];
        }
    };

}
