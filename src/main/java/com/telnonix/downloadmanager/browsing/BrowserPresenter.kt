/*
 * Turns typed text into a URL for the view: a valid web address loads directly, and anything else
 * becomes a Google search.
 */
package com.telnonix.downloadmanager.browsing

import android.net.Uri
import android.util.Patterns
import android.webkit.URLUtil

class BrowserPresenter(private val view: BrowserContract.IView) : BrowserContract.IPresenter {

    override fun onNewUrlEntered(url: String) {
        var formattedUrl = url
        if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url))
            formattedUrl = "http://$url"
        if (Patterns.WEB_URL.matcher(formattedUrl).matches())
            view.onLoadPage(formattedUrl)
        else
            view.onLoadPage("https://www.google.com/search?q=" + Uri.encode(url))
    }

}
