/*
 * Drives the Browsing fragment inside the running app, opened by Home's addNewHome button. It
 * covers the address bar and the WebView callbacks that set the bar, the progress, the stop-reload
 * button and the back and forward buttons. It also checks that those callbacks still reach a view
 * made anew after detach and attach.
 */
package com.telnonix.downloadmanager.browsing

import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.*
import com.telnonix.downloadmanager.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BrowsingTest {

    private fun openBrowsing(): View {
        val root = TestSupport.startApp().get().window.decorView
        root.findViewById<View>(R.id.addNewHome).performClick()
        TestSupport.idle()
        return root
    }

    /**
     * Idles after the click so any work the click posts to the main looper has run before the test
     * reads the screen.
     */
    private fun View.click(id: Int) = findViewById<View>(id).performClick().also { TestSupport.idle() }

    @Test
    fun addressBarLoadsWebAddressesAndSearchesOtherText() {
        val root = openBrowsing()
        val web = root.findViewById<WebView>(R.id.webViewMain)
        val text = root.findViewById<EditText>(R.id.searchEditText)

        root.click(R.id.searchButton)
        assertEquals(View.VISIBLE, text.visibility)
        text.setText("example.com/page")
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("http://example.com/page", shadowOf(web).lastLoadedUrl)

        text.setText("free music")
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("https://www.google.com/search?q=free%20music", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun pageStateDrivesStopReloadNavigationAndProgress() {
        val root = openBrowsing()
        val web = root.findViewById<WebView>(R.id.webViewMain)
        val sw = shadowOf(web)
        val progress = root.findViewById<ProgressBar>(R.id.pageProgress)
        val (stop, back, next) = listOf(R.id.pageStopBtn, R.id.prevPageBtn, R.id.nextPageBtn).map { root.findViewById<View>(it) }
        // Two history entries with b.test current: going back is possible, going forward is not.
        sw.pushEntryToHistory("http://a.test/")
        sw.pushEntryToHistory("http://b.test/")

        sw.webViewClient.onPageStarted(web, "http://b.test/", null)
        assertEquals("http://b.test/", root.findViewById<EditText>(R.id.searchEditText).text.toString())
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(listOf(true, false), listOf(back.isEnabled, next.isEnabled))
        sw.webChromeClient.onProgressChanged(web, 60)
        // Lets the main looper run for a second so any posted or delayed update to the bar has run
        // before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(60, progress.progress)
        root.click(R.id.pageStopBtn)
        // While a page loads, the button stops it; lastLoadedUrl is still the page the fragment
        // loaded first.
        assertEquals("stop does not reload", "https://Google.com", sw.lastLoadedUrl)

        sw.webViewClient.onPageFinished(web, "http://b.test/")
        // Once the page finishes, the bar hides and the same button reloads the page.
        assertEquals(View.INVISIBLE, progress.visibility)
        stop.performClick()
        assertEquals("reload", "http://b.test/", sw.lastLoadedUrl)

        back.performClick()
        sw.webViewClient.onPageStarted(web, "http://a.test/", null)
        // The buttons follow the history each time a page starts.
        assertEquals(listOf(false, true), listOf(back.isEnabled, next.isEnabled))
        next.performClick()
        // Back and next call goBack and goForward once each.
        assertEquals(1 to 1, sw.goBackInvocations to sw.goForwardInvocations)
    }

    @Test
    fun aRecreatedViewGetsItsPageCallbacks() {
        val activity = TestSupport.startApp().get()
        activity.window.decorView.click(R.id.addNewHome)
        val fragments = activity.supportFragmentManager
        val page = fragments.findFragmentById(R.id.container)
        // Detaching and attaching destroys the fragment's view and builds a new one with a new
        // WebView, whose clients must be set again for the bar to follow the page.
        fragments.beginTransaction().detach(page).commitNow()
        fragments.beginTransaction().attach(page).commitNow()
        val web = page.view!!.findViewById<WebView>(R.id.webViewMain)
        shadowOf(web).webViewClient.onPageStarted(web, "http://b.test/", null)
        assertEquals("http://b.test/", page.view!!.findViewById<EditText>(R.id.searchEditText).text.toString())
    }
}
