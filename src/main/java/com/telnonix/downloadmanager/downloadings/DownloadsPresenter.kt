/*
 * Keeps an in-memory list of unfinished downloads for a view and keeps it current from bus events.
 * getDownloadsList reloads the list from the database. Between fragmentStarted and fragmentStoped,
 * progress updates patch the matching entry by file id or append a newly found one. Refresh events
 * ask the view to redraw.
 */
package com.telnonix.downloadmanager.downloadings

import com.telnonix.downloadmanager.data.DatabaseManager
import com.telnonix.downloadmanager.ottoevents.BusStation
import com.telnonix.downloadmanager.ottoevents.DownloadUpdateEvent
import com.telnonix.downloadmanager.ottoevents.RefreshLists
import com.telnonix.downloadmanager.util.Downloadable
import com.squareup.otto.Subscribe
import com.tonyodev.fetch.Fetch

class DownloadsPresenter(val dataBaseManager: DatabaseManager, val view: DownloadsContract.IView) : DownloadsContract.IPresenter {

    /**
     * Shared with the caller: getDownloadsList returns this same list, so the view's indexes match
     * the ones sent by onUpdateDownloadItem.
     */
    val downloads = mutableListOf<Downloadable>()

    override fun getDownloadsList(): MutableList<Downloadable> {
        // Cleared first so repeated calls don't duplicate entries; results are grouped in the
        // order downloading, paused, error, queued.
        downloads.clear()
        downloads.addAll(dataBaseManager.getDownloadablesByStatus(Fetch.STATUS_DOWNLOADING))
        downloads.addAll(dataBaseManager.getDownloadablesByStatus(Fetch.STATUS_PAUSED))
        downloads.addAll(dataBaseManager.getDownloadablesByStatus(Fetch.STATUS_ERROR))
        downloads.addAll(dataBaseManager.getDownloadablesByStatus(Fetch.STATUS_QUEUED))

        return downloads
    }

    override fun fragmentStarted() {
        BusStation.bus.register(this)
    }

    override fun fragmentStoped() {
        BusStation.bus.unregister(this)
    }

    @Subscribe
    fun onUpdateGetFromService(updateEvent: DownloadUpdateEvent) {
        // Linear scan; the index passed to the view is the item's position in this list.
        downloads.forEachIndexed { i, downloadable ->
            if (downloadable.fileInfo.fileId == updateEvent.id) {
                downloadable.downloadProgress = updateEvent.progress
                downloadable.downloadStatus = updateEvent.status
                view.onUpdateDownloadItem(i, downloadable)
                // Returns from the whole function, not just the lambda, so a matched id skips the
                // database lookup below.
                return
            }
        }
        // Fallback for an id not yet in the list, such as a download enqueued after the list was
        // built; if the database has no record, the event is ignored.
        var down = dataBaseManager.getDownloadableByID(updateEvent.id)
        if (down != null) {
            down.downloadProgress = updateEvent.progress
            down.downloadStatus = updateEvent.status
            downloads.add(down)
            view.onNewDownloadStarted(down)
        }

    }


    @Subscribe
    fun onRefreshEvent(event: RefreshLists) {
        view.onRefreshList()
    }
}
