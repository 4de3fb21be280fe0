/*
 * Holds an hour and a minute as separate integers.
 */
package com.telnonix.downloadmanager.util

data class TimeInfo(val hour: Int, val minute: Int)
