/*
 * Lets an object be handed an AsyncExecutor of the same type parameter.
 */
package com.samsung.groupcast.async;

public interface AsyncExecutorAware<T> {
	void setAsyncExecutor(AsyncExecutor<T> aExecutor);
}
