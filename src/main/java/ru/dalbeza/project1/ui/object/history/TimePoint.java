package ru.dalbeza.project1.ui.object.history;

/**
 * класс для описания одной точку графика
 */
public class TimePoint{
    /**
     * Тип значения прочитанное из лога датчика
     */
    private int value;

    /**
     * Тип значения прочитанное из лога датчика (Единица измерения)
     */
    private String unit_value;

    /**
     * Время измерения
     */
    private long timePoint;
    /**
     * Флаг того что точка сгенерирована
     */
    private boolean isEmpty;
    /**
     * Флаг что точка является точкой выбранной поездки
     */
    private boolean isSelectedTrip;
    /**
     * Id поездки к которой принадлежит данная точка
     */
    private int tripId;
    /**
     * Значение точки для отображения
     */
    private String displayValuePoint;
    /**
     * Значение для отображения в координатах по оси Ох (время)
     */
    private float dp_x_graph;
    /**
     * Значение для отображения в координатах по оси Oy
     */
    private float dp_y_graph;

    /**
     * Значение точки с учетом масштабирования по оси x в пикселях
     */
    private float pxValue;

    /**
     * Offset above the baseline in pixels. Drawing subtracts it from graphics_y_start.
     */
    public float getPyValue() {
        return pyValue;
    }

    public void setPyValue(float pyValue) {
        this.pyValue = pyValue;
    }

    /**
     * Значение точки с учетом масштабирования по оси y
     */
    private float pyValue;
    /**
     * Значение dp к которому прмасштабированы все точки графика для отображения на экране устройства
     */
    private float dp;

    public float getDp() {
        return dp;
    }

    public void setDp(float dp) {
        this.dp = dp;
    }

    public long getTimePoint() {
        return timePoint;
    }

    public void setTimePoint(long timePoint) {
        this.timePoint = timePoint;
    }

    public String getDisplayValuePoint() {
        return displayValuePoint;
    }

    public void setDisplayValuePoint(String displayValuePoint) {
        this.displayValuePoint = displayValuePoint;
    }

    public String getUnit_value() {
        return unit_value;
    }

    public void setUnit_value(String unit_value) {
        this.unit_value = unit_value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Whole number only. The speed chart stores speeds here, and on fallback it stores the minimum
     * cut to int.
     */
    public void setValue(int value) {
        this.value = value;
    }

    public float getPxValue() {
        return pxValue;
    }

    public void setPxValue(float pxValue) {
        this.pxValue = pxValue;
    }

    /**
     * Only time, emptiness and dp coordinates are printed; the value, unit and trip flags are left
     * out.
     */
    @Override
    public String toString() {
        return "TimePoint{" +
                "timePoint=" + timePoint +
                ", isEmpty=" + isEmpty +
                ", dp_x_graph=" + dp_x_graph +
                ", dp_y_graph=" + dp_y_graph +
                '}';
    }

    public float getDp_x_graph() {
        return dp_x_graph;
    }

    public void setDp_x_graph(float dp_x_graph) {
        this.dp_x_graph = dp_x_graph;
    }

    public float getDp_y_graph() {
        return dp_y_graph;
    }

    public void setDp_y_graph(float dp_y_graph) {
        this.dp_y_graph = dp_y_graph;
    }

    /**
     * The speed chart shades empty points as gaps and gives them y 0, which is the chart minimum.
     */
    public boolean isEmpty() {
        return isEmpty;
    }

    /**
     * Drawing and value setup both branch on this flag, so set it before prepareArrayForGraphics
     * runs.
     */
    public void setEmpty(boolean empty) {
        isEmpty = empty;
    }

    public boolean isSelectedTrip() {
        return isSelectedTrip;
    }

    public void setSelectedTrip(boolean selectedTrip) {
        isSelectedTrip = selectedTrip;
    }

    public int getTripId() {
        return tripId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }
}
