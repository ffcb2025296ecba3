/*
 * Checks a confirmation code for an email contact on a worker thread and reports the server's
 * Boolean answer, or the ApiException, in an AsyncResult.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;

/**
 * Checks the code sent to an email contact; data tells whether the email is now confirmed.
 */
public class UserEmailConfirmLoader extends BaseLoader<AsyncResult<Boolean>> {

    /**
     * Id of the email contact being confirmed; mCode is passed as entered, with no format check
     * here.
     */
    private long mId;
    private String mCode;

    public UserEmailConfirmLoader(Context context, long id, String code) {
        super(context);
        mId = id;
        mCode = code;
    }

    @Override
    public AsyncResult<Boolean> loadInBackground() {
        AsyncResult<Boolean> result = new AsyncResult<>();

        try {
            result.setData(ApiManager.confirmEmail(mId, mCode));
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }
}
