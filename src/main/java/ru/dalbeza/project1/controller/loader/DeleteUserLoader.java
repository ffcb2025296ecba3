/*
 * Runs one API call for a given id in the background, either ignoreVehicle or deleteVehicle
 * depending on a constructor flag, and wraps the Boolean reply or the ApiException in an
 * AsyncResult. deliverResult caches that result, and onStartLoading replays the cache. It loads
 * again only when content changed or nothing is cached, and onReset drops the cache so the next
 * start fetches anew.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;

public class DeleteUserLoader extends BaseLoader<AsyncResult<Boolean>> {

    /**
     * Cached last result; null means no load has been delivered since creation or the last reset.
     */
    private AsyncResult<Boolean> mData;
    private int                mVehicleId;
    private boolean            mNeedsIgnoring;

    public DeleteUserLoader(Context context, int id, boolean needsIgnoring) {
        super(context);
        mVehicleId     = id;
        mNeedsIgnoring = needsIgnoring;
    }

    public AsyncResult<Boolean> loadInBackground() {
        AsyncResult<Boolean> result = new AsyncResult<>();

        try {
            // True selects ignoreVehicle and false selects deleteVehicle; both receive the same
            // id.
            if (mNeedsIgnoring) {
                result.setData(ApiManager.ignoreVehicle(mVehicleId));
            } else {
                result.setData(ApiManager.deleteVehicle(mVehicleId));
            }
        } catch (ApiException ex) {
            result.setException(ex);
        }
        return result;
    }

    @Override public void deliverResult(AsyncResult<Boolean> data) {
        // Stored even while stopped, so a later onStartLoading can hand it over without another
        // request.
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
        onStopLoading();

        mData = null;
    }
}
