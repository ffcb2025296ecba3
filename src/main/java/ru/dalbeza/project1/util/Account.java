/*
 * Stores the signed-in user's account data as separate keys in one shared-preferences file, with a
 * static getter and setter for each field. Strings default to empty, the user id to -1 and the
 * vehicle id to DEFAULT_OPERATOR_VEHICLE_ID when nothing is stored. Rights are kept as a JSON
 * array through the app's shared Gson. clearAccount wipes this file and the tracker preferences
 * and resets the selected vehicle, after which every getter returns its default again.
 */
package ru.dalbeza.project1.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.tracker.TrackerSettings;

public class Account {
    /**
     * None is the stored value, and the default read, when nobody is signed in; isSignIn treats
     * any other value as signed in.
     */
    public enum SignInMethod {
        None, LoginPassword, SimId
    }

    /**
     * getVehicleId returns this when no vehicle id is stored, including after clearAccount.
     */
    public static final int DEFAULT_OPERATOR_VEHICLE_ID = 0;

    private static final String ACCOUNT_ALARM_WORKING = "account_alarm_working";
    private static final String ACCOUNT_PREFERENCES = "account_preferences";

    /**
     * Holds the enum constant's name, written with name() and parsed back with valueOf.
     */
    private static final String ACCOUNT_SIGN_IN_METHOD = "sign_in_method";

    private static final String ACCOUNT_LOGIN = "name";
    private static final String ACCOUNT_PASSWORD = "password";
    private static final String ACCOUNT_USER_ID = "account_user_id";
    private static final String ACCOUNT_VEHICLE_ID = "user_vehicle_id";
    private static final String ACCOUNT_RIGHTS = "account_rights";
    private static final String ACCOUNT_SIM_ID = "user_sim_id";
    private static final String ACCOUNT_TEMP_SIM_ID = "temp_user_sim_id";
    private static final String ACCOUNT_PHOTO = "account_photo";
    private static final String ACCOUNT_EMAIL = "account_email";
    private static final String ACCOUNT_PHONE = "account_phone";
    private static final String ACCOUNT_ADDRESS = "user_address";
    private static final String ACCOUNT_DISPLAY_NAME = "display_name";
    private static final String ACCOUNT_BATTERY_LEVEL = "user_battery_level";

    // ключ в json-ответе для username
    public static final String JSON_LOGIN = "login";
    // ключ в json-ответе для отображаемого имени
    public static final String JSON_DISPLAY_NAME = "userName";
    // json поле для email пользователя
    public static final String JSON_USER_EMAIL = "contactEmail";
    public static final String JSON_USER_PHONE = "contactPhone";
    public static final String JSON_USER_PHOTO = "userPhoto";

    public static SignInMethod getSignInMethod() {
        // Enum.valueOf throws IllegalArgumentException unless the stored text exactly matches a
        // constant name, so only values written by setSignInMethod can be read back.
        return SignInMethod.valueOf(getAccountPreferences().getString(ACCOUNT_SIGN_IN_METHOD, SignInMethod.None.toString()));
    }

    public static void setSignInMethod(SignInMethod method) {
        getAccountPreferences().edit().putString(ACCOUNT_SIGN_IN_METHOD, method.name()).commit();
    }

    public static String getLogin() {
        return getAccountPreferences().getString(ACCOUNT_LOGIN, "");
    }

    public static void setLogin(String login) {
        getAccountPreferences().edit().putString(ACCOUNT_LOGIN, login).commit();
    }

    public static String getPassword() {
        return getAccountPreferences().getString(ACCOUNT_PASSWORD, "");
    }

    public static void setPassword(String password) {
        getAccountPreferences().edit().putString(ACCOUNT_PASSWORD, password).commit();
    }

    public static String getUserAddress() {
        if (getAccountPreferences().getString(ACCOUNT_ADDRESS, "") == null)
            return "";
        else
            return getAccountPreferences().getString(ACCOUNT_ADDRESS, "");
    }

    public static void setUserAddress(String address) {
        getAccountPreferences().edit().putString(ACCOUNT_ADDRESS, address).commit();
    }

    public static int getBatteryLevel() {
        if (getAccountPreferences().getInt(ACCOUNT_BATTERY_LEVEL, 0) == 0)
            return 0;
        else
            return getAccountPreferences().getInt(ACCOUNT_BATTERY_LEVEL, 0);
    }

    public static void setBatteryLevel(int level) {
        getAccountPreferences().edit().putInt(ACCOUNT_BATTERY_LEVEL, level).commit();
    }

    /**
     * An empty stored display name falls back to the login, so a user with no display name is
     * shown by login; if both are empty the result is "".
     */
    public static String getDisplayName() {
        if (getAccountPreferences().getString(ACCOUNT_DISPLAY_NAME, "").isEmpty())
            return getLogin();
        else
            return getAccountPreferences().getString(ACCOUNT_DISPLAY_NAME, "");
    }

    public static void setDisplayName(String displayName) {
        getAccountPreferences().edit().putString(ACCOUNT_DISPLAY_NAME, displayName).commit();
    }

    public static int getUserId() {
        return getAccountPreferences().getInt(ACCOUNT_USER_ID, -1);
    }

    public static void setUserId(int userId) {
        // Unlike the other setters this uses apply, which updates the in-memory value at once but
        // writes to disk in the background.
        getAccountPreferences().edit().putInt(ACCOUNT_USER_ID, userId).apply();
    }

    public static int getVehicleId() {
        return getAccountPreferences().getInt(ACCOUNT_VEHICLE_ID, DEFAULT_OPERATOR_VEHICLE_ID);
    }

    public static void setVehicleId(int vehicleId) {
        getAccountPreferences().edit().putInt(ACCOUNT_VEHICLE_ID, vehicleId).commit();
    }

    public static List<String> getRights() {
        // With nothing stored, the default "[]" parses to an empty list.
        String json = getAccountPreferences().getString(ACCOUNT_RIGHTS, "[]");
        Type type = new TypeToken<List<String>>() {}.getType();
        return AppSettings.getGson().fromJson(json, type);
    }

    public static void setRights(List<String> rights) {
        // Gson writes the list as a JSON array such as ["a","b"]; a null list is stored as the
        // text null, which getRights then reads back as null rather than as an empty list.
        String json = AppSettings.getGson().toJson(rights);
        getAccountPreferences().edit().putString(ACCOUNT_RIGHTS, json).commit();
    }

    public static boolean hasLimitedFunctionality() {
        return false;
    }

    public static String getSimId() {
        return getAccountPreferences().getString(ACCOUNT_SIM_ID, "");
    }

    public static void setSimId(String simId) {
        getAccountPreferences().edit().putString(ACCOUNT_SIM_ID, simId).commit();
    }

    public static String getTempSimId() {
        return getAccountPreferences().getString(ACCOUNT_TEMP_SIM_ID, "");
    }

    public static void setTempSimId(String tempSimId) {
        getAccountPreferences().edit().putString(ACCOUNT_TEMP_SIM_ID, tempSimId).commit();
    }

    public static String getPhoto() {
        return getAccountPreferences().getString(ACCOUNT_PHOTO, "");
    }

    public static void setPhoto(String photo) {
        getAccountPreferences().edit().putString(ACCOUNT_PHOTO, photo).commit();
    }

    public static String getEmail() {
        return getAccountPreferences().getString(ACCOUNT_EMAIL, "");
    }

    public static void setEmail(String email) {
        getAccountPreferences().edit().putString(ACCOUNT_EMAIL, email).commit();
    }

    public static String getPhone() {
        return getAccountPreferences().getString(ACCOUNT_PHONE, "");
    }

    public static void setPhone(String phone) {
        getAccountPreferences().edit().putString(ACCOUNT_PHONE, phone).commit();
    }

    public static boolean isSignIn() {
        return getSignInMethod() != SignInMethod.None;
    }

    public static boolean isAlarmWorking() {
        return getAccountPreferences().getBoolean(ACCOUNT_ALARM_WORKING, false);
    }

    public static void setAlarmWorking(boolean alarmWorking) {
        getAccountPreferences().edit().putBoolean(ACCOUNT_ALARM_WORKING, alarmWorking).commit();
    }

    public static boolean isFullSignIn() {
        // Checks only the login, so a SimId sign-in with no login counts for isSignIn but not
        // here.
        return getLogin().length() > 0;
    }

    public static void clearAccount() {
        // clear removes every key in this file, so the sign-in method reverts to None, the ids to
        // -1 and DEFAULT_OPERATOR_VEHICLE_ID, and the strings to "".
        getAccountPreferences().edit().clear().commit();
        TrackerSettings.getTrackerPreferences(App.getInstance().getApplicationContext()).edit().clear().commit();
        // The selected vehicle is kept in AppSettings, outside both cleared files, so it has to be
        // reset separately.
        AppSettings.setSelectedVehicleId(App.getInstance(), -1);
    }

    private static SharedPreferences getAccountPreferences() {
        // The file is looked up on every call rather than cached, so App.getInstance() must
        // already be set before any accessor runs.
        return App.getInstance().getApplicationContext().getSharedPreferences(ACCOUNT_PREFERENCES, Context.MODE_MULTI_PROCESS);
    }

    public static boolean isMyVehicle(Vehicle vehicle) {
        // The null checks run before the comparison, so a missing vehicle or id gives false
        // instead of a NullPointerException from unboxing.
        return vehicle != null && vehicle.id != null && vehicle.id == getVehicleId();
    }

    public static String getAppId() {
        // Both ids come from AppSettings rather than this account file, so clearAccount leaves
        // them in place.
        return AppSettings.getGcmAppId(App.getInstance());
    }

    public static String getGcmRegistrationId() {
        return AppSettings.getRegistrationId(App.getInstance());
    }
}
