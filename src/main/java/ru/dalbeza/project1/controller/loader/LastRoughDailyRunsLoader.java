/*
 * Loads the list of VehicleDayRun entries for one vehicle id through
 * ApiManager.getLastRoughDailyRuns and wraps it in an AsyncResult. On any exception the stack
 * trace is printed and loadInBackground returns null rather than a result carrying the error.
 * deliverResult stores whatever arrives, so after a failure the cache stays null and the next
 * start forces another load. onReset drops the stored result.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import java.util.List;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.VehicleDayRun;

public class LastRoughDailyRunsLoader extends BaseLoader<AsyncResult<List<VehicleDayRun>>> {


    private AsyncResult<List<VehicleDayRun>> result;
    private int vehicleId;

    Context context;

    public LastRoughDailyRunsLoader(Context context, int vehicleId) {
        super(context);
        this.vehicleId = vehicleId;
    }

    @Override
    public AsyncResult<List<VehicleDayRun>> loadInBackground() {
        // This local shadows the field of the same name; the field is set only through
        // deliverResult.
        AsyncResult<List<VehicleDayRun>> result = new AsyncResult<>();
        try {
            result.setData(ApiManager.getLastRoughDailyRuns(vehicleId));
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, so whoever receives the delivered value must allow for
        // null.
        return null;
    }

    @Override
    public void deliverResult(AsyncResult<List<VehicleDayRun>> data) {
        result = data;
        if (isStarted()) super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        if (result != null) deliverResult(result);

        if (takeContentChanged() || result == null) {
            try {
                forceLoad();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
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
