/*
 * Contract for all requests: one-shot start, completion and invalidation queries, and a priority
 * with the time it was last set.
 */
package com.samsung.groupcast.requests;

public interface Request {

    public static final int PRIORITY_LOW = 0;
    public static final int PRIORITY_MEDIUM = 1;
    public static final int PRIORITY_HIGH = 2;

    public void start();
    public boolean isCompleted();
    public boolean isInvalidated();
    public void invalidate();
    public int getPriority();
    public void setPriority(int priority);
    public long getPriorityTimestamp();

}
