/*
 * Shows a bottom sheet that confirms one download. It displays the file name and target folder,
 * lets the user rename the file or pick another folder, and then starts the download now, queues
 * it for Wi‑Fi, or schedules it for a time. setupDialog binds the views, reads the bundle built by
 * newInstance, and derives the file type, folder and extension. The fileName and path setters push
 * values into the views, and the path setter rechecks whether the target file exists, enabling or
 * disabling the download and schedule controls. Clicks go through onClick; the two schedule
 * sections switch between "off" and "on" tags, and the scheduling actions dismiss the sheet once
 * they have handed off the file.
 */
package com.telnonix.downloadmanager.browsing.downloadsheet

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.transition.ChangeBounds
import android.support.v4.content.res.ResourcesCompat
import android.text.Editable
import android.text.Selection
import android.text.Spannable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.telnonix.downloadmanager.R
import com.telnonix.downloadmanager.base.Scheduler
import com.telnonix.downloadmanager.base.TimeAndDatePicker
import com.telnonix.downloadmanager.ottoevents.SendDownloadEvent
import com.telnonix.downloadmanager.ottoevents.StartDownloadEvent
import com.telnonix.downloadmanager.util.Visible
import com.telnonix.downloadmanager.util.Gone
import com.telnonix.downloadmanager.util.Invisible
import com.telnonix.downloadmanager.util.Enable
import com.telnonix.downloadmanager.util.Disable
import com.telnonix.downloadmanager.util.animateViewWidth
import com.telnonix.downloadmanager.util.givePath
import com.telnonix.downloadmanager.util.giveFileExtension
import com.telnonix.downloadmanager.util.isConnectedToWifi
import com.telnonix.downloadmanager.util.isWritePermissionGranted
import com.telnonix.downloadmanager.util.ActionListener
import com.telnonix.downloadmanager.util.todayDate
import com.telnonix.downloadmanager.util.isTimeGone
import com.telnonix.downloadmanager.util.doByTransition
import com.telnonix.downloadmanager.util.ShowKeyboard
import com.telnonix.downloadmanager.util.HideKeyboard
import com.telnonix.downloadmanager.util.getFileTypeFromMimeType
import com.telnonix.downloadmanager.util.giveColorAcordingType
import com.telnonix.downloadmanager.util.getTimeWithAM_PM
import com.telnonix.downloadmanager.util.DateInfo
import com.telnonix.downloadmanager.util.FileInfo
import com.telnonix.downloadmanager.util.FileType
import com.telnonix.downloadmanager.util.TimeInfo
import com.telnonix.downloadmanager.util.UsedTimes

import ir.sohreco.androidfilechooser.ExternalStorageNotAvailableException
import ir.sohreco.androidfilechooser.FileChooserDialog

import java.io.File
import java.util.Calendar

/**
 * Implements the click and chooser listener interfaces itself, so it passes `this` both to the
 * buttons and to the directory chooser.
 */
class DownloadSheet : BottomSheetDialogFragment(), View.OnClickListener, FileChooserDialog.ChooserListener {

    //lazy vars
    val scheduler by lazy { Scheduler(activity) }

    /**
     * The view fields stay null until setupDialog binds them. Setters run before that skip their
     * view updates through the `?.` calls.
     */
    var sheetContainer: RelativeLayout? = null
    var fileNameText: TextView? = null
    var fileLocationText: TextView? = null
    var nameEditText: EditText? = null
    var fileInfoContainer: RelativeLayout? = null
    var wifiDownloadBtn: ImageButton? = null
    var scheduleLayout: RelativeLayout? = null
    var scheduleTimeLayout: RelativeLayout? = null
    var newTimeSelectionBtn: ImageButton? = null
    var downloadButton: Button? = null
    /**
     * Filled in setupDialog with the three stored-time buttons in order. Index i here pairs with
     * topThreeTimes[i] in onClick and setTopTimesOnButtons.
     */
    var oldScheduleBtnsArray: MutableList<Button> = mutableListOf()

    //vars
    var topThreeTimes: MutableList<UsedTimes> = mutableListOf()
    var url: String? = null
    var mimeType: String? = null
    var length: Long? = null
    /**
     * A null value is stored but leaves the label and edit field as they were. A non-null name is
     * copied into both.
     */
    var fileName: String? = null
        set(value) {
            field = value
            if (value != null) {
                fileNameText?.text = value
                nameEditText?.setText(value)
            }
        }

    /** The folder picked in the chooser; a rename keeps it. */
    var chosenPath: String? = null

    /**
     * The existence check joins the new folder with the current fileName, so fileName must be set
     * first, as setupDialog does. For example, folder "/d" and name "a.pdf" checks "/d/a.pdf".
     */
    var path: String? = null
        set(value) {
            field = value
            if (value != null) {
                checkPath("$value/$fileName")
                fileLocationText?.text = "$path/$fileName"
            }
        }

    /**
     * Taken once when the sheet is created, in milliseconds. The Wi‑Fi queue and timed scheduling
     * of this sheet both pass this same id through currentFileInfo.
     */
    val tempFileId = System.currentTimeMillis()

    var fileType: FileType? = null
    var fileExtension: String? = null
    /**
     * Nothing happens unless nameEditText is bound. Entering edit mode puts the cursor just before
     * the extension: a 10-character text with a 4-character extension puts it at 6.
     */
    var nameEditing = false
        set(editing) {
            field = editing
            nameEditText?.let {
                if (editing) {
                    Selection.setSelection(nameEditText?.text as Spannable?, nameEditText?.text?.length!! - (fileExtension?.length ?: 0))
                    it.Visible()
                    it.animateViewWidth(ChangeBounds(), ViewGroup.LayoutParams.MATCH_PARENT) { it.ShowKeyboard(activity) }
                } else {
                    // Leaving edit mode saves the typed name and keeps the folder picked in the
                    // chooser, or else recomputes it from the type of the new name; the path
                    // setter then rechecks for an existing file.
                    fileName = it.text.toString()
                    // Both branches rerun the path setter, so the existence check sees the new
                    // name.
                    path = chosenPath ?: givePath(getFileTypeFromMimeType(mimeType!!, fileName!!).toString())
                    // The field shrinks to width 24 and then hides itself and the keyboard once
                    // the animation callback runs.
                    it.animateViewWidth(ChangeBounds(), 24) {
                        Invisible(it)
                        it.HideKeyboard(activity)
                    }

                }
            }
        }

    /**
     * The order of steps matters here. Views are bound first so the fileName and path setters
     * reach them, fileName is set before path, and the extension is known before the text watcher
     * and edit mode rely on it.
     */
    override fun setupDialog(dialog: Dialog?, style: Int) {
        super.setupDialog(dialog, style)

        val view = View.inflate(activity, R.layout.download_sheet, null)
        dialog?.setContentView(view)

        val fileInfoSheet = view.findViewById(R.id.fileInfoSheet) as RelativeLayout
        downloadButton = view.findViewById(R.id.downloadBtnSheet) as Button
        val nameEditButton = view.findViewById(R.id.nameEditBtnSheet) as ImageButton
        val pathEditButton = view.findViewById(R.id.pathEditSheet) as ImageButton
        val expandCollapseSchedule = view.findViewById(R.id.expandCollapseScheduleButton) as ImageButton
        newTimeSelectionBtn = view.findViewById(R.id.scheduleNewBtn) as ImageButton
        scheduleLayout = view.findViewById(R.id.scheduleLayout) as RelativeLayout
        scheduleTimeLayout = view.findViewById(R.id.collapsingScheduleLayout) as RelativeLayout
        sheetContainer = view.findViewById(R.id.sheetContainer) as RelativeLayout
        fileNameText = view.findViewById(R.id.fileNameSheet) as TextView
        fileLocationText = view.findViewById(R.id.filePathSheet) as TextView
        nameEditText = view.findViewById(R.id.nameEditText) as EditText
        fileInfoContainer = view.findViewById(R.id.fileInfoSheet) as RelativeLayout
        wifiDownloadBtn = view.findViewById(R.id.wifiDownloadBtnSheet) as ImageButton
        oldScheduleBtnsArray.add(view.findViewById(R.id.scheduleOldBtn1) as Button)
        oldScheduleBtnsArray.add(view.findViewById(R.id.scheduleOldBtn2) as Button)
        oldScheduleBtnsArray.add(view.findViewById(R.id.scheduleOldBtn3) as Button)
        val cancelDownloadBtn = view.findViewById(R.id.cancelBtnSheet) as Button

        // When the device already reports a Wi‑Fi connection, the queue-for-Wi‑Fi button is
        // disabled.
        if (activity.isConnectedToWifi()) {
            wifiDownloadBtn?.Disable()
        }


        // These views share the single onClick dispatcher. The new-time button gets its own lambda
        // below instead.
        listOf(
                downloadButton!!,
                wifiDownloadBtn!!,
                cancelDownloadBtn,
                pathEditButton,
                nameEditButton,
                scheduleLayout!!,
                expandCollapseSchedule,
                oldScheduleBtnsArray[0], oldScheduleBtnsArray[1], oldScheduleBtnsArray[2]
        ).forEach {
            it.setOnClickListener(this)
        }

        newTimeSelectionBtn?.let {
            it.setOnClickListener { newTimeSelection() }
        }

        // The keys match those written by newInstance. A missing mime type or file name fails at
        // the `!!` below, while a missing length reads as 0 from Bundle.getLong.
        url = arguments.getString("url")
        mimeType = arguments.getString("mimetype")
        length = arguments.getLong("length")
        fileName = arguments.getString("fileName")
        fileType = getFileTypeFromMimeType(mimeType!!, fileName!!)
        path = givePath(fileType.toString())
        fileExtension = giveFileExtension(fileName!!)

        nameEditText?.let {
            // Pressing Done on the keyboard leaves edit mode, exactly as the edit button's second
            // press does.
            it.ActionListener(EditorInfo.IME_ACTION_DONE, activity) { nameEditing = false }
        }

        // This local copy shadows the property; a null type falls back to OTHER for the colour.
        val fileType = this@DownloadSheet.fileType ?: FileType.OTHER
        fileInfoSheet.setBackgroundColor(activity.giveColorAcordingType(fileType))

        nameEditing = false
        topThreeTimes.addAll(scheduler.getTopThreeTimes())

        // Keeps the extension at the end of the typed name. With extension "pdf", deleting one
        // character gives "reportpd". That ends with "pd", so "pd" is removed and "reportpdf" is
        // restored with the cursor before "pdf". Text ending with neither gets the extension
        // appended to it whole.
        nameEditText?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(newFileName: Editable?) {
                if (fileExtension != null) {
                    if (!newFileName.toString().endsWith(fileExtension!!)) {

                        val extensionAfterDelete = fileExtension?.substring(0, fileExtension?.length!! - 1)

                        var fileNameNew: String = newFileName.toString()
                        if (newFileName.toString().endsWith(extensionAfterDelete!!)) {
                            fileNameNew = newFileName.toString().replace(extensionAfterDelete, "")
                        }

                        // setText re-enters afterTextChanged, but the new text ends with the
                        // extension, so the nested call changes nothing.
                        nameEditText?.setText(fileNameNew + fileExtension!!)
                        Selection.setSelection(nameEditText?.text as Spannable?, nameEditText?.text?.length!! - fileExtension?.length!!)
                    }
                }
            }

        })


    }

    override fun onClick(v: View?) {

        // Used by the three stored-time buttons: a time not yet reached is scheduled for today,
        // otherwise for tomorrow.
        val scheduleForOldTimeButtons = { timeInfo: TimeInfo ->
            var scheduleDate = todayDate()
            if (isTimeGone(timeInfo)) {
                // A time already past today is scheduled for the next day, across a month's or
                // year's end too.
                val tomorrow = Calendar.getInstance().apply { add(Calendar.DATE, 1) }
                // Calendar.add rolls month and year, so 31 December becomes 1 January of the next
                // year. MONTH stays zero-based here, and scheduleFile adds 1 only for display.
                scheduleDate = DateInfo(tomorrow[Calendar.DATE], tomorrow[Calendar.MONTH], tomorrow[Calendar.YEAR])
            }
            scheduleFile(scheduleDate, timeInfo)
        }

        when (v?.id) {
            R.id.downloadBtnSheet -> {
                // Needs fileName, url, mimeType, length and path all non-null. The event carries
                // them as separate values rather than a FileInfo.
                if (activity.isWritePermissionGranted(true)) {
                    SendDownloadEvent(StartDownloadEvent(fileName!!, url!!, mimeType!!, length!!, path!!))
                    dismiss()
                    Toast.makeText(activity, "Downloading started", Toast.LENGTH_LONG).show()
                }
            }
            R.id.nameEditBtnSheet -> nameEditing = !nameEditing
            R.id.pathEditSheet -> showPathSelectorDialog()
            // The tag drives a two-state toggle; any tag other than "off" or "on" makes the click
            // do nothing.
            R.id.scheduleLayout -> {
                if (activity.isWritePermissionGranted(true)) {
                    scheduleLayout?.apply {
                        when (tag) {
                            "off" -> {
                                tag = "on"
                                onExpandScheduleLayout()
                            }

                            "on" -> {
                                tag = "off"
                                onCollapseScheduleLayout()
                            }
                        }
                    }
                }
            }

            // Same tag toggle for the inner time section; collapsing the outer section also resets
            // this tag to "off".
            R.id.expandCollapseScheduleButton -> {
                if (activity.isWritePermissionGranted(true)) {
                    scheduleTimeLayout?.apply {
                        when (tag) {
                            "off" -> {
                                tag = "on"
                                onExpandTimeLayout()
                            }

                            "on" -> {
                                tag = "off"
                                onCollapseTimeLayout()
                            }
                        }
                    }
                }
            }

            R.id.wifiDownloadBtnSheet -> {
                if (activity.isWritePermissionGranted(true)) {
                    // The file is handed to the scheduler with the id from tempFileId, and the
                    // sheet closes.
                    scheduler.scheduleFileForWifi(currentFileInfo())
                    dismiss()
                    Toast.makeText(activity, "File download will automatically start  when connected to WIFI", Toast.LENGTH_LONG).show()

                }
            }

            // Each stored-time button passes the entry at its own index to the shared scheduling
            // lambda.
            R.id.scheduleOldBtn1 -> {
                scheduleForOldTimeButtons(topThreeTimes[0].timeInfo)
            }

            R.id.scheduleOldBtn2 -> {
                scheduleForOldTimeButtons(topThreeTimes[1].timeInfo)
            }
            R.id.scheduleOldBtn3 -> {
                scheduleForOldTimeButtons(topThreeTimes[2].timeInfo)
            }
            R.id.cancelBtnSheet -> {
                dismiss()
            }
        }
    }

    private fun showPathSelectorDialog() {
        // The picked folder arrives later in onSelect. If external storage is not available, the
        // sheet shows a toast and stays open.
        FileChooserDialog.Builder(FileChooserDialog.ChooserType.DIRECTORY_CHOOSER, this).apply {
            try {
                setSelectDirectoryButtonText("Select")
                build().show(childFragmentManager, null)
            } catch (e: ExternalStorageNotAvailableException) {
                e.printStackTrace()
                Toast.makeText(activity, "External storage is not available", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * chosenPath is stored before path, so a later rename keeps this folder instead of recomputing
     * it from the file type.
     */
    override fun onSelect(path: String?) {
        chosenPath = path
        this.path = path
    }

    /**
     * When the target already exists, the download button shows a warning and is disabled together
     * with the schedule section; otherwise both are restored.
     */
    private fun checkPath(path: String) {
        if (File(path).exists()) {
            downloadButton?.apply {
                text = "File already exists,rename or change location"
                textSize = 12f
                setTextColor(ResourcesCompat.getColor(resources, R.color.colorAccent, null))
                Disable()
            }
            scheduleLayout?.Disable()
        } else {
            downloadButton?.apply {
                text = "DOWNLOAD"
                textSize = 14f
                setTextColor(Color.BLACK)
                Enable()
            }
            scheduleLayout?.Enable()
        }
    }

    /**
     * Makes visible only as many buttons as there are stored times. Each label uses the same
     * isTimeGone test as scheduling, so the Today/Tomorrow text matches the date actually chosen.
     */
    private fun setTopTimesOnButtons() {
        topThreeTimes.forEachIndexed { i, usedTime ->
            val (timeInfo) = usedTime
            val button = oldScheduleBtnsArray[i]
            button.Visible()
            if (isTimeGone(timeInfo)) {
                button.text = "${getTimeWithAM_PM(timeInfo)}\n Tomorrow"
                button.textSize = 5f
            } else {
                button.text = "${getTimeWithAM_PM(timeInfo)}\n Today"
            }
        }
    }

    /**
     * The picker's callback schedules the file with whatever date and time the user picks.
     */
    private fun newTimeSelection() {
        val timeDateResult = { timeInfo: TimeInfo, dateInfo: DateInfo ->
            scheduleFile(dateInfo, timeInfo)
        }

        with(TimeAndDatePicker(childFragmentManager, timeDateResult)) {
            showPickers()
        }

    }

    /**
     * The toast shows the month plus 1, so a stored month 0 is shown as 1.
     */
    private fun scheduleFile(dateInfo: DateInfo, timeInfo: TimeInfo) {
        scheduler.scheduleFileForTime(currentFileInfo(), dateInfo, timeInfo)
        dismiss()
        val message = "File scheduled for ${getTimeWithAM_PM(timeInfo)} " +
                "\n " +
                "${dateInfo.date}/${dateInfo.month + 1}/${dateInfo.year}"
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    /**
     * fileName, path, mimeType and url must be non-null here. length is passed as is, and a null
     * type becomes OTHER.
     */
    private fun currentFileInfo() = FileInfo(fileName!!,
            path!!,
            tempFileId,
            fileType ?: FileType.OTHER,
            mimeType!!,
            length,
            url!!)

    /**
     * The first block shows the time section and Wi‑Fi button; the second switches the section's
     * background.
     */
    private fun onExpandScheduleLayout() {
        scheduleLayout?.doByTransition(
                ChangeBounds(),
                {
                    scheduleTimeLayout?.Visible()
                    wifiDownloadBtn?.Visible()
                },
                {
                    scheduleLayout?.setBackgroundResource(R.color.background)
                })
    }

    /**
     * If the inner time section is open, its buttons are hidden and its tag is reset first, so the
     * next expand starts from the closed state.
     */
    private fun onCollapseScheduleLayout() {
        if (scheduleTimeLayout?.tag == "on") {
            scheduleTimeLayout?.tag = "off"
            for (button in oldScheduleBtnsArray) {
                button.Gone()
            }
            newTimeSelectionBtn?.Gone()
            collapseScheduleLayout()
        } else {
            collapseScheduleLayout()
        }
    }

    private fun collapseScheduleLayout() {
        scheduleTimeLayout?.doByTransition(
                ChangeBounds(),
                {
                    scheduleTimeLayout?.Gone()
                    wifiDownloadBtn?.Gone()
                },
                {

                    scheduleLayout?.setBackgroundResource(R.drawable.rectangle_button)
                })
    }

    /**
     * The Wi‑Fi button is hidden while the stored-time and new-time buttons are shown;
     * onCollapseTimeLayout brings it back.
     */
    private fun onExpandTimeLayout() {
        newTimeSelectionBtn?.doByTransition(
                ChangeBounds(),
                {
                    wifiDownloadBtn?.Gone()
                    newTimeSelectionBtn?.Visible()
                    setTopTimesOnButtons()
                },
                null
        )
    }

    private fun onCollapseTimeLayout() {
        newTimeSelectionBtn?.doByTransition(
                ChangeBounds(),
                {
                    for (button in oldScheduleBtnsArray) {
                        button.Gone()
                    }
                    newTimeSelectionBtn?.Gone()
                },
                { wifiDownloadBtn?.Visible() }
        )
    }


    /**
     * Runs work only when the write-permission check passes.
     */
    private fun doByPermissionCheck(work: () -> Unit) {
        if (activity.isWritePermissionGranted(true)) {
            work()
        }
    }

    companion object {
        /**
         * Writes the four keys that setupDialog reads back from arguments.
         */
        fun newInstance(url: String, mimeType: String, contentLength: Long, name: String): DownloadSheet {
            val bundle = Bundle().apply {
                putString("url", url)
                putString("mimetype", mimeType)
                putLong("length", contentLength)
                putString("fileName", name)
            }
            return DownloadSheet().apply {
                arguments = bundle
            }
        }
    }
}
