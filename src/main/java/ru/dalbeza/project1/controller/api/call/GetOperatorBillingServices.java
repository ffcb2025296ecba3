/*
 * Fetches the billing services list with a GET to billing.aspx (action billing-services) and
 * stores it in the local cache table, so it can be read later without a request. The Gson type in
 * _responseType both parses the response and serializes the list back to JSON. loadFromCache reads
 * the entry saved under this class name.
 */
package ru.dalbeza.project1.controller.api.call;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.controller.api.ApiCall;
import ru.dalbeza.project1.database.DBContentProvider;
import ru.dalbeza.project1.models.BillingService;
import ru.dalbeza.project1.models.Cache;

public class GetOperatorBillingServices extends ApiCall {
    private static final Type _responseType = new com.google.gson.reflect.TypeToken<List<BillingService>>(){}.getType();
    public GetOperatorBillingServices(Bundle data)
    {
        super(data);
        setResponseType(_responseType);
    }

    @Override
    public void onPostExecute(Context context, Object result) {
        // The base onPostExecute is not invoked here; the parsed list goes straight to the cache.
        saveToCache((List<BillingService>) result);
    }

    public static GetOperatorBillingServices create() {
        return new GetOperatorBillingServices(
                makeGet("billing.aspx", "billing-services", new Bundle()));
    }

    private void saveToCache(List<BillingService> obj) {
        String json = AppSettings.getGson().toJson(obj, _responseType);
        // The cache key is the class name, the same key loadFromCache passes to Cache.getObject.
        Cache cache = new Cache(getClass().getName(), json);

        ContentResolver provider = App.getInstance().getContentResolver();
        provider.insert(DBContentProvider.CACHE_CONTENT_ID_URI_BASE, cache.getValues());
    }

    public static List<BillingService> loadFromCache() {
        return (List<BillingService>) Cache.getObject(GetOperatorBillingServices.class.getName(), _responseType);
    }
}
