package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;

/**
 * Takes away a user's access to a vehicle. On success the user's operator id comes back as data,
 * so the screen can drop that user from its list.
 */
public class DeleteAccessLoader extends BaseLoader<AsyncResult<Integer>> {

    private int mOperatorId;
    private int mVehicleId;

    public DeleteAccessLoader(Context context, int operatorId, int vehicleId) {
        super(context);
        mOperatorId = operatorId;
        mVehicleId = vehicleId;
    }

    @Override
    public AsyncResult<Integer> loadInBackground() {
        AsyncResult<Integer> result = new AsyncResult<>();

        try {
            ApiManager.deleteAccess(mOperatorId, mVehicleId);
            result.setData(mOperatorId);
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }
}
