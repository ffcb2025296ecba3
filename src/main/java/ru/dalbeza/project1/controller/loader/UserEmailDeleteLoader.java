/*
 * Removes an email contact on a worker thread and passes the server's text answer, or the
 * ApiException, to the screen in an AsyncResult.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;

/**
 * Removes an email contact; the server's answer comes back as data.
 */
public class UserEmailDeleteLoader extends BaseLoader<AsyncResult<String>> {

    private long mId;

    public UserEmailDeleteLoader(Context context, long id) {
        super(context);
        mId = id;
    }

    @Override
    public AsyncResult<String> loadInBackground() {
        AsyncResult<String> result = new AsyncResult<>();

        try {
            // On ApiException data stays null, so a null answer alone does not show whether the
            // removal failed; check the exception first.
            result.setData(ApiManager.deleteEmail(mId));
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }
}
