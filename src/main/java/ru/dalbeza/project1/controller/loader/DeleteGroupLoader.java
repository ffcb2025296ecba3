/*
 * Removes a vehicle group on a worker thread and reports the server's Boolean answer, or the
 * ApiException, in an AsyncResult.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;

/**
 * Removes a vehicle group; data tells whether the server removed it.
 */
public class DeleteGroupLoader extends BaseLoader<AsyncResult<Boolean>> {

    private int mGroupId;

    public DeleteGroupLoader(Context context, int groupId) {
        super(context);
        mGroupId = groupId;
    }

    @Override
    public AsyncResult<Boolean> loadInBackground() {
        AsyncResult<Boolean> result = new AsyncResult<>();

        // On failure only setException is called, so data stays null rather than false; screens
        // must check the exception first.
        try {
            result.setData(ApiManager.deleteGroup(mGroupId));
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }
}
