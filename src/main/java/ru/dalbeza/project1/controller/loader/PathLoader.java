/*
 * Loads a vehicle's movement history between two dates through ApiManager.getHistoryNew in the
 * background, returning a HistoryMovingVehicleV2 or the ApiException inside an AsyncResult. The
 * vehicle id and date range are fixed when the loader is built. deliverResult stores each result
 * in mResult and passes it on only while started. onStartLoading replays the stored result and
 * forces a new request only on a content change or when none is stored, and onReset empties the
 * store.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import java.util.Date;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.history.HistoryMovingVehicleV2;

public class PathLoader extends BaseLoader<AsyncResult<HistoryMovingVehicleV2>> {

    private int   mVehicleId;
    private Date mDataFrom;
    private Date mDataTo;

    private AsyncResult<HistoryMovingVehicleV2> mResult;

    public PathLoader(Context context, int vehicleId, Date from, Date to) {
        super(context);
        mVehicleId = vehicleId;
        mDataFrom  = from;
        mDataTo    = to;
    }

    public AsyncResult<HistoryMovingVehicleV2> loadInBackground() {
        AsyncResult<HistoryMovingVehicleV2> result = new AsyncResult<>();

        try {
            result.setData(ApiManager.getHistoryNew(mVehicleId, mDataFrom, mDataTo));
        } catch (ApiException exception) {
            result.setException(exception);
        }

        return result;
    }

    @Override public void deliverResult(AsyncResult<HistoryMovingVehicleV2> data) {
        mResult = data;
        if (isStarted())
            super.deliverResult(mResult);
    }

    @Override protected void onStartLoading() {
        if (mResult != null)
            deliverResult(mResult);

        // Only a null cache or takeContentChanged triggers a network call, so a plain stop and
        // start shows the same path again.
        if (takeContentChanged() || mResult == null)
            forceLoad();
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
