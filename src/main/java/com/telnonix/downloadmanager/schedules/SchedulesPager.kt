/*
 * Pager adapter that builds one list page per position for the TIME and WIFI tabs.
 */
package com.telnonix.downloadmanager.schedules

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager

import com.telnonix.downloadmanager.base.BasePager

class SchedulesPager(fm: FragmentManager) : BasePager(fm) {
    override fun givePageTitles(): Array<String> {
        // The title order matches the presenter's tab indices: 0 is TIME and 1 is WIFI.
        return arrayOf("TIME", "WIFI")
    }

    override fun getItem(position: Int): Fragment {
        return SchedulesListContainer.newInstance(position)
    }

}
