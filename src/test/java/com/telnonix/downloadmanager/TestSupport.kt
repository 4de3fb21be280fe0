package com.telnonix.downloadmanager

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import com.sun.net.httpserver.HttpServer
import com.telnonix.downloadmanager.container.ContainerActivity
import com.telnonix.downloadmanager.downloadings.service.DownloadService
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.InetSocketAddress

/** Steps the tests share: the host's part of starting the app and its services, and waiting. */
object TestSupport {

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun startApp(): ActivityController<ContainerActivity> {
        // Granted before the activity is built, so the app starts with storage access already
        // given.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val controller = Robolectric.buildActivity(ContainerActivity::class.java).setup()
        idle()
        return controller
    }

    /**
     * Runs only tasks due now; delayed ones need idleFor.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lays [list] out on a 480 x 800 screen and gives the rows it shows. */
    fun rows(list: RecyclerView): List<View> {
        // Children are created only by measure and layout. Rows past 800 px are never created, so
        // a long list gives only its first rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Runs the main looper until [done] holds, while the download threads work. */
    fun waitFor(what: String, done: () -> Boolean) {
        // There is a 15 s deadline. The 20 ms sleep gives the download threads time, and idle()
        // runs what they post to the main thread.
        val end = System.currentTimeMillis() + 15000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            idle()
            Thread.sleep(20)
        }
    }

    /** Creates the DownloadService the app last asked for, as Android would. */
    fun startRequestedDownloadService(): DownloadService {
        var intent: Intent? = shadowOf(app).nextStartedService
        // Started-service intents are taken in start order. Other services, such as
        // WifiConnectedService, are dropped until the first DownloadService intent.
        while (intent != null && intent.component?.className != DownloadService::class.java.name) {
            intent = shadowOf(app).nextStartedService
        }
        if (intent == null) fail("the app started no DownloadService")
        // Robolectric creates no service by itself; this runs onCreate, then onStartCommand with
        // start id 1.
        val service = Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1).get()
        idle()
        return service
    }

    /** A loopback HTTP server that serves [body] at /[name]; a null body answers 404. */
    fun serve(name: String, body: ByteArray?): HttpServer {
        // Port 0 lets the system pick a free port, and url() reads it back.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/$name") { exchange ->
            if (body == null) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1)
            } else {
                // A positive length fixes Content-Length to the body size, so the response is not
                // chunked.
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        server.start()
        return server
    }

    fun HttpServer.url(name: String) = "http://127.0.0.1:${address.port}/$name"
}
