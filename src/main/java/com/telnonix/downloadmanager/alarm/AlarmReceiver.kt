package com.telnonix.downloadmanager.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.telnonix.downloadmanager.data.DatabaseManager
import com.telnonix.downloadmanager.downloadings.service.DownloadService
import com.telnonix.downloadmanager.ottoevents.BusStation
import com.telnonix.downloadmanager.ottoevents.RefreshLists
import com.telnonix.downloadmanager.ottoevents.SendDownloadEvent
import com.telnonix.downloadmanager.util.isAlarmTimeMatchWithCurrent
import com.telnonix.downloadmanager.util.isServiceRunning
import com.telnonix.downloadmanager.util.parseDownloadEventFromFileInfo

/**
 * Reached by AlarmHandler's alarms: when the scheduled minute has come, starts that file's
 * download and takes it off the time schedules.
 */
class AlarmReceiver : BroadcastReceiver() {

    companion object {
        val ALARM_ID = "alarm_id"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra gives -1.
        val id = intent.getLongExtra(ALARM_ID, -1)
        val dataManager = DatabaseManager(context)
        // An id with no stored schedule does nothing.
        val schedule = dataManager.getTimeSchedule(id) ?: return
        // An alarm handled outside the scheduled minute starts nothing and leaves the schedule
        // stored.
        if (!isAlarmTimeMatchWithCurrent(schedule.timeInfo, schedule.dateInfo)) return

        val event = parseDownloadEventFromFileInfo(schedule.fileInfo)
        // As in WifiConnectedService: the file goes in the start intent when the service is not
        // running, otherwise on the bus.
        if (!context.isServiceRunning(DownloadService::class.java)) {
            context.startService(Intent(context, DownloadService::class.java)
                    .putExtra(DownloadService.FILE_INTENT_EVENT, event))
        } else {
            SendDownloadEvent(event)
        }
        // The schedule is removed only after the download is handed on; RefreshLists then lets
        // open lists drop it.
        dataManager.removeTimeSchedule(id)
        BusStation.bus.post(RefreshLists(true))
    }
}
