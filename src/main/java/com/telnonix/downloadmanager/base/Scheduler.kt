/*
 * Saves download schedules and counts how often each time is picked. A time schedule is stored in
 * the database and armed as an alarm under the file id, while a wifi schedule is only stored. Each
 * time schedule or reschedule first bumps that time's count, kept in both the times list and the
 * database, and getTopThreeTimes ranks that list.
 */
package com.telnonix.downloadmanager.base

import android.content.Context

import com.telnonix.downloadmanager.alarm.AlarmHandler
import com.telnonix.downloadmanager.data.DatabaseManager
import com.telnonix.downloadmanager.util.DateInfo
import com.telnonix.downloadmanager.util.FileInfo
import com.telnonix.downloadmanager.util.L
import com.telnonix.downloadmanager.util.TimeInfo
import com.telnonix.downloadmanager.util.TimeSchedules
import com.telnonix.downloadmanager.util.UsedTimes

class Scheduler(val context: Context) {

    val times: MutableList<UsedTimes> = arrayListOf()
    var alarmManager: AlarmHandler = AlarmHandler(context)
    var dataManager: DatabaseManager = DatabaseManager(context)

    init {
        // Loaded once at construction; after that, counts change only through updateTopUsedTimes.
        times.addAll(dataManager.getListOfUsedTimes())
    }

    fun scheduleFileForTime(fileInfo: FileInfo,dateInfo: DateInfo,timeInfo: TimeInfo) {
        updateTopUsedTimes(timeInfo)
        dataManager.saveTimeSchedule(TimeSchedules(timeInfo, dateInfo, fileInfo))
        alarmManager.setAlarm(fileInfo.fileId ?: 0, timeInfo, dateInfo)
    }

    fun updateScheduleTimeDate(fileInfo: FileInfo, newDateInfo: DateInfo, newTimeInfo: TimeInfo) {
        updateTopUsedTimes(newTimeInfo)
        fileInfo.fileId?.let {
            // The old alarm is cancelled before the new one is set, so only the new date and time
            // stays armed for this id.
            alarmManager.cancelAlarm(it)
            dataManager.updateScheduleTimeAndDate(it, newTimeInfo, newDateInfo)
            alarmManager.setAlarm(it, newTimeInfo, newDateInfo)
        } ?: L("Id is null while reScheduling")

    }

    fun cancelTimeSchedule(fileID: Long?) {
        fileID?.let {
            alarmManager.cancelAlarm(it)
            dataManager.removeTimeSchedule(it)
        } ?: L("Id is null while canceling schedule")
    }

    fun scheduleFileForWifi(fileInfo: FileInfo) {
        dataManager.saveScheduleWifi(fileInfo)
    }

    fun cancelWifiSchedule(id: Long) {
        dataManager.removeFromWifiSchedule(id)
    }

    private fun updateTopUsedTimes(timeInfo: TimeInfo) {
        // Matching relies on TimeInfo equality. Every matching entry is incremented and saved, and
        // a time not seen before starts at a count of 1.
        if (times.any { it.timeInfo == timeInfo }) {
            L("Time Already Available")
            times.filter { it.timeInfo == timeInfo }.onEach {
                it.usedTime=it.usedTime+1
                dataManager.updateUsedTime(it)
                L("Used Time Updating ")
            }

        } else {
            L("Adding new time")
            val newUsedTime = UsedTimes(timeInfo, 1)
            times.add(newUsedTime)
            dataManager.saveTimeUsed(newUsedTime)
        }
    }

    fun getTopThreeTimes(): List<UsedTimes> {
        // Example: counts 5, 2, 7, 1 give 7, 5, 2. With fewer than three entries all are returned,
        // and ties keep list order because the sort is stable.
        return times.sortedByDescending {
            it.usedTime
        }.filterIndexed { index, _ ->
            index < 3
        }
    }
}
