/*
 * Fetches all vehicles, including ignored ones, with addresses and thumbnails, and mirrors them
 * into the local vehicles, commands and Sensors tables. onPostExecute broadcasts a progress
 * intent, refreshes groups, rewrites the tables in one transaction, notifies content observers,
 * broadcasts a marker update and schedules the next fetch through App.createGetObjectsTimer. A
 * null result skips the database work but still schedules the next fetch, so polling continues
 * after a failed request.
 */
package ru.dalbeza.project1.controller.api.call;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Objects;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.api.ApiCall;
import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.database.DBContentProvider;
import ru.dalbeza.project1.database.DatabaseHelper;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.Command;
import ru.dalbeza.project1.models.Sensor;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.util.Account;

public class GetVehicles extends ApiCall {

    /**
     * Milliseconds, divided by 1000 at each use, so the timer receives 10.
     */
    private static final int LOAD_VEHICLES_DELAY = 10 * 1000;

    public GetVehicles(Bundle data) {
        super(data);
        setResponseType(new com.google.gson.reflect.TypeToken<List<Vehicle>>() {
        }.getType());
    }

    public static GetVehicles create() {

        Bundle data = new Bundle();
        data.putString("includeIgnored", "true");
        data.putString("includeAddresses", "true");
        data.putString("includeThumbnails", "true");

        return new GetVehicles(makeGet("vehicles/", null, data));
    }

    @Override
    public void onPostExecute(Context context, Object result) {
        if (result == null) {
            App.getInstance().createGetObjectsTimer(LOAD_VEHICLES_DELAY / 1000);
            return;
        }

        sentIntentReceived(context);
        List<Vehicle> list = (List<Vehicle>) result;

        // A group update failure is only logged; the vehicle sync still runs.
        try {
            ApiManager.updateGroups();
        } catch (ApiException e) {
            final String message = e.getMessage() != null && !e.getMessage().isEmpty()
                    ? e.getMessage() : "Unknown message";
            Log.e("GROUPLOAD", message);
        }

        final DatabaseHelper instance = DatabaseHelper
                .getInstance(App.getInstance().getApplicationContext());
        SQLiteDatabase db = instance.getWritableDatabase();
        if (db == null) throw new IllegalStateException("Cannot access to db");

        db.beginTransaction();
        // Cutoff for the sweeps after the loop, in Unix seconds: at 1,000,000,500 ms it is
        // 999,999, and rows with an older _updated are deleted.
        long seconds = (System.currentTimeMillis() / 1000) - 1;
        try {
            // Reset first, so the setting ends as the id of the last qualifying vehicle, or -1
            // when none qualifies.
            AppSettings.setVehicleRequiresSetupId(-1);

            for (Vehicle vehicle : list) {
                if (vehicle.requiresSetup &&
                        vehicle.ownerId == Account.getUserId() &&
                        vehicle.id != Account.getVehicleId() && !vehicle.isIgnored())
                    AppSettings.setVehicleRequiresSetupId(vehicle.id);

                // удаляем все сенсоры устройства
                db.delete("Sensors", "vehicle_id == ?", new String[] {String.valueOf(vehicle.id)});

                // This vehicle's sensors were just deleted, so only the sensors in this response
                // remain; CONFLICT_REPLACE overwrites an existing vehicle row.
                db.insertWithOnConflict(
                        "vehicles", null, vehicle.getValues(), SQLiteDatabase.CONFLICT_REPLACE);
                if (vehicle.commands != null) {
                    for (Command cmd : vehicle.commands) {
                        // The stored row is read before the replace below, so its old status can
                        // be compared with the incoming one.
                        String query = "SELECT * FROM commands WHERE _id='" + cmd.id + "'";
                        Cursor cursor = null;
                        try {
                            cursor = db.rawQuery(query, null);
                            while (cursor.moveToNext()) {
                                final String status = cursor.getString(
                                    cursor.getColumnIndex("status"));
                                // Objects.equals also treats a change to or from null as a change;
                                // a command not yet stored returns no rows and gets no
                                // notification.
                                if (!Objects.equals(status, cmd.status)) {
                                    String description = cmd.type + ":  "
                                            + (cmd.resultText != null ? cmd.resultText.toLowerCase() : "");
                                    App.getInstance().sendNotificationWithCommandNewStatus(context, description ,cmd, vehicle);
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        db.insertWithOnConflict("commands", null, cmd.getValues(), SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }

                // добавляем полученные с сервера сенсоры
                if ((vehicle.getSensors() != null) && (vehicle.getSensors().size() > 0)) {
                    // A null or empty sensor map leaves the vehicle with no sensor rows after the
                    // delete above.
                    for (Sensor sensor : vehicle.getSensors().values()) {
                        db.insertWithOnConflict("Sensors", null, sensor.getValues(), SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            }

            // Delete vehicle objects that were not updated in this cycle
            db.delete("vehicles", "_updated < datetime(" +  seconds + ", 'unixepoch')", null);
            db.delete("commands", "_updated < datetime(" + seconds + ", 'unixepoch')", null);

            // Marked successful before notifyChange, so endTransaction commits even if notifying
            // throws.
            db.setTransactionSuccessful();

            // Notify all subscribers
            ContentResolver provider = context.getContentResolver();
            provider.notifyChange(DBContentProvider.VEHICLE_CONTENT_URI, null);
        } finally {
            db.endTransaction();
        }

        // Sent after endTransaction, so receivers that query the tables see committed rows.
        sentIntentUpdateMarkers(context);

        // Not reached when the result is null or the sync throws.
        App.getInstance().getVehiclesCount++;
        App.getInstance().createGetObjectsTimer(LOAD_VEHICLES_DELAY / 1000);
    }

    private void makeToastWithCommandNewStatus(Context context, String commandDescription) {
        Toast.makeText(context, commandDescription, Toast.LENGTH_LONG).show();
    }

    /**
     * Both broadcasts use the action user_objects_received; this one carries the localized
     * progress text with updateMarkers false, the other sends NO_MSG with updateMarkers true.
     */
    private void sentIntentReceived(Context context) {
        Intent intent = new Intent("user_objects_received");
        intent.putExtra("getVehicles", false);
        intent.putExtra("updateMarkers", false);

        String msg = context.getString(R.string.updating_vehicles);
        intent.putExtra("message", msg);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void sentIntentUpdateMarkers(Context context) {
        Intent intent = new Intent("user_objects_received");
        intent.putExtra("getVehicles", false);
        intent.putExtra("updateMarkers", true);
        intent.putExtra("message", "NO_MSG");

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
