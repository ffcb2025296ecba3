/*
 * Represents one friend or operator as a row of the friends table and moves it between storage and
 * memory. The Cursor constructor reads a row, getValues writes the same four columns back, and the
 * static get loads one row by id through the content provider. delete removes the row that matches
 * this object's id. The phones and emails lists are not stored columns; FriendListJsonAdapter
 * fills them while parsing server JSON.
 */
package ru.dalbeza.project1.models;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import ru.dalbeza.project1.database.DBContentProvider;
import ru.dalbeza.project1.util.Utils;

public class Friend implements BaseColumns, Model {
    public static final String TABLE_NAME = "friends";

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.NikaMonitoring.friend";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.NikaMonitoring.friend";

    /**
     * Values of the type column; FriendListJsonAdapter derives them from the JSON key position,
     * friends giving 0 and operators 1.
     */
    public static final int TYPE_FRIEND = 0;
    public static final int TYPE_OPERATOR = 1;

    public static final String NAME = "name";
    public static final String LOGIN = "login";
    public static final String TYPE = "type";

    /**
     * Sorts by name with the database's localized collation rather than plain byte order.
     */
    public static final String DEFAULT_SORT_ORDER = NAME + " COLLATE LOCALIZED ASC";

    /**
     * The Cursor constructor reads these four columns by name, so any query that feeds it must
     * select all of them.
     */
    public static final String[] PROJECTION = new String[] {
            BaseColumns._ID,
            NAME,
            LOGIN,
            TYPE
    };

    public Integer id;
    public String name;
    public String login;
    public int type;

    public Friend() {
    }

    public Friend(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex(_ID));
        name = cursor.getString(cursor.getColumnIndex(NAME));
        login = cursor.getString(cursor.getColumnIndex(LOGIN));
        type = cursor.getInt(cursor.getColumnIndex(TYPE));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Friend) {
            Friend friend = (Friend) o;
            // Compares the four stored fields through Utils.isEqual; phones and emails take no
            // part in the comparison.
            return Utils.isEqual(id, friend.id) && Utils.isEqual(name, friend.name) && Utils.isEqual(login, friend.login) && Utils.isEqual(type, friend.type);
        } else {
            return super.equals(o);
        }
    }

    @Override
    public ContentValues getValues() {
        ContentValues contentValues = new ContentValues();
        // _ID is written too, so the values carry the id received from the server.
        contentValues.put(_ID, id);
        contentValues.put(NAME, name);
        contentValues.put(LOGIN, login);
        contentValues.put(TYPE, type);
        return contentValues;
    }

    public static Friend get(ContentResolver contentResolver, int friendId) {
        // Ids of zero or below return null without touching the provider, the same result as when
        // no row matches.
        if (friendId <= 0) {
            return null;
        }

        // Builds the single-item URI; for example, id 42 appends /42 to the base URI.
        Uri uri = ContentUris.withAppendedId(DBContentProvider.FRIEND_CONTENT_ID_URI_BASE, friendId);
        Friend friend = null;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, PROJECTION, null, null, null);
            // moveToFirst returns false on an empty result, which leaves friend null.
            if (cursor.moveToFirst()) {
                friend = new Friend(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return friend;
    }

    public int delete(ContentResolver contentResolver) {
        // Deletes by this object's id through the collection URI with a bound argument and returns
        // the count the provider reports.
        String whereClause = BaseColumns._ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(id)};
        return contentResolver.delete(DBContentProvider.FRIEND_CONTENT_URI, whereClause, whereArgs);
    }

    /**
     * Builds a cache key path; for example, id 7 gives /v/7/access.
     */
    public static String getAccessCacheId(int friendId) {
        return "/v/" + friendId + "/access";
    }


    public Integer getId() {
        return id;
    }

    /**
     * Returns the caller's fallback only when login is null; an empty login is returned as it is.
     */
    public String getLogin(String unknown) {
        return login != null ? login : unknown;
    }

    public String getName(String unknown) {
        return name != null ? name : unknown;
    }

    public int getType() { return type; }

    @Override
    public String toString() {
        // A null name becomes an empty string rather than the text null.
        return name == null ? "" : name;
    }

    // Contact phones and emails
    @SerializedName("phones")
    public ArrayList<FriendsContactData> phones;

    @SerializedName("emails")
    public ArrayList<FriendsContactData> emails;

}
