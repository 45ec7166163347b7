/*
 * Tracks one request's lifecycle (started, completed, invalidated), its priority and its
 * listeners, with every mutable field guarded by mLock. start hands the request to its Starter at
 * most once, through a runnable posted to MainQueue. complete marks the request done at once but
 * notifies listeners later from MainQueue. invalidate notifies listeners at once on the calling
 * thread. Both then clear the listener list. Once completed or invalidated, priority changes and
 * updates are ignored.
 */
package com.samsung.groupcast.misc.requests;

import android.os.SystemClock;

import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.misc.utility.Verify;

import java.util.ArrayList;

public abstract class BaseRequest<L extends RequestListener> implements Request
{
    /**
     * Every read and write of the fields below happens while holding this lock, including inside
     * the posted runnables.
     */
    private final Object mLock = new Object();
    private ArrayList<L> mListeners = new ArrayList<L>();
    private boolean mCompleted;
    private boolean mInvalidated;
    private boolean mStarted;
    private Starter mStarter;
    private int mPriority;
    /**
     * Set at construction and reset on each priority change; elapsedRealtime is monotonic, so
     * timestamps compare correctly across wall-clock changes.
     */
    private long mPriorityTimestamp = SystemClock.elapsedRealtime();

    public BaseRequest(Starter starter)
    {
        Verify.notNull("starter", starter);
        mStarter = starter;
    }

    public void addListener(L listener)
    {
        Verify.notNull("listener", listener);

        synchronized (mLock)
        {
            // The list is replaced rather than modified in place, because the lock is reentrant. A
            // listener that calls add or remove from inside a notification loop would otherwise
            // change the list being iterated.
            mListeners = new ArrayList<L>(mListeners);
            // Adding a listener that is already present does nothing.
            if (!mListeners.contains(listener))
                mListeners.add(listener);
        }
    }

    public void removeListener(L listener)
    {
        Verify.notNull("listener", listener);

        synchronized (mLock)
        {
            mListeners = new ArrayList<L>(mListeners);
            mListeners.remove(listener);
        }
    }

    @Override
    public void start()
    {
        synchronized (mLock)
        {
            // A second call, or a call after invalidation, does nothing.
            if (!mStarted && !mInvalidated)
            {
                mStarted = true;
                // Captured in a local because mStarter is set to null below, before the posted
                // runnable runs.
                final Starter starter = mStarter;
                MainQueue.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (mLock)
                        {
                            // An invalidation that arrives between posting and running cancels the
                            // start.
                            if (!mInvalidated)
                                starter.start(BaseRequest.this);
                        }
                    }
                });
                mStarter = null;
            }
        }
    }

    @Override
    public boolean isCompleted()
    {
        synchronized (mLock)
        {
            return mCompleted;
        }
    }

    @Override
    public boolean isInvalidated()
    {
        synchronized (mLock)
        {
            return mInvalidated;
        }
    }

    @Override
    public void invalidate()
    {
        synchronized (mLock)
        {
            if (!mCompleted && !mInvalidated)
            {
                mInvalidated = true;
                mStarter = null;
                // Callbacks run synchronously on the caller's thread while the lock is held.
                for (L l : mListeners)
                    l.onInvalidated(this);
                mListeners.clear();
            }
        }
    }

    @Override
    public int getPriority()
    {
        synchronized (mLock)
        {
            return mPriority;
        }
    }

    @Override
    public void setPriority(int priority)
    {
        synchronized (mLock)
        {
            // The timestamp is refreshed even when the same priority is set again.
            if (!mCompleted && !mInvalidated)
            {
                mPriority = priority;
                mPriorityTimestamp = SystemClock.elapsedRealtime();
                for (L l : mListeners)
                    l.onPriorityChanged(this);
            }
        }
    }

    @Override
    public long getPriorityTimestamp()
    {
        synchronized (mLock)
        {
            return mPriorityTimestamp;
        }
    }

    protected void updateListeners(Notifier notifier)
    {
        synchronized (mLock)
        {
            if (!mCompleted && !mInvalidated)
            {
                for (L l : mListeners)
                    notifier.notifyListener(this, l);
            }
        }
    }

    protected void complete(final Notifier notifier)
    {
        synchronized (mLock)
        {
            if (!mCompleted && !mInvalidated)
            {
                // Set immediately, so isCompleted returns true and further updates are refused
                // before listeners hear about completion.
                mCompleted = true;
                MainQueue.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (mLock)
                        {
                            if (!mInvalidated)
                            {
                                for (L l : mListeners)
                                    notifier.notifyListener(BaseRequest.this, l);
                                mListeners.clear();
                            }
                        }
                    }
                });
            }
        }
    }
}
