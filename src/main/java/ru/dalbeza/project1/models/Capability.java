/*
 * Model of whether an action is allowed, with a coded reason, reason text and a wait-until string
 * when it is not. The string constants name keys and reason codes compared against
 * disallowingReason.
 */
package ru.dalbeza.project1.models;

public class Capability {
    public static final String KEY_ALLOW_ASK_POSITION = "AllowAskPosition";
    public static final String KEY_ALLOW_SCHEDULED_TARCKING = "ScheduledTracking";

    public static final String NO_SERVICE_ON_OPERATOR = "NoServiceOnOperator";
    public static final String UNKNOWN_PHONE_NUMBER = "UnknownPhoneNumber";
    public static final String NO_SERVICE_ON_VEHICLE = "NoServiceOnVehicle";
    public static final String COMMAND_IS_PROCESS = "CommandInProcess";
    public static final String FORBIDDEN = "Forbidden";
    public static final String POSITION_ASKING_IS_PAUSED = "PositionAskingIsPaused";

    public static final String VEHICLE_IS_BLOCKED = "VehicleIsBlocked";
    public static final String OPERATOR_IS_BLOCKED = "OperatorIsBlocked";

    /**
     * A Boolean, so it can be null when the source omits it; isAllowed returns it unboxed-free, so
     * callers must handle null.
     */
    private Boolean allowed;
    private String disallowingReason;
    private String disallowingReasonText;
    private String WaitTill;

    /**
     * True only for the exact code NoServiceOnOperator; a null reason gives false instead of
     * throwing.
     */
    public boolean isNoService() {
        return disallowingReason != null && disallowingReason.equals(NO_SERVICE_ON_OPERATOR);
    }


    public String getDisallowingReason() {
        return disallowingReason;
    }

    public String getDisallowingReasonText() {
        return disallowingReasonText;

    }

    public String getWaitTill() {
        return WaitTill;
    }

    public Boolean isAllowed() {
        return allowed;
    }
}
