/*
 * Holds one chart's points with its time span, value bounds and sensor title. The speed chart sets
 * min and max while scanning speeds, subtracts the start time from each point's time to get its x
 * position, and edits the points in place through getPoints.
 */
package ru.dalbeza.project1.ui.object.history;

import java.util.ArrayList;

/**
 * Класс для хранения точек времени для графика
 */
public class TimePoints {
    /**
     * Коллекция точек времени для графика
     */
    private ArrayList<TimePoint> points;
    /**
     * Время начала графика
     */
    private long startTime;
    /**
     * Время окончания графика
     */
    private long stopTime;
    /**
     * Мах значение для графика
     */
    private long max;
    /**
     * mIn значение для графика
     */
    private long min;
    /**
     * Нименование датчика
     */
    private  String nameSensors;

    public TimePoints() {
        points=new ArrayList<TimePoint>();
    }

    public String getNameSensors() {
        return nameSensors;
    }

    public void setNameSensors(String nameSensors) {
        this.nameSensors = nameSensors;
    }

    public long getStartTime() {
        return startTime;
    }
    public void setStartTime(long startTime) {

        this.startTime = startTime;
    }
    public long getStopTime() {
        return stopTime;
    }
    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }
    public ArrayList<TimePoint> getPoints() {
        // Returns the live list, not a copy, so changing a point or the list changes what the
        // chart draws.
        return points;
    }
    public void setPoints(ArrayList<TimePoint> points) {
        this.points = points;
    }

    public long getMax() {
        return max;
    }

    public void setMax(long max) {
        // The speed chart stores a truncated value here, so 12.7 km/h is kept as 12.
        this.max = max;
    }

    public long getMin() {
        return min;
    }

    public void setMin(long min) {
        this.min = min;
    }
}
