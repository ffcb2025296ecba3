/*
 * Holds a tracker type's id and name, passed between Android components as a Parcelable, and maps
 * server status strings to string resource ids for user messages. The status map is built once in
 * a static block when the class loads, and both getResponseId overloads read it. Either overload
 * falls back to the UnknownError message when a status is missing, not in the map or unparseable.
 * Only id and name go through a Parcel.
 */
package ru.dalbeza.project1.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;

public class TrackerType implements Parcelable {
    public final static String BILLING_ERROR = "BillingError";
    public final static String DEVICE_ID_ALREADY_EXISTS = "DeviceIDAlreadyExists";
    public final static String DEVICE_ID_ALREADY_EXISTS_IN_OTHER_ACCOUNT = "DeviceIdAlreadyExistsInAnotherUserAccount";
    public final static String EMAIL_NOT_CONFIRMED = "EmailNotConfirmed";
    public final static String FORBITTEN = "Forbidden";
    public final static String GENERIC_TRACKER = "GenericTracker";
    public final static String INVALID_CONFIRMATION_KEY = "InvalidConfirmationKey";
    public final static String INVALID_CONTROL_CODE = "InvalidControlCode";
    public final static String INVALID_FORMAT = "InvalidFormat";
    public final static String INVALID_NUMBER = "InvalidNumber";
    public final static String INVALID_NUMBER_OR_CONTROL_CODE = "InvalidNumberOrControlCode";
    public final static String INVALID_PHONE_NUMBER = "InvalidPhoneNumber";
    public final static String MAX_ATTEMPTS_EXCEEDED = "MaxAttemptsExceeded";
    public final static String NO_OPERATOR = "NoOperator";
    public final static String PHONE_ALREADY_EXISTST = "PhoneAlreadyExists";
    public final static String PHONE_NOT_CONFIRMED = "PhoneNotConfirmed";
    public final static String SUCCESS = "Success";
    public final static String UNKNOWN_ERROR = "UnknownError";
    public final static String WRONG_DEVICE_ID = "WrongDeviceID";
    public final static String VEHICLE_CREATED = "VehicleCreated";

    public final static String BUNDLE_TRACKER_TYPES = "p_tracker_types";

    /**
     * Set when the class loads by calling App.getInstance(), so the App instance must exist before
     * anything touches this class.
     */
    private final static Context context = App.getInstance().getApplicationContext();
    /**
     * Status string to string resource id. Filled once in the static block below and never changed
     * afterwards. Not every status constant has an entry: GenericTracker does not, so it resolves
     * to the UnknownError message.
     */
    private final static Map<String, Integer> responses;

    static {
        responses = new HashMap<>();
        responses.put(INVALID_NUMBER, R.string.message_tracker_invalid_number);
        responses.put(INVALID_CONTROL_CODE, R.string.message_tracker_invalid_control_code);
        responses.put(FORBITTEN, R.string.message_tracker_forbidden);
        responses.put(SUCCESS, R.string.message_tracker_success);
        responses.put(INVALID_CONFIRMATION_KEY, R.string.message_tracker_invalid_confirmation_key);
        responses.put(NO_OPERATOR, R.string.message_tracker_no_operator);
        responses.put(INVALID_NUMBER_OR_CONTROL_CODE, R.string.message_tracker_invalid_number_or_control_code);
        responses.put(MAX_ATTEMPTS_EXCEEDED, R.string.message_tracker_max_attempts_exceeded);
        responses.put(DEVICE_ID_ALREADY_EXISTS, R.string.message_tracker_device_id_already_exists);
        responses.put(DEVICE_ID_ALREADY_EXISTS_IN_OTHER_ACCOUNT, R.string.duplicate_imei);
        responses.put(INVALID_PHONE_NUMBER, R.string.message_tracker_invalid_phone_number);
        responses.put(PHONE_ALREADY_EXISTST, R.string.message_tracker_phone_already_exists);
        responses.put(UNKNOWN_ERROR, R.string.message_tracker_unknown_error);
        responses.put(INVALID_FORMAT, R.string.message_tracker_invalid_format);
        responses.put(WRONG_DEVICE_ID, R.string.message_tracker_wrong_device_id);
        responses.put(VEHICLE_CREATED, R.string.message_vehicle_created_error);
        responses.put(EMAIL_NOT_CONFIRMED, R.string.message_email_not_confirmed_error);
        responses.put(PHONE_NOT_CONFIRMED, R.string.message_phone_not_confirmed_error);
        responses.put(BILLING_ERROR, R.string.message_billing__error);
    }

    /**
     * Defaults for a type built with the no-argument constructor: id -1 and empty strings rather
     * than null.
     */
    private int id = -1;
    private String name = "";
    private String userFriendlyName = "";
    private String imageBase64 = "";
    private boolean supportsPassword;
    private boolean deviceIdIsRequiredForSetup;
    private boolean deviceIdIsImei;

    public TrackerType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUserFriendlyName() {
        return userFriendlyName;
    }

    public boolean isSupportsPassword() { return supportsPassword; }

    public boolean isDeviceIdIsRequiredForSetup() {
        return deviceIdIsRequiredForSetup;
    }

    public boolean deviceIdIsImei() {
        return deviceIdIsImei;
    }

    public String getImageBase64() {
        return imageBase64;
    }

    /**
     * Returns the message resource for a status string. An absent status, including null
     * (HashMap.containsKey(null) is false here), gives the UnknownError resource. For example
     * "Success" gives message_tracker_success, and "GenericTracker" gives
     * message_tracker_unknown_error.
     */
    public static int getResponseId(String status) {
        int obis;
        // The containsKey check comes first because get on a missing key returns null, and
        // unboxing that into int would throw.
        if (responses.containsKey(status)) obis = responses.get(status);
        else obis = -1;
        // Uses -1 as the "not found" marker; a real resource id is never -1, so the fallback only
        // fires for unmapped statuses.
        if (obis == -1) obis = responses.get(UNKNOWN_ERROR);
        return obis;
    }

    // Reads the status under the given key from a JSON response; unknown statuses map to UnknownError
    public static int getResponseId(String result, String key) {
        int obis;
        try {
            JSONObject resultObject = new JSONObject(result);
            // getString throws JSONException when the key is absent, so a missing key goes through
            // the catch and falls back like an unknown status.
            String status = resultObject.getString(key);
            obis = responses.containsKey(status) ? responses.get(status) : -1;
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON or a missing key is logged and treated as unknown, so the caller
            // still gets a usable message id.
            obis = -1;
        }
        if (obis == -1) obis = responses.get(UNKNOWN_ERROR);
        return obis;
    }

    public TrackerType() {
    }

    /**
     * Reads in the same order writeToParcel writes: id first, then name. Changing one order
     * without the other mixes up the fields. All other fields keep their defaults after
     * unparceling, such as an empty userFriendlyName and false flags.
     */
    protected TrackerType(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable to rebuild instances; it delegates to the protected Parcel
     * constructor.
     */
    public static final Creator<TrackerType> CREATOR = new Creator<TrackerType>() {
        @Override
        public TrackerType createFromParcel(Parcel in) {
            return new TrackerType(in);
        }

        @Override
        public TrackerType[] newArray(int size) {
            return new TrackerType[size];
        }
    };
}
