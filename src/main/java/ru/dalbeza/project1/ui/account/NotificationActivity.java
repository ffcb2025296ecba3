/*
 * Lets the user pick a period and lists the notifications for it. The period is either a whole day
 * tapped on a calendar or an exact start and end date and time. The day pair and the exact pair
 * are kept separately, and chooseModeExactly decides which pair loadNotifications copies into
 * calendarStart and calendarStop. onCreateLoader and handleNotifications then read those two
 * fields to build the NotificationsLoader and the title. Tapping a calendar day loads at once in
 * day mode, while exact values only take effect when refresh is tapped. A successful load hides
 * the picking controls, and the choose_interval menu item brings them back.
 */
package ru.dalbeza.project1.ui.account;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.loader.NotificationsLoader;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.NotificationNew;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.ui.map.MapUtils;
import ru.dalbeza.project1.util.DateHelper;
import ru.dalbeza.project1.util.UiUtil;

public class NotificationActivity extends BaseActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks {
    private NotificationAdapter notificationAdapter;

    private CalendarView calendarView;
    private LinearLayout llChooseExactly;
    private TextView tvTitle;
    private LinearLayout switchChooseExactlyContainer;
    private Switch switchChooseExactly;
    private TextView tvExactlyFirstDate;
    private TextView tvExactlyFirstTime;
    private TextView tvExactlySecondDate;
    private TextView tvExactlySecondTime;

    private LayoutInflater layoutInflater;

    /**
     * The period last validated by loadNotifications, which the loader and the title read; it
     * always refers to either the day pair or the exact pair.
     */
    private Calendar calendarStart;
    private Calendar calendarStop;
    /**
     * Whole-day bounds from midnight of the chosen day to midnight of the next day; for 5 March
     * the period is 5 March 00:00:00 to 6 March 00:00:00.
     */
    private Calendar calendarStartDay, calendarStopDay;
    /**
     * Exact-mode bounds. Each dialog replaces these with a new Calendar rather than mutating them,
     * so the day calendars they first refer to are never changed through them.
     */
    private Calendar calendarStartExactly, calendarStopExactly;
    /**
     * True when the last load used the exact pair. The refresh button sets it and a calendar day
     * tap clears it; it also picks the title format and which picker the menu item re-shows.
     */
    private boolean chooseModeExactly;

    private ArrayList<NotificationNew> notifications;

    /**
     * Pixel sizes converted from dp for the current screen density in onCreate.
     */
    private int SIZE_40_DP;
    private int SIZE_50_DP;
    private int SIZE_16_DP;
    private int SIZE_6_DP;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Default period: the current day
        calendarStartDay = Calendar.getInstance();
        calendarStartDay.set(Calendar.HOUR_OF_DAY, 0);
        calendarStartDay.set(Calendar.MINUTE, 0);
        calendarStartDay.set(Calendar.SECOND, 0);
        calendarStopDay = Calendar.getInstance();
        calendarStopDay.set(Calendar.HOUR_OF_DAY, 0);
        calendarStopDay.set(Calendar.MINUTE, 0);
        calendarStopDay.set(Calendar.SECOND, 0);
        // Calendar.add rolls over month and year ends, so 31 January becomes 1 February.
        calendarStopDay.add(Calendar.DAY_OF_MONTH, 1);
        calendarStart = calendarStartDay;
        calendarStop = calendarStopDay;
        // The exact pair starts out as the current day, so the exact-mode labels show today's
        // midnight and tomorrow's midnight.
        calendarStartExactly = calendarStartDay;
        calendarStopExactly = calendarStopDay;
        chooseModeExactly = false;

        actionBarWithStandardBackButton();
        setContentView(R.layout.a_notifications);

        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setVisibility(View.GONE);

        switchChooseExactlyContainer = (LinearLayout) findViewById(R.id.ll_switch);
        switchChooseExactly = (Switch) switchChooseExactlyContainer.findViewById(R.id.choose_switch);
        // The switch only swaps which picker is visible, calendar when off and exact fields when
        // on; it does not change chooseModeExactly or start a load.
        switchChooseExactly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                calendarView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                llChooseExactly.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        switchChooseExactly.setChecked(false);
        // Tapping the "day" or "exactly" label moves the switch to that side, which in turn fires
        // the listener above.
        findViewById(R.id.choose_tv_day).setOnClickListener(this);
        findViewById(R.id.choose_tv_exactly).setOnClickListener(this);

        calendarView = (CalendarView) findViewById(R.id.choose_calendar);
        // Each tap on a day rebuilds both day calendars from the picked date with the time set to
        // midnight and loads immediately in day mode. CalendarView months are 0-based like
        // Calendar.MONTH, so they are passed through unchanged.
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                calendarStartDay = Calendar.getInstance();
                calendarStartDay.set(Calendar.YEAR, year);
                calendarStartDay.set(Calendar.MONTH, month);
                calendarStartDay.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                calendarStartDay.set(Calendar.HOUR_OF_DAY, 0);
                calendarStartDay.set(Calendar.MINUTE, 0);
                calendarStartDay.set(Calendar.SECOND, 0);
                calendarStopDay = Calendar.getInstance();
                calendarStopDay.set(Calendar.YEAR, year);
                calendarStopDay.set(Calendar.MONTH, month);
                calendarStopDay.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                calendarStopDay.set(Calendar.HOUR_OF_DAY, 0);
                calendarStopDay.set(Calendar.MINUTE, 0);
                calendarStopDay.set(Calendar.SECOND, 0);
                calendarStopDay.add(Calendar.DAY_OF_MONTH, 1);
                chooseModeExactly = false;
                loadNotifications();
            }
        });

        llChooseExactly = (LinearLayout) findViewById(R.id.ll_choose_exactly);
        llChooseExactly.setVisibility(View.GONE);
        tvExactlyFirstDate = (TextView) findViewById(R.id.tv_exactly_first_date);
        tvExactlyFirstDate.setOnClickListener(this);
        // The labels are filled from calendarStart and calendarStop, which still point at the
        // default day pair at this step.
        tvExactlyFirstDate.setText(DateHelper.formatShortDateOnly(calendarStart));
        tvExactlyFirstTime = (TextView) findViewById(R.id.tv_exactly_first_time);
        tvExactlyFirstTime.setText(DateHelper.formatShortTimeOnly(calendarStart));
        tvExactlyFirstTime.setOnClickListener(this);
        tvExactlySecondDate = (TextView) findViewById(R.id.tv_exactly_second_date);
        tvExactlySecondDate.setOnClickListener(this);
        tvExactlySecondDate.setText(DateHelper.formatShortDateOnly(calendarStop));
        tvExactlySecondTime = (TextView) findViewById(R.id.tv_exactly_second_time);
        tvExactlySecondTime.setOnClickListener(this);
        tvExactlySecondTime.setText(DateHelper.formatShortTimeOnly(calendarStop));
        findViewById(R.id.iv_btn_refresh).setOnClickListener(this);

        SIZE_6_DP = (int) UiUtil.convertDpToPixel(6.0F, this);
        SIZE_16_DP = (int) UiUtil.convertDpToPixel(16.0F, this);
        SIZE_40_DP = (int) UiUtil.convertDpToPixel(40.0F, this);
        SIZE_50_DP = (int) UiUtil.convertDpToPixel(50.0F, this);

        notifications = new ArrayList<>();
        RecyclerView rv = (RecyclerView) findViewById(R.id.rv_notifications);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // The adapter reads the notifications field directly, so the list must be created before
        // the adapter is attached for getItemCount to work.
        rv.setAdapter(notificationAdapter = new NotificationAdapter());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notifications, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.choose_interval) {

            // Re-shows the picking controls hidden by handleNotifications. Only the picker that
            // matches the mode of the last load is made visible, and the switch is left as it was.
            switchChooseExactlyContainer.setVisibility(View.VISIBLE);
            tvTitle.setVisibility(View.GONE);

            if (chooseModeExactly)
                llChooseExactly.setVisibility(View.VISIBLE);
            else
                calendarView.setVisibility(View.VISIBLE);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_btn_refresh:
                // Refresh is the only way to load the exact period, and the edits made in the
                // dialogs apply only from this point.
                chooseModeExactly = true;
                loadNotifications();
                break;

            case R.id.choose_tv_day:
                if (switchChooseExactly. isChecked()) {
                    switchChooseExactly.setChecked(false);
                }
                break;

            case R.id.choose_tv_exactly:
                if (!switchChooseExactly.isChecked()) {
                    switchChooseExactly.setChecked(true);
                }
                break;

            case R.id.tv_exactly_first_date:
                createDialogFirstData();
                break;

            case R.id.tv_exactly_second_date:
                createDialogSecondData();
                break;

            case R.id.tv_exactly_first_time:
                createDialogFirstDataTime();
                break;

            case R.id.tv_exactly_second_time:
                createDialogSecondDataTime();
                break;
        }
    }

    /**
     * Opens a date picker for the exact start. It keeps the hour, minute and second already set
     * and changes only the date; for example, a start of 00:00:00 stays at 00:00:00 on the newly
     * picked day.
     */
    private void createDialogFirstData() {
       DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
           @Override
           public void onDateSet(DatePicker datePicker, int year, int month, int day) {
               Calendar newCalendar = Calendar.getInstance();
               newCalendar.set(Calendar.YEAR, year);
               newCalendar.set(Calendar.MONTH, month);
               newCalendar.set(Calendar.DAY_OF_MONTH, day);
               newCalendar.set(Calendar.HOUR_OF_DAY, calendarStartExactly.get(Calendar.HOUR_OF_DAY));
               newCalendar.set(Calendar.MINUTE, calendarStartExactly.get(Calendar.MINUTE));
               newCalendar.set(Calendar.SECOND, calendarStartExactly.get(Calendar.SECOND));

               calendarStartExactly = newCalendar;
               tvExactlyFirstDate.setText(DateHelper.formatShortDateOnly(calendarStartExactly));
           }
       }, calendarStartExactly.get(Calendar.YEAR),
               calendarStartExactly.get(Calendar.MONTH),
               calendarStartExactly.get(Calendar.DAY_OF_MONTH));

        // Dates after the current moment cannot be picked.
        datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTime().getTime());
        datePickerDialog.show();
    }

    /**
     * Same as the start date dialog, but for the exact end, keeping its time of day.
     */
    private void createDialogSecondData() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                Calendar newCalendar = Calendar.getInstance();
                newCalendar.set(Calendar.YEAR, year);
                newCalendar.set(Calendar.MONTH, month);
                newCalendar.set(Calendar.DAY_OF_MONTH, day);
                newCalendar.set(Calendar.HOUR_OF_DAY, calendarStopExactly.get(Calendar.HOUR_OF_DAY));
                newCalendar.set(Calendar.MINUTE, calendarStopExactly.get(Calendar.MINUTE));
                newCalendar.set(Calendar.SECOND, calendarStopExactly.get(Calendar.SECOND));
                calendarStopExactly = newCalendar;
                tvExactlySecondDate.setText(DateHelper.formatShortDateOnly(calendarStopExactly));
            }
        }, calendarStopExactly.get(Calendar.YEAR),
                calendarStopExactly.get(Calendar.MONTH),
                calendarStopExactly.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTime().getTime());
        datePickerDialog.show();
    }

    /**
     * Opens a 24-hour time picker for the exact start. It keeps the start's year, month, day and
     * second and replaces only the hour and minute.
     */
    private void createDialogFirstDataTime() {
        TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                Calendar newCalendar = Calendar.getInstance();
                newCalendar.set(Calendar.YEAR, calendarStartExactly.get(Calendar.YEAR));
                newCalendar.set(Calendar.MONTH, calendarStartExactly.get(Calendar.MONTH));
                newCalendar.set(Calendar.DAY_OF_MONTH, calendarStartExactly.get(Calendar.DAY_OF_MONTH));
                newCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                newCalendar.set(Calendar.MINUTE, minute);
                newCalendar.set(Calendar.SECOND, calendarStartExactly.get(Calendar.SECOND));
                calendarStartExactly = newCalendar;
                tvExactlyFirstTime.setText(DateHelper.formatShortTimeOnly(calendarStartExactly));
            }
        }, calendarStartExactly.get(Calendar.HOUR_OF_DAY),
                calendarStartExactly.get(Calendar.MINUTE), true);
        dialog.show();
    }

    /**
     * Same as the start time dialog, but for the exact end.
     */
    private void createDialogSecondDataTime() {
        TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                Calendar newCalendar = Calendar.getInstance();
                newCalendar.set(Calendar.YEAR, calendarStopExactly.get(Calendar.YEAR));
                newCalendar.set(Calendar.MONTH, calendarStopExactly.get(Calendar.MONTH));
                newCalendar.set(Calendar.DAY_OF_MONTH, calendarStopExactly.get(Calendar.DAY_OF_MONTH));
                newCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                newCalendar.set(Calendar.MINUTE, minute);
                newCalendar.set(Calendar.SECOND, calendarStopExactly.get(Calendar.SECOND));
                calendarStopExactly = newCalendar;
                tvExactlySecondTime.setText(DateHelper.formatShortTimeOnly(calendarStopExactly));
            }
        }, calendarStopExactly.get(Calendar.HOUR_OF_DAY),
                calendarStopExactly.get(Calendar.MINUTE), true);
        dialog.show();
    }

    /**
     * Copies the pair chosen by chooseModeExactly into calendarStart and calendarStop, checks it,
     * then restarts the loader. If the end is before the start, for example 10:00 to 09:00 on the
     * same day, a toast is shown and nothing loads. Equal bounds pass the check.
     */
    private void loadNotifications() {

        if (chooseModeExactly) {
            calendarStart = calendarStartExactly;
            calendarStop = calendarStopExactly;
        } else {
            calendarStart = calendarStartDay;
            calendarStop = calendarStopDay;
        }

        if (calendarStart == null || calendarStop == null ||
                calendarStop.getTime().before(calendarStart.getTime())) {
            Toast.makeText(this, getString(R.string.time_period_incorrect), Toast.LENGTH_LONG).show();
            return;
        }

        // restartLoader drops any earlier loader with this id, so onCreateLoader runs again and
        // picks up the new period instead of reusing the last result.
        getSupportLoaderManager().restartLoader(161, null, this);
    }

    @Override
    public Loader onCreateLoader(int i, Bundle bundle) {
        switch (i) {
            case 161:
                showProgressDialog();
                return new NotificationsLoader(this,
                        calendarStart.getTime(), calendarStop.getTime());
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader loader, Object result) {
        hideLoadingBar();
        switch (loader.getId()) {
            case 161:
                handleNotifications(result);
                break;
        }
    }

    @SuppressWarnings("unchecked")
    public void handleNotifications(Object result) {

        AsyncResult<ArrayList<NotificationNew>> asyncResult = castObject(result);

        if (!UiUtil.checkAsyncResultErrors(this, asyncResult))
            return;

        String title;
        // Exact mode titles the list with the whole interval; day mode titles it with the start
        // date only.
        if (chooseModeExactly)
            title = DateHelper.formatNotificationInterval(calendarStart.getTime(), calendarStop.getTime());
        else
            title = DateHelper.formatNotificationDateOnly(calendarStart);

        tvTitle.setText(title);
        tvTitle.setVisibility(View.VISIBLE);
        switchChooseExactlyContainer.setVisibility(View.GONE);
        llChooseExactly.setVisibility(View.GONE);
        calendarView.setVisibility(View.GONE);

        ArrayList<NotificationNew> list = asyncResult.getData();
        // Missing data is treated as an empty list, so the "no notifications" toast still appears.
        if (list == null)
            list = new ArrayList<>();
        notifications = list;
        notificationAdapter.notifyDataSetChanged();

        if (list.size() == 0)
            Toast.makeText(this, R.string.notifications_no, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @SuppressWarnings("unchecked")
    private AsyncResult<ArrayList<NotificationNew>> castObject(Object result) {
        return (AsyncResult<ArrayList<NotificationNew>>) result;
    }

    /**
     * Shows the activity's notifications list as rows of icon, subject and body text, and time.
     */
    class NotificationAdapter extends RecyclerView.Adapter<ViewHolderNotification> {

        @Override
        public ViewHolderNotification onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolderNotification(layoutInflater.inflate(R.layout.a_notifications_view, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolderNotification holder, int position) {

            // Rows are left unfilled while the field is null.
            if (notifications == null)
                return;

            NotificationNew notificationNew = notifications.get(position);

            // The vehicle is looked up through the content resolver on every bind. When none is
            // found, the row's image, text and time are cleared.
            Vehicle vehicle = Vehicle.get(getContentResolver(), notificationNew.getVehicleId());

            if (vehicle == null) {
                holder.ivImage.setImageDrawable(null);
                holder.tvText.setText("");
                holder.tvTime.setText("");
                return;
            }

            vehicle.getCourse();
            // The row icon is the vehicle's map marker drawn as a bitmap.
            holder.ivImage.setImageBitmap(MapUtils.getMarkerIconAsBitmap(NotificationActivity.this,
                    vehicle, null));

            holder.tvText.setText(String.format("%s %s", notificationNew.getSubject(),
                    notificationNew.getBody()));

            String time = "";
            // If the notification time cannot be parsed, the row shows an empty time instead of
            // failing.
            try {
                time = DateHelper.formatNotificationDate(notificationNew.getTime());
            } catch (ParseException ignored) {
            }
            holder.tvTime.setText(time);
        }

        @Override
        public int getItemCount() {
            // Relies on notifications being non-null, which onCreate and handleNotifications both
            // ensure.
            return notifications.size();
        }
    }

    /**
     * Holds the three views of a row, found once when the row is inflated, so binding does not
     * search for them again.
     */
    class ViewHolderNotification extends RecyclerView.ViewHolder {
        ImageView ivImage;
        TextView tvTime;
        TextView tvText;


        ViewHolderNotification(View itemView) {
            super(itemView);
            ivImage = (ImageView) itemView.findViewById(R.id.iv_notification_image);
            tvTime = (TextView) itemView.findViewById(R.id.tv_notification_time);
            tvText = (TextView) itemView.findViewById(R.id.tv_notification_text);
        }
    }
}
