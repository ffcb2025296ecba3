/*
 * Supplies rows for a list of Sensor objects to an AdapterView, showing each sensor's name, its
 * displayed value and the time elapsed since that value's date. getView inflates a row only when
 * no recycled view is given, and keeps the row's TextViews in a ViewHolder stored as its tag so
 * reused rows skip the lookups. Every row reports itself disabled.
 */
package ru.dalbeza.project1.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.Sensor;
import ru.dalbeza.project1.util.DateHelper;

public class SensorAdapter extends BaseAdapter {

    private Context mContext;
    private List<Sensor> mSensors;
    private LayoutInflater mInflater;

    public SensorAdapter(Context context, List<Sensor> sensors) {
        mContext = context;
        mSensors = sensors;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mSensors.size();
    }

    @Override
    public Object getItem(int position) {
        return mSensors.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the position rather than the sensor.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for every position makes the rows non-clickable and unselectable.
        return false;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_sensor, parent, false);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.name);
            holder.value = convertView.findViewById(R.id.value);
            holder.valueDate = convertView.findViewById(R.id.tv_value_date);
            // Captured from the freshly inflated row so that a recycled row can be reset to the
            // layout's own colours when its sensor has no value.
            holder.defaultValueColors = holder.value.getTextColors();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Sensor sensor = mSensors.get(position);
        holder.name.setText(mSensors.get(position).getName());
        // A null displayed value shows the no-data text with no date and the default colour.
        holder.value.setTypeface(null, Typeface.NORMAL);
        if (sensor.getDisplayedValue() == null) {
            holder.value.setText(mContext.getString(R.string.no_data));
            holder.valueDate.setText("");
            holder.value.setTextColor(holder.defaultValueColors);
        } else {
            holder.value.setText(sensor.getDisplayedValue());
            String time = DateHelper.formatTimeElapsed(sensor.getDate());
            holder.valueDate.setText(time);
            // A sensor with a value shows in yellow. The check below switches to red bold only
            // when isAlarm is set and the numeric value is present and non-zero, so an alarm with
            // value 0 stays yellow.
            holder.value.setTextColor(mContext.getResources().getColor(R.color.battery_yellow));
        if (sensor.isAlarm() && sensor.getValue() != null && sensor.getValue() != 0) {
            holder.value.setTextColor(mContext.getResources().getColor(R.color.battery_red));
            holder.value.setTypeface(null, Typeface.BOLD);
        }
        }

        return convertView;
    }

    private static class ViewHolder {

        TextView name;
        TextView value;
        TextView valueDate;
        ColorStateList defaultValueColors;

    }
}
