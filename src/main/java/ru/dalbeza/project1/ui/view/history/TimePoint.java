/*
 * Holds one sample of a history graph: its time and integer value, scaled graph coordinates,
 * on-screen coordinates, the text and unit to show, and the trip it belongs to with empty and
 * selected flags. Each field has a plain getter and setter with no checks, so whoever builds the
 * point must fill in the coordinates; nothing here computes them.
 * UtilHistoryVehicle.getIndexTimePoints binary-searches lists of these by timePoint, so such lists
 * must stay in ascending time order.
 */
package ru.dalbeza.project1.ui.view.history;

public class TimePoint {
    private long timePoint; // время
    private int value;  //текущее целочисленное значение
    private float dp_x_graph;    // текущая X координата масштабированного значения Графика
    private float dp_y_graph;    // текущая Y координата масштабированного значения Графика
    private float dp;
    private float pxValue;   // текущая X координата значения представляет значение для отображения на экране
    private float pyValue;   // текущая Y координата значения представляет значение для отображения на экране
    /**
     * Null until set, so callers that read it before a setter runs must handle null.
     */
    private String displayValuePoint; //  значение для отображения
    /**
     * Defaults to false, so a new point counts as having a value until setEmpty(true) is called.
     */
    private boolean isEmpty;
    /**
     * Defaults to 0 when never set, as does every other numeric field here.
     */
    private int tripId;
    private boolean isSelectedTrip;

    private String unit_value;  // размернось единиц измерения значеня

    public boolean isEmpty() {
        return isEmpty;
    }   // есть ли значеие по времени

    public long getTimePoint() {
        return timePoint;
    }

    public float getDp() {
        return dp;
    }

    public float getPxValue() {
        return pxValue;
    }

    public float getPyValue() {
        return pyValue;
    }

    public int getValue() {
        return value;
    }

    public String getDisplayValuePoint() {
        return displayValuePoint;
    }

    public float getDp_x_graph() {
        return dp_x_graph;
    }

    public float getDp_y_graph() {
        return dp_y_graph;
    }

    public void setPxValue(float pxValue) {
        this.pxValue = pxValue;
    }

    public void setPyValue(float pyValue) {
        this.pyValue = pyValue;
    }

    public void setDp(float dp) {
        this.dp = dp;
    }

    public boolean isSelectedTrip() {
        return isSelectedTrip;
    }

    public void setEmpty(boolean empty) {
        isEmpty = empty;
    }

    public void setTimePoint(long timePoint) {
        this.timePoint = timePoint;
    }

    public void setSelectedTrip(boolean selectedTrip) {
        isSelectedTrip = selectedTrip;
    }

    public void setDisplayValuePoint(String displayValuePoint) {
        this.displayValuePoint = displayValuePoint;
    }

    public void setDp_x_graph(float dp_x_graph) {
        this.dp_x_graph = dp_x_graph;
    }

    public void setDp_y_graph(float dp_y_graph) {
        this.dp_y_graph = dp_y_graph;
    }

    public int getTripId() {
        return tripId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    public String getUnit_value() {
        return unit_value;
    }

    public void setUnit_value(String unit_value) {
        this.unit_value = unit_value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "TimePoint{" +
                "timePoint=" + timePoint +
                ", isEmpty=" + isEmpty +
                ", dp_x_graph=" + dp_x_graph +
                ", dp_y_graph=" + dp_y_graph +
                '}';
    }
}
