package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import org.json.JSONObject;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;

/**
 * Loads the SMS scenario of a command type for the vehicle's tracker (the SMS texts to send and
 * whether to wait for answers).
 */
public class SmsScenarioLoader extends BaseLoader<AsyncResult<JSONObject>> {

    private int mVehicleId;
    private String mCommandType;

    public SmsScenarioLoader(Context context, int vehicleId, String commandType) {
        super(context);
        mVehicleId = vehicleId;
        mCommandType = commandType;
    }

    @Override
    public AsyncResult<JSONObject> loadInBackground() {
        AsyncResult<JSONObject> result = new AsyncResult<>();

        try {
            result.setData(ApiManager.getScenarioForCommandOfTracker(mVehicleId, mCommandType));
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }
}
