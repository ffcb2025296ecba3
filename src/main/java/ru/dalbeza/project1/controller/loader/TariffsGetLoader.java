/*
 * Fetches the list of tariffs available for one vehicle on a worker thread and passes it, or the
 * ApiException, to the screen in an AsyncResult.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import java.util.ArrayList;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Tariff;

/**
 * Loads the tariffs available for the vehicle.
 */
public class TariffsGetLoader extends BaseLoader<AsyncResult<ArrayList<Tariff>>> {

    private int mVehicleId;

    public TariffsGetLoader(Context context, int vehicleId) {
        super(context);
        mVehicleId = vehicleId;
    }

    @Override
    public AsyncResult<ArrayList<Tariff>> loadInBackground() {
        AsyncResult<ArrayList<Tariff>> result = new AsyncResult<>();

        try {
            // Data is whatever getTariffs returns; on ApiException it stays null, so the screen
            // must check the exception before reading the list.
            result.setData(ApiManager.getTariffs(mVehicleId));
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }
}
