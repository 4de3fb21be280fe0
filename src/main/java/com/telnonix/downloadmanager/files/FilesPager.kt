/*
 * Supplies the five file-category pages, with the title order matching the page indices that
 * FilePresenter maps to categories.
 */
package com.telnonix.downloadmanager.files

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager

import com.telnonix.downloadmanager.base.BasePager
import com.telnonix.downloadmanager.files.fileslistcontainer.FilesListContainer

class FilesPager(fragmentManager: FragmentManager) : BasePager(fragmentManager){

    override fun givePageTitles(): Array<String> {
        return arrayOf("Music", "Video", "Zip", "Doc", "Other")
    }

    /**
     * Each position becomes a new FilesListContainer carrying that index; for example, position 2
     * gives the Zip tab's list.
     */
    override fun getItem(position: Int): Fragment {
        return FilesListContainer.newInstance(position)
    }
}
