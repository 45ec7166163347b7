/*
 * Drives timed retries for requests. Each request maps to one Attempt, which calls the delegate's
 * onAttempt at once and then every interval through MainQueue until the request completes or is
 * invalidated, or until the attempt limit is reached and onTimeout fires. Starting attempts for a
 * request that already has some cancels the old loop and replaces it. The map and the Attempt
 * fields are used both by the public methods and by runs posted to MainQueue, with no locking.
 */
package com.samsung.groupcast.requests;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.utility.Verify;

import java.util.Collection;
import java.util.HashMap;

public class RequestScheduler {

    private final HashMap<Request, Attempt> mAttempts = new HashMap<Request, Attempt>();

    /**
     * One attempt: onAttempt runs now, and after timeoutMilliseconds the second run finds the
     * count at 1 and fires onTimeout if the request is still pending.
     */
    public void startAttempt(Request request, long timeoutMilliseconds, SchedulerDelegate delegate) {
        startAttempts(request, timeoutMilliseconds, 1, delegate);
    }

    /**
     * Example with maxAttempts 3 and interval 1000: onAttempt at 0, 1000 and 2000 ms, then
     * onTimeout at 3000 ms unless the request ends first. With maxAttempts 0 the first run times
     * out without any onAttempt; a negative value never equals the count, so attempts repeat until
     * the request ends.
     */
    public void startAttempts(Request request, long intervalMilliseconds, int maxAttempts, SchedulerDelegate delegate) {

        Logger.dx(getClass(), "startAttempts", null, "interval", intervalMilliseconds, "maxAttempts", maxAttempts, "request", request);

        Verify.notNull("request", request);
        Verify.notNull("delegate", delegate);

        // Create the attempt object and add it to the collection right away...
        Attempt attempt = new Attempt(request, intervalMilliseconds, maxAttempts, delegate);

        // Check if we are replacing an existing attempt!
        Attempt previousAttempt = mAttempts.put(request, attempt);
        if(previousAttempt != null) {
            previousAttempt.invalidate();
        }

        // Immediately run the first attempt on the calling thread...
        attempt.run();
    }

    /**
     * Requests with no mapping are ignored.
     */
    public void cancelAttempts(Request request) {
        Attempt attempt = mAttempts.remove(request);
        if(attempt != null) {
            attempt.invalidate();
        }
    }

    /**
     * invalidate() never touches the map, so walking values() here cannot be disturbed; the map is
     * cleared only after every attempt is invalidated.
     */
    public void cancelAllAttempts() {
        Collection<Attempt> attempts = mAttempts.values();
        for(Attempt attempt : attempts) {
            attempt.invalidate();
        }
        mAttempts.clear();
    }

    /**
     * One retry loop; the same Runnable instance is reposted each time, which lets
     * MainQueue.cancel(this) remove whichever run is pending.
     */
    private class Attempt implements Runnable {

        private Request mRequest;
        private SchedulerDelegate mDelegate;

        private final long mIntervalMilliseconds;
        private final int mMaxAttemptCount;
        /**
         * Number of onAttempt calls so far; starts at 0 and is compared with mMaxAttemptCount
         * before each new attempt.
         */
        private int mAttemptCount;

        /**
         * Once true, run() returns at once; set only by invalidate().
         */
        private boolean mInvalidated;

        public Attempt(Request request, long intervalMilliseconds, int maxAttemptCount, SchedulerDelegate delegate) {
            mRequest = request;
            mDelegate = delegate;
            mIntervalMilliseconds = intervalMilliseconds;
            mMaxAttemptCount = maxAttemptCount;
        }

        public void invalidate() {

            // This is just to be safe below in run()...
            // NOTE: We want to make sure we aren't getting callbacks
            // NOTE: from attempt objects that were dropped by the scheduler!
            if(!mInvalidated) {
                mRequest = null;
                mDelegate = null;
            }

            mInvalidated = true;

            // CANCEL all pending attempts from actually being called on the main thread!
            MainQueue.cancel(this);
        }

        @Override
        public void run() {
            if(!mInvalidated) {

                // Check if the request has completed or been invalidated while we were waiting to run!
                if(!mRequest.isCompleted() && !mRequest.isInvalidated()) {

                    // Check if the attempt count has reached the maximum number of attempts!
                    if(mAttemptCount == mMaxAttemptCount) {

                        Logger.dx(getClass(), "run", "timeout", "attemptCount", mAttemptCount, "request", mRequest);

                        // The delegate hears about the timeout while the mapping still exists; the
                        // entry is removed only afterwards.
                        mDelegate.onTimeout(mRequest);
                        mAttempts.remove(mRequest);

                        // INVALIDATE and clear for safety! (See invalidate() method above)
                        mRequest = null;
                        mDelegate = null;
                    }

                    else {
                        // The count is raised before onAttempt, so the first call is logged as
                        // count 1.
                        mAttemptCount++;

                        mDelegate.onAttempt(mRequest);

                        Logger.dx(getClass(), "run", null, "attemptCount", mAttemptCount, "maxAttemptCount", mMaxAttemptCount, "request", mRequest);

                        // Schedule the next attempt...
                        MainQueue.postDelayed(this, mIntervalMilliseconds);
                    }
                }
                else {

                    Logger.dx(getClass(), "run", "request completed or invalidated", "attemptCount", mAttemptCount, "request", mRequest);

                    // The request might have completed after an attempt was scheduled!
                    mAttempts.remove(mRequest);

                    // INVALIDATE and clear for safety! (See invalidate() method above)
                    mRequest = null;
                    mDelegate = null;
                }
            }
        }
    }
}
