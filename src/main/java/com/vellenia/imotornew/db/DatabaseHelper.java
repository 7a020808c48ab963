/*
 * Opens the riding-record database through ORMLite as a single process-wide helper. On first
 * creation it builds the Journey and Times tables from their annotated classes.
 */
package com.vellenia.imotornew.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.vellenia.imotornew.db.bean.Journey;
import com.vellenia.imotornew.db.bean.Times;

import java.sql.SQLException;

/**
 * ORMLite helper for the riding records: one database with the Journey and Times tables.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "imotor.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * One helper for the whole process, so every DAO shares the same open database.
     */
    private static DatabaseHelper helper;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * synchronized so two threads asking at once cannot create two helpers on the same file.
     */
    public static synchronized DatabaseHelper getHelper(Context context) {
        if (helper == null) {
            helper = new DatabaseHelper(context.getApplicationContext());
        }
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Runs only when the database file is first created; a table added later would not
            // appear on an existing install.
            TableUtils.createTable(connectionSource, Journey.class);
            TableUtils.createTable(connectionSource, Times.class);
        } catch (SQLException e) {
            // onCreate cannot throw the checked SQLException, so it is rethrown unchecked and
            // aborts opening the database.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }
}
