package ru.dalbeza.project1.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.Arrays;
import java.util.TreeSet;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.TrackerInterval;
import ru.dalbeza.project1.models.TrackerIntervalList;
import ru.dalbeza.project1.models.TrackingMode;
import ru.dalbeza.project1.util.StringUtil;

/**
 * Preferences of the phone used as a tracker, in their own file, which Account.clearAccount
 * wipes: the tracking mode and the mode to return to after a schedule, the tracking types
 * ("tracked_by_alarm", "tracked_by_schedule", "tracked_by_somebody", "tracked_by_manually"),
 * the alarm activation time, the SIM id the tracker uploads under and the own schedules.
 */
public class TrackerSettings {
    private static final String TRACKER_PREFERENCES = "tracker_preferences";

    private static final String TRACKING_MODE = "tracking_mode";
    private static final String PREV_TO_SCHEDULED_TRACKING_MODE = "prev_to_scheduled_tracking_mode";
    private static final String ALARM_ACTIVATED_DATE = "alarm_millsec_activated";
    private static final String TRACKING = "tracking";
    private static final String SIM_ID = "sim_id";
    private static final String TRACKER_INTERVALS = "tracker_intervals";
    private static final String TRACKING_NOTIFICATION_ID = "tracking_notification_id";

    /**
     * A new schedule starts as working hours on working days: 9:00 to 18:00, Monday (0) to
     * Friday (4).
     */
    private static final int DEFAULT_START_HOUR = 9;
    private static final int DEFAULT_FINISH_HOUR = 18;
    private static final Integer[] DEFAULT_WEEK_DAYS = {0, 1, 2, 3, 4};

    /**
     * Seconds between positions while an alarm is active, as App.setUserLocationSendInterval
     * sets it.
     */
    private static final int ALARM_INTERVAL_SECONDS = 5;
    /**
     * SafeMode falls back to five minutes when its stored interval is 0, as in
     * App.setUserLocationSendInterval.
     */
    private static final int SAFE_MODE_FALLBACK_SECONDS = 5 * 60;

    public static SharedPreferences getTrackerPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(TRACKER_PREFERENCES, Context.MODE_MULTI_PROCESS);
    }

    /**
     * SOS while an alarm is on, whatever mode was chosen (so the alarm tracks from Invisible too);
     * otherwise Invisible until the user chooses a mode, so the phone is not tracked without consent.
     */
    public static TrackingMode getTrackingMode(Context context) {
        if (getTrackingType(context, "tracked_by_alarm")) {
            return TrackingMode.SOS;
        }
        TrackingMode mode = readMode(context, TRACKING_MODE);
        return mode != null ? mode : TrackingMode.Invisible;
    }

    public static void setTrackingMode(Context context, TrackingMode mode) {
        writeMode(context, TRACKING_MODE, mode);
    }

    /**
     * Null when no mode was saved on entering a schedule.
     */
    public static TrackingMode getPrevToScheduledTrackingMode(Context context) {
        return readMode(context, PREV_TO_SCHEDULED_TRACKING_MODE);
    }

    public static void setPrevToScheduledTrackingMode(Context context, TrackingMode mode) {
        writeMode(context, PREV_TO_SCHEDULED_TRACKING_MODE, mode);
    }

    /**
     * A tracking type that was never set is off.
     */
    public static boolean getTrackingType(Context context, String key) {
        return getTrackerPreferences(context).getBoolean(key, false);
    }

    public static void setTrackingType(Context context, String key, boolean value) {
        getTrackerPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Seconds since the epoch, 0 when no alarm was activated.
     */
    public static long getAlarmActivatedDate(Context context) {
        return getTrackerPreferences(context).getLong(ALARM_ACTIVATED_DATE, 0);
    }

    public static void setAlarmActivatedDate(Context context, String key, long value) {
        getTrackerPreferences(context).edit().putLong(key, value).apply();
    }

    /**
     * Set by UserLocationForeGroundService: true once it runs in the foreground, false when it
     * cannot track.
     */
    public static void setTracking(Context context, boolean tracking) {
        getTrackerPreferences(context).edit().putBoolean(TRACKING, tracking).apply();
    }

    public static boolean isTrackerSwitched(Context context) {
        return getTrackerPreferences(context).getBoolean(TRACKING, false);
    }

    public static String getSimId(Context context) {
        return getTrackerPreferences(context).getString(SIM_ID, "");
    }

    public static void setSimId(Context context, String simId) {
        getTrackerPreferences(context).edit().putString(SIM_ID, simId).apply();
    }

    /**
     * The phone can upload only under a SIM id that the server gave at sign-in.
     */
    public static boolean isDeviceRegistered(Context context) {
        return !StringUtil.isNullOrEmpty(getSimId(context));
    }

    /**
     * The own schedules last stored by insertTrackerIntervals; an empty list when there are none.
     */
    public static TrackerIntervalList getTrackerIntervalList(Context context) {
        String json = getTrackerPreferences(context).getString(TRACKER_INTERVALS, null);
        if (json != null) {
            try {
                TrackerIntervalList list = new Gson().fromJson(json, TrackerIntervalList.class);
                if (list != null) {
                    return list;
                }
            } catch (JsonParseException ignored) {
            }
        }
        return new TrackerIntervalList();
    }

    /**
     * Replaces the stored schedules with these; null stores an empty list.
     */
    public static void insertTrackerIntervals(Context context, TrackerInterval[] intervals) {
        TrackerIntervalList list = new TrackerIntervalList();
        if (intervals != null) {
            list.getItems().addAll(Arrays.asList(intervals));
        }
        getTrackerPreferences(context).edit().putString(TRACKER_INTERVALS, new Gson().toJson(list)).apply();
    }

    /**
     * A new, enabled schedule (id -1) for the editor to fill.
     */
    public static TrackerInterval getDefaultTrackerInterval(Context context) {
        return new TrackerInterval(DEFAULT_START_HOUR, 0, DEFAULT_FINISH_HOUR, 0,
                new TreeSet<Integer>(Arrays.asList(DEFAULT_WEEK_DAYS)));
    }

    /**
     * The mode the phone tracks in, as a code for sensor 51: the TrackingMode ordinal.
     */
    public static int getTrackingModeCode(Context context) {
        return getTrackingMode(context).ordinal();
    }

    /**
     * Seconds between positions for a mode code of getTrackingModeCode, from the interval
     * settings (seconds for HardMode, minutes for SafeMode and Scheduled); 0 for Invisible.
     */
    public static int getTrackingInterval(int modeCode) {
        TrackingMode[] modes = TrackingMode.values();
        if (modeCode < 0 || modeCode >= modes.length) {
            return 0;
        }
        switch (modes[modeCode]) {
            case HardMode:
                return AppSettings.getIntegerKey(AppSettings.USER_LOC_HARD_MODE, 10);
            case SafeMode:
                int safeModeSeconds = AppSettings.getIntegerKey(AppSettings.USER_LOC_LIGHT_MODE, 10) * 60;
                return safeModeSeconds == 0 ? SAFE_MODE_FALLBACK_SECONDS : safeModeSeconds;
            case Scheduled:
                return AppSettings.getIntegerKey(AppSettings.USER_LOC_SCHEDULED_MODE, 10) * 60;
            case SOS:
                return ALARM_INTERVAL_SECONDS;
            default:
                return 0;
        }
    }

    /**
     * The drawable that shows the current mode; the alarm wins over any mode.
     */
    public static int getBackgroundResource(Context context) {
        switch (getTrackingMode(context)) {
            case HardMode:
                return R.drawable.btn_mode_tracking_bg;
            case SafeMode:
                return R.drawable.btn_mode_by_request_bg;
            case Scheduled:
                return R.drawable.btn_mode_by_schedule_bg;
            case SOS:
                return R.drawable.btn_mode_alarm_tracking_bg;
            default:
                return R.drawable.btn_mode_invisible_bg;
        }
    }

    /**
     * Id of the notification that told who is tracking this phone; -1 when there is none.
     */
    public static int getTrackingNotificationId(Context context) {
        return getTrackerPreferences(context).getInt(TRACKING_NOTIFICATION_ID, -1);
    }

    private static TrackingMode readMode(Context context, String key) {
        String name = getTrackerPreferences(context).getString(key, null);
        if (name == null) {
            return null;
        }
        try {
            return TrackingMode.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void writeMode(Context context, String key, TrackingMode mode) {
        if (mode == null) {
            getTrackerPreferences(context).edit().remove(key).apply();
        } else {
            getTrackerPreferences(context).edit().putString(key, mode.name()).apply();
        }
    }
}
