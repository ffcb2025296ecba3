/*
 * Asks the API for the values of one named attribute of one vehicle, returned as a map from String
 * keys to AttributeValue, and wraps that map or the ApiException in an AsyncResult. Both request
 * parameters are fixed at construction and have no setters, so another name or vehicle needs
 * another loader. The last result is cached for redelivery on start. A fresh request goes out only
 * on first start, after a content change, or after onReset empties the cache.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import java.util.Map;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.AttributeValue;

public class GetValuesForAttributeLoader extends BaseLoader<AsyncResult<Map<String, AttributeValue>>> {

    private int                  mVehicleId;
    private String               mAttrName;
    private AsyncResult<Map<String, AttributeValue>> mResult;

    public GetValuesForAttributeLoader(Context context, int vehicleId, String attrName) {
        super(context);
        mVehicleId = vehicleId;
        mAttrName  = attrName;
    }

    public AsyncResult<Map<String, AttributeValue>> loadInBackground() {
        AsyncResult<Map<String, AttributeValue>> result = new AsyncResult<>();

        try {
            result.setData(ApiManager.getValuesForAttribute(mVehicleId, mAttrName));
        } catch (ApiException ex) {
            result.setException(ex);
        }
        return result;
    }

    @Override public void deliverResult(AsyncResult<Map<String, AttributeValue>> data) {
        mResult = data;
        if (isStarted())
            super.deliverResult(mResult);
    }

    /**
     * Delivering the cache first lets a restarted screen show values at once, before any reload
     * forced below finishes.
     */
    @Override protected void onStartLoading() {
        if (mResult != null)
            deliverResult(mResult);

        if (takeContentChanged() || mResult == null)
            forceLoad();
    }

    @Override protected void onStopLoading() {
        cancelLoad();
    }

    @Override protected void onReset() {
        super.onReset();
        onStopLoading();
        mResult = null;
    }
}
