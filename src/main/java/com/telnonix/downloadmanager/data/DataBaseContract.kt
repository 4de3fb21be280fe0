/*
 * Declares the storage operations that the rest of the download manager relies on. They are
 * grouped by area: started downloads and their status, the app foreground flag, saved files per
 * type, usage counts of times, time schedules and Wi-Fi schedules. Implementations decide how each
 * one is stored, and callers depend only on these signatures.
 */
package com.telnonix.downloadmanager.data

import com.telnonix.downloadmanager.util.DateInfo
import com.telnonix.downloadmanager.util.Downloadable
import com.telnonix.downloadmanager.util.FileInfo
import com.telnonix.downloadmanager.util.FileType
import com.telnonix.downloadmanager.util.TimeInfo
import com.telnonix.downloadmanager.util.TimeSchedules
import com.telnonix.downloadmanager.util.UsedTimes
import com.telnonix.downloadmanager.util.WifiSchedules

interface DataBaseContract {

    fun getStartedDownloadable(): MutableList<Downloadable>
    fun saveStartedDownloadable(downloadable: Downloadable)
    /**
     * The result is nullable, so callers must handle an ID that has no stored downloadable.
     */
    fun getDownloadableByID(id: Long): Downloadable?
    fun removeDownloadableByID(id: Long)
    fun updateDownloadableStatus(id: Long, status: Int)
    fun getDownloadablesByStatus(statusCode: Int): MutableList<Downloadable>


    fun checkIfAppInForeground(): Boolean
    fun saveAppOpenCloseStatus(isForeground: Boolean)

    fun saveFileByType(fileInfo: FileInfo)
    fun getFileByType(fileType: FileType): List<FileInfo>

    fun getListOfUsedTimes(): List<UsedTimes>
    fun updateUsedTime(time: UsedTimes)
    fun saveTimeUsed(time: UsedTimes)

    fun saveTimeSchedule(timeSchedules: TimeSchedules)
    fun updateScheduleTimeAndDate(id: Long, newTimeInfo: TimeInfo, newDateInfo: DateInfo)
    fun getAllTimeSchedules(): List<TimeSchedules>
    fun getTimeSchedule(alarm_id: Long): TimeSchedules?
    fun removeTimeSchedule(id: Long)


    /**
     * This takes a FileInfo, but the read side returns WifiSchedules, so an implementation has to
     * map between the two types.
     */
    fun saveScheduleWifi(fileInfo: FileInfo)
    fun getAllWifiSchedules(): List<WifiSchedules>
    fun removeFromWifiSchedule(id: Long)
}
