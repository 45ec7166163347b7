/*
 * No-op callbacks the scheduler calls on each attempt and on timeout.
 */
package com.samsung.groupcast.misc.requests;

public class SchedulerDelegate
{
    public void onTimeout(Request request)
    {
    }

    public void onAttempt(Request request)
    {
    }
}
