/*
 * Contract for a startable, invalidatable request. Its priority constants run from low 0 to high
 * 2, and it exposes the time of the last priority change.
 */
package com.samsung.groupcast.misc.requests;

public interface Request
{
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
