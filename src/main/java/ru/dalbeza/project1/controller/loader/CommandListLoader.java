/*
 * Fetches, off the main thread, the command types one vehicle accepts and passes them, or the
 * ApiException, to the screen inside an AsyncResult.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import java.util.Map;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Command;

/**
 * Loads the command types the vehicle accepts, keyed by type; null data when it accepts none.
 */
public class CommandListLoader extends BaseLoader<AsyncResult<Map<String, Command.Type>>> {

    /**
     * Fixed at construction, and BaseLoader redelivers its kept result when the screen restarts,
     * so showing another vehicle's commands takes a new loader instance.
     */
    private int mVehicleId;

    public CommandListLoader(Context context, int vehicleId) {
        super(context);
        mVehicleId = vehicleId;
    }

    @Override
    public AsyncResult<Map<String, Command.Type>> loadInBackground() {
        AsyncResult<Map<String, Command.Type>> result = new AsyncResult<>();

        try {
            result.setData(ApiManager.getAvailableVehicleCommands(mVehicleId));
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }
}
