/*
 * Edits one vehicle's tracking schedule: start and finish time, week days and an enabled flag,
 * then saves or deletes it through loaders. The interval comes from the intent extra or, lazily,
 * from TrackerSettings' default. Every edit changes that one object in place, and updateFields
 * redraws the screen from it. Accept turns it into JSON and starts loader 26, and delete asks for
 * confirmation and then starts loader 27. onLoadFinished routes each result by loader id. On
 * success it refreshes ScheduleManager when the vehicle is the account's current one, then closes
 * the screen.
 */
package ru.dalbeza.project1.ui.activity;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.ScheduleManager;
import ru.dalbeza.project1.controller.loader.DeleteScheduleLoader;
import ru.dalbeza.project1.controller.loader.SetScheduleLoader;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.TrackerInterval;
import ru.dalbeza.project1.tracker.TrackerSettings;
import ru.dalbeza.project1.ui.fragments.dialogs.CustomDialog;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.DateHelper;
import ru.dalbeza.project1.util.UiUtil;

public class TrackerIntervalActivity extends BaseActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks {

    /**
     * Intent key for a Serializable TrackerInterval; when it is absent, the default interval is
     * used.
     */
    public static final String EXTRA_TRACKER_INTERVAL = "tracker_interval";
    /**
     * Bundle key that carries the schedule JSON from onOptionsItemSelected to onCreateLoader.
     */
    private static final String JSON_SCHEDULE = "json_schedule";
    private TrackerInterval mTrackerInterval;
    /**
     * Stays -1 when the intent has no "vehicle_id" extra; it is sent to SetScheduleLoader and
     * compared with Account.getVehicleId() after a save or delete.
     */
    private int mVehicleId = -1;
    private Switch switch2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tracker_interval_activity);
        mVehicleId = getIntent().getIntExtra("vehicle_id", -1);
        if (getIntent().hasExtra(EXTRA_TRACKER_INTERVAL))
            mTrackerInterval = (TrackerInterval) getIntent().getSerializableExtra(EXTRA_TRACKER_INTERVAL);
        switch2 = findViewById(R.id.switch2);
        switch2.setOnClickListener(this);
        actionBarWithBackButton(true);
        // Because updateFields calls getTrackerInterval, mTrackerInterval is non-null from here
        // on, which the direct field uses in onOptionsItemSelected and onCreateLoader rely on.
        updateFields();
    }

    /**
     * Lazy accessor: the default interval is fetched once, stored, and then edited like an
     * interval passed in.
     */
    public TrackerInterval getTrackerInterval() {
        if (mTrackerInterval != null) return mTrackerInterval;
        mTrackerInterval = TrackerSettings.getDefaultTrackerInterval(this);
        return mTrackerInterval;
    }

    public void updateFields() {
        TextView fromTextView = findViewById(R.id.fromTextView);
        TextView toTextView = findViewById(R.id.toTextView);
        fromTextView.setText(getTrackerInterval().getStartTime());
        toTextView.setText(getTrackerInterval().getFinishTime());
        // Each day's row inside R.id.linearLayout is found by a tag equal to the day number as
        // text, and its checkbox by the id name built in getResourceId. This only ticks boxes and
        // never clears them, so unticked days depend on the layout's initial state.
        for (Integer day : getTrackerInterval().getWeekDays()) {
            RelativeLayout layout = findViewById(R.id.linearLayout).findViewWithTag(day.toString());
            CheckBox censorLayout = layout.findViewById(getResourceId(TrackerIntervalActivity.this, day));
            censorLayout.setChecked(true);
        }
        int duration = getTrackerInterval().getDuration();
        TextView durationTextView = findViewById(R.id.durationTextView);
        // The duration is taken from the interval after any time change, so picking a new start or
        // finish time also updates this label.
        durationTextView.setText(DateHelper.getLocalizedInterval(duration));
        switch2.setChecked(getTrackerInterval().isEnabled());

    }

    /**
     * Looks up a view id by name at runtime, e.g. day 3 gives "checkBox_3"; getIdentifier returns
     * 0 when no such id exists.
     */
    private static int getResourceId(Context context, int day) {
        return context.getResources().getIdentifier("checkBox_" + day, "id", context.getPackageName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tracker_interval_menu, menu);
        // Delete is offered only for an interval with a non-negative id, the id
        // DeleteScheduleLoader later receives.
        if (getTrackerInterval().getId() < 0) {
            MenuItem deleteItem = menu.findItem(R.id.actionDelete);
            deleteItem.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.actionAccept:
                Bundle args = new Bundle();
                args.putString(JSON_SCHEDULE, mTrackerInterval.getAsJsonString());
                // restartLoader rather than initLoader, so each tap sends the current JSON instead
                // of reusing an earlier result.
                getSupportLoaderManager().restartLoader(26, args, this);
                break;
            case R.id.actionDelete:
                showDeletingScheduleDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * show time picker dialog for the start/finish time
     */
    public void pickTime(View view) {
        // Both dialogs open on the stored hour and minute in 24-hour mode. Each callback writes
        // the chosen values back to the interval and redraws the fields.
        switch (view.getId()) {
            case R.id.fromTextView:
                TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        getTrackerInterval().startHour = hourOfDay;
                        getTrackerInterval().startMinute = minute;
                        updateFields();
                    }
                }, getTrackerInterval().startHour, getTrackerInterval().startMinute, true);
                dialog.setTitle(R.string.start_time);
                dialog.show();
                break;
            case R.id.toTextView:
                TimePickerDialog dialog2 = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        getTrackerInterval().finishHour = hourOfDay;
                        getTrackerInterval().finishMinute = minute;
                        updateFields();
                    }
                }, getTrackerInterval().finishHour, getTrackerInterval().finishMinute, true);
                dialog2.setTitle(R.string.finish_time);
                dialog2.show();
                break;
        }
    }

    public void onDayOfWeekClicked(View view) {
        RelativeLayout layout = (RelativeLayout) view;
        // The clicked row's tag holds the day number, which picks both the checkbox id and the
        // value stored in the week-day collection.
        CheckBox cb = (CheckBox) layout.findViewById(getResourceId(this, Integer.parseInt(view.getTag().toString())));
        // The click lands on the row, so the checkbox is toggled by hand and its new state decides
        // whether to add or remove.
        cb.setChecked(!cb.isChecked());
        Integer day = Integer.valueOf(layout.getTag().toString());
        if (cb.isChecked()) {
            getTrackerInterval().getWeekDays().add(day);
        } else {
            // day is a boxed Integer, so on a List this calls remove(Object) and removes the
            // value, not the element at that index.
            getTrackerInterval().getWeekDays().remove(day);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The progress dialog opened here is closed in onLoadFinished. An unknown id returns null
        // after the dialog is already shown.
        showProgressDialog();
        switch (id) {
            case 26:
                return new SetScheduleLoader(this, mVehicleId, args.getString(JSON_SCHEDULE));
            case 27:
                return new DeleteScheduleLoader(this, mTrackerInterval.getId());
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {

        hideProgressDialog();
        switch (loader.getId()) {
            case 27:
                handleDeleteScheduleResponse(data);
                break;
            case 26:
                handleSetScheduleResponse(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    private void handleSetScheduleResponse(Object data) {
        AsyncResult<TrackerInterval> result = (AsyncResult<TrackerInterval>) data;
        if (result.getApiException() == null) {
            if (Account.getVehicleId() == mVehicleId) {
                // Only a change to the account's current vehicle triggers a schedule refresh,
                // using the application context.
                ScheduleManager.getInstance().updateSchedules(App.getInstance().getApplicationContext());
            }
            TrackerInterval trackerInterval = result.getData();
            // A success with no returned interval is still treated as an error: the screen stays
            // open and a generic message is shown.
            if (trackerInterval != null) {
                finish();
            } else {
                Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
            }

        } else {
            // Errors without a message resource id show nothing, and the screen stays open so the
            // user can retry.
            if (result.getApiException().hasMessageResourceId()) {
                Toast.makeText(this, result.getApiException().getMessageResourceId(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void handleDeleteScheduleResponse(Object data) {
        AsyncResult<TrackerInterval> result = (AsyncResult<TrackerInterval>) data;
        if (result.getApiException() == null) {
            if (Account.getVehicleId() == mVehicleId) {
                ScheduleManager.getInstance().updateSchedules(App.getInstance().getApplicationContext());
            }
            Toast.makeText(this, getString(R.string.tracking_interval_deleted), Toast.LENGTH_SHORT).show();
            finish();

        } else {
            if (result.getApiException().hasMessageResourceId()) {
                Toast.makeText(this, result.getApiException().getMessageResourceId(), Toast.LENGTH_SHORT).show();
            }
        }
    }


    private void showDeletingScheduleDialog() {
        final CustomDialog.OnClickListener clickListener = new CustomDialog.OnClickListener() {
            @Override
            public void onClick(CustomDialog dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Passes null args because DeleteScheduleLoader takes the id straight from
                        // mTrackerInterval.
                        getSupportLoaderManager().restartLoader(27, null, TrackerIntervalActivity.this);
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };
        CustomDialog dialog = UiUtil.createCustomDialog(this);
        dialog.setPositiveButton(getString(R.string.delete), clickListener);
        dialog.setNegativeButton(getString(R.string.cancel), clickListener);
        dialog.setNegativeButtonVisible(true);
        dialog.setMessage(getString(R.string.delete_schedule));
        dialog.show(getSupportFragmentManager(), "custom_dialog_fragment");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.switch2:
                Switch switch2 = (Switch) v;
                // The switch's new state is copied into the interval on each click; it is saved
                // only when Accept is pressed.
                getTrackerInterval().setEnabled(switch2.isChecked());
                break;
        }
    }
}
