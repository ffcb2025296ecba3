package ru.dalbeza.project1.tracker.models;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;

/**
 * What the phone tracker queues in TrackerDatabaseHelper and uploads with ServerManager: position
 * fixes, sensor values (51 tracking mode, 52 tracking interval, 38 alarm) and photos. Serialized
 * with AppSettings.getTrackerGson(), so the JSON keys are snake_case (logTime is "log_time"); the
 * "type" key tells the kinds apart. See ServerManager for the request.
 */
public class ApiMessages {

    public static final String TYPE_LOCATION = "location";
    public static final String TYPE_SENSOR = "sensor";
    public static final String TYPE_PHOTO = "photo";

    /**
     * One queued record. rowId is its row in the local queue and is not sent.
     */
    public static abstract class Item {
        public transient long rowId = -1;
        public final String type;
        public Date logTime;

        protected Item(String type) {
            this.type = type;
        }
    }

    /**
     * A position fix. Speed is in km/h, course in degrees, altitude and accuracy in metres; the
     * values the fix does not have stay null and are left out of the JSON.
     */
    public static class Location extends Item {
        public double lat;
        public double lng;
        public Float speed;
        public Float course;
        public Double altitude;
        public Float accuracy;
        public Integer satellites;

        public Location() {
            super(TYPE_LOCATION);
        }

        public Location(android.location.Location location) {
            this();
            // A fix without a time is stamped when it arrives.
            logTime = location.getTime() != 0 ? new Date(location.getTime()) : new Date();
            lat = location.getLatitude();
            lng = location.getLongitude();
            if (location.hasSpeed()) {
                // metres per second to km/h
                speed = location.getSpeed() * 3.6f;
            }
            if (location.hasBearing()) {
                course = location.getBearing();
            }
            if (location.hasAltitude()) {
                altitude = location.getAltitude();
            }
            if (location.hasAccuracy()) {
                accuracy = location.getAccuracy();
            }
            Bundle extras = location.getExtras();
            if (extras != null && extras.containsKey("satellites")) {
                satellites = extras.getInt("satellites");
            }
        }
    }

    /**
     * A value of the phone's own sensor number, taken now.
     */
    public static class Sensor extends Item {
        public int number;
        public int value;

        public Sensor() {
            super(TYPE_SENSOR);
        }

        public Sensor(int number, int value) {
            this();
            logTime = new Date();
            this.number = number;
            this.value = value;
        }
    }

    /**
     * A photo taken now, as Base64 text of the image file.
     */
    public static class Photo extends Item {
        public String data;

        public Photo() {
            super(TYPE_PHOTO);
        }

        public Photo(String base64) {
            this();
            logTime = new Date();
            data = base64;
        }
    }

    /**
     * One upload: the queued items, oldest first. allItems is null when nothing is queued.
     */
    public static class Data {
        public ArrayList<Item> allItems;
    }
}
