/*
 * Fetches a list of Friend objects in the background, choosing the API call from a request type
 * given at construction. GET_FRIENDS calls getFriends, and GET_FRIENDS_FOR_OBJECT calls
 * getAccessesToVehicle with an id read from the data map. Either list, or an ApiException that is
 * also logged, goes into an AsyncResult. The result is cached in mResult, redelivered on each
 * start and refetched only when content changed or the cache is empty; onReset empties it.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Friend;
import ru.dalbeza.project1.util.Utils;

public class FriendsLoader extends BaseLoader<AsyncResult<List<Friend>>> {

    /**
     * Key in the constructor's map under which GET_FRIENDS_FOR_OBJECT expects an Integer id.
     */
    public static final String VEHICLE_ID      = "vehicle_id";

    public static final int    GET_FRIENDS            = 0;
    public static final int    GET_FRIENDS_FOR_OBJECT = 1;

    private AsyncResult<List<Friend>> mResult;

    /**
     * Raw map of request parameters, read only for GET_FRIENDS_FOR_OBJECT; for GET_FRIENDS it is
     * never touched, so it may be null there.
     */
    private Map                mData;
    private int                mRequestType;

    public FriendsLoader(Context context, Map data, int type) {
        super(context);

        mData = data;
        mRequestType = type;
    }

    public AsyncResult<List<Friend>> loadInBackground() {
        // The exception set on result below ends up in the returned value.
        AsyncResult<List<Friend>> result = new AsyncResult<>();

        try {

            // A type matching neither constant skips both calls and returns a result with no data
            // and no exception.
            switch (mRequestType) {
                case GET_FRIENDS:
                    result.setData(ApiManager.getFriends());
                    break;
                case GET_FRIENDS_FOR_OBJECT:
                    // The cast expects an Integer under VEHICLE_ID; a value of another type throws
                    // ClassCastException, which the ApiException catch below does not handle.
                    Integer vehicleId = (Integer) mData.get(VEHICLE_ID);
                    result.setData(ApiManager.getAccessesToVehicle(vehicleId));
                    break;
            }

        } catch (ApiException ex) {
            result.setException(ex);
            Log.d(Utils.getMethodName(), "load exception", ex);
        }

        return result;
    }

    @Override public void deliverResult(AsyncResult<List<Friend>> data) {
        mResult = data;
        if (isStarted())
            super.deliverResult(mResult);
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
