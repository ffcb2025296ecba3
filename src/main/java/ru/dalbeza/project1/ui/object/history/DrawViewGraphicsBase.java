/*
 * Draws the common frame of a scrollable time-series chart for a vehicle's history and handles its
 * touch input. The data series is left to subclasses through the abstract prepare, min/max and
 * screen-size hooks. The constructor turns the positions and interruptions of a
 * HistoryMovingVehicleV2 into a time-sorted TimePoints list, in which empty points mark gaps and
 * pad the requested interval, and it reads the screen size and density. setStartXY_Graphics lays
 * out the plot in dp, createXY_Graphics converts that layout to px, and the draw helpers use those
 * px bounds. A drag is reported to the HistoryProgressSet listener while moveGraphics shifts every
 * point's px offset and clamps both ends; a tap selects the nearest point and reports its position
 * index and time through the same listener.
 */
package ru.dalbeza.project1.ui.object.history;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.history.HistoryMovingVehicleV2;
import ru.dalbeza.project1.util.DateHelper;

/**
 * Subclasses implement the four abstract hooks; this class owns the time axis, the px bounds of
 * the plot, the marker and the touch handling.
 */
public abstract class DrawViewGraphicsBase extends View {

    protected String dateFrom, dateTo;

    /**
     * Screen size in px from the default display, set by setScreenSizeAndDensity;
     * createXY_Graphics does nothing while either value is zero, and moveGraphics clamps the end
     * of the chart against half the width.
     */
    protected int screenSizeHight;
    protected int screenSizeWidth;
    protected ArrayList<HistoryMovingVehicleV2.LogRecordsSensorsLogMovingVehicleV2> logRecordsSensorsLogMovingVehicleList;
    protected HistoryMovingVehicleV2.SensorsLogMovingVehicleV2 sensorsLogMovingVehicle;

    private Context context;


    /**
     * When true, the grid and the axis labels show only two levels, off at the baseline and on one
     * step above it, instead of five steps.
     */
    protected boolean isDigital = false;
    /**
     * Sizes in dp; the draw code multiplies them by dp_screen, while setStartXY_Graphics adds
     * textSize straight to dp coordinates.
     */
    int textSize = 18, textSizeAxis = 11;

    protected Float dp_screenSizeWidth, dp_screenSizeHight;
    /**
     * Plot area size in dp, read by setStartXY_Graphics to compute the layout.
     */
    protected int dp_widthGraphics, dp_heightsGraphics;

    protected int widthGraphics,heightsGraphics;

    /**
     * createXY_Graphics computes the px bounds only for the values 0 and 1.
     */
    protected int typeDevice;

    protected Paint pXY;
    protected Paint pTitleGraphics;
    protected Paint pLineGraphics;
    protected Paint pSelectedTrip;
    protected Paint pEmptySpaceGraphic;
    protected Paint pAuxialryLineGrapic;
    protected Paint pAuxialryHelpLineGrapic;
    protected Paint pMarker;
    protected Paint pMiddleLine;
    protected Paint pTextMarker;

    protected Paint pRectMarker, pWhiteColor;
    /**
     * Number of grid divisions between the baseline and the top; it also splits the sensor range
     * into label steps.
     */
    int stepCount = 5;
    /**
     * Pixel height of one grid step, set by createXY_Graphics.
     */
    protected float stepAuxialryLine;

    protected Float minValueY, maxValueY;
    protected float dp_screen;

    protected int fillColor;

    protected ArrayList<HistoryMovingVehicleV2.GeoLogMovingVehicleV2> geoLogMovingVehicles;

    /**
     * Start and end of the requested interval in seconds, taken from the logs; they are seconds
     * because point times are multiplied by 1000 before becoming a Date.
     */
    private long logTimeFrom, logTimeTo;
    /**
     * Seconds covered by one chart point: minutesPerPoint times 60.
     */
    private int periodTimeX;
    private long periodTimeValue;
    /**
     * Index into timePoints found by setStepLine; moveGraphics re-selects this point after each
     * shift, and a negative value skips that step.
     */
    int index;
    protected int stepLine;

    /**
     * All chart points sorted by time; each carries its own px and dp x offset from the plot's
     * left edge, and drags and zooming rewrite those offsets in place.
     */
    protected TimePoints timePoints;
    /**
     * List that changeBackZipGrapicsArray copies back into timePoints; it must be set before that
     * call.
     */
    ArrayList<TimePoint> timePointsStandards;
    protected ArrayList<HistoryMovingVehicleV2.GeoLogMovingVehicleV2> gpsLogMovingVehicles;

    HistoryProgressSet historyProgressSet;

    /**
     * Point under the marker; setCurrentTimePoint also pushes its time text to the listener.
     */
    TimePoint currentTimePoint;
    /**
     * Scratch reference reused while building points in setTimePoints.
     */
    TimePoint timePoint;

    protected String titleGraphics;

    /**
     * Minutes that one point covers; setTimeScala picks 1, 2 or 5. During construction it is still
     * the default 1, so periodTimeX starts at 60 seconds.
     */
    protected int minutesPerPoint = 1;

    protected int work_zone_graphic = 12 * 60;

    /**
     * The constructor divides each ratio by dp_screen; k_leftBorder reaches the layout only
     * through k_bottomStartText, because leftBorder is a fixed 30 dp converted to px.
     */
    private final Float k_leftBorder = 0.125f,
            k_rightBorder = 1f/15,
            k_topBorder = 2f/5,
            k_bottomBorder = 1f/6,
            k_topStartText = 2f/11,
            k_bottomStartText = k_leftBorder,
            k_leftTitleIndentation = 1f/12;

    /**
     * Derived from the ratios above. leftBorder is in px and the others are density-scaled ratios;
     * at density 2, for example, topBorder is 0.4 / 2 = 0.2.
     */
    protected Float  leftBorder, rightBorder, topBorder, bottomBorder,
            topStartText,  bottomStartText,
             leftTitleIndentation; //отступ от края слева

    protected HistoryMovingVehicleV2 historyMovingVehicle;

    //отступ в единицах dp
    int bottomMargin = 2;


    //Интерактивность

    float xActionDown;
    /**
     * mX is the last finger x in px; the coordinate and length values are the plot layout in dp
     * from setStartXY_Graphics.
     */
    Float mX, start_coordinate_x, start_coordinate_y, end_coordinate_x,  end_coordinate_y,
            lengthCoordinateX, lengthCoordinateY;

    /**
     * True from a touch down until the finger drags; only while it is true does lifting the finger
     * select a point.
     */
    private boolean touchEventKey = false;

    /**
     * Plot bounds in px: y_start is the baseline at the bottom and y_end is the top, so higher
     * values are drawn by subtracting from y_start.
     */
    Float graphics_x_start, graphics_x_end,
            graphics_y_start, graphics_y_end, lengthY, deltaY;

    /**
     * Range printed on the value axis; drawMinMaxValueOnAxis draws nothing while either value is
     * null.
     */
    Float sensorValueMin, sensorValueMax;

    private int stepCountPeriod; // количество точек
    /**
     * Builds the time points and reads the screen metrics before creating the paints;
     * backGroundAll picks the translucent app colour instead of white for the background.
     */
    public DrawViewGraphicsBase(Context context, HistoryMovingVehicleV2 historyMovingVehicle,String dateFrom, String dateTo,
                                HistoryProgressSet historyProgressSet,boolean backGroundAll) {
        super(context);
        this.context = context;
        this.historyProgressSet = historyProgressSet;

        // With no vehicle or no logs the constructor stops here, leaving the time points, the
        // screen sizes, dp_screen and every Paint unset.
        if(historyMovingVehicle == null) return;

        if(historyMovingVehicle.logs == null) return;

        gpsLogMovingVehicles = historyMovingVehicle.logs.positions;

        // Both fields refer to the same position list; no copy is made.
        geoLogMovingVehicles = gpsLogMovingVehicles;

        // Must follow the assignment of context and historyProgressSet above, because it selects
        // the first point and reports that point's time through the listener.
        setTimePoints(historyMovingVehicle);

        setScreenSizeAndDensity();

        leftBorder = 30 * dp_screen;
        rightBorder = k_rightBorder / dp_screen;
        topBorder = k_topBorder / dp_screen;
        bottomBorder = k_bottomBorder/ dp_screen;
        topStartText = k_topStartText/ dp_screen;
        bottomStartText = k_bottomStartText/ dp_screen;
        leftTitleIndentation = k_leftTitleIndentation/ dp_screen;

        this.historyMovingVehicle = historyMovingVehicle;

        pXY = new Paint();
        pXY.setColor(ContextCompat.getColor(context, R.color.app_color));
        pXY.setStrokeWidth(5);

        pTitleGraphics = new Paint();
        pTitleGraphics.setColor(ContextCompat.getColor(context, R.color.app_color));
        pTitleGraphics.setStrokeWidth(5);

        pLineGraphics = new Paint();
        pLineGraphics.setColor(ContextCompat.getColor(context, R.color.app_color));
        pLineGraphics.setStrokeWidth(5);

        pSelectedTrip = new Paint();
        pSelectedTrip.setColor(ContextCompat.getColor(context,R.color.red_transparent));

        pEmptySpaceGraphic = new Paint();
        pEmptySpaceGraphic.setColor(ContextCompat.getColor(context, R.color.grey_pin_color));

        pAuxialryLineGrapic = new Paint();
        pAuxialryLineGrapic.setColor(ContextCompat.getColor(context, R.color.grey_pin_color));
        pAuxialryLineGrapic.setStrokeWidth(3);

        pAuxialryHelpLineGrapic = new Paint();
        pAuxialryHelpLineGrapic.setColor(ContextCompat.getColor(context, R.color.grey_pin_color));
        pAuxialryHelpLineGrapic.setStrokeWidth(3);

        pMarker = new Paint();
        pMarker.setColor(ContextCompat.getColor(context,R.color.battery_yellow));
        pMarker.setStrokeWidth(4);

        pMiddleLine = new Paint();
        pMiddleLine.setColor(ContextCompat.getColor(context, R.color.geozone_green));
        pMiddleLine.setStrokeWidth(5);

        pTextMarker = new Paint();
        pTextMarker.setColor(ContextCompat.getColor(context,R.color.black));
        pTextMarker.setStrokeWidth(2);
        pTextMarker.setTextSize(12);

        pRectMarker = new Paint();
        pRectMarker.setStyle(Paint.Style.STROKE);
        pRectMarker.setColor(ContextCompat.getColor(context, R.color.black));
        pRectMarker.setStrokeWidth(3);

        pWhiteColor = new Paint();
        pWhiteColor.setStyle(Paint.Style.FILL);
        pWhiteColor.setColor(ContextCompat.getColor(context, R.color.battery_yellow));
        pWhiteColor.setStrokeWidth(4);

        // Painted over the whole view before anything else in onDraw.
        fillColor = ContextCompat.getColor(context,backGroundAll?R.color.app_color_transparent
                :R.color.white);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clears the view to fillColor; subclasses draw the chart on top after calling this.
        super.onDraw(canvas);
        canvas.drawColor(fillColor);
    }

    /**
     * For a selected point right of the left edge, it draws a vertical marker 1 dp right of that
     * point, a horizontal marker at the point's value height above the baseline, and the value
     * box. A point at px 0, or no point at all, parks the marker at the left edge along the
     * baseline and draws no box.
     */
    protected void drawMarkerLineTextMessage(Canvas canvas) {
        if (currentTimePoint != null && currentTimePoint.getPxValue() > 0) {
            canvas.drawLine(graphics_x_start + currentTimePoint.getPxValue() + 1 * dp_screen, graphics_y_start,
                    graphics_x_start + currentTimePoint.getPxValue() + 1 * dp_screen, graphics_y_end, pMarker);
            canvas.drawLine(graphics_x_start, graphics_y_start - currentTimePoint.getPyValue(), graphics_x_end,
                    graphics_y_start - currentTimePoint.getPyValue(), pMarker);
            drawValueOnMarker(graphics_x_start + currentTimePoint.getPxValue(), currentTimePoint.getTimePoint(),
                    Integer.toString(currentTimePoint.getValue()),canvas);
        } else {
            canvas.drawLine(graphics_x_start + 1 * dp_screen, graphics_y_start,
                    graphics_x_start + 1 * dp_screen, graphics_y_end, pMarker);
            canvas.drawLine(graphics_x_start, graphics_y_start, graphics_x_end,
                    graphics_y_start, pMarker);
        }
    }


    /**
     * Looks up the log time of the position at stepLine among the time points and selects the
     * match; stepLine must be a valid index into geoLogMovingVehicles, or ArrayList.get throws.
     */
    public void setStepLine(int stepLine){
        this.stepLine = stepLine;
        index = UtilHistoryVehicle.getIndexTimePoints(geoLogMovingVehicles.get(stepLine).getLogTime(), timePoints.getPoints());
        if(index >= 0){
            setCurrentTimePoint(timePoints.getPoints().get(index));
            invalidate();
        }
    }

    protected abstract void prepareArrayForGraphics();

    protected abstract void prepareArrayForDrawing();

    protected void createXY_Graphics() {

        // Converts the dp layout from setStartXY_Graphics to px, so that method must run first.
        // Example at density 2: start_coordinate_y 180 and end_coordinate_y 63 give 360 and 126
        // px, and a grid step of (360 − 126) / 5 = 46.8 px.
        if (screenSizeWidth > 0 && screenSizeHight > 0) {
            if (typeDevice == 0 || typeDevice == 1) {
                graphics_x_start = start_coordinate_x * dp_screen;
                graphics_x_end = (start_coordinate_x + lengthCoordinateX) * dp_screen;
                graphics_y_start = (start_coordinate_y) * dp_screen;
                graphics_y_end = (end_coordinate_y) * dp_screen;

                stepAuxialryLine = (graphics_y_start - graphics_y_end) / stepCount;
            }
        }
    }

    //Нарисовать вспомогательные линии
    protected void drawXY_Graphics(Canvas canvas) {
        // Analog mode draws six lines, from the baseline at step 0 to the top at step 5, which
        // equals graphics_y_end; digital mode draws only the off and on levels.
        if (!isDigital) {
            canvas.drawLine(graphics_x_start, graphics_y_start - stepAuxialryLine * 0, graphics_x_end,
                    graphics_y_start - stepAuxialryLine * 0, pAuxialryHelpLineGrapic);

            canvas.drawLine(graphics_x_start, graphics_y_start - stepAuxialryLine * 1, graphics_x_end,
                    graphics_y_start - stepAuxialryLine * 1, pAuxialryHelpLineGrapic);

            canvas.drawLine(graphics_x_start, graphics_y_start - stepAuxialryLine * 2, graphics_x_end,
                    graphics_y_start - stepAuxialryLine * 2, pAuxialryHelpLineGrapic);

            canvas.drawLine(graphics_x_start, graphics_y_start - stepAuxialryLine * 3, graphics_x_end,
                    graphics_y_start - stepAuxialryLine * 3, pAuxialryHelpLineGrapic);

            canvas.drawLine(graphics_x_start, graphics_y_start - stepAuxialryLine * 4, graphics_x_end,
                    graphics_y_start - stepAuxialryLine * 4, pAuxialryHelpLineGrapic);

            canvas.drawLine(graphics_x_start, graphics_y_start - stepAuxialryLine * 5, graphics_x_end,
                    graphics_y_start - stepAuxialryLine * 5, pAuxialryHelpLineGrapic);
        } else {
            canvas.drawLine(graphics_x_start, graphics_y_start - stepAuxialryLine * 0, graphics_x_end,
                    graphics_y_start - stepAuxialryLine * 0, pAuxialryHelpLineGrapic);

            canvas.drawLine(graphics_x_start, graphics_y_start - stepAuxialryLine * 1, graphics_x_end,
                    graphics_y_start - stepAuxialryLine * 1, pAuxialryHelpLineGrapic);
        }

    }

    protected abstract void setSizeAndTypeScreen(int width, int height);

    @Override
    public void invalidate() {
        super.invalidate();

    }

    //нарисовать заголовок c названием графика
    protected void setTitleGraphics(String titleGraphics, Canvas canvas) {
        // The text baseline sits at heightsGraphics × topStartText plus one text height minus
        // bottomMargin. At density 2 and heightsGraphics 400 that is 400 × (2/11) / 2 + 36 − 4 ≈
        // 68.4 px, with the text 10 dp from the left.
        pTitleGraphics.setTextAlign(Paint.Align.LEFT);
        pTitleGraphics.setTextSize(textSize * dp_screen);
        canvas.drawText(titleGraphics, 10 * dp_screen,
                heightsGraphics * topStartText + textSize * dp_screen-bottomMargin*dp_screen, pTitleGraphics);
    }

    protected abstract void getMinMaxValue();


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xActionDown = x;
                startTouch(x, y);

                break;

            case MotionEvent.ACTION_MOVE:
                if(Math.abs(event.getX() - xActionDown) < 25){
                    startTouch(x, y);
                }else{
                    moveTouch(x);

                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                upTouch();
                break;
        }
        return true;
    }

    /**
     * Records where a tap would select and marks the gesture as a tap until moveTouch clears the
     * mark.
     */
    protected void startTouch(float x, float y) {
        mX = x;
        touchEventKey = true;
    }

    protected void moveTouch(float x) {
        // Ignores jitter under 5 px. Clearing touchEventKey stops the lift from selecting a point
        // after a drag. mX then follows the finger, so each move applies only its own distance.
        if(Math.abs(x - (float)mX) < 5){
            return;
        }

        touchEventKey = false;

        // The listener receives the new and the previous x; moveTouch itself changes no point, and
        // shifting the chart is left to moveGraphics.
        historyProgressSet.setMovingGraphics(x,mX);

        mX = x;
    }

    //при двигании пальцем передвигаем на некотрое расстояние
    //уменьшить просто начало т. е. переместить левую границу
    public void moveGraphics(Float x,Float mX) {

        // Stores the caller's previous x, then shifts every point by x − mX px and by the same
        // distance in dp. A drag from 300 to 100, for example, moves every point 200 px left.
        this.mX = mX;

        if(timePoints.getPoints() == null) return;

        if(timePoints.getPoints().size() <= 0) return;

        float delta_x = x - mX;

        for (int i = 0; i < timePoints.getPoints().size(); i++) {
            timePoints.getPoints().get(i).setPxValue(
                    timePoints.getPoints().get(i).getPxValue() +delta_x );
            //тут дублирование, так как dp_x_graph и pxValue одно и то же значение
            timePoints.getPoints().get(i).setDp_x_graph(
                    timePoints.getPoints().get(i).getDp_x_graph()  + delta_x/dp_screen);
        }
        //Перестрахуемся
        if((float)timePoints.getPoints().get(0).getPxValue() >= 0){
            // The first point may not sit right of the plot's left edge: a first px of 30 after
            // the shift moves every point back by 30, so the chart starts exactly at the edge.
            float delta = timePoints.getPoints().get(0).getPxValue();
            for (int i = 0; i < timePoints.getPoints().size(); i++) {
                timePoints.getPoints().get(i).setPxValue(
                        timePoints.getPoints().get(i).getPxValue() -delta );
                //тут дублирование, так как dp_x_graph и pxValue одно и то же значение
                timePoints.getPoints().get(i).setDp_x_graph(
                        timePoints.getPoints().get(i).getDp_x_graph()  - delta/dp_screen);
            }
        }

        // Px offsets are relative to graphics_x_start, but this test compares them with half the
        // screen width. Example: with width 1080 and graphics_x_start 100, a last px of 500 is at
        // most 540, so delta is 40 and every point moves by 40 − 100 = −60. The last point ends at
        // px 440, which is screen x 540.
        if((float)timePoints.getPoints().get(timePoints.getPoints().size()-1).getPxValue() <= screenSizeWidth/2){
            //при движении в левую сторону конец графика не должен уходить левее середины экрана
            float delta = screenSizeWidth/2 - timePoints.getPoints().get(timePoints.getPoints().size()-1).getPxValue();
            for (int i = 0; i < timePoints.getPoints().size(); i++) {
                timePoints.getPoints().get(i).setPxValue(
                        timePoints.getPoints().get(i).getPxValue() + (delta - graphics_x_start));
                //тут дублирование, так как dp_x_graph и pxValue одно и то же значение
                timePoints.getPoints().get(i).setDp_x_graph(
                        timePoints.getPoints().get(i).getDp_x_graph()  + (delta - graphics_x_start)/dp_screen);
            }
        }



        // index comes from setStepLine; re-selecting that point refreshes the time text after the
        // shift.
        if(index < 0){
            return;
        }
        setCurrentTimePoint(timePoints.getPoints().get(index));

    }

    /**
     * Shifts the chart so the current point lands at screen x width/2 − 10 dp. At density 2, with
     * width 1080, graphics_x_start 100 and px 900, moveGraphics gets x 520 and mX 1000 and moves
     * every point 480 px left, subject to its end clamps.
     */
    public void centerGraphic(int width){

        if(currentTimePoint == null) return;

        moveGraphics(width/2.0f - 10*dp_screen,graphics_x_start + currentTimePoint.getPxValue());
    }

    //генерация события
    protected void upTouch() {
        // Only a gesture that never turned into a drag selects a point.
        if(touchEventKey){
            touchEventMethod(mX);
        }
    }

    /**
     * Selects the point nearest the tap by px and shows its time. For a point with data it also
     * finds the matching entry in the position list and reports that index as progress; empty
     * points update the time text but never the progress.
     */
    private void touchEventMethod(Float mX) {

        if(timePoints == null) return;

        int index = binarySearchByPxInTimePointsPointReturnEmpty(mX);

        setCurrentTimePoint(timePoints.getPoints().get(index));

        if(index >= 0){


            //найти в geoLogMovingVehicles время времени timePoints.getPoints().get(index).getTimePoint()
            if(!timePoints.getPoints().get(index).isEmpty()) {
                int i = UtilHistoryVehicle.getIndexArrayLogsGeoListReturnMiddle(
                        timePoints.getPoints().get(index).getTimePoint(), geoLogMovingVehicles);
                if(i >= 0){
                    historyProgressSet.setHistoryProgress(i);
                }
            }
        }

    }

    protected void drawMinMaxValueOnAxis(Canvas canvas){

        // Labels are centred 30 dp from the left, each moved textSizeAxis/2 dp below its grid
        // line; that is integer division, so 11 / 2 = 5.
        if(sensorValueMax == null || sensorValueMin == null) {
            return;
        }

        pTextMarker.setTextAlign(Paint.Align.CENTER);
        pTextMarker.setTextSize(textSizeAxis * dp_screen);

        float axis_x = 10*3 * dp_screen;

        if(!isDigital) {

            // Labels longer than five characters keep only their last three characters after an
            // ellipsis, so 123456 becomes ...456; intValue truncates toward zero.
            String str = Integer.toString(sensorValueMax.intValue());

            if (str.length() > 5) {
                str = "..." + str.substring(str.length() - 3);
            }

            canvas.drawText(str, axis_x, graphics_y_end + textSizeAxis / 2 * dp_screen, pTextMarker);

            str = Integer.toString(sensorValueMin.intValue());

            if (str.length() > 5) {
                str = "..." + str.substring(str.length() - 3);
            }

            canvas.drawText(str, axis_x, graphics_y_start + textSizeAxis / 2 * dp_screen, pTextMarker);

            if (sensorValueMax != null && sensorValueMin != null) {
                // The four inner labels sit on grid steps 1 to 4. With min 0 and max 100 the step
                // is 20, and they read 20, 40, 60 and 80.
                Float step = (sensorValueMax - sensorValueMin) / stepCount;

                str = Integer.toString(((Float) (sensorValueMin + step)).intValue());

                if (str.length() > 5) {
                    str = "..." + str.substring(str.length() - 3);
                }

                canvas.drawText(str, axis_x, graphics_y_start + textSizeAxis / 2 * dp_screen - stepAuxialryLine * 1, pTextMarker);

                str = Integer.toString(((Float) (sensorValueMin + step * 2)).intValue());
                if (str.length() > 5) {
                    str = "..." + str.substring(str.length() - 3);
                }
                canvas.drawText(str, axis_x, graphics_y_start + textSizeAxis / 2 * dp_screen - stepAuxialryLine * 2, pTextMarker);

                str = Integer.toString(((Float) (sensorValueMin + step * 3)).intValue());
                if (str.length() > 5) {
                    str = "..." + str.substring(str.length() - 3);
                }
                canvas.drawText(str, axis_x, graphics_y_start + textSizeAxis / 2 * dp_screen - stepAuxialryLine * 3, pTextMarker);

                str = Integer.toString(((Float) (sensorValueMin + step * 4)).intValue());

                if (str.length() > 5) {
                    str = "..." + str.substring(str.length() - 3);
                }

                canvas.drawText(str, axis_x, graphics_y_start + textSizeAxis / 2 * dp_screen - stepAuxialryLine * 4, pTextMarker);
            }
        }else{
            // Digital mode prints on at the first grid step and off at the baseline, matching the
            // two lines from drawXY_Graphics.
            String str = context.getResources().getString(R.string.on);
            canvas.drawText(str, axis_x, graphics_y_start + textSizeAxis / 2 * dp_screen
                    - stepAuxialryLine * 1, pTextMarker);

            str = context.getResources().getString(R.string.off);

            canvas.drawText(str, axis_x, graphics_y_start + textSizeAxis / 2 * dp_screen, pTextMarker);

        }

    }

    /**
     * Binary search on the integer part of each point's px against the tap x minus
     * graphics_x_start, so the points must be sorted by px. An exact match returns its index;
     * otherwise the last probed index is returned, which is next to the insertion spot but not
     * always the nearest. For px 0, 10, 20, 30 and value 14 it probes 1, then 2, and returns 2. It
     * returns -1 only for a null or empty list.
     */
    protected int binarySearchByPxInTimePointsPoints(float value_x){

        int min = 0, max, mid = 0;

        if(timePoints.getPoints() == null) return -1;

        if(timePoints.getPoints().size() <= 0) return -1;

        max = timePoints.getPoints().size() - 1;

        mid = max/2;

        // value_x is truncated to whole pixels so that it compares like the truncated px values.
        value_x = (int) (value_x - graphics_x_start);//вычитаем отступ экрана

        while(min <= max)
        {
            mid = (min + max) / 2;
            if(Float.valueOf(timePoints.getPoints().get(mid).getPxValue()).intValue() < value_x){
                min = mid + 1;
            }
            else if(Float.valueOf(timePoints.getPoints().get(mid).getPxValue()).intValue() > value_x){
                max = mid - 1;
            }
            else{
                return mid;
            }
        }

        return mid;
    }

    //поиск точки в массиве timePoints.getPoints(), даже если точка пустая, все равно вернем номер пустой точки
    protected int binarySearchByPxInTimePointsPointReturnEmpty(float value_x){

        // Same search and same result as the method above; neither skips empty points, so the
        // returned index may belong to an empty gap point.
        int min = 0, max, mid = 0;

        if(timePoints.getPoints() == null) return -1;

        if(timePoints.getPoints().size() <= 0) return -1;


        max = timePoints.getPoints().size() - 1;

        mid = max/2;

        value_x = (int) (value_x - graphics_x_start);//вычитаем отступ экрана

        while(min <= max)
        {
            mid = (min + max) / 2;
            if(Float.valueOf(timePoints.getPoints().get(mid).getPxValue()).intValue() < value_x){
                min = mid + 1;
            }
            else if(Float.valueOf(timePoints.getPoints().get(mid).getPxValue()).intValue() > value_x){
                max = mid - 1;
            }
            else{
                return mid;
            }
        }
        return mid;

    }

    protected int binarySearchByTime(long value_x){

        // Exact binary search on time that relies on the time order from setTimePoints. It returns
        // -1 when no point has this time, including for an empty list; the list itself must not be
        // null.
        int min = 0, max, mid = 0;

        max = timePoints.getPoints().size() - 1;

        while(min <= max)
        {
            mid = (min + max) / 2;
            if(timePoints.getPoints().get(mid).getTimePoint() < value_x){
                min = mid + 1;
            }
            else if(timePoints.getPoints().get(mid).getTimePoint() > value_x){
                max = mid - 1;
            }
            else{
                return mid;
            }
        }
        return -1;

    }

    protected void setTimeScala(Double period) {

        // Maps a period in days to minutes per point: up to 1 day gives 1, above 1 and up to 3
        // gives 2, and above 3 gives 5. The new value affects periodTimeX only when setTimePoints
        // runs again.
        if(period <= 1){
            minutesPerPoint = 1;
        }else if(period > 1 && period <= 3){
            minutesPerPoint = 2;
        }else if(period > 3){
            minutesPerPoint = 5;
        }

    }

    protected void setScreenSizeAndDensity() {

        // Screen size comes from the default display in px, density comes from the system
        // resources, and the dp sizes are the px sizes divided by that density.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        int height = size.y;

        screenSizeHight = height;

        screenSizeWidth = width;

        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        // Density is kept unrounded, like the dp sizes below, so 1080 px at 2.625 is about 411.4 dp.
        dp_screen = Resources.getSystem().getDisplayMetrics().density;

        Float dp_screenSizeWidth = Float.valueOf(width) / (Float) Resources.getSystem().getDisplayMetrics().density;
        Float dp_screenSizeHight = Float.valueOf(height) / (Float) Resources.getSystem().getDisplayMetrics().density;

        this.dp_screenSizeWidth = dp_screenSizeWidth;
        this.dp_screenSizeHight = dp_screenSizeHight;
    }

    protected void setStartXY_Graphics() {
        //формула определения размеров отступа, тот который мы указываем в координатах

        float indentTopValue = dp_heightsGraphics * topBorder;
        float indentTop;
        // Lays out the plot in dp from dp_widthGraphics and dp_heightsGraphics, which must be set
        // first. The raw top indent snaps into buckets: under 15 gives 14, under 25 gives 24,
        // under 55 gives 45, and anything else, including zero or negative, gives 55.
        if(indentTopValue > 0 && indentTopValue < 15){
            indentTop = 14;
        }else if(indentTopValue >= 15 && indentTopValue < 25){
            indentTop = 24;
        }else if(indentTopValue >= 25 && indentTopValue < 55){
            indentTop = 45;
        }else{
            indentTop = 55;
        }

        float indentBottomValue = dp_heightsGraphics * bottomBorder;
        float indentBottom = indentBottomValue;
        // The bottom indent is 10 dp for a raw value under 10, and 20 dp otherwise.
        if(indentBottomValue < 10){
            indentBottom = 10;
        }else if(indentBottomValue >= 10){
            indentBottom = 20;
        }

        // The plot starts 50 dp from the left; the right margin is the width times rightBorder,
        // and the x length is what remains.
        start_coordinate_x = 50.0f;

        end_coordinate_x = dp_widthGraphics * rightBorder;
        lengthCoordinateX = dp_widthGraphics - (start_coordinate_x + end_coordinate_x);

        // Example at density 2 and a dp height of 200: the raw top indent 200 × 0.2 = 40 snaps to
        // 45, and the raw bottom ≈ 16.7 becomes 20. The top is then at 18 + 45 = 63 dp, the
        // baseline at 180 dp, and lengthCoordinateY is 200 − 63 − 45 = 92.
        end_coordinate_y = textSize + indentTop;
        start_coordinate_y = dp_heightsGraphics - indentBottom;
        lengthCoordinateY = dp_heightsGraphics - end_coordinate_y - indentTop;

    }

    //Получаем период запроса в днях
    protected double getPeriodRequest(String dateFrom, String dateTo) {

        double period = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        Date d1 = null;
        Date d2 = null;

        try {
            // Both strings must match dd.MM.yyyy HH:mm:ss; on a parse failure the trace is printed
            // and the period stays 0, which setTimeScala maps to 1 minute.
            d1 = sdf.parse(dateFrom);
            d2 = sdf.parse(dateTo);

            long diff = d2.getTime() - d1.getTime();

            // The long division counts only whole days: 1 January 00:00 to 2 January 12:00 is
            // 129600000 ms and gives 1, not 1.5.
            period = diff / 1000 / 60 / 60 / 24;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return period;

    }

    protected void drawValueOnMarker(Float px,Long value_time,String value,Canvas canvas){

        Date date = new Date(value_time * 1000L);
        DateHelper.formatLongDate(date);

        // Reads the unit from currentTimePoint, so a current point must be set;
        // drawMarkerLineTextMessage checks that before calling.
        value += " " +currentTimePoint.getUnit_value();

        int len = value.trim().length();

        Rect bounds = new Rect();
        Rect boundsRect = new Rect();

        // The box starts 10 dp right of px and grows 12 dp per character of the trimmed text; from
        // 5 characters on, its right edge loses 8 dp. For example, "12 V" has length 4, so the box
        // runs from px + 10 dp to px + 64 dp, and from 3 dp to 30 dp below graphics_y_end.
        if(len < 5){

            bounds.set((int)(px + 10 * dp_screen), (int)(graphics_y_end + 1 *  dp_screen + 2 * dp_screen),
                    (int)(px + 16 * dp_screen + len * 12 * dp_screen),
                    (int)(graphics_y_end + 30*dp_screen));

            boundsRect.set((int)(px + 10 * dp_screen), (int)(graphics_y_end + 1 *  dp_screen + 2 * dp_screen),
                     (int)(px + 16 * dp_screen + len * 12 * dp_screen),
                    (int)(graphics_y_end + 30*dp_screen));

        }else{

            bounds.set((int)(px + 10 * dp_screen), (int)(graphics_y_end + 1 *  dp_screen + 2 * dp_screen),
                    (int)(px + 8 * dp_screen + len * 12 * dp_screen),
                    (int)(graphics_y_end + 30*dp_screen));

            boundsRect.set((int)(px + 10 * dp_screen), (int)(graphics_y_end + 1 *  dp_screen + 2 * dp_screen),
                    (int)(px + 8 * dp_screen + len * 12 * dp_screen),
                    (int)(graphics_y_end + 30*dp_screen));

        }

        // The box is filled with pWhiteColor, which the constructor sets to battery_yellow, and
        // then outlined in black; the text uses textSize, not textSizeAxis.
        canvas.drawRect(bounds, pWhiteColor);


        canvas.drawRect(boundsRect, pRectMarker);

        pTextMarker.setTextAlign(Paint.Align.LEFT);
        pTextMarker.setTextSize(textSize * dp_screen);

        canvas.drawText(value, px + 15 * dp_screen,
                graphics_y_end + 25 * dp_screen,
                pTextMarker);

    }

    /**
     * Определяем, по каким временным промежуткам будет строиться график
     */
    public void setTimePoints(HistoryMovingVehicleV2 historyMovingVehicle) {
        // Each position becomes a data point with its time and trip id. Each interruption becomes
        // two empty points, one at its start and one at its last second, so a start of 1000 with
        // duration 300 gives 1000 and 1299. All points are then merged and sorted by time.
        timePoints = new TimePoints();
        ArrayList<TimePoint> timePointsPositions = new ArrayList<>();
        ArrayList<TimePoint> timePointsEmpty = new ArrayList<>();
        ArrayList<TimePoint> timePointsAll = new ArrayList<>();

        if(historyMovingVehicle.logs.positions != null && historyMovingVehicle.logs.positions.size() > 0) {
            for(int i = 0;i < historyMovingVehicle.logs.positions.size();i++){
                timePoint = new TimePoint();
                timePoint.setTimePoint(historyMovingVehicle.logs.positions.get(i).getLogTime());
                timePoint.setEmpty(false);
                timePoint.setSelectedTrip(false);
                timePoint.setTripId(historyMovingVehicle.logs.positions.get(i).getTripId());

                timePointsPositions.add(timePoint);
            }
        }

        //пустые точки

        if(historyMovingVehicle.logs.interruptions != null && historyMovingVehicle.logs.interruptions.size() > 0) {
            for(int i = 0;i < historyMovingVehicle.logs.interruptions.size();i++){
                timePoint = new TimePoint();
                timePoint.setTimePoint(historyMovingVehicle.logs.interruptions.get(i).getLogTime());
                timePoint.setEmpty(true);
                timePointsEmpty.add(timePoint);

                timePoint = new TimePoint();
                timePoint.setTimePoint(historyMovingVehicle.logs.interruptions.get(i).getLogTime() +
                        historyMovingVehicle.logs.interruptions.get(i).getDuration()-1);
                timePoint.setEmpty(true);
                timePointsEmpty.add(timePoint);
            }
        }

        timePointsAll.addAll(timePointsPositions);

        timePointsAll.addAll(timePointsEmpty);

        // Collections.sort is stable, so when a position and an interruption share a second the
        // position stays first; comparing with < and > avoids the overflow that subtracting two
        // longs into an int could cause.
        Collections.sort(timePointsAll, new Comparator<TimePoint>() {
            @Override
            public int compare(TimePoint o1, TimePoint o2) {
                return o1.getTimePoint() < o2.getTimePoint() ? -1 :
                        o1.getTimePoint() > o2.getTimePoint() ? 1 : 0;
            }
        });

        // Reads minutesPerPoint and sets logTimeFrom and logTimeTo, which the padding below needs.
        setIntervalBetweenStartStop(historyMovingVehicle);

        timePoints.setStartTime(logTimeFrom);
        timePoints.setStopTime(logTimeTo);

        // With no position or interruption only the padding points remain. Empty padding points at
        // logTimeFrom and logTimeTo make the point list span the whole requested interval.
        if(timePointsAll.isEmpty() || timePointsAll.get(0).getTimePoint() > logTimeFrom){//выставляем неактивную точку в начало
            timePoint = new TimePoint();
            timePoint.setTimePoint(logTimeFrom);
            timePoint.setEmpty(true);
            timePointsAll.add(0,timePoint);
        }

        // The list cannot be empty here, because the previous block adds a start point whenever it
        // is.
        if(timePointsAll.get(timePointsAll.size()-1).getTimePoint() < logTimeTo){
            timePoint = new TimePoint();
            timePoint.setTimePoint(logTimeTo);
            timePoint.setEmpty(true);
            timePointsAll.add(timePoint);
        }

        //заполняем данные

        timePoints.setPoints(timePointsAll);

        if(timePoints.getPoints().size() > 0) {
            // Selecting the first point reports its time to the listener, so historyProgressSet
            // must already be set.
            setCurrentTimePoint(timePoints.getPoints().get(0));
        }

    }

    /**
     * Marks every point whose trip id equals tripId and clears the mark on all other points, so
     * only one trip is highlighted at a time.
     */
    public void setSelectedTrip(int tripId){
        if(timePoints == null){
            return;
        }

        ArrayList<TimePoint> points = timePoints.getPoints();
        if(points == null || points.size() == 0){
            return;
        }

        for(TimePoint timePoint:points){
            timePoint.setSelectedTrip(timePoint.getTripId() == tripId );
        }

    }

    /**
     * Divides every point's x offset in px and in dp by coefficient, so 2 halves all spacing; the
     * coefficient must be nonzero.
     */
    protected void zipGraphicsArrrayByCoefficient(float coefficient){

        for(int i = 0;i < timePoints.getPoints().size();i++){
            timePoints.getPoints().get(i).setDp_x_graph(timePoints.getPoints().get(i).getDp_x_graph() /coefficient);
            timePoints.getPoints().get(i).setPxValue(timePoints.getPoints().get(i).getPxValue() /coefficient);
        }

    }

    protected void changeBackZipGrapicsArray(){
        // ArrayList.clone is shallow, so timePoints then shares the same TimePoint objects with
        // timePointsStandards, and later shifts or zooms change both lists.
        timePoints.setPoints((ArrayList<TimePoint>)timePointsStandards.clone());
    }

    //уменьшаем графики по ширине
    protected void zipGraphicsArrrayByWidth(float sizeX){
        sizeX *= dp_screen;


        if(stepCountPeriod > 0){
            float k;
            if(stepCountPeriod < sizeX){
                k = 1;
            }else{
                k = stepCountPeriod/sizeX;
            }
            zipGraphicsArrrayByCoefficient(k);
        }

    }

    //нужно знать между временем начала и концом какой период
    private void setIntervalBetweenStartStop(HistoryMovingVehicleV2 historyMovingVehicle) {
        logTimeFrom = historyMovingVehicle.logs.logTimeFrom;
        logTimeTo = historyMovingVehicle.logs.logTimeTo;
        periodTimeX = minutesPerPoint * 60;

        // The point count rounds up: 3600 s at 60 s per point gives 60, and 3601 s gives 61.
        // periodTimeValue keeps the raw length in seconds.
        stepCountPeriod = (int)Math.ceil((double)(periodTimeValue = logTimeTo - logTimeFrom) / periodTimeX);

    }

    protected int getPeiodTimeX(){
        return periodTimeX;
    }

    protected void setHistoryMovingVehicle(HistoryMovingVehicleV2 historyMovingVehicle) {
        this.historyMovingVehicle = historyMovingVehicle;
    }

    /**
     * Stores the point and sends its time text to the listener. A data point gets its own
     * formatted time and an empty point gets the gap it belongs to; the text is sent only when the
     * point's time is found in the list.
     */
    protected void setCurrentTimePoint(TimePoint currentTimePoint) {

        this.currentTimePoint = currentTimePoint;

        if(currentTimePoint != null) {

            int selected_time_index = UtilHistoryVehicle.getIndexTimePoints(currentTimePoint.getTimePoint(),
                    timePoints.getPoints());

            if (selected_time_index >= 0) {
                String time = "";

                // A gap is measured from the empty point before this one, or else to the empty
                // point after it; since interruptions add empty points in pairs, either end finds
                // its partner. At index 0 neither side is tried, and the empty text is still sent.
                if (this.currentTimePoint.isEmpty()) {
                    //если точка пустая, найдем период пустоты
                    if ((selected_time_index - 1) >= 0 &&  selected_time_index < timePoints.getPoints().size()) {
                        if (timePoints.getPoints().get(selected_time_index - 1).isEmpty()) {
                            // The resource string receives the gap's start and its length, which
                            // DateHelper splits into hours and minutes.
                            time = context.getResources().getString(R.string.time_period_empty_data_graphic,
                                    DateHelper.formatPeriodTimeEmptyDate(timePoints.getPoints().get(selected_time_index - 1).getTimePoint()),
                                    DateHelper.formatPeriodTimeEmptyDateHH(timePoints.getPoints().get(selected_time_index).getTimePoint() -
                                            timePoints.getPoints().get(selected_time_index - 1).getTimePoint()),
                                    DateHelper.formatPeriodTimeEmptyDateMM(timePoints.getPoints().get(selected_time_index).getTimePoint() -
                                            timePoints.getPoints().get(selected_time_index - 1).getTimePoint()));
                        } else if ((selected_time_index + 1) < timePoints.getPoints().size()) {
                            if (timePoints.getPoints().get(selected_time_index + 1).isEmpty()) {
                                time = context.getResources().getString(R.string.time_period_empty_data_graphic,
                                        DateHelper.formatPeriodTimeEmptyDate(timePoints.getPoints().get(selected_time_index).getTimePoint()),
                                        DateHelper.formatPeriodTimeEmptyDateHH(timePoints.getPoints().get(selected_time_index + 1).getTimePoint() -
                                                timePoints.getPoints().get(selected_time_index).getTimePoint()),
                                        DateHelper.formatPeriodTimeEmptyDateMM(timePoints.getPoints().get(selected_time_index + 1).getTimePoint() -
                                                timePoints.getPoints().get(selected_time_index).getTimePoint()));
                            }
                        }
                    }
                } else {
                    // Point times are seconds, so they are scaled to milliseconds for Date.
                    Date date = new Date(this.currentTimePoint.getTimePoint() * 1000L);
                    time = DateHelper.formatTimeElapsed(date);
                }

                historyProgressSet.setTimePoint(time);

            }
        }
    }

    public void setHistoryProgressSet(HistoryProgressSet historyProgressSet) {
        this.historyProgressSet = historyProgressSet;
    }

    /**
     * Callbacks to the host: setHistoryProgress gets an index into the position list, setTimePoint
     * gets the text for the selected point, and setMovingGraphics gets the new and the previous
     * finger x of a drag.
     */
    public interface HistoryProgressSet{
        void setHistoryProgress(int progress);
        void setTimePoint(String time);
        void setMovingGraphics(float mx,float sx);
    }
}
