/*
 * Edits one tracking schedule for the vehicle id passed in the intent, starting from the interval
 * passed as an extra or, failing that, the default from TrackerSettings. Time pickers, weekday
 * rows and the switch change that one cached interval in place, and updateFields copies it back
 * onto the views. The accept item sends the interval as JSON through loader 26
 * (SetScheduleLoader), and the confirmed delete dialog starts loader 27 (DeleteScheduleLoader).
 * onLoadFinished hides the progress dialog that onCreateLoader showed and hands the result to a
 * handler, which on success refreshes ScheduleManager when the edited vehicle is the account's and
 * closes the screen.
 */
package ru.dalbeza.project1.ui.softtracker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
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
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.ui.dialogs.CustomDialog;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.DateHelper;
import ru.dalbeza.project1.util.UiUtil;

public class TrackerIntervalActivity extends BaseActivity
        implements View.OnClickListener, LoaderManager.LoaderCallbacks {

    public static final String EXTRA_TRACKER_INTERVAL = "tracker_interval";
    private static final String JSON_SCHEDULE = "json_schedule";
    /**
     * The interval being edited; every picker, day toggle and switch writes into this object, and
     * nothing is sent until accept.
     */
    private TrackerInterval mTrackerInterval;

    /**
     * Vehicle the schedule belongs to; -1 when the intent carries no "vehicle_id".
     */
    private int mVehicleId = -1;

    private Switch switch2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tracker_interval_activity);

        mVehicleId = getIntent().getIntExtra("vehicle_id", -1);
        if (getIntent().hasExtra(EXTRA_TRACKER_INTERVAL)) {
            mTrackerInterval = (TrackerInterval) getIntent()
                    .getSerializableExtra(EXTRA_TRACKER_INTERVAL);
        }
        switch2 = findViewById(R.id.switch2);
        switch2.setOnClickListener(this);

        actionBarWithBackButton(true);
        updateFields();
    }

    /**
     * Creates the default interval only on first use and keeps it, so later edits land on the same
     * object that accept serialises.
     */
    public TrackerInterval getTrackerInterval() {
        if (mTrackerInterval != null) {
            return mTrackerInterval;
        }
        mTrackerInterval = TrackerSettings.getDefaultTrackerInterval(this);
        return mTrackerInterval;
    }

    /**
     * Checkboxes are only ever set checked here, never cleared; clearing a day is left to
     * onDayOfWeekClicked.
     */
    public void updateFields() {
        TextView fromTextView = findViewById(R.id.fromTextView);
        TextView toTextView = findViewById(R.id.toTextView);
        fromTextView.setText(getTrackerInterval().getStartTime());
        toTextView.setText(getTrackerInterval().getFinishTime());

        for (Integer day : getTrackerInterval().getWeekDays()) {
            // Finds the row tagged with the day's number inside R.id.linearLayout, then its
            // checkbox by name: day 3 gives tag "3" and id "checkBox_3".
            CheckBox checkBoxWeekDay = (CheckBox)
                    ((RelativeLayout) findViewById(R.id.linearLayout)
                            .findViewWithTag(day.toString()))
                            .findViewById(getResourceId(this, day));
            checkBoxWeekDay.setChecked(true);
        }

        int seconds = getTrackerInterval().getDuration();
        TextView durationTextView = findViewById(R.id.durationTextView);
        // Duration is in seconds and shown through DateHelper's localized text.
        durationTextView.setText(DateHelper.getLocalizedInterval(seconds));

        switch2.setChecked(getTrackerInterval().isEnabled());
    }

    /**
     * Looks up a view id by name at run time: 2 gives "checkBox_2"; a name with no matching id
     * gives 0.
     */
    private static int getResourceId(Context context, int checkBoxNumber) {
        String packageName = context.getPackageName();
        return context.getResources().getIdentifier("checkBox_" + checkBoxNumber,
                "id", packageName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tracker_interval_menu, menu);
        // A negative id hides the delete item, so only intervals with an id of 0 or more can be
        // deleted here.
        if (getTrackerInterval().getId() < 0) {
            MenuItem deleteScheduleItem = menu.findItem(R.id.actionDelete);
            deleteScheduleItem.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.actionAccept:
                Bundle scheduleBundle = new Bundle();
                scheduleBundle.putString(JSON_SCHEDULE, mTrackerInterval.getAsJsonString());
                // restartLoader drops any earlier loader 26 so each tap sends the bundle just
                // built; the ids 26 and 27 must match those in onCreateLoader and onLoadFinished.
                getSupportLoaderManager().restartLoader(26,
                        scheduleBundle, this);

                return true;
            case R.id.actionDelete:
                showDeletingScheduleDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Chooses the start or finish picker from the tapped view's id; each opens on the interval's
     * current hour and minute in 24-hour mode and refreshes the fields after a pick.
     */
    public void pickTime(View view) {
        switch (view.getId()) {
            case R.id.fromTextView:
                TimePickerDialog startPickerDialog = new TimePickerDialog(this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                getTrackerInterval().startHour = hourOfDay;
                                getTrackerInterval().startMinute = minute;
                                updateFields();
                            }
                        },
                        getTrackerInterval().startHour.intValue(),
                        getTrackerInterval().startMinute.intValue(),
                        true);
                startPickerDialog.setTitle(R.string.start_time);
                startPickerDialog.show();
                break;
            case R.id.toTextView:
                TimePickerDialog finishPickerDialog = new TimePickerDialog(this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                getTrackerInterval().finishHour = hourOfDay;
                                getTrackerInterval().finishMinute = minute;
                                updateFields();
                            }
                        },
                        getTrackerInterval().finishHour.intValue(),
                        getTrackerInterval().finishMinute.intValue(),
                        true);
                finishPickerDialog.setTitle(R.string.finish_time);
                finishPickerDialog.show();
                break;
        }
    }

    public void onDayOfWeekClicked(View view) {
        RelativeLayout relativeLayout = (RelativeLayout) view;
        // The row's tag is both the checkbox number and the weekday value, so tag "5" toggles
        // "checkBox_5" and adds or removes day 5.
        int checkBoxNumber = Integer.parseInt(view.getTag().toString());
        CheckBox checkBoxWeekDay = relativeLayout
                .findViewById(getResourceId(this, checkBoxNumber));
        checkBoxWeekDay.setChecked(!checkBoxWeekDay.isChecked());
        Integer day = Integer.valueOf(relativeLayout.getTag().toString());
        if (checkBoxWeekDay.isChecked()) {
            getTrackerInterval().getWeekDays().add(day);
        } else {
            // day is a boxed Integer, so this removes the value itself rather than an element at
            // that index.
            getTrackerInterval().getWeekDays().remove(day);
        }

    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Shown before either loader is created; onLoadFinished hides it again.
        showProgressDialog();
        switch (id) {
            case 26:
                Loader setScheduleLoader = new SetScheduleLoader(this,
                        mVehicleId, args.getString(JSON_SCHEDULE));
                return setScheduleLoader;
            // Delete reads the id from the cached interval, so its args may be null.
            case 27:
                Loader deleteScheduleLoader = new DeleteScheduleLoader(this,
                        mTrackerInterval.getId());
                return deleteScheduleLoader;
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        hideProgressDialog();
        switch (loader.getId()) {
            case 26:
                handleSetScheduleResponse(data);
                break;
            case 27:
                handleDeleteScheduleResponse(data);
                break;
        }
    }

    private void handleSetScheduleResponse(Object data) {
        AsyncResult asyncResult = (AsyncResult) data;
        if (asyncResult.getApiException() == null) {
            // Schedules are refreshed only when the edited vehicle is the account's current one.
            if (Account.getVehicleId() == mVehicleId) {
                ScheduleManager
                        .getInstance()
                        .updateSchedules(App.getInstance().getApplicationContext());
            }
            TrackerInterval newScheduleInterval = (TrackerInterval) asyncResult.getData();
            // A call with no error still counts as failed when it returns no interval; the screen
            // stays open and shows an unknown error.
            if (newScheduleInterval != null) {
                finish();
            } else {
                Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
            }
        } else if (asyncResult.getApiException().hasMessageResourceId()) {
            Toast.makeText(this, asyncResult.getApiException().getMessageResourceId(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void handleDeleteScheduleResponse(Object data) {
        AsyncResult asyncResult = (AsyncResult) data;
        if (asyncResult.getApiException() == null) {
            if (Account.getVehicleId() == mVehicleId) {
                ScheduleManager
                        .getInstance()
                        .updateSchedules(App.getInstance().getApplicationContext());
            }
            Toast.makeText(this,
                    getString(R.string.tracking_interval_deleted),
                    Toast.LENGTH_SHORT).show();
            this.finish();
        } else if (asyncResult.getApiException().hasMessageResourceId()) {
            Toast.makeText(this, asyncResult.getApiException().getMessageResourceId(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.switch2:

                // Changes only the cached interval; the change is sent when accept is chosen.
                getTrackerInterval().setEnabled(((Switch) view).isChecked());
                break;
        }

    }

    private void showDeletingScheduleDialog() {
        CustomDialog.OnClickListener listener = new CustomDialog.OnClickListener() {
            @Override
            public void onClick(CustomDialog dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // Confirming starts loader 27 with no args; the dialog closes on either
                        // button.
                        TrackerIntervalActivity.this.getSupportLoaderManager()
                                .restartLoader(27,
                                        null, TrackerIntervalActivity.this);
                        dialog.dismiss();
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };
        CustomDialog customDialog = UiUtil.createCustomDialog(this);
        customDialog.setPositiveButton(getString(R.string.delete), listener);
        customDialog.setNegativeButton(getString(R.string.cancel), listener);
        customDialog.setNegativeButtonVisible(true);
        customDialog.setMessage(getString(R.string.delete_schedule));
        customDialog.setStyle(0, R.style.AlertDialogTheme);
        customDialog.show(getSupportFragmentManager(), "custom_dialog_fragment");
    }
}
