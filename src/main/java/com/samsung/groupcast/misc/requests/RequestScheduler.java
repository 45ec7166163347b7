/*
 * Drives repeated attempts for requests. Each Attempt calls onAttempt and then reposts itself on
 * MainQueue after the interval. It stops when the request is completed or invalidated, or once the
 * maximum count is reached, in which case the next run calls onTimeout. At most one Attempt per
 * request lives in mAttempts; the public methods and Attempt.run both read and change it.
 */
package com.samsung.groupcast.misc.requests;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.misc.utility.Verify;

import java.util.HashMap;

public class RequestScheduler
{
    private final HashMap<Request, Attempt> mAttempts = new HashMap<Request, Attempt>();

    public void startAttempt(Request request, long timeoutMilliseconds, SchedulerDelegate delegate)
    {
        // With one attempt, onTimeout fires one interval after the single onAttempt unless the
        // request finishes first.
        startAttempts(request, timeoutMilliseconds, 1, delegate);
    }

    public void startAttempts(Request request, long intervalMilliseconds, int maxAttemptCount, SchedulerDelegate delegate)
    {
        Logger.dx(getClass(), "startAttempts", null, "interval", intervalMilliseconds, "maxAttempts", maxAttemptCount, "request", request);

        Verify.notNull("request", request);
        Verify.notNull("delegate", delegate);

        final Attempt attempt = new Attempt(request, intervalMilliseconds, maxAttemptCount, delegate);
        // The map is keyed by the request's equals and hashCode. Starting again for the same
        // request replaces and invalidates the earlier Attempt.
        Attempt previousAttempt = mAttempts.put(request, attempt);
        if (previousAttempt != null)
            previousAttempt.invalidate();
        // The first attempt runs synchronously on the calling thread. For example, with interval
        // 1000 and max 3, onAttempt happens at 0, 1000 and 2000, and onTimeout at 3000.
        attempt.run();
    }

    public void cancelAttempts(Request request)
    {
        Attempt attempt = mAttempts.remove(request);
        if (attempt != null)
            attempt.invalidate();
    }

    public void cancelAllAttempts()
    {
        for (Attempt a : mAttempts.values())
            a.invalidate();
        mAttempts.clear();
    }

    private class Attempt implements Runnable
    {
        private final long mIntervalMilliseconds;
        private final int mMaxAttemptCount;
        private Request mRequest;
        private SchedulerDelegate mDelegate;
        private boolean mInvalidated;
        private int mAttemptCount;

        public Attempt(Request request, long intervalMilliseconds, int maxAttemptCount, SchedulerDelegate delegate)
        {
            mRequest = request;
            mDelegate = delegate;
            mIntervalMilliseconds = intervalMilliseconds;
            mMaxAttemptCount = maxAttemptCount;
        }

        /**
         * Invalidation is idempotent. Besides asking MainQueue to cancel the pending repost, the
         * flag makes any run that still happens do nothing.
         */
        public void invalidate()
        {
            if (!mInvalidated)
            {
                mRequest = null;
                mDelegate = null;
            }

            mInvalidated = true;
            MainQueue.cancel(this);
        }

        @Override
        public void run()
        {
            if (!mInvalidated)
            {
                // Checked before the count, so a finished request stops quietly without a timeout.
                if (mRequest.isCompleted() || mRequest.isInvalidated())
                {
                    Logger.dx(getClass(), "run", "request completed or invalidated", "attemptCount", mAttemptCount, "request", mRequest);
                    mAttempts.remove(mRequest);
                    mRequest = null;
                    mDelegate = null;
                }
                else if (mAttemptCount == mMaxAttemptCount)
                {
                    Logger.dx(getClass(), "run", "timeout", "attemptCount", mAttemptCount, "request", mRequest);
                    mDelegate.onTimeout(mRequest);
                    mAttempts.remove(mRequest);
                    mRequest = null;
                    mDelegate = null;
                }
                else
                {
                    // Incremented before onAttempt, so the count reflects attempts already made.
                    mAttemptCount++;
                    mDelegate.onAttempt(mRequest);
                    Logger.dx(getClass(), "run", null, "attemptCount", mAttemptCount, "maxAttemptCount", mMaxAttemptCount, "request", mRequest);
                    MainQueue.postDelayed(this, mIntervalMilliseconds);
                }
            }
        }
    }
}
