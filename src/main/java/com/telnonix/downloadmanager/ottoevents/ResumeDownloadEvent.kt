/*
 * Event asking to resume the download whose id, possibly null, is given.
 */
package com.telnonix.downloadmanager.ottoevents

data class ResumeDownloadEvent(val id : Long?)
