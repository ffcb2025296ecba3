/*
 * Adds or deletes one Geozone through the API in the background, chosen by an action string given
 * at construction. Adding sends the geozone's JSON and keeps the server's String reply. Deleting
 * sends only its id and, on success, stores the fixed text "success". Either path puts an
 * ApiException on the AsyncResult instead. Results are cached in mData and redelivered on start,
 * with a new request only when content changed or the cache is empty.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Geozone;

public class GeozoneLoader extends BaseLoader<AsyncResult<String>> {

    public static final String ACTION_ADD    = "actionAdd";
    public static final String ACTION_DELETE = "actionDelete";

    private Geozone mGeozone;
    private String mAction;

    private AsyncResult<String> mData;

    public GeozoneLoader(Context context, Geozone geozone, String action) {

        super(context);

        mGeozone = geozone;
        mAction  = action;
    }

    public AsyncResult<String> loadInBackground() {
        AsyncResult<String> result = new AsyncResult<>();

        // mAction must be non-null here; a value equal to neither constant returns a result with
        // no data and no exception.
        if (mAction.equals(ACTION_ADD)) {

            try {
                result.setData(ApiManager.addGeozone(mGeozone.toJSON()));
            } catch (ApiException ex) {
                result.setException(ex);
            }

        }

        else if (mAction.equals(ACTION_DELETE)) {

            try {
                ApiManager.deleteGeozone(mGeozone.getId());
                // The return value of deleteGeozone is not used, so any delete that does not throw
                // reports "success".
                result.setData("success");
            } catch (ApiException ex) {
                result.setException(ex);
            }

        }

        return result;
    }

    @Override public void deliverResult(AsyncResult<String> data) {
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
        mData = null;
    }

}
