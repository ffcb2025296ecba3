/*
 * Plots one sensor's readings over the requested period as a stepped line. The line is scaled
 * across the analog value range, or drawn as a fixed-height on/off line for a digital sensor. The
 * sensor's type string, compared with "Digital" and "Analog", decides the step count, plot height,
 * min/max range, how each reading becomes a point value and how values map to y. The constructor
 * runs sizing, axis and time-scale setup, then, given a sensor log, the min/max, value and
 * coordinate passes in that order; onDraw only paints the prepared points. Empty time points
 * become shaded gaps, and selected-trip intervals get a highlight band.
 */
package ru.dalbeza.project1.ui.object.history;

import android.content.Context;
import android.graphics.Canvas;

import java.util.ArrayList;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.history.HistoryMovingVehicleV2;
import ru.dalbeza.project1.ui.UIConstantsVariables;

/**
 * вьюв для статистики на датчик
 */
public class DrawViewGraphicsSensor extends DrawViewGraphicsBase{
	
	public DrawViewGraphicsSensor(Context context,HistoryMovingVehicleV2 historyMovingVehicle,HistoryMovingVehicleV2.SensorsLogMovingVehicleV2 sensorsLogMovingVehicle,String dateFrom,String dateTo,HistoryProgressSet historyProgressSet,boolean is_sensors_exemption_selected  ) {
	super(context, historyMovingVehicle,dateFrom,dateTo,historyProgressSet,is_sensors_exemption_selected);
	
	this.sensorsLogMovingVehicle = sensorsLogMovingVehicle;
	
	// в зависимости от типа датчика делаем разный масштаб
	if (sensorsLogMovingVehicle.getType().equals("Digital")){
		isDigital = true;
		stepCount = 2;		
	} else if (sensorsLogMovingVehicle.getType().equals("Analog")){
		isDigital = false;
		stepCount = 5;
		} 
		
	setSizeAndTypeScreen(screenSizeWidth,screenSizeHight);
	setStartXY_Graphics();
	this.dateFrom = dateFrom;
	this.dateTo = dateTo;
	setTimeScala(getPeriodRequest(dateFrom, dateTo));
	timePointsStandards = new ArrayList<TimePoint>();
	createXY_Graphics();
		// Without a sensor log, the time points are never given values or coordinates.
		if (sensorsLogMovingVehicle != null) {
			// The records list must be set before getMinMaxValue scans it and
			// prepareArrayForGraphics indexes into it.
			logRecordsSensorsLogMovingVehicleList = sensorsLogMovingVehicle.getLogRecords();		
			getPeriodRequest(dateFrom,dateTo);	
			getMinMaxValue();
			prepareArrayForGraphics();
			prepareArrayForDrawing();
		}	
	}

	@Override
	protected void onDraw(Canvas canvas) {			
		super.onDraw(canvas);			
			if (historyMovingVehicle != null){		
				drawXY_Graphics(canvas);
				drawMinMaxValueOnAxis(canvas);
				drawSensorGraphics(canvas);			
				// Redrawn after the plot so the axis lines stay on top of the step lines and
				// shaded rectangles.
				drawXY_Graphics(canvas);		
				drawMarkerLineTextMessage(canvas);
				// Analog titles put the unit in parentheses after the name. Digital titles append
				// the unit directly to the name.
				if (!isDigital) {
					titleGraphics = sensorsLogMovingVehicle.getName()+ " (" + sensorsLogMovingVehicle.getUnit() + ")";
				} else {
					titleGraphics = sensorsLogMovingVehicle.getName()+ sensorsLogMovingVehicle.getUnit();
				}
				setTitleGraphics(titleGraphics,canvas);			
			}			
	}
	
	@Override
	protected void setSizeAndTypeScreen(int screenSizeWidth,int screenSizeHight){
		
		// Digital plots get half the analog height on tablets and a third of it on phones: a 2100
		// px tall phone screen yields 600 px for analog and 200 px for digital. The static
		// UIConstantsVariables.TYPE_SCREEN_MOBILE_DEVICES is overwritten here too.
		if (this.getResources().getBoolean(R.bool.isTablet)) {
			UIConstantsVariables.TYPE_SCREEN_MOBILE_DEVICES = 1;	
			typeDevice = UIConstantsVariables.TYPE_SCREEN_MOBILE_DEVICES;
			this.widthGraphics = screenSizeWidth;				
			if(!isDigital){
			 this.heightsGraphics = (int)(screenSizeHight/3.2);
			} else {
		     this.heightsGraphics = (int)(screenSizeHight/6.4);
			}
		 } else {
			 UIConstantsVariables.TYPE_SCREEN_MOBILE_DEVICES = 0;		
			 typeDevice = UIConstantsVariables.TYPE_SCREEN_MOBILE_DEVICES;
			 this.widthGraphics = screenSizeWidth;				
			 if(!isDigital){
				this.heightsGraphics = (int)(screenSizeHight/3.5);		
			 } else {
			    this.heightsGraphics = (int)(screenSizeHight/10.5);	
			 }
		 }
		 
		dp_widthGraphics =  (int)(widthGraphics / dp_screen); 
        dp_heightsGraphics = (int)(heightsGraphics / dp_screen);        
        // The width in dp is raised to work_zone_graphic whenever the screen is narrower.
        if(dp_widthGraphics < work_zone_graphic){
        	dp_widthGraphics = work_zone_graphic;
        }
	}
	
	private void drawSensorGraphics(Canvas canvas){
		
		 float y_start = 0, x_start = 0;
		 float y_stop = 0, x_stop = 0;
		 
		// Draws each step the same way as the satellite view, but never drops to the baseline
		// across long gaps between points.
		for (int i = 0; i < timePoints.getPoints().size()-1; i++) {
			
			TimePoint timePointStart = timePoints.getPoints().get(i);
			TimePoint timePointStop = timePoints.getPoints().get(i+1);
						
			x_start = graphics_x_start + timePointStart.getPxValue();
			// Heights are subtracted because canvas y grows downward from the top.
			y_start = graphics_y_start - timePointStart.getPyValue();
			
			boolean isSelectedTrip = (timePointStart.isSelectedTrip() && timePointStop.isSelectedTrip());
			
			x_stop = graphics_x_start + timePointStop.getPxValue();
			y_stop = graphics_y_start - timePointStop.getPyValue();
			
			
			// A start before the axis is moved onto it; a segment that also ends left of the axis
			// draws nothing.
			if (x_start <= graphics_x_start) {
				x_start = graphics_x_start;
			}
			if (x_stop <= graphics_x_start) {
				// отрезок левее начала оси не рисуется
			} else if (!(timePoints.getPoints().get(i).isEmpty())) {

				if (isSelectedTrip){
				    canvas.drawRect(x_start, graphics_y_end, x_stop, graphics_y_start, pSelectedTrip);
				} 					
				canvas.drawLine(x_start, y_start, x_stop, y_start, pLineGraphics);
				canvas.drawLine(x_stop, y_start, x_stop, y_stop, pLineGraphics);				

			} else {
				// An empty start point shades the full plot height for its interval. The extra
				// increment makes the loop advance two points, so the stop point never starts a
				// segment.
				if (isSelectedTrip){
                canvas.drawRect(x_start, graphics_y_end, x_stop, graphics_y_start, pSelectedTrip);
				} else {
					canvas.drawRect(x_start, graphics_y_end, x_stop, graphics_y_start, pEmptySpaceGraphic);
				}
				// следующая точка пропускается
				i = i + 1;
            }
		}
		
		// The closing segment between the last two points is drawn again here, which requires at
		// least two time points.
		TimePoint timePointStart = timePoints.getPoints().get(timePoints.getPoints().size()-2);
		TimePoint timePointStop = timePoints.getPoints().get(timePoints.getPoints().size()-1);
					
		x_start = graphics_x_start + timePointStart.getPxValue();
		y_start = graphics_y_start - timePointStart.getPyValue();
		
		x_stop = graphics_x_start + timePointStop.getPxValue();
		y_stop = graphics_y_start - timePointStop.getPyValue();
		
		
		canvas.drawLine(x_start, y_start, x_stop, y_start, pLineGraphics);
	    canvas.drawLine(x_stop, y_start, x_stop, y_stop, pLineGraphics);
		
	}
	
	@Override	
	protected void getMinMaxValue() {
		
		// Digital sensors always use a fixed 0 to 1 range. Analog sensors scan every record, so
		// readings 12.5, 3.0 and 40.2 give 3.0 and 40.2; a null or empty list gives 0 and 1. Any
		// other type leaves the previous min and max untouched.
		if (sensorsLogMovingVehicle.getType().equals("Digital")){	 
			
				sensorValueMin = new Float(0);
				sensorValueMax = new Float(1);
			
			} else if (sensorsLogMovingVehicle.getType().equals("Analog")) {
			
			if (logRecordsSensorsLogMovingVehicleList != null) {
				if (logRecordsSensorsLogMovingVehicleList.size() > 0) {
					sensorValueMin = logRecordsSensorsLogMovingVehicleList.get(0).getValue();
					sensorValueMax = logRecordsSensorsLogMovingVehicleList.get(0).getValue();
					for (int i = 0; i < logRecordsSensorsLogMovingVehicleList.size(); i++) {
						if (sensorValueMin > logRecordsSensorsLogMovingVehicleList.get(i).getValue()) {
							sensorValueMin = logRecordsSensorsLogMovingVehicleList.get(i).getValue();
				
						}
						if (sensorValueMax < logRecordsSensorsLogMovingVehicleList.get(i).getValue()) {
						   sensorValueMax = logRecordsSensorsLogMovingVehicleList.get(i).getValue();
						    }
					}
				} else {
					sensorValueMin = new Float(0);
					sensorValueMax = new Float(1);
				}
			} else {
				sensorValueMin = new Float(0);
				sensorValueMax = new Float(1);
			}
		}
	}
	@Override
	protected void prepareArrayForGraphics(){
		
		for (int i = 0; i < timePoints.getPoints().size(); i++) {
			
			if (!(timePoints.getPoints().get(i).isEmpty())){			
												
				// Finds the record for this point's time for the sensor with this number within
				// the whole history. The returned index is then read from
				// logRecordsSensorsLogMovingVehicleList.
				int position_sensor_log = UtilHistoryVehicle.getIndexArrayLogRecordsSensorsLogMovingVehicle(timePoints.getPoints().get(i).getTimePoint(),sensorsLogMovingVehicle.getNumber(),historyMovingVehicle);
		            if (position_sensor_log > 0) {		            	
			                // Only an index above zero with a positive reading counts. Analog
			                // readings are truncated to int for plotting but keep their own
			                // displayed text. A positive digital reading is plotted at
			                // sensorValueMax, which is 1, so any nonzero state shows as on.
			                // Everything else, including empty points, takes sensorValueMin.
			                if (logRecordsSensorsLogMovingVehicleList.get(position_sensor_log).getValue() > 0){
			                	if (sensorsLogMovingVehicle.getType().equals("Analog")){
				                 timePoints.getPoints().get(i).setValue((int)logRecordsSensorsLogMovingVehicleList.get(position_sensor_log).getValue());
				                 timePoints.getPoints().get(i).setDisplayValuePoint(logRecordsSensorsLogMovingVehicleList.get(position_sensor_log).getDisplayedValue());
			                	} else if (sensorsLogMovingVehicle.getType().equals("Digital")) {
			                	 timePoints.getPoints().get(i).setValue((int)sensorValueMax.intValue());
				                 timePoints.getPoints().get(i).setDisplayValuePoint(logRecordsSensorsLogMovingVehicleList.get(position_sensor_log).getDisplayedValue());		
			                	} else {
			                	 timePoints.getPoints().get(i).setValue(sensorValueMin.intValue());
				                 timePoints.getPoints().get(i).setDisplayValuePoint(sensorValueMin + "");		                		
			                	}
			                } else {			
			                timePoints.getPoints().get(i).setValue(sensorValueMin.intValue());
			                timePoints.getPoints().get(i).setDisplayValuePoint(sensorValueMin + "");
			                    }
			                } else {		      
			                timePoints.getPoints().get(i).setValue(sensorValueMin.intValue());
			                timePoints.getPoints().get(i).setDisplayValuePoint(sensorValueMin + "");
			                }
			              } else {
			            	  
			        	     timePoints.getPoints().get(i).setValue(sensorValueMin.intValue());
			        	     timePoints.getPoints().get(i).setDisplayValuePoint(sensorValueMin + "");
			                }		            
			            // Uses the sensor's own unit, falling back to the generic units label when
			            // the unit is null.
			            if(sensorsLogMovingVehicle.getUnit() != null){
			                timePoints.getPoints().get(i).setUnit_value(sensorsLogMovingVehicle.getUnit());  
			            } else {
			            timePoints.getPoints().get(i).setUnit_value(getResources().getString(R.string.units)); }		                 	                
			            }
	}
	@Override
	protected void prepareArrayForDrawing() {	
			
	    maxValueY = end_coordinate_y;
	    minValueY = start_coordinate_y;
	    lengthY = minValueY - maxValueY;
		    
	    lengthY = minValueY - maxValueY;
	    
	    // deltaY is the axis height per unit of reading. A zero range uses the full height, so no
	    // division by zero happens.
	    if ((sensorValueMax.floatValue() - sensorValueMin.floatValue()) != 0) {
	    	deltaY = (lengthY) / (sensorValueMax - sensorValueMin);
	    } else {
	    	deltaY = lengthY;
	    }	    	    
	    		
		for (int i = 0; i < timePoints.getPoints().size(); i++) {							
			// x is the elapsed time from the scale's start divided by one period and truncated;
			// points earlier than the start are clamped to 0.
			float dp_x_graph = (int) ((Long.valueOf(timePoints.getPoints().get(i).getTimePoint()) - (timePoints.getStartTime())) / getPeiodTimeX());
										
			if (dp_x_graph < 0) {
				dp_x_graph = 0;
			}			
			timePoints.getPoints().get(i).setDp_x_graph(dp_x_graph);
            timePoints.getPoints().get(i).setPxValue(dp_x_graph*dp_screen);
            float dp_y_graph = 0;
            
            if (timePoints.getPoints().get(i).isEmpty()) {
            	dp_y_graph = 0;			 			
			} else {		
				// Analog y is proportional: a reading of 25 with min 5 and deltaY 4 sits 80 dp up.
				// Digital y ignores deltaY. Dividing by dp_screen here and multiplying back below
				// puts a value of 1 exactly stepAuxialryLine pixels above the baseline.
				if (!isDigital) {

					dp_y_graph = (timePoints.getPoints().get(i).getValue() - sensorValueMin) * deltaY;

				} else {
					dp_y_graph = (timePoints.getPoints().get(i).getValue() * stepAuxialryLine) / dp_screen;
				}
			}
	            timePoints.getPoints().get(i).setDp_y_graph(dp_y_graph);	            
	            timePoints.getPoints().get(i).setPyValue(dp_y_graph*dp_screen);	            
		}		
		// A shallow copy: timePointsStandards shares the TimePoint objects with timePoints and is
		// taken before zipGraphicsArrrayByWidth runs.
		timePointsStandards = (ArrayList<TimePoint>) timePoints.getPoints().clone();			
		zipGraphicsArrrayByWidth(dp_screenSizeWidth);
	  }
	}
