package ru.dalbeza.project1.controller.loader;

import android.content.Context;
import android.location.Location;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;

/**
 * Looks up the address of a history point. The slider progress the point belongs to travels with
 * the address, so a screen can drop answers for a point it has already left.
 */
public class AddressHistoryLoader extends BaseLoader<AsyncResult<AddressHistoryLoader.HistoryAddress>> {

    private Location mLocation;
    private int mProgress;

    public AddressHistoryLoader(Context context, Location location, int progress) {
        super(context);
        mLocation = location;
        mProgress = progress;
    }

    @Override
    public AsyncResult<AddressHistoryLoader.HistoryAddress> loadInBackground() {
        AsyncResult<AddressHistoryLoader.HistoryAddress> result = new AsyncResult<>();

        try {
            String[] addresses = ApiManager.getAddress(mLocation, null);
            String address = (addresses == null || addresses.length == 0) ? null : addresses[0];
            result.setData(new HistoryAddress(address, mProgress));
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }

    public static class HistoryAddress {
        private final String address;
        private final int progress;

        public HistoryAddress(String address, int progress) {
            this.address = address;
            this.progress = progress;
        }

        public String getAddress() {
            return address;
        }

        public int getProgress() {
            return progress;
        }
    }
}
