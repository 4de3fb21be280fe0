/*
 * Event asking lists to refresh; the flag tells whether downloads are meant.
 */
package com.telnonix.downloadmanager.ottoevents

data class RefreshLists(val isForDownloads : Boolean)
