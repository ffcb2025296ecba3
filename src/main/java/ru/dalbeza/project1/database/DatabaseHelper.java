/*
 * Manages the app's SQLite database, ufin.db, at schema version 18, shared through the getInstance
 * singleton. onCreate builds every table in one pass, and onUpgrade rebuilds only vehicles and
 * pois. clearAccountData empties most per-account tables inside one transaction. needUpdateFriends
 * checks whether logs name operators missing from friends.
 */
package ru.dalbeza.project1.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.Utils;

public class DatabaseHelper
  extends SQLiteOpenHelper
{
  private static final String DATABASE_NAME = "ufin.db";
  /**
   * SQLiteOpenHelper compares the version given to its constructor with the one stored in the file
   * and calls onCreate or onUpgrade; the constructor passes the literal 18, equal to this value.
   */
  private static final int DATABASE_VERSION = 18;
  private static Object lock = new Object();
  /**
   * Volatile, so a thread that sees a non-null value outside the lock also sees a fully built
   * helper.
   */
  private static volatile DatabaseHelper sInstance;
  
  private DatabaseHelper(Context context)
  {
    super(context, "ufin.db", null, 18);
  }
  
  private void createCacheTable(SQLiteDatabase database)
  {
    // Rows are keyed by a text _id, so each key holds at most one value with its time.
    database.execSQL("CREATE TABLE IF NOT EXISTS cache (value TEXT NOT NULL, time INTEGER NOT NULL, _id TEXT PRIMARY KEY );");
  }
  
  private void createGeozoneTable(SQLiteDatabase database)
  {
    database.execSQL("CREATE TABLE IF NOT EXISTS geozones (name TEXT, register_independent_name TEXT, description TEXT, color TEXT, type TEXT NOT NULL, points TEXT, editable INTEGER, _id INTEGER PRIMARY KEY );");
  }
  
  private void createNotificationTable(SQLiteDatabase database)
  {
    database.execSQL("CREATE TABLE IF NOT EXISTS notifications (date LONG,vehicle_id INTEGER,operator_id INTEGER,text TEXT,description TEXT,type TEXT,FriendMsisdn TEXT,message_id LONG,friendship_result INTEGER,_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL,start_date LONG,expired_date LONG,key TEXT,DataType TEXT,visible INTEGER,read INTEGER,sync_read INTEGER,received INTEGER,_id INTEGER PRIMARY KEY);");
  }
  
  private void createPOITable(SQLiteDatabase database)
  {
    database.execSQL("CREATE TABLE IF NOT EXISTS pois (name TEXT, register_independent_name TEXT, description TEXT, lat DOUBLE,lng DOUBLE,editable INTEGER, _id INTEGER PRIMARY KEY );");
  }
  
  private void createSensorsTable(SQLiteDatabase database)
  {
    database.execSQL("CREATE TABLE IF NOT EXISTS Sensors (_id INTEGER PRIMARY KEY AUTOINCREMENT, sensorId LONG NOT NULL, vehicle_id INTEGER NOT NULL, name TEXT, number TEXT, type TEXT, logTime LONG, date LONG, value DOUBLE, displayedValue TEXT, FOREIGN KEY(vehicle_id) REFERENCES vehicles(id));");
  }
  
  private void createTables(SQLiteDatabase database)
  {
    // Tables named in a FOREIGN KEY are created before the tables that reference them: vehicles
    // before Sensors, friends before contacts, VehicleGroups before VehicleGroups_Vehicles.
    createVehicleTable(database);
    database.execSQL("CREATE TABLE IF NOT EXISTS logs (date LONG,start_date LONG,expired_date LONG,key TEXT,operator_id INTEGER,_id INTEGER PRIMARY KEY);");
    createNotificationTable(database);
    database.execSQL("CREATE TABLE IF NOT EXISTS commands (result_date LONG,target_id INTEGER,result TEXT,status TEXT,type TEXT,result_text TEXT,_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL,_id INTEGER PRIMARY KEY);");
    database.execSQL("CREATE TABLE IF NOT EXISTS friends (name TEXT,login TEXT,type INTEGER,_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL,_id INTEGER PRIMARY KEY);");
    database.execSQL("CREATE TABLE IF NOT EXISTS friends (name TEXT,login TEXT,type INTEGER,_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL,_id INTEGER PRIMARY KEY);");
    database.execSQL("CREATE TABLE IF NOT EXISTS contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,operator_id INTEGER,type TEXT,value TEXT,_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL,FOREIGN KEY(operator_id) REFERENCES friends(_id));");
    createVehicleGroupsTable(database);
    createVehicleGroups_VehiclesTable(database);
    createSensorsTable(database);
    createGeozoneTable(database);
    createPOITable(database);
    createCacheTable(database);
  }
  
  private void createVehicleGroupsTable(SQLiteDatabase database)
  {
    // Here _id is NOT NULL but not a primary key, so the schema allows duplicate group ids.
    database.execSQL("CREATE TABLE IF NOT EXISTS VehicleGroups (_id INTEGER NOT NULL, name TEXT, description TEXT, allow_edit_content INTEGER, allow_edit_to_group INTEGER, _updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL );");
  }
  
  private void createVehicleGroups_VehiclesTable(SQLiteDatabase database)
  {
    database.execSQL("CREATE TABLE IF NOT EXISTS VehicleGroups_Vehicles (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER NOT NULL, vehicle_id INTEGER NOT NULL, _updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL, FOREIGN KEY(group_id) REFERENCES VehicleGroups(_id));");
  }
  
  private void createVehicleTable(SQLiteDatabase database)
  {
    database.execSQL("CREATE TABLE IF NOT EXISTS vehicles (name TEXT,register_independent_name TEXT,brand TEXT,reg_num TEXT,icon_url TEXT,is_own_vehicle INTEGER,is_friend_vehicle INTEGER,date LONG,pos_date LONG,lat DOUBLE,lng DOUBLE,requires_setup INTEGER,speed INTEGER,course INTEGER,radius INTEGER,onlineStatus INTEGER,capabilities TEXT,billing_services TEXT,cms_data TEXT,owner_id INTEGER,address TEXT,owner_name TEXT,ctrlNum TEXT,owner_phone TEXT,kind TEXT,phone TEXT,removable INTEGER,thumbnail TEXT,controller_type TEXT,tariff_name TEXT,addon_history_string TEXT,addon_history_days INTEGER,addon_commands INTEGER,is_tariff_active INTEGER,is_vehicle_tariff_active INTEGER,department_id INTEGER,department_name TEXT,maxAllowedSpeed INTEGER,json TEXT,_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL,_id INTEGER PRIMARY KEY);");
  }
  
  private void dropTable(SQLiteDatabase database, String tableName)
  {
    database.execSQL("DROP TABLE IF EXISTS " + tableName);
  }
  
  public static DatabaseHelper getInstance(Context context)
  {
    // The outer check skips the lock once the helper exists; the inner one stops two threads that
    // both saw null from building two helpers.
    if (sInstance == null) {
      synchronized (lock)
      {
        if (sInstance == null) {
          // The application context is kept rather than the caller's, so the singleton holds no
          // reference to a shorter-lived context.
          sInstance = new DatabaseHelper(context.getApplicationContext());
        }
      }
    }
    return sInstance;
  }
  
  public void clearAccountData()
  {
    SQLiteDatabase database = getWritableDatabase();
    // If any DELETE throws, setTransactionSuccessful is skipped and endTransaction rolls back, so
    // either all listed tables are emptied or none are.
    database.beginTransaction();
    try
    {
      // logs, contacts, VehicleGroups_Vehicles and cache are not listed and keep their rows.
      String[] tables = {"vehicles", "VehicleGroups", "commands", "friends", "Sensors", "geozones", "pois"};
      for (String table : tables) {
        database.execSQL("DELETE FROM " + table);
      }
      // Only notifications of these three types are removed, with the types passed as bind
      // arguments.
      database.execSQL("DELETE FROM notifications where type=? or type=? or type=?",
          new String[]{"PositionRequest", "Notification", "ProposeFriendship"});
      database.setTransactionSuccessful();
    }
    finally
    {
      database.endTransaction();
    }
  }
  
  // True if the logs mention an operator, other than the current user, who is not among the friends.
  public boolean needUpdateFriends(Context context)
  {
    SQLiteDatabase database = getReadableDatabase();
    Cursor cursor = null;
    try
    {
      // NOT IN drops rows whose operator_id is NULL; an id appears once per matching log row.
      cursor = database.rawQuery("select operator_id from logs where operator_id not in (select _id from friends)", null);
      if ((cursor != null) && (cursor.getCount() > 0) && (cursor.moveToFirst()))
      {
        // Example: logs hold operators 5 and 9, friends holds 9 and the current user is 5; the
        // query yields only 5, which equals userId, so the loop ends and false is returned.
        int userId = Account.getUserId();
        do
        {
          if (cursor.getInt(cursor.getColumnIndex("operator_id")) != userId) {
            return true;
          }
        } while (cursor.moveToNext());
      }
      return false;
    }
    finally
    {
      // Runs on every exit, including the early return of true, so the cursor is released.
      if ((cursor != null) && (!cursor.isClosed())) {
        cursor.close();
      }
    }
  }
  
  public void onCreate(SQLiteDatabase database)
  {
    createTables(database);
  }
  
  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
  {
    Log.w(Utils.getMethodName(), "Upgrading database from version " + oldVersion + " to " + newVersion);
    // With 18 as the target, every upgrade passes this check; vehicles and pois lose their rows
    // and get the current columns, and the other tables keep their data and schema.
    if (oldVersion < 18)
    {
      dropTable(database, "vehicles");
      createVehicleTable(database);
      dropTable(database, "pois");
      createPOITable(database);
    }
  }
}
