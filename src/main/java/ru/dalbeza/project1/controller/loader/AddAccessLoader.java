/*
 * Adds access for a phone number and contact name to one vehicle through ApiManager.addAccess in
 * the background. On success the AsyncResult carries the input phone number as its data, and an
 * ApiException is stored in the result instead of being thrown. The outcome is cached in mResult
 * and redelivered on restart.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;

	public class AddAccessLoader extends BaseLoader<AsyncResult<String>> {
	private String mPhone;
	private String mContactName;
	private int mVehicleId;
            private AsyncResult<String> mResult;
	
	public AddAccessLoader(Context context, String phone, String contactName, int vehicleId) {
		super(context);
		mPhone = phone;
		mContactName = contactName;
		mVehicleId = vehicleId;
	}

	@Override
	public AsyncResult<String> loadInBackground() {
		AsyncResult<String> result = new AsyncResult<String>();
		try {
			ApiManager.addAccess(mPhone, mContactName, mVehicleId);
			result.setData(mPhone);
		} catch (ApiException ex) {
			result.setException(ex);
		}
		return result;
	}
	
	@Override
	public void deliverResult(AsyncResult<String> data) {
		mResult = data;
		if (isStarted()) {
			super.deliverResult(mResult);
		}
	}
	
	@Override
	protected void onStartLoading() {
		if (mResult != null)
			deliverResult(mResult);
		// Reloading happens only without a cached result or after a content change, so a restart
		// does not add the access a second time.
		if (takeContentChanged() || mResult == null)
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

        // Очистить сохранненый результат в памяти.
        mResult = null;
    }
}
