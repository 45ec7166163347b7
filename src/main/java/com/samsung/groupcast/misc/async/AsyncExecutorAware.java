/*
 * Lets an object be given an AsyncExecutor for values of type T.
 */
package com.samsung.groupcast.misc.async;

public interface AsyncExecutorAware<T> {
    void setAsyncExecutor(AsyncExecutor<T> asyncExecutor);
}
