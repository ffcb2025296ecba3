/*
 * Fetches the TrackerInterval array for one vehicle id in the background via
 * ApiManager.getSchedules and wraps it, or the ApiException, in an AsyncResult. deliverResult
 * stores the result in mResult even while stopped. onStartLoading hands back that stored copy and
 * asks the server again only when content changed or nothing is stored, and onReset clears the
 * store.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.TrackerInterval;

public class GetSchedulesLoader extends BaseLoader<AsyncResult<TrackerInterval[]>> {

    private int mVehicleId;

    private AsyncResult<TrackerInterval[]> mResult;

    public GetSchedulesLoader(Context context, int vehicleId) {
        super(context);

        mVehicleId = vehicleId;
    }

    public AsyncResult<TrackerInterval[]> loadInBackground() {
        AsyncResult<TrackerInterval[]> result = new AsyncResult<>();
        try {
            result.setData(ApiManager.getSchedules(mVehicleId));
        } catch (ApiException ex) {
            result.setException(ex);
        }
        return result;
    }

    @Override public void deliverResult(AsyncResult<TrackerInterval[]> data) {
        mResult = data;
        if (isStarted())
            super.deliverResult(mResult);
    }

    @Override protected void onStartLoading() {
        if (mResult != null)
            deliverResult(mResult);

        if (takeContentChanged() || mResult == null)
            forceLoad();
    }

    @Override protected void onStopLoading() {
        cancelLoad();
    }

    @Override protected void onReset() {
        super.onReset();
        onStopLoading();
        // Cleared so that a restart after reset fetches the schedules again instead of
        // redelivering the old array.
        mResult = null;
    }
}
