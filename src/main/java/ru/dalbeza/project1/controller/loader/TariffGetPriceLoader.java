package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Tariff;

/**
 * Asks the server to price a tariff with its chosen addons; the priced tariff comes back as data.
 */
public class TariffGetPriceLoader extends BaseLoader<AsyncResult<Tariff>> {

    private Tariff mTariff;

    public TariffGetPriceLoader(Context context, Tariff tariff) {
        super(context);
        mTariff = tariff;
    }

    @Override
    public AsyncResult<Tariff> loadInBackground() {
        AsyncResult<Tariff> result = new AsyncResult<>();

        try {
            result.setData(ApiManager.getTariffPrice(mTariff));
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }
}
