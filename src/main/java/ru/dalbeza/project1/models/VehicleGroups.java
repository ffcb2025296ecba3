/*
 * Models a vehicle group that is read from JSON via Gson names and stored in SQLite. A nested
 * class models the link table pairing groups with vehicle ids. writeToDb replaces every stored
 * group and link in one transaction, then notifies content observers. The Cursor constructor reads
 * back only the PROJECTION columns, so objectIds stay null on objects loaded from the database.
 */
package ru.dalbeza.project1.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.database.DBContentProvider;
import ru.dalbeza.project1.database.DatabaseHelper;

public class VehicleGroups implements BaseColumns, Model, Identifiable {
    public static final String TABLE_NAME = "VehicleGroups";

    @SerializedName("id")
    private int id;
    private String name;
    private String description;
    /**
     * Membership list from JSON. It is not a column in the group table; writeToDb stores it as
     * rows in the link table instead.
     */
    @SerializedName(OBJECTS_IDS)
    private Integer[] objectIds;

    private boolean allowEditContent;
    private boolean allowAddToGroup;

    public static class VechicleGroups_Vehicles implements BaseColumns, Model {
        public static final String TABLE_NAME = "VehicleGroups_Vehicles";

        public static final String VEHICLE_ID = "vehicle_id";
        public static final String GROUP_ID = "group_id";

        private int groupId;
        private int vehicleId;

        public VechicleGroups_Vehicles(int groupId, int vehicleId) {
            this.groupId = groupId;
            this.vehicleId = vehicleId;
        }

        public VechicleGroups_Vehicles(Cursor cursor) {
            // The cursor must contain both GROUP_ID and VEHICLE_ID columns; otherwise
            // getColumnIndex returns -1 and the read fails.
            this.groupId = cursor.getInt(cursor.getColumnIndex(GROUP_ID));
            this.vehicleId = cursor.getInt(cursor.getColumnIndex(VEHICLE_ID));
        }

        @Override
        public ContentValues getValues() {
            ContentValues cValues = new ContentValues();
            cValues.put(GROUP_ID, groupId);
            cValues.put(VEHICLE_ID, vehicleId);
            return cValues;
        }
    }

    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String ALLOW_EDIT_CONTENT = "allow_edit_content";
    /**
     * This column stores the allowAddToGroup field, as getValues and the Cursor constructor show.
     */
    public static final String ALLOW_EDIT_TO_GROUP = "allow_edit_to_group";
    public static final String OBJECTS_IDS = "objectIds";

    public static final String BUNDLE_GROUP_ID = "group_id";
    public static final String BUNDLE_GROUP_JSON = "group_json";
    public static final String BUNDLE_GROUP_NAME = "group_name";
    public static final String BUNDLE_ALLOW_ADD_TO_GROUP = "allow_add_to_group";
    public static final String BUNDLE_ALLOW_EDIT_CONTENT = "allow_edit_content";

    /**
     * The columns the Cursor constructor reads; a query for that constructor needs at least these.
     */
    public static final String[] PROJECTION = new String[]{_ID, NAME, DESCRIPTION, ALLOW_EDIT_CONTENT, ALLOW_EDIT_TO_GROUP};

    public VehicleGroups() {
    }

    public VehicleGroups(Cursor item) {
        this.id = item.getInt(item.getColumnIndex(_ID));
        this.name = item.getString(item.getColumnIndex(NAME));
        this.description = item.getString(item.getColumnIndex(DESCRIPTION));
        // Flags are stored as integers, so only 1 reads as true; 0 or any other value reads as
        // false.
        this.allowEditContent = item.getInt(item.getColumnIndex(ALLOW_EDIT_CONTENT)) == 1;
        this.allowAddToGroup = item.getInt(item.getColumnIndex(ALLOW_EDIT_TO_GROUP)) == 1;
    }

    @Override
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        // The server id is used as the row's _ID, so inserting a group with an existing id
        // replaces that row under CONFLICT_REPLACE.
        values.put(_ID, this.id);
        values.put(NAME, this.name);
        values.put(DESCRIPTION, this.description);
        values.put(ALLOW_EDIT_CONTENT, this.allowEditContent);
        values.put(ALLOW_EDIT_TO_GROUP, this.allowAddToGroup);
        return values;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public String toString() {
        return "Group{" +
                "serverGroupId=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", objectIds=" + Arrays.toString(objectIds) +
                ", allowEditContent=" + allowEditContent +
                ", allowAddToGroup=" + allowAddToGroup +
                '}';
    }

    /**
     * Replaces the whole stored group set with the given list. Both tables are cleared first, so
     * groups missing from the list are removed and an empty list leaves both tables empty.
     */
    public static void writeToDb(List<VehicleGroups> groups) {
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(App.getInstance().getApplicationContext());
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Fails loudly instead of silently skipping the write when no database handle is
        // available.
        if (db == null)
            throw new IllegalStateException("Cannot access to db");

        db.beginTransaction();

        long now = System.currentTimeMillis() / 1000;

        try {
            // The where clause "1" matches every row, so both tables are cleared inside the
            // transaction before any insert.
            db.delete(VechicleGroups_Vehicles.TABLE_NAME, "1", null);
            db.delete(VehicleGroups.TABLE_NAME, "1", null);

            for (VehicleGroups group : groups) {
                // If two groups in the list share an id, the later one overwrites the earlier row.
                db.insertWithOnConflict(VehicleGroups.TABLE_NAME, null, group.getValues(), SQLiteDatabase.CONFLICT_REPLACE);
                if (group.objectIds != null && group.objectIds.length > 0) {
                    for (int i = 0; i < group.objectIds.length; i++) {
                        // One link row per member id. For example, group 5 with objectIds [3, 7]
                        // gives rows (5, 3) and (5, 7).
                        db.insertWithOnConflict(VechicleGroups_Vehicles.TABLE_NAME, null, new VechicleGroups_Vehicles(group.id, group.objectIds[i]).getValues(), SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            }
            // Reached only if every delete and insert finished without throwing. The observer
            // notification below is sent only on that path.
            db.setTransactionSuccessful();
            App.getInstance().getContentResolver().notifyChange(DBContentProvider.FRIEND_CONTENT_URI, null);
        } finally {
            // Commits if the transaction was marked successful and rolls back otherwise. After a
            // failure the previous groups and links stay in place.
            db.endTransaction();
        }
    }
}
