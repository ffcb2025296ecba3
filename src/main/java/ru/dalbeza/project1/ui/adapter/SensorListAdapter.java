/*
 * Binds a list of sensor conditions to rows of R.layout.view_sensor, looking up each condition's
 * sensor in the info map to choose its editor: a switch for digital sensors, or a comparison
 * spinner with a numeric field and unit for analog ones. Edits leave through three channels
 * supplied by the hosting activity. Switch and text changes go to SensorCallback, spinner
 * selections go to the activity's item-selected listener with the sensor id in the spinner tag,
 * and delete clicks go to the click listener with the condition in the button tag. Rows are
 * recycled through ViewHolder, so the switch and text listeners are detached before stored values
 * are written back into a row.
 */
package ru.dalbeza.project1.ui.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.Rule;
import ru.dalbeza.project1.models.Rule.SensorCondition;
import ru.dalbeza.project1.models.SensorInfo;
import ru.dalbeza.project1.ui.BaseActivity;

public class SensorListAdapter extends BaseAdapter {

    private AdapterView.OnItemSelectedListener mSpinnerListener;
    private LayoutInflater mInflater;
    private List<SensorCondition> sensorConditions;
    private Map<String, SensorInfo> mSensorsInfo;
    private View.OnClickListener mListener;
    /**
     * Labels in the spinner's order. A condition's type is mapped to one of these labels and
     * matched by text to find the selected index, so this array and getSensorTypeString must use
     * the same string resources.
     */
    private String[] spinnerData;
    private SensorCallback mCallback;
    private Context mContext;

    /**
     * The activity must implement both AdapterView.OnItemSelectedListener and SensorCallback, or
     * the casts below throw ClassCastException. The list and the map are held by reference, so the
     * caller's changes show up after notifyDataSetChanged.
     */
    public SensorListAdapter(List<Rule.SensorCondition> sensorConditions, Map<String, SensorInfo> sensorsInfo,
                             BaseActivity context, View.OnClickListener mListener) {
        this.sensorConditions = sensorConditions;
        this.mSensorsInfo = sensorsInfo;
        this.mListener = mListener;
        this.mSpinnerListener = (AdapterView.OnItemSelectedListener) context;
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mCallback = (SensorCallback) context;

        this.spinnerData = new String[]{
                App.getInstance().getApplicationContext().getString(R.string.sensor_type_more),
                App.getInstance().getApplicationContext().getString(R.string.sensor_type_less),
                App.getInstance().getApplicationContext().getString(R.string.sensor_type_equal),
                App.getInstance().getApplicationContext().getString(R.string.sensor_type_not_equal),
                App.getInstance().getApplicationContext().getString(R.string.sensor_type_equal_or_more),
                App.getInstance().getApplicationContext().getString(R.string.sensor_type_equal_or_less)
        };
    }
    /**
     * Receives edits keyed by sensor id: the boolean form comes from digital switches, the long
     * form from analog value fields, where an empty field is reported as 0.
     */
    public interface SensorCallback {
        void onSensorChanged(String sensor, boolean isOn);
        void onSensorChanged(String sensor, long value);
    }

    @Override
    public int getCount() {
        return sensorConditions.size();
    }

    @Override
    public SensorCondition getItem(int position) {
        return sensorConditions.get(position);
    }


    @Override
    public long getItemId(int position) {
        // Rows are identified by list index, so ids shift when conditions are removed or
        // reordered.
        return position;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Views are looked up once per inflated row and cached in the tag. The delete listener is
        // attached here because it does not depend on the row's data.
        if (view == null) {
            view = mInflater.inflate(R.layout.view_sensor, viewGroup, false);
            holder = new ViewHolder();
            holder.sensorName = (TextView) view.findViewById(R.id.sensor_name);
            holder.btnDelete = view.findViewById(R.id.delete_btn);
            holder.btnDelete.setOnClickListener(mListener);
            holder.spinner = (Spinner) view.findViewById(R.id.sensor_spinner);
            holder.sensorValue = (EditText) view.findViewById(R.id.sensor_value_et);
            holder.sensorUnit = (TextView) view.findViewById(R.id.sensor_unit);
            holder.analogSensorView = (View) view.findViewById(R.id.analog_sensor_view);
            holder.aSwitch = (Switch) view.findViewById(R.id.digital_sensor_view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final SensorCondition sensorCondition = sensorConditions.get(pos);
        // The name, type and unit all come from this map entry, so the map must hold an entry for
        // every condition's sensor id.
        SensorInfo sensorInfo = mSensorsInfo.get(sensorCondition.getSensor());
        holder.sensorName.setText(sensorInfo.getName());
        // The delete listener is shared by all rows and finds the condition to remove through this
        // tag.
        holder.btnDelete.setTag(sensorCondition);
        if (sensorInfo.getType().equals(SensorCondition.SENSOR_CONDITION_TYPE_DIGITAL)) {
            holder.aSwitch.setVisibility(View.VISIBLE);
            // Clearing the listener before setChecked keeps a recycled row's old listener, which
            // is bound to another sensor, from reporting this stored value as a user change.
            holder.aSwitch.setOnCheckedChangeListener(null);
            // A stored value of 1 means on; any other value shows the switch off.
            holder.aSwitch.setChecked(sensorCondition.getValue() == 1);
            holder.analogSensorView.setVisibility(View.GONE);
            holder.aSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    mCallback.onSensorChanged(sensorCondition.getSensor(), b);
                }
            });
        } else {
            // Types other than digital and analog fall through both branches, which leaves the
            // views' visibility as inflated or as a recycled row left it.
            if (sensorInfo.getType().equals(SensorCondition.SENSOR_CONDITION_TYPE_ANALOG)) {
                holder.aSwitch.setVisibility(View.GONE);
                holder.analogSensorView.setVisibility(View.VISIBLE);
                //Creating the ArrayAdapter instance having the condition types
                ArrayAdapter aa = new ArrayAdapter(
                        mContext, android.R.layout.simple_spinner_item, spinnerData);
                aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                //Setting the ArrayAdapter data on the Spinner
                holder.spinner.setAdapter(aa);
                // The type code is turned into its label and searched for in spinnerData. For
                // example, SENSOR_TYPE_LESS gives the sensor_type_less label at index 1. A code
                // with no label is returned unchanged, matches nothing, and no selection is set.
                String sensorType = getSensorTypeString(sensorCondition.getType());
                for (int i = 0; i < spinnerData.length; i ++) {
                    if (spinnerData[i].equals(sensorType)) {
                        holder.spinner.setSelection(i);
                        break;
                    }
                }
                holder.spinner.setOnItemSelectedListener(mSpinnerListener);
                // The shared spinner listener reads this tag to learn which sensor the chosen
                // comparison belongs to.
                holder.spinner.setTag(sensorCondition.getSensor());
                holder.sensorUnit.setText(sensorInfo.getUnit());
                // The previous watcher captured another row's condition, so removing it stops
                // edits here from being reported under that sensor.
                if (holder.textWatcher != null) {
                    holder.sensorValue.removeTextChangedListener(holder.textWatcher);
                }
                holder.textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        if (charSequence.toString().length() > 0) {
                            mCallback.onSensorChanged(sensorCondition.getSensor(), Long.parseLong(charSequence.toString()));
                        } else {
                            mCallback.onSensorChanged(sensorCondition.getSensor(), 0L);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }

                };
                holder.sensorValue.addTextChangedListener(holder.textWatcher);
                // -1 marks a value never set, so the field is cleared without reporting. Setting text fires
                // the watcher above, which reports the stored value back.
                if (sensorCondition.getValue() != -1) {
                    holder.sensorValue.setText(String.valueOf(sensorCondition.getValue()));
                } else {
                    holder.sensorValue.removeTextChangedListener(holder.textWatcher);
                    holder.sensorValue.setText("");
                    holder.sensorValue.addTextChangedListener(holder.textWatcher);
                }
            }
        }
            return view;

    }

    /**
     * Maps a condition type code to the same localized label used in spinnerData, so the lookup in
     * getView can find its index.
     */
    private String getSensorTypeString(String type) {
        if (type.equals(SensorCondition.SENSOR_TYPE_EQUAL)) {
            return mContext.getString(R.string.sensor_type_equal);
        } else if (type.equals(SensorCondition.SENSOR_TYPE_EQUAL_OR_LESS)) {
            return mContext.getString(R.string.sensor_type_equal_or_less);
        } else if (type.equals(SensorCondition.SENSOR_TYPE_EQUAL_OR_MORE)) {
            return mContext.getString(R.string.sensor_type_equal_or_more);
        } else if (type.equals(SensorCondition.SENSOR_TYPE_LESS)) {
            return mContext.getString(R.string.sensor_type_less);
        } else if (type.equals(SensorCondition.SENSOR_TYPE_MORE)) {
            return mContext.getString(R.string.sensor_type_more);
        } else if (type.equals(SensorCondition.SENSOR_TYPE_NOT_EQUAL)) {
            return mContext.getString(R.string.sensor_type_not_equal);
        } else return type;

    }

    /**
     * Views of one row, plus the text watcher currently attached to its value field, kept so that
     * the next bind can remove it.
     */
    static public class ViewHolder {
        TextView sensorName;
        View btnDelete;
        Spinner spinner;
        EditText sensorValue;
        TextView sensorUnit;
        View analogSensorView;
        Switch aSwitch;
        TextWatcher textWatcher;
    }
}
