/*
 * Describes one sensor, with ids, names, type, display names for its values and a unit, exposed
 * only through getters.
 */
package ru.dalbeza.project1.models;

import java.util.List;

public class SensorInfo {
    private int sensorId;
    private String name;
    private String number;
    private String type;
    private List<String> valueNames;
    private String unit;

    /**
     * Builds the cache key for a vehicle's sensor list: vehicle 42 gives "/v/42/sensors". It
     * follows the same "/v/<id>/" pattern as ServerContact's key.
     */
    public static String getSensorCacheId(int vehicleId) {
        return "/v/" + vehicleId + "/sensors";
    }

    @Override
    public String toString() {
        return "SensorInfo{" +
                "sensorId=" + sensorId +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", type='" + type + '\'' +
                ", valueNames=" + valueNames +
                ", unit='" + unit + '\'' +
                '}';
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public int getSensorId() {
        return sensorId;
    }

    public String getType() {
        return type;
    }

    public String getUnit() {
        return unit;
    }

    public List<String> getValueNames() {
        return valueNames;
    }
}
