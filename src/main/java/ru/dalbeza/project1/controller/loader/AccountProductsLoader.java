/*
 * Fetches the tariffs available to the account through ApiManager.getAvailableAccountProducts in
 * the background and caches the AsyncResult in mData. An ApiException goes into the result instead
 * of being thrown, so the caller checks the result for an error.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import java.util.ArrayList;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Tariff;

public class AccountProductsLoader extends BaseLoader<AsyncResult<ArrayList<Tariff>>> {
    private AsyncResult<ArrayList<Tariff>> mData;

    public AccountProductsLoader(Context context) {
        super(context);
    }

    @Override
    public AsyncResult<ArrayList<Tariff>> loadInBackground() {
        AsyncResult<ArrayList<Tariff>> result = new AsyncResult<ArrayList<Tariff>>();
        try {
            result.setData(ApiManager.getAvailableAccountProducts());
        } catch (ApiException ex) {
            result.setException(ex);
        }
        return result;
    }

    @Override
    public void deliverResult(AsyncResult<ArrayList<Tariff>> data) {
        this.mData = data;
        // While not started, the result is only stored; onStartLoading hands it over later without
        // a new request.
        if (isStarted()) {
            super.deliverResult(this.mData);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null)
            deliverResult(mData);
        // Only a content change or a reset that clears mData leads to another fetch.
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
