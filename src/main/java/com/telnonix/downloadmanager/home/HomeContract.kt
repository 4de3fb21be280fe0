/*
 * Declares the home screen contract: the view receives the schedule list and reschedule requests,
 * while the presenter loads, cancels, reschedules or immediately starts time schedules.
 */
package com.telnonix.downloadmanager.home

import com.telnonix.downloadmanager.util.FileInfo
import com.telnonix.downloadmanager.util.TimeSchedules

interface HomeContract {

    interface IView{
        fun onTimeSchedulesGet(timeSchedules: List<TimeSchedules>)
        fun onOpenRescheduleTime(fileInfo: FileInfo)
    }

    interface IPresenter{
        fun getTimeSchedules()
        fun removeSchedule(id : Long?)
        fun rescheduleTime(timeSchedules: TimeSchedules)
        fun downloadTimeScheduleNow(fileInfo: FileInfo)
    }

}
