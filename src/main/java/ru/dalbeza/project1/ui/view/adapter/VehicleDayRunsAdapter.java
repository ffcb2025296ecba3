/*
 * Feeds a list view with one row per daily run record, showing a short weekday name, a dd/MM date
 * and a formatted distance. getView parses each record's date string and stores the parsed Date in
 * the row's tag holder. It also colours the row: a run of 1000 or more turns the distance yellow,
 * and Saturday or Sunday turns the weekday red. The hosting activity must implement
 * View.OnClickListener. Each row gets the listener most recently passed to setItemListener, and a
 * click handler can call getSelectedDate on the tapped row to learn its day.
 */
package ru.dalbeza.project1.ui.view.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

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

    private List<VehicleDayRun> mData;
    private LayoutInflater mInflater;
    private ContentResolver mContentResolver;
    private View.OnClickListener mItemListener, mButtonListener;

    /**
     * Throws a ClassCastException naming the activity when it does not implement
     * View.OnClickListener. The list is kept by reference, so later changes to it show up here.
     */
    public VehicleDayRunsAdapter(Activity context, List<VehicleDayRun> aData) {
        try {
            mButtonListener = (View.OnClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement View.OnClickListener");
        }
        mContentResolver = context.getContentResolver();
        mInflater = context.getLayoutInflater();
        mData = aData;
    }


    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public VehicleDayRun getItem(int position) {
        return mData.get(position);
    }

    /**
     * Row state is kept in the view tag; date holds the parsed day of the row, not the raw record
     * string.
     */
    private static class DayRunHolder {
        TextView textViewWeekDay;
        TextView textViewDate;
        TextView textViewDayRun;
        Date date;
    }

    // contains date of current item
    public Date getSelectedDate(View v) {
        // v must be a row returned by getView, because its tag is cast to DayRunHolder without a
        // check.
        return ((DayRunHolder) v.getTag()).date;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // If parsing fails, the stack trace is printed and the row falls back to the current
        // moment, so it shows today's date and weekday.
        Date date = new Date();
        try {
            date = DateHelper.parseNotificationDate( mData.get( position).date);
        } catch (ParseException e){
            e.printStackTrace();
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM");// day and month
        SimpleDateFormat weekDayFormat = new SimpleDateFormat("EE");// the day of the week (locale-dependent)
        String currentDateTime = dateFormat.format(date.getTime());
        String currentWeekDay = weekDayFormat.format(date);
        // The run is widened to long before it is multiplied by 100, so a value such as 30,000,000
        // becomes 3,000,000,000 without int overflow.
        String strRun = Utils.getShortStringDistanceFromCm(mData.get( position).run * 100L);
        int run = mData.get(position).run;


        // A new row is inflated on each call rather than reusing convertView. The distance
        // therefore starts from the layout colour for every record, and nothing has to reset a
        // yellow left by another record.
        convertView = mInflater.inflate( R.layout.view_vehicle_day_run, parent, false);
        DayRunHolder dayRun = new DayRunHolder();
        dayRun.textViewWeekDay = (TextView) convertView.findViewById( R.id.weekDay);
        dayRun.textViewDate = (TextView) convertView.findViewById( R.id.date);
        dayRun.textViewDayRun = (TextView) convertView.findViewById( R.id.dayRun);
        dayRun.date = date;
        convertView.setTag( dayRun);

        dayRun.textViewWeekDay.setText( currentWeekDay);
        dayRun.textViewDate.setText( currentDateTime);
        dayRun.textViewDayRun.setText( strRun);
        // The threshold is inclusive: a run of 999 keeps the layout colour, while 1000 turns
        // yellow.
        if (run >= 1000) {
            dayRun.textViewDayRun.setTextColor(App.getInstance().getResources().getColor(R.color.battery_yellow));
        }

        boolean sat = false;


        // Calendar uses the default time zone, the same one the SimpleDateFormat instances above
        // use, so the weekend colour matches the weekday name shown.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ){
            sat = true;
        }

        if(sat){
            dayRun.textViewWeekDay.setTextColor( App.getInstance().getResources().getColor(R.color.battery_red));
        }
        else{
            dayRun.textViewWeekDay.setTextColor(App.getInstance().getResources().getColor(R.color.black));
        }

        // A row takes the listener that is current when it is bound; rows already built keep the
        // earlier one until getView builds them again.
        convertView.setOnClickListener( mItemListener);

        return convertView;
    }

    public void setItemListener(View.OnClickListener aOnClickListener)
    {
        mItemListener = aOnClickListener;
    }

}
