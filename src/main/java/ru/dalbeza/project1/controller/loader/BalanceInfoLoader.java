/*
 * Fetches the account balance on a loader worker thread and hands it, or the ApiException, to the
 * screen inside an AsyncResult; JSONWrapper is the shape of the billing reply that carries that
 * balance.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.BalanceInfo;

/**
 * Loads the account balance.
 */
public class BalanceInfoLoader extends BaseLoader<AsyncResult<BalanceInfo>> {

    public BalanceInfoLoader(Context context) {
        super(context);
    }

    @Override
    public AsyncResult<BalanceInfo> loadInBackground() {
        AsyncResult<BalanceInfo> result = new AsyncResult<>();

        // Only ApiException is caught and stored instead of thrown; BaseLoader keeps even a failed
        // result, so a restarted screen sees the same error without a new request.
        try {
            result.setData(ApiManager.getBalanceInfo());
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }

    /**
     * The billing reply: result is "Success" when object holds the balance.
     */
    public static class JSONWrapper {
        private String result;
        private BalanceInfo object;

        public String getResult() {
            return result;
        }

        public BalanceInfo getObject() {
            return object;
        }
    }
}
