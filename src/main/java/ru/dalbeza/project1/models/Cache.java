/*
 * Persists string values under string ids in a cache table reached through the app's content
 * provider, stamping each row with a millisecond time. Lookups go get, then getValue, then
 * getObject, which parses the stored text as JSON with the app's Gson. The typed helpers build
 * lists or maps on that chain, and every step returns null when no row exists for the id.
 */
package ru.dalbeza.project1.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.database.DBContentProvider;

/**
 * Implements BaseColumns so _ID serves as the string key column.
 */
public class Cache implements Model, BaseColumns {

    public static final String TABLE_NAME = "cache";
    public static final String VALUE = "value";
    public static final String TIME = "time";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.NikaMonitoring.cache";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.NikaMonitoring.cache";

    /**
     * Column order used for queries; the Cursor constructor finds columns by name, so order here
     * does not matter to it.
     */
    public static final String[] PROJECTION = new String[]{
            _ID,
            VALUE,
            TIME
    };
    private String id;
    private String value;
    private long time;

    /**
     * Stamps creation time in epoch milliseconds.
     */
    public Cache(String id, String value) {
        this.id = id;
        this.value = value;
        this.time = System.currentTimeMillis();
    }

    /**
     * The cursor must already be positioned on a row that contains all three PROJECTION columns.
     */
    public Cache(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex(_ID));
        value = cursor.getString(cursor.getColumnIndex(VALUE));
        time = cursor.getLong(cursor.getColumnIndex(TIME));
    }

    public ContentValues getValues() {
        ContentValues row = new ContentValues();
        row.put(_ID, id);
        row.put(VALUE, value);
        row.put(TIME, time);
        return row;
    }

    /**
     * Returns null both when the id is null and when no row matches.
     */
    public static String getValue(String id) {
        Cache cache = get(id);
        if (cache == null) return null;
        return cache.getValue();
    }

    /**
     * With no cached row the JSON is null, and Gson then returns null rather than throwing.
     */
    public static Object getObject(String id, Type objectType) {
        Gson gson = AppSettings.getGson();
        return gson.fromJson(getValue(id), objectType);
    }

    public static Cache get(String id) {
        if (id == null) return null;
        // Matches on the exact id through a bound selection argument.
        Cursor c = App.getInstance().getContentResolver().query(DBContentProvider.CACHE_CONTENT_ID_URI_BASE, PROJECTION, Cache._ID + " =?", new String[]{id}, null);
        try {
            // An empty result means no entry for this id.
            if (!c.moveToFirst()) return null;
            return new Cache(c);
        } finally {
            c.close();
        }
    }


    /**
     * Reads the rules text cached for the vehicle and hands it to Rule.parseRules; null when
     * nothing is cached.
     */
    public static List<Rule> getRuleListFromCache(ContentResolver cr, int vehicleId) {
        String value = getValue(Rule.getRuleCacheId(vehicleId));
        if (value == null) {
            return null;
        }
        return Rule.parseRules(value);
    }

    public static Map<String, SensorInfo> getSensorsInfoFromCache(ContentResolver cr, int vehicleId) {
        // The anonymous TypeToken subclass keeps the generic List<SensorInfo> type that Gson needs
        // at runtime.
        Type sensorInfoType = new TypeToken<List<SensorInfo>>() {
        }.getType();
        List<SensorInfo> sensors = (List<SensorInfo>) getObject(SensorInfo.getSensorCacheId(vehicleId), sensorInfoType);
        if (sensors == null) {
            return null;
        }
        Map<String, SensorInfo> sensorMap = new HashMap<String, SensorInfo>();
        // Keys sensors by number; when two sensors share a number the later one wins.
        for (SensorInfo sensor : sensors) {
            sensorMap.put(sensor.getNumber(), sensor);
        }

        return sensorMap;
    }

    public static Map<Integer, ServerContact> getServerContactsFromCache(int vehicleId) {
        Type sensorInfoType = new TypeToken<List<ServerContact>>() {
        }.getType();
        List<ServerContact> serverContacts = (List<ServerContact>) getObject(ServerContact.getServerContactsCacheId(vehicleId), sensorInfoType);
        if (serverContacts == null) {
            return null;
        }
        Map<Integer, ServerContact> contactMap = new HashMap<>();
        // Keys contacts by id; duplicate ids keep the last contact.
        for (ServerContact contact : serverContacts) {
            contactMap.put(contact.getId(), contact);
        }

        return contactMap;
    }

    /**
     * Returns the parsed list, or null if nothing is cached for this vehicle.
     */
    public static List<Friend> getAccessListFromCache(int vehicleId) {
        Type type = new TypeToken<List<Friend>>() {
        }.getType();

        return (List<Friend>) getObject(Friend.getAccessCacheId(vehicleId), type);
    }

    public long getTime() {
        return time;
    }

    public String getValue() {
        return value;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
