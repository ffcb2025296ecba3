/*
 * Changes the account password in the background and wraps the server's JSONObject reply, or an
 * ApiException, in an AsyncResult. A non-empty old password selects setOldPassword with the old
 * and new values. A null or empty one, as with the constructor taking only the new password,
 * selects setNewPassword with the new value alone. The reply is cached for redelivery on start,
 * and a fresh request goes out only when content changed or nothing is cached.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import org.json.JSONObject;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;

public class PasswordLoader extends BaseLoader<AsyncResult<JSONObject>> {

    private String       mOldPassword;
    private String       mNewPassword;
    /**
     * Package-private cached result; null until a load is delivered and again after onReset.
     */
    AsyncResult<JSONObject> mData;


    public PasswordLoader(Context context, String newPass) {
        this(context, null, newPass);
    }

    public PasswordLoader(Context context, String oldPass, String newPass) {
        super(context);
        mOldPassword = oldPass;
        mNewPassword = newPass;
    }

    public AsyncResult<JSONObject> loadInBackground() {
        AsyncResult<JSONObject> result = new AsyncResult<>();

        try {
            // An empty string counts the same as null; for example, oldPass "" sends only the new
            // password through setNewPassword.
            if (mOldPassword != null && !mOldPassword.isEmpty())
                result.setData(ApiManager.setOldPassword(mOldPassword, mNewPassword));
            else
                result.setData(ApiManager.setNewPassword(mNewPassword));
        } catch (ApiException ex) {
            result.setException(ex);
        }
        return result;
    }

    @Override public void deliverResult(AsyncResult<JSONObject> data) {
        mData = data;
        if (isStarted())
            super.deliverResult(mData);
    }

    @Override protected void onStartLoading() {
        if (mData != null)
            deliverResult(mData);

        if (takeContentChanged() || mData == null)
            forceLoad();
    }

    @Override protected void onStopLoading() {
        cancelLoad();
    }

    @Override protected void onReset() {
        super.onReset();
        onStopLoading();
        mData = null;
    }
}
