/*
 * Sets a vehicle's tariff from a worker thread; the vehicle id and the chosen Tariff are fixed at
 * construction, and the answer comes back in an AsyncResult.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Tariff;

/**
 * Sets the vehicle's tariff; the tariff as the server set it comes back as data.
 */
public class TariffSetLoader extends BaseLoader<AsyncResult<Tariff>> {

    private int mVehicleId;
    private Tariff mTariff;

    public TariffSetLoader(Context context, int vehicleId, Tariff tariff) {
        super(context);
        mVehicleId = vehicleId;
        mTariff = tariff;
    }

    @Override
    public AsyncResult<Tariff> loadInBackground() {
        AsyncResult<Tariff> result = new AsyncResult<>();

        try {
            // Data is the Tariff that setTariff returns, not mTariff itself; on ApiException data
            // stays null and the exception is set instead.
            result.setData(ApiManager.setTariff(mVehicleId, mTariff));
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }
}
