/*
 * Builds rule objects from a JSON array in a server response and can serialize a rule back to
 * JSON. parseRules walks the array and calls jsonToRule for each element. jsonToRule reads the
 * scalar fields and passes each optional condition array to a matching list helper, which fills
 * one nested type through its setters. The static key strings on Rule and on the nested types name
 * the JSON fields these readers look up, so parsing depends on them. getAsJsonString writes a
 * built Rule back with Gson, using instance field names that match those key strings.
 * TimeCondition clamps its stored hours and minutes only when they are read through its getters.
 */
package ru.dalbeza.project1.models;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable holder whose fields are set only through setters, by jsonToRule or by callers. Nothing
 * here checks that objectIdType, the nested types or the list contents hold meaningful values.
 */
public class Rule {

    /**
     * JSON key names read by jsonToRule. They are static but not final, so assigning one changes
     * which key every later parse looks up. Gson skips static fields, so none of these strings
     * appears in getAsJsonString output.
     */
    @SuppressWarnings("WeakerAccess")
    public static String ID = "id";
    @SuppressWarnings("WeakerAccess")
    public static String OBJECT_ID_TYPE = "objectIdType";
    @SuppressWarnings("WeakerAccess")
    public static String OBJECT_ID = "objectId";
    @SuppressWarnings("WeakerAccess")
    public static String ENABLED = "enabled";
    @SuppressWarnings("WeakerAccess")
    public static String DESCRIPTION = "description";
    @SuppressWarnings("WeakerAccess")
    public static String MOTION_START = "motionStart";
    @SuppressWarnings("WeakerAccess")
    public static String SENSOR_CONDITIONS = "sensorConditions";
    @SuppressWarnings("WeakerAccess")
    public static String SPEED_CONDITIONS = "speedConditions";
    @SuppressWarnings("WeakerAccess")
    public static String TIME_CONDITIONS = "timeConditions";
    @SuppressWarnings("WeakerAccess")
    public static String ZONE_CONDITIONS = "zoneConditions";
    @SuppressWarnings("WeakerAccess")
    public static String DATA_ABSENCE_CONDITIONS = "dataAbsenceConditions";
    @SuppressWarnings("WeakerAccess")
    public static String POSITION_ABSENCE_CONDITIONS = "positionAbsenceConditions";
    @SuppressWarnings("WeakerAccess")
    public static String SUBSCRIPTIONS = "subscriptions";
    @SuppressWarnings("WeakerAccess")
    public static String BUNDLE_RULE_ID = "bundle_rule_id";

    @SuppressWarnings("WeakerAccess")
    public static String OBJECT_ID_TYPE_VEHICLE = "Vehicle";
    /**
     * Declared long but filled from getInt in jsonToRule, so parsed ids stay within int range.
     */
    private long id;
    private String objectIdType;
    private long objectId;
    private boolean enabled;
    private String description;
    private boolean motionStart;
    /**
     * After parsing, each list is null when its key is absent or its JSON array is empty; a parse
     * never leaves an empty list here.
     */
    private List<SensorCondition> sensorConditions;
    private List<SpeedCondition> speedConditions;
    private List<TimeCondition> timeConditions;
    private List<ZoneCondition> zoneConditions;
    private List<DataAbsenceCondition> dataAbsenceConditions;
    private List<PositionAbsenceCondition> positionAbsenceConditions;
    private List<Subscription> subscriptions;

    /**
     * Returns null for a null or empty string and for any JSONException: malformed text, a
     * non-object element, or a rule missing a required field. One bad rule therefore discards the
     * whole batch. A well-formed "[]" instead returns an empty non-null list, so null means
     * failure and an empty list means no rules.
     */
    public static List<Rule> parseRules(String response) {
        if (response == null || response.isEmpty()) {
            return null;
        }
        try {
            JSONArray json = new JSONArray(response);
            if (json.length() == 0) {
                return new ArrayList<Rule>();
            }
            // Sized to the element count. Rules keep array order, so index i of the result is
            // element i of the JSON.
            List<Rule> result = new ArrayList<Rule>(json.length());
            for (int i = 0; i < json.length(); i++) {
                result.add(jsonToRule(json.getJSONObject(i)));
            }
            return result;
        } catch (JSONException e) {
            // The trace is only printed; the null return is the only signal the caller gets.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a path-like key from the id: vehicleId 42 gives "/v/42/rules", and a negative id
     * keeps its sign, as "/v/-1/rules".
     */
    public static String getRuleCacheId(int vehicleId) {
        return "/v/" + vehicleId + "/rules";
    }

    /**
     * Gson serializes this instance's fields by reflection under their field names, which equal
     * the key strings jsonToRule reads. By default Gson leaves out static and null fields, so
     * condition lists that are absent do not appear. TimeCondition values are written raw, not
     * clamped.
     */
    public String getAsJsonString() {
        return new Gson().toJson(this);
    }

    /**
     * Reads one rule object. id, objectIdType, objectId, enabled and motionStart are required:
     * their get calls throw JSONException when a key is missing or has the wrong type, and
     * parseRules turns that into a null result. description and the seven arrays are optional;
     * each setter runs only when has() finds the key.
     */
    private static Rule jsonToRule(JSONObject json) throws JSONException {
        Rule rule = new Rule();
        rule.setId(json.getInt(ID));
        rule.setObjectIdType(json.getString(OBJECT_ID_TYPE));
        rule.setObjectId(json.getInt(OBJECT_ID));
        rule.setEnabled(json.getBoolean(ENABLED));
        // Without this key description stays null, and toString then prints description='null'.
        if (json.has(DESCRIPTION)) {
            rule.setDescription(json.getString(DESCRIPTION));
        }
        rule.setMotionStart(json.getBoolean(MOTION_START));
        // has() only checks that the key is present. If the key holds something other than an
        // array, getJSONArray still throws and the whole parse fails.
        if (json.has(SENSOR_CONDITIONS)) {
            rule.setSensorConditions(jsonToSensorConditionList(json.getJSONArray(SENSOR_CONDITIONS)));
        }
        if (json.has(SPEED_CONDITIONS)) {
            rule.setSpeedConditions(jsonToSpeedConditionList(json.getJSONArray(SPEED_CONDITIONS)));
        }
        if (json.has(TIME_CONDITIONS)) {
            rule.setTimeConditions(jsonToTimeConditionList(json.getJSONArray(TIME_CONDITIONS)));
        }
        if (json.has(ZONE_CONDITIONS)) {
            rule.setZoneConditions(jsonToZoneConditionList(json.getJSONArray(ZONE_CONDITIONS)));
        }
        if (json.has(DATA_ABSENCE_CONDITIONS)) {
            rule.setDataAbsenceConditions(jsonToDataAbsenceConditionList(json.getJSONArray(DATA_ABSENCE_CONDITIONS)));
        }
        if (json.has(POSITION_ABSENCE_CONDITIONS)) {
            rule.setPositionAbsenceConditions(jsonToPositionAbsenceConditionList(json.getJSONArray(POSITION_ABSENCE_CONDITIONS)));
        }
        if (json.has(SUBSCRIPTIONS)) {
            rule.setSubscriptions(jsonToSubscriptionList(json.getJSONArray(SUBSCRIPTIONS)));
        }
        return rule;
    }

    /**
     * Pattern shared by the condition helpers: an empty array returns null rather than an empty
     * list. Each element must be an object carrying every key read below, or JSONException aborts
     * the whole batch. The JSON order is kept.
     */
    private static List<SensorCondition> jsonToSensorConditionList(JSONArray json) throws JSONException {
        if (json == null || json.length() == 0) {
            return null;
        }
        List<SensorCondition> sensorConditionList = new ArrayList<SensorCondition>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject jsonCondition = json.getJSONObject(i);
            SensorCondition condition = new SensorCondition();
            condition.setId(jsonCondition.getInt(SensorCondition.ID));
            // sensor and type are stored as whatever strings the JSON holds; they are not checked
            // against the SensorCondition constants.
            condition.setSensor(jsonCondition.getString(SensorCondition.SENSOR));
            condition.setType(jsonCondition.getString(SensorCondition.TYPE));
            // value is read with getInt and widened into the long field, so it never exceeds int
            // range even though the field could hold more.
            condition.setValue(jsonCondition.getInt(SensorCondition.VALUE));
            sensorConditionList.add(condition);
        }
        return sensorConditionList;
    }

    private static List<SpeedCondition> jsonToSpeedConditionList(JSONArray json) throws JSONException {
        if (json == null || json.length() == 0) {
            return null;
        }
        List<SpeedCondition> speedConditionList = new ArrayList<SpeedCondition>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject jsonCondition = json.getJSONObject(i);
            SpeedCondition condition = new SpeedCondition();
            condition.setId(jsonCondition.getInt(SpeedCondition.ID));
            // type is stored as given; it is not checked against SPEED_TYPE_LESS or
            // SPEED_TYPE_MORE.
            condition.setType(jsonCondition.getString(SpeedCondition.TYPE));
            condition.setValue(jsonCondition.getInt(SpeedCondition.VALUE));
            speedConditionList.add(condition);
        }
        return speedConditionList;
    }

    private static List<TimeCondition> jsonToTimeConditionList(JSONArray json) throws JSONException {
        if (json == null || json.length() == 0) {
            return null;
        }
        List<TimeCondition> timeConditionList = new ArrayList<TimeCondition>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject jsonCondition = json.getJSONObject(i);
            TimeCondition condition = new TimeCondition();
            condition.setId(jsonCondition.getInt(TimeCondition.ID));
            // Raw values are stored without range checks; clamping happens later in the
            // TimeCondition getters. For example, an hoursFrom of 30 is kept as 30 here and later
            // read back as 23.
            condition.setHoursFrom(jsonCondition.getInt(TimeCondition.HOURS_FROM));
            condition.setHoursTo(jsonCondition.getInt(TimeCondition.HOURS_TO));
            condition.setMinutesFrom(jsonCondition.getInt(TimeCondition.MINUTES_FROM));
            condition.setMinutesTo(jsonCondition.getInt(TimeCondition.MINUTES_TO));
            timeConditionList.add(condition);
        }
        return timeConditionList;
    }

    private static List<ZoneCondition> jsonToZoneConditionList(JSONArray json) throws JSONException {
        if (json == null || json.length() == 0) {
            return null;
        }
        List<ZoneCondition> zoneConditionList = new ArrayList<ZoneCondition>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject jsonCondition = json.getJSONObject(i);
            ZoneCondition condition = new ZoneCondition();
            condition.setId(jsonCondition.getInt(ZoneCondition.ID));
            // eventType is kept as any string; it is not limited to the four event constants on
            // ZoneCondition.
            condition.setEventType(jsonCondition.getString(ZoneCondition.EVENT_TYPE));
            condition.setZoneIdType(jsonCondition.getString(ZoneCondition.ZONE_ID_TYPE));
            condition.setZoneId(jsonCondition.getInt(ZoneCondition.ZONE_ID));
            zoneConditionList.add(condition);
        }
        return zoneConditionList;
    }

    private static List<DataAbsenceCondition> jsonToDataAbsenceConditionList(JSONArray json) throws JSONException {
        if (json == null || json.length() == 0) {
            return null;
        }
        List<DataAbsenceCondition> dataAbsenceConditionsList = new ArrayList<DataAbsenceCondition>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject jsonCondition = json.getJSONObject(i);
            DataAbsenceCondition condition = new DataAbsenceCondition();
            condition.setId(jsonCondition.getInt(DataAbsenceCondition.ID));
            // minutes is stored exactly as read, with no lower or upper bound applied.
            condition.setMinutes(jsonCondition.getInt(DataAbsenceCondition.MINUTES));
            dataAbsenceConditionsList.add(condition);
        }
        return dataAbsenceConditionsList;
    }

    private static List<PositionAbsenceCondition> jsonToPositionAbsenceConditionList(JSONArray json) throws JSONException {
        if (json == null || json.length() == 0) {
            return null;
        }
        List<PositionAbsenceCondition> positionAbsenceConditionList = new ArrayList<PositionAbsenceCondition>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject jsonCondition = json.getJSONObject(i);
            PositionAbsenceCondition condition = new PositionAbsenceCondition();
            condition.setId(jsonCondition.getInt(PositionAbsenceCondition.ID));
            condition.setMinutes(jsonCondition.getInt(PositionAbsenceCondition.MINUTES));
            positionAbsenceConditionList.add(condition);
        }
        return positionAbsenceConditionList;
    }

    /**
     * Unlike the condition helpers, only id, emailIds and phoneIds are required for each element;
     * every other key is optional. A missing boolean keeps the Java default false, and a missing
     * operatorId keeps 0.
     */
    private static List<Subscription> jsonToSubscriptionList(JSONArray json) throws JSONException {
        if (json == null || json.length() == 0) {
            return null;
        }
        List<Subscription> subscriptionList = new ArrayList<Subscription>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject jsonCondition = json.getJSONObject(i);
            Subscription subscription = new Subscription();
            subscription.setId(jsonCondition.getInt(Subscription.ID));
            // The emailIds value is taken as text and decoded by Gson into an Integer array. If
            // the decode gives null or a zero-length array, emailIds stays null, so an empty list
            // and a missing one look the same afterwards.
            Integer[] emailIdArray = new Gson().fromJson(jsonCondition.getString(Subscription.EMAIL_IDS), Integer[].class);
            if (emailIdArray != null && emailIdArray.length > 0) {
                // Arrays.asList returns a fixed-size view; copying it into an ArrayList lets later
                // code add or remove ids.
                subscription.setEmailIds(new ArrayList<Integer>(Arrays.asList(emailIdArray)));
            }
            // Decoded the same way as emailIds, and equally required: getString throws when the
            // key is absent.
            Integer[] phoneIdArray = new Gson().fromJson(jsonCondition.getString(Subscription.PHONE_IDS), Integer[].class);
            if (phoneIdArray != null && phoneIdArray.length > 0) {
                subscription.setPhoneIds(new ArrayList<Integer>(Arrays.asList(phoneIdArray)));
            }
            // emails is optional, unlike emailIds; when the key is absent or decodes as empty, the
            // list stays null.
            if (jsonCondition.has(Subscription.EMAILS)) {
                String[] emailsArray = new Gson().fromJson(jsonCondition.getString(Subscription.EMAILS), String[].class);
                if (emailsArray != null && emailsArray.length > 0) {
                    subscription.setEmails(new ArrayList<String>(Arrays.asList(emailsArray)));
                }
            }
            if (jsonCondition.has(Subscription.PHONES)) {
                String[] phonesArray = new Gson().fromJson(jsonCondition.getString(Subscription.PHONES), String[].class);
                if (phonesArray != null && phonesArray.length > 0) {
                    subscription.setPhones(new ArrayList<String>(Arrays.asList(phonesArray)));
                }
            }
            // Each flag is set only when its key is present, so an absent key leaves false.
            if (jsonCondition.has(Subscription.TO_APP_CLIENT)) {
                subscription.setToAppClient(jsonCondition.getBoolean(Subscription.TO_APP_CLIENT));
            }
            if (jsonCondition.has(Subscription.TO_OWN_EMAIL)) {
                subscription.setToOwnEmail(jsonCondition.getBoolean(Subscription.TO_OWN_EMAIL));
            }
            if (jsonCondition.has(Subscription.TO_OWN_PHONE)) {
                subscription.setToOwnPhone(jsonCondition.getBoolean(Subscription.TO_OWN_PHONE));
            }
            if (jsonCondition.has(Subscription.OPERATOR_ID)) {
                subscription.setOperatorId(jsonCondition.getInt(Subscription.OPERATOR_ID));
            }
            subscriptionList.add(subscription);
        }
        return subscriptionList;
    }

    /**
     * Prints every field, with nested lists shown through their elements' own toString; a null
     * list prints as null.
     */
    @Override
    public String toString() {
        return "Rule{" +
                "id=" + id +
                ", objectIdType='" + objectIdType + '\'' +
                ", objectId=" + objectId +
                ", enabled=" + enabled +
                ", description='" + description + '\'' +
                ", motionStart=" + motionStart +
                ", sensorConditions=" + sensorConditions +
                ", speedConditions=" + speedConditions +
                ", timeConditions=" + timeConditions +
                ", zoneConditions=" + zoneConditions +
                ", dataAbsenceConditions=" + dataAbsenceConditions +
                ", positionAbsenceConditions=" + positionAbsenceConditions +
                ", subscriptions=" + subscriptions +
                '}';
    }

    /**
     * Each getter returns the stored list itself, so changes made through the returned list alter
     * this rule.
     */
    public List<DataAbsenceCondition> getDataAbsenceConditions() {
        return dataAbsenceConditions;
    }

    public String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    public long getObjectId() {
        return objectId;
    }

    public String getObjectIdType() {
        return objectIdType;
    }

    public List<PositionAbsenceCondition> getPositionAbsenceConditions() {
        return positionAbsenceConditions;
    }

    public List<SensorCondition> getSensorConditions() {
        return sensorConditions;
    }

    public List<SpeedCondition> getSpeedConditions() {
        return speedConditions;
    }

    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }

    public List<TimeCondition> getTimeConditions() {
        return timeConditions;
    }

    public List<ZoneCondition> getZoneConditions() {
        return zoneConditions;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isMotionStart() {
        return motionStart;
    }

    public void setDataAbsenceConditions(List<DataAbsenceCondition> dataAbsenceConditions) {
        this.dataAbsenceConditions = dataAbsenceConditions;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMotionStart(boolean motionStart) {
        this.motionStart = motionStart;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public void setObjectIdType(String objectIdType) {
        this.objectIdType = objectIdType;
    }

    public void setPositionAbsenceConditions(List<PositionAbsenceCondition> positionAbsenceConditions) {
        this.positionAbsenceConditions = positionAbsenceConditions;
    }

    public void setSensorConditions(List<SensorCondition> sensorConditions) {
        this.sensorConditions = sensorConditions;
    }

    public void setSpeedConditions(List<SpeedCondition> speedConditions) {
        this.speedConditions = speedConditions;
    }

    public void setSubscriptions(List<Subscription> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public void setTimeConditions(List<TimeCondition> timeConditions) {
        this.timeConditions = timeConditions;
    }

    public void setZoneConditions(List<ZoneCondition> zoneConditions) {
        this.zoneConditions = zoneConditions;
    }

    /**
     * Plain holder filled by jsonToSensorConditionList. Its fields carry no validation, and value
     * is a long that parsing fills from an int.
     */
    public static class SensorCondition {

        public static String ID = "id";
        public static String SENSOR = "sensor";
        public static String TYPE = "type";
        public static String VALUE = "value";
        /**
         * These are value strings, not JSON keys like ID through VALUE above.
         */
        public static String SENSOR_CONDITION_TYPE_ANALOG = "Analog";
        public static String SENSOR_CONDITION_TYPE_DIGITAL = "Digital";
        public static String SENSOR_TYPE_EQUAL = "Equal";
        public static String SENSOR_TYPE_EQUAL_OR_LESS = "EqualOrLess";
        public static String SENSOR_TYPE_EQUAL_OR_MORE = "EqualOrMore";
        public static String SENSOR_TYPE_LESS = "Less";
        public static String SENSOR_TYPE_MORE = "More";
        public static String SENSOR_TYPE_NOT_EQUAL = "NotEqual";
        /**
         * Operator strings in a fixed order that differs from declaration order: index 0 is More,
         * 1 Less, 2 Equal, 3 NotEqual, 4 EqualOrMore and 5 EqualOrLess. Reordering the array
         * changes what each position means. The array is public and its elements can be
         * reassigned.
         */
        public static String[] sensorKeys = {
                SENSOR_TYPE_MORE,
                SENSOR_TYPE_LESS,
                SENSOR_TYPE_EQUAL,
                SENSOR_TYPE_NOT_EQUAL,
                SENSOR_TYPE_EQUAL_OR_MORE,
                SENSOR_TYPE_EQUAL_OR_LESS};
        private int id;
        private String sensor;
        private String type;
        private long value;

        @Override
        public String toString() {
            return "SensorCondition{" +
                    "id=" + id +
                    ", sensor='" + sensor + '\'' +
                    ", type='" + type + '\'' +
                    ", value=" + value +
                    '}';
        }

        public int getId() {
            return id;
        }

        public String getSensor() {
            return sensor;
        }

        public String getType() {
            return type;
        }

        public long getValue() {
            return value;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setSensor(String sensor) {
            this.sensor = sensor;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setValue(long value) {
            this.value = value;
        }
    }

    public static class SpeedCondition {

        public static String ID = "id";
        public static String TYPE = "type";
        public static String VALUE = "value";
        public static String SPEED_TYPE_LESS = "Less";
        public static String SPEED_TYPE_MORE = "More";
        /**
         * Index 0 is More and index 1 is Less, the reverse of declaration order.
         */
        public static String[] speedKeys = {
                SPEED_TYPE_MORE,
                SPEED_TYPE_LESS};
        private int id;
        private String type;
        private long value;

        @Override
        public String toString() {
            return "SpeedCondition{" +
                    "id=" + id +
                    ", type='" + type + '\'' +
                    ", value=" + value +
                    '}';
        }

        public int getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public long getValue() {
            return value;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setValue(long value) {
            this.value = value;
        }
    }

    /**
     * Stores a from/to clock time as raw hours and minutes. The setters accept any int and the
     * getters clamp on read, so toString and Gson output can show values the getters never return.
     */
    public static class TimeCondition {

        public static String ID = "id";
        public static String HOURS_FROM = "hoursFrom";
        public static String HOURS_TO = "hoursTo";
        public static String MINUTES_FROM = "minutesFrom";
        public static String MINUTES_TO = "minutesTo";
        private int id;
        private int hoursFrom;
        private int minutesFrom;
        private int hoursTo;
        private int minutesTo;

        @Override
        public String toString() {
            return "TimeCondition{" +
                    "id=" + id +
                    ", hoursFrom=" + hoursFrom +
                    ", minutesFrom=" + minutesFrom +
                    ", hoursTo=" + hoursTo +
                    ", minutesTo=" + minutesTo +
                    '}';
        }

        public int getId() {
            return id;
        }

        /**
         * Clamps to 0..23: -2 reads as 0, 25 as 23 and 9 as 9. Nothing compares the from time with
         * the to time, so a window such as 22:00 to 06:00 is returned unchanged.
         */
        public int getHoursFrom() {
            if (hoursFrom < 0) {
                return 0;
            }
            if (hoursFrom > 23) {
                return 23;
            }
            return hoursFrom;
        }

        /**
         * Same 0..23 clamp as getHoursFrom, applied to the end hour.
         */
        public int getHoursTo() {
            if (hoursTo < 0) {
                return 0;
            }
            if (hoursTo > 23) {
                return 23;
            }
            return hoursTo;
        }

        /**
         * Clamps to 0..59, so 75 reads as 59; excess minutes never carry into the hours.
         */
        public int getMinutesFrom() {
            if (minutesFrom < 0) {
                return 0;
            }
            if (minutesFrom > 59) {
                return 59;
            }
            return minutesFrom;
        }

        /**
         * Same 0..59 clamp as getMinutesFrom, applied to the end minute.
         */
        public int getMinutesTo() {
            if (minutesTo < 0) {
                return 0;
            }
            if (minutesTo > 59) {
                return 59;
            }
            return minutesTo;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setHoursFrom(int hoursFrom) {
            this.hoursFrom = hoursFrom;
        }

        public void setHoursTo(int hoursTo) {
            this.hoursTo = hoursTo;
        }

        public void setMinutesFrom(int minutesFrom) {
            this.minutesFrom = minutesFrom;
        }

        public void setMinutesTo(int minutesTo) {
            this.minutesTo = minutesTo;
        }
    }

    public static class ZoneCondition {

        public static String ID = "id";
        public static String EVENT_TYPE = "eventType";
        public static String ZONE_ID_TYPE = "zoneIdType";
        public static String ZONE_ID = "zoneId";
        public static String INCOMING = "Incoming";
        public static String OUTGOING = "Outgoing";
        public static String IN_ZONE = "InZone";
        public static String OUT_OF_ZONE = "OutOfZone";
        /**
         * Event strings in declaration order: 0 Incoming, 1 Outgoing, 2 InZone, 3 OutOfZone. The
         * array is public and its elements can be reassigned.
         */
        public static String[] zoneEventTypeKeys = {
                INCOMING,
                OUTGOING,
                IN_ZONE,
                OUT_OF_ZONE
        };
        private int id;
        private String eventType;
        private String zoneIdType;
        private int zoneId;

        @Override
        public String toString() {
            return "ZoneCondition{" +
                    "id=" + id +
                    ", eventType='" + eventType + '\'' +
                    ", zoneIdType='" + zoneIdType + '\'' +
                    ", zoneId=" + zoneId +
                    '}';
        }

        public String getEventType() {
            return eventType;
        }

        public int getId() {
            return id;
        }

        public int getZoneId() {
            return zoneId;
        }

        public String getZoneIdType() {
            return zoneIdType;
        }

        public void setEventType(String eventType) {
            this.eventType = eventType;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setZoneId(int zoneId) {
            this.zoneId = zoneId;
        }

        public void setZoneIdType(String zoneIdType) {
            this.zoneIdType = zoneIdType;
        }
    }

    /**
     * Holds only an id and a minute count. PositionAbsenceCondition below has the same shape and
     * keys but is a separate type with its own parser.
     */
    public static class DataAbsenceCondition {

        public static String ID = "id";
        public static String MINUTES = "minutes";
        private int id;
        private int minutes;

        @Override
        public String toString() {
            return "DataAbsenceCondition{" +
                    "id=" + id +
                    ", minutes=" + minutes +
                    '}';
        }

        public int getId() {
            return id;
        }

        public int getMinutes() {
            return minutes;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setMinutes(int minutes) {
            this.minutes = minutes;
        }
    }

    public static class PositionAbsenceCondition {

        public static String ID = "id";
        public static String MINUTES = "minutes";
        private int id;
        private int minutes;

        @Override
        public String toString() {
            return "PositionAbsenceCondition{" +
                    "id=" + id +
                    ", minutes=" + minutes +
                    '}';
        }

        public int getId() {
            return id;
        }

        public int getMinutes() {
            return minutes;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setMinutes(int minutes) {
            this.minutes = minutes;
        }
    }

    /**
     * Delivery settings for a rule: id lists, address lists and flags. After parsing, any of the
     * four lists may be null, so readers must check before iterating.
     */
    public static class Subscription {

        public static String ID = "id";
        public static String OPERATOR_ID = "operatorId";
        public static String TO_APP_CLIENT = "toAppClient";
        public static String TO_OWN_PHONE = "toOwnPhone";
        public static String TO_OWN_EMAIL = "toOwnEmail";
        public static String EMAIL_IDS = "emailIds";
        public static String PHONE_IDS = "phoneIds";
        public static String EMAILS = "emails";
        public static String PHONES = "phones";
        private int id;
        private int operatorId;
        private boolean toAppClient;
        private boolean toOwnPhone;
        private boolean toOwnEmail;
        /**
         * null when the source array was empty or missing; parsing never leaves an empty list
         * here.
         */
        private List<Integer> emailIds;
        private List<Integer> phoneIds;
        private List<String> emails;
        private List<String> phones;

        @Override
        public String toString() {
            return "Subscription{" +
                    "id=" + id +
                    ", operatorId=" + operatorId +
                    ", toAppClient=" + toAppClient +
                    ", toOwnPhone=" + toOwnPhone +
                    ", toOwnEmail=" + toOwnEmail +
                    ", emailIds=" + emailIds +
                    ", phoneIds=" + phoneIds +
                    ", emails=" + emails +
                    ", phones=" + phones +
                    '}';
        }

        /**
         * Returns the stored list, not a copy.
         */
        public List<Integer> getEmailIds() {
            return emailIds;
        }

        public List<String> getEmails() {
            return emails;
        }

        public int getId() {
            return id;
        }

        public int getOperatorId() {
            return operatorId;
        }

        public List<Integer> getPhoneIds() {
            return phoneIds;
        }

        public List<String> getPhones() {
            return phones;
        }

        public boolean isToAppClient() {
            return toAppClient;
        }

        public boolean isToOwnEmail() {
            return toOwnEmail;
        }

        public boolean isToOwnPhone() {
            return toOwnPhone;
        }

        public void setEmailIds(List<Integer> emailIds) {
            this.emailIds = emailIds;
        }

        public void setEmails(List<String> emails) {
            this.emails = emails;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setOperatorId(int operatorId) {
            this.operatorId = operatorId;
        }

        public void setPhoneIds(List<Integer> phoneIds) {
            this.phoneIds = phoneIds;
        }

        public void setPhones(List<String> phones) {
            this.phones = phones;
        }

        public void setToAppClient(boolean toAppClient) {
            this.toAppClient = toAppClient;
        }

        public void setToOwnEmail(boolean toOwnEmail) {
            this.toOwnEmail = toOwnEmail;
        }

        public void setToOwnPhone(boolean toOwnPhone) {
            this.toOwnPhone = toOwnPhone;
        }
    }
}
