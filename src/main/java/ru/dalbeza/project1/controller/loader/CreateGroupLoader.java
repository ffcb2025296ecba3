/*
 * Creates a vehicle group on a worker thread and reports the server's Boolean answer, or the
 * ApiException, in an AsyncResult.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;

/**
 * Creates a vehicle group with the given name; data tells whether the server created it.
 */
public class CreateGroupLoader extends BaseLoader<AsyncResult<Boolean>> {

    private String mName;

    public CreateGroupLoader(Context context, String name) {
        super(context);
        mName = name;
    }

    @Override
    public AsyncResult<Boolean> loadInBackground() {
        AsyncResult<Boolean> result = new AsyncResult<>();

        // BaseLoader keeps the delivered result, so a restarted screen receives this outcome again
        // and the group is not created a second time.
        try {
            result.setData(ApiManager.createGroup(mName));
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }
}
