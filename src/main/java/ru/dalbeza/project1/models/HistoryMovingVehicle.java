/*
 * Holds one vehicle's movement history as plain mutable objects: a root with groups, statistics, a
 * log and messages, plus static nested types for each kind of log entry and for option and
 * sensor-mapping settings. No code here computes or checks anything. Constructors and setters
 * store values, getters return them, and each toString joins field values, so the root's toString
 * chains down through nested lists and the sensors map. Collection fields start empty, while boxed
 * Long and String fields start null until something assigns them.
 */
package ru.dalbeza.project1.models;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Root of the history. It only holds references and never links or validates its parts, so any
 * agreement between group times, statistics and log bounds depends on whoever fills it in.
 */
public class HistoryMovingVehicle {

    /**
     * Public and initialized to an empty list, so callers can add entries right after construction
     * without a null check. Code can reach it either directly or through the getter and setter,
     * and both routes touch the same field.
     */
    public ArrayList<Groups> groups = new ArrayList<>();
    /**
     * Starts as a fresh Statistics with all defaults: run 0.0, the int fields 0, and moveTime and
     * stopTime null.
     */
    public Statistics statistics = new Statistics();
    /**
     * Starts as a LogMovingVehicle whose collections are empty, whose logTimeFrom, logTimeTo and
     * run are null, and whose filtered flag is false.
     */
    public LogMovingVehicle log = new LogMovingVehicle();
    /**
     * Empty at construction. Messages has no toString of its own, so entries added here print in
     * Object's default class-name-and-hash form inside the root's toString.
     */
    public ArrayList<Messages> messages = new ArrayList<>();

    @Override
    public String toString() {
        // Each field is concatenated, so each list prints through ArrayList.toString, which calls
        // every element's toString in turn. A field that a setter has made null prints as "null"
        // instead of throwing.
        return "HistoryMovingVehicle{" +
                "groups=" + groups +
                ", statistics=" + statistics +
                ", log=" + log +
                ", messages=" + messages +
                '}';
    }

    /**
     * Returns the stored list itself, not a copy, so adding to or clearing the result changes this
     * object.
     */
    public ArrayList<Groups> getGroups() {
        return groups;
    }

    public LogMovingVehicle getLog() {
        return log;
    }

    public ArrayList<Messages> getMessages() {
        return messages;
    }

    public Statistics getStatistics() {
        return statistics;
    }

    /**
     * Stores the given reference as is, with no copy and no null check. After setGroups(null),
     * toString prints groups=null, but getGroups().add(...) throws NullPointerException. A list
     * passed in here stays shared with the caller.
     */
    public void setGroups(ArrayList<Groups> groups) {
        this.groups = groups;
    }

    public void setLog(LogMovingVehicle log) {
        this.log = log;
    }

    public void setMessages(ArrayList<Messages> messages) {
        this.messages = messages;
    }

    public void setStatistics(Statistics statistics) {
        this.statistics = statistics;
    }

    /**
     * One group record: a type string, a duration and two time bounds. The no-arg constructor
     * leaves grType and both bounds null and dur at 0.
     */
    public static class Groups {
        private String grType;
        /**
         * An int, while the bounds are boxed Long. Nothing here derives dur from logTimeTo minus
         * logTimeFrom, so the three values agree only if the code filling them keeps them in step.
         */
        private int dur;
        /**
         * Boxed, so it may be null. Unboxing it in arithmetic such as getLogTimeTo() -
         * getLogTimeFrom() throws NullPointerException when either bound was never set.
         */
        private Long logTimeFrom;
        private Long logTimeTo;

        public Groups() {
        }

        /**
         * Arguments go straight into fields in the same order as toString prints them.
         */
        public Groups(String grType, int dur, Long logTimeFrom, Long logTimeTo) {
            this.grType = grType;
            this.dur = dur;
            this.logTimeFrom = logTimeFrom;
            this.logTimeTo = logTimeTo;
        }

        @Override
        public String toString() {
            return "Groups{" +
                    "grType='" + grType + '\'' +
                    ", dur=" + dur +
                    ", logTimeFrom=" + logTimeFrom +
                    ", logTimeTo=" + logTimeTo +
                    '}';
        }

        public int getDur() {
            return dur;
        }

        public String getGrType() {
            return grType;
        }

        public Long getLogTimeFrom() {
            return logTimeFrom;
        }

        public Long getLogTimeTo() {
            return logTimeTo;
        }

        public void setDur(int dur) {
            this.dur = dur;
        }

        public void setGrType(String grType) {
            this.grType = grType;
        }

        public void setLogTimeFrom(Long logTimeFrom) {
            this.logTimeFrom = logTimeFrom;
        }

        public void setLogTimeTo(Long logTimeTo) {
            this.logTimeTo = logTimeTo;
        }
    }

    /**
     * Summary figures for the history, held as given. No method here recomputes them from the log
     * entries.
     */
    public static class Statistics {
        /**
         * A double here, while LogMovingVehicle.run and GeoLogMovingVehicle.run are Long. Copying
         * between them needs an explicit conversion, and casting a double to long truncates toward
         * zero, so 12.9 becomes 12.
         */
        private double run;
        private int maxSpeed;
        /**
         * moveTime and stopTime are boxed and start null, while the int fields start at 0. A
         * never-filled instance therefore reports maxSpeed 0 but moveTime null, and unboxing
         * moveTime then throws.
         */
        private Long moveTime;
        private Long stopTime;
        private int gpsAbsenceSeconds;
        private int percentageShown;

        public Statistics() {
        }

        /**
         * Arguments are positional. maxSpeed, gpsAbsenceSeconds and percentageShown are all int,
         * and moveTime and stopTime are both Long, so passing two of the same type in swapped
         * order still compiles and silently stores the wrong values.
         */
        public Statistics(double run, int maxSpeed, Long moveTime, Long stopTime, int gpsAbsenceSeconds, int percentageShown) {
            this.run = run;
            this.maxSpeed = maxSpeed;
            this.moveTime = moveTime;
            this.stopTime = stopTime;
            this.gpsAbsenceSeconds = gpsAbsenceSeconds;
            this.percentageShown = percentageShown;
        }

        @Override
        public String toString() {
            return "Statistics{" +
                    "run=" + run +
                    ", maxSpeed=" + maxSpeed +
                    ", moveTime=" + moveTime +
                    ", stopTime=" + stopTime +
                    ", gpsAbsenceSeconds=" + gpsAbsenceSeconds +
                    ", percentageShown=" + percentageShown +
                    '}';
        }

        public int getGpsAbsenceSeconds() {
            return gpsAbsenceSeconds;
        }

        public int getMaxSpeed() {
            return maxSpeed;
        }

        public Long getMoveTime() {
            return moveTime;
        }

        public int getPercentageShown() {
            return percentageShown;
        }

        public double getRun() {
            return run;
        }

        public Long getStopTime() {
            return stopTime;
        }

        public void setGpsAbsenceSeconds(int gpsAbsenceSeconds) {
            this.gpsAbsenceSeconds = gpsAbsenceSeconds;
        }

        public void setMaxSpeed(int maxSpeed) {
            this.maxSpeed = maxSpeed;
        }

        public void setMoveTime(Long moveTime) {
            this.moveTime = moveTime;
        }

        public void setPercentageShown(int percentageShown) {
            this.percentageShown = percentageShown;
        }

        public void setRun(double run) {
            this.run = run;
        }

        public void setStopTime(Long stopTime) {
            this.stopTime = stopTime;
        }
    }

    /**
     * Exposes public fields only, with no accessors and just the implicit constructor. Callers
     * read and write the collections directly, so there is no single place to add validation.
     */
    public static class LogMovingVehicle {
        /**
         * The geo, gps and accuracy lists each hold a different entry type, all carrying a Long
         * logTime. Nothing here keeps those lists the same length or in matching time order.
         */
        public ArrayList<GeoLogMovingVehicle> geo = new ArrayList<>();
        public ArrayList<GpsLogMovingVehicle> gps = new ArrayList<>();
        public ArrayList<AccuracyLogMovingVehicle> accuracy = new ArrayList<>();
        /**
         * Keyed by String. Putting a sensor under a key already present replaces the earlier
         * entry, HashMap allows one null key, and iteration and toString follow hash order rather
         * than insertion order.
         */
        public HashMap<String, SensorsLogMovingVehicle> sensors = new HashMap<>();
        /**
         * Holds boxed Long values, so elements may be null. Sorting or unboxing them fails on a
         * null element.
         */
        public ArrayList<Long> fullLogTimes = new ArrayList<>();
        public ArrayList<InterruptionLogMovingVehicle> interruptions = new ArrayList<>();
        public ArrayList<GpsAbsenceLogMovingVehicle> gpsAbsence = new ArrayList<>();
        public ArrayList<RunsLogMovingVehicle> runs = new ArrayList<>();
        /**
         * Both bounds are null until assigned, unlike the collections, which start non-null.
         */
        public Long logTimeFrom;
        public Long logTimeTo;
        /**
         * Boxed Long, null by default. This differs from Statistics.run, which is a primitive
         * double that defaults to 0.0.
         */
        public Long run;
        public ArrayList<PictureLogMovingVehicle> pictures = new ArrayList<>();
        /**
         * Primitive boolean, false unless something sets it. Nothing in this class reads it.
         */
        public boolean filtered;
        /**
         * refuels and drains share the same element type. Each entry pairs a starting and an
         * ending sensor log record, and both lists start empty.
         */
        public ArrayList<RefuelSensorsLogMovingVehicle> refuels = new ArrayList<>();
        public ArrayList<RefuelSensorsLogMovingVehicle> drains = new ArrayList<>();

        @Override
        public String toString() {
            return "LogMovingVehicle{" +
                    "geo=" + geo +
                    ", gps=" + gps +
                    ", accuracy=" + accuracy +
                    ", sensors=" + sensors +
                    ", fullLogTimes=" + fullLogTimes +
                    ", interruptions=" + interruptions +
                    ", gpsAbsence=" + gpsAbsence +
                    ", runs=" + runs +
                    ", logTimeFrom=" + logTimeFrom +
                    ", logTimeTo=" + logTimeTo +
                    ", run=" + run +
                    ", pictures=" + pictures +
                    ", filtered=" + filtered +
                    '}';
        }
    }

    /**
     * One position sample. Ten fields come from the constructor; the rest are filled only through
     * setters.
     */
    public static class GeoLogMovingVehicle {
        private Long logTime;
        private double lng;
        private double lat;
        private Long run;
        private int speed;
        private int course;
        private int altitude;
        private int raduis;
        private String type;
        private boolean isMLP;
        /**
         * logTimeString, runString and speedString sit beside logTime, run and speed. Nothing here
         * derives one from the other, so changing logTime leaves logTimeString as it was.
         */
        private String logTimeString;
        private String runString;
        private String speedString;
        /**
         * eventId, refuelId, drainId, pointId and tripId are primitive ints that default to 0. An
         * id never set cannot be told apart from one explicitly set to 0.
         */
        private int eventId;
        private String address;
        private int refuelId;
        private int drainId;
        private int pointId;
        private int tripId;

        public GeoLogMovingVehicle() {
        }

        /**
         * Sets only the first ten fields. address, the string companions and the five id fields
         * stay null or 0 until their setters run.
         */
        public GeoLogMovingVehicle(Long logTime, double lng, double lat, Long run, int speed, int course, int altitude, int raduis, String type, boolean isMLP) {
            this.logTime = logTime;
            this.lng = lng;
            this.lat = lat;
            this.run = run;
            this.speed = speed;
            this.course = course;
            this.altitude = altitude;
            this.raduis = raduis;
            this.type = type;
            this.isMLP = isMLP;
        }

        @Override
        public String toString() {
            // Covers just the ten constructor fields. Two instances that differ only in address,
            // the string companions or the ids print identically.
            return "GeoLogMovingVehicle{" +
                    "logTime=" + logTime +
                    ", lng=" + lng +
                    ", lat=" + lat +
                    ", run=" + run +
                    ", speed=" + speed +
                    ", course=" + course +
                    ", altitude=" + altitude +
                    ", raduis=" + raduis +
                    ", type='" + type + '\'' +
                    ", isMLP=" + isMLP +
                    '}';
        }

        public String getAddress() {
            return address;
        }

        public int getAltitude() {
            return altitude;
        }

        public int getCourse() {
            return course;
        }

        public int getDrainId() {
            return drainId;
        }

        public int getEventId() {
            return eventId;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }

        public Long getLogTime() {
            return logTime;
        }

        public String getLogTimeString() {
            return logTimeString;
        }

        public int getPointId() {
            return pointId;
        }

        public int getRaduis() {
            return raduis;
        }

        public int getRefuelId() {
            return refuelId;
        }

        public Long getRun() {
            return run;
        }

        public String getRunString() {
            return runString;
        }

        public int getSpeed() {
            return speed;
        }

        public String getSpeedString() {
            return speedString;
        }

        public int getTripId() {
            return tripId;
        }

        public String getType() {
            return type;
        }

        /**
         * Under java.beans naming rules, isMLP() together with setMLP describes a boolean property
         * named MLP, not isMLP.
         */
        public boolean isMLP() {
            return isMLP;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setAltitude(int altitude) {
            this.altitude = altitude;
        }

        public void setCourse(int course) {
            this.course = course;
        }

        public void setDrainId(int drainId) {
            this.drainId = drainId;
        }

        public void setEventId(int eventId) {
            this.eventId = eventId;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public void setLng(double lng) {
            this.lng = lng;
        }

        public void setLogTime(Long logTime) {
            this.logTime = logTime;
        }

        public void setLogTimeString(String logTimeString) {
            this.logTimeString = logTimeString;
        }

        /**
         * The parameter MLP and the field isMLP have different names, so the plain assignment
         * reaches the field without this.
         */
        public void setMLP(boolean MLP) {
            isMLP = MLP;
        }

        public void setPointId(int pointId) {
            this.pointId = pointId;
        }

        public void setRaduis(int raduis) {
            this.raduis = raduis;
        }

        public void setRefuelId(int refuelId) {
            this.refuelId = refuelId;
        }

        public void setRun(Long run) {
            this.run = run;
        }

        public void setRunString(String runString) {
            this.runString = runString;
        }

        public void setSpeed(int speed) {
            this.speed = speed;
        }

        public void setSpeedString(String speedString) {
            this.speedString = speedString;
        }

        public void setTripId(int tripId) {
            this.tripId = tripId;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * One GPS sample with a Long logTime and a separate date string. Neither is derived from the
     * other.
     */
    public static class GpsLogMovingVehicle {
        private Long logTime;
        private int speed;
        private int satellites;
        private String date;
        private int course;

        public GpsLogMovingVehicle() {
        }

        /**
         * Argument order differs from field order: course comes before date. For example, new
         * GpsLogMovingVehicle(t, 40, 7, 90, "d") stores speed 40, satellites 7, course 90 and date
         * "d". The int arguments can be swapped without a compile error.
         */
        public GpsLogMovingVehicle(Long logTime, int speed, int satellites, int course, String date) {
            this.logTime = logTime;
            this.speed = speed;
            this.satellites = satellites;
            this.date = date;
            this.course = course;
        }

        @Override
        public String toString() {
            return "GpsLogMovingVehicle{" +
                    "logTime=" + logTime +
                    ", speed=" + speed +
                    ", course=" + course +
                    ", satellites=" + satellites +
                    ", date='" + date + '\'' +
                    '}';
        }

        public int getCourse() {
            return course;
        }

        public String getDate() {
            return date;
        }

        public Long getLogTime() {
            return logTime;
        }

        public int getSatellites() {
            return satellites;
        }

        public int getSpeed() {
            return speed;
        }

        public void setCourse(int course) {
            this.course = course;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setLogTime(Long logTime) {
            this.logTime = logTime;
        }

        public void setSatellites(int satellites) {
            this.satellites = satellites;
        }

        public void setSpeed(int speed) {
            this.speed = speed;
        }
    }

    /**
     * Holds logTime, radius, type and isMLP, in parallel with GeoLogMovingVehicle's raduis, type
     * and isMLP. The field names differ in spelling, so code that copies between the two must map
     * raduis to radius by hand.
     */
    public static class AccuracyLogMovingVehicle {
        private Long logTime;
        private int radius;
        private String type;
        private boolean isMLP;

        public AccuracyLogMovingVehicle() {
        }

        /**
         * Arguments map one-to-one onto fields in declaration order.
         */
        public AccuracyLogMovingVehicle(Long logTime, int radius, String type, boolean isMLP) {
            this.logTime = logTime;
            this.radius = radius;
            this.type = type;
            this.isMLP = isMLP;
        }

        @Override
        public String toString() {
            return "AccuracyLogMovingVehicle{" +
                    "logTime=" + logTime +
                    ", radius=" + radius +
                    ", type='" + type + '\'' +
                    ", isMLP=" + isMLP +
                    '}';
        }

        public Long getLogTime() {
            return logTime;
        }

        public int getRadius() {
            return radius;
        }

        public String getType() {
            return type;
        }

        public boolean isMLP() {
            return isMLP;
        }

        public void setLogTime(Long logTime) {
            this.logTime = logTime;
        }

        public void setMLP(boolean MLP) {
            isMLP = MLP;
        }

        public void setRadius(int radius) {
            this.radius = radius;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Only the implicit no-arg constructor exists, so every field is set through setters. sensorId
     * stays 0 and the strings stay null until then.
     */
    public static class SensorsLogMovingVehicle {
        private int sensorId;
        private String name;
        private String number;
        private String type;
        /**
         * Starts as an empty list. setLogRecords replaces the reference with whatever is passed,
         * including null or a list still held by the caller.
         */
        private ArrayList<LogRecordsSensorsLogMovingVehicle> logRecords = new ArrayList<>();
        /**
         * A plain list of strings. Nothing here ties its size or order to logRecords or
         * sensorStatistics.
         */
        private ArrayList<String> valueNames = new ArrayList<>();
        private String unit;
        /**
         * Each entry carries its own logTimeFrom and logTimeTo. Nothing here checks that those
         * spans fall inside the log's own bounds or avoid overlapping.
         */
        private ArrayList<SensorStatisticSensorsLogMovingVehicle> sensorStatistics = new ArrayList<>();

        @Override
        public String toString() {
            // Includes every log record's toString, so the output grows with the number of
            // records.
            return "SensorsLogMovingVehicle{" +
                    "sensorId=" + sensorId +
                    ", name='" + name + '\'' +
                    ", number='" + number + '\'' +
                    ", type='" + type + '\'' +
                    ", logRecords=" + logRecords +
                    ", valueNames=" + valueNames +
                    ", unit='" + unit + '\'' +
                    ", sensorStatistics=" + sensorStatistics +
                    '}';
        }

        /**
         * Returns the live list, so records added through the result become part of this sensor.
         */
        public ArrayList<LogRecordsSensorsLogMovingVehicle> getLogRecords() {
            return logRecords;
        }

        public String getName() {
            return name;
        }

        public String getNumber() {
            return number;
        }

        public int getSensorId() {
            return sensorId;
        }

        public ArrayList<SensorStatisticSensorsLogMovingVehicle> getSensorStatistics() {
            return sensorStatistics;
        }

        public String getType() {
            return type;
        }

        public String getUnit() {
            return unit;
        }

        public ArrayList<String> getValueNames() {
            return valueNames;
        }

        public void setLogRecords(ArrayList<LogRecordsSensorsLogMovingVehicle> logRecords) {
            this.logRecords = logRecords;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public void setSensorId(int sensorId) {
            this.sensorId = sensorId;
        }

        public void setSensorStatistics(ArrayList<SensorStatisticSensorsLogMovingVehicle> sensorStatistics) {
            this.sensorStatistics = sensorStatistics;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public void setValueNames(ArrayList<String> valueNames) {
            this.valueNames = valueNames;
        }
    }

    /**
     * One sensor sample: a Long logTime, a date string, a numeric value and a text form. The
     * no-arg default constructor leaves logTime, date and displayedValue null and value 0.0.
     */
    public static class LogRecordsSensorsLogMovingVehicle {
        private Long logTime;
        private String date;
        /**
         * A float keeps about seven significant decimal digits. For example, 16777217 is stored as
         * 16777216, so large readings may be rounded.
         */
        private float value;
        /**
         * Kept separately from value. Nothing here formats value into this string, so the two can
         * disagree.
         */
        private String displayedValue;

        @Override
        public String toString() {
            return "LogRecordsSensorsLogMovingVehicle{" +
                    "logTime=" + logTime +
                    ", date=" + date +
                    ", value=" + value +
                    ", displayedValue='" + displayedValue + '\'' +
                    '}';
        }

        public String getDate() {
            return date;
        }

        public String getDisplayedValue() {
            return displayedValue;
        }

        public Long getLogTime() {
            return logTime;
        }

        public float getValue() {
            return value;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setDisplayedValue(String displayedValue) {
            this.displayedValue = displayedValue;
        }

        public void setLogTime(Long logTime) {
            this.logTime = logTime;
        }

        public void setValue(float value) {
            this.value = value;
        }
    }

    /**
     * Counts and durations for one sensor over a logTimeFrom to logTimeTo span. The counts and
     * times are ints, while runWhenOn and runWhenOff are floats.
     */
    public static class SensorStatisticSensorsLogMovingVehicle {
        private Long logTimeFrom;
        private Long logTimeTo;
        private int onCount;
        private int offCount;
        /**
         * onTime, offTime and outTime are stored as given. Nothing here relates them to each other
         * or to the span bounds.
         */
        private int onTime;
        private int offTime;
        private int outTime;
        private float runWhenOn;
        private float runWhenOff;
        private int timeWhenRun;
        private int timeWhenOnAndRun;
        private int timeWhenOnAndStop;

        public SensorStatisticSensorsLogMovingVehicle() {
        }

        /**
         * Twelve positional arguments in field-declaration order. Eight of them are int and two
         * are float, so swapping neighbors such as onTime and offTime, or runWhenOn and
         * runWhenOff, compiles and stores the wrong values.
         */
        public SensorStatisticSensorsLogMovingVehicle(Long logTimeFrom, Long logTimeTo, int onCount, int offCount, int onTime, int offTime, int outTime, float runWhenOn, float runWhenOff, int timeWhenRun, int timeWhenOnAndRun, int timeWhenOnAndStop) {
            this.logTimeFrom = logTimeFrom;
            this.logTimeTo = logTimeTo;
            this.onCount = onCount;
            this.offCount = offCount;
            this.onTime = onTime;
            this.offTime = offTime;
            this.outTime = outTime;
            this.runWhenOn = runWhenOn;
            this.runWhenOff = runWhenOff;
            this.timeWhenRun = timeWhenRun;
            this.timeWhenOnAndRun = timeWhenOnAndRun;
            this.timeWhenOnAndStop = timeWhenOnAndStop;
        }

        @Override
        public String toString() {
            return "SensorStatisticSensorsLogMovingVehicle{" +
                    "logTimeFrom=" + logTimeFrom +
                    ", logTimeTo=" + logTimeTo +
                    ", onCount=" + onCount +
                    ", offCount=" + offCount +
                    ", onTime=" + onTime +
                    ", offTime=" + offTime +
                    ", outTime=" + outTime +
                    ", runWhenOn=" + runWhenOn +
                    ", runWhenOff=" + runWhenOff +
                    ", timeWhenRun=" + timeWhenRun +
                    ", timeWhenOnAndRun=" + timeWhenOnAndRun +
                    ", timeWhenOnAndStop=" + timeWhenOnAndStop +
                    '}';
        }

        public Long getLogTimeFrom() {
            return logTimeFrom;
        }

        public Long getLogTimeTo() {
            return logTimeTo;
        }

        public int getOffCount() {
            return offCount;
        }

        public int getOffTime() {
            return offTime;
        }

        public int getOnCount() {
            return onCount;
        }

        public int getOnTime() {
            return onTime;
        }

        public int getOutTime() {
            return outTime;
        }

        public float getRunWhenOff() {
            return runWhenOff;
        }

        public float getRunWhenOn() {
            return runWhenOn;
        }

        public int getTimeWhenOnAndRun() {
            return timeWhenOnAndRun;
        }

        public int getTimeWhenOnAndStop() {
            return timeWhenOnAndStop;
        }

        public int getTimeWhenRun() {
            return timeWhenRun;
        }

        public void setLogTimeFrom(Long logTimeFrom) {
            this.logTimeFrom = logTimeFrom;
        }

        public void setLogTimeTo(Long logTimeTo) {
            this.logTimeTo = logTimeTo;
        }

        public void setOffCount(int offCount) {
            this.offCount = offCount;
        }

        public void setOffTime(int offTime) {
            this.offTime = offTime;
        }

        public void setOnCount(int onCount) {
            this.onCount = onCount;
        }

        public void setOnTime(int onTime) {
            this.onTime = onTime;
        }

        public void setOutTime(int outTime) {
            this.outTime = outTime;
        }

        public void setRunWhenOff(float runWhenOff) {
            this.runWhenOff = runWhenOff;
        }

        public void setRunWhenOn(float runWhenOn) {
            this.runWhenOn = runWhenOn;
        }

        public void setTimeWhenOnAndRun(int timeWhenOnAndRun) {
            this.timeWhenOnAndRun = timeWhenOnAndRun;
        }

        public void setTimeWhenOnAndStop(int timeWhenOnAndStop) {
            this.timeWhenOnAndStop = timeWhenOnAndStop;
        }

        public void setTimeWhenRun(int timeWhenRun) {
            this.timeWhenRun = timeWhenRun;
        }
    }

    /**
     * A time and a duration, both boxed Long and null after the no-arg constructor. It has the
     * same shape as GpsAbsenceLogMovingVehicle, but as a separate type the two lists cannot hold
     * each other's entries.
     */
    public static class InterruptionLogMovingVehicle {
        private Long logTime;
        private Long duration;

        public InterruptionLogMovingVehicle() {
        }

        public InterruptionLogMovingVehicle(Long logTime, Long duration) {
            this.logTime = logTime;
            this.duration = duration;
        }

        @Override
        public String toString() {
            return "InterruptionLogMovingVehicle{" +
                    "logTime=" + logTime +
                    ", duration=" + duration +
                    '}';
        }

        public Long getDuration() {
            return duration;
        }

        public Long getLogTime() {
            return logTime;
        }

        public void setDuration(Long duration) {
            this.duration = duration;
        }

        public void setLogTime(Long logTime) {
            this.logTime = logTime;
        }
    }

    /**
     * Same two boxed Long fields as the interruption entry, kept as its own type for the
     * gpsAbsence list.
     */
    public static class GpsAbsenceLogMovingVehicle {
        private Long logTime;
        private Long duration;

        public GpsAbsenceLogMovingVehicle() {
        }

        public GpsAbsenceLogMovingVehicle(Long logTime, Long duration) {
            this.logTime = logTime;
            this.duration = duration;
        }

        @Override
        public String toString() {
            return "GpsAbsenceLogMovingVehicle{" +
                    "logTime=" + logTime +
                    ", duration=" + duration +
                    '}';
        }

        /**
         * Returns Long while Statistics.gpsAbsenceSeconds is int. Nothing here sums these
         * durations into that field.
         */
        public Long getDuration() {
            return duration;
        }

        public Long getLogTime() {
            return logTime;
        }

        public void setDuration(Long duration) {
            this.duration = duration;
        }

        public void setLogTime(Long logTime) {
            this.logTime = logTime;
        }
    }

    /**
     * A time paired with an odometer reading, both boxed Long and null until set.
     */
    public static class RunsLogMovingVehicle {
        private Long logTime;
        private Long odometer;

        public RunsLogMovingVehicle() {
        }

        public RunsLogMovingVehicle(Long logTime, Long odometer) {
            this.logTime = logTime;
            this.odometer = odometer;
        }

        @Override
        public String toString() {
            return "RunsLogMovingVehicle{" +
                    "logTime=" + logTime +
                    ", odometer=" + odometer +
                    '}';
        }

        public Long getLogTime() {
            return logTime;
        }

        public Long getOdometer() {
            return odometer;
        }

        public void setLogTime(Long logTime) {
            this.logTime = logTime;
        }

        public void setOdometer(Long odometer) {
            this.odometer = odometer;
        }
    }

    /**
     * Its time is a string rather than a Long. Ordering pictures against entries keyed by logTime
     * requires parsing datePicture, and no code here does that parsing.
     */
    public static class PictureLogMovingVehicle {
        private String datePicture;
        private int cameraNumber;
        private int photoNumber;

        public PictureLogMovingVehicle() {
        }

        public PictureLogMovingVehicle(String datePicture, int cameraNumber, int photoNumber) {
            this.datePicture = datePicture;
            this.cameraNumber = cameraNumber;
            this.photoNumber = photoNumber;
        }

        @Override
        public String toString() {
            return "PictureLogMovingVehicle{" +
                    "datePicture=" + datePicture +
                    ", cameraNumber=" + cameraNumber +
                    ", photoNumber=" + photoNumber +
                    '}';
        }

        public int getCameraNumber() {
            return cameraNumber;
        }

        public String getDatePicture() {
            return datePicture;
        }

        public int getPhotoNumber() {
            return photoNumber;
        }

        public void setCameraNumber(int cameraNumber) {
            this.cameraNumber = cameraNumber;
        }

        public void setDatePicture(String datePicture) {
            this.datePicture = datePicture;
        }

        public void setPhotoNumber(int photoNumber) {
            this.photoNumber = photoNumber;
        }
    }

    /**
     * Pairs two sensor log records as from and to. With only the implicit constructor, both are
     * null until their setters run, and toString then prints from=null and to=null.
     */
    public static class RefuelSensorsLogMovingVehicle {
        private LogRecordsSensorsLogMovingVehicle from;
        private LogRecordsSensorsLogMovingVehicle to;

        @Override
        public String toString() {
            return "RefuelSensorsLogMovingVehicle{" +
                    "from=" + from +
                    ", to=" + to +
                    '}';
        }

        /**
         * Returns the stored record itself, so changing its fields also changes the record held
         * here and anywhere else that references it.
         */
        public LogRecordsSensorsLogMovingVehicle getFrom() {
            return from;
        }

        public LogRecordsSensorsLogMovingVehicle getTo() {
            return to;
        }

        public void setFrom(LogRecordsSensorsLogMovingVehicle from) {
            this.from = from;
        }

        public void setTo(LogRecordsSensorsLogMovingVehicle to) {
            this.to = to;
        }
    }

    public static class SensorMappingsLogMovingVehicle {
    }

    /**
     * Holds a legend, two int identifiers, two doubles and a boxed Long. Nothing in this code
     * applies multiplier or constant to any value; they are only stored.
     */
    public static class StatusSensorMappingsLogMovingVehicle {
        private String sensorLegend;
        private int id;
        private int inputNumber;
        private double multiplier;
        private double constant;
        private Long valueExpired;

        public StatusSensorMappingsLogMovingVehicle() {
        }

        /**
         * Arguments follow field-declaration order. id and inputNumber are both int, and
         * multiplier and constant are both double, so swapped pairs compile without error.
         */
        public StatusSensorMappingsLogMovingVehicle(String sensorLegend, int id, int inputNumber, double multiplier, double constant, Long valueExpired) {
            this.sensorLegend = sensorLegend;
            this.id = id;
            this.inputNumber = inputNumber;
            this.multiplier = multiplier;
            this.constant = constant;
            this.valueExpired = valueExpired;
        }

        @Override
        public String toString() {
            return "StatusSensorMappingsLogMovingVehicle{" +
                    "sensorLegend='" + sensorLegend + '\'' +
                    ", id=" + id +
                    ", inputNumber=" + inputNumber +
                    ", multiplier=" + multiplier +
                    ", constant=" + constant +
                    ", valueExpired=" + valueExpired +
                    '}';
        }

        public double getConstant() {
            return constant;
        }

        public int getId() {
            return id;
        }

        public int getInputNumber() {
            return inputNumber;
        }

        public double getMultiplier() {
            return multiplier;
        }

        public String getSensorLegend() {
            return sensorLegend;
        }

        public Long getValueExpired() {
            return valueExpired;
        }

        public void setConstant(double constant) {
            this.constant = constant;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setInputNumber(int inputNumber) {
            this.inputNumber = inputNumber;
        }

        public void setMultiplier(double multiplier) {
            this.multiplier = multiplier;
        }

        public void setSensorLegend(String sensorLegend) {
            this.sensorLegend = sensorLegend;
        }

        public void setValueExpired(Long valueExpired) {
            this.valueExpired = valueExpired;
        }
    }

    /**
     * Settings held as given. noDataPeriod, noGpsPeriod, noSensorPeriod and stopPeriod are strings
     * whose format nothing here parses or checks.
     */
    public static class OptionLogMovingVehicle {
        private String noDataPeriod;
        private String noGpsPeriod;
        private String noSensorPeriod;
        private int positionAccuracy;
        /**
         * Both limits default to 0 and are never enforced by the log types in this code.
         */
        private int maxPointsCount;
        private int maxGeoPointsCount;
        private boolean cutOutstandingData;
        /**
         * Under java.beans naming rules, the getter isGeoPointsFilterOn and the setter
         * setGeoPointsFilterOn describe a property named geoPointsFilterOn. The field name itself
         * starts with "is".
         */
        private boolean isGeoPointsFilterOn;
        private boolean includeAddresses;
        private String stopPeriod;
        private boolean includeGeo;
        private boolean includeSpeed;
        private boolean includePicture;
        /**
         * Starts as an empty list. The setter replaces it by reference and does not copy.
         */
        private ArrayList<String> includedSensors = new ArrayList<>();

        @Override
        public String toString() {
            return "OptionLogMovingVehicle{" +
                    "noDataPeriod='" + noDataPeriod + '\'' +
                    ", noGpsPeriod='" + noGpsPeriod + '\'' +
                    ", noSensorPeriod='" + noSensorPeriod + '\'' +
                    ", maxPointsCount=" + maxPointsCount +
                    ", maxGeoPointsCount=" + maxGeoPointsCount +
                    ", cutOutstandingData=" + cutOutstandingData +
                    ", isGeoPointsFilterOn=" + isGeoPointsFilterOn +
                    ", includeAddresses=" + includeAddresses +
                    ", stopPeriod='" + stopPeriod + '\'' +
                    ", includeGeo=" + includeGeo +
                    ", includeSpeed=" + includeSpeed +
                    ", includePicture=" + includePicture +
                    ", includedSensors=" + includedSensors +
                    '}';
        }

        public ArrayList<String> getIncludedSensors() {
            return includedSensors;
        }

        public int getMaxGeoPointsCount() {
            return maxGeoPointsCount;
        }

        public int getMaxPointsCount() {
            return maxPointsCount;
        }

        public String getNoDataPeriod() {
            return noDataPeriod;
        }

        public String getNoGpsPeriod() {
            return noGpsPeriod;
        }

        public String getNoSensorPeriod() {
            return noSensorPeriod;
        }

        public int getPositionAccuracy() {
            return positionAccuracy;
        }

        public String getStopPeriod() {
            return stopPeriod;
        }

        public boolean isCutOutstandingData() {
            return cutOutstandingData;
        }

        public boolean isGeoPointsFilterOn() {
            return isGeoPointsFilterOn;
        }

        public boolean isIncludeAddresses() {
            return includeAddresses;
        }

        public boolean isIncludeGeo() {
            return includeGeo;
        }

        public boolean isIncludePicture() {
            return includePicture;
        }

        public boolean isIncludeSpeed() {
            return includeSpeed;
        }

        public void setCutOutstandingData(boolean cutOutstandingData) {
            this.cutOutstandingData = cutOutstandingData;
        }

        /**
         * The parameter name differs from the field name, so the assignment reaches the field
         * without this.
         */
        public void setGeoPointsFilterOn(boolean geoPointsFilterOn) {
            isGeoPointsFilterOn = geoPointsFilterOn;
        }

        public void setIncludeAddresses(boolean includeAddresses) {
            this.includeAddresses = includeAddresses;
        }

        public void setIncludeGeo(boolean includeGeo) {
            this.includeGeo = includeGeo;
        }

        public void setIncludePicture(boolean includePicture) {
            this.includePicture = includePicture;
        }

        public void setIncludeSpeed(boolean includeSpeed) {
            this.includeSpeed = includeSpeed;
        }

        public void setIncludedSensors(ArrayList<String> includedSensors) {
            this.includedSensors = includedSensors;
        }

        public void setMaxGeoPointsCount(int maxGeoPointsCount) {
            this.maxGeoPointsCount = maxGeoPointsCount;
        }

        public void setMaxPointsCount(int maxPointsCount) {
            this.maxPointsCount = maxPointsCount;
        }

        public void setNoDataPeriod(String noDataPeriod) {
            this.noDataPeriod = noDataPeriod;
        }

        public void setNoGpsPeriod(String noGpsPeriod) {
            this.noGpsPeriod = noGpsPeriod;
        }

        public void setNoSensorPeriod(String noSensorPeriod) {
            this.noSensorPeriod = noSensorPeriod;
        }

        public void setPositionAccuracy(int positionAccuracy) {
            this.positionAccuracy = positionAccuracy;
        }

        public void setStopPeriod(String stopPeriod) {
            this.stopPeriod = stopPeriod;
        }
    }

    /**
     * Two strings, both null after the implicit constructor. With no toString of its own, a
     * Messages instance prints as its class name and hash code, including when printed inside the
     * root's messages list.
     */
    public static class Messages {
        private String body;
        private String time;

        public String getBody() {
            return body;
        }

        public String getTime() {
            return time;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public void setTime(String time) {
            this.time = time;
        }
    }

}
