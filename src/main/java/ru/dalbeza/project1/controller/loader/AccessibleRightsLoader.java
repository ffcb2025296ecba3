/*
 * Fetches a list of AccessibleVehicleRight items through ApiManager in the background and keeps
 * the last result to hand back when the loader restarts. Any exception during the fetch is printed
 * and turns into a null result, so callers receive null rather than an AsyncResult carrying an
 * error. onReset cancels any running load and drops the kept result.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import java.util.List;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.models.AccessibleVehicleRight;
import ru.dalbeza.project1.models.AsyncResult;

public class AccessibleRightsLoader extends BaseLoader<AsyncResult<List<AccessibleVehicleRight>>> {

    private AsyncResult<List<AccessibleVehicleRight>> result;
    Context context;


    public AccessibleRightsLoader(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public AsyncResult<List<AccessibleVehicleRight>> loadInBackground() {
        AsyncResult<List<AccessibleVehicleRight>> result = new AsyncResult<List<AccessibleVehicleRight>>();
        try {
            result.setData(ApiManager.getAccessibleRightsOnVehicleNEW2());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return result;
    }

    @Override
    public void deliverResult(AsyncResult<List<AccessibleVehicleRight>> data) {
        this.result = data;
        // While stopped, the result is only kept; the next onStartLoading delivers it without a
        // new request.
        if (isStarted()) {
            super.deliverResult(this.result);
        }
    }

    @Override
    protected void onStartLoading() {
        if (result != null)
            deliverResult(result);

        // deliverResult also stores a null from a failed fetch, so a failed load is retried on the
        // next start.
        if (takeContentChanged() || result == null)
            try {
                forceLoad();
            } catch (Exception ex){
                ex.printStackTrace();
            }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        result = null;
    }
}
