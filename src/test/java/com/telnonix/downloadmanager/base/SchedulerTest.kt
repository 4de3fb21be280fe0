/*
 * Checks that Scheduler counts each time picked, ranks the times by count, keeps the counts in the
 * database and sets one alarm per scheduled file.
 */
package com.telnonix.downloadmanager.base

import android.app.AlarmManager
import android.content.Context
import com.telnonix.downloadmanager.TestSupport
import com.telnonix.downloadmanager.util.DateInfo
import com.telnonix.downloadmanager.util.FileInfo
import com.telnonix.downloadmanager.util.FileType
import com.telnonix.downloadmanager.util.TimeInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SchedulerTest {

    private fun file(id: Long) = FileInfo("f$id.zip", "/sdcard", id, FileType.ZIP, "application/zip", 10, "http://127.0.0.1/f$id.zip")

    @Test
    fun eachPickCountsAndTheThreeMostUsedTimesComeFirst() {
        val scheduler = Scheduler(TestSupport.app)
        val date = DateInfo(1, 0, 2099)
        // There are seven picks: 8:00 three times, 22:30 twice, and 6:15 and 23:00 once each.
        // Third place is a tie, so only the first two times are compared.
        val picks = listOf(TimeInfo(8, 0), TimeInfo(22, 30), TimeInfo(8, 0), TimeInfo(6, 15), TimeInfo(22, 30), TimeInfo(8, 0), TimeInfo(23, 0))
        picks.forEachIndexed { i, time -> scheduler.scheduleFileForTime(file(i + 1L), date, time) }

        val top = scheduler.getTopThreeTimes()
        assertEquals(listOf(TimeInfo(8, 0), TimeInfo(22, 30)), top.take(2).map { it.timeInfo })
        assertEquals(listOf(3, 2, 1), top.map { it.usedTime })
        // The counts are kept in the database: a new scheduler reads the same ranking.
        assertEquals(top.take(2), Scheduler(TestSupport.app).getTopThreeTimes().take(2))

        // Each schedule has its alarm, at its own minute of the date.
        val alarms = shadowOf(TestSupport.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        // The files have ids 1 to 7 and AlarmHandler uses the id as the request code, so no alarm
        // replaces another.
        assertEquals(picks.size, alarms.size)
        // Month 0 is January; 6:15 is the earliest pick on that date.
        val first = Calendar.getInstance().apply { clear(); set(2099, 0, 1, 6, 15) }
        assertEquals(first.timeInMillis, alarms.minOf { it.triggerAtTime })
    }
}
