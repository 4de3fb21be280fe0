/*
 * Checks the Wi-Fi schedule end to end under Robolectric. A file scheduled with
 * Scheduler.scheduleFileForWifi waits in the database until a connectivity broadcast reports
 * Wi-Fi. The app then asks for WifiConnectedService, which the test starts by hand; after the
 * schedule empties, the test starts the requested download service and compares the saved file
 * with the served bytes. A mobile connection must start no service and leave the schedule as it
 * was.
 */
package com.telnonix.downloadmanager.wifi

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.content.Intent
import com.telnonix.downloadmanager.TestSupport
import com.telnonix.downloadmanager.TestSupport.url
import com.telnonix.downloadmanager.base.Scheduler
import com.telnonix.downloadmanager.data.DatabaseManager
import com.telnonix.downloadmanager.util.FileInfo
import com.telnonix.downloadmanager.util.FileType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class WifiDownloadTest {

    /**
     * Both are getters, so each use builds a fresh DatabaseManager and rereads the folder instead
     * of keeping one from construction.
     */
    private val data get() = DatabaseManager(TestSupport.app)
    private val folder get() = TestSupport.app.getExternalFilesDir(null)!!.path

    /** The network becomes [type] and Android tells the app. */
    private fun connect(type: Int) {
        val network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
        shadowOf(TestSupport.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(network)
        // The broadcast is what tells the app. idle then lets the queued main-thread work run
        // before the caller asserts.
        TestSupport.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        TestSupport.idle()
    }

    @Test
    fun connectingToWifiDownloadsTheWifiSchedule() {
        // Random content makes any truncation or corruption show in the final byte comparison.
        val body = Random.nextBytes(100_000)
        val server = TestSupport.serve("album.zip", body)
        Scheduler(TestSupport.app).scheduleFileForWifi(FileInfo("album.zip", folder, 51L, FileType.ZIP, "application/zip", body.size.toLong(), server.url("album.zip")))

        connect(ConnectivityManager.TYPE_WIFI)
        // Robolectric records started services rather than running them, so the test checks the
        // intent's target and then drives the service itself with that intent.
        val intent = shadowOf(TestSupport.app).nextStartedService
        assertEquals(WifiConnectedService::class.java.name, intent.component!!.className)
        Robolectric.buildService(WifiConnectedService::class.java, intent).create().startCommand(0, 1)
        // The work finishes off the test thread, so the test polls: first for the schedule to
        // empty, then for a ZIP entry in the files list.
        TestSupport.waitFor("the Wi-Fi schedule emptied") { data.getAllWifiSchedules().isEmpty() }
        TestSupport.startRequestedDownloadService()

        TestSupport.waitFor("album.zip in the files list") { data.getFileByType(FileType.ZIP).isNotEmpty() }
        server.stop(0)
        assertArrayEquals(body, File(folder, "album.zip").readBytes())
    }

    @Test
    fun withoutWifiNothingStarts() {
        Scheduler(TestSupport.app).scheduleFileForWifi(FileInfo("big.zip", folder, 52L, FileType.ZIP, "application/zip", 10L, "http://127.0.0.1:9/big.zip"))

        connect(ConnectivityManager.TYPE_MOBILE)
        // Mobile data starts no service, and the single schedule stays stored.
        assertNull(shadowOf(TestSupport.app).nextStartedService)
        assertEquals(1, data.getAllWifiSchedules().size)
    }
}
