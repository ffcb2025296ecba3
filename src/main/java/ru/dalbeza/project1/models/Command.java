/*
 * Model of a command sent to a target, stored as a row in the commands table. A command can be
 * built from a Cursor or a ContentValues row and turned back into ContentValues. It is then saved
 * either through the app content provider (put) or straight into SQLite with replace-on-conflict
 * (writeCommandToDB). Status and result strings are compared against the constants to classify
 * progress. The inner Type class holds a command description whose scenario supplies SMS text.
 */
package ru.dalbeza.project1.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Arrays;
import java.util.Date;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.database.DBContentProvider;
import ru.dalbeza.project1.database.DatabaseHelper;
import ru.dalbeza.project1.util.Utils;

/**
 * Identifiable and Model give the command an id and a ContentValues form shared with other models.
 */
public class Command implements BaseColumns, Model, Identifiable {
    public static final String TABLE_NAME = "commands";

    public static final String TARGET_ID = "target_id";
    public static final String TYPE = "type";
    public static final String RESULT = "result";
    public static final String RESULT_DATE = "result_date";
    public static final String RESULT_TEXT = "result_text";
    public static final String STATUS = "status";

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.NikaMonitoring.command";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.NikaMonitoring.command";

    /**
     * Values for the status column.
     */
    public static final String STATUS_PROCESSING = "Processing";
    public static final String STATUS_RECEIVED = "Received";
    public static final String STATUS_COMPLETED = "Completed";
    public static final String STATUS_PARTIAL_COMPLETE = "PartialComplete";

    /**
     * A status string the code defines alongside the real statuses.
     */
    public static final String STATUS_FAKE_DISABLE_ANOTHER_COMMAND = "disable_another_command";
    public static final String RESULT_COMPLETED = "Completed";

    /**
     * Values for the result column; isResultProcessing treats Processing and Received alike.
     */
    public static final String RESULT_PROCESSING = "Processing";
    public static final String RESULT_RECEIVED = "Received";
    /**
     * Sorts newest result date first.
     */
    public static final String DEFAULT_SORT_ORDER = RESULT_DATE + " DESC";
    public static final String RESULT_CANCELLED = "Cancelled";
    public static final String TYPE_POSITION_OVER_MLP = "AskPosition";

    public static final String[] PROJECTION = new String[]{
            _ID,
            TARGET_ID,
            TYPE,
            RESULT,
            RESULT_TEXT,
            RESULT_DATE,
            STATUS
    };

    public Date resultDate;
    public String resultText;
    public Integer id;
    public Integer targetID;
    public String type;
    public String status;
    public Date createdDate;
    public String result;


    public Command() {

    }

    /**
     * Reads columns by name, so PROJECTION order does not matter. createdDate is read from the
     * RESULT_DATE column as well, so both dates end up equal.
     */
    public Command(Cursor c) {
        id = c.getInt(c.getColumnIndex(_ID));
        targetID = c.getInt(c.getColumnIndex(TARGET_ID));
        type = c.getString(c.getColumnIndex(TYPE));
        result = c.getString(c.getColumnIndex(RESULT));
        status = c.getString(c.getColumnIndex(STATUS));
        resultText = c.getString(c.getColumnIndex(RESULT_TEXT));
        resultDate = Utils.getDate(c, c.getColumnIndex(RESULT_DATE));
        createdDate = Utils.getDate(c, c.getColumnIndex(RESULT_DATE));
    }

    /**
     * Keys that are absent leave fields null; resultDate is set only when RESULT_DATE is present,
     * and createdDate is never set here.
     */
    public Command(ContentValues row) {
        id = row.getAsInteger(_ID);
        targetID = row.getAsInteger(TARGET_ID);
        type = row.getAsString(TYPE);
        result = row.getAsString(RESULT);
        status = row.getAsString(STATUS);
        resultText = row.getAsString(RESULT_TEXT);
        if (row.containsKey(RESULT_DATE)) {
            // RESULT_DATE holds epoch milliseconds, as written by getValues.
            resultDate = new Date(row.getAsLong(RESULT_DATE));
        }
    }


    /**
     * Builds the row for the provider and for direct SQLite writes; RESULT_DATE is left out
     * entirely when there is no date.
     */
    public ContentValues getValues() {
        ContentValues row = new ContentValues();
        row.put(_ID, id);
        row.put(TYPE, type);
        row.put(TARGET_ID, targetID);
        row.put(RESULT, result);
        row.put(STATUS, status);
        row.put(RESULT_TEXT, resultText);
        if (resultDate != null) {
            row.put(RESULT_DATE, resultDate.getTime());
        }
        return row;
    }

    /**
     * Builds the cache key for one vehicle and command type, for example vehicle 42 and type
     * AskPosition give "/v/42/AskPosition/commands".
     */
    public static String getCommandCacheId(int vehicleID, String type) {
        return "/v/" + vehicleID + "/" + type + "/commands";
    }

    /**
     * Compares seven fields with null-tolerant Utils.isEqual; createdDate is left out. Any object
     * that is not a Command falls back to Object identity, which is false here.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Command)) return super.equals(other);
        Command otherCommand = (Command) other;
        return Utils.isEqual(id, otherCommand.id)
                && Utils.isEqual(targetID, otherCommand.targetID)
                && Utils.isEqual(resultText, otherCommand.resultText)
                && Utils.isEqual(result, otherCommand.result)
                && Utils.isEqual(status, otherCommand.status)
                && Utils.isEqual(type, otherCommand.type)
                && Utils.isEqual(resultDate, otherCommand.resultDate);
    }

    /**
     * Hashes the same seven fields equals compares, keeping equal commands at equal hash codes.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{id, targetID, resultText, result, status, type, resultDate});
    }

    /**
     * Both Processing and Received count as still running.
     */
    public boolean isResultProcessing() {
        return RESULT_PROCESSING.equals(result) || RESULT_RECEIVED.equals(result);
    }

    public boolean isResultCompleted() {
        return RESULT_COMPLETED.equals(result);
    }

    /**
     * Compares against the literal "NotSupported", which has no constant.
     */
    public boolean isResultNotSupported(){return "NotSupported".equals(result);};

    public boolean isResultCancelled(){return RESULT_CANCELLED.equals(result);}

    public Integer getId() {
        return id;
    }

    /**
     * Inserts through the content provider's command URI.
     */
    public void put(ContentResolver cr) {
        Uri insertUri = DBContentProvider.COMMAND_CONTENT_URI;
        ContentValues value = getValues();
        cr.insert(insertUri, value);
    }

    /**
     * Writes straight to SQLite through the DatabaseHelper singleton rather than the provider.
     * CONFLICT_REPLACE overwrites any existing row with the same key, and the transaction commits
     * only when setTransactionSuccessful runs before endTransaction.
     */
    public void writeCommandToDB(Context context) {
        SQLiteDatabase db = DatabaseHelper.getInstance(App.getInstance().getApplicationContext()).getWritableDatabase();

        if (db == null) {
            throw new IllegalStateException("Cannot access to db");
        }

        db.beginTransaction();
        try {
            db.insertWithOnConflict(Command.TABLE_NAME, null, getValues(), SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            // In finally so the transaction always ends; if the insert throws, it rolls back.
            db.endTransaction();
        }
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "Command{" +
                "id=" + id +
                ", targetID=" + targetID +
                ", type='" + type + '\'' +
                ", status='" + status + '\'' +
                ", result='" + result + '\'' +
                ", resultText='" + resultText + '\'' +
                ", resultDate=" + resultDate +
                '}';
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing Command. It holds a command
     * description, status dates and an optional scenario.
     */
    public class Type {


        private String id;
        private String name;
        private String description;
        private Date creationDate;

        private Date statusDate;
        private String warning;
        private String resultText;

        private String status;
        private Integer commandId;
        private Scenario scenario;

        public String getText(){
            // Returns "" when there is no scenario, so callers never get null from a missing
            // scenario.
            return scenario == null ? "" : scenario.getSMSText();
        }

        public Integer getCommandId() {
            return commandId;
        }

        public Date getCreationDate() {
            return creationDate;
        }

        public String getDescription() {
            return description;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getResultText() {
            return resultText;
        }

        public Scenario getScenario() {
            return scenario;
        }

        public String getStatus() {
            return status;
        }

        public Date getStatusDate() {
            return statusDate;
        }

        public String getWarning() {
            return warning;
        }

        public void setCommandId(Integer commandId) {
            this.commandId = commandId;
        }

        public void setCreationDate(Date creationDate) {
            this.creationDate = creationDate;
        }

        public void setResultText(String resultText) {
            this.resultText = resultText;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setStatusDate(Date statusDate) {
            this.statusDate = statusDate;
        }

        public class Scenario {

            private String result;
            private SMS[] sms;

            public String getSMSText(){
                // Takes the first SMS text only; returns "" when the array is null or empty.
                return sms != null && sms.length > 0 ? sms[0].getText() : "";
            }

            public String getResult() {
                return result;
            }

            public void setResult(String result) {
                this.result = result;
            }

            class SMS {
                private String text;
                private String waitAnswer;


                public String getText() {
                    return text;
                }

                public String getWaitAnswer() {
                    return waitAnswer;
                }

            }
        }
    }

    public String getType() {
        return type;
    }
}
