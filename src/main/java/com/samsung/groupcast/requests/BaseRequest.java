/*
 * Base for asynchronous requests that keeps listeners, a one-shot Starter, a priority and
 * completion and invalidation flags behind one lock. start() hands the Starter to MainQueue, so
 * the real work begins later, unless invalidate() runs first. Subclasses report intermediate
 * events through updateListeners and finish through complete, which posts the final notification
 * and then drops all listeners. invalidate() instead notifies onInvalidated at once on the
 * caller's thread and drops the listeners. After either, the flags block further priority changes,
 * updates and completions.
 */
package com.samsung.groupcast.requests;

import android.os.SystemClock;

import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.utility.Verify;

import java.util.ArrayList;

public abstract class BaseRequest<L extends RequestListener> implements Request {

    /**
     * Every listener and Notifier callback runs while this monitor is held; Java monitors are
     * reentrant, so a callback may still call isCompleted or getPriority on the same request.
     */
    private final Object mLock = new Object();
    /**
     * Replaced with a fresh copy on each add or remove, so a loop already walking the old list is
     * not disturbed; it is cleared in place once the request ends.
     */
    private ArrayList<L> mListeners = new ArrayList<L>();
    /**
     * Consumed once: start() moves it into a local and invalidate() nulls it, so the work can
     * never be started twice.
     */
    private Starter mStarter;
    private boolean mStarted;
    private boolean mInvalidated;
    private boolean mCompleted;
    /**
     * Defaults to 0, which equals Request.PRIORITY_LOW.
     */
    private int mPriority;
    /**
     * Time of construction or of the last accepted setPriority, read from the elapsedRealtime
     * clock, which keeps counting through deep sleep and ignores wall-clock changes.
     */
    private long mPriorityTimestamp;

    public BaseRequest(Starter starter) {
        mPriorityTimestamp = SystemClock.elapsedRealtime();

        // Make sure the starter object is not null!
        Verify.notNull("starter", starter);
        mStarter = starter;
    }

    public void addListener(L listener) {
        // RULE: This method must either be called before the request completes or from
        // RULE: the same thread that receives completion callbacks!
        Verify.notNull("listener", listener);

        // Don't add the same listener twice!
        mListeners = new ArrayList<L>(mListeners);
        // contains compares with equals, so adding listener A twice leaves a one-element list.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(L listener) {
        // RULE: This method must either be called before the request completes or from
        // RULE: the same thread that receives completion callbacks!
        Verify.notNull("listener", listener);

        // RULE: The list must be immutable during iteration to be thread-safe!
        mListeners = new ArrayList<L>(mListeners);
        mListeners.remove(listener);
    }

    public void start() {

        // RULE: Check that we haven't already been started or invalidated!
        if (!mStarted && !mInvalidated) {

            // RULE: Set started and clear the starter object immediately!
            mStarted = true;
            // The Starter is kept in a local because the field is cleared before the posted
            // runnable executes.
            final Starter starter = mStarter;
            mStarter = null;

            // Wrap the actual starting of the request with a runnable first!
            MainQueue.post(new Runnable() {

                @Override
                public void run() {
                    // Invalidation is checked again here because invalidate() can run between
                    // start() and the moment MainQueue executes this; holding mLock keeps
                    // invalidation out while starter.start runs.
                    synchronized (mLock) {

                        // RULE: NEVER start a request that has been invalidated!
                        if (!mInvalidated) {
                            starter.start(BaseRequest.this);
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean isCompleted() {
        synchronized (mLock) {
            return mCompleted;
        }
    }

    @Override
    public boolean isInvalidated() {
        synchronized (mLock) {
            return mInvalidated;
        }
    }

    @Override
    public void invalidate() {
        synchronized (mLock) {

            // RULE: We only want to invalidate requests that haven't completed yet and have not
            // RULE: been invalidated yet as well!
            if (!mCompleted && !mInvalidated) {

                // RULE: Set mInvalidated and clear mStarter before notifying listeners!
                // RULE: Technically, by nulling and clearing these variables, they will be
                // RULE: in their final state before the notifications are sent below.
                mInvalidated = true;
                mStarter = null;

                // Unlike completion, onInvalidated is delivered synchronously on the thread that
                // called invalidate().
                for (L listener : mListeners) {
                    listener.onInvalidated(this);
                }

                mListeners.clear();
            }
        }
    }

    @Override
    public int getPriority() {
        synchronized (mLock) {
            return mPriority;
        }
    }

    @Override
    public void setPriority(int priority) {
        synchronized (mLock) {

            // RULE: Only requests that are still pending get a new priority, timestamp
            // RULE: and listener notifications.
            if (!mCompleted && !mInvalidated) {
                mPriority = priority;
                mPriorityTimestamp = SystemClock.elapsedRealtime();

                // Listeners hear about every accepted call, even when the new priority equals the
                // old one, because the timestamp always changes.
                for (L listener : mListeners) {
                    listener.onPriorityChanged(this);
                }
            }
        }
    }

    @Override
    public long getPriorityTimestamp() {
        synchronized (mLock) {
            return mPriorityTimestamp;
        }
    }

    /**
     * Delivers an intermediate event synchronously on the calling thread to every current
     * listener; unlike complete(), it keeps the listeners and does nothing once the request has
     * finished or been invalidated.
     */
    protected void updateListeners(Notifier notifier) {
        synchronized (mLock) {
            if (!mCompleted && !mInvalidated) {
                for (L listener : mListeners) {
                    notifier.notifyListener(this, listener);
                }
            }
        }
    }

    protected void complete(Notifier notifier) {

        // RULE: Marks the request completed under the lock, then posts the listener
        // RULE: notifications to the main thread.

        synchronized (mLock) {
            if (!mCompleted && !mInvalidated) {

                // RULE: Set mCompleted first before posting listener callbacks.
                mCompleted = true;

                // RULE: Post the notifications for the listeners to the main thread. This keeps the
                // RULE: calling thread from waiting for the notifications to complete.
                MainQueue.post(new Runnable() {

                    @Override
                    public void run() {

                        // RULE: Get the lock so the request cannot be invalidated while the
                        // RULE: listeners are being notified.
                        // NOTE: We need to clear this list at the very end of the iteration too!
                        synchronized (mLock) {
                            if (!mInvalidated) {
                                for (L listener : mListeners) {
                                    notifier.notifyListener(BaseRequest.this, listener);
                                }

                                mListeners.clear();
                            }
                        }
                    }
                });
            }

        }
    }
}
