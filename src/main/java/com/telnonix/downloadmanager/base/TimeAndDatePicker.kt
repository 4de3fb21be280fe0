/*
 * Chains two dialogs. showPickers opens a time picker, whose callback opens a date picker carrying
 * the chosen hour and minute, and the date picker hands both TimeInfo and DateInfo to the listener
 * lambda. This object registers itself as the listener on each fragment.
 */
package com.telnonix.downloadmanager.base

import android.support.v4.app.FragmentManager

import com.telnonix.downloadmanager.base.picker.DatePicker
import com.telnonix.downloadmanager.base.picker.TimePicker
import com.telnonix.downloadmanager.util.DateInfo
import com.telnonix.downloadmanager.util.TimeInfo

class TimeAndDatePicker(val fragmentManager: FragmentManager,val listener:(TimeInfo,DateInfo)->Unit) : TimePicker.Listener,
    DatePicker.Listener {

    fun showPickers(){
        val newFragment = TimePicker()
        newFragment.setListener(this)
        newFragment.show(fragmentManager, "")
    }
    override fun onScheduleTimeSet(hourOfDay: Int, minute: Int) {
        val newFragment = DatePicker.newInstance(hourOfDay, minute)
        newFragment.setListener(this)
        newFragment.show(fragmentManager, "")

    }

    override fun onScheduleDateSet(timeInfo: TimeInfo, dateInfo: DateInfo) {
        listener(timeInfo,dateInfo)
    }
}
