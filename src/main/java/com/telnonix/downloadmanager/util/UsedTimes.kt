/*
 * Pairs a time with a mutable integer usedTime.
 */
package com.telnonix.downloadmanager.util

data class UsedTimes(val timeInfo: TimeInfo, var usedTime: Int) {
    /**
     * Not zero-padded: hour 9, minute 5 yields 9:5.
     */
    val fullTime get() = "${timeInfo.hour}:${timeInfo.minute}"
}
