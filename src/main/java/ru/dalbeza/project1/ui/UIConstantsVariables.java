/*
 * Holds shared UI keys and fixed values: bundle and intent extra keys, tags for the vehicle
 * access-right operations, server answer strings, time intervals, map zoom, sensor type names and
 * chart heights. Most members are compile-time constants. A few static fields are not final and
 * can be reassigned at runtime, among them the screen type that isTablet reads.
 */
package ru.dalbeza.project1.ui;

public class UIConstantsVariables {

    /**
     * isTablet is true only when this field holds 1. As an int field it starts at 0, so isTablet
     * returns false until a value is assigned.
     */
    public static int TYPE_SCREEN_MOBILE_DEVICES;

    public static boolean isTablet(){
        return TYPE_SCREEN_MOBILE_DEVICES == 1;
    }

    public static final String BUNDLE_TYPE_FRAGMENT_FROM = "bundle_type_fragment_from";
    /**
     * Not final, unlike the key above it, so any code can reassign this value.
     */
    public static int BUNDLE_TYPE_FRAGMENT_FROM_STATIC = -1;

    public static final String BUNDLE_SOURCE_ACTIVITY = "source_activity";
    public static final String BUNDLE_SOURCE_ACTIVITY_VEHICLE_LIST_ACTIVITY = "vla_activity";

    //bundle for loader show rights accesses vehicle
    public static final String BUNDLE_LOADER_GET_RIGHTS_ACCESSES_VEHICLE = "loader_vehicle_rights_accesses_vehicle";
    public static final String BUNDLE_LOADER_GET_RIGHTS_ACCESSES_OPERATOR = "loader_operator_rights_accesses_vehicle";
    public static final String BUNDLE_LOADER_GET_RIGHTS_ACCESSES_RIGHT = "loader_right_rights_accesses_vehicle";
    public static final String BUNDLE_LOADER_GET_RIGHTS_ACCESSES_ALLOWED = "loader_allowed_rights_accesses_vehicle";
    public static final String BUNDLE_LOADER_GET_RIGHTS_ACCESSES_REQUEST_MESSAGE_ID = "loader_request_message_id_rights_accesses_vehicle";

    public static final String RIGHTVEHICLEEDITFRAGMENT_GET_ACCESSES_VEHICLE_RIGHTS = "rightvehicle_getaccessesvehiclerights";
    public static final String RIGHTVEHICLEEDITFRAGMENT_DEL_ACCESSES_VEHICLE_RIGHTS = "rightvehicle_delaccessesvehiclerights";
    public static final String RIGHTVEHICLEEDITFRAGMENT_SET_ACCESSES_VEHICLE_RIGHTS = "rightvehicle_setaccessesvehiclesrights";
    public static final String RIGHTVEHICLEEDITFRAGMENT_ACCESSIBLE_RIGHTS_ON_VEHICLE = "rightvehicle_accessiblerightsonvehicle";

    /**
     * Operation codes for the edit-right fragment: 2 sets an access right and 1 deletes it.
     */
    public static final int FRAGMENT_EDIT_RIGHT_TYPE_OPERATION_ACCESSES_SET = 2;
    public static final int FRAGMENT_EDIT_RIGHT_TYPE_OPERATION_ACCESSES_DEL = 1;

    public static final String SERVER_API_ANSWER_FORBIDDEN = "Forbidden";
    public static final String SERVER_API_ANSWER_FALSE = "False";

    public static final String SHOW_OBJECT_ON_MAP = "showMapCenteredOnSelectedObject";
    public static final String HISTORY_TRACKING = "HISTORY_TRACKING";
    public static final String FIREBASE_INTENT_VEHICLE_ID = "firebase_intent_vehicle_id";

    /**
     * Интервалы времени в миллисекундах
     */
    public static final long MILLIS_15MIN = 1000 * 60 * 15;
    /**
     * These fit in int arithmetic: 60 minutes is 3,600,000 ms and 180 minutes is 10,800,000 ms.
     */
    public static final long MILLIS_60MIN = 1000 * 60 * 60;
    public static final long MILLIS_180MIN = 1000 * 60 * 60 * 3;
    /**
     * Long operands are required here because 365 days is 31,536,000,000 ms, which is past the int
     * range. Leap days are not counted.
     */
    public static final long MILLIS_1Y = 1L * 60L * 60L * 24L * 365L * 1000L;

    public static final int OBJECT_SELECTED_ZOOM = 16;

    public static final String SENSOR_TYPE_DIGITAL = "Digital";
    public static final String SENSOR_TYPE_ANALOG = "Analog";

    public static final double HISTORY_SENSOR_GRAPHICS_HEIGHT_PHONE = 3.5;
    public static final double HISTORY_SENSOR_GRAPHICS_HEIGHT_TABLET = 3.2;

    /**
     * Not final, so these fields hold whatever value code assigns at runtime.
     */
    public static String APP_ID_FIREBASE = "";
    public static String TOKEN_FIREBASE_REGISTER_ID = "";

    public static final String SOUND_POPUP_NOTIFICATION = "sound_popup_notification";
    public static final String VIBRATION_POPUP_NOTIFICATION = "vibration_popup_notification";
}
