/*
 * Lets the user create or edit one notification rule for a single vehicle and save it to the
 * server. onCreate reads the vehicle id and rule id from the intent, loads the cached rules,
 * sensor info and server contacts, then either picks the matching cached rule or builds a new one.
 * The fill* methods render each condition section and the recipient lists from mSelectedRule.
 * Click, spinner, dialog and callback handlers change that same Rule object in place, and the
 * needShow* flags record which condition sections are active. Before the unsaved-changes check and
 * before saving, the init* methods copy the edit-field values into the rule. A save runs
 * SetRuleLoader, and after a successful save the rules are reloaded through ApiServiceConnection
 * and the screen closes.
 */
package ru.dalbeza.project1.ui.object.rule;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.controller.api.ApiServiceConnection;
import ru.dalbeza.project1.controller.loader.SetRuleLoader;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Cache;
import ru.dalbeza.project1.models.Geozone;
import ru.dalbeza.project1.models.Rule;
import ru.dalbeza.project1.models.Rule.DataAbsenceCondition;
import ru.dalbeza.project1.models.Rule.PositionAbsenceCondition;
import ru.dalbeza.project1.models.Rule.SensorCondition;
import ru.dalbeza.project1.models.Rule.Subscription;
import ru.dalbeza.project1.models.Rule.TimeCondition;
import ru.dalbeza.project1.models.SensorInfo;
import ru.dalbeza.project1.models.ServerContact;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.adapter.CustomArrayAdapter;
import ru.dalbeza.project1.ui.adapter.SensorListAdapter;
import ru.dalbeza.project1.ui.dialogs.AddEmailDialog;
import ru.dalbeza.project1.ui.dialogs.AddPhoneDialog;
import ru.dalbeza.project1.ui.dialogs.CustomDialog;
import ru.dalbeza.project1.ui.dialogs.TimePickerFragmentDialog;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.UiUtil;
import ru.dalbeza.project1.util.Utils;

public class RuleActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, AddPhoneDialog.AddPhoneListener,
        AddEmailDialog.AddEmailListener, SensorListAdapter.SensorCallback,
        TimePickerFragmentDialog.TimePickerCallback, LoaderManager.LoaderCallbacks {

    /**
     * Rule id from the intent extra; -1 means no id was passed and a new rule is built instead.
     */
    private long ruleId;
    /**
     * Vehicle id from the "vehicle_id" extra (-1 if absent). It keys every cache lookup, becomes
     * the object id of a new rule and is passed to each rules reload.
     */
    private int mVehicleId;
    /**
     * Localized labels for the four zone event types. Their order (incoming, outgoing, in zone,
     * out of zone) must match zoneEventKeys in fillZones and the indexes into
     * Rule.ZoneCondition.zoneEventTypeKeys, because spinner positions 0–3 are used directly as
     * indexes into those arrays.
     */
    private String[] zoneEventTypes;
    /**
     * Set to true by onGeozonesLoaded. After that, fillZones stops requesting geozones when a zone
     * id is still unknown, so a load that doesn't supply the zone cannot trigger an endless
     * load-and-refill cycle.
     */
    private boolean geozonesLoaded = false;

    private Vehicle mVehicle;
    /**
     * The rule being edited. For an existing rule it is the instance taken from mRules. Every
     * handler, dialog and init* method writes to this object, and its JSON is both the save
     * payload and the unsaved-changes comparison value.
     */
    private Rule mSelectedRule;
    private ApiServiceConnection mApiServiceConnection;
    private List<Rule> mRules;
    /**
     * Sensor info keyed by sensor number. Sensor conditions store that number
     * (createSensorCondition), so removing a condition's sensor from a copy of this map leaves
     * exactly the sensors that can still be added.
     */
    private Map<String, SensorInfo> mSensorsInfo;
    /**
     * Server-side contacts keyed by contact id. The subscription's phone and email id lists are
     * resolved through this map to get their display values.
     */
    private Map<Integer, ServerContact> mServerContacts;
    /**
     * Alert icon in the action bar. It stays null until onCreateOptionsMenu runs, which is why the
     * service callbacks check it before showing or hiding it.
     */
    private MenuItem mItemAlert;

    /**
     * Text taken from the last connection failure. It is shown only when the user taps the alert
     * menu item, and only if it isn't empty.
     */
    private String mAlertMessage;
    /**
     * Horizontal shake played on a condition row when that row's required number field is empty at
     * save time.
     */
    private Animation shakeAnimation;

    private View deleteMotionStart;
    private View deleteSpeed;
    private View deleteDayPeriod;
    private View deleteNoData;
    private View deleteNoCoordinate;
    private View deleteGeozone;
    private View deleteSensors;
    private Spinner speedCondition;
    private TextView fromTime;
    private TextView toTime;
    private TextView addGeozone;
    private TextView addSensor;
    private EditText selectedSpeedET;
    private EditText noDataET;
    private EditText noPositionET;
    private ListView geozoneLV;
    private Spinner zoneEventType;
    private ListView sensorsLV;
    private TextView addCondition;

    private Switch toMyApp;
    private Switch toMyPhone;
    private Switch toMyEmail;
    private ListView phoneIdsLV;
    private ListView phonesLV;
    private ListView emailIdsLV;
    private ListView emailsLV;
    private TextView addPhone;
    private TextView addEmail;

    /**
     * True means the condition section is active: it is shown, it is kept in the rule by the init*
     * methods and it is absent from the add-condition dialog. The flags start true so an existing
     * rule can show everything. During onCreate, fill methods clear the flag of each empty
     * condition, and createNewRule clears all seven.
     */
    private Boolean needShowMotionStartCondition = true;
    private Boolean needShowSpeedCondition = true;
    private Boolean needShowDayPeriodCondition = true;
    private Boolean needShowDataAbsenceCondition = true;
    private Boolean needShowPositionAbsenceCondition = true;
    private Boolean needShowZoneCondition = true;
    private Boolean needShowSensorsCondition = true;

    /**
     * True only during the first fillData in onCreate. Afterwards, fill methods called from
     * handlers only update views and leave the flags alone, so a section the user has just added
     * but left empty stays active.
     */
    private boolean needUpdateFlagsInFillMethods = true;
    /**
     * Ensures fillZones sets the zone event spinner's adapter only once. fillZones runs again
     * after every add or remove, and replacing the adapter each time would lose the user's spinner
     * choice.
     */
    private boolean firstZoneStart = true;

    /**
     * Counters for temporary ids given to new sensor and zone conditions. Pre-decrement makes the
     * first new sensor -2 and the next -3. Sensor removal in fillSensors matches conditions by
     * this id.
     */
    private int mSensorId = -1;
    private int mGeozoneId = -1;
    private String ruleCache; // правило в JSON на момент открытия, для проверки несохранённых изменений
    /**
     * Set to true only after the server accepts a save. It marks the next rules reload as
     * belonging to that save, so the service callbacks close the progress dialog and, on success,
     * finish the screen.
     */
    private boolean needStopProgressBar = false;
    /**
     * Pre-decremented id for a speed condition created in initSpeedCondition; the first one is -2.
     */
    private int speedCounterId = -1;
    private int dataAbsenceCounter = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_rule);
        actionBarWithBackButton(true);
        prepareViews();

        // Moves 10 px along X. CycleInterpolator(10) repeats the move 10 times within the 1000 ms
        // duration, giving a 100 ms back-and-forth shake.
        shakeAnimation = new TranslateAnimation(0, 10, 0, 0);
        shakeAnimation.setInterpolator(new CycleInterpolator(10));
        shakeAnimation.setDuration(1000);

        zoneEventTypes = new String[]{getString(R.string.incoming), getString(R.string.outgoing),
                getString(R.string.in_zone), getString(R.string.out_of_zone)};

        mApiServiceConnection = createApiServiceConnection();
        // Views must already be bound by prepareViews, because the fill methods called below use
        // those fields directly.
        mVehicleId = getIntent().getIntExtra("vehicle_id", -1);
        mVehicle = Vehicle.get(getContentResolver(), mVehicleId);
        // Rules, sensor info and contacts come from local caches only; none of them are fetched
        // from the server here.
        mRules = Cache.getRuleListFromCache(getContentResolver(), mVehicleId);
        mSensorsInfo = Cache.getSensorsInfoFromCache(getContentResolver(), mVehicleId);
        mServerContacts = Cache.getServerContactsFromCache(mVehicleId);

        ruleId = getIntent().getLongExtra(Rule.BUNDLE_RULE_ID, -1);

        // Linear search by id; the first cached rule with a matching id becomes the rule edited.
        if (ruleId != -1) {
            for (int i = 0; i < mRules.size(); i++) {
                if (mRules.get(i).getId() == ruleId) {
                    mSelectedRule = mRules.get(i);
                    break;
                }
            }
        } else {
            createNewRule();
        }

        // needUpdateFlagsInFillMethods is still true here, so each empty condition both hides its
        // section and clears its needShow flag.
        fillData();

        // The snapshot is taken after initDataMask has normalized the rule in the same way
        // hasUnsavedChanges will later, for example by turning inactive sections into empty lists.
        // As a result, an untouched rule compares equal to its snapshot.
        ruleCache = initDataMask();
        // From here on, fill methods only redraw views, and the needShow flags change only through
        // explicit add and delete actions.
        needUpdateFlagsInFillMethods = false;
        checkAddConditionButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service is bound while the screen is visible and unbound in onPause, so load
        // callbacks only arrive between onResume and onPause.
        mApiServiceConnection.bindService();
        UiUtil.hideKeyboard(RuleActivity.this, selectedSpeedET);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mApiServiceConnection != null) {
            mApiServiceConnection.unbindService();
        }
    }

    @Override
    public void onClick(View v) {
        // Every click closes the keyboard first. This includes clicks on the recipient switches,
        // which have no case below.
        UiUtil.hideKeyboard(this);

        switch (v.getId()) {
            case R.id.delete_motion_start_condition:
                // A delete button clears both the flag and the model value. Clearing the flag
                // keeps initDataMask from putting the condition back; clearing the model drops it
                // from the JSON.
                needShowMotionStartCondition = false;
                mSelectedRule.setMotionStart(false);
                hideMotionStartCondition();
                break;
            case R.id.delete_speed:
                needShowSpeedCondition = false;
                mSelectedRule.setSpeedConditions(null);
                // The field text is cleared too, so re-adding the speed section starts empty and
                // initSpeedCondition doesn't rebuild the old value from the field.
                selectedSpeedET.getText().clear();
                hideSpeedCondition();
                break;
            case R.id.delete_day_period:
                needShowDayPeriodCondition = false;
                mSelectedRule.setTimeConditions(null);
                hideDayPeriodCondition();
                break;
            case R.id.delete_no_data:
                needShowDataAbsenceCondition = false;
                mSelectedRule.setDataAbsenceConditions(null);
                // As with speed, the minutes field is emptied so a later re-add doesn't restore
                // the deleted value.
                noDataET.getText().clear();
                hideDataAbsenceCondition();
                break;
            case R.id.delete_no_coordinate:
                needShowPositionAbsenceCondition = false;
                mSelectedRule.setPositionAbsenceConditions(null);
                noPositionET.getText().clear();
                hidePositionAbsenceCondition();
                break;
            case R.id.from_time: {
                // The picker is seeded from the label's "HH:mm" text; for example, "09:00" splits
                // into hour 9 and minute 0. Tag 0 tells onTimeSelected to update the start time
                // and tag 1 the end time.
                String[] time = ((TextView)v).getText().toString().split(":");
                int hour = Integer.parseInt(time[0]);
                int minute = Integer.parseInt(time[1]);
                TimePickerFragmentDialog dialog = TimePickerFragmentDialog.newInstance(0, hour, minute);
                dialog.show(getSupportFragmentManager(), "TimePicker");
                break;
            }
            // Same as from_time, but with tag 1 so the chosen time becomes the end of the period.
            case R.id.to_time: {
                String[] time = ((TextView)v).getText().toString().split(":");
                int hour = Integer.parseInt(time[0]);
                int minute = Integer.parseInt(time[1]);
                TimePickerFragmentDialog dialog = TimePickerFragmentDialog.newInstance(1, hour, minute);
                dialog.show(getSupportFragmentManager(), "TimePicker");
                break;
            }
            case R.id.add_geozone:
                showAddGeozoneDialog();
                break;
            case R.id.delete_condition_geozone:
                needShowZoneCondition = false;
                // Drops every zone condition at once. There is no separate per-zone delete here;
                // single zones are removed through the list rows in fillZones.
                mSelectedRule.setZoneConditions(null);
                hideZoneCondition();
                break;
            case R.id.add_sensor:
                showAddSensorDialog();
                break;
            case R.id.delete_condition_sensors:
                needShowSensorsCondition = false;
                mSelectedRule.setSensorConditions(null);
                hideSensorCondition();
                break;
            case R.id.add_condition:
                showAddConditionDialog();
                break;
            case R.id.add_phone:
                showAddPhoneDialog();
                break;
            case R.id.add_email:
                showAddEmailDialog();
                break;
        }

        // Runs after every click, because deleting a section may re-enable the add-condition
        // button.
        checkAddConditionButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        UiUtil.hideKeyboard(this);

        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.app_color));
        ((TextView) parent.getChildAt(0)).setTextSize(14);

        switch (parent.getId()) {
            // The spinner's tag holds the sensor number, and the position indexes
            // Rule.SensorCondition.sensorKeys. Only the first condition for that sensor is
            // updated.
            case R.id.sensor_spinner:
                String sensor = (String) parent.getTag();
                for (int i = 0; i < mSelectedRule.getSensorConditions().size(); i++) {
                    if (mSelectedRule.getSensorConditions().get(i).getSensor().equals(sensor)) {
                        mSelectedRule.getSensorConditions().get(i).setType(Rule.SensorCondition.sensorKeys[position]);
                        break;
                    }
                }
                break;
            // A single spinner controls the event type for all zone conditions, so every zone
            // condition takes the selected key. With no zone conditions, the method returns
            // without changing anything.
            case R.id.zone_event_type:
                if (mSelectedRule.getZoneConditions() == null || mSelectedRule.getZoneConditions().size() == 0) {
                    return;
                }

                for (int i = 0; i < mSelectedRule.getZoneConditions().size(); i++) {
                    mSelectedRule.getZoneConditions().get(i).setEventType(Rule.ZoneCondition.zoneEventTypeKeys[position]);
                }
                break;

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private void fillData() {
        // The speed_condition spinner also calls onItemSelected but has no case there; its choice
        // is read in initSpeedCondition instead.
        fillMotionStartData();
        fillSpeedData();
        fillDayPeriodData();
        fillDataAbsence();
        fillPositionAbsence();
        fillZones();
        fillSensors();

        // Subscriptions are filled last. Each subscription method reads index 0 of the
        // subscription list, so the rule must have at least one subscription.
        fillSubscriptions();
    }

    /**
     * Every needShow flag starts false, so all sections are hidden and all of them appear in the
     * add-condition dialog. The new rule targets this vehicle, is enabled, and gets one
     * subscription to the app client of the current user, which the subscription methods need at
     * index 0.
     */
    private void createNewRule() {
        needShowMotionStartCondition = false;
        needShowSpeedCondition = false;
        needShowDayPeriodCondition = false;
        needShowDataAbsenceCondition = false;
        needShowPositionAbsenceCondition = false;
        needShowZoneCondition = false;
        needShowSensorsCondition = false;

        mSelectedRule = new Rule();
        mSelectedRule.setObjectIdType(Rule.OBJECT_ID_TYPE_VEHICLE);
        mSelectedRule.setObjectId(mVehicleId);
        mSelectedRule.setEnabled(true);
        mSelectedRule.setSubscriptions(new ArrayList<Subscription>());
        Subscription subscription = new Subscription();
        subscription.setToAppClient(true);
        subscription.setOperatorId(Account.getUserId());
        mSelectedRule.getSubscriptions().add(subscription);
    }

    private void fillMotionStartData() {
        // A rule without motion start hides its row. The flag is cleared only during the first
        // fill in onCreate.
        if (!mSelectedRule.isMotionStart()) {
            findViewById(R.id.motion_start).setVisibility(View.GONE);
            if (needUpdateFlagsInFillMethods) {
                needShowMotionStartCondition = false;
                hideMotionStartCondition();
            }
        } else {
            findViewById(R.id.motion_start).setVisibility(View.VISIBLE);
        }
    }

    private void fillSpeedData() {
        // The adapter is rebuilt on every call. Position 0 is the "more" label and position 1 the
        // "less" label, and initSpeedCondition relies on that order when it reads the selected
        // item id.
        String[] speedTypes = {getString(R.string.speed_type_more), getString(R.string.speed_type_less)};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, speedTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        speedCondition.setAdapter(adapter);

        List<Rule.SpeedCondition> speedConditionList = mSelectedRule.getSpeedConditions();
        if (speedConditionList == null || speedConditionList.size() == 0) {
            findViewById(R.id.speed).setVisibility(View.GONE);
            if (needUpdateFlagsInFillMethods) {
                needShowSpeedCondition = false;
                hideSpeedCondition();
            }
        } else {
            findViewById(R.id.speed).setVisibility(View.VISIBLE);
            // Only the first speed condition is shown. Its key is mapped to a label, and that
            // label picks the position: SPEED_TYPE_MORE gives the "more" label and position 0, and
            // any other label, including an unknown key returned unchanged, gives position 1.
            String speedType = getSpeedTypeString(speedConditionList.get(0).getType());
            if (speedTypes[0].equals(speedType)) {
                speedCondition.setSelection(0);
            } else {
                speedCondition.setSelection(1);
            }
            speedCondition.setPrompt(speedType);
            selectedSpeedET.setText(String.valueOf(speedConditionList.get(0).getValue()));
        }
    }

    private void fillDayPeriodData() {
        List<TimeCondition> timeConditionList = mSelectedRule.getTimeConditions();
        if (timeConditionList != null && timeConditionList.size() > 0) {
            findViewById(R.id.day_period).setVisibility(View.VISIBLE);
            // Only the first time condition is displayed. Hours and minutes are padded to two
            // digits, so 9 and 5 become "09:05".
            Rule.TimeCondition condition = timeConditionList.get(0);

            String hourFrom = getTimeValueAsString(condition.getHoursFrom());
            String minuteFrom = getTimeValueAsString(condition.getMinutesFrom());
            fromTime.setText(hourFrom + ":" + minuteFrom);

            String hourTo = getTimeValueAsString(condition.getHoursTo());
            String minuteTo = getTimeValueAsString(condition.getMinutesTo());
            toTime.setText(hourTo + ":" + minuteTo);
        } else {
            findViewById(R.id.day_period).setVisibility(View.GONE);
            if (needUpdateFlagsInFillMethods) {
                hideDayPeriodCondition();
                needShowDayPeriodCondition = false;
            }
            // Defaults are written even when the section is hidden, because opening a picker
            // parses these labels. They match the 9:00–18:00 condition created by
            // showDayPeriodCondition.
            fromTime.setText("09:00");
            toTime.setText("18:00");
        }
    }

    @Override
    public void onTimeSelected(int tag, int hour, int minute) {
        // If no time condition exists yet, a blank one is created, and only the half matching the
        // tag is set from the picker.
        if (mSelectedRule.getTimeConditions() == null) {
            mSelectedRule.setTimeConditions(new ArrayList<TimeCondition>());
            TimeCondition timeCondition = new TimeCondition();
            mSelectedRule.getTimeConditions().add(timeCondition);
        }

        TimeCondition condition = mSelectedRule.getTimeConditions().get(0);
        // Tag 0 comes from the from_time click and tag 1 from the to_time click; any other tag
        // changes nothing.
        switch (tag) {
            case 0:
                condition.setHoursFrom(hour);
                condition.setMinutesFrom(minute);
                fromTime.setText(getTimeValueAsString(hour) + ":" + getTimeValueAsString(minute));
                break;
            case 1:
                condition.setHoursTo(hour);
                condition.setMinutesTo(minute);
                toTime.setText(getTimeValueAsString(hour) + ":" + getTimeValueAsString(minute));
                break;
        }
    }

    /**
     * Pads single-digit values with a leading zero, so 7 becomes "07" and 12 stays "12".
     */
    private String getTimeValueAsString(int value) {
        String result = String.valueOf(value);
        if (value < 10) result = "0" + value;
        return result;
    }

    private void fillDataAbsence() {
        List<DataAbsenceCondition> dataAbsenceConditions = mSelectedRule.getDataAbsenceConditions();
        // Only the first data-absence condition is shown; its minutes go into the text field,
        // which initDataAbsenceCondition later reads back.
        if (dataAbsenceConditions != null && dataAbsenceConditions.size() > 0) {
            findViewById(R.id.no_data).setVisibility(View.VISIBLE);
            Rule.DataAbsenceCondition condition = dataAbsenceConditions.get(0);
            noDataET.setText(String.valueOf(condition.getMinutes()));
        } else {
            findViewById(R.id.no_data).setVisibility(View.GONE);
            if (needUpdateFlagsInFillMethods) {
                hideDataAbsenceCondition();
                needShowDataAbsenceCondition = false;
            }
        }
    }

    private void fillPositionAbsence() {
        List<PositionAbsenceCondition> positionAbsenceConditions = mSelectedRule.getPositionAbsenceConditions();
        // Same pattern as data absence: the first condition's minutes are shown, and the field is
        // the value read back at save time.
        if (positionAbsenceConditions != null && positionAbsenceConditions.size() > 0) {
            findViewById(R.id.no_position).setVisibility(View.VISIBLE);
            Rule.PositionAbsenceCondition condition = positionAbsenceConditions.get(0);
            noPositionET.setText(String.valueOf(condition.getMinutes()));
        } else {
            findViewById(R.id.no_position).setVisibility(View.GONE);
            if (needUpdateFlagsInFillMethods) {
                hidePositionAbsenceCondition();
                needShowPositionAbsenceCondition = false;
            }
        }
    }

    private void fillZones() {
        // Geozones are read from the content resolver on every call, so zones loaded by
        // onGeozonesLoaded show up on the next fill.
        Map<Integer, Geozone> geozonesMap = Geozone.getGeozonesAsMap(getContentResolver());

        if (firstZoneStart) {
            // The adapter is set only on the first call, so the user's event-type choice survives
            // later refills.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, zoneEventTypes);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            zoneEventType.setAdapter(adapter);
            firstZoneStart = false;
        }

        List<Rule.ZoneCondition> zoneConditionList = mSelectedRule.getZoneConditions();
        if (zoneConditionList != null && zoneConditionList.size() > 0) {
            geozoneLV.setVisibility(View.VISIBLE);
            findViewById(R.id.condition_geozone).setVisibility(View.VISIBLE);
            List<Geozone> geozones = new ArrayList<>();
            // Every zone condition must resolve to a known geozone. If any id is missing, a
            // geozone load is requested (once only, guarded by geozonesLoaded) and the section
            // stays hidden until onGeozonesLoaded calls this method again.
            for (int i = 0; i < zoneConditionList.size(); i++) {
                Rule.ZoneCondition condition = zoneConditionList.get(i);
                if (geozonesMap.containsKey(condition.getZoneId())) {
                    geozones.add(geozonesMap.get(condition.getZoneId()));
                } else {
                    if (!geozonesLoaded) {
                        mApiServiceConnection.loadGeozones(0);
                    }
                    findViewById(R.id.condition_geozone).setVisibility(View.GONE);
                    geozoneLV.setVisibility(View.GONE);
                    return;
                }
            }

            if (geozones.size() == 0) {
                geozoneLV.setVisibility(View.GONE);
                return;
            } else {
                geozoneLV.setVisibility(View.VISIBLE);
            }

            // Each row's tag holds its Geozone. Clicking removes the first condition with that
            // zone id and redraws. Because flags are no longer updated after onCreate, removing
            // the last zone leaves the section header visible so zones can be added again.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Geozone geozone = (Geozone) v.getTag();
                    for (int i = 0; i < mSelectedRule.getZoneConditions().size(); i++) {
                        if (mSelectedRule.getZoneConditions().get(i).getZoneId() == geozone.getId()) {
                            mSelectedRule.getZoneConditions().remove(i);
                            fillZones();
                            break;
                        }
                    }
                }
            };

            // Display names, in the same order as geozones, so row i shows the name of geozone i
            // and carries it as its tag.
            List<String> keys = new ArrayList<>(geozones.size());
            for (int i = 0; i < geozones.size(); i++) {
                keys.add(geozones.get(i).getDisplayName());
            }
            CustomArrayAdapter<Geozone> cusAdapter = new CustomArrayAdapter<>(
                    keys, geozones, onClickListener, getLayoutInflater(),
                    R.layout.view_textview_with_imageview);
            geozoneLV.setAdapter(cusAdapter);
            UiUtil.setListViewHeightBasedOnChildren(geozoneLV);

            // Event keys in the same order as the zoneEventTypes labels, so index i maps a spinner
            // position to its key.
            String[] zoneEventKeys = {Rule.ZoneCondition.INCOMING, Rule.ZoneCondition.OUTGOING,
                    Rule.ZoneCondition.IN_ZONE, Rule.ZoneCondition.OUT_OF_ZONE};

            // Selects the spinner position matching the first condition's event type. If nothing
            // matches, the current selection is kept.
            for (int i = 0; i < zoneEventTypes.length; i++) {
                if (zoneEventKeys[i].equals(mSelectedRule.getZoneConditions().get(0).getEventType())) {
                    zoneEventType.setSelection(i);
                    break;
                }
            }

        } else {
            geozoneLV.setVisibility(View.GONE);
            if (needUpdateFlagsInFillMethods) {
                needShowZoneCondition = false;
                hideZoneCondition();
            }
            // With no zones but an active section, the header stays visible so the user can add a
            // zone.
            if (needShowZoneCondition) {
                findViewById(R.id.condition_geozone).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.condition_geozone).setVisibility(View.GONE);
            }
        }

        // Runs after every branch except the early returns, so the add button reflects the zones
        // currently in the rule.
        checkAddZoneButtonOnEnabled();
    }

    /**
     * Offered when no geozones exist at all. Confirming puts the app into geozone-add mode with no
     * selected vehicle (-1) and starts VehicleListActivity. Because the intent uses NEW_TASK |
     * CLEAR_TASK, the current task, including this screen and its unsaved edits, is cleared.
     */
    private void createGeozoneDialog() {
        CustomDialog.OnClickListener onClickListener = new CustomDialog.OnClickListener() {
            @Override
            public void onClick(CustomDialog dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        AppSettings.setGeozoneMode(RuleActivity.this, AppSettings.GeozoneMode.Add);
                        AppSettings.setSelectedVehicleId(RuleActivity.this, -1);
                        Intent intent = new Intent(RuleActivity.this, VehicleListActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        dialog.dismiss();
                        break;
                }
            }
        };
        CustomDialog dialog = UiUtil.createCustomDialog(this);
        dialog.setPositiveButton(getString(R.string.create), onClickListener);
        dialog.setNegativeButton(getString(R.string.cancel), onClickListener);
        dialog.setNegativeButtonVisible(true);
        dialog.setMessage(getString(R.string.you_have_not_geozone));
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.AlertDialogTheme);
        dialog.show(getSupportFragmentManager(), "custom_dialog_fragment");
    }

    private void fillSensors() {
        List<SensorCondition> sensorConditions = mSelectedRule.getSensorConditions();

        if (sensorConditions != null && sensorConditions.size() > 0) {
            findViewById(R.id.condition_sensors).setVisibility(View.VISIBLE);
            sensorsLV.setVisibility(View.VISIBLE);
            // Each row's tag holds its SensorCondition. Removal matches by condition id, which is
            // the temporary negative id for conditions added in this session, and then redraws the
            // list.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SensorCondition sensorCondition = (SensorCondition) v.getTag();
                    for (int i = 0; i < mSelectedRule.getSensorConditions().size(); i++) {
                        if (mSelectedRule.getSensorConditions().get(i).getId() == sensorCondition.getId()) {
                            mSelectedRule.getSensorConditions().remove(i);
                            fillSensors();
                            break;
                        }
                    }
                }
            };
            // The adapter gets the rule's own condition list, the sensor info used for display,
            // and this activity as the SensorCallback. Value edits in the rows therefore come back
            // through onSensorChanged.
            SensorListAdapter adapter = new SensorListAdapter(
                    mSelectedRule.getSensorConditions(), mSensorsInfo, this, onClickListener);
            sensorsLV.setAdapter(adapter);
            UiUtil.setListViewHeightBasedOnChildren(sensorsLV);

        } else {
            if (needUpdateFlagsInFillMethods) {
                hideSensorCondition();
                needShowSensorsCondition = false;
            }

            // An active section with no sensors keeps its header visible so a sensor can be added.
            if (needShowSensorsCondition) {
                findViewById(R.id.condition_sensors).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.condition_sensors).setVisibility(View.GONE);
            }
            sensorsLV.setVisibility(View.GONE);
        }

        checkAddSensorButtonOnEnabled();
    }

    /**
     * Called for on/off sensors: level true is stored as 1 and false as 0, on the first condition
     * for that sensor number.
     */
    @Override
    public void onSensorChanged(String sensorId, boolean level) {
        for (int i = 0; i < mSelectedRule.getSensorConditions().size(); i++) {
            if (mSelectedRule.getSensorConditions().get(i).getSensor().equals(sensorId)) {
                mSelectedRule.getSensorConditions().get(i).setValue(level ? 1 : 0);
                break;
            }
        }
    }

    /**
     * Called for numeric sensors; the level is stored unchanged on the first condition for that
     * sensor number.
     */
    @Override
    public void onSensorChanged(String sensorId, long level) {
        for (int i = 0; i < mSelectedRule.getSensorConditions().size(); i++) {
            if (mSelectedRule.getSensorConditions().get(i).getSensor().equals(sensorId)) {
                mSelectedRule.getSensorConditions().get(i).setValue(level);
                break;
            }
        }
    }

    /**
     * Only the first subscription is edited. Each switch is set from the model and then writes its
     * state straight back, so a toggle changes the rule immediately and counts as an unsaved
     * change.
     */
    private void fillSubscriptions() {
        final Subscription subscription = mSelectedRule.getSubscriptions().get(0);
        toMyApp.setChecked(subscription.isToAppClient());
        toMyApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                subscription.setToAppClient(isChecked);
            }
        });
        toMyPhone.setChecked(subscription.isToOwnPhone());
        toMyPhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                subscription.setToOwnPhone(isChecked);
            }
        });
        toMyEmail.setChecked(subscription.isToOwnEmail());
        toMyEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                subscription.setToOwnEmail(isChecked);
            }
        });

        fillPhoneIdsSubscriptions();
        fillPhonesSubscriptions();
        fillEmailIdsSubscriptions();
        fillEmailsSubscriptions();
    }

    /**
     * Contact ids are resolved through mServerContacts into parallel lists of display values and
     * ids. Ids not found in the map are not displayed but stay in the subscription, so they are
     * still saved and still count in hasSubscribers.
     */
    private void fillPhoneIdsSubscriptions() {
        final Subscription subscription = mSelectedRule.getSubscriptions().get(0);
        List<String> phoneNames = new ArrayList<>();
        List<Integer> phoneIds = new ArrayList<>();
        if (subscription.getPhoneIds() != null && subscription.getPhoneIds().size() > 0) {
            phoneIdsLV.setVisibility(View.VISIBLE);
            for (int i = 0; i < subscription.getPhoneIds().size(); i++) {
                if (mServerContacts.containsKey(subscription.getPhoneIds().get(i))) {
                    phoneNames.add(mServerContacts.get(subscription.getPhoneIds().get(i)).getValue());
                    phoneIds.add(subscription.getPhoneIds().get(i));
                }
            }

            // The row tag is the contact id. Comparing with intValue() matters because == on two
            // Integer objects compares references, which fails outside the small Integer cache
            // (for example, id 1000).
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer id = (Integer) v.getTag();
                    for (int i = 0; i < subscription.getPhoneIds().size(); i++) {
                        if (subscription.getPhoneIds().get(i).intValue() == id.intValue()) {
                            subscription.getPhoneIds().remove(i);
                            fillPhoneIdsSubscriptions();
                            break;
                        }
                    }
                }
            };

            // If none of the ids could be resolved, the list is hidden.
            if (phoneNames.size() == 0) {
                phoneIdsLV.setVisibility(View.GONE);
                return;
            } else {
                phoneIdsLV.setVisibility(View.VISIBLE);
            }

            CustomArrayAdapter<Integer> adapter = new CustomArrayAdapter<>(phoneNames, phoneIds,
                    listener, getLayoutInflater(), R.layout.view_subscription);
            phoneIdsLV.setAdapter(adapter);
            UiUtil.setListViewHeightBasedOnChildren(phoneIdsLV);
        } else {
            phoneIdsLV.setVisibility(View.GONE);
        }
    }

    private void fillPhonesSubscriptions() {
        final Subscription subscription = mSelectedRule.getSubscriptions().get(0);
        // Free-form phone numbers are used as both the row labels and the row tags.
        if (subscription.getPhones() != null && subscription.getPhones().size() > 0) {
            phonesLV.setVisibility(View.VISIBLE);
            // Removes the first entry equal to the clicked number, so duplicate numbers are
            // removed one per click.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phone = (String) v.getTag();
                    for (int i = 0; i < subscription.getPhones().size(); i++) {
                        if (subscription.getPhones().get(i).equals(phone)) {
                            subscription.getPhones().remove(i);
                            fillPhonesSubscriptions();
                            break;
                        }
                    }
                }
            };

            if (subscription.getPhones().size() == 0) {
                phonesLV.setVisibility(View.GONE);
                return;
            } else {
                phonesLV.setVisibility(View.VISIBLE);
            }

            CustomArrayAdapter<String> adapter = new CustomArrayAdapter<>(
                    subscription.getPhones(), subscription.getPhones(), listener,
                    getLayoutInflater(), R.layout.view_subscription);
            phonesLV.setAdapter(adapter);
            UiUtil.setListViewHeightBasedOnChildren(phonesLV);
        } else {
            phonesLV.setVisibility(View.GONE);
        }
    }

    /**
     * Email counterpart of fillPhoneIdsSubscriptions: ids are resolved through the same contacts
     * map, and unresolved ids stay in the subscription without being shown.
     */
    private void fillEmailIdsSubscriptions() {
        final Subscription subscription = mSelectedRule.getSubscriptions().get(0);
        List<String> emailNames = new ArrayList<>();
        List<Integer> emailIds = new ArrayList<>();
        if (subscription.getEmailIds() != null && subscription.getEmailIds().size() > 0) {
            emailIdsLV.setVisibility(View.VISIBLE);
            for (int i = 0; i < subscription.getEmailIds().size(); i++) {
                if (mServerContacts.containsKey(subscription.getEmailIds().get(i))) {
                    emailNames.add(mServerContacts.get(subscription.getEmailIds().get(i)).getValue());
                    emailIds.add(subscription.getEmailIds().get(i));
                }
            }

            // Same removal rule as for phone ids: matching uses intValue() so ids are compared by
            // value.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer id = (Integer) v.getTag();
                    for (int i = 0; i < subscription.getEmailIds().size(); i++) {
                        if (subscription.getEmailIds().get(i).intValue() == id.intValue()) {
                            subscription.getEmailIds().remove(i);
                            fillEmailIdsSubscriptions();
                            break;
                        }
                    }
                }
            };

            if (emailNames.size() == 0) {
                emailIdsLV.setVisibility(View.GONE);
                return;
            } else {
                emailIdsLV.setVisibility(View.VISIBLE);
            }

            CustomArrayAdapter<Integer> adapter = new CustomArrayAdapter<>(emailNames, emailIds,
                    listener, getLayoutInflater(), R.layout.view_subscription);
            emailIdsLV.setAdapter(adapter);
            UiUtil.setListViewHeightBasedOnChildren(emailIdsLV);
        } else {
            emailIdsLV.setVisibility(View.GONE);
        }
    }

    /**
     * Email counterpart of fillPhonesSubscriptions: the addresses are both labels and tags, and
     * each click removes the first equal address.
     */
    private void fillEmailsSubscriptions() {
        final Subscription subscription = mSelectedRule.getSubscriptions().get(0);
        if (subscription.getEmails() != null && subscription.getEmails().size() > 0) {
            emailsLV.setVisibility(View.VISIBLE);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String email = (String) v.getTag();
                    for (int i = 0; i < subscription.getEmails().size(); i++) {
                        if (subscription.getEmails().get(i).equals(email)) {
                            subscription.getEmails().remove(i);
                            fillEmailsSubscriptions();
                            break;
                        }
                    }
                }
            };

            if (subscription.getEmails().size() == 0) {
                emailsLV.setVisibility(View.GONE);
                return;
            } else {
                emailsLV.setVisibility(View.VISIBLE);
            }

            CustomArrayAdapter<String> adapter = new CustomArrayAdapter<>(
                    subscription.getEmails(), subscription.getEmails(), listener,
                    getLayoutInflater(), R.layout.view_subscription);
            emailsLV.setAdapter(adapter);
            UiUtil.setListViewHeightBasedOnChildren(emailsLV);
        } else {
            emailsLV.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a speed key to its localized label. Unknown keys are returned unchanged, and
     * fillSpeedData then selects position 1 for them.
     */
    private String getSpeedTypeString(String speedTypeKey) {
        if (speedTypeKey.equals(Rule.SpeedCondition.SPEED_TYPE_LESS)) {
            return App.getInstance().getString(R.string.speed_type_less);
        } else if (speedTypeKey.equals(Rule.SpeedCondition.SPEED_TYPE_MORE)) {
            return App.getInstance().getString(R.string.speed_type_more);
        }
        return speedTypeKey;
    }

    private ApiServiceConnection createApiServiceConnection() {
        return new ApiServiceConnection(this) {
            @Override
            public void onServiceConnected() {
                super.onServiceConnected();
            }

            // On failure the alert icon is shown and the message resource from msg.arg1 is stored
            // for the alert menu item. If the failure ends a pending save reload, the progress
            // dialog is closed with a toast. Rules are then requested again, with 10000 as the
            // first argument instead of the 0 used after a save.
            @Override
            public void onConnectionFailed(Message msg) {
                if(mItemAlert != null){
                    mItemAlert.setVisible(true);
                }
                mAlertMessage = getString(msg.arg1);
                if (needStopProgressBar) {
                    needStopProgressBar = false;
                    hideProgressDialog();
                    Toast.makeText(RuleActivity.this, getString(R.string.message_not_connected), Toast.LENGTH_LONG).show();
                }
                loadRules(10000, "Vehicle", mVehicleId);
            }

            @Override
            public void onRulesLoaded(Message msg) {
                super.onRulesLoaded(msg);
                if (needStopProgressBar) {
                    Toast.makeText(RuleActivity.this, getString(R.string.success), Toast.LENGTH_SHORT).show();
                    needStopProgressBar = false;
                    hideProgressDialog();
                    finish();
                }
                if(mItemAlert != null){
                    mItemAlert.setVisible(false);
                }
            }

            @Override
            public void onGeozonesLoaded(Message msg) {
                super.onGeozonesLoaded(msg);
                // The flag is set before refilling, so a zone id still missing after this load
                // does not start another request.
                geozonesLoaded = true;
                fillZones();
            }
        };
    }

    /**
     * A new condition gets the next temporary id and defaults to value -1 with
     * SENSOR_TYPE_EQUAL_OR_LESS. A digital sensor instead starts at value 1 with
     * SENSOR_TYPE_EQUAL, matching the 1/0 values that onSensorChanged stores for on/off levels.
     */
    private Rule.SensorCondition createSensorCondition(SensorInfo sensorInfo) {
        Rule.SensorCondition condition = new Rule.SensorCondition();
        condition.setSensor(sensorInfo.getNumber());
        condition.setId(--mSensorId);
        condition.setValue(-1);
        condition.setType(Rule.SensorCondition.SENSOR_TYPE_EQUAL_OR_LESS);
        if (sensorInfo.getType().equals(Rule.SensorCondition.SENSOR_CONDITION_TYPE_DIGITAL)) {
            condition.setValue(1);
            condition.setType(Rule.SensorCondition.SENSOR_TYPE_EQUAL);
        }
        return condition;
    }

    /**
     * The event type comes from the zone spinner's current position, so a newly added zone shares
     * the event type already shown for the other zones.
     */
    private Rule.ZoneCondition createZoneCondition(Geozone geozone) {
        Rule.ZoneCondition condition = new Rule.ZoneCondition();
        condition.setId(--mGeozoneId);
        condition.setZoneIdType("Zone");
        condition.setZoneId(geozone.getId());
        condition.setEventType(Rule.ZoneCondition.zoneEventTypeKeys[zoneEventType.getSelectedItemPosition()]);
        return condition;
    }

    private void showAddPhoneDialog() {
        // Any earlier dialog with the same tag is removed before a new one is shown, so repeated
        // taps don't stack two dialogs.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("add_phone_dialog_fragment");
        if (prev != null) ft.remove(prev);
        ft.commit();
        AddPhoneDialog dialog = new AddPhoneDialog();
        dialog.show(getSupportFragmentManager(), "add_phone_dialog_fragment");
    }

    @Override
    public void onPhoneAdded(String phone) {
        // The phone list is created on first use. Numbers are appended without a duplicate check.
        if (mSelectedRule.getSubscriptions().get(0).getPhones() == null) {
            mSelectedRule.getSubscriptions().get(0).setPhones(new ArrayList<String>());
        }

        mSelectedRule.getSubscriptions().get(0).getPhones().add(phone);
        fillPhonesSubscriptions();
    }

    private void showAddEmailDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("add_email_dialog_fragment");
        if (prev != null) ft.remove(prev);
        ft.commit();
        AddEmailDialog dialog = new AddEmailDialog();
        dialog.show(getSupportFragmentManager(), "add_email_dialog_fragment");
    }

    @Override
    public void onEmailAdded(String email) {
        // The email list is created on first use. Addresses are appended without a duplicate
        // check.
        if (mSelectedRule.getSubscriptions().get(0).getEmails() == null) {
            mSelectedRule.getSubscriptions().get(0).setEmails(new ArrayList<String>());
        }

        mSelectedRule.getSubscriptions().get(0).getEmails().add(email);
        fillEmailsSubscriptions();
    }

    private void showAddGeozoneDialog() {
        UiUtil.hideKeyboard(this);

        Map<Integer, Geozone> geozonesMap = Geozone.getGeozonesAsMap(getContentResolver());
        // With no geozones at all, the user is offered to create one instead of picking from an
        // empty list.
        if (geozonesMap == null || geozonesMap.size() == 0) {
            createGeozoneDialog();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(getString(R.string.add_geozone));
        // Zones already in the rule are removed from the map, so only unused geozones are offered.
        if (mSelectedRule.getZoneConditions() != null && mSelectedRule.getZoneConditions().size() > 0) {
            for (int i = 0; i < mSelectedRule.getZoneConditions().size(); i++) {
                geozonesMap.remove(mSelectedRule.getZoneConditions().get(i).getZoneId());
            }
        }
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        // values is kept parallel to the adapter rows, so the clicked index `which` selects the
        // matching Geozone.
        final List<Geozone> values = new ArrayList<>();
        if (geozonesMap != null && geozonesMap.size() > 0) {
            for (Map.Entry<Integer, Geozone> entry : geozonesMap.entrySet()) {
                arrayAdapter.add(entry.getValue().getDisplayName());
                values.add(entry.getValue());
            }
        }

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Geozone geozone = values.get(which);
                if (mSelectedRule.getZoneConditions() == null) {
                    mSelectedRule.setZoneConditions(new ArrayList<Rule.ZoneCondition>());
                }
                // The new condition takes the current spinner event type. fillZones then shows it
                // in the list and refreshes the add button.
                mSelectedRule.getZoneConditions().add(createZoneCondition(geozone));
                fillZones();
                checkAddZoneButtonOnEnabled();
            }
        });

        builder.show();
    }

    private void showAddSensorDialog() {
        UiUtil.hideKeyboard(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(getString(R.string.add_sensor));
        // Works on a copy so removing used sensors doesn't change mSensorsInfo. LinkedHashMap
        // keeps the iteration order of the source map.
        Map<String, SensorInfo> sensorInfoMap = new LinkedHashMap<>(mSensorsInfo);
        if (mSelectedRule.getSensorConditions() != null && mSelectedRule.getSensorConditions().size() > 0) {
            for (int i = 0; i < mSelectedRule.getSensorConditions().size(); i++) {
                sensorInfoMap.remove(mSelectedRule.getSensorConditions().get(i).getSensor());
            }
        }
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        final List<SensorInfo> values = new ArrayList<>();

        if (sensorInfoMap != null && sensorInfoMap.size() > 0) {
            for (Map.Entry<String, SensorInfo> entry : sensorInfoMap.entrySet()) {
                arrayAdapter.add(entry.getValue().getName());
                values.add(entry.getValue());
            }
        }

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // values matches the adapter rows, so `which` selects the sensor whose condition is
        // created and appended.
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SensorInfo sensorInfo = values.get(which);

                if (mSelectedRule.getSensorConditions() == null) {
                    mSelectedRule.setSensorConditions(new ArrayList<Rule.SensorCondition>());
                }
                mSelectedRule.getSensorConditions().add(createSensorCondition(sensorInfo));
                fillSensors();
                checkAddSensorButtonOnEnabled();
            }
        });

        builder.show();
    }

    private void showAddConditionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(getString(R.string.add_condition));
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        Map<String, Boolean> unvisibleViews = new HashMap<>();

        // Only inactive sections are offered. Each choice is matched by its label text, so every
        // label must be a distinct string.
        if (!needShowMotionStartCondition) {
            arrayAdapter.add(getString(R.string.motion_detected));
            unvisibleViews.put(getString(R.string.motion_detected), needShowMotionStartCondition);
        }
        if (!needShowSpeedCondition) {
            arrayAdapter.add(getString(R.string.speed));
            unvisibleViews.put(getString(R.string.speed), needShowSpeedCondition);
        }
        if (!needShowDayPeriodCondition) {
            arrayAdapter.add(getString(R.string.day_period));
            unvisibleViews.put(getString(R.string.day_period), needShowDayPeriodCondition);
        }
        if (!needShowDataAbsenceCondition) {
            arrayAdapter.add(getString(R.string.data_absence));
            unvisibleViews.put(getString(R.string.data_absence), needShowDataAbsenceCondition);
        }
        if (!needShowPositionAbsenceCondition) {
            arrayAdapter.add(getString(R.string.position_absence));
            unvisibleViews.put(getString(R.string.position_absence), needShowPositionAbsenceCondition);
        }
        // The zone section is offered as four entries, one per event type. Choosing one preselects
        // that type on the spinner before the section is shown.
        if (!needShowZoneCondition) {
            arrayAdapter.add(getString(R.string.incoming));
            arrayAdapter.add(getString(R.string.outgoing));
            arrayAdapter.add(getString(R.string.in_zone));
            arrayAdapter.add(getString(R.string.out_of_zone));
            unvisibleViews.put(getString(R.string.incoming), needShowZoneCondition);
            unvisibleViews.put(getString(R.string.outgoing), needShowZoneCondition);
            unvisibleViews.put(getString(R.string.in_zone), needShowZoneCondition);
            unvisibleViews.put(getString(R.string.out_of_zone), needShowZoneCondition);
        }
        if (!needShowSensorsCondition) {
            arrayAdapter.add(getString(R.string.sensors));
            unvisibleViews.put(getString(R.string.sensors), needShowSensorsCondition);
        }

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String strName = arrayAdapter.getItem(which);

                if (strName.equals(getString(R.string.motion_detected))) {
                    // Motion start is the only choice written to the model right away. Speed, data
                    // absence and position absence only reveal their rows, and their conditions
                    // are built from the field text by the init* methods.
                    mSelectedRule.setMotionStart(true);
                    showMotionStartCondition();
                }

                if (strName.equals(getString(R.string.speed))) {
                    showSpeedCondition();
                }

                if (strName.equals(getString(R.string.day_period))) {
                    showDayPeriodCondition();
                }

                if (strName.equals(getString(R.string.data_absence))) {
                    showDataAbsenceCondition();
                }

                if (strName.equals(getString(R.string.position_absence))) {
                    showPositionAbsenceCondition();
                }

                if (strName.equals(getString(R.string.incoming)) ||
                        strName.equals(getString(R.string.outgoing)) ||
                        strName.equals(getString(R.string.in_zone)) ||
                        strName.equals(getString(R.string.out_of_zone))) {
                    if (strName.equals(getString(R.string.incoming))) {
                        zoneEventType.setSelection(0);
                    } else if (strName.equals(getString(R.string.outgoing))) {
                        zoneEventType.setSelection(1);
                    } else if (strName.equals(getString(R.string.in_zone))) {
                        zoneEventType.setSelection(2);
                    } else if (strName.equals(getString(R.string.out_of_zone))) {
                        zoneEventType.setSelection(3);
                    }
                    // fillZones runs while the zone flag is still false, so it may hide the
                    // header. showZoneCondition then sets the flag and makes the header visible,
                    // so this order has to stay.
                    fillZones();
                    showZoneCondition();
                }

                if (strName.equals(getString(R.string.sensors))) {
                    // Same order as for zones: fill first, then show, so the show step decides the
                    // final visibility.
                    fillSensors();
                    showSensorCondition();
                }

                checkAddConditionButton();
            }
        });

        builder.show();
    }

    /**
     * The add-sensor button is enabled only if at least one sensor isn't yet in a condition. For
     * example, 3 known sensors, each already used by a condition, leaves 0 and disables the
     * button.
     */
    private void checkAddSensorButtonOnEnabled() {
        Map<String, SensorInfo> sensorInfoMap = new LinkedHashMap<>(mSensorsInfo);
        if (mSelectedRule.getSensorConditions() != null && mSelectedRule.getSensorConditions().size() > 0) {
            for (int i = 0; i < mSelectedRule.getSensorConditions().size(); i++) {
                sensorInfoMap.remove(mSelectedRule.getSensorConditions().get(i).getSensor());
            }
        }

        if (sensorInfoMap.size() > 0) {
            addSensor.setEnabled(true);
            addSensor.setTextColor(getResources().getColor(R.color.app_color));
        } else {
            addSensor.setEnabled(false);
            addSensor.setTextColor(getResources().getColor(R.color.text_disabled));
        }
    }

    private void checkAddZoneButtonOnEnabled() {
        Map<Integer, Geozone> geozonesMap = Geozone.getGeozonesAsMap(getContentResolver());
        // With no geozones and no zone conditions, the button stays enabled so a tap reaches the
        // create-geozone dialog.
        if ((geozonesMap == null || geozonesMap.size() == 0)
                && (mSelectedRule.getZoneConditions() == null || mSelectedRule.getZoneConditions().size() == 0)) {
            addGeozone.setEnabled(true);
            addGeozone.setTextColor(getResources().getColor(R.color.app_color));
            return;
        }
        // Zones already in the rule are removed from the map, and the button is enabled only if
        // unused geozones remain.
        if (mSelectedRule.getZoneConditions() != null && mSelectedRule.getZoneConditions().size() > 0) {
            for (int i = 0; i < mSelectedRule.getZoneConditions().size(); i++) {
                geozonesMap.remove(mSelectedRule.getZoneConditions().get(i).getZoneId());
            }
        }
        if (geozonesMap != null && geozonesMap.size() > 0) {
            addGeozone.setEnabled(true);
            addGeozone.setTextColor(getResources().getColor(R.color.app_color));
        } else {
            addGeozone.setEnabled(false);
            addGeozone.setTextColor(getResources().getColor(R.color.text_disabled));
        }
    }

    private void checkAddConditionButton() {
        // The add-condition button is disabled only when all seven sections are active, because
        // the dialog would have nothing to offer.
        if (needShowMotionStartCondition && needShowSpeedCondition && needShowDayPeriodCondition && needShowDataAbsenceCondition &&
                needShowPositionAbsenceCondition && needShowZoneCondition && needShowSensorsCondition) {
            addCondition.setEnabled(false);
            addCondition.setTextColor(getResources().getColor(R.color.text_disabled));
        } else {
            addCondition.setEnabled(true);
            addCondition.setTextColor(getResources().getColor(R.color.app_color));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rule, menu);
        mItemAlert = menu.findItem(R.id.action_alert);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // The up button follows the same unsaved-changes check as the back button.
                if (hasUnsavedChanges()) {
                    showUnsavedDataWarningDialog();
                    return true;
                }
                finish();
                break;

            case R.id.action_alert:
                if (mAlertMessage != null && !mAlertMessage.isEmpty()) {
                    Utils.createSimpleAlertBuilder(this, mAlertMessage).show();
                }
                break;

            case R.id.action_save:
                // If nothing changed, Save just closes the screen. Otherwise a rule whose only
                // condition is a time period is rejected before saving.
                if (hasUnsavedChanges()) {
                    if (hasTimeConditionWithoutAnotherCondition()) {
                        UiUtil.showSimpleDialog(this, "Условие времени работает только в паре с другими условиями");
                        return true;
                    }
                    saveRule();
                } else {
                    finish();
                }
                break;

        }
        // Every menu item is reported as handled, including ones with no case.
        return true;
    }

    /**
     * True when the rule has a time condition and no other condition of any kind: no motion start
     * and all other lists null or empty. It reads the model, which is up to date because
     * hasUnsavedChanges has just run initDataMask.
     */
    private boolean hasTimeConditionWithoutAnotherCondition() {
        if (mSelectedRule.getTimeConditions() != null && mSelectedRule.getTimeConditions().size() > 0) {
            if (!mSelectedRule.isMotionStart() &&
                    (mSelectedRule.getSpeedConditions() == null || mSelectedRule.getSpeedConditions().size() <= 0) &&
                    (mSelectedRule.getDataAbsenceConditions() == null || mSelectedRule.getDataAbsenceConditions().size() <= 0) &&
                    (mSelectedRule.getPositionAbsenceConditions() == null || mSelectedRule.getPositionAbsenceConditions().size() <= 0) &&
                    (mSelectedRule.getZoneConditions() == null || mSelectedRule.getZoneConditions().size() <= 0) &&
                    (mSelectedRule.getSensorConditions() == null || mSelectedRule.getSensorConditions().size() <= 0)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation only when the rule JSON differs from the snapshot taken in
        // onCreate.
        if (hasUnsavedChanges()) {
            showUnsavedDataWarningDialog();
            return;
        }
        super.onBackPressed();
    }

    private void showUnsavedDataWarningDialog() {
        CustomDialog.OnClickListener onClickListener = new CustomDialog.OnClickListener() {
            @Override
            public void onClick(CustomDialog dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                    // Confirming closes the screen without saving.
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        finish();
                        break;
                }
            }
        };
        CustomDialog dialog = UiUtil.createCustomDialog(this);
        dialog.setPositiveButton(getString(R.string.close), onClickListener);
        dialog.setNegativeButton(getString(R.string.cancel), onClickListener);
        dialog.setNegativeButtonVisible(true);
        dialog.setMessage(getString(R.string.close_no_save));
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.AlertDialogTheme);
        dialog.show(getSupportFragmentManager(), "custom_dialog_fragment");
    }

    /**
     * Copies the UI state into the rule without messages. With showErrors false, each init*
     * returns true, so the && chain runs every step. Returns the resulting JSON.
     */
    private String initDataMask() {
        boolean noError = initSensorCondition();
        noError = noError && initSpeedCondition(false);
        noError = noError && initDayPeriodCondition();
        noError = noError && initDataAbsenceCondition(false);
        noError = noError && initPositionAbsenceCondition(false);
        noError = noError && initZoneCondition();
        noError = noError && initSensorsCondition();
        return mSelectedRule.getAsJsonString();
    }

    private boolean hasUnsavedChanges() {
        // initDataMask mutates the rule before the comparison, so field edits not yet copied into
        // the model still count as changes.
        initDataMask();
        return ruleCache != null && !ruleCache.equals(mSelectedRule.getAsJsonString());
    }

    private void saveRule() {
        UiUtil.hideKeyboard(this);

        // At least one section must be active, and at least one recipient must be set.
        if (!needShowMotionStartCondition && !needShowSpeedCondition && !needShowDayPeriodCondition &&
                !needShowDataAbsenceCondition && !needShowPositionAbsenceCondition && !needShowZoneCondition &&
                !needShowSensorsCondition) {
            Toast.makeText(this, "Не указано условие", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!hasSubscribers()) {
            Toast.makeText(this, "Не указан получатель", Toast.LENGTH_SHORT).show();
            return;
        }

        // The same sync as initDataMask, but with messages on. Because of the && chain, validation
        // stops at the first empty required field, so only one toast and one shake appear.
        boolean noError = initSensorCondition();
        noError = noError && initSpeedCondition(true);
        noError = noError && initDayPeriodCondition();
        noError = noError && initDataAbsenceCondition(true);
        noError = noError && initPositionAbsenceCondition(true);
        noError = noError && initZoneCondition();
        noError = noError && initSensorsCondition();

        if (!noError) return;

        showProgressDialog(getString(R.string.saving_rule_ddd));
        // restartLoader makes a second save create a new SetRuleLoader with the current JSON
        // instead of reusing the earlier loader's result. The id must match the cases in
        // onCreateLoader and onLoadFinished.
        getSupportLoaderManager().restartLoader(18, null, this);
    }

    /**
     * Only the first subscription is checked. Any enabled own-channel switch or any non-empty
     * contact list counts as a recipient.
     */
    private boolean hasSubscribers() {
        if (mSelectedRule.getSubscriptions() == null) return false;
        Subscription subscription = mSelectedRule.getSubscriptions().get(0);
        if (subscription.isToAppClient()) return true;
        if (subscription.isToOwnPhone()) return true;
        if (subscription.isToOwnEmail()) return true;
        if (subscription.getPhoneIds() != null && subscription.getPhoneIds().size() > 0) return true;
        if (subscription.getPhones() != null && subscription.getPhones().size() > 0) return true;
        if (subscription.getEmailIds() != null && subscription.getEmailIds().size() > 0) return true;
        if (subscription.getEmails() != null && subscription.getEmails().size() > 0) return true;
        return false;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 18:
                // The loader receives the rule JSON as it is when the loader is created.
                return new SetRuleLoader(this, mSelectedRule.getAsJsonString());
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        switch (loader.getId()) {
            case 18:
                handleRuleResultData(o);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * A missing SetRuleResult means the request failed: the API exception's message is shown if
     * there is one, otherwise the forbidden message.
     */
    private void handleRuleResultData(Object o) {
        hideProgressDialog();
        AsyncResult result = (AsyncResult) o;
        ApiManager.SetRuleResult ruleResult = (ApiManager.SetRuleResult) result.getData();
        if (ruleResult == null) {
            ApiException apiException = result.getApiException();
            if (apiException != null) {
                Toast.makeText(this, getString(apiException.getMessageResourceId()), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.forbidden, Toast.LENGTH_LONG).show();
            }
            return;
        }
        switch (ruleResult.result) {
            // On "Success" the flag is set and rules are reloaded, and onRulesLoaded closes the
            // screen. Any other result shows the server's error message and keeps the screen open
            // for another try.
            case "Success": {
                needStopProgressBar = true;
                mApiServiceConnection.loadRules(0, "Vehicle", mVehicleId);
                new HashMap<>();
                break;
            }
            default:
                Toast.makeText(this, ruleResult.errorMessage, Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Copies the motion-start section flag into the rule's motion-start value; it never fails.
     */
    private boolean initSensorCondition() {
        if (needShowMotionStartCondition) {
            mSelectedRule.setMotionStart(true);
        } else {
            mSelectedRule.setMotionStart(false);
        }
        return true;
    }

    /**
     * With the section active and the field filled, the first speed condition is reused or created
     * with a temporary id. The type comes from the spinner, whose ArrayAdapter item ids equal
     * positions; for example, position 1 with text "90" stores speedKeys[1] and the value 90. An
     * inactive section stores an empty list.
     */
    private boolean initSpeedCondition(boolean showErrors) {
        if (needShowSpeedCondition) {
            if (selectedSpeedET.getText().toString().length() > 0) {
                Rule.SpeedCondition condition;
                if (mSelectedRule.getSpeedConditions() == null || mSelectedRule.getSpeedConditions().size() == 0) {
                    mSelectedRule.setSpeedConditions(new ArrayList<Rule.SpeedCondition>());
                    condition = new Rule.SpeedCondition();
                    condition.setId(--speedCounterId);
                    mSelectedRule.getSpeedConditions().add(condition);
                } else {
                    condition = mSelectedRule.getSpeedConditions().get(0);
                }
                condition.setType(Rule.SpeedCondition.speedKeys[(int) speedCondition.getSelectedItemId()]);
                condition.setValue(Long.parseLong(selectedSpeedET.getText().toString()));
            } else {
                if (showErrors) {
                    Toast.makeText(this, "Вы не указали скорость", Toast.LENGTH_SHORT).show();
                    findViewById(R.id.speed).startAnimation(shakeAnimation);
                    return false;
                }
            }
        } else {
            mSelectedRule.setSpeedConditions(new ArrayList<Rule.SpeedCondition>());
        }
        return true;
    }

    /**
     * Only an inactive section changes the model. An active one keeps the condition set by
     * showDayPeriodCondition or onTimeSelected.
     */
    private boolean initDayPeriodCondition() {
        if (!needShowDayPeriodCondition) {
            mSelectedRule.setTimeConditions(new ArrayList<TimeCondition>());
        }
        return true;
    }

    /**
     * Same rule as for speed: a filled field sets minutes on the first condition, creating it if
     * needed. An empty field fails only when showErrors is true, and an inactive section stores an
     * empty list.
     */
    private boolean initDataAbsenceCondition(boolean showErrors) {
        if (needShowDataAbsenceCondition) {
            if (noDataET.getText().toString().length() > 0) {
                Rule.DataAbsenceCondition condition;
                if (mSelectedRule.getDataAbsenceConditions() == null || mSelectedRule.getDataAbsenceConditions().size() == 0) {
                    mSelectedRule.setDataAbsenceConditions(new ArrayList<Rule.DataAbsenceCondition>());
                    condition = new Rule.DataAbsenceCondition();
                    mSelectedRule.getDataAbsenceConditions().add(condition);
                } else {
                    condition = mSelectedRule.getDataAbsenceConditions().get(0);
                }
                condition.setMinutes(Integer.parseInt(noDataET.getText().toString()));
            } else {
                if (showErrors) {
                    Toast.makeText(this, "Вы не указали время для условия 'отсутствие данных'", Toast.LENGTH_SHORT).show();
                    findViewById(R.id.no_data).startAnimation(shakeAnimation);
                    return false;
                }
            }
        } else {
            mSelectedRule.setDataAbsenceConditions(new ArrayList<Rule.DataAbsenceCondition>());
        }
        return true;
    }

    /**
     * Same as data absence, but for the position-absence minutes field and row.
     */
    private boolean initPositionAbsenceCondition(boolean showErrors) {
        if (needShowPositionAbsenceCondition) {
            if (noPositionET.getText().toString().length() > 0) {
                Rule.PositionAbsenceCondition condition;
                if (mSelectedRule.getPositionAbsenceConditions() == null || mSelectedRule.getPositionAbsenceConditions().size() == 0) {
                    mSelectedRule.setPositionAbsenceConditions(new ArrayList<Rule.PositionAbsenceCondition>());
                    condition = new Rule.PositionAbsenceCondition();
                    mSelectedRule.getPositionAbsenceConditions().add(condition);
                } else {
                    condition = mSelectedRule.getPositionAbsenceConditions().get(0);
                }
                condition.setMinutes(Integer.parseInt(noPositionET.getText().toString()));
            } else {
                if (showErrors) {
                    Toast.makeText(this, "Вы не указали время для условия 'отсутствие координат'", Toast.LENGTH_SHORT).show();
                    findViewById(R.id.no_position).startAnimation(shakeAnimation);
                    return false;
                }
            }
        } else {
            mSelectedRule.setPositionAbsenceConditions(new ArrayList<Rule.PositionAbsenceCondition>());
        }
        return true;
    }

    /**
     * Zone conditions are already kept up to date by the dialogs and list rows, so only an
     * inactive section needs clearing.
     */
    private boolean initZoneCondition() {
        if (!needShowZoneCondition) {
            mSelectedRule.setZoneConditions(new ArrayList<Rule.ZoneCondition>());
        }
        return true;
    }

    /**
     * Sensor conditions are kept up to date by the dialogs and onSensorChanged, so only an
     * inactive section is cleared.
     */
    private boolean initSensorsCondition() {
        if (!needShowSensorsCondition) {
            mSelectedRule.setSensorConditions(new ArrayList<Rule.SensorCondition>());
        }
        return true;
    }

    /**
     * The hide* methods change only views. Callers clear the matching flag themselves, while the
     * show* methods set the flag.
     */
    private void hideMotionStartCondition() {
        findViewById(R.id.motion_start).setVisibility(View.GONE);
        findViewById(R.id.divider_layout_1).setVisibility(View.GONE);
    }

    private void showMotionStartCondition() {
        needShowMotionStartCondition = true;
        findViewById(R.id.motion_start).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_layout_1).setVisibility(View.VISIBLE);
    }

    private void hideSpeedCondition() {
        findViewById(R.id.speed).setVisibility(View.GONE);
        findViewById(R.id.divider_layout_2).setVisibility(View.GONE);
    }

    private void showSpeedCondition() {
        needShowSpeedCondition = true;
        findViewById(R.id.speed).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_layout_2).setVisibility(View.VISIBLE);
    }

    /**
     * Also resets the labels to the 09:00–18:00 defaults, so a re-added period shows the same
     * values showDayPeriodCondition stores.
     */
    private void hideDayPeriodCondition() {
        findViewById(R.id.day_period).setVisibility(View.GONE);
        findViewById(R.id.divider_layout_3).setVisibility(View.GONE);
        fromTime.setText("09:00");
        toTime.setText("18:00");
    }

    /**
     * If the rule has no time condition, a 9:00–18:00 condition is created to match the default
     * labels. Without it, a re-added period would only have the half later set in onTimeSelected.
     */
    private void showDayPeriodCondition() {
        needShowDayPeriodCondition = true;
        if (mSelectedRule.getTimeConditions() == null || mSelectedRule.getTimeConditions().size() == 0) {
            mSelectedRule.setTimeConditions(new ArrayList<TimeCondition>());
            TimeCondition condition = new TimeCondition();
            condition.setHoursFrom(9);
            condition.setMinutesFrom(0);
            condition.setHoursTo(18);
            condition.setMinutesTo(0);
            mSelectedRule.getTimeConditions().add(condition);
        }
        findViewById(R.id.day_period).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_layout_3).setVisibility(View.VISIBLE);
    }

    private void hideDataAbsenceCondition() {
        findViewById(R.id.no_data).setVisibility(View.GONE);
        findViewById(R.id.divider_layout_4).setVisibility(View.GONE);
    }

    private void showDataAbsenceCondition() {
        needShowDataAbsenceCondition = true;
        findViewById(R.id.no_data).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_layout_4).setVisibility(View.VISIBLE);
    }

    private void hidePositionAbsenceCondition() {
        findViewById(R.id.no_position).setVisibility(View.GONE);
        findViewById(R.id.divider_layout_5).setVisibility(View.GONE);
    }

    private void showPositionAbsenceCondition() {
        needShowPositionAbsenceCondition = true;
        findViewById(R.id.no_position).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_layout_5).setVisibility(View.VISIBLE);
    }

    /**
     * The zone list is hidden together with the header. showZoneCondition only shows the header,
     * and the list becomes visible again through fillZones.
     */
    private void hideZoneCondition() {
        geozoneLV.setVisibility(View.GONE);
        findViewById(R.id.condition_geozone).setVisibility(View.GONE);
        findViewById(R.id.divider_layout_6).setVisibility(View.GONE);
    }

    private void showZoneCondition() {
        needShowZoneCondition = true;
        findViewById(R.id.condition_geozone).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_layout_6).setVisibility(View.VISIBLE);
    }

    /**
     * As with zones, the sensor list is hidden here but made visible again only by fillSensors.
     */
    private void hideSensorCondition() {
        sensorsLV.setVisibility(View.GONE);
        findViewById(R.id.condition_sensors).setVisibility(View.GONE);
        findViewById(R.id.divider_layout_7).setVisibility(View.GONE);
    }

    private void showSensorCondition() {
        needShowSensorsCondition = true;
        findViewById(R.id.condition_sensors).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_layout_7).setVisibility(View.VISIBLE);
    }

    /**
     * Binds every view field and sends clicks and spinner selections to this activity. onCreate
     * calls it before anything reads these fields.
     */
    private void prepareViews() {
        deleteMotionStart = findViewById(R.id.delete_motion_start_condition);
        deleteMotionStart.setOnClickListener(this);
        deleteSpeed = findViewById(R.id.delete_speed);
        deleteSpeed.setOnClickListener(this);
        deleteDayPeriod = findViewById(R.id.delete_day_period);
        deleteDayPeriod.setOnClickListener(this);
        deleteNoData = findViewById(R.id.delete_no_data);
        deleteNoData.setOnClickListener(this);
        deleteNoCoordinate = findViewById(R.id.delete_no_coordinate);
        deleteNoCoordinate.setOnClickListener(this);

        deleteGeozone = findViewById(R.id.delete_condition_geozone);
        deleteGeozone.setOnClickListener(this);
        deleteSensors = findViewById(R.id.delete_condition_sensors);
        deleteSensors.setOnClickListener(this);

        speedCondition = (Spinner) findViewById(R.id.speed_condition);
        speedCondition.setOnItemSelectedListener(this);

        fromTime = (TextView) findViewById(R.id.from_time);
        fromTime.setOnClickListener(this);
        toTime = (TextView) findViewById(R.id.to_time);
        toTime.setOnClickListener(this);

        addGeozone = (TextView) findViewById(R.id.add_geozone);
        addGeozone.setOnClickListener(this);

        addSensor = (TextView) findViewById(R.id.add_sensor);
        addSensor.setOnClickListener(this);

        selectedSpeedET = (EditText) findViewById(R.id.speed_et);
        noDataET = (EditText) findViewById(R.id.no_data_et);
        noPositionET = (EditText) findViewById(R.id.no_coordinate_et);

        geozoneLV = (ListView) findViewById(R.id.geozone_lv);

        zoneEventType = (Spinner) findViewById(R.id.zone_event_type);
        zoneEventType.setOnItemSelectedListener(this);

        sensorsLV = (ListView) findViewById(R.id.sensors_lv);

        addCondition = (TextView) findViewById(R.id.add_condition);
        addCondition.setOnClickListener(this);

        // The switches' click events reach onClick, which has no case for them; their values are
        // saved by the OnCheckedChangeListeners set in fillSubscriptions.
        toMyApp = (Switch) findViewById(R.id.switch_to_my_app);
        toMyApp.setOnClickListener(this);
        toMyPhone = (Switch) findViewById(R.id.switch_to_my_phone);
        toMyPhone.setOnClickListener(this);
        toMyEmail = (Switch) findViewById(R.id.switch_to_my_email);
        toMyEmail.setOnClickListener(this);

        addPhone = (TextView) findViewById(R.id.add_phone);
        addPhone.setOnClickListener(this);
        addEmail = (TextView) findViewById(R.id.add_email);
        addEmail.setOnClickListener(this);

        phoneIdsLV = (ListView) findViewById(R.id.phone_ids);
        phonesLV = (ListView) findViewById(R.id.phones);
        emailIdsLV = (ListView) findViewById(R.id.email_ids);
        emailsLV = (ListView) findViewById(R.id.emails);
    }
}
