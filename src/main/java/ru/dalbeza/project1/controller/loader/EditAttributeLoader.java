/*
 * Sends one Attribute to ApiManager.setAttribute in the background and returns the server's
 * Attribute, or the ApiException, inside an AsyncResult. The result is cached in mData.
 * onStartLoading delivers the cached value at once and starts a new load only if content changed
 * or nothing is cached yet, and onReset clears it.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Attribute;

public class EditAttributeLoader extends BaseLoader<AsyncResult<Attribute>> {

    private AsyncResult<Attribute> mData;
    private Attribute              mAttribute;

    public EditAttributeLoader(Context context, Attribute attribute) {
        super(context);

        mAttribute = attribute;
    }

    public AsyncResult<Attribute> loadInBackground() {
        AsyncResult<Attribute> result = new AsyncResult<>();

        try {
            // On ApiException no data is set; the exception travels in the same returned object
            // instead.
            result.setData(ApiManager.setAttribute(mAttribute));
        } catch (ApiException ex) {
            result.setException(ex);
        }
        return result;
    }

    @Override public void deliverResult(AsyncResult<Attribute> data) {
        mData = data;
        if (isStarted())
            super.deliverResult(mData);
    }

    @Override protected void onStartLoading() {
        if (mData != null)
            deliverResult(mData);

        // Whenever mData is null the call is repeated, so a reset followed by a start sends the
        // attribute again.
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
