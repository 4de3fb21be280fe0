/*
 * Fragment that shows the schedules screen with tabs across the top. Once the activity exists, it
 * titles the action bar, gives the pager a SchedulesPager, and links the tab layout to that pager
 * so the tabs take their titles from it.
 */
package com.telnonix.downloadmanager.schedules

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.support.v4.view.ViewPager

import com.telnonix.downloadmanager.R
import com.telnonix.gantavya.base.BaseFragment

class Schedules : BaseFragment() {
    override fun getFragmentToolbar(): Toolbar? {
        return view!!.findViewById(R.id.toolbarFiles)
    }

    override fun getFragmentLayout(): Int {
        return R.layout.base_tab_pager_fragment
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as AppCompatActivity).supportActionBar?.title = "Schedules"
        // view!! throws if the fragment has no view; here the view is already created.
        val pager = view!!.findViewById<ViewPager>(R.id.baseFilePager)
        pager.adapter = SchedulesPager(childFragmentManager)
        // The pager is looked up again by the same id, so the tabs bind to the pager that was
        // given the adapter.
        view!!.findViewById<TabLayout>(R.id.baseTabLayout)
                .setupWithViewPager(view!!.findViewById<ViewPager>(R.id.baseFilePager))
    }


}
