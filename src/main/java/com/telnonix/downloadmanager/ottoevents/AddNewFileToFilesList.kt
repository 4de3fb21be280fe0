/*
 * Event carrying a single file's info to add to a files list.
 */
package com.telnonix.downloadmanager.ottoevents

import com.telnonix.downloadmanager.util.FileInfo

data class AddNewFileToFilesList(val fileInfo: FileInfo)
