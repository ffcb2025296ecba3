/*
 * Models one vehicle sensor reading and moves it between three forms: a Gson object from the
 * server, a row of the Sensors table read through a Cursor, and ContentValues for writing that
 * row. The JSON constructor keeps only the first log record. The Cursor constructor reads the
 * columns named in PROJECTION, and getValues writes them back, swapping in the phone's own battery
 * level for the account's vehicle. compareTo orders sensors with a non-zero integer value first,
 * then those that carry a displayed value.
 */
package ru.dalbeza.project1.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;

import org.json.JSONException;

import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.DateHelper;
import ru.dalbeza.project1.util.Utils;

public class Sensor implements BaseColumns, Model, Comparable, Identifiable {
    /**
     * These are the values of the number field; isAlarm and getValues compare number against them,
     * so they must equal the number strings read from JSON.
     */
    public static final String SENSOR_INVISIBLE_MODE = "InvisibleMode";
    public static final String SENSOR_DEVICE_TYPE = "DeviceType";
    public static final String SENSOR_SMARTPHONE_TRACK_VALIDATED = "SmartPhoneTrackValidated";
    public static final String SENSOR_IGNITION = "Ignition";
    public static final String SENSOR_ENGINE_MODE = "EngineMode";
    public static final String SENSOR_IS_PLUGGED_12 = "IsPlugged";
    public static final String SENSOR_WIFI_35 = "WiFi";
    public static final String SENSOR_INVISIBLE = "InvisibleMode";
    public static final String SENSOR_AIR_CONDITIONER = "AirConditioner";
    public static final String SENSOR_ALARM = "Alarm";
    public static final String SENSOR_BATTERY_LEVEL = "BatteryLevel";
    public static final String SENSOR_TRACKING_INTERVAL = "TrackingInterval";
    public static final String SENSOR_TRACKING_MODE = "TrackingMode";
    public static final String SENSOR_FUEL = "Fuel";
    public static final String SENSOR_GPS_LOCATION_PROVIDER = "GPSLocationProvider";
    public static final String SENSOR_NETWORK_LOCATION_PROVIDER = "NetworkLocationProvider";
    public static final String SENSOR_LOCATION_SERVICE = "LocationService";
    public static final String SENSOR_ENGINE_LOCK = "Immobilized";
    public static final String SENSOR_1_PASS_IN = "Door1EnteredToday";
    public static final String SENSOR_2_PASS_IN = "Door2EnteredToday";
    public static final String SENSOR_3_PASS_IN = "Door3EnteredToday";
    public static final String SENSOR_4_PASS_IN = "Door4EnteredToday";
    public static final String SENSOR_5_PASS_IN = "Door5EnteredToday";
    public static final String SENSOR_6_PASS_IN = "Door6EnteredToday";
    public static final String SENSOR_7_PASS_IN = "Door7EnteredToday";
    public static final String SENSOR_8_PASS_IN = "Door8EnteredToday";
    public static final String SENSOR_1_PASS_OUT = "Door1LeavedToday";
    public static final String SENSOR_2_PASS_OUT = "Door2LeavedToday";
    public static final String SENSOR_3_PASS_OUT = "Door3LeavedToday";
    public static final String SENSOR_4_PASS_OUT = "Door4LeavedToday";
    public static final String SENSOR_5_PASS_OUT = "Door5LeavedToday";
    public static final String SENSOR_6_PASS_OUT = "Door6LeavedToday";
    public static final String SENSOR_7_PASS_OUT = "Door7LeavedToday";
    public static final String SENSOR_8_PASS_OUT = "Door8LeavedToday";
    public static final String SENSOR_ELOCK_LOCK = "ELock";
    /**
     * These names are both table columns and JSON keys: the JSON constructor reads sensorId, name,
     * number, type and the log record fields under the same strings. logRecords is only a JSON
     * key.
     */
    public static final String TABLE_NAME = "Sensors";
    public static final String SENSOR_ID = "sensorId";
    public static final String NAME = "name";
    public static final String NUMBER = "number";
    public static final String TYPE = "type";
    public static final String LOG_TIME = "logTime";
    public static final String DATE = "date";
    public static final String VALUE = "value";
    public static final String DISPLAYED_VALUE = "displayedValue";
    public static final String VEHICLE_ID = "vehicle_id";
    public static final String LOG_RECORDS = "logRecords";
    /**
     * These are the columns to query so that the Cursor constructor finds every index it asks for.
     * Columns are looked up by name, so their order here does not matter, but dropping one makes
     * getColumnIndex return -1.
     */
    public static final String[] PROJECTION = {
        BaseColumns._ID,
        SENSOR_ID,
        NAME,
        NUMBER,
        TYPE,
        LOG_TIME,
        DATE,
        VALUE,
        DISPLAYED_VALUE,
        VEHICLE_ID
    };

    /**
     * Boxed types let a sensor built from JSON without log records keep logTime, date, value and
     * displayedValue as null. _id stays null until the row is read back from the database.
     */
    private Integer _id;
    private Integer vehicleId;
    private Long sensorId;
    private String name;
    private String number;
    private String type;
    private Long logTime;
    private Date date;
    private Double value;
    private String displayedValue;

    public Sensor() {
    }

    /**
     * The cursor must already be positioned on a row that includes every PROJECTION column.
     */
    public Sensor(Cursor c) {
        _id = c.getInt(c.getColumnIndex(_ID));
        sensorId = c.getLong(c.getColumnIndex(SENSOR_ID));
        name = c.getString(c.getColumnIndex(NAME));
        number = c.getString(c.getColumnIndex(NUMBER));
        type = c.getString(c.getColumnIndex(TYPE));
        logTime = c.getLong(c.getColumnIndex(LOG_TIME));
        // The column holds epoch milliseconds as written by getValues; Utils.getDate turns it back
        // into a Date.
        date = Utils.getDate(c, c.getColumnIndex(DATE));
        value = c.getDouble(c.getColumnIndex(VALUE));
        displayedValue = c.getString(c.getColumnIndex(DISPLAYED_VALUE));
        vehicleId = c.getInt(c.getColumnIndex(VEHICLE_ID));
    }

    /**
     * sensorId, name, number and type are required keys, because jo.get returns null for a missing
     * key and the next call then fails. A missing or empty logRecords array only returns early,
     * leaving the reading fields null.
     */
    public Sensor(Integer vehicleId, JsonObject jo) throws JSONException {
        this.vehicleId = vehicleId;
        this.sensorId = jo.get(SENSOR_ID).getAsLong();
        this.name = jo.get(NAME).getAsString();
        this.number = jo.get(NUMBER).getAsString();
        this.type = jo.get(TYPE).getAsString();
        if (!jo.has(LOG_RECORDS)) {
            return;
        }
        JsonArray logArray = jo.get(LOG_RECORDS).getAsJsonArray();
        if (logArray.size() == 0) {
            return;
        }
        // only the latest log record is used
        JsonObject log = logArray.get(0).getAsJsonObject();
        // Inside the record, logTime and value are required; date and displayedValue are optional.
        this.logTime = log.get(LOG_TIME).getAsLong();
        if (log.has(DATE)) {
            // DateHelper.utcToUnixtime converts the date text, and its result is used as the
            // Date's millisecond time.
            long t = DateHelper.utcToUnixtime(log.get(DATE).getAsString());
            this.date = new Date(t);
        }
        this.value = log.get(VALUE).getAsDouble();
        if (log.has(DISPLAYED_VALUE)) {
            this.displayedValue = log.get(DISPLAYED_VALUE).getAsString();
        } else {
            // An absent displayedValue becomes an empty string, not null, so compareTo counts this
            // sensor as having a displayed value.
            this.displayedValue = "";
        }
    }

    @Override
    public ContentValues getValues() {
        ContentValues cv = new ContentValues();
        cv.put(_ID, this._id);
        cv.put(VEHICLE_ID, this.vehicleId);
        cv.put(SENSOR_ID, this.sensorId);
        cv.put(NAME, this.name);
        cv.put(NUMBER, this.number);
        cv.put(TYPE, this.type);
        cv.put(LOG_TIME, this.logTime);
        if (this.date != null) {
            cv.put(DATE, this.date.getTime());
        }
        cv.put(VALUE, this.value);
        cv.put(DISPLAYED_VALUE, this.displayedValue);
        // the own device's battery level is taken from the phone, not from the server
        if ((this.vehicleId.intValue() == Account.getVehicleId())
         && (this.number.equals(Sensor.SENSOR_BATTERY_LEVEL))) {
            // ContentValues keeps one value per key, so these puts replace the server's values.
            // For a level of 57 the row gets displayedValue "57%" and value 57. vehicleId and
            // number must be non-null to reach this point.
            int batteryLevel = Account.getBatteryLevel();
            cv.put(DISPLAYED_VALUE, batteryLevel + "%");
            cv.put(VALUE, batteryLevel);
        }
        return cv;
    }

    /**
     * True only when number is exactly "Alarm"; a null number gives false.
     */
    public boolean isAlarm() {
        return (Sensor.SENSOR_ALARM.equals(this.number));
    }

    @Override
    public String toString() {
        return "Sensor{" +
                "_id=" + _id +
                ", vehicleId=" + vehicleId +
                ", sensorId=" + sensorId +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", type='" + type + '\'' +
                ", logTime=" + logTime +
                ", date='" + date + '\'' +
                ", value=" + value +
                ", displayedValue='" + displayedValue + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Sensor)) return false;

        Sensor sensor = (Sensor) o;

        if (date != null ? !date.equals(sensor.date) : sensor.date != null) return false;
        if (displayedValue != null ? !displayedValue.equals(sensor.displayedValue) : sensor.displayedValue != null) return false;
        if (logTime != null ? !logTime.equals(sensor.logTime) : sensor.logTime != null) return false;
        if (!name.equals(sensor.name)) return false;
        if (!number.equals(sensor.number)) return false;
        if (!sensorId.equals(sensor.sensorId)) return false;
        if (!type.equals(sensor.type)) return false;
        if (value != null ? !value.equals(sensor.value) : sensor.value != null) return false;
        if (!vehicleId.equals(sensor.vehicleId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = vehicleId.hashCode();
        result = 31 * result + sensorId.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + number.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + (logTime != null ? logTime.hashCode() : 0);
        result = 31 * result + (date != null ? date.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (displayedValue != null ? displayedValue.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(Object another) {
        Sensor sensor = (Sensor) another;
        // The cast truncates toward zero, so 0.4 and -0.9 count as zero, while 1.0 and -2.5 count
        // as non-zero.
        boolean nonZero = (value != null) && ((int) this.value.doubleValue() != 0);
        boolean otherNonZero = (sensor.value != null) && ((int) sensor.value.doubleValue() != 0);
        // For example, value 3.0 against value 0.2 gives nonZero true and otherNonZero false, so
        // this returns -1 and the first sensor sorts ahead.
        if (nonZero != otherNonZero) {
            return nonZero ? -1 : 1;
        }
        // Two non-zero sensors tie whatever their actual values are.
        if (nonZero) {
            return 0;
        }
        // When both values are zero or null, a sensor with any displayedValue, even an empty one,
        // goes before a sensor whose displayedValue is null.
        if ((displayedValue != null) != (sensor.displayedValue != null)) {
            return (displayedValue != null) ? -1 : 1;
        }
        return 0;
    }

    public Date getDate() {
        return date;
    }

    public String getDisplayedValue() {
        return displayedValue;
    }

    @Override
    public Integer getId() {
        return _id;
    }

    public Long getLogTime() {
        return logTime;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Long getSensorId() {
        return sensorId;
    }

    public String getType() {
        return type;
    }

    public Double getValue() {
        return value;
    }

    public Integer getVehicleId() {
        return vehicleId;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDisplayedValue(String displayedValue) {
        this.displayedValue = displayedValue;
    }

    public void setLogTime(Long logTime) {
        this.logTime = logTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(Double value) {
        this.value = value;
    }
}
