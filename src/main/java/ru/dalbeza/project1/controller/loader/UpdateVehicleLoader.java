/*
 * Refreshes one vehicle from the server into the local database on a worker thread and wraps the
 * Boolean outcome, or the ApiException, in an AsyncResult.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;

/**
 * Reloads one vehicle from the server into the local database; data tells whether it was found.
 */
public class UpdateVehicleLoader extends BaseLoader<AsyncResult<Boolean>> {

    private int mVehicleId;

    public UpdateVehicleLoader(Context context, int vehicleId) {
        super(context);
        mVehicleId = vehicleId;
    }

    @Override
    public AsyncResult<Boolean> loadInBackground() {
        AsyncResult<Boolean> result = new AsyncResult<>();

        try {
            // False data and a set exception are different cases: false comes from updateVehicle
            // itself, while a failed call leaves data null.
            result.setData(ApiManager.updateVehicle(mVehicleId));
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }
}
