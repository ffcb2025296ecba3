/*
 * Builds the processed view of one vehicle history: it resolves timestamped addresses, wraps raw
 * refuels, drains and messages, sorts the position log by time and cross-links each point with the
 * refuel, drain and event attached to it, then builds colored trips and groups them into per-day
 * totals. The constructor fixes the order, because point linking needs the refuel, drain and event
 * lists filled first, and day totals need the trips already sorted by start time. Trips and day
 * totals are handed this object itself, and the public lookups scan the finished lists linearly.
 */
package ru.dalbeza.project1.models.history;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.Attribute;
import ru.dalbeza.project1.util.DateHelper;
import ru.dalbeza.project1.util.Utils;

public class HistoryArray {
    /**
     * Sentinel kept in selectedTrip when no trip is chosen; the constructor starts with it.
     */
    public static final int TRIP_NOT_SELECTED = -99;
    /**
     * Replaced in the constructor by the history's own position list, so sorting and id updates
     * here change that same list.
     */
    public ArrayList<HistoryMovingVehicleV2.GeoLogMovingVehicleV2> geoList = null;
    public ArrayList<HistoryDayTotal> dayTotals = null;
    public ArrayList<HistoryTrip> trips = null;
    public ArrayList<HistoryRefuelDrain> refuels;
    public ArrayList<HistoryRefuelDrain> drains;
    public ArrayList<HistoryEvent> events;
    public HashMap<String, HistoryMovingVehicleV2.SensorsLogMovingVehicleV2> sensors;
    public HistoryMovingVehicleV2.SensorsLogMovingVehicleV2 engineModeSensor;
    public HistoryMovingVehicleV2.SensorsLogMovingVehicleV2 fuelSensor;
    public HistoryMovingVehicleV2.SensorsLogMovingVehicleV2 batteryLevelSensor;

    /**
     * Earliest trip start and latest trip end over all trips, filled by setEdgeDates; both stay
     * null when there are no trips.
     */
    public Calendar minCalendarDate;
    public Calendar maxCalendarDate;
    public JsonObject addresses;
    public ArrayList<HistoryAddress> alAddresses;
    public HistoryTrip currentTrip;
    public int selectedTrip;

    public HistoryArray(Context context, HistoryMovingVehicleV2 history, Map<String, Attribute> attributes) {
        Log.i("HISTORY_TRACKING", "HistoryArray START");
        geoList = new ArrayList<>();
        trips = new ArrayList<>();
        refuels = new ArrayList<>();
        drains = new ArrayList<>();
        events = new ArrayList<>();
        dayTotals = new ArrayList<>();
        alAddresses = new ArrayList<>();
        setAddresses(history);
        selectedTrip = TRIP_NOT_SELECTED;
        geoList = history.logs.positions;
        Log.i("HISTORY_TRACKING", "HistoryArray geoList COUNT = " + geoList.size());
        sensors = history.logs.sensors;
        engineModeSensor = getSensorByCode("Ignition");
        fuelSensor = getSensorByCode("Fuel");
        batteryLevelSensor = getSensorByCode("BatteryLevel");
        // Refuels, drains and events must be filled before the point pass below, which links
        // points to them by list index.
        setRefuels(context, history);
        setDrains(context, history);
        setEvents(context, history);
        addUserFriendlyDataAndAttachToEventsEachPoint(context, history);
        setTrips(context, history, attributes);
        // Must follow setTrips, since day totals are opened while walking the trip list in its
        // sorted order.
        setDayTotals(context, history, attributes);
        Log.i("HISTORY_TRACKING", "HistoryArray FINISH");
    }

    /**
     * Linear search for an exact timestamp match; returns the first matching address, or null when
     * no entry has that time.
     */
    public String getAddressByLogTime(long logTime) {
        for (HistoryAddress ha : alAddresses) {
            if (ha.logTime == logTime) return ha.address;
        }
        return null;
    }

    private void setAddresses(HistoryMovingVehicleV2 history) {
        if (history == null) return;
        // When the history already holds a list, that same list is reused and the new entries are
        // appended to it.
        if (history.alAddresses != null)
            alAddresses = history.alAddresses;

        //GET ALL TIMESTAMPS OF ADDRESS
        JsonObject addressesMappingObject = new Gson().toJsonTree(history.addressesTimes).getAsJsonObject();
        Object[] addressesTimeArray = addressesMappingObject.entrySet().stream().toArray();
        for (int i = 0; i < addressesTimeArray.length; i++){
            // Each Map.Entry prints as key=value; the key is read as the log time and the value as
            // an index into history.addresses, so an entry 1700=2 gives logTime 1700 with
            // history.addresses.get(2).
            String pair = addressesTimeArray[i].toString();
            String[] keyVal = pair.split("=");
            String key = keyVal[0];
            String val = keyVal[1];
            long newLogTime = Long.parseLong(key);
            // Parsed as a float and rounded, so a value printed as 2 or as 2.0 both give index 2.
            int indexInAddresses = Math.round(Float.parseFloat(val));
            String newAddress = history.addresses.get(indexInAddresses);
            HistoryAddress newHistoryAddressObject = new HistoryAddress(newLogTime, newAddress);
            alAddresses.add(newHistoryAddressObject);
        }
        // Stored back so the history carries the merged list.
        history.alAddresses = alAddresses;
    }

    /**
     * Bounds are inclusive at both ends; since trips are sorted by start time, the
     * earliest-starting trip containing the time wins if ranges overlap, and null is returned for
     * times outside every trip.
     */
    public HistoryTrip getTripByLogTime(long logTime) {
        for (int i = 0; i < trips.size(); i++) {
            HistoryTrip trip = trips.get(i);
            if (trip.logTimeFrom <= logTime && logTime <= trip.logTimeTo)
                return trip;
        }

        return null;
    }

    /**
     * Compares calendar day only, through Utils.datesHasEqulaDayPart; returns the first match or
     * null.
     */
    public HistoryDayTotal getDateTotalForDate(Calendar dateOfDay) {
        for (int i = 0; i < dayTotals.size(); i++) {
            HistoryDayTotal historyDayTotal = dayTotals.get(i);

            if (Utils.datesHasEqulaDayPart(historyDayTotal.dateOfDay, dateOfDay)) {
                return historyDayTotal;
            }
        }

        return null;
    }

    /**
     * Finds the day total whose own trip list contains this trip, using that list's contains
     * check; null if none.
     */
    public HistoryDayTotal getDateTotalForTrip(HistoryTrip trip) {
        for (int i = 0; i < dayTotals.size(); i++) {
            HistoryDayTotal historyDayTotal = dayTotals.get(i);

            if (historyDayTotal.trips.contains(trip)) {
                return historyDayTotal;
            }
        }

        return null;
    }

    /**
     * Matches the code against each sensor's getNumber() value, not the map keys; with several
     * matches the first in the map's iteration order wins, and null comes back when there are no
     * sensors or no match.
     */
    private HistoryMovingVehicleV2.SensorsLogMovingVehicleV2 getSensorByCode(String code) {
        if (sensors != null && sensors.size() > 0) {
            Collection<HistoryMovingVehicleV2.SensorsLogMovingVehicleV2> sensorsColection = this.sensors.values();
            //Find requested sensor
            for (HistoryMovingVehicleV2.SensorsLogMovingVehicleV2 s : sensorsColection) {
                if (Objects.equals(s.getNumber(), code)) {
                    return s;
                }
            }
        }

        return null;
    }


    /**
     * Walks the sorted trips and opens a new HistoryDayTotal whenever a trip starts on a different
     * calendar day than the trip that opened the previous total. Example: trips starting Monday
     * 09:00, Monday 14:00 and Tuesday 08:00 give two totals. Every trip also widens the min/max
     * date range.
     */
    private void setDayTotals(Context context, HistoryMovingVehicleV2 history, Map<String, Attribute> attributes) {
        if (trips != null && trips.size() != 0) {
            Calendar lastDate = null;
            for (HistoryTrip trip : trips) {
                setEdgeDates(trip);
                Calendar currentDate = trip.getStartTime();
                if (lastDate == null || !Utils.datesHasEqulaDayPart(currentDate, lastDate)) {
                    dayTotals.add(new HistoryDayTotal(context, this, currentDate, attributes));
                    lastDate = currentDate;
                }
            }
        }
    }

    /**
     * The start comes from the trip's own Calendar, while the end is built from logTimeTo through
     * DateHelper.
     */
    private void setEdgeDates(HistoryTrip trip) {
        Calendar tripStartDate = trip.getStartTime();
        Date tripEndDate = DateHelper.longToDate(trip.logTimeTo);
        Calendar tripEndCalendar = Calendar.getInstance();
        tripEndCalendar.setTime(tripEndDate);

        if (minCalendarDate == null) minCalendarDate = tripStartDate;
        else {
            if (minCalendarDate.getTime().after(tripStartDate.getTime()))
                minCalendarDate = tripStartDate;
        }

        if (maxCalendarDate == null) maxCalendarDate = tripEndCalendar;
        else {
            if (maxCalendarDate.getTime().before(tripEndCalendar.getTime()))
                maxCalendarDate = tripEndCalendar;
        }
    }

    private void setTrips(Context context, HistoryMovingVehicleV2 history, Map<String, Attribute> attributes) {
        // Ten colors used in rotation for motion trips.
        int[] tripColors = new int[]{
                R.color.trip_color_0,
                R.color.trip_color_1,
                R.color.trip_color_2,
                R.color.trip_color_3,
                R.color.trip_color_4,
                R.color.trip_color_5,
                R.color.trip_color_6,
                R.color.trip_color_7,
                R.color.trip_color_8,
                R.color.trip_color_9
        };
        int colorIdCounter = 0;
        if (history.groups != null && history.groups.size() > 0){
            for (int i = 0; i < history.groups.size(); i++){
                HistoryMovingVehicleV2.Groups group = history.groups.get(i);
                if (group != null){
                    //Generate color for trip
                    int colorId;
                    // Only Motion groups take a palette color and advance the counter; other
                    // groups get -1. Example: Motion, Parking, Motion gives colors 0, -1, 1, and
                    // the eleventh Motion group wraps back to color 0.
                    if (group.getGrType().equals("Motion")){
                        colorId = tripColors[colorIdCounter % 10];
                        colorIdCounter++;
                    } else colorId = -1;

                    // The index passed is the group's position in history.groups, counting null
                    // groups that were skipped.
                    this.trips.add(new HistoryTrip(group, i, this, context, colorId, attributes));
                }
            }
        }

        //Sorting trips beginning from the oldest start time
        Collections.sort(trips, new Comparator<HistoryTrip>() {
            @Override
            public int compare(HistoryTrip o1, HistoryTrip o2) {
                // Null trips compare as equal; Collections.sort is stable, so trips with the same
                // start keep group order.
                if (o1 != null && o2 != null) {
                    return Long.compare(o1.logTimeFrom, o2.logTimeFrom);
                } else return 0;
            }
        });
    }

    /**
     * Wraps each raw refuel; a null or empty source leaves the list empty.
     */
    private void setRefuels(Context context, HistoryMovingVehicleV2 history) {
        ArrayList<HistoryMovingVehicleV2.RefuelSensorsLogMovingVehicleV2> refuels = history.logs.refuels;
        if (refuels != null && refuels.size() > 0){
            for(HistoryMovingVehicleV2.RefuelSensorsLogMovingVehicleV2 refuel : refuels){
                this.refuels.add(new HistoryRefuelDrain(refuel, context));
            }
        }
    }

    /**
     * Same as setRefuels, for drains.
     */
    private void setDrains(Context context, HistoryMovingVehicleV2 history) {
        ArrayList<HistoryMovingVehicleV2.RefuelSensorsLogMovingVehicleV2> drains = history.logs.drains;
        if (drains != null && drains.size() > 0){
            for(HistoryMovingVehicleV2.RefuelSensorsLogMovingVehicleV2 drain : drains){
                this.drains.add(new HistoryRefuelDrain(drain, context));
            }
        }
    }

    /**
     * Messages that fail to convert are logged and skipped, so event indices can differ from
     * message indices.
     */
    private void setEvents(Context context, HistoryMovingVehicleV2 history) {
        ArrayList<HistoryMovingVehicleV2.Messages> incomeEvents = history.messages;
        if (incomeEvents != null && incomeEvents.size() > 0){
            for(HistoryMovingVehicleV2.Messages eventData : incomeEvents){
                try {
                    HistoryEvent event = new HistoryEvent(eventData);
                    events.add(event);
                }catch(Exception e){
                    Log.e("PARSING HISTORY EVENTS", e.getMessage());
                }
            }
        }
    }


    /**
     * Sorts points by log time, then in one pass gives each point its index as id, resets its
     * trip, refuel, drain and event ids, formats time, speed and distance text, and offers every
     * point's time and index to each refuel, drain and event, which keep their own chosen point. A
     * second pass writes each item's list index back onto its chosen point.
     */
    private void addUserFriendlyDataAndAttachToEventsEachPoint(Context context, HistoryMovingVehicleV2 history) {
        Collections.sort(geoList, new Comparator<HistoryMovingVehicleV2.GeoLogMovingVehicleV2>() {
            @Override
            public int compare(HistoryMovingVehicleV2.GeoLogMovingVehicleV2 o1, HistoryMovingVehicleV2.GeoLogMovingVehicleV2 o2) {
                // Null points compare as equal; the sort is in place on the history's list.
                if (o1 != null && o2 != null) {
                    return Long.compare(o1.getLogTime(), o2.getLogTime());
                } else return 0;
            }
        });
        //Calculate all data
        long firstRun = -1;
        long lastRun = -1;
        int maxSpeed = 0;
        //Set local data for logs (user-friendly titles)
        for (int i = 0; i < geoList.size(); i++){
            HistoryMovingVehicleV2.GeoLogMovingVehicleV2 currentGeoLog = geoList.get(i);
            long logTime = currentGeoLog.getLogTime();
            int logSpeed = currentGeoLog.getSpeed();
            // A missing odometer reading becomes -1 and is ignored; firstRun holds the first
            // reading seen and lastRun the latest so far.
            long logRun = currentGeoLog.getRun() == null ? -1 : currentGeoLog.getRun();
            if (logRun != -1){
                if (firstRun == -1) firstRun = logRun;
                lastRun = logRun;
            }
            if (logSpeed > maxSpeed) maxSpeed = logSpeed;

            //Set elements that link log to trip/event/refuel/drain
            //### Set ID for position
            currentGeoLog.setPointId(i);
            //### Set ID for Trip
            currentGeoLog.setTripId(-1);

            //### SET TIME AND SPEED
            currentGeoLog.setLogTimeString(DateHelper.formatPointTime(logTime));
            currentGeoLog.setSpeedString(logSpeed + " " + context.getString(R.string.kmph));
            // Distance text is cumulative from the first reading to the latest one so far, not per
            // step. A delta of 0, which includes the case with no reading yet (both -1), or of -1
            // is replaced by 500. Example: readings 1000, none, 1600 give 500, 500 and 600.
            long delta = (lastRun - firstRun);
            if (delta == 0 || delta == -1) delta = 500;
            currentGeoLog.setRunString(Utils.getStringDistanceFromCm(delta));

            //### Set ID for Refuel
            currentGeoLog.setRefuelId(-1);
            // Every item is offered every point, so this pass costs points times items in total.
            for (int idRefuel = 0; idRefuel < refuels.size(); idRefuel++){
                refuels.get(idRefuel).setClosestTimeAndPointId(logTime,i);
            }
            //### Set ID for Drain
            currentGeoLog.setDrainId(-1);
            for (int idRefuel = 0; idRefuel < drains.size(); idRefuel++){
                drains.get(idRefuel).setClosestTimeAndPointId(logTime,i);
            }
            //### Set ID for Event
            currentGeoLog.setEventId(-1);
            for (int idEvent = 0; idEvent < events.size(); idEvent++) {
                events.get(idEvent).setClosestTimeAndPointId(logTime, i);
            }
        }

        //Set ID for geolog for each refuel
        for (int i = 0; i < refuels.size(); i++) {
            HistoryRefuelDrain currentRefuel = refuels.get(i);
            int refuelPointId = currentRefuel.getPointId();
            // -1 means the refuel chose no point; if two refuels choose the same point, the later
            // index overwrites the earlier one.
            if (refuelPointId != -1) {
                geoList.get(refuelPointId).setRefuelId(i);
            }
        }
        //Set ID for geolog for each drain
        for (int i = 0; i < drains.size(); i++) {
            HistoryRefuelDrain currentDrain = drains.get(i);
            int currentDrainPointId = currentDrain.getPointId();
            // Same rule as for refuels: -1 is skipped and a later drain on the same point wins.
            if (currentDrainPointId != -1) {
                geoList.get(currentDrainPointId).setDrainId(i);
            }
        }
        //Set ID for geolog for each event
        for (int i = 0; i < events.size(); i++) {
            HistoryEvent currentEvent = events.get(i);
            int currentEventPointId = currentEvent.getPointId();
            // Same rule again: -1 is skipped and a later event on the same point wins.
            if (currentEventPointId != -1) {
                geoList.get(currentEventPointId).setEventId(i);
            }
        }
    }

}
