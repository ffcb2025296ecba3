/*
 * Fetches the account's current tariffs through ApiManager.getCurrentAccountProducts on a
 * background thread and caches the AsyncResult in mData. An ApiException is captured in the result
 * instead of being thrown, so the caller must check the result for an error; other exceptions are
 * not caught here.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import java.util.ArrayList;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Tariff;

public class AccountCurrentProductsLoader extends BaseLoader<AsyncResult<ArrayList<Tariff>>> {
    private AsyncResult<ArrayList<Tariff>> mData;

    public AccountCurrentProductsLoader(Context context) {
        super(context);
    }

    @Override
    public AsyncResult<ArrayList<Tariff>> loadInBackground() {
        AsyncResult<ArrayList<Tariff>> result = new AsyncResult<ArrayList<Tariff>>();
        try {
            result.setData(ApiManager.getCurrentAccountProducts());
        } catch (ApiException ex) {
            result.setException(ex);
        }
        return result;
    }

    @Override
    public void deliverResult(AsyncResult<ArrayList<Tariff>> data) {
        this.mData = data;
        if (isStarted()) {
            super.deliverResult(this.mData);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null)
            deliverResult(mData);
        // A cached result, even one that holds an exception, prevents reloading until content
        // changes or onReset clears mData.
        if (takeContentChanged() || mData == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        mData = null;
    }
}
