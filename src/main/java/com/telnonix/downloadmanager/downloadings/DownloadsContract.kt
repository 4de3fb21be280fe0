/*
 * Presenter gets fragment start and stop and supplies downloads; the view redraws one changed row,
 * one appended row, or the whole list.
 */
package com.telnonix.downloadmanager.downloadings

import com.telnonix.downloadmanager.util.Downloadable

interface DownloadsContract {
    interface IPresenter {
        fun fragmentStarted()
        fun fragmentStoped()
        fun getDownloadsList(): MutableList<Downloadable>
    }
    interface IView {
        fun onUpdateDownloadItem(position: Int, item: Downloadable)
        fun onNewDownloadStarted(newDownload: Downloadable)
        fun onRefreshList()
    }

}
