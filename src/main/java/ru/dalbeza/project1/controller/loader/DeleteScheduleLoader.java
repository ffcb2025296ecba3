/*
 * Removes a tracking schedule on a worker thread and wraps the server's Boolean answer, or the
 * ApiException, in an AsyncResult for the screen.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;

/**
 * Removes a tracking schedule; data is true once the server accepted the request.
 */
public class DeleteScheduleLoader extends BaseLoader<AsyncResult<Boolean>> {

    private int mScheduleId;

    public DeleteScheduleLoader(Context context, int scheduleId) {
        super(context);
        mScheduleId = scheduleId;
    }

    @Override
    public AsyncResult<Boolean> loadInBackground() {
        AsyncResult<Boolean> result = new AsyncResult<>();

        try {
            // When the call throws ApiException, data is never set and stays null; a true value
            // therefore means the request went through.
            result.setData(ApiManager.deleteSchedule(mScheduleId));
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }
}
