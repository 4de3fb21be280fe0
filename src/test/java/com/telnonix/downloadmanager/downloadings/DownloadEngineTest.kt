/*
 * Drives one download end to end. The app and the download service are started, and a local server
 * serves 200,000 random bytes. A start event posted through SendDownloadEvent must end with the
 * exact bytes on disk and one MUSIC entry in the database. The test then checks that pausing and
 * stopping the activity flips the stored foreground flag.
 */
package com.telnonix.downloadmanager.downloadings

import com.telnonix.downloadmanager.TestSupport
import com.telnonix.downloadmanager.TestSupport.url
import com.telnonix.downloadmanager.data.DatabaseManager
import com.telnonix.downloadmanager.ottoevents.SendDownloadEvent
import com.telnonix.downloadmanager.ottoevents.StartDownloadEvent
import com.telnonix.downloadmanager.util.FileType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DownloadEngineTest {

    @Test
    fun startEventDownloadsTheFileIntoItsFolderAndListsItUnderItsType() {
        val app = TestSupport.startApp()
        TestSupport.startRequestedDownloadService()
        // Random content makes the byte comparison below fail on any truncation or reordering, not
        // only on a missing file.
        val body = Random.nextBytes(200_000)
        val server = TestSupport.serve("song.mp3", body)
        val folder = TestSupport.app.getExternalFilesDir(null)!!.path

        SendDownloadEvent(StartDownloadEvent("song.mp3", server.url("song.mp3"), "audio/mpeg", body.size.toLong(), folder))

        val data = DatabaseManager(TestSupport.app)
        TestSupport.waitFor("the file in the files list") { data.getFileByType(FileType.MUSIC).isNotEmpty() }
        server.stop(0)
        assertArrayEquals(body, File(folder, "song.mp3").readBytes())
        assertEquals("song.mp3", data.getFileByType(FileType.MUSIC).single().fileName)
        // An empty started list means the finished download no longer counts as in progress.
        assertEquals(0, data.getStartedDownloadable().size)

        // Leaving the app tells the service it is in the background.
        assertTrue(data.checkIfAppInForeground())
        app.pause().stop()
        assertFalse(data.checkIfAppInForeground())
    }
}
