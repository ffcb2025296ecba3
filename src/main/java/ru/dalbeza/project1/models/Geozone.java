/*
 * Models a map zone whose shape is given by a type string (polygon, circle, corridor or circles).
 * It converts the zone between a geozones table row, ContentValues and server JSON. Points are
 * held in memory as a list of Point objects and stored in the points column as JSON array text.
 * pointsToList converts that text on read, and pointsToJSONArray builds it for getValues and
 * toJSON. Static helpers load one zone by id, or all zones as a list or an id-keyed map, through
 * the content provider.
 */
package ru.dalbeza.project1.models;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.database.DBContentProvider;

public class Geozone implements Model, BaseColumns {

    public static final String TABLE_NAME = "geozones";

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.NikaMonitoring.geozone";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.NikaMonitoring.geozone";

    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String COLOR = "color";
    public static final String TYPE = "type";
    public static final String POINTS = "points";
    public static final String EDITABLE = "editable";
    public static final String RADIUS = "radius";
    /**
     * Column for a lowercased copy of the name, which getValues writes next to the name itself.
     */
    public static final String REGISTER_INDEPENDENT_NAME = "register_independent_name";

    public static final String TYPE_POLYGON = "Polygon";
    public static final String TYPE_CYRCLE = "Circle";
    public static final String TYPE_CORRIDOR = "Corridor";
    public static final String TYPE_CYRCLES = "Circles";
    public static final String TYPE_NONE = "none";

    /**
     * Plain ascending order by name, without the localized collation that Friend uses.
     */
    public static final String DEFAULT_SORT_ORDER = NAME + " ASC";

    public static final String[] PROJECTION = new String[] {
            BaseColumns._ID,
            NAME,
            DESCRIPTION,
            COLOR,
            TYPE,
            POINTS,
            EDITABLE,
            REGISTER_INDEPENDENT_NAME
    };

    private Integer id;
    private String name;
    private String registerIndependentName;
    private String description;
    private String color;
    private String type;
    private List<Point> points;
    /**
     * Defaults to false; setEditable accepts null, and isEditable treats null as false.
     */
    private Boolean editable = false;

    public Geozone() {
    }

    public Geozone(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex(_ID));
        name = cursor.getString(cursor.getColumnIndex(NAME));

        // The lowercased name is read only when a name exists; otherwise registerIndependentName
        // stays null.
        if(name != null) {
            registerIndependentName = cursor.getString(cursor.getColumnIndex(REGISTER_INDEPENDENT_NAME));

        }
        description = cursor.getString(cursor.getColumnIndex(DESCRIPTION));
        color = cursor.getString(cursor.getColumnIndex(COLOR));
        type = cursor.getString(cursor.getColumnIndex(TYPE));
        // A null points column leaves points null, not an empty list.
        if(cursor.getString(cursor.getColumnIndex(POINTS)) != null) {
            points = pointsToList(cursor.getString(cursor.getColumnIndex(POINTS)));
        }
        // Editable is stored as an integer, and any non-zero value means true.
        editable = cursor.getInt(cursor.getColumnIndex(EDITABLE)) != 0;
    }

    @Override
    public ContentValues getValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(_ID, id);
        contentValues.put(NAME, name);

        // The case-folded copy is refreshed on every write so that it tracks the name; for
        // example, Home Base is stored as home base.
        if(this.name != null){
            contentValues.put(REGISTER_INDEPENDENT_NAME, this.name.toLowerCase());
        }
        // description and color are left out when null, so on an update these values do not
        // overwrite the existing columns.
        if (description != null) {
            contentValues.put(DESCRIPTION, description);
        }
        if (color != null) {
            contentValues.put(COLOR, color);
        }
        contentValues.put(TYPE, type);
        // Points are written only for a non-empty list, so an empty list is treated like null and
        // the column is not set.
        if (points != null && points.size() > 0) {
            contentValues.put(POINTS, pointsToJSONArray().toString());
        }
        // Stored as 1 or 0, and a null editable counts as 0.
        contentValues.put(EDITABLE, isEditable() ? 1 : 0);
        return contentValues;
    }

    public static Geozone get(ContentResolver contentResolver, int geozoneId) {
        // Ids of zero or below return null without a query, the same result as when no row is
        // found.
        if (geozoneId <= 0) {
            return null;
        }

        Uri uri = ContentUris.withAppendedId(DBContentProvider.GEOZONES_CONTENT_ID_URI_BASE, geozoneId);
        Geozone geozone = null;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, PROJECTION, null, null, null);
            if (cursor.moveToFirst()) {
                geozone = new Geozone(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return geozone;
    }

    /**
     * Returns null rather than an empty list when the query gives no cursor or no rows, so callers
     * must check for null.
     */
    public static List<Geozone> getGeozonesAsList(ContentResolver contentResolver) {
        Cursor cursor = null;
        List<Geozone> geozones = null;
        try {
            cursor = contentResolver.query(
                    DBContentProvider.GEOZONES_CONTENT_URI,
                    null,
                    null,
                    null,
                    null
            );

            if (cursor != null && cursor.getCount() > 0) {
                geozones = new ArrayList<>(cursor.getCount());
                // The cursor starts before the first row, so moveToNext visits each row exactly
                // once.
                while (cursor.moveToNext()) {
                    geozones.add(new Geozone(cursor));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return geozones;
    }

    /**
     * Like getGeozonesAsList, returns null when there are no rows; otherwise it maps each id to
     * its zone.
     */
    public static Map<Integer,Geozone> getGeozonesAsMap(ContentResolver contentResolver) {
        Cursor cursor = null;
        Map<Integer,Geozone> geozones = null;
        try {
            cursor = contentResolver.query(
                    DBContentProvider.GEOZONES_CONTENT_URI,
                    null,
                    null,
                    null,
                    null
            );

            if (cursor != null && cursor.getCount() > 0) {
                geozones = new HashMap<>();
                while (cursor.moveToNext()) {
                    Geozone geozone = new Geozone(cursor);
                    // If two rows shared an id, the later row would replace the earlier one in the
                    // map.
                    geozones.put(geozone.getId(),geozone);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return geozones;
    }

    public Boolean isEditable() {
        return editable != null && editable;
    }

    public String getDisplayName() {
        // Writes the localized placeholder into name itself, so after this call getName, getValues
        // and toJSON also return the placeholder.
        if (name == null || name.isEmpty()) {
            name = App.getInstance().getString(R.string.without_name);
        }
        return name;
    }

    /**
     * Parses the stored points text; lat and lng stay strings, and radius is optional per point.
     */
    private List<Point> pointsToList(String jsonString) {
        List<Point> list = null;
        try {
            JSONArray pointsArray = new JSONArray(jsonString);
            list = new ArrayList<>(pointsArray.length());
            for (int i = 0; i < pointsArray.length(); i ++) {
                JSONObject pointObj = pointsArray.getJSONObject(i);
                String lat = pointObj.getString(Point.LAT);
                String lng = pointObj.getString(Point.LNG);
                Integer radius = null;
                if (pointObj.has(Point.RADIUS)) {
                    // The radius is truncated to a whole number; for example, 150.7 becomes 150.
                    radius = (int)pointObj.getDouble(Point.RADIUS);
                }
                list.add(new Point(lat, lng, radius));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Serializes each point through Point.getAsJsonObject in list order, and expects points to be
     * non-null.
     */
    private JSONArray pointsToJSONArray() {
        JSONArray jsArray = new JSONArray();
        for (int i = 0; i < points.size(); ++i) {
            jsArray.put(points.get(i).getAsJsonObject());
        }
        return jsArray;
    }

    /**
     * Builds the JSON body sent to the server; id is omitted when the zone has none, and
     * description is omitted when it is null or empty.
     */
    public JSONObject toJSON() {
        JSONObject geozoneJSON = new JSONObject();
        try {
            if (id != null) {
                geozoneJSON.put("id", id);
            }
            geozoneJSON.put(NAME, name);
            if (description != null && !description.isEmpty()) {
                geozoneJSON.put(DESCRIPTION, description);
            }
            geozoneJSON.put(COLOR, color);
            geozoneJSON.put(TYPE, type);
            geozoneJSON.put(POINTS, pointsToJSONArray());
        } catch (JSONException e) {
            geozoneJSON = null;

            e.printStackTrace();
        }

        return geozoneJSON;
    }

    @Override
    public String toString() {
        return "Geozone{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", color='" + color + '\'' +
                ", type=" + type +
                ", points=" + points +
                ", editable=" + editable +
                '}';
    }

    public String getColorAsString() {
        return color;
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

    public List<Point> getPoints() {
        return points;
    }

    public String getType() {
        return type;
    }

    public void setColor(String color) {
        this.color = color;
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

    public void setName(String name) {
        this.name = name;
    }

    public void setPoints(List<Point> points) {
        this.points = points;
    }

    public void setType(String type) {
        this.type = type;
    }


    /**
     * One vertex or circle centre; coordinates are kept as decimal strings and parsed to double
     * only when converted to a Location or to JSON.
     */
    public static class Point {

        public static final String LAT = "lat";
        public static final String LNG = "lng";
        public static final String RADIUS = "radius";

        private String lat;
        private String lng;
        /**
         * Stored as a Double but read back as an Integer, so getRadius drops any fraction.
         */
        private Double radius;

        public Point() {
        }

        public Point(String lat, String lng) {
            this(lat, lng, null);
        }

        public Point(String lat, String lng, Integer radius) {
            this.lat = lat;
            this.lng = lng;
            // A null radius stays null, and getAsJsonObject then omits the radius key.
            if (radius != null) {
                this.radius = radius.doubleValue();
            }
        }

        public Integer getRadius() {
            return radius == null ? null : radius.intValue();
        }

        public Location getAsLocation() {
            // Uses an empty provider name; Double.parseDouble throws NumberFormatException if lat
            // or lng is not numeric.
            Location location = new Location("");
            location.setLatitude(Double.parseDouble(lat));
            location.setLongitude(Double.parseDouble(lng));
            return location;
        }

        public JSONObject getAsJsonObject() {
            JSONObject jsObject =  new JSONObject();
            try {
                // lat and lng are written as JSON numbers rather than the strings held here; for
                // example, "55.75" becomes 55.75.
                jsObject.put(LAT, Double.parseDouble(lat));
                jsObject.put(LNG, Double.parseDouble(lng));
                if (radius != null) {
                    jsObject.put(RADIUS, radius);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsObject;
        }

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
}
