/*
 * Singleton that owns one SQLite database handle and closes it on request.
 */
package com.obronia.gcceo.im.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * <p>环信本地数据库管理：切换用户前关闭上一个用户的数据库
 */
public class DemoDBManager {

    private static DemoDBManager instance;
    private SQLiteDatabase db;

    public static synchronized DemoDBManager getInstance() {
        if (instance == null) {
            instance = new DemoDBManager();
        }
        return instance;
    }

    public synchronized void closeDB() {
        if (db != null) {
            // Nulled after closing, so later calls do nothing until a new handle is set.
            db.close();
            db = null;
        }
    }
}
