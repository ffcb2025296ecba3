/*
 * Stores one email address or phone number of a friend as a row of the contacts table. Each row
 * carries a type string and the owning friend's id in operator_id. FriendListJsonAdapter creates
 * these objects through the setters while parsing, the Cursor constructor reads them back from a
 * row, and getValues supplies the columns for writing.
 */
package ru.dalbeza.project1.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

public class FriendsContactData implements BaseColumns, Model, Identifiable {
    /**
     * The type tags equal the JSON keys, emails and phones, that they are parsed from.
     */
    public static final String TYPE_EMAIL = "emails";
    public static final String TYPE_PHONE = "phones";

    public static final String TABLE_NAME = "contacts";

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.NikaMonitoring." + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.NikaMonitoring." + TABLE_NAME;

    public static final String TYPE = "type";
    public static final String VALUE = "value";
    public static final String OPERATOR_ID = "operator_id";

    /**
     * The Cursor constructor reads these four columns by name, so a query must select all of them.
     */
    public static final String[] PROJECTION = new String[]{
            BaseColumns._ID,
            OPERATOR_ID,
            TYPE,
            VALUE
    };

    private int id;
    private String type;
    private String value;
    private int operatorId;

    public FriendsContactData() {
    }

    public FriendsContactData(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex(_ID));
        type = cursor.getString(cursor.getColumnIndex(TYPE));
        value = cursor.getString(cursor.getColumnIndex(VALUE));
        operatorId = cursor.getInt(cursor.getColumnIndex(OPERATOR_ID));
    }

    @Override
    public ContentValues getValues() {
        ContentValues contentValues = new ContentValues();
        // Only type, value and operator_id are put; unlike Friend.getValues, _ID is left out, so
        // an id read from a cursor is not written back.
        contentValues.put(TYPE, type);
        contentValues.put(VALUE, value);
        contentValues.put(OPERATOR_ID, operatorId);
        return contentValues;
    }


    @Override
    public Integer getId() {
        // Autoboxes the int id, which stays 0 for an object built through the setters rather than
        // from a cursor.
        return id;
    }

    public int getOperatorId() {
        return operatorId;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
