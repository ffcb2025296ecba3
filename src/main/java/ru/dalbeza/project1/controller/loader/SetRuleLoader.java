package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;

/**
 * Saves a notification rule given as JSON; the server's answer, with the saved rule, comes back
 * as data.
 */
public class SetRuleLoader extends BaseLoader<AsyncResult<ApiManager.SetRuleResult>> {

    private String mRuleJson;

    public SetRuleLoader(Context context, String ruleJson) {
        super(context);
        mRuleJson = ruleJson;
    }

    @Override
    public AsyncResult<ApiManager.SetRuleResult> loadInBackground() {
        AsyncResult<ApiManager.SetRuleResult> result = new AsyncResult<>();

        try {
            result.setData(ApiManager.setRule(mRuleJson));
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }
}
