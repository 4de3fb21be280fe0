package com.telnonix.downloadmanager.base

import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

/**
 * Pager whose page count and tab titles come from givePageTitles; subclasses give the pages.
 */
abstract class BasePager(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    /**
     * Read on every count and title lookup, so it must give the same array each time. A position
     * past its size throws.
     */
    abstract fun givePageTitles(): Array<String>

    override fun getCount(): Int = givePageTitles().size

    override fun getPageTitle(position: Int): CharSequence = givePageTitles()[position]
}
