/*
 * Defines the two sides of the schedules screen. The presenter takes user actions on time and
 * Wi-Fi schedules, and the view receives the lists to show, a file to reschedule and text
 * messages. SchedulesPresenter implements IPresenter and calls back into IView.
 */
package com.telnonix.downloadmanager.schedules

import com.telnonix.downloadmanager.util.FileInfo
import com.telnonix.downloadmanager.util.NoItemData
import com.telnonix.downloadmanager.util.TimeSchedules
import com.telnonix.downloadmanager.util.WifiSchedules

interface ScheduleContract {
    interface IPresenter {
        /**
         * SchedulesPresenter reads currentTab as 0 for time schedules and 1 for Wi-Fi schedules.
         */
        fun setAdapter(currentTab: Int)
        fun removeTimeSchedule(id: Long?)
        fun downloadTimeScheduleNow(fileInfo: FileInfo)
        fun rescheduleTime(timeSchedules: TimeSchedules)
        fun removeWifiSchedule(id: Long?)
        fun downloadWifiScheduleNow(fileInfo: FileInfo)
        fun giveNoItemData(): NoItemData
    }

    interface IView {

        fun onSetTimeScheduleAdapter(timesList: MutableList<TimeSchedules>)
        fun onSetWifiScheduleAdapter(wifiSchedulesList: MutableList<WifiSchedules>)
        fun onOpenRescheduleTime(fileInfo: FileInfo)
        fun showMessage(s: String)
    }
}
