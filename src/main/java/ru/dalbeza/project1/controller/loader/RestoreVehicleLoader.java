/*
 * Calls ApiManager.restoreVehicle for one vehicle id in the background and wraps the Boolean
 * reply, or the ApiException, in an AsyncResult. deliverResult stores the result even when
 * stopped. onStartLoading redelivers it and repeats the call only on a content change or when
 * nothing is stored, and onReset clears the stored result.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;

public class RestoreVehicleLoader extends BaseLoader<AsyncResult<Boolean>> {

    private AsyncResult<Boolean> mData;
    private int      mVehicleId;

    public RestoreVehicleLoader(Context context, int id) {
        super(context);
        mVehicleId = id;
    }

    public AsyncResult<Boolean> loadInBackground() {
        AsyncResult<Boolean> result = new AsyncResult<>();

        try {
            result.setData(ApiManager.restoreVehicle(mVehicleId));
        } catch (ApiException ex) {
            result.setException(ex);
        }
        return result;
    }

    @Override public void deliverResult(AsyncResult<Boolean> data) {
        mData = data;
        if (isStarted())
            super.deliverResult(mData);
    }

    @Override protected void onStartLoading() {
        if (mData != null)
            deliverResult(mData);

        if (takeContentChanged() || mData == null)
            forceLoad();
    }

    @Override protected void onStopLoading() {
        cancelLoad();
    }

    @Override protected void onReset() {
        super.onReset();
        // cancelLoad runs after super.onReset and the cache is cleared last, so the next start
        // issues a new restore request.
        onStopLoading();
        mData = null;
    }
}
