/*
 * Runs once per process before any screen. It initialises xUtils before asking it for the database
 * and creates the bus; code then reaches the database through the static field and the bus through
 * get(context).
 */
package com.evnotor.camera.app;

import android.app.Application;
import android.content.Context;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * Application object: opens the xUtils database shared by the whole app and holds the event bus
 * the USB screens register on.
 */
public class EvnotorApp extends Application {
    /**
     * xUtils database with the Camera and DeviceFilterLX tables. It is a file of its own, apart
     * from DBHelper's wificamera.db, whose camera table has another layout.
     */
    private static final String DB_NAME = "evnotor.db";

    /**
     * Null until onCreate has run, and it stays null when getDb throws.
     */
    public static DbManager dbManager;

    public AndroidBus mBus;

    /**
     * Any Context of the app leads to the same object, through its application context.
     */
    public static EvnotorApp get(Context context) {
        return (EvnotorApp) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
        try {
            dbManager = x.getDb(new DbManager.DaoConfig().setDbName(DB_NAME));
        } catch (DbException e) {
            e.printStackTrace();
        }
        mBus = new AndroidBus();
    }
}
