/*
 * Builds the history graph view that matches an integer type code, handing it the vehicle history,
 * date range, progress callback and exemption flag. The speed and satellite views work from the
 * history alone. Every other code, including the sensor one, gets the sensor view, which is the
 * only one given the single sensor log.
 */
package ru.dalbeza.project1.ui.object.history;

import android.content.Context;

import ru.dalbeza.project1.models.history.HistoryMovingVehicleV2;

public class DrawViewGraphicsFactory {

	public static final int VIEW_GRAPHIC_SPEED       = 1;
	public static final int VIEW_GRAPHIC_SATTELITES   = 2;
	public static final int VIEW_GRAPHIC_SENSOR       = 3;
	
	public static DrawViewGraphicsBase getGraphic( Context context, int typeGraphic, HistoryMovingVehicleV2 historyMovingVehicle, 
			HistoryMovingVehicleV2.SensorsLogMovingVehicleV2 sensorsLogMovingVehicle,String dateFrom,String dateTo,
			DrawViewGraphicsBase.HistoryProgressSet historyProgressSet,boolean is_sensors_exemption_selected) {
	
		DrawViewGraphicsBase drawViewGraphics;
		// Any value other than 1 or 2 falls through to the sensor view, so an unknown code never
		// yields null.
		if (typeGraphic == VIEW_GRAPHIC_SPEED){		
			return 	drawViewGraphics = new DrawViewGraphicsSpeed(context, historyMovingVehicle,dateFrom,dateTo,historyProgressSet,is_sensors_exemption_selected);	
		} else if (typeGraphic == VIEW_GRAPHIC_SATTELITES){
		    drawViewGraphics = new DrawViewGraphicsSattelites(context, historyMovingVehicle,dateFrom,dateTo,historyProgressSet,is_sensors_exemption_selected);
		} else {
			// VIEW_GRAPHIC_SENSOR и любой другой тип
			drawViewGraphics = new DrawViewGraphicsSensor(context,historyMovingVehicle,sensorsLogMovingVehicle,dateFrom,dateTo,historyProgressSet,is_sensors_exemption_selected);
		}		
		return drawViewGraphics;
	  }
}
