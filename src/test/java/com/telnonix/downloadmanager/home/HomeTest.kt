/*
 * Tests the Home screen: the storage pie charts, the buttons to the other screens, a one-time
 * tutorial dialog, and the list of time schedules with its per-row actions. A bus subscriber,
 * registered before each test and unregistered after it, records StartDownloadEvents. The alarms
 * and schedules getters reread the shadow AlarmManager and the database on every access, so
 * assertions see the state after each action. startHome can schedule the test file first;
 * rowAction and pick drive the row's action list and the time and date pickers.
 */
package com.telnonix.downloadmanager.home

import android.app.*
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Environment
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.github.mikephil.charting.charts.PieChart
import com.squareup.otto.Subscribe
import com.telnonix.downloadmanager.*
import com.telnonix.downloadmanager.base.Scheduler
import com.telnonix.downloadmanager.browsing.downloadsheet.DownloadSheet
import com.telnonix.downloadmanager.data.DatabaseManager
import com.telnonix.downloadmanager.ottoevents.*
import com.telnonix.downloadmanager.util.*
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    private val starts = mutableListOf<StartDownloadEvent>()
    private val catcher = object { @Subscribe fun on(e: StartDownloadEvent) { starts += e } }
    /**
     * A 2,097,152-byte file, shown as "2 MB", in folder "/music", with id 42.
     */
    private val file = FileInfo("song.mp3", "/music", 42L, FileType.MUSIC, "audio/mpeg", 2_097_152L, "http://127.0.0.1/song.mp3")
    private val alarms get() = shadowOf(TestSupport.app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val schedules get() = DatabaseManager(TestSupport.app).getAllTimeSchedules()

    @Before fun listen() = BusStation.bus.register(catcher)
    @After fun unlisten() = BusStation.bus.unregister(catcher)

    private fun startHome(scheduled: Boolean = false): View {
        // DateInfo takes day, zero-based month and year, so month 5 is June and shows as
        // 15/6/2035.
        if (scheduled) Scheduler(TestSupport.app).scheduleFileForTime(file, DateInfo(15, 5, 2035), TimeInfo(23, 59))
        return TestSupport.startApp().get().window.decorView
    }

    private fun View.shown(id: Int) = findViewById<View>(id).visibility
    private fun View.row() = findViewById<RecyclerView>(R.id.homeTimeSchedules).getChildAt(0)
    private fun View.text(id: Int) = row().findViewById<TextView>(id).text.toString()
    private fun View.pie(id: Int) = findViewById<PieChart>(id).data.dataSet.entries.map { it.value }

    /**
     * Checks the database, the AlarmManager and the empty-list view together, so a cancel that
     * misses any one of them fails.
     */
    private fun View.assertNothingScheduled() =
            assertEquals(listOf(0, 0, View.VISIBLE), listOf(schedules.size, alarms.size, shown(R.id.no_item_time_home)))

    private fun View.rowAction(item: Int) {
        row().findViewById<View>(R.id.changeHomeTimes).performClick()
        TestSupport.idle()
        // A reload posted while the action list is open checks that the chosen action still
        // applies to the row it was opened on.
        BusStation.bus.post(RefreshLists(true))
        // Item 0 downloads now, 1 changes the time and 2 removes, as the tests below use them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        TestSupport.idle()
    }

    /**
     * The time picker is answered first, then the date picker that follows it.
     */
    private fun pick(time: TimeInfo, date: DateInfo) {
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(time.hour, time.minute); getButton(BUTTON_POSITIVE).performClick() }
        TestSupport.idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(date.year, date.month, date.date); getButton(BUTTON_POSITIVE).performClick() }
        TestSupport.idle()
    }

    @Test
    fun homeShowsChartEmptyListButtonsAndTutorialOnce() {
        // 100 blocks, 40 free and 25 available: the phone chart shows 25 for available and 75 for
        // the rest.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 40, 25)
        val root = startHome()
        // The looper is advanced one second so delayed work, such as the tutorial, has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        assertEquals(listOf(25f, 75f), root.pie(R.id.phoneMemoryChart))
        val ids = listOf(R.id.memoryCardStorageCard, R.id.homeTimeSchedules, R.id.no_item_time_home,
                R.id.schedulesHome, R.id.downloadsHome, R.id.filesHome, R.id.addNewHome)
        // Without mounted external storage the card chart is hidden. With no schedules, the list
        // is hidden and its empty text is shown.
        assertEquals(listOf(View.GONE, View.GONE) + List(5) { View.VISIBLE }, ids.map { root.shown(it) })
        assertEquals("Click this to check schedules", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        // The shown-dialog count must not change after a second start, which proves the tutorial
        // appears only once.
        val shown = ShadowDialog.getShownDialogs().size
        startHome()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("the tutorial shows once", shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun eachButtonOpensItsScreenAndBackReturnsHome() {
        val activity = TestSupport.startApp().get()
        val screens = mapOf(R.id.schedulesHome to "Schedules", R.id.downloadsHome to "DownloadsFragment",
                R.id.filesHome to "Files", R.id.addNewHome to "Browsing")
        screens.forEach { (button, screen) ->
            activity.window.decorView.findViewById<View>(button).performClick()
            TestSupport.idle()
            // Screens are matched by their fragment's simple class name.
            assertEquals(screen, activity.supportFragmentManager.findFragmentById(R.id.container).javaClass.simpleName)
            activity.onBackPressed()
            TestSupport.idle()
            val home = activity.supportFragmentManager.findFragmentById(R.id.container)
            // Back pops the screen and leaves Home visible again.
            assertEquals(listOf("Home", true), listOf(home.javaClass.simpleName, home.isVisible))
        }
    }

    @Test
    fun schedulesChangedOnOtherScreensShowOnHomeAfterBack() {
        val activity = TestSupport.startApp().get()
        val root = activity.window.decorView
        val listed = { listOf(root.findViewById<RecyclerView>(R.id.homeTimeSchedules).adapter.itemCount, root.shown(R.id.no_item_time_home)) }
        fun open(button: Int) = root.findViewById<View>(button).performClick().also { TestSupport.idle() }
        fun screen() = activity.supportFragmentManager.findFragmentById(R.id.container)

        open(R.id.addNewHome)
        val web = screen().view!!.findViewById<WebView>(R.id.webViewMain)
        // A download offered by the browser's WebView opens the DownloadSheet, tagged with an
        // empty string.
        shadowOf(web).downloadListener.onDownloadStart(file.fileUrl, "UA", "", "audio/mpeg", 1024L)
        TestSupport.idle()
        val sheet = screen().childFragmentManager.findFragmentByTag("") as DownloadSheet
        // Opens the schedule section and taps schedule, which leads to the time and date pickers.
        listOf(R.id.scheduleLayout, R.id.expandCollapseScheduleButton, R.id.scheduleNewBtn)
                .forEach { sheet.dialog.findViewById<View>(it).performClick(); TestSupport.idle() }
        pick(TimeInfo(21, 30), DateInfo(15, 5, 2035))
        activity.onBackPressed()
        TestSupport.idle()
        // Home, shown again after back, lists the new schedule.
        assertEquals(listOf(1, View.GONE), listed())

        open(R.id.schedulesHome)
        // RefreshLists(false) is posted so the Schedules screen loads its list before the rows are
        // read.
        BusStation.bus.post(RefreshLists(false))
        val rows = TestSupport.rows(screen().childFragmentManager.fragments.first().view!!.findViewById(R.id.base_recyclerView))
        rows[0].apply { findViewById<View>(R.id.schedulesActionsBtn).performClick(); findViewById<View>(R.id.removeBtnSchedules).performClick() }
        TestSupport.idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertEquals(0, schedules.size)
        activity.onBackPressed()
        TestSupport.idle()
        // Home reflects the removal done on the Schedules screen.
        assertEquals(listOf(0, View.VISIBLE), listed())
    }

    @Test
    fun aRefreshWhileHomeHasNoViewWaitsForItsNextView() {
        val fragments = TestSupport.startApp().get().supportFragmentManager
        val home = fragments.findFragmentById(R.id.container)
        // Detaching destroys Home's view, so the refresh below arrives while Home has none.
        fragments.beginTransaction().detach(home).commitNow()
        BusStation.bus.post(RefreshLists(true))
        fragments.beginTransaction().attach(home).commitNow()
        // The reattached view is built normally and shows the empty state.
        home.view.assertNothingScheduled()
    }

    @Test
    fun mountedCardAndSchedulesAreShown() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // 200 blocks with 150 free and 150 available give the card chart 75 and 25.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200, 150, 150)
        val root = startHome(scheduled = true)

        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(root.shown(R.id.memoryCardStorageCard), root.shown(R.id.no_item_time_home)))
        assertEquals(listOf(75f, 25f), root.pie(R.id.cardMemoryChart))
        val row = listOf(R.id.fileNameHomeTimes, R.id.fileSizeHomeTimes, R.id.timeHomeTimes).map { root.text(it) }
        // 23:59 shows as 11:59 PM, and zero-based month 5 shows as 6.
        assertEquals(listOf("song.mp3", "2 MB", "11:59 PM\n15/6/2035"), row)
    }

    @Test
    fun downloadNowCancelsScheduleAndStartsDownload() {
        val root = startHome(scheduled = true)

        root.rowAction(0)

        // Download now posts a start event with the schedule's file details and folder.
        assertEquals(listOf(StartDownloadEvent("song.mp3", file.fileUrl, "audio/mpeg", 2_097_152L, "/music")), starts)
        root.assertNothingScheduled()
    }

    @Test
    fun changeTimeMovesAndRemoveCancelsScheduleAndAlarm() {
        val root = startHome(scheduled = true)

        root.rowAction(1)
        pick(TimeInfo(7, 45), DateInfo(20, 0, 2036))

        assertEquals(TimeInfo(7, 45) to DateInfo(20, 0, 2036), schedules.single().let { it.timeInfo to it.dateInfo })
        // Calendar months are zero-based: month 0, day 20 is 20 January, shown as 20/1/2036.
        val moved = Calendar.getInstance().apply { clear(); set(2036, 0, 20, 7, 45) }.timeInMillis
        assertEquals(listOf(moved), alarms.map { it.triggerAtMs })
        assertEquals("7:45 AM\n20/1/2036", root.text(R.id.timeHomeTimes))

        root.rowAction(2)
        root.assertNothingScheduled()
    }
}
