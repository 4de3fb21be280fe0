/*
 * Implements the home screen fragment, which shows a horizontal list of time-scheduled downloads,
 * pie charts of internal and external storage, and four navigation buttons. The presenter loads
 * schedules and calls back onTimeSchedulesGet, which replaces the shared timeSchedules list that
 * the inner adapter reads directly. That reload is triggered when the view is created, when the
 * fragment is shown again, on each RefreshLists bus event and after a reschedule. Navigation
 * clicks go to the hosting activity through HomeClicks, which is set in onAttach and cleared in
 * onDetach.
 */
package com.telnonix.downloadmanager.home

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.telnonix.downloadmanager.R
import com.telnonix.downloadmanager.base.Scheduler
import com.telnonix.downloadmanager.base.TimeAndDatePicker
import com.telnonix.downloadmanager.browsing.Browsing
import com.telnonix.downloadmanager.data.DatabaseManager
import com.telnonix.downloadmanager.downloadings.DownloadsFragment
import com.telnonix.downloadmanager.files.Files
import com.telnonix.downloadmanager.ottoevents.BusStation
import com.telnonix.downloadmanager.ottoevents.RefreshLists
import com.telnonix.downloadmanager.schedules.Schedules
import com.telnonix.downloadmanager.util.FileInfo
import com.telnonix.downloadmanager.util.TimeSchedules
import com.telnonix.downloadmanager.util.Gone
import com.telnonix.downloadmanager.util.Visible
import com.telnonix.downloadmanager.util.getCompatColor
import com.telnonix.downloadmanager.util.formatSize
import com.telnonix.downloadmanager.util.setupNoItemLayout
import com.telnonix.downloadmanager.util.createMemoryChart
import com.telnonix.downloadmanager.util.getTimeWithAM_PM
import com.telnonix.downloadmanager.util.changeFileLogoWithBackground
import com.telnonix.downloadmanager.util.getTotalInternalMemorySize
import com.telnonix.downloadmanager.util.getAvailableInternalMemorySize
import com.telnonix.downloadmanager.util.externalMemoryAvailable
import com.telnonix.downloadmanager.util.getTotalExternalMemorySize
import com.telnonix.downloadmanager.util.getAvailableExternalMemorySize
import com.telnonix.gantavya.base.BaseFragment
import com.github.mikephil.charting.charts.PieChart
import com.squareup.otto.Subscribe
import org.jetbrains.anko.selector
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig

class Home : BaseFragment(), HomeContract.IView, View.OnClickListener {

    /**
     * Built on first use, which is the getTimeSchedules call in onViewCreated, after the fragment
     * is attached and activity is available to the DatabaseManager and Scheduler constructors.
     */
    val presenter: HomePresenter by lazy {
        HomePresenter(
                this,
                DatabaseManager(activity),
                Scheduler(activity)
        )
    }

    override fun getFragmentToolbar(): Toolbar? {
        return view.findViewById(R.id.toolbarHome)
    }

    override fun getFragmentLayout(): Int = R.layout.fragment_home

    /**
     * Backing list for the adapter, which reads it without copying, so it is only replaced inside
     * onTimeSchedulesGet, which then calls notifyDataSetChanged.
     */
    val timeSchedules: MutableList<TimeSchedules> = mutableListOf()

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter is installed before the first getTimeSchedules call, because
        // onTimeSchedulesGet dereferences it with !!.
        getView().findViewById<RecyclerView>(R.id.homeTimeSchedules).adapter = HomeTimeSchedulesListAdapter()
        getView().findViewById<RecyclerView>(R.id.homeTimeSchedules).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)

        presenter.getTimeSchedules()

        //Register Bus Service
        BusStation.bus.register(this)
    }

    override fun onDestroyView() {
        //Unregister Bus Service
        BusStation.bus.unregister(this)
        super.onDestroyView()
    }

    /**
     * Click listeners, the empty placeholder, the charts and the tutorial are set up here, after
     * the view already exists.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        //Setup Click Listener
        listOf(
                view.findViewById<ImageButton>(R.id.schedulesHome),
                view.findViewById<ImageButton>(R.id.downloadsHome),
                view.findViewById<ImageButton>(R.id.filesHome),
                view.findViewById<ImageButton>(R.id.addNewHome))
                .forEach {
                    it.setOnClickListener(this)
                }

        // The placeholder's visibility is not decided here; onTimeSchedulesGet toggles it against
        // the RecyclerView on every reload.
        setupNoItemLayout(
                activity,
                view.findViewById(R.id.no_item_time_home),
                R.drawable.ic_no_time_schedules_icon,
                "There is not any scheduled items to show",
                "Start scheduling now by just press on + icon or click on Browsing menu from drawer"
        )

        // Memory StatisticsStorage Chart
        createMemoryChart(
                view.findViewById<PieChart>(R.id.phoneMemoryChart),
                getTotalInternalMemorySize(),
                getAvailableInternalMemorySize(),
                getCompatColor(activity, R.color.phoneMemoryTransparent),
                getCompatColor(activity, R.color.phoneMemory)
        )

        // If Available
        if (externalMemoryAvailable()) {
            // The external chart is drawn only when external memory is reported available;
            // otherwise its whole card is hidden, not left empty.
            createMemoryChart(
                    view.findViewById<PieChart>(R.id.cardMemoryChart),
                    getTotalExternalMemorySize(),
                    getAvailableExternalMemorySize(),
                    getCompatColor(activity, R.color.memoryCardMemoryTransparent),
                    getCompatColor(activity, R.color.memoryCardMemory)
            )
        } else view.findViewById<CardView>(R.id.memoryCardStorageCard).Gone()

        showTutorial(activity)
    }

    /**
     * Clears before adding, so each call replaces the list rather than appending to it. For
     * example, three schedules give a visible list with itemCount 3 and a hidden placeholder. An
     * empty list hides the RecyclerView and shows the placeholder instead.
     */
    override fun onTimeSchedulesGet(list: List<TimeSchedules>) {

        timeSchedules.clear()

        //Make No items visible
        if (list.isEmpty()) {
            view.findViewById<RecyclerView>(R.id.homeTimeSchedules).Gone()
            view.findViewById<View>(R.id.no_item_time_home).Visible()
        } else {
            view.findViewById<RecyclerView>(R.id.homeTimeSchedules).Visible()
            view.findViewById<View>(R.id.no_item_time_home).Gone()
        }

        timeSchedules.addAll(list)

        view.findViewById<RecyclerView>(R.id.homeTimeSchedules).adapter!!.notifyDataSetChanged()
    }

    override fun onOpenRescheduleTime(fileInfo: FileInfo) {

        // The picker callback receives time and date and first writes them through a fresh
        // Scheduler. It then reloads, so the row shows the new time.
        val dateTimePicker = TimeAndDatePicker(childFragmentManager) { time, date ->
            val scheduler = Scheduler(activity)
            scheduler.updateScheduleTimeDate(fileInfo, date, time)

            presenter.getTimeSchedules()
        }
        dateTimePicker.showPickers()
    }

    // Other screens are shown over a hidden Home, so the schedules they change are reloaded here
    // when Home is shown again.
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) presenter.getTimeSchedules()
    }

    @Subscribe
    fun onRefreshFromDownloadService(event: RefreshLists) {
        // The event's contents are ignored; any RefreshLists post reloads the whole schedule list.
        presenter.getTimeSchedules()
    }

    // Click Events of Main Buttons like schedule,download etc
    override fun onClick(v: View?) {
        // Each click creates a new fragment instance, so returning to a screen never reuses a
        // previous one.
        val frg: BaseFragment = when (v?.id) {
            R.id.schedulesHome -> Schedules()
            R.id.downloadsHome -> DownloadsFragment()
            R.id.filesHome -> Files()
            R.id.addNewHome -> Browsing()
            else -> Home()
        }

        // Browsing is routed through its own callback rather than handed over as a fragment.
        if (frg is Browsing) {
            // listener is null when the activity does not implement HomeClicks, and the click then
            // does nothing.
            listener?.addBrowsingFragmentFromHome()
        } else listener?.onButtonClickFromHome(frg)

    }

    // Handle TimeDate Schedules List
    inner class HomeTimeSchedulesListAdapter :
            RecyclerView.Adapter<HomeTimeSchedulesListAdapter.HomeScheduleListHolder>() {

        override fun getItemCount(): Int = timeSchedules.size

        override fun onBindViewHolder(holder: HomeScheduleListHolder, position: Int) {
            timeSchedules[position].let {
                val hourMinute = getTimeWithAM_PM(it.timeInfo)
                // month is shown with 1 added, so a stored month of 0 prints as 1. The line reads
                // day/month/year.
                val date = "${it.dateInfo?.date}/${it.dateInfo?.month?.plus(1)}/${it.dateInfo?.year}"
                val content = "$hourMinute\n$date"
                val spannable = SpannableString(content)
                // The white colour covers only the time text, from 0 to hourMinute.length. For
                // example, an 8-character time gets white on characters 0 to 7.
                spannable.setSpan(ForegroundColorSpan(Color.WHITE), 0, hourMinute.length, 0)
                // The 0.6 size span starts right after the time, so it covers the newline and the
                // whole date line.
                spannable.setSpan(RelativeSizeSpan(0.6f), hourMinute.length, content.length, 0)

                holder.timeDate.text = spannable



                //Logo
                val layoutColor = holder.logo.changeFileLogoWithBackground(it.fileInfo.fileType)




                //set layout color
                holder.topLayout.setBackgroundColor(
                        ResourcesCompat.getColor(resources, layoutColor, null))
                // The raw fileSize is shown through formatSize rather than as a plain number.
                holder.size.text = it.fileInfo.fileSize.formatSize()
                holder.name.text = it.fileInfo.fileName

            }
        }

        /**
         * attachToRoot is false because RecyclerView adds the row itself; passing parent still
         * applies its layout params.
         */
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): HomeScheduleListHolder {
            val v = LayoutInflater.from(parent?.context)
                    .inflate(R.layout.home_shedules_row, parent, false)

            return HomeScheduleListHolder(v)
        }

        /**
         * Looks up each row view once when the holder is created, and wires the edit button once
         * in init. The button reads adapterPosition at click time, not the position it was bound
         * with, so a recycled holder acts on the row it currently shows. The chosen option is
         * forwarded to the presenter as download now, reschedule or remove.
         */
        inner class HomeScheduleListHolder(view: View) : RecyclerView.ViewHolder(view) {
            val topLayout: ConstraintLayout = view.findViewById(R.id.topBackHomeTimes)
            val timeDate: TextView = view.findViewById(R.id.timeHomeTimes)
            val logo: ImageView = view.findViewById(R.id.iconHomeTimes)
            val size: TextView = view.findViewById(R.id.fileSizeHomeTimes)
            val name: TextView = view.findViewById(R.id.fileNameHomeTimes)
            val editBtn: Button = view.findViewById(R.id.changeHomeTimes)

            init {
                editBtn.setOnClickListener {

                    // The schedule is taken once when the selector opens, so the action applies to
                    // the row whose name was shown even if the list is refreshed in between.
                    val schedule = timeSchedules[adapterPosition]
                    activity.selector(
                            schedule.fileInfo.fileName,
                            listOf("Download Now", "Change Time", "Remove")) { _, i ->

                        when (i) {
                            // The indices 0, 1 and 2 follow the order of the option list above, so
                            // the two must be reordered together.
                            0 -> presenter.downloadTimeScheduleNow(schedule.fileInfo)
                            1 -> presenter.rescheduleTime(schedule)
                            2 -> presenter.removeSchedule(schedule.fileInfo.fileId)
                        }
                    }
                }
            }
        }
    }

    // Callbacks to the hosting activity
    var listener: HomeClicks? = null

    /**
     * Implemented by the hosting activity, which Home finds in onAttach by type check. Other
     * fragments are opened through onButtonClickFromHome, while Browsing goes through
     * addBrowsingFragmentFromHome.
     */
    interface HomeClicks {
        fun onButtonClickFromHome(frg: Fragment)
        fun addBrowsingFragmentFromHome()
    }

    /**
     * Bus registration is paired with onViewCreated/onDestroyView, so events are received only
     * while the view they update exists.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // An activity that does not implement HomeClicks leaves listener null, which disables
        // navigation from the buttons.
        if (context is HomeClicks) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that the fragment keeps no reference to an activity it is no longer attached
        // to.
        listener = null
    }

    //Show Tutorial
    private fun showTutorial(activity: Activity) {
        val config = ShowcaseConfig()
        // Waits 500 milliseconds before each showcase step is shown.
        config.delay = 500
        config.setDismissTextColor(getCompatColor(activity, R.color.colorAccent))

        // The id "t1" lets the showcase library record that this sequence has run, so it is not
        // shown again for the same id.
        val sequence = MaterialShowcaseSequence(activity, "t1")

        sequence.setConfig(config)

        // Items are shown in the order they are added, which matches the four buttons wired in
        // onActivityCreated.
        sequence.addSequenceItem(view.findViewById(R.id.schedulesHome), "Click this to check schedules", "GOT IT")
        sequence.addSequenceItem(view.findViewById(R.id.downloadsHome), "Click this to check running downloads", "GOT IT")
        sequence.addSequenceItem(view.findViewById(R.id.filesHome), "Click this to check download completed files", "GOT IT")
        sequence.addSequenceItem(view.findViewById(R.id.addNewHome), "Click this to start  Browsing and add new download", "GOT IT")
        sequence.start()
    }
}
