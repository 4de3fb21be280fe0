/*
 * Checks that a quick time already past today is scheduled for tomorrow. The test makes a minute
 * ago the only used time, opens the download sheet on the activity and clicks the first quick
 * button.
 */
package com.telnonix.downloadmanager.browsing.downloadsheet

import android.view.View
import android.widget.Button
import com.telnonix.downloadmanager.R
import com.telnonix.downloadmanager.TestSupport
import com.telnonix.downloadmanager.base.Scheduler
import com.telnonix.downloadmanager.data.DatabaseManager
import com.telnonix.downloadmanager.util.DateInfo
import com.telnonix.downloadmanager.util.FileInfo
import com.telnonix.downloadmanager.util.FileType
import com.telnonix.downloadmanager.util.TimeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class NextDayRuleTest {

    @Test
    fun aQuickTimeAlreadyGoneTodayIsScheduledForTomorrow() {
        // A minute ago (at midnight: 23:59, which is then still to come today).
        val ago = Calendar.getInstance().apply { add(Calendar.MINUTE, -1) }
        val gone = TimeInfo(ago[Calendar.HOUR_OF_DAY], ago[Calendar.MINUTE])
        // Scheduling once records the time in the used-time counts; the date plays no part here.
        Scheduler(TestSupport.app).scheduleFileForTime(
                FileInfo("old.zip", "/sdcard", 1, FileType.ZIP, "application/zip", 1, "http://127.0.0.1/old.zip"),
                DateInfo(1, 0, 2000), gone)
        // Removing the schedule for file id 1 keeps the count, so the only schedule left later is
        // the one the button makes.
        DatabaseManager(TestSupport.app).removeTimeSchedule(1)

        val activity = TestSupport.startApp().get()
        val sheet = DownloadSheet.newInstance("http://127.0.0.1/new.zip", "application/zip", 10, "new.zip")
        sheet.show(activity.supportFragmentManager, "")
        TestSupport.idle()
        val root = sheet.dialog.window.decorView
        root.findViewById<View>(R.id.scheduleLayout).performClick()
        root.findViewById<View>(R.id.expandCollapseScheduleButton).performClick()
        TestSupport.idle()
        val quick = root.findViewById<Button>(R.id.scheduleOldBtn1)
        quick.performClick()

        val expected = Calendar.getInstance()
        // At 14:30, for example, the button offers 14:29 marked Tomorrow and the date must be
        // tomorrow's. Without that mark, the test requires the midnight case, hour 23.
        if (quick.text.contains("Tomorrow")) expected.add(Calendar.DATE, 1) else assertTrue(ago[Calendar.HOUR_OF_DAY] == 23)
        val saved = DatabaseManager(TestSupport.app).getAllTimeSchedules().single()
        assertEquals("new.zip", saved.fileInfo.fileName)
        assertEquals(DateInfo(expected[Calendar.DATE], expected[Calendar.MONTH], expected[Calendar.YEAR]), saved.dateInfo)
    }
}
