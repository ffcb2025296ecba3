/*
 * RecyclerView adapter that shows one row per history day from a list of HistoryOneDayLoadedArray.
 * Each row shows the day's date label and distance, markers for refuels, drains and payments, and
 * a progress spinner or a received mark. Clicks are reported through one static MyClickListener
 * that every adapter instance shares. The row at selectedPosition is drawn in the selected state.
 */
package ru.dalbeza.project1.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;
import java.util.List;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.HistoryOneDayLoadedArray;
import ru.dalbeza.project1.util.DateHelper;
import ru.dalbeza.project1.util.Utils;

public class HistoryDaySelectRecycleViewAdapter extends
        RecyclerView.Adapter<HistoryDaySelectRecycleViewAdapter.DataObjectHolder> {

    /**
     * Read only while binding, so a changed value shows only after the affected rows are bound
     * again.
     */
    public int selectedPosition = 0;
    private List<HistoryOneDayLoadedArray> mDataset;
    private Context mContext;
    /**
     * Static, so the listener set last by any instance handles clicks for all instances; it must
     * be set before a row is clicked.
     */
    private static MyClickListener myClickListener;

    private static String LOG_TAG = "MyRecyclerViewAdapter";

    public static class DataObjectHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        TextView textViewWeekDayAndDate;
        TextView textViewDayRun;
        ColorStateList defaultDayRunColors;
        ProgressBar pbRun;
        ImageView ivRunRecieved;
        LinearLayout llDayBackground;
        public Date dayDate;
        ImageView ivAreDrains;
        ImageView ivAreRefuels;
        ImageView ivArePayments;

        public DataObjectHolder(View itemView) {
            super(itemView);
            textViewDayRun = (TextView) itemView.findViewById(R.id.dayRun);
            // Records the layout's original colours so a recycled row can return to them after
            // being painted yellow.
            defaultDayRunColors = textViewDayRun.getTextColors();
            textViewWeekDayAndDate = (TextView) itemView.findViewById(R.id.weekDayAndDate);
            itemView.setOnClickListener(this);
            pbRun = (ProgressBar) itemView.findViewById(R.id.pb_history_request);
            ivRunRecieved = (ImageView) itemView.findViewById(R.id.run_received);
            llDayBackground = (LinearLayout) itemView.findViewById(R.id.day_background);
            ivAreRefuels = (ImageView) itemView.findViewById(R.id.are_refuels);
            ivAreDrains = (ImageView) itemView.findViewById(R.id.are_drains);
            ivArePayments = (ImageView) itemView.findViewById(R.id.are_payments);
        }

        @Override
        public void onClick(View v) {
            // The adapter position is taken at click time, so it matches the row's current place
            // in the list.
            myClickListener.onItemClick(getAdapterPosition(), v);
        }
    }

    public void setOnItemClickListener(MyClickListener myClickListener) {
        HistoryDaySelectRecycleViewAdapter.myClickListener = myClickListener;
    }

    public HistoryDaySelectRecycleViewAdapter(List<HistoryOneDayLoadedArray> myDataset, Context context) {
        mDataset = myDataset;
        mContext = context;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_vehicle_day_run, parent, false);

        DataObjectHolder dataObjectHolder = new DataObjectHolder(view);
        return dataObjectHolder;
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {

        // Both branches are needed because recycled views keep their earlier selected state.
        if (position == selectedPosition) {
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }

        HistoryOneDayLoadedArray day = mDataset.get(position);
        Date date = day.date;
        // Run is multiplied by 100 to get centimetres; the cast to long comes first so a large run
        // such as 30,000,000 gives 3,000,000,000 without overflowing int.
        String strRun = Utils.getShortStringDistanceFromCm((long) day.run * 100);
        int intRun = mDataset.get(position).run;

        holder.dayDate = date;
        holder.textViewDayRun.setText(strRun);

        holder.ivAreRefuels.setVisibility(day.areRefuels ? View.VISIBLE : View.GONE);
        holder.ivAreDrains.setVisibility(day.areDrains ? View.VISIBLE : View.GONE);
        holder.ivArePayments.setVisibility(day.arePayments ? View.VISIBLE : View.GONE);

        TextViewCompat.setAutoSizeTextTypeWithDefaults(holder.textViewWeekDayAndDate,
                TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);

        // A run of 1000 or more is drawn yellow, and 999 keeps the default colours; the else
        // branch resets colours on recycled rows.
        if (intRun >= 1000) {
            holder.textViewDayRun.setTextColor(App.getInstance().getResources().getColor(R.color.battery_yellow));
        } else {
            holder.textViewDayRun.setTextColor(holder.defaultDayRunColors);
        }

        String niceDayName = DateHelper.getNiceDayName(mContext, date);

        holder.textViewWeekDayAndDate.setText(niceDayName);

        // A true result paints the date label red, and false uses the standard text colour.
        boolean itsWeekend = DateHelper.redColorForDate(date);
        holder.textViewWeekDayAndDate.setTextColor(itsWeekend ?
                App.getInstance().getResources().getColor(R.color.battery_red) :
                App.getInstance().getResources().getColor(R.color.app_standard_text_color));

        // The spinner and the received mark depend on separate flags, so both can show at once or
        // neither.
        holder.pbRun.setVisibility(day.requested ? View.VISIBLE : View.GONE);
        holder.ivRunRecieved.setVisibility(day.received ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        // Fails if the list passed to the constructor is null, because the size is read without a
        // check.
        return mDataset.size();
    }

    public interface MyClickListener {
        void onItemClick(int position, View v);
    }

}
