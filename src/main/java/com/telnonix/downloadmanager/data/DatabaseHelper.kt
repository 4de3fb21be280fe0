/*
 * Defines the SQLite schema for the downloader database and creates it through SQLiteOpenHelper.
 * The companion object holds the database name, the version, the table and column names, and the
 * CREATE statements built from them, so other code can use the same column constants when it
 * queries. Several tables reuse the same file columns, keyed by the shared _id column.
 */
package com.telnonix.downloadmanager.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseHelper(c: Context) : SQLiteOpenHelper(c, DB_NAME, null, DB_VERSION) {

    /**
     * SQLiteOpenHelper calls this only when the database file does not yet exist, and it creates
     * all five tables in one pass.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(CREATE_DOWNLOADS_TABLE)
        db?.execSQL(CREATE_FILES_TABLE)
        db?.execSQL(CREATE_TOP_TIMES_TABLE)
        db?.execSQL(CREATE_TIME_SCHEDULES_TABLE)
        db?.execSQL(CREATE_WIFI_SCHEDULE_TABLE)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    companion object {
        val DB_NAME = "DownloaderDatabase.db"
        /**
         * This is passed to SQLiteOpenHelper, and a higher value on an existing database makes it
         * call onUpgrade instead of onCreate.
         */
        val DB_VERSION = 1

        //Started Downloads Table
        val DOWNLOADS = "downloads"
        val FILE_NAME = "fileName"
        val FILE_TYPE = "type"
        val FILE_MIME_TYPE = "mime"
        /**
         * Every table that uses this column declares it as INTEGER PRIMARY KEY, which in SQLite
         * aliases the rowid, so a row inserted without an id gets one assigned.
         */
        val FILE_ID = "_id"
        val DOWNLOAD_STATUS = "status"
        val DOWNLOAD_PROGRESS = "progress"
        val FILE_PATH = "path"
        val FILE_SIZE = "size"
        val FILE_URL = "url"
        val CREATE_DOWNLOADS_TABLE = "CREATE TABLE " + DOWNLOADS + "(" +
                FILE_ID + " INTEGER PRIMARY KEY," +
                FILE_NAME + " TEXT," +
                FILE_TYPE + " TEXT," +
                FILE_MIME_TYPE + " TEXT," +
                DOWNLOAD_STATUS + " INTEGER," +
                DOWNLOAD_PROGRESS + " INTEGER," +
                FILE_PATH + " TEXT," +
                FILE_SIZE + " INTEGER," +
                FILE_URL + " TEXT)"

        // All Files table
        val FILES = "files"
        val CREATE_FILES_TABLE = "CREATE TABLE " + FILES + "(" +
                FILE_ID + " INTEGER PRIMARY KEY," +
                FILE_NAME + " TEXT," +
                FILE_TYPE + " TEXT," +
                FILE_PATH + " TEXT," +
                FILE_MIME_TYPE + " TEXT," +
                FILE_SIZE + " INTEGER," +
                FILE_URL + " TEXT)"

        //Top Times Table
        val FULL_TIME = "full_time"
        val HOUR = "hour"
        val MINUTE = "minute"
        val USED_TIMES = "used"
        val TIMES_TABLE = "top_times"
        /**
         * This table is keyed by the text time rather than by _id, so at most one row exists for
         * each full_time value and a second insert of the same value conflicts.
         */
        val CREATE_TOP_TIMES_TABLE = "CREATE TABLE " + TIMES_TABLE + "(" +
                FULL_TIME + " TEXT PRIMARY KEY," +
                HOUR + " INTEGER," +
                MINUTE + " INTEGER," +
                USED_TIMES + " INTEGER)"

        //Schedule Table
        val DATE = "date"
        val MONTH = "month"
        val YEAR = "year"
        val SCHEDULES = "schedule"
        /**
         * Stores the hour, minute, date, month and year alongside the same file columns that the
         * files table uses.
         */
        val CREATE_TIME_SCHEDULES_TABLE = "CREATE TABLE " + SCHEDULES + "(" +
                FILE_ID + " INTEGER PRIMARY KEY," +
                HOUR + " INTEGER," +
                MINUTE + " INTEGER," +
                DATE + " INTEGER," +
                MONTH + " INTEGER," +
                YEAR + " INTEGER," +
                FILE_NAME + " TEXT," +
                FILE_TYPE + " TEXT," +
                FILE_MIME_TYPE + " TEXT," +
                FILE_PATH + " TEXT," +
                FILE_SIZE + " INTEGER," +
                FILE_URL + " TEXT)"

        //Wifi Schedule Table
        val WIFI_SCHEDULE = "wifi"
        val CREATE_WIFI_SCHEDULE_TABLE = "CREATE TABLE " + WIFI_SCHEDULE + "(" +
                FILE_ID + " INTEGER PRIMARY KEY," +
                FILE_NAME + " TEXT," +
                FILE_TYPE + " TEXT," +
                FILE_MIME_TYPE + " TEXT," +
                FILE_PATH + " TEXT," +
                FILE_SIZE + " INTEGER," +
                FILE_URL + " TEXT)"
    }
}
