/*
 * Loads tracker types on a worker thread in one of two modes chosen by the constructor: the list
 * for adding a new tracker, or the list a given vehicle's tracker may be changed to.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import java.util.List;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.TrackerType;

/**
 * Loads tracker types: those a new tracker can be added as, or, given a vehicle, those its
 * tracker can be changed to.
 */
public class TrackerTypeLoader extends BaseLoader<AsyncResult<List<TrackerType>>> {

    /**
     * Integer rather than int so that null can mark the add mode; the second constructor boxes the
     * id it is given.
     */
    private Integer mVehicleId;

    public TrackerTypeLoader(Context context) {
        super(context);
        mVehicleId = null;
    }

    public TrackerTypeLoader(Context context, int vehicleId) {
        super(context);
        mVehicleId = vehicleId;
    }

    @Override
    public AsyncResult<List<TrackerType>> loadInBackground() {
        AsyncResult<List<TrackerType>> result = new AsyncResult<>();

        try {
            // Null selects the add list; any id, 0 included, selects the edit list and is unboxed
            // for getTrackerTypesForEdit.
            if (mVehicleId == null) {
                result.setData(ApiManager.getTrackerTypesForAdd());
            } else {
                result.setData(ApiManager.getTrackerTypesForEdit(mVehicleId));
            }
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }
}
