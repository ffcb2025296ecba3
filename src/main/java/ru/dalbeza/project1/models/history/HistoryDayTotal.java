/*
 * Builds a one-day summary of vehicle history from the trips in a HistoryArray whose start date
 * matches the given calendar. It merges their points, refuels, drains and events, and sums
 * mileage, durations, top speed and fuel. The constructor's order matters: counters are reset
 * first, the trip pass fills the sums that the fuel and event statistics read, and geopoints are
 * trimmed to the day last. Results are exposed as public fields.
 */
package ru.dalbeza.project1.models.history;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.stream.Collectors;

import ru.dalbeza.project1.models.Attribute;
import ru.dalbeza.project1.util.DateHelper;
import ru.dalbeza.project1.util.Utils;

public class HistoryDayTotal {

    /**
     * initAttribs creates these lists empty, so they are non-null even when no trip matches the
     * date.
     */
    public ArrayList<HistoryTrip> trips;
    public ArrayList<HistoryMovingVehicleV2.GeoLogMovingVehicleV2> geoPoints;
    public ArrayList<HistoryRefuelDrain> refuels;
    public ArrayList<HistoryRefuelDrain> drains;
    public ArrayList<HistoryEvent> events;

    public HistoryMovingVehicleV2.GeoLogMovingVehicleV2 startPoint;
    public HistoryMovingVehicleV2.GeoLogMovingVehicleV2 finishPoint;

    /**
     * Пробег в сантиметрах
     */
    public long mileage;
    /**
     * Lowest start odometer among the day's Motion trips. It stays Long.MAX_VALUE when there are
     * none.
     */
    public long startMileageInSantimeters;
    public long finishMileageInSantimeters;

    /**
     * Assigned only when some trip matches, otherwise null. It holds the caller's own Calendar
     * object, so later changes to that object show here.
     */
    public Calendar dateOfDay;

    public float maxSpeed;

    public int durationMove;
    public int durationStand;
    /**
     * makeFuelStats treats this as seconds when it divides by 3600 to get engine hours.
     */
    public long engineOnTimeWhenStand;

    public float fuelFilled;
    public float fuelDrained;

    public float fuelMoveMeasured;
    public float fuelMoveCalculated;
    /**
     * Calculated minus measured, so a positive value means less fuel was used than the standard
     * allows.
     */
    public float fuelMoveEconomyOrLoss;
    public float fuelNorma;

    public float fuelStandMeasured;
    public float fuelStandCalculated;
    public float fuelStandEconomyOrLoss;
    public float fuelStandNorma;

    public float batteryConsumedMove;
    public float batteryConsumedStand;

    /**
     * Counts FuelPayNotification events; eventsCnt counts all other events.
     */
    public int payFuelCnt;
    public int eventsCnt;

    /**
     * makeFuelStats and makeEventsStats depend on the sums and lists that
     * getAllDataFromTripsForGivenDate fills, so they must run after it.
     */
    public HistoryDayTotal(Context context, HistoryArray history, Calendar calendar, Map<String, Attribute> attributesMap) {
        initAttribs();
        getAllDataFromTripsForGivenDate(history, calendar);
        makeFuelStats(attributesMap);
        makeEventsStats();
        cleanGeopointsArray(calendar);
    }

    /**
     * Удаляем все точки, которые относятся к другим дням
     */
    private void cleanGeopointsArray(Calendar calendar) {
        Calendar startDayCalendar = Calendar.getInstance();
        startDayCalendar.setTime(calendar.getTime());
        startDayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        startDayCalendar.set(Calendar.MINUTE, 0);
        startDayCalendar.set(Calendar.SECOND, 0);
        startDayCalendar.add(Calendar.DATE, 0);
        // Midnight of the given day, divided by 1000 to give Unix seconds, the unit the filter
        // compares getLogTime against.
        long startDayTime = startDayCalendar.getTime().getTime() / 1000;

        Calendar finishDayCalendar = Calendar.getInstance();
        finishDayCalendar.setTime(startDayCalendar.getTime());
        finishDayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        finishDayCalendar.set(Calendar.MINUTE, 0);
        finishDayCalendar.set(Calendar.SECOND, 0);
        // Next midnight, which is the exclusive upper bound. A point logged exactly at next
        // midnight is dropped.
        finishDayCalendar.add(Calendar.DATE, 1);

        long finishDayTime = finishDayCalendar.getTime().getTime() / 1000;

        // Trips are matched by their start date, so points of a trip running past midnight are
        // removed here.
        geoPoints = (ArrayList<HistoryMovingVehicleV2.GeoLogMovingVehicleV2>)geoPoints.stream().filter(t -> {
            if(t.getLogTime() >= startDayTime && t.getLogTime() < finishDayTime) {
                return true;
            } else {
                return false;
            }
        }).collect(Collectors.toList());
    }

    private void initAttribs() {
        trips = new ArrayList<>();
        geoPoints = new ArrayList<>();
        refuels = new ArrayList<>();
        drains = new ArrayList<>();
        events = new ArrayList<>();

        durationMove = 0;
        durationStand = 0;

        startMileageInSantimeters = Long.MAX_VALUE;
        finishMileageInSantimeters = 0;
    }

    private void getAllDataFromTripsForGivenDate(HistoryArray history, Calendar calendar) {
        for(HistoryTrip trip : history.trips) {
            if(DateHelper.compareDatesByDDMMYY(trip.getStartTime().getTime(), calendar.getTime())) {
                dateOfDay = calendar;
                trips.add(trip);
                geoPoints.addAll(trip.geoPoints);
                refuels.addAll(trip.refuels);
                drains.addAll(trip.drains);
                events.addAll(trip.events);

                // Top speed is taken only from Motion trips.
                if(trip.type.equals("Motion") && maxSpeed < trip.maxSpeed) {
                    maxSpeed = trip.maxSpeed;
                }

                if(trip.type.equals("Motion")) {
                    mileage = mileage + trip.mileage;
                    if(trip.startMileageInSantimeters < startMileageInSantimeters) {
                        startMileageInSantimeters = trip.startMileageInSantimeters;
                    }
                    // Uses >= and starts from 0, so this keeps the largest finish odometer among
                    // Motion trips.
                    if(trip.finishMileageInSantimeters >= finishMileageInSantimeters) {
                        finishMileageInSantimeters = trip.finishMileageInSantimeters;
                    }
                }

                if(trip.type.equals("Motion")) {
                    durationMove += trip.duration;
                } else {
                    // Every trip type other than Motion counts as standing.
                    durationStand += trip.duration;
                }

                if(trip.type.equals("Motion")) {
                    fuelMoveMeasured += trip.fuelConsumed;
                    batteryConsumedMove += trip.batteryConsumed;
                } else {
                    fuelStandMeasured += trip.fuelConsumedWhenStand;
                    batteryConsumedStand += trip.batteryConsumed;
                }

                if(!trip.type.equals("Motion")) {
                    engineOnTimeWhenStand += trip.engineOnTimeWhenStanding;
                }

                // Filled and drained volumes are summed from trips of every type.
                fuelFilled += trip.fuelFilled;
                fuelDrained += trip.fuelDrained;
            }
        }
    }

    private void makeFuelStats(Map<String, Attribute> attributesMap) {
        float fuelSpentStandart = 0;
        // A missing attribute leaves the standard at 0, which skips the calculated and economy
        // values. A non-numeric value makes parseFloat throw, and the constructor fails.
        if(attributesMap.get(Attribute.AttributeType.FuelSpentStandart.name()) != null) {
            fuelSpentStandart = Float.parseFloat(Utils.replaceEmptyAttributeWithZeroValue(attributesMap.get(Attribute.AttributeType.FuelSpentStandart.name()).getValue()));
        }
        if(fuelSpentStandart > 0) {
            // Centimetres to kilometres. For example, 25,000,000 cm is 250 km, and with a standard
            // of 12 per 100 km the calculated fuel is 250 / 100 * 12 = 30.
            float kilometers = (float)mileage / (float)100000;
            fuelMoveCalculated = kilometers / 100 * fuelSpentStandart;
        }
        if(fuelMoveMeasured > 0.0f) {
            if(fuelSpentStandart > 0)
                fuelMoveEconomyOrLoss = fuelMoveCalculated - fuelMoveMeasured;
            // Measured fuel per 100 km. For example, 27 measured over 250 km gives 10.8. It is 0
            // when mileage is 0, which avoids dividing by zero.
            fuelNorma = mileage > 0 ? (fuelMoveMeasured / ((float)mileage / (float)100000)) * 100.0f : 0.0f;
        }

        float fuelSpentStandartMH = 0.0f;
        if(attributesMap.get(Attribute.AttributeType.FuelSpentStandartMH.name()) != null) {
            fuelSpentStandartMH = Float.parseFloat(Utils.replaceEmptyAttributeWithZeroValue(attributesMap.get(Attribute.AttributeType.FuelSpentStandartMH.name()).getValue()));
        }
        if(fuelSpentStandartMH > 0) {
            // Engine-on seconds converted to hours and multiplied by the hourly standard. For
            // example, 5400 s at 2 per hour gives 3.
            fuelStandCalculated = ((float)engineOnTimeWhenStand / (float) 3600) * fuelSpentStandartMH;

            if(fuelStandMeasured > 0) {
                fuelStandEconomyOrLoss = fuelStandCalculated - fuelStandMeasured;
                if(engineOnTimeWhenStand > 0)
                    fuelStandNorma = fuelStandMeasured / ((float)engineOnTimeWhenStand / (float)3600);
            }
        }
    }

    private void makeEventsStats() {
        ArrayList<HistoryEvent> payFuelEvents = (ArrayList<HistoryEvent>)events
                .stream()
                .filter(t -> t.getType().equals("FuelPayNotification"))
                .collect(Collectors.toList());
        payFuelCnt = payFuelEvents.size();
        // payFuelCnt is subtracted so that fuel-payment notifications are not counted twice.
        eventsCnt = (events != null ? events.size() : 0) - payFuelCnt;
    }

}
