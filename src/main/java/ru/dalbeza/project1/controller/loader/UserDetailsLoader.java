package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.UserDetails;

/**
 * Loads the signed-in user's details (emails, phones, support contacts).
 */
public class UserDetailsLoader extends BaseLoader<AsyncResult<UserDetails>> {

    public UserDetailsLoader(Context context) {
        super(context);
    }

    @Override
    public AsyncResult<UserDetails> loadInBackground() {
        AsyncResult<UserDetails> result = new AsyncResult<>();

        try {
            result.setData(ApiManager.getUserDetails());
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }

    /**
     * The settings reply to adding a contact: the new contact is in value.
     */
    public static class JSONWrapper {
        private UserDetails.Contact value;

        public UserDetails.Contact getValue() {
            return value;
        }
    }
}
