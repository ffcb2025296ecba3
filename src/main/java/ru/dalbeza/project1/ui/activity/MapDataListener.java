/*
 * Calls a map view makes on its host: the API connection, the vehicle map, your own and the
 * selected vehicle, the camera location and zoom, geozone bounds and editing modes, and share
 * links.
 */
package ru.dalbeza.project1.ui.activity;

import android.location.Location;

import java.util.List;
import java.util.Map;

import ru.dalbeza.project1.controller.api.ApiServiceConnection;
import ru.dalbeza.project1.models.Geozone;
import ru.dalbeza.project1.models.Vehicle;

public interface MapDataListener {
    ApiServiceConnection getApiServiceConnection();

    public int getUserVehicleId();

    public Vehicle getMyVehicle();

    public void setMyVehicle(Vehicle vehicle);

    public void setSelectedVehicleId(int vehicleId);

    public Vehicle getSelectedVehicle();

    public int getSelectedVehicleId() ;

    public void vehicleMarkerClicked(int vehicleId);

    public Map<Integer, Vehicle> getVehicles();
    public List<Location> getGeozoneBounds(int geozoneId);

    /**
     * Takes a vehicle id, a start and end time given as long values, and a triggers string.
     */
    public void getObjectShareLink(int vehicleId, long startTime, long endTime, String triggers);
    public void setLastMapLocation(Location location);
    public Location getLastMapLocation();
    public void startVehicleActivity(Integer vehicleId);
    public Location getMyLocation();
    /**
     * Note the argument order: longitude comes before latitude.
     */
    public void mapClick(double longtitude, double latitude);
    public void setLastMapZoom(float lastMapZoom);
    public float getLastMapZoom();
    void turnOnGeozoneEditMode(Geozone geozone);
    public void turnOnGeozoneNewMode();
}
