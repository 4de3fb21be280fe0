/*
 * Pairs a file's metadata with its mutable download progress and status codes.
 */
package com.telnonix.downloadmanager.util

data class Downloadable(var downloadProgress: Int, var downloadStatus: Int, val fileInfo: FileInfo)
