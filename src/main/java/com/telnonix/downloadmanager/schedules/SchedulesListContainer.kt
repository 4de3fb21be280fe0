/*
 * Shows one page of scheduled downloads as a list of either time schedules or Wi‑Fi schedules,
 * with a placeholder when the list is empty. The page number travels from newInstance through the
 * fragment arguments to the presenter in onActivityCreated. The two onSet…Adapter callbacks of the
 * view contract install a fresh adapter for whichever list arrives. While the fragment is started,
 * RefreshLists bus events reload the list. Row buttons ask for confirmation where needed and then
 * hand the chosen FileInfo or file id to the presenter.
 */
package com.telnonix.downloadmanager.schedules

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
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
import com.telnonix.downloadmanager.data.DatabaseManager
import com.telnonix.downloadmanager.ottoevents.BusStation
import com.telnonix.downloadmanager.ottoevents.RefreshLists
import com.telnonix.downloadmanager.util.Gone
import com.telnonix.downloadmanager.util.L
import com.telnonix.downloadmanager.util.T
import com.telnonix.downloadmanager.util.Visible
import com.telnonix.downloadmanager.util.changeFileLogoWithBackground
import com.telnonix.downloadmanager.util.formatSize
import com.telnonix.downloadmanager.util.getTimeWithAM_PM
import com.telnonix.downloadmanager.util.setupNoItemLayout
import com.telnonix.downloadmanager.util.FileInfo
import com.telnonix.downloadmanager.util.TimeSchedules
import com.telnonix.downloadmanager.util.WifiSchedules
import com.squareup.otto.Subscribe

import org.jetbrains.anko.alert
import org.jetbrains.anko.noButton
import org.jetbrains.anko.yesButton

class SchedulesListContainer : Fragment() , ScheduleContract.IView {

  /**
   * Lazy, so the presenter is built on first use in onActivityCreated, when activity is attached;
   * building it at construction would hit activity!! while it is still null.
   */
  private val presenter by lazy { SchedulesPresenter(this, DatabaseManager(activity!!),Scheduler(activity!!)) }

  companion object {
    /**
     * Key shared by newInstance and onActivityCreated; arguments!! there means the fragment must
     * be created through newInstance or it throws.
     */
    private val PAGE_NUMBER_ARG = "PAGE"

    fun newInstance(pageNumber: Int): Fragment{
      val bundle = Bundle()
      bundle.putInt(PAGE_NUMBER_ARG, pageNumber)
      val frg = SchedulesListContainer()
      frg.arguments = bundle
      return frg
    }
  }

  override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return inflater?.inflate(R.layout.base_list_container_fragment, container, false)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // Must run before giveNoItemData so the presenter knows which page's placeholder to return.
    presenter.setAdapter(arguments!!.getInt(PAGE_NUMBER_ARG))
    // Destructured in order icon, title, text, matching the argument order of setupNoItemLayout
    // below.
    val (icon, title, text) = presenter.giveNoItemData()
    setupNoItemLayout(activity!!,view!!.findViewById(R.id.no_item_base_list),icon,title,text)
  }

  override fun onStart() {
    super.onStart()
    // Paired with unregister in onStop, so refresh events reach the fragment only while it is
    // started.
    BusStation.bus.register(this)
  }

  override fun onStop() {
    super.onStop()
    BusStation.bus.unregister(this)
  }

  @Subscribe
  fun onRefreshListEvent(event : RefreshLists){
    // Reloads using the presenter's CURRENT_TAB rather than this fragment's own page argument.
    presenter.setAdapter(presenter.CURRENT_TAB)
  }

  override fun onSetTimeScheduleAdapter(timesList: MutableList<TimeSchedules>) {
    // Every call installs a new adapter and layout manager, replacing whatever list was shown
    // before.
    view!!.findViewById<RecyclerView>(R.id.base_recyclerView).adapter = TimeScheduleAdapter(timesList)
    view!!.findViewById<RecyclerView>(R.id.base_recyclerView).layoutManager = LinearLayoutManager(activity!!)

    // An empty list shows the placeholder and a non-empty one hides it, e.g. 0 schedules →
    // placeholder visible, 3 → hidden.
    if (timesList.size == 0){
      view!!.findViewById<View>(R.id.no_item_base_list).Visible()
    }else{
      view!!.findViewById<View>(R.id.no_item_base_list).Gone()
    }
  }

  override fun onSetWifiScheduleAdapter(wifiSchedulesList: MutableList<WifiSchedules>) {
    view!!.findViewById<RecyclerView>(R.id.base_recyclerView).adapter = WifiScheduleAdapter(wifiSchedulesList)
    view!!.findViewById<RecyclerView>(R.id.base_recyclerView).layoutManager = LinearLayoutManager(activity!!)

    if (wifiSchedulesList.size == 0){
      view!!.findViewById<View>(R.id.no_item_base_list).Visible()
    }else{
      view!!.findViewById<View>(R.id.no_item_base_list).Gone()
    }
  }
  override fun showMessage(s: String) {
    T(activity!!,s)
  }

  override fun onOpenRescheduleTime(fileInfo: FileInfo) {
    // The picker callback runs after the user picks both values; it saves the new time and date
    // through a new Scheduler, then reloads the list with page 0.
    TimeAndDatePicker(childFragmentManager,{timeInfo,dateInfo ->
      Scheduler(activity!!).run {
        updateScheduleTimeDate(fileInfo,dateInfo,timeInfo)
        presenter.setAdapter(0)
      }
    }).showPickers()
  }

  /**
   * Holds the list it was given and indexes it by adapter position, so the list must not change
   * without the adapter being notified.
   */
  inner class TimeScheduleAdapter(val timesList: MutableList<TimeSchedules>) : RecyclerView.Adapter<TimeScheduleAdapter.ScheduleHolder>(){
    override fun getItemCount(): Int {
      return timesList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ScheduleHolder {
      return ScheduleHolder(LayoutInflater.from(parent?.context).inflate(R.layout.time_schedules_row,parent,false))
    }

    override fun onBindViewHolder(holder: ScheduleHolder?, position: Int) {
      holder!!.run {

        fileIcon.changeFileLogoWithBackground(timesList[position].fileInfo.fileType)
        fileName.text = timesList[position].fileInfo.fileName
        fileSize.text = timesList[position].fileInfo.fileSize.formatSize()

        val time = getTimeWithAM_PM(timesList[position].timeInfo)
        // The month gets one added before display, so a stored month of 0 shows as 1; the order is
        // day/month/year.
        val date = "${timesList[position].dateInfo?.date}/${timesList[position].dateInfo?.month?.let { it+1 }}/${timesList[position].dateInfo?.year}"

        val fullDate = "$time\n$date"

        val spannable = SpannableString(fullDate)
        // Only the time part, the first line, is coloured white: for time "10:30 AM" (length 8)
        // the span covers 0..8.
        spannable.setSpan(ForegroundColorSpan(Color.WHITE), 0, time.length, 0)
        // Everything after the time, the newline and the date, is drawn at 90% size.
        spannable.setSpan(RelativeSizeSpan(0.90f), time.length,fullDate.length, 0)
        fileTimeBtn.text = spannable
      }
    }

    /**
     * One listener serves every action button and dispatches on the view id; each branch checks
     * NO_POSITION because a row being removed or rebound has no valid index.
     */
    inner class ScheduleHolder(view: View): RecyclerView.ViewHolder(view),View.OnClickListener{

      val fileName : TextView = view.findViewById(R.id.fileNameScheduleRow)
      val fileIcon : ImageView = view.findViewById(R.id.fileIconScheduleRow)
      val fileSize : TextView = view.findViewById(R.id.fileSizeScheduleRow)
      val removeBtn : ImageButton = view.findViewById(R.id.removeBtnSchedules)
      val downloadNowBtn : ImageButton = view.findViewById(R.id.downloadNowBtnTimeSchedules)
      val fileTimeBtn : Button = view.findViewById(R.id.changeTimeBtnScheduleRow)
      val expand_collapseBtn : Button = view.findViewById(R.id.schedulesActionsBtn)

      init {

        fileTimeBtn.setOnClickListener(this)
        downloadNowBtn.setOnClickListener(this)
        removeBtn.setOnClickListener(this)
        expand_collapseBtn.setOnClickListener(this)
      }

      override fun onClick(v: View?) {
        when(v?.id){
          R.id.changeTimeBtnScheduleRow -> if (adapterPosition != RecyclerView.NO_POSITION){
            L(adapterPosition.toString())

            presenter.rescheduleTime(timesList[adapterPosition])
            // The action buttons are hidden again after opening the picker, but the toggle tag is
            // left unchanged.
            onCollapseActions()
          }
          R.id.removeBtnSchedules -> if (adapterPosition != RecyclerView.NO_POSITION){
            L(adapterPosition.toString())
            // The schedule is taken when the dialog opens, so Yes acts on the row that was asked
            // about even if the list is reloaded meanwhile.
            val fileInfo = timesList[adapterPosition].fileInfo
            activity!!.alert("Do you want to remove schedule from list","Remove ?"){
              yesButton {
                presenter.removeTimeSchedule(fileInfo.fileId)
              }
              noButton {}
            }.show()
          }
          // The FileInfo is captured before the dialog, the same way as for removal above.
          R.id.downloadNowBtnTimeSchedules -> if (adapterPosition != RecyclerView.NO_POSITION){
            L(adapterPosition.toString())
            val fileInfo = timesList[adapterPosition].fileInfo

            activity!!.alert("Do you want to download now","Download ?"){
              yesButton {
                presenter.downloadTimeScheduleNow(fileInfo)
              }
              noButton {}
            }.show()
          }

          R.id.schedulesActionsBtn -> if (adapterPosition != RecyclerView.NO_POSITION){
            L(adapterPosition.toString())

            with(expand_collapseBtn){
              // The expanded state lives in the button's tag; a tag other than "off" or "on"
              // leaves the row unchanged.
              when(this.tag){
                "off" ->  {
                  this.tag = "on"
                  onExpandActions()
                }
                "on" -> {
                  this.tag = "off"
                  onCollapseActions()
                }
              }
            }
          }
        }
      }

      /**
       * Expanding shows all three actions, including the time button; collapsing hides the same
       * three views.
       */
      private fun onExpandActions() {
        expand_collapseBtn.text = "DONE"
        arrayOf<View>(removeBtn,downloadNowBtn,fileTimeBtn).forEach { it.Visible() }
      }
      private fun onCollapseActions() {
        expand_collapseBtn.text = "Edit"
        arrayOf<View>(removeBtn,downloadNowBtn,fileTimeBtn).forEach { it.Gone() }
      }
    }
  }



  /**
   * Reuses the time schedule row layout but never looks up or fills the time button, so Wi‑Fi rows
   * show only icon, name and size.
   */
  inner class WifiScheduleAdapter(val wifiSchedulesList: MutableList<WifiSchedules>) : RecyclerView.Adapter<WifiScheduleAdapter.ScheduleHolderWifi>(){
    override fun getItemCount(): Int {
      return wifiSchedulesList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ScheduleHolderWifi {
      return ScheduleHolderWifi(LayoutInflater.from(parent?.context).inflate(R.layout.time_schedules_row,parent,false))
    }

    /**
     * No time or date is bound, since Wi‑Fi schedules carry none here.
     */
    override fun onBindViewHolder(holder: ScheduleHolderWifi?, position: Int) {
      holder!!.run {

        fileIcon.changeFileLogoWithBackground(wifiSchedulesList[position].fileInfo.fileType)
        fileName.text = wifiSchedulesList[position].fileInfo.fileName
        fileSize.text = wifiSchedulesList[position].fileInfo.fileSize.formatSize()

      }
    }

    /**
     * Listens to three buttons only; there is no reschedule action for Wi‑Fi rows.
     */
    inner class ScheduleHolderWifi(view: View): RecyclerView.ViewHolder(view),View.OnClickListener{

      val fileName : TextView = view.findViewById(R.id.fileNameScheduleRow)
      val fileIcon : ImageView = view.findViewById(R.id.fileIconScheduleRow)
      val fileSize : TextView = view.findViewById(R.id.fileSizeScheduleRow)
      val removeBtn : ImageButton = view.findViewById(R.id.removeBtnSchedules)
      val downloadNowBtn : ImageButton = view.findViewById(R.id.downloadNowBtnTimeSchedules)
      val expand_collapseBtn : Button = view.findViewById(R.id.schedulesActionsBtn)

      init {

        downloadNowBtn.setOnClickListener(this)
        removeBtn.setOnClickListener(this)
        expand_collapseBtn.setOnClickListener(this)
      }

      override fun onClick(v: View?) {
        when(v?.id){

          R.id.removeBtnSchedules -> if (adapterPosition != RecyclerView.NO_POSITION){
            L(adapterPosition.toString())
            // Captured at tap time so the confirmed removal targets the row the user asked about.
            val fileInfo = wifiSchedulesList[adapterPosition].fileInfo

            activity!!.alert("Do you want to remove schedule from list","Remove ?"){
              yesButton {
                presenter.removeWifiSchedule(fileInfo.fileId)
              }
              noButton {}
            }.show()
          }
          R.id.downloadNowBtnTimeSchedules -> if (adapterPosition != RecyclerView.NO_POSITION){
            L(adapterPosition.toString())
            val fileInfo = wifiSchedulesList[adapterPosition].fileInfo

            activity!!.alert("Do you want to download now","Download ?"){
              yesButton {
                presenter.downloadWifiScheduleNow(fileInfo)
              }
              noButton {}
            }.show()
          }

          // Unlike the time rows, the toggle has no NO_POSITION check; it touches only this
          // holder's own views and never indexes the list.
          R.id.schedulesActionsBtn -> with(expand_collapseBtn){
            when(this.tag){
              "off" ->  {
                this.tag = "on"
                onExpandActions()
              }
              "on" -> {
                this.tag = "off"
                onCollapseActions()
              }
            }
          }
        }
      }

      /**
       * Same toggle as the time rows, with "OK" as the expanded label and two action buttons
       * instead of three.
       */
      private fun onExpandActions() {
        expand_collapseBtn.text = "OK"
        arrayOf<View>(removeBtn,downloadNowBtn).forEach { it.Visible() }
      }
      private fun onCollapseActions() {
        expand_collapseBtn.text = "Edit"
        arrayOf<View>(removeBtn,downloadNowBtn).forEach { it.Gone() }
      }
    }
  }
}
