/*
 * Declares the view and presenter sides of the browser screen.
 */
package com.telnonix.downloadmanager.browsing

interface BrowserContract {

    interface IView {
        fun onLoadPage(formattedUrl: String)
    }

    interface IPresenter {
        fun onNewUrlEntered(url: String)
    }

}
