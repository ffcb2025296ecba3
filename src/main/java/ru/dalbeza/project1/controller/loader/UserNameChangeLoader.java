/*
 * Sends a new user name through ApiManager.setNewUserName and returns the JSON response, or the
 * ApiException it threw, inside an AsyncResult. The outcome is cached so that later starts hand it
 * back.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import org.json.JSONObject;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;

public class UserNameChangeLoader
  extends BaseLoader<AsyncResult<JSONObject>>
{
  AsyncResult<JSONObject> mData;
  private String value;
  
  public UserNameChangeLoader(Context context, String value)
  {
    super(context);
    this.value = value;
  }
  
  public void deliverResult(AsyncResult<JSONObject> data)
  {
    this.mData = data;
    if (isStarted()) {
      super.deliverResult(this.mData);
    }
  }
  
  public AsyncResult<JSONObject> loadInBackground()
  {
    AsyncResult<JSONObject> result = new AsyncResult<>();
    JSONObject response;
    try
    {
      response = ApiManager.setNewUserName(this.value);
      result.setData(response);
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
    // Only an empty cache or a content-change flag starts a load, so once a result is held the
    // name is not sent again when the loader restarts; onReset clears the cache.
    if ((takeContentChanged()) || (this.mData == null)) {
      forceLoad();
    }
  }
  
  protected void onStopLoading()
  {
    cancelLoad();
  }
}
