/*
 * Holds the analytics event names and parameter keys. sendEvent builds the parameter map for one
 * event by checking the name, adding the user login and, when a vehicle is given, its id and
 * controller type. It then fills in "Unknown" when no tracker type ended up in the map.
 */
package ru.dalbeza.project1.util;

import java.util.HashMap;
import java.util.Map;

import ru.dalbeza.project1.models.Vehicle;

public class YandexMetricaEvents {

	public static final String EVENT_GEOZONE_ADD = "Geozone add";
	public static final String EVENT_RULE_ADD = "Rule add";
	public static final String EVENT_RULE_DELETE = "Rule delete";
	public static final String EVENT_HISTORY_REQUEST = "History request";
	public static final String EVENT_ACCESS_ADD = "Access add";
	public static final String EVENT_ACCESS_DELETE = "Access delete";
	public static final String EVENT_SMS_COMMANDS_SHOW = "SMS commands show";
	public static final String EVENT_SMS_COMMANDS_SEND = "SMS commands send";
	public static final String EVENT_TRACKER_ADD = "Tracker add";
	public static final String EVENT_TRACKER_SETUP_FINISH = "Tracker finish setup";

	public static final String TRACKER_ID = "Tracker id";
	public static final String TRACKER_TYPE = "Tracker type";
	public static final String GEOZONE_ID = "Geozone id";
	public static final String GEOZONE_NAME = "Geozone name";
	public static final String GEOZONE_TYPE = "Geozone type";
	public static final String GEOZONE_COLOR = "Geozone color";
	public static final String RULE_ID = "Rule id";
	public static final String RULE_DESCRIPTION = "Rule description";
	public static final String RULE_DATA = "Rule data";
	public static final String HISTORY_INTERVAL = "History interval";
	public static final String SMS_COMMAND_NAME = "Command name";
	private static final String USER = "User";

	/**
	 * A non-null eventParams is changed in place, so the caller's map gains the added keys.
	 * Vehicle values overwrite any TRACKER_ID or TRACKER_TYPE the caller had already put there.
	 */
	public static void sendEvent(String event, Vehicle vehicle, Map<String, Object> eventParams) {
		// Null or empty event names are rejected before any map is touched.
		if (event == null || "".equals(event)) {
			throw new IllegalArgumentException("Bad event name");
		}

		if (eventParams == null) {
			eventParams = new HashMap<String, Object>();
		}

		eventParams.put(USER, Account.getLogin());

		if (vehicle != null) {
			eventParams.put(TRACKER_ID, vehicle.getId());
			eventParams.put(TRACKER_TYPE, vehicle.getControllerType());
		}

		// Covers three cases: no vehicle and no caller-supplied type, a vehicle whose controller
		// type is null, and one whose type is an empty string.
		if (eventParams.get(TRACKER_TYPE) == null || "".equals(eventParams.get(TRACKER_TYPE))) {
			eventParams.put(TRACKER_TYPE, "Unknown");
		}
	}
}
