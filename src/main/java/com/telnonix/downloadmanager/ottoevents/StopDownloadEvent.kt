/*
 * Event asking to stop the download whose id, possibly null, is given.
 */
package com.telnonix.downloadmanager.ottoevents

data class StopDownloadEvent(val id: Long?)
