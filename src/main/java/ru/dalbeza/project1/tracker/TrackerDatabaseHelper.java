/*
 * Keeps a local SQLite queue of tracker items between capture and upload. The insert methods
 * filter out repeats before adding a row, which starts with sent = 0. An upload run calls
 * deleteSentData, then getData, which reads a time-ordered batch whose items carry their row ids;
 * after the server takes the upload, markDataSend flags just those rows with sent = 1. The data
 * methods are synchronized on the one shared instance, so reading or marking a batch never
 * interleaves with an insert. The last-fix memory lives only in that instance, and its time is
 * read from the table on first use.
 */
package ru.dalbeza.project1.tracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import ru.dalbeza.project1.tracker.models.ApiMessages;

/**
 * Queue of what the phone tracker has not uploaded yet, in its own database: position fixes,
 * sensor values and photos. Rows are marked sent only for the items of an upload the server
 * took, and sent rows are deleted later by deleteSentData.
 */
public class TrackerDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "tracker.db";
    /**
     * A higher version runs onUpgrade, which only creates tables that are missing; existing tables
     * keep the columns they already have.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_LOCATIONS = "locations";
    private static final String TABLE_SENSORS = "sensors";
    private static final String TABLE_PHOTOS = "photos";

    /**
     * Column names shared by all three tables.
     */
    private static final String ID = "_id";
    private static final String LOG_TIME = "log_time";
    private static final String SENT = "sent";

    /**
     * At most this many rows of each table go into one upload; the rest follow in the next one.
     */
    private static final int MAX_ROWS_PER_UPLOAD = 100;

    /**
     * Guards creation of the single instance; the data methods lock on the instance itself
     * instead.
     */
    private static final Object lock = new Object();
    private static TrackerDatabaseHelper sInstance;

    /**
     * Time and place of the newest fix queued in this process, so that a fix delivered again is
     * not queued twice even after its row was sent and deleted.
     */
    private long mLastLocationTime = -1;
    /**
     * NaN equals no value, so until a fix is queued in this process the same-place test fails and
     * only the time test applies.
     */
    private double mLastLat = Double.NaN;
    private double mLastLng = Double.NaN;

    private TrackerDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Uses the application context, so the instance, which lives as long as the process, holds on
     * to no activity or service.
     */
    public static TrackerDatabaseHelper getInstance(Context context) {
        synchronized (lock) {
            if (sInstance == null) {
                sInstance = new TrackerDatabaseHelper(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // log_time holds milliseconds since the epoch from Date.getTime; sent defaults to 0, so
        // each new row is waiting for upload.
        db.execSQL("CREATE TABLE IF NOT EXISTS locations (_id INTEGER PRIMARY KEY AUTOINCREMENT, log_time LONG NOT NULL, lat DOUBLE NOT NULL, lng DOUBLE NOT NULL, speed REAL, course REAL, altitude DOUBLE, accuracy REAL, satellites INTEGER, sent INTEGER NOT NULL DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS sensors (_id INTEGER PRIMARY KEY AUTOINCREMENT, log_time LONG NOT NULL, number INTEGER NOT NULL, value INTEGER NOT NULL, sent INTEGER NOT NULL DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS photos (_id INTEGER PRIMARY KEY AUTOINCREMENT, log_time LONG NOT NULL, data TEXT NOT NULL, sent INTEGER NOT NULL DEFAULT 0);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * Queues the fix unless it is older than the last queued fix, is that fix delivered again
     * (same time and place), or has coordinates out of range.
     */
    public synchronized void insertLocationWithFilter(ApiMessages.Location location) {
        // Without a time the fix could be neither ordered nor compared with the last one.
        if (location == null || location.logTime == null) {
            return;
        }
        // Bounds are inclusive: lat 90 and lng -180 pass, lat 90.5 is dropped.
        if (location.lat < -90 || location.lat > 90 || location.lng < -180 || location.lng > 180) {
            return;
        }
        long time = location.logTime.getTime();
        // Example: the last queued fix is at 1000 ms. A fix at 999 ms is dropped, one at 1000 ms
        // with the same lat and lng is dropped, and one at 1000 ms at another place is queued.
        if (time < getLastLocationTime()
                || (time == mLastLocationTime && location.lat == mLastLat && location.lng == mLastLng)) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(LOG_TIME, time);
        values.put("lat", location.lat);
        values.put("lng", location.lng);
        if (location.speed != null) values.put("speed", location.speed);
        if (location.course != null) values.put("course", location.course);
        if (location.altitude != null) values.put("altitude", location.altitude);
        if (location.accuracy != null) values.put("accuracy", location.accuracy);
        if (location.satellites != null) values.put("satellites", location.satellites);
        // The last-fix memory moves only when the row was written, so a failed insert does not
        // block the same fix from being queued later.
        if (getWritableDatabase().insert(TABLE_LOCATIONS, null, values) != -1) {
            mLastLocationTime = time;
            mLastLat = location.lat;
            mLastLng = location.lng;
        }
    }

    /**
     * Queues the sensor value unless the same value of the same sensor is already waiting for
     * upload, so a long time offline queues only the changes.
     */
    public synchronized void insertSensorDataWithThresholdCheck(ApiMessages.Sensor sensor) {
        if (sensor == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        // Reads the newest unsent row of this sensor, with the row id breaking ties of equal
        // times.
        Cursor cursor = db.query(TABLE_SENSORS, new String[]{"value"},
                "number = ? AND sent = ?",
                new String[]{String.valueOf(sensor.number), "0"},
                null, null, LOG_TIME + " DESC, " + ID + " DESC", "1");
        try {
            // Example: unsent values for sensor 3 are 1 and then 0. A new 0 is skipped and a new 1
            // is queued. Once those rows are marked sent, no unsent row is found and the next
            // value is queued even if it is unchanged.
            if (cursor.moveToFirst() && cursor.getInt(0) == sensor.value) {
                return;
            }
        } finally {
            cursor.close();
        }

        ContentValues values = new ContentValues();
        // A value without a time is stamped with the current time.
        values.put(LOG_TIME, (sensor.logTime != null ? sensor.logTime : new Date()).getTime());
        values.put("number", sensor.number);
        values.put("value", sensor.value);
        db.insert(TABLE_SENSORS, null, values);
    }

    public synchronized void insert(ApiMessages.Photo photo) {
        if (photo == null || photo.data == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(LOG_TIME, (photo.logTime != null ? photo.logTime : new Date()).getTime());
        values.put("data", photo.data);
        getWritableDatabase().insert(TABLE_PHOTOS, null, values);
    }

    /**
     * The unsent items, oldest first, at most MAX_ROWS_PER_UPLOAD of each kind; allItems stays
     * null when nothing is waiting.
     */
    public synchronized ApiMessages.Data getData() {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<ApiMessages.Item> items = new ArrayList<>();

        // Each table gives at most MAX_ROWS_PER_UPLOAD rows, so one batch holds up to three times
        // that many items.
        Cursor cursor = queryUnsent(db, TABLE_LOCATIONS, new String[]{ID, LOG_TIME, "lat", "lng", "speed", "course", "altitude", "accuracy", "satellites"});
        try {
            while (cursor.moveToNext()) {
                ApiMessages.Location location = new ApiMessages.Location();
                location.rowId = cursor.getLong(0);
                location.logTime = new Date(cursor.getLong(1));
                location.lat = cursor.getDouble(2);
                location.lng = cursor.getDouble(3);
                location.speed = cursor.isNull(4) ? null : cursor.getFloat(4);
                location.course = cursor.isNull(5) ? null : cursor.getFloat(5);
                location.altitude = cursor.isNull(6) ? null : cursor.getDouble(6);
                location.accuracy = cursor.isNull(7) ? null : cursor.getFloat(7);
                location.satellites = cursor.isNull(8) ? null : cursor.getInt(8);
                items.add(location);
            }
        } finally {
            cursor.close();
        }

        cursor = queryUnsent(db, TABLE_SENSORS, new String[]{ID, LOG_TIME, "number", "value"});
        try {
            while (cursor.moveToNext()) {
                ApiMessages.Sensor sensor = new ApiMessages.Sensor();
                sensor.rowId = cursor.getLong(0);
                sensor.logTime = new Date(cursor.getLong(1));
                sensor.number = cursor.getInt(2);
                sensor.value = cursor.getInt(3);
                items.add(sensor);
            }
        } finally {
            cursor.close();
        }

        cursor = queryUnsent(db, TABLE_PHOTOS, new String[]{ID, LOG_TIME, "data"});
        try {
            while (cursor.moveToNext()) {
                ApiMessages.Photo photo = new ApiMessages.Photo();
                photo.rowId = cursor.getLong(0);
                photo.logTime = new Date(cursor.getLong(1));
                photo.data = cursor.getString(2);
                items.add(photo);
            }
        } finally {
            cursor.close();
        }

        ApiMessages.Data data = new ApiMessages.Data();
        if (!items.isEmpty()) {
            // Stable sort, so items of the same time keep the order locations, sensors, photos.
            Collections.sort(items, new Comparator<ApiMessages.Item>() {
                @Override
                public int compare(ApiMessages.Item a, ApiMessages.Item b) {
                    long ta = a.logTime.getTime();
                    long tb = b.logTime.getTime();
                    // Compares rather than subtracting, since the difference of two millisecond
                    // times cast to int could overflow and flip the sign.
                    return ta < tb ? -1 : (ta == tb ? 0 : 1);
                }
            });
            // Callers test allItems for null, not for an empty list, to see whether there is
            // anything to send.
            data.allItems = items;
        }
        return data;
    }

    /**
     * Marks sent exactly the rows of these items; rows queued after getData stay unsent.
     */
    public synchronized void markDataSend(ApiMessages.Data data) {
        if (data == null || data.allItems == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SENT, 1);
        // The updates commit together: if one throws, no row is marked, and the whole batch is
        // read and sent again on a later run.
        db.beginTransaction();
        try {
            for (ApiMessages.Item item : data.allItems) {
                String table = getTable(item);
                // Items of another kind, or with a negative row id, match no row and are passed
                // over.
                if (table == null || item.rowId < 0) {
                    continue;
                }
                db.update(table, values, ID + " = ?", new String[]{String.valueOf(item.rowId)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Only rows flagged by markDataSend are removed; unsent rows stay queued.
     */
    public synchronized void deleteSentData() {
        SQLiteDatabase db = getWritableDatabase();
        String[] sent = new String[]{"1"};
        db.delete(TABLE_LOCATIONS, SENT + " = ?", sent);
        db.delete(TABLE_SENSORS, SENT + " = ?", sent);
        db.delete(TABLE_PHOTOS, SENT + " = ?", sent);
    }

    private Cursor queryUnsent(SQLiteDatabase db, String table, String[] columns) {
        // Oldest first, with the row id ordering rows of equal time, so the limit always keeps the
        // oldest waiting rows.
        return db.query(table, columns, SENT + " = ?", new String[]{"0"},
                null, null, LOG_TIME + " ASC, " + ID + " ASC", String.valueOf(MAX_ROWS_PER_UPLOAD));
    }

    private long getLastLocationTime() {
        // A negative value means the table has not been read yet in this process; after the first
        // call the field is kept in memory and not read again.
        if (mLastLocationTime < 0) {
            Cursor cursor = getReadableDatabase().rawQuery("SELECT MAX(log_time) FROM locations", null);
            try {
                // MAX over an empty table gives one row holding NULL, which becomes 0, so the
                // first fix with any non-negative time passes the time test.
                mLastLocationTime = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
            } finally {
                cursor.close();
            }
        }
        return mLastLocationTime;
    }

    /**
     * Maps an item to the table its rowId points into; null for any other item class.
     */
    private static String getTable(ApiMessages.Item item) {
        if (item instanceof ApiMessages.Location) return TABLE_LOCATIONS;
        if (item instanceof ApiMessages.Sensor) return TABLE_SENSORS;
        if (item instanceof ApiMessages.Photo) return TABLE_PHOTOS;
        return null;
    }
}
