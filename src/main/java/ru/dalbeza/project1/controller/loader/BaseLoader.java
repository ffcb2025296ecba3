package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Base of the server loaders: loadInBackground runs on a worker thread, and the delivered result
 * is kept so that a restarted screen gets it again without repeating the request. A new request
 * is made only when nothing is kept yet or the content changed.
 */
public abstract class BaseLoader<D> extends AsyncTaskLoader<D> {

    private D mCachedResult;

    public BaseLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        mCachedResult = data;
        if (isStarted())
            super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        if (mCachedResult != null)
            deliverResult(mCachedResult);

        if (takeContentChanged() || mCachedResult == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mCachedResult = null;
    }
}
