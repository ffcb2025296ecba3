/*
 * Runs one access-rights change for a vehicle on a background thread and caches its outcome for
 * redelivery. The constructor fixes the operator, vehicle, right, allowed value, request message
 * id and request kind. loadInBackground dispatches on typeRequest to delete or set the access
 * through ApiManager and wraps the returned string. onStartLoading redelivers a cached result and
 * reloads only when content changed or nothing is cached; onReset cancels and drops the cache.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.models.AsyncResult;

public class AccessesVehicleEditLoader extends BaseLoader<AsyncResult<String>> {

        private AsyncResult<String> result;

    Context context;
    String operatorId;
    String vehicleId;
    String right;
    String allowed;
    String requestMessageId;
    int typeRequest;

    public AccessesVehicleEditLoader(Context context, String operatorId, String vehicleId, String right, String allowed, String requestMessageId, int typeRequest) {
        super(context);
        this.context = context;
        this.operatorId = operatorId;
        this.vehicleId = vehicleId;
        this.right = right;
        this.allowed = allowed;
        this.requestMessageId = requestMessageId;
        this.typeRequest = typeRequest;
    }

    @Override
    public AsyncResult<String> loadInBackground() {
        AsyncResult<String> result = new AsyncResult<>();
        // 1 deletes the access and 2 sets it, and only 2 passes allowed; any other value returns
        // null, which deliverResult stores, so the next start loads again.
        switch (typeRequest){
            case 1:
              String del =  ApiManager.deleteAccessToVehicle(operatorId, vehicleId, right, requestMessageId);
              result.setData(del);
              return result;
            case 2:
                result.setData(
                        ApiManager.setAccessToVehicle(operatorId, vehicleId, right, allowed, requestMessageId));
                return result;
        }
        return null;
    }

    @Override
    public void deliverResult(AsyncResult<String> data) {
        this.result = data;
        if (isStarted()) {
            super.deliverResult(this.result);
        }
    }

    @Override
    protected void onStartLoading() {

            if (result != null)
                deliverResult(result);
            if (takeContentChanged() || result == null)
                forceLoad();

    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        result = null;
    }
}
