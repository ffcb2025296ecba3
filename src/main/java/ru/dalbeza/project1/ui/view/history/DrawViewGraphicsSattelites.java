/*
 * Draws the number of GPS satellites over the requested period as a step graph. The constructor
 * sizes the graph for a tablet or a phone and sets up the time scale and axes. It then runs three
 * preparation passes in order: getMinMaxValue finds the satellite range, and
 * prepareArrayForGraphics gives each time point its satellite count or the range minimum. Last,
 * prepareArrayForDrawing turns times and counts into pixel offsets and compresses the point list
 * to the screen width. onDraw then paints the axes, labels and steps from those precomputed
 * offsets, shading empty stretches and selected trips.
 */
package ru.dalbeza.project1.ui.view.history;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.HistoryMovingVehicle;
import ru.dalbeza.project1.ui.UIConstantsVariables;

public class DrawViewGraphicsSattelites extends DrawViewGraphicsBase{

    private Context context;
    /**
     * Holds the GPS log entries from the vehicle history. prepareArrayForGraphics reads them by
     * time lookup, and getMinMaxValue scans them for the range.
     */
    ArrayList<HistoryMovingVehicle.GpsLogMovingVehicle> gpsLogMovingVehicles;

    public DrawViewGraphicsSattelites(Context context, HistoryMovingVehicle historyMovingVehicle, String dateFrom, String dateTo, DrawViewGraphicsBase.HistoryProgressSet historyProgressSet, boolean defaultDayOrNight) {
        super(context, historyMovingVehicle, dateFrom, dateTo, historyProgressSet, defaultDayOrNight);
        isDigital = false;
        setSizeAndTypeScreen(screenSizeWidth, screenSizeHight);
        setStartXY_Graphics();
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        setTimeScala(getPeriodRequest(dateFrom, dateTo));
        timePointsStandards = new ArrayList<TimePoint>();
        createXY_Graphics();
        this.context = context;
        this.gpsLogMovingVehicles = historyMovingVehicle.log.gps;
        getPeriodRequest(dateFrom, dateTo);
        // The order below matters. The log must be set before the passes that read it, the range
        // must exist before points fall back to its minimum, and values must be set before they
        // are scaled to pixels.
        getMinMaxValue();
        prepareArrayForGraphics();
        prepareArrayForDrawing();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(historyMovingVehicle != null) {
            drawXY_Graphics(canvas);
            // The title text is looked up from resources on every draw, through the stored
            // context.
            titleGraphics = context.getResources().getString(R.string.satellites);
            drawMinMaxValueOnAxis(canvas);
            setTitleGraphics(titleGraphics, canvas);
            drawSatellitesGraphics(canvas);
            // The axes are drawn a second time, after the steps, so the filled rectangles for
            // empty stretches and selected trips do not cover them.
            drawXY_Graphics(canvas);
            drawMarkerLineTextMessage(canvas);
        }
    }

    @Override
    protected void setSizeAndTypeScreen(int widthGraphics, int heightGraphics) {
        // определяем тип устройства
        Resources res = getResources();
        // The isTablet resource flag picks the sizing. The choice is also written to the static
        // UIConstantsVariables.TYPE_SCREEN_MOBILE_DEVICES, which is shared with every reader of
        // that field.
        boolean isTablet = res.getBoolean(R.bool.isTablet);
        if (isTablet) {
            UIConstantsVariables.TYPE_SCREEN_MOBILE_DEVICES = 1;
            typeDevice = 1;
            this.widthGraphics = widthGraphics;
            // The graph height is a fraction of the given height: for 1120 px, a tablet gets 350
            // px and a phone, divided by 3.5, gets 320 px.
            heightsGraphics = (int)(heightGraphics / 3.2);
        } else {
            UIConstantsVariables.TYPE_SCREEN_MOBILE_DEVICES = 0;
            typeDevice = 0;
            this.widthGraphics = widthGraphics;
            heightsGraphics = (int)(heightGraphics / 3.5);
        }

        // вычисляем размер графика экрана
        dp_widthGraphics = (int)(this.widthGraphics / dp_screen);
        dp_heightsGraphics = (int)(heightsGraphics / dp_screen);

        // вычисляем нужную ширину графика на экране в dp
        if(dp_widthGraphics < work_zone_graphic){
            dp_widthGraphics = work_zone_graphic;
        }
    }

    private void drawSatellitesGraphics( Canvas canvas) {

        // Walks consecutive point pairs; each pair is one step of the graph.
        for (int i = 0; i < timePoints.getPoints().size() - 1; i++) {

            TimePoint start = timePoints.getPoints().get(i);
            TimePoint end = timePoints.getPoints().get(i + 1);
            // Screen y is the baseline minus the point height because canvas y grows downward.
            // With graphics_y_start at 400 and a point height of 60, the step sits at y 340.
            Float start_x_coordinate = graphics_x_start + start.getPxValue();
            Float start_y_coordinate = graphics_y_start - start.getPyValue();
            Float end_x_coordinate = graphics_x_start + end.getPxValue();
            Float end_y_coordinate = graphics_y_start - end.getPyValue();

            boolean selectedTrip = false;
            // A pair counts as part of a selected trip only when both ends are selected; its whole
            // column is then shaded.
            if(start.isSelectedTrip() && end.isSelectedTrip()){
                selectedTrip = true;
            }
            // A segment that starts left of the axis is clipped to it, and a segment that also
            // ends there is skipped entirely.
            if (start_x_coordinate <= graphics_x_start) {
                start_x_coordinate = graphics_x_start;
            }
            if (end_x_coordinate <= graphics_x_start) {
                end_x_coordinate = graphics_x_start;
                continue;
            }
            if (!timePoints.getPoints().get(i).isEmpty()) {

                if (selectedTrip) {
                    canvas.drawRect(start_x_coordinate, graphics_y_end, end_x_coordinate, graphics_y_start, pSelectedTrip);
                }
                // A step is a horizontal line at the start value, followed by a vertical line to
                // the end value.
                canvas.drawLine(start_x_coordinate, start_y_coordinate, end_x_coordinate, start_y_coordinate, pLineGraphics);
                canvas.drawLine(end_x_coordinate, start_y_coordinate, end_x_coordinate, end_y_coordinate, pLineGraphics);
                if(i + 2 < timePoints.getPoints().size()) {
                    // If the next two points are more than one x period apart, the step is closed
                    // with a line down to the baseline, so the graph does not hang over the gap.
                    boolean emptyNextNextPoint = Math.abs(timePoints.getPoints().get(i + 2).getTimePoint() - timePoints.getPoints().get(i + 1).getTimePoint()) > getPeiodTimeX();
                    if (emptyNextNextPoint) {
                        canvas.drawLine(end_x_coordinate, end_y_coordinate, end_x_coordinate, graphics_y_start, pLineGraphics);
                    }
                }
            } else {

                Paint p;
                if(selectedTrip){
                    p = pSelectedTrip;
                }
                else {
                    p = pEmptySpaceGraphic;
                }
                // An empty point fills the full column height with the empty-space paint, or with
                // the selected-trip paint when the pair is selected.
                canvas.drawRect(start_x_coordinate, graphics_y_end, end_x_coordinate, graphics_y_start, p);
                // the next point is covered by the empty space rectangle
                i++;
            }
        }

        //draw last point
        TimePoint start = timePoints.getPoints().get(timePoints.getPoints().size()-2);
        // The final pair is always drawn as a plain step, whether it is empty or selected. This
        // needs at least two points, since index size-2 must exist.
        TimePoint end = timePoints.getPoints().get(timePoints.getPoints().size()-1);
        Float start_x_coordinate = graphics_x_start + start.getPxValue();
        Float start_y_coordinate = graphics_y_start - start.getPyValue();
        Float end_x_coordinate = graphics_x_start + end.getPxValue();
        Float end_y_coordinate = graphics_y_start - end.getPyValue();

        canvas.drawLine(start_x_coordinate, start_y_coordinate, end_x_coordinate, start_y_coordinate, pLineGraphics);
        canvas.drawLine(end_x_coordinate, start_y_coordinate, end_x_coordinate, end_y_coordinate, pLineGraphics);
    }

    @Override
    protected void prepareArrayForGraphics() {
        for (int i = 0; i < timePoints.getPoints().size(); i++) {
            if(!timePoints.getPoints().get( i).isEmpty()){
                // A non-empty point takes the satellite count of the log entry that the time
                // lookup returns. An index of 0 or below, or a count of 0 or less, falls back to
                // the range minimum, as empty points do.
                int index = UtilHistoryVehicle.getIndexArrayLogsGpsSatteliteList( timePoints.getPoints().get( i).getTimePoint(), this.gpsLogMovingVehicles);
                if(index > 0){
                    int sattelitesValue = this.gpsLogMovingVehicles.get(index).getSatellites();
                    if(sattelitesValue > 0) {
                        timePoints.getPoints().get(i).setValue(this.gpsLogMovingVehicles.get(index).getSatellites());
                        timePoints.getPoints().get(i).setDisplayValuePoint("" + this.gpsLogMovingVehicles.get( index).getSatellites());
                    }
                    else{
                        timePoints.getPoints().get(i).setValue(sensorValueMin.intValue());
                        // "" + sensorValueMin formats the Float, so a minimum of 4 is displayed as
                        // "4.0" while the stored value is 4.
                        timePoints.getPoints().get(i).setDisplayValuePoint( "" + sensorValueMin);
                    }
                }
                else {
                    timePoints.getPoints().get(i).setValue(sensorValueMin.intValue());
                    timePoints.getPoints().get(i).setDisplayValuePoint( "" + sensorValueMin);
                }
            }
            else {
                timePoints.getPoints().get(i).setValue(sensorValueMin.intValue());
                timePoints.getPoints().get(i).setDisplayValuePoint( "" + sensorValueMin);
            }
            // Every point gets the units label, including fallback and empty points.
            timePoints.getPoints().get(i).setUnit_value(getResources().getString(R.string.units));
        }
    }

    @Override
    protected void prepareArrayForDrawing() {
        // The y scale maps the satellite range onto the span between start_coordinate_y and
        // end_coordinate_y.
        maxValueY = end_coordinate_y;
        minValueY = start_coordinate_y;
        lengthY = minValueY - maxValueY;
        if((sensorValueMax - sensorValueMin) != 0) {
            // deltaY is the span per satellite. A span of 200 over a range of 4 to 12 gives 25, so
            // a count of 8 sits 100 above the baseline before the dp_screen factor is applied.
            deltaY = lengthY / (sensorValueMax - sensorValueMin);
        }
        else{
            // When every log entry has the same count the range is zero, so the full span is used
            // as the scale instead of dividing by zero.
            deltaY = lengthY;
        }

        for (int i = 0; i < timePoints.getPoints().size(); i++) {
            // The x offset counts whole periods since the start time. A start of 1000, a point at
            // 1600 and a period of 60 give 10, which is then multiplied by dp_screen for pixels.
            // Points before the start are clamped to 0.
            int lengthXLocal = (int) ((Long.valueOf(timePoints.getPoints().get(i).getTimePoint()) - timePoints.getStartTime()) / getPeiodTimeX());
            if (lengthXLocal < 0){
                lengthXLocal = 0;
            }

            timePoints.getPoints().get(i).setDp_x_graph((lengthXLocal));
            timePoints.getPoints().get(i).setPxValue(lengthXLocal * dp_screen);
            // Empty points sit on the baseline, and drawing shades their columns instead of
            // drawing a step.
            if(timePoints.getPoints().get(i).isEmpty()){
                timePoints.getPoints().get(i).setDp_y_graph( (float) 0);
                timePoints.getPoints().get(i).setPyValue( (float ) 0);
            }
            else {
                timePoints.getPoints().get(i).setDp_y_graph((float) (timePoints.getPoints().get(i).getValue() - sensorValueMin) * deltaY);
                timePoints.getPoints().get(i).setPyValue((float) (timePoints.getPoints().get(i).getDp_y_graph() * dp_screen));
            }
        }

        // Compress array for timePoints array and timePointsStandards array
        timePointsStandards = (ArrayList<TimePoint>) timePoints.getPoints().clone();
        // timePointsStandards keeps a shallow copy of the full list, sharing the same TimePoint
        // objects. The copy is taken before zipGraphicsArrrayByWidth reduces the points to
        // dp_screenSizeWidth.
        zipGraphicsArrrayByWidth(dp_screenSizeWidth);

    }

    @Override
    protected void getMinMaxValue(){
        // Scans every log entry for the smallest and largest satellite count: counts of 7, 4 and
        // 11 give a range of 4 to 11.
        if(this.gpsLogMovingVehicles != null && this.gpsLogMovingVehicles.size() > 0){
            sensorValueMin = (float)gpsLogMovingVehicles.get(0).getSatellites();
            sensorValueMax = (float)gpsLogMovingVehicles.get(0).getSatellites();
            for (int j = 0; j < this.gpsLogMovingVehicles.size(); j++) {
                if (sensorValueMin > this.gpsLogMovingVehicles.get(j).getSatellites()) {
                    sensorValueMin = (float)this.gpsLogMovingVehicles.get(j).getSatellites();
                }
                if (sensorValueMax < this.gpsLogMovingVehicles.get(j).getSatellites()) {
                    sensorValueMax = (float)this.gpsLogMovingVehicles.get(j).getSatellites();
                }
            }
        }
        else {
            // With no log entries the range is 0 to 1, which keeps it non-zero for deltaY.
            sensorValueMin = (float) 0.0;
            sensorValueMax = (float) 1;
        }
    }
}
