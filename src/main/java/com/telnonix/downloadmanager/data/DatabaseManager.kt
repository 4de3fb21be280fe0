/*
 * Stores download-manager records in a SQLite database opened through DatabaseHelper, and keeps
 * one foreground flag in shared preferences. Each method opens its own readable or writable
 * database, runs one insert, query, update or delete on a single table (downloads, files, used
 * times, time schedules or Wi-Fi schedules), then closes it, so no connection is held between
 * calls. Records are written into ContentValues and read back from cursors through the Put and
 * Parse extension helpers, which decide the column layout. When a single download is looked up by
 * id, its progress and status come from a live Fetch instance, not from the table.
 */
package com.telnonix.downloadmanager.data

import android.content.ContentValues
import android.content.Context

import com.telnonix.downloadmanager.util.L
import com.telnonix.downloadmanager.util.ParseDate
import com.telnonix.downloadmanager.util.ParseDownloadable
import com.telnonix.downloadmanager.util.ParseFileInfo
import com.telnonix.downloadmanager.util.ParseTime
import com.telnonix.downloadmanager.util.PutDate
import com.telnonix.downloadmanager.util.PutDownloadable
import com.telnonix.downloadmanager.util.PutFileInfo
import com.telnonix.downloadmanager.util.PutTime
import com.telnonix.downloadmanager.util.DateInfo
import com.telnonix.downloadmanager.util.Downloadable
import com.telnonix.downloadmanager.util.FileInfo
import com.telnonix.downloadmanager.util.FileType
import com.telnonix.downloadmanager.util.TimeInfo
import com.telnonix.downloadmanager.util.TimeSchedules
import com.telnonix.downloadmanager.util.UsedTimes
import com.telnonix.downloadmanager.util.WifiSchedules
import com.tonyodev.fetch.Fetch

class DatabaseManager(val context:Context) :
    DataBaseContract {

    /**
     * Shared by every method; each call asks it for a fresh database handle and closes that handle
     * before returning.
     */
    private val dataHelper = DatabaseHelper(context)
    /**
     * Queried by getDownloadablesByStatus and getDownloadableByID to get current progress and
     * status for a download id.
     */
    private val fetch = Fetch.newInstance(context)
    /**
     * Private "prefs" file; in this class it holds only the isForeground key.
     */
    private val sharedPreference = context.getSharedPreferences("prefs",Context.MODE_PRIVATE)

    /**
     * Adds one row per call; the row id that insert returns is not used.
     */
    override fun saveStartedDownloadable(downloadable: Downloadable) {
        val database = dataHelper.writableDatabase
        val values = ContentValues()
        values.PutDownloadable(downloadable)
        database.insert(DatabaseHelper.DOWNLOADS,null,values)
        database.close()
    }

    override fun getStartedDownloadable(): MutableList<Downloadable> {
        val database = dataHelper.readableDatabase
        val tempList =  arrayListOf<Downloadable>()
        // With no selection, every DOWNLOADS row is returned; an empty table yields an empty list.
        val cursor = database.query(DatabaseHelper.DOWNLOADS,null,null,null,null,null,null)
        while (cursor.moveToNext()){
          tempList.add(cursor.ParseDownloadable())
        }
        cursor.close()
        database.close()
        return tempList
    }

    override fun updateDownloadableStatus(id: Long, status: Int) {
        val database = dataHelper.writableDatabase
        // The id is compared as text with LIKE, and a decimal number contains no % or _ wildcards,
        // so 42 matches a file id of 42 but not 142.
        val selection = "${DatabaseHelper.FILE_ID} LIKE ?"
        val selectionArgs = arrayOf("$id")
        val values = ContentValues()
        values.put(DatabaseHelper.DOWNLOAD_STATUS,status)
        // Changes every matching row; if none match, nothing changes and no error is raised.
        database.update(
            DatabaseHelper.DOWNLOADS,
            values,
            selection,
            selectionArgs
        )
        database.close()
    }

    override fun getDownloadablesByStatus(statusCode: Int):MutableList<Downloadable> {
        // Fetch picks the ids by status, then each id is resolved through getDownloadableByID,
        // which opens and closes the database again per id. Ids with no DOWNLOADS row give null
        // and are skipped, so the result can be shorter than Fetch's list.
        val downloadsInfoFetch = fetch.getByStatus(statusCode)
        val destination = mutableListOf<Downloadable>()
        downloadsInfoFetch.forEach {
            getDownloadableByID(it.id)?.let { it1 -> destination.add(it1) }
        }
        return destination
    }

    override fun getDownloadableByID(id: Long): Downloadable? {
        var downloadable:Downloadable? = null
        val database = dataHelper.readableDatabase
        val selection = "${DatabaseHelper.FILE_ID} LIKE ?"
        val selectionArgs = arrayOf(id.toString())
        val cursor = database.query(DatabaseHelper.DOWNLOADS,null,selection,selectionArgs,null,null,null)
        // Only the first matching row is used; with no match the method returns null.
        if (cursor.moveToNext()){
             // File details come from the table row, while progress and status come from two
             // separate Fetch lookups and fall back to 0 when Fetch knows no request with this id.
             downloadable = Downloadable(fetch.get(id)?.progress?:0,fetch.get(id)?.status?:0,cursor.ParseFileInfo())
        }
        cursor.close()
        database.close()
        return downloadable
    }

    override fun getFileByType(fileType: FileType): MutableList<FileInfo> {
        val tempDownloadsList = mutableListOf<FileInfo>()
        val database = dataHelper.readableDatabase
        val selection = "${DatabaseHelper.FILE_TYPE} LIKE ?"
        // The type is matched against the stored column by its toString text.
        val selectionArgs = arrayOf(fileType.toString())
        val cursor = database.query(DatabaseHelper.FILES,null,selection,selectionArgs,null,null,null)
        while (cursor.moveToNext()){
            tempDownloadsList.add(cursor.ParseFileInfo())
        }
        cursor.close()
        database.close()
        return tempDownloadsList
    }

    override fun saveFileByType(fileInfo: FileInfo) {
        val database = dataHelper.writableDatabase
        val values = ContentValues()
        values.PutFileInfo(fileInfo)
        val id=database.insert(DatabaseHelper.FILES,null,values)
        // SQLiteDatabase.insert returns -1 when the row could not be inserted, so a logged -1
        // means nothing was saved.
        L("File Inserted $id")
        database.close()
    }

    override fun saveTimeUsed(time: UsedTimes) {
        val database = dataHelper.writableDatabase
        val values = ContentValues().apply {
            put(DatabaseHelper.FULL_TIME,time.fullTime)
            put(DatabaseHelper.USED_TIMES,time.usedTime)
            // Called on the apply receiver, so the time columns are added to the same values as
            // the two puts above.
            PutTime(time.timeInfo)
        }
        database.insert(DatabaseHelper.TIMES_TABLE,null,values)
        database.close()
    }

    override fun getListOfUsedTimes(): MutableList<UsedTimes> {
        val destination = mutableListOf<UsedTimes>()
        val database = dataHelper.readableDatabase
        val cursor = database.query(DatabaseHelper.TIMES_TABLE,null,null,null,null,null,null)
        while ((cursor.moveToNext())){
            // Only the used count and the time columns feed the new object; the FULL_TIME column
            // is not read here.
            val usedTimes = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.USED_TIMES))
            destination.add(UsedTimes(cursor.ParseTime(),usedTimes))
        }
        cursor.close()
        database.close()
        return destination
    }

    override fun updateUsedTime(time: UsedTimes) {
        val database = dataHelper.writableDatabase
        // Rows are found by their fullTime text. Update inserts nothing, so a time must first be
        // saved with saveTimeUsed before this can change it.
        val whereClause = "${DatabaseHelper.FULL_TIME} LIKE ?"
        val whereArgs = arrayOf(time.fullTime)
        val values = ContentValues().apply {
            put(DatabaseHelper.FULL_TIME,time.fullTime)
            put(DatabaseHelper.USED_TIMES,time.usedTime)
            PutTime(time.timeInfo)
        }

        database.update(DatabaseHelper.TIMES_TABLE,values,whereClause,whereArgs)
        database.close()
    }

    override fun saveTimeSchedule(timeSchedules: TimeSchedules) {
        val database = dataHelper.writableDatabase
        val values = ContentValues()
        // One schedule row combines time, date and file columns written by the three helpers.
        values.PutTime(timeSchedules.timeInfo)
        values.PutDate(timeSchedules.dateInfo)
        values.PutFileInfo(timeSchedules.fileInfo)
        database.insert(DatabaseHelper.SCHEDULES,null,values)
        database.close()
    }

    override fun getAllTimeSchedules(): MutableList<TimeSchedules> {
        val destination = mutableListOf<TimeSchedules>()
        val database = dataHelper.readableDatabase
        val cursor = database.query(DatabaseHelper.SCHEDULES,null,null,null,null,null,null)
        while (cursor.moveToNext()){
            destination.add(TimeSchedules(cursor.ParseTime(), cursor.ParseDate(), cursor.ParseFileInfo()))
        }
        cursor.close()
        database.close()
        return destination
    }

    override fun removeTimeSchedule(id: Long) {
        val database = dataHelper.writableDatabase
        val whereClause = "${DatabaseHelper.FILE_ID} LIKE ?"
        val whereArgs = arrayOf("$id")
        // Deletes every schedule row whose file id matches; an unknown id deletes nothing.
        database.delete(DatabaseHelper.SCHEDULES,whereClause,whereArgs)
        database.close()
    }

    override fun saveScheduleWifi(fileInfo: FileInfo) {
        val database = dataHelper.writableDatabase
        val values = ContentValues()
        values.PutFileInfo(fileInfo)
        database.insert(DatabaseHelper.WIFI_SCHEDULE,null,values)
        database.close()
    }

    override fun getAllWifiSchedules(): MutableList<WifiSchedules> {
        val destination = mutableListOf<WifiSchedules>()
        val database = dataHelper.readableDatabase
        val cursor = database.query(DatabaseHelper.WIFI_SCHEDULE,null,null,null,null,null,null)
        while (cursor.moveToNext()){
            destination.add(WifiSchedules(cursor.ParseFileInfo()))
        }
        cursor.close()
        database.close()
        return destination
    }

    override fun removeFromWifiSchedule(id: Long) {
        val database = dataHelper.writableDatabase
        val whereClause = "${DatabaseHelper.FILE_ID} LIKE ?"
        val whereArgs = arrayOf("$id")
        // Removes only the Wi-Fi schedule rows; rows in other tables with the same id stay.
        database.delete(DatabaseHelper.WIFI_SCHEDULE,whereClause,whereArgs)
        database.close()
    }

    /**
     * Only the time and date columns are rewritten; the file columns of the matched schedule keep
     * their old values.
     */
    override fun updateScheduleTimeAndDate(id: Long, newTimeInfo: TimeInfo, newDateInfo: DateInfo) {
        val database = dataHelper.writableDatabase
        val selection = "${DatabaseHelper.FILE_ID} LIKE ?"
        val selectionArgs = arrayOf("$id")
        val values = ContentValues()
        values.PutTime(newTimeInfo)
        values.PutDate(newDateInfo)

        val updated = database.update(
            DatabaseHelper.SCHEDULES,
            values,
            selection,
            selectionArgs
        )
        database.close()
        // Logs the count of rows changed; 0 means no schedule had this id.
        L("Updated =$updated")
    }

    /**
     * The alarm id is looked up in the FILE_ID column, so a schedule's alarm id and its file id
     * must be the same number.
     */
    override fun getTimeSchedule(alarm_id: Long): TimeSchedules? {
        var schedules:TimeSchedules? = null
        val database = dataHelper.readableDatabase
        val selection = "${DatabaseHelper.FILE_ID} LIKE ?"
        val selectionArgs = arrayOf("$alarm_id")
        val cursor = database.query(DatabaseHelper.SCHEDULES,null,selection,selectionArgs,null,null,null)

        // Takes the first matching schedule only; with no match the result stays null.
        if (cursor.moveToNext()){
           val time = cursor.ParseTime()
           val date = cursor.ParseDate()
           val file = cursor.ParseFileInfo()
            schedules = TimeSchedules(time,date, file)
        }
        cursor.close()
        database.close()
        return schedules
    }

    override fun removeDownloadableByID(id: Long) {
        val database = dataHelper.writableDatabase
        val selection = "${DatabaseHelper.FILE_ID} LIKE ?"
        val selectionArgs = arrayOf("$id")
        // Deletes the row from DOWNLOADS only; the request held by Fetch is left as it is.
        database.delete(DatabaseHelper.DOWNLOADS,selection,selectionArgs)
        database.close()
    }

    override fun saveAppOpenCloseStatus(isForeground: Boolean) {
        val editor = sharedPreference.edit()
        editor.putBoolean("isForeground",isForeground)
        // apply writes to disk in the background, but the in-memory value is updated at once, so
        // checkIfAppInForeground sees it right away.
        editor.apply()
    }

    override fun checkIfAppInForeground(): Boolean {
        // Returns true when the flag has never been saved.
        return sharedPreference.getBoolean("isForeground",true)
    }
}
