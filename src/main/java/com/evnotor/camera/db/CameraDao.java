/*
 * Stores and reads camera entries (name, url, ssid, password) in the camera table. It uses one
 * writable database, opened in the constructor and held until closeDB; after closeDB, later calls
 * fail on the closed database.
 */
package com.evnotor.camera.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 摄像头收藏，数据库增删改查
 */
public class CameraDao {
    private DBHelper helper;
    private SQLiteDatabase db;

    public CameraDao(Context context) {
        helper = new DBHelper(context);
        db = helper.getWritableDatabase();
    }

    /**
     * 添加摄像头到收藏
     * @param cameras
     */
    public void add(List<Camera> cameras) {
        // All inserts in the batch share one transaction, so if any insert throws, endTransaction
        // runs without setTransactionSuccessful and the whole batch is rolled back.
        db.beginTransaction();
        try {
            for (Camera camera : cameras) {
                // Passing null for the first column lets AUTOINCREMENT assign _id; the other
                // values bind by position in table column order.
                db.execSQL("INSERT INTO camera VALUES(null, ?, ?, ?, ?)",
                        new Object[] {camera.getName(), camera.getUrl(), camera.getSsid(), camera.getPassword()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    /**
     * 删除所有
     */
    public void deleteAll(){
        db.execSQL("DELETE FROM camera");
    }
    /**
     * beginPos and sortType are never read, so every row comes back in SQLite's order; an empty
     * table gives an empty list.
     */
    public List<Camera> query(int beginPos, String sortType) {
        ArrayList<Camera> cameras = new ArrayList<Camera>();
        Cursor c = queryTheCursor();
        while (c.moveToNext()) {
            Camera camera = new Camera();
            camera.setName(c.getString(1)); //获取第二列的值,第一列的索引从0开始
            camera.setUrl(c.getString(2));//获取第三列的值
            camera.setSsid(c.getString(3));
            camera.setPassword(c.getString(4));
            cameras.add(camera);
        }
        c.close();
        return cameras;
    }

    /**
     * query
     * @return Cursor
     */
    public Cursor queryTheCursor() {
        Cursor c = db.rawQuery("SELECT * FROM camera", null);
        return c;
    }

    /**
     * close database
     */
    public void closeDB() {
        db.close();
    }
}
