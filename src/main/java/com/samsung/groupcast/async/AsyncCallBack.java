package com.samsung.groupcast.async;

public interface AsyncCallBack<T>
{
  /**
   * Called when the operation passed successfully and returned a result
   * 
   * @param requestObject result of the async request operation
   */
  public abstract void onResult(T requestObject);
  
  /**
   * Called when the operation got an exception which is 
   * thrown from the async call
   * 
   * @param ex the exception from the async call
   */
  public abstract void exceptionOccured(Exception ex);
  
  /**
   * Called when the async operation is cancelled instead of finishing or failing.
   */
  public abstract void canclled();
  
  
}
