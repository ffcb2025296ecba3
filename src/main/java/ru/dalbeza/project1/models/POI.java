/*
 * Maps a point of interest to and from rows of a content-provider table. The column-name constants
 * and PROJECTION describe the table. The Cursor constructor copies one row into fields, and
 * getValues turns the fields back into ContentValues for writing. The static lookups query
 * DBContentProvider URIs and always close their cursor in a finally block. toJSON and the nested
 * Point class build JSON objects, and Point keeps its coordinates as strings that are parsed to
 * doubles only when a Location or JSON object is requested.
 */
package ru.dalbeza.project1.models;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.database.DBContentProvider;

public class POI implements Model, BaseColumns {
    public static final String TABLE_NAME = "pois";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String LATITUDE = "lat";
    public static final String LONGITUDE = "lng";
    public static final String REGISTER_INDEPENDENT_NAME = "register_independent_name";
    public static final String EDITABLE = "editable";

    public static final String DEFAULT_SORT_ORDER = NAME + " ASC";
    /**
     * Used by get for single-row queries; the list and map queries pass a null projection, so the
     * constructor's by-name column lookups there depend on the columns the provider returns by
     * default.
     */
    public static final String[] PROJECTION = new String[] {
            _ID,
            NAME,
            DESCRIPTION,
            LATITUDE,
            LONGITUDE,
            EDITABLE,
            REGISTER_INDEPENDENT_NAME
    };

    /**
     * The MIME type of a directory of POIs.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.NikaMonitoring.poi";

    /**
     * The MIME type of a single POI.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.NikaMonitoring.poi";

    private Integer id;
    private String name;
    private String description;
    public Double lat;
    public Double lng;
    private String registerIndependentName;
    /**
     * Defaults to false; setEditable accepts null, which isEditable also reads as false.
     */
    private Boolean editable = false;

    public POI() {
    }

    /**
     * Columns are found by name, so their order in the cursor does not matter. The stored
     * case-insensitive name is read only when name is non-null, and any non-zero EDITABLE integer
     * becomes true.
     */
    public POI(Cursor cursor) {
        id = cursor.getInt((cursor.getColumnIndex(_ID)));
        name = cursor.getString((cursor.getColumnIndex(NAME)));
        lat = cursor.getDouble((cursor.getColumnIndex(LATITUDE)));
        lng = cursor.getDouble((cursor.getColumnIndex(LONGITUDE)));
        if (name != null) {
            registerIndependentName = cursor.getString((cursor.getColumnIndex(REGISTER_INDEPENDENT_NAME)));
        }
        description = cursor.getString(cursor.getColumnIndex(DESCRIPTION));
        editable = cursor.getInt(cursor.getColumnIndex(EDITABLE)) != 0;
    }

    /**
     * Both public coordinates must be set; if either is null there is no position and callers get
     * null.
     */
    public LatLng getPosition() {
        if ((lat != null) && (lng != null)) {
            return new LatLng(lat, lng);
        }
        return null;
    }

    @Override
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(_ID, id);
        values.put(NAME, name);
        if (name != null) {
            values.put(REGISTER_INDEPENDENT_NAME, name.toLowerCase());
        }
        if (description != null) {
            values.put(DESCRIPTION, description);
        }
        if (lat != null) {
            values.put(LATITUDE, lat);
        }
        if (lng != null) {
            values.put(LONGITUDE, lng);
        }
        values.put(EDITABLE, isEditable() ? 1 : 0);
        return values;
    }

    /**
     * A non-positive id returns null without querying. Otherwise the id is appended to the item
     * URI, and only the first row of the result is used.
     */
    public static POI get(ContentResolver resolver, int id) {
        if (id <= 0) {
            return null;
        }
        Uri uri = ContentUris.withAppendedId(DBContentProvider.POIS_CONTENT_ID_URI_BASE, id);
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, PROJECTION, null, null, null);
            if (cursor.moveToFirst()) {
                return new POI(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;

    }

    /**
     * Returns null rather than an empty list when the cursor is null or has no rows. Any exception
     * is logged and swallowed, so a failure partway through returns the rows collected so far.
     */
    public static List<POI> getPOIsAsList(ContentResolver resolver) {
        List<POI> POIList = null;
        Cursor cursor = null;
        try {
            cursor = resolver.query(DBContentProvider.POIS_CONTENT_URI, null, null, null, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                POIList = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    POI POI = new POI(cursor);
                    POIList.add(POI);
                }
            }
        } catch (Exception e) {
            Log.e("cursor", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return POIList;
    }

    /**
     * Like the list variant, this returns null when there are no rows, but exceptions are not
     * caught here. Rows are keyed by id, so a later row with a repeated id replaces the earlier
     * one.
     */
    public static Map<Integer, POI> getPOIsAsMap(ContentResolver resolver) {
        Map<Integer, POI> POIMap = null;
        Cursor cursor = null;
        try {
            cursor = resolver.query(DBContentProvider.POIS_CONTENT_URI, null, null, null, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                POIMap = new HashMap<>();
                while (cursor.moveToNext()) {
                    POI POI = new POI(cursor);
                    POIMap.put(POI.getId(), POI);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return POIMap;
    }

    public Boolean isEditable() {
        return (editable != null) && editable;
    }

    /**
     * A null or empty name is replaced by the localized placeholder and stored back into the
     * field. After that, getName and getValues return the placeholder instead of null.
     */
    public String getDisplayName() {
        if ((name == null) || name.isEmpty()) {
            name = App.getInstance().getString(R.string.without_name);
        }

        return name;
    }

    /**
     * A null id and an empty or null description are left out of the object. A null name makes
     * org.json drop the "name" key. Any JSONException yields null instead of a partial object.
     */
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (null != id) {
                jsonObject.put("id", id);
            }
            jsonObject.put("name", name);
            if ((description != null) && !description.isEmpty()) {
                jsonObject.put("description", description);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return "Poi{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", editable=" + editable +
                '}';
    }

    /**
     * Holds latitude and longitude as strings with an optional radius; nothing is validated until
     * the strings are parsed.
     */
    public static class Point {
        public static final String LAT = "lat";
        public static final String LNG = "lng";
        public static final String RADIUS = "radius";
        private String lat;
        private String lng;
        private Double radius;

        public Point() {
        }

        public Point(String lat, String lng) {
            this(lat, lng, null);
        }

        public Point(String lat, String lng, Integer radius) {
            this.lat = lat;
            this.lng = lng;
            if (radius != null) {
                // The Integer radius is widened to double and truncated back by getRadius, e.g.
                // 150 becomes 150.0 and returns as 150.
                this.radius = (double)radius;
            }
        }

        public Integer getRadius() {
            return (radius != null) ? radius.intValue() : null;
        }

        /**
         * Double.parseDouble throws for non-numeric coordinate strings, so both must hold valid
         * numbers before this is called.
         */
        public Location getAsLocation() {
            Location location = new Location("");
            location.setLatitude(Double.parseDouble(lat));
            location.setLongitude(Double.parseDouble(lng));
            return location;
        }

        /**
         * Coordinates are written as numbers, not strings. Unlike POI.toJSON, a JSONException here
         * still returns the partly filled object.
         */
        public JSONObject getAsJsonObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(LAT, Double.parseDouble(lat));
                jsonObject.put(LNG, Double.parseDouble(lng));
                if (radius != null) {
                    jsonObject.put(RADIUS, radius);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        /**
         * The radius is not included in this text.
         */
        @Override
        public String toString() {
            return "Point{" +
                "lat='" + lat + '\'' +
                ", lng='" + lng + '\'' +
                '}';
        }

        public String getLat() {
            return lat;
        }

        public String getLng() {
            return lng;
        }
    }


    public String getDescription() {
        return description;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * The registerIndependentName field is not updated here; getValues derives the lower-case
     * column from name each time it runs.
     */
    public void setName(String name) {
        this.name = name;
    }

}
