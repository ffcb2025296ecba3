/*
 * Requests a payment for a float amount through ApiManager.getPayment in the background and wraps
 * the returned String, or the ApiException, in an AsyncResult. The result is cached in mData for
 * redelivery on start. A new request is made only when content changed or nothing is cached, and
 * onReset clears the cache.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;

public class PaymentLoader extends BaseLoader<AsyncResult<String>> {

    private AsyncResult<String> mData;
    private float amount;

    public PaymentLoader(Context context, float amount) {
        super(context);
        this.amount = amount;
    }

    @Override
    public AsyncResult<String> loadInBackground() {

        AsyncResult<String> result = new AsyncResult<>();

        try {
            result.setData(ApiManager.getPayment(amount));
        } catch (ApiException e) {
            result.setException(e);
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

        // Because a null cache forces a load, a reset followed by a start requests the payment
        // again.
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


    /**
     * Holder exposing result and object strings through getters only; as a non-static inner class,
     * each instance needs an enclosing PaymentLoader.
     */
    public class PaymentWrapper {
        private String result;
        private String object;

        public String getObject() {
            return object;
        }

        public String getResult() {
            return result;
        }
    }
}
