/*
 * Event asking to retry the download whose id, possibly null, is given.
 */
package com.telnonix.downloadmanager.ottoevents

data class RetryDownloadEvent(val id : Long?)
