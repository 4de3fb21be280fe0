/*
 * Collects helpers used around downloads: it maps MIME types and stored strings to FileType, tints
 * file logos and buttons, and copies FileInfo, Downloadable, time and date into ContentValues and
 * reads them back from a Cursor. It also checks alarm times against the clock, formats times and
 * fills a memory pie chart. The ContentValues writers and the Cursor parsers use the same
 * DatabaseHelper column names, so a row written with PutDownloadable can be rebuilt by
 * ParseDownloadable. File type travels through that round trip as a string and is turned back into
 * FileType by getFileTypeFromString.
 */
package com.telnonix.downloadmanager.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.drawable.GradientDrawable
import android.support.v4.content.res.ResourcesCompat
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.telnonix.downloadmanager.R
import com.telnonix.downloadmanager.data.DatabaseHelper
import com.telnonix.downloadmanager.downloadings.service.DownloadService
import com.telnonix.downloadmanager.ottoevents.StartDownloadEvent
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import java.util.Calendar

/**
 * Matching is exact and case-sensitive, so "doc" or "Zip" fall through to OTHER; this is the
 * reverse of the fileType.toString() stored by PutFileInfo.
 */
fun getFileTypeFromString(stringFileType: String): FileType {
    return when(stringFileType) {
        "DOC" -> FileType.DOC
        "ZIP" -> FileType.ZIP
        "MUSIC" -> FileType.MUSIC
        "VIDEO" -> FileType.VIDEO
        else -> FileType.OTHER
    }
}

fun getFileTypeFromMimeType(mime: String, name: String): FileType {
    // Branches are tried top to bottom, so video wins over audio and the name suffix can override
    // an unknown MIME type: mime "application/octet-stream" with name "a.mp3" gives MUSIC. Suffix
    // checks are case-sensitive, so "A.MP4" is not matched by name.
    return when {
        (mime.contains("video/") || name.endsWith(".mp4") || name.endsWith(".3gp")) -> FileType.VIDEO
        (mime.contains("audio/") || name.endsWith(".mp3")) -> FileType.MUSIC
        mime.contains("text/") || mime.contains("application/msword")
                || mime.contains("application/pdf") || mime.contains("application/rtf") -> FileType.DOC
        mime.contains("application/x-rar-compressed") || mime.contains("application/x-tar")
                || mime.contains("application/zip") || mime.contains("application/x-7z-compressed") -> FileType.ZIP
        else -> FileType.OTHER
    }
}

//change the logo background color and change image logo according to file type
fun ImageView.changeFileLogoWithBackground(fileType: FileType): Int {
    // Returns the color resource id passed on, not a resolved color value; use
    // giveColorAcordingType for that.
    return when(fileType) {
        FileType.MUSIC -> this.changeImageBackgroundAndImage(R.drawable.file_music, R.color.music)
        FileType.VIDEO -> this.changeImageBackgroundAndImage(R.drawable.file_video, R.color.video)
        FileType.DOC -> this.changeImageBackgroundAndImage(R.drawable.file_doc,R.color.doc)
        FileType.ZIP -> this.changeImageBackgroundAndImage(R.drawable.file_zip,R.color.zip)
        FileType.OTHER -> this.changeImageBackgroundAndImage(R.drawable.file_others,R.color.other)
    }
}

//change the logo background color and change image logo accoding to colorId and image, this returns color id
fun ImageView.changeImageBackgroundAndImage(logo: Int?, color: Int): Int {
    // The view's background must already be a GradientDrawable, otherwise this cast throws
    // ClassCastException.
    val logoBackGround = this.background as GradientDrawable
    logoBackGround.setColor(ResourcesCompat.getColor(this.resources, color,null))
    // A null logo tints the background only and leaves the current image in place.
    if (logo != null) this.setImageResource(logo)
    return color
}

//change the backgroudn of button acording to the colorId
fun Button.changeButtonBackground(color: Int) {
    // Same precondition as for ImageView: the button background must be a GradientDrawable.
    val logoBackGround = this.background as GradientDrawable
    logoBackGround.setColor(ResourcesCompat.getColor(this.resources, color,null))
}

/**
 * Unlike changeFileLogoWithBackground, this resolves the resource to an actual ARGB color int.
 */
fun Context.giveColorAcordingType(fileType: FileType): Int {
    return when(fileType) {
        FileType.MUSIC -> ResourcesCompat.getColor(this.resources, R.color.music, null)
        FileType.VIDEO -> ResourcesCompat.getColor(this.resources, R.color.video, null)
        FileType.DOC -> ResourcesCompat.getColor(this.resources, R.color.doc, null)
        FileType.ZIP -> ResourcesCompat.getColor(this.resources, R.color.zip, null)
        FileType.OTHER -> ResourcesCompat.getColor(this.resources, R.color.other, null)
    }
}

fun ContentValues.PutFileInfo(fileInfo: FileInfo) {
    // A null id leaves FILE_ID out of the values entirely instead of writing null.
    if (fileInfo.fileId != null) this.put(DatabaseHelper.FILE_ID, fileInfo.fileId)
    this.put(DatabaseHelper.FILE_NAME, fileInfo.fileName)
    this.put(DatabaseHelper.FILE_PATH, fileInfo.path)
    this.put(DatabaseHelper.FILE_SIZE, fileInfo.fileSize)
    // Stored as text so getFileTypeFromString can restore it; a string other than DOC, ZIP, MUSIC
    // or VIDEO reads back as OTHER.
    this.put(DatabaseHelper.FILE_TYPE, fileInfo.fileType.toString())
    this.put(DatabaseHelper.FILE_MIME_TYPE, fileInfo.fileMimeType)
    this.put(DatabaseHelper.FILE_URL, fileInfo.fileUrl)
}

/**
 * Writes the file columns first, then adds status and progress into the same values.
 */
fun ContentValues.PutDownloadable(downloadable: Downloadable) {
    this.PutFileInfo(downloadable.fileInfo)
    this.put(DatabaseHelper.DOWNLOAD_STATUS, downloadable.downloadStatus)
    this.put(DatabaseHelper.DOWNLOAD_PROGRESS, downloadable.downloadProgress)
}

fun ContentValues.PutTime(timeInfo: TimeInfo) {
    this.put(DatabaseHelper.HOUR,timeInfo.hour)
    this.put(DatabaseHelper.MINUTE,timeInfo.minute)
}

/**
 * A null dateInfo writes null into all three date columns.
 */
fun ContentValues.PutDate(dateInfo: DateInfo?) {
    this.put(DatabaseHelper.DATE,dateInfo?.date)
    this.put(DatabaseHelper.MONTH,dateInfo?.month)
    this.put(DatabaseHelper.YEAR,dateInfo?.year)
}

/**
 * The cursor must be positioned on a row whose projection includes the download and file columns,
 * since every field is read by column name.
 */
fun Cursor.ParseDownloadable(): Downloadable {
    val downloadStatus = this.getInt(this.getColumnIndex(DatabaseHelper.DOWNLOAD_STATUS))
    val downloadProgress = this.getInt(this.getColumnIndex(DatabaseHelper.DOWNLOAD_PROGRESS))
    return Downloadable(downloadProgress, downloadStatus, this.ParseFileInfo())
}

/**
 * FILE_TYPE is read as a string and converted at the end, so unknown stored values become OTHER.
 */
fun Cursor.ParseFileInfo(): FileInfo {
    val fileName = this.getString(this.getColumnIndex(DatabaseHelper.FILE_NAME))
    val fileID = this.getLong(this.getColumnIndex(DatabaseHelper.FILE_ID))
    val fileType = this.getString(this.getColumnIndex(DatabaseHelper.FILE_TYPE))
    val fileMimeType = this.getString(this.getColumnIndex(DatabaseHelper.FILE_MIME_TYPE))
    val filePath = this.getString(this.getColumnIndex(DatabaseHelper.FILE_PATH))
    val fileSize = this.getLong(this.getColumnIndex(DatabaseHelper.FILE_SIZE))
    val fileUrl = this.getString(this.getColumnIndex(DatabaseHelper.FILE_URL))
    val fileTypeFromString = getFileTypeFromString(fileType)
    return FileInfo(fileName, filePath, fileID, fileTypeFromString, fileMimeType, fileSize, fileUrl)
}

/**
 * Pairs with PutTime; both read and write the HOUR and MINUTE columns only.
 */
fun Cursor.ParseTime(): TimeInfo {
    val hour = this.getInt(this.getColumnIndex(DatabaseHelper.HOUR))
    val minute = this.getInt(this.getColumnIndex(DatabaseHelper.MINUTE))
    return TimeInfo(hour, minute)
}

/**
 * Pairs with PutDate; the values come back exactly as stored, with no conversion.
 */
fun Cursor.ParseDate(): DateInfo {
    val date = this.getInt(this.getColumnIndex(DatabaseHelper.DATE))
    val month = this.getInt(this.getColumnIndex(DatabaseHelper.MONTH))
    val year = this.getInt(this.getColumnIndex(DatabaseHelper.YEAR))
    return DateInfo(date, month, year)
}

fun parseDownloadEventFromFileInfo(fileInfo: FileInfo): StartDownloadEvent {
    // A null file size is sent as 0L.
    return StartDownloadEvent(fileInfo.fileName, fileInfo.fileUrl, fileInfo.fileMimeType, fileInfo.fileSize?:0L, fileInfo.path)
}

/**
 * Returns true only within the exact minute that matches both date and time; a null dateInfo is
 * always false.
 */
fun isAlarmTimeMatchWithCurrent(timeInfo: TimeInfo, dateInfo: DateInfo?): Boolean {
    val calendar = Calendar.getInstance()
    val current_hour = calendar.get(Calendar.HOUR_OF_DAY)
    val current_minute = calendar.get(Calendar.MINUTE)
    val year = calendar.get(Calendar.YEAR)
    // Calendar.MONTH counts January as 0, and it is compared directly with dateInfo.month.
    val month = calendar.get(Calendar.MONTH)
    val date = calendar.get(Calendar.DATE)
    return if (dateInfo != null) {
        val matched = year == dateInfo.year && month == dateInfo.month && date == dateInfo.date
                && current_hour == timeInfo.hour && current_minute == timeInfo.minute
        if(!matched) Log.i("alarm","hour or minute not matched")
        matched
    } else false
}

fun getTimeWithAM_PM(timeInfo: TimeInfo): String {
    val hour = timeInfo.hour
    // Hour 0, minute 30 gives "12:30 AM"; hour 15, minute 45 gives "3:45 PM". Minutes are printed
    // as plain numbers, and negative hours take the else branch with no AM/PM suffix.
    return when (hour) {
        in 0..11 -> if (hour == 0) "12:${timeInfo.minute} AM" else "${timeInfo.hour}:${timeInfo.minute} AM"
        in 12..Int.MAX_VALUE -> "${when(hour) {
                            12 -> 12
                            13 -> 1
                            14 -> 2
                            15 -> 3
                            16 -> 4
                            17 -> 5
                            18 -> 6
                            19 -> 7
                            20 -> 8
                            21 -> 9
                            22 -> 10
                            23 -> 11
                            else -> hour
        } }:${timeInfo.minute} PM"
        else -> "${timeInfo.hour}:${timeInfo.minute}"
    }
}

fun getDayOrNight(timeInfo: TimeInfo): String {
    val hour = timeInfo.hour
    // Hours 0 through 5 count as "Tonight"; every other value, including out-of-range ones, gives
    // "Today".
    return when (hour) {
        in 0..5 -> "Tonight"
        else -> "Today"
    }
}

/**
 * Configures the chart's appearance, then builds two slices: Free first, then Used.
 */
fun createMemoryChart(chart: PieChart, totalMemory: Long, availableMemory: Long, freeColor: Int, usedColor:Int) {
    chart.holeRadius = 25f
    chart.setDrawEntryLabels(false)
    chart.transparentCircleRadius = 0f
    chart.setUsePercentValues(false)
    chart.setCenterText("%")
    chart.animateXY(1000,1000)
    chart.description.text = "${availableMemory.formatSize()} is Free \n of ${totalMemory.formatSize()} "

    val legend = chart.legend

    legend.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
    legend.verticalAlignment = Legend.LegendVerticalAlignment.TOP

    // Used space is derived as total minus available.
    val used = totalMemory - availableMemory
    val usedPercentage = totalMemory.calculatePercentageOfLong(used)
    // The free slice is 100 minus the used percentage, so the two slices always sum to 100.
    val pieEntryList = arrayListOf(PieEntry(100 - usedPercentage, "Free"), PieEntry(usedPercentage, "Used"))
    val dataSet = PieDataSet(pieEntryList, "")
    dataSet.sliceSpace = 3f
    dataSet.valueTextSize = 10f
    // The color order must match the entry order above: freeColor for Free, usedColor for Used.
    dataSet.colors = mutableListOf(freeColor, usedColor)
    val pieData = PieData(dataSet)
    chart.data = pieData
    // Redraws the chart so the newly assigned data is shown.
    chart.invalidate()
}

fun Context.startDownloadServiceIfNotRunning() {
    // The running check avoids a second startService call while DownloadService is already up.
    if (!this.isServiceRunning(DownloadService::class.java)) {
        L("Starting service", "Alarm Receiver")
        startService(Intent(this, DownloadService::class.java))
    }
}

/**
 * `inside` must contain views with the no_item ids, or the lookups return null and the calls below
 * fail.
 */
fun setupNoItemLayout(context: Context, inside: View,logoId: Int, text: String, subText: String) {
    val logo = inside.findViewById<ImageView>(R.id.no_item_logo)
    val textView = inside.findViewById<TextView>(R.id.no_item_text)
    val subTextView = inside.findViewById<TextView>(R.id.no_item_sub_text)
    logo.setImageResource(logoId)
    logo.setBackground(ResourcesCompat.getDrawable(context.resources, R.drawable.no_item_background,null))
    textView.text = text
    subTextView.text = subText
}
