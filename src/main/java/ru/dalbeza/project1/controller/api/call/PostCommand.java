/*
 * Creates a command for one vehicle with a POST to services/command.aspx and stores the Command
 * returned by the server in the local commands table. create validates both arguments and
 * assembles the JSON by hand into a single command field. onPostExecute runs the base handling,
 * then writes the parsed Command with replace-on-conflict inside a transaction.
 */
package ru.dalbeza.project1.controller.api.call;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.controller.api.ApiCall;
import ru.dalbeza.project1.database.DatabaseHelper;
import ru.dalbeza.project1.models.Command;

public class PostCommand extends ApiCall {
    public PostCommand(Bundle data) {
        super(data);
        setResponseType(Command.class);
    }

    public static ApiCall create(Integer vehicleId, String commandType) {
        if (vehicleId == null)
            throw new IllegalArgumentException("vehicleId cannot be null");
        if (commandType == null)
            throw new IllegalArgumentException("type cannot be null");

        Bundle data = new Bundle();
        // For example, vehicleId 42 and type lock give {"targetID":42,"type":"lock"}; the type is
        // placed between the quotes exactly as given.
        data.putString("command",
                "{" +
                    "\"targetID\":" + vehicleId + ',' +
                    "\"type\":\"" + commandType + '\"' +
        "}");

        return new PostCommand(makePost("services/command.aspx", null, data));
    }

    @Override
    public void onPostExecute(Context context, Object result) {
        super.onPostExecute(context, result);
        // Nothing is stored for a null result or for a command whose id is zero or negative.
        if (result == null || ((Command) result).id <= 0)
            return;
        DatabaseHelper instance = DatabaseHelper.getInstance(App.getInstance().getApplicationContext());
        SQLiteDatabase db = instance.getWritableDatabase();
        if (db == null)
            throw new IllegalStateException("Cannot access to db");
        db.beginTransaction();

        try {
            db.insertWithOnConflict("commands", null, ((Command) result).getValues(),
                    SQLiteDatabase.CONFLICT_REPLACE);

            // Without this call, endTransaction rolls the insert back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
