/*
 * Shows the tracker work intervals of one vehicle and sends on/off changes to the server. The
 * vehicle id comes from the host's DataListener. Each onStart restarts the UPDATE_SCHEDULE_LIST
 * loader, whose result becomes intervalList and is copied into the adapter. A switch toggle
 * reaches onScheduleChanged, which puts the interval's JSON into a bundle and restarts the
 * SET_SCHEDULE loader. The reply replaces the matching interval; on failure the list is redrawn
 * from intervalList so the switch returns to its stored state. Both loaders share onCreateLoader
 * and onLoadFinished, which show and hide the host's progress dialog.
 */
package ru.dalbeza.project1.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.ContactsManager;
import ru.dalbeza.project1.controller.ScheduleManager;
import ru.dalbeza.project1.controller.loader.GetSchedulesLoader;
import ru.dalbeza.project1.controller.loader.SetScheduleLoader;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.DeviceContact;
import ru.dalbeza.project1.models.TrackerInterval;
import ru.dalbeza.project1.models.TrackerIntervalList;
import ru.dalbeza.project1.ui.activity.BaseActivity;
import ru.dalbeza.project1.ui.activity.TrackerIntervalActivity;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.NetworkUtils;

/**
 * Fragment showing list of tracker work intervals.
 */
public class TrackerIntervalListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks, TrackerIntervalListAdapter.TrackerIntervalListListener {

    /**
     * Bundle key that carries the request JSON from onScheduleChanged to onCreateLoader.
     */
    private static final String JSON_SCHEDULE = "json_schedule";
    /**
     * Loader ids; onLoadFinished tells the two requests apart by them, so they must differ.
     */
    private static final int UPDATE_SCHEDULE_LIST = 25;
    private static final int SET_SCHEDULE = 26;

    /**
     * -1 means no vehicle; onActivityCreated finishes the activity when the host returns it.
     */
    private int mVehicleId = -1;
    private DataListener mCallback;
    private TrackerIntervalListAdapter mAdapter;
    private BroadcastReceiver commonReceiver;
    /**
     * The last list received from the server, null until the first successful load; the adapter is
     * rebuilt from it whenever a toggle fails.
     */
    private TrackerIntervalList intervalList;

    public interface DataListener {
        int getVehicleId();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (DataListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement DataListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance, and with it intervalList, across configuration changes of the host.
        setRetainInstance(true);
        setEmptyText(getActivity().getString(R.string.empty_tracker_interval_list));
        setHasOptionsMenu(true);
        mVehicleId = mCallback.getVehicleId();
        if (mVehicleId == -1) {
            getActivity().finish();
            return;
        }
        mAdapter = new TrackerIntervalListAdapter(getActivity(), this);
        setListAdapter(mAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start, so intervals added or edited in TrackerIntervalActivity appear
        // on return.
        updateSchedule();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Initialise request to update schedule.
     */
    private void updateSchedule() {
        // restartLoader drops any earlier loader with this id, so each call makes a new request;
        // the ids live in the activity's loader manager, not the fragment's.
        getActivity().getSupportLoaderManager().restartLoader(UPDATE_SCHEDULE_LIST, null, this);
    }

    public void updateList(TrackerIntervalList trackerIntervalList) {
        // Rebuilds the rows from the given list; by default ArrayAdapter notifies the list view
        // after each add.
        mAdapter.clear();
        for (TrackerInterval interval : trackerIntervalList.getItems()) {
            mAdapter.add(interval);
        }

    }

    @Override
    public void onScheduleChanged(int trackingIntervalId, boolean isActive) {

        if (!NetworkUtils.getInstance().
                isInternetAvailable()) {
            // Redrawing from intervalList puts the toggled switch back to its stored state, since
            // the change was never sent.
            updateList(intervalList);
            Toast.makeText(getActivity(), R.string.message_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        Bundle intervalBundle = new Bundle();
        // The stored interval is changed only to build the request JSON, then set back until the
        // server confirms.
        TrackerInterval trackerInterval = intervalList.getTrackerIntervalById(trackingIntervalId);
        trackerInterval.setEnabled(isActive);
        intervalBundle.putString(JSON_SCHEDULE, trackerInterval.getAsJsonString());
        trackerInterval.setEnabled(!isActive);
        // Restarting replaces any pending SET_SCHEDULE request with this one.
        getActivity().getSupportLoaderManager().restartLoader(SET_SCHEDULE, intervalBundle, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        TrackerInterval trackerInterval = mAdapter.getItem(position);

        if (trackerInterval.isEditable()) {
            Intent intent = new Intent(getActivity(), TrackerIntervalActivity.class);
            intent.putExtra("tracker_interval", trackerInterval);
            intent.putExtra("vehicle_id", mVehicleId);
            startActivity(intent);
        } else {
            // The toast names the owner by device contact name if the owner's phone is in the
            // contacts, otherwise by the raw contact value, and names no one if there is no owner
            // contact.
            if (trackerInterval.getOwner() != null &&
                    trackerInterval.getOwner().getContactValue() != null) {
                DeviceContact contact = ContactsManager.getInstance().
                        getContactByPhone(trackerInterval.getOwner().getContactValue());
                if (contact != null && contact.name != null) {
                    Toast.makeText(getActivity(), "Вам не разрешено изменять данное расписание. " +
                            "Его владелец '" + contact.name + "'", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Вам не разрешено изменять данное расписание. " +
                            "Его владелец '" + trackerInterval.getOwner().getContactValue() + "'",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "Вам не разрешено изменять данное расписание",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tracker_interval_list_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                return true;
            case R.id.actionAdd:
                Intent intent = new Intent(getActivity(), TrackerIntervalActivity.class);
                intent.putExtra("vehicle_id", mVehicleId);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        ((BaseActivity) getActivity()).showProgressDialog();
        Loader loader = null;
        switch (id) {
            case UPDATE_SCHEDULE_LIST:
                loader = new GetSchedulesLoader(getActivity(), mVehicleId);
                break;
            case SET_SCHEDULE:
                // args is the bundle built in onScheduleChanged; only this case reads it, since
                // the update loader is started with null args.
                loader = new SetScheduleLoader(getActivity(), mVehicleId, args.getString(JSON_SCHEDULE));
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        ((BaseActivity) getActivity()).hideProgressDialog();
        // getId returns the id that was passed to restartLoader.
        switch (loader.getId()) {
            case UPDATE_SCHEDULE_LIST: {
                handleGetSchedulesResponce(data);
                break;
            }
            case SET_SCHEDULE: {
                handleSetScheduleResponse(data);
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    private void handleGetSchedulesResponce(Object data) {
        AsyncResult asyncResult = (AsyncResult) data;
        ApiException exception = asyncResult.getApiException();
        if (exception == null) {
            // Builds a fresh list on each load, replacing the previous intervalList rather than
            // merging into it.
            TrackerInterval[] intervals = (TrackerInterval[]) asyncResult.getData();
            intervalList = new TrackerIntervalList();
            for (int i = 0; i < intervals.length; i++) {
                intervalList.getItems().add(intervals[i]);
            }
            updateList(intervalList);
        } else if (asyncResult.getApiException().hasMessageResourceId()) {
            setEmptyText(getString(asyncResult.getApiException().getMessageResourceId()));
        } else {
            setEmptyText(getString(R.string.unknown_error));
        }
    }

    private void handleSetScheduleResponse(Object data) {
        AsyncResult asyncResult = (AsyncResult) data;
        ApiException exception = asyncResult.getApiException();
        if (exception == null) {
            // The server returns the saved interval; a null one is treated as an unknown error and
            // the switches are reset.
            TrackerInterval trackerInterval = (TrackerInterval) asyncResult.getData();
            if (trackerInterval != null) {
                updateTrackerInterval(trackerInterval);
                // When this vehicle is the account's own, ScheduleManager is also told to refresh
                // its schedules.
                if (Account.getVehicleId() == mVehicleId) {
                    ScheduleManager.getInstance().updateSchedules(App.getInstance().getApplicationContext());
                }

            } else {
                updateList(intervalList);
                Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Resets the switches to the stored state; the toast appears only when the exception
            // carries a message resource.
            updateList(intervalList);
            if (asyncResult.getApiException().hasMessageResourceId()) {
                Toast.makeText(getActivity(), asyncResult.
                        getApiException().getMessageResourceId(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void updateTrackerInterval(TrackerInterval trackerInterval) {
        // Replaces the first interval with the same id; if none matches, the list is unchanged but
        // is still redrawn.
        for (int i = 0; i < intervalList.getItems().size(); i++) {
            if (trackerInterval.getId() == intervalList.getItems().get(i).getId()) {
                intervalList.getItems().set(i, trackerInterval);
                break;
            }
        }
        updateList(intervalList);
    }
}
