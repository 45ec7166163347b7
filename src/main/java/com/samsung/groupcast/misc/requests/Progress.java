/*
 * Immutable snapshot of a request's progress: a type string plus, when determinate, a current and
 * total count. Each factory method builds one type with zero counts and no determinacy, except
 * downloading(completed, total), which is determinate. The is* checks compare the type with
 * equals, so a Progress built through the public constructor with an equal string matches as well.
 */
package com.samsung.groupcast.misc.requests;

import com.samsung.groupcast.misc.utility.StringTools;
import com.samsung.groupcast.misc.utility.Verify;

public class Progress
{
    public static final String TYPE_NONE = "NONE";
    public static final String TYPE_SEARCHING = "SEARCHING";
    public static final String TYPE_LOADING = "LOADING";
    public static final String TYPE_DOWNLOADING = "DOWNLOADING";
    public static final String TYPE_COMPLETED = "COMPLETED";
    public static final String TYPE_FAILURE = "FAILED";

    private final String mType;
    private final boolean mDeterminate;
    private final long mCurrent;
    private final long mTotal;

    public static Progress none()
    {
        return new Progress(TYPE_NONE, false, 0, 0);
    }

    public static Progress loading()
    {
        return new Progress(TYPE_LOADING, false, 0, 0);
    }

    public static Progress searching()
    {
        return new Progress(TYPE_SEARCHING, false, 0, 0);
    }

    public static Progress downloading()
    {
        return new Progress(TYPE_DOWNLOADING, false, 0, 0);
    }

    public static Progress downloading(long completed, long total)
    {
        return new Progress(TYPE_DOWNLOADING, true, completed, total);
    }

    public static Progress completed()
    {
        return new Progress(TYPE_COMPLETED, false, 0, 0);
    }

    public static Progress failed()
    {
        return new Progress(TYPE_FAILURE, false, 0, 0);
    }


    public Progress(String type, boolean determinate, long completed, long total)
    {
        Verify.notNull("type", type);

        mType = type;
        mDeterminate = determinate;
        mCurrent = completed;
        mTotal = total;
    }

    public String getType()
    {
        return mType;
    }

    public boolean isLoading()
    {
        return mType.equals(TYPE_LOADING);
    }

    public boolean isSearching()
    {
        return mType.equals(TYPE_SEARCHING);
    }

    public boolean isDownloading()
    {
        return mType.equals(TYPE_DOWNLOADING);
    }

    public boolean isCompleted()
    {
        return mType.equals(TYPE_COMPLETED);
    }

    public boolean isFailure()
    {
        return mType.equals(TYPE_FAILURE);
    }

    public boolean isDeterminate()
    {
        return mDeterminate;
    }

    public long getCurrent()
    {
        return mCurrent;
    }

    public long getTotal()
    {
        return mTotal;
    }

    public int getPercentageInt()
    {
        // Math.max avoids dividing by zero when total is 0, and the cast truncates the result. For
        // example, current 50 and total 200 gives 0.25 * 100 = 25, and current 1 and total 3 gives
        // 33.33, which becomes 33.
        return (int)((float)mCurrent / Math.max(1, mTotal) * 100);
    }

    @Override
    public String toString()
    {
        // The counts appear only for determinate progress, since they are always zero otherwise.
        return mDeterminate ? StringTools.getDebugString(getClass(), "type", mType, "completed", mCurrent, "total", mTotal)
                            : StringTools.getDebugString(getClass(), "type", mType);
    }
}
