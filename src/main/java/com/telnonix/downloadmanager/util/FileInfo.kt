/*
 * Holds a file's download metadata; only the nullable fileId can change after construction.
 */
package com.telnonix.downloadmanager.util

data class FileInfo(val fileName: String, val path: String, var fileId: Long?,
                    val fileType: FileType, val fileMimeType: String, val fileSize: Long?,
                    val fileUrl: String)
