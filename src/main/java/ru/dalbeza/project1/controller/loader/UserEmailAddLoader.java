/*
 * Adds an email contact on a worker thread and hands the new contact, or the ApiException, to the
 * screen in an AsyncResult.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.UserDetails;

/**
 * Adds an email to the user's contacts; the new, not yet confirmed contact comes back as data.
 */
public class UserEmailAddLoader extends BaseLoader<AsyncResult<UserDetails.Contact>> {

    private String mEmail;

    public UserEmailAddLoader(Context context, String email) {
        super(context);
        mEmail = email;
    }

    @Override
    public AsyncResult<UserDetails.Contact> loadInBackground() {
        AsyncResult<UserDetails.Contact> result = new AsyncResult<>();

        try {
            // The email goes to addEmail unchecked; because BaseLoader keeps the delivered result,
            // a restarted screen gets the same contact instead of a second add request.
            result.setData(ApiManager.addEmail(mEmail));
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }
}
