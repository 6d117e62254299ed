/*
 * Opens the SQLite database p2pipcam.db at schema version 1 and, when it is first created, makes
 * two tables: device, keyed by its did, and message.
 */
package hsl.p2pipcam.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the saved devices and each device's stored messages.
 */
public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context) {
        super(context, "p2pipcam.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE device (did TEXT PRIMARY KEY, name TEXT, user TEXT, pwd TEXT, type INTEGER)");
        // The id autoincrements, so it follows insertion order; a message links to its device only
        // by the did text, so the schema itself never removes a device's messages.
        db.execSQL("CREATE TABLE message (id INTEGER PRIMARY KEY AUTOINCREMENT, did TEXT, type INTEGER, msg TEXT, time INTEGER, path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
