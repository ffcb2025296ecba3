/*
 * Shows a list of per-day distance records as rows of week day, day/month and distance. Each
 * getView call parses the record's date string, builds a fresh row, keeps the parsed date in the
 * row's tag holder, and colours weekend names and large distances. getSelectedDate later reads
 * that date back from a row view, such as a clicked row.
 */
package ru.dalbeza.project1.ui.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.VehicleDayRun;
import ru.dalbeza.project1.util.DateHelper;
import ru.dalbeza.project1.util.Utils;

public class VehicleDayRunsAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ContentResolver mContentResolver;
    private View.OnClickListener mItemListener;
    private View.OnClickListener mButtonListener;
    /**
     * Backing list, read directly on every call and not copied, so changes to it appear after
     * notifyDataSetChanged.
     */
    private List<VehicleDayRun> mData;

    public VehicleDayRunsAdapter(Activity activity, List<VehicleDayRun> data) {
        // Verify that the host activity implements the callback interface
        try {
            this.mButtonListener = (View.OnClickListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement View.OnClickListener");
        }

        this.mContentResolver = activity.getContentResolver();
        this.mInflater = activity.getLayoutInflater();
        this.mData = data;
    }

    @Override
    public int getCount() {
        return this.mData.size();
    }

    @Override
    public VehicleDayRun getItem(int position) {
        return this.mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever items are inserted or removed
        // before it.
        return position;
    }

    /**
     * Works only on a row returned by getView, whose tag is a DayRunHolder. It yields that row's
     * parsed date, or the fallback current time if parsing failed.
     */
    public Date getSelectedDate(View convertView) {
        DayRunHolder holder = (DayRunHolder) convertView.getTag();
        return holder.date;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DayRunHolder holder;
        View rowView;
        // Starts as the current time, so a date string that fails to parse still gives a row,
        // labelled with today's date and week day.
        Date date = new Date();
        try {
            date = DateHelper.parseNotificationDate(this.mData.get(position).date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Gives e.g. 07/03 for the 7th of March; EE is the short week day name in the default
        // locale.
        String formattedDateString = new SimpleDateFormat("dd/MM").format(date.getTime());
        String weekDayString = new SimpleDateFormat("EE").format(date);
        // run is widened to long before multiplying by 100, so e.g. 1500 becomes 150000 without
        // risking int overflow for very large runs.
        String dayRunString = Utils.getShortStringDistanceFromCm(this.mData.get(position).run * 100L);
        int dayRunValue = this.mData.get(position).run;

        // A new row is inflated every time so the holder always carries this row's date
        rowView = this.mInflater.inflate(R.layout.view_vehicle_day_run, parent, false);

        holder = new DayRunHolder();
        holder.textViewWeekDay = (TextView) rowView.findViewById(R.id.weekDayAndDate);
        holder.textViewDate = (TextView) rowView.findViewById(R.id.date);
        holder.textViewDayRun = (TextView) rowView.findViewById(R.id.dayRun);
        holder.date = date;
        rowView.setTag(holder);

        holder.textViewWeekDay.setText(weekDayString);
        holder.textViewDate.setText(formattedDateString);


        holder.textViewDayRun.setText(dayRunString);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(holder.textViewDate,
                TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);

        // Runs of 1000 or more turn yellow. Every row is freshly inflated, so smaller runs keep
        // the layout's colour without an explicit reset.
        if(dayRunValue >= 1000){
            holder.textViewDayRun.setTextColor(App.getInstance().getResources().getColor(R.color.battery_yellow));
        }


        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // The default-timezone calendar decides the weekday: Saturday and Sunday get the red
        // colour, all other days the standard text colour.
        boolean isWeokend = (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);

        holder.textViewWeekDay.setTextColor(isWeokend ?
                App.getInstance().getResources().getColor(R.color.battery_red) :
                App.getInstance().getResources().getColor(R.color.app_standard_text_color));

        // Uses whatever setItemListener last stored. Rows built earlier keep the older listener,
        // and null gives rows no click action.
        rowView.setOnClickListener(mItemListener);

        return rowView;
    }

    /**
     * Call before rows are built, or already displayed rows will not receive the listener.
     */
    public void setItemListener(View.OnClickListener listener) {
        this.mItemListener = listener;
    }

    /**
     * Per-row state stored as the row's tag; date is the value getSelectedDate returns.
     */
    private static class DayRunHolder {
        TextView textViewWeekDay;
        TextView textViewDate;
        TextView textViewDayRun;
        Date date;
    }
}
