/*
 * Submits the Tariff given to the constructor through ApiManager.setAccountTariff in the
 * background and wraps the returned Tariff, or the ApiException, in an AsyncResult. The result is
 * cached in mData, so restarting the loader redelivers it instead of submitting the tariff again.
 * Another call happens only after a content change, or after a reset followed by a start.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Tariff;

public class AccountTariffSetLoader extends BaseLoader<AsyncResult<Tariff>> {
    /**
     * The tariff to submit, fixed for the loader's life.
     */
    private Tariff source;
    private AsyncResult<Tariff> mData;

    public AccountTariffSetLoader(Context context, Tariff tariff) {
        super(context);
        source = tariff;
    }

    @Override
    public AsyncResult<Tariff> loadInBackground() {
        AsyncResult<Tariff> result = new AsyncResult<Tariff>();
        try {
            result.setData(ApiManager.setAccountTariff(source));
        } catch (ApiException ex) {
            result.setException(ex);
        }
        return result;
    }

    @Override
    public void deliverResult(AsyncResult<Tariff> data) {
        this.mData = data;
        if (isStarted()) {
            super.deliverResult(this.mData);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null)
            deliverResult(mData);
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
