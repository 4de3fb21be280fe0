/*
 * Tests DownloadService's retry, teardown and self-stop rules against an in-process HttpServer
 * bound to a free port on 127.0.0.1. Each test creates the service through a Robolectric
 * controller, posts start events via SendDownloadEvent, and waits on the database or on Fetch's
 * status lists. The shared hits counter records how many requests flaky.zip and gone.zip received.
 * The @After method destroys the controller's service and stops the server.
 */
package com.telnonix.downloadmanager.downloadings

import com.squareup.otto.Subscribe
import com.sun.net.httpserver.HttpServer
import com.telnonix.downloadmanager.TestSupport
import com.telnonix.downloadmanager.data.DatabaseManager
import com.telnonix.downloadmanager.downloadings.service.DownloadService
import com.telnonix.downloadmanager.ottoevents.BusStation
import com.telnonix.downloadmanager.ottoevents.DownloadUpdateEvent
import com.telnonix.downloadmanager.ottoevents.SendDownloadEvent
import com.telnonix.downloadmanager.ottoevents.StartDownloadEvent
import com.telnonix.downloadmanager.ottoevents.StopServiceEvent
import com.telnonix.downloadmanager.util.FileType
import com.tonyodev.fetch.Fetch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {

    private val data = DatabaseManager(TestSupport.app)
    private val fetch = Fetch.newInstance(TestSupport.app)
    private val folder = TestSupport.app.getExternalFilesDir(null)!!.path
    /**
     * Handler threads increment this counter, so it is atomic.
     */
    private val hits = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Fails once with 503, then serves; "slow" sends its bytes over about a second.
        createContext("/flaky.zip") { ex ->
            if (hits.incrementAndGet() == 1) ex.sendResponseHeaders(503, -1)
            else { ex.sendResponseHeaders(200, 3); ex.responseBody.write(byteArrayOf(1, 2, 3)) }
            ex.close()
        }
        // Every request to gone.zip is counted, which lets the first test prove the 404 was
        // requested only once.
        createContext("/gone.zip") { ex -> hits.incrementAndGet(); ex.sendResponseHeaders(404, -1); ex.close() }
        createContext("/slow.zip") { ex ->
            ex.sendResponseHeaders(200, 10_000)
            repeat(10) { ex.responseBody.write(ByteArray(1000)); ex.responseBody.flush(); Thread.sleep(100) }
            ex.close()
        }
        createContext("/quick.zip") { ex -> ex.sendResponseHeaders(200, 1); ex.responseBody.write(7); ex.close() }
        // A cached pool lets slow.zip's handler sleep without blocking the quick.zip requests made
        // meanwhile.
        executor = Executors.newCachedThreadPool()
        start()
    }

    /**
     * Only built here; the service is created when a test calls startService.
     */
    private val service = Robolectric.buildService(DownloadService::class.java)

    @After
    fun stop() {
        service.destroy()
        server.stop(0)
    }

    private fun startService() = service.create().get()

    /**
     * Size 0 is passed for every download; the served length comes from the server.
     */
    private fun download(name: String) = SendDownloadEvent(StartDownloadEvent(name, "http://127.0.0.1:${server.address.port}/$name", "application/zip", 0, folder))

    private fun files() = data.getFileByType(FileType.ZIP).map { it.fileName }

    @Test
    fun aTransientErrorIsRetriedAndADeadLinkIsNot() {
        startService()
        download("flaky.zip")
        TestSupport.waitFor("the retried download") { files() == listOf("flaky.zip") }
        // Two hits: the 503 and the retry that succeeded.
        assertEquals(2, hits.get())

        hits.set(0)
        download("gone.zip")
        TestSupport.waitFor("the failed download") { fetch.getByStatus(904).isNotEmpty() }
        // Gives the service time to retry, if it would, before the count is read; the count must
        // still be one.
        Thread.sleep(300)
        TestSupport.idle()
        assertEquals(1, hits.get())
        assertEquals(listOf(904), data.getDownloadablesByStatus(904).map { it.downloadStatus })
    }

    @Test
    fun aDestroyedServiceHandlesNoMoreDownloads() {
        // A first instance is created and destroyed before the one under test. Had it stayed
        // subscribed, the download would be reported twice and the count below would be 2.
        Robolectric.buildService(DownloadService::class.java).create().destroy()
        val updates = mutableListOf<DownloadUpdateEvent>()
        val catcher = object { @Subscribe fun on(e: DownloadUpdateEvent) { updates += e } }
        BusStation.bus.register(catcher)
        startService()
        download("quick.zip")
        TestSupport.waitFor("the download") { files().isNotEmpty() }
        BusStation.bus.unregister(catcher)
        // Exactly one done update, from the live instance.
        assertEquals(1, updates.count { it.status == Fetch.STATUS_DONE })
    }

    @Test
    fun theServiceStopsOnlyInTheBackgroundWithNothingRunning() {
        val service = startService()
        download("quick.zip")
        TestSupport.waitFor("the download in the foreground") { files().isNotEmpty() }
        // In the foreground, a finished download with nothing else queued does not stop the
        // service.
        assertFalse(shadowOf(service).isStoppedBySelf)

        // Marks the app as being in the background, the state in which the service may stop
        // itself.
        data.saveAppOpenCloseStatus(false)
        download("slow.zip")
        TestSupport.waitFor("the slow download to start") { fetch.getByStatus(901).isNotEmpty() }
        // quick2.zip reuses the quick.zip path under another name, so it finishes while slow.zip,
        // ten 100 ms pauses long, is still running.
        SendDownloadEvent(StartDownloadEvent("quick2.zip", "http://127.0.0.1:${server.address.port}/quick.zip", "application/zip", 0, folder))
        TestSupport.waitFor("the second quick download") { "quick2.zip" in files() }
        BusStation.bus.post(StopServiceEvent(true))
        // The stop request is refused while slow.zip is still downloading.
        assertFalse(shadowOf(service).isStoppedBySelf)

        TestSupport.waitFor("the slow download") { "slow.zip" in files() }
        // Once the last download finishes in the background, the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
