/*
 * Posts start-download events on the shared Otto bus to any subscribed handler.
 */
package com.telnonix.downloadmanager.ottoevents

fun SendDownloadEvent(startDownloadEvent: StartDownloadEvent) {
    BusStation.bus.post(startDownloadEvent)
}
