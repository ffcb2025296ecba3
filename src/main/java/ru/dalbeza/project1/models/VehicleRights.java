/*
 * Holds a vehicle's permission entries, which callers can query or change by name. The JSON key
 * gNum fills name, and the transient isProcessing is skipped by Gson.
 */
package ru.dalbeza.project1.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VehicleRights {
    public final static String RIGHT_VEHICLE_ACCESS = "VehicleAccess";
    public Integer id;
    @SerializedName(value = "gNum")
    public String name;
    public List<VehicleRight> rights;
    public transient boolean isProcessing;

    /**
     * Returns true only when some entry has exactly this name and allow true. Unknown names, or
     * names whose entries are all denied, return false.
     */
    public boolean hasRight(String right) {
        for (VehicleRight vehicleRight : rights) {
            if (vehicleRight.allow) {
                if (right.equals(vehicleRight.right)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Updates allow on the first entry with this name. If no entry matches, it appends a new entry
     * with only name and allow set, leaving id and code at 0.
     */
    public void updateRight(String right, boolean allow) {
        for (VehicleRight vehicleRight : rights) {
            if (right.equals(vehicleRight.right)) {
                vehicleRight.allow = allow;
                return;
            }
        }
        VehicleRight vehicleRight = new VehicleRight();
        vehicleRight.right = right;
        vehicleRight.allow = allow;
        rights.add(vehicleRight);
    }
}
