/*
 * Tests the sheet the Browsing fragment shows when its WebView offers a download. It covers what
 * the sheet shows, starting the download on the Otto bus, and blocking a taken name until it is
 * renamed. It also covers picking a folder, saving a Wi-Fi schedule, and scheduling a time from
 * the most used times or the pickers. Each test starts the app, opens Browsing from Home and makes
 * the WebView's download listener offer a song.
 */
package com.telnonix.downloadmanager.browsing.downloadsheet

import android.app.*
import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.*
import com.squareup.otto.Subscribe
import com.telnonix.downloadmanager.*
import com.telnonix.downloadmanager.browsing.Browsing
import com.telnonix.downloadmanager.data.DatabaseManager
import com.telnonix.downloadmanager.ottoevents.*
import com.telnonix.downloadmanager.util.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DownloadSheetTest {

    private val url = "http://127.0.0.1/get?id=7"
    /**
     * This is the default folder for music files, under external storage.
     */
    private val music get() = "${Environment.getExternalStorageDirectory()}/Downloader Manager/MUSIC"
    private val data get() = DatabaseManager(TestSupport.app)
    private val starts = mutableListOf<StartDownloadEvent>()
    /**
     * Records each StartDownloadEvent posted on the shared bus; it is registered before each test
     * and unregistered after, so one test's events do not reach another.
     */
    private val catcher = object { @Subscribe fun on(e: StartDownloadEvent) { starts += e } }
    private var browsing: Browsing? = null

    @Before fun listen() = BusStation.bus.register(catcher)
    @After fun unlisten() = BusStation.bus.unregister(catcher)

    /** Home + (once), then the page offers a 3 MB song. */
    private fun offerSong(): DownloadSheet {
        // The app is started and Browsing opened only on the first offer in a test; later offers
        // reuse the same fragment.
        val page = browsing ?: TestSupport.startApp().get().let {
            it.window.decorView.findViewById<View>(R.id.addNewHome).performClick()
            TestSupport.idle()
            it.supportFragmentManager.findFragmentById(R.id.container) as Browsing
        }.also { browsing = it }
        val web = page.view!!.findViewById<WebView>(R.id.webViewMain)
        // The content disposition names the file; 3_145_728 bytes is 3 × 1024 × 1024, a 3 MB song.
        shadowOf(web).downloadListener.onDownloadStart(url, "UA", "attachment; filename=\"song.mp3\"", "audio/mpeg", 3_145_728L)
        TestSupport.idle()
        // Browsing shows the sheet in its child fragment manager under the tag "".
        return page.childFragmentManager.findFragmentByTag("") as DownloadSheet
    }

    private fun DownloadSheet.view(id: Int): View = dialog.findViewById(id)
    private fun DownloadSheet.text(id: Int) = (view(id) as TextView).text.toString()
    private fun DownloadSheet.click(vararg ids: Int) = ids.forEach { view(it).performClick(); TestSupport.idle() }

    @Test
    fun pageDownloadOpensSheetWithNameSizeColourFolder() {
        val sheet = offerSong()

        assertTrue(sheet.dialog.isShowing)
        assertEquals("song.mp3", sheet.text(R.id.fileNameSheet))
        assertEquals("$music/song.mp3", sheet.text(R.id.filePathSheet))
        // The background colour follows the file type, here music.
        assertEquals(TestSupport.app.getColor(R.color.music), (sheet.view(R.id.fileInfoSheet).background as ColorDrawable).color)
        // The sheet shows no size of its own; it keeps the offered one for the download.
        assertEquals(3_145_728L, sheet.length)
    }

    @Test
    fun downloadStartsTheDownloadAndCloses() {
        val sheet = offerSong()

        sheet.click(R.id.downloadBtnSheet)

        // The event carries the name, URL, MIME type, offered length and folder.
        assertEquals(listOf(StartDownloadEvent("song.mp3", url, "audio/mpeg", 3_145_728L, music)), starts)
        assertFalse(sheet.isAdded)
        assertEquals("Downloading started", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun existingFileBlocksUntilRenamedKeepingExtension() {
        File(music).mkdirs()
        // A file already at the target path makes the sheet block both starting and scheduling.
        File(music, "song.mp3").writeText("old")
        val sheet = offerSong()
        val enabled = { listOf(R.id.downloadBtnSheet, R.id.scheduleLayout).map { sheet.view(it).isEnabled } }
        assertEquals(listOf(false, false), enabled())

        sheet.click(R.id.nameEditBtnSheet)
        val edit = sheet.view(R.id.nameEditText) as EditText
        // Whatever is typed, the field ends with the original extension: "tune.mp" and "tune" both
        // read "tune.mp3".
        for (typed in listOf("tune.mp", "tune")) assertEquals("tune.mp3", edit.apply { setText(typed) }.text.toString())
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE)

        assertEquals("$music/tune.mp3", sheet.text(R.id.filePathSheet))
        assertEquals(listOf(true, true), enabled())
    }

    @Test
    fun aFolderPickedInTheChooserBecomesThePathAndARenameKeepsIt() {
        // The chooser gets mounted external storage with a Songs folder to list.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val songs = File(Environment.getExternalStorageDirectory(), "Songs").apply { mkdirs() }
        val sheet = offerSong()
        sheet.click(R.id.pathEditSheet)

        val chooser = ShadowAlertDialog.getLatestAlertDialog()
        fun listIn(v: View): ListView? = v as? ListView
                ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { listIn(g.getChildAt(it)) } }
        @Suppress("UNCHECKED_CAST")
        listIn(chooser.window.decorView)!!.apply { performItemClick(null, (adapter as ArrayAdapter<String>).getPosition("Songs"), 0) }
        chooser.getButton(BUTTON_POSITIVE).performClick()
        TestSupport.idle()

        assertEquals("${songs.path}/song.mp3", sheet.text(R.id.filePathSheet))
        sheet.click(R.id.nameEditBtnSheet)
        (sheet.view(R.id.nameEditText) as EditText).apply { setText("tune") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // A rename changes only the name and keeps the picked folder.
        assertEquals("${songs.path}/tune.mp3", sheet.text(R.id.filePathSheet))
    }

    @Test
    fun cancelClosesAndWifiSavesWifiSchedule() {
        val first = offerSong()
        first.click(R.id.cancelBtnSheet)
        assertFalse(first.isAdded)

        val sheet = offerSong()
        // Opening the schedule options shows the Wi-Fi button; the saved schedule keeps the file's
        // name, folder and URL.
        sheet.click(R.id.scheduleLayout, R.id.wifiDownloadBtnSheet)

        val saved = data.getAllWifiSchedules().single().fileInfo
        assertEquals(listOf("song.mp3", music, url), listOf(saved.fileName, saved.path, saved.fileUrl))
        assertFalse(sheet.isAdded)
    }

    @Test
    fun topUsedTimesAndPickersScheduleATime() {
        // Seeds used-time counts so the top three are 23:59, 7:45 and 12:30; 6:15, used once, is
        // left off the buttons.
        mapOf(TimeInfo(23, 59) to 5, TimeInfo(7, 45) to 3, TimeInfo(12, 30) to 2, TimeInfo(6, 15) to 1)
                .forEach { (time, count) -> data.saveTimeUsed(UsedTimes(time, count)) }
        val sheet = offerSong()
        sheet.click(R.id.scheduleLayout, R.id.expandCollapseScheduleButton)

        val quick = listOf(R.id.scheduleOldBtn1, R.id.scheduleOldBtn2, R.id.scheduleOldBtn3)
        // The first line of each quick button is its time in 12-hour form.
        assertEquals(listOf("11:59 PM", "7:45 AM", "12:30 PM"), quick.map { sheet.text(it).lines().first() })
        sheet.click(R.id.scheduleOldBtn1)
        val now = Calendar.getInstance()
        val today = DateInfo(now[Calendar.DATE], now[Calendar.MONTH], now[Calendar.YEAR])
        // A quick time still to come today is saved with today's date.
        assertEquals(TimeInfo(23, 59) to today, data.getAllTimeSchedules().single().let { it.timeInfo to it.dateInfo })
        assertFalse(sheet.isAdded)

        val next = offerSong()
        next.click(R.id.scheduleLayout, R.id.expandCollapseScheduleButton, R.id.scheduleNewBtn)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(21, 30); getButton(BUTTON_POSITIVE).performClick() }
        TestSupport.idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2035, 5, 15); getButton(BUTTON_POSITIVE).performClick() }
        TestSupport.idle()

        // Uses last() because the schedule made by the quick button is still stored.
        assertEquals(TimeInfo(21, 30) to DateInfo(15, 5, 2035), data.getAllTimeSchedules().last().let { it.timeInfo to it.dateInfo })
        assertFalse(next.isAdded)
    }
}
