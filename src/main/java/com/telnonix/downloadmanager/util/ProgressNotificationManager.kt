/*
 * Posts download progress notifications keyed by an integer id and keeps each id's title in an
 * in-memory map. createNewNotification records the title, updates look it up through getName, and
 * finishNotification posts a completed notice and drops the id from both the map and shared
 * preferences. Titles reach preferences only when saveIdsToPref is called, so a title cached only
 * in memory is lost with this object.
 */
package com.telnonix.downloadmanager.util

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.support.v7.app.NotificationCompat
import com.telnonix.downloadmanager.R

class ProgressNotificationManager(val context: Context) {

    /**
     * Lazy, so the system service is fetched on the first notify, not at construction.
     */
    val notificationManager by lazy { context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }

    /**
     * The "idspref" file maps an id written as a string to a notification title.
     */
    val sharedPref: SharedPreferences by lazy { context.getSharedPreferences("idspref", Context.MODE_PRIVATE) }

    private fun buildNotification(title: String, status: String, icon: Int, progress: Int, max: Int): Notification {

        val builder = NotificationCompat.Builder(context)
        with(builder) {
            setSmallIcon(icon) // content icon
            mContentTitle = title // content title
            setContentText(status)  // content text
            setProgress(max, progress, false)  // content progress
        }
        return builder.build()
    }

    fun createNewNotification(id: Int, title: String, icon: Int) {
        // Posting again with the same id replaces this notification, which updates and finishing
        // rely on.
        notificationManager.notify(id, buildNotification(title, "Downloading", icon, 0, 100))
        namesById[id] = title
    }

    fun updateNotificationProgress(id: Int, progress: Int, status: String) {
        // Progress is out of 100, so 45 shows the bar 45% full.
        notificationManager.notify(id, buildNotification(getName(id), status, R.drawable.ic_notification_down, progress, 100))
    }

    fun finishNotification(id: Int) {
        // A max of 0 with progress 0 removes the progress bar.
        notificationManager.notify(id, buildNotification(getName(id), "Download Completed", R.drawable.ic_notification_check, 0, 0))
        namesById.remove(id)
        removeNameFromPref(id)
    }

    val namesById = HashMap<Int, String>()

    /**
     * This only writes entries; ids already removed from the map are not deleted here, and apply()
     * saves asynchronously.
     */
    fun saveIdsToPref() {
        with(sharedPref.edit()) {
            for (name in namesById) {

                putString(name.key.toString(), name.value)
            }
            apply()
        }
    }

    fun removeNameFromPref(id: Int) {
        with(sharedPref.edit()) {
            remove(id.toString())
            apply()
        }
    }

    // Falls back to the stored name when the id is not cached in memory
    private fun getName(id: Int): String {

        return namesById[id] ?: getNameFromPref(id)
    }

    private fun getNameFromPref(id: Int): String {

        // An id that was never stored yields an empty title, which is cached so later lookups skip
        // preferences.
        val nameInPref = sharedPref.getString(id.toString(), "")
        namesById[id] = nameInPref
        return nameInPref
    }


}
