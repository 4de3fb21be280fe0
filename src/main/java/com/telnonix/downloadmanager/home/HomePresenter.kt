/*
 * Home screen presenter: it loads every time schedule from the database manager and passes the
 * list to the view. Cancel and download-now go through the scheduler and then reload the whole
 * list so the view redraws. Reschedule only hands the schedule's file info back to the view.
 */
package com.telnonix.downloadmanager.home

import com.telnonix.downloadmanager.base.Scheduler
import com.telnonix.downloadmanager.data.DatabaseManager
import com.telnonix.downloadmanager.ottoevents.SendDownloadEvent
import com.telnonix.downloadmanager.ottoevents.StartDownloadEvent
import com.telnonix.downloadmanager.util.FileInfo
import com.telnonix.downloadmanager.util.TimeSchedules

class HomePresenter(private val view: HomeContract.IView,
                    private val databaseManager: DatabaseManager, val scheduler: Scheduler): HomeContract.IPresenter {

    override fun getTimeSchedules() {
        val timeSchedules = databaseManager.getAllTimeSchedules()
        view.onTimeSchedulesGet(timeSchedules)
    }

    override fun removeSchedule(id: Long?) {
        scheduler.cancelTimeSchedule(id)
        getTimeSchedules()
    }

    override fun rescheduleTime(timeSchedules: TimeSchedules) {
        view.onOpenRescheduleTime(timeSchedules.fileInfo)
    }

    override fun downloadTimeScheduleNow(fileInfo: FileInfo) {
        // A file without an id does nothing here: no cancel, no download event and no list reload.
        fileInfo.fileId?.let {
            scheduler.cancelTimeSchedule(it)
            // A missing file size is sent as a length of 0.
            SendDownloadEvent(StartDownloadEvent(fileInfo.fileName,
                    fileInfo.fileUrl,
                    fileInfo.fileMimeType,
                    fileInfo.fileSize ?: 0,
                    fileInfo.path))
            getTimeSchedules()
        }
    }
}
