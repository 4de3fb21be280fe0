/*
 * Runs downloads in the background through a Fetch instance and keeps the database, progress
 * notifications and the event bus in step with it. Start requests arrive either in the start
 * intent under FILE_INTENT_EVENT or as bus events. Each enqueued request is recorded as a queued
 * Downloadable keyed by its Fetch id, which also serves, narrowed to Int, as the notification id.
 * Fetch callbacks land in onUpdate, which rebroadcasts progress, retries some errors, and on
 * completion moves the record into the files store and may stop the service. Pause, resume and
 * retry act only when Fetch reports the matching current status.
 */
package com.telnonix.downloadmanager.downloadings.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.telnonix.downloadmanager.R
import com.telnonix.downloadmanager.data.DatabaseManager
import com.telnonix.downloadmanager.ottoevents.AddNewFileToFilesList
import com.telnonix.downloadmanager.ottoevents.BusStation
import com.telnonix.downloadmanager.ottoevents.DownloadUpdateEvent
import com.telnonix.downloadmanager.ottoevents.PauseDownloadEvent
import com.telnonix.downloadmanager.ottoevents.RefreshLists
import com.telnonix.downloadmanager.ottoevents.ResumeDownloadEvent
import com.telnonix.downloadmanager.ottoevents.RetryDownloadEvent
import com.telnonix.downloadmanager.ottoevents.StartDownloadEvent
import com.telnonix.downloadmanager.ottoevents.StopDownloadEvent
import com.telnonix.downloadmanager.ottoevents.StopServiceEvent
import com.telnonix.downloadmanager.util.Downloadable
import com.telnonix.downloadmanager.util.FileInfo
import com.telnonix.downloadmanager.util.L
import com.telnonix.downloadmanager.util.ProgressNotificationManager
import com.telnonix.downloadmanager.util.T
import com.telnonix.downloadmanager.util.getFileTypeFromMimeType
import com.squareup.otto.Subscribe
import com.tonyodev.fetch.Fetch
import com.tonyodev.fetch.listener.FetchListener
import com.tonyodev.fetch.request.Request

class DownloadService : Service(), FetchListener {

    companion object {
        val FILE_INTENT_EVENT = "file"
    }

    /**
     * Created on first use in onCreate and released in onDestroy.
     */
    private val fetch by lazy {
        Fetch.newInstance(this)
    }
    private val dataManager by lazy {
        DatabaseManager(this)
    }

    private val progressNotification by lazy {
        ProgressNotificationManager(this)
    }


    override fun onCreate() {
        super.onCreate()
        L("Service Started")
        BusStation.bus.register(this)
        fetch.addFetchListener(this)
        // At most three transfers run at once; further requests wait as queued.
        fetch.setConcurrentDownloadsLimit(3)

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val bundle = intent?.extras

        if (bundle != null) {
            val event = bundle.getParcelable<StartDownloadEvent>(FILE_INTENT_EVENT)
            if (event != null) {
                onStartDownloadMessage(StartDownloadEvent(event.name, event.url, event.mimeType, event.length, event.path))
            }
        }
        // START_STICKY lets the system recreate the service after killing it; the intent may then
        // be null, and nothing is enqueued.
        return Service.START_STICKY
    }

    override fun onDestroy() {
        BusStation.bus.unregister(this)
        fetch.removeFetchListener(this)
        fetch.release()
        L("Service Destroy" , "Download Servie")
    }

    override fun onUpdate(id: Long, status: Int, progress: Int, downloadedBytes: Long, fileSize: Long, error: Int) {

        L("On Update Progress = $progress ")

        // Posted on every callback, so bus subscribers see each progress and status change.
        BusStation.bus.post(DownloadUpdateEvent(progress, id, downloadedBytes, status))


        progressNotification.updateNotificationProgress(id.toInt(), progress, getStatusString(status))


        // Only codes accepted by isErrorRetryable are retried automatically; other errors stay in
        // error status until a RetryDownloadEvent arrives.
        if (status == Fetch.STATUS_ERROR && isErrorRetryable(error)) {
            retryNow(id)

            L("Retrying Downloading ")
        }

        if (status == Fetch.STATUS_DONE) {

            progressNotification.finishNotification(id.toInt())

          // Read before removal because its file info is needed to save the finished file.
          val downloadable =  dataManager.getDownloadableByID(id)
            dataManager.removeDownloadableByID(id)

            if (downloadable != null){
                dataManager.saveFileByType(downloadable.fileInfo)
               BusStation.bus.post(AddNewFileToFilesList(downloadable.fileInfo))
                sendRefreshListEvent()
            }

            // When the app is not in the foreground, a stop is requested; onStopServiceEvent still
            // keeps the service alive while anything is downloading or queued.
            if (dataManager.checkIfAppInForeground()) {
                L("app is running")
            } else {
                L("app is not running")
                onStopServiceEvent(StopServiceEvent(true))
            }

        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }


    @Subscribe
    fun onStartDownloadMessage(event: StartDownloadEvent) {
        L("OnStartDownloadMessage = ${event.name} ")
        var request = Request(event.url, event.path, event.name)
        var id = fetch.enqueue(request)
        // -1 signals a failed enqueue; no record or notification is created.
        if (id != -1L) {
            var downloadable =
                    Downloadable(0, Fetch.STATUS_QUEUED, FileInfo(event.name, event.path, id, getFileTypeFromMimeType(event.mimeType , event.name), event.mimeType, event.length, event.url))
            dataManager.saveStartedDownloadable(downloadable)
            progressNotification.createNewNotification(id.toInt(), event.name , R.drawable.ic_notification_down)

            sendRefreshListEvent()


        } else {
            T(this, "Error while starting download !")
        }
    }

    @Subscribe
    fun onStopDownloadMessage(event: StopDownloadEvent) {
        var id = event.id
        if (id != null) {

            // Only ids Fetch still knows are removed; otherwise the database and notifications are
            // left untouched.
            if (fetch.get(id) != null) {
                fetch.remove(id)
                dataManager.removeDownloadableByID(id)
                progressNotification.removeNameFromPref(id.toInt())
                sendRefreshListEvent()
            }

        }
    }

    @Subscribe
    fun onPauseDownloadMessage(event: PauseDownloadEvent) {
        var id = event.id
        if (id != null) {
            var downloadable = fetch.get(id)
            // A null lookup compares unequal to the status, so unknown ids are ignored.
            if (downloadable?.status == Fetch.STATUS_DOWNLOADING) {
                fetch.pause(id)
                // Database status is set immediately rather than waiting for a Fetch callback.
                dataManager.updateDownloadableStatus(id, Fetch.STATUS_PAUSED)
            }
        }

    }

    @Subscribe
    fun onResumeDownloadMessage(event: ResumeDownloadEvent) {
        var id = event.id
        if (id != null) {
            var downloadable = fetch.get(id)
            if (downloadable?.status == Fetch.STATUS_PAUSED) {
                fetch.resume(id)
                dataManager.updateDownloadableStatus(id, Fetch.STATUS_DOWNLOADING)
            }
        }
    }

    @Subscribe
    fun onRetryDownloadMessage(event: RetryDownloadEvent) {
        var id = event.id
        if (id != null) {
            var downloadable = fetch.get(id)
            if (downloadable?.status == Fetch.STATUS_ERROR) {
                retryNow(id)
            }
        }
    }

    @Subscribe
    fun onStopServiceEvent(event: StopServiceEvent) {
        // Stop only when nothing is downloading or waiting
        if (fetch.getByStatus(Fetch.STATUS_DOWNLOADING).size > 0 || fetch.getByStatus(Fetch.STATUS_QUEUED).size > 0) {

        } else {
            this.stopSelf()
            // Notification ids are persisted as the service stops.
            progressNotification.saveIdsToPref()
        }


    }


    /**
     * Returns true for exactly four codes; every other code is treated as final.
     */
    private fun isErrorRetryable(error: Int): Boolean {

        // Fetch error codes worth retrying
        if (error == -110
                || error == -105
                || error == -104
                || error == -101) {

            return true
        }

        return false

    }

    private fun retryNow(id: Long) {
        fetch.retry(id)
        // Marks the record queued to match the request Fetch has put back in its queue.
        dataManager.updateDownloadableStatus(id, Fetch.STATUS_QUEUED)
    }

    private fun sendRefreshListEvent() {
        BusStation.bus.post(RefreshLists(true))
    }


    /**
     * Text for the notification's status line; an unrecognized status yields an empty string.
     */
    private fun getStatusString(statusCode: Int): String {
        return when (statusCode) {
            Fetch.STATUS_DONE -> {
                "Download Completed"
            }
            Fetch.STATUS_DOWNLOADING -> {
                "Downloading"
            }
            Fetch.STATUS_ERROR -> {
                "Error"
            }
            Fetch.STATUS_PAUSED -> {
                "Paused"
            }
            Fetch.STATUS_QUEUED -> {
                "Waiting"
            }
            else -> {
                ""
            }
        }
    }


}
