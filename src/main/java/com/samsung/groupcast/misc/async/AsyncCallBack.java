/*
 * Receives an asynchronous operation's outcome: a result, an exception, or cancellation.
 */
package com.samsung.groupcast.misc.async;

public interface AsyncCallBack<T> {
    void onResult(T result);
    void exceptionOccured(Exception e);
    void canclled();
}
