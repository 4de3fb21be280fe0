/*
 * Runs a timed download through the app's own parts. Scheduler saves the schedule and sets the
 * alarm, and the test fires the alarm's PendingIntent from the shadowed AlarmManager.
 * AlarmReceiver then checks the minute and asks for DownloadService, and TestSupport creates that
 * service so it fetches the file from a loopback server. The second test fires an alarm set a day
 * ahead and expects nothing to start.
 */
package com.telnonix.downloadmanager.alarm

import android.app.AlarmManager
import com.telnonix.downloadmanager.TestSupport
import com.telnonix.downloadmanager.TestSupport.url
import com.telnonix.downloadmanager.base.Scheduler
import com.telnonix.downloadmanager.data.DatabaseManager
import com.telnonix.downloadmanager.util.DateInfo
import com.telnonix.downloadmanager.util.FileInfo
import com.telnonix.downloadmanager.util.FileType
import com.telnonix.downloadmanager.util.TimeInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Calendar
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class TimedDownloadTest {

    private val data get() = DatabaseManager(TestSupport.app)
    private val alarms get() = shadowOf(TestSupport.app.getSystemService(AlarmManager::class.java))
    private val folder get() = TestSupport.app.getExternalFilesDir(null)!!.path

    /** Schedules [file] through the app's Scheduler, [days] from this minute; gives the minute's start. */
    private fun schedule(file: FileInfo, days: Int): Long {
        // The alarm must reach the app within the minute it was set for.
        while (Calendar.getInstance()[Calendar.SECOND] >= 50) Thread.sleep(200)
        // This is today plus days at this minute, with seconds and milliseconds zeroed: the same
        // instant AlarmHandler gets by clearing its Calendar, so the trigger times can be compared
        // exactly.
        val at = Calendar.getInstance().apply { add(Calendar.DATE, days); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        Scheduler(TestSupport.app).scheduleFileForTime(file, DateInfo(at[Calendar.DATE], at[Calendar.MONTH], at[Calendar.YEAR]),
                TimeInfo(at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE]))
        return at.timeInMillis
    }

    @Test
    fun alarmAtTheScheduledMinuteDownloadsTheFileAndEndsItsSchedule() {
        val body = Random.nextBytes(100_000)
        val server = TestSupport.serve("clip.mp4", body)
        val at = schedule(FileInfo("clip.mp4", folder, 41L, FileType.VIDEO, "video/mp4", body.size.toLong(), server.url("clip.mp4")), 0)

        val alarm = alarms.scheduledAlarms.single()
        assertEquals(at, alarm.triggerAtTime)
        // Sends the broadcast to AlarmReceiver; because schedule waited out the last ten seconds,
        // the clock is still in the scheduled minute.
        alarm.operation!!.send()
        TestSupport.idle()
        // Robolectric records startService without creating the service, so the test creates it
        // here.
        TestSupport.startRequestedDownloadService()

        TestSupport.waitFor("clip.mp4 in the files list") { data.getFileByType(FileType.VIDEO).isNotEmpty() }
        server.stop(0)
        assertArrayEquals(body, File(folder, "clip.mp4").readBytes())
        // AlarmReceiver removed the schedule after starting the download.
        assertEquals(0, data.getAllTimeSchedules().size)
    }

    @Test
    fun alarmBeforeItsMinuteStartsNothing() {
        schedule(FileInfo("late.zip", folder, 42L, FileType.ZIP, "application/zip", 10L, "http://127.0.0.1:9/late.zip"), 1)

        alarms.scheduledAlarms.single().operation!!.send()
        TestSupport.idle()

        assertNull(shadowOf(TestSupport.app).nextStartedService)
        assertEquals(listOf("late.zip"), data.getAllTimeSchedules().map { it.fileInfo.fileName })
    }
}
