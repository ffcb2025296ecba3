/*
 * Renders each TrackerInterval as a row with its start and finish times, its localized week days
 * and an on/off switch. Toggling the switch passes the interval's id and the new state to the
 * listener given at construction. Rows that are not editable get a disabled switch and a disabled
 * row view.
 */
package ru.dalbeza.project1.ui.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.TrackerInterval;

public class TrackerIntervalListAdapter extends ArrayAdapter<TrackerInterval> {

    Context mContext;
    LayoutInflater mLayoutInflater;
    private TrackerIntervalListListener trackerIntervalListListener;

    public TrackerIntervalListAdapter(Context context, TrackerIntervalListListener trackerIntervalListListener) {
        super(context, R.layout.tracker_interval_list_item);
        mContext = context;
        this.trackerIntervalListListener = trackerIntervalListListener;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = mLayoutInflater.inflate(R.layout.tracker_interval_list_item, parent, false);
        final TrackerInterval trackerInterval = getItem(position);
        TextView textView = (TextView) convertView.findViewById(R.id.interval);
        // Joins the localized from and to words with the interval's start and finish times,
        // separated by spaces.
        textView.setText(mContext.getString(R.string.from) + " " + trackerInterval.getStartTime() +
                " " + mContext.getString(R.string.to) + " " + trackerInterval.getFinishTime());
        TextView weekDaysView = (TextView) convertView.findViewById(R.id.weekDays);
        weekDaysView.setText(trackerInterval.getLocalizedWeekDays());
        Switch onOff = (Switch) convertView.findViewById(R.id.switch_schedule);
        onOff.setTag(trackerInterval.getId());
        // A recycled view still holds the listener of the interval it showed before; clearing it
        // first keeps setChecked from reporting a change for the wrong id.
        onOff.setOnCheckedChangeListener(null);
        onOff.setChecked(trackerInterval.isEnabled());
        // The listener captures this row's interval, so the id it reports is the one currently
        // shown.
        onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                trackerIntervalListListener.onScheduleChanged(trackerInterval.getId(), isChecked);
            }
        });
        // Both branches set the state explicitly because a recycled view keeps whatever state the
        // previous interval left.
        if (trackerInterval.isEditable()) {
            onOff.setEnabled(true);
            convertView.setEnabled(true);
        } else {
            onOff.setEnabled(false);
            convertView.setEnabled(false);
        }
        return convertView;
    }

    public interface TrackerIntervalListListener {
        void onScheduleChanged(int id, boolean isChecked);
    }

}
