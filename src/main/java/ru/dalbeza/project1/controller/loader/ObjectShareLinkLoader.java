/*
 * Requests a share link String for one vehicle over a time range by passing the vehicle id, two
 * long time values and the vehicle name to ApiManager.getObjectShareLink. The reply or the
 * ApiException is wrapped in an AsyncResult. onStartLoading hands a stored result over once and
 * then forgets it. Each later start that finds nothing stored sends a new request, and onReset
 * also clears the store.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;

public class ObjectShareLinkLoader extends BaseLoader<AsyncResult<String>> {

    private int     mVehicleId;
    private long     mDateFrom;
    private long     mDateTo;
    private String     mVehicleName;

    private AsyncResult<String> mResult;

    public ObjectShareLinkLoader(Context context, int vehicleId, long dateFrom, long dateTo, String vehicleName) {
        super(context);
        mVehicleId   = vehicleId;
        mDateFrom    = dateFrom;
        mDateTo      = dateTo;
        mVehicleName = vehicleName;
    }

    public AsyncResult<String> loadInBackground() {
        AsyncResult<String> result = new AsyncResult<>();
        try {
            result.setData(ApiManager.getObjectShareLink(mVehicleId, mDateFrom, mDateTo, mVehicleName));
        } catch (ApiException ex) {
            result.setException(ex);
        }
        return result;
    }

    @Override public void deliverResult(AsyncResult<String> data) {
        mResult = data;
        if (isStarted())
            super.deliverResult(mResult);
    }

    @Override protected void onStartLoading() {
        if (mResult != null) {
            // The stored link is delivered and then discarded, so the following start takes the
            // else branch and fetches a new link.
            deliverResult(mResult);
            mResult = null;
        } else {
            // In this branch mResult is null, so the condition holds and every start that reaches
            // it forces a load.
            if (takeContentChanged() || mResult == null)
                forceLoad();
        }
    }

    @Override protected void onStopLoading() {
        cancelLoad();
    }

    @Override protected void onReset() {
        super.onReset();
        onStopLoading();
        mResult = null;
    }
}
