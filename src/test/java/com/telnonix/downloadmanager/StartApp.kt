package com.telnonix.downloadmanager

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.telnonix.downloadmanager.container.ContainerActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The host's part of starting the app: creates the launcher activity as Android would, lets the
 * main looper run, and prints what the screen shows. Run with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()
        // Runs tasks posted up to a second ahead before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("== ${activity.javaClass.simpleName}: ${activity.supportActionBar?.title}")
        print(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.let { println("== dialog on top:"); print(it.window.decorView) }
    }

    private fun print(view: View) {
        // A hidden view skips its whole subtree, so Home prints nothing while hidden under another
        // page.
        if (view.visibility != View.VISIBLE) return
        when {
            // Image buttons have no text, so their content description names them.
            view is ImageButton -> println("[button ${view.contentDescription}]")
            view is TextView && view.text.isNotEmpty() ->
                println(if (view.isClickable) "[button ${view.text}]" else view.text.toString())
        }
        // Depth first in child order, so the lines follow the view tree.
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
