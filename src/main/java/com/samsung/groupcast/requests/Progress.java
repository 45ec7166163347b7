/*
 * Immutable snapshot of a request's progress: a type string plus, for determinate downloads,
 * completed and total counts. Each factory method fixes one type; only downloading(completed,
 * total) sets the determinate flag, and only then does toString print the counts. The is* checks
 * compare strings with equals, so a Progress built through the public constructor with a matching
 * string behaves like a factory-made one.
 */
package com.samsung.groupcast.requests;

import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

public class Progress {

    public static final String TYPE_NONE = "NONE";
    public static final String TYPE_LOADING = "LOADING";
    public static final String TYPE_SEARCHING = "SEARCHING";
    public static final String TYPE_DOWNLOADING = "DOWNLOADING";
    public static final String TYPE_COMPLETED = "COMPLETED";
    /**
     * The constant is named FAILURE but getType returns the string FAILED.
     */
    public static final String TYPE_FAILURE = "FAILED";

    private final String mType;
    private final boolean mDeterminate;
    private final long mCompleted;
    private final long mTotal;

    public static Progress none() {
        return new Progress(TYPE_NONE, false, 0, 0);
    }

    public static Progress loading() {
        return new Progress(TYPE_LOADING, false, 0, 0);
    }

    public static Progress searching() {
        return new Progress(TYPE_SEARCHING, false, 0, 0);
    }

    public static Progress downloading() {
        return new Progress(TYPE_DOWNLOADING, false, 0, 0);
    }

    public static Progress downloading(long completed, long total) {
        return new Progress(TYPE_DOWNLOADING, true, completed, total);
    }

    public static Progress completed() {
        return new Progress(TYPE_COMPLETED, false, 0, 0);
    }

    public static Progress failed() {
        return new Progress(TYPE_FAILURE, false, 0, 0);
    }

    /**
     * No range check is made: completed may be negative or exceed total, and getPercentageInt
     * reflects that as given.
     */
    public Progress(String type, boolean determinate, long completed, long total) {

        // RULE: The type string cannot be null!
        Verify.notNull("type", type);

        mType = type;
        mDeterminate = determinate;
        mCompleted = completed;
        mTotal = total;
    }

    public String getType() {
        return mType;
    }

    public boolean isLoading() {
        return mType.equals(TYPE_LOADING);
    }

    public boolean isSearching() {
        return mType.equals(TYPE_SEARCHING);
    }

    public boolean isDownloading() {
        return mType.equals(TYPE_DOWNLOADING);
    }

    public boolean isCompleted() {
        return mType.equals(TYPE_COMPLETED);
    }

    public boolean isFailure() {
        return mType.equals(TYPE_FAILURE);
    }

    public boolean isDeterminate() {
        return mDeterminate;
    }

    public long getCurrent() {
        return mCompleted;
    }

    public long getTotal() {
        return mTotal;
    }

    /**
     * Clamping total to at least 1 avoids division by zero, so 5 of 0 gives 500. Example: 37 of
     * 200 is 0.185 * 100 = 18.5, truncated to 18. Float keeps about 24 bits, so very large counts
     * are rounded before dividing.
     */
    public int getPercentageInt() {
        float completed = mCompleted;
        float total = Math.max(1, mTotal);
        return (int)(completed / total * 100);
    }

    @Override
    public String toString() {
        if(mDeterminate) {
            return StringTools.getDebugString(getClass(), "type", mType, "completed", mCompleted, "total", mTotal);
        } else {
            return StringTools.getDebugString(getClass(), "type", mType);
        }
    }
}
