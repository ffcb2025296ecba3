/*
 * Fetches the attributes of one vehicle, as a map keyed by string, through
 * ApiManager.getAttributes and wraps the map or the ApiException in an AsyncResult. deliverResult
 * keeps the last result so that onStartLoading can hand it back at once. It then reloads only if
 * content changed or nothing was cached, and onReset cancels loading and drops that cache.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import java.util.Map;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Attribute;

public class VehicleAttributesLoader
  extends BaseLoader<AsyncResult<Map<String, Attribute>>>
{
  private AsyncResult<Map<String, Attribute>> mResult;
  private int mVehicleId;
  
  public VehicleAttributesLoader(Context context, int vehicleId)
  {
    super(context);
    this.mVehicleId = vehicleId;
  }
  
  public void deliverResult(AsyncResult<Map<String, Attribute>> result)
  {
    this.mResult = result;
    if (isStarted()) {
      super.deliverResult(result);
    }
  }
  
  public AsyncResult<Map<String, Attribute>> loadInBackground()
  {
    AsyncResult<Map<String, Attribute>> result = new AsyncResult<>();
    Map<String, Attribute> attributes;
    try
    {
      attributes = ApiManager.getAttributes(this.mVehicleId);
      result.setData(attributes);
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
    this.mResult = null;
  }
  
  protected void onStartLoading()
  {
    // Example: after a successful load, stopping and restarting delivers the same map with no
    // request, while a content change recorded during the stop makes the restart deliver the
    // cached map and then reload.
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
