/*
 * Contract that the map screen's host implements, so map fragments can read and update shared
 * state such as the selected vehicle and geozone ids, the user's own vehicle and the last camera
 * location and zoom, and can pass user actions like marker clicks, map clicks, geozone editing and
 * share-link requests back to it.
 */
package ru.dalbeza.project1.ui.map;

import android.location.Location;

import java.util.List;
import java.util.Map;

import ru.dalbeza.project1.controller.api.ApiServiceConnection;
import ru.dalbeza.project1.models.Geozone;
import ru.dalbeza.project1.models.Vehicle;

public interface MapDataListener {
    Vehicle getSelectedVehicle();
    int getSelectedVehicleId();
    void setSelectedVehicleId(int id);
    void setMyVehicle(Vehicle myVehicle);
    Vehicle getMyVehicle();
    Map<Integer, Vehicle> getVehicles();
    Location getLastMapLocation();
    void setLastMapLocation(Location l);
    float getLastMapZoom();
    void setLastMapZoom(float zoom);
    /**
     * Takes an index, unlike the id-based selection methods above.
     */
    void vehicleMarkerClicked(int index);
    void mapClick(double latitude, double longitude);
    void applyUIsettings();
    Location getMyLocation();
    int getUserVehicleId();
    ApiServiceConnection getApiServiceConnection();
    void startVehicleActivity(Integer vehicleId);
    int getSelectedGeozoneId();
    void setSelectedGeozoneId(int geozoneId);
    void turnOnGeozoneNewMode();
    void turnOnGeozoneEditMode(Geozone gz);
    void showGeozoneButtons(boolean v);
    List<Location> getGeozoneBounds(int geozoneId);
    void getObjectShareLink(int vehicleId, long dateFrom, long dateTill, String docName);
}
