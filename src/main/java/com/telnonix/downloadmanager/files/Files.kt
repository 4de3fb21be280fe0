/*
 * Hosts the files screen with one tab per file category. It sets the action bar title, gives the
 * pager a FilesPager adapter and links the tab strip to that pager.
 */
package com.telnonix.downloadmanager.files

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.support.v4.view.ViewPager

import com.telnonix.downloadmanager.R
import com.telnonix.gantavya.base.BaseFragment

class Files : BaseFragment() {

    /**
     * Reads from the fragment's view, so this returns a usable toolbar only once that view has
     * been created.
     */
    override fun getFragmentToolbar(): Toolbar? {
        return view.findViewById(R.id.toolbarFiles)
    }

    override fun getFragmentLayout(): Int = R.layout.base_tab_pager_fragment

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as AppCompatActivity).supportActionBar?.title = "Files"
        view.findViewById<ViewPager>(R.id.baseFilePager).adapter = FilesPager(childFragmentManager)
        // This must come after the adapter is set, because the tabs are built from the adapter the
        // pager already holds.
        view.findViewById<TabLayout>(R.id.baseTabLayout).setupWithViewPager(view.findViewById(R.id.baseFilePager))
    }
}
