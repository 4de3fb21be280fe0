/*
 * Tests the Schedules screen's TIME and WIFI tabs, using schedules made through Scheduler before
 * the app starts. Each row's Edit button reveals remove, download-now and change-time actions. act
 * taps one and, when a confirmation is expected, posts a list refresh before answering Yes.
 * Changes are checked in the database, in the shadow AlarmManager for time schedules, and in the
 * rows, which openTab's returned function rereads on every call. Download-now is checked by
 * waiting for the file in the database's zip list; the local server serves only ok.zip.
 */
package com.telnonix.downloadmanager.schedules

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.telnonix.downloadmanager.R
import com.telnonix.downloadmanager.TestSupport
import com.telnonix.downloadmanager.TestSupport.url
import com.telnonix.downloadmanager.base.Scheduler
import com.telnonix.downloadmanager.container.ContainerActivity
import com.telnonix.downloadmanager.data.DatabaseManager
import com.telnonix.downloadmanager.ottoevents.BusStation
import com.telnonix.downloadmanager.ottoevents.RefreshLists
import com.telnonix.downloadmanager.util.DateInfo
import com.telnonix.downloadmanager.util.FileInfo
import com.telnonix.downloadmanager.util.FileType
import com.telnonix.downloadmanager.util.TimeInfo
import com.telnonix.downloadmanager.util.TimeSchedules
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SchedulesScreenTest {

    /**
     * A new DatabaseManager on each access, so reads see the app's latest writes.
     */
    private val data get() = DatabaseManager(TestSupport.app)
    private val alarms get() = shadowOf(TestSupport.app.getSystemService(AlarmManager::class.java))
    /**
     * Built from Calendar, so the month is zero-based like DateInfo's, and the schedules below
     * always lie in the future whatever day the test runs.
     */
    private val tomorrow = Calendar.getInstance().apply { add(Calendar.DATE, 1) }.let { DateInfo(it[Calendar.DATE], it[Calendar.MONTH], it[Calendar.YEAR]) }

    // Only the file each test downloads is served; the others get 404, an error not retried.
    private val server = TestSupport.serve("ok.zip", ByteArray(10))

    @After
    fun stopServer() = server.stop(0)

    /**
     * Every file goes to the app's external files folder with size 10, matching ok.zip's 10 bytes,
     * and a URL on the test server.
     */
    private fun file(id: Long, name: String) = FileInfo(name, TestSupport.app.getExternalFilesDir(null)!!.path, id,
            FileType.ZIP, "application/zip", 10L, server.url(name))

    /** Home's Schedules button, then the tab at [tab]; gives that page's rows, laid out. */
    private fun openTab(activity: ContainerActivity, tab: Int): () -> List<View> {
        activity.findViewById(R.id.schedulesHome).performClick()
        TestSupport.idle()
        val screen = activity.supportFragmentManager.findFragmentById(R.id.container)
        val tabs = screen.view.findViewById<TabLayout>(R.id.baseTabLayout)
        // The screen has exactly these two tabs, TIME first.
        assertEquals(listOf("TIME", "WIFI"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        (tabs.getChildAt(0) as ViewGroup).getChildAt(tab).performClick()
        TestSupport.idle()
        // The page is found by the tag a FragmentPagerAdapter gives each page of the pager.
        val page: Fragment = screen.childFragmentManager.findFragmentByTag("android:switcher:${R.id.baseFilePager}:$tab")
        // Returns a function rather than a list, so each call sees the rows rebuilt after an
        // action.
        return { TestSupport.rows(page.view!!.findViewById(R.id.base_recyclerView)) }
    }

    private fun name(row: View) = row.findViewById<TextView>(R.id.fileNameScheduleRow).text.toString()

    /** Taps Edit, then the action [id], then Yes when asked, after a reload while asking. */
    private fun act(row: View, id: Int, ask: Boolean = true) {
        row.findViewById<View>(R.id.schedulesActionsBtn).performClick()
        // The action is visible only after Edit has been tapped.
        assertEquals(View.VISIBLE, row.findViewById<View>(id).visibility)
        row.findViewById<View>(id).performClick()
        TestSupport.idle()
        if (ask) {
            BusStation.bus.post(RefreshLists(true))
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        TestSupport.idle()
    }

    private fun downloaded(name: String) = TestSupport.waitFor("$name downloaded") {
        // Only zip-type records are searched, as every file here is a zip.
        data.getFileByType(FileType.ZIP).any { it.fileName == name }
    }

    @Test
    fun timeRowsRemoveAndDownloadNowAfterAsking() {
        Scheduler(TestSupport.app).scheduleFileForTime(file(1, "a.zip"), tomorrow, TimeInfo(10, 30))
        Scheduler(TestSupport.app).scheduleFileForTime(file(2, "ok.zip"), tomorrow, TimeInfo(11, 0))
        val activity = TestSupport.startApp().get()
        TestSupport.startRequestedDownloadService()
        val rows = openTab(activity, 0)
        // Rows keep scheduling order, a.zip before ok.zip.
        assertEquals(listOf("a.zip", "ok.zip"), rows().map(::name))

        act(rows()[0], R.id.removeBtnSchedules)
        assertEquals(listOf("ok.zip"), data.getAllTimeSchedules().map { it.fileInfo.fileName })
        assertEquals(listOf("ok.zip"), rows().map(::name))
        // Removing a time schedule cancels its alarm, leaving only ok.zip's alarm.
        assertEquals(1, alarms.scheduledAlarms.size)

        act(rows()[0], R.id.downloadNowBtnTimeSchedules)
        // Only ok.zip exists on the server, so this wait passes only if the download actually ran.
        downloaded("ok.zip")
        assertEquals(emptyList<TimeSchedules>(), data.getAllTimeSchedules())
        assertEquals(emptyList<View>(), rows())
        // Downloading now removes the schedule, its row and its alarm.
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test
    fun changeTimeMovesTheScheduleAndItsAlarm() {
        Scheduler(TestSupport.app).scheduleFileForTime(file(3, "c.zip"), tomorrow, TimeInfo(10, 30))
        val rows = openTab(TestSupport.startApp().get(), 0)

        // No confirmation here: the time and date pickers open instead.
        act(rows()[0], R.id.changeTimeBtnScheduleRow, ask = false)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
            updateTime(21, 45)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        TestSupport.idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // Keeps the same day, so only the time moves.
            updateDate(tomorrow.year, tomorrow.month, tomorrow.date)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        TestSupport.idle()

        val moved = data.getAllTimeSchedules().single()
        assertEquals(TimeInfo(21, 45) to tomorrow, moved.timeInfo to moved.dateInfo)
        val at = Calendar.getInstance().apply { clear(); set(tomorrow.year, tomorrow.month, tomorrow.date, 21, 45) }
        // The alarm is rescheduled for the new local time on the same day.
        assertEquals(listOf(at.timeInMillis), alarms.scheduledAlarms.map { it.triggerAtTime })
        // The button's first line shows the new time in 12-hour form.
        assertEquals("9:45 PM", rows()[0].findViewById<TextView>(R.id.changeTimeBtnScheduleRow).text.lines()[0])
    }

    @Test
    fun wifiRowsRemoveAndDownloadNow() {
        // Wifi schedules have no alarm, so the test checks only the database and the rows.
        Scheduler(TestSupport.app).scheduleFileForWifi(file(4, "d.zip"))
        Scheduler(TestSupport.app).scheduleFileForWifi(file(5, "ok.zip"))
        val activity = TestSupport.startApp().get()
        TestSupport.startRequestedDownloadService()
        val rows = openTab(activity, 1)
        assertEquals(listOf("d.zip", "ok.zip"), rows().map(::name))

        act(rows()[0], R.id.removeBtnSchedules)
        assertEquals(listOf("ok.zip"), data.getAllWifiSchedules().map { it.fileInfo.fileName })
        assertEquals(listOf("ok.zip"), rows().map(::name))

        act(rows()[0], R.id.downloadNowBtnTimeSchedules)
        downloaded("ok.zip")
        assertEquals(0, data.getAllWifiSchedules().size)
        assertEquals(emptyList<View>(), rows())
    }
}
