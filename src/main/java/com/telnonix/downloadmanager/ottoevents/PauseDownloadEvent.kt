/*
 * Event asking to pause the download whose id, possibly null, is given.
 */
package com.telnonix.downloadmanager.ottoevents

data class PauseDownloadEvent(val id : Long?)
