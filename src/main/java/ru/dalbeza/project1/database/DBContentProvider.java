/*
 * Exposes the app's SQLite tables (vehicles, logs, notifications, commands, friends, geozones,
 * cache and POIs) to the rest of the app through content URIs. onCreate rebuilds every static URI
 * from the package name, and the UriMatcher is built lazily from AUTHORITY, so it must first be
 * used after onCreate has run. query sends the section, log and group-member paths to hand-written
 * raw SQL and every other path to an SQLiteQueryBuilder that reads per-match-code maps for
 * projection, table and default sort order. insert writes with replace-on-conflict and notifies
 * the new item URI, and delete narrows item URIs to one id. The static getVehiclesWithSections
 * turns filter settings into the selection that getSectionVehiclesCursor splices into its query.
 */
package ru.dalbeza.project1.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.models.Cache;
import ru.dalbeza.project1.models.Command;
import ru.dalbeza.project1.models.Friend;
import ru.dalbeza.project1.models.Geozone;
import ru.dalbeza.project1.models.Notification;
import ru.dalbeza.project1.models.POI;
import ru.dalbeza.project1.models.TrackerLogEntry;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.util.Account;

public class DBContentProvider extends ContentProvider {
    /**
     * Empty until onCreate replaces it, so at class load BASE_CONTENT_URI and every URI built from
     * it carry no authority.
     */
    public static String AUTHORITY = "";
    public static final String CONTENT = "content://";
    /**
     * Match codes returned by the UriMatcher and used as keys of the lookup maps below; each table
     * has a collection code and an item code, e.g. LOGS 5 for "logs" and LOG_ID 6 for "logs/#".
     */
    private static final int VEHICLES = 1;
    private static final int VEHICLE_ID = 2;
    private static final int SECTION_VEHICLES = 3;
    private static final int LOGS = 5;
    private static final int LOG_ID = 6;
    private static final int NOTIFICATIONS = 7;
    private static final int NOTIFICATION_ID = 8;
    private static final int COMMANDS = 9;
    private static final int COMMAND_ID = 10;
    private static final int FRIENDS = 11;
    private static final int FRIEND_ID = 12;
    private static final int SECTION_FRIENDS = 13;
    private static final int GEOZONES = 14;
    private static final int GEOZONES_ID = 15;
    private static final int CACHE = 16;
    private static final int CACHE_ID = 17;
    private static final int GROUP_MEMBERS = 18;
    private static final int POIS = 19;
    private static final int POIS_ID = 20;
    /**
     * These initializers run with the empty AUTHORITY; onCreate assigns every one of them again,
     * so only values read after onCreate point at this provider.
     */
    public static Uri BASE_CONTENT_URI = Uri.parse(CONTENT + AUTHORITY);
    public static Uri VEHICLE_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "/vehicles");
    public static Uri VEHICLE_CONTENT_ID_URI_BASE = Uri.parse(BASE_CONTENT_URI + "/vehicles/");
    public static Uri VEHICLES_WITH_SECTIONS_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "/section_vehicles");
    public static Uri LOG_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "/logs");
    public static Uri LOG_CONTENT_ID_URI_BASE = Uri.parse(BASE_CONTENT_URI + "/logs");
    public static Uri NOTIFICATION_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "/notifications");
    public static Uri NOTIFICATION_CONTENT_ID_URI_BASE = Uri.parse(BASE_CONTENT_URI + "/notifications/");
    public static Uri NOTIFICATION_CONTENT_ID_URI_UNREAD_COUNT = Uri.parse(BASE_CONTENT_URI + "/notifications/unread_count");
    public static Uri COMMAND_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "/commands");
    public static Uri COMMAND_CONTENT_ID_URI_BASE = Uri.parse(BASE_CONTENT_URI + "/commands/");
    public static Uri FRIEND_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "/friends");
    public static Uri FRIEND_CONTENT_ID_URI_BASE = Uri.parse(BASE_CONTENT_URI + "/friends");
    public static Uri FRIENDS_WITH_SECTIONS_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "/section_friends");
    public static Uri GEOZONES_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "/geozones");
    public static Uri GEOZONES_CONTENT_ID_URI_BASE = Uri.parse(BASE_CONTENT_URI + "/geozones/");
    public static Uri CACHE_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "/cache");
    public static Uri CACHE_CONTENT_ID_URI_BASE = Uri.parse(BASE_CONTENT_URI + "/cache/");
    public static Uri GROUP_MEMBERS_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "/group_members");
    public static Uri POIS_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "/pois");
    public static Uri POIS_CONTENT_ID_URI_BASE = Uri.parse(BASE_CONTENT_URI + "/pois");
    private static final String SECTION_FRIENDS_PATH = "section_friends";
    private DatabaseHelper mHelper;
    private UriMatcher mUriMatcher;
    /**
     * Keyed by match code; the item code shares the collection code's entry, so VEHICLES and
     * VEHICLE_ID resolve to the same map and table.
     */
    private HashMap<Integer, HashMap<String, String>> mProjections;
    /**
     * Read by query, while mTables is read by delete; both hold the same table names, so a new
     * table mapping has to be added to both.
     */
    private HashMap<Integer, String> mQueryTables;
    private HashMap<Integer, String> mTables;
    private HashMap<Integer, String> mSortOrders;

    @Override
    public boolean onCreate() {
        // For a package named "a.b" the authority becomes "a.b.apis.DBContentProvider", and each
        // URI below is rebuilt on top of it.
        AUTHORITY = getContext().getPackageName() + ".apis.DBContentProvider";
        BASE_CONTENT_URI = Uri.parse(CONTENT + AUTHORITY);
        VEHICLE_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "/vehicles");
        VEHICLE_CONTENT_ID_URI_BASE = Uri.parse(BASE_CONTENT_URI + "/vehicles/");
        VEHICLES_WITH_SECTIONS_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "/section_vehicles");
        LOG_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "/logs");
        LOG_CONTENT_ID_URI_BASE = Uri.parse(BASE_CONTENT_URI + "/logs");
        NOTIFICATION_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "/notifications");
        NOTIFICATION_CONTENT_ID_URI_BASE = Uri.parse(BASE_CONTENT_URI + "/notifications/");
        NOTIFICATION_CONTENT_ID_URI_UNREAD_COUNT = Uri.parse(BASE_CONTENT_URI + "/notifications/unread_count");
        COMMAND_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "/commands");
        COMMAND_CONTENT_ID_URI_BASE = Uri.parse(BASE_CONTENT_URI + "/commands/");
        FRIEND_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "/friends");
        FRIEND_CONTENT_ID_URI_BASE = Uri.parse(BASE_CONTENT_URI + "/friends");
        FRIENDS_WITH_SECTIONS_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "/section_friends");
        GEOZONES_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "/geozones");
        GEOZONES_CONTENT_ID_URI_BASE = Uri.parse(BASE_CONTENT_URI + "/geozones/");
        CACHE_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "/cache");
        CACHE_CONTENT_ID_URI_BASE = Uri.parse(BASE_CONTENT_URI + "/cache/");
        GROUP_MEMBERS_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "/group_members");
        POIS_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "/pois");
        POIS_CONTENT_ID_URI_BASE = Uri.parse(BASE_CONTENT_URI + "/pois");

        // Only the helper is fetched here; each operation asks it for a readable or writable
        // database when it runs.
        mHelper = DatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // getPath throws IllegalArgumentException for a URI the matcher does not know, so the
        // branches below only see valid codes.
        int path = getPath(uri);
        // These four paths run their own raw SQL and do not use the caller's projection or
        // sortOrder; the friends section and log paths also ignore selection.
        if (path == SECTION_VEHICLES) {
            return getSectionVehiclesCursor(selection, selectionArgs);
        } else if (path == SECTION_FRIENDS) {
            return getSectionFriendsCursor();
        } else if (path == LOGS) {
            return getTrackerLogCursor();
        } else if (path == GROUP_MEMBERS) {
            return getGroupMembersCursor(selectionArgs);
        } else {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            // Every map sends a column to itself; a null projection selects all mapped columns,
            // and a requested column missing from the map makes the builder throw.
            qb.setProjectionMap(getProjections().get(path));
            qb.setTables(getQueryTables().get(path));

            String order;
            // A caller's sortOrder wins; otherwise the per-code default is used, and CACHE has no
            // default, so cache rows come back with no ORDER BY.
            if (TextUtils.isEmpty(sortOrder)) {
                order = getSortOrders().get(path);
            } else {
                order = sortOrder;
            }
            // For an item URI such as ".../vehicles/42" the id "42" is taken from the last path
            // segment, added to the selection arguments and matched against the _id column name
            // read from the projection map.
            if (path == VEHICLE_ID || path == NOTIFICATION_ID || path == LOG_ID || path == COMMAND_ID || path == FRIEND_ID || path == GEOZONES_ID || path == POIS_ID || path == CACHE_ID) {
                qb.appendWhere(getProjections().get(path).get(BaseColumns._ID) + "=?");
                selectionArgs = appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
            }
            Cursor c = qb.query(mHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, order);

            // Registering the requested URI lets a notifyChange on it, or on an item URI below it,
            // reload this cursor.
            if (c != null) {
                c.setNotificationUri(getContext().getContentResolver(), uri);
            }

            return c;
        }
    }

    @Override
    public String getType(Uri uri) {
        // Only table and item URIs have a MIME type; the section and group-member paths fall
        // through to the default and throw.
        switch (getUriMatcher().match(uri)) {
            case VEHICLES:
                return "vnd.android.cursor.dir/vnd.NikaMonitoring.vehicle";
            case VEHICLE_ID:
                return "vnd.android.cursor.item/vnd.NikaMonitoring.vehicle";
            case LOGS:
                return "vnd.android.cursor.dir/vnd.NikaMonitoring.log";
            case LOG_ID:
                return "vnd.android.cursor.item/vnd.NikaMonitoring.log";
            case NOTIFICATIONS:
                return "vnd.android.cursor.dir/vnd.NikaMonitoring.notification";
            case NOTIFICATION_ID:
                return "vnd.android.cursor.item/vnd.NikaMonitoring.notification";
            case COMMANDS:
                return "vnd.android.cursor.dir/vnd.NikaMonitoring.command";
            case COMMAND_ID:
                return "vnd.android.cursor.item/vnd.NikaMonitoring.command";
            case FRIENDS:
                return "vnd.android.cursor.dir/vnd.NikaMonitoring.friend";
            case FRIEND_ID:
                return "vnd.android.cursor.item/vnd.NikaMonitoring.friend";
            case GEOZONES:
                return "vnd.android.cursor.dir/vnd.NikaMonitoring.geozone";
            case GEOZONES_ID:
                return "vnd.android.cursor.item/vnd.NikaMonitoring.geozone";
            case CACHE:
                return "vnd.android.cursor.dir/vnd.NikaMonitoring.cache";
            case CACHE_ID:
                return "vnd.android.cursor.item/vnd.NikaMonitoring.cache";
            case POIS:
                return "vnd.android.cursor.dir/vnd.NikaMonitoring.poi";
            case POIS_ID:
                return "vnd.android.cursor.item/vnd.NikaMonitoring.poi";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rejected before the database is opened, so nothing is written for null values.
        if (values == null) {
            throw new IllegalArgumentException("ContentValues is null");
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();

        long rowId;
        Uri itemUri;
        // Every case except LOGS requires a signed-in account; the check throws before any row is
        // written.
        switch (getUriMatcher().match(uri)) {
            case VEHICLES:
                if (!Account.isSignIn()) {
                    throw new IllegalStateException("Application not authorized");
                }
                // Fills in an empty name when missing, so every vehicle row has the column that
                // the default sort order and the text filter read.
                if (!values.containsKey("name")) {
                    values.put("name", "");
                }

                // CONFLICT_REPLACE deletes any existing row that clashes on a unique key and
                // inserts the new one, so inserting a known _id overwrites that record. On failure
                // insertWithOnConflict returns -1, which is appended as is, giving a URI ending in
                // "/-1".
                rowId = db.insertWithOnConflict("vehicles", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                itemUri = ContentUris.withAppendedId(VEHICLE_CONTENT_ID_URI_BASE, rowId);
                break;
            case LOGS:
                // Log entries are written without the sign-in check applied to the other tables.
                rowId = db.insertWithOnConflict("logs", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                itemUri = ContentUris.withAppendedId(LOG_CONTENT_ID_URI_BASE, rowId);
                break;
            case NOTIFICATIONS:
                if (!Account.isSignIn()) {
                    throw new IllegalStateException("Application not authorized");
                }
                rowId = db.insertWithOnConflict("notifications", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                itemUri = ContentUris.withAppendedId(NOTIFICATION_CONTENT_ID_URI_BASE, rowId);
                break;
            case COMMANDS:
                if (!Account.isSignIn()) {
                    throw new IllegalStateException("Application not authorized");
                }
                rowId = db.insertWithOnConflict("commands", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                itemUri = ContentUris.withAppendedId(COMMAND_CONTENT_ID_URI_BASE, rowId);
                break;
            case FRIENDS:
                if (!Account.isSignIn()) {
                    throw new IllegalStateException("Application not authorized");
                }
                rowId = db.insertWithOnConflict("friends", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                itemUri = ContentUris.withAppendedId(FRIEND_CONTENT_ID_URI_BASE, rowId);
                break;
            case GEOZONES:
                if (!Account.isSignIn()) {
                    throw new IllegalStateException("Application not authorized");
                }
                rowId = db.insertWithOnConflict("geozones", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                itemUri = ContentUris.withAppendedId(GEOZONES_CONTENT_ID_URI_BASE, rowId);
                break;
            case CACHE:
                if (!Account.isSignIn()) {
                    throw new IllegalStateException("Application not authorized");
                }
                rowId = db.insertWithOnConflict("cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                itemUri = ContentUris.withAppendedId(CACHE_CONTENT_ID_URI_BASE, rowId);
                break;
            case POIS:
                if (!Account.isSignIn()) {
                    throw new IllegalStateException("Application not authorized");
                }
                rowId = db.insertWithOnConflict("pois", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                itemUri = ContentUris.withAppendedId(POIS_CONTENT_ID_URI_BASE, rowId);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Cursors register their URI with descendants included, so notifying ".../vehicles/5" also
        // reloads a cursor opened on ".../vehicles".
        getContext().getContentResolver().notifyChange(itemUri, null);
        return itemUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int path = getPath(uri);
        // Unknown URIs have already thrown in getPath, so table is looked up only for matched
        // codes.
        String table = getTables().get(path);
        if (path == VEHICLE_ID || path == NOTIFICATION_ID || path == LOG_ID || path == COMMAND_ID || path == FRIEND_ID || path == GEOZONES_ID || path == POIS_ID || path == CACHE_ID) {
            // concatenateWhere wraps both parts, so deleting ".../notifications/7" with selection
            // "read=?" and args {"1"} runs "(read=?) AND (_id=?)" with {"1", "7"}; with a null
            // selection it is just "_id=?".
            selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + "=?");
            selectionArgs = appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        // On a collection URI a null selection removes every row of the table.
        int count = db.delete(table, selection, selectionArgs);
        // Observers are notified even when no row matched and count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // Every URI is rejected here; rows change only through insert, which replaces existing
        // rows, and delete.
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    /**
     * The matcher and the maps below are built on first use. The provider is called from several
     * threads at once (loaders, the api worker, async tasks), so building them is synchronized: a
     * caller never sees one that is only partly filled.
     */
    private synchronized UriMatcher getUriMatcher() {
        // Built with AUTHORITY as it stands on first use; "#" matches only a numeric segment, so
        // "vehicles/12" maps to VEHICLE_ID while "vehicles/abc" finds no match.
        if (mUriMatcher == null) {
            mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            mUriMatcher.addURI(AUTHORITY, "vehicles", VEHICLES);
            mUriMatcher.addURI(AUTHORITY, "vehicles/#", VEHICLE_ID);
            mUriMatcher.addURI(AUTHORITY, "section_vehicles", SECTION_VEHICLES);
            mUriMatcher.addURI(AUTHORITY, "group_members", GROUP_MEMBERS);
            mUriMatcher.addURI(AUTHORITY, "logs", LOGS);
            mUriMatcher.addURI(AUTHORITY, "logs/#", LOG_ID);
            mUriMatcher.addURI(AUTHORITY, "notifications", NOTIFICATIONS);
            mUriMatcher.addURI(AUTHORITY, "notifications/#", NOTIFICATION_ID);
            mUriMatcher.addURI(AUTHORITY, "commands", COMMANDS);
            mUriMatcher.addURI(AUTHORITY, "commands/#", COMMAND_ID);
            mUriMatcher.addURI(AUTHORITY, "friends", FRIENDS);
            mUriMatcher.addURI(AUTHORITY, "friends/#", FRIEND_ID);
            mUriMatcher.addURI(AUTHORITY, SECTION_FRIENDS_PATH, SECTION_FRIENDS);
            mUriMatcher.addURI(AUTHORITY, "geozones", GEOZONES);
            mUriMatcher.addURI(AUTHORITY, "geozones/#", GEOZONES_ID);
            mUriMatcher.addURI(AUTHORITY, "pois", POIS);
            mUriMatcher.addURI(AUTHORITY, "pois/#", POIS_ID);
            mUriMatcher.addURI(AUTHORITY, "cache", CACHE);
            mUriMatcher.addURI(AUTHORITY, "cache/#", CACHE_ID);
        }

        return mUriMatcher;
    }

    /**
     * Builds one identity column map per model from its PROJECTION; the section and group-member
     * codes have no entry because they never reach the query builder.
     */
    private synchronized HashMap<Integer, HashMap<String, String>> getProjections() {
        if (mProjections == null) {
            HashMap<String, String> map;
            mProjections = new HashMap<>();

            map = new HashMap<>();
            for (String s : Vehicle.PROJECTION) {
                map.put(s, s);
            }
            HashMap<String, String> map2 = new HashMap<>();
            for (String s : TrackerLogEntry.PROJECTION) {
                map2.put(s, s);
            }
            HashMap<String, String> map3 = new HashMap<>();
            for (String s : Notification.PROJECTION) {
                map3.put(s, s);
            }
            HashMap<String, String> map4 = new HashMap<>();
            for (String s : Command.PROJECTION) {
                map4.put(s, s);
            }
            HashMap<String, String> map5 = new HashMap<>();
            for (String s : Friend.PROJECTION) {
                map5.put(s, s);
            }
            HashMap<String, String> map6 = new HashMap<>();
            for (String s : Geozone.PROJECTION) {
                map6.put(s, s);
            }
            HashMap<String, String> map7 = new HashMap<>();
            for (String s : POI.PROJECTION) {
                map7.put(s, s);
            }
            HashMap<String, String> map8 = new HashMap<>();
            for (String s : Cache.PROJECTION) {
                map8.put(s, s);
            }

            mProjections.put(VEHICLES, map);
            mProjections.put(VEHICLE_ID, map);
            mProjections.put(LOGS, map2);
            mProjections.put(LOG_ID, map2);
            mProjections.put(NOTIFICATIONS, map3);
            mProjections.put(NOTIFICATION_ID, map3);
            mProjections.put(COMMANDS, map4);
            mProjections.put(COMMAND_ID, map4);
            mProjections.put(FRIENDS, map5);
            mProjections.put(FRIEND_ID, map5);
            mProjections.put(GEOZONES, map6);
            mProjections.put(GEOZONES_ID, map6);
            mProjections.put(CACHE, map8);
            mProjections.put(CACHE_ID, map8);
            mProjections.put(POIS, map7);
            mProjections.put(POIS_ID, map7);
        }

        return mProjections;
    }

    private synchronized HashMap<Integer, String> getQueryTables() {
        if (mQueryTables == null) {
            mQueryTables = new HashMap<>();
            mQueryTables.put(VEHICLES, "vehicles");
            mQueryTables.put(VEHICLE_ID, "vehicles");
            mQueryTables.put(LOGS, "logs");
            mQueryTables.put(LOG_ID, "logs");
            mQueryTables.put(NOTIFICATIONS, "notifications");
            mQueryTables.put(NOTIFICATION_ID, "notifications");
            mQueryTables.put(COMMANDS, "commands");
            mQueryTables.put(COMMAND_ID, "commands");
            mQueryTables.put(FRIENDS, "friends");
            mQueryTables.put(FRIEND_ID, "friends");
            mQueryTables.put(GEOZONES, "geozones");
            mQueryTables.put(GEOZONES_ID, "geozones");
            mQueryTables.put(CACHE, "cache");
            mQueryTables.put(CACHE_ID, "cache");
            mQueryTables.put(POIS, "pois");
            mQueryTables.put(POIS_ID, "pois");
        }

        return mQueryTables;
    }

    private synchronized HashMap<Integer, String> getTables() {
        if (mTables == null) {
            mTables = new HashMap<>();
            mTables.put(VEHICLES, "vehicles");
            mTables.put(VEHICLE_ID, "vehicles");
            mTables.put(LOGS, "logs");
            mTables.put(LOG_ID, "logs");
            mTables.put(NOTIFICATIONS, "notifications");
            mTables.put(NOTIFICATION_ID, "notifications");
            mTables.put(COMMANDS, "commands");
            mTables.put(COMMAND_ID, "commands");
            mTables.put(FRIENDS, "friends");
            mTables.put(FRIEND_ID, "friends");
            mTables.put(GEOZONES, "geozones");
            mTables.put(GEOZONES_ID, "geozones");
            mTables.put(CACHE, "cache");
            mTables.put(CACHE_ID, "cache");
            mTables.put(POIS, "pois");
            mTables.put(POIS_ID, "pois");
        }

        return mTables;
    }

    /**
     * COLLATE LOCALIZED orders vehicle and friend names by the device locale, while geozones and
     * POIs use plain "name ASC"; CACHE is left out, so it gets no default order.
     */
    private synchronized HashMap<Integer, String> getSortOrders() {
        if (mSortOrders == null) {
            mSortOrders = new HashMap<>();
            mSortOrders.put(VEHICLES, "name COLLATE LOCALIZED ASC");
            mSortOrders.put(VEHICLE_ID, "name COLLATE LOCALIZED ASC");
            mSortOrders.put(LOGS, "date DESC");
            mSortOrders.put(LOG_ID, "date DESC");
            mSortOrders.put(NOTIFICATIONS, "date DESC");
            mSortOrders.put(NOTIFICATION_ID, "date DESC");
            mSortOrders.put(COMMANDS, "result_date DESC");
            mSortOrders.put(COMMAND_ID, "result_date DESC");
            mSortOrders.put(GEOZONES, "name ASC");
            mSortOrders.put(GEOZONES_ID, "name ASC");
            mSortOrders.put(FRIENDS, "name COLLATE LOCALIZED ASC");
            mSortOrders.put(FRIEND_ID, "name COLLATE LOCALIZED ASC");
            mSortOrders.put(POIS, "name ASC");
            mSortOrders.put(POIS_ID, "name ASC");
        }

        return mSortOrders;
    }

    /**
     * Turns NO_MATCH into an exception so callers never index the maps with an unknown code.
     */
    private int getPath(Uri uri) {
        int path = getUriMatcher().match(uri);
        if (path == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return path;
    }

    /**
     * The first branch yields one header row per friend type (item_type 0, columns taken from one
     * row of that type), the second every friend (item_type 1). Ordering by type, item_type, name
     * puts each header before its members: types A with two friends and B with one give A header,
     * A1, A2, B header, B1. The differing item_type keeps UNION from merging a header with a
     * member row.
     */
    private Cursor getSectionFriendsCursor() {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        String query = "select * from (\n" +
                "    select *, 0 as item_type from friends group by type\n" +
                "union\n" +
                "    select *, 1 as item_type from friends\n" +
                ") order by type, item_type, name";
        Cursor cursor = db.rawQuery(query, null);
        // Tied to the plain friends URI, so friend inserts and deletes reload this sectioned list.
        cursor.setNotificationUri(getContext().getContentResolver(), FRIEND_CONTENT_URI);
        return cursor;
    }

    private Cursor getTrackerLogCursor() {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        // The left outer join keeps log entries with no matching friend; their operator_name and
        // operator_login are null.
        String query = "select l.*, f.NAME as operator_name, f.LOGIN as operator_login from logs l  " +
                "left outer join friends f on f." + BaseColumns._ID + " = l.operator_id " +
                "order by date DESC";
        Cursor cursor = db.rawQuery(query, null);
        cursor.setNotificationUri(getContext().getContentResolver(), LOG_CONTENT_URI);
        return cursor;
    }

    /**
     * Joins each vehicle to its groups, giving one row per vehicle-group pair. The account's own
     * vehicle is excluded here because a separate branch adds it, and vehicles in no group are
     * dropped by "vgv.vehicle_id is not null". hiddenGroups is appended straight after where, so
     * where must be a complete condition; with " 1 = 1 " the clause reads "WHERE  1 = 1  AND
     * group_id NOT IN ... AND v._id != ... AND vgv.vehicle_id is not null".
     */
    private String getObjectsFromAndWhereSections(String where, String hiddenGroups) {
        String from = "FROM vehicles v" +
                " LEFT JOIN VehicleGroups_Vehicles vgv on v." + BaseColumns._ID + "=vgv.vehicle_id" +
                " LEFT JOIN VehicleGroups vg on vgv.group_id = vg." + BaseColumns._ID;
        String query = from + " WHERE " + where + hiddenGroups + " AND v." + BaseColumns._ID + " != " + Account.getVehicleId() +
                " AND vgv.vehicle_id is not null ";
        return query;
    }

    /**
     * Builds one flat list from three branches: grouped vehicles ("_item"), the account's own
     * vehicle with sort_high 0 so it sorts first, and one "__section" header per group that still
     * has a vehicle passing where. sort_high is 1 for groups with both edit flags set and 2
     * otherwise, shared by a group's header and its vehicles so they sort together.
     */
    private Cursor getSectionVehiclesCursor(String where, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        // An empty filter becomes an always-true condition so the " AND ..." pieces joined after
        // it stay valid SQL.
        if (where == null || where.isEmpty()) {
            where = " 1 = 1 ";
        }
        // The settings string is placed directly after NOT IN, so it has to be a parenthesized
        // list of group ids.
        String hiddenGroups = " AND group_id NOT IN " + AppSettings.getStringHiddenGroupIds();
        String textFilter = AppSettings.getStringKey("vehicle_list_text_filter", null);
        String query = "SELECT * FROM (\n" +
                "SELECT '_item' as type , null as section_name " +
                ", case when vg._id is null then 3 else (case when vg.allow_edit_to_group = 1 and vg.allow_edit_content = 1 then 1 else 2 end) end as sort_high " +
                ", vg.name as sort " +
                ", null as group_id , 0 as allow_add , 0 as allow_edit , v.*  \n" +
                getObjectsFromAndWhereSections(where, hiddenGroups) +
                "\n \n UNION  \n \n" +
                "SELECT '_item' as type , null as section_name , 0 as sort_high , '' as sort , null as group_id , 0 as allow_add , 0 as allow_edit , v.*  \n" +
                "FROM vehicles v  \n" +
                "WHERE v." + BaseColumns._ID + " = " + Account.getVehicleId() +
                "\n \n UNION  \n \n" +
                "SELECT '__section' as type , vg.name as section_name " +
                ", case when vg.allow_edit_to_group = 1 and vg.allow_edit_content = 1 then 1 else 2 end as sort_high" +
                ", vg.name as sort " +
                ", vg._id as group_id , vg.allow_edit_to_group as allow_add , vg.allow_edit_content as allow_edit , v1.*  \n" +
                "FROM VehicleGroups vg LEFT OUTER JOIN vehicles v1 on 1 = 0 ";
        // where is reused inside this subquery, which also aliases vehicles as v, so conditions
        // written against v. apply to headers as well as items. Headers are kept only for groups
        // with a vehicle matching the text filter; item rows get the same LIKE through where when
        // the selection comes from getVehiclesWithSections.
        if (textFilter != null) {
            // quotes are doubled so the text stays inside the SQL string literal
            String bindFilter = "v.name LIKE '%" + textFilter.replace("'", "''") + "%'";
            query += "WHERE EXISTS \n" +
                    "\t(SELECT * FROM VehicleGroups_Vehicles vgv \n" +
                    "\t\tLEFT JOIN vehicles v ON v." + BaseColumns._ID + "=vgv.vehicle_id \n" +
                    "\t\tWHERE vgv.group_id = vg." + BaseColumns._ID + " \n" +
                    "\t\t\t AND " + bindFilter + " AND " + where + ")";
        } else {
            query += "WHERE EXISTS \n" +
                    "\t(SELECT * FROM VehicleGroups_Vehicles vgv \n" +
                    "\t\tLEFT JOIN vehicles v ON v." + BaseColumns._ID + "=vgv.vehicle_id \n" +
                    "\t\tWHERE vgv.group_id = vg." + BaseColumns._ID + " \n" +
                    "\t\t\tAND " + where + ") \n";
        }
        // Drops rows with sort_high 3, the ones with no group. In ascending order SQLite puts NULL
        // first, so a header, whose name is null, precedes its group's vehicles sorted by name.
        query += ") \n" +
                "WHERE sort_high <> 3 \n" +
                "" +
                "\n ORDER BY sort_high, sort, name";
        Cursor cursor = db.rawQuery(query, null);
        // Tied to the vehicles URI, so vehicle inserts and deletes reload this list.
        cursor.setNotificationUri(getContext().getContentResolver(), VEHICLE_CONTENT_URI);
        DatabaseUtils.dumpCursorToString(cursor);
        return cursor;
    }

    /**
     * Expects the group id as the first selection argument and returns null when none is given.
     * The result is one group row carrying name and edit flags with a null vehicle_id, plus one
     * row per member vehicle with those group columns null; both placeholders are bound to the
     * same id.
     */
    private Cursor getGroupMembersCursor(String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        String groupId = null;
        if (selectionArgs != null && selectionArgs.length > 0) {
            groupId = selectionArgs[0];
        }
        if (groupId == null) {
            return null;
        }
        String query = "SELECT * FROM (" +
                "SELECT vg._id as group_id, vg.name, vg.allow_edit_to_group as allow_add, vg.allow_edit_content as allow_edit" +
                ", null as vehicle_id" +
                " FROM VehicleGroups vg " +
                " WHERE vg._id = ?" +
                " UNION ALL " +
                "SELECT vgv.group_id, null as name, null as allow_add, null as allow_edit, vgv.vehicle_id" +
                " FROM VehicleGroups_Vehicles vgv " +
                " WHERE group_id = ?" +
                ")";
        Cursor cursor = db.rawQuery(query, new String[]{groupId, groupId});
        return cursor;
    }

    /**
     * When originalValues is null or empty the new values are returned alone; otherwise the new
     * values are appended after the original ones.
     */
    public String[] appendSelectionArgs(String[] originalValues, String[] newValues) {
        return DatabaseUtils.appendSelectionArgs(originalValues, newValues);
    }

    /**
     * Builds the loader for the sectioned vehicle list. When "obj_filter" is off each age flag is
     * forced to 1 and no time condition is added; when it is on, each bucket whose setting is
     * false adds a condition that excludes vehicles whose last position falls in that age range.
     */
    public static CursorLoader getVehiclesWithSections(Context context) {
        List<String> filters = new ArrayList<>();
        boolean objectsFilterOn = AppSettings.getBooleanKey("obj_filter", false);
        // getFilter defaults to true, so an age bucket whose key was never saved stays visible.
        int filter15min = getFilter("filter_15min_on") || !objectsFilterOn ? 1 : 0;
        int filter60min = getFilter("filter_60min_on") || !objectsFilterOn ? 1 : 0;
        int filter180min = getFilter("filter_180min_on") || !objectsFilterOn ? 1 : 0;
        int filterLongAgo = getFilter("filter_longago_on") || !objectsFilterOn ? 1 : 0;
        int filterNoData = getFilter("filter_nodata_on") || !objectsFilterOn ? 1 : 0;
        DBContentProvider.ifShowHidden();
        // A single timestamp is used for every bound, so adjacent buckets meet exactly; pos_date
        // is compared as epoch milliseconds (900000 is 15 minutes, 3600000 one hour, 10800000
        // three hours).
        long currentTimeMillis = System.currentTimeMillis();
        if (filter15min == 0) {
            filters.add("(pos_date IS NULL OR NOT (pos_date >= " + (currentTimeMillis - 900000) + "))");
        }
        if (filter60min == 0) {
            // With now at 10,000,000 this excludes pos_date from 6,400,000 up to but not including
            // 9,100,000; a null pos_date passes every time bucket and is removed only by the
            // no-data flag.
            filters.add("(pos_date IS NULL OR NOT (pos_date >= " + (currentTimeMillis - 3600000) + " AND pos_date < " + (currentTimeMillis - 900000) + "))");
        }
        if (filter180min == 0) {
            filters.add("(pos_date IS NULL OR NOT (pos_date >= " + (currentTimeMillis - 10800000) + " AND pos_date < " + (currentTimeMillis - 3600000) + "))");
        }
        if (filterLongAgo == 0) {
            filters.add("(pos_date IS NULL OR NOT (pos_date < " + (currentTimeMillis - 10800000) + "))");
        }
        if (filterNoData == 0) {
            filters.add("(pos_date IS NOT NULL)");
        }
        int notShowDistinct = 0;
        // Runs when at least one bucket is switched off: only rows with an owner_id are kept, and
        // notShowDistinct makes the loader send "showDistinct" as its one selection argument.
        if (!(filter15min != 0 && filter60min != 0 && filter180min != 0 && filterLongAgo != 0 && filterNoData != 0)) {
            filters.add("(owner_id IS NOT NULL)");
            notShowDistinct = 1;
        }
        String textFilter = AppSettings.getStringKey("vehicle_list_text_filter", null);
        if (textFilter != null) {
            // Quotes are doubled in the same way as in getSectionVehiclesCursor, which applies
            // this text to its section headers.
            filters.add("(v.name LIKE '%" + textFilter.replace("'", "''") + "%')");
        }
        String filterSelection = null;
        // With no conditions the selection stays null, and getSectionVehiclesCursor then uses its
        // always-true default.
        if (!filters.isEmpty()) {
            filterSelection = TextUtils.join(" AND ", filters);
        }

        String[] filterArgs = new String[]{};
        if (notShowDistinct != 0) {
            filterArgs = new String[]{"showDistinct"};
        }

        // Passes no sort order because the section query sets its own ORDER BY; the projection is
        // not used by that path either.
        return new CursorLoader(context, VEHICLES_WITH_SECTIONS_CONTENT_URI, Vehicle.PROJECTION, filterSelection, filterArgs, null);
    }

    /**
     * Missing keys read as true, meaning a bucket is shown unless turned off.
     */
    private static boolean getFilter(String key) {
        return AppSettings.getBooleanKey(key, true);
    }

    /**
     * Defaults to false, so ignored vehicles are hidden until the setting is saved as true.
     */
    public static boolean ifShowHidden() {
        return AppSettings.getBooleanKey("show_ignored_vehicles", false);
    }
}
