/*
 * Removes a notification rule on a worker thread and reports the server's Boolean answer, or the
 * ApiException, in an AsyncResult.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;

/**
 * Removes a notification rule; data tells whether the server removed it.
 */
public class DeleteRuleLoader extends BaseLoader<AsyncResult<Boolean>> {

    private long mRuleId;

    public DeleteRuleLoader(Context context, long ruleId) {
        super(context);
        mRuleId = ruleId;
    }

    @Override
    public AsyncResult<Boolean> loadInBackground() {
        AsyncResult<Boolean> result = new AsyncResult<>();

        try {
            // The kept result is redelivered on screen restart, so the delete request goes out
            // once per loader unless its content is marked changed.
            result.setData(ApiManager.deleteRule(mRuleId));
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }
}
