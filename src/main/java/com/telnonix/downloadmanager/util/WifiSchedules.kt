/*
 * Holds one FileInfo as an immutable value with generated equality and copy.
 */
package com.telnonix.downloadmanager.util

data class WifiSchedules(val fileInfo: FileInfo)
