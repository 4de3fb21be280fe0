/*
 * Shows the download list in a RecyclerView and keeps it in step with a DownloadsPresenter built
 * on a DatabaseManager. The fragment keeps its own copy of the rows in currentDownloads, filled
 * from the presenter in onCreate and refilled in onRefreshList. The adapter reads that same list
 * by index, so each update changes the list first and then notifies the RecyclerView. Each row
 * picks its buttons and progress bar from the item's Fetch status. Button taps post pause, resume,
 * retry or stop events with the item's file id on BusStation.bus rather than calling the
 * presenter.
 */
package com.telnonix.downloadmanager.downloadings

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.telnonix.downloadmanager.R
import com.telnonix.downloadmanager.data.DatabaseManager
import com.telnonix.downloadmanager.ottoevents.BusStation
import com.telnonix.downloadmanager.ottoevents.PauseDownloadEvent
import com.telnonix.downloadmanager.ottoevents.ResumeDownloadEvent
import com.telnonix.downloadmanager.ottoevents.RetryDownloadEvent
import com.telnonix.downloadmanager.ottoevents.StopDownloadEvent
import com.telnonix.downloadmanager.util.Downloadable
import com.telnonix.downloadmanager.util.Gone
import com.telnonix.downloadmanager.util.Invisible
import com.telnonix.downloadmanager.util.L
import com.telnonix.downloadmanager.util.Visible
import com.telnonix.downloadmanager.util.changeFileLogoWithBackground
import com.telnonix.downloadmanager.util.setupNoItemLayout
import com.telnonix.downloadmanager.util.updateInsert
import com.telnonix.downloadmanager.util.updateProgressSmoothly
import com.telnonix.gantavya.base.BaseFragment
import com.tonyodev.fetch.Fetch

import org.jetbrains.anko.alert
import org.jetbrains.anko.noButton
import org.jetbrains.anko.yesButton

class DownloadsFragment : BaseFragment(), DownloadsContract.IView {

    /**
     * Built on first access, which is the getDownloadsList call in onCreate; it needs the fragment
     * attached to an activity, because activity!! throws otherwise.
     */
    private val presenter: DownloadsPresenter by lazy {
        DownloadsPresenter(DatabaseManager(activity!!), this)
    }

    override fun getFragmentToolbar(): Toolbar? =
            view!!.findViewById<Toolbar>(R.id.toolbarDownloadings)

    override fun getFragmentLayout(): Int = R.layout.fragment_downloadings

    /**
     * Backing list for the adapter; being a val it is only changed in place, and the adapter reads
     * it on every count and bind, so no copy is ever handed over.
     */
    val currentDownloads = mutableListOf<Downloadable>()

    override fun onStart() {
        super.onStart()
        presenter.fragmentStarted()
    }

    /**
     * Loads the rows before any view exists, so the adapter created later in onActivityCreated
     * already has its data.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentDownloads.addAll(presenter.getDownloadsList())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupNoItemLayout(activity,
                view!!.findViewById<View>(R.id.no_item_downloads),
                R.drawable.ic_no_downloads_icon,
                "THERE IS NOT ANY DOWNLOAD",
                "Start downloading now by Browsing")

        // The adapter is attached only here; the IView callbacks below reach it through view!!, so
        // they need the fragment's view to exist or they throw.
        view!!.findViewById<RecyclerView>(R.id.recyclerViewDownloads).apply {
            adapter = DownloadingAdapter()
            layoutManager = LinearLayoutManager(activity)
        }
        checkForNoItem()
    }

    /**
     * position must be a valid index into currentDownloads or the set throws; all rows are
     * redrawn, not only the changed one.
     */
    override fun onUpdateDownloadItem(position: Int, item: Downloadable) {
        currentDownloads[position] = item
        view!!.findViewById<RecyclerView>(R.id.recyclerViewDownloads).adapter.notifyDataSetChanged()
        checkForNoItem()
    }

    override fun onNewDownloadStarted(newDownload: Downloadable) {
        currentDownloads.add(newDownload)

        // The new item sits at the last index, and it is the one row that changes.
        view!!.findViewById<RecyclerView>(R.id.recyclerViewDownloads).updateInsert(currentDownloads.size - 1, 1)

        checkForNoItem()
    }

    /**
     * Shows the placeholder prepared in onActivityCreated when the list is empty and hides it
     * otherwise; each callback that changes currentDownloads ends with this call.
     */
    private fun checkForNoItem() {
        if (currentDownloads.size == 0) {
            view!!.findViewById<View>(R.id.no_item_downloads).Visible()
        } else {
            view!!.findViewById<View>(R.id.no_item_downloads).Gone()
        }
    }

    override fun onRefreshList() {
        // Clearing and refilling keeps the same list instance the adapter reads, so one full
        // notify is enough to show the new contents.
        currentDownloads.clear()
        currentDownloads.addAll(presenter.getDownloadsList())
        view!!.findViewById<RecyclerView>(R.id.recyclerViewDownloads).adapter.notifyDataSetChanged()
        checkForNoItem()
    }

    /**
     * Paired with onStart, so the presenter hears of each start and each stop of the fragment.
     */
    override fun onStop() {
        super.onStop()
        presenter.fragmentStoped()
    }

    /**
     * Holds no data of its own; row count and every bind read the fragment's currentDownloads
     * directly.
     */
    private inner class DownloadingAdapter : RecyclerView.Adapter<DownloadingAdapter.DownloadingHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): DownloadingAdapter.DownloadingHolder {
            return DownloadingHolder(LayoutInflater.from(parent?.context).inflate(R.layout.downloading_row, parent, false))
        }

        override fun getItemCount(): Int {
            return currentDownloads.count()
        }

        override fun onBindViewHolder(holder: DownloadingAdapter.DownloadingHolder?, position: Int) {

            holder!!.run {
                fileName.text = currentDownloads[position].fileInfo.fileName
                // Default text, e.g. progress 42 gives "42% / 100"; the queued, paused and error
                // branches below overwrite it.
                status.text = "${currentDownloads[position].downloadProgress}% / 100"

                progress.updateProgressSmoothly(currentDownloads[position].downloadProgress)

                logo.changeFileLogoWithBackground(currentDownloads[position].fileInfo.fileType)

                // Each branch sets all four buttons and both bars because holders are reused
                // across rows; a status with no branch keeps whatever its holder showed last.
                when (currentDownloads[position].downloadStatus) {
                    // waiting to start
                    Fetch.STATUS_QUEUED -> {
                        listOf(resumeBtn, retryBtn, pauseBtn, stopBtn).forEach {
                            Invisible(it)
                        }
                        // A queued item has no progress yet, so the spinner replaces the
                        // percentage bar.
                        indeterminateProgressBar(holder, true)
                        status.text = "Waiting"
                    }
                    // downloading
                    Fetch.STATUS_DOWNLOADING -> {
                        listOf(resumeBtn, retryBtn).forEach {
                            Invisible(it)
                        }
                        listOf(pauseBtn, stopBtn).forEach {
                            it.Visible()
                        }
                        indeterminateProgressBar(holder, false)
                    }
                    // paused
                    Fetch.STATUS_PAUSED -> {
                        listOf(pauseBtn, retryBtn, stopBtn).forEach {
                            Invisible(it)
                        }
                        listOf(resumeBtn).forEach {
                            it.Visible()
                        }
                        indeterminateProgressBar(holder, false)
                        status.text = "Paused"

                    }
                    // no controls shown
                    Fetch.STATUS_DONE -> {
                        listOf(resumeBtn, retryBtn, pauseBtn, stopBtn).forEach {
                            Invisible(it)
                        }
                        indeterminateProgressBar(holder, false)
                    }
                    // failed, retry offered
                    Fetch.STATUS_ERROR -> {
                        listOf(resumeBtn, pauseBtn).forEach {
                            Invisible(it)
                        }
                        listOf(retryBtn, stopBtn).forEach {
                            it.Visible()
                        }
                        indeterminateProgressBar(holder, false)
                        status.text = "Please click on retry"
                    }
                }
            }
        }

        /**
         * Shows exactly one of the two bars: true shows the spinner, false shows the percentage
         * bar.
         */
        private fun indeterminateProgressBar(holder: DownloadingHolder, indeterminate: Boolean) {
            if (indeterminate) {
                Invisible(holder.progress)
                holder.progressIndeterminate.Visible()
            } else {
                Invisible(holder.progressIndeterminate)
                holder.progress.Visible()
            }
        }

        /**
         * One holder per row: it finds the row's views once and is the single click listener for
         * all four buttons, telling them apart by view id.
         */
        inner class DownloadingHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
            override fun onClick(v: View?) {
                when (v?.id) {
                    R.id.resumeBtn -> {
                        // adapterPosition is NO_POSITION while the row is being removed or laid
                        // out; the tap is then dropped so currentDownloads is never indexed with
                        // it.
                        if (RecyclerView.NO_POSITION != adapterPosition) {
                            L(adapterPosition.toString())
                            BusStation.bus.post(ResumeDownloadEvent(currentDownloads[adapterPosition].fileInfo.fileId))
                        }
                    }
                    R.id.pauseBtn -> {
                        if (RecyclerView.NO_POSITION != adapterPosition) {
                            L(adapterPosition.toString())
                            // Hides the controls at once so they can't be tapped again; the next
                            // bind sets them anew from the item's status.
                            Invisible(pauseBtn)
                            Invisible(stopBtn)
                            BusStation.bus.post(PauseDownloadEvent(currentDownloads[adapterPosition].fileInfo.fileId))
                        }
                    }
                    R.id.stopBtn -> {
                        if (RecyclerView.NO_POSITION != adapterPosition) {
                            L(adapterPosition.toString())
                            // Taken when the dialog opens, so yes stops the download asked about
                            // even if the list changes in between.
                            val fileId = currentDownloads[adapterPosition].fileInfo.fileId
                            // Shown through the hosting activity; the no button does nothing, so
                            // only yes posts the stop event.
                            activity.alert("do you want to delete running download", "Delete ?") {
                                yesButton {
                                    BusStation.bus.post(StopDownloadEvent(fileId))
                                }
                                noButton { }
                            }.show()
                        }
                    }
                    R.id.retryBtn -> {
                        if (RecyclerView.NO_POSITION != adapterPosition) {
                            L(adapterPosition.toString())
                            BusStation.bus.post(RetryDownloadEvent(currentDownloads[adapterPosition].fileInfo.fileId))
                        }
                    }
                }
            }

            val status = itemView.findViewById<TextView>(R.id.downloadingStatusTextRow)
            val logo = itemView.findViewById<ImageView>(R.id.fileTypeLogoRow)
            val retryBtn = itemView.findViewById<ImageButton>(R.id.retryBtn)
            val resumeBtn = itemView.findViewById<ImageButton>(R.id.resumeBtn)
            val pauseBtn = itemView.findViewById<ImageButton>(R.id.pauseBtn)
            val stopBtn = itemView.findViewById<ImageButton>(R.id.stopBtn)
            val fileName = itemView.findViewById<TextView>(R.id.fileNameRow)
            val progress = itemView.findViewById<ProgressBar>(R.id.downloadProgress)
            val progressIndeterminate = itemView.findViewById<ProgressBar>(R.id.indeterminateProgress)

            /**
             * Runs after the view fields above are found, since Kotlin runs property initialisers
             * and init blocks in order, so none of the buttons is unset here.
             */
            init {
                listOf(resumeBtn, retryBtn, pauseBtn, stopBtn).forEach {
                    it.setOnClickListener(this)
                }
            }
        }
    }
}
