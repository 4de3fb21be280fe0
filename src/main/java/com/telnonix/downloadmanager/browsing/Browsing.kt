/*
 * Hosts an in-app browser that wraps the layout's web view in a WebViewBase, passes typed text
 * through BrowserPresenter, and reflects the browser's callbacks in search, stop/reload and
 * back/forward buttons. Each toggle button keeps its mode in its view tag as "on" or "off". Click
 * handlers read the tag, flip it and act, while page callbacks and text changes also rewrite the
 * tags so that the next click does the right thing. Typed text reaches the browser only through
 * the presenter, which calls back onLoadPage, and download requests from a page open a
 * DownloadSheet.
 */
package com.telnonix.downloadmanager.browsing

import android.app.Activity
import android.os.Bundle
import android.support.transition.ChangeBounds
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.ImageButton
import com.telnonix.downloadmanager.R
import com.telnonix.downloadmanager.browsing.downloadsheet.DownloadSheet
import com.telnonix.downloadmanager.util.ActionListener
import com.telnonix.downloadmanager.util.Disable
import com.telnonix.downloadmanager.util.Enable
import com.telnonix.downloadmanager.util.Gone
import com.telnonix.downloadmanager.util.HideKeyboard
import com.telnonix.downloadmanager.util.Invisible
import com.telnonix.downloadmanager.util.ShowKeyboard
import com.telnonix.downloadmanager.util.Visible
import com.telnonix.downloadmanager.util.animateViewWidth
import com.telnonix.downloadmanager.util.getCompatColor
import com.telnonix.downloadmanager.util.updateProgressSmoothly
import com.telnonix.gantavya.base.BaseFragment
import com.telnonix.gantavya.base.WebViewBase
import kotlinx.android.synthetic.main.fragment_browsing.*
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig

@Suppress("DEPRECATION")
class Browsing : BaseFragment(), BrowserContract.IView, WebViewBase.WebCallbackListener {

    // Made again for each new view, so a recreated view gets its own browser and listener.
    private lateinit var browser: WebViewBase
    /**
     * Created lazily on the first search, with this fragment receiving its onLoadPage calls.
     */
    private val presenter: BrowserPresenter by lazy { BrowserPresenter(this) }

    /**
     * Goes through requireView, so calling it while the fragment has no view throws a
     * NullPointerException.
     */
    override fun getFragmentToolbar(): Toolbar? = requireView().findViewById(R.id.toolbarBrowsing)

    override fun getFragmentLayout(): Int = R.layout.fragment_browsing

    // Support fragments of this library version have no requireView of their own.
    private fun requireView() = view!!

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The browser is set up here, once the view exists, because it wraps the layout's web view
        // and reports back to this fragment.
        browser = WebViewBase(requireView().findViewById(R.id.webViewMain), this)
        browser.load("https://Google.com")
        requireView().findViewById<EditText>(R.id.searchEditText).ActionListener(EditorInfo.IME_ACTION_SEARCH, getActivity()) {
            search()
        }
        requireView().findViewById<ImageButton>(R.id.searchClearBtn).setOnClickListener {
            // Tag "off" means the field has text, so a click empties it and swaps in the next
            // icon. Tag "on" means the field is already empty, so a click collapses the bar. The
            // text watcher below keeps this tag in step with typing.
            if (searchClearBtn.tag == "off") {
                searchClearBtn.tag = "on"
                onClearClick()
            } else if (searchClearBtn.tag == "on") {
                searchClearBtn.tag = "off"
                onCollapseClick()
            }
        }
        requireView().findViewById<ImageButton>(R.id.searchButton).setOnClickListener {
            // When the tag is "off" the bar is collapsed, so a click expands it. When the tag is
            // "on", a click runs the typed search and collapses the bar.
            if (searchButton.tag == "off") {
                searchButton.tag = "on"
                onSearchBarExpand()
            } else if (searchButton.tag == "on") {
                searchButton.tag = "off"
                searchAndCollapse()
            }
        }
        requireView().findViewById<ImageButton>(R.id.pageStopBtn).setOnClickListener {
            // switchStopPageProgressBtn sets this tag on every page start and stop: "off" while
            // loading (cross icon, a click stops) and "on" once stopped (refresh icon, a click
            // reloads).
            if (pageStopBtn.tag == "off") {
                pageStopBtn.tag = "on"
                onStopPage()
            } else if (pageStopBtn.tag == "on") {
                pageStopBtn.tag = "off"
                onReloadPage()
            }
        }
        requireView().findViewById<ImageButton>(R.id.prevPageBtn).setOnClickListener {
            browser.goBack()
        }
        requireView().findViewById<ImageButton>(R.id.nextPageBtn).setOnClickListener {
            browser.goNext()
        }
        requireView().findViewById<EditText>(R.id.searchEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(newFileName: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Keeps the clear button's tag matched to the field. For example, typing "a" sets
            // "off" and deleting back to empty sets "on". This also runs when onPageStarted or
            // onClearClick calls setText.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (searchEditText.text.toString().isNotEmpty()) {
                    searchClearBtn.tag = "off"
                } else {
                    searchClearBtn.tag = "on"
                }
            }
        })

        // Runs after every listener is set, on each onActivityCreated.
        showTutorial(activity)
    }

    /**
     * The presenter calls this with either a normalised URL or a search URL.
     */
    override fun onLoadPage(formattedUrl: String) {
        browser.load(formattedUrl)
    }

    /**
     * Puts the loading URL in the search field, and through the text watcher this also resets the
     * clear button's tag.
     */
    override fun onPageStarted(url: String?, hasNextPage: Boolean, hasPrevPage: Boolean) {
        switchStopPageProgressBtn(true)
        searchEditText.setText(url)
        pageProgress.Visible()
        pageNavigationButtonsVisibility(hasNextPage, hasPrevPage)
    }

    override fun onPageStoped(hasNextPage: Boolean, hasPrevPage: Boolean) {
        switchStopPageProgressBtn(false)
        Invisible(pageProgress)
        pageNavigationButtonsVisibility(hasNextPage, hasPrevPage)
    }

    override fun onProgressUpdate(progress: Int) {
        pageProgress.updateProgressSmoothly(progress)
    }

    /**
     * The file name is guessed from the URL, content disposition and MIME type before the sheet is
     * shown as a child fragment.
     */
    override fun onDownloadStart(url: String, mimeType: String, contentLength: Long, disposition: String) {
        val fileName = URLUtil.guessFileName(url, disposition, mimeType)
        val dialog = DownloadSheet.newInstance(url, mimeType, contentLength, fileName)
        dialog.show(childFragmentManager, "")
    }

    /**
     * The listener is removed before super tears the view down, and a new browser is made for the
     * next view.
     */
    override fun onDestroyView() {
        browser.removeListener()
        super.onDestroyView()
    }

    private fun pageNavigationButtonsVisibility(hasNextPage: Boolean, hasPrevPage: Boolean) {
        if (hasNextPage) {
            nextPageBtn.Enable()
        } else {
            nextPageBtn.Disable()
        }
        if (hasPrevPage) {
            prevPageBtn.Enable()
        } else {
            prevPageBtn.Disable()
        }
    }


    private fun search() = presenter.onNewUrlEntered(searchEditText.text.toString())

    /**
     * When showCross is true the button goes into stop mode with tag "off"; when false it goes
     * into reload mode with tag "on", matching the click handler in onActivityCreated.
     */
    private fun switchStopPageProgressBtn(showCross: Boolean) {
        if (showCross) {
            pageStopBtn.setImageResource(R.drawable.ic_cross_btn)
            pageStopBtn.tag = "off"
        } else {
            pageStopBtn.setImageResource(R.drawable.ic_refresh_btn)
            pageStopBtn.tag = "on"
        }
    }

    /**
     * Page actions are removed first so the field can grow to full width; the clear button and
     * keyboard appear only when the animation ends.
     */
    private fun onSearchBarExpand() {
        val text = searchEditText
        hidePageActions()
        text.Visible()
        text.animateViewWidth(ChangeBounds(), ViewGroup.LayoutParams.MATCH_PARENT, actionOnAnimationEnd = {
            searchClearBtn.Visible()
            text.ShowKeyboard(activity)
        })
    }

    private fun onSearchBarCollapse() {
        val text = searchEditText
        Invisible(searchClearBtn)
        showPageActions()
        // Page actions come back at once, while the field shrinks to width 32 and is hidden,
        // together with the keyboard, only after the animation finishes.
        text.animateViewWidth(ChangeBounds(), 32, actionOnAnimationEnd = {
            Invisible(text)
            text.HideKeyboard(activity)
        })
    }

    /**
     * The search runs before the collapse, while the field still holds the typed text.
     */
    private fun searchAndCollapse() {
        search()
        onSearchBarCollapse()
    }

    /**
     * setText("") fires the text watcher, which sets the clear button's tag to "on", so the next
     * click on it collapses the bar.
     */
    private fun onClearClick() {
        searchEditText.setText("")
        searchClearBtn.setImageResource(R.drawable.ic_next_btn)
    }

    /**
     * Resets the search button's tag to "off" so its next click expands the bar again, and
     * restores the clear button's cross icon.
     */
    private fun onCollapseClick() {
        onSearchBarCollapse()
        searchClearBtn.setImageResource(R.drawable.ic_cross_btn)
        searchButton.tag = "off"
    }

    private fun onStopPage() {
        browser.stop()
    }

    /**
     * Reloading re-submits the search field's text through the presenter; onPageStarted had set
     * that text to the page's URL.
     */
    private fun onReloadPage() = search()

    private fun hidePageActions() {
        prevPageBtn.Gone()
        pageProgress.Gone()
        nextPageBtn.Gone()
    }

    private fun showPageActions() {
        prevPageBtn.Visible()
        nextPageBtn.Visible()
        // The progress bar is shown only if a load is still running, since it was taken away while
        // the bar was expanded.
        if (browser.isLoading())
            pageProgress.Visible()
        else
            Invisible(pageProgress)
    }

    /**
     * Chains four hints on the toolbar buttons, shown in the order they are added, under the
     * sequence id "t2", with a delay of 500 and the accent color for the dismiss text.
     */
    private fun showTutorial(activity: Activity) {
        val config = ShowcaseConfig()
        config.delay = 500
        config.dismissTextColor = getCompatColor(activity, R.color.colorAccent)
        MaterialShowcaseSequence(activity, "t" + 2).apply {
            setConfig(config)
            addSequenceItem(searchButton,
                    "Click this to enter website name and then search for site",
                    "GOT IT")

            addSequenceItem(pageStopBtn,
                    "Click this to stop loading current page or reload current page, you can also see page progress here",
                    "GOT IT")

            addSequenceItem(nextPageBtn,
                    "Click this to go to next page if available",
                    "GOT IT")

            addSequenceItem(prevPageBtn,
                    "Click this to go to previous page if available",
                    "GOT IT")
            start()
        }
    }

}
