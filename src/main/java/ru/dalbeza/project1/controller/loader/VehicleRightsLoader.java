/*
 * Loads the vehicle rights list for a friend id through ApiManager.getVehicleRights and caches it
 * for later starts. Unlike the AsyncResult loaders, a failed call is logged at debug level and
 * reported as a null list, so callers do not receive the exception.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;
import android.util.Log;

import java.util.List;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.VehicleRights;
import ru.dalbeza.project1.util.Utils;

public class VehicleRightsLoader
  extends BaseLoader<List<VehicleRights>>
{
  private Integer mFriendId;
  private List<VehicleRights> mResult;
  
  public VehicleRightsLoader(Context context, Integer friendId)
  {
    super(context);
    this.mFriendId = friendId;
  }
  
  public void deliverResult(List<VehicleRights> result)
  {
    this.mResult = result;
    if (isStarted()) {
      super.deliverResult(result);
    }
  }
  
  public List<VehicleRights> loadInBackground()
  {
    List<VehicleRights> rights;
    try
    {
      rights = ApiManager.getVehicleRights(this.mFriendId);
    }
    catch (ApiException e)
    {
      Log.d(Utils.getMethodName(), "load exception", e);
      // A null result leaves mResult null, so the next onStartLoading has nothing cached to
      // deliver and starts a new load.
      rights = null;
    }
    return rights;
  }
  
  protected void onReset()
  {
    super.onReset();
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
