/*
 * Builds list rows for tracking schedules, each showing "from start to finish", the localized
 * weekdays and a switch for the enabled state. Recycled rows are refilled from the item at their
 * position, and a switch the user flips reports that item's id and new state to the
 * TrackerIntervalListListener passed in. Rows whose interval is not editable have both the row and
 * the switch disabled.
 */
package ru.dalbeza.project1.ui.softtracker;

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
    /**
     * Receives switch changes from every row.
     */
    private TrackerIntervalListListener trackerIntervalListListener;

    public TrackerIntervalListAdapter(Context context,
                                      TrackerIntervalListListener trackerIntervalListListener) {
        // The layout id given to the superclass is the same one getView inflates, so both agree on
        // the row layout.
        super(context, R.layout.tracker_interval_list_item);
        mContext = context;
        this.trackerIntervalListListener = trackerIntervalListListener;
        mLayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates only when there is no row to reuse; a reused row keeps its old views, so every
        // field below is set again for the new item.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.tracker_interval_list_item, parent, false);
        }

        final TrackerInterval trackerInterval = getItem(position);

        TextView intervalTextView = (TextView) convertView
                .findViewById(R.id.interval);
        String interval = mContext.getString(R.string.from) + " " + trackerInterval.getStartTime()
                + " " + mContext.getString(R.string.to) + " " + trackerInterval.getFinishTime();
        intervalTextView.setText(interval);
        TextView weekDaysTextView = (TextView) convertView.findViewById(R.id.weekDays);
        weekDaysTextView.setText(trackerInterval.getLocalizedWeekDays());

        Switch scheduleSwitch = (Switch) convertView.findViewById(R.id.switch_schedule);
        // The switch is tagged with the schedule id so the row's control can be matched to its
        // schedule.
        scheduleSwitch.setTag(trackerInterval.getId());
        // detach the listener of a recycled row so setChecked does not report for the previous item
        scheduleSwitch.setOnCheckedChangeListener(null);
        scheduleSwitch.setChecked(trackerInterval.isEnabled());
        // The new listener captures this position's interval, so a flip reports its id, not that
        // of the row's earlier item.
        scheduleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                trackerIntervalListListener.onScheduleChanged(trackerInterval.getId(), b);
            }
        });

        // Both branches set the enabled state explicitly so a reused row never keeps the state of
        // its previous item.
        if (trackerInterval.isEditable()) {
            scheduleSwitch.setEnabled(true);
            convertView.setEnabled(true);
        } else {
            scheduleSwitch.setEnabled(false);
            convertView.setEnabled(false);
        }


        return convertView;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // INTERFACE TrackerIntervalListListener
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public interface TrackerIntervalListListener {
        /**
         * Called with the schedule id and the switch's new checked state each time the user flips
         * it.
         */
        void onScheduleChanged(int scheduleId, boolean state);
    }
}
