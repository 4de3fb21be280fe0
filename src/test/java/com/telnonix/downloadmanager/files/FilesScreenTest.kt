/*
 * Tests the Files screen's per-type tabs. Rows come from database records saved by saveFile, and
 * tapping a row or its share button must start the right intent. openTab taps a tab and finds that
 * page through the "android:switcher:<pager id>:<index>" tag that a FragmentPagerAdapter gives its
 * pages. It returns the page's empty-state view and its laid-out rows. One test covers opening and
 * sharing; the other covers empty tabs and a record whose file is missing.
 */
package com.telnonix.downloadmanager.files

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.support.design.widget.TabLayout
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.telnonix.downloadmanager.R
import com.telnonix.downloadmanager.TestSupport
import com.telnonix.downloadmanager.container.ContainerActivity
import com.telnonix.downloadmanager.data.DatabaseManager
import com.telnonix.downloadmanager.util.FileInfo
import com.telnonix.downloadmanager.util.FileType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilesScreenTest {

    /**
     * Writes the file under "Downloader Manager/<type>" in external storage, unless onDisk is
     * false, and records it with size 20. The returned File is the expected path whether or not it
     * exists.
     */
    private fun saveFile(name: String, type: FileType, mime: String, onDisk: Boolean = true): File {
        val folder = File(Environment.getExternalStorageDirectory(), "Downloader Manager/$type").apply { mkdirs() }
        if (onDisk) File(folder, name).writeText("content of $name")
        DatabaseManager(TestSupport.app).saveFileByType(FileInfo(name, folder.path, null, type, mime, 20L, "http://127.0.0.1/$name"))
        return File(folder, name)
    }

    /** Taps the tab at [index] of the Files screen and gives that page's rows, laid out. */
    private fun openTab(activity: ContainerActivity, index: Int): Pair<View, List<View>> {
        val files = activity.supportFragmentManager.findFragmentById(R.id.container) as Files
        // Tab views sit in the TabLayout's first child, its strip, so the child index below
        // matches the tab position.
        val tabs = files.view.findViewById<TabLayout>(R.id.baseTabLayout)
        (tabs.getChildAt(0) as ViewGroup).getChildAt(index).performClick()
        TestSupport.idle()
        val page = files.childFragmentManager.findFragmentByTag("android:switcher:${R.id.baseFilePager}:$index").view
        return page.findViewById<View>(R.id.no_item_base_list) to TestSupport.rows(page.findViewById(R.id.base_recyclerView))
    }

    private fun name(row: View) = row.findViewById<TextView>(R.id.fileNameFiles).text.toString()

    // One test opens files: FileProvider keeps the storage root of the first test it serves.
    @Test
    fun filesAreListedByTypeOpenedAndShared() {
        val song = saveFile("song.mp3", FileType.MUSIC, "audio/mpeg")
        saveFile("report.pdf", FileType.DOC, "application/pdf")
        val activity = TestSupport.startApp().get()
        activity.findViewById(R.id.filesHome).performClick()
        TestSupport.idle()

        val files = activity.supportFragmentManager.findFragmentById(R.id.container) as Files
        val tabs = files.view.findViewById<TabLayout>(R.id.baseTabLayout)
        // The tab order fixes the indexes used below: Music 0, Video 1, Zip 2, Doc 3, Other 4.
        assertEquals(listOf("Music", "Video", "Zip", "Doc", "Other"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val (_, rows) = openTab(activity, 0)
        assertEquals(listOf("song.mp3"), rows.map(::name))

        rows[0].performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("audio/*", view.type)
        assertEquals("content", view.data!!.scheme)
        assertEquals("com.telnonix.downloadmanager.my.package.name.provider", view.data!!.authority)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Reading through the content URI must give back the text saveFile wrote, so the provider
        // maps to the real file.
        assertEquals("content of song.mp3", activity.contentResolver.openInputStream(view.data!!)!!.reader().readText())

        rows[0].findViewById<View>(R.id.shareBtnFiles).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent, which keeps the exact stored mime type.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("audio/mpeg", send.type)
        val stream = send.extras!!.get(Intent.EXTRA_STREAM)
        assertTrue("EXTRA_STREAM is $stream", stream is Uri)
        // The stream URI's path is the file's own path.
        assertEquals(song.path, (stream as Uri).path)

        val (docEmpty, docs) = openTab(activity, 3)
        assertEquals(View.GONE, docEmpty.visibility)
        assertEquals(listOf("report.pdf"), docs.map(::name))
        docs[0].performClick()
        // The doc row opens with its stored type unchanged.
        assertEquals("application/pdf", shadowOf(activity).nextStartedActivity.type)
    }

    @Test
    fun emptyTabsSaySoAndAMissingFileIsReported() {
        // Only the database record exists, so opening this file must fail.
        saveFile("gone.zip", FileType.ZIP, "application/zip", onDisk = false)
        val activity = TestSupport.startApp().get()
        activity.findViewById(R.id.filesHome).performClick()
        TestSupport.idle()

        // Zip, index 2, is skipped here because it holds gone.zip.
        for ((tab, text) in listOf(0 to "NO MUSIC FILES", 1 to "NO VIDEO FILES", 3 to "NO DOCUMENT FILES", 4 to "NO OTHER FILES")) {
            val (noItem, rows) = openTab(activity, tab)
            assertEquals(0, rows.size)
            assertEquals(View.VISIBLE, noItem.visibility)
            assertEquals(text, noItem.findViewById<TextView>(R.id.no_item_text).text.toString())
        }

        val (_, zips) = openTab(activity, 2)
        assertEquals(listOf("gone.zip"), zips.map(::name))
        zips[0].performClick()
        // No activity starts for a missing file; a toast is shown instead.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("File not found"))
    }
}
