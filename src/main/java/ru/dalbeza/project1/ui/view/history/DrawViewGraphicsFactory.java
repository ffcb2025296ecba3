/*
 * Builds the history graph view that matches a requested type code and returns a new instance on
 * each call. Speed and satellite graphs use only the vehicle history, while the sensor graph also
 * takes the sensor log; that argument is ignored for the other two types.
 */
package ru.dalbeza.project1.ui.view.history;

import android.content.Context;

import ru.dalbeza.project1.models.HistoryMovingVehicle;

public class DrawViewGraphicsFactory {

    /**
     * These are the type codes accepted by getGraphic.
     */
    public static final int VIEW_GRAPHIC_SPEED = 1;
    public static final int VIEW_GRAPHIC_SATTELITES = 2;
    public static final int VIEW_GRAPHIC_SENSOR = 3;

    /**
     * Not assigned; each call builds its graphic in a local variable.
     */
    private static DrawViewGraphicsBase drawViewGraphics;

    public static DrawViewGraphicsBase getGraphic(Context context, int valueTypeView, HistoryMovingVehicle historyMovingVehicle, HistoryMovingVehicle.SensorsLogMovingVehicle sensorsLogMovingVehicle, String dateFrom, String dateTo, DrawViewGraphicsBase.HistoryProgressSet historyProgressSet, boolean defaultDayOrNight) {

        DrawViewGraphicsBase drawViewGraphics;
        // Any code other than 1, 2 or 3 falls back to the sensor graph, so an unknown type still
        // yields a view instead of null.
        switch(valueTypeView){
            case VIEW_GRAPHIC_SPEED :
                drawViewGraphics = new DrawViewGraphicsSpeed( context, historyMovingVehicle, dateFrom, dateTo, historyProgressSet, defaultDayOrNight);
                break;
            case VIEW_GRAPHIC_SATTELITES :
                drawViewGraphics = new DrawViewGraphicsSattelites( context, historyMovingVehicle, dateFrom, dateTo, historyProgressSet, defaultDayOrNight);
                break;
            case VIEW_GRAPHIC_SENSOR :
                drawViewGraphics = new DrawViewGraphicsSensor( context, historyMovingVehicle, sensorsLogMovingVehicle, dateFrom, dateTo, historyProgressSet, defaultDayOrNight);
                break;
            default:
                drawViewGraphics = new DrawViewGraphicsSensor( context, historyMovingVehicle, sensorsLogMovingVehicle, dateFrom, dateTo, historyProgressSet, defaultDayOrNight);
                break;
        }

        return drawViewGraphics;
    }

}
