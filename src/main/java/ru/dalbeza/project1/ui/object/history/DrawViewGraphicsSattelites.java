/*
 * Plots the number of GPS satellites over the requested period as a stepped line inside a view
 * derived from DrawViewGraphicsBase. The constructor does all the data work once, in a fixed
 * order: size the plot, build the axes and time scale, take the position log, find its lowest and
 * highest satellite counts, give every time point a value, then turn values into plot coordinates.
 * onDraw only reads those prepared points. Empty time points become shaded gaps, and intervals
 * inside a selected trip are backed by a highlight band.
 */
package ru.dalbeza.project1.ui.object.history;

import android.content.Context;
import android.graphics.Canvas;

import java.util.ArrayList;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.history.HistoryMovingVehicleV2;
import ru.dalbeza.project1.ui.UIConstantsVariables;

/**
 * View для статистики спутников
 */
public class DrawViewGraphicsSattelites extends DrawViewGraphicsBase{
	
	/**
	 * Kept so onDraw can read the chart title from string resources.
	 */
	private Context context;
	/**
	 * The vehicle's position log, read for satellite counts; the field holds the history's own
	 * list reference.
	 */
	ArrayList<HistoryMovingVehicleV2.GeoLogMovingVehicleV2> gpsLogMovingVehicles;
		
	
	public DrawViewGraphicsSattelites(Context context,HistoryMovingVehicleV2 historyMovingVehicle,String dateFrom,String dateTo,HistoryProgressSet historyProgressSet,boolean is_sensors_exemption_selected) {
	super(context, historyMovingVehicle,dateFrom,dateTo,historyProgressSet,is_sensors_exemption_selected);	
	isDigital = false;		
	setSizeAndTypeScreen(screenSizeWidth,screenSizeHight);
	setStartXY_Graphics();
	this.dateFrom = dateFrom;
	this.dateTo = dateTo;
	setTimeScala(getPeriodRequest(dateFrom, dateTo));
	timePointsStandards = new ArrayList<TimePoint>();
	createXY_Graphics();
	this.context = context;
	// Must be assigned before getMinMaxValue and prepareArrayForGraphics, which both read this
	// list.
	this.gpsLogMovingVehicles = historyMovingVehicle.logs.positions;
		
		getPeriodRequest(dateFrom,dateTo);								
		// Order matters: the minimum found here is the fallback value in prepareArrayForGraphics,
		// and the range sets the vertical scale in prepareArrayForDrawing.
		getMinMaxValue();
		prepareArrayForGraphics();
		prepareArrayForDrawing();
	}

	@Override
	protected void onDraw(Canvas canvas) {			
		super.onDraw(canvas);
				
			if (historyMovingVehicle != null){		
				drawXY_Graphics(canvas);
				titleGraphics = context.getResources().getString(R.string.satellites);
				drawMinMaxValueOnAxis(canvas);			
				setTitleGraphics(titleGraphics,canvas);
				drawSatellitesGraphics(canvas);			
				// Axes are painted a second time after the plot, so the lines and highlight
				// rectangles do not cover them.
				drawXY_Graphics(canvas);
				drawMarkerLineTextMessage(canvas);				
			}			
	}		
	@Override
	protected void setSizeAndTypeScreen(int screenSizeWidth,int screenSizeHight){
		
		// Tablets give the plot more of the screen height than phones: a 1600 px tall screen
		// yields 500 px on a tablet and 457 px on a phone. This branch also overwrites the static
		// UIConstantsVariables.TYPE_SCREEN_MOBILE_DEVICES, which is shared process-wide.
		if (this.getResources().getBoolean(R.bool.isTablet)) {
			UIConstantsVariables.TYPE_SCREEN_MOBILE_DEVICES = 1;	
			typeDevice = UIConstantsVariables.TYPE_SCREEN_MOBILE_DEVICES;
			this.widthGraphics = screenSizeWidth;				
			this.heightsGraphics = (int)(screenSizeHight/3.2);
		 } else {
			 UIConstantsVariables.TYPE_SCREEN_MOBILE_DEVICES = 0;	
			 typeDevice = UIConstantsVariables.TYPE_SCREEN_MOBILE_DEVICES;
			 this.widthGraphics = screenSizeWidth;				
			 this.heightsGraphics = (int)(screenSizeHight/3.5);
		 }
		dp_widthGraphics =  (int)(widthGraphics / dp_screen); 
        dp_heightsGraphics = (int)(heightsGraphics / dp_screen);
        // The width in dp is never allowed below work_zone_graphic, even on narrow screens.
        if(dp_widthGraphics < work_zone_graphic){
        	dp_widthGraphics = work_zone_graphic;
        }
	}
	
	private void drawSatellitesGraphics(Canvas canvas){
		
		 float y_start = 0, x_start = 0;
		 float y_stop = 0, x_stop = 0;
		 
		// Each pair of neighbouring points draws one step. A horizontal line runs at the first
		// point's height to the second point's x, then a vertical line runs to the second point's
		// height.
		for (int i = 0; i < timePoints.getPoints().size()-1; i++) {
			
			TimePoint timePointStart = timePoints.getPoints().get(i);
			TimePoint timePointStop = timePoints.getPoints().get(i+1);
						
			x_start = graphics_x_start + timePointStart.getPxValue();
			// Canvas y grows downward, so heights are subtracted from the baseline
			// graphics_y_start.
			y_start = graphics_y_start - timePointStart.getPyValue();			
			
			boolean isSelectedTrip = (timePointStart.isSelectedTrip() && timePointStop.isSelectedTrip());
			
			x_stop = graphics_x_start + timePointStop.getPxValue();
			y_stop = graphics_y_start - timePointStop.getPyValue();
			
			
			// Segments that start left of the axis are clipped to start on it; those that also end
			// there are skipped.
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
			    

			    // When the point after this one is more than one period further on, the line drops
			    // to the baseline at x_stop. The missing interval is then not drawn at the last
			    // level.
			    if ((i+2)<timePoints.getPoints().size()){
			    	// если  больше периода, то  он отсутствует
			         long timePointOffset = Math.abs(timePoints.getPoints().get(i+2).getTimePoint()-timePoints.getPoints().get(i+1).getTimePoint());
			         		          			         
			         if (timePointOffset > getPeiodTimeX()){
			        	 canvas.drawLine(x_stop, y_stop, x_stop, graphics_y_start, pLineGraphics);
			         }
			    }   			    
			} else {
				
				// An empty start point shades the full plot height for its interval instead of
				// drawing a line. The extra increment plus the loop's own means the stop point is
				// never used as a segment start.
				if (isSelectedTrip){
				    canvas.drawRect(x_start, graphics_y_end, x_stop, graphics_y_start, pSelectedTrip);
				} else {
					canvas.drawRect(x_start, graphics_y_end, x_stop, graphics_y_start, pEmptySpaceGraphic);
				}
				// следующая точка пропускается
				i = i + 1;
            }
		}
		
		// The final segment is drawn again outside the loop. This needs at least two time points,
		// because get(size - 2) fails with fewer.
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
	
		// Scans the whole position log for the lowest and highest satellite count; counts 7, 4 and
		// 11 give 4 and 11. A null or empty log yields 0 and 1, so the scaling range is never
		// zero.
		if (gpsLogMovingVehicles != null) {
			if (gpsLogMovingVehicles.size() > 0) {
				sensorValueMin = (float) gpsLogMovingVehicles.get(0).getSatellites();
				sensorValueMax = (float) gpsLogMovingVehicles.get(0).getSatellites();
				for (int i = 0; i < gpsLogMovingVehicles.size(); i++) {
					if (sensorValueMin > gpsLogMovingVehicles.get(i).getSatellites()) {
						sensorValueMin = (float) gpsLogMovingVehicles.get(i).getSatellites();

					}
					if (sensorValueMax < gpsLogMovingVehicles.get(i).getSatellites()) {
					   sensorValueMax = (float) gpsLogMovingVehicles.get(i).getSatellites();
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
	@Override
	protected void prepareArrayForGraphics(){
		
		for (int i = 0; i < timePoints.getPoints().size(); i++) {
		
			if (!(timePoints.getPoints().get(i).isEmpty())){												
				
				// Looks up the log entry for this point's time. Only an index greater than zero is
				// used. Any other result, a zero satellite count and every empty point all take
				// sensorValueMin, shown as its float text such as "4.0".
				int position_geo_log = UtilHistoryVehicle.getIndexArrayLogsGpsSatteliteList(timePoints.getPoints().get(i).getTimePoint(),gpsLogMovingVehicles);
		            
			    if (position_geo_log > 0) {
			            
				  if (gpsLogMovingVehicles.get(position_geo_log).getSatellites() > 0){
			                	
			                timePoints.getPoints().get(i).setValue(gpsLogMovingVehicles.get(position_geo_log).getSatellites());
			                timePoints.getPoints().get(i).setDisplayValuePoint(gpsLogMovingVehicles.get(position_geo_log).getSatellites()+"");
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
			         // Every point, empty or not, gets the generic units label.
			         timePoints.getPoints().get(i).setUnit_value(getResources().getString(R.string.units));		                 	                
			            }
	}
	@Override
	protected void prepareArrayForDrawing() {
		
	    // lengthY is the axis height between start_coordinate_y and end_coordinate_y. deltaY is
	    // the share of that height given to one satellite: a height of 200 with counts from 4 to
	    // 12 gives deltaY 25. A zero range uses the full height as the factor, avoiding a division
	    // by zero.
	    maxValueY = end_coordinate_y;
	    minValueY = start_coordinate_y;
	    lengthY = minValueY - maxValueY;
	    
	    if ((sensorValueMax.floatValue() - sensorValueMin.floatValue()) != 0) {
	    	deltaY = (lengthY) / (sensorValueMax - sensorValueMin);
	    } else {
	    	deltaY = lengthY;
	    }
	       	    		
		for (int i = 0; i < timePoints.getPoints().size(); i++) {
								
			// x is the time since the scale's start divided by one period and truncated, so 90000
			// after the start with a period of 3000 gives 30. Points before the start are pinned
			// to 0, and pixel values multiply the dp value by dp_screen.
			float dp_x_graph = (int)((Long.valueOf(timePoints.getPoints().get(i).getTimePoint())-(timePoints.getStartTime()))/getPeiodTimeX());		
			
			if (dp_x_graph < 0) {
				dp_x_graph = 0;
			}			
			timePoints.getPoints().get(i).setDp_x_graph(dp_x_graph);
            timePoints.getPoints().get(i).setPxValue(dp_x_graph*dp_screen);
            
            float dp_y_graph = 0;
	            if (timePoints.getPoints().get(i).isEmpty()){
	            	dp_y_graph = 0;
	            } else {	            	
				    // With min 4 and deltaY 25, a value of 8 lands 100 dp above the baseline.
				    // Empty points sit on the baseline.
				    dp_y_graph = (timePoints.getPoints().get(i).getValue() - sensorValueMin) * deltaY;
		        }
	            
	            timePoints.getPoints().get(i).setDp_y_graph(dp_y_graph);
	            timePoints.getPoints().get(i).setPyValue(dp_y_graph*dp_screen);
		}
	  
		// ArrayList.clone is shallow, so timePointsStandards holds the same TimePoint objects as
		// timePoints. The copy is taken before zipGraphicsArrrayByWidth runs.
		timePointsStandards = (ArrayList<TimePoint>) timePoints.getPoints().clone();			
		zipGraphicsArrrayByWidth(dp_screenSizeWidth);
	  }	
	}
