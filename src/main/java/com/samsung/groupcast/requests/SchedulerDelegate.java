/*
 * Receiver of RequestScheduler events with no-op defaults; subclasses override what they need.
 */
package com.samsung.groupcast.requests;

public class SchedulerDelegate {
    public void onAttempt(Request request) { }
    public void onTimeout(Request request) { }
}
