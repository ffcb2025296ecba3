package ru.dalbeza.project1.controller.loader;

import android.content.Context;
import android.location.Location;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;

/**
 * Looks up the address of a location; the first address the server gives comes back as data, none
 * gives null data.
 */
public class AddressLoader extends BaseLoader<AsyncResult<String>> {

    private Location mLocation;

    public AddressLoader(Context context, Location location) {
        super(context);
        mLocation = location;
    }

    @Override
    public AsyncResult<String> loadInBackground() {
        AsyncResult<String> result = new AsyncResult<>();

        try {
            String[] addresses = ApiManager.getAddress(mLocation, null);
            if (addresses != null && addresses.length > 0) {
                result.setData(addresses[0]);
            }
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }
}
