/*
 * Creates and versions the SQLite file that holds the call table, building its schema from the
 * contract's column names.
 */
package com.obbevel.callrecorder.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class CallDatabaseHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 3;
    protected static final String DATABASE_NAME = "callrecord.db";
    protected static final String TABLE_NAME = CallContract.CallColumns.CALL_TABLE_NAME;

    CallDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This column order fixes the positions the repository reads by index, so adding or
        // reordering columns shifts those reads. Rows lacking date, duration, number, file name or
        // path are rejected; direction defaults to -1 and saved to 0.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
                        CallContract.CallColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        CallContract.CallColumns.DATE + " INTEGER NOT NULL," +
                        CallContract.CallColumns.DIRECTION + " INTEGER DEFAULT -1," +
                        CallContract.CallColumns.DURATION + " INTEGER NOT NULL," +
                        CallContract.CallColumns.NUMBER + " TEXT NOT NULL," +
                        CallContract.CallColumns.FILE_NAME + " TEXT NOT NULL," +
                        CallContract.CallColumns.SAVED + " INTEGER DEFAULT 0," +
                        CallContract.CallColumns.NOTE + " TEXT," +
                        CallContract.CallColumns.PATH + " TEXT NOT NULL" +
                        ");"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every version change, from any old version, drops the table and recreates it empty, so
        // all stored calls are lost whenever DATABASE_VERSION is raised.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
