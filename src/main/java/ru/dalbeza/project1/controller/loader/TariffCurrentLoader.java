/*
 * Fetches one vehicle's current tariff on a worker thread and passes it, or the ApiException, to
 * the screen inside an AsyncResult.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Tariff;

/**
 * Loads the vehicle's current tariff.
 */
public class TariffCurrentLoader extends BaseLoader<AsyncResult<Tariff>> {

    private int mVehicleId;

    public TariffCurrentLoader(Context context, int vehicleId) {
        super(context);
        mVehicleId = vehicleId;
    }

    @Override
    public AsyncResult<Tariff> loadInBackground() {
        AsyncResult<Tariff> result = new AsyncResult<>();

        try {
            // Only ApiException is caught; the failed result is still kept by BaseLoader and
            // redelivered on restart, without a new request.
            result.setData(ApiManager.getCurrentTariff(mVehicleId));
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }
}
