package com.telnonix.downloadmanager.container

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar

import com.telnonix.downloadmanager.R
import com.telnonix.downloadmanager.browsing.Browsing
import com.telnonix.downloadmanager.data.DatabaseManager
import com.telnonix.downloadmanager.home.Home
import com.telnonix.downloadmanager.util.startDownloadServiceIfNotRunning

/**
 * The app's start: hosts one fragment at a time, Home first, and keeps the download service
 * running and the foreground flag current while the app is on screen.
 */
class ContainerActivity : AppCompatActivity(), Home.HomeClicks {

    private val dataManager by lazy { DatabaseManager(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        // On recreation the fragment manager restores Home itself; adding it here too would stack
        // a second Home.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.container, Home()).commit()
        }
    }

    /**
     * The service stops itself in the background once nothing runs, so it is started again each
     * time the app comes back.
     */
    override fun onStart() {
        super.onStart()
        dataManager.saveAppOpenCloseStatus(true)
        startDownloadServiceIfNotRunning()
    }

    override fun onStop() {
        // Set false on every stop, including when another activity covers this one, and set true
        // again by onStart.
        dataManager.saveAppOpenCloseStatus(false)
        super.onStop()
    }

    fun setToolbar(toolbar: Toolbar?) {
        setSupportActionBar(toolbar)
    }

    override fun onButtonClickFromHome(frg: Fragment) = showFragment(frg)

    override fun addBrowsingFragmentFromHome() = showFragment(Browsing())

    // Shown over a hidden Home and kept on the back stack, so Back returns to Home. Home keeps its
    // view meanwhile, as its bus subscription expects when it reloads the schedules.
    private fun showFragment(frg: Fragment) {
        // This hides whatever fragment is in the container now, which is Home when called from
        // Home's clicks.
        supportFragmentManager.beginTransaction()
                .hide(supportFragmentManager.findFragmentById(R.id.container))
                .add(R.id.container, frg)
                .addToBackStack(null)
                .commit()
    }
}
