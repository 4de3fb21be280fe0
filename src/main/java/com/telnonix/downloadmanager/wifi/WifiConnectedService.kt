/*
 * Runs on the IntentService worker thread and hands each entry of the Wi-Fi schedule to the
 * download pipeline. Each entry either starts DownloadService or is sent as an event to the
 * running service. It is then removed from the schedule.
 */
package com.telnonix.downloadmanager.wifi

import android.app.IntentService
import android.content.Intent
import com.telnonix.downloadmanager.data.DatabaseManager
import com.telnonix.downloadmanager.downloadings.service.DownloadService
import com.telnonix.downloadmanager.ottoevents.SendDownloadEvent
import com.telnonix.downloadmanager.util.L
import com.telnonix.downloadmanager.util.isServiceRunning
import com.telnonix.downloadmanager.util.parseDownloadEventFromFileInfo
import org.jetbrains.anko.runOnUiThread

/**
 * An [IntentService] that starts the downloads scheduled for Wi-Fi and
 * removes them from the Wi-Fi schedule.
 */

class WifiConnectedService : IntentService("WifiDownloadStarter") {

    override fun onHandleIntent(intent: Intent?) {
        val dataManager = DatabaseManager(this@WifiConnectedService)
        val list = dataManager.getAllWifiSchedules()

        for (entry in list) {
            val fileData = entry.fileInfo
            // The check runs again for each entry, so each entry picks its route on its own.
            if (!isServiceRunning(DownloadService::class.java)) {
                L("Starting service", "Wifi Receiver")
                val serviceIntent = Intent(this, DownloadService::class.java)
                serviceIntent.putExtra(DownloadService.FILE_INTENT_EVENT,
                        parseDownloadEventFromFileInfo(fileData))
                startService(serviceIntent)
            } else {
                // Builds the SendDownloadEvent on the main thread rather than on this worker
                // thread.
                runOnUiThread {
                    SendDownloadEvent(parseDownloadEventFromFileInfo(fileData))
                }
                L("Sending DownloadEvent from WIFI_CONNECTED_SERVICE")
            }
            val id = fileData.fileId
            // A null fileId is passed as 0L, so the removal then targets id 0.
            dataManager.removeFromWifiSchedule(id ?: 0L)
        }
    }
}
