/*
 * Start-download request holding name, url, MIME type, length and path, made Parcelable so it can
 * be written into an Android Parcel and rebuilt from one through CREATOR.
 */
package com.telnonix.downloadmanager.ottoevents

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

data class StartDownloadEvent(val name: String,
                              val url: String,
                              val mimeType: String,
                              val length: Long,
                              val path: String

) : Parcelable
{
    // Reads the fields in the same order writeToParcel writes them (name, url, mimeType, length,
    // path); changing only one of the two orders would put values into the wrong fields.
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            source.readString(),
            source.readLong(),
            source.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(name)
        writeString(url)
        writeString(mimeType)
        writeLong(length)
        writeString(path)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StartDownloadEvent> = object : Parcelable.Creator<StartDownloadEvent> {
            override fun createFromParcel(source: Parcel): StartDownloadEvent = StartDownloadEvent(source)
            override fun newArray(size: Int): Array<StartDownloadEvent?> = arrayOfNulls(size)
        }
    }
}
