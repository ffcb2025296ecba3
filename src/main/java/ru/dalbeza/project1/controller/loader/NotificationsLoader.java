/*
 * Fetches NotificationNew entries between two dates in the background via
 * ApiManager.getNotifications and returns them, or the ApiException, inside an AsyncResult. The
 * date range is fixed at construction. deliverResult keeps the result in mResult so that
 * onStartLoading can redeliver it without a request. A load is forced only when content changed or
 * nothing is kept, and onReset clears mResult after cancelling.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.NotificationNew;

public class NotificationsLoader extends BaseLoader<AsyncResult<ArrayList<NotificationNew>>> {

    private Date mDataFrom;
    private Date mDataTo;

    private AsyncResult<ArrayList<NotificationNew>> mResult;

    public NotificationsLoader(Context context, Date from, Date to) {
        super(context);

        mDataFrom = from;
        mDataTo = to;
    }

    public AsyncResult<ArrayList<NotificationNew>> loadInBackground() {
        AsyncResult<ArrayList<NotificationNew>> result = new AsyncResult<>();

        try {
            result.setData(ApiManager.getNotifications(mDataFrom, mDataTo));
        } catch (ApiException ex) {
            result.setException(ex);
        }
        return result;
    }

    /**
     * Stores every delivered result, then passes it on only while started; a stopped loader keeps
     * it for the next onStartLoading.
     */
    public void deliverResult(AsyncResult<ArrayList<NotificationNew>> result) {
        mResult = result;
        if (isStarted())
            super.deliverResult(result);
    }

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
