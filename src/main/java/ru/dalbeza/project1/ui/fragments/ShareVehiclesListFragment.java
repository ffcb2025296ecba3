/*
 * Lists a friend's vehicle rights and lets the user toggle the friend's "VehicleAccess" right on
 * one vehicle per tap. The friend id travels through the arguments bundle. It is read in onCreate
 * and then used by onCreateLoader once onActivityCreated starts the loader, so onCreate must run
 * first. A tap marks the row as processing and sends the inverted right in an AsyncTask. On
 * success the local copy is inverted too; on failure a toast is shown and the right stays as it
 * was.
 */
package ru.dalbeza.project1.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.List;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.controller.loader.VehicleRightsLoader;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.exception.UnauthorizedException;
import ru.dalbeza.project1.models.VehicleRights;
import ru.dalbeza.project1.ui.object.rights.VehicleRightsAdapter;

public class ShareVehiclesListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<List<VehicleRights>> {

    private static final String FRIEND_ID = "friend_id";

    private VehicleRightsAdapter mAdapter;
    private Integer mFriendId;

    public static ShareVehiclesListFragment newInstance(Integer friendId) {
        ShareVehiclesListFragment fragment = new ShareVehiclesListFragment();

        Bundle args = new Bundle();
        // putInt takes an int, so a null friendId fails here when it is unboxed.
        args.putInt(FRIEND_ID, friendId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getActivity().getString(R.string.friends_list_empty));
        setHasOptionsMenu(true);

        mAdapter = new VehicleRightsAdapter(
                getActivity(), R.layout.vehicle_rights_list_item);
        setListAdapter(mAdapter);

        // Shows the progress state until onLoadFinished calls setListShown(true).
        setListShown(false);

        // initLoader reuses a running loader with id 0, so a recreated view gets the cached result
        // instead of sending a new request.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFriendId = getArguments().getInt(FRIEND_ID);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        final Integer friendId = mFriendId;
        final VehicleRights vehicleRights = mAdapter.getItem(position);
        // Set before the redraw so the row is drawn while the request is pending; onPostExecute
        // clears it whatever the outcome.
        vehicleRights.isProcessing = true;
        getListView().invalidateViews();

        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            ApiException mApiException;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Sends the opposite of the current state: when hasRight returns false, the
                    // request grants access (true).
                    ApiManager.setVehicleRight(friendId,
                            vehicleRights.id, "VehicleAccess", !vehicleRights.hasRight("VehicleAccess"));
                } catch (ApiException e) {
                    mApiException = e;
                } catch (UnauthorizedException e) {
                    // Wrapped with the not-authorized message so that onPostExecute handles both
                    // kinds of failure through one field.
                    mApiException = new ApiException(e, R.string.message_not_authorized);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                vehicleRights.isProcessing = false;

                if (mApiException == null) {
                    // hasRight still returns the old value here, so this flip matches what was
                    // sent: false becomes true.
                    vehicleRights.updateRight("VehicleAccess", !vehicleRights.hasRight("VehicleAccess"));
                } else if (isAdded()) {
                    Toast.makeText(getActivity(), mApiException.hasMessageResourceId()
                            ? mApiException.getMessageResourceId() : R.string.unknown_error,
                            Toast.LENGTH_LONG).show();
                }
                if (isAdded())
                    getListView().invalidateViews();
            }

        };
        asyncTask.execute();
    }

    @Override
    public Loader<List<VehicleRights>> onCreateLoader(int id, Bundle args) {
        return new VehicleRightsLoader(getActivity(), mFriendId);
    }

    @Override
    public void onLoadFinished(Loader<List<VehicleRights>> loader, List<VehicleRights> data) {
        // Null data leaves the adapter empty, which shows the empty text.
        mAdapter.clear();
        if (data != null) {
            for (VehicleRights vehicleRight : data) {
                mAdapter.add(vehicleRight);
            }
        }
        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader<List<VehicleRights>> loader) {
        mAdapter.clear();
    }

}
