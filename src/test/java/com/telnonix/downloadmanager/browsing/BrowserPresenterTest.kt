package com.telnonix.downloadmanager.browsing

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowserPresenterTest {

    @Test
    fun webAddressesLoadAndOtherTextIsSearched() {
        val loaded = mutableListOf<String>()
        val presenter = BrowserPresenter(object : BrowserContract.IView {
            override fun onLoadPage(formattedUrl: String) {
                loaded.add(formattedUrl)
            }
        })
        presenter.onNewUrlEntered("example.com/page")
        presenter.onNewUrlEntered("https://example.com/a?b=c")
        presenter.onNewUrlEntered("free music downloads")
        assertEquals(listOf(
                "http://example.com/page",
                "https://example.com/a?b=c",
                "https://www.google.com/search?q=free%20music%20downloads"), loaded)
    }
}
