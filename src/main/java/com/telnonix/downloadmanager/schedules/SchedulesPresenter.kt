/*
 * Handles actions on the time and Wi-Fi schedule lists. A removal or download-now with a non-null
 * id cancels the schedule through the scheduler. It then reloads, from the database, the list for
 * the tab last passed to setAdapter and hands that list to the view. CURRENT_TAB is the shared
 * state tying reloads and the empty-list data to one tab.
 */
package com.telnonix.downloadmanager.schedules

import com.telnonix.downloadmanager.R
import com.telnonix.downloadmanager.base.Scheduler
import com.telnonix.downloadmanager.data.DatabaseManager
import com.telnonix.downloadmanager.ottoevents.SendDownloadEvent
import com.telnonix.downloadmanager.ottoevents.StartDownloadEvent
import com.telnonix.downloadmanager.util.FileInfo
import com.telnonix.downloadmanager.util.NoItemData
import com.telnonix.downloadmanager.util.TimeSchedules

class SchedulesPresenter(
val view: ScheduleContract.IView,
val databaseManager: DatabaseManager,
val scheduler: Scheduler
) : ScheduleContract.IPresenter {

    val TIME_TAB: Int = 0
    val WIFI_TAB: Int = 1

    /**
     * Starts on the time tab, is changed only by setAdapter, and is read by updateAdapter and
     * giveNoItemData.
     */
    var CURRENT_TAB = TIME_TAB

    /**
     * A value other than 0 or 1 leaves CURRENT_TAB unchanged and does not update the view.
     */
    override fun setAdapter(currentTab: Int) {
        if (currentTab == TIME_TAB) {
            CURRENT_TAB = TIME_TAB
            view.onSetTimeScheduleAdapter(databaseManager.getAllTimeSchedules())
        } else if (currentTab == WIFI_TAB) {
            CURRENT_TAB = WIFI_TAB
            view.onSetWifiScheduleAdapter(databaseManager.getAllWifiSchedules())
        }
    }

    /**
     * A null id is ignored with no message, unlike removeWifiSchedule.
     */
    override fun removeTimeSchedule(id: Long?) {
        if (id != null) {
            scheduler.cancelTimeSchedule(id)
            updateAdapter()
        }
    }

    /**
     * The file's id is used as the key of the time schedule to cancel before the download starts
     * now.
     */
    override fun downloadTimeScheduleNow(fileInfo: FileInfo) {
        if (fileInfo.fileId != null) {
            scheduler.cancelTimeSchedule(fileInfo.fileId!!)
            sendDownloadEventAndUpdateAdapter(fileInfo)
        } else {
            view.showMessage("Unable to download this file")
        }
    }

    /**
     * Only asks the view to open rescheduling for the schedule's file; the schedule is not changed
     * here.
     */
    override fun rescheduleTime(timeSchedules: TimeSchedules) {
        view.onOpenRescheduleTime(timeSchedules.fileInfo)
    }

    override fun removeWifiSchedule(id: Long?) {
        if (id != null) {
            scheduler.cancelWifiSchedule(id)
            updateAdapter()
        } else {
            view.showMessage("unable to cancel schedule")
        }
    }

    override fun downloadWifiScheduleNow(fileInfo: FileInfo) {
        if (fileInfo.fileId == null) {
            view.showMessage("unable to download")
        } else {
            scheduler.cancelWifiSchedule(fileInfo.fileId!!)
            sendDownloadEventAndUpdateAdapter(fileInfo)
        }
    }

    /**
     * Reloads whichever list was shown last, so a removal made while on the Wi-Fi tab fetches the
     * Wi-Fi list again.
     */
    private fun updateAdapter() {
        setAdapter(CURRENT_TAB)
    }

    /**
     * Passes SendDownloadEvent a StartDownloadEvent built from the file's name, URL, MIME type,
     * size and path; a null size is sent as 0.
     */
    private fun sendDownloadEventAndUpdateAdapter(fileInfo: FileInfo) {
        SendDownloadEvent(
                StartDownloadEvent(
                        fileInfo.fileName,
                        fileInfo.fileUrl,
                        fileInfo.fileMimeType,
                        fileInfo.fileSize ?: 0,
                        fileInfo.path
                )
        )

        updateAdapter()
    }

    /**
     * Any tab other than TIME_TAB, not only WIFI_TAB, gets the Wi-Fi empty-list data.
     */
    override fun giveNoItemData(): NoItemData {
        return if (CURRENT_TAB == TIME_TAB) {
            NoItemData(
                    R.drawable.ic_no_time_schedules_icon,
                    "NO TIME SCHEDULES AVAILABLE",
                    "to start scheduling click on drawer icon and click BROWSING item and search content to download"
            )
        } else {
            NoItemData(
                    R.drawable.ic_network_wifi_vector,
                    "NO WIFI SCHEDULE AVAILABLE",
                    "to start scheduling click on drawer icon and click BROWSING item and search content to download"
            )
        }
    }
}
