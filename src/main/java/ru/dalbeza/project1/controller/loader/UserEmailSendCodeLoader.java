/*
 * Requests an email confirmation code for the given id through ApiManager and passes the outcome
 * on as an AsyncResult holding either the returned string or the ApiException. The last result is
 * cached, so a restart hands it back without sending another request.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;

public class UserEmailSendCodeLoader
  extends BaseLoader<AsyncResult<String>>
{
  private long id;
  private AsyncResult<String> mData;
  
  public UserEmailSendCodeLoader(Context context, long id)
  {
    super(context);
    this.id = id;
  }
  
  public void deliverResult(AsyncResult<String> data)
  {
    // Stored even when the loader is not started, so a result that arrives while stopped is
    // delivered at the next onStartLoading.
    this.mData = data;
    if (isStarted()) {
      super.deliverResult(this.mData);
    }
  }
  
  public AsyncResult<String> loadInBackground()
  {
    AsyncResult<String> result = new AsyncResult<>();
    String code;
    try
    {
      code = ApiManager.sendEmailConfirmationCode(this.id);
      result.setData(code);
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
    onStopLoading();
    this.mData = null;
  }
  
  protected void onStartLoading()
  {
    if (this.mData != null) {
      deliverResult(this.mData);
    }
    if ((takeContentChanged()) || (this.mData == null)) {
      forceLoad();
    }
  }
  
  protected void onStopLoading()
  {
    cancelLoad();
  }
}
