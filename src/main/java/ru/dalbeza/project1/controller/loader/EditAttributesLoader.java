/*
 * Sends a list of Attribute objects in one ApiManager.setAttributes call in the background and
 * wraps the returned JSONObject, or the ApiException, in an AsyncResult. deliverResult keeps the
 * last result in mData so onStartLoading can redeliver it. A new request is forced only when
 * content changed or mData is still null, and onReset clears mData.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Attribute;

public class EditAttributesLoader extends BaseLoader<AsyncResult<JSONObject>> {

    private AsyncResult<JSONObject>  mData;
    /**
     * The list is held by reference as given and is read only when loadInBackground runs, not at
     * construction.
     */
    private List<Attribute>          mAttributes;

    public EditAttributesLoader(Context context, List<Attribute> attributes) {
        super(context);

        mAttributes = attributes;
    }

    public AsyncResult<JSONObject> loadInBackground() {
        AsyncResult<JSONObject> result = new AsyncResult<>();

        try {
            result.setData(ApiManager.setAttributes(mAttributes));
        } catch (ApiException ex) {
            result.setException(ex);
        }
        return result;
    }

    @Override public void deliverResult(AsyncResult<JSONObject> data) {
        mData = data;
        if (isStarted())
            super.deliverResult(mData);
    }

    @Override protected void onStartLoading() {
        if (mData != null)
            deliverResult(mData);

        if (takeContentChanged() || mData == null)
            forceLoad();
    }

    @Override protected void onStopLoading() {
        cancelLoad();
    }

    @Override protected void onReset() {
        super.onReset();
        onStopLoading();
        // Cleared after cancelLoad so the next start counts as a first load and sends the list
        // again.
        mData = null;
    }
}
