/*
 * Calendar-style day, month and year, stored with time by PutDate.
 */
package com.telnonix.downloadmanager.util

data class DateInfo(val date: Int, val month: Int, val year: Int)
