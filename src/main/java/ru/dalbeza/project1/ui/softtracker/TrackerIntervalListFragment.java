/*
 * Shows a vehicle's tracker intervals in a list and lets the user switch them on or off, open
 * them, or add a new one. On start, loader 25 fetches the schedules. The result is copied into
 * intervalList, which the adapter mirrors through updateList. Toggling a row builds JSON for that
 * interval and runs loader 26. Its reply replaces the matching cached item by id and, when the
 * vehicle is the account's own, refreshes the schedule manager. The host activity must implement
 * DataListener to supply the vehicle id, and toggles rely on intervalList having been loaded
 * first.
 */
package ru.dalbeza.project1.ui.softtracker;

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
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.DeviceContact;
import ru.dalbeza.project1.models.TrackerInterval;
import ru.dalbeza.project1.models.TrackerIntervalList;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.NetworkUtils;

public class TrackerIntervalListFragment
		extends ListFragment
		implements LoaderManager.LoaderCallbacks, TrackerIntervalListAdapter.TrackerIntervalListListener {
	/**
	 * Bundle key that carries the interval JSON from onScheduleChanged to onCreateLoader for
	 * loader 26.
	 */
	private static final String JSON_SCHEDULE = "json_schedule";

	private TrackerIntervalListAdapter mAdapter;
	private DataListener mCallback;
	/**
	 * -1 means no vehicle is known; onActivityCreated finishes the activity in that case.
	 */
	private int mVehicleId = -1;
	private BroadcastReceiver commonReceiver;

	/**
	 * The last list received from the server. The adapter is rebuilt from it after every save
	 * attempt, so a save that fails or is refused puts the rows back to their cached state.
	 */
	private TrackerIntervalList intervalList;

	/**
	 * A host that does not implement DataListener fails here, at attach, with a ClassCastException
	 * naming the host.
	 */
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			mCallback = (DataListener) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement DataListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallback = null;
	}

	/**
	 * The vehicle id is read here, after onAttach has set mCallback. If it is -1, the method
	 * returns before any adapter is set, so the list stays without an adapter while the activity
	 * closes.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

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

	/**
	 * Runs on every start, so the list is fetched again when the user comes back from
	 * TrackerIntervalActivity.
	 */
	@Override
	public void onStart() {
		super.onStart();
		updateSchedule();
	}

	@Override
	public void onStop() {
		super.onStop();
	}



	/**
	 * restartLoader is used instead of initLoader, so a fresh request runs even when loader 25
	 * already holds an older result.
	 */
	private void updateSchedule() {
		getActivity().getSupportLoaderManager().restartLoader(25, null, this);
	}

	/**
	 * Clears the adapter and adds the list's items in their order. It serves both to show new data
	 * and to undo a switch change on screen.
	 */
	public void updateList(final TrackerIntervalList list) {
		mAdapter.clear();
		for (TrackerInterval interval : list.getItems()) {
			mAdapter.add(interval);
		}
	}

	@Override
	public void onScheduleChanged(int scheduleId, boolean enabled) {
		// When offline, rebuilding from the unchanged cache flips the toggled switch back.
		if (!NetworkUtils.getInstance().isInternetAvailable()) {
			updateList(intervalList);
			Toast.makeText(getActivity(), R.string.message_not_connected, Toast.LENGTH_SHORT).show();
			return;
		}
		Bundle bundle = new Bundle();
		TrackerInterval interval = intervalList.getTrackerIntervalById(scheduleId);
		// The flag is written into the cached item only to build the JSON sent, then set back until
		// the server answers.
		interval.setEnabled(enabled);
		bundle.putString(JSON_SCHEDULE, interval.getAsJsonString());
		interval.setEnabled(!enabled);
		// intervalList keeps the old flag; only handleSetScheduleResponse changes the cache.
		getActivity().getSupportLoaderManager().restartLoader(26, bundle, this);
	}

	/**
	 * Editable rows open the editor with the interval and the vehicle id. Other rows show a toast:
	 * the owner's device contact name if the phone number matches a contact with a name, otherwise
	 * the raw contact value, or no owner at all when none is known.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		TrackerInterval interval = mAdapter.getItem(position);
		if (interval.isEditable()) {
			Intent intent = new Intent(getActivity(), TrackerIntervalActivity.class);
			intent.putExtra("tracker_interval", interval);
			intent.putExtra("vehicle_id", mVehicleId);
			startActivity(intent);
		} else {
			if (interval.getOwner()==null || interval.getOwner().getContactValue()==null){
				Toast.makeText(getActivity(), "Вам не разрешено изменять данное расписание", Toast.LENGTH_SHORT).show();
			}else {
				DeviceContact c = ContactsManager.getInstance().getContactByPhone(interval.getOwner().getContactValue());
				if (c == null || c.name == null) {
					Toast.makeText(getActivity(), "Вам не разрешено изменять данное расписание. Его владелец '" + interval.getOwner().getContactValue() + "'", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), "Вам не разрешено изменять данное расписание. Его владелец '" + c.name + "'", Toast.LENGTH_SHORT).show();
				}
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

			// Opens the same editor as a row click, but without a "tracker_interval" extra.
			case R.id.actionAdd:
				Intent intent = new Intent(getActivity(), TrackerIntervalActivity.class);
				intent.putExtra("vehicle_id", mVehicleId);
				startActivity(intent);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each loader creation shows the progress dialog, and onLoadFinished hides it. An unknown id
	 * returns null.
	 */
	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		((BaseActivity) getActivity()).showProgressDialog();

		switch (id) {
			case 25:
				return new GetSchedulesLoader(getActivity(), mVehicleId);

			case 26:
				return new SetScheduleLoader(getActivity(), mVehicleId, args.getString(JSON_SCHEDULE));

			default:
				return null;
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		((BaseActivity) getActivity()).hideProgressDialog();
		// Ids other than 25 and 26 are ignored, though the dialog is still hidden above.
		switch (loader.getId()) {
			case 25:
				handleGetSchedulesResponce(data);
				break;

			case 26:
				handleSetScheduleResponse(data);
				break;
		}
	}

	/**
	 * On success, builds a new TrackerIntervalList from the returned array and shows it. On an API
	 * error, intervalList and the rows are left as they were, and only the empty text changes: to
	 * the exception's message resource, or to the generic error.
	 */
	private void handleGetSchedulesResponce(Object data) {
		AsyncResult result = (AsyncResult) data;
		if (result.getApiException() == null) {
			TrackerInterval[] trackerIntervals = (TrackerInterval[]) result.getData();
			intervalList = new TrackerIntervalList();
			for (int i = 0; i < trackerIntervals.length; i++)
				intervalList.getItems().add(trackerIntervals[i]);
			updateList(intervalList);
		} else {
			if (result.getApiException().hasMessageResourceId()) {
				setEmptyText(getString(result.getApiException().getMessageResourceId()));
			} else {
				setEmptyText(getString(R.string.unknown_error));
			}
		}
	}

	/**
	 * A returned interval replaces the cached one. Null data or an API error rebuilds the rows
	 * from the cache, which undoes the toggle. Schedules are refreshed only when the edited
	 * vehicle equals Account's vehicle. The tracking state is updated on every outcome.
	 */
	private void handleSetScheduleResponse(Object data) {
		AsyncResult result = (AsyncResult) data;
		if (result.getApiException() == null) {
			TrackerInterval interval = (TrackerInterval) result.getData();
			if (interval != null) {
				updateTrackerInterval(interval);
				if (Account.getVehicleId() == mVehicleId) {
					ScheduleManager.getInstance().updateSchedules(App.getInstance().getApplicationContext());
				}
			} else {
				updateList(intervalList);
				Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
			}
		} else {
			updateList(intervalList);
			if (result.getApiException().hasMessageResourceId()) {
				Toast.makeText(getActivity(), result.getApiException().getMessageResourceId(),
						Toast.LENGTH_SHORT).show();
			}
		}

		App.getInstance().updateTrackingStateWithTrackerIntervalList();
	}

	/**
	 * Matches by id and replaces only the first match. If no id matches, the cache is unchanged.
	 * The adapter is rebuilt in either case.
	 */
	private void updateTrackerInterval(TrackerInterval interval) {
		for (int i = 0; i < intervalList.getItems().size(); i++) {
			if (interval.getId() == intervalList.getItems().get(i).getId()) {
				intervalList.getItems().set(i, interval);
				break;
			}
		}
		updateList(intervalList);
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	/**
	 * Implemented by the host activity to supply the vehicle whose schedules are shown.
	 */
	public interface DataListener {
		int getVehicleId();
	}
}
