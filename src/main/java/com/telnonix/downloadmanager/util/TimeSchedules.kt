/*
 * Pairs a file with an hour-minute time and a nullable date value.
 */
package com.telnonix.downloadmanager.util

data class TimeSchedules(val timeInfo: TimeInfo, val dateInfo: DateInfo?, val fileInfo: FileInfo)
