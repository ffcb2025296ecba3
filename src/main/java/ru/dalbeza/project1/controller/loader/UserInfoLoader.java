/*
 * Asks ApiManager to refresh the current user's info and reports the boolean that tryUpdateMyInfo
 * returns, or the ApiException it threw, inside an AsyncResult. The result is cached between
 * starts, and a new request runs only when nothing is cached or content has changed.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;

public class UserInfoLoader
  extends BaseLoader<AsyncResult<Boolean>>
{
  private AsyncResult<Boolean> mResult;
  
  public UserInfoLoader(Context context)
  {
    super(context);
  }
  
  public void deliverResult(AsyncResult<Boolean> result)
  {
    this.mResult = result;
    if (isStarted()) {
      super.deliverResult(result);
    }
  }
  
  public AsyncResult<Boolean> loadInBackground()
  {
    AsyncResult<Boolean> result = new AsyncResult<>();
    boolean updated;
    try
    {
      updated = ApiManager.tryUpdateMyInfo();
      result.setData(Boolean.valueOf(updated));
    }
    catch (ApiException e)
    {
      result.setException(e);
    }
    return result;
  }
  
  protected void onReset()
  {
    super.onReset();
    // Cancels any running load and clears the cache, so the next start runs a fresh update.
    onStopLoading();
    this.mResult = null;
  }
  
  protected void onStartLoading()
  {
    if (this.mResult != null) {
      deliverResult(this.mResult);
    }
    if ((takeContentChanged()) || (this.mResult == null)) {
      forceLoad();
    }
  }
  
  protected void onStopLoading()
  {
    cancelLoad();
  }
}
