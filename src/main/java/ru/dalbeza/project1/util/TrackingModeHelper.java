package ru.dalbeza.project1.util;

import ru.dalbeza.project1.models.TrackingMode;

/**
 * Reads a tracking mode sent as text, e.g. in the "TrackerMode" extra of a broadcast.
 */
public class TrackingModeHelper {

    /**
     * Matches the constant name ignoring case; null or an unknown name gives null.
     */
    public static TrackingMode fromString(String value) {
        if (value == null) {
            return null;
        }
        for (TrackingMode mode : TrackingMode.values()) {
            if (mode.name().equalsIgnoreCase(value.trim())) {
                return mode;
            }
        }
        return null;
    }
}
