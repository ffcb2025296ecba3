package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import org.json.JSONObject;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;

/**
 * Checks the confirmation code sent to a phone number or email; the reply (code, simId,
 * remainingAttemptCount) comes back as data.
 */
public class ConfirmPhoneLoader extends BaseLoader<AsyncResult<JSONObject>> {

    private String mPhone;
    private String mCode;

    public ConfirmPhoneLoader(Context context, String phone, String code) {
        super(context);
        mPhone = phone;
        mCode = code;
    }

    @Override
    public AsyncResult<JSONObject> loadInBackground() {
        AsyncResult<JSONObject> result = new AsyncResult<>();

        try {
            result.setData(ApiManager.confirmUserPhone(mPhone, mCode));
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }
}
