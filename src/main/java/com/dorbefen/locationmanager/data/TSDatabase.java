/*
 * Opens the SDK's SQLite file and creates its three tables on first use: locations with an
 * autoincrement id, geofences keyed by identifier, and log entries. getInstance hands out one
 * helper per application context, using double-checked locking on a volatile field.
 */
package com.dorbefen.locationmanager.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The SDK's SQLite database: recorded locations, geofences and the log. */
public final class TSDatabase extends SQLiteOpenHelper {
    public static final String NAME = "transistor_location_manager";
    public static final String TABLE_LOCATIONS = "locations";
    public static final String TABLE_GEOFENCES = "geofences";
    public static final String TABLE_LOG = "log";

    /**
     * volatile, so a thread that reads it outside the lock sees a fully built helper.
     */
    private static volatile TSDatabase instance;

    private final Context context;

    private TSDatabase(Context context) {
        // Schema version 1; the null factory selects the default cursor.
        super(context, NAME, null, 1);
        this.context = context;
    }

    /** One per application. */
    public static TSDatabase getInstance(Context context) {
        Context app = context.getApplicationContext();
        TSDatabase db = instance;
        // A new helper replaces the cached one only when the application context differs. The
        // second check, under the lock, stops two threads from both building one.
        if (db == null || db.context != app) {
            synchronized (TSDatabase.class) {
                if (instance == null || instance.context != app) instance = new TSDatabase(app);
                db = instance;
            }
        }
        return db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses a deleted id, so id order follows insertion order.
        // SQLiteLocationStore relies on this for its ordering and for trimTo.
        db.execSQL("CREATE TABLE " + TABLE_LOCATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, timestamp INTEGER, json TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_GEOFENCES + " (identifier TEXT PRIMARY KEY, json TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_LOG + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, level TEXT, message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
