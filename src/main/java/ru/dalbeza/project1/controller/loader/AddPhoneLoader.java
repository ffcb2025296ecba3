package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import org.json.JSONObject;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.util.UiUtil;

/**
 * Sends a confirmation code to the phone number or email the user entered; the reply (code,
 * endDate, remainingAttemptCount) comes back as data.
 */
public class AddPhoneLoader extends BaseLoader<AsyncResult<JSONObject>> {

    private String mPhone;

    public AddPhoneLoader(Context context, String phone) {
        super(context);
        mPhone = phone;
    }

    @Override
    public AsyncResult<JSONObject> loadInBackground() {
        AsyncResult<JSONObject> result = new AsyncResult<>();

        try {
            // The contact type is chosen as ApiManager.confirmUserPhone chooses it for the code check.
            String type = UiUtil.isValidEmail(mPhone) ? "Email" : "Phone";
            result.setData(ApiManager.setUserPhone(mPhone, type));
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }
}
