/*
 * Holds one vehicle's movement history as plain data: track positions, per-sensor readings,
 * interruptions, runs, pictures, refuels and drains, groups, messages, statistics and address
 * data, plus the nested record types those collections contain. The outer object owns one
 * LogMovingVehicleV2, whose lists and sensor map its constructor creates empty.
 * addNewHistoryMovingVehicle folds another history into it: lists are appended in call order, the
 * time window widens to the earliest start and the latest end, and sensors under the same map key
 * have their records joined through addSensors. The merge copies references, not elements, so the
 * absorbed history and this one share element objects, and addressesTimes and addresses end up
 * pointing at the last merged history's objects. The nested classes carry only accessors and
 * toString, except that GeoLogMovingVehicleV2 also formats its seconds-based timestamp as text.
 */
package ru.dalbeza.project1.models.history;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class HistoryMovingVehicleV2 {
    /**
     * Each merge appends to this list without removing duplicates, so entries keep the order of
     * the merge calls.
     */
    public ArrayList<Groups> groups;
    public LogMovingVehicleV2 logs;
    public ArrayList<Messages> messages;
    public Statistics statistics;
    /**
     * Starts as a bare Object. Each merge overwrites it with the incoming history's value, so
     * after several merges it holds the last one's.
     */
    public Object addressesTimes;
    /**
     * Neither the constructor nor the merge sets addressesInJson or alAddresses, so both stay null
     * until assigned directly, and readers must allow for null.
     */
    public JsonObject addressesInJson;
    public ArrayList<HistoryAddress> alAddresses;
    /**
     * Each merge replaces this list rather than appending to it. Afterwards it is the same list
     * object as the incoming history's, so a change made through either history shows in both.
     */
    public ArrayList<String> addresses;

    /**
     * Creates every collection and the nested log empty, so a merge can call addAll and read
     * logTimeFrom without null checks. The address fields are the exception, as noted above.
     */
    public HistoryMovingVehicleV2() {
        groups = new ArrayList<>();
        logs = new LogMovingVehicleV2();
        messages = new ArrayList<>();
        statistics = new Statistics();
        addressesTimes = new Object();
        addresses = new ArrayList<>();
    }
    /**
     * Merges history into this object in place. history is not modified, although its element
     * objects become shared. history and each of its lists must be non-null, because
     * ArrayList.addAll throws NullPointerException on null. Example: merging A (positions p1, p2,
     * window 100 to 200) and then B (position p3, window 50 to 150) leaves positions p1, p2, p3
     * and window 50 to 200. statistics, logs.run and logs.filtered keep the values this object
     * already had.
     */
    public void addNewHistoryMovingVehicle(HistoryMovingVehicleV2 history){
        // Positions are joined without sorting, so histories merged out of time order leave this
        // list out of time order too.
        this.logs.positions.addAll(history.logs.positions);
        // Both logTimeFrom values are boxed Longs. A freshly constructed log has null here and
        // takes the incoming start; otherwise both are unboxed for the comparison, so the incoming
        // one must be non-null. The result keeps the earlier start, for example 1000 merged with
        // 900 gives 900.
        if(this.logs.logTimeFrom == null || this.logs.logTimeFrom > history.logs.logTimeFrom){
            this.logs.logTimeFrom = history.logs.logTimeFrom;
        }
        // Keeps the later end time of the two, for example 2000 merged with 2500 gives 2500. The
        // same null rule as for logTimeFrom applies.
        if(this.logs.logTimeTo == null || this.logs.logTimeTo < history.logs.logTimeTo){
            this.logs.logTimeTo = history.logs.logTimeTo;
        }
        // Sensors are matched by map key, not by sensorId or name.
        addSensors(history);
        // interruptions through drains are appended as element references with no deduplication,
        // so merging the same history twice lists its entries twice.
        this.logs.interruptions.addAll(history.logs.interruptions);
        this.logs.positionsAbsence.addAll(history.logs.positionsAbsence);
        this.logs.runs.addAll(history.logs.runs);
        this.logs.pictures.addAll(history.logs.pictures);
        this.logs.refuels.addAll(history.logs.refuels);
        this.logs.drains.addAll(history.logs.drains);

        // groups and messages follow the same append rule as the log lists.
        this.groups.addAll(history.groups);
        this.messages.addAll(history.messages);
        // Unlike the lists above, these two fields are overwritten, so only the last merged
        // history's address data survives. If the input is a freshly constructed history,
        // addresses becomes a new empty list.
        this.addressesTimes = history.addressesTimes;
        this.addresses = history.addresses;
    }
    /**
     * Appends each incoming sensor's records to the sensor under the same map key in this history.
     * Sensors whose key exists only in the incoming history are added as they are, sharing their
     * records with the source. Keys are matched with equals, so case and spacing must agree exactly.
     */
    private void addSensors(HistoryMovingVehicleV2 history){
        // For each incoming sensor, the inner loop scans every existing entry, so the cost is the
        // product of the two map sizes. A null key in the incoming map throws NullPointerException
        // here as soon as this map has any entry.
        history.logs.sensors.forEach((name2, sensor2) -> {
            logs.sensors.forEach((name1, sensor1) -> {
                if(name2.equals(name1)){
                    // Only the records move. The matched sensor keeps its own name, unit,
                    // valueNames and sensorStatistics, and the incoming sensor's statistics are
                    // dropped. Example: existing records [r1] plus incoming [r2, r3] gives [r1,
                    // r2, r3].
                    sensor1.logRecords.addAll(sensor2.logRecords);
                }
            });
            // This runs after the scan for the key. When the key already existed, putIfAbsent
            // leaves the map unchanged, so the records appended above are not added a second time.
            logs.sensors.putIfAbsent(name2, sensor2);
        });
    }
    @Override
    public String toString() {
        // Prints groups, statistics, logs and messages only, leaving out the address fields.
        return "HistoryMovingVehicleV2{" +
                "groups=" + groups +
                ", statistics=" + statistics +
                ", logs=" + logs +
                ", messages=" + messages +
                '}';
    }
    public ArrayList<Groups> getGroups() {
        return groups;
    }

    /**
     * Returns the object that merges append into, so a caller holding it sees the results of later
     * merges.
     */
    public LogMovingVehicleV2 getLog() {
        return logs;
    }

    public ArrayList<Messages> getMessages() {
        return messages;
    }

    public Statistics getStatistics() {
        return statistics;
    }

    public void setGroups(ArrayList<Groups> groups) {
        this.groups = groups;
    }

    /**
     * Replaces the whole log. Later merges append into the new object, so its lists and sensor map
     * must be non-null.
     */
    public void setLog(LogMovingVehicleV2 logs) {
        this.logs = logs;
    }

    public void setMessages(ArrayList<Messages> messages) {
        this.messages = messages;
    }

    public void setStatistics(Statistics statistics) {
        this.statistics = statistics;
    }
    /**
     * One position-accuracy sample: a boxed log time, an int radius, a type string and the isMLP
     * flag. None of them is checked.
     */
    public static class AccuracyLogMovingVehicleV2{
        private Long logTime;
        private int radius;
        private String type;
        private boolean isMLP;

        /**
         * Leaves logTime and type null, radius 0 and isMLP false.
         */
        public AccuracyLogMovingVehicleV2() {
        }

        /**
         * Stores all four values as given, including a null logTime.
         */
        public AccuracyLogMovingVehicleV2(Long logTime, int radius, String type,
                                          boolean isMLP) {
            this.logTime = logTime;
            this.radius = radius;
            this.type = type;
            this.isMLP = isMLP;
        }

        @Override
        public String toString() {
            return "AccuracyLogMovingVehicleV2{" +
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
     * One track point. Besides the values the full constructor sets, it carries an address, event,
     * trip, point, refuel and drain ids, a satellite count and several preformatted strings, which
     * only their setters fill.
     */
    public static class GeoLogMovingVehicleV2{
        private String address;
        private int drainId;
        private int eventId;
        private String logTimeString;
        private int pointId;
        private int refuelId;
        private String runString;
        private int satellites;
        private String speedString;
        private int tripId;
        private Long logTime;
        private double lng;
        private double lat;
        private Long odometer;
        private int speed;
        private int course;
        private int altitude;
        private int raduis;
        private String type;
        private boolean isMLP;

        /**
         * Builds the text from logTime each call instead of returning the logTimeString field,
         * which this class only stores. logTime is read as seconds since the epoch and multiplied
         * by 1000 because Date takes milliseconds, and the text uses the JVM default time zone.
         * Example: logTime 3600 in a UTC zone gives 01:00. A null logTime throws
         * NullPointerException when it is unboxed.
         */
        public String getLogTimeString(){
            // A new formatter is built on each call, because SimpleDateFormat instances hold
            // mutable state and this one is never shared.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            return sdf.format(new Date((long) logTime * 1000));
        }

        /**
         * Same conversion as getLogTimeString, with day and month added. Example: logTime 86400 in
         * a UTC zone gives 02.01 00:00.
         */
        public String getDateTimeString(){
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm");
            return sdf.format(new Date((long) logTime * 1000));
        }

        public GeoLogMovingVehicleV2() {
        }

        /**
         * Sets only the measured values. address, the ids, satellites and the string fields keep
         * their defaults of null or 0.
         */
        public GeoLogMovingVehicleV2(Long logTime, double lng, double lat,
                                     Long odometer, int speed, int course, int altitude, int raduis, String type, boolean isMLP) {
            this.logTime = logTime;
            this.lng = lng;
            this.lat = lat;
            this.odometer = odometer;
            this.speed = speed;
            this.course = course;
            this.altitude = altitude;
            this.raduis = raduis;
            this.type = type;
            this.isMLP = isMLP;
        }

        @Override
        public String toString() {
            return "GeoLogMovingVehicleV2{" +
                    "logTime=" + logTime +
                    ", lng=" + lng +
                    ", lat=" + lat +
                    ", odometer=" + odometer +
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

        public int getPointId() {
            return pointId;
        }

        public int getRaduis() {
            return raduis;
        }

        public int getRefuelId() {
            return refuelId;
        }

        /**
         * Returns the odometer field, since this class has no separate run field.
         */
        public Long getRun() {
            return odometer;
        }

        public String getRunString() {
            return runString;
        }

        public int getSatellites() {
            return satellites;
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

        public void setMLP(boolean MLP) {
            isMLP = MLP;
        }

        public void setOdometer(Long odometer) {
            this.odometer = odometer;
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
     * One picture entry. datePicture is kept as text and never parsed here.
     */
    public static class PictureLogMovingVehicleV2{
        private String datePicture;
        private int cameraNumber;
        private int photoNumber;

        public PictureLogMovingVehicleV2() {
        }

        /**
         * Stores the three values as given, with no range check on cameraNumber or photoNumber.
         */
        public PictureLogMovingVehicleV2(String datePicture, int cameraNumber, int photoNumber) {
            this.datePicture = datePicture;
            this.cameraNumber = cameraNumber;
            this.photoNumber = photoNumber;
        }

        @Override
        public String toString() {
            return "PictureLogMovingVehicleV2{" +
                    "datePicture=" + datePicture +
                    ", cameraNumber=" + cameraNumber +
                    ", photoNumber=" + photoNumber +
                    '}';
        }

        public int getCameraNumber() {
            return cameraNumber;
        }

        public String getDatePicture() {
            return (datePicture);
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
     * Settings for building a log: periods held as strings, point limits as ints and include flags
     * as booleans. Nothing here validates or interprets them.
     */
    public static class OptionLogMovingVehicleV2{
        private String noDataPeriod;
        private String noGpsPeriod;
        private String noSensorPeriod;
        private int maxPointsCount;
        private int maxGeoPointsCount;
        private boolean cutOutstandingData;
        private boolean isGeoPointsFilterOn;
        private boolean includeAddresses;
        private String stopPeriod;
        private boolean includeGeo;
        private boolean includeSpeed;
        private boolean includePicture;
        private int positionAccuracy;
        private ArrayList<String> includedSensors;

        /**
         * Creates only includedSensors. The period strings stay null, and the counts, flags and
         * positionAccuracy start at 0 or false.
         */
        public OptionLogMovingVehicleV2() {
            includedSensors = new ArrayList<>();
        }

        /**
         * positionAccuracy is not part of the printed text.
         */
        @Override
        public String toString() {
            return "OptionLogMovingVehicleV2{" +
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

        /**
         * Stores the given list itself, so later changes to the caller's list show here. Passing
         * null makes getIncludedSensors return null.
         */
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
     * Pairs two sensor records, from and to. Instances fill the log's refuels and drains lists.
     * The only constructor is the default one, so both ends are null until set.
     */
    public static class RefuelSensorsLogMovingVehicleV2{
        private LogRecordsSensorsLogMovingVehicleV2 from;
        private LogRecordsSensorsLogMovingVehicleV2 to;

        /**
         * Prints each end with its own toString, and a null end prints as null.
         */
        @Override
        public String toString() {
            return "RefuelSensorsLogMovingVehicleV2{" +
                    "from=" + from +
                    ", to=" + to +
                    '}';
        }

        public LogRecordsSensorsLogMovingVehicleV2 getFrom() {
            return from;
        }

        public LogRecordsSensorsLogMovingVehicleV2 getTo() {
            return to;
        }

        public void setFrom(LogRecordsSensorsLogMovingVehicleV2 from) {
            this.from = from;
        }

        public void setTo(LogRecordsSensorsLogMovingVehicleV2 to) {
            this.to = to;
        }
    }
    /**
     * Pairs a log time with an odometer reading. Both are boxed and null by default.
     */
    public static class RunsLogMovingVehicleV2{
        private Long logTime;
        private Long odometer;

        public RunsLogMovingVehicleV2() {
        }

        public RunsLogMovingVehicleV2(Long logTime, Long odometer) {
            this.logTime = logTime;
            this.odometer = odometer;
        }

        @Override
        public String toString() {
            return "RunsLogMovingVehicleV2{" +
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
     * A log time and duration pair, the same shape as InterruptionLogMovingVehicleV2, but kept in
     * the log's positionsAbsence list.
     */
    public static class GpsAbsenceLogMovingVehicleV2{
        private Long logTime;
        private Long duration;

        public GpsAbsenceLogMovingVehicleV2() {
        }

        public GpsAbsenceLogMovingVehicleV2(Long logTime, Long duration) {
            this.logTime = logTime;
            this.duration = duration;
        }

        @Override
        public String toString() {
            return "GpsAbsenceLogMovingVehicleV2{" +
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
     * Stored in the log's interruptions list. Both values are boxed and may be null.
     */
    public static class InterruptionLogMovingVehicleV2{
        private Long logTime;
        private Long duration;

        public InterruptionLogMovingVehicleV2() {
        }

        public InterruptionLogMovingVehicleV2(Long logTime, Long duration) {
            this.logTime = logTime;
            this.duration = duration;
        }

        @Override
        public String toString() {
            return "InterruptionLogMovingVehicleV2{" +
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
     * One group of the history. dur is an int while the bounds are Long. Nothing here computes dur
     * from the bounds or checks it against them.
     */
    public static class Groups{
        private String grType;
        private int dur;
        private Long logTimeFrom;
        private Long logTimeTo;

        public Groups() {
        }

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
     * The log body that merges work on. Its lists and sensor map are public, and
     * addNewHistoryMovingVehicle and addSensors append to them directly.
     */
    public static class LogMovingVehicleV2{
        public ArrayList<GeoLogMovingVehicleV2> positions;
        /**
         * Keyed by a string. addSensors matches on this key, not on the sensor's own name or
         * sensorId fields, so the key and those fields can differ.
         */
        public HashMap<String, SensorsLogMovingVehicleV2> sensors;
        public ArrayList<InterruptionLogMovingVehicleV2> interruptions;
        public ArrayList<GpsAbsenceLogMovingVehicleV2> positionsAbsence;
        public ArrayList<RunsLogMovingVehicleV2> runs;
        /**
         * logTimeFrom and logTimeTo start null. The merge treats null as no bound yet and takes
         * the incoming value.
         */
        public Long logTimeFrom;
        public Long logTimeTo;
        /**
         * The merge does not touch this field, so this log keeps its own value.
         */
        public Long run;
        public ArrayList<PictureLogMovingVehicleV2> pictures;
        public boolean filtered;
        public ArrayList<RefuelSensorsLogMovingVehicleV2> refuels;
        public ArrayList<RefuelSensorsLogMovingVehicleV2> drains;

        /**
         * Creates every collection so that merges can append at once. The boxed bounds and run are
         * left null.
         */
        public LogMovingVehicleV2() {
            positions = new ArrayList<>();
            sensors = new HashMap<>();
            interruptions = new ArrayList<>();
            positionsAbsence = new ArrayList<>();
            runs = new ArrayList<>();
            pictures = new ArrayList<>();
            refuels = new ArrayList<>();
            drains = new ArrayList<>();
        }

        /**
         * refuels and drains are not included in the printed text.
         */
        @Override
        public String toString() {
            return "LogMovingVehicleV2{" +
                    "positions=" + positions +
                    ", sensors=" + sensors +
                    ", interruptions=" + interruptions +
                    ", positionsAbsence=" + positionsAbsence +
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
     * Per-sensor statistics for one time window: on and off counts and times, run values as
     * floats, and combined run-and-on times as ints. Values are stored as given, and no totals are
     * derived or checked here.
     */
    public static class SensorStatisticSensorsLogMovingVehicleV2{
        private Long logTimeFrom;
        private Long logTimeTo;
        private int onCount;
        private int offCount;
        private int onTime;
        private int offTime;
        private int outTime;
        private float runWhenOn;
        private float runWhenOff;
        private int timeWhenRun;
        private int timeWhenOnAndRun;
        private int timeWhenOnAndStop;

        public SensorStatisticSensorsLogMovingVehicleV2() {
        }

        public SensorStatisticSensorsLogMovingVehicleV2(Long logTimeFrom, Long logTimeTo,
                                                        int onCount, int offCount, int onTime,
                                                        int offTime, int outTime, float runWhenOn,
                                                        float runWhenOff, int timeWhenRun,
                                                        int timeWhenOnAndRun,
                                                        int timeWhenOnAndStop) {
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
            return "SensorStatisticSensorsLogMovingVehicleV2{" +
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
     * One sensor reading. date and displayedValue are separate strings that nothing here keeps in
     * step with logTime or value. Only the default constructor exists, so logTime and both strings
     * start null and value starts at 0.0.
     */
    public static class LogRecordsSensorsLogMovingVehicleV2{
        private String date;
        private String displayedValue;
        private Long logTime;
        private float value;

        /**
         * Prints logTime first, then date, value and displayedValue. A null string prints as null.
         */
        @Override
        public String toString() {
            return "LogRecordsSensorsLogMovingVehicleV2{" +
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
     * One sensor with its readings and statistics. logRecords is public because addSensors appends
     * to it directly.
     */
    public static class SensorsLogMovingVehicleV2{
        private int sensorId;
        private String name;
        private String number;
        private String type;
        public ArrayList<LogRecordsSensorsLogMovingVehicleV2> logRecords;
        private ArrayList<String> valueNames;
        private String unit;
        private ArrayList<SensorStatisticSensorsLogMovingVehicleV2> sensorStatistics;

        /**
         * Creates the three lists so a new sensor can take records and statistics at once. The
         * identifying fields stay null or 0.
         */
        public SensorsLogMovingVehicleV2() {
            logRecords = new ArrayList<>();
            valueNames = new ArrayList<>();
            sensorStatistics = new ArrayList<>();
        }

        @Override
        public String toString() {
            return "SensorsLogMovingVehicleV2{" +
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

        public ArrayList<LogRecordsSensorsLogMovingVehicleV2> getLogRecords() {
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

        public ArrayList<SensorStatisticSensorsLogMovingVehicleV2> getSensorStatistics() {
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

        /**
         * Replaces the list object. A later merge appends into whichever list is set here, so
         * setting null makes that merge throw NullPointerException.
         */
        public void setLogRecords(ArrayList<LogRecordsSensorsLogMovingVehicleV2> logRecords) {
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

        public void setSensorStatistics(ArrayList<SensorStatisticSensorsLogMovingVehicleV2> sensorStatistics) {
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
     * Summary values for the whole history. The merge leaves this object untouched, so after
     * merging it still holds only the values set on this history.
     */
    public static class Statistics {
        private double run;
        private int maxSpeed;
        private Long moveTime;
        private Long stopTime;
        private int positionsAbsenceSeconds;
        private int percentageShown;

        public Statistics() {
        }

        /**
         * The gpsAbsenceSeconds argument is stored in positionsAbsenceSeconds, which the
         * GpsAbsenceSeconds accessors also read and write.
         */
        public Statistics(double run, int maxSpeed, Long moveTime, Long stopTime, int gpsAbsenceSeconds,
                          int percentageShown) {
            this.run = run;
            this.maxSpeed = maxSpeed;
            this.moveTime = moveTime;
            this.stopTime = stopTime;
            this.positionsAbsenceSeconds = gpsAbsenceSeconds;
            this.percentageShown = percentageShown;
        }
        @Override
        public String toString() {
            return "Statistics{" +
                    "run=" + run +
                    ", maxSpeed=" + maxSpeed +
                    ", moveTime=" + moveTime +
                    ", stopTime=" + stopTime +
                    ", positionsAbsenceSeconds=" + positionsAbsenceSeconds +
                    ", percentageShown=" + percentageShown +
                    '}';
        }

        public int getGpsAbsenceSeconds() {
            return positionsAbsenceSeconds;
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
            positionsAbsenceSeconds = gpsAbsenceSeconds;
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

    public static class SensorMappingsLogMovingVehicleV2{

    }
    /**
     * One sensor mapping: legend text, ids, a multiplier, a constant and a boxed valueExpired. The
     * values are only stored, and nothing here applies the multiplier or the constant.
     */
    public static class StatusSensorMappingsLogMovingVehicleV2{
        private String sensorLegend;
        private int id;
        private int inputNumber;
        private double multiplier;
        private double constant;
        private Long valueExpired;

        public StatusSensorMappingsLogMovingVehicleV2() {
        }

        public StatusSensorMappingsLogMovingVehicleV2(String sensorLegend, int id,
                                                      int inputNumber, double multiplier,
                                                      double constant, Long valueExpired) {
            this.sensorLegend = sensorLegend;
            this.id = id;
            this.inputNumber = inputNumber;
            this.multiplier = multiplier;
            this.constant = constant;
            this.valueExpired = valueExpired;
        }

        @Override
        public String toString() {
            return "StatusSensorMappingsLogMovingVehicleV2{" +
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
     * Holds two primitive longs, so both read 0 until assigned, never null.
     */
    public static class AddressLogValues {
        public long index;
        public long logTime;
    }
    /**
     * A message entry whose time is plain text, not a timestamp. Only the default constructor
     * exists, so both fields start null.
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
