/*
 * Opens or creates wificamera.db at schema version 1 and defines its camera table, which has an
 * autoincrement _id plus four text columns.
 */
package com.evnotor.camera.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper{
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "wificamera.db";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only for a brand-new database file, so dropping the table first simply
        // guarantees the table starts empty.
        db.execSQL("DROP TABLE IF EXISTS camera");
        db.execSQL("CREATE TABLE IF NOT EXISTS camera"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name VARCHAR, url VARCHAR, ssid VARCHAR, password VARCHAR)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
