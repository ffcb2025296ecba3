package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.TrackerInterval;

/**
 * Saves a tracking schedule, given as JSON, for a vehicle; the schedule as the server stored it
 * comes back as data.
 */
public class SetScheduleLoader extends BaseLoader<AsyncResult<TrackerInterval>> {

    private int mVehicleId;
    private String mScheduleJson;

    public SetScheduleLoader(Context context, int vehicleId, String scheduleJson) {
        super(context);
        mVehicleId = vehicleId;
        mScheduleJson = scheduleJson;
    }

    @Override
    public AsyncResult<TrackerInterval> loadInBackground() {
        AsyncResult<TrackerInterval> result = new AsyncResult<>();

        try {
            result.setData(ApiManager.setSchedule(mVehicleId, mScheduleJson));
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }
}
