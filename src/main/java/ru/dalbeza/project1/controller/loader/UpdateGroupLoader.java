/*
 * Saves a vehicle group from its JSON text on a worker thread and reports the server's Boolean
 * answer, or the ApiException, in an AsyncResult.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;

/**
 * Saves a vehicle group given as JSON; data tells whether the server saved it.
 */
public class UpdateGroupLoader extends BaseLoader<AsyncResult<Boolean>> {

    /**
     * Sent to updateGroup exactly as given; this loader neither parses nor checks the JSON.
     */
    private String mGroupJson;

    public UpdateGroupLoader(Context context, String groupJson) {
        super(context);
        mGroupJson = groupJson;
    }

    @Override
    public AsyncResult<Boolean> loadInBackground() {
        AsyncResult<Boolean> result = new AsyncResult<>();

        try {
            result.setData(ApiManager.updateGroup(mGroupJson));
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }
}
