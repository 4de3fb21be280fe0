package com.telnonix.downloadmanager.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.telnonix.downloadmanager.util.DateInfo
import com.telnonix.downloadmanager.util.TimeInfo

import java.util.Calendar

/**
 * Sets and cancels one exact alarm per scheduled file, keyed by the file id; the alarm reaches
 * AlarmReceiver.
 */
class AlarmHandler(val context: Context) {

    /**
     * Tied to the context given here; every alarm this handler sets or cancels goes through it.
     */
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * The month counts from 0, as Calendar.MONTH does; the alarm goes off at the start of the
     * minute.
     */
    fun setAlarm(id: Long, timeInfo: TimeInfo, dateInfo: DateInfo) {
        // clear() zeroes the seconds and milliseconds that getInstance() carries, so the alarm
        // lands at second 0. For example, 14:05 gives 14:05:00.000.
        val calendar = Calendar.getInstance()
        calendar.clear()
        calendar.set(dateInfo.year, dateInfo.month, dateInfo.date, timeInfo.hour, timeInfo.minute)
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, alarmIntent(id))
    }

    fun cancelAlarm(id: Long) {
        alarmManager.cancel(alarmIntent(id))
    }

    private fun alarmIntent(id: Long): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java).putExtra(AlarmReceiver.ALARM_ID, id)
        // The request code is id.toInt(), and extras don't count when PendingIntents are matched.
        // So cancelAlarm and a repeat setAlarm for the same id reach this alarm, and
        // FLAG_UPDATE_CURRENT refreshes its extra.
        return PendingIntent.getBroadcast(context, id.toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
