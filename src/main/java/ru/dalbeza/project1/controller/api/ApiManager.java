/*
 * Client for the app's web server. Each public method turns one server operation into an HTTP
 * request against APP_URL plus a path constant, with the operation chosen by an "a" action
 * parameter, and converts the reply into model objects, JSON objects or raw strings. Most calls go
 * through getObject, getObjectPost, postForm, postFormWithStringResult or getString. These build a
 * form-encoded parameter string with getParametersString and pass it to the synchronized
 * doHttpRequest. That method opens the connection, maps status codes to exceptions, retries once
 * after re-signing in through trySignIn on a 401, and records connection and API error flags in
 * AppSettings. A few access-rights methods open their own connections and catch their own
 * exceptions.
 */
package ru.dalbeza.project1.controller.api;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.CookieController;
import ru.dalbeza.project1.controller.api.call.GetMyInfo;
import ru.dalbeza.project1.controller.loader.BalanceInfoLoader;
import ru.dalbeza.project1.controller.loader.PaymentLoader;
import ru.dalbeza.project1.controller.loader.UserDetailsLoader;
import ru.dalbeza.project1.database.DBContentProvider;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.exception.ForbiddenException;
import ru.dalbeza.project1.exception.NetworkConnectionException;
import ru.dalbeza.project1.exception.UnauthorizedException;
import ru.dalbeza.project1.exception.WrongPasswordException;
import ru.dalbeza.project1.models.AccessesVehicle;
import ru.dalbeza.project1.models.AccessibleVehicleRight;
import ru.dalbeza.project1.models.Attribute;
import ru.dalbeza.project1.models.AttributeValue;
import ru.dalbeza.project1.models.BalanceInfo;
import ru.dalbeza.project1.models.Cache;
import ru.dalbeza.project1.models.Command;
import ru.dalbeza.project1.models.Friend;
import ru.dalbeza.project1.models.Geozone;
import ru.dalbeza.project1.models.History;
import ru.dalbeza.project1.models.LoginResult;
import ru.dalbeza.project1.models.NotificationNew;
import ru.dalbeza.project1.models.POI;
import ru.dalbeza.project1.models.Rule;
import ru.dalbeza.project1.models.SensorInfo;
import ru.dalbeza.project1.models.ServerContact;
import ru.dalbeza.project1.models.Tariff;
import ru.dalbeza.project1.models.TrackerInterval;
import ru.dalbeza.project1.models.TrackerType;
import ru.dalbeza.project1.models.UserDetails;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.models.VehicleDayRun;
import ru.dalbeza.project1.models.VehicleGroups;
import ru.dalbeza.project1.models.VehicleRight;
import ru.dalbeza.project1.models.VehicleRights;
import ru.dalbeza.project1.models.history.HistoryMovingVehicleV2;
import ru.dalbeza.project1.models.history.HistorySensorMovingVehicleWrapperV2;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.DateHelper;
import ru.dalbeza.project1.util.NetworkUtils;
import ru.dalbeza.project1.util.StringUtil;
import ru.dalbeza.project1.util.UiUtil;
import ru.dalbeza.project1.util.Utils;

/**
 * Holds no instance state. The shared values are the static path constants, APP_URL, and the
 * AppSettings flags and Account fields that request and sign-in methods write. On every shown
 * connection path, cookies are saved through CookieController after a 200 response.
 */
public class ApiManager {

    /**
     * Paths are appended to APP_URL. Several constants share one path (objects.aspx, admin.aspx,
     * command.aspx, map.aspx), so the operation is told apart only by the action sent as parameter
     * a.
     */
    public static final String URL_LOGIN = "/login.aspx";
    public static final String URL_REGISTER = "/register.aspx";
    public static final String URL_LOGOUT = "/logout.aspx";
    public static final String URL_MAP = "/map.aspx";
    public static final String URL_VEHICLES = "/vehicles/";
    public static final String URL_MESSAGES = "/services/messages.aspx";
    public static final String URL_ATTRIBUTES = "/vehicles/attributes.aspx";
    public static final String URL_ADMIN = "/admin/admin.aspx";
    public static final String URL_GROUPS = "/group.aspx";
    public static final String URL_SHARE = "/services/share.aspx";
    public static final String URL_RULES = "/rules.aspx";
    public static final String URL_COMMANDS = "/services/command.aspx";
    public static final String URL_AVAILABLE_VEHICLE_COMMANDS = "/services/command.aspx";

    public static final String URL_TRACKER_TYPES = "/objects.aspx";
    public static final String URL_EDIT_TRACKER_TYPES = "/objects.aspx";
    public static final String URL_NEW_TRACKER = "/objects.aspx";
    public static final String URL_VEHICLE_RIGHTS = "/admin/admin.aspx";
    public static final String URL_ADDRESS = "/address.aspx";
    public static final String URL_HISTORY = "/objects.aspx";

    /**
     * POI requests reuse the map path and rely on their own action, get-poi-list, to reach a
     * different operation.
     */
    public static final String URL_POI = "/map.aspx";
    public static final String URL_GEOZONE = "/geozone.aspx";
    public static final String URL_SCHEDULES = "/vehicles/schedule.aspx";

    public static final String URL_BILLING = "/billing.aspx";
    public static final String URL_SETTINGS = "/services/settings.aspx";

    /**
     * These texts are compared with ApiCall.getHttpMethod in callServer and with the httpMethod
     * argument of doHttpRequest, so they must match exactly, including case.
     */
    private static final String HTTP_POST = "POST";
    private static final String HTTP_GET = "GET";
    /**
     * Milliseconds. openConnection divides it by 1000, so the timer it schedules when offline is
     * created with the value 10.
     */
    private static final int LOAD_VEHICLES_DELAY = 10000;

    /**
     * Read once when the class is first loaded, so a server URL changed later in App is not seen
     * by requests made here. App.getInstance() must be ready before the first use of this class.
     */
    public static final String APP_URL = App.getInstance().getServerUrl();

    /**
     * Returns null without contacting the server unless a SIM id or both login and password are
     * given. Only non-null arguments are sent, and the registration id goes out under the key
     * gcmRegistrationId. The reply is parsed into a LoginResult whose result text trySignIn
     * inspects.
     */
    public static LoginResult signIn(String simId, String login, String password, String appId, String gcnRegistrationId) throws ApiException {
        if(simId == null && (login == null || password == null)) {
            return null;
        }
        Map<String, String> parameters = new HashMap<String, String>();

        if(simId != null) {
            parameters.put("sim_id", simId);
        }
        if(login != null) {
            parameters.put("login", login);
        }
        if(password != null) {
            parameters.put("password", password);
        }
        if(appId != null) {
            parameters.put("appId", appId);
        }

        if(gcnRegistrationId != null) {
            parameters.put("gcmRegistrationId", gcnRegistrationId);
        }

        LoginResult result = (LoginResult)postForm(LoginResult.class, URL_LOGIN, "sign_in", parameters);
        return result;
    }

    /**
     * Posts to the logout path with no action or parameters. Because postForm gets a null type,
     * the body is ignored and only the status handling in doHttpRequest can raise an error.
     */
    public static void signOut() throws ApiException {
        postForm(null, URL_LOGOUT, null, null);
    }

    /**
     * Fetches every vehicle with addresses included, then refreshes the group list into the
     * database before returning. If updateGroups throws, the fetched list is discarded and the
     * exception reaches the caller.
     */
    public static List<Vehicle> getVehicles(boolean fullInfo) throws ApiException, UnauthorizedException {
        List<Vehicle> vehicles = (List<Vehicle>) getObject(new TypeToken<List<Vehicle>>() {
        }.getType(), URL_VEHICLES, null,
                new HashMap<String, String>() {{
                    put("includeAddresses", "true");
                }});

        // get vehicle groups
        updateGroups();

        return vehicles;
    }

    /**
     * Asks for a single vehicle by wrapping its id in a JSON array, so id 42 is sent as
     * vehicleIds=[42]. Only the first returned vehicle is passed to Vehicle.updateVehicle, and
     * false means the server returned no vehicle.
     */
    public static boolean updateVehicle(final int vehicleId) throws ApiException, UnauthorizedException {
        List<Vehicle> vehicles = (List<Vehicle>) getObject(new TypeToken<List<Vehicle>>() {
        }.getType(), URL_VEHICLES, null,
                new HashMap<String, String>() {{
                    put("vehicleIds", "[" + vehicleId + "]");
                    put("includeAddresses", "true");
                }});
        if(vehicles != null && vehicles.size() > 0) {
            Vehicle.updateVehicle(vehicles.get(0));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the raw rules JSON and also refreshes two cache rows as side effects: the object's
     * sensor list and the merged Email and Phone contact lists. Requests run in the order rules,
     * sensors, Email contacts, Phone contacts. A failure in the contact requests throws after the
     * sensor cache row has already been written.
     */
    public static String getRulesAsString(final String objectIdType, final int objectId) throws ApiException, UnauthorizedException {
        String rules = getString(URL_RULES, "getRules", new HashMap<String, String>() {{
            put("objectIdType", objectIdType + "");
            put("objectId", objectId + "");
        }});
        String sensors = getSensorsInfoAsString(objectIdType, objectId);
        {
            Cache cache = new Cache(SensorInfo.getSensorCacheId(objectId), sensors);
            // The cache row is keyed by an id derived from the object id, so data for different
            // objects is stored apart.
            App.getInstance().getContentResolver().insert(DBContentProvider.CACHE_CONTENT_ID_URI_BASE, cache.getValues());
        }
        String cEmail = getContacts("Email");
        String cPhone = getContacts("Phone");
        Gson gson = AppSettings.getGson();
        Type type = new TypeToken<List<ServerContact>>() { }.getType();
        // Both contact lists are parsed with the same list type and joined, Email entries first.
        // cEmail is then reused to hold the merged JSON that goes into the contacts cache.
        List<ServerContact> list = gson.fromJson(cEmail, type);
        list.addAll((List<ServerContact>) gson.fromJson(cPhone, type));
        cEmail = gson.toJson(list, type);
        {
            Cache cache = new Cache(ServerContact.getServerContactsCacheId(objectId), cEmail);
            App.getInstance().getContentResolver().insert(DBContentProvider.CACHE_CONTENT_ID_URI_BASE, cache.getValues());
        }
        return rules;
    }

    /**
     * Generic entry point for ApiCall objects. The path gets a leading slash if missing, Bundle
     * parameters become strings, and the call's HTTP method picks getObject for GET or postForm
     * for POST. With a null response type, GET returns the raw body text while POST returns null.
     * Any other method text throws ApiException before a request is made.
     */
    public static Object callServer(ApiCall apiCall) throws ApiException {
        Type responseType = apiCall.getResponseType();
        String url = prepareUrl(apiCall.getUrl());
        String action = apiCall.getAction();
        Map<String, String> parameters = prepareParameters(apiCall.getParameters());
        String httpMethod = apiCall.getHttpMethod();

        switch (httpMethod) {
            case HTTP_GET:
                return (getObject(responseType, url, action, parameters));
            case HTTP_POST:
                return (postForm(responseType, url, action, parameters));
            default:
                throw new ApiException("Method not suppported: " + apiCall.getHttpMethod());
        }
    }

    /**
     * Throws InvalidParameterException for null; otherwise ensures a leading slash, so map.aspx
     * becomes /map.aspx while /map.aspx stays unchanged.
     */
    private static String prepareUrl(String url) {
        if(url == null) {
            throw new InvalidParameterException("Parameter url cannot be null");
        }

        if(!url.startsWith("/"))
        {
            url = "/" + url;
        }
        return url;
    }

    /**
     * Returns null for a null bundle, which getParametersString treats as no extra parameters.
     * Each value is converted with toString. A null value is kept as null and later written as an
     * empty value, such as key=.
     */
    private static Map<String, String> prepareParameters(Bundle bundle) {
        if(bundle == null) {
            return null;
        }

        Map<String, String> map = new HashMap<String, String>();
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            Object obj = bundle.get(key);
            map.put(key, obj != null ? obj.toString() : null);
        }
        return map;
    }

    /**
     * Shape of the server reply to saving a rule, filled by Gson in setRule. RESULT_SUCCESS holds
     * the text to compare against result.
     */
    public class SetRuleResult {
        public static final String RESULT_SUCCESS = "Success";

        public String result;//text: result of saving
        public String errorMessage;//text: detailed text error message;
        public Rule item;//object: Contains information about saved rule.
    }

    /**
     * Posts the rule JSON unchanged under the key rule, with no action. A 403 reply becomes a null
     * result instead of an exception, while other failures still throw.
     */
    public static SetRuleResult setRule(final String jsonRule) throws ApiException, UnauthorizedException {
        try {
            SetRuleResult result = (SetRuleResult)postForm(SetRuleResult.class, URL_RULES, null, new HashMap<String, String>() {{
                put("rule", jsonRule);
            }});
            return result;
        } catch (ForbiddenException e) {
            return null;
        }
    }

    /**
     * Returns true when the remove request completes and false on a 403. The response body is not
     * parsed.
     */
    public static boolean deleteRule(final long id) throws ApiException, UnauthorizedException {
        try {
            postForm(null, URL_RULES, "remove", new HashMap<String, String>() {{
                put("id", id + "");
            }});
            return true;
        } catch (ForbiddenException e) {
            return false;
        }
    }

    /**
     * Returns the sensor JSON for the object unparsed; getRulesAsString also writes it to the
     * cache.
     */
    public static String getSensorsInfoAsString(final String objectIdType, final int objectId) throws ApiException, UnauthorizedException {
        String result = getString(URL_RULES, "sensors", new HashMap<String, String>() {{
            put("objectIdType", objectIdType + "");
            put("objectId", objectId + "");
        }});
        return result;
    }

    /**
     * Posts the contact type, Email or Phone as used in this class, to the settings service and
     * returns the raw JSON text. getRulesAsString parses that text as a list of ServerContact.
     */
    public static String getContacts(final String contactType) throws ApiException, UnauthorizedException {
        String result = postFormWithStringResult(URL_SETTINGS, "GetContacts", new HashMap<String, String>() {{
            put("contactType", contactType + "");
        }});
        return result;
    }

    /**
     * Reads the operator's accesses as a JSON object and extracts its vehicles array. A reply
     * without that key gives an empty list rather than null.
     */
    public static List<VehicleRights> getVehicleRights(final Integer friendId) throws ApiException, UnauthorizedException {
        Log.d(Utils.getMethodName(), "load vehicles rights");
        String vehicleRightsJson = getString(URL_ADMIN, "get-operator-accesses-on-vehicles",
                new HashMap<String, String>() {{
                    put("operatorId", "" + String.valueOf(friendId));
                }});

        JsonParser parser = new JsonParser();
        JsonElement jsonElement = null;

        try {
            jsonElement = parser.parse(vehicleRightsJson);
            boolean hasVehicles = jsonElement.getAsJsonObject().has("vehicles");
            if(!hasVehicles) {
                return new ArrayList<VehicleRights>();
            }

            Type listType = new TypeToken<List<VehicleRights>>() {
            }.getType();

            List<VehicleRights> vehicleRights = AppSettings.getGson().fromJson(jsonElement.getAsJsonObject().get("vehicles"), listType);

            return vehicleRights;
        } catch (JsonParseException e) {
            // Gson parse failures are rewrapped as ApiException with the JSON parse message, so
            // callers handle a single exception type.
            throw new ApiException(e.getCause(), R.string.json_parse_exception);
        }
    }

    /**
     * Posts the account deletion action with no parameters; the reply is not parsed.
     */
    public static void deleteAccount() throws ApiException, UnauthorizedException {
        postForm(null, URL_ADMIN, "delete-operator-totally", null);
    }

    /**
     * The allow flag chooses between the set and delete actions and is also sent as allowed, so
     * both carry the same decision. The user is named by login here, while setVehicleRight names
     * them by operator id.
     */
    public static void setVehicleRightByLogin(final String login, final Integer vehicleId, final String right, final boolean allow) throws ApiException, UnauthorizedException {
        postForm(null, URL_ADMIN, allow ? "set-login-access-to-vehicle" : "delete-login-access-to-vehicle",
                new HashMap<String, String>() {{
                    put("allowed", "" + allow);
                    put("right", "" + right);
                    put("login", "" + login);
                    put("vehicleId", "" + String.valueOf(vehicleId));
                }});
    }

    /**
     * Same action choice as setVehicleRightByLogin, but the user is identified by operatorId.
     */
    public static void setVehicleRight(final Integer friendId, final Integer vehicleId, final String right, final boolean allow) throws ApiException, UnauthorizedException {
        postForm(null, URL_ADMIN, allow ? "set-access-to-vehicle" : "delete-access-to-vehicle",
                new HashMap<String, String>() {{
                    put("allowed", "" + allow);
                    put("right", "" + right);
                    put("operatorId", "" + String.valueOf(friendId));
                    put("vehicleId", "" + String.valueOf(vehicleId));
                }});
    }

    /**
     * Removes a friend by operator id through the admin path; the reply is not parsed.
     */
    public static void deleteFriend(final Integer friendId) throws ApiException, UnauthorizedException {
        postForm(null, URL_ADMIN, "delete-friend", new HashMap<String, String>() {{
            put("operatorId", "" + String.valueOf(friendId));
        }});
    }

    /**
     * Operators come from the admin path with the action getOperatorsList and no further
     * parameters, parsed as Friend objects.
     */
    public static List<Friend> getFriends() throws ApiException, UnauthorizedException {
        List<Friend> friends = (List<Friend>) getObject(new TypeToken<List<Friend>>() {
        }.getType(), ApiManager.URL_ADMIN, "getOperatorsList", null);
        return friends;
    }

    /**
     * Lists the users with access to one vehicle, deserialized with the same Friend type as
     * getFriends.
     */
    public static List<Friend> getAccessesToVehicle(final int vehicleId) throws ApiException, UnauthorizedException {
        return (List<Friend>) getObject(new TypeToken<List<Friend>>() {
        }.getType(), URL_ADMIN, "get-accesses-to-vehicle",
                new HashMap<String, String>() {{
                    put("vehicleId", "" + vehicleId);
                }});
    }

    /**
     * The show_ufin_groups setting, false by default, decides whether standard groups are
     * included. Ignored vehicles and vehicles outside any group are always requested. The parsed
     * groups go to VehicleGroups.writeToDb, so this call refreshes stored data instead of
     * returning it.
     */
    public static void updateGroups() throws ApiException, UnauthorizedException {
        boolean isUfinVehiclesShown = AppSettings.getBooleanKey("show_ufin_groups", false);
        List<VehicleGroups> groups = (List<VehicleGroups>) getObject(new TypeToken<List<VehicleGroups>>() {
        }.getType(), URL_GROUPS, "list", new HashMap<String, String>() {{
           put("includeIgnored", "true");
           put("includeNotInGroups", "true");
           put("includeStandard", isUfinVehiclesShown ? "true" : "false");

        }});

        VehicleGroups.writeToDb(groups);
    }

    /**
     * The server replies with an array of numbers. Creation counts as successful only when the
     * array is non-empty and its first number is non-zero.
     */
    public static boolean createGroup(String name) throws ApiException, UnauthorizedException {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("name", name + "");
        Integer[] result = (Integer[])postForm(Integer[].class, URL_GROUPS, "create", parameters);
        if(result == null || result.length == 0 || result[0] == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Deletion counts as successful only when the reply array is non-empty and its first element
     * is true.
     */
    public static boolean deleteGroup(int id) throws ApiException, UnauthorizedException {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("id", id + "");
        Boolean[] result = (Boolean[])postForm(Boolean[].class, URL_GROUPS, "remove", parameters);
        if(result == null || result.length == 0 || !result[0]) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The group text is sent as given under the key group. Success follows the same
     * first-element-true rule as deleteGroup.
     */
    public static boolean updateGroup(String group) throws ApiException, UnauthorizedException {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("group", group + "");
        Boolean[] result = (Boolean[])postForm(Boolean[].class, URL_GROUPS, "update", parameters);
        if(result == null || result.length == 0 || !result[0]) {
            return false;
        } else {
            return true;
        }
    }



    /**
     * Posts reset-password to the settings service with no parameters. Returns true only for a
     * non-empty reply whose first element is true.
     */
    @Deprecated
    public static boolean restorePassword() throws ApiException, UnauthorizedException {
        Boolean[] result = (Boolean[])postForm(Boolean[].class, URL_SETTINGS, "reset-password", null);
        if(result == null || result.length == 0 || !result[0]) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The reply is parsed with org.json, so callers read fields from a JSONObject. An empty body
     * throws ApiException from processResponse.
     */
    public static JSONObject setNewUserName(final String name) throws ApiException, UnauthorizedException {
        JSONObject result = (JSONObject) postForm(JSONObject.class, URL_SETTINGS, "set-user-name", new HashMap<String, String>() {{
            put("name", name);
        }});
        return result;
    }

    /**
     * The new password is sent under the key value, unlike change-password in setOldPassword,
     * which sends both the old and the new password.
     */
    public static JSONObject setNewPassword(final String password) throws ApiException, UnauthorizedException {
        JSONObject result = (JSONObject) postForm(JSONObject.class, URL_SETTINGS, "set-password", new HashMap<String, String>() {{
            put("value", password);
        }});
        return result;
    }

    public static JSONObject setOldPassword(final String oldPassword, final String newPassword) throws ApiException, UnauthorizedException {
        JSONObject result = (JSONObject) postForm(JSONObject.class, URL_SETTINGS, "change-password", new HashMap<String, String>() {{
            put("oldPassword", oldPassword);
            put("newPassword", newPassword);
        }});
        return result;
    }

    /**
     * GET request. The scenario for the given command type of the vehicle is returned as a raw
     * JSONObject.
     */
    public static JSONObject getScenarioForCommandOfTracker(final int vehicleId, final String commandType) throws ApiException, UnauthorizedException {
        JSONObject result = (JSONObject)getObject(JSONObject.class, URL_COMMANDS, "scenario", new HashMap<String, String>() {{
            put("vehicleId", "" + vehicleId);
            put("type", "" + commandType);
        }});
        return result;
    }

    /**
     * Sends a confirmation code to the contact given in value, with t naming the contact type as
     * confirmUserPhone does with Email or Phone. An InvalidParameterException raised during the
     * request is reported as ApiException with the invalid phone number message.
     */
    public static JSONObject setUserPhone(final String phone, final String t) throws ApiException, UnauthorizedException {

        try {
            return (JSONObject)postForm(JSONObject.class, URL_REGISTER, "send-confirmation-code",
                    new HashMap<String, String>() {{
                        put("type", t);
                        put("value", phone);
                    }});
        } catch (InvalidParameterException e) {
            throw new ApiException(new Exception("Bad request"), R.string.invalid_phone_number);
        }
    }

    /**
     * The contact type is Email when the login passes the email check and Phone otherwise. The
     * global phone check also leads to Phone, so any non-email login is verified as a phone.
     */
    public static JSONObject confirmUserPhone(final String userLogin, final String code) throws ApiException, UnauthorizedException {

        final String tt;
        if(UiUtil.isValidEmail(userLogin)) {
            tt = "Email";
        }
        else if(PhoneNumberUtils.isGlobalPhoneNumber(userLogin)){
            tt = "Phone";
        } else {
            tt = "Phone";
        }
        JSONObject result = (JSONObject) postForm(JSONObject.class, URL_REGISTER, "verify-contact", new HashMap<String, String>() {{
            put("type", tt);
            put("value", userLogin);
            put("code", code);
        }});
        return result;
    }

    /**
     * Deserializes the vehicle's attributes with version=1 and indexes them by name. Each
     * attribute is stamped with the vehicle id so setAttribute and setAttributes can send it back.
     * With duplicate names, the later attribute replaces the earlier one.
     */
    public static Map<String, Attribute> getAttributes(final int vehicleId) throws ApiException, UnauthorizedException {
        List<Attribute> attributes = (List<Attribute>) getObject(new TypeToken<List<Attribute>>() {
        }.getType(), URL_ATTRIBUTES, null, new HashMap<String, String>() {{
            put("version", "1");
            put("vehicleId", "" + vehicleId);
        }});

        Map<String, Attribute> attributesMap = new HashMap<String, Attribute>();
        for(int i = 0; i < attributes.size(); i++) {
            Attribute attr = attributes.get(i);
            attr.setVehicleId(vehicleId);
            attributesMap.put(attr.getName(), attr);
        }
        return attributesMap;
    }

    public static Map<String, AttributeValue> getValuesForAttribute(final int vehicleId, final String attrName) throws ApiException, UnauthorizedException {
        List<AttributeValue> attrValues = (List<AttributeValue>) getObject(new TypeToken<List<AttributeValue>>() {
        }.getType(), URL_ATTRIBUTES, "get-values", new HashMap<String, String>() {{
            put("attributeName", attrName);
            put("vehicleId", "" + vehicleId);
        }});

        Map<String, AttributeValue> attrValuesMap = new HashMap<String, AttributeValue>();
        for(AttributeValue attr : attrValues) {
            // The instanceof test also drops null list entries, because instanceof is false for
            // null.
            if(attr instanceof AttributeValue) {
                attrValuesMap.put(attr.getName(), (AttributeValue) attr);
            }
        }
        return attrValuesMap;
    }

    /**
     * Posts one attribute with no action. If the first reply element is Success in any case, the
     * same object is returned. Any other first element goes to getException with code 200: for
     * example WrongDeviceID becomes the wrong device id message, and unrecognised text becomes the
     * unknown error message.
     */
    public static Attribute setAttribute(final Attribute changedAttribute) throws ApiException, UnauthorizedException {
        String[] result = (String[])postForm(String[].class, URL_ATTRIBUTES, null, new HashMap<String, String>() {{
            put("vehicleId", "" + changedAttribute.getVehicleId());
            put("name", changedAttribute.getName());
            put("value", changedAttribute.getValue());
        }});
        if(result != null && result.length != 0) {
            if(result[0] != null && result[0].equalsIgnoreCase("Success")) {
                return changedAttribute;
            } else {
                throw getException(HttpURLConnection.HTTP_OK, result[0]);
            }
        } else {
            // TODO: handle this
            throw new ApiException(R.string.error);
        }
    }

    // TODO: put vehicle id and current attributes to one class
    public static JSONObject setAttributes(final List<Attribute> attributes) throws ApiException, UnauthorizedException {
        // All values go into one JSON object keyed by attribute name, so attributes a and b become
        // {"a":…,"b":…}. The vehicle id is taken from the first attribute, so the list must be
        // non-empty and belong to one vehicle.
        JSONObject jsonArray = new  JSONObject();
        try {
            for (int i = 0; i < attributes.size(); i++) {
                jsonArray.put(attributes.get(i).getName(), attributes.get(i).getValue());
            }
        } catch (JSONException e) {
            throw new ApiException(e.getCause(), R.string.json_exception);
        }

        JSONObject result = (JSONObject)postForm(JSONObject.class, URL_ATTRIBUTES, "set-values", new HashMap<String, String>() {{
            put("vehicleId", "" + attributes.get(0).getVehicleId());
            put("values", jsonArray.toString());
        }});

        return result;

    }

    /**
     * Lists the tracker types that may be assigned to the given existing vehicle.
     */
    public static List<TrackerType> getTrackerTypesForEdit(final int vehicleId) throws ApiException, UnauthorizedException {
        Log.d(Utils.getMethodName(), "getTrackerTypesForEdit");
        List<TrackerType> trackerTypes = (List<TrackerType>) getObject(new TypeToken<List<TrackerType>>() {
        }.getType(), URL_EDIT_TRACKER_TYPES, "getTrackerTypesAllowedToAssign", new HashMap<String, String>() {{
            put("vehicleId", "" + vehicleId);
        }});
        return trackerTypes;
    }

    /**
     * A null or empty list is reported as an error. getException with code 200 and the text
     * add_tracker_is_not_allowed matches none of its known result codes, so the caller gets
     * ApiException with the unknown error message.
     */
    public static List<TrackerType> getTrackerTypesForAdd() throws ApiException, UnauthorizedException {
        List<TrackerType> trackerTypes = (List<TrackerType>) getObject(new TypeToken<List<TrackerType>>() {
        }.getType(), URL_TRACKER_TYPES, "getTrackerTypes", null);
        if(trackerTypes == null || trackerTypes.isEmpty()) {
            throw getException(HttpURLConnection.HTTP_OK, "add_tracker_is_not_allowed");
        }
        return trackerTypes;
    }

    /**
     * A null location fails before any request with the location not found message. Coordinates
     * are sent as decimal text, and mapGuid is added only when it is non-null and non-empty. The
     * reply is an array of address strings.
     */
    public static String[] getAddress(Location location, String mapGuid) throws ApiException, UnauthorizedException {
        if(location == null) {
            throw new ApiException(new Exception(""), R.string.location_not_found);
        }

        Map<String, String> params = new HashMap<String, String>() {{
            put("lat", "" + location.getLatitude());
            put("lng", "" + location.getLongitude());
        }};

        if(mapGuid != null && !mapGuid.equals("")) {
            params.put("mapGuid", mapGuid);
        }

        String[] result = (String[])getObject(String[].class, URL_ADDRESS, null, params);
        return result;
    }

    /**
     * trackerNumber is optional and sent only when non-empty. The question goes to the login path
     * with the question-support action. The reply is not parsed, so true only means no exception
     * was raised.
     */
    public static Boolean sendLetterToSupport(final String name, final String phone,
                                              final String email, final String trackerNumber, final String question) throws ApiException, UnauthorizedException {
        HashMap<String, String> paramsMap = new HashMap<String, String>() {{
            put("clientName", name);
            put("clientEmail", email);
            put("clientPhone", phone);
            put("question", question);
        }};
        if(trackerNumber != null && trackerNumber.length() > 0) {
            paramsMap.put("trackerNumber", trackerNumber);
        }
        //todo обработать результат
        postForm(null, URL_LOGIN, "question-support", paramsMap);

        return true;
    }

    /**
     * Runs the GetMyInfo call through callServer and hands a non-null result to its onPostExecute,
     * with null as the first argument. False means the server returned nothing to apply.
     */
    public static boolean tryUpdateMyInfo() throws ApiException, UnauthorizedException {
        GetMyInfo apiCall = GetMyInfo.create();
        Object result = callServer(apiCall);
        if(result == null) {
            return false;
        }
        apiCall.onPostExecute(null, result);
        return true;
    }

    /**
     * Delegates with a null phone, which makes addTrackerByPhone pick the addEmptyTracker action
     * and send no parameters.
     */
    public static String addEmptyTracker() throws ApiException {
        return addTrackerByPhone(null);
    }

    /**
     * The phone number decides the action: null gives addEmptyTracker with no parameters,
     * otherwise addTrackerByPhoneNumber with phoneNumber. The raw response body is returned
     * unparsed.
     */
    public static String addTrackerByPhone(final String phone) throws ApiException, UnauthorizedException {
        HashMap<String, String> paramsMap = null;
        String action;
        if(phone == null) {
            action = "addEmptyTracker";
        } else {
            action = "addTrackerByPhoneNumber";
            paramsMap = new HashMap<String, String>() {{
                put("phoneNumber", phone);
            }};
        }
        String vehicleId = postFormWithStringResult(URL_NEW_TRACKER, action, paramsMap);
        return vehicleId;
    }

    /**
     * Deletion succeeds only when the reply array is non-empty and its first element is true.
     */
    public static boolean deleteVehicle(final int vehicleId) throws ApiException, UnauthorizedException {
        Boolean[] result = (Boolean[])postForm(Boolean[].class, URL_VEHICLES, "delete", new HashMap<String, String>() {{
            put("id", "" + vehicleId);
        }});
        if(result == null || result.length == 0 || !result[0]) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Ignoring and restoring share the ignore-vehicle action and differ only in the ignored flag.
     * Any non-null reply body counts as success.
     */
    public static boolean ignoreVehicle(final int vehicleId) throws ApiException, UnauthorizedException {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("vehicleId", vehicleId + "");
        paramsMap.put("ignored", "true");

        String result = postFormWithStringResult(URL_ADMIN, "ignore-vehicle", paramsMap);
        if(result != null) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean restoreVehicle(final int vehicleId) throws ApiException, UnauthorizedException {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("vehicleId", vehicleId + "");
        paramsMap.put("ignored", "false");

        String result = postFormWithStringResult(URL_ADMIN, "ignore-vehicle", paramsMap);
        if(result != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null rather than an empty map when no command types come back. The LinkedHashMap
     * keeps the server's order, keyed by type id. A repeated id keeps its first position but takes
     * the later value.
     */
    public static Map<String, Command.Type> getAvailableVehicleCommands(final int vehicleId) throws ApiException, UnauthorizedException {
        //URL:/services/command.aspx?a=types&vehicleId=3375
        List<Command.Type> types = (List<Command.Type>) getObject(new TypeToken<List<Command.Type>>() {
        }.getType(), URL_AVAILABLE_VEHICLE_COMMANDS, "types", new HashMap<String, String>() {{
            put("vehicleId", "" + vehicleId);
            put("includeScenario", "true");
        }});
        if(types == null || types.isEmpty()) {
            return null;
        } else {

            Map<String, Command.Type> typesMap = new LinkedHashMap<String, Command.Type>();
            for(Command.Type t : types) {
                typesMap.put(t.getId(), t);
            }
            return typesMap;
        }
    }

    //region Special: connection shape and exception

    private static HttpURLConnection openConnection(String url) throws IOException {
        // When no network is active, a timer is created through App and the request fails at once
        // with NetworkConnectionException, without opening a socket.
        if(!isThereInternetConnection(App.getInstance().getApplicationContext())) {
            App.getInstance().createGetObjectsTimer(LOAD_VEHICLES_DELAY / 1000);
            throw new NetworkConnectionException(new Exception(""), -1);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed. A redirect status reaches getInputStreamFromConnection, is
        // not one of its handled codes, and ends in getException with the not connected message.
        conn.setInstanceFollowRedirects(false);
        // Accept-Language is set explicitly from the default locale.
        conn.addRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
        conn.addRequestProperty("X-Requested-With", "XMLHttpRequest");
        // Connect timeout is 20 seconds and read timeout 60 seconds. A timeout surfaces as an
        // IOException that doHttpRequest turns into the not connected message.
        int timeout = 20000;
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(60000);

        return conn;
    }

    /**
     * Every shown call passes a code other than 200. For code 200 the result text is compared, and
     * this overload supplies null.
     */
    private static ApiException getException(int responseCode) throws UnauthorizedException {
        return getException(responseCode, null);
    }

    /**
     * Maps a status code to an exception. 500 becomes the internal server error message, and 401
     * is thrown directly as UnauthorizedException. For 200, the result text picks insufficient
     * rights, wrong device id, device id already exists or unknown error, ignoring case. Any other
     * code becomes the not connected message. The returned exception is thrown by the caller.
     */
    private static ApiException getException(int responseCode, String result) throws UnauthorizedException {
        ApiException ex;
        if(HttpURLConnection.HTTP_INTERNAL_ERROR == responseCode) {
            ex = new ApiException(new Exception("Response code " + responseCode), R.string.message_internal_server_error, responseCode);
        } else if(HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
            throw new UnauthorizedException();
        } else if(HttpURLConnection.HTTP_OK == responseCode) {
            if(result.equalsIgnoreCase("InsufficientRights")) {
                ex = new ApiException(new Exception("Response code " + responseCode), R.string.message_insufficient_rights, responseCode);
            } else if(result.equalsIgnoreCase("WrongDeviceID")) {
                ex = new ApiException(new Exception("Response code " + responseCode), R.string.message_wrong_device_id, responseCode);
            } else if(result.equalsIgnoreCase("DeviceIDAlreadyExists")){
                ex = new ApiException(new Exception("Response code " + responseCode), R.string.message_device_id_already_exists, responseCode);
            } else {
                ex = new ApiException(new Exception("Response code " + responseCode), R.string.unknown_error, responseCode);
            }
        } else {
            ex = new ApiException(new Exception("Response code " + responseCode), R.string.message_not_connected, responseCode);
        }
        return ex;
    }
    //endregion

    public static boolean isSessionAlive() throws IOException {
        // Checks the session with a GET on the map path using the isalive action. Returns true
        // only for a non-empty reply whose first element is true. The IOException in the signature
        // covers the ApiException that getObject throws.
        Boolean[] result = (Boolean[])getObject(Boolean[].class, URL_MAP, "isalive", null);
        if(result == null || result.length == 0 || !result[0]) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns null without a request if either argument is null. The command JSON is built by text
     * concatenation: vehicle 5 with type Lock gives {"targetID":5,"type":"Lock"}, so the type text
     * is placed between the quotes as given.
     */
    public static Command postCommand(Integer vehicleId, String type) throws ApiException, UnauthorizedException {
        if(vehicleId == null || type == null) {
            return null;
        }
        final String json = "{\"targetID\":" + vehicleId + ",\"type\":\"" + type + "\"}";
        Command result = (Command)postForm(Command.class, URL_COMMANDS, null, new HashMap<String, String>() {{
            put("command", json);
        }});
        return result;
    }

    /**
     * Cancels by the command's id and returns the same object passed in; the reply is not parsed.
     */
    public static Command deleteCommand(final Command command) throws ApiException, UnauthorizedException {
        if(command == null) {
            return null;
        }
        postForm(null, URL_COMMANDS, "cancel", new HashMap<String, String>() {{
            put("id", "" + command.id);
        }});

        return command;
    }
    /**
     * The phone goes through validatePhone first, and msisdnName is optional. If the reply has no
     * first string, getException with code 200 and empty text gives the unknown error message.
     * Otherwise the first string is returned.
     */
    public static String askPersonAccess(String phone, String msisdnName) throws ApiException, UnauthorizedException {
        phone = validatePhone(phone);
        // URL="/admin/admin.aspx?a=propose-friendship&msisdn=7952XXXXXXX&msisdnName=Student"
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("msisdn", phone);
        if (msisdnName != null) {
            params.put("msisdnName", msisdnName);
        }

        String[] result = (String[]) postForm(String[].class, URL_ADMIN, "propose-friendship", params);
        if(result == null || result.length == 0 || result[0] == null) {
            throw getException(HttpURLConnection.HTTP_OK, "");
        } else {
            return result[0];
        }
    }

    /**
     * Gson target for the update-messages-status reply.
     */
    private class UpdateMessagesStatusResponse {
        public int[] items;
    }

    /**
     * Static synchronized, so it shares the ApiManager class lock that doHttpRequest also takes.
     * Empty ids or a null status return an empty array without a request. Ids are sent as a JSON
     * array, so ids 3 and 7 become [3,7].
     */
    public synchronized static int[] updateMessagesStatus(int[] messageIds, final String status) throws ApiException, UnauthorizedException {
        if(messageIds.length == 0 || status == null) {
            return new int[0];
        }
        final JSONArray arr = new JSONArray();
        for (int id : messageIds) {
            arr.put(id);
        }
        //Result code 200
        //Result body: customer updates details in JSON format. Data array "items" of message IDs from the "messageIds" list, for which customer has updated status.
        UpdateMessagesStatusResponse result = (UpdateMessagesStatusResponse)postForm(UpdateMessagesStatusResponse.class, URL_MESSAGES, "update-messages-status",
                new HashMap<String, String>() {{
                    put("status", status);
                    put("messageIds", arr.toString());
                }});
        // A reply that parses to null gives an empty array instead of null.
        if(result == null) {
            return new int[0];
        } else {
            return result.items;
        }
    }

    /**
     * Also holds the class lock. Reports that a message reached the wrong application id; the
     * reply is not parsed.
     */
    public synchronized static void sendWrongAppId(final int messageId, final String wrongAppId)throws ApiException, UnauthorizedException {
        postForm(null, URL_MESSAGES, "wrong-message-destination", new HashMap<String, String>() {{
            put("messageId", messageId + "");
            put("wrongAppId", wrongAppId);
        }});
    }

    /**
     * Grants VehicleAccess on one vehicle to a phone number normalized by validatePhone;
     * msisdnName is optional. The first string of the reply array is returned.
     */
    public static String addAccess(String phone, String msisdnName, final int vehicleId) throws ApiException, UnauthorizedException {
        phone = validatePhone(phone);
        HashMap<String, String> params = new HashMap<String, String>() {{
            put("right", "VehicleAccess");
            put("vehicleId", vehicleId + "");
        }};
        params.put("msisdn", phone);
        if (msisdnName != null) {
            params.put("msisdnName", msisdnName);
        }

        String[] result = (String[]) postForm(String[].class, URL_ADMIN, "set-msisdn-access-to-vehicle", params);
        return result[0];
    }

    /**
     * Talks to the server directly rather than through doHttpRequest, so a 401 triggers no
     * re-sign-in and the AppSettings error flags are untouched. Any exception, including the one
     * thrown for a non-200 code, is caught and printed. The method then returns the list it holds,
     * which is empty unless parsing succeeded.
     */
    public static ArrayList<String> getAccessibleRightsOnVehicle() throws UnauthorizedException {

        //        [{"id":"100003188-Исследователь","vehicleId":100003188,"name":"Исследователь"}]

        ArrayList<String> vehicleRightsList = new ArrayList<String>();

        String servURLStr = APP_URL + URL_ADMIN + "?a=get-accessible-rights-on-vehicle";

        HttpURLConnection conn = null;

        try {
            conn = openConnection(servURLStr);

            conn.setRequestMethod("GET");

            int responseCode = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == responseCode) {                   // 200: ok
                String json = Utils.convertStreamToString(conn.getInputStream());

                try {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<ArrayList<String>>() {
                    }.getType();
                    // Parse errors are swallowed here, keeping the empty list, and cookies are
                    // still written afterwards.
                    vehicleRightsList = gson.fromJson(json, listType);
                } catch (Exception e) {

                }
                CookieController.getInstance().writeCookies();
            } else {
                throw getException(responseCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
        return vehicleRightsList;
    }
    /**
     * Uses the same v2 action as the direct-connection variants but goes through getObject. It
     * therefore gets the re-sign-in, the error flags and exceptions passed to the caller.
     */
    public static List<VehicleRight> getAccessibleRightsOnVehicleXXX() throws ApiException, UnauthorizedException {
        //URL:/admin/admin.aspx?a=get-accessible-rights-on-vehicle-v2
        //Result body:
        //[{"id":"100003188-Исследователь","vehicleId":100003188,"name":"Исследователь"}]
        List<VehicleRight> rights = (List<VehicleRight>) getObject(new TypeToken<List<VehicleRight>>() {}.getType(),
                URL_ADMIN, "get-accessible-rights-on-vehicle-v2" , null);
        return rights;
    }

    /**
     * Same direct-connection pattern as getAccessibleRightsOnVehicle, but uses the v2 action and
     * parses into AccessibleVehicleRight with a plain Gson instead of AppSettings.getGson().
     */
    public static ArrayList<AccessibleVehicleRight> getAccessibleRightsOnVehicleNEW2() throws UnauthorizedException {


        ArrayList<AccessibleVehicleRight> vehicleRightsList = new ArrayList<AccessibleVehicleRight>();

        String servURLStr = APP_URL + URL_ADMIN + "?a=get-accessible-rights-on-vehicle-v2";

        HttpURLConnection conn = null;

        try {

            conn = openConnection(servURLStr);

            conn.setRequestMethod("GET");

            int responseCode = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == responseCode) {                   // 200: ok
                String json = Utils.convertStreamToString(conn.getInputStream());

                try {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<ArrayList<AccessibleVehicleRight>>() {
                    }.getType();
                    vehicleRightsList = gson.fromJson(json, listType);
                } catch (Exception e) {

                }
                CookieController.getInstance().writeCookies();
            } else {
                throw getException(responseCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
        return vehicleRightsList;
    }

    /**
     * Direct-connection variant for the v2 action using the shared Gson. Cookies are written
     * before parsing. Any failure is printed and leaves the empty list unless parsing had already
     * replaced it.
     */
    public static List<VehicleRight> getAccessibleRightsOnVehicleNEW() throws UnauthorizedException {

        // Result code 200
        //Result body:
        //[{"id":"100003188-Исследователь","vehicleId":100003188,"name":"Исследователь"},
        //{"id":"43954-Исследователь","vehicleId":43954,"name":"Исследователь"}]

        List<VehicleRight> vehicleRightsList = new ArrayList<VehicleRight>();

        String servURLStr = APP_URL + URL_ADMIN + "?a=get-accessible-rights-on-vehicle-v2";

        HttpURLConnection conn = null;

        try
        {
            conn = openConnection(servURLStr);

            conn.setRequestMethod("GET");

            int responseCode = conn.getResponseCode();
            if ( HttpURLConnection.HTTP_OK == responseCode ) {                   // 200: ok
                String json = Utils.convertStreamToString(conn.getInputStream());
                CookieController.getInstance().writeCookies();
                Type listType = new TypeToken<List<VehicleRight>>(){}.getType();
                vehicleRightsList = AppSettings.getGson().fromJson(json, listType);
            } else {
                throw getException(responseCode);
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        finally
        {
            if( conn != null ) conn.disconnect();
        }
        return vehicleRightsList;
    }

    /**
     * The vehicle id is URL-encoded into the query, and a null argument is joined in as the text
     * null. No request method is set, so HttpURLConnection sends its default GET. Unlike the other
     * direct variants, any exception makes this return null instead of a list.
     */
    public static List<AccessesVehicle> getAccessesToVehicle_Rights(final String vehTill) throws ApiException, UnauthorizedException {
        List<AccessesVehicle> accessesVehicles = new ArrayList<AccessesVehicle>();
        String servURLStrPrev = APP_URL + URL_ADMIN + "?a=get-accesses-to-vehicle&vehicleId="
                + (vehTill != null ? urlEncode(vehTill) : null);
        HttpURLConnection connPrev = null;

        try
        {
            connPrev = openConnection(servURLStrPrev);

            int responseCodePrev = connPrev.getResponseCode();
            if (HttpURLConnection.HTTP_OK == responseCodePrev) {
                CookieController.getInstance().writeCookies();
                InputStreamReader in = new InputStreamReader(connPrev.getInputStream());
                Type listType = new TypeToken<List<AccessesVehicle>>(){}.getType();
                // Gson reads straight from the stream reader instead of first building a string.
                accessesVehicles = AppSettings.getGson().fromJson(in, listType);
            } else {
                throw getException(responseCodePrev);
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
            accessesVehicles = null;
        }
        finally
        {
            if( connPrev != null ) connPrev.disconnect();
        }
        return accessesVehicles;
    }

    /**
     * Posts a form body built by Uri.Builder from the trimmed non-null values. Returns the right
     * text on 200, Forbidden on 403 and False otherwise. The exception thrown for non-200 codes is
     * caught below, so no exception reaches the caller: a 403 returns Forbidden and a 401 returns
     * False.
     */
    public static String deleteAccessToVehicle(String operatorId, String objectId, String right, String requestMessageId) throws UnauthorizedException {

        //URL=/admin/admin.aspx
        //a=delete-access-to-vehicle 		// action
        //operatorId=111111", 				// user id
        //vehicleId=3333", 					// tracker id
        //right=VehicleAccess", 			// right to object
        //requestMessageId=1122333"			// optional id of the message that initially approved access from this user


        String returnStr = "False";

        Uri.Builder builderParms = new Uri.Builder();
        builderParms.appendQueryParameter( "a", "delete-access-to-vehicle");

        HttpURLConnection conn = null;

        try
        {
            if( operatorId != null ) builderParms.appendQueryParameter( "operatorId", operatorId.trim());
            if( objectId != null ) builderParms.appendQueryParameter( "vehicleId", objectId.trim());
            if( right != null ) builderParms.appendQueryParameter( "right", right.trim());
            if( requestMessageId != null ) builderParms.appendQueryParameter( "requestMessageId", requestMessageId.trim());

            // getEncodedQuery yields the a=…&operatorId=… text without a leading question mark,
            // ready to be sent as the form body.
            String query = builderParms.build().getEncodedQuery();
            conn = openConnection( APP_URL + URL_ADMIN );
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",  "application/x-www-form-urlencoded" );
            conn.setDoInput( true );
            conn.setDoOutput( true );

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(query);
            wr.flush();
            wr.close();

            int responseCode = conn.getResponseCode();
            if ( HttpURLConnection.HTTP_OK == responseCode ) {                   // 200: ok

                // returnStr is set before the body is read, so a later read failure, once caught,
                // still returns the right text.
                returnStr = right;
                String json = Utils.convertStreamToString(conn.getInputStream());
                CookieController.getInstance().writeCookies();
            } else {
                if (HttpURLConnection.HTTP_FORBIDDEN == responseCode) {
                    returnStr = "Forbidden";
                }
                throw getException(responseCode);
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        finally
        {
            if( conn != null ) conn.disconnect();
        }

        return returnStr;
    }

    /**
     * Same request and return rules as deleteAccessToVehicle, with allowed added to the form. The
     * allowed text is sent as given after trimming, so its case is up to the caller.
     */
    public static String setAccessToVehicle(String operatorId, String objectId, String right, String allowed, String requestMessageId) throws UnauthorizedException {

        //URL=/admin/admin.aspx
        //a= set-access-to-vehicle 			// action
        //operatorId=111111", 				// user id
        //vehicleId=3333", 					// tracker id
        //right=VehicleAccess", 			// right to object
        //allowed=True", 					// True if grant access, False - to revoke access
        //requestMessageId=1122333"			// optional id of the message that initially proposed access from this user

        String returnStr = "False";

        Uri.Builder builderParms = new Uri.Builder();
        builderParms.appendQueryParameter( "a", "set-access-to-vehicle");

        HttpURLConnection conn = null;

        try
        {
            if( operatorId != null ) builderParms.appendQueryParameter( "operatorId", operatorId.trim());
            if( objectId != null ) builderParms.appendQueryParameter( "vehicleId", objectId.trim());
            if( right != null ) builderParms.appendQueryParameter( "right", right.trim());
            if( allowed != null ) builderParms.appendQueryParameter( "allowed", allowed.trim());
            if( requestMessageId != null ) builderParms.appendQueryParameter( "requestMessageId", requestMessageId.trim());

            String query = builderParms.build().getEncodedQuery();

            conn = openConnection( APP_URL + URL_ADMIN );
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",  "application/x-www-form-urlencoded" );
            conn.setDoInput( true );
            conn.setDoOutput( true );

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(query);
            wr.flush();
            wr.close();

            int responseCode = conn.getResponseCode();
            if ( HttpURLConnection.HTTP_OK == responseCode ) {                   // 200: ok

                returnStr = right;
                String json = Utils.convertStreamToString(conn.getInputStream());
                CookieController.getInstance().writeCookies();
            } else {
                if (HttpURLConnection.HTTP_FORBIDDEN == responseCode) {
                    returnStr = "Forbidden";
                }
                throw getException(responseCode);
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        finally
        {
            if( conn != null ) conn.disconnect();
        }

        return returnStr;
    }


    /**
     * A ten-character number gets a leading 7, so 9000000000 becomes 79000000000. Any other length
     * is returned unchanged, and the characters themselves are not checked.
     */
    private static String validatePhone(String str) {
        String newStr;
        switch (str.length()) {
            case 10:
                newStr = "7" + str;
                break;
            default:
                newStr = str;
        }
        return newStr;
    }

    /**
     * Revokes one operator's VehicleAccess right on one vehicle through postForm, so errors reach
     * the caller, unlike deleteAccessToVehicle.
     */
    public static void deleteAccess(final int operatorId, final int vehicleId) throws ApiException, UnauthorizedException {
        postForm(null, URL_ADMIN, "delete-access-to-vehicle", new HashMap<String, String>() {{
            put("operatorId", "" + operatorId);
            put("right", "VehicleAccess");
            put("vehicleId", "" + vehicleId);
        }});
    }

    /**
     * Only non-null ids are sent. With both null, the body holds just the action.
     */
    public static void updateGcmId(String appId, String gcmRegistrationId) throws ApiException, UnauthorizedException {
        // TODO: check if there is appId == null
        HashMap<String, String> params = new HashMap<>();
        if(appId != null) {
            params.put("appId", appId);
        }
        if(gcmRegistrationId != null) {
            params.put("gcmRegistrationId", gcmRegistrationId);
        }

        postForm(null, URL_LOGIN, "UpdateClientRegistration", params);
    }

    /**
     * Asks for geozones as of the current time in milliseconds, excluding ignored ones. The
     * reply's geoZones member is an object whose values are zones, each re-serialized and read
     * with a new Gson. A JSONException stops the loop and returns the zones parsed so far, and a
     * null reply gives an empty list.
     */
    public static List<Geozone> getGeozones() throws ApiException, UnauthorizedException {
        List<Geozone> geozones = new ArrayList<Geozone>();
        JSONObject result = (JSONObject) getObject(JSONObject.class, URL_GEOZONE, null, new HashMap<String, String>() {{
            put("includeIgnored", "false"); //TODO why not true
            put("dateTime", System.currentTimeMillis() + "");
        }});
        if(result == null) {
            return geozones;
        }
        try {
            JSONObject geozonesJsonObject = result.getJSONObject("geoZones");

            Iterator keys = geozonesJsonObject.keys();
            while (keys.hasNext()) {
                String key = (String)keys.next();
                JSONObject jGeoZone = geozonesJsonObject.getJSONObject(key);
                Geozone geozone = new Gson().fromJson(jGeoZone.toString(), Geozone.class);
                geozones.add(geozone);
            }
        } catch (JSONException e) {
        }
        return geozones;
    }

    public static List<POI> getPOIs() throws ApiException, UnauthorizedException {
        // Parsed with the shared Gson through processResponse; a reply that parses to null comes
        // back as null.
        List<POI> pois = (List<POI>)getObject(new TypeToken<List<POI>>() {}.getType(), ApiManager.URL_POI, "get-poi-list", null );
        return pois;
    }

    /**
     * @param zone  - geozone data
     * @return  "result" field of the server response, or null
     */
    public static String addGeozone(final JSONObject zone) throws ApiException, UnauthorizedException {
        // The zone JSON is sent as text under zone with no action and parsed with org.json.
        JSONObject result = (JSONObject) postForm(JSONObject.class, URL_GEOZONE, null, new HashMap<String, String>() {{
            put("zone", zone.toString());
        }});
        if(result == null) {
            return null;
        }
        try {
            return result.getString("result");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Removes a geozone by id; the reply is not parsed.
     */
    public static void deleteGeozone(final int id) throws ApiException, UnauthorizedException {
        postForm(null, URL_GEOZONE, "remove", new HashMap<String, String>() {{
            put("id", "" + id);
        }});
    }

    /**
     * A null reply gives an empty array, never null. init runs on every interval before returning,
     * as setSchedule does for a single interval.
     */
    public static TrackerInterval[] getSchedules(int vehicleId) throws ApiException, UnauthorizedException {
        final int internalVehicleId = vehicleId;
        TrackerInterval[] result = (TrackerInterval[]) getObject(TrackerInterval[].class, URL_SCHEDULES, null, new HashMap<String, String>() {{
                    put("vehicleId", internalVehicleId + "");
                }});
        if(result == null) {
            return new TrackerInterval[0];
        }
        for(int i = 0; i < result.length; i++) {
            result[i].init();
        }
        return result;
    }

    /**
     * The id argument is sent as vehicleId together with the schedule JSON in value. A parsed
     * reply is initialized before it is returned.
     */
    public static TrackerInterval setSchedule(final int id, final String jsonValue) throws ApiException, UnauthorizedException {
        TrackerInterval result = (TrackerInterval)postForm(TrackerInterval.class, URL_SCHEDULES, null, new HashMap<String, String>() {{
            put("vehicleId", id + "");
            put("value", jsonValue);
        }});
        if(result == null) {
            return null;
        }
        result.init();
        return result;
    }

    /**
     * Returns true whenever the post completes; failures surface only as exceptions.
     */
    public static boolean deleteSchedule(final int id) throws ApiException, UnauthorizedException {
        postForm(null, URL_SCHEDULES, "delete", new HashMap<String, String>() {{
            put("id", "" + id);
        }});
        return true;
    }

    /**
     * Dates are formatted as dd.MM.yyyy HH:mm:ss with the device's default time zone and locale,
     * including seconds, and sent by GET. The reply is parsed directly into History.
     */
    public static History getHistory(final int vehicleId, Date dateFrom, Date dateTo) throws ApiException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        final String dateFromStr = simpleDateFormat.format(dateFrom);
        final String dateToStr = simpleDateFormat.format(dateTo);
        History result = (History)getObject(History.class, ApiManager.URL_HISTORY, "history", new HashMap<String, String>() {{
            put("id", "" + vehicleId);
            put("dateFrom", dateFromStr);
            put("dateTo", dateToStr);
        }});
        return result;
    }
    /**
     * Differs from getHistory in several ways. The date text stops at minutes, the request is a
     * POST through getObjectPost, the interval is fixed at 5 and the options text is fixed. The
     * result is unwrapped from HistorySensorMovingVehicleWrapperV2, and a null wrapper gives null.
     */
    public static HistoryMovingVehicleV2 getHistoryNew(final int vehicleId, Date dateFrom, Date dateTo) throws ApiException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        final String dateFromStr = simpleDateFormat.format(dateFrom);
        final String dateToStr = simpleDateFormat.format(dateTo);
        final int interval = 5;
        HistorySensorMovingVehicleWrapperV2 result = (HistorySensorMovingVehicleWrapperV2)getObjectPost(HistorySensorMovingVehicleWrapperV2.class, ApiManager.URL_HISTORY, "get-history", new HashMap<String, String>() {{
            put("id", "" + vehicleId);
            put("dateFrom", dateFromStr);
            put("dateTo", dateToStr);
            // The options value is sent as literal text, newline included, and URL-encoded like
            // every other value.
            put("options", "{positionAccuracy:50, filter:false, \n" +
                    "maxPointsCount:100, maxGeoPointsCount:100, maxTotalPointCount:1000, includeAddresses:true}");
            put("interval", Integer.toString(interval));
        }});

        return result == null ? null : result.getValue();
    }

    /**
     * Requests only page 1 with up to 100 messages, so at most 100 notifications come back per
     * call. The dates are formatted by DateHelper.notificationDateToString.
     */
    public static ArrayList<NotificationNew> getNotifications(Date dateFrom, Date dateTo) throws ApiException {
        final int recordsPerPage = 100;
        final int page = 1;
        final String dateFromStr = DateHelper.notificationDateToString(dateFrom);
        final String dateToStr = DateHelper.notificationDateToString(dateTo);

        NotificationNew.NotificationListJSONWrapper result = (NotificationNew.NotificationListJSONWrapper)getObjectPost(
                NotificationNew.NotificationListJSONWrapper.class, ApiManager.URL_MESSAGES, "get-messages-web", new HashMap<String, String>() {{
                    put("from", dateFromStr);
                    put("to", dateToStr);
                    put("recordsPerPage", Integer.toString(recordsPerPage));
                    put("page", Integer.toString(page));
                }});

        return result == null ? null : result.getItems();
    }

    /**
     * GET with no parameters; the operator details are parsed straight into UserDetails.
     */
    public static UserDetails getUserDetails() throws ApiException {
        UserDetails result = (UserDetails)getObject(UserDetails.class, ApiManager.URL_ADMIN, "get-operator-details", null);
        return result;
    }

    /**
     * A null or empty address fails before any request. The reply wrapper is unwrapped to the new
     * contact, or gives null when the reply parses to null.
     */
    public static UserDetails.Contact addEmail(final String name) throws ApiException {
        if(name == null || "".equals(name)) {
            throw new ApiException("name is null");
        }
        UserDetailsLoader.JSONWrapper result = (UserDetailsLoader.JSONWrapper)getObjectPost(
                UserDetailsLoader.JSONWrapper.class, ApiManager.URL_SETTINGS, "add", new HashMap<String, String>() {{
                    put("type", "Email");
                    put("value", name);
                }});
        return result == null ? null : result.getValue();
    }

    /**
     * Returns the first string of the reply array, or null when the array is missing or empty.
     */
    public static String sendEmailConfirmationCode(final long id) throws ApiException {
        String[] result = (String[])getObjectPost(String[].class, ApiManager.URL_SETTINGS, "send-confirmation-code-to-Email", new HashMap<String, String>() {{
            put("id", id + "");
        }});
        if(result == null || result.length == 0) {
            return null;
        } else {
            return result[0];
        }
    }


    /**
     * Returns the first element of the reply array, or false when the array is missing or empty.
     */
    public static boolean confirmEmail(final long id, final String code) throws ApiException {
        Boolean[] result = (Boolean[])getObjectPost(Boolean[].class, ApiManager.URL_SETTINGS, "verify-Email-confirmation", new HashMap<String, String>() {{
            put("id", id + "");
            put("value", code);
        }});
        if(result == null || result.length == 0) {
            return false;
        } else {
            return result[0];
        }
    }


    /**
     * Returns the first string of the reply array, or null when the array is missing or empty.
     */
    public static String deleteEmail(final long id) throws ApiException {
        String[] result = (String[])getObjectPost(String[].class, ApiManager.URL_SETTINGS, "delete-Email", new HashMap<String, String>() {{
            put("id", id + "");
        }});
        if(result == null || result.length == 0) {
            return null;
        } else {
            return result[0];
        }
    }

    /**
     * Billing replies wrap their payload with a result text, and anything other than an exact,
     * case-sensitive Success throws ApiException. Here the message is the result text itself, or
     * Error when the reply parsed to null.
     */
    public static BalanceInfo getBalanceInfo() throws ApiException {
        BalanceInfoLoader.JSONWrapper result = (BalanceInfoLoader.JSONWrapper)getObject(BalanceInfoLoader.JSONWrapper.class, URL_BILLING, "get-account-balance-info", null);
        if(result == null || result.getResult() == null || !"Success".equals(result.getResult())) {
            throw new ApiException(result == null ? "Error" : result.getResult());
        }
        return result.getObject();
    }

    /**
     * Same Success check as getBalanceInfo, but the exception message comes from getResultText.
     */
    public static Tariff getCurrentTariff(final int vehicleId) throws ApiException {
        Tariff.TariffJSONWrapper result = (Tariff.TariffJSONWrapper) getObject(Tariff.TariffJSONWrapper.class, URL_BILLING, "get-object-current-product",
                new HashMap<String, String>() {{
                    put("vehicleId", vehicleId + "");
                }});
        if(result == null || result.getResult() == null || !"Success".equals(result.getResult())) {
            throw new ApiException(result == null ? "Error" : result.getResultText());
        }
        return result.getObject();
    }

    /**
     * Lists the products that can be applied to one vehicle, with the same Success rule and
     * getResultText message.
     */
    public static ArrayList<Tariff> getTariffs(final int vehicleId) throws ApiException {
        Tariff.TariffListJSONWrapper result = (Tariff.TariffListJSONWrapper) getObject(Tariff.TariffListJSONWrapper.class, URL_BILLING, "get-object-available-products",
                new HashMap<String, String>() {{
                    put("vehicleId", vehicleId + "");
                }});
        if(result == null || result.getResult() == null || !"Success".equals(result.getResult())) {
            throw new ApiException(result == null ? "Error" : result.getResultText());
        }
        return result.getObject();
    }

    /**
     * Sends a copy of the tariff serialized with the shared Gson and returns the priced product
     * from the reply. A null tariff returns null without a request.
     */
    public static Tariff getTariffPrice(final Tariff tariff) throws ApiException {
        if(tariff == null) return null;
        Tariff.TariffJSONWrapper result = (Tariff.TariffJSONWrapper) getObjectPost(Tariff.TariffJSONWrapper.class, URL_BILLING, "get-account-product-price",
                new HashMap<String, String>() {{
                    put("product", AppSettings.getGson().toJson(tariff.copy()));
                }});
        if(result == null || result.getResult() == null || !"Success".equals(result.getResult())) {
            throw new ApiException(result == null ? "Error" : result.getResultText());
        }
        return result.getObject();
    }

    /**
     * A vehicle id of -1 or a null tariff skips the request and returns null.
     */
    public static Tariff setTariff(final int vehicleId, final Tariff tariff) throws ApiException {
        if(vehicleId != -1 && tariff != null) {
            Tariff.TariffJSONWrapper result = (Tariff.TariffJSONWrapper) getObjectPost(Tariff.TariffJSONWrapper.class, URL_BILLING, "set-object-current-product",
                    new HashMap<String, String>() {{
                        put("vehicleId", vehicleId + "");
                        put("product", AppSettings.getGson().toJson(tariff.copy()));
                    }});
            if(result == null || result.getResult() == null || !"Success".equals(result.getResult())) {
                throw new ApiException(result == null ? "Error" : result.getResultText());
            }
            return result.getObject();
        }
        return null;
    }

    /**
     * On a failed reply, the result and result text are logged before the exception is thrown.
     */
    public static Tariff setAccountTariff(final Tariff tariff) throws ApiException {
        if(tariff == null) return null;
        Tariff.TariffJSONWrapper result = (Tariff.TariffJSONWrapper) getObjectPost(Tariff.TariffJSONWrapper.class, URL_BILLING, "set-account-product",
                new HashMap<String, String>() {{
                    put("product", AppSettings.getGson().toJson(tariff.copy()));
                }});
        if(result == null || result.getResult() == null || !"Success".equals(result.getResult())) {
            if(result != null) {
                Log.d("set-account-product ", String.valueOf(result.getResult()));
                Log.d("set-account-product ", String.valueOf(result.getResultText()));
            }
            throw new ApiException(result == null ? "Error" : result.getResultText());
        }
        return result.getObject();
    }

    /**
     * The amount is sent in Java's float text form, so 150f becomes 150.0. The returned string is
     * the wrapper's payload.
     */
    public static String getPayment(final float amount) throws ApiException {
        PaymentLoader.PaymentWrapper result = (PaymentLoader.PaymentWrapper) getObject(PaymentLoader.PaymentWrapper.class, URL_BILLING, "get-new-payment-html",
                new HashMap<String, String>() {{
                    put("amount", amount + "");
                }});
        if(result == null || result.getResult() == null || !"Success".equals(result.getResult())) {
            throw new ApiException(result == null ? "Error" : result.getResult());
        }
        return result.getObject();
    }

    /**
     * Account-level products. On failure the message is the result text, or Error for a null
     * reply.
     */
    public static ArrayList<Tariff> getAvailableAccountProducts() throws ApiException {
        Tariff.TariffListJSONWrapper result = (Tariff.TariffListJSONWrapper)getObject(Tariff.TariffListJSONWrapper.class,
                URL_BILLING, "get-account-available-products ", null);
        if(result == null || result.getResult() == null || !"Success".equals(result.getResult())) {
            throw new ApiException(result == null ? "Error" : result.getResult());
        }
        return result.getObject();
    }

    /**
     * Any failure, including a null reply, throws the internal server error message instead of the
     * server's text.
     */
    public static ArrayList<Tariff> getCurrentAccountProducts() throws ApiException {
        Tariff.TariffListJSONWrapper result = (Tariff.TariffListJSONWrapper)getObject(Tariff.TariffListJSONWrapper.class,
                URL_BILLING, "get-account-current-products ", null);

        if(result == null || result.getResult() == null || !"Success".equals(result.getResult())) {
            throw new ApiException(R.string.message_internal_server_error);
        }
        return result.getObject();
    }






    /**
     * True when the active network is connected or connecting; no active network gives false.
     */
    private static boolean isThereInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the raw body of a POST without parsing.
     */
    private static String postFormWithStringResult(String url, String action, Map<String, String> parameters) throws ApiException {
        String response = doHttpRequest(HTTP_POST, url, getParametersString(action, parameters));
        return response;
    }

    /**
     * Logs the body and parses it only when a response type is given. With a null type this
     * returns null, whereas getObjectPost would return the raw text.
     */
    private static Object postForm(Type responseType, String url, String action, Map<String, String> parameters) throws ApiException {

        String response = postFormWithStringResult(url, action, parameters);

        Log.d("postForm", response);

        if (null != responseType) {
            return (processResponse(responseType, response));
        } else {
            return null;
        }
    }

    /**
     * With a null type the raw text is returned, and a null or empty body throws the JSON parse
     * message. JSONObject as the type uses org.json; any other type, including arrays and
     * TypeToken list types, goes through AppSettings.getGson(). Failures from either parser become
     * ApiException with the JSON parse message.
     */
    private static Object processResponse(Type responseType, String response) throws ApiException {
        if(null == responseType) {
            return response;
        }
        // TODO: log response

        if(StringUtil.isNullOrEmpty(response)) {
            throw new ApiException(R.string.json_parse_exception);
        }
        // Try to convert JSON string to object of appropriate type.
        try
        {
            if(responseType == JSONObject.class) {
                try {
                    return new JSONObject(response);
                } catch (NullPointerException e) {
                    throw new ApiException(e.getCause(), R.string.json_parse_exception);
                } catch (JSONException e) {
                    throw new ApiException(e.getCause(), R.string.json_parse_exception);
                }
            } else {
                Gson gson = AppSettings.getGson();
                Object result = gson.fromJson(response, responseType);
                return result;
            }
        }
        catch (JsonSyntaxException exc) {
            throw new ApiException(exc.getCause(), R.string.json_parse_exception);
        }
    }

    /**
     * GET: parameters go into the query string and the body is parsed by processResponse.
     */
    private static Object getObject(Type responseType, String url, String action, Map<String, String> parameters) throws ApiException {
        String response = doHttpRequest(HTTP_GET, url, getParametersString(action, parameters));
        return processResponse(responseType, response);
    }

    /**
     * POST counterpart of getObject: parameters go in the form body, and unlike postForm a null
     * type yields the raw text.
     */
    private static Object getObjectPost(Type responseType, String url, String action, Map<String, String> parameters) throws ApiException {
        String response = doHttpRequest(HTTP_POST, url, getParametersString(action, parameters));
        return processResponse(responseType, response);
    }

    /**
     * Returns the raw body of a GET, unparsed.
     */
    private static String getString(String url, String action, Map<String, String> parameters) throws ApiException {
        return doHttpRequest(HTTP_GET, url, getParametersString(action, parameters));
    }

    /**
     * @return true if signed in.
     */
    public static boolean trySignIn() throws ApiException {
        // The app id and registration id are sent only when a Firebase registration id is stored.
        // The stored sign-in method picks SIM id or login and password; any other method returns
        // false at once.
        LoginResult login = null;
        String currentAppId;
        String gcmRegistrationId;
        if(AppSettings.getFirebaseRegistrationId() == null) {
            currentAppId = null;
            gcmRegistrationId = null;
        } else {
            gcmRegistrationId = AppSettings.getFirebaseRegistrationId();
            currentAppId = AppSettings.getFirebaseAppId();
        }

        switch (Account.getSignInMethod()) {
            case SimId:
                login = signIn(Account.getSimId(), null, null, currentAppId, gcmRegistrationId);

                if (login == null) {
                    return false;
                }
                // On Success, the operator id, vehicle id, SIM id and rights are stored in Account
                // and the method is recorded. UserNotFound clears the SIM id, sets the method to
                // None and throws WrongPasswordException. Any other result returns false.
                switch (login.getResult()) {
                    case "Success": {
                        Account.setUserId(login.getOperatorId());
                        Account.setVehicleId(login.getVehicleId());
                        Account.setSimId(login.getSimId());
                        Account.setRights(login.getRights());
                        Account.setSignInMethod(Account.SignInMethod.SimId);
                        return true;
                    }
                    case "UserNotFound": {
                        Account.setSimId(null);
                        Account.setSignInMethod(Account.SignInMethod.None);
                        throw new WrongPasswordException();
                    }
                    default:
                        break;
                }
                break;
            case LoginPassword:
                //TODO не нашел, в каких случаях вызывается на сервере отсылка смс и нужно ли сюда это добавлять
                //передавать getSmsConfirmation();
                login = signIn(null, Account.getLogin(), Account.getPassword(), currentAppId, gcmRegistrationId);
                if (login == null) {
                    return false;
                }
                switch (login.getResult()) {
                    case "Success": {
                        Account.setUserId(login.getOperatorId());
                        Account.setVehicleId(login.getVehicleId());
                        Account.setSimId(login.getSimId());
                        Account.setRights(login.getRights());
                        Account.setSignInMethod(Account.SignInMethod.LoginPassword);
                        return true;
                    }
                    // Clears the stored password and sets the method to None before throwing, so
                    // later calls to trySignIn return false instead of retrying the same
                    // credentials.
                    case "WrongPassword": {
                        Account.setPassword(null);
                        Account.setSignInMethod(Account.SignInMethod.None);
                        // TODO: Strange that we use exceptions instead operation result.
                        throw new WrongPasswordException();
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return false;
    }

    //region Special: urlEncode
    private static String urlEncode(String s) {
        // Encodes as UTF-8 form text, so a space becomes + and & becomes %26. Returns an empty
        // string if the charset were unavailable.
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // should not happen if UTF-8 is valid
        }
        return "";
    }
    //endregion

    private static String getParametersString(String action, Map<String, String> parameters) {
        // Builds the form text: a=<action> first when an action is given, then key=value pairs
        // joined by &. Keys are written as given and only values are encoded, and a null or empty
        // value leaves key=. For example, action list with includeIgnored=true gives
        // a=list&includeIgnored=true. Pair order follows the map's iteration order, which for
        // HashMap is not fixed.
        StringBuilder params = new StringBuilder();

        // Append action.
        if (!StringUtil.isNullOrEmpty(action)) {
            params.append("a=");
            params.append(urlEncode(action));
        }

        // Append other parameters.
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                String val = parameters.get(key);
                // The separator is added only when something precedes it, so without an action the
                // string starts directly with the first key.
                if (params.length() != 0) {
                    params.append("&");
                }
                params.append(key);
                params.append("=");
                if (!StringUtil.isNullOrEmpty(val)) {
                    params.append(urlEncode(val));
                }
            }
        }

        return params.toString();
    }

    private static int getResponseCode(HttpURLConnection conn) throws IOException {
        // Reading the response code is retried once if it fails.
        try {
            return conn.getResponseCode();
        } catch (IOException e) {
            return conn.getResponseCode();
        }
    }

    /**
     * Synchronized on the class, so requests through here run one at a time; the nested call from
     * trySignIn re-enters the same lock on the same thread. GET puts parameters after ?, while
     * POST writes them as the form body. The loop repeats only after one re-sign-in on a 401;
     * every other path returns or throws.
     */
    private static synchronized String doHttpRequest(String httpMethod, String url, String parameters) throws ApiException {
        String response;
        HttpURLConnection conn = null;
        int loginCounter = 0;
        while (true) {
            try {
                String requestUrl = APP_URL + url;
                if (HTTP_GET.equals(httpMethod)) {
                    // The ? is added even when the parameter string is empty.
                    requestUrl = requestUrl + "?" + parameters;
                }
                conn = openConnection(requestUrl);
                InputStream is;
                try {
                    if (HTTP_POST.equals(httpMethod)) {
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        conn.setDoOutput(true);
                        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                        wr.write(parameters);
                        wr.flush();
                        wr.close();
                    }
                    is = getInputStreamFromConnection(conn);
                    // Both error flags are cleared once a 200 response stream is obtained.
                    AppSettings.setBooleanKey("ERR_SERVER_CONNECTION", false);
                    AppSettings.setBooleanKey("ERR_SERVER_API", false);
                } catch (UnauthorizedException e) {
                    // One re-sign-in attempt, then the request is repeated.
                    if (Account.isSignIn() && loginCounter < 1) {
                        loginCounter++;
                        trySignIn();
                    } else {
                        throw new ApiException(e.getCause(), R.string.message_not_authorized);
                    }
                    // continue runs the finally block, which disconnects the old connection before
                    // the retry opens a new one.
                    continue;
                }

                // Transform the input stream to string.
                response = NetworkUtils.convertStreamToString(is);
                return response;
            } catch (IOException e) {
                // ApiException is an IOException here. API-level failures, including one thrown by
                // trySignIn during the retry, set ERR_SERVER_API and propagate unchanged. Any
                // other IOException, such as a timeout, sets ERR_SERVER_CONNECTION and becomes the
                // not connected message.
                if(e instanceof ApiException) {
                    AppSettings.setBooleanKey("ERR_SERVER_API", true);
                    throw (ApiException)e;
                }
                AppSettings.setBooleanKey("ERR_SERVER_CONNECTION", true);
                throw new ApiException(e.getCause(), R.string.message_not_connected);
            } finally {
                if (null != conn) {
                    // Closing the connection also closes its streams.
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * Maps the status code. 200 saves cookies and returns the body stream, and 401 throws
     * UnauthorizedException so doHttpRequest can re-sign in. 403 throws ForbiddenException, 429
     * the project's SecurityException, and 500 or 502 the internal server error message. Any other
     * code goes through getException, which gives the not connected message.
     */
    private static InputStream getInputStreamFromConnection(HttpURLConnection conn) throws IOException {
        int resCode = getResponseCode(conn);

        if (HttpURLConnection.HTTP_OK == resCode) {
            // Save cookies of the response.
            CookieController.getInstance().writeCookies();
            try {
                return conn.getInputStream();
            } catch (JsonParseException e) {
                throw new ApiException(e.getCause(), R.string.message_not_connected);
            }
        } else if (HttpURLConnection.HTTP_UNAUTHORIZED == resCode) {
            throw new UnauthorizedException();
        } else if (HttpURLConnection.HTTP_FORBIDDEN == resCode) {
            throw new ForbiddenException();
        } else if (429 == resCode) {
            // The fully qualified name keeps this apart from java.lang.SecurityException.
            throw new ru.dalbeza.project1.exception.SecurityException(new Exception("You have exceeded the number of attempts"), 429);
        }
        else if (HttpURLConnection.HTTP_INTERNAL_ERROR == resCode || HttpURLConnection.HTTP_BAD_GATEWAY == resCode) {
            throw new ApiException(R.string.message_internal_server_error);
        } else {
            throw getException(resCode);
        }
    }

    /**
     * Gets the link, for sharing object data.
     */
    public static String getObjectShareLink(final int objectId, final long linkStartDate, final long linkEndDate, final String name) throws ApiException, UnauthorizedException {

        // Returns the raw response text of create-link. The start and end values are sent as the
        // given long numbers.
        return postFormWithStringResult(URL_SHARE, "create-link", new HashMap<String, String>() {{
            put("vehicleId", "" + String.valueOf(objectId));
            put("linkStartDate", linkStartDate + "");
            put("linkEndDate", linkEndDate + "");
            put("name", name);
        }});
    }

    /**
     * Asks for 364 days of daily runs. Uses the same Success rule as the billing calls, with the
     * result text as the exception message.
     */
    public static ArrayList<VehicleDayRun> getLastRoughDailyRuns(final int vehicleId) throws ApiException {
        VehicleDayRun.VehicleDayRunJSONWrapper result = (VehicleDayRun.VehicleDayRunJSONWrapper)getObject(VehicleDayRun.VehicleDayRunJSONWrapper.class,
                URL_VEHICLES, "get-last-rough-daily-runs", new HashMap<String, String>() {{
                    put("vehicleId", vehicleId + "");
                    put("depthHistoryInDays", Integer.toString(364));
                }});
        if(result == null || result.getResult() == null || !"Success".equals(result.getResult())) {
            throw new ApiException(result == null ? "Error" : result.getResultText());
        }
        return result.getObject();
    }

}
