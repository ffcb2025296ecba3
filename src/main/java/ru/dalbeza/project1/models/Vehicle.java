/*
 * Models one tracked object (car, truck, bus, tracker, phone, smartphone or camera) and its
 * sensors and commands, which live in their own tables keyed by its id. getValues turns the object
 * into a vehicles row and also stores a Gson copy of the whole object in the json column. create
 * rebuilds an object from that copy, then fill overwrites it from the plain columns and reloads
 * sensors from the database. updateVehicle writes the row, commands and sensors in one
 * transaction. The view helpers read sensors, speed and dates to fill a shared info layout, and
 * the permission checks read the rights list and the capabilities map.
 */
package ru.dalbeza.project1.models;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.database.DBContentProvider;
import ru.dalbeza.project1.database.DatabaseHelper;
import ru.dalbeza.project1.tracker.TrackerSettings;
import ru.dalbeza.project1.ui.map.MapUtils;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.DateHelper;
import ru.dalbeza.project1.util.StringUtil;
import ru.dalbeza.project1.util.UiUtil;
import ru.dalbeza.project1.util.Utils;

/**
 * Implements BaseColumns, so _ID is the row key column. The same id is used as target_id in the
 * commands table and as vehicle_id in the Sensors table.
 */
public class Vehicle implements BaseColumns, Model, Identifiable {
    public final static String ID = "id";
    public static final String BUNDLE_VEHICLE_ID = "vehicle_id";
    public final static String TABLE_NAME = "vehicles";
    public static final String TYPE_SECTION = "__section";
    public static final String TYPE_ITEM = "_item";
    public static final String BUNDLE_OPERATOR_VEHICLE_ID = "operator_vehicle_id";
    public static final String KIND_VEHICLE = "Vehicle";
    public static final String KIND_TRACKER = "Tracker";
    public static final String KIND_BUS = "Bus";
    public static final String KIND_SMARTPHONE = "Smartphone";
    public static final String KIND_VIDEO = "WebCamera";
    /**
     * Single-row and directory MIME types, in Android's vnd.android.cursor item/dir form.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.NikaMonitoring.vehicle";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.NikaMonitoring.vehicle";
    public static final String BUNDLE_VEHICLE_NEEDS_IGNORING = "needs_ignoring";
    public static final String NAME = "name";
    /**
     * Sorts by name with SQLite's LOCALIZED collation, ascending.
     */
    public static final String DEFAULT_SORT_ORDER = NAME + " COLLATE LOCALIZED ASC";
    /**
     * Column holding a lowercased copy of name; getValues writes it only when name is non-null.
     */
    public static final String REGISTER_INDEPENDENT_NAME = "register_independent_name";
    public static final String BRAND = "brand";
    public static final String DATE = "date";
    public static final String POS_DATE = "pos_date";
    public static final String LATITUDE = "lat";
    public static final String LONGITUDE = "lng";
    public static final String SPEED = "speed";
    public static final String COURSE = "course";
    public static final String RADIUS = "radius";
    public static final String ICON_URL = "icon_url";
    public static final String REG_NUMBER = "reg_num";
    public static final String IS_OWN_VEHICLE = "is_own_vehicle";
    public static final String IS_FRIEND_VEHICLE = "is_friend_vehicle";
    /**
     * Stores OnlineStatus.ordinal(), so the order of the enum constants defines what the stored
     * integers mean.
     */
    public static final String ONLINE_STATUS = "onlineStatus";
    public static final String MAX_ALLOWED_SPEED = "maxAllowedSpeed";
    public static final String OWNER_ID = "owner_id";
    public static final String OWNER_NAME = "owner_name";
    public static final String DEVICE_ID = "ctrlNum";
    public static final String ADDRESS = "address";
    public static final String OWNER_PHONE = "owner_phone";
    public static final String PHONE = "phone";
    public static final String VEHICLE_KIND = "kind";
    public static final String REQUIRES_SETUP = "requires_setup";
    public static final String CAPABILITIES = "capabilities";
    public static final String REMOVABLE = "removable";
    public static final String THUMBNAIL = "thumbnail";
    public static final String CONTROLLER_TYPE = "controller_type";
    public static final String ADDON_HISTORY_DAYS = "addon_history_days";
    public static final String ADDON_HISTORY_STRING = "addon_history_string";
    public static final String ADDON_COMMANDS = "addon_commands";
    public static final String TARIFF_NAME = "tariff_name";
    public static final String TARIFF_ACTIVE = "is_tariff_active";
    public static final String VEHICLE_TARIFF_ACTIVE = "is_vehicle_tariff_active";
    public static final String DEPARTMENT_ID = "department_id";
    public static final String DEPARTMENT_NAME = "department_name";
    public static final String CMS_DATA = "cms_data";
    public static final String BILLING_SERVICES = "billing_services";
    /**
     * Column holding the Gson form of the whole object. create parses it first, so fields with no
     * column of their own, such as rights, can come back only through this copy.
     */
    public static final String JSON = "json";
    public static final String VEHICLE_NO_CONTROLLER_TYPE = "Unknown";
    public static final String OBJECT_IMAGE = "object_image";

    public static final String KIND_MOBILE_PHONE = "MobilePhone";
    public static final String KIND_TRUCK = "Truck";
    /**
     * Columns read by fill. A cursor passed to create must include every column that fill looks up
     * by name.
     */
    public static final String[] PROJECTION = {
            _ID,
            NAME,
            BRAND,
            REG_NUMBER,
            ICON_URL,
            DATE,
            POS_DATE,
            LATITUDE,
            LONGITUDE,
            SPEED,
            COURSE,
            RADIUS,
            IS_OWN_VEHICLE,
            IS_FRIEND_VEHICLE,
            ONLINE_STATUS,
            CAPABILITIES,
            OWNER_ID,
            ADDRESS,
            OWNER_NAME,
            DEVICE_ID,
            OWNER_PHONE,
            PHONE,
            VEHICLE_KIND,
            REMOVABLE,
            REQUIRES_SETUP,
            THUMBNAIL,
            CONTROLLER_TYPE,
            TARIFF_NAME,
            ADDON_HISTORY_STRING,
            ADDON_HISTORY_DAYS,
            ADDON_COMMANDS,
            TARIFF_ACTIVE,
            VEHICLE_TARIFF_ACTIVE,
            DEPARTMENT_ID,
            DEPARTMENT_NAME,
            MAX_ALLOWED_SPEED,
            JSON,
            BILLING_SERVICES,
            CMS_DATA,
    };
    /**
     * Zero marks an object with no department; isOwnPrivateVehicle requires zero together with
     * ownership by the current user.
     */
    public int departmentId;
    public int objectKindImage;
    public int networkImage;
    public String ControllerType;
    /**
     * Row key in vehicles and the id used to look up this object's commands and sensors; getId
     * returns it.
     */
    public Integer id;
    public String name;
    public String brand;
    public String regNum;
    public String iconUrl;
    /**
     * Time of the last connection; posDate is the time of the last position. Each drives the color
     * of its own time badge through getTimeDiffColor.
     */
    public Date date;
    public Date posDate;
    public Double lat;
    public Double lng;
    public boolean requiresSetup;
    /**
     * Shown with the kmph string by getSpeed. A null speed counts as stationary for the icon
     * background and for getCourse.
     */
    public Integer speed;
    /**
     * A null or zero value turns off the over-speed red in getKindVehicleIconBackground.
     */
    public Integer maxAllowedSpeed;
    public Integer course;
    public Integer radius;
    public boolean isOwnVehicle;
    public boolean isFriendVehicle;

    public OnlineStatus onlineStatus;

    /**
     * Keyed by capability name, such as AllowAskPosition or ScheduledTracking. Some checks need
     * the entry to report isAllowed(); canAskPosition needs only the key.
     */
    public Map<String, Capability> capabilities;
    /**
     * Scanned by getPacketsLeft for the service named monitoringobject#mo_packetsperday.
     */
    public List<BillingService> billingServices;
    public CmsData cmsData;
    public Integer ownerId;
    public String ownerName;
    public String vehicleKind;
    public boolean removable;
    public String deviceId;
    public String ownerPhone;
    public String phone;
    public String thumbnail;
    public String controllerType;
    public String tariffName;
    public int addonHistoryDays;
    public String addonHistoryString;
    public boolean addonCommands;
    public boolean tariffActive;
    public boolean vehicleTariffActive;
    /**
     * Right names as strings, matched against EnumerationRightVehicle names or literals such as
     * Ignore and PathAccess; null is treated as no rights. fill does not set this field, so it
     * comes from the JSON copy or from whoever built the object.
     */
    public List<String> rights;
    public String address;
    public String departmentName;
    /**
     * Filled by initCommands from the commands table. When non-null, updateVehicle treats it as
     * the full set of commands to keep for this vehicle.
     */
    public List<Command> commands;
    /**
     * Keyed by Sensor.getNumber(), for example BatteryLevel, IsPlugged, Ignition or Fuel.
     * initSensors replaces it with this id's rows from the Sensors table, and a missing key hides
     * the matching widget.
     */
    private Map<String, Sensor> sensors;

    /**
     * Builds the battery text. Readings above 100 are taken as tenths of a percent and truncated,
     * so 875 becomes 87%; smaller readings use the sensor's displayed value. With no BatteryLevel
     * sensor the result is an empty string.
     */
    public String batteryLevel() {
        if (sensors != null && sensors.containsKey("BatteryLevel")) {
            Sensor batteryLevelSensor = sensors.get("BatteryLevel");
            if (batteryLevelSensor.getValue() > 100)
                return String.valueOf((int) (batteryLevelSensor.getValue() / 10)) + "%";

            return batteryLevelSensor.getDisplayedValue();
        }
        return "";

    }

    /**
     * Returns the speed, a space and the kmph string; for example 60 gives 60 followed by the
     * unit. A null speed is replaced by 0 in the field itself, so later checks see 0 instead of
     * null.
     */
    private String getSpeed(Context context) {
        if (speed == null) {
            speed = 0;
        }
        return String.valueOf(speed.toString()).concat(" ").concat(context.getString(R.string.kmph));
    }

    /**
     * IsPlugged with a nonzero value picks a charging image, and a BatteryLevel reading logged
     * more than an hour ago picks the off variant. Returns 0 when there is no BatteryLevel sensor;
     * addBatterySensor reads 0 as "hide the battery widgets".
     */
    public int batteryImage() {
        if (sensors != null && sensors.containsKey("BatteryLevel")) {
            Sensor batteryLevelSensor = sensors.get("BatteryLevel");
            Sensor isPluggedBatterySensor = sensors.get("IsPlugged");
            if (isSensorOnline(batteryLevelSensor.getLogTime())) {
                return isPluggedBatterySensor != null && isPluggedBatterySensor.getValue() != 0 ? R.drawable.battery_charging : R.drawable.battery;
            } else {
                return isPluggedBatterySensor != null && isPluggedBatterySensor.getValue() != 0 ? R.drawable.battery_charging_off : R.drawable.battery_off;
            }
        }
        return 0;
    }

    /**
     * Sensor log times are seconds since the epoch, so the current time is divided by 1000 before
     * subtracting. A reading stays online for 3600 seconds: logged 3000 s ago is online, 4000 s
     * ago is not, and 0 means never logged.
     */
    private boolean isSensorOnline(long time) {
        if (time == 0) {
            return false;
        }
        long currentTime = System.currentTimeMillis() / 1000;

        if (currentTime - time <= 3600) {
            return true;
        }
        return false;
    }

    /**
     * True for the entry that stands for this device, matched by Account.getVehicleId(), and also
     * when id is 0.
     */
    private boolean isMyVehicleId() {
        return (Account.getVehicleId() == id) || id == 0;
    }

    /**
     * Paints a solid rounded rectangle in the given color with a 4 dp corner radius converted to
     * pixels; both gradient colors are the same, so no gradient shows.
     */
    private void setBackgroundDrawable(View view, int color, Context context) {
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BL_TR, new int[]{color, color});
        gd.setCornerRadius(UiUtil.convertDpToPixel(4, context));
        view.setBackgroundDrawable(gd);

    }

    /**
     * Fills an existing info layout with this object's data and returns the same view, or null
     * when rootView is null. Each helper finds its own widget ids inside rootView, so the layout
     * must contain all of them. isMapInfoView is passed on only to addCoordinates.
     */
    public View infoObjectViewForListView(View rootView, Context mContext, Boolean needsRealName, Boolean isMapInfoView) {
        if (rootView == null) {
            return null;
        }
        addBasicObjectInfo(rootView, mContext, needsRealName);
        addUserTrackingMode(rootView, mContext);
        addBatterySensor(rootView, mContext);
        addSmartPhoneSensors(rootView, mContext);
        addIgnitionSensor(rootView, mContext);
        addLockEngineSensor(rootView, mContext);
        addLockElockSensor(rootView, mContext);

        //speed
        TextView tvSpeed = (TextView) rootView.findViewById(R.id.speed_value);
        // Runs after addBasicObjectInfo, so the icon background was already chosen while speed
        // could still be null; getSpeed then stores 0 for a null speed.
        tvSpeed.setText(getSpeed(mContext));
        tvSpeed.setVisibility(View.VISIBLE);    //Speed always visible

        addAirConditionerSensor(rootView, mContext);
        addFuelSensor(rootView, mContext);
        addPassCntSensors(rootView, mContext);

        // coordinates
        addCoordinates(isMapInfoView, rootView);
        // address
        addAddressField(rootView);
        //owner
        addOwner(rootView, mContext);

        return rootView;
    }

    /**
     * With an active vehicle tariff, the address shows only when it is non-empty. Without an
     * active tariff the row always shows the limited-service string in place of the address.
     */
    private void addAddressField(View rootView) {
        TextView tvAddress = (TextView) rootView.findViewById(R.id.address);
        if (isVehicleTariffActive()) {
            if (!TextUtils.isEmpty(address)) {
                tvAddress.setVisibility(View.VISIBLE);
                tvAddress.setText(address);
            } else {
                tvAddress.setVisibility(View.GONE);
            }
        } else {
            tvAddress.setVisibility(View.VISIBLE);
            tvAddress.setText(R.string.tariffs_limited_service);
        }
    }

    private void addCoordinates(boolean isMapInfoView, View rootView) {
        // the coordinates block is always hidden
        RelativeLayout rlCoordinates = (RelativeLayout) rootView.findViewById(R.id.rl_object_coordinates);
        rlCoordinates.setVisibility(View.GONE);
    }

    /**
     * The tracker-mode icon appears only on this device's own entry, with its image taken from
     * TrackerSettings for the given context.
     */
    private void addUserTrackingMode(View rootView, Context mContext) {
        ImageView userTrackingMode = ((ImageView) rootView.findViewById(R.id.icon_user_tracking_mode));
        if (isMyVehicleId()) {
            userTrackingMode.setImageResource(TrackerSettings.getBackgroundResource(mContext));
            userTrackingMode.setVisibility(View.VISIBLE);
        } else {
            userTrackingMode.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the kind-icon background from speed. Null or non-positive gives blue; positive and
     * above a positive limit gives red; any other motion gives yellow. For example, speed 90 with
     * limit 80 is red, speed 90 with limit 0 or null is yellow, and speed 0 is blue.
     */
    private int getKindVehicleIconBackground() {
        if (speed == null) {
            return R.drawable.light_blue_rounded_corners;
        }
        if (speed > 0) {
            if (maxAllowedSpeed == null) {
                return R.drawable.light_yellow_rounded_corners;
            } else if (speed > maxAllowedSpeed && maxAllowedSpeed > 0) {
                return R.drawable.light_red_rounded_corners;
            } else {
                return R.drawable.light_yellow_rounded_corners;
            }
        } else {
            return R.drawable.light_blue_rounded_corners;
        }
    }

    /**
     * Makes the layout blink: alpha goes from 0 to 1 in 50 ms after a 20 ms offset, then reverses,
     * and repeats until the animation is cleared.
     */
    private void startAnimation(View rootView, int id) {
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(id);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(50);
        animation.setStartOffset(20);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        linearLayout.startAnimation(animation);
    }

    private void stopAnimation(View rootView, int id) {
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(id);
        linearLayout.setBackgroundResource(R.drawable.bg_small_rounded_green);
    }

    private void setCorrectBackGround(View rootView, int idLayout) {
        startAnimation(rootView, idLayout);
    }

    /**
     * Fills the name, kind icon, both time badges and the packets counter. With needsRealName
     * false the name is hidden; with true only its text is set, so its visibility stays as the
     * layout has it.
     */
    private void addBasicObjectInfo(View rootView, Context mContext, Boolean needsRealName) {
        // name
        TextView name = (TextView) rootView.findViewById(R.id.name);
        if (needsRealName) {
            name.setText(this.name);
        } else {
            name.setVisibility(View.GONE);
        }

        //object image
        ((ImageView) rootView.findViewById(R.id.icon_vehicle_kind)).setImageResource(getObjectKindImage());

        //vehicle kind
        LinearLayout iconVehicleBackGroung = ((LinearLayout) rootView.findViewById(R.id.icon_vehicle_background));
        iconVehicleBackGroung.setBackground(mContext.getResources().getDrawable(getKindVehicleIconBackground()));

        //position time
        LinearLayout positionTimeLl = (LinearLayout) rootView.findViewById(R.id.ll_position_time);

        TextView tvPositionTime = (TextView) rootView.findViewById(R.id.position_time);
        // The badge color comes from the age of posDate through getTimeDiffColor, and the text
        // from DateHelper.formatTimeElapsed.
        setBackgroundDrawable(positionTimeLl, getTimeColor(mContext), mContext);

        tvPositionTime.setText(DateHelper.formatTimeElapsed(posDate));
        tvPositionTime.setVisibility(View.VISIBLE);
        //connection time
        LinearLayout conectionTimeLl = (LinearLayout) rootView.findViewById(R.id.ll_connection_time);
        TextView connectionTime = (TextView) rootView.findViewById(R.id.connection_time);
        ImageView welcomeTime = (ImageView) rootView.findViewById(R.id.icon_connection_time);
        // The network icon is Wi-Fi when the WiFi sensor is nonzero and cellular otherwise. The
        // badge color follows the age of the connection date, not the position date.
        welcomeTime.setImageResource(getNetworkImage());
        setBackgroundDrawable(conectionTimeLl, getConnectionTimeColor(mContext), mContext);
        connectionTime.setText(DateHelper.formatTimeElapsed(date));
        connectionTime.setVisibility(View.VISIBLE);

        // Packets left
        LinearLayout packetsLayout = (LinearLayout) rootView.findViewById(R.id.packets_layout);
        LinearLayout packetsLeftView = (LinearLayout) rootView.findViewById(R.id.ll_packs_left_value);
        TextView packetsLeft = (TextView) rootView.findViewById(R.id.packetsLeft);

        // A result of -1 means no matching billing service reported a GEO quantity, and the whole
        // block is hidden. Otherwise 60 or fewer gives a red badge and more gives green: 60 is
        // red, 61 is green, and 0 is still shown in red.
        int packetsLeftQuantity = getPacketsLeft();
        if (packetsLeftQuantity >= 0) {
            packetsLeft.setText(String.valueOf(packetsLeftQuantity));
            if (packetsLeftQuantity <= 60) {
                packetsLeftView.setBackground(mContext.getDrawable(R.drawable.bg_small_rounded_red));
            } else {
                packetsLeftView.setBackground(mContext.getDrawable(R.drawable.bg_small_rounded_green));
            }
            packetsLayout.setVisibility(View.VISIBLE);
        } else {
            packetsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows "owner: X" only for objects owned by someone else that are neither this device's entry
     * nor a smartphone. X is the department name when it has non-blank text, else ownerName, so a
     * department name of only spaces falls back to the owner.
     */
    private void addOwner(View rootView, Context mContext) {
        //owner
        TextView owner = (TextView) rootView.findViewById(R.id.owner);
        if (ownerId == null) {
            owner.setVisibility(View.GONE);
        } else if (ownerId == Account.getUserId()) {
            owner.setVisibility(View.GONE);
        } else if (isMyVehicleId() || KIND_SMARTPHONE.equals(vehicleKind)) {
            owner.setVisibility(View.GONE);
        } else {
            if (departmentName != null && departmentName.trim().length() > 0) {
                owner.setText(String.format("%s: %s", mContext.getString(R.string.owner), departmentName));
            } else {
                owner.setText(String.format("%s: %s", mContext.getString(R.string.owner), ownerName));
            }
            owner.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The sensor helpers below share one pattern. They hide the icon first, then return early on a
     * null or empty map, on a smartphone kind where that is excluded, or on a missing sensor. Only
     * a present sensor makes the icon visible, and a nonzero value picks the "on" image.
     */
    private void addIgnitionSensor(View rootView, Context mContext) {
        //ignition
        ImageView ignition = (ImageView) rootView.findViewById(R.id.icon_ignition);
        ignition.setVisibility(View.GONE);
        if (sensors == null) {
            return;
        }
        if (sensors.size() == 0)
            return;
        if (KIND_SMARTPHONE.equals(getVehicleKind())) {
            return;
        }
        Sensor ignitionSensor = sensors.get("Ignition");
        if (ignitionSensor == null)
            return;
        ignition.setVisibility(View.VISIBLE);
        if (ignitionSensor.getValue() != 0) {
            ignition.setImageResource(R.drawable.ignition_key);
        } else {
            ignition.setImageResource(R.drawable.ignition_key_off);
        }
    }

    /**
     * Same pattern for the Immobilized sensor: a nonzero value shows the immobilized image and
     * zero the mobilized one, and smartphones never show it.
     */
    private void addLockEngineSensor(View rootView, Context mContext) {
        ImageView lockEngine = (ImageView) rootView.findViewById(R.id.immobilized);
        lockEngine.setVisibility(View.GONE);
        if (sensors == null) {
            return;
        }
        if (sensors.size() == 0)
            return;
        if (KIND_SMARTPHONE.equals(getVehicleKind())) {
            return;
        }
        Sensor lockEngineSensor = sensors.get("Immobilized");
        if (lockEngineSensor == null)
            return;
        lockEngine.setVisibility(View.VISIBLE);
        if (lockEngineSensor.getValue() != 0) {
            lockEngine.setImageResource(R.drawable.icon_immobilized);
        } else {
            lockEngine.setImageResource(R.drawable.icon_mobilized);
        }
    }

    /**
     * Unlike the ignition and immobilizer helpers, this one has no smartphone check. A nonzero
     * ELock value shows the unlocked image and zero shows the locked one.
     */
    private void addLockElockSensor(View rootView, Context mContext) {
        ImageView lockEngine = (ImageView) rootView.findViewById(R.id.elock_locked);
        lockEngine.setVisibility(View.GONE);
        if (sensors == null) {
            return;
        }
        if (sensors.size() == 0) {
            return;
        }
        Sensor lockElockSensor = sensors.get("ELock");
        if (lockElockSensor == null) {
            return;
        }
        lockEngine.setVisibility(View.VISIBLE);
        if (lockElockSensor.getValue() != 0) {
            lockEngine.setImageResource(R.drawable.icon_eunlocked);
        } else {
            lockEngine.setImageResource(R.drawable.icon_elocked);
        }
    }

    /**
     * Both widgets share the visibility decided by batteryImage(). A nonzero image means a
     * BatteryLevel sensor exists, and the text then comes from batteryLevel().
     */
    private void addBatterySensor(View rootView, Context mContext) {
        // battery is charged or plugged
        ImageView batteryPlugged = (ImageView) rootView.findViewById(R.id.icon_battery_plugged_value);
        TextView batteryVAL = (TextView) rootView.findViewById(R.id.battery_value);
        if (batteryImage() != 0) {
            batteryPlugged.setImageResource(batteryImage());
            batteryVAL.setText(batteryLevel());
            batteryPlugged.setVisibility(View.VISIBLE);
            batteryVAL.setVisibility(View.VISIBLE);
        } else {
            batteryPlugged.setVisibility(View.GONE);
            batteryVAL.setVisibility(View.GONE);
        }
    }

    /**
     * Applies only to smartphones other than this device's own entry. A nonzero InvisibleMode
     * sensor shows the invisible-mode icon first. Otherwise the icon needs a connection date and a
     * LocationService sensor, and shows the location or location-off image according to
     * isSomeLocationProviderTurnedOn.
     */
    private void addSmartPhoneSensors(View rootView, Context mContext) {
        ImageView locationSensor = (ImageView) rootView.findViewById(R.id.icon_smartphone_location_service_state);
        if (isMyVehicleId() || !KIND_SMARTPHONE.equals(vehicleKind)) {
            locationSensor.setVisibility(View.GONE);
        } else {
            Sensor sensor = sensors.get("InvisibleMode");
            if (sensor != null && sensor.getValue() != 0) {
                locationSensor.setImageResource(R.drawable.btn_mode_invisible);
                locationSensor.setVisibility(View.VISIBLE);
            } else if (date == null) {
                locationSensor.setVisibility(View.GONE);
            } else {
                Sensor locationServiceSensor = sensors.get("LocationService");
                if (locationServiceSensor == null) {
                    locationSensor.setVisibility(View.GONE);
                } else {
                    if (isSomeLocationProviderTurnedOn()) {
                        if (isSensorOnline(locationServiceSensor.getLogTime())) {
                            locationSensor.setImageResource(R.drawable.icon_location);
                        } else {
                            locationSensor.setImageResource(R.drawable.icon_location);
                        }
                    } else {
                        if (isSensorOnline(locationServiceSensor.getLogTime())) {
                            locationSensor.setImageResource(R.drawable.icon_location_off);
                        } else {
                            locationSensor.setImageResource(R.drawable.icon_location_off);
                        }
                    }
                    locationSensor.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * A nonzero AirConditioner value shows the snowflake and zero its off image; smartphones never
     * show this icon.
     */
    private void addAirConditionerSensor(View rootView, Context mContext) {
        ImageView airConditioner = (ImageView) rootView.findViewById(R.id.icon_condi);
        airConditioner.setVisibility(View.GONE);
        if (sensors == null) {
            return;
        }
        if (sensors.size() == 0) {
            return;
        }
        if (KIND_SMARTPHONE.equals(getVehicleKind())) {
            return;
        }
        Sensor airConditionerSensor = sensors.get("AirConditioner");
        if (airConditionerSensor == null)
            return;
        airConditioner.setVisibility(View.VISIBLE);
        if (airConditionerSensor.getValue() != 0) {
            airConditioner.setImageResource(R.drawable.snowflake);
        } else {
            airConditioner.setImageResource(R.drawable.snowflake_off);
        }
    }

    /**
     * The fuel widgets appear whenever a Fuel sensor exists, smartphones included. The icon
     * switches to its off image when the reading is more than an hour old, and the text is the
     * sensor's displayed value.
     */
    private void addFuelSensor(View rootView, Context mContext) {
        ImageView fuel = (ImageView) rootView.findViewById(R.id.icon_refuel);
        TextView refuelText = (TextView) rootView.findViewById(R.id.refuel_value);
        if (sensors == null) {
            fuel.setVisibility(View.GONE);
            refuelText.setVisibility(View.GONE);
            return;
        }
        Sensor fuelSensor = sensors.get("Fuel");
        if (fuelSensor != null) {
            if (isSensorOnline(fuelSensor.getLogTime())) {
                fuel.setImageResource(R.drawable.fueltank);
            } else {
                fuel.setImageResource(R.drawable.fuel_level_off);
            }
            refuelText.setText(fuelSensor.getDisplayedValue());
            fuel.setVisibility(View.VISIBLE);
            refuelText.setVisibility(View.VISIBLE);
        } else {
            fuel.setVisibility(View.GONE);
            refuelText.setVisibility(View.GONE);
        }
    }

    /**
     * Fills seven door slots, 1 to 7, each from its DoorNEnteredToday and DoorNLeavedToday
     * sensors. With a null map the method returns at once and leaves every slot as it was.
     */
    private void addPassCntSensors(View rootView, Context mContext) {
        if (sensors == null) {
            return;
        }
        addPassCntSensor(rootView, mContext, "1", sensors.get("Door1EnteredToday"), sensors.get("Door1LeavedToday"),
                rootView.findViewById(R.id.ll_objectInfoPassCnt1));
        addPassCntSensor(rootView, mContext, "2", sensors.get("Door2EnteredToday"), sensors.get("Door2LeavedToday"),
                rootView.findViewById(R.id.ll_objectInfoPassCnt2));
        addPassCntSensor(rootView, mContext, "3", sensors.get("Door3EnteredToday"), sensors.get("Door3LeavedToday"),
                rootView.findViewById(R.id.ll_objectInfoPassCnt3));
        addPassCntSensor(rootView, mContext, "4", sensors.get("Door4EnteredToday"), sensors.get("Door4LeavedToday"),
                rootView.findViewById(R.id.ll_objectInfoPassCnt4));
        addPassCntSensor(rootView, mContext, "5", sensors.get("Door5EnteredToday"), sensors.get("Door5LeavedToday"),
                rootView.findViewById(R.id.ll_objectInfoPassCnt5));
        addPassCntSensor(rootView, mContext, "6", sensors.get("Door6EnteredToday"), sensors.get("Door6LeavedToday"),
                rootView.findViewById(R.id.ll_objectInfoPassCnt6));
        addPassCntSensor(rootView, mContext, "7", sensors.get("Door7EnteredToday"), sensors.get("Door7LeavedToday"),
                rootView.findViewById(R.id.ll_objectInfoPassCnt7));
    }

    /**
     * Each slot view holds its own copies of the in, out and count widgets under the same ids, so
     * they are looked up in passCntView, not rootView. A slot shows only when its entered sensor
     * exists. The text is the D string, the door number, the entered count, a slash and the left
     * count: door 2 with 12 and 9 gives the D text followed by 2:12/9. A missing left sensor
     * leaves the part after the slash empty. The icons switch to off images when the entered
     * reading is more than an hour old.
     */
    private void addPassCntSensor(View rootView, Context mContext, String doorNumber,
                                  Sensor doorEnteredSensor, Sensor doorLeavedSensor, View passCntView) {
        ImageView in = (ImageView) passCntView.findViewById(R.id.icon_pass_in1);
        ImageView out = (ImageView) passCntView.findViewById(R.id.icon_pass_out1);
        TextView passCnt = (TextView) passCntView.findViewById(R.id.pass_cnt_value);

        if (doorEnteredSensor != null) {
            if (isSensorOnline(doorEnteredSensor.getLogTime())) {
                in.setImageResource(R.drawable.icon_pass_in);
                out.setImageResource(R.drawable.icon_pass_out);
            } else {
                in.setImageResource(R.drawable.icon_pass_in_off);
                out.setImageResource(R.drawable.icon_pass_out_off);
            }
            String s = mContext.getString(R.string.D) + doorNumber + ":" + doorEnteredSensor.getDisplayedValue() + "/" +
                    (doorLeavedSensor != null ? doorLeavedSensor.getDisplayedValue() : "");
            passCnt.setText(s);
            in.setVisibility(View.VISIBLE);
            out.setVisibility(View.VISIBLE);
            passCnt.setVisibility(View.VISIBLE);
            passCntView.setVisibility(View.VISIBLE);
        } else {
            in.setVisibility(View.GONE);
            out.setVisibility(View.GONE);
            passCnt.setVisibility(View.GONE);
            passCntView.setVisibility(View.GONE);
        }
    }

    /**
     * Map variant of the list view: it always shows the real name and passes true for
     * isMapInfoView.
     */
    public View infoObjectViewForMap(View rootView, Context mContext) {
        if (rootView == null) {
            return null;
        }
        infoObjectViewForListView(rootView, mContext, true, true);
        return rootView;
    }

    /**
     * Requires a position date as well as coordinates, and getPositionAsString relies on this.
     * After fill, lat and lng always hold values because they come from primitive cursor reads, so
     * posDate decides the result.
     */
    public LatLng getPosition() {
        if (lat == null || lng == null || posDate == null) {
            return null;
        }
        return new LatLng(lat, lng);
    }

    /**
     * Returns a Location carrying only latitude and longitude, with no time, speed or accuracy.
     * Unlike getPosition, it ignores posDate.
     */
    public Location getLocation() {
        if (lat == null || lng == null) {
            return null;
        }
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /**
     * Returns the GEO quantityLeft of the first service named monitoringobject#mo_packetsperday
     * that has a status with a GEO entry; -1 means none was found. A matching service without GEO
     * does not stop the scan.
     */
    public int getPacketsLeft() {
        if (billingServices != null && billingServices.size() > 0) {
            for (BillingService service : billingServices) {
                if (Objects.equals(service.name, "monitoringobject#mo_packetsperday") && service.status != null) {
                    BillingService.StatusCollection status = service.status;
                    if (status.GEO != null) {
                        return status.GEO.quantityLeft;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first stored AskPosition command for this vehicle, or null. The Command is built
     * from the cursor before the finally block closes it. getId() must be non-null, because its
     * string is the target_id argument.
     */
    public Command getMlpPositionCommand(Context context) {
        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    DBContentProvider.COMMAND_CONTENT_URI,
                    Command.PROJECTION,
                    "target_id=? AND type=?",
                    new String[]{getId().toString(), "AskPosition"},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                return new Command(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Replaces commands with every stored row whose target_id is this id. When no rows exist, the
     * field keeps its previous value, which may be a list from the JSON copy or null.
     */
    private void initCommands(Context context) {

        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    DBContentProvider.COMMAND_CONTENT_URI,
                    Command.PROJECTION,
                    "target_id=?",
                    new String[]{getId().toString()},
                    null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                commands = new ArrayList<>();
                do {
                    commands.add(new Command(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same lookup as getMlpPositionCommand for any command type; when several rows match, the
     * first one the provider returns wins.
     */
    public Command getCustomCommand(Context context, String commandType) {
        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    DBContentProvider.COMMAND_CONTENT_URI,
                    Command.PROJECTION,
                    "target_id=? AND type=?",
                    new String[]{getId().toString(), commandType},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                return new Command(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the raw BatteryLevel value truncated to int, or -1 when the sensor or its value is
     * missing. Unlike batteryLevel(), values above 100 are not rescaled.
     */
    public int getBatteryLevel() {
        if (sensors != null && sensors.containsKey("BatteryLevel")) {
            Sensor batteryLevelSensor = sensors.get("BatteryLevel");
            if (batteryLevelSensor.getValue() != null) {
                return batteryLevelSensor.getValue().intValue();
            }
        }
        return -1;
    }

    /**
     * Returns course only when speed is positive, otherwise null; the map icon builders below pass
     * this to MapUtils.
     */
    public Integer getCourse() {
        return speed != null && course != null && speed > 0 ? course : null;
    }

    public int getTimeColor(Context context) {
        return getTimeDiffColor(context, posDate);
    }

    public int getConnectionTimeColor(Context context) {
        return getTimeDiffColor(context, date);
    }

    /**
     * Maps the age of a date to a badge color. The difference is in milliseconds despite its
     * variable name. Under 15 minutes gives green, under 60 dark green, under 180 light gray,
     * anything older gray, and a null date the "never" color. For example, a date 40 minutes old
     * fails the first test and gets dark green.
     */
    private int getTimeDiffColor(Context context, Date date) {
        if (date == null) {
            return context.getResources().getColor(R.color.location_time_never);
        }
        long timeDiffMin = System.currentTimeMillis() - date.getTime();

        int timeBackColor = context.getResources().getColor(R.color.location_time_gray_more_than_180_min);

        if (timeDiffMin < 15 * 60 * 1000) {
            timeBackColor = context.getResources().getColor(R.color.location_time_green_15_min);
        } else if (timeDiffMin < 60 * 60 * 1000) {
            timeBackColor = context.getResources().getColor(R.color.location_time_dark_green_60_min);
        } else if (timeDiffMin < 3 * 60 * 60 * 1000) {
            timeBackColor = context.getResources().getColor(R.color.location_time_light_gray_180_min);
        }

        return timeBackColor;
    }

    /**
     * Position age wins over charge. A position at least an hour old gives light gray under three
     * hours and gray beyond. A null posDate counts as now minus 0, which is gray. Only a fresh
     * position uses the charge: -1 (no sensor) gives app_color_2, up to 20 the "never" color, up
     * to 40 yellow, and above that green. For example, 35 with a 10-minute-old position gives
     * yellow.
     */
    public int getBatteryColor(Context context) {
        Resources resources = context.getResources();
        long timeDiffMin = System.currentTimeMillis() - (posDate != null ? posDate.getTime() : 0);
        if (timeDiffMin >= 60 * 60 * 1000) {
            if (timeDiffMin < 3 * 60 * 60 * 1000) {
                return context.getResources().getColor(R.color.location_time_light_gray_180_min);
            } else {
                return context.getResources().getColor(R.color.location_time_gray_more_than_180_min);
            }
        }
        int batteryLevel = getBatteryLevel();
        if (batteryLevel == -1) {
            return resources.getColor(R.color.app_color_2);
        } else if (batteryLevel <= 20) {
            return resources.getColor(R.color.location_time_never);
        } else if (batteryLevel <= 40) {
            return resources.getColor(R.color.battery_yellow);
        } else {
            return resources.getColor(R.color.battery_green);
        }
    }

    /**
     * True when the current user owns the object and it has a position date.
     */
    public boolean needsIgnoring() {
        return ownerId == Account.getUserId() && posDate != null;
    }

    /**
     * True unless the object belongs to the current user and has never reported a position; it is
     * the exact complement of that own-and-no-position case.
     */
    public boolean needsIgnoringLabel() {
        return ownerId != Account.getUserId() || posDate != null;
    }

    /**
     * Ignored objects carry an Ignore right, and each edit check below refuses them.
     */
    public boolean isIgnored() {
        return rights != null && rights.contains("Ignore");
    }

    /**
     * Owned by the current user and in no department (departmentId 0); such objects skip the
     * rights list in the checks below.
     */
    public boolean isOwnPrivateVehicle() {
        return ownerId == Account.getUserId() && departmentId == 0;
    }

    /**
     * An own private object may be edited unless it is ignored; any other object needs the
     * EditVehicles right and must not be ignored.
     */
    public boolean canChangeObjectAttributes() {
        if (isOwnPrivateVehicle()) {
            return !isIgnored();
        } else {
            if (rights == null ||
                    !rights.contains(EnumerationRightVehicle.EditVehicles.toString()) || isIgnored()) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Smartphones are refused before anything else. Otherwise the same own-private-or-right rule
     * applies with the EditingTrackerAttributes right.
     */
    public boolean canChangeTrackerAttributes() {
        if (KIND_SMARTPHONE.equals(getVehicleKind())) {
            return false;
        }
        if (isOwnPrivateVehicle()) {
            return !isIgnored();
        } else {
            if (rights == null ||
                    !rights.contains(EnumerationRightVehicle.EditingTrackerAttributes.toString()) ||
                    isIgnored()) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Same own-private-or-right rule with the ChangeDeviceConfigBySMS right.
     */
    public boolean trackerCanBeConfigured() {
        if (isOwnPrivateVehicle()) {
            return !isIgnored();
        } else {
            if (rights == null ||
                    !rights.contains(EnumerationRightVehicle.ChangeDeviceConfigBySMS.toString()) ||
                    isIgnored()) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Uses the EditingTrackerAttributes right like canChangeTrackerAttributes but has no
     * smartphone check. An own private smartphone that is not ignored therefore passes here but
     * fails there.
     */
    public boolean canProcessToObjectSetupScreen() {
        if (isOwnPrivateVehicle()) {
            return !isIgnored();
        } else {
            if (rights == null ||
                    !rights.contains(EnumerationRightVehicle.EditingTrackerAttributes.toString()) ||
                    isIgnored()) {
                return false;
            } else {
                return true;
            }
        }
    }

    public boolean isSmartPhone() {
        return KIND_SMARTPHONE.equals(vehicleKind);
    }

    /**
     * The Tracker, Truck and Vehicle kinds count here; Bus, MobilePhone, Smartphone and WebCamera
     * do not.
     */
    public boolean isTracker() {
        return KIND_TRACKER.equals(vehicleKind) || KIND_TRUCK.equals(vehicleKind) || KIND_VEHICLE.equals(vehicleKind);
    }

    /**
     * Shares only the Tracker kind with isTracker.
     */
    public boolean isPersonalTracker() {
        return KIND_TRACKER.equals(vehicleKind) || KIND_MOBILE_PHONE.equals(vehicleKind)
                || KIND_SMARTPHONE.equals(vehicleKind);
    }

    /**
     * A null kind and Smartphone both give the smartphone image. Tracker and any other unlisted
     * kind reach the id test: this device's own entry gets the smartphone image and everything
     * else the tracker image.
     */
    public int getObjectKindImage() {
        if (vehicleKind == null) {
            return R.drawable.icon_vk_smartphone_white;
        }
        if (vehicleKind.equals(Vehicle.KIND_SMARTPHONE)) {
            return R.drawable.icon_vk_smartphone_white;
        } else if (vehicleKind.equals(Vehicle.KIND_VEHICLE)) {
            return R.drawable.icon_vk_car_white_2;
        } else if (vehicleKind.equals(Vehicle.KIND_TRUCK)) {
            return R.drawable.icon_vk_truck_white_2;
        } else if (vehicleKind.equals(Vehicle.KIND_BUS)) {
            return R.drawable.icon_vk_bus_white_2;
        } else if (vehicleKind.equals(Vehicle.KIND_MOBILE_PHONE)) {
            return R.drawable.icon_vk_phone;
        } else if (vehicleKind.equals(Vehicle.KIND_VIDEO)) {
            return R.drawable.icon_vk_video;
        }
        if (id == Account.getVehicleId()) {
            return R.drawable.icon_vk_smartphone_white;
        }
        return R.drawable.icon_vk_tracker_white;
    }

    /**
     * The WiFi value is truncated to int before the test, so a reading of 0.5 counts as off.
     */
    public boolean inWiFi() {
        if (sensors != null && sensors.containsKey("WiFi")) {
            Sensor wifi = sensors.get("WiFi");
            if (wifi.getValue() != null && (int) wifi.getValue().doubleValue() != 0) {
                return true;
            }
        }
        return false;
    }

    public int getNetworkImage() {
        if (inWiFi()) {
            return R.drawable.icon_wifi_white;
        } else {
            return R.drawable.icon_cellular_white;
        }
    }

    /**
     * A missing map, sensor or value, or a LocationService value that truncates to 0, all mean no
     * provider is on.
     */
    public boolean isSomeLocationProviderTurnedOn() {
        if (sensors == null) {
            return false;
        }
        Sensor sensor = sensors.get("LocationService");
        if (sensor == null || sensor.getValue() == null || (int) sensor.getValue().doubleValue() == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * name takes precedence over baseName, and brand is appended after a comma: with name null,
     * baseName Car and brand X the result is Car, X.
     */
    public String getNameAndBrand(String baseName) {
        String carName = baseName;
        if (name != null) {
            carName = name;
        }
        if (brand != null) {
            carName += ", " + brand;
        }
        return carName;
    }

    /**
     * Queries the commands table through the application context on every call, then returns the
     * field.
     */
    public List<Command> getCommands() {
        initCommands(App.getInstance().getApplicationContext());
        return commands;
    }

    /**
     * Compares id, name, brand, icon, dates, position, course, radius, speeds, department id,
     * own/friend flags, status, owner fields, device id, setup flag, thumbnail, controller type
     * and the sensor maps. regNum, address, phone, kind, rights, capabilities, tariffs and billing
     * data are not compared. A non-Vehicle argument falls to Object.equals, which gives false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Vehicle) {
            Vehicle vehicle = (Vehicle) obj;
            return Utils.isEqual(id, vehicle.id) && Utils.isEqual(name, vehicle.name) &&
                    Utils.isEqual(brand, vehicle.brand) && Utils.isEqual(iconUrl, vehicle.iconUrl) &&
                    Utils.isEqual(date, vehicle.date) && Utils.isEqual(posDate, vehicle.posDate) &&
                    Utils.isEqual(lat, vehicle.lat) && Utils.isEqual(lng, vehicle.lng) &&
                    Utils.isEqual(course, vehicle.course) && Utils.isEqual(radius, vehicle.radius) &&
                    Utils.isEqual(speed, vehicle.speed) &&
                    Utils.isEqual(maxAllowedSpeed, vehicle.maxAllowedSpeed) &&
                    Utils.isEqual(departmentId, vehicle.departmentId) &&
                    Utils.isEqual(isOwnVehicle, vehicle.isOwnVehicle) &&
                    Utils.isEqual(isFriendVehicle, vehicle.isFriendVehicle) &&
                    Utils.isEqual(onlineStatus, vehicle.onlineStatus) &&
                    Utils.isEqual(ownerId, vehicle.ownerId) &&
                    Utils.isEqual(ownerName, vehicle.ownerName) &&
                    Utils.isEqual(deviceId, vehicle.deviceId) &&
                    Utils.isEqual(ownerPhone, vehicle.ownerPhone) &&
                    Utils.isEqual(requiresSetup, vehicle.requiresSetup) &&
                    Utils.isEqual(thumbnail, vehicle.thumbnail) &&
                    Utils.isEqual(controllerType, vehicle.controllerType) &&
            isSensorEquals(vehicle);
        }
        return super.equals(obj);
    }

    /**
     * Two absent maps are equal and one absent map is not. Otherwise the result comes from
     * Map.equals, which compares entries through Sensor.equals; the size test returns early
     * because Map.equals would also fail on a size difference.
     */
    private boolean isSensorEquals(Vehicle v) {
        if (sensors == v.getSensors()) {
            return true;
        }
        if (sensors == null && v.getSensors() == null) {
            return true;
        }
        if (sensors == null || v.getSensors() == null) {
            return false;
        }
        if (sensors.size() != v.getSensors().size()) {
            return false;
        }
        return sensors.equals(v.getSensors());
    }

    /**
     * Builds the vehicles row. Booleans go in as 1/0 or as Boolean values, dates as epoch
     * milliseconds, onlineStatus as its ordinal, capabilities and cmsData as Gson JSON, and the
     * whole object again under json. date, posDate, maxAllowedSpeed, onlineStatus, ownerPhone and
     * cmsData are left out when null, so a CONFLICT_REPLACE insert stores the column default for
     * them.
     */
    @Override
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(_ID, id);
        values.put(NAME, name);

        if (name != null) {
            values.put(REGISTER_INDEPENDENT_NAME, name.toLowerCase());
        }

        values.put(BRAND, brand);
        values.put(REG_NUMBER, regNum);
        values.put(ICON_URL, iconUrl);
        if (date != null)
            values.put(DATE, date.getTime());

        if (posDate != null)
            values.put(POS_DATE, posDate.getTime());

        values.put(LATITUDE, lat);
        values.put(LONGITUDE, lng);
        values.put(REQUIRES_SETUP, requiresSetup ? 1 : 0);
        values.put(SPEED, speed);

        if (maxAllowedSpeed != null) {
            values.put(MAX_ALLOWED_SPEED, maxAllowedSpeed);
        }
        values.put(COURSE, course);
        values.put(RADIUS, radius);
        values.put(IS_OWN_VEHICLE, isOwnVehicle ? 1 : 0);
        values.put(IS_FRIEND_VEHICLE, isFriendVehicle ? 1 : 0);
        if (onlineStatus != null)
            values.put(ONLINE_STATUS, onlineStatus.ordinal());
        values.put(CAPABILITIES, AppSettings.getGson().toJson(capabilities));
        values.put(OWNER_ID, ownerId);
        values.put(OWNER_NAME, ownerName);
        values.put(VEHICLE_KIND, vehicleKind);

        values.put(DEVICE_ID, deviceId);
        values.put(REMOVABLE, removable);
        if (ownerPhone != null) {
            values.put(OWNER_PHONE, ownerPhone);
        }
        values.put(THUMBNAIL, thumbnail);
        values.put(CONTROLLER_TYPE, controllerType);
        values.put(TARIFF_NAME, tariffName);
        values.put(ADDON_HISTORY_STRING, addonHistoryString);
        values.put(ADDON_HISTORY_DAYS, addonHistoryDays);
        values.put(ADDON_COMMANDS, addonCommands);
        values.put(TARIFF_ACTIVE, tariffActive);
        values.put(VEHICLE_TARIFF_ACTIVE, vehicleTariffActive);
        values.put(DEPARTMENT_ID, departmentId);
        values.put(DEPARTMENT_NAME, departmentName);

        values.put(PHONE, phone);
        // This device's own entry takes its address from Account, not from the field.
        if (id == Account.getVehicleId()) {
            values.put(ADDRESS, Account.getUserAddress());
        } else {
            values.put(ADDRESS, address);
        }
        if (cmsData != null) {
            values.put(CMS_DATA, AppSettings.getGson().toJson(cmsData));
        }
        // Serialized last, after every column value is in place; create parses this copy before
        // fill runs.
        values.put(JSON, AppSettings.getGson().toJson(this));

        return values;
    }

    /**
     * Rebuilds a vehicle from a cursor row. The json column is parsed first if present; a parse
     * error is printed and skipped, and without usable JSON a fresh object is used. fill then
     * overwrites every column-backed field, so the columns win over the JSON copy, and it reloads
     * sensors from the database.
     */
    public static Vehicle create(Cursor cursor) {
        String json = cursor.getString(cursor.getColumnIndex(JSON));
        Vehicle vehicle = null;
        if (json != null) {
            try {
                vehicle = AppSettings.getGson().fromJson(json, Vehicle.class);
            } catch (JsonSyntaxException je) {
                je.printStackTrace();
            }
        }
        if (vehicle == null) {
            vehicle = new Vehicle();
        }
        vehicle.fill(cursor);
        return vehicle;
    }

    /**
     * Reads the row column by column. Numeric columns are read as primitives, so fields such as
     * lat, speed and ownerId are never null afterwards. capabilities, billingServices and cmsData
     * are replaced only when their JSON text is non-empty; otherwise the values from the JSON copy
     * stay. initSensors runs last because it queries by the id read here.
     */
    private void fill(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex(_ID));
        name = cursor.getString(cursor.getColumnIndex(NAME));
        brand = cursor.getString(cursor.getColumnIndex(BRAND));
        regNum = cursor.getString(cursor.getColumnIndex(REG_NUMBER));
        iconUrl = cursor.getString(cursor.getColumnIndex(ICON_URL));
        date = Utils.getDate(cursor, cursor.getColumnIndex(DATE));
        posDate = Utils.getDate(cursor, cursor.getColumnIndex(POS_DATE));
        lat = cursor.getDouble(cursor.getColumnIndex(LATITUDE));
        lng = cursor.getDouble(cursor.getColumnIndex(LONGITUDE));
        requiresSetup = cursor.getInt(cursor.getColumnIndex(REQUIRES_SETUP)) != 0;
        speed = cursor.getInt(cursor.getColumnIndex(SPEED));
        maxAllowedSpeed = cursor.getInt(cursor.getColumnIndex(MAX_ALLOWED_SPEED));
        course = cursor.getInt(cursor.getColumnIndex(COURSE));
        radius = cursor.getInt(cursor.getColumnIndex(RADIUS));
        isOwnVehicle = cursor.getInt(cursor.getColumnIndex(IS_OWN_VEHICLE)) != 0;
        isFriendVehicle = cursor.getInt(cursor.getColumnIndex(IS_FRIEND_VEHICLE)) != 0;
        // Indexes the enum by the stored ordinal, matching getValues; the stored integer must be a
        // valid ordinal of the current enum.
        onlineStatus = OnlineStatus.values()[cursor.getInt(cursor.getColumnIndex(ONLINE_STATUS))];
        ownerId = cursor.getInt(cursor.getColumnIndex(OWNER_ID));
        ownerName = cursor.getString(cursor.getColumnIndex(OWNER_NAME));
        deviceId = cursor.getString(cursor.getColumnIndex(DEVICE_ID));
        address = cursor.getString(cursor.getColumnIndex(ADDRESS));
        ownerPhone = cursor.getString(cursor.getColumnIndex(OWNER_PHONE));
        phone = cursor.getString(cursor.getColumnIndex(PHONE));
        vehicleKind = cursor.getString(cursor.getColumnIndex(VEHICLE_KIND));
        removable = cursor.getInt(cursor.getColumnIndex(REMOVABLE)) != 0;
        thumbnail = cursor.getString(cursor.getColumnIndex(THUMBNAIL));
        controllerType = cursor.getString(cursor.getColumnIndex(CONTROLLER_TYPE));
        tariffName = cursor.getString(cursor.getColumnIndex(TARIFF_NAME));
        addonHistoryString = cursor.getString(cursor.getColumnIndex(ADDON_HISTORY_STRING));
        addonHistoryDays = cursor.getInt(cursor.getColumnIndex(ADDON_HISTORY_DAYS));
        addonCommands = cursor.getInt(cursor.getColumnIndex(ADDON_COMMANDS)) != 0;
        tariffActive = cursor.getInt(cursor.getColumnIndex(TARIFF_ACTIVE)) != 0;
        vehicleTariffActive = cursor.getInt(cursor.getColumnIndex(VEHICLE_TARIFF_ACTIVE)) != 0;
        departmentId = cursor.getInt(cursor.getColumnIndex(DEPARTMENT_ID));
        departmentName = cursor.getString(cursor.getColumnIndex(DEPARTMENT_NAME));
        String capabilitiesJson = cursor.getString(cursor.getColumnIndex(CAPABILITIES));
        if (capabilitiesJson != null && !capabilitiesJson.isEmpty()) {
            Type collectionType = new TypeToken<HashMap<String, Capability>>() {
            }.getType();
            capabilities = AppSettings.getGson().fromJson(capabilitiesJson, collectionType);
        }
        String billingServicesJson = cursor.getString(cursor.getColumnIndex(BILLING_SERVICES));
        if (billingServicesJson != null && !billingServicesJson.isEmpty()) {
            Type collectionType = new TypeToken<List<BillingService>>() {
            }.getType();
            billingServices = AppSettings.getGson().fromJson(billingServicesJson, collectionType);
        }

        String cmsDataField = cursor.getString(cursor.getColumnIndex(CMS_DATA));
        if (cmsDataField != null && !cmsDataField.isEmpty()) {
            Type collectionType = new TypeToken<CmsData>() {
            }.getType();
            cmsData = AppSettings.getGson().fromJson(cmsDataField, collectionType);

        }
        initSensors();
    }

    /**
     * Loads one vehicle by id through the content provider. Returns null for an id of 0 or below,
     * when no row matches, or when the query throws, and closes the cursor in every case.
     */
    public static Vehicle get(final ContentResolver cr, int id) {
        Vehicle vehicle = null;
        if (id <= 0) {
            return vehicle;
        }
        final Uri vehicleUri = ContentUris.withAppendedId(
                DBContentProvider.VEHICLE_CONTENT_ID_URI_BASE, (long) id);
        Cursor c = null;
        try {
            c = cr.query(vehicleUri, PROJECTION, null,
                    null, null);
            if (c.moveToFirst()) {
                vehicle = create(c);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null)
                c.close();
        }
        return vehicle;
    }

    /**
     * Turns each item's id into its decimal string, in list order; used to build the list of
     * command ids to keep.
     */
    private static <T extends Identifiable> List<String> getIdStrings(List<T> items) {
        List<String> ids = new ArrayList<>();
        for (T item : items) {
            ids.add(String.valueOf(item.getId()));
        }
        return ids;
    }

    /**
     * Writes a vehicle with its sensors and commands inside one transaction. Its stored sensors
     * are deleted first and the map is then reinserted, so sensors missing from the map disappear
     * from the table. Throws IllegalStateException when no writable database is available.
     */
    public static void updateVehicle(Vehicle vehicle) {
        final SQLiteDatabase db = DatabaseHelper.getInstance(App.getInstance().getApplicationContext()).getWritableDatabase();
        if (db == null) {
            throw new IllegalStateException("Cannot access to db");
        }
        db.beginTransaction();
        try {
            db.delete("Sensors", "vehicle_id == ?", new String[]{String.valueOf(vehicle.id)});
            db.insertWithOnConflict(TABLE_NAME, null, vehicle.getValues(), SQLiteDatabase.CONFLICT_REPLACE);
            // A null commands list leaves this vehicle's stored commands untouched.
            if (vehicle.commands != null) {
                // drop the stored commands of this vehicle that are not in the new list
                db.delete("commands",
                        "target_id == ? and _id not in (" + StringUtil.join(",", getIdStrings(vehicle.commands)) + ")",
                        new String[]{String.valueOf(vehicle.id)});
                for (Command command : vehicle.commands) {
                    db.insertWithOnConflict("commands", null, command.getValues(), SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            if (vehicle.getSensors() != null && vehicle.getSensors().size() > 0) {
                for (Sensor sensor : vehicle.getSensors().values()) {
                    db.insertWithOnConflict("Sensors", null, sensor.getValues(), SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
            // Observers of the vehicle URI are notified after setTransactionSuccessful but before
            // endTransaction commits the changes.
            App.getInstance().getContentResolver().notifyChange(DBContentProvider.VEHICLE_CONTENT_URI, null);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public Integer getId() {
        return id;
    }

    public String getName(String defaultName) {
        return name != null ? name : defaultName;
    }

    public boolean isFriendVehicle() {
        return isFriendVehicle;
    }

    public String getBrand(String defaultBrand) {
        return brand != null ? brand : defaultBrand;
    }

    public String getPublicNumber(String defaultNumber) {
        return regNum != null ? regNum : defaultNumber;
    }

    /**
     * Formats posDate in the default locale's short date and time style, or returns defaultDate
     * when there is none.
     */
    public String getLocalizedPositionDate(String defaultDate) {
        if (posDate == null) {
            return defaultDate;
        }
        DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        return formatter.format(posDate);
    }

    /**
     * Joins the raw doubles with a space, so 55.75 and 37.62 give 55.75 37.62. Through getPosition
     * it also requires posDate.
     */
    public String getPositionAsString(String defaultPositionString) {
        if (getPosition() != null) {
            return lat.toString().concat(" ").concat(lng.toString());
        }
        return defaultPositionString;
    }

    /**
     * Starts from an empty map, so sensors is non-null afterwards even when the query finds
     * nothing. This vehicle's rows are keyed by Sensor.getNumber(), and a later row replaces an
     * earlier one with the same number. The map is created with twice the row count as its initial
     * capacity.
     */
    private void initSensors() {
        sensors = new HashMap<>();
        final SQLiteDatabase db = DatabaseHelper.getInstance(App.getInstance().getApplicationContext()).getReadableDatabase();
        String query = "SELECT * FROM Sensors WHERE vehicle_id = " + id;
        Cursor c = null;
        try {
            c = db.rawQuery(query, null);
            if (c != null && c.getCount() > 0) {
                sensors = new HashMap<>(c.getCount() * 2);
                while (c.moveToNext()) {
                    Sensor s = new Sensor(c);
                    sensors.put(s.getNumber(), s);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Applies a location fix from this device to the object. A null fix, or one older than
     * posDate, is ignored. Otherwise the object takes the position, speed and bearing (truncated
     * to int), Online status and any non-empty address, and the connection date moves up to the
     * fix time if it was earlier. Finally the device battery level is stored in Account.
     */
    public void overrideUserLocationAndSensors(Location source, String address) {
        if (source == null) {
            return;
        }
        if (posDate != null && source.getTime() < posDate.getTime()) {
            return;
        }
        posDate = new Date(source.getTime());
        lat = source.getLatitude();
        lng = source.getLongitude();
        speed = (int) source.getSpeed();
        course = (int) source.getBearing();
        onlineStatus = OnlineStatus.Online;
        if (address != null && !address.equals("")) {
            this.address = address;
        }
        if (date == null || date.getTime() < source.getTime()) {
            date = posDate;
        }
        updateBatteryLevel(App.getInstance().getApplicationContext());
    }

    private void updateBatteryLevel(Context context) {
        // Registering a null receiver returns the last sticky battery broadcast without
        // subscribing. The level is scaled to percent, so level 45 on scale 50 gives 90, and
        // missing extras (-1) skip the update.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        double scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level >= 0 && scale > 0) {
            Account.setBatteryLevel((int) ((level / scale) * 100));
        }
    }

    public String getPhone() {
        return phone;
    }

    public Map<String, Sensor> getSensors() {
        return sensors;
    }

    public void setSensors(Map<String, Sensor> sensors) {
        this.sensors = sensors;
    }

    public String getVehicleKind() {
        return vehicleKind;
    }

    public String getControllerType() {
        return controllerType;
    }

    public boolean isRemovable() {
        return removable;
    }

    public int getAddonHistoryDays() {
        return addonHistoryDays;
    }

    public String getAddonHistoryString() {
        return addonHistoryString;
    }

    public boolean isAddonCommands() {
        return addonCommands;
    }

    public String getTariffName() {
        return tariffName;
    }

    public boolean isTariffActive() {
        return tariffActive;
    }

    public boolean isVehicleTariffActive() {
        return vehicleTariffActive;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    /**
     * Requires the AllowAskPosition entry to exist and report isAllowed().
     */
    public boolean isAllowAskPosition() {
        return capabilities != null && capabilities.containsKey("AllowAskPosition") && capabilities.get("AllowAskPosition").isAllowed();
    }

    public boolean isAllowSetupSchedule() {
        return capabilities != null && capabilities.containsKey("ScheduledTracking") && capabilities.get("ScheduledTracking").isAllowed();
    }

    public boolean isSecurityAdministrationAllowed() {
        return rights != null && rights.contains("SecurityAdministration");
    }

    /**
     * Looser than isAllowAskPosition, since only the key's presence is checked; objects flagged as
     * own vehicles are excluded.
     */
    public boolean canAskPosition() {
        return !isOwnVehicle && supportsCapability("AllowAskPosition");
    }

    private boolean supportsCapability(String capability) {
        return capability != null && capabilities != null && capabilities.containsKey(capability);
    }

    public void setVehicleTariffActive(boolean vehicleTariffActive) {
        this.vehicleTariffActive = vehicleTariffActive;
    }

    public void setTariffActive(boolean tariffActive) {
        this.tariffActive = tariffActive;
    }

    /**
     * Requires a phone number and an object not flagged as own.
     */
    public boolean userCanSMS() {
        return (phone != null) && !isOwnVehicle;
    }

    public boolean isAlarmed() {
        id.intValue();
        Account.getVehicleId();
        if (sensors != null && sensors.containsKey("Alarm")) {
            Sensor alarm = sensors.get("Alarm");
            // Example: value 1 logged 240 s ago is alarmed; logged 400 s ago, or with value 0, it
            // is not.
            boolean isAlarmOn = alarm.getValue() != null && (int) alarm.getValue().doubleValue() != 0;
            // the alarm only counts if it was logged within the last 5 minutes
            boolean isInDaemonInterval = (Calendar.getInstance().getTime().getTime() - alarm.getLogTime() * 1000) <= 5 * 60 * 1000;
            return isAlarmOn && isInDaemonInterval;
        }
        return false;
    }

    public boolean isInvisible() {
        if (sensors != null && sensors.containsKey("InvisibleMode")) {
            Sensor invisibleMode = sensors.get("InvisibleMode");
            return invisibleMode.getValue() != null && (int) invisibleMode.getValue().doubleValue() != 0;
        }
        return false;
    }


    /**
     * Returns the AllowAskPosition reason text, or an empty string when that capability or its
     * text is absent.
     */
    public String getDisallowingReasonText() {
        if (capabilities != null && capabilities.containsKey("AllowAskPosition") && capabilities.get("AllowAskPosition").getDisallowingReasonText() != null) {
            return capabilities.get("AllowAskPosition").getDisallowingReasonText();
        }
        return "";
    }

    /**
     * False when the AllowAskPosition capability is absent; otherwise the capability's own
     * isNoService answer.
     */
    public boolean isNoService() {
        if (capabilities != null && capabilities.containsKey("AllowAskPosition")) {
            return capabilities.get("AllowAskPosition").isNoService();
        }
        return false;
    }

    public boolean isAllowPathAccess() {
        return rights != null && rights.contains("PathAccess");
    }

    /**
     * Own vehicles never get commands. Other objects need the Immobilization or CommandAccess
     * right, and a null rights list is treated as empty.
     */
    public boolean userCanSendCommands() {
        if (isOwnVehicle) {
            return false;
        }

        List<String> userRights = rights;
        if (userRights == null) {
            userRights = new ArrayList<>();
        }

        return userRights.contains(EnumerationRightVehicle.Immobilization.toString()) ||
                userRights.contains(EnumerationRightVehicle.CommandAccess.toString());
    }

    public boolean userCanGetRoute() {
        List<String> userRights = rights;
        if (userRights == null) {
            userRights = new ArrayList<>();
        }
        return userRights.contains(EnumerationRightVehicle.PathAccess.toString());
    }

    public boolean userCanGetShareLink() {
        List<String> userRights = rights;
        if (userRights == null) {
            userRights = new ArrayList<>();
        }
        return userRights.contains(EnumerationRightVehicle.ShareLinkAccess.toString());
    }

    /**
     * Requires the VideoLive right, cmsData present and online, and an object not flagged as own.
     * The right is looked up before the cmsData checks but only used after them.
     */
    public boolean userCanWatchOnlineVideo() {
        List<String> userRights = rights;
        if (userRights == null) {
            userRights = new ArrayList<>();
        }
        boolean userHasWatchOnlineRight = userRights.contains(EnumerationRightVehicle.VideoLive.toString());
        if (cmsData == null) {
            return false;
        }
        if (!cmsData.online) {
            return false;
        }
        return (userHasWatchOnlineRight && !isOwnVehicle);
    }

    /**
     * Same rule as userCanWatchOnlineVideo, using the VideoArchive right.
     */
    public boolean userCanGetVideoArch() {
        List<String> userRights = rights;
        if (userRights == null) {
            userRights = new ArrayList<>();
        }
        boolean hasUserVideoArchRight = userRights.contains(EnumerationRightVehicle.VideoArchive.toString());
        if (cmsData == null) {
            return false;
        }
        if (!cmsData.online) {
            return false;
        }
        return (hasUserVideoArchRight && !isOwnVehicle);
    }

    /**
     * Returns the unlabeled icon without a course, scaled by the user's icon size. The scale is
     * size/20 + 0.5: the default 10 gives 1.0, 20 gives 1.5 and 0 gives 0.5.
     */
    public Bitmap getIconWOLabelWOCourse(Context mContext) {
        int mapIconSize = AppSettings.getIntegerKey("object_map_icon_size", 10);
        float iconScale = mapIconSize / 20f + 0.5f;
        Bitmap iconBitmap;
        iconBitmap = MapUtils.getMarkerIconAsBitmap(mContext, this, null);
        return Bitmap.createScaledBitmap(iconBitmap,
                (int) (iconBitmap.getWidth() * iconScale),
                (int) (iconBitmap.getHeight() * iconScale),
                false);
    }

    /**
     * Computes the marker's horizontal anchor. The selected vehicle, and any vehicle when labels
     * are off, keep 0.5. With labels, the anchor is half the plain icon's width divided by the
     * labelled bitmap's width, which is the center of a plain-icon-wide strip at the labelled
     * bitmap's left edge: 40 px over 160 px gives 0.125. Both bitmaps are built and scaled on each
     * call just to get that ratio.
     */
    public float getAchorXforVehicle(Activity activity) {
        boolean isActive = this.getId().equals(AppSettings.getSelectedVehicleId(activity));
        boolean needLabel = AppSettings.getBooleanKey("show_object_labals", true);
        float newAnchorX = 0.5f;
        int mapIconSize = AppSettings.getIntegerKey("object_map_icon_size", 10);
        float iconScale = mapIconSize / 20f + 0.5f;
        Bitmap iconBitmapcompose = MapUtils.getMarkerIconAsBitmap(activity, this, this.getCourse());
        iconBitmapcompose = Bitmap.createScaledBitmap(iconBitmapcompose,
                (int) (iconBitmapcompose.getWidth() * iconScale),
                (int) (iconBitmapcompose.getHeight() * iconScale),
                false);
        Bitmap iconBitmapWithLabel = MapUtils.getMarkerIconWithLabelAsBitmap(activity, this, this.getCourse());
        iconBitmapWithLabel = Bitmap.createScaledBitmap(iconBitmapWithLabel,
                (int) (iconBitmapWithLabel.getWidth() * iconScale),
                (int) (iconBitmapWithLabel.getHeight() * iconScale),
                false);
        float cropWidth = (float) iconBitmapcompose.getWidth() / (float) iconBitmapWithLabel.getWidth();
        if (!isActive) {
            newAnchorX = needLabel ? cropWidth * 0.5f : 0.5f;
        }
        return newAnchorX;
    }

    /**
     * Chooses the same bitmap that getAchorXforVehicle assumes: the plain icon for the selected
     * vehicle or when labels are off, and the labelled icon otherwise. Both use the current course
     * and are scaled by size/20 + 0.5.
     */
    public BitmapDescriptor getCurrentIconForMapMarker(Activity activity) {
        boolean isActive = getId().equals(AppSettings.getSelectedVehicleId(activity));
        boolean needLabel = AppSettings.getBooleanKey("show_object_labals", true);
        int mapIconSize = AppSettings.getIntegerKey("object_map_icon_size", 10);
        float iconScale = mapIconSize / 20f + 0.5f;
        Bitmap iconBitmap;
        if (isActive || !needLabel) {
            iconBitmap = MapUtils.getMarkerIconAsBitmap(activity, this, getCourse());
        } else {
            iconBitmap = MapUtils.getMarkerIconWithLabelAsBitmap(activity, this, getCourse());
        }
        iconBitmap = Bitmap.createScaledBitmap(iconBitmap,
                (int) (iconBitmap.getWidth() * iconScale),
                (int) (iconBitmap.getHeight() * iconScale),
                false);
        return BitmapDescriptorFactory.fromBitmap(iconBitmap);
    }

    /**
     * Stored by ordinal in the onlineStatus column, so inserting or reordering constants changes
     * how stored rows are read back.
     */
    public enum OnlineStatus {
        ServiceIsBlocked,
        NoService,
        Never,
        Offline,
        Dumping,
        PositionIsOutOfDate,
        Online
    }

    /**
     * A null name prints as an empty string.
     */
    @Override
    public String toString() {
        if (name == null) {
            return "";
        }
        return name;
    }

    public class ControllerType {
        String name;

        public ControllerType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

    }

}
