/*
 * Maps one row of the notifications table to an object and back. A row can be read from a Cursor,
 * built from a Bundle whose values are all strings, or created fresh from a key and type.
 * getValues turns the object into ContentValues for storage. The static helpers either read
 * through the content provider or open SQLite directly, and they write rows with
 * replace-on-conflict. getKeyTranslation turns the stored key into display text by looking it up
 * as a string resource, then appends the optional start and end dates.
 */
package ru.dalbeza.project1.models;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;

import java.text.DateFormat;
import java.util.Date;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.ContactsManager;
import ru.dalbeza.project1.database.DBContentProvider;
import ru.dalbeza.project1.database.DatabaseHelper;
import ru.dalbeza.project1.util.DateParser;
import ru.dalbeza.project1.util.InvalidDateException;
import ru.dalbeza.project1.util.Utils;

public class Notification implements BaseColumns, Model, Identifiable {

    /**
     * Table that getNotificationById and writeNotificationToDb use directly, bypassing the content
     * provider.
     */
    public static final String TABLE_NAME  = "notifications";

    /**
     * Column names; the Bundle constructor also reads most of them as Bundle keys, so renaming one
     * changes both the schema and the incoming format.
     */
    public static final String VEHICLE_ID   =  "vehicle_id";
    public static final String OPERATOR_ID  = "operator_id";
    public static final String DATE         = "date";
    public static final String TEXT         = "text";
    public static final String DESCRIPTION  = "description";
    public static final String KEY          = "key";
    public static final String TYPE         = "type";
    public static final String DATA_TYPE    = "DataType";
    public static final String FRIEND_PHONE = "FriendMsisdn";
    public static final String FRIENDSHIP_RESULT = "friendship_result";
    public static final String MESSAGE_ID   = "message_id";
    public static final String START_DATE   = "start_date";
    public static final String EXPIRED_DATE = "expired_date";
    public static final String VISIBLE      = "visible";
    public static final String READ         = "read";
    public static final String SYNC_READ   = "sync_read";
    public static final String RECEIVED    = "received";


    /**
     * Values for the key field; getKeyTranslation resolves a key as a string resource name, first
     * with a "tracker_" prefix and then without it.
     */
    public static final String KEY_DEVICE_IS_OFFLINE = "KEY_DEVICE_IS_OFFLINE";
    public static final String KEY_DEVICE_IS_ONLINE = "KEY_DEVICE_IS_ONLINE";
    public static final String KEY_GEO_IS_ON = "KEY_GEO_IS_ON";
    public static final String KEY_GEO_IS_OFF = "KEY_GEO_IS_OFF";
    public static final String KEY_MODE_VISIBLE = "KEY_MODE_VISIBLE";
    public static final String KEY_MODE_INVISIBLE = "KEY_MODE_INVISIBLE";
    public static final String KEY_TRACKING_MODE = "TrackingMode_";
    public static final String KEY_STARTED = "started";
    public static final String KEY_STOPPED = "stopped";
    public static final String KEY_REGISTERED = "registered";
    public static final String KEY_NOT_REGISTERED = "not_registered";
    public static final String KEY_INSTANT = "instant";
    /**
     * Values for the type field; only the two friendship types make the Bundle constructor start
     * friendShipResult at FRIENDSHIP_WAITING.
     */
    public static final String TYPE_POSITION_REQUEST = "PositionRequest";
    public static final String TYPE_NOTIFICATION = "Notification";
    public static final String TYPE_DATA_UPDATE = "DataUpdate";
    public static final String TYPE_ALARM = "Alarm";
    public static final String DATA_TYPE_SCHEDULE = "Schedule";
    public static final String DATA_TYPE_BILLING_SERVICES = "BillingServices";

    public static final String TYPE_PROPOSE_FRIENDSHIP = "ProposeFriendship";
    public static final String TYPE_FRIEND_WAS_REGISTERED = "FriendWasRegistered";

    /**
     * Codes held in friendShipResult; 0 is what the Bundle constructor assigns to new friendship
     * notifications.
     */
    public static final int FRIENDSHIP_WAITING = 0;
    public static final int FRIENDSHIP_DECLINED = 1;
    public static final int FRIENDSHIP_ACCEPTED = 2;
    public static final int FRIENDSHIP_REQUESTED = 3;

    public static final String TYPE_TRACKER_LOG = "TrackerLog";



    public static final String CONTENT_TYPE      = "vnd.android.cursor.dir/vnd.NikaMonitoring.notification";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.NikaMonitoring.notification";

    /**
     * The date column holds epoch milliseconds written by getValues, so this order puts the newest
     * first.
     */
    public static final String DEFAULT_SORT_ORDER = "date DESC";

    /**
     * Every column the Cursor constructor reads; a cursor built with fewer columns would not find
     * all of them.
     */
    public static final String[] PROJECTION = new String[] { _ID, VEHICLE_ID, OPERATOR_ID, DATE, TEXT, DESCRIPTION, FRIEND_PHONE, FRIENDSHIP_RESULT, MESSAGE_ID, TYPE, DATA_TYPE, START_DATE, EXPIRED_DATE, KEY, VISIBLE, READ, SYNC_READ, RECEIVED };



    /**
     * id is the row _ID, while messageId is filled from the Bundle key "id", so a Bundle-built
     * object has a null id.
     */
    public Integer id;
    public Integer vehicleId;
    public Date date;
    public String text;
    public String description;
    public Integer operatorId;
    public String type;
    public String dataType;
    public String friendPhone;
    public Integer messageId;
    public Integer friendShipResult;
    public Date startDate;
    public Date expiredDate;
    public String key;

    /**
     * getValues unboxes these flags into 1 or 0, so they must stay non-null; the defaults mean
     * visible, unread, not synced and not received.
     */
    private Boolean visible = true;
    private Boolean read = false;
    private Boolean sync_read = false;
    private Boolean received = false;

    /**
     * Only the Bundle constructor sets appId; getValues does not store it and the Cursor
     * constructor does not read it back.
     */
    private String appId;

    public Notification() {};

    /**
     * Stamps the current time as the date; every other field keeps its default.
     */
    public Notification(String key, String type){
        this.date = new Date(System.currentTimeMillis());
        this.key = key;
        this.type = type;
    }

    /**
     * The cursor must already be on a row. Integer flag columns become true for any nonzero value,
     * and the three date columns go through Utils.getDate.
     */
    public Notification(Cursor cursor){
        this.id = cursor.getInt(cursor.getColumnIndex(_ID));
        this.vehicleId = cursor.getInt(cursor.getColumnIndex(VEHICLE_ID));
        this.operatorId = cursor.getInt(cursor.getColumnIndex(OPERATOR_ID));
        this.date = Utils.getDate(cursor, cursor.getColumnIndex(DATE));
        this.text = cursor.getString(cursor.getColumnIndex(TEXT));
        this.description = cursor.getString(cursor.getColumnIndex(DESCRIPTION));
        this.type = cursor.getString(cursor.getColumnIndex(TYPE));
        this.dataType = cursor.getString(cursor.getColumnIndex(DATA_TYPE));
        this.friendPhone = cursor.getString(cursor.getColumnIndex(FRIEND_PHONE));
        this.messageId = cursor.getInt(cursor.getColumnIndex(MESSAGE_ID));
        this.friendShipResult = cursor.getInt(cursor.getColumnIndex(FRIENDSHIP_RESULT));
        this.startDate = Utils.getDate(cursor, cursor.getColumnIndex(START_DATE));
        this.expiredDate = Utils.getDate(cursor, cursor.getColumnIndex(EXPIRED_DATE));
        this.key = cursor.getString(cursor.getColumnIndex(KEY));
        this.visible = cursor.getInt(cursor.getColumnIndex(VISIBLE)) != 0;
        this.read = cursor.getInt(cursor.getColumnIndex(READ)) != 0;
        this.sync_read = cursor.getInt(cursor.getColumnIndex(SYNC_READ)) != 0;
        this.received = cursor.getInt(cursor.getColumnIndex(RECEIVED)) != 0;
    }

    /**
     * Bundle values are parsed as strings. A numeric key with non-digit text makes
     * Integer.parseInt throw NumberFormatException. An unparseable date is logged and leaves date
     * null, while a missing date means now. VISIBLE becomes true only for the text "true" in any
     * case, for example "TRUE"; any other text gives false.
     */
    public Notification(Bundle bundle) {

        if (bundle.containsKey(VEHICLE_ID)) {
            this.vehicleId = Integer.parseInt(bundle.getString(VEHICLE_ID));
        }
        if (bundle.containsKey(OPERATOR_ID)) {
            this.operatorId = Integer.parseInt(bundle.getString(OPERATOR_ID));
        }
        if (bundle.containsKey(TEXT)) {
            this.text = bundle.getString(TEXT);
        }
        if (bundle.containsKey(DESCRIPTION)) {
            this.description = bundle.getString(DESCRIPTION);
        }
        if (bundle.containsKey("appId")) {
            this.appId = bundle.getString("appId");
        }
        if (bundle.containsKey(DATE)) {
            try {
                this.date = DateParser.parse(bundle.getString(DATE));
            } catch (InvalidDateException e) {
                Log.e(Utils.getMethodName(), "Date parse exception", e);
            }
        } else {
            this.date = new Date(System.currentTimeMillis());
        }
        if (bundle.containsKey(TYPE)) {
            type = bundle.getString(TYPE);
            // Friendship requests start in the waiting state so the UI can later record accept or
            // decline.
            if (TYPE_PROPOSE_FRIENDSHIP.equals(type) || TYPE_FRIEND_WAS_REGISTERED.equals(type)) {
                this.friendShipResult = 0;
            }
        }
        if (bundle.containsKey(DATA_TYPE)) {
            this.dataType = bundle.getString(DATA_TYPE);
        }
        if (bundle.containsKey(FRIEND_PHONE)) {
            this.friendPhone = bundle.getString(FRIEND_PHONE);
        }
        // The sender's "id" is kept as messageId, not as the row id.
        if (bundle.containsKey("id")) {
            this.messageId = Integer.parseInt(bundle.getString("id"));
        }
        if (bundle.containsKey(VISIBLE)) {
            this.visible = Boolean.parseBoolean(bundle.getString(VISIBLE));
        }
    }

    /**
     * _ID, vehicle, description, type, dataType and date are always put, even when null. The other
     * optional fields are left out when null, so those columns are not written. Dates become epoch
     * milliseconds, so a date at 1,000 ms past the epoch is stored as 1000.
     */
    @Override
    public ContentValues getValues(){
        ContentValues values = new ContentValues();
        values.put(_ID, id);
        values.put(VEHICLE_ID, vehicleId);
        if (operatorId != null) {
            values.put(OPERATOR_ID, operatorId);
        }
        values.put(DATE, date != null ? date.getTime() : null);
        if (text != null) {
            values.put(TEXT, text);
        }
        values.put(DESCRIPTION, description);
        values.put(TYPE, type);
        values.put(DATA_TYPE, dataType);
        if (friendPhone != null) {
            values.put(FRIEND_PHONE, friendPhone);
        }
        if (messageId != null) {
            values.put(MESSAGE_ID, messageId);
        }
        if (friendShipResult != null) {
            values.put(FRIENDSHIP_RESULT, friendShipResult);
        }
        if (startDate != null) {
            values.put(START_DATE, startDate.getTime());
        }
        if (expiredDate != null) {
            values.put(EXPIRED_DATE, expiredDate.getTime());
        }
        if (key != null) {
            values.put(KEY, key);
        }
        values.put(VISIBLE, visible ? 1 : 0);
        values.put(READ, read ? 1 : 0);
        values.put(SYNC_READ, sync_read ? 1 : 0);
        values.put(RECEIVED, received ? 1 : 0);
        return values;
    }
    /**
     * Looks up one row through the content provider by appending the id to the item URI. Returns
     * null when no row matches, and always closes the cursor.
     */
    public static Notification get(final ContentResolver context, final int id) {
        Uri uri = ContentUris.withAppendedId(
                DBContentProvider.NOTIFICATION_CONTENT_ID_URI_BASE, id);
        Cursor cr = null;
        try {
            cr = context.query(uri, PROJECTION, null, null, null);
            if (cr.moveToFirst()) {
                return new Notification(cr);
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return null;

    }

    /**
     * Compares only id, vehicleId, date, text, description, type and dataType; operatorId, key,
     * messageId, the friendship fields and the flags do not affect equality.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof Notification) {
            Notification event = (Notification) obj;

            return Utils.isEqual(this.id, event.id)
                    && Utils.isEqual(this.vehicleId, event.vehicleId)
                    && Utils.isEqual(this.date, event.date)
                    && Utils.isEqual(this.text, event.text)
                    && Utils.isEqual(this.description, event.description)
                    && Utils.isEqual(this.type, event.type)
                    && Utils.isEqual(this.dataType, event.dataType);
        } else {
            // obj is not a Notification here, so the identity check inherited from Object returns
            // false.
            return super.equals(obj);
        }
    }

    /**
     * Prefers the prefixed name: key "started" is looked up first as "tracker_started", then as
     * "started". Returns 0 when neither string resource exists.
     */
    private static int getResourceId(Context context, String key) {
        int id = context.getResources().getIdentifier("tracker_" + key, "string", context.getPackageName());
        if (id == 0) {
            id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        }
        return id;
    }

    /**
     * Falls back to the raw key text when no resource matches, so an unknown key is shown as is.
     */
    private static String getResouceValue(Context context, String key) {
        int id = getResourceId(context, key);
        String val;
        if (id != 0) {
            val = context.getResources().getString(id);
        } else {
            val = key;
        }
        return val;
    }

    /**
     * Reads straight from the SQLite helper instead of the content provider. Returns null when no
     * row has this _ID, and throws IllegalStateException when the database is unavailable.
     */
    public static Notification getNotificationById(int mMessageId) {

        String query = "SELECT * FROM " + Notification.TABLE_NAME + " WHERE " + Notification._ID + "='" + mMessageId
                + "'";

        SQLiteDatabase db = DatabaseHelper.getInstance(App.getInstance().getApplicationContext()).getReadableDatabase();
        if (db == null) {
            throw new IllegalStateException("Cannot access to db");
        }

        Cursor cursor = null;

        try {
            cursor = db.rawQuery(query, null);
            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();

            return new Notification(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Inserts inside a transaction with CONFLICT_REPLACE, so a row that clashes on a unique column
     * such as _ID is replaced instead of failing. endTransaction in finally rolls back if the
     * insert throws.
     */
    public static void writeNotificationToDb(Notification notification) {
        SQLiteDatabase db = DatabaseHelper.getInstance(App.getInstance().getApplicationContext()).getWritableDatabase();

        if (db == null) {
            throw new IllegalStateException("Cannot access to db");
        }
        db.beginTransaction();
        try {
            db.insertWithOnConflict(Notification.TABLE_NAME, null, notification.getValues(),
                    SQLiteDatabase.CONFLICT_REPLACE);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    /**
     * Returns the contact's name when ContactsManager knows the phone number, otherwise the number
     * itself, which may be null.
     */
    public static String getUserName(Notification notification){
        String res = "";
        String phone = notification.friendPhone;
        if (ContactsManager.getInstance().hasContact(phone)) {
            res = ContactsManager.getInstance().getContactByPhone(phone).name;
        } else {
            res = notification.friendPhone;
        }

        return res;
    }
    /**
     * Builds "<key text> from <start> to <end>", using a long date and short time in the default
     * locale. For example, with only startDate set, the result is the key text followed by " from
     * " and the formatted start date. The from and to words come from string resources.
     */
    public String getKeyTranslation(Context context) {

        DateFormat dateFormat = DateFormat
                .getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
        StringBuilder res = new StringBuilder();
        res.append(getResouceValue(context, key));
        if (startDate != null) {
            res.append(" " + context.getString(R.string.from) + " " + dateFormat.format(startDate));
        }
        if (expiredDate != null) {
            res.append(" " + context.getString(R.string.to) + " " + dateFormat.format(expiredDate));
        }

        return res.toString();
    }

    @Override
    public String toString() {
        // Leaves out sync_read and appId.
        return "Notification{" + "id=" + id + ", vehicleId=" + vehicleId + ", date=" + date + ", text='" + text + '\''
                + ", description='" + description + '\'' + ", operatorId=" + operatorId + ", type='" + type + '\''
                + ", dataType='" + dataType + '\'' + ", friendPhone='" + friendPhone + '\'' + ", messageId="
                + messageId + ", friendShipResult=" + friendShipResult + ", startDate=" + startDate + ", expiredDate="
                + expiredDate + ", key='" + key + '\'' + ", visible=" + visible + ", read=" + read + ", received="
                + received + '}';
    }

    public String getAppId() {
        return appId;
    }

    public Date getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getText() {
        return text;
    }

    /**
     * These accessors return the boxed flags; the setters accept null, but getValues would then
     * fail when unboxing.
     */
    public Boolean isRead() {
        return read;
    }

    public Boolean isReceived() {
        return received;
    }

    public Boolean isSyncRead() {
        return sync_read;
    }

    public Boolean isVisible() {
        return visible;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public void setReceived(Boolean received) {
        this.received = received;
    }

    public void setSyncRead(Boolean sync_read) {
        this.sync_read = sync_read;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

}
