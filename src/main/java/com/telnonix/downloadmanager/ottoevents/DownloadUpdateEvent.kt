/*
 * Event reporting a download's progress, downloaded byte count and status, keyed by id.
 */
package com.telnonix.downloadmanager.ottoevents

data class DownloadUpdateEvent(val progress: Int,
                               val id: Long,
                               val downloadedBytes: Long,
                               val status: Int
)
