/*
 * Builds one segment of a vehicle's history from a group record and a shared HistoryArray of geo
 * points and sensor logs. The segment can be motion, stop, stand or none, and gets its time range,
 * the geo points inside it, mileage, top speed, engine-on time, fuel and battery figures, and a
 * marker icon. The constructor runs its steps in a fixed order: times first, then points and
 * statistics, then the icon. Geo points in the shared list are changed in place, because each
 * point taken is stamped with this trip's id. If the geo list is null or empty, construction stops
 * early and every field keeps its default (null or zero).
 */
package ru.dalbeza.project1.models.history;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.Attribute;
import ru.dalbeza.project1.models.history.HistoryMovingVehicleV2.GeoLogMovingVehicleV2;
import ru.dalbeza.project1.models.history.HistoryMovingVehicleV2.LogRecordsSensorsLogMovingVehicleV2;
import ru.dalbeza.project1.util.DateHelper;
import ru.dalbeza.project1.util.UiUtil;
import ru.dalbeza.project1.util.Utils;

public class HistoryTrip {
    public String addressStart;
    private String timeIntervalString;
    private String timeIntervalWithSecondsString;

    private String dateTimeIntervalString;
    private String durString;
    private String runString;
    private Calendar startTime;
    public long mileage; // in sm

    public String type;

    private int titleRes;
    private int drawableId;
    private int drawableIdWithCanvas;

    public int duration;
    public long logTimeFrom;
    public long logTimeTo;

    /**
     * Set to the first non-null run value seen in time order; it stays Long.MAX_VALUE when no
     * point inside the trip has a run value.
     */
    public long startMileageInSantimeters;
    /**
     * Set to the largest run value seen among the trip's points; 0 if none has one.
     */
    public long finishMileageInSantimeters;
    public float maxSpeed;

    public ArrayList<HistoryMovingVehicleV2.GeoLogMovingVehicleV2> geoPoints;
    public ArrayList<HistoryRefuelDrain> refuels;
    public ArrayList<HistoryRefuelDrain> drains;
    public ArrayList<HistoryEvent> events;
    // fuel stats
    public float fuelStartLevel;
    public float fuelFinishLevel;
    public String fuelUnit;
    public float fuelStandEconomyOrLoss;
    public float fuelMoveEconomyOrLoss;
    public float fuelConsumed;
    public float fuelFilled;
    public float fuelDrained;
    public float fuelConsumedWhenStand;
    public float fuelFilledWhenStand;
    public float fuelDrainedWhenStand;
    public float fuelCalculatedNorma;
    public float fuelCalculatedNormaWhenStand;

    public float fuelCalculated;
    public float fuelCalculatedWhenStand;
    public long engineOnTimeWhenStanding; // in seconds

    public float batteryConsumed;

    public int tripColor;
    public int course;
    /**
     * Filled only for the group types handled in setIconDirectionAndName; any other type leaves it
     * null and leaves drawableId, drawableIdWithCanvas and titleRes at 0.
     */
    public Drawable tripImage;

    public LogRecordsSensorsLogMovingVehicleV2 lrIgnStartInside;
    public LogRecordsSensorsLogMovingVehicleV2 lrIgnFinishInside;


    public HistoryTrip(HistoryMovingVehicleV2.Groups grDb,
                       int tripId,
                       HistoryArray sens,
                       Context context,
                       int tripColor,
                       Map<String, Attribute> attributes) {

        // Если нет геоточек, поездку не заполняем
        if (sens.geoList == null)
            return;
        ArrayList<GeoLogMovingVehicleV2> geoList = sens.geoList;
        if (geoList.size() == 0)
            return;

        type = grDb.getGrType();

        // The order matters. setEdgeDatesAndDuration sets logTimeFrom and logTimeTo, which every
        // later filter reads. addPointsTripsAndCalculateMileage fills geoPoints, which the course
        // calculation in setIconDirectionAndName needs.
        setAddress(grDb, sens);
        setEdgeDatesAndDuration(grDb, context);
        addPointsTripsAndCalculateMileage(grDb, tripId, sens, attributes);
        setIconDirectionAndName(grDb, context, tripColor);
    }

    private void setAddress(HistoryMovingVehicleV2.Groups grDb, HistoryArray sens) {
        addressStart = sens.getAddressByLogTime(grDb.getLogTimeFrom());
    }

    private void setEdgeDatesAndDuration(HistoryMovingVehicleV2.Groups grDb, Context context) {
        logTimeFrom = grDb.getLogTimeFrom();
        logTimeTo = grDb.getLogTimeTo();

        Date dateFrom = DateHelper.longToDate(logTimeFrom);
        Date dateTo = DateHelper.longToDate(logTimeTo);

        startTime = Calendar.getInstance();
        startTime.setTime(dateFrom);

        timeIntervalString = DateHelper.formatTripTimeInterval(dateFrom, dateTo);
        timeIntervalWithSecondsString = DateHelper.formatTripTimeIntervalWithSec(dateFrom, dateTo);
        dateTimeIntervalString = DateHelper.formatTripDateTimeInterval(dateFrom, dateTo, context.getString(R.string.time_at));

        duration = grDb.getDur();
        durString = DateHelper.getHistoryLocalizedInterval(duration);
    }

    private void addPointsTripsAndCalculateMileage(HistoryMovingVehicleV2.Groups grDb, int tripId, HistoryArray sens, Map<String, Attribute> attributes) {
        ArrayList<GeoLogMovingVehicleV2> geoList = sens.geoList;
        // Starts at Long.MAX_VALUE so that the first run value found replaces it.
        startMileageInSantimeters = Long.MAX_VALUE;
        finishMileageInSantimeters = 0;
        maxSpeed = 0;

        geoPoints = new ArrayList<>();
        refuels = new ArrayList<>();
        drains = new ArrayList<>();
        events = new ArrayList<>();

        // The inclusive time filter copies matching points into a new list. Sorting that list
        // leaves the order of sens.geoList unchanged, but the point objects are shared with it.
        ArrayList<GeoLogMovingVehicleV2> geoListMovingVehicle = new ArrayList<GeoLogMovingVehicleV2>(geoList.stream()
                .filter(geo -> geo.getLogTime() >= logTimeFrom && geo.getLogTime() <= logTimeTo)
                .collect(Collectors.toList()));

        // Sorts by log time ascending, so the first and last run values seen below are the
        // earliest and latest odometer readings. A null element compares as equal to anything.
        Collections.sort(geoListMovingVehicle, new Comparator<GeoLogMovingVehicleV2>() {
            public int compare(GeoLogMovingVehicleV2 o1, GeoLogMovingVehicleV2 o2) {
            if (o1 == null || o2 == null)
            return 0;
            if (o2.getLogTime() > o1.getLogTime())
                return -1;
            else if (o2.getLogTime() < o1.getLogTime())
                return 1;
            else
                return 0;
            }
        });

        // runOneSavedValue keeps the first run value met and runTwoSavedValue the last; -1 means
        // none seen yet.
        long runOneSavedValue = -1;
        long runTwoSavedValue = -1;

        for (int iGeo = 0; iGeo < geoListMovingVehicle.size(); iGeo++) {
            GeoLogMovingVehicleV2 geo = geoListMovingVehicle.get(iGeo);

            if (!checkIfPointIsInsideGroup(grDb, geo))
                continue;

            // Read before setTripId overwrites it. Only points not yet claimed by another trip
            // attach their refuel, drain and event entries, so a point shared by two adjacent
            // groups does not count them twice.
            boolean geoWithoutTrip = geo.getTripId() == -1;
            long geoRun = geo.getRun() == null ? -1 : geo.getRun();

            geo.setTripId(tripId);
            geoPoints.add(geo);

            if (geoRun != -1) {
                if (runOneSavedValue == -1)
                    runOneSavedValue = geoRun;
                if (runOneSavedValue < startMileageInSantimeters)
                    startMileageInSantimeters = runOneSavedValue;
                if (geoRun >= finishMileageInSantimeters)
                    finishMileageInSantimeters = geoRun;
                runTwoSavedValue = geoRun;
            }

            if (maxSpeed < geo.getSpeed())
                maxSpeed = geo.getSpeed();

            if (geoWithoutTrip)
                attachEventsAndFuelChanges(geo, sens);
        }

        // Last run minus first run, in centimetres. Example: readings of 1,000,000 and 1,250,000
        // give 250,000 cm. With no run values both are -1 and the difference is 0. A zero result
        // is replaced by 500, which also keeps the per-100-km division in getFuelStatistics from
        // dividing by zero.
        mileage = runTwoSavedValue - runOneSavedValue;
        if (mileage == 0 || mileage == -1)
            mileage = 500;

        runString = Utils.getStringDistanceFromCm(mileage);

        // Engine on in seconds
        getEngineOnTime(sens);
        getFuelStatistics(sens, attributes);
        getBatteryStatistics(sens, attributes);
    }

    /**
     * For "Motion" the bounds are inclusive. For every other type they are exclusive, so a point
     * logged exactly at the start or end time is skipped and not stamped with this trip.
     */
    private boolean checkIfPointIsInsideGroup(HistoryMovingVehicleV2.Groups grDb, GeoLogMovingVehicleV2 geo) {
        long logTime = geo.getLogTime();

        switch (grDb.getGrType()) {
            case "Motion":
                return logTimeFrom <= logTime && logTime <= logTimeTo;
            default:
                return logTimeFrom < logTime && logTime < logTimeTo;
        }
    }

    private void setIconDirectionAndName(HistoryMovingVehicleV2.Groups grDb,
                                         Context context, int tripColor) {

        // Stop, Stand and None keep a course of 0; only Motion replaces it.
        course = 0;

        switch (grDb.getGrType()) {
            case "Stop":
                this.drawableId = R.drawable.icon_history_trip_traffic_light;
                tripImage= UiUtil.getPerfectThumbBitmap(UiUtil.pointMarkerSize, drawableId, course ,context);
                drawableIdWithCanvas = R.drawable.icon_history_trip_traffic_light_with_canvas;
                titleRes = R.string.history_stop;
                break;
            case "Stand":
                this.drawableId = R.drawable.ab_icon_history_object_parking;
                tripImage= UiUtil.getPerfectThumbBitmap(UiUtil.pointMarkerSize, drawableId, course ,context);
                drawableIdWithCanvas = R.drawable.icon_history_trip_parking_with_canvas;
                titleRes = R.string.history_parking;
                break;
            case "Motion":
                drawableId = R.drawable.ab_icon_history_object_moving;
                drawableIdWithCanvas = R.drawable.icon_history_trip_moving_with_canvas;
                titleRes = R.string.history_trip;


                if (geoPoints.size() != 0) {
                    double lat1 = geoPoints.get(0).getLat();
                    double lng1 = geoPoints.get(0).getLng();
                    double lat2 = geoPoints.get(geoPoints.size() - 1).getLat();
                    double lng2 = geoPoints.get(geoPoints.size() - 1).getLng();
                    // The course is the bearing from the first to the last point taken, not from
                    // the sum of the segments in between. The marker image is then turned by
                    // course - 180 degrees.
                    course = (int) angleFromCoordinate(lat1, lng1, lat2, lng2);
                }
                else {
                    course = 0;
                }
                drawableId = R.drawable.ab_icon_history_object_moving;
                tripImage= UiUtil.getPerfectThumbBitmap(UiUtil.pointMarkerSize, drawableId, course - 180,context);
                break;
            case "None":
                drawableId = R.drawable.nodata3;
                drawableIdWithCanvas = R.drawable.nodata3;
                titleRes = R.string.history_trip;
                tripImage= UiUtil.getPerfectThumbBitmap(UiUtil.pointMarkerSize, drawableId, 0 ,context);
                break;
        }
        // Stored for every type, including types that match no case.
        this.tripColor = tripColor;
    }

    /**
     * Computes the initial great-circle bearing from point 1 to point 2 with the atan2 formula,
     * shifted into the range [0, 360) degrees clockwise from north. Example: (0, 0) to (0, 1)
     * gives y = sin(1°) and x = 0, so atan2 returns 90, which is due east.
     */
    private double angleFromCoordinate(double lat1, double long1, double lat2,
                                       double long2) {

        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);
        double dLon = Math.toRadians(long2 - long1);

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);

        double bearing = Math.atan2(y, x);

        bearing = Math.toDegrees(bearing);
        bearing = (bearing + 360) % 360;

        return bearing;
    }

    /**
     * Sums, for Stop and Stand groups only, the time between consecutive engine-mode records whose
     * values are both non-zero. The result goes into engineOnTimeWhenStanding; it stays 0 when
     * there is no sensor or there are no records.
     */
    private void getEngineOnTime(HistoryArray sens) {
        long engineOnTime = 0;
        engineOnTimeWhenStanding = 0;
        if (Objects.equals(type, "None") || Objects.equals(type, "Motion"))
            return;

        //<editor-fold desc="CHECKS FOR SENSORS EXISTANCE">
        if (sens.engineModeSensor == null) {
            return;
        }
        sens.engineModeSensor.getLogRecords();
        ArrayList<LogRecordsSensorsLogMovingVehicleV2> emsLogs = getLogRecordsForEngineLoad(sens);
        if (emsLogs == null)
            return;
        if (emsLogs.size() == 0)
            return;
        //</editor-fold>

        float prevEmsLogVal = 0;
        long prevEmsLogTime = 0;

        LogRecordsSensorsLogMovingVehicleV2 el;
        for (int iEl = 0; iEl < emsLogs.size(); iEl++) {
            el = emsLogs.get(iEl);
            float eCurrentLogValue = el.getValue();
            long savedLogTime;
            long eCurrentLogTime = el.getLogTime();

            // Время записей вне поездки прижимается к её границам
            if (eCurrentLogTime < logTimeFrom) {
                savedLogTime = logTimeFrom;
            } else if (eCurrentLogTime > logTimeTo) {
                savedLogTime = logTimeTo;
            } else {
                savedLogTime = eCurrentLogTime;
            }

            // The first record only sets the starting point, because prevEmsLogTime is still 0.
            if (prevEmsLogTime > 0) {
                boolean emsJStateOnPrev = prevEmsLogVal != 0;
                boolean emsJStateOnCurr = eCurrentLogValue > 0;
                boolean engineWorksBoth = prevEmsLogVal != 0 && eCurrentLogValue != 0;
                boolean engineOffBoth = prevEmsLogVal == 0 && eCurrentLogValue > 0;
                if (engineWorksBoth) {
                    engineOnTime += (savedLogTime - prevEmsLogTime);
                }

            }
            prevEmsLogVal = el.getValue();
            prevEmsLogTime = savedLogTime;
        }
        engineOnTimeWhenStanding = engineOnTime;
    }

    /**
     * Returns, in this order, the latest engine-mode record before the trip, then every record
     * inside the trip in the sensor list's own order, then the earliest record after the trip. It
     * returns null when there is no sensor, when the sensor has no records, or when all three
     * parts are empty. The edge records let getEngineOnTime know the engine state across the trip
     * boundaries.
     */
    private ArrayList<LogRecordsSensorsLogMovingVehicleV2> getLogRecordsForEngineLoad(HistoryArray sens) {
        ArrayList<LogRecordsSensorsLogMovingVehicleV2> emsLogsForEngineLoad =
                new ArrayList<>();

        if (sens.engineModeSensor == null) {
            return null;
        }

        if (sens.engineModeSensor.getLogRecords().size() == 0) {
            return null;
        }
        ArrayList<LogRecordsSensorsLogMovingVehicleV2> emsLrs =
                sens.engineModeSensor.getLogRecords();
        //<editor-fold desc="LRs Within Trip">
        ArrayList<LogRecordsSensorsLogMovingVehicleV2> emsLRsWithinTrip = new ArrayList<LogRecordsSensorsLogMovingVehicleV2>(emsLrs.stream()
                .filter(log -> log.getLogTime() >= logTimeFrom && log.getLogTime() <= logTimeTo).collect(Collectors.toList()));
        if (emsLRsWithinTrip.size() > 0) {
            Log.i("emsLRsWithinTrip", "emsLRsWithinTrip.size() > 0");
        }
        //</editor-fold>

        //<editor-fold desc=" LRs Before Trip">
        ArrayList<LogRecordsSensorsLogMovingVehicleV2> emsLRsBeforeTrip = new ArrayList<LogRecordsSensorsLogMovingVehicleV2>(emsLrs.stream()
                .filter(log -> log.getLogTime() < logTimeFrom).collect(Collectors.toList()));

        if (emsLRsBeforeTrip.size() > 0) {
            LogRecordsSensorsLogMovingVehicleV2 emsLogEarlierThanLogTimeFrom = emsLRsBeforeTrip.stream().max(new Comparator<LogRecordsSensorsLogMovingVehicleV2>() {
                public int compare(LogRecordsSensorsLogMovingVehicleV2 o1, LogRecordsSensorsLogMovingVehicleV2 o2) {
                    // Math.toIntExact throws ArithmeticException when two log times differ by more
                    // than the int range.
                    return Math.toIntExact(o1.getLogTime() - o2.getLogTime());
                }
            }).get();
            emsLogsForEngineLoad.add(0, emsLogEarlierThanLogTimeFrom);
            emsLogsForEngineLoad.addAll(1, emsLRsWithinTrip);
        }
        else {
            emsLogsForEngineLoad.addAll(0, emsLRsWithinTrip);
        }
        //</editor-fold>

        //<editor-fold desc=" LRs After Trip">
        ArrayList<LogRecordsSensorsLogMovingVehicleV2> emsLRsAfterTrip = new ArrayList<LogRecordsSensorsLogMovingVehicleV2>(emsLrs.stream()
                .filter(log -> log.getLogTime() > logTimeTo).collect(Collectors.toList()));

        if (emsLRsAfterTrip.size() > 0) {
            LogRecordsSensorsLogMovingVehicleV2 emsLogLaterThanLogTimeTo = emsLRsAfterTrip.stream().min(new Comparator<LogRecordsSensorsLogMovingVehicleV2>() {
                public int compare(LogRecordsSensorsLogMovingVehicleV2 o1, LogRecordsSensorsLogMovingVehicleV2 o2) {
                    return Math.toIntExact(o1.getLogTime() - o2.getLogTime());
                }
            }).get();
            emsLogsForEngineLoad.add(emsLogsForEngineLoad.size(), emsLogLaterThanLogTimeTo);
        }
        //</editor-fold>

        return emsLogsForEngineLoad.size() < 1 ? null : emsLogsForEngineLoad;
    }

    private void getBatteryStatistics(HistoryArray sens, Map<String, Attribute> attributes) {
        batteryConsumed = 0F;

        if (Objects.equals(type, "None"))
            return;

        if (sens.batteryLevelSensor == null) {
            return;
        }

        ArrayList<LogRecordsSensorsLogMovingVehicleV2> bLSensLrsWithinTrip = new ArrayList<LogRecordsSensorsLogMovingVehicleV2>(sens.batteryLevelSensor.getLogRecords().stream()
                .filter(log -> log.getLogTime() >= logTimeFrom && log.getLogTime() <= logTimeTo).collect(Collectors.toList()));

        if (bLSensLrsWithinTrip.size() == 0) {
            return;
        }

        // The first value in list order minus the last, so a falling level gives a positive
        // result. Example: 12.6 down to 12.2 gives 0.4.
        batteryConsumed = bLSensLrsWithinTrip.get(0).getValue() - bLSensLrsWithinTrip.get(bLSensLrsWithinTrip.size() - 1).getValue();
    }

    /**
     * Fills the normative fuel figures from the vehicle attributes and, if a fuel sensor exists,
     * the measured figures. Motion groups use the per-100-km norm; Stop and Stand use the per-hour
     * norm. Type None returns after the reset. An attribute value that is neither empty nor
     * numeric makes Float.parseFloat throw NumberFormatException.
     */
    private void getFuelStatistics(HistoryArray sens, Map<String, Attribute> attributes) {
        fuelStartLevel = 0F;
        fuelFinishLevel = 0F;
        fuelUnit = "";
        fuelConsumed = 0f;

        if (Objects.equals(type, "None"))
            return;


        //<editor-fold desc="Normal Statistics">
        float fuelStandartNormPerHundred = 0F;
        float fuelStandartNormPerHour = 0F;

        if (Objects.equals(type, "Motion")) {
            if (attributes.get(Attribute.AttributeType.FuelSpentStandart.name()) != null)
                fuelStandartNormPerHundred = Float.parseFloat(Utils.replaceEmptyAttributeWithZeroValue(attributes.get(Attribute.AttributeType.FuelSpentStandart.name()).getValue()));
            if (fuelStandartNormPerHundred > 0F)
                this.fuelCalculated = ((mileage / 100000F) / 100F) * fuelStandartNormPerHundred;
        }
        else {
            if (attributes.get(Attribute.AttributeType.FuelSpentStandartMH.name()) != null)
                fuelStandartNormPerHour = Float.parseFloat(Utils.replaceEmptyAttributeWithZeroValue(attributes.get(Attribute.AttributeType.FuelSpentStandartMH.name()).getValue()));

            if (fuelStandartNormPerHour > 0F)
                this.fuelCalculatedWhenStand = (engineOnTimeWhenStanding / 3600F) * fuelStandartNormPerHour;
        }

        // Without a fuel sensor, only the normative figures above are set; level, consumption and
        // economy stay at 0.
        if (sens.fuelSensor == null) {
            return;
        }

        //</editor-fold>

        //<editor-fold desc="Gather all fuel lrs within trip time">
        ArrayList<LogRecordsSensorsLogMovingVehicleV2> fuLrsWithinTrip = new ArrayList<LogRecordsSensorsLogMovingVehicleV2>(sens.fuelSensor.getLogRecords().stream()
                .filter(log -> log.getLogTime() >= logTimeFrom && log.getLogTime() <= logTimeTo).collect(Collectors.toList()));

        if (fuLrsWithinTrip.size() == 0) {
            return;
        }
        // Start and finish levels are the first and last in-trip records in list order.
        fuelStartLevel = fuLrsWithinTrip.get(0).getValue();
        fuelFinishLevel = fuLrsWithinTrip.get(fuLrsWithinTrip.size() - 1).getValue();
        fuelUnit = sens.fuelSensor.getUnit();

        // Both sums read the refuels and drains lists filled during the point loop, so they must
        // come after it.
        getRefuelsVolume(sens);
        getDrainsVolume(sens);
        ///</editor-fold>

        if (Objects.equals(type, "Motion")) {
            // Fuel used is the level drop plus fuel added, minus fuel drained. Example: 50 to
            // 38.27 with 20 filled gives 31.73, which the next line rounds to 31.7.
            this.fuelConsumed = fuelStartLevel - fuelFinishLevel + fuelFilled - fuelDrained;

            //<editor-fold desc=" Economy Or Loss ">
            this.fuelConsumed = (float) Math.round(this.fuelConsumed * 10f) / 10f; // round fuelConsumed to first number after dote
            if (attributes.get(Attribute.AttributeType.FuelSpentStandart.name()) != null)
                fuelStandartNormPerHundred = Float.parseFloat(Utils.replaceEmptyAttributeWithZeroValue(attributes.get(Attribute.AttributeType.FuelSpentStandart.name()).getValue()));
            if (fuelConsumed > 0) {
                if (fuelStandartNormPerHundred > 0)
                    this.fuelMoveEconomyOrLoss = fuelCalculated - fuelConsumed;
                // This is litres per 100 km. Example: 31.7 / 250 km * 100 gives 12.68. mileage is
                // at least 500 after the fallback above, so the divisor is never zero.
                this.fuelCalculatedNorma = fuelConsumed / (mileage / 100000F) * 100;
            }
            //</editor-fold>
        }
        else {
            this.fuelConsumedWhenStand = fuelStartLevel - fuelFinishLevel + fuelFilled - fuelDrained;

            //<editor-fold desc=" Economy Or Loss ">
            this.fuelConsumedWhenStand = (float) Math.round(this.fuelConsumedWhenStand * 10f) / 10f; // round fuelConsumed to first number after dote
            if (attributes.get(Attribute.AttributeType.FuelSpentStandartMH.name()) != null)
                fuelStandartNormPerHour = Float.parseFloat(Utils.replaceEmptyAttributeWithZeroValue(attributes.get(Attribute.AttributeType.FuelSpentStandartMH.name()).getValue()));
            else
                fuelStandartNormPerHour = 0;
            // Economy (positive) or loss (negative) is set only when both a norm and a positive
            // consumption exist. The per-hour rate also needs non-zero engine time, to avoid
            // dividing by zero.
            if (fuelStandartNormPerHour > 0 && fuelConsumedWhenStand > 0) {
                this.fuelStandEconomyOrLoss = fuelCalculatedWhenStand - fuelConsumedWhenStand;
                if (engineOnTimeWhenStanding > 0)
                    this.fuelCalculatedNormaWhenStand = fuelConsumedWhenStand / (engineOnTimeWhenStanding / 3600F);
            }
            //</editor-fold>
        }

    }

    /**
     * Adds up the volumes of the refuels attached to this trip; the result is 0 when none are
     * attached.
     */
    private void getRefuelsVolume(HistoryArray sens) {
        fuelFilled = 0;
        if (refuels == null)
            return;
        if (refuels.size() <= 0)
            return;
        for (HistoryRefuelDrain fuelRefuel : refuels) {
            fuelFilled += fuelRefuel.volume;
        }
    }

    /**
     * Adds up the volumes of the drains attached to this trip; the result is 0 when none are
     * attached.
     */
    private void getDrainsVolume(HistoryArray sens) {
        fuelDrained = 0;
        if (drains == null)
            return;
        if (drains.size() <= 0)
            return;

        for (HistoryRefuelDrain fuelDrain : drains) {
            fuelDrained += fuelDrain.volume;
        }
    }

    /**
     * The point's refuel, drain and event ids are indices into the lists of the shared
     * HistoryArray, with -1 meaning none. The local names shadow this trip's fields, so
     * this.refuels and the others are the trip's own lists, while plain refuels and the others are
     * the shared sources.
     */
    private void attachEventsAndFuelChanges(GeoLogMovingVehicleV2 geo, HistoryArray sens) {
        ArrayList<HistoryRefuelDrain> refuels = sens.refuels;
        ArrayList<HistoryRefuelDrain> drains = sens.drains;
        ArrayList<HistoryEvent> events = sens.events;
        if (geo.getRefuelId() != -1)
        {
            this.refuels.add(refuels.get(geo.getRefuelId()));
        }
        if (geo.getDrainId() != -1)
            this.drains.add(drains.get(geo.getDrainId()));
        if (geo.getEventId() != -1)
            this.events.add(events.get(geo.getEventId()));
    }

    /**
     * Like the other getters, it returns null or 0 when the constructor returned early because
     * there were no geo points.
     */
    public int getTitleRes() {
        return titleRes;
    }

    public String getRunString() {
        return runString;
    }

    public String getDurString() {
        return durString;
    }

    public String getTimeIntervalString() {
        return timeIntervalString;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public int getDrawableId() {
        return drawableId;
    }


    /**
     * Returns the internal list itself, so changes made by a caller also change this trip.
     */
    public ArrayList<GeoLogMovingVehicleV2> getGeoPoints() {
        return geoPoints;
    }

    public ArrayList<HistoryRefuelDrain> getRefuels() {
        return refuels;
    }

    public ArrayList<HistoryRefuelDrain> getDrains() {
        return drains;
    }

    public ArrayList<HistoryEvent> getEvents() {
        return events;
    }

    public int getDrawableIdWithCanvas() {
        return drawableIdWithCanvas;
    }

    public String getTimeIntervalWithSecondsString() {
        return timeIntervalWithSecondsString;
    }

    public String getDateTimeIntervalString() {
        return dateTimeIntervalString;
    }
}
