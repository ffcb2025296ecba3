/*
 * Represents one event-log row of the "logs" table: a key naming the event, when it was logged,
 * optional start and expiry dates, and the operator involved. Rows are read from a Cursor and
 * written back as ContentValues through getValues, with dates stored as epoch milliseconds.
 * getKeyTranslation turns the key into display text from the app's string resources, adding
 * operator names for instant events and date ranges for other events.
 */
package ru.dalbeza.project1.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.text.DateFormat;
import java.util.Date;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.StringUtil;
import ru.dalbeza.project1.util.Utils;

public class TrackerLogEntry implements BaseColumns, Model, Identifiable {
	public static final String TABLE_NAME = "logs";
	public static final String DATE = "date";
	public static final String KEY = "key";
	public static final String OPERATOR_ID = "operator_id";
	public static final String START_DATE = "start_date";
	public static final String EXPIRED_DATE = "expired_date";
	public static final String OPERATOR_NAME = "operator_name";
	public static final String OPERATOR_LOGIN = "operator_login";
	/**
	 * PROJECTION lists the table's own columns; PROJECTION_READ adds the operator name and login.
	 */
	public static final String[] PROJECTION = new String[]{_ID, DATE, KEY, START_DATE, EXPIRED_DATE, OPERATOR_ID};
	public static final String[] PROJECTION_READ = new String[]{_ID, DATE, KEY, START_DATE, EXPIRED_DATE, OPERATOR_ID, OPERATOR_NAME, OPERATOR_LOGIN};
	public static final String DEFAULT_SORT_ORDER = "date DESC";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.NikaMonitoring.log";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.NikaMonitoring.log";
	public static final String KEY_TRACKING_MODE = "TrackingMode_";
	public static final String KEY_STOPPED = "stopped";
	public static final String KEY_STARTED = "started";
	public static final String KEY_PAUSE_WITH_INTERVAL = "pause_with_interval";
	public static final String KEY_RESUME_WITH_INTERVAL = "resume_with_interval";
	public static final String KEY_INSTANT = "instant";
	public static final String KEY_REGISTERED = "registered";
	public static final String KEY_NOT_REGISTERED = "not_registered";

	public Integer id;
	public Date date;
	public Date startDate;
	public Date expiredDate;
	public Integer operatorId;
	public String key;
	private String operatorName;
	private String operatorLogin;

	public TrackerLogEntry() {
	}

	/**
	 * Every PROJECTION column must be present. Operator name and login are read only when
	 * getColumnIndex finds them (it returns -1 otherwise).
	 */
	public TrackerLogEntry(Cursor cursor) {
		id = cursor.getInt(cursor.getColumnIndex(_ID));
		date = Utils.getDate(cursor, cursor.getColumnIndex(DATE));
		startDate = Utils.getDate(cursor, cursor.getColumnIndex(START_DATE));
		expiredDate = Utils.getDate(cursor, cursor.getColumnIndex(EXPIRED_DATE));
		key = cursor.getString(cursor.getColumnIndex(KEY));
		operatorId = cursor.getInt(cursor.getColumnIndex(OPERATOR_ID));
		int index = cursor.getColumnIndex(OPERATOR_NAME);
		if (index != -1) {
			operatorName = cursor.getString(index);
		}
		index = cursor.getColumnIndex(OPERATOR_LOGIN);
		if (index != -1) {
			operatorLogin = cursor.getString(index);
		}
	}

	/**
	 * The entry is stamped with the current time; id stays null until the entry is stored.
	 */
	public TrackerLogEntry(String key) {
		date = new Date();
		this.key = key;
	}

	@Override
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		// _ID is put even when null, while null dates and a null operator id are left out.
		// Operator name and login are never written.
		values.put(_ID, id);
		if (date != null) {
			values.put(DATE, date.getTime());
		}
		if (startDate != null) {
			values.put(START_DATE, startDate.getTime());
		}
		if (expiredDate != null) {
			values.put(EXPIRED_DATE, expiredDate.getTime());
		}
		if (operatorId != null) {
			values.put(OPERATOR_ID, operatorId);
		}
		values.put(KEY, key);
		return values;
	}

	/**
	 * Tries "tracker_" + key first, then the bare key; 0 means neither string resource exists.
	 */
	private static int getResourceId(Context context, String key) {
		int ret = context.getResources().getIdentifier("tracker_" + key, "string", context.getPackageName());
		if (ret == 0) {
			ret = context.getResources().getIdentifier(key, "string", context.getPackageName());
		}
		return ret;
	}

	/**
	 * Falls back to the raw key text when no resource matches.
	 */
	private static String getResouceValue(Context context, String key) {
		int id = getResourceId(context, key);
		if (id == 0) {
			return key;
		}
		return context.getResources().getString(id);
	}

	public String getKeyTranslation(Context context) {
		if (KEY_INSTANT.equals(key)) {
			String operatorName = this.operatorName;
			if (StringUtil.isNullOrEmpty(operatorName)) {
				operatorName = operatorLogin;
			}
			// The current user's own instant event gets fixed text.
			if (operatorId == Account.getUserId()) {
				return context.getString(R.string.tracker_InstantMyself);
			}
			// A known name fills the "$user_name$" placeholder, and a missing name gives generic
			// other-user text. Only when none of the three clauses holds does it fall back to the
			// myself text.
			if (operatorName != null && operatorName.length() != 0 || Account.isSignIn() || operatorId != Account.getUserId()) {
				if (operatorName == null || operatorName.length() == 0) {
					return getResouceValue(context, "InstantAnotherUser");
				}
				return getResouceValue(context, "InstantWithUser").replace("$user_name$", operatorName);
			}
			return getResouceValue(context, "InstantMyself");
		}
		// For other keys: the resource text, then a " from" part and a " to" part, each only when
		// its date is set, in long-date short-time form for the default locale.
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
		StringBuilder ret = new StringBuilder(getResouceValue(context, key));
		if (startDate != null) {
			ret.append(" " + context.getString(R.string.from) + " " + format.format(startDate));
		}
		if (expiredDate != null) {
			ret.append(" " + context.getString(R.string.to) + " " + format.format(expiredDate));
		}
		return ret.toString();
	}

	public boolean isStarted() {
		return key != null && key.equals(KEY_STARTED);
	}

	@Override
	public boolean equals(Object o) {
		// Entries are equal by id alone, with Utils.isEqual handling null ids; other types fall
		// back to Object.equals.
		if (o instanceof TrackerLogEntry) {
			TrackerLogEntry other = (TrackerLogEntry) o;
			return Utils.isEqual(id, other.id);
		} else {
			return super.equals(o);
		}
	}

	@Override
	public Integer getId() {
		return id;
	}
}
