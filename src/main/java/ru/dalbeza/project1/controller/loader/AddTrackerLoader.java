package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;

/**
 * Adds a new tracker: an empty one, or one by the tracker's phone number. The server's reply text
 * (code and vehicleId) comes back as data.
 */
public class AddTrackerLoader extends BaseLoader<AsyncResult<String>> {

    private String mPhone;

    public AddTrackerLoader(Context context) {
        super(context);
        mPhone = null;
    }

    public AddTrackerLoader(Context context, String phone) {
        super(context);
        mPhone = phone;
    }

    @Override
    public AsyncResult<String> loadInBackground() {
        AsyncResult<String> result = new AsyncResult<>();

        try {
            if (mPhone == null) {
                result.setData(ApiManager.addEmptyTracker());
            } else {
                result.setData(ApiManager.addTrackerByPhone(mPhone));
            }
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }
}
