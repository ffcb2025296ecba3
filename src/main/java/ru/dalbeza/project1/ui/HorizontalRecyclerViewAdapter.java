/*
 * Binds a list of VehicleDayRun entries to list items that each show a day's distance, a dd/MM
 * date and a short weekday name. onCreateViewHolder inflates view_vehicle_day_run into a
 * DataObjectHolder, and onBindViewHolder fills it from mDataset by position and colors the
 * distance and weekday text. Taps on an item are passed, with its adapter position, to the
 * listener kept in a static field. The list given to the constructor is kept by reference, so
 * getItemCount follows its current size.
 */
package ru.dalbeza.project1.ui;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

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

public class HorizontalRecyclerViewAdapter extends RecyclerView.Adapter<HorizontalRecyclerViewAdapter.DataObjectHolder> {
    private static String LOG_TAG = "MyRecyclerViewAdapter";
    private List<VehicleDayRun> mDataset;
    /**
     * Static, so the listener set through any adapter instance is the one that every holder of
     * every instance calls.
     */
    private static MyClickListener myClickListener;
    /**
     * Only the item at this position is bound as selected, and it starts at the first item.
     */
    private int selectedPosition = 0;

    public static class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textViewDayRun;
        TextView textViewDate;
        TextView textViewWeekDay;
        /**
         * Set by onBindViewHolder to the parsed date of the bound day, or to the current time if
         * parsing failed.
         */
        public Date dayDate;

        public DataObjectHolder(View itemView) {
            super(itemView);
            textViewDayRun = (TextView) itemView.findViewById(R.id.dayRun);
            textViewDate = (TextView) itemView.findViewById(R.id.date);
            textViewWeekDay = (TextView) itemView.findViewById(R.id.weekDayAndDate);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // Reports the holder's current adapter position, which can be RecyclerView.NO_POSITION
            // while the item is being removed or before layout.
            myClickListener.onItemClick(getAdapterPosition(), v);
        }

    }

    public void setOnItemClickListener(MyClickListener myClickListener) {
        this.myClickListener = myClickListener;
    }

    public HorizontalRecyclerViewAdapter(List<VehicleDayRun> myDataset) {
        mDataset = myDataset;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_vehicle_day_run, parent, false);

        DataObjectHolder dataObjectHolder = new DataObjectHolder(view);
        return dataObjectHolder;
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {

        // Both branches are needed because holders are recycled and would otherwise keep the
        // selected state from an earlier position.
        if (position == selectedPosition) {
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }

        VehicleDayRun vehicleDayRuns = mDataset.get(position);

        // Starts as the current time, so if the stored date string fails to parse, the item shows
        // today's date and weekday.
        Date date = new Date();
        try {
            date = DateHelper.parseNotificationDate(vehicleDayRuns.date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        @SuppressLint("SimpleDateFormat")
        String strDate = new SimpleDateFormat("dd/MM").format(date.getTime());
        @SuppressLint("SimpleDateFormat") String strDay = new SimpleDateFormat("EE").format(date.getTime());

        // run is widened to long before it is multiplied into centimeters, so 1500 becomes 150000
        // without int overflow for large values.
        String dayRun = Utils.getShortStringDistanceFromCm((long)vehicleDayRuns.run * 100L);

        int metersRun = mDataset.get(position).run;

        holder.dayDate = date;

        holder.textViewDayRun.setText(dayRun);
        holder.textViewDate.setText(strDate);

        TextViewCompat.setAutoSizeTextTypeWithDefaults(holder.textViewDate,
                TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);

        // Days of 1000 meters or more are shown in yellow, and shorter days in the standard text
        // color.
        if (metersRun >= 1000)
            holder.textViewDayRun.setTextColor(App.getInstance().getResources().getColor(R.color.battery_yellow));
        else
            holder.textViewDayRun.setTextColor(App.getInstance().getResources().getColor(R.color.app_standard_text_color));

        boolean isWeekend = false;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        holder.textViewWeekDay.setText(strDay);
        // Saturday and Sunday labels are shown in red, and all other days in the standard color.
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
            || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
            isWeekend = true;

        holder.textViewWeekDay.setTextColor(isWeekend ?
                App.getInstance().getResources().getColor(R.color.battery_red) :
                App.getInstance().getResources().getColor(R.color.app_standard_text_color));
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public interface MyClickListener {
        public void onItemClick(int position, View v);
    }
}
