/*
 * Tests the Downloads screen's rows against a local server. Its big.zip stays in progress for
 * seconds, and its missing.zip always answers 404. downloadsScreen starts the activity and the
 * download service, posts a start event and opens the screen from Home; the View extensions then
 * read and tap the first RecyclerView row. Progress reaches the row through the main looper, so
 * the local waitFor advances that looper 20 ms on each poll. cleanUp removes every Fetch download
 * with a status from 900 through 904, so the next test's list starts empty.
 */
package com.telnonix.downloadmanager.downloadings

import android.content.DialogInterface.*
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.*
import com.sun.net.httpserver.HttpServer
import com.telnonix.downloadmanager.*
import com.telnonix.downloadmanager.container.ContainerActivity
import com.telnonix.downloadmanager.downloadings.service.DownloadService
import com.telnonix.downloadmanager.ottoevents.*
import com.tonyodev.fetch.Fetch
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class DownloadsScreenTest {

    /**
     * Counts missing.zip requests, so a manual retry can be told apart from an automatic one.
     */
    private val hits = AtomicInteger()
    private val pool = Executors.newCachedThreadPool()
    /** big.zip: 400 KB in 4 KB chunks over about 5 s; missing.zip: 404. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/big.zip") { ex ->
            runCatching {
                ex.sendResponseHeaders(200, 100 * 4096L)
                repeat(100) { ex.responseBody.write(ByteArray(4096)); ex.responseBody.flush(); Thread.sleep(50) }
            }
            ex.close()
        }
        createContext("/missing.zip") { ex -> hits.incrementAndGet(); ex.sendResponseHeaders(404, -1); ex.close() }
        // The pool is shared with cleanUp, which shuts it down.
        executor = pool
        start()
    }
    /**
     * A fresh Fetch instance on each read, used only in cleanUp.
     */
    private val fetch get() = Fetch.newInstance(TestSupport.app)
    private var app: ActivityController<ContainerActivity>? = null
    private var service: DownloadService? = null

    /** The bus and the engine outlive a test: take this one's service, screens and downloads off. */
    @After fun cleanUp() {
        service?.onDestroy()
        app?.pause()?.stop()?.destroy()
        (900..904).flatMap { fetch.getByStatus(it) }.forEach { fetch.remove(it.id) }
        server.stop(0)
        pool.shutdownNow()
    }

    /** App and service started, [name] downloading, Home's Downloads open. */
    private fun downloadsScreen(name: String): View {
        val root = TestSupport.startApp().also { app = it }.get().window.decorView
        service = TestSupport.startRequestedDownloadService()
        start(name)
        root.findViewById<View>(R.id.downloadsHome).performClick()
        TestSupport.idle()
        return root
    }

    /**
     * 409600 matches big.zip's 100 chunks of 4096 bytes.
     */
    private fun start(name: String) = SendDownloadEvent(StartDownloadEvent(name, "http://127.0.0.1:${server.address.port}/$name",
            "application/zip", 409600, TestSupport.app.getExternalFilesDir(null)!!.path))

    /**
     * The first row of the downloads list, or null when the list is empty.
     */
    private fun View.row(): View? = findViewById<RecyclerView>(R.id.recyclerViewDownloads).getChildAt(0)
    private fun View.status() = row()?.findViewById<TextView>(R.id.downloadingStatusTextRow)?.text?.toString()
    private fun View.shows(id: Int) = row()?.findViewById<View>(id)?.visibility == View.VISIBLE
    private fun View.tap(id: Int) = row()!!.findViewById<View>(id).performClick().also { TestSupport.idle() }
    private fun waitFor(what: String, done: () -> Boolean) =
            TestSupport.waitFor(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done() }

    @Test
    fun listsDownloadWithProgressPausesAndResumes() {
        val root = downloadsScreen("big.zip")
        waitFor("progress shown") {
            // The regex needs a percentage of at least 1, so a row still showing 0% does not pass.
            root.status()?.matches(Regex("[1-9]\\d*% / 100")) == true && root.row()!!.findViewById<ProgressBar>(R.id.downloadProgress).progress > 0
        }
        assertEquals("big.zip", root.row()!!.findViewById<TextView>(R.id.fileNameRow).text.toString())
        assertEquals(View.GONE, root.findViewById<View>(R.id.no_item_downloads).visibility)

        root.tap(R.id.pauseBtn)
        waitFor("paused") { root.status() == "Paused" && root.shows(R.id.resumeBtn) }

        root.tap(R.id.resumeBtn)
        waitFor("downloading again") { root.shows(R.id.pauseBtn) && root.status()!!.endsWith("% / 100") }
    }

    @Test
    fun failedDownloadRetriesStopAsksThenRemoves() {
        val root = downloadsScreen("missing.zip")
        val failed = "Please click on retry"
        waitFor("failed row") { root.status() == failed && root.shows(R.id.retryBtn) && root.shows(R.id.stopBtn) }
        // The error is shown after a single request, so a 404 stays final until the user retries.
        assertEquals("a 404 is not retried by itself", 1, hits.get())

        root.tap(R.id.retryBtn)
        // Retry makes exactly one more request, which fails the same way.
        waitFor("second request, failed again") { hits.get() == 2 && root.status() == failed }

        root.tap(R.id.stopBtn)
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Delete ?", shadowOf(ask).title.toString())
        // No leaves the failed row in place with its status unchanged.
        ask.getButton(BUTTON_NEGATIVE).performClick()
        TestSupport.idle()
        assertEquals(failed, root.status())

        root.tap(R.id.stopBtn)
        // A download started while asking is listed first; yes still deletes the failed one.
        start("big.zip")
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        waitFor("failed row removed") {
            // A single row with a percentage status means the failed row went and big.zip stayed.
            root.findViewById<RecyclerView>(R.id.recyclerViewDownloads).childCount == 1 && root.status()!!.endsWith("% / 100")
        }
        root.tap(R.id.stopBtn)
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        waitFor("row removed") { root.row() == null }
        // With the last row removed, the empty-list view returns.
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.no_item_downloads).visibility)
    }
}
