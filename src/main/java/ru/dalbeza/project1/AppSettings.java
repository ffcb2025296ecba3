/*
 * Keeps the app's saved settings in two SharedPreferences files and exposes them through static
 * getters and setters: a user file for general settings and a map file for map and screen state.
 * For the map layer and the tracker-start confirmation, reads try the map file first and then fall
 * back to the user file, while writes go only to the map file. Methods that take no Context reach
 * the user file through the App singleton. The class also caches two Gson instances, stores some
 * objects as JSON strings, keeps a comma-prefixed list of hidden group ids, and starts the welcome
 * screen on sign-out or relogin.
 */
package ru.dalbeza.project1;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

import ru.dalbeza.project1.controller.CookieController;
import ru.dalbeza.project1.models.Friend;
import ru.dalbeza.project1.models.FriendListJsonAdapter;
import ru.dalbeza.project1.models.LoginResult;
import ru.dalbeza.project1.models.LoginResultJsonAdapter;
import ru.dalbeza.project1.models.SearchedFriend;
import ru.dalbeza.project1.models.SearchedFriendJsonAdapter;
import ru.dalbeza.project1.models.TrackerType;
import ru.dalbeza.project1.models.UserDetails;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.models.VehicleJsonAdapter;
import ru.dalbeza.project1.ui.WelcomeActivity;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.ISODateAdapter;
import ru.dalbeza.project1.util.Utils;
import ru.dalbeza.project1.util.VehicleOnlineStatusAdapter;

/**
 * Работа с основными настройками XML
 */

public class AppSettings {

    /**
     * Boolean flag in the user file, read by isEmailVerified with a default of false.
     */
    private static final String IS_EMAIL_VERIFIED = "is_email_verified";
    /**
     * Stored together with PROPERTY_APP_VERSION by setRegistrationId, so getRegistrationId can
     * drop the id after an app update.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_APP_ID = "app_id";
    /**
     * Name of the user preferences file that getUserPreferences and every key helper without a
     * Context use.
     */
    private static final String UFIN_PREFERENCES = "ufin_preferences";

    /**
     * Name of the second preferences file, opened only through the private getMapPreferences.
     */
    private static final String MAP_PREFERENCES = "map_preferences";

    private static final String CONFIRM_START_TRACKER = "confirm_start_tracker";
    private static final String TRACKER_TYPES = "tracker_types";
    /**
     * Written beside the tracker type list; getTrackerTypes returns null unless the stored version
     * equals this value.
     */
    private static final String TRACKER_TYPES_CURRENT_VERSION = "1.0.0";
    private static final String TRACKER_TYPES_VERSION = "tracker_types_version";

    /**
     * Идентификатор обозначающий последний открытый фрагмент на главной активити
     */
    public static final String LAST_FRAGMENT = "userFragment";
    public static final String VEHICLE_LIST_TEXT_FILTER = "vehicle_list_text_filter";

    private static final String MAP_SELECTED_VEHICLE_ID = "map_selected_vehicle_id";
    private static final String MAP_SELECTED_GEOZONE_ID = "map_selected_geozone_id";
    private static final String MAP_POSITION_LAT = "map_position_lat";
    private static final String MAP_POSITION_LNG = "map_position_lng";
    private static final String MAP_POSITION_ZOOM = "map_position_zoom";
    private static final String SELECTED_MAP_LAYER = "selected_map_layer";
    private static final String GEOZONE_MODE = "geozone_mode";
    private static final String GEOZONE_ID = "geozone_id";

    /**
     * Holds one of the VL_ constants below, which say which tab of the vehicle list screen is
     * current.
     */
    private static final String CURR_VL_FRAG = "curr_vl_frag";
    private static final String VEHICLE_REQUIRES_SETUP_ID = "vehicle_requires_setup_id";
    public static final String SELECTED_CHANNEL = "selected_channel";
    private static final String NOT_COFIRMED_EMAIL = "not_confirmed_email";
    private static final String VERIFIED_EMAIL = "verified_email";
    private static final String USER_DETAILS = "user_details";
    private static final String FIREBASE_REGISTRATION_ID = "firebase_registration_id";
    private static final String FIREBASE_APP_ID = "firebase_app_id";
    public static final String CONSUMER_FUNCTIONS = "consumer_functions";
    public static final String USER_LOC_LIGHT_MODE = "u_ll_m";
    public static final String USER_LOC_HARD_MODE = "u_lh_m";
    public static final String USER_LOC_SCHEDULED_MODE = "u_ls_m";
    public static final String USER_LOC_UPD_INTERVAL_MS = "u_lU_I_MS";
    private static final String OBJECT_LOADING_STATUS = "obj_loading_status";

    /**
     * Values stored under CURR_VL_FRAG; the list fragment is the default when nothing is stored.
     */
    public static final int VL_VEHICLE_LIST_FRAGMENT = 1;
    public static final int VL_MAP_FRAGMENT = 2;
    public static final int VL_GEOZONE_LIST_FRAGMENT = 3;

    public static final int ROOT_FRAGMENT = 1;
    public static final int TRACKER_TYPE_FRAGMENT = 2;
    public static final int SMS_SENDER_FRAGMENT=3;
    public static final int POP_BACK_STACK=4;

    public static final String INTERNET_CONNECTION="INTERNET_CONNECTION";
    public static final String ERR_SERVER_CONNECTION="ERR_SERVER_CONNECTION";
    public static final String ERR_SERVER_API="ERR_SERVER_API";

    public static final String SUCCESSFUL_LOGINS="SUCCESSFUL_LOGINS";

    public static final String PREF_KEY_APP_AUTO_START ="autostart_ufin";

    public static final String WELCOME_DIALOG_SHOW_NEXT_TIME = "welcome_dialog_show_next_time";
    public static final String PHOTO_BUTTON_ON_MAP = "photo_button_on_map";
    public static final String ADD_BUTTONS_ON_MAP = "add_buttons_on_map";
    public static final String SHOW_POIS_ON = "show_pois";
    public static final String USER_POSITION_BUTTONS_ON_MAP ="user_positions_buttons_on_map";
    public static final String SHOW_OBJECT_LABELS_ON ="show_object_labals";
    public static final String LABEL_AND_POI_BUTTONS_ON_MAP="label_and_poi_buttons_on_map";

    public static final String HISTORY_DATE_SELECTION_CONTROL="history_date_selection_control";
    public static final String SHOW_TRAFFIC_ON_MAP="show_traffic_on_map";

    /**
     * Built lazily by getGson and reused after that; mTrackerGson is built the same way by
     * getTrackerGson.
     */
    private static Gson mGson;
    private static Gson mTrackerGson;

    public static final String SEND_USER_POSITION_DATE_MS="SEND_USER_POSITION_DATE_MS";

    public static final String POPUP_NOTIFICATION = "popup_notification";
    public static final String VIBRATION_POPUP_NOTIFICATION = "vibration_popup_notification";
    public static final String SOUND_POPUP_NOTIFICATION = "sound_popup_notification";

    public static final String HISTORY_FIRST_REQUEST_PERIOD = "HISTORY_FIRST_REQUEST_PERIOD";
    /**
     * The three %d slots are filled in order with zoom, x and y, following the usual OpenStreetMap
     * tile path.
     */
    public static final String OSM_TILE_URL = "http://tile.openstreetmap.org/%d/%d/%d.png";

    public static final String ALERT_NOTIFICATION = "alert_notification";
    public static final String VIBRATION_ALERT_NOTIFICATION = "vibration_alert_notification";
    public static final String SOUND_ALERT_NOTIFICATION = "sound_alert_notification";
    public static final String   BOTTOM_VIEW_HISTORY_Y="BOTTOM_VIEW_HISTORY_Y";
    public static final String SUPPORT_TRACKER_NUMBER = "support_tracker_number";
    public static final String SUPPORT_QUESTION = "support_question" ;
    public static final String SUPPORT_PHONE = "support_phone" ;
    public static final String SUPPORT_EMAIL = "support_email" ;
    public static final String SUPPORT_NAME = "support_name" ;

    public static final String OBJECT_MAP_ICON_SIZE = "object_map_icon_size";
    public static final String OBJECT_REQUEST_STATUS_MSG="obj_request_status";
    public static final String OBJECT_TIME_FILTER = "obj_filter";
    public static final String FILTER_15MIN_ON = "filter_15min_on";
    public static final String FILTER_NODATA_ON = "filter_nodata_on";
    public static final String FILTER_60MIN_ON = "filter_60min_on";
    public static final String FILTER_180MIN_ON = "filter_180min_on";
    public static final String FILTER_LONGAGO_ON = "filter_longago_on";
    /**
     * The value is a comma-prefixed string such as ",5,12", built by insertHiddenGroupIds and
     * parsed by the hidden-group methods below.
     */
    public static final String HIDDEN_GROUP_IDS = "hidden_group_ids";
    public static final String SHOW_IGNORED_VEHICLES = "show_ignored_vehicles";
    public static final String SHOW_UFIN_GROUPS = "show_ufin_groups";

    public static final String TRACKER_SETUP_STATE="tracker_setup_state";
    public static final String BASE_TRACKER_SETUP_MODE="base_tracker_setup_mode";


    public static final String SENSOR_SEND_TIMESTAMP = "senspr_send_timestamp";

    /**
     * Stored by name under OBJECT_LOADING_STATUS in the map file.
     */
    public static enum ObjectLoadingStatus{
        waiting,//no requests or interval exceeded
        requesting,//requesting data from server
        receiving};//receiving to save to db
    public enum GeozoneMode {Read, Edit, Add, None};

    public static final String APP_FOR_PLAY_MARKET = "application_version_for_playmarket";

    /**
     * With no stored value this gives waiting. A stored string that is not an exact constant name
     * makes Enum.valueOf throw IllegalArgumentException.
     */
    public static ObjectLoadingStatus getObjectLoadingStatus(Context context) {
        return Enum.valueOf(ObjectLoadingStatus.class,
                getMapPreferences(context).getString(OBJECT_LOADING_STATUS,ObjectLoadingStatus.waiting.toString()));
    }
    public static void setObjectLoadingStatus(Context context, ObjectLoadingStatus status) {
        getMapPreferences(context).edit().putString(OBJECT_LOADING_STATUS, status.name()).apply();
    }

    /**
     * Gson for tracker data: ISO dates, and Java field names mapped to lower case with
     * underscores, so a field named fooBar reads and writes the JSON key foo_bar.
     */
    public static Gson getTrackerGson() {
        if (mTrackerGson == null) {
            mTrackerGson = new GsonBuilder().registerTypeAdapter(Date.class,new ISODateAdapter())
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create();
        }
        return mTrackerGson;
    }
    /**
     * Gson with the model adapters registered. Date, Vehicle.OnlineStatus, SearchedFriend, Vehicle
     * and LoginResult each get their own adapter, and List<Friend> is parsed by
     * FriendListJsonAdapter. Field names are kept unchanged.
     */
    public static Gson getGson() {

        if (mGson == null) {
            // A TypeToken is needed so the adapter is bound to the generic List<Friend> type and
            // not to any raw List.
            Type vehiclesType = new TypeToken<List<Friend>>(){}.getType();
            Type consumerFunctionsType = new TypeToken<List<Friend>>(){}.getType();
            mGson = new GsonBuilder().registerTypeAdapter(Date.class, new ISODateAdapter())
                    .registerTypeAdapter(Vehicle.OnlineStatus.class, new VehicleOnlineStatusAdapter())
                    .registerTypeAdapter(SearchedFriend.class, new SearchedFriendJsonAdapter())
                    .registerTypeAdapter(Vehicle.class, new VehicleJsonAdapter())
                    .registerTypeAdapter(vehiclesType, new FriendListJsonAdapter())
                    .registerTypeAdapter(LoginResult.class,new LoginResultJsonAdapter())
                    .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                    .create();
            Log.d("AppSettings Inside", mGson.toString());
        }
        return mGson;
    }

    /**
     * A layer saved in the map file wins; otherwise the value comes from the user file, and 0 is
     * returned when neither file has one.
     */
    public static int getMapType(Context context) {
        if (getMapPreferences(context).contains(SELECTED_MAP_LAYER))
            return getMapPreferences(context).getInt(SELECTED_MAP_LAYER, 0);
        else
            return getUserPreferences(context).getInt(SELECTED_MAP_LAYER, 0);
    }

    /**
     * Writes only to the map file, so from then on getMapType ignores the user file.
     */
    public static void setMapType(int mapType, Context context) {
        getMapPreferences(context).edit().putInt(SELECTED_MAP_LAYER, mapType).apply();
    }

    /**
     * Same lookup order as getMapType, with true as the default in both files.
     */
    public static boolean isConfirmStartTracker(Context context) {
        if (getMapPreferences(context).contains(CONFIRM_START_TRACKER))
            return getMapPreferences(context).getBoolean(CONFIRM_START_TRACKER, true);
        else
            return getUserPreferences(context).getBoolean(CONFIRM_START_TRACKER, true);
    }

    public static void setConfirmStartTracker(boolean value, Context context) {
        getMapPreferences(context).edit().putBoolean(CONFIRM_START_TRACKER, value).apply();
    }

    /**
     * Opened through the application context in MODE_MULTI_PROCESS, so every caller gets the same
     * named file whatever Context it passes.
     */
    public static SharedPreferences getUserPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(UFIN_PREFERENCES, Context.MODE_MULTI_PROCESS);
    }

    private static SharedPreferences getMapPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(MAP_PREFERENCES, Context.MODE_MULTI_PROCESS);
    }

    /**
     * Coordinates come from string resources parsed with Double.valueOf; a non-numeric resource
     * throws NumberFormatException.
     */
    private static Location getDefaultLocation(Context context) {
        Location location = new Location("Default");
        location.setLatitude(Double.valueOf(context.getString(R.string.default_lat)));
        location.setLongitude(Double.valueOf(context.getString(R.string.default_lng)));
        return location;
    }

    /**
     * Gives -1 when no vehicle has been selected; getSelectedGeozoneId and getEditableGeozoneId
     * use the same -1 default.
     */
    public static int getSelectedVehicleId(Context context) {
            return getMapPreferences(context).getInt(MAP_SELECTED_VEHICLE_ID, -1);
    }

    public static void setSelectedVehicleId(Context context, int value) {
        getMapPreferences(context).edit().putInt(MAP_SELECTED_VEHICLE_ID, value).apply();
    }

    public static int getSelectedGeozoneId(Context context) {
        return getMapPreferences(context).getInt(MAP_SELECTED_GEOZONE_ID,-1);
    }

    public static void setSelectedGeozoneId(Context context, int value) {
        getMapPreferences(context).edit().putInt(MAP_SELECTED_GEOZONE_ID,value).apply();
    }

    public static int getCurrentVehicleListFragment(Context context) {
        return getMapPreferences(context).getInt(CURR_VL_FRAG, VL_VEHICLE_LIST_FRAGMENT);
    }

    public static void setCurrentVehicleListFragment(Context context, int mapType) {
        getMapPreferences(context).edit().putInt(CURR_VL_FRAG, mapType).apply();
    }

    /**
     * Falls back in three steps: first the map position saved by setLocation, then the passive
     * provider's last known fix, then the default location from resources. Both latitude and
     * longitude must be saved for the first step to apply.
     */
    public static Location getLocation(Context context) {
        if (getMapPreferences(context).contains(MAP_POSITION_LAT)
                && getMapPreferences(context).contains(MAP_POSITION_LNG)) {
            // Saved values were stored as floats, so the restored coordinates keep only float
            // precision.
            Location location = new Location("");
            location.setLatitude(getMapPreferences(context).getFloat(MAP_POSITION_LAT, 0F));
            location.setLongitude(getMapPreferences(context).getFloat(MAP_POSITION_LNG, 0F));
            return location;
        } else {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = null;
            if (lm != null) {
                try {
                    // Without location permission this throws SecurityException. The exception is
                    // logged and location stays null, so the default location is used.
                    location = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                } catch (SecurityException ex) {
                    Log.e("Permissions", "No location permission");
                }
            }
            if (location == null) {
                return getDefaultLocation(context);
            } else {
                return location;
            }
        }
    }

    /**
     * Casting to float keeps about 7 significant digits, so a latitude such as 55.7558260 may come
     * back slightly rounded.
     */
    public static void setLocation(Context context, Location location) {
        getMapPreferences(context).edit()
                .putFloat(MAP_POSITION_LAT, (float) location.getLatitude())
                .putFloat(MAP_POSITION_LNG, (float) location.getLongitude())
                .apply();
    }

    /**
     * Gives zoom level 13 until setZoom has stored a value.
     */
    public static float getZoom(Context context) {
        return getMapPreferences(context).getFloat(MAP_POSITION_ZOOM, 13);
    }

    public static void setZoom(Context context, float zoom) {
        getMapPreferences(context).edit().putFloat(MAP_POSITION_ZOOM, zoom).apply();
    }

    /**
     * Gives null either when no id is stored or when the app's versionCode differs from the one
     * saved with the id, so a new app version needs a fresh id from setRegistrationId.
     */
    public static String getRegistrationId(Context context) {
        String registrationId;
        final int registeredVersion;
        SharedPreferences prefs = getUserPreferences(context);
        registrationId = prefs.getString(PROPERTY_REG_ID, null);
        if (registrationId == null) {
            return null;
        }

        // A missing version reads as Integer.MIN_VALUE, which does not match any real versionCode,
        // so the id is treated as stale.
        registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(Utils.getMethodName(), "App version changed.");
            return null;
        }
        return registrationId;
    }

    /**
     * Saves the current versionCode in the same edit as the id; getRegistrationId depends on both
     * values.
     */
    public static void setRegistrationId(Context context, String value) {
        getUserPreferences(context).edit().putString(PROPERTY_REG_ID, value)
                .putInt(PROPERTY_APP_VERSION, getAppVersion(context)).apply();
    }

    /**
     * Default is None. A stored string that is not a constant name throws IllegalArgumentException
     * from Enum.valueOf.
     */
    public static GeozoneMode getGeozoneMode(Context context) {
        return Enum.valueOf(GeozoneMode.class,
                getMapPreferences(context).getString(GEOZONE_MODE, GeozoneMode.None.toString()));
    }

    public static void setGeozoneMode(Context context, GeozoneMode value) {
        getMapPreferences(context).edit().putString(GEOZONE_MODE, value.name()).apply();
    }

    public static int getEditableGeozoneId(Context context) {
        return getMapPreferences(context).getInt(GEOZONE_ID, -1);
    }

    public static void setEditableGeozoneId(int value, Context context) {
        getMapPreferences(context).edit().putInt(GEOZONE_ID, value).apply();
    }

    /**
     * Returns the integer versionCode from the package manager. The lookup is for the app's own
     * package name, and a NameNotFoundException is wrapped in a RuntimeException.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Creates a random UUID on the first call and returns that same stored value later. The method
     * is synchronized so two threads calling it together cannot each make and save a different id.
     */
    public static synchronized String getGcmAppId(Context context) {
        SharedPreferences prefs = getUserPreferences(context);
        if (prefs.contains(PROPERTY_APP_ID))
            return prefs.getString(PROPERTY_APP_ID, null);
        else {
            String appId = UUID.randomUUID().toString();
            prefs.edit().putString(PROPERTY_APP_ID, appId).apply();
            return appId;
        }
    }

    /**
     * Starts the welcome screen in a new task that replaces the current one, then clears the
     * account data and deletes cookies. FLAG_ACTIVITY_NEW_TASK lets this work with a non-Activity
     * context.
     */
    public static void signOut(Context context) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        Account.clearAccount();
        CookieController.getInstance().deleteCookies();

    }
    /**
     * Opens the welcome screen the same way as signOut, without animation. Account data and
     * cookies are kept.
     */
    public static void relogin(Context context) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Any nonzero value of the global AIRPLANE_MODE_ON setting counts as on; 0 is used if the
     * setting is absent.
     */
    public static boolean isAirplaneModeOn(Context context) {
        return  (Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
    }

    /**
     * Filter flags live in the user file. getFilterStatus returns true for a key never set, so
     * every filter starts out switched on.
     */
    public static void setFilterStatus(String key, boolean value){
        getUserPreferences(App.getInstance().getApplicationContext()).edit()
                .putBoolean(key, value).apply();
    }
    public static boolean getFilterStatus(String key){
        return getUserPreferences(App.getInstance().getApplicationContext())
                .getBoolean(key, true);
    }

    /**
     * Uses the App singleton's context, like the other methods here that take no Context
     * parameter.
     */
    public static int getVehicleRequiresSetupId() {
        return getIntegerKey(VEHICLE_REQUIRES_SETUP_ID, -1);
    }
    public static void setVehicleRequiresSetupId(int value) {
        setIntegerKey(VEHICLE_REQUIRES_SETUP_ID, value);
    }

    public static boolean isEmailVerified() {
        return getBooleanKey(IS_EMAIL_VERIFIED, false);
    }

    /**
     * Strips the leading comma and wraps the ids in parentheses, so ",5,12" gives "(5,12)". When
     * nothing is stored, or the string does not start with a comma, it returns the literal
     * "(1000000000)".
     */
    public static String getStringHiddenGroupIds(){
        String savedIds = getStringKey(HIDDEN_GROUP_IDS, "");
        if ("".equals(savedIds))
            return "(1000000000)";
        return "("+(savedIds.startsWith(",")?(savedIds.substring(1)):"1000000000")+")";
    }

    /**
     * Turns ",5,12" into {5, 12}. An empty stored string gives an empty array, and any non-numeric
     * element makes convert throw NumberFormatException.
     */
    public static int[] getHiddenGroupIds() {
        int[] res = new int[] {};
        String savedIds = getStringKey(HIDDEN_GROUP_IDS, "");
        if ("".equals(savedIds))
            return res;
        return convert(savedIds.substring(savedIds.startsWith(",") ? 1 : 0).split(","));
    }

    /**
     * Returns early for an id already in the list, so the list holds no duplicates.
     */
    public static void insertHiddenGroupIds(int value){
        if (checkIfInHiddenGroupIds(value)==true)
            return;

        String getHiddenIds = getStringKey(HIDDEN_GROUP_IDS, "");
        String id_insert = "";

        // Splitting an empty string gives one empty element, so the first insert takes the first
        // branch and stores ",5". This leading comma is what the readers and removeHiddenGroupIds
        // expect.
        String[] arr_str = getHiddenIds.split(",");
        if (arr_str.length > 0)
            id_insert = getHiddenIds + ","+value;
        else
            id_insert = String.valueOf(value);

        setStringKey(HIDDEN_GROUP_IDS, id_insert);
    }

    /**
     * Deletes a comma followed by the id when the next character is another comma or the end, so
     * removing 12 from ",5,12,125" gives ",5,125". Removing the last id leaves "".
     */
    public static void removeHiddenGroupIds(int value){
        String getHiddenIds = getStringKey(HIDDEN_GROUP_IDS, "");
        getHiddenIds.replaceAll(String.valueOf(value), "");
        // remove only the whole id, not a part of a longer one
        String result = getHiddenIds.replaceAll(","+value+"(?=,|$)", "");
        setStringKey(HIDDEN_GROUP_IDS, result);
    }

    /**
     * Looks for the id as a whole element, so 12 is found in ",5,12" but not in ",5,125".
     */
    public static boolean checkIfInHiddenGroupIds(int value){
        String getHiddenIds = getStringKey(HIDDEN_GROUP_IDS, "");

        getHiddenIds.matches( String.valueOf(value) );
        // match the whole id between separators
        return Pattern.compile("(^|,)" + value + "(,|$)").matcher(getHiddenIds).find();
    }

    /**
     * Parses each string with Integer.parseInt; an empty or non-numeric element throws
     * NumberFormatException.
     */
    private static int[] convert(String[] source) {
        int[] res = new int[source.length];
        for (int i = 0; i < source.length; i++)
            res[i] = Integer.parseInt(source[i]);
        return res;
    }

    /**
     * An empty stored string means no details and gives null. Parsing uses a plain Gson, not the
     * adapters set up in getGson.
     */
    public static UserDetails getUserDetails() {
        String tmp = getStringKey(USER_DETAILS,"");
        if ("".equals(tmp))
            return null;
        Gson gson = new Gson();
        return gson.fromJson(tmp, new TypeToken<UserDetails>() {}.getType());
    }

    /**
     * Passing null stores "", which getUserDetails then reads back as null.
     */
    public static void setUserDetails(UserDetails user) {
        setStringKey(USER_DETAILS, (user != null) ? new Gson().toJson(user) : "");
    }

    public static void setFirebaseRegistrationId(String value) {
        setStringKey(FIREBASE_REGISTRATION_ID, value);
    }

    public static String getFirebaseRegistrationId() {
        return getStringKey(FIREBASE_REGISTRATION_ID,null);
    }

    public static void setFirebaseAppId(String value) {
        setStringKey(FIREBASE_APP_ID, value);
    }

    public static String getFirebaseAppId() {
        return getStringKey(FIREBASE_APP_ID,null);
    }

    public static void setEmailVerified(boolean value) {
        setBooleanKey(IS_EMAIL_VERIFIED, value);
    }


    public static void setIntegerKey(String key, int value) {
        getUserPreferences(App.getInstance().getApplicationContext()).edit().putInt(key, value)
                .apply();
    }

    /**
     * A null or empty list is stored as "". The version stamp is written in every case, so
     * getTrackerTypes treats the "" as a valid empty entry and returns null.
     */
    public static void setTrackerTypes(List<TrackerType> list) {
        setStringKey(TRACKER_TYPES, (list != null && list.size() > 0) ? new Gson().toJson(list) : "");
        setStringKey(TRACKER_TYPES_VERSION, TRACKER_TYPES_CURRENT_VERSION);
    }

    /**
     * Returns null when the saved version differs from TRACKER_TYPES_CURRENT_VERSION, so a list
     * saved under another version is never parsed. It also returns null when no list is stored.
     */
    public static ArrayList<TrackerType> getTrackerTypes() {
        if (!TRACKER_TYPES_CURRENT_VERSION.equals(getStringKey(TRACKER_TYPES_VERSION, ""))) {
            return null;
        }

        String strListVehicles = getStringKey(TRACKER_TYPES, "");
        if ("".equals(strListVehicles))
            return null;
        Gson gson = new Gson();
        return gson.fromJson(strListVehicles, new TypeToken<ArrayList<TrackerType>>() {
        }.getType());
    }

    /**
     * Gives an empty array when no login has been recorded. The order of the array follows the set
     * and is not defined.
     */
    public static String[] successfulLogins(Context context){
        String[] emptyArray=new String[0];
        Set<String> successfulLogins = getUserPreferences(context).getStringSet(SUCCESSFUL_LOGINS, null);
        if(successfulLogins==null) return emptyArray;
        return successfulLogins.toArray(new String[successfulLogins.size()]);
    }

    public static void addSuccessfulLogin(Context context, String login){
        SharedPreferences sharedPreferences = getUserPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Copies the stored set before changing it, because Android does not allow changes to the
        // set returned by getStringSet. The set also ignores a login that is already recorded.
        Set<String> successfulLogins = new HashSet<String>(sharedPreferences.getStringSet(SUCCESSFUL_LOGINS, new HashSet<String>()));
        if(successfulLogins==null){
            successfulLogins = new HashSet<String>();
        }
        successfulLogins.add(login);
        editor.putStringSet(SUCCESSFUL_LOGINS,successfulLogins);
        // Uses commit, so the write is done before the method returns, unlike the apply calls used
        // elsewhere.
        editor.commit();
    }
    /////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////
    //////////    USUAL SHARED PREFERENCES  /////////////////
    /////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////
    public static long getLongKey(String key, long deflt) {
        // Like the other typed getters, this throws ClassCastException if the key holds a value of
        // another type.
        return getUserPreferences(App.getInstance().getApplicationContext()).getLong(key, deflt);
    }

    public static void setLongKey(String key, long value) {
        getUserPreferences(App.getInstance().getApplicationContext()).edit().putLong(key, value).apply();
    }
     public static int getIntegerKey(String key, int deflt) {
        return getUserPreferences(App.getInstance().getApplicationContext()).getInt(key, deflt);
    }


    public static void setBooleanKey(String key, boolean value) {
        getUserPreferences(App.getInstance().getApplicationContext()).edit().putBoolean(key, value).apply();
    }
 public static boolean getBooleanKey(String key, boolean deflt) {
        return getUserPreferences(App.getInstance().getApplicationContext()).getBoolean(key, deflt);
    }

    public static void setStringKey(String key, String value) {
        getUserPreferences(App.getInstance().getApplicationContext()).edit().putString(key, value).apply();
    }

    public static String getStringKey(String key, String deflt) {
        return getUserPreferences(App.getInstance().getApplicationContext()).getString(key, deflt);
    }

    /**
     * Removes the key from the user file, so the typed getters return their defaults again.
     */
    public static void clearKey(String key) {
        getUserPreferences(App.getInstance().getApplicationContext()).edit().remove(key).apply();
    }

    /**
     * Every call writes to the one SENSOR_SEND_TIMESTAMP key with commit, which blocks until the
     * write is done.
     */
    public static void setSensorSendTimeStamp(Context context, String sensorName, long lastSendTimestamp) {
        getUserPreferences(context).edit().putLong(SENSOR_SEND_TIMESTAMP, lastSendTimestamp).commit();
    }
    public static long getSensorSendTimeStamp(Context context) {
        return getUserPreferences(context).getLong(SENSOR_SEND_TIMESTAMP, 0);
    }

    /**
     * Saves the map as one JSON object string under the key "imei_simId".
     */
    private static void setImeiAndSimIdMap(Context context, Map<String, String> map){
        SharedPreferences sPref = getUserPreferences(context);
        if(sPref!=null){
            String imei_sim_id = new JSONObject(map).toString();
            sPref.edit().putString("imei_simId", imei_sim_id).apply();
        }
    }

    /**
     * An absent key parses as "{}" and gives an empty map. A non-string value fails the cast, and
     * the exception is caught and printed. The map is then returned with the entries read before
     * the failure.
     */
    private static Map<String, String> getImeiAndSimIdMap (Context context){

        Map<String, String> map = new HashMap<String, String>();

        SharedPreferences sPref = getUserPreferences(context);

        if(sPref!=null){
            try {
                String jsonString = sPref.getString("imei_simId", new JSONObject().toString() );

                JSONObject jsonObject = new JSONObject(jsonString);

                Iterator<String> keysItr = jsonObject.keys();
                while(keysItr.hasNext()) {
                    String key = keysItr.next();
                    String value = (String) jsonObject.get(key);
                    map.put(key, value);
                }
            }catch (Exception e){e.printStackTrace(); }

        }
        return map;
    }

}
