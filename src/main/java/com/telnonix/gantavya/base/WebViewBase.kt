/*
 * Wraps a WebView, enabling JavaScript and installing its own page client, progress client and
 * download listener. These forward page start, page finish, progress and download events to an
 * optional WebCallbackListener. Page start and finish also toggle the flag read by isLoading().
 * After removeListener(), every callback becomes a no-op.
 */
package com.telnonix.gantavya.base

import android.graphics.Bitmap
import android.webkit.DownloadListener
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

class WebViewBase(private val webViewMain: WebView, private var listener: WebCallbackListener?) : DownloadListener {

    init {
        webViewMain.settings.javaScriptEnabled = true
        webViewMain.webViewClient = MainWebClient()
        webViewMain.webChromeClient = MainChromeClient()
        webViewMain.setDownloadListener(this)
    }

    interface WebCallbackListener {
        fun onPageStarted(url: String?, hasNextPage: Boolean, hasPrevPage: Boolean)
        fun onPageStoped(hasNextPage: Boolean, hasPrevPage: Boolean)
        fun onDownloadStart(url: String,  mimeType: String, contentLength: Long,disposition:String)
        fun onProgressUpdate(progress: Int)
    }

    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?,
                                 mimetype: String?, contentLength: Long) {
        // The non-null assertions throw if the WebView passes a null url, mime type or content
        // disposition.
        listener?.onDownloadStart(url!!, mimetype!!, contentLength,contentDisposition!!)
    }

    fun removeListener() {
        listener = null
    }

    private inner class MainWebClient : WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            isLoading = true
            // Arguments go forward first, then back, matching hasNextPage and hasPrevPage.
            listener?.onPageStarted(url, webViewMain.canGoForward(), webViewMain.canGoBack())
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            isLoading = false
            listener?.onPageStoped(webViewMain.canGoForward(), webViewMain.canGoBack())
        }
    }

    private inner class MainChromeClient : WebChromeClient() {

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            listener?.onProgressUpdate(newProgress)
        }
    }

    /**
     * Written only by MainWebClient: true from page start until page finish.
     */
    private var isLoading: Boolean = false

    fun load(pageToOpen: String) {
        webViewMain.loadUrl(pageToOpen)
    }

    fun stop() {
        webViewMain.stopLoading()
    }

    /**
     * Does nothing without back history; goNext likewise needs forward history.
     */
    fun goBack() {
        if (webViewMain.canGoBack()) {
            webViewMain.goBack()
        }
    }

    fun goNext() {
        if (webViewMain.canGoForward()) {
            webViewMain.goForward()
        }
    }

    fun isLoading(): Boolean {
        return isLoading
    }

}
